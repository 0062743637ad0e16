/**
 * Base for a feature term: evaluate reads a buffer, and setStride fixes the indices it reads.
 */
abstract class HaarFeature {
	HaarFeature(HaarStage stage) {
	}
	protected abstract int evaluate(Buffer buffer);
	protected abstract void setStride(int stride);
}
