/*
 * Stand-in for a phone's camera (a device): a Player with a VideoControl that sees the picture
 * file named by the system property camera.picture. The viewfinder shows that picture and a
 * snapshot returns it in the encoding asked for. Without the property there is no camera.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public final class Camera extends BasicPlayer implements VideoControl {
	public static final String ENCODINGS = "encoding=png encoding=jpeg";

	private final byte[] picture;

	public Camera() throws MediaException {
		String name = System.getProperty("camera.picture");
		if (name == null) {
			throw new MediaException("No camera: camera.picture names no picture");
		}
		try {
			picture = Files.readAllBytes(new File(name).toPath());
		} catch (IOException e) {
			throw new MediaException("Camera cannot read " + name + ": " + e);
		}
	}

	public Object initDisplayMode(int mode, Object arg) {
		Image image = Image.createImage(picture, 0, picture.length);
		return new ImageItem(null, image, ImageItem.LAYOUT_CENTER, "viewfinder");
	}

	public void setDisplaySize(int width, int height) {
	}

	public void setVisible(boolean visible) {
	}

	/**
	 * @param imageType null for PNG, or "encoding=png" / "encoding=jpeg"
	 */
	public byte[] getSnapshot(String imageType) throws MediaException {
		String format = imageType == null ? "png" : imageType.substring(imageType.indexOf('=') + 1);
		try {
			BufferedImage seen = ImageIO.read(new ByteArrayInputStream(picture));
			BufferedImage rgb = new BufferedImage(seen.getWidth(), seen.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.getGraphics().drawImage(seen, 0, 0, null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(rgb, format, out)) {
				throw new MediaException("Unsupported snapshot encoding " + imageType);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
	}

	public void close() {
		setState(Player.CLOSED);
	}

	public String getContentType() {
		return "image/png";
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String controlType) {
		return controlType.endsWith("VideoControl") ? this : null;
	}
}
