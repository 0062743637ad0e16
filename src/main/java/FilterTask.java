final class FilterTask implements Runnable {
	private final FaceCanvas owner;
	
	FilterTask(FaceCanvas canvas) {
        owner = canvas;
    }
	public final void run() {		
		if (FaceCanvas.detector != null) {
            // convert to grayscale
            RgbToGrayConverter converter = new RgbToGrayConverter();
            converter.convert(FaceCanvas.getFrame(owner));
            // run the detector on the converted image
            FaceCanvas.detector.detect(converter.nextSubimage());
        }
	}
	
}
