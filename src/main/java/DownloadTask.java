/*
 * Builds the URL from the form's base URL and selected name, downloads it, stores the bytes and
 * decoded image in the form, caches the image at the selected index, then shows it in a
 * PhotoCanvas.
 */
import javax.microedition.lcdui.Image;

/**
 * Downloads the picture selected in the ranking, keeps it for the next selection and shows it.
 */
final class DownloadTask implements Runnable {
	private final RankForm form;

	DownloadTask(RankForm form) {
		this.form = form;
	}

	public final void run() {
		try {
			byte[] data = RankForm.setImageData(form, RankForm.download(form, RankForm.getBaseUrl(form) + RankForm.getSelectedName(form)));
			Image image = RankForm.setFaceImage(form, Image.createImage(data, 0, data.length));
			RankForm.getImages(form)[RankForm.getSelectedIndex(form)] = image;
			PhotoCanvas viewer = new PhotoCanvas(1, RankForm.getRankList(form));
			viewer.showPhoto(image, RankForm.getSelectedName(form));
		} catch (Exception e) {
			RankForm.getInfoForm(form).deleteAll();
			RankForm.getInfoForm(form).append("Error - Exception:\n" + e.toString());
			FunnyFace.display.setCurrent(RankForm.getInfoForm(form));
		}
	}
}
