import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A cascade of stages that decides whether a template-sized tile shows a face. Each stage sums the
 * scores of its weak classifiers and rejects the tile when the sum is below the stage threshold.
 * The text form is whitespace-separated integers: width, height and the number of stages, then for
 * each stage the number of its classifiers, the classifiers (see HwcsScorer) and the threshold.
 */
public final class DetectTemplate {

    public final int width, height;

    private final HwcsScorer[][] stages;
    private final int[] thresholds;
    private final Buffer buffer;

    /**
     * Reads the template and advances the view's progress bar by one step per stage.
     */
    public DetectTemplate(InputStreamReader in, SplashCanvas view) throws FormatException, IOException {
        width = readInt(in);
        height = readInt(in);
        stages = new HwcsScorer[readInt(in)][];
        thresholds = new int[stages.length];
        buffer = new Buffer(width * height);
        for (int i = 0; i < stages.length; i++) {
            stages[i] = new HwcsScorer[readInt(in)];
            for (int j = 0; j < stages[i].length; j++) {
                // Features are normalised over the template less a one-pixel border.
                stages[i][j] = new HwcsScorer(this, in, width - 2, height - 2);
                stages[i][j].setStride(width);
            }
            thresholds[i] = readInt(in);
            if (i == stages.length - 1) {
                // The last step opens the face canvas, which starts detecting at once: the
                // detector gets this template before that.
                FaceDetector.setTemplate(FaceCanvas.detector, this);
            }
            view.setProgress(i + 1);
        }
    }

    /**
     * Runs the cascade on a tile of the template's size.
     */
    public final boolean matches(Gray8Image tile) {
        int[] sums = buffer.values;
        byte[] data = tile.data;
        int sum = 0;
        long squares = 0;
        for (int y = 0; y < height; y++) {
            int row = 0;
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                row += data[i];
                sums[i] = row + (y > 0 ? sums[i - width] : 0);
                if (x > 0 && y > 0 && x < width - 1 && y < height - 1) {
                    sum += data[i];
                    squares += data[i] * data[i];
                }
            }
        }
        int n = (width - 2) * (height - 2);
        double mean = (double) sum / n;
        int deviation = (int) (Math.sqrt(Math.max(0, (double) squares / n - mean * mean)) + 0.5);
        for (int i = 0; i < stages.length; i++) {
            int score = 0;
            for (int j = 0; j < stages[i].length; j++) {
                stages[i][j].setFactor(Math.max(1, deviation));
                score += stages[i][j].score(buffer);
            }
            if (score < thresholds[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the next integer, skipping the white space before it.
     */
    static int readInt(InputStreamReader in) throws FormatException, IOException {
        int c = in.read();
        while (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
            c = in.read();
        }
        boolean negative = c == '-';
        if (negative) {
            c = in.read();
        }
        if (c < '0' || c > '9') {
            throw new FormatException(c < 0 ? "unexpected end of template" : "unexpected '" + (char) c + "' in template");
        }
        int value = 0;
        while (c >= '0' && c <= '9') {
            value = value * 10 + c - '0';
            c = in.read();
        }
        return negative ? -value : value;
    }
}
