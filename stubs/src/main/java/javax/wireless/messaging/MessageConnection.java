/*
 * Stand-in for the Wireless Messaging API (JSR 120): only the members the game calls; close()
 * comes from javax.microedition.io.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
