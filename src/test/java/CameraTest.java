/*
 * Runs a camera snapshot through the encoding list into a new face canvas, with the picture taken
 * from the camera.picture system property. It then clears that property and checks that the
 * failure path ends on the INFO form with a MediaException message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** A snapshot from the stand-in camera. */
public class CameraTest {

	/**
	 * Fires SnapShot on the given canvas and waits for the encoding list it opens.
	 */
	private static List encodings(FaceCanvas canvas) {
		Host.fire(canvas, "SnapShot");
		return Host.await(List.class, "Select Encoding");
	}

	@Test
	public void snapshotOpensInTheFaceCanvas() throws Exception {
		File seen = File.createTempFile("camera", ".jpg");
		Files.copy(CameraTest.class.getResourceAsStream("/face.jpg"), seen.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("camera.picture", seen.getPath());
		FaceCanvas canvas = Host.startFaceCanvas();
		List list = encodings(canvas);
		assertEquals(2, list.size());
		assertEquals("png", list.getString(0));
		// Index 1 is the second encoding, after png; the camera form that follows Go is expected
		// to be titled jpeg.
		list.setSelectedIndex(1, true);
		Host.fire(list, "Go");
		CameraForm camera = Host.await(CameraForm.class, "jpeg");
		assertTrue(camera.get(0) instanceof ImageItem);
		Host.fire(camera, "Capture");
		// The snapshot opens in a fresh FaceCanvas, so the wait needs both the type and an object
		// different from the starting canvas.
		Host.until("the snapshot", () -> Host.current() instanceof FaceCanvas && Host.current() != canvas);
		assertEquals("1 face detected.", Host.field(Host.detected((FaceCanvas) Host.current()), "statusText"));
		// 160 is the width of face.jpg, which shows that the copied file is the picture in use.
		assertEquals(160, FaceCanvas.sourceImage.getWidth());

		System.clearProperty("camera.picture");
		list = encodings((FaceCanvas) Host.current());
		Host.fire(list, "Go");
		Host.until("the error", () -> Host.current() instanceof Form && "INFO".equals(Host.current().getTitle()));
		String error = ((StringItem) ((Form) Host.current()).get(0)).getText();
		assertTrue(error, error.startsWith("Error - MediaException:"));
	}
}
