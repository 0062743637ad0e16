/*
 * Stand-in for JSR-135's VideoControl, which no registry serves: only the members that
 * CameraForm calls. The stand-in camera in stubs.Camera implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	/** Display mode in which initDisplayMode answers an lcdui Item. */
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
