/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager, found first on the class path.
 * MicroEmulator's own createPlayer(String) answers null, so there is no camera: this one answers
 * capture:// locators with the stand-in camera (stubs.Camera) and hands audio streams on to
 * MicroEmulator's own players, as its Manager does. It also gives the camera's snapshot encodings
 * as the device property video.snapshot.encodings.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

import stubs.Camera;

public final class Manager {

	static {
		if (System.getProperty("video.snapshot.encodings") == null) {
			System.setProperty("video.snapshot.encodings", Camera.ENCODINGS);
		}
	}

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { "audio/midi", "audio/x-wav", "audio/basic", "audio/mpeg" };
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[] { "capture" };
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator.startsWith("capture://")) {
			return new Camera();
		}
		throw new MediaException("Unsupported locator " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		Player player;
		if (type.equals("audio/midi")) {
			MidiAudioPlayer midi = new MidiAudioPlayer();
			midi.open(stream, type);
			player = midi;
		} else if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer sampled = new SampledAudioPlayer();
			sampled.open(stream, type);
			player = sampled;
		} else {
			throw new MediaException("Unsupported content type " + type);
		}
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
