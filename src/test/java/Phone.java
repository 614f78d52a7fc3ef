import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: runs the real Sango MIDlet in MicroEmulator's headless host inside the test JVM and
 * presses the phone's keys.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
	private static Sango midlet;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the emulator once per JVM, or starts a new game on the running MIDlet; returns at the title. */
	static synchronized void start() throws Exception {
		final BattleCanvas old = midlet == null ? null : canvas();
		if (midlet == null) {
			Thread host = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--logCallLocation", "false",
							"--resizableDevice", "240", "320", "Sango" });
				}
			});
			host.setDaemon(true);
			host.start();
			await(new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() instanceof Sango;
				}
			}, 20000);
			midlet = (Sango) MIDletBridge.getCurrentMIDlet();
		} else {
			MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
			midlet.restartGame();
		}
		await(new Condition() {
			public boolean holds() throws Exception {
				return canvas() != null && canvas() != old && screen() == 1;
			}
		}, 20000);
		Thread.sleep(500);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static BattleCanvas canvas() {
		Displayable d = display().getCurrent();
		return d instanceof BattleCanvas ? (BattleCanvas) d : null;
	}

	static BattleThread game() throws Exception {
		return (BattleThread) get(canvas(), "game");
	}

	static int screen() throws Exception {
		return ((Byte) get(canvas(), "phase")).intValue();
	}

	/** Presses and releases a key, then waits until the engine has handled it. */
	static void press(int code) throws Exception {
		final BattleCanvas c = canvas();
		display().keyPressed(code);
		display().keyReleased(code);
		await(new Condition() {
			public boolean holds() {
				return c.getState() == 0;
			}
		}, 5000);
		Thread.sleep(150);
	}

	static void press(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(code);
		}
	}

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
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
