/*
 * Plays battles through the Phone rule: a new game, then phone.fight() starts a battle and returns
 * the enemy actor. Tests press through the battle menu and check hp, mp, inventory, screens and
 * script variables afterwards. The monster starts with 60 hp and the player with 100. Some tests
 * replace fields such as hp, atk or iApp.random to force an outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Job 13: a battle, started by touching the monster. */
public class BattleIT {
	/**
	 * Screen numbers, in order: the item list in battle, its confirm box, the attack sub-menu and
	 * the spell list.
	 */
	static final int USE_BATTLE = 25, USE_CONFIRM = 26, MAGIC_MENU = 31, MAGIC_USE = 32;
	@Rule
	public final Phone phone = new Phone();
	/**
	 * The enemy actor that fight() returns. enemyHp() reads its hp field.
	 */
	Object enemy;

	@Before
	public void newGame() throws Exception {
		phone.newGame();
	}

	void fight() throws Exception {
		enemy = phone.fight();
	}

	void awaitMenu() throws Exception {
		phone.awaitBattleMenu();
	}

	int enemyHp() {
		return (Integer) phone.get(enemy, "hp");
	}

	/**
	 * The first FIRE opens the GameData.MAGIC_MENU sub-menu. The second picks index 0, the plain
	 * attack.
	 */
	void attack() throws Exception {
		phone.press(Phone.FIRE);
		assertEquals(MAGIC_MENU, phone.screen());
		phone.press(Phone.FIRE);
	}

	@Test
	public void anAttackRoundHurtsTheEnemyThenTheEnemyHurtsThePlayer() throws Exception {
		fight();
		assertEquals("\u5996\u602a", phone.get(enemy, "name"));
		attack();
		awaitMenu();
		// One round is expected to lower both sides below their starting 60 and 100 hp.
		assertTrue(enemyHp() < 60);
		assertTrue(phone.playerInt("hp") < 100);
		assertEquals(Phone.BATTLE, phone.screen());
	}

	/** Waits for the timed message that tells the experience won. */
	void awaitRewardMessage() throws Exception {
		phone.await("the reward message", () -> phone.screen() == Phone.TIMED
				&& String.join("", (String[]) phone.get("GameCanvas", "timedLines")).startsWith("\u7ecf\u9a8c\u589e\u52a0"));
	}

	@Test
	public void victoryPaysExperienceLevelsUpAndRunsTheWinScript() throws Exception {
		fight();
		phone.set(enemy, "hp", 1);
		// a weak enemy (atk 2) whose gold drop is rolled: odd numbers always drop gold
		phone.set(enemy, "atk", 2);
		phone.set("iApp", "random", new Random() {
			public int nextInt() {
				return super.nextInt() | 1;
			}
		});
		attack();
		awaitRewardMessage();
		phone.awaitMap();
		// Gold 1 is the forced drop. Level 2 with maxHp 130 is 30 above the starting 100.
		assertEquals(1, phone.playerInt("gold"));
		// 80-119% of the monster's 130 exp passes the 100 of level 1
		assertTrue(phone.playerInt("exp") >= 104);
		assertEquals(2, phone.playerInt("level"));
		assertEquals(130, phone.playerInt("maxHp"));
		// The win script is expected to set "boss" to 1 and to leave 7 actors, one fewer than the
		// 8 a new game starts with.
		assertEquals(1, phone.call(phone.game(), "getVariable", "boss"));
		assertEquals(7, ((Vector<?>) phone.get("GameCanvas", "actors")).size());
	}

	@Test
	public void aBattleStartedLateInAScriptShowsItsRewards() throws Exception {
		// Actor 3 is the monster. Its winScript is cleared so that only the reward message follows
		// the win. The 'D' line comes after two '7' variable lines and must still open the battle.
		enemy = phone.call(phone.game(), "findActor", 3);
		phone.set(enemy, "winScript", null);
		phone.set(phone.game(), "selectedActor", 3);
		phone.script("7a,0", "7b,0", "D\u5996\u602a");
		phone.awaitScreen(Phone.BATTLE);
		awaitMenu();
		phone.set(enemy, "hp", 1);
		attack();
		awaitRewardMessage();
	}

	@Test
	public void magicChecksMpThenShowsItsEffectAndDoesItsDamage() throws Exception {
		phone.script("N0");
		phone.awaitMap();
		// Spell 0 costs 5, so 4 mp is refused with a popup and the screen stays on the spell list.
		phone.set(phone.player(), "mp", 4);
		fight();
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(MAGIC_USE, phone.screen());
		phone.press(Phone.FIRE);
		assertEquals(MAGIC_USE, phone.screen());
		assertEquals("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u9b54\u6cd5\uff01", phone.popup());
		phone.set(phone.player(), "mp", 30);
		phone.press(Phone.FIRE);
		assertEquals(25, phone.playerInt("mp"));
		assertTrue((Boolean) phone.get(phone.game(), "specialActive"));
		awaitMenu();
		assertEquals(60 - 30, enemyHp());
	}

	@Test
	public void itemsHealInBattleButTheVillageCharmIsRefused() throws Exception {
		// The inventory order is item 5, then item 0. The charm, first in the list, is refused;
		// DOWN reaches item 0, which heals 50: 10 gives 60.
		phone.script("P5", "P0");
		phone.awaitMap();
		phone.set(phone.player(), "hp", 10);
		fight();
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertEquals(USE_BATTLE, phone.screen());
		phone.press(Phone.FIRE);
		assertEquals(USE_BATTLE, phone.screen());
		assertEquals("\u6b64\u7269\u54c1\u4e0d\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528\uff01", phone.popup());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(USE_CONFIRM, phone.screen());
		phone.press(Phone.FIRE);
		assertEquals(60, phone.playerInt("hp"));
		assertEquals(1, phone.inventory().size());
		// then it is the enemy's turn
		assertTrue((Boolean) phone.get(phone.game(), "eventRunning"));
	}

	@Test
	public void defendingTakesTheEnemysTurnWithoutAttacking() throws Exception {
		fight();
		// Two steps right reach the third BATTLE_MENU entry, defend. The enemy keeps its 60 hp
		// while its own turn still hurts the player.
		phone.press(Phone.RIGHT, 2);
		phone.press(Phone.FIRE);
		awaitMenu();
		assertEquals(60, enemyHp());
		assertTrue(phone.playerInt("hp") < 100);
	}

	@Test
	public void retreatSucceedsSometimesAndOtherwiseTheEnemyStrikes() throws Exception {
		fight();
		// Three steps right reach retreat. Each failed try gives the enemy a turn and shows the
		// menu again. The loop ends only when the screen leaves BATTLE.
		phone.press(Phone.RIGHT, 3);
		while (phone.screen() == Phone.BATTLE) {
			phone.press(Phone.FIRE);
			awaitMenu();
		}
		assertEquals(Phone.MAP, phone.screen());
		assertEquals(60, enemyHp());
	}

	@Test
	public void defeatRunsGameOverAndShowsTheRankForm() throws Exception {
		fight();
		// hp 1 and a defend turn let the enemy's hit end the battle. hp is expected to stop at 0,
		// not go below.
		phone.set(phone.player(), "hp", 1);
		phone.press(Phone.RIGHT, 2);
		phone.press(Phone.FIRE);
		phone.await("the rank/revive form", () -> phone.currentDisplayable() instanceof Form);
		assertEquals(0, phone.playerInt("hp"));
	}
}
