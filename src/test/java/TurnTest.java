import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** J2, J9, J10, J11: a new game as a historical ruler, the map, a city screen and the end of a turn. */
public class TurnTest {

	@Before
	public void title() throws Exception {
		Phone.start();
	}

	@Test
	public void newGameReachesMapAndTurnAdvancesMonth() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		BattleThread game = Phone.game();
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(4);
		assertEquals(1, game.playerRuler);
		assertEquals(1, game.month);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(6);
		assertEquals(game.baseStats[1], game.owners[game.current2]);
		Phone.press(Phone.BACK);
		Phone.awaitScreen(4);
		Phone.press(Phone.BACK);
		for (int i = 0; i < 200 && game.month == 1; i++) {
			if (Phone.screen() == 19) {
				Phone.press(Phone.FIRE);
			}
			Thread.sleep(100);
		}
		assertEquals(2, game.month);
	}
}
