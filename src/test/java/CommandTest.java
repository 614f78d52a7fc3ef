/*
 * Exercises every city command by opening city 17 of a new game, choosing a cell of the 6x4 grid
 * with Phone.command(row, column) in the layout of GameStrings.commandMenus, then steering with
 * cursor moves, list picks and FIRE presses until the flow reaches its closing screen, mostly 6,
 * the city screen. Figures of the city and its generals are saved before each command and compared
 * after it. Phone.dice is set before commands whose outcome the tests treat as a roll, so those
 * results are fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The city commands of the 6x4 grid, started from city 17 (陈留) of 曹操. */
public class CommandTest {
	private BattleThread game;

	@Before
	public void city() throws Exception {
		game = Phone.newGame();
		Phone.openCity(17);
	}

	@Test
	public void moveGeneralsNamesNewGovernorAndLastOnesAbandonTheCity() throws Exception {
		// Slot 0 is the governor, so moving rows 0 and 1 takes the governor away and the command
		// asks for a new one at step 2.
		short second = game.slots[17][1];
		short third = game.slots[17][2];
		Phone.command(0, 0);
		Phone.cursorTo(18);
		Phone.press(Phone.FIRE);
		Phone.pickRows(0, 1);
		assertEquals("the governor left: a new one is asked for", 2, game.commandStep);
		// After the move the former third general is row 0 of what remains, hence governors[17]
		// equals third; counts go from 6 and 6 to 4 and 8.
		Phone.pickRows(0);
		Phone.awaitScreen(6);
		assertEquals(4, game.generalCounts[17]);
		assertEquals(8, game.generalCounts[18]);
		assertEquals(18, ((byte[]) Phone.get(game, "home"))[second]);
		assertEquals(third, game.governors[17]);
		Phone.command(0, 0);
		Phone.cursorTo(18);
		Phone.press(Phone.FIRE);
		// Moving all four remaining generals empties city 17, which shows a notice, returns to
		// screen 4 and clears its ruler to 0, while city 18 grows to 12.
		Phone.pickRows(0, 1, 2, 3);
		assertEquals(true, Phone.get(Phone.canvas(), "emptyCityNoticeShown"));
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(4);
		assertEquals(0, game.cityRulers[17]);
		assertEquals(12, game.generalCounts[18]);
	}

	@Test
	public void recruitTakesGoldAndKeepsTheAllocation() throws Exception {
		// Five generals move from city 18 to 17, giving 17 eleven generals so the eleventh, slot
		// 10, sits on a second list page of ten.
		for (int i = 0; i < 5; i++) {
			short g = game.slots[18][--game.generalCounts[18]];
			game.slots[17][game.generalCounts[17]++] = g;
			((byte[]) Phone.get(game, "home"))[g] = 17;
		}
		short gold = game.cityGold[17];
		short first = game.slots[17][0];
		short troops = game.powers[first];
		short last = game.slots[17][10];
		short lastTroops = game.powers[last];
		Phone.command(0, 2);
		// The entered amount recruits 500 soldiers for 100 gold, five soldiers per gold, as the
		// cap test below also shows with 10 gold.
		Phone.press(Phone.LEFT, 2);
		Phone.press(Phone.UP, 5);
		Phone.press(Phone.FIRE, 2);
		assertEquals(500, game.troops[17]);
		assertEquals(gold - 100, game.cityGold[17]);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.UP, 2);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		// generalCounts[17] % 10 is 1 here, so one DOWN press moves to the second-page entry;
		// giving the first general 20 leaves 500 - 20 = 480 in the city.
		Phone.press(Phone.DOWN, game.generalCounts[17] % 10);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(6);
		assertEquals(troops + 20, game.powers[first]);
		assertEquals("the eleventh general, on the second page, keeps his troops", lastTroops, game.powers[last]);
		assertEquals(480, game.troops[17]);
	}

	@Test
	public void recruitIsCappedByGold() throws Exception {
		game.cityGold[17] = 10;
		Phone.command(0, 2);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.UP, 9);
		byte[] digits = (byte[]) Phone.get(Phone.canvas(), "digits");
		assertEquals("ten gold recruit fifty soldiers at most", 5, digits[1]);
	}

	@Test
	public void transportMovesGoldAndRefusesNothing() throws Exception {
		short gold = game.cityGold[17];
		short there = game.cityGold[18];
		Phone.command(0, 3);
		Phone.cursorTo(18);
		Phone.press(Phone.FIRE);
		// Confirming with every amount at zero raises the warning and keeps the transport screen 9
		// open instead of moving anything.
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.FIRE);
		assertEquals("all amounts empty", true, Phone.get(Phone.canvas(), "zeroAmountWarningShown"));
		assertEquals(9, Phone.screen());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// The amount entered this time is 300 gold, taken from city 17 and added to city 18.
		Phone.press(Phone.LEFT, 2);
		Phone.press(Phone.UP, 3);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(6);
		assertEquals(gold - 300, game.cityGold[17]);
		assertEquals(there + 300, game.cityGold[18]);
	}

	@Test
	public void searchShowsItsFindAndUsesTheGeneralsAction() throws Exception {
		short gold = game.cityGold[17];
		short food = game.cityFood[17];
		byte treasure = game.storedGoods[17];
		short idle = game.idleGeneralCount;
		Phone.command(1, 0);
		Phone.pickRows(0);
		Phone.awaitScreen(11);
		// actionType 1 found gold, 2 food, any other value treasure; type 0 finds nothing, so the
		// change must be 0 then, otherwise actionValue.
		int found = game.actionType == 1 ? game.cityGold[17] - gold
				: game.actionType == 2 ? game.cityFood[17] - food : game.storedGoods[17] - treasure;
		assertEquals(game.actionType == 0 ? 0 : game.actionValue, found);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(6);
		// The searching general is used up for the turn, so the idle count drops by one.
		assertEquals(idle - 1, game.idleGeneralCount);
	}

	@Test
	public void restRestoresHealth() throws Exception {
		short g = game.slots[17][1];
		game.vitality[g] = 30;
		Phone.command(1, 1);
		Phone.pickRows(1);
		Phone.awaitScreen(6);
		assertEquals(game.maxVitality[g], game.vitality[g]);
	}

	@Test
	public void rewardRaisesLoyaltyAndRefusesZeroGold() throws Exception {
		short gold = game.cityGold[17];
		Phone.command(1, 2);
		Phone.pickRows(0);
		Phone.awaitScreen(12);
		short g = game.actingGeneral;
		byte loyalty = game.loyalties[g];
		// A zero reward is refused with the warning; the amount is then raised to 5 gold, which
		// lifts loyalty by exactly 1.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(true, Phone.get(Phone.canvas(), "zeroAmountWarningShown"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP, 5);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(6);
		assertEquals(gold - 5, game.cityGold[17]);
		assertEquals(loyalty + 1, game.loyalties[g]);
	}

	@Test
	public void appointNamesTheGovernor() throws Exception {
		short g = game.slots[17][2];
		Phone.command(1, 3);
		Phone.pickRows(2);
		Phone.awaitScreen(6);
		assertEquals(g, game.governors[17]);
	}

	@Test
	public void developmentSpendsGoldAndRaisesEachFigure() throws Exception {
		// Columns 0 to 2 raise agriculture, commerce and flood control and column 3 raises
		// population; each costs 50 gold and reports the acting general on screen 10.
		short[][] figures = { game.agriculture, game.commerce, game.disasterPrevention };
		for (int column = 0; column < 4; column++) {
			short gold = game.cityGold[17];
			int before = column < 3 ? figures[column][17] : game.cityPopulation[17];
			Phone.command(2, column);
			Phone.pickRows(0);
			Phone.awaitScreen(13);
			assertEquals(column, game.actionType);
			Phone.press(Phone.FIRE);
			Phone.awaitScreen(10);
			assertEquals("the acting general is shown", game.actingGeneral, game.resultGeneral);
			Phone.press(Phone.FIRE);
			Phone.awaitScreen(6);
			assertEquals(gold - 50, game.cityGold[17]);
			assertTrue(before < (column < 3 ? figures[column][17] : game.cityPopulation[17]));
		}
	}

	@Test
	public void allianceIsMadeOrRefusedByTheOtherRuler() throws Exception {
		// The dice at 99 makes the other ruler refuse and at 0 accept; candidates[0] is the ruler
		// proposed to.
		Phone.dice(99);
		Phone.command(3, 0);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(19);
		assertEquals(16, game.actionValue);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(6);
		assertFalse(game.isAlly(game.candidates[0]));
		Phone.dice(0);
		Phone.command(3, 0);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(19);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(6);
		assertTrue(game.isAlly(game.candidates[0]));
		// If city 9's ruler is that candidate, the alliance must cover him too.
		assertTrue(game.isAlly(game.cityRulers[9]) || game.candidates[0] != game.cityRulers[9]);
	}

	@Test
	public void sowDiscordLowersLoyalty() throws Exception {
		short target = game.slots[32][1];
		game.loyalties[target] = 1;
		game.loyalties[game.slots[32][0]] = 1;
		Phone.dice(0);
		Phone.command(3, 1);
		Phone.cursorTo(32);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(7);
		// The list order of city 32's generals is not fixed, so the row of the target is looked
		// up; loyalty is set to 50 just before the pick so the drop is measured from a known
		// value.
		int row = game.listedGenerals[0] == target ? 0 : 1;
		game.loyalties[target] = 50;
		Phone.pickRows(row);
		Phone.awaitScreen(6);
		assertTrue(game.loyalties[target] < 50);
	}

	@Test
	public void winOverBringsTheGeneralToTheCity() throws Exception {
		short target = game.slots[32][1];
		game.loyalties[target] = 1;
		Phone.command(3, 2);
		Phone.cursorTo(32);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(7);
		Phone.pickRows(game.listedGenerals[0] == target ? 0 : 1);
		Phone.awaitScreen(19);
		assertEquals(12, game.actionValue);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(6);
		// A won-over general is appended as the last general of city 17.
		assertEquals(target, game.slots[17][game.generalCounts[17] - 1]);
	}

	@Test
	public void scoutShowsTheCityAndItsGeneralsPages() throws Exception {
		// Scouting city 9 opens screen 5; FIRE and the list move page through dialogs 1 and 2, and
		// BACK returns to the city.
		Phone.command(3, 3);
		Phone.cursorTo(9);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(5);
		assertEquals(9, game.targetCity);
		Phone.press(Phone.FIRE);
		assertEquals((byte) 1, Phone.get(Phone.canvas(), "dialogIndex"));
		Phone.press(Phone.DOWN);
		assertEquals((byte) 1, Phone.get(Phone.canvas(), "menuIndex"));
		Phone.press(Phone.FIRE);
		assertEquals((byte) 2, Phone.get(Phone.canvas(), "dialogIndex"));
		Phone.press(Phone.BACK);
		Phone.awaitScreen(6);
	}

	@Test
	public void marketTradesGoldForFood() throws Exception {
		short gold = game.cityGold[17];
		short food = game.cityFood[17];
		Phone.command(4, 0);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT, 2);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(6);
		assertEquals(gold - 100, game.cityGold[17]);
		// Here 100 gold buys 133 food.
		assertEquals(food + 133, game.cityFood[17]);
	}

	@Test
	public void weaponShopSellsWithinGoldAndRequirements() throws Exception {
		short gold = game.cityGold[17];
		Phone.command(4, 1);
		Phone.pickRows(0);
		Phone.awaitScreen(17);
		short buyer = game.actingGeneral;
		// The fourth item is the unique weapon; the buyer's strength is too low, so nothing is
		// bought and gold is unchanged, while item 1 then sells at itemPrices[1].
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(6);
		assertEquals("the unique weapon needs more strength", 0, game.weaponIds[buyer]);
		assertEquals(gold, game.cityGold[17]);
		Phone.command(4, 1);
		Phone.pickRows(0);
		Phone.awaitScreen(17);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(6);
		assertEquals(1, game.weaponIds[buyer]);
		assertEquals(gold - game.itemPrices[1], game.cityGold[17]);
	}

	@Test
	public void sellTreasureAndReliefChangeTheCity() throws Exception {
		// One stored treasure sells for 1000 gold; with none left the sale does nothing, and
		// relief spends 1000 food for 10 points of public order.
		game.storedGoods[17] = 1;
		short gold = game.cityGold[17];
		Phone.command(4, 2);
		assertEquals(0, game.storedGoods[17]);
		assertEquals(gold + 1000, game.cityGold[17]);
		Phone.command(4, 2);
		assertEquals("no treasure, nothing sold", gold + 1000, game.cityGold[17]);
		short food = game.cityFood[17];
		short order = game.publicOrder[17];
		Phone.command(4, 3);
		assertEquals(food - 1000, game.cityFood[17]);
		assertEquals(order + 10, game.publicOrder[17]);
	}
}
