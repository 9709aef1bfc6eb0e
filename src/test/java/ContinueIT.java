/*
 * Checks Continue on the main menu. One test builds up state with script lines, moves, changes hp
 * and saves, then checks that Continue brings all of it back. The other expects Continue with no
 * save to start a new game.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/** Job 12: Continue from the main menu. */
public class ContinueIT {
	@Rule
	public final Phone phone = new Phone();

	/**
	 * DOWN then FIRE picks the second main-menu entry, Continue.
	 */
	void chooseContinue() throws Exception {
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.awaitMap();
	}

	@Test
	public void continuePutsBackTheSceneThePositionTheStatsAndTheInventory() throws Exception {
		phone.newGame();
		// The setup is gold 150, item 3, spell 2 and variable "boss" 7. Two steps right give posX
		// 72 and a map offset of -16, both of which must be restored.
		phone.script("5150", "P3", "N2", "8boss,7");
		phone.awaitMap();
		phone.press(Phone.RIGHT, 2);
		phone.set(phone.player(), "hp", 33);
		phone.option(0);
		phone.awaitMap();
		phone.option(4);
		phone.await("the main menu", () -> phone.menuState() == 1);
		chooseContinue();
		assertEquals("/s1.pak", phone.get(phone.game(), "mapName"));
		assertEquals(72, phone.playerInt("posX"));
		assertEquals(-16, phone.get(phone.game(), "mapOffsetX"));
		assertEquals(150, phone.playerInt("gold"));
		assertEquals(33, phone.playerInt("hp"));
		assertEquals(Arrays.asList("3"), phone.inventory());
		assertEquals((byte) 2, ((byte[]) phone.get("GameCanvas", "magicIds"))[0]);
		assertEquals(7, phone.call(phone.game(), "getVariable", "boss"));
	}

	@Test
	public void continueWithNoSaveStartsANewGame() throws Exception {
		// No "S1" record exists, so the defaults must hold: posX 64, no gold and an empty
		// inventory.
		chooseContinue();
		assertEquals(64, phone.playerInt("posX"));
		assertEquals(0, phone.playerInt("gold"));
		assertEquals(0, phone.inventory().size());
	}
}
