import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Test helper: runs the real Sango MIDlet in MicroEmulator's headless host inside the test JVM and
 * presses the phone's keys.
 */
final class Phone {
	/**
	 * Raw key codes handed to DisplayAccess.keyPressed; the negative values are key codes of the
	 * emulated phone, not characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
	private static Sango midlet;
	/** Whether the last start showed the splash screen before the title. */
	static boolean splashSeen;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the emulator once per JVM and a new game on the MIDlet (again if it quit); returns at the title. */
	static synchronized void start() throws Exception {
		// The canvas on show before this start, or null when there is no MIDlet yet or it has
		// quit. The second wait below accepts only a different canvas, so a screen left from the
		// last test is never taken for the new title.
		final BattleCanvas old = midlet == null || MIDletBridge.getMIDletContext(midlet) == null ? null : canvas();
		if (midlet == null) {
			Thread host = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--logCallLocation", "false",
							"--resizableDevice", "240", "320", "Sango" });
				}
			});
			// A daemon thread, so the emulator host does not keep the test JVM running after the
			// last test.
			host.setDaemon(true);
			host.start();
		} else if (old == null) {
			((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		} else {
			set(game(), "running", false);
			// restartGame runs on the test thread, which has no MIDlet context of its own; binding
			// the MIDlet's context lets the emulator calls it makes find their MIDlet.
			MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
			midlet.restartGame();
		}
		// After a quit the emulator makes a new Sango, so the wait skips the old instance. A
		// restart in place keeps the same instance, so nothing is excluded then.
		final Sango gone = old == null ? midlet : null;
		await(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof Sango && MIDletBridge.getCurrentMIDlet() != gone;
			}
		}, 20000);
		midlet = (Sango) MIDletBridge.getCurrentMIDlet();
		splashSeen = false;
		await(new Condition() {
			public boolean holds() throws Exception {
				boolean fresh = canvas() != null && canvas() != old;
				// Latches true if the fresh canvas is seen on screen 0 before it reaches the title
				// (screen 1); a poll that misses a short splash leaves it false.
				splashSeen |= fresh && screen() == 0;
				return fresh && screen() == 1;
			}
		}, 20000);
		Thread.sleep(500);
	}

	/** Deletes the record stores the game keeps (saved games, custom generals). */
	static void clearRecords() {
		for (String name : new String[] { "SangoCustom", "SangoSave0", "SangoSave1", "SangoSave2" }) {
			try {
				// A store that does not exist throws; that is ignored so the call also works
				// before anything was saved.
				javax.microedition.rms.RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
				// not there
			}
		}
	}

	static boolean quit() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Title -> first scenario -> first ruler -> the strategy map. */
	static BattleThread newGame() throws Exception {
		start();
		press(FIRE, 3);
		awaitScreen(4);
		return game();
	}

	/** Puts the strategy-map cursor on a city, as the arrow keys would. */
	static void cursorTo(int city) throws Exception {
		byte[][] grid = (byte[][]) get(canvas(), "cityGrid");
		for (int r = 0; r < grid.length; r++) {
			for (int c = 0; c < grid[r].length; c++) {
				// Every matching cell is applied, so for a city on several cells the last one in
				// row order wins. A city on no cell leaves the cursor where it was.
				if (grid[r][c] == city) {
					set(canvas(), "mapCursorY", (byte) r);
					set(canvas(), "mapCursorX", (byte) c);
				}
			}
		}
	}

	static void openCity(int city) throws Exception {
		cursorTo(city);
		press(FIRE);
		awaitScreen(6);
	}

	/** Runs cell (row, column) of the city screen's command grid. */
	static void command(int row, int column) throws Exception {
		// Each level is reached by RIGHT presses from its first entry, so this assumes the
		// selection starts at index 0 on both levels.
		press(RIGHT, row);
		press(FIRE);
		press(RIGHT, column);
		press(FIRE);
	}

	/** On a general list: marks the given rows, then chooses the done row and answers yes if asked. */
	static void pickRows(int... rows) throws Exception {
		// Captured once: listCount and confirming are read from the canvas the list was on.
		BattleCanvas c = canvas();
		for (int row : rows) {
			moveTo(row);
			press(FIRE);
		}
		// The done row comes right after the last general, at index listCount.
		moveTo((Byte) get(c, "listCount"));
		press(FIRE);
		// Only a confirm prompt on screen 7 needs the extra FIRE to answer yes.
		if (screen() == 7 && (Boolean) get(c, "confirming")) {
			press(FIRE);
		}
	}

	private static void moveTo(int row) throws Exception {
		// One press per step, so the engine sees each move as a player's key.
		while ((Byte) get(canvas(), "menuIndex") < row) {
			press(DOWN);
		}
		while ((Byte) get(canvas(), "menuIndex") > row) {
			press(UP);
		}
	}

	/** Expedition of the first n generals of 陈留 (17) against 寿春 (32), 300 gold and 3000 food; returns on the war map. */
	static BattleThread expedition(int n) throws Exception {
		BattleThread game = newGame();
		openCity(17);
		command(0, 1);
		cursorTo(32);
		press(FIRE);
		int[] rows = new int[n];
		for (int i = 0; i < n; i++) {
			rows[i] = i;
		}
		pickRows(rows);
		// The first list picks the army; commandStep 5 means the game now asks for its commander.
		org.junit.Assert.assertEquals("the commander is chosen from the army", 5, game.commandStep);
		pickRows(0);
		// A further list on screen 7 is answered with its first row too.
		if (screen() == 7) {
			pickRows(0);
		}
		awaitScreen(14);
		// From here a fixed path of presses through the supply screen, from its starting cursor,
		// ends on the war map (screen 20).
		press(FIRE);
		press(LEFT, 2);
		press(UP, 3);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(LEFT, 3);
		press(UP, 3);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		awaitScreen(20);
		return game;
	}

	static void deploy() throws Exception {
		BattleThread game = game();
		// One FIRE per unit confirms its starting cell; after the last one the map is back to
		// selecting a unit.
		for (int i = 0; i < game.unitCount; i++) {
			press(FIRE);
		}
		org.junit.Assert.assertEquals(true, get(canvas(), "selectingUnit"));
	}

	/**
	 * Only calls to nextInt() see the fixed value. nextInt(int) and the other methods of Random
	 * still draw as usual, since they do not go through nextInt().
	 */
	static void dice(final int value) throws Exception {
		set(game(), "random", new Random() {
			public int nextInt() {
				return value;
			}
		});
	}

	static void putOwn(int i, int x, int y) throws Exception {
		BattleThread game = game();
		// The grid is indexed [y][x]. The low six bits of a cell are kept when the unit leaves,
		// and 0x40 marks our unit (0x80 an enemy's): a cell 0x43 becomes 0x03, and the target
		// becomes 0x41 whatever it held.
		game.grid[game.unitYs[i]][game.unitXs[i]] &= 0x3f;
		game.unitXs[i] = (byte) x;
		game.unitYs[i] = (byte) y;
		game.grid[y][x] = 1 | 0x40;
	}

	static void putFoe(int i, int x, int y) throws Exception {
		BattleThread game = game();
		// As putOwn, for enemy unit i with the 0x80 mark.
		game.grid[game.enemyYs[i]][game.enemyXs[i]] &= 0x3f;
		game.enemyXs[i] = (byte) x;
		game.enemyYs[i] = (byte) y;
		game.grid[y][x] = (byte) (1 | 0x80);
	}

	static void cursor(int x, int y) throws Exception {
		// The cursor is kept relative to the camera: map x 7 with mapCameraX 2 gives cursorViewX
		// 5. The camera itself is not moved.
		BattleCanvas canvas = canvas();
		set(canvas, "cursorViewX", (byte) (x - (Byte) get(canvas, "mapCameraX")));
		set(canvas, "cursorViewY", (byte) (y - (Byte) get(canvas, "mapCameraY")));
	}

	/** Selects our unit i and runs command 0 move, 1 tactic, 2 attack, 3 scout, 4 retreat or 5 stand by. */
	static void order(int i, int command) throws Exception {
		BattleThread game = game();
		cursor(game.unitXs[i], game.unitYs[i]);
		press(FIRE);
		// The command menu is entered at index 0, so command n takes n RIGHT presses.
		press(RIGHT, command);
		press(FIRE);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static BattleCanvas canvas() {
		// Null when there is no display yet or the current screen is not a BattleCanvas, such as a
		// Form.
		Displayable d = display() == null ? null : display().getCurrent();
		return d instanceof BattleCanvas ? (BattleCanvas) d : null;
	}

	/** Paints the current screen and returns the text it draws, each string between newlines. */
	static String drawnText() throws Exception {
		// Starting with a newline puts every string between newlines, so contains("\n" + s + "\n")
		// matches only a whole drawn string. Length 1 means nothing was drawn yet.
		final StringBuffer text = new StringBuffer("\n");
		// Repaints up to 20 times, 50 ms apart (about one second), until a paint draws some text.
		for (int i = 0; i < 20 && text.length() == 1; i++) {
			Thread.sleep(50);
			// An offscreen image the size of the 240x320 device the emulator is started with.
			Graphics2D g = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
			g.setClip(0, 0, 240, 320);
			canvas().paint(new J2SEDisplayGraphics(g, null) {
				public void drawString(String s, int x, int y, int anchor) {
					text.append(s).append('\n');
				}
			});
		}
		return text.toString();
	}

	static BattleThread game() throws Exception {
		return (BattleThread) get(canvas(), "game");
	}

	static int screen() throws Exception {
		return ((Byte) get(canvas(), "phase")).intValue();
	}

	/** Presses and releases a key once a screen change under way is done, then waits until the engine has handled it. */
	static void press(int code) throws Exception {
		// Taken before the key, so the wait below watches the canvas that received it even if the
		// key changes screens.
		final BattleCanvas c = canvas();
		synchronized (c) {
			// switchScreen holds the canvas and drops the keys pressed before it ends
		}
		display().keyPressed(code);
		display().keyReleased(code);
		// A pending key of 0 means the engine has taken the key; the short sleep then lets it act
		// on it.
		await(new Condition() {
			public boolean holds() {
				return c.getPendingKey() == 0;
			}
		}, 5000);
		Thread.sleep(150);
	}

	static void press(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(code);
		}
	}

	/**
	 * Polls every 50 ms. Running past ms raises an AssertionError so JUnit reports a failure; an
	 * exception from the condition ends the wait at once.
	 */
	static void await(Condition condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	static void awaitScreen(final int id) throws Exception {
		await(new Condition() {
			public boolean holds() throws Exception {
				return screen() == id;
			}
		}, 15000);
	}

	static Object get(Object target, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, not its superclasses.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/**
	 * Field.set does not narrow, so a byte field needs a Byte: passing 2 instead of (byte) 2
	 * throws IllegalArgumentException.
	 */
	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
