import java.io.IOException;
import java.io.InputStreamReader;

public final class HwcsScorer {
    private HaarStage classifier;
    private int threshold;
    private int m, s;
    private int lowValue, highValue;
    private int width, height;

    public HwcsScorer(DetectTemplate parser, InputStreamReader r, int width, int height) throws FormatException, IOException {
        classifier = new HaarStage(parser, r);
        m = DetectTemplate.readInt(r);
        lowValue = DetectTemplate.readInt(r);
        highValue = DetectTemplate.readInt(r);
        this.width = width;
        this.height = height;
    }

    public final int score(Buffer buffer) {
        int totalScore;
        totalScore = classifier.evaluate(buffer) << 12;
        if (totalScore < threshold) {
            return lowValue;
        }
        return highValue;
    }

    public final void setClassifierScale(int stride) {
        classifier.setStride(stride);
        updateThreshold();
    }

    public final void setFactor(int factor) {
        s = factor;
        updateThreshold();
    }

    private void updateThreshold() {
        int m;
        m = this.m;
        threshold = (m * s >> 6) * width * height >> 6;
    }

    public final String toString() {
        return "(hwcs" + classifier.toString() + m + " " + lowValue + " " + highValue + " " + width + " " + height + ")";
    }
}
