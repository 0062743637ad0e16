/**
 * Feature that always evaluates to zero; used when a feature
 * description has a zero-sized region.
 *
 * @see HaarFeature
 */

final class NullHaarFeature extends HaarFeature {
	public NullHaarFeature(HaarStage stage) {
		super(stage);
	}
	protected final int evaluate(Buffer buffer) {
        return 0;
    }
	protected final void setStride(int stride) {
    }
	public final String toString() {
        return "(hr 0 0 0 0 0)";
	}
}
