/*
 * Runs short scripts through the game's own script loop on the first map of a fresh game. Each
 * test hands its lines to Phone.script, waits with awaitMap until the script mode reaches
 * SCRIPT_DONE, and then reads game state back by reflection. The tests cover variables and jumps,
 * gold and items, actors, player moves, map changes, popups and the loading screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Job 9: the script commands, run by the game's own script loop on the first map. */
public class ScriptIT {
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void newGame() throws Exception {
		phone.newGame();
	}

	int variable(String name) throws Exception {
		return (Integer) phone.call(phone.game(), "getVariable", name);
	}

	Object actor(int id) throws Exception {
		return phone.call(phone.game(), "findActor", id);
	}

	int actorInt(int id, String field) throws Exception {
		return ((Number) phone.get(actor(id), field)).intValue();
	}

	@Test
	public void variablesConditionsLabelsAndJumps() throws Exception {
		// Read as variable, value and operator, the first five lines take n through 5, 8, 16, 12
		// and 4. "9n>3,big" then skips the first "8n,0", and "9n=4,equal" skips the second. An m
		// of 1 at the end shows that "8m,5", placed after ";", leaves m as it is.
		phone.script("7n,5", "8n,3,+", "8n,2,*", "8n,4,-", "8n,3,/", "7n,1",
				"9n>3,big", "8n,0", "big:", "9n!4,out", "9n<4,out", "9n=4,equal", "8n,0", "equal:", "8n,9",
				":out", "8n,0", "out:", "9n=9,nowhere", "7m,1", ";", "8m,5");
		phone.awaitMap();
		assertEquals(9, variable("n"));
		assertEquals(1, variable("m"));
		assertEquals(0, variable("undefined"));
	}

	@Test
	public void moneyItemsMagicEquipmentAndFullRecovery() throws Exception {
		// The hp and mp are lowered first so that 'V' visibly restores them. Each magic and each
		// piece of equipment is given twice but counted once. The item comes back as the string
		// "4".
		phone.set(phone.player(), "hp", 5);
		phone.set(phone.player(), "mp", 5);
		phone.script("5300", "P4", "N3", "N3", "O4", "O4", "V");
		phone.awaitMap();
		// equipment given by a script is paid for outside the billed equipment shop
		assertEquals(300 - 250, phone.playerInt("gold"));
		assertEquals(Arrays.asList("4"), phone.inventory());
		assertEquals((byte) 1, phone.get(phone.game(), "magicCount"));
		assertEquals((byte) 1, phone.get(phone.game(), "equipCount"));
		assertEquals(100, phone.playerInt("hp"));
		assertEquals(30, phone.playerInt("mp"));
	}

	@Test
	public void npcsAreAddedTurnedMovedGivenScriptsAndRemoved() throws Exception {
		// The actor list's size is taken first to check that the script's adds and removes
		// balance. 'K' and then 'Z' both set actor 8's win script, and the later one, "/x.s", is
		// the one kept.
		int count = ((Vector<?>) phone.get("GameCanvas", "actors")).size();
		phone.script("@2", "<ws,d,10,11", "X\u6751\u6c11", "A8,u", "K8,/win.s", "L8,/talk.s", "Y\u6751\u6c11,r,1",
				"Z\u6751\u6c11,/x.s", "C1,false");
		phone.awaitMap();
		assertEquals(count, ((Vector<?>) phone.get("GameCanvas", "actors")).size());
		assertNull(actor(2));
		assertFalse((Boolean) phone.get(actor(8), "active"));
		assertFalse((Boolean) phone.get(actor(1), "active"));
		// 'Y' turned it right and walked it one tile at speed 2: nine steps
		assertEquals(4, actorInt(8, "dir"));
		// The actor was placed at column 10, and 10 × 16 gives 160.
		assertEquals(160 + 18, actorInt(8, "posX"));
		assertEquals("/x.s", phone.get(actor(8), "winScript"));
		assertEquals("/talk.s", phone.get(actor(8), "sceneScript"));
		phone.script("B8,d,1", "@8");
		phone.awaitMap();
		assertNull(actor(8));
	}

	@Test
	public void playerIsTurnedPlacedAndMoved() throws Exception {
		// The player is placed at cell 3,6, which with 16-pixel tiles gives 48,96. The move right
		// then adds 5 × 4 = 20 pixels. dir 3 is what the last turn leaves.
		phone.script("03,6", "Fr,1", ">u");
		phone.awaitMap();
		assertEquals(3, phone.playerInt("dir"));
		// one tile at speed 4 is four steps, and the move runs one step more
		assertEquals(48 + 20, phone.playerInt("posX"));
		assertEquals(96, phone.playerInt("posY"));
	}

	@Test
	public void mapScrollsAndTilesChange() throws Exception {
		int offset = (Integer) phone.get(phone.game(), "mapOffsetX");
		// The map scrolls 32 pixels, so mapOffsetX drops by 32.
		phone.script("=32,0,4", "?0,4,4,-1", "S2,5");
		phone.awaitMap();
		assertEquals(offset - 32, phone.get(phone.game(), "mapOffsetX"));
		// the cell above the player now blocks
		phone.press(Phone.UP);
		assertEquals(64, phone.playerInt("posY"));
		// and the save tile lost its script
		phone.walkUntilBlocked(Phone.LEFT);
		assertFalse(Phone.stored("S1"));
	}

	@Test
	public void steppingBetweenMarkedCellsDoesNotRunTheScriptAgain() throws Exception {
		phone.script("R2,5", "R3,5");
		phone.awaitMap();
		phone.walkUntilBlocked(Phone.LEFT);
		assertFalse(Phone.stored("S1"));
	}

	@Test
	public void popupsWaitsAndTheLoadingScreen() throws Exception {
		// The popup must stay up through the "W300" wait, since its time is 3000. The loading
		// popup expected below is the text given to 'H' with two characters in front of it.
		phone.script("Q\u4f60\u597d,3000,1", "W300");
		phone.awaitScreen(Phone.TIMED);
		assertTrue((Boolean) phone.get(phone.game(), "dialogActive"));
		assertEquals("\u4f60\u597d", phone.popup());
		phone.awaitMap();
		phone.script("H\u5c71\u6d1e", "I");
		phone.awaitScreen(Phone.LOADING);
		assertEquals("\u8fdb\u5165\u5c71\u6d1e", phone.popup());
		phone.awaitMap();
	}
}
