final class FilterTask implements Runnable {
	private final FaceCanvas owner;
	
	FilterTask(FaceCanvas l) {
        owner = l;
    }
	public final void run() {		
		if (FaceCanvas.detector != null) {
            // convert to grayscale
            RgbToGrayConverter f = new RgbToGrayConverter();
            f.convert(FaceCanvas.getFrame(owner));
            // run the detector on the converted image
            FaceCanvas.detector.detect(f.nextSubimage());
        }
	}
	
}
