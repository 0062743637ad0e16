import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * One-shot timer task that slides the ad banner into the face canvas.
 */
final class LogoTask extends TimerTask {
	private final FaceCanvas canvas;

	/**
	 * @param canvas The canvas that shows the banner.
	 * @param logo   Not used.
	 */
	LogoTask(FaceCanvas canvas, Image logo) {
		this.canvas = canvas;
	}

	public final void run() {
		canvas.slideInLogo();
	}
}
