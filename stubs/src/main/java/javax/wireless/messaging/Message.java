/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves: only the
 * members the game calls. The emulator's "sms" protocol is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
