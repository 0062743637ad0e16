import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The splash while the template loads, then face detection. */
public class DetectionTest {
	private static FaceCanvas first;

	@BeforeClass
	public static void start() {
		first = Host.startFaceCanvas();
	}

	@Test
	public void splashStepsOncePerStageThenOpensFaceCanvas() {
		// Start ran old_con() before old_sa()
		assertSame(Host.midlet, FunnyFace.midlet);
		assertEquals(22, Host.field(SplashCanvas.instance, "progress"));
		assertEquals(22, ((Object[]) Host.field(Host.field(FaceCanvas.detector, "template"), "stages")).length);
		// the bundled picture is a blank placeholder
		assertEquals("No face detected.", Host.field(first, "statusText"));
	}

	@Test
	public void findsTheOneFaceWhereItIs() throws Exception {
		FaceCanvas canvas = Host.open("face.jpg");
		assertEquals("1 face detected.", Host.field(canvas, "statusText"));
		int[] face = FaceCanvas.detector.faces;
		assertEquals(4, face.length);
		// the picture, 160x197, is scaled to the 176 pixel wide screen; the face is about
		// 80 pixels wide, centred at (86, 70)
		assertTrue(face[0] < 86 && 86 < face[0] + face[2]);
		assertTrue(face[1] < 70 && 70 < face[1] + face[3]);
		assertTrue(face[2] > 60 && face[2] < 130);
		// the frame round the face is drawn
		assertEquals(Boolean.TRUE, Host.field(canvas, "faceFrameDisplay"));
	}

	@Test
	public void findsNoFaceWhereThereIsNoneAndKeepsAutoWarpOff() throws Exception {
		FaceCanvas canvas = Host.open("noface.jpg");
		assertEquals("No face detected.", Host.field(canvas, "statusText"));
		assertEquals(0, FaceCanvas.detector.faces.length);
		canvas.keyPressed(Canvas.KEY_NUM3);
		assertEquals(Boolean.FALSE, Host.field(canvas, "warpPending"));
		assertEquals("No face detected.", Host.field(canvas, "statusText"));
	}
}
