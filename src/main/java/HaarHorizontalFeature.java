final class HaarHorizontalFeature extends HaarFeature {
	public HaarHorizontalFeature(HaarStage stage, int top, int left, int height, int weight) {
        super(stage);
		this.top = top;
		this.left = left;
		this.height = height;
		this.weight = weight;
    }
	protected final int evaluate(Buffer buffer) {
        int[] data = buffer.values;
        return weight * (data[indexA] - data[indexB]); 
    }
	protected final void setStride(int stride) {
        indexA = (top + height - 1) * stride + left - 1;
        indexB = (top - 1) * stride + left - 1;
    }
	public final String toString() {
        return "(hr 0" + " " + top + " " + left + " " + height + " " + weight +")";
	}
	private int left, top, height, weight;

    // the current values, that depend on the actual stride
    private int indexA, indexB;
}
