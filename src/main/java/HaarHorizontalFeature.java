/**
 * Evaluates a weighted difference of two buffer values in column width-1. setStride must run
 * before evaluate, because it turns top, height and the stride into the two indices.
 */
final class HaarHorizontalFeature extends HaarFeature {
	public HaarHorizontalFeature(HaarStage stage, int top, int width, int height, int weight) {
        super(stage);
		this.top = top;
		this.width = width;
		this.height = height;
		this.weight = weight;
    }
	protected final int evaluate(Buffer buffer) {
        int[] data = buffer.values;
        return weight * (data[indexA] - data[indexB]); 
    }
	protected final void setStride(int stride) {
        // Example: top=2, height=3, width=4, stride=10 gives indexA=(2+3-1)*10+3=43 and
        // indexB=(2-1)*10+3=13, which are the bottom and just-above-top rows.
        indexA = (top + height - 1) * stride + width - 1;
        indexB = (top - 1) * stride + width - 1;
    }
	public final String toString() {
        return "(hr 0" + " " + top + " " + width + " " + height + " " + weight +")";
	}
	private int width, top, height, weight;

    // the current values, that depend on the actual stride
    private int indexA, indexB;
}
