/*
 * Checks the features billed by SMS. Connection in org.microemu.cldc.sms exposes the static
 * switches accept and offline and records lastAddress, lastText and the count sent. Each test
 * resets these, starts a new game, triggers a shop purchase, a script line or a defeat form
 * command, and checks what was sent and granted for each answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.microemu.MIDletBridge;

import org.microemu.cldc.sms.Connection;

/** Jobs 16 and 17: what is billed by SMS, against the stand-in that declines unless told. */
public class BillingIT {
	/**
	 * Screen numbers of the billed item shop and the billed equipment shop.
	 */
	static final int HEAL_SHOP = 37, MISC_SHOP = 38;
	/** The channel tag from /kdc.txt, which every billing SMS carries after the number. */
	static final String TAG = "0000";
	/**
	 * The fixed start of a billing text, followed by TAG. Later tests expect prefixes that differ
	 * only in the two digits after "WR".
	 */
	static final String BILL = "9103010WR010660" + TAG;
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void newGame() throws Exception {
		// Connection's fields are static and outlive a test, so they are reset before each new
		// game.
		Connection.accept = Connection.offline = false;
		Connection.lastAddress = Connection.lastText = null;
		phone.newGame();
	}

	@Test
	public void billedItemShopGrantsNothingWhenDeclinedOrOfflineAndTheItemsWhenPaid() throws Exception {
		// FIRE buys HEAL_ITEMS[0]. The SMS text must contain HEAL_NAMES[0], and with accept false
		// nothing is added.
		phone.visitShop(3);
		assertEquals(HEAL_SHOP, phone.screen());
		phone.press(Phone.FIRE);
		assertEquals("sms://000000000", Connection.lastAddress);
		assertEquals(BILL + "\u5f97\u5230\u6d3b\u8840\u836f\u5f97\u52305\u4e2a\u6d3b\u8840\u836f\uff0c\u7ee7\u7eed\u6e38\u620f\uff01", Connection.lastText);
		assertEquals(0, phone.inventory().size());
		// with no coverage the SMS is tried once
		Connection.offline = true;
		// Reset so that the count shows exactly one attempt while offline.
		Connection.sent = 0;
		phone.press(Phone.FIRE);
		assertEquals(1, Connection.sent);
		assertEquals(0, phone.inventory().size());
		Connection.offline = false;
		Connection.accept = true;
		phone.press(Phone.FIRE);
		// The accepted purchase adds five items and spends no gold, which stays at 0.
		assertEquals(5, phone.inventory().size());
		assertEquals(0, phone.playerInt("gold"));
	}

	@Test
	public void billedEquipmentShopRefusesOwnedEquipmentBeforeAnySms() throws Exception {
		// Equipment id 0 is already owned, so FIRE on shop entry 0 must refuse before any SMS,
		// leaving lastText null.
		phone.script("O0");
		phone.awaitMap();
		phone.visitShop(4);
		assertEquals(MISC_SHOP, phone.screen());
		phone.press(Phone.FIRE);
		assertNull(Connection.lastText);
		assertEquals("\u5df2\u6709\u6b64\u88c5\u5907\uff01", phone.popup());
		assertEquals(Phone.MAP, phone.screen());
	}

	@Test
	public void billedEquipmentShopGrantsNothingWhenDeclinedAndTheEquipmentWhenPaid() throws Exception {
		phone.visitShop(4);
		// DOWN selects entry 1. equipCount stays 0 while declined; once accepted, id 1 becomes the
		// first equipment id.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertTrue(Connection.lastText.startsWith(BILL + "\u5f97\u5230\u6708\u75d5\u5251"));
		assertEquals((byte) 0, phone.get(phone.game(), "equipCount"));
		Connection.accept = true;
		phone.press(Phone.FIRE);
		assertEquals((byte) 1, ((byte[]) phone.get("GameCanvas", "equipIds"))[0]);
		assertEquals(0, phone.playerInt("gold"));
	}

	@Test
	public void billedScriptLinesSendTheirSmsAndTwoExits() throws Exception {
		// The 'a' line sends an SMS asynchronously, hence the await. The '2' line sends the exit
		// text and ends the MIDlet.
		phone.script("a");
		phone.await("the password SMS", () -> Connection.lastText != null);
		assertTrue(Connection.lastText.endsWith("1232125"));
		phone.script("2");
		phone.await("the end of the MIDlet", () -> phone.get("iApp", "instance") == null);
		assertEquals("9103010WR060660" + TAG + "0i0i0", Connection.lastText);
	}

	/**
	 * Loses a battle the way BattleIT does. It then checks that the form's first item is a
	 * TextField limited to 10 characters.
	 */
	Form defeat() throws Exception {
		phone.fight();
		phone.set(phone.player(), "hp", 1);
		phone.press(Phone.RIGHT, 2);
		phone.press(Phone.FIRE);
		phone.await("the rank/revive form", () -> phone.currentDisplayable() instanceof Form);
		Form form = (Form) phone.currentDisplayable();
		assertEquals(10, ((TextField) form.get(0)).getMaxSize());
		return form;
	}

	/**
	 * Delivers the game's named Command to the form through MIDletBridge, as if the user had
	 * chosen it.
	 */
	void command(String name, Form form) throws Exception {
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().commandAction((Command) phone.get(phone.game(), name), form);
	}

	@Test
	public void declinedRankOrReviveLeavesTheSceneForTheMainMenu() throws Exception {
		Form form = defeat();
		command("rankCommand", form);
		phone.await("the main menu", () -> phone.menuState() == 1 && phone.currentDisplayable() == phone.get("iApp", "mainCanvas"));
		assertTrue(Connection.lastText.startsWith("9103010WR060660"));
		// FIRE on the main menu starts a new game, so that a second defeat can test the revive
		// command.
		phone.press(Phone.FIRE);
		phone.awaitMap();
		form = defeat();
		command("reviveCommand", form);
		phone.await("the main menu", () -> phone.menuState() == 1);
		assertTrue(Connection.lastText.startsWith("9103010WR030660"));
	}

	@Test
	public void paidReviveRestoresFullHp() throws Exception {
		Form form = defeat();
		// A paid revive is expected to restore the full 100 hp and to return to menu state 2
		// instead of the main menu.
		Connection.accept = true;
		command("reviveCommand", form);
		phone.await("the game again", () -> phone.currentDisplayable() == phone.get("iApp", "mainCanvas"));
		assertEquals(100, phone.playerInt("hp"));
		assertEquals(2, phone.menuState());
	}
}
