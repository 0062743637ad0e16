/*
 * Drives one FaceCanvas opened on face.jpg through key presses and commands. It covers hand
 * warping with undo, redo and reset, the cycle of auto warps, a direct Warper run, and the help
 * form and debug log. All tests share the canvas set up once in start, so each either resets it
 * first or checks only for changes. press waits until the status matches, no warp is pending and
 * any warper thread has finished, so pixels read afterwards are final.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hand warps, auto warps, help and the debug log on a picture with one face. */
public class FaceCanvasTest {
	private static FaceCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		Host.startFaceCanvas();
		canvas = Host.open("face.jpg");
	}

	private static int[] pixels() {
		// Cloned so that later warps cannot alter the copy being compared.
		return ((int[]) Host.field(canvas, "currentData")).clone();
	}

	private static String status() {
		return (String) Host.field(canvas, "statusText");
	}

	private static void press(int key, String status) {
		canvas.keyPressed(key);
		// Checking only the status would race a warp still running in its own thread.
		Host.until(status, () -> status.equals(status()) && Host.field(canvas, "warpPending").equals(Boolean.FALSE)
				&& !(Host.field(canvas, "warper") instanceof Thread && ((Thread) Host.field(canvas, "warper")).isAlive()));
	}

	@Test
	public void handWarpUndoRedoAndReset() {
		int[] original = pixels();
		press(Canvas.KEY_NUM5, "ClickDrag Mode On");
		for (int i = 0; i < 5; i++) {
			// In click-drag mode, five presses of 6 drag the cursor right; the second press of 5
			// ends the drag.
			press(Canvas.KEY_NUM6, "GO →");
		}
		press(Canvas.KEY_NUM5, "Ready");
		int[] warped = pixels();
		// the cursor went from the middle of the screen 15 pixels right
		int width = canvas.getWidth(), middle = canvas.getHeight() / 2 * width;
		int changed = 0;
		// Only the 16 pixels along the cursor's path on the middle row are compared, and at least
		// one must differ.
		for (int x = width / 2; x <= width / 2 + 15; x++) {
			changed += original[middle + x] != warped[middle + x] ? 1 : 0;
		}
		assertTrue(changed > 0);
		press(Canvas.KEY_NUM1, "Undo");
		assertArrayEquals(original, pixels());
		press(Canvas.KEY_NUM1, "Redo");
		assertArrayEquals(warped, pixels());
		press(Canvas.KEY_NUM7, "Reset");
		assertArrayEquals(original, pixels());
	}

	@Test
	public void autoWarpsRunInOrderEachFromThePicture() {
		String[] names = { "Big Head", "Fat Face", "Big Nose", "Open Mouth", "Sharp Chin", "Long Nose", "Short Nose",
				"Wide Mouth", "Narrow Mouth", "Smile", "UnHappy", "Small Nose", "Long Eye", "Small Eye", "Narrow Head" };
		press(Canvas.KEY_NUM7, "Reset");
		int[] original = pixels();
		// catIdx is the next warp's index, so the loop starts wherever earlier presses left it and
		// wraps with the modulo.
		int first = (Integer) Host.field(canvas, "catIdx");
		int[] firstResult = null;
		// The loop runs names.length + 1 times, so the last warp repeats the first; with first at
		// 14, for example, it runs 14, 0, 1 … 13, 14.
		for (int i = 0; i <= names.length; i++) {
			press(Canvas.KEY_NUM3, names[(first + i) % names.length]);
			assertFalse(names[(first + i) % names.length], java.util.Arrays.equals(original, pixels()));
			if (i == 0) {
				firstResult = pixels();
			}
		}
		// warps do not stack: the same warp again gives the same picture
		assertArrayEquals(firstResult, pixels());

		// 3 pressed twice before the warp is done starts one warp
		int next = (Integer) Host.field(canvas, "catIdx");
		// This press starts a warp without waiting; the second press arrives while it is pending
		// and must not start another, so catIdx advances by just one.
		canvas.keyPressed(Canvas.KEY_NUM3);
		press(Canvas.KEY_NUM3, names[next]);
		assertEquals((next + 1) % names.length, Host.field(canvas, "catIdx"));
	}

	@Test
	public void aZeroLengthPairLeavesTheNextPairsToWarp() {
		int[] picture = pixels(), warped = new int[picture.length];
		int width = canvas.getWidth();
		Point middle = new Point(width / 2, picture.length / width / 2), right = new Point(middle.x + 10, middle.y);
		// The first source-destination pair has zero length; the second, 10 pixels to the right,
		// must still change the picture.
		new Warper(canvas, picture.clone(), warped, width, picture.length / width, new Point[] { middle, middle },
				new Point[] { middle, right }).run();
		assertFalse(java.util.Arrays.equals(picture, warped));
	}

	@Test
	public void helpFormAndDebugLog() {
		Host.fire(canvas, "Help");
		Form help = Host.await(Form.class, "Help");
		assertTrue(help.get(0) instanceof ImageItem);
		Host.fire(help, "Back");
		Host.await(FaceCanvas.class, null);
		// Key 0 opens the same Help form as the Help command, and pound opens the INFO log, which
		// must report the one face.
		canvas.keyPressed(Canvas.KEY_NUM0);
		Host.fire(Host.await(Form.class, "Help"), "Back");
		Host.await(FaceCanvas.class, null);
		canvas.keyPressed(Canvas.KEY_POUND);
		String log = ((StringItem) Host.await(Form.class, "INFO").get(0)).getText();
		assertTrue(log, log.contains("numFaces=1"));
	}
}
