/*
 * Runs through the trial with checkLicense, then checks that Start leads to the Activation form,
 * which refuses wrong codes. The ten checkLicense(true) calls use up the trial, after which
 * checkLicense answers the eight-digit pid instead of TRIAL. It still answers the pid after a code
 * has been refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The trial, then the activation form, which refuses wrong codes. */
public class LicenceTest {

	@Test
	public void trialEndsInTheActivationForm() {
		Host.start();
		String pid = ActivationManager.getPid(false);
		assertTrue(pid, pid.matches("\\d{8}"));
		assertEquals("TRIAL", ActivationManager.checkLicense(false));
		for (int i = 0; i < 10; i++) {
			assertEquals("TRIAL", ActivationManager.checkLicense(true));
		}
		// Once the trial is spent, both checkLicense and getPid(true) return the same pid.
		assertEquals(pid, ActivationManager.checkLicense(false));
		assertEquals(pid, ActivationManager.getPid(true));

		// the trial is over: Start asks for the code and refuses wrong ones
		Host.select(Host.await(List.class, "MobileRated"), "Start");
		Form form = Host.await(Form.class, "Activation");
		assertTrue(form.get(0) instanceof ImageItem);
		assertEquals("PID: " + pid + "\n", ((StringItem) form.get(2)).getText());
		TextField code = (TextField) form.get(1);

		code.setString("1234567");
		Host.fire(form, "Activate");
		assertEquals("Activation Code should be 8 digits", Host.await(Alert.class, "Activation Code").getString());

		// The alert for the short code must be dismissed before the form's next command.
		Host.dismiss();
		code.setString("12345678");
		Host.fire(form, "Activate");
		assertEquals("Invalid activation code", Host.await(Alert.class, "Activation Code").getString());
		assertEquals(pid, ActivationManager.checkLicense(true));
	}
}
