/*
 * Presses 9 on the face canvas to reach the seven-entry end menu, which has no Start entry. It
 * then picks Exit, reads the first record of the kal_mr16 store, whose leading boolean must be
 * true, and waits for the MIDlet to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Key 9 on the face canvas shows the end menu; its Exit ends the MIDlet. */
public class EndMenuTest {

	@Test
	public void key9ShowsTheEndMenuWhoseExitEnds() throws Exception {
		FaceCanvas canvas = Host.startFaceCanvas();
		canvas.keyPressed(Canvas.KEY_NUM9);
		// The end menu is recognised by Exit being its first entry.
		Host.until("the end menu", () -> Host.current() instanceof List && "Exit".equals(((List) Host.current()).getString(0)));
		List menu = (List) Host.current();
		assertEquals(7, menu.size());
		for (int i = 0; i < menu.size(); i++) {
			assertTrue(!menu.getString(i).equals("Start"));
		}
		Host.select(menu, "Exit");
		RecordStore rs = RecordStore.openRecordStore("kal_mr16", false);
		byte[] record = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		rs.closeRecordStore();
		assertTrue("normal termination saved", new DataInputStream(new ByteArrayInputStream(record)).readBoolean());
		// The MIDlet has ended once MIDletBridge no longer reports the one Host started.
		Host.until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Host.midlet);
	}
}
