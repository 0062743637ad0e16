/*
 * Starts the program the way a user does: the stand-in picture server as this JVM's HTTP proxy,
 * then MicroEmulator's window with the FunnyFace MIDlet. The stand-ins in stubs/ come first on the
 * class path. System properties: pictures (the server's folder, stubs/pictures by default),
 * camera.picture (what the stand-in camera sees), sms.outbox (where sent SMS are recorded).
 */
package stubs;

import java.io.File;

public final class Launcher {
	public static void main(String[] args) throws Exception {
		PictureServer server = PictureServer.startAsProxy(new File(System.getProperty("pictures", "stubs/pictures")));
		System.out.println("Picture server on 127.0.0.1:" + server.getPort());
		org.microemu.app.Main.main(new String[] { "--appclassloader", "system", "FunnyFace" });
	}
}
