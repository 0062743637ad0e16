/**
 * A weighted rectangle that touches neither the top nor the left edge of the template: its sum
 * takes four corners of the integral image.
 */
final class HaarCompositeFeature extends HaarFeature {
	public HaarCompositeFeature(HaarStage stage, int x, int y, int width, int height, int weight) {
		super(stage);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.weight = weight;
	}
	protected final int evaluate(Buffer buffer) {
		int[] data = buffer.values;
		return weight * (data[indexA] - data[indexB] - data[indexC] + data[indexD]);
	}
	protected final void setStride(int stride) {
		indexA = (y + height - 1) * stride + x + width - 1;
		indexB = (y - 1) * stride + x + width - 1;
		indexC = (y + height - 1) * stride + x - 1;
		indexD = (y - 1) * stride + x - 1;
	}

	private int x, y, width, height, weight;

	// the current values, that depend on the actual stride
	private int indexA, indexB, indexC, indexD;
}
