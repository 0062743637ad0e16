import java.io.IOException;
import java.io.InputStreamReader;

public final class HaarStage {

	/** The length is hard-coded to 3. */
    private HaarFeature[] features;

    private boolean inverted;

    private HaarFeature readFeature(InputStreamReader in) throws FormatException, IOException {
        int x = DetectTemplate.readInt(in);
        int y = DetectTemplate.readInt(in);
        int width = DetectTemplate.readInt(in);
        int height = DetectTemplate.readInt(in);
        int weight = DetectTemplate.readInt(in);
        if (width==0 || height==0) {
            return new NullHaarFeature(this);
        }
        else {
            if (x==0 && y==0) {
                return new HorizontalRegion(this, width, height, weight);
            }
            else if (x==0) {
                return new HaarHorizontalFeature(this, y, width, height, weight);
            }
            else if (y==0) {
                return new HaarVerticalFeature(this, x, width, height, weight);
            }
            else {
                return new HaarCompositeFeature(this, x, y, width, height, weight);
            }
        }
    }

	/**
	 * Reads three features of five integers each, followed by the
	 * inversion flag, from <tt>in</tt>.
	 *
	 * @param in open InputStreamReader containing the description of the stage
	 * @throws FormatException if the data does not comply to what we expect.
	 * @throws IOException in case of any I/O error.
	 */
	public HaarStage(DetectTemplate owner, InputStreamReader in) throws FormatException, IOException {
        this.features = new HaarFeature[3];
        features[0] = readFeature(in);
        features[1] = readFeature(in);
        features[2] = readFeature(in);
        inverted = DetectTemplate.readInt(in)==1;
	}

    /**
     * Sums the values of the three features on the buffer.
     *
     * @param buffer image representation
     * @return sum of the feature values
     */
    public int evaluate(Buffer buffer) {
        int sum = 0;
        for (int i = 0; i < features.length; i++) {
        	sum += features[i].evaluate(buffer);
        }
        return sum;
    }

    /**
     * Pushes image width to all the features.
     */
    public void setStride(int width) {
        for (int i = 0; i < features.length; i++) {
        	features[i].setStride(width);
        }
    }

    public String toString() {
        return "(hf " +
                features[0].toString() +
                features[1].toString() +
                features[2].toString() +
                (inverted ? "1" : "0") +
                ")";
    }
}
