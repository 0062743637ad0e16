/*
 * Maps a HaarStage result to one of two configured values by comparing it, scaled by 4096, with a
 * threshold built from a relative threshold, a factor and the window size. The constructor reads
 * the stage, then three integers; the threshold stays 0 until setFactor supplies a nonzero factor.
 */
import java.io.IOException;
import java.io.InputStreamReader;

public final class HwcsScorer {
    private HaarStage classifier;
    private int threshold;
    private int relativeThreshold, factor;
    private int lowValue, highValue;
    private int width, height;

    public HwcsScorer(DetectTemplate template, InputStreamReader in, int width, int height) throws FormatException, IOException {
        classifier = new HaarStage(template, in);
        relativeThreshold = DetectTemplate.readInt(in);
        lowValue = DetectTemplate.readInt(in);
        highValue = DetectTemplate.readInt(in);
        this.width = width;
        this.height = height;
    }

    public final int score(Buffer buffer) {
        // The shift puts the stage result on the threshold's scale.
        int totalScore = classifier.evaluate(buffer) << 12;
        if (totalScore < threshold) {
            return lowValue;
        }
        return highValue;
    }

    public final void setStride(int stride) {
        classifier.setStride(stride);
        updateThreshold();
    }

    public final void setFactor(int factor) {
        this.factor = factor;
        updateThreshold();
    }

    private void updateThreshold() {
        // Example: relativeThreshold 128, factor 64, 24 by 24 window: 128 * 64 >> 6 = 128, times
        // 576 = 73728, >> 6 = 1152.
        threshold = (relativeThreshold * factor >> 6) * width * height >> 6;
    }

    public final String toString() {
        return "(hwcs" + classifier.toString() + relativeThreshold + " " + lowValue + " " + highValue + " " + width + " " + height + ")";
    }
}
