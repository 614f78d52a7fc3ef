/*
 * Checks the title reached by Phone.start: the splash before it, the scenario list, the create
 * sub-menu, help and quitting. Each test gets a fresh title, so menu positions never carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Start, title menus, help, quit. */
public class StartTest {

	@Before
	public void title() throws Exception {
		Phone.start();
	}

	@Test
	public void titleOpensScenarioListAndHelpAndBackReturns() throws Exception {
		BattleCanvas canvas = Phone.canvas();
		// Phone.start records whether screen 0 appeared on the new canvas before screen 1.
		assertTrue("the splash came first", Phone.splashSeen);
		assertEquals(1, Phone.screen());
		Phone.press(Phone.FIRE);
		assertEquals("scenario list", (byte) 1, Phone.get(canvas, "titleStep"));
		assertEquals(true, Phone.get(canvas, "menuVisible"));
		Phone.press(Phone.UP);
		assertEquals("up on the first scenario stays there", (byte) 0, Phone.get(canvas, "menuIndex"));
		Phone.press(Phone.BACK);
		assertEquals((byte) 0, Phone.get(canvas, "titleStep"));
		// Two RIGHT presses reach the create entry, index 2, which the UP check expects the
		// sub-menu to keep.
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		assertEquals("up on the create sub-menu keeps its title entry", (byte) 2, Phone.get(canvas, "menuIndex"));
		Phone.press(Phone.BACK);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(25, Phone.screen());
		Phone.press(Phone.BACK);
		assertEquals(1, Phone.screen());
	}

	@Test
	public void quitFromTitleEndsTheMidlet() throws Exception {
		// The MIDlet ends asynchronously, so the test sleeps before Phone.quit reads the context.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Thread.sleep(500);
		assertTrue(Phone.quit());
	}
}
