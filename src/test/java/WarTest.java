/*
 * Checks the war map entered by Phone.expedition, which sends generals from city 17 against city
 * 32. Tests place units directly with Phone.putOwn and Phone.putFoe, fix the random source with
 * Phone.dice, set engine fields such as food, gold or difficulty, then give orders through
 * Phone.order and read the engine's and canvas's fields. The last test reaches the war map the
 * other way round, as defender of an attack by a computer ruler.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** The war map, entered by an expedition of 曹操 from 陈留 (17) against 寿春 (32). */
public class WarTest {
	/**
	 * Each test sets game and canvas right after the expedition; awaitDialog reads canvas, so it
	 * must not run before that.
	 */
	private BattleThread game;
	private BattleCanvas canvas;

	/** Waits until the war map shows dialog mode. */
	private void awaitDialog(final int mode) throws Exception {
		// warDialogCode changes on the engine thread, so it is polled for up to ten seconds.
		Phone.await(new Phone.Condition() {
			public boolean holds() {
				return canvas.warDialogCode == mode;
			}
		}, 10000);
	}

	@Test
	public void expeditionReachesWarMapAndDeploysEachUnitOneStep() throws Exception {
		game = Phone.expedition(3);
		canvas = Phone.canvas();
		assertEquals(3, game.unitCount);
		assertEquals(2, game.enemyUnitCount);
		assertTrue(((String) Phone.get(canvas, "message")).startsWith("初始位置(敌:"));
		byte x = game.unitXs[0];
		// Two RIGHT presses during deployment move the unit only one cell, from x to x plus 1.
		Phone.press(Phone.RIGHT, 2);
		assertEquals("deployment shifts a unit one cell at most", x + 1, game.unitXs[0]);
		// Phone.deploy presses FIRE once per unit to place each, then expects unit selection to be
		// open.
		Phone.deploy();
		assertEquals(x + 1, game.unitXs[0]);
		assertTrue(game.isPlayerPhase);
	}

	@Test
	public void moveSpendsMobilityByTerrainAndStopsAtUnitsAndTheLimit() throws Exception {
		game = Phone.expedition(2);
		canvas = Phone.canvas();
		Phone.deploy();
		// putOwn marks its cell as terrain 1 with bit 0x40 and clears the old cell with & 0x3f;
		// unit 1 now blocks the cell that DOWN would enter.
		Phone.putOwn(1, 1, 6);
		Phone.order(0, 0);
		Phone.press(Phone.DOWN);
		assertEquals("an occupied cell is not entered", 5, game.unitYs[0]);
		int steps = 0;
		// Each RIGHT costs moveCost of the next cell: with 6 points and a cost of 2, 4 remain. A
		// cost above the points left, or a nonzero cellKind, leaves the unit in place and ends the
		// walk; ten steps bound the loop.
		while (game.movePoints[0] > 0 && steps < 10) {
			int x = game.unitXs[0];
			int points = game.movePoints[0];
			int cost = game.moveCost(game.grid[5][x + 1], game.unitGenerals[0]);
			Phone.press(Phone.RIGHT);
			if (cost > points || BattleThread.cellKind(game.grid[5][x + 1]) != 0) {
				assertEquals(x, game.unitXs[0]);
				break;
			}
			assertEquals(x + 1, game.unitXs[0]);
			assertEquals(points - cost, game.movePoints[0]);
			steps++;
		}
		Phone.press(Phone.FIRE);
		assertEquals(1, game.movedFlags[0]);
	}

	@Test
	public void tacticNeedsMobilityAndStrikesTheEnemy() throws Exception {
		game = Phone.expedition(2);
		canvas = Phone.canvas();
		Phone.deploy();
		Phone.putOwn(0, 5, 5);
		Phone.putFoe(0, 7, 5);
		// One point is below what the tactic needs, so the order is refused with 机动力不足.
		game.movePoints[0] = 1;
		Phone.order(0, 1);
		Phone.press(Phone.FIRE);
		assertEquals("机动力不足", Phone.get(canvas, "message"));
		game.movePoints[0] = 6;
		// Phone.dice replaces the engine's Random so that nextInt always returns 0.
		Phone.dice(0);
		short troops = game.powers[game.enemyGenerals[0]];
		game.intelligence[game.unitGenerals[0]] = 24;
		Phone.set(canvas, "tacticIndex", (byte) 4);
		Phone.order(0, 1);
		// Painting lets the canvas clamp tacticIndex 4 back to 0, as this general has only four
		// tactics.
		Phone.drawnText();
		assertEquals("a field battle's strategy 4 is past this general's 4 tactics", (byte) 0, Phone.get(canvas, "tacticIndex"));
		Phone.press(Phone.FIRE);
		Phone.cursor(7, 5);
		Phone.press(Phone.FIRE);
		assertEquals(true, Phone.get(canvas, "tacticResultShown"));
		assertEquals(6 - game.actionCost((byte) 0, game.unitGenerals[0]), game.movePoints[0]);
		assertTrue(game.powers[game.enemyGenerals[0]] < troops);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void attackNeedsANeighbourAndStartsAFieldBattle() throws Exception {
		game = Phone.expedition(2);
		canvas = Phone.canvas();
		Phone.deploy();
		Phone.order(0, 2);
		assertEquals("邻近无敌将!", Phone.get(canvas, "message"));
		Phone.putOwn(0, 6, 5);
		Phone.putFoe(0, 7, 5);
		// From (6, 5), foe 1 at (8, 4) is two columns across and a row up, beyond reach, while foe
		// 0 at (7, 5) is adjacent and starts the field battle, screen 21.
		Phone.putFoe(1, 8, 4);
		Phone.order(0, 2);
		Phone.cursor(8, 4);
		Phone.press(Phone.FIRE);
		assertEquals("two columns across and a row up is out of reach", "攻击无效!", Phone.get(canvas, "message"));
		Phone.order(0, 2);
		Phone.cursor(7, 5);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(21);
		assertEquals(game.unitGenerals[0], canvas.ownGeneralId);
		assertEquals(game.enemyGenerals[0], canvas.enemyGeneralId);
	}

	@Test
	public void scoutShowsAGeneralOnlyAtLowDifficulty() throws Exception {
		game = Phone.expedition(2);
		canvas = Phone.canvas();
		Phone.deploy();
		Phone.putFoe(0, 7, 5);
		Phone.order(0, 3);
		Phone.cursor(7, 5);
		Phone.press(Phone.FIRE);
		assertEquals(true, Phone.get(canvas, "unitInfoShown"));
		assertEquals(game.enemyGenerals[0], canvas.enemyGeneralId);
		Phone.press(Phone.FIRE);
		// The difficulty is raised to 2 before the same scout order, which then shows no general.
		Phone.press(Phone.BACK, 2);
		game.difficulty = 2;
		Phone.order(0, 3);
		Phone.cursor(7, 5);
		Phone.press(Phone.FIRE);
		assertEquals(false, Phone.get(canvas, "unitInfoShown"));
	}

	@Test
	public void retreatSendsGeneralHomeAndExileLetsHimGo() throws Exception {
		game = Phone.expedition(3);
		canvas = Phone.canvas();
		Phone.deploy();
		short general = game.unitGenerals[1];
		Phone.order(1, 4);
		assertEquals(true, Phone.get(canvas, "retreatMenuOpen"));
		// candidates lists the cities a retreat can go to; FIRE on the first row sends the general
		// there and sets his unit state to 1.
		byte city = game.candidates[0];
		Phone.press(Phone.FIRE);
		assertEquals(1, game.unitStates[1]);
		assertEquals(city, ((byte[]) Phone.get(game, "home"))[general]);
		general = game.unitGenerals[2];
		Phone.order(2, 4);
		// Pressing RIGHT candidateTotal times passes every city row to the 下野 row, which leaves
		// the general with home 0.
		Phone.press(Phone.RIGHT, game.candidateTotal);
		Phone.press(Phone.FIRE);
		assertEquals(0, ((byte[]) Phone.get(game, "home"))[general]);
		Phone.order(0, 4);
		// Unit 0's general is the ruler, so the cursor stops on the last city row, candidateTotal
		// minus 1.
		Phone.press(Phone.RIGHT, game.candidateTotal + 1);
		assertEquals("a ruler has no 下野 row", (byte) (game.candidateTotal - 1), Phone.get(canvas, "menuIndex"));
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(6);
		assertEquals("the last unit's retreat ends the war", 4, game.cityRulers[32]);
	}

	@Test
	public void standingByLetsTheEnemyActAndTheDayPass() throws Exception {
		game = Phone.expedition(2);
		canvas = Phone.canvas();
		Phone.deploy();
		// The foe is put far off at x 14, and enemyStyle is set to 0; the test then checks that
		// the foe moved closer.
		Phone.putFoe(0, 14, 5);
		game.enemyStyle = 0;
		short food = game.ownFood;
		Phone.order(0, 5);
		// Standing by hands the day to the enemy; up to 100 waits of 100 ms let day 1 end.
		for (int i = 0; i < 100 && game.warDay == 1; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, game.warDay);
		assertTrue(game.ownFood < food);
		assertTrue("the enemy came closer", game.enemyXs[0] < 14);
	}

	@Test
	public void villageHealerCostsHundredGold() throws Exception {
		game = Phone.expedition(2);
		canvas = Phone.canvas();
		Phone.deploy();
		Phone.putOwn(0, 11, 9);
		game.vitality[game.unitGenerals[0]] = 40;
		short gold = game.ownGold;
		Phone.order(0, 0);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(true, Phone.get(canvas, "villagePromptOpen"));
		// Two FIREs accept the healer's offer: 100 gold is paid, vitality rises above 40 and
		// dialog 17 follows.
		Phone.press(Phone.FIRE, 2);
		assertEquals(gold - 100, game.ownGold);
		assertTrue(game.vitality[game.unitGenerals[0]] > 40);
		assertEquals((byte) 17, Phone.get(canvas, "warDialogCode"));
	}

	@Test
	public void villageMarketTradesTheArmysGold() throws Exception {
		game = Phone.expedition(2);
		canvas = Phone.canvas();
		Phone.deploy();
		Phone.putOwn(0, 7, 3);
		short gold = game.ownGold;
		short food = game.ownFood;
		Phone.order(0, 0);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(16);
		assertEquals(true, canvas.inVillage);
		Phone.press(Phone.FIRE);
		// This key sequence on the market screen, 16, trades 100 gold for 133 food, and the map
		// returns with dialog 14.
		Phone.press(Phone.RIGHT, 3);
		Phone.press(Phone.LEFT, 2);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(20);
		assertEquals(gold - 100, game.ownGold);
		assertEquals(food + 133, game.ownFood);
		assertEquals((byte) 14, Phone.get(canvas, "warDialogCode"));
	}

	@Test
	public void enemyOutOfFoodGivesTheCityAndALastCityEndsTheFaction() throws Exception {
		game = Phone.expedition(2);
		canvas = Phone.canvas();
		// Emptying cities 16 and 33 makes 寿春 the enemy faction's last city, so its surrender ends
		// that faction with action 18.
		for (byte c : new byte[] { 16, 33 }) {
			game.cityRulers[c] = 0;
			game.generalCounts[c] = 0;
		}
		Phone.deploy();
		game.enemyFood = 0;
		Phone.order(0, 5);
		Phone.awaitScreen(20);
		awaitDialog(6);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(19);
		assertEquals("袁术 势力灭亡了", 18, game.actionValue);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(6);
		assertEquals(1, game.cityRulers[32]);
		assertEquals(0, game.cityCounts[4]);
		assertEquals(game.unitGenerals[0], game.governors[32]);
	}

	@Test
	public void ourFoodRunningOutRetreatsEveryGeneral() throws Exception {
		game = Phone.expedition(2);
		canvas = Phone.canvas();
		Phone.deploy();
		// With no food, standing by brings dialog 7 and opens the retreat menu; afterwards no unit
		// is left in state 0.
		game.ownFood = 0;
		Phone.order(0, 5);
		awaitDialog(7);
		Phone.press(Phone.FIRE);
		assertEquals(true, Phone.get(canvas, "retreatMenuOpen"));
		Phone.press(Phone.FIRE, 2);
		Phone.awaitScreen(6);
		assertEquals(4, game.cityRulers[32]);
		assertFalse(game.unitStates[0] == 0 || game.unitStates[1] == 0);
	}

	@Test
	public void computerRulerAttacksAndThePlayerDefends() throws Exception {
		game = Phone.newGame();
		// Every city besides the player's and city 9 goes to ruler 2 with no generals, so city 9,
		// its generals set to 3000 power, is the one to act, and city 18's weakened defenders face
		// it.
		for (byte c = 1; c < BattleThread.CITIES; c++) {
			if (game.cityRulers[c] != 1 && c != 9) {
				game.cityRulers[c] = 2;
				game.generalCounts[c] = 0;
			}
		}
		for (int i = 0; i < game.generalCounts[9]; i++) {
			game.powers[game.slots[9][i]] = 3000;
		}
		for (int i = 0; i < game.generalCounts[18]; i++) {
			game.vitality[game.slots[18][i]] = 10;
			game.powers[game.slots[18][i]] = 100;
		}
		// Both values are set so the defenders' army can be matched to city 18: its gold must show
		// up as ownGold 12345.
		game.disasterPrevention[18] = 0;
		game.cityGold[18] = 12345;
		Phone.dice(0);
		Phone.press(Phone.BACK);
		Phone.awaitScreen(19);
		assertEquals(1, game.actionValue);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(20);
		canvas = Phone.canvas();
		assertEquals(game.generalCounts[18], game.unitCount);
		assertEquals(game.slots[18][0], game.unitGenerals[0]);
		assertEquals("the defenders' army holds the city's gold", 12345, game.ownGold);
		assertEquals(0, game.enemyStyle);
		short defender = game.unitGenerals[0];
		Phone.deploy();
		// Day 31 is set so that one stand-by brings dialog 22, the held defence, which leaves city
		// 18 with ruler 1 and the defender at home there.
		game.warDay = 31;
		Phone.order(0, 5);
		awaitDialog(22);
		Phone.press(Phone.FIRE);
		Phone.await(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.screen() != 20;
			}
		}, 15000);
		assertEquals("a held defence keeps the city", 1, game.cityRulers[18]);
		assertEquals(18, ((byte[]) Phone.get(game, "home"))[defender]);
	}
}
