import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator without a display, set up as org.microemu.app.Headless does, running
 * the FunnyFace MIDlet. It records each URL handed to platformRequest and, like the host, answers
 * false.
 */
final class Host {
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	static FunnyFace midlet;

	private Host() {
	}

	/** Starts MicroEmulator and the MIDlet once per test JVM; answers the start menu. */
	static synchronized FunnyFace start() {
		if (midlet == null) {
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent displayComponent = new NoUiDisplayComponent();
				private final InputMethod inputMethod = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				public InputStream getResourceAsStream(String name) {
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					requests.add(url);
					return false;
				}
			};
			Common emulator = new Common(context);
			emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "FunnyFace")),
					new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
			emulator.initMIDlet(true);
			midlet = (FunnyFace) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Dismisses the alert in front, as the user does with its OK. */
	static void dismiss() {
		final Displayable alert = current();
		if (alert instanceof javax.microedition.lcdui.Alert) {
			fire(alert, javax.microedition.lcdui.Alert.DISMISS_COMMAND);
			until("the alert to go", () -> current() != alert);
		}
	}

	/** Waits until the current screen is of the given type and, if a title is given, has it. */
	static <T extends Displayable> T await(Class<T> type, String title) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (type.isInstance(d) && (title == null || title.equals(d.getTitle()))) {
				return type.cast(d);
			}
			pause(20);
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + title + " on screen; current: " + current()
				+ (current() == null ? "" : " " + current().getTitle()));
	}

	/** Waits until check holds. */
	static void until(String what, java.util.function.BooleanSupplier check) {
		long end = System.currentTimeMillis() + 60000;
		while (!check.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Gives a command to the screen's listener, as the device does when the user picks it. */
	static void fire(Displayable d, Command c) {
		try {
			Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
			listener.setAccessible(true);
			((CommandListener) listener.invoke(d)).commandAction(c, d);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Picks the screen's command with this label. */
	static void fire(Displayable d, String label) {
		fire(d, command(d, label));
	}

	static Command command(Displayable d, String label) {
		try {
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			for (Object c : (Vector<?>) commands.invoke(d)) {
				if (((Command) c).getLabel().equals(label)) {
					return (Command) c;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return null;
	}

	/** Selects the entry with this text in an implicit list. */
	static void select(javax.microedition.lcdui.List list, String text) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(text)) {
				list.setSelectedIndex(i, true);
				fire(list, javax.microedition.lcdui.List.SELECT_COMMAND);
				return;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	/** Reads a private field of the program's own classes. */
	static Object field(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Image picture(String name) throws java.io.IOException {
		return Image.createImage(Host.class.getResourceAsStream("/" + name));
	}

	/** Start in the start menu, then the splash, up to the face canvas and its detection. */
	static FaceCanvas startFaceCanvas() {
		start();
		select(await(javax.microedition.lcdui.List.class, "MobileRated"), "Start");
		return detected(await(FaceCanvas.class, null));
	}

	/** Opens a picture in a new face canvas, as the program does with one it fetched. */
	static FaceCanvas open(String picture) throws java.io.IOException {
		FaceCanvas canvas = new FaceCanvas();
		FaceCanvas.sourceImage = picture(picture);
		FunnyFace.display.setCurrent(canvas);
		canvas.initWarp();
		return detected(canvas);
	}

	static FaceCanvas detected(final FaceCanvas canvas) {
		// without exactly one face, an alert follows the status
		until("face detection", () -> String.valueOf(field(canvas, "statusText")).endsWith("detected.")
				&& (field(canvas, "face") != null || current() instanceof javax.microedition.lcdui.Alert));
		return canvas;
	}
}
