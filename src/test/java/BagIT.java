/*
 * Drives a running game through the Phone JUnit rule to check the bag menu, the system options and
 * the music. Each test starts a new game, sets up state with script lines such as '5' for gold,
 * 'P' for items, 'O' for equipment and 'N' for spells. It then presses keys and reads the game's
 * fields by name. Screens are compared by the numbers phone.screen() reports.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Jobs 10, 11 and 20: the bag menu, the system options and the music. */
public class BagIT {
	/**
	 * Screen numbers, in order: the item-use list, its confirm box, the equipment-change list and
	 * the magic list.
	 */
	static final int USE = 24, CONFIRM = 23, EQUIP_CHANGE = 30, MAGIC_LIST = 28;
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void newGame() throws Exception {
		phone.newGame();
	}

	/**
	 * Fetches a named menu object from the game so that its items or title can be checked.
	 */
	Object menu(String name) {
		return phone.get(phone.game(), name);
	}

	/**
	 * The music player that MainCanvas holds. Its getState() is compared with 400, which is
	 * Player.STARTED in the MIDP media API.
	 */
	Object music() {
		return phone.get("MainCanvas", "player");
	}

	@Test
	public void statusPageShowsTheStats() throws Exception {
		// The '5' line is expected to set gold to 120, which the second status line must end with.
		phone.script("5120");
		phone.awaitMap();
		phone.bag(0);
		phone.awaitScreen(Phone.STATUS);
		// Row order follows GameData.STATUS_LABELS. Row 1 is gold, row 2 is hp over maxHp, and row
		// 4 is the weapon, which shows the empty value on a new game.
		String[] lines = (String[]) phone.get(menu("statusMenu"), "items");
		assertEquals("\u91d1\u5e01\uff1a120", lines[1]);
		assertEquals("\u751f\u547d\uff1a100/100", lines[2]);
		assertEquals("\u6b66\u5668\uff1a\u7a7a", lines[4]);
		phone.press(Phone.FIRE);
		phone.awaitMap();
	}

	/**
	 * Opens the item list, picks its first entry, then confirms with CONFIRM_OPTIONS index 0.
	 */
	void useFirstItem() throws Exception {
		phone.bag(1);
		phone.awaitScreen(USE);
		phone.press(Phone.FIRE);
		assertEquals(CONFIRM, phone.screen());
		phone.press(Phone.FIRE);
	}

	@Test
	public void itemsHealUpToTheMaximumAreUsedUpAndTheCharmGoesBackToTheVillage() throws Exception {
		// The inventory holds item ids as strings, in the order added. Item 1 heals 200, but hp is
		// capped at maxHp: 10 + 200 gives 100, not 210.
		phone.script("P1", "P5");
		phone.awaitMap();
		phone.set(phone.player(), "hp", 10);
		useFirstItem();
		assertEquals(100, phone.playerInt("hp"));
		assertEquals(Arrays.asList("5"), phone.inventory());
		// Leaves the menu and steps right to posX 72, so that the charm (item 5) can be seen
		// moving the player back to 64.
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.RIGHT, 2);
		useFirstItem();
		phone.awaitMap();
		assertEquals(64, phone.playerInt("posX"));
		assertEquals(0, phone.inventory().size());
	}

	@Test
	public void changingEquipmentWearsItAndAddsItsBonus() throws Exception {
		// Gold 100 and equipment ids 1 and 3. FIRE twice picks the first entry, id 1, and confirms
		// it, adding WEAPON_ATK[1] = 25.
		phone.script("5100", "O1", "O3");
		phone.awaitMap();
		int atk = phone.playerInt("atk");
		phone.bag(2);
		phone.awaitScreen(EQUIP_CHANGE);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		assertEquals(1, phone.get(phone.game(), "weaponId"));
		assertEquals(atk + 25, phone.playerInt("atk"));
		// worn equipment is not chosen again
		phone.press(Phone.FIRE);
		assertEquals(EQUIP_CHANGE, phone.screen());
		assertTrue((Boolean) phone.get(phone.game(), "dialogActive"));
	}

	@Test
	public void magicListShowsEachSpellsDescription() throws Exception {
		phone.script("N0", "N4");
		phone.awaitMap();
		phone.bag(3);
		phone.awaitScreen(MAGIC_LIST);
		String[] descriptions = (String[]) phone.get("GameData", "MAGIC_NAMES");
		assertEquals(descriptions[0], phone.get(menu("magicInfoMenu"), "title"));
		phone.press(Phone.DOWN);
		assertEquals(descriptions[4], phone.get(menu("magicInfoMenu"), "title"));
	}

	@Test
	public void optionsSaveLoadAndGoBackToTheMainMenu() throws Exception {
		// Option 0 saves into record store "S1". Two steps right move the player to 72, so the
		// load in option 1 is seen by posX going back to 64.
		phone.option(0);
		phone.awaitMap();
		assertTrue(Phone.stored("S1"));
		phone.press(Phone.RIGHT, 2);
		phone.option(1);
		phone.awaitMap();
		assertEquals(64, phone.playerInt("posX"));
		// Option 4 is expected to drop the game object and return to main menu state 1.
		phone.option(4);
		phone.await("the main menu", () -> phone.menuState() == 1);
		assertNull(phone.game());
	}

	@Test
	public void loadWithNoSaveSaysSo() throws Exception {
		phone.option(1);
		assertTrue((Boolean) phone.get(phone.game(), "dialogActive"));
		assertEquals("\u6e38\u620f\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u6570\u636e\uff01", phone.popup());
	}

	@Test
	public void saveAndExitSavesThenEndsTheMidlet() throws Exception {
		phone.option(5);
		phone.await("the end of the MIDlet", () -> phone.get("iApp", "instance") == null);
		assertTrue(Phone.stored("S1"));
	}

	@Test
	public void musicLoopsWhileSoundIsOnAndTheTLineChangesTrack() throws Exception {
		// "/bg.o" plays from the start and loops forever (loop count -1). The 'T' line names the
		// next track and its loop count.
		assertEquals("/bg.o", phone.get(phone.get("iApp", "mainCanvas"), "currentMusic"));
		assertEquals(400, phone.call(music(), "getState"));
		assertEquals(-1, phone.get(music(), "iLoopCount"));
		phone.script("T/cv.o,-1");
		phone.await("the cave track", () -> "/cv.o".equals(phone.get(phone.get("iApp", "mainCanvas"), "currentMusic")));
		assertEquals(400, phone.call(music(), "getState"));
		// sound off stops it and is kept in "ST"; on plays it again
		phone.option(2);
		assertNotEquals(400, phone.call(music(), "getState"));
		// Record "ST" keeps one byte per switch: byte 1 is sound and byte 0 is vibration. 0 means
		// off.
		assertEquals(0, Phone.record("ST")[1]);
		assertEquals("\u97f3\u4e50\uff1a\u5173", ((String[]) phone.get(menu("optionsMenu"), "items"))[2]);
		phone.press(Phone.FIRE);
		assertEquals(400, phone.call(music(), "getState"));
		assertEquals(1, Phone.record("ST")[1]);
	}

	@Test
	public void vibrationSwitchIsKeptInSettings() throws Exception {
		// The cursor stays on option 3, so the following FIRE switches vibration back on.
		phone.option(3);
		assertEquals(0, Phone.record("ST")[0]);
		assertEquals((byte) 0, phone.get("MainCanvas", "vibrateOn"));
		phone.press(Phone.FIRE);
		assertEquals(1, Phone.record("ST")[0]);
	}
}
