/*
 * Drives the real game through Phone to check custom generals and factions, saved games, settings,
 * quitting and the ending screen. Each test starts from cleared record stores and a fresh title,
 * so a general or save made by one test cannot reach another. Keys go through Phone.press, while
 * setup and checks read and write canvas and engine fields by reflection through Phone.get and
 * Phone.set. nameGeneral walks from the title to the create screen and submits the name form;
 * create builds on it by answering yes and returning to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Custom generals and faction, records, settings, quit, ending. */
public class RecordTest {

	@Before
	public void clean() throws Exception {
		// Clearing comes before start because the first test shows, after a restart, that stored
		// generals are read in when the game starts.
		Phone.clearRecords();
		Phone.start();
	}

	/** Title -> create general -> name form -> yes; returns at the title. */
	private void create(String name) throws Exception {
		nameGeneral(name);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("创建成功!", Phone.get(Phone.canvas(), "popupMessage"));
		Phone.press(Phone.FIRE);
	}

	/** Title -> create general -> the name form answered with name; returns on the create screen. */
	private void nameGeneral(String name) throws Exception {
		final BattleCanvas canvas = Phone.canvas();
		// Setting menuIndex to 2 puts the title cursor on the create entry without arrow presses;
		// the two FIREs then open it.
		Phone.set(canvas, "menuIndex", (byte) 2);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(27);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		((TextField) Phone.get(canvas, "nameField")).setString(name);
		canvas.commandAction((Command) Phone.get(canvas, "okCommand"), (Displayable) Phone.get(canvas, "createForm"));
		// Phone.press looks up Phone.canvas() and locks it, so this waits until the canvas is
		// current again and the form has gone.
		Phone.await(new Phone.Condition() {
			public boolean holds() {
				return Phone.canvas() == canvas;
			}
		}, 5000);
	}

	@Test
	public void createdGeneralIsKeptAcrossRestartsRefusesDuplicateNameAndCanBeDeleted() throws Exception {
		// 曹操 already exists, so the form is answered with a duplicate: the popup refuses it and
		// inputName is left empty, while the rolled grades are still painted.
		nameGeneral("曹操");
		byte[] grades = (byte[]) Phone.get(Phone.canvas(), "rolledGrades");
		// The newlines on both sides make drawnText match one whole drawn string, not part of a
		// longer one.
		assertTrue("the rolled grades are shown", Phone.drawnText().contains("\n" + GameStrings.gradeNames[grades[0]] + "\n"));
		assertEquals("武将名重复!", Phone.get(Phone.canvas(), "popupMessage"));
		assertEquals("", Phone.get(Phone.canvas(), "inputName"));
		Phone.press(Phone.BACK, 2);
		create("张三");
		assertEquals(1, Phone.screen());
		Phone.start();
		BattleThread game = Phone.game();
		// Only a stored record can explain 张三 after the restart; the first created general takes
		// id 229.
		assertEquals("张三", game.generalNames[229]);
		assertEquals("stat 2 of preset 0 is his 体力", 60, game.vitality[229]);
		assertEquals(60, game.maxVitality[229]);
		Phone.set(Phone.canvas(), "menuIndex", (byte) 2);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(7);
		// The second row of the create sub-menu opens the general list in mode 113; picking row 0
		// removes 张三, which the next restart shows by avatarIds[229] being 0.
		assertEquals(113, game.mode);
		Phone.pickRows(0);
		Phone.awaitScreen(1);
		Phone.start();
		assertEquals(0, Phone.game().avatarIds[229]);
	}

	@Test
	public void customFactionNeedsGeneralsAndFoundsItsCapitalInAnEmptyCity() throws Exception {
		Phone.press(Phone.FIRE, 2);
		Phone.press(Phone.DOWN, 7);
		Phone.press(Phone.FIRE);
		assertEquals("武将尚未创建!", Phone.get(Phone.canvas(), "popupMessage"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		create("张三");
		create("李四");
		Phone.set(Phone.canvas(), "menuIndex", (byte) 0);
		Phone.press(Phone.FIRE, 2);
		Phone.press(Phone.DOWN, 7);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(7);
		BattleThread game = Phone.game();
		assertEquals(112, game.mode);
		// Mode 112 takes the members, rows 0 and 1, then mode 111 picks row 1 from them; the
		// created generals hold ids 229 and 230, so 230 becomes ruler 8.
		Phone.pickRows(0, 1);
		assertEquals(111, game.mode);
		Phone.pickRows(1);
		Phone.awaitScreen(4);
		Phone.cursorTo(17);
		Phone.press(Phone.FIRE);
		// City 17 is already held, so founding there is refused; city 11 is taken as empty.
		assertEquals("请选择空城!", Phone.get(Phone.canvas(), "popupMessage"));
		Phone.press(Phone.FIRE);
		Phone.cursorTo(11);
		Phone.press(Phone.FIRE);
		// The founding is applied by the engine thread, so the test polls for it instead of
		// checking at once.
		Phone.await(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.game().playerRuler == 8;
			}
		}, 5000);
		assertEquals(8, game.cityRulers[11]);
		assertEquals(230, game.rulerGenerals[8]);
		assertEquals(2, game.generalCounts[11]);
	}

	@Test
	public void savedGameLoadsDuringPlayAndFromTheTitle() throws Exception {
		BattleThread game = Phone.newGame();
		Phone.openCity(17);
		short gold = game.cityGold[17];
		Phone.command(5, 1);
		Phone.press(Phone.FIRE);
		assertEquals("no record: nothing to load", 6, Phone.screen());
		Phone.command(5, 0);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(6);
		// Gold is changed after saving so that only a real load can bring back the saved value.
		game.cityGold[17] = 1;
		Phone.command(5, 1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// The slot below the saved one is empty, so FIRE on it asks for no confirmation.
		assertEquals("an empty slot is not offered", false, Phone.get(Phone.canvas(), "confirming"));
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(4);
		assertEquals(gold, game.cityGold[17]);
		Phone.start();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(18);
		Phone.press(Phone.BACK);
		Phone.awaitScreen(1);
		Phone.press(Phone.RIGHT);
		assertEquals("one back leaves a working title menu", (byte) 1, Phone.get(Phone.canvas(), "menuIndex"));
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(18);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(4);
		game = Phone.game();
		assertEquals(1, game.playerRuler);
		assertEquals(gold, game.cityGold[17]);
	}

	@Test
	public void settingsTurnMusicOnAndSetTheVolume() throws Exception {
		Phone.newGame();
		Phone.openCity(17);
		Phone.command(5, 2);
		assertEquals(24, Phone.screen());
		Phone.press(Phone.LEFT);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(6);
		BattleCanvas canvas = Phone.canvas();
		assertEquals(true, Phone.get(canvas, "musicEnabled"));
		assertEquals((byte) 2, Phone.get(canvas, "musicVolume"));
		assertTrue((Byte) Phone.get(canvas, "musicId") > 0);
	}

	@Test
	public void quitFromTheCityEndsTheMidlet() throws Exception {
		Phone.newGame();
		Phone.openCity(17);
		Phone.command(5, 3);
		// The MIDlet context is cleared asynchronously, hence the pause before Phone.quit checks
		// it.
		Thread.sleep(500);
		assertTrue(Phone.quit());
	}

	@Test
	public void losingTheLastCityShowsTheEndingAndStartsAgain() throws Exception {
		BattleThread game = Phone.newGame();
		// Handing both of ruler 1's cities to ruler 2 and zeroing his city count leaves the player
		// with nothing, so ending the turn shows screen 23.
		game.cityRulers[17] = 2;
		game.cityRulers[18] = 2;
		game.cityCounts[1] = 0;
		Phone.press(Phone.BACK);
		Phone.awaitScreen(23);
		assertEquals(0, game.actionValue);
		assertEquals(0, game.rating);
		BattleCanvas ending = Phone.canvas();
		for (int i = 0; i < 7; i++) {
			Phone.press(Phone.FIRE);
			assertEquals(GameStrings.endingLines[i], Phone.get(ending, "message"));
		}
		Phone.press(Phone.FIRE);
		assertEquals(true, Phone.get(ending, "finished"));
		// Only the key down is sent and no wait is made on the canvas, since this key ends the
		// engine; the sleep gives the old thread time to stop and a new canvas time to appear.
		Phone.display().keyPressed(Phone.FIRE);
		Thread.sleep(4500);
		assertFalse("the old engine has ended", game.isAlive());
		assertTrue(Phone.canvas() != ending);
	}
}
