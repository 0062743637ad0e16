import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 18: the ad banner and its link. */
public class BannerTest {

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
		Image first = banner.nextFrame(), second = banner.nextFrame();
		assertNotSame(first, second);
		assertTrue(pixel(first) != pixel(second));
		assertSame(first, banner.nextFrame());

		Host.requests.clear();
		Host.fire(canvas, "AdLink");
		assertEquals(banner.label, Host.requests.get(0));
		Host.until("the end menu", () -> Host.current() instanceof List && "Exit".equals(((List) Host.current()).getString(0)));
	}
}
