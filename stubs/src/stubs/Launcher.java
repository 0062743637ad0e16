/*
 * Starts the program the way a user does: the stand-in picture server as this JVM's HTTP proxy,
 * then MicroEmulator's window with the FunnyFace MIDlet. The stand-ins in stubs/ come first on the
 * class path. System properties: pictures (the server's folder, stubs/pictures by default),
 * camera.picture (what the stand-in camera sees), sms.outbox (where sent SMS are recorded).
 * MicroEmulator gives a full-screen Canvas no soft keys for its commands, where a phone shows them
 * on a menu: the window gets a menu "Commands" that lists those of the screen in front.
 */
package stubs;

import java.awt.Frame;
import java.io.File;

import javax.microedition.lcdui.Command;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public final class Launcher {
	public static void main(String[] args) throws Exception {
		PictureServer server = PictureServer.startAsProxy(new File(System.getProperty("pictures", "stubs/pictures")));
		System.out.println("Picture server on 127.0.0.1:" + server.getPort());
		org.microemu.app.Main.main(new String[] { "--appclassloader", "system", "FunnyFace" });
		SwingUtilities.invokeLater(Launcher::addCommandsMenu);
	}

	private static void addCommandsMenu() {
		JMenu menu = new JMenu("Commands");
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				menu.removeAll();
				DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
				for (Object ui : display.getCurrentUI().getCommandsUI()) {
					Command command = ((CommandUI) ui).getCommand();
					menu.add(command.getLabel()).addActionListener(a -> display.commandAction(command, display.getCurrent()));
				}
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof org.microemu.app.Main) {
				((JFrame) frame).getJMenuBar().add(menu);
				frame.pack();
			}
		}
	}
}
