/*
 * Stand-in for the phone's SMS, as MicroEmulator opens "sms://" connections (its Connector looks
 * for org.microemu.cldc.<protocol>.Connection). The game charges the player by SMS, so this
 * stand-in answers unpaid: send() throws SecurityException, as a phone does when the charge is
 * declined. Only a test's own call may set accept, or offline: a phone with no network coverage,
 * whose every send fails with an I/O error.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
	/** Whether a send is accepted; false unless a test sets it. */
	public static boolean accept;
	/** Whether there is no coverage; false unless a test sets it. */
	public static boolean offline;
	/** The address and text of the last message sent, accepted or not, and how many were sent. */
	public static String lastAddress, lastText;
	public static int sent;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return new Connection();
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		Text text = (Text) message;
		lastAddress = text.address;
		lastText = text.payload;
		sent++;
		if (offline)
			throw new IOException("no network coverage");
		if (!accept)
			throw new SecurityException("SMS charge declined");
	}

	public void close() {
	}

	static class Text implements TextMessage {
		String address, payload;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
