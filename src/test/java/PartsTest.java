/*
 * Unit tests for four rules of the program: tiles come only from the unmasked left half of a
 * masked image, a HaarStage evaluated on a summed-area table equals its rectangle's weighted pixel
 * sum, DetectTemplate.readInt reads whitespace-separated signed integers and throws
 * FormatException otherwise, and PngEncoder output decodes through ImageIO to the same RGB pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the program rests on: tiles, features, the template's numbers and PNG. */
public class PartsTest {

	/**
	 * Uses the platform default charset, which is enough for the ASCII test input.
	 */
	private static InputStreamReader text(String s) {
		return new InputStreamReader(new ByteArrayInputStream(s.getBytes()));
	}

	@Test
	public void tilesAreTakenWhereTheMaskIsFreeOnly() {
		Gray8Image mask = new Gray8Image(30, 30, Byte.MIN_VALUE);
		RegionMasker masker = new RegionMasker(15, 0, 15, 30, Byte.MAX_VALUE);
		masker.push(mask);
		TileIterator tiles = new TileIterator(10, 10, 2, 2);
		tiles.source = new MaskedImage(new Gray8Image(30, 30), (Gray8Image) masker.getResult());
		tiles.lastCol = 10;
		tiles.lastRow = 10;
		tiles.col = -1;
		tiles.found = false;
		int count = 0;
		while (!tiles.isDone()) {
			Candidate c = (Candidate) tiles.nextSubimage();
			// the centre of a tile, 5 pixels in, lies left of the masked half
			assertEquals(true, c.x + 5 < 15);
			count++;
		}
		// 5 columns (x = 0 to 8) in each of 11 rows
		assertEquals(55, count);
	}

	@Test
	public void featuresSumTheirWeightedRectangle() throws Exception {
		int[] pixels = new int[400];
		Buffer buffer = new Buffer(400);
		for (int i = 0; i < 400; i++) {
			// Values run from -11 to 11, so rectangles mix signs; for i = 1, 37 % 23 = 14 gives 3.
			pixels[i] = (i * 37) % 23 - 11;
			int x = i % 20, y = i / 20;
			// Builds a summed-area table in row-major order, so the left, upper and upper-left
			// entries already exist; for x = 1, y = 1 it adds pixel 21 to values[20] and values[1]
			// and subtracts values[0].
			buffer.values[i] = pixels[i] + (x > 0 ? buffer.values[i - 1] : 0) + (y > 0 ? buffer.values[i - 20] : 0)
					- (x > 0 && y > 0 ? buffer.values[i - 21] : 0);
		}
		// x y width height weight: at the corner, on the left edge, on the top edge, inside, empty
		int[][] rects = { { 0, 0, 5, 4, 2 }, { 0, 3, 6, 5, -1 }, { 4, 0, 3, 7, 3 }, { 2, 5, 8, 6, 1 }, { 3, 3, 0, 5, 1 } };
		for (int[] r : rects) {
			// The expected sum counts only this rectangle, so the eleven zeros after it must add
			// nothing to evaluate.
			HaarStage stage = new HaarStage(null, text(r[0] + " " + r[1] + " " + r[2] + " " + r[3] + " " + r[4] + " 0 0 0 0 0 0 0 0 0 0 0"));
			// Stride 20 matches the row width used to build the table.
			stage.setStride(20);
			int expected = 0;
			for (int y = r[1]; y < r[1] + r[3]; y++) {
				for (int x = r[0]; x < r[0] + r[2]; x++) {
					expected += r[4] * pixels[y * 20 + x];
				}
			}
			assertEquals(java.util.Arrays.toString(r), expected, stage.evaluate(buffer));
		}
	}

	@Test
	public void templateNumbersAreSignedIntegers() throws Exception {
		// One reader serves all three reads, so each call must stop where the last one left off,
		// past a space, a newline and a tab.
		InputStreamReader in = text(" 12\n-7\t3 x");
		assertEquals(12, DetectTemplate.readInt(in));
		assertEquals(-7, DetectTemplate.readInt(in));
		assertEquals(3, DetectTemplate.readInt(in));
		for (String bad : new String[] { "x", "" }) {
			try {
				DetectTemplate.readInt(in);
				fail("read a number from '" + bad + "'");
			} catch (FormatException expected) {
				in = text(bad);
			}
		}
	}

	@Test
	public void pngKeepsEveryPixel() throws Exception {
		Host.start();
		// 200 x 120 RGB needs two stored deflate blocks
		int[] rgb = new int[200 * 120];
		for (int i = 0; i < rgb.length; i++) {
			// & binds tighter than |, so the 24-bit mask applies to the chosen value before opaque
			// alpha is added; i = 0 gives a product of 0 and so black.
			rgb[i] = 0xff000000 | (i * 2654435761L > 0 ? (int) (i * 2654435761L) : i) & 0xffffff;
		}
		byte[] png = new PngEncoder(Image.createRGBImage(rgb, 200, 120, false), false).encode();
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(200, decoded.getWidth());
		for (int i = 0; i < rgb.length; i++) {
			assertEquals(rgb[i] & 0xffffff, decoded.getRGB(i % 200, i / 200) & 0xffffff);
		}
	}
}
