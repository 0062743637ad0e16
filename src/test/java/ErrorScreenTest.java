import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A failing menu action shows the error screen, whose OK ends the MIDlet. */
public class ErrorScreenTest {

	@Test
	public void okOnTheErrorScreenEndsTheMidlet() {
		Host.start();
		Host.select(Host.await(List.class, "MobileRated"), "Tell-A-Friend");
		List tell = Host.await(List.class, "TELL A FRIEND");
		Host.select(tell, "Send Email");
		Host.await(Form.class, "SEND EMAIL:");
		// OK arriving from a screen that is not the email form fails inside the menu
		Host.fire(tell, MobileRated.CMD_OK);
		Form error = Host.await(Form.class, "ERROR");
		Host.fire(error, MobileRated.CMD_OK);
		Host.until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Host.midlet);
		assertNull(FunnyFace.display);
	}
}
