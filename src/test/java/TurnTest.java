/*
 * Plays from the title into a game to check ruler choice, the strategy map, the city screen, turns
 * of the computer rulers and events. Each test starts at the title and reads the engine's public
 * fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** New game, map, city figures, turns of the computer rulers, events. */
public class TurnTest {

	@Before
	public void title() throws Exception {
		Phone.start();
	}

	@Test
	public void newGameAsChosenRulerReachesMapWithHisCities() throws Exception {
		Phone.press(Phone.FIRE);
		// DOWN picks the second scenario; two more DOWN presses on the ruler list reach 孙策, ruler
		// 3, with his four cities.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		BattleThread game = Phone.game();
		assertEquals("孙策", game.generalNames[game.rulerGenerals[3]]);
		assertEquals(4, game.cityCounts[3]);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(4);
		assertEquals(3, game.playerRuler);
		assertEquals(200, game.year);
		byte[][] grid = (byte[][]) Phone.get(Phone.canvas(), "cityGrid");
		// cityGrid maps cursor cells to city ids, so this reads the city under the cursor.
		byte city = grid[(Byte) Phone.get(Phone.canvas(), "mapCursorY")][(Byte) Phone.get(Phone.canvas(), "mapCursorX")];
		assertEquals("the map opens on a city of the player", 3, game.cityRulers[city]);
	}

	@Test
	public void mapOpensOnlyOwnCitiesAndTheCityScreenShowsItsFigures() throws Exception {
		BattleThread game = Phone.newGame();
		Phone.cursorTo(9);
		Phone.press(Phone.FIRE);
		assertEquals("another ruler's city does not open", 4, Phone.screen());
		Phone.openCity(18);
		assertEquals(18, game.activeCity);
		assertEquals("夏侯惇", game.generalNames[game.governors[18]]);
		assertEquals(6, game.generalCounts[18]);
		assertTrue(game.totalPower[18] > 0 && game.cityGold[18] > 0 && game.cityFood[18] > 0);
		Phone.press(Phone.BACK);
		assertEquals(4, Phone.screen());
	}

	@Test
	public void endingTheTurnLetsTheOtherRulersActAndTheMonthPass() throws Exception {
		BattleThread game = Phone.newGame();
		Phone.press(Phone.BACK);
		boolean others = false;
		// At most 300 rounds of 50 ms, about 15 seconds; event screens, 19, wait for a key, so
		// FIRE is pressed to keep the other rulers' turns going.
		for (int i = 0; i < 300 && game.month == 1; i++) {
			others |= game.activeRuler != game.playerRuler;
			if (Phone.screen() == 19) {
				Phone.press(Phone.FIRE);
			}
			Thread.sleep(50);
		}
		assertTrue(others);
		assertEquals(2, game.month);
		Phone.awaitScreen(4);
		assertEquals(game.playerRuler, game.activeRuler);
	}

	@Test
	public void harvestEventIsShownUntilAKey() throws Exception {
		BattleThread game = Phone.newGame();
		// Month 2 is set so that passing the turn triggers the harvest, action 10; the loop
		// acknowledges any other event first.
		game.month = 2;
		short gold = game.cityGold[17];
		Phone.press(Phone.BACK);
		Phone.awaitScreen(19);
		while (game.actionValue != 10) {
			Phone.press(Phone.FIRE);
			Phone.awaitScreen(19);
		}
		assertTrue(game.cityGold[17] > gold);
		Thread.sleep(300);
		assertEquals("the event waits for a key", 19, Phone.screen());
		Phone.press(Phone.FIRE);
		// After the key either the screen has moved on or the event shown is a different one.
		assertTrue(Phone.screen() != 19 || game.actionValue != 10);
	}
}
