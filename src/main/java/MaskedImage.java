public final class MaskedImage extends Gray8Image {
	/** Mask image; its data is read through getMaskData(). */
    private final Gray8Image mask;

	/**
	 * Creates a copy of the grayscale image source that carries the given mask.
	 *
	 * @param source grayscale image to copy
	 * @param mask mask image of the same size
	 * @throws IllegalArgumentException if the sizes differ
	 */
	public MaskedImage(Gray8Image source, Gray8Image mask) {
		super(source.width, source.height);
		if ((source.width != mask.width) || (source.height != mask.height)) {
			throw new IllegalArgumentException("image is " + source.width + "x" + source.height
					+ ", but mask is " + mask.width + "x" + mask.height);
		}

	    System.arraycopy(source.data, 0, this.data, 0, width * height);
        this.mask = mask;
	}

	public byte[] getMaskData() {
		return mask.data;
	}

	public String toString() {
		return super.toString() + " (" + width + "x" + height + ")";
	}

}
