import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;

/** Jobs 6-8: a new game, walking on the first map, talking. */
public class MapIT {
	@Rule
	public final Phone phone = new Phone();

	int x() {
		return phone.playerInt("posX");
	}

	int y() {
		return phone.playerInt("posY");
	}

	int offsetX() {
		return (Integer) phone.get(phone.game(), "mapOffsetX");
	}

	@Test
	public void newGameShowsLoadingThenTheFirstMapWithThePlayer() throws Exception {
		phone.press(Phone.FIRE);
		phone.await("the loading screen", () -> phone.game() != null && phone.screen() == Phone.LOADING);
		phone.awaitMap();
		assertEquals("/enter.s", phone.get(phone.game(), "scriptName"));
		assertEquals(20, phone.get(phone.game(), "mapCols"));
		assertEquals(64, x());
		assertEquals(64, y());
		Vector<?> actors = (Vector<?>) phone.get("GameCanvas", "actors");
		assertEquals(8, actors.size());
		assertEquals("\u4e91\u5929", phone.get(actors.get(0), "name"));
		assertNotNull(phone.get(actors.get(0), "frames"));
	}

	@Test
	public void walkingScrollsPastTheCentreAndStopsAtTerrainAndActors() throws Exception {
		phone.newGame();
		int screenX = phone.playerInt("screenX");
		phone.press(Phone.RIGHT, 2);
		// right of the screen centre the map scrolls and the player stays put on the screen
		assertEquals(72, x());
		assertEquals(-16, offsetX());
		assertEquals(screenX, phone.playerInt("screenX"));
		phone.press(Phone.LEFT, 6);
		// left of it the map is at its edge, so the player moves on the screen
		assertEquals(0, offsetX());
		assertEquals(screenX - 8, phone.playerInt("screenX"));
		assertEquals(48, x());
		// the save tile's script runs on entry, then the sign (a blocking tile) stops the player
		phone.walkUntilBlocked(Phone.LEFT);
		assertEquals(32, x());
		assertTrue(Phone.stored("S1"));
		// the elder stops the player going up
		phone.press(Phone.RIGHT, 8);
		phone.walkUntilBlocked(Phone.UP);
		assertEquals(64, x());
		assertEquals(32, y());
	}

	@Test
	public void thePlayerSlidesAlongAnObstacleEdge() throws Exception {
		phone.newGame();
		phone.press(Phone.RIGHT, 2);
		// half in the column under the wall: going up slides left into the free column, then on up
		phone.walkUntilBlocked(Phone.UP);
		assertEquals(64, x());
		assertEquals(32, y());
	}

	@Test
	public void npcsWander() throws Exception {
		phone.newGame();
		final Object villager = ((Vector<?>) phone.get("GameCanvas", "actors")).get(2);
		final int x = (Integer) phone.get(villager, "posX"), y = (Integer) phone.get(villager, "posY");
		phone.await("the villager to move", () -> (Integer) phone.get(villager, "posX") != x || (Integer) phone.get(villager, "posY") != y);
	}

	@Test
	public void talkingToTheElderShowsHisPortraitAndGivesTheGiftsOnce() throws Exception {
		phone.newGame();
		phone.walkUntilBlocked(Phone.UP);
		phone.press(Phone.FIRE);
		phone.awaitScreen(Phone.TEXT);
		assertEquals("\u6751\u957f", phone.get(phone.game(), "textHeader"));
		assertEquals(1, phone.call(phone.game(), "findActorIdByName", "\u6751\u957f"));
		phone.press(Phone.FIRE, 3);
		phone.awaitMap();
		assertEquals(200 - 80, phone.playerInt("gold"));
		assertEquals(1, phone.inventory().size());
		assertEquals((byte) 1, phone.get(phone.game(), "magicCount"));
		assertEquals((byte) 1, phone.get(phone.game(), "equipCount"));
		assertEquals(1, phone.call(phone.game(), "getVariable", "gift"));
		// the second time he only talks
		phone.press(Phone.FIRE);
		phone.awaitScreen(Phone.TEXT);
		assertTrue(((String[]) phone.get("GameCanvas", "textLines"))[0].startsWith("\u4e03\u661f"));
		phone.press(Phone.FIRE, 3);
		phone.awaitMap();
		assertEquals(120, phone.playerInt("gold"));
	}

	@Test
	public void fireFacingABoundBlockingTileRunsItsScript() throws Exception {
		phone.newGame();
		phone.walkUntilBlocked(Phone.LEFT);
		phone.press(Phone.NUM5);
		phone.awaitScreen(Phone.TEXT);
		assertEquals("\u544a\u793a", phone.get(phone.game(), "textHeader"));
	}
}
