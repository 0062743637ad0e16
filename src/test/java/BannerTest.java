/*
 * Checks that the activation banner alternates between two differing frames and that its AdLink
 * command hands the banner's label to platformRequest before the end menu appears. It also checks
 * that GIF decoding keeps a palette's transparent index transparent. Both tests start through
 * Host, which runs one MIDlet per JVM, so the banner is the one FunnyFace already holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The ad banner and its link. */
public class BannerTest {

	/**
	 * Reads the top-left pixel as ARGB through a one-element buffer with a scan length of 1.
	 */
	private static int pixel(Image image) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}

	@Test
	public void bannerAnimatesAndItsLinkLeavesThroughTheEndMenu() {
		FaceCanvas canvas = Host.startFaceCanvas();
		ImageCycle banner = FunnyFace.activationBanner;
		assertEquals("http://www.vendor.example/?pid=TRIAL", banner.label);
		// Two calls give two distinct frames, and the third call returns the first again, so the
		// cycle has length two.
		Image first = banner.nextFrame(), second = banner.nextFrame();
		assertNotSame(first, second);
		assertTrue(pixel(first) != pixel(second));
		assertSame(first, banner.nextFrame());

		// Clearing first makes index 0 the URL from this command rather than one left by an
		// earlier test.
		Host.requests.clear();
		Host.fire(canvas, "AdLink");
		assertEquals(banner.label, Host.requests.get(0));
		Host.until("the end menu", () -> Host.current() instanceof List && "Exit".equals(((List) Host.current()).getString(0)));
	}

	@Test
	public void transparentGifPixelsStayTransparent() throws Exception {
		Host.start();
		// two pixels: index 0, the transparent one, then red
		IndexColorModel colours = new IndexColorModel(1, 2, new byte[] { 0, (byte) 255 }, new byte[2], new byte[2], 0);
		// This is a 2x1 one-bit indexed image whose colour model marks index 0 transparent; only
		// the second pixel is set to index 1, which is red.
		BufferedImage gif = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY, colours);
		gif.getRaster().setSample(1, 0, 0, 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(gif, "gif", bytes);
		GifDecoder decoder = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, decoder.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
		int[] argb = new int[2];
		decoder.getFrame(0).getRGB(argb, 0, 2, 0, 0, 2, 1);
		// For the transparent pixel only the alpha byte is checked, since its colour bits are not
		// fixed; the red pixel must be fully opaque.
		assertEquals(0, argb[0] >>> 24);
		assertEquals(0xffff0000, argb[1]);
	}
}
