/**
 * Runnable that passes its form to CameraForm.captureImage when run.
 */
final class CaptureTask implements Runnable {
	private final CameraForm form;

	CaptureTask(CameraForm form) {
		this.form = form;
	}

	public final void run() {
		CameraForm.captureImage(form);
	}
}
