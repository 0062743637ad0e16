/*
 * Tests download, upload, the ranking list and voting against PictureServer, reached as an HTTP
 * proxy. The server serves six copies of face.jpg, named demo1 to demo6, from a temporary folder.
 * All tests act through one face canvas set up in start. Results and errors show on a Form titled
 * INFO, and info polls until that form's first StringItem starts with the expected text. The
 * ranking test starts a second, empty server and restores http.proxyPort afterwards so later
 * requests reach the first one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.PictureServer;

/** Download, upload, the ranking and votes against the stand-in picture server. */
public class NetworkTest {
	private static File folder;
	private static FaceCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("pictures").toFile();
		for (int i = 1; i <= 6; i++) {
			Files.copy(NetworkTest.class.getResourceAsStream("/face.jpg"), new File(folder, "demo" + i + ".jpg").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		PictureServer.startAsProxy(folder);
		canvas = Host.startFaceCanvas();
	}

	/** Waits for the INFO form to show a text that starts with the given one. */
	private static String info(String start) {
		// Matching the start of the text skips an INFO form that still shows an earlier message.
		Host.until("INFO " + start, () -> Host.current() instanceof Form && "INFO".equals(Host.current().getTitle())
				&& text((Form) Host.current()).startsWith(start));
		return text((Form) Host.current());
	}

	private static String text(Form form) {
		// A form with no items, or whose first item is not a StringItem, counts as empty text.
		return form.size() == 0 ? "" : form.get(0) instanceof StringItem ? ((StringItem) form.get(0)).getText() : "";
	}

	/**
	 * Returns the first item of the given type and fails the test if there is none.
	 */
	private static <T> T item(Form form, Class<T> type) {
		for (int i = 0; i < form.size(); i++) {
			if (type.isInstance(form.get(i))) {
				return type.cast(form.get(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void downloadOpensThePictureInTheFaceCanvas() {
		Host.fire(canvas, "DnLoad");
		DownloadForm form = Host.await(DownloadForm.class, "DnLoad Image:");
		// With the form's default URL, the download picks one of the six demo pictures, and the
		// pattern admits any of them.
		Host.fire(form, "DnLoad");
		assertTrue(form.url, form.url.matches("http://www.photovote.example/FunnyFace/demo[1-6].jpg"));
		FaceCanvas opened = Host.detected(Host.await(FaceCanvas.class, null));
		// A download opens a new canvas rather than reusing the one the test started from.
		assertNotSame(canvas, opened);
		assertEquals(160, FaceCanvas.sourceImage.getWidth());
		assertEquals("1 face detected.", Host.field(opened, "statusText"));
	}

	@Test
	public void downloadErrorsShowOnTheInfoForm() {
		Host.fire(canvas, "DnLoad");
		DownloadForm form = Host.await(DownloadForm.class, "DnLoad Image:");
		TextField url = item(form, TextField.class);
		// Without the scheme the form stops before any request; the next two URLs reach the server
		// and fail, one with a 404 and one with a text reply.
		url.setString("www.photovote.example/FunnyFace/demo1.jpg");
		Host.fire(form, "DnLoad");
		assertEquals("Missing http:// ?", info("Missing"));
		url.setString("http://www.photovote.example/FunnyFace/none.jpg");
		Host.fire(form, "DnLoad");
		assertEquals("Error - Exception:\njava.io.IOException: HTTP Response Code = 404", info("Error"));
		url.setString("http://www.photovote.example/FunnyFace/rank.php");
		Host.fire(form, "DnLoad");
		assertEquals("Error - Exception:\njava.io.IOException: Expecting image, received text/plain", info("Error"));
		// Abort on the INFO form returns to the download form.
		Host.fire(Host.current(), "Abort");
		Host.await(DownloadForm.class, null);
	}

	@Test
	public void uploadPostsThePictureAsPng() throws Exception {
		Host.fire(canvas, "UpLoad");
		UploadForm form = Host.await(UploadForm.class, "UpLoad Image:");
		Host.fire(form, "UpLoad");
		// The first upload is stored as upload1.png in the shared folder.
		assertEquals("Uploaded as upload1.png, shared", info("Uploaded"));
		BufferedImage stored = ImageIO.read(new File(folder, "upload1.png"));
		Image shown = (Image) Host.field(canvas, "displayImage");
		assertEquals(shown.getWidth(), stored.getWidth());
		assertEquals(shown.getHeight(), stored.getHeight());
		int[] pixel = new int[1];
		shown.getRGB(pixel, 0, 1, 60, 60, 1, 1);
		// Alpha is masked off, so only the RGB at (60, 60) must match between the shown image and
		// the stored PNG.
		assertEquals(pixel[0] & 0xffffff, stored.getRGB(60, 60) & 0xffffff);

		Host.fire(canvas, "UpLoad");
		form = Host.await(UploadForm.class, "UpLoad Image:");
		// Deselecting index 0 of the choice group stops sharing, so the same name goes to the
		// private subfolder.
		item(form, ChoiceGroup.class).setSelectedIndex(0, false);
		Host.fire(form, "UpLoad");
		assertEquals("Uploaded as upload1.png, not shared", info("Uploaded"));
		assertTrue(new File(folder, "private/upload1.png").isFile());
		// Removing the shared upload leaves the folder with the six demo pictures that the ranking
		// test counts.
		new File(folder, "upload1.png").delete();
	}

	@Test
	public void rankingShowsPicturesAndCountsVotes() throws Exception {
		Host.fire(canvas, "ViewRank");
		List rank = Host.await(List.class, "FunnyFaceRank");
		assertEquals(6, rank.size());
		// Each entry shows the name, the vote count in brackets and the mark; an unvoted picture
		// shows 0.0 with no stars.
		assertEquals("demo1.jpg(0) 0.0", rank.getString(0));
		Host.select(rank, "demo3.jpg(0) 0.0");
		Host.fire(Host.await(PhotoCanvas.class, "Photo Size 160x197"), "Back");
		Host.select(Host.await(List.class, "FunnyFaceRank"), "demo1.jpg(0) 0.0");
		Host.fire(Host.await(PhotoCanvas.class, "Photo Size 160x197"), "Back");
		// demo3 again, from the picture kept: the vote below is for it
		Host.select(Host.await(List.class, "FunnyFaceRank"), "demo3.jpg(0) 0.0");
		PhotoCanvas viewer = Host.await(PhotoCanvas.class, "Photo Size 160x197");
		// with no ad loaded, 5 does not end the program
		ImageCycle banner = FunnyFace.activationBanner;
		// With the banner cleared, pressing 5 must leave the viewer current; the banner is
		// restored before the check.
		FunnyFace.activationBanner = null;
		viewer.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
		Host.pause(500);
		FunnyFace.activationBanner = banner;
		assertSame(viewer, Host.current());
		Host.fire(viewer, "Vote");
		VoteForm vote = Host.await(VoteForm.class, "Vote Image:");
		// Index 3 gives a mark of 4.0 for this single vote.
		item(vote, ChoiceGroup.class).setSelectedIndex(3, true);
		Host.fire(vote, "Vote");
		assertEquals("Thank you! demo3.jpg: 1 votes, mark 4.0", info("Thank"));

		Host.fire(canvas, "ViewRank");
		rank = Host.await(List.class, "FunnyFaceRank");
		// With one vote and a mark of 4.0, demo3 moves to the top and shows four stars.
		assertEquals("demo3.jpg(1) ****4.0", rank.getString(0));

		// a server with nothing to rank
		String port = System.getProperty("http.proxyPort");
		// Starting another server changes http.proxyPort, so the old port is saved first and put
		// back in the finally block.
		PictureServer empty = PictureServer.startAsProxy(Files.createTempDirectory("empty").toFile());
		try {
			Host.fire(canvas, "ViewRank");
			assertEquals("Error: No pictures to rank", info("Error"));
			// Abort shows the empty list, where LoadImg has nothing to load
			Host.fire(Host.current(), "Abort");
			List none = Host.await(List.class, "FunnyFaceRank");
			// LoadImg on the empty list has nothing to open and leaves the list current.
			Host.fire(none, "LoadImg");
			assertSame(none, Host.current());
		} finally {
			empty.stop();
			System.setProperty("http.proxyPort", port);
		}
	}
}
