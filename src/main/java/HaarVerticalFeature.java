/**
 * Evaluates a weighted difference of two buffer values in row height-1. setStride must run before
 * evaluate, because it turns left, width and the stride into the two indices.
 */
final class HaarVerticalFeature extends HaarFeature {
	public HaarVerticalFeature(HaarStage stage, int left, int width, int height, int weight) {
        super(stage);
		this.left = left;
		this.width = width;
		this.height = height;
		this.weight = weight;
	}
	protected final int evaluate(Buffer buffer) {
		int[] data = buffer.values;
		return weight * (data[indexA] - data[indexB]);
	}
	protected final void setStride(int stride) {
        // Example: left=2, width=4, height=3, stride=10 gives indexA=2*10+5=25 and
        // indexB=2*10+1=21, which are the right edge and just-left-of-left columns.
        indexA = (height - 1) * stride + (left + width - 1);
        indexB = (height - 1) * stride + (left - 1);
    }
    public final String toString() {
        return "(hr " + left + " " + 0 + " " + width + " " + height + " " + weight +")";
	}
	
	private int left, width, height, weight;

    // the current values, that depend on the actual stride
    private int indexA, indexB;
}
