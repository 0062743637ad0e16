/*
 * Stand-in for the SMS network, found first on the class path in place of MicroEmulator's
 * org.microemu.cldc.sms.Connection, whose methods do nothing. Each text message sent is appended,
 * as "address<TAB>text" on one line, to the file that the system property sms.outbox names
 * (sms-outbox.txt by default); an address with no number after sms:// is refused with
 * IllegalArgumentException, as a network refuses it. Like a network, it takes a moment (half a
 * second) to send: the program shows its wait screen meanwhile, and MicroEmulator puts an alert up
 * at once but other screens only in turn, so an instant answer could come before the wait screen.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("Only text messages: " + type);
		}
		return new Text(address);
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("This SMS network only sends");
	}

	public void send(Message message) throws IOException {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new InterruptedIOException("sending interrupted");
		}
		if (!message.getAddress().matches("sms://\\+?\\d.*")) {
			throw new IllegalArgumentException("No number to send to: " + message.getAddress());
		}
		String line = message.getAddress() + "\t" + ((TextMessage) message).getPayloadText() + "\n";
		OutputStream out = new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true);
		try {
			out.write(line.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("This SMS network only sends");
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String text;

		Text(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
