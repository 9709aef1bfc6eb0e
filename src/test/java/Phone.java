import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test rule: starts the built MIDlet (target/yaoshen.jad and its JAR) in MicroEmulator, headless
 * and in this JVM, with the record stores in memory, before each test and ends it after; the test
 * plays it with the phone's keys. The MIDlet's classes come from the emulator's class loader, so
 * its fields are reached by reflection.
 */
public class Phone extends ExternalResource {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static final int CLEAR = 9, STAR = '*', NUM0 = '0', NUM1 = '1', NUM5 = '5';
	// GameCanvas screen states and script modes
	public static final int MAP = 11, TEXT = 12, LOADING = 13, TIMED = 14, BAG = 16, STATUS = 17, OPTIONS = 18, BATTLE = 19,
			ERROR = 27, SCRIPT_DONE = 5;

	public MIDlet midlet;
	ClassLoader loader;

	/** Starts the MIDlet and waits for the main menu. */
	protected void before() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--quiet", "--resizableDevice", "128", "128", "target/yaoshen.jad"});
		long end = System.currentTimeMillis() + 20000;
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		while (midlet == before || midlet == null || !midlet.getClass().getName().equals("iApp")) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(20);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		this.midlet = midlet;
		loader = midlet.getClass().getClassLoader();
		await("main menu", () -> menuState() == 1);
	}

	protected void after() {
		if (get("iApp", "instance") != null)
			midlet.notifyDestroyed();
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases a key, as the phone's keypad does, and waits until the MIDlet has had both. */
	public void press(int key) throws InterruptedException {
		DisplayAccess display = display();
		display.keyPressed(key);
		display.keyReleased(key);
		settle(display);
	}

	/** Waits for the events queued so far (a key that ends the MIDlet leaves nothing to wait for). */
	private static void settle(DisplayAccess display) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		display.getDisplay().callSerially(done::countDown);
		done.await(2, TimeUnit.SECONDS);
	}

	public void press(int key, int times) throws InterruptedException {
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** Holds a key until the condition holds (or fails after the time-out), then releases it. */
	public void hold(int key, Callable<Boolean> until) throws Exception {
		display().keyPressed(key);
		try {
			await("the held key's effect", until);
		} finally {
			display().keyReleased(key);
			settle(display());
		}
	}

	/** Holds the key until the player has stood still on the map for a few frames. */
	public void walkUntilBlocked(int key) throws Exception {
		int[] last = {-1, -1, 0};
		hold(key, () -> {
			Thread.sleep(120);
			int x = playerInt("posX"), y = playerInt("posY");
			boolean still = x == last[0] && y == last[1] && screen() == MAP;
			last[0] = x;
			last[1] = y;
			return still && ++last[2] > 2;
		});
	}

	public void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	public void awaitScreen(final int state) throws Exception {
		await("game screen " + state, () -> game() != null && screen() == state);
	}

	/** Waits for the map, with no script running. */
	public void awaitMap() throws Exception {
		await("the map with no script running", () -> game() != null && screen() == MAP && ((Integer) get("GameCanvas", "scriptMode")) == SCRIPT_DONE);
	}

	/** From the main menu: starts a new game and waits for the first map. */
	public void newGame() throws Exception {
		press(FIRE);
		awaitMap();
	}

	/** Opens the bag menu (right soft key) and chooses entry index: status, items, equipment, magic, system. */
	public void bag(int index) throws Exception {
		press(SOFT_RIGHT);
		awaitScreen(BAG);
		int cursor = (Integer) get(get(game(), "bagMenu"), "cursor");
		press(index < cursor ? LEFT : RIGHT, Math.abs(index - cursor));
		press(FIRE);
	}

	/** Chooses a system option: save, load, music, vibration, main menu, save and exit. */
	public void option(int index) throws Exception {
		bag(4);
		awaitScreen(OPTIONS);
		press(DOWN, index);
		press(FIRE);
	}

	/** Walks from the start to shopkeeper n (1-4, left to right) and talks to him. */
	public void visitShop(int n) throws Exception {
		press(DOWN, 4);
		press(RIGHT, 8 * (n - 1));
		walkUntilBlocked(DOWN);
		press(FIRE);
		await("the shop", () -> screen() != MAP);
	}

	/** Walks right into the monster, waits for the battle menu and returns the monster. */
	public Object fight() throws Exception {
		hold(RIGHT, () -> screen() == BATTLE);
		awaitBattleMenu();
		return call(game(), "findActor", 3);
	}

	/**
	 * Waits for the battle menu to take keys again (the slide-in or the enemy's turn is over). A new
	 * menu shows its cursor until the slide-in starts, so the menu must also have risen.
	 */
	public void awaitBattleMenu() throws Exception {
		await("the battle menu", () -> {
			Object menu = get(game(), "battleMenu");
			return screen() != BATTLE || menu == null || (Boolean) get(menu, "cursorVisible") && (Integer) get(menu, "originY") < 100;
		});
	}

	/** The popup's text, its lines joined. */
	public String popup() {
		return String.join("", (String[]) get("GameCanvas", "dialogLines"));
	}

	/** Whether the record store exists and holds a record. */
	public static boolean stored(String name) throws Exception {
		return Arrays.asList(RecordStore.listRecordStores()).contains(name) && record(name) != null;
	}

	/** The first record of a record store. */
	public static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		} finally {
			store.closeRecordStore();
		}
	}

	public Object currentDisplayable() {
		return display().getCurrent();
	}

	public int menuState() {
		return ((Byte) get("MainCanvas", "screenState")).intValue();
	}

	public Object game() {
		return get("MainCanvas", "gameScene");
	}

	public int screen() {
		return ((Byte) get(game(), "screenState")).intValue();
	}

	public Object player() {
		return get("GameCanvas", "player");
	}

	public int playerInt(String field) {
		return ((Number) get(player(), field)).intValue();
	}

	/** The item ids in the bag, as GameCanvas keeps them. */
	public Vector<?> inventory() {
		return (Vector<?>) get("GameCanvas", "inventory");
	}

	/** Hands script lines to the game's own script loop, one line a frame, from the first. */
	public void script(String... lines) throws Exception {
		Object game = game();
		call(game, "clearScriptLines");
		for (String line : lines)
			call(game, "addScriptLine", line);
		set("GameCanvas", "scriptPos", 0);
		call(game, "setScriptMode", 3);
	}

	public Class<?> type(String name) {
		try {
			return loader.loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public Object get(String cls, String field) {
		return get(type(cls), null, field);
	}

	public Object get(Object target, String field) {
		return get(target.getClass(), target, field);
	}

	private static Object get(Class<?> cls, Object target, String name) {
		try {
			return field(cls, name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public void set(Object target, String name, Object value) {
		try {
			if (target instanceof String)
				field(type((String) target), name).set(null, value);
			else
				field(target.getClass(), name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> cls, String name) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name + " in " + cls);
	}

	public Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					if (e.getCause() instanceof Exception)
						throw (Exception) e.getCause();
					throw e;
				}
			}
		}
		throw new AssertionError("no method " + name);
	}
}
