/*
 * Tests the start menu's entries, its link commands, and Tell-A-Friend by SMS and email. showMenu
 * runs before each test, so every test begins on the start menu with Host.requests empty and
 * records only its own platformRequest URLs. storedKuid reads the kuid from the first record of
 * the kal_mr16 store, after its leading boolean, and the expected URLs are built from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The start menu, its links out and tell-a-friend. */
public class MenuTest {
	private static final String SERVER = "http://www.mobilerated.com";
	/**
	 * Reassigned when a submenu's Back returns to the start menu.
	 */
	private List menu;

	@Before
	public void showMenu() {
		Host.start();
		// An alert left by an earlier test would hide the menu; dismiss does nothing when no alert
		// is in front.
		Host.dismiss();
		menu = Host.await(List.class, "MobileRated");
		Host.requests.clear();
	}

	private static String storedKuid() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("kal_mr16", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())));
		rs.closeRecordStore();
		// The record starts with a boolean ahead of the kuid string, so that boolean is read and
		// dropped.
		in.readBoolean();
		return in.readUTF();
	}

	@Test
	public void startMenuListsEntriesAndKeepsTheKuid() throws Exception {
		String[] entries = { "Start", "Rate It [link]", "Tell-A-Friend", "More Free Games", "More Free Apps",
				"Cool Stuff [link]", "Latest Version? [link]", "Exit" };
		assertEquals(entries.length, menu.size());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], menu.getString(i));
		}
		String kuid = storedKuid();
		// The kuid is digits, one or two hyphens, then digits, so a negative second number
		// matches.
		assertTrue(kuid, kuid.matches("\\d+--?\\d+"));
		// a later instance reads the kuid back instead of making a new one
		assertEquals(kuid, Host.field(new MobileRated(Host.midlet), "_kuid"));
	}

	@Test
	public void linksOutCarryProductInstanceAndKuid() throws Exception {
		// This suffix is shared by the check-latest link and every submenu link; Rate It carries
		// product and instance ids without the kuid.
		String ids = "&referrer_inst_id=49386&kuid=" + storedKuid();
		Host.select(menu, "Rate It [link]");
		Host.select(menu, "Cool Stuff [link]");
		Host.select(menu, "Latest Version? [link]");
		assertEquals(java.util.Arrays.asList(SERVER + "/wap/review_edit.html?product_id=5390&instance_id=49386",
				SERVER + "/wap/other.html?referrer_inst_id=49386&kuid=" + storedKuid(),
				SERVER + "/wapdir/Application/5390/?src=check_latest" + ids), Host.requests);
		String[] games = { "/wapdir/Applications/Games/?sort=Featured", "/wapdir/Applications/Games/?sort=New",
				"/wapdir/Applications/Games/?sort=Rating", "/wapdir/Applications/Games/?sort=Popularity",
				"/wap/filters.html?ptype=Application&rcat=Games", "/wap/index.html?gnor=search" };
		// Both submenus use the six paths, with each Games swapped for Apps, including the rcat
		// parameter.
		for (String kind : new String[] { "Games", "Apps" }) {
			Host.select(menu, "More Free " + kind);
			List sub = Host.await(List.class, "Free " + kind);
			for (int i = 0; i < games.length; i++) {
				// Cleared for each entry so that index 0 is that entry's URL.
				Host.requests.clear();
				Host.select(sub, sub.getString(i));
				assertEquals(SERVER + games[i].replace("Games", kind) + ids, Host.requests.get(0));
			}
			Host.select(sub, "Back");
			menu = Host.await(List.class, "MobileRated");
		}
	}

	/** Tell-A-Friend by SMS from the start menu, with this number. */
	private static void sms(String number) {
		Host.select(Host.await(List.class, "MobileRated"), "Tell-A-Friend");
		Host.select(Host.await(List.class, "TELL A FRIEND"), "Send SMS");
		TextBox box = Host.await(TextBox.class, "PHONE #");
		box.setString(number);
		// OK on the PHONE # box sends the SMS; callers then wait for the resulting alert.
		Host.fire(box, MobileRated.CMD_OK);
	}

	@Test
	public void smsToFriendIsSentAndConfirmed() throws Exception {
		// The temp file is deleted at once so the outbox holds only this test's messages, one
		// tab-separated line per SMS sent.
		File outbox = File.createTempFile("sms", ".txt");
		outbox.delete();
		System.setProperty("sms.outbox", outbox.getPath());
		sms("5551234");
		assertEquals("SMS sent!", Host.await(Alert.class, "MobileRated").getString());
		// a number typed in international form keeps its one plus sign
		Host.dismiss();
		sms("+5551235");
		assertEquals("SMS sent!", Host.await(Alert.class, "MobileRated").getString());
		String link = SERVER + "/wapdir/Application/5390/?src=sms_friend&referrer_inst_id=49386&kuid=" + storedKuid() + "\n";
		// Both numbers are written with a single plus: 5551234 gains one and +5551235 keeps its
		// own.
		assertEquals("sms://+5551234\t" + link + "sms://+5551235\t" + link,
				new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));

		// the network refuses an empty number
		Host.dismiss();
		// An empty number fails, and the alert text starts with the error prefix.
		sms("");
		String failed = Host.await(Alert.class, "MobileRated").getString();
		assertTrue(failed, failed.startsWith("SMS not sent.\nError: "));

		// Cancel on the wait screen: the menu comes back and no result follows
		Host.dismiss();
		sms("5550000");
		Host.fire(Host.await(Form.class, "PLEASE WAIT"), MobileRated.CMD_CANCEL);
		Host.await(List.class, "MobileRated");
		// The pause gives a cancelled send time to show a result; the menu must still be current.
		Host.pause(1000);
		assertTrue(Host.current() instanceof List);
	}

	@Test
	public void emailNeedsToAndRemembersFrom() throws Exception {
		Host.select(menu, "Tell-A-Friend");
		Host.select(Host.await(List.class, "TELL A FRIEND"), "Send Email");
		Form email = Host.await(Form.class, "SEND EMAIL:");
		// OK with the fields empty keeps the form on screen and makes no request.
		Host.fire(email, MobileRated.CMD_OK);
		Host.pause(300);
		assertSame(email, Host.current());
		assertTrue(Host.requests.isEmpty());

		((TextField) email.get(0)).setString("friend@example.com");
		((TextField) email.get(1)).setString("me@example.com");
		Host.fire(email, MobileRated.CMD_OK);
		assertEquals("Sending email!", Host.await(Alert.class, "MobileRated").getString());
		assertEquals(SERVER + "/wap/email.html?to=friend@example.com&from=me@example.com&referrer_inst_id=49386&kuid="
				+ storedKuid(), Host.requests.get(0));

		Host.dismiss();
		Host.select(Host.await(List.class, "MobileRated"), "Tell-A-Friend");
		Host.select(Host.await(List.class, "TELL A FRIEND"), "Send Email");
		assertEquals("me@example.com", ((TextField) Host.await(Form.class, "SEND EMAIL:").get(1)).getString());
		// A new MobileRated instance reads the from address back, as it does for the kuid.
		assertEquals("me@example.com", Host.field(new MobileRated(Host.midlet), "_thisEmail"));
		Host.fire(Host.current(), MobileRated.CMD_CANCEL);
		// Cancel returns to the start menu, not the end menu, whose first entry is Exit.
		assertFalse(Host.await(List.class, "MobileRated").getString(0).equals("Exit"));
	}
}
