/*
 * Holds a label and an image array, and returns the images in an endless loop.
 */
import javax.microedition.lcdui.Image;

public final class ImageCycle {
	public ImageCycle(String l,Image[] img) {			
		label=l;
		frames=img;
	}
	public final Image nextFrame() {		
		// index starts at -1, so the first call returns frames[0].
		index++;
		if(index>=frames.length) index=0;
		return frames[index];		
	}
	public String label;	
	private int index=-1;
	private Image[] frames;
}
