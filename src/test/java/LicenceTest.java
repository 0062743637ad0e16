import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 7: the trial, then the activation form. */
public class LicenceTest {

	@Test
	public void trialCountsStartsAndEnds() {
		Host.start();
		String pid = ActivationManager.getPid(false);
		assertTrue(pid, pid.matches("\\d{8}"));
		assertEquals("TRIAL", ActivationManager.checkLicense(false));
		for (int i = 0; i < 10; i++) {
			assertEquals("TRIAL", ActivationManager.checkLicense(true));
		}
		assertEquals(pid, ActivationManager.checkLicense(false));
		assertEquals(pid, ActivationManager.getPid(true));
	}

	@Test
	public void activationFormTakesOnlyTheExpectedCode() {
		Host.start();
		String pid = ActivationManager.getPid(false);
		ActivationManager.saveActivation(pid, "", 0); // the trial is over
		Host.select(Host.await(List.class, "MobileRated"), "Start");
		Form form = Host.await(Form.class, "Activation");
		assertTrue(form.get(0) instanceof ImageItem);
		assertEquals("PID: " + pid + "\n", ((StringItem) form.get(2)).getText());
		TextField code = (TextField) form.get(1);

		code.setString("1234567");
		Host.fire(form, "Activate");
		assertEquals("Activation Code should be 8 digits", Host.await(Alert.class, "Activation Code").getString());

		Host.dismiss();
		String wrong = ActivationManager.expectedCode(pid).equals("12345678") ? "87654321" : "12345678";
		code.setString(wrong);
		Host.fire(form, "Activate");
		assertEquals("Invalid activation code", Host.await(Alert.class, "Activation Code").getString());
		assertEquals(pid, ActivationManager.checkLicense(true));

		Host.dismiss();
		code.setString(ActivationManager.expectedCode(pid));
		Host.fire(form, "Activate");
		Host.await(SplashCanvas.class, null);
		ActivationManager.getPid(true);
		assertEquals("OK", ActivationManager.checkLicense(false));
		assertNotEquals(ActivationManager.expectedCode(pid), ActivationManager.expectedCode(pid + "1"));
	}
}
