/*
 * Fetches the bytes at the form's URL, decodes them into a new FaceCanvas's source image, shows
 * that canvas, then calls initWarp.
 */
import javax.microedition.lcdui.Image;

/**
 * Downloads the picture that DownloadForm names and opens it in the face canvas.
 */
final class ImageLoader implements Runnable {
	private final DownloadForm form;

	ImageLoader(DownloadForm form) {
		this.form = form;
	}

	public final void run() {
		try {
			byte[] data = DownloadForm.download(form, form.url);
			FaceCanvas canvas = new FaceCanvas();
			canvas.sourceImage = Image.createImage(data, 0, data.length);
			FunnyFace.display.setCurrent(canvas);
			canvas.initWarp();
		} catch (Exception e) {
			// Any exception replaces the status form's contents with its message and shows that
			// form.
			DownloadForm.getStatusForm(form).deleteAll();
			DownloadForm.getStatusForm(form).append("Error - Exception:\n" + e.toString());
			FunnyFace.display.setCurrent(DownloadForm.getStatusForm(form));
		}
	}
}
