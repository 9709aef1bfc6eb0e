/*
 * Drives the main menu of the MIDlet that the Phone rule starts before each test and ends after.
 * It covers the first-run settings, the cursor's wrapping over five items, the self-scrolling help
 * and about pages, and the exit item. Every field is reached by reflection through Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;

/** Jobs 1-5: start, the main menu, help and about pages, exit. */
public class MenuIT {
	@Rule
	public final Phone phone = new Phone();

	/**
	 * The main menu's cursor, read from the canvas in iApp's static mainCanvas field: 0 is the
	 * first item and 4 the last.
	 */
	int menuIndex() {
		return (Integer) phone.get(phone.get("iApp", "mainCanvas"), "menuIndex");
	}

	@Test
	public void startLoadsPacksShowsFirstItemAndWritesSettings() throws Exception {
		assertEquals(0, menuIndex());
		assertTrue((Boolean) phone.get(phone.get("iApp", "coPak"), "loaded"));
		assertTrue((Boolean) phone.get(phone.get("iApp", "maPak"), "loaded"));
		assertEquals("\u65b0\u6e38\u620f", ((String[]) phone.get("app.ui.GraphicsUtil", "mainMenuItems"))[0]);
		// first run: both switches on, written to record 1 of "ST"
		byte[] record = Phone.record("ST");
		assertEquals(1, record[0]);
		assertEquals(1, record[1]);
		assertEquals((byte) 1, phone.get("MainCanvas", "soundOn"));
	}

	@Test
	public void upAndDownCycleTheFiveItemsWrapping() throws Exception {
		// UP from item 0 wraps to 4 and DOWN wraps back. The digit keys move the same way: four
		// presses of '8' go from 0 to 4, a fifth wraps to 0, and '2' from 0 wraps to 4.
		phone.press(Phone.UP);
		assertEquals(4, menuIndex());
		phone.press(Phone.DOWN);
		assertEquals(0, menuIndex());
		phone.press('8', 4);
		assertEquals(4, menuIndex());
		phone.press('8');
		assertEquals(0, menuIndex());
		phone.press('2');
		assertEquals(4, menuIndex());
	}

	/**
	 * The cursor starts at 0, so item presses of DOWN reach the entry. The await makes pageOffset
	 * at least 1, so the expected offset - 1 after UP is never negative. closeKey must bring back
	 * state 1, the main menu.
	 */
	void assertPageScrollsAndCloses(int item, int state, String list, int closeKey) throws Exception {
		phone.press(Phone.DOWN, item);
		phone.press(Phone.FIRE);
		assertEquals(state, phone.menuState());
		final Object page = phone.get(phone.get("iApp", "mainCanvas"), list);
		assertTrue((Boolean) phone.get(page, "autoScroll"));
		phone.await("the text to scroll by itself", () -> (Integer) phone.get(page, "pageOffset") > 0);
		phone.press(Phone.DOWN);
		assertFalse((Boolean) phone.get(page, "autoScroll"));
		int offset = (Integer) phone.get(page, "pageOffset");
		phone.press(Phone.UP);
		assertEquals(offset - 1, phone.get(page, "pageOffset"));
		phone.press(closeKey);
		assertEquals(1, phone.menuState());
	}

	@Test
	public void helpPageScrollsAndSoftKeyGoesBack() throws Exception {
		assertPageScrollsAndCloses(2, 3, "helpList", Phone.SOFT_RIGHT);
	}

	@Test
	public void aboutPageScrollsAndClearGoesBack() throws Exception {
		assertPageScrollsAndCloses(3, 4, "aboutList", Phone.CLEAR);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		// UP wraps from the first item to the last, and '5' chooses it. Once iApp.instance is
		// null, Phone.after has nothing left to end.
		phone.press(Phone.UP);
		phone.press(Phone.NUM5);
		assertNull(phone.get("iApp", "instance"));
		assertNotSame(phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
