/**
 * Runs on the thread started by SplashCanvas's constructor, builds the shared FaceDetector and
 * copies the splash screen size into FaceCanvas.
 */
final class LoaderTask implements Runnable {
	private final SplashCanvas canvas;
	LoaderTask(SplashCanvas canvas) {
        this.canvas = canvas;
    }
	
	public final void run() {
        FaceCanvas.detector = new FaceDetector(5,
            30, SplashCanvas.instance);

        FaceCanvas.width = SplashCanvas.widthOf(canvas);
        FaceCanvas.height = SplashCanvas.heightOf(canvas);
	}			
}
