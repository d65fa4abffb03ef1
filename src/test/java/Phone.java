import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the Game MIDlet once a JVM in MicroEmulator's headless phone with the stubs/ device, presses its keys
 * as the keypad does and reads GameCanvas's fields, the private ones through reflection.
 */
public abstract class Phone {

	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	static Game game;
	static GameCanvas canvas;
	static DisplayAccess display;
	// when the splash screen and the menu were first seen, in ms after the start, and the intro tune then
	static long splashAt, menuAt;
	static boolean introAtSplash;

	/**
	 * Starts the MIDlet and waits for the main menu.
	 */
	@BeforeClass
	public static void start() {
		if (game != null) {
			return;
		}
		long begin = System.currentTimeMillis();
		Headless.main(new String[] { "--usesystemclassloader", "--device", "phone/device.xml", "Game" });
		waitUntil("the canvas", 10000, () -> MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
				&& MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas);
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		game = (Game) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) display.getCurrent();
		while (splashAt == 0 || menuAt == 0) {
			long now = System.currentTimeMillis() - begin;
			assertTrue("the menu came in time", now < 15000);
			if (splashAt == 0 && num("screenState") >= 1) {
				splashAt = now;
			}
			introAtSplash |= num("screenState") == 1 && playing("introPlayer");
			if (num("screenState") == 2) {
				menuAt = now;
			}
			sleep(10);
		}
	}

	/**
	 * Each test starts at the main menu with New Game selected and the sound on.
	 */
	@Before
	public void atMenu() {
		set("screenState", 2);
		set("fromPausedGame", false);
		set("menuSelection", 1);
		set("soundOn", true);
		canvas.loadMenuImages();
		display.setCurrent(canvas);
		sleep(100);
	}

	/**
	 * Press a key as the keypad does and wait until the phone has handled it.
	 */
	static void key(int code) {
		display.keyPressed(code);
		display.keyReleased(code);
		CountDownLatch handled = new CountDownLatch(1);
		display.getDisplay().callSerially(handled::countDown);
		try {
			assertTrue("key " + code + " handled", handled.await(5, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Open a main menu item (1 New Game ... 7 Exit) from New Game with the down and select keys.
	 */
	static void open(int item) {
		for (int i = 1; i < item; i++) {
			key(DOWN);
		}
		key(SELECT);
	}

	/**
	 * Wait until an arrow is lit at the hit line and no key was pressed for it yet.
	 * 
	 * @return its type
	 */
	static int lit() {
		waitUntil("a lit arrow", 15000, () -> GameCanvas.arrowActive && GameCanvas.missFlag);
		return GameCanvas.arrowType;
	}

	/**
	 * The key of an arrow type's lane.
	 */
	static int keyFor(int type) {
		return new int[] { UP, LEFT, RIGHT, DOWN }[(type - 11) % 4];
	}

	/**
	 * Wait for a screen state.
	 */
	static void waitState(int state) {
		waitUntil("screen state " + state, 15000, () -> num("screenState") == state);
	}

	/**
	 * Wait until a condition holds.
	 */
	static void waitUntil(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	/**
	 * Whether the player in a GameCanvas field is started.
	 */
	static boolean playing(String player) {
		Player p = (Player) get(player);
		return p != null && p.getState() == Player.STARTED;
	}

	/**
	 * Write a record of the game's record store, as the game left it.
	 */
	static void record(int id, String text) {
		try {
			canvas.openRecordStore();
			((javax.microedition.rms.RecordStore) get("recordStore")).setRecord(id, text.getBytes(), 0, text.length());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Read a record of the game's record store.
	 */
	static String record(int id) {
		canvas.openRecordStore();
		return GameCanvas.readRecord(id);
	}

	static long num(String name) {
		return ((Number) get(name)).longValue();
	}

	static Object get(String name) {
		try {
			return field(name).get(canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(String name, Object value) {
		try {
			field(name).set(canvas, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
