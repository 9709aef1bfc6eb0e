/*
 * Stand-in for the phone's SMS, as MicroEmulator opens "sms://" connections (its Connector looks
 * for org.microemu.cldc.<protocol>.Connection). The game charges the player by SMS, so this
 * stand-in answers unpaid: send() throws SecurityException, as a phone does when the charge is
 * declined. Only a test's own call may set accept.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
	/** Whether a send is accepted; false unless a test sets it. */
	public static boolean accept;
	/** The address and text of the last message sent, accepted or not. */
	public static String lastAddress, lastText;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return new Connection();
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) {
		Text text = (Text) message;
		lastAddress = text.address;
		lastText = text.payload;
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
