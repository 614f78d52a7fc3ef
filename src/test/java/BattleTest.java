/*
 * Covers battles started from the war map by driving the game through Phone's key presses and
 * reading fields by name with Phone.get: a hand-fought field battle, a simulated battle, a duel,
 * and the duel's odds methods called directly. Each battle test first calls attack, which builds
 * the expedition, places both units next to each other and attacks, then waits for the battle
 * screen; this sets the shared game and canvas fields. awaitWarMap then confirms every pending
 * message until screen 20, the war map, returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Field battle by hand, simulated battle, duel; entered by attacking 纪灵 on the war map. */
public class BattleTest {
	private BattleThread game;
	private BattleCanvas canvas;

	/** Attacks enemy unit 0 with our unit 0 on the war map; returns on the battle screen. */
	private void attack(int screen) throws Exception {
		game = Phone.expedition(2);
		canvas = Phone.canvas();
		Phone.deploy();
		Phone.putOwn(0, 6, 5);
		Phone.putFoe(0, 7, 5);
		// Screen 22 is the duel and 21 the field battle; the enemy general is given zero troops
		// before the attack whenever the duel screen is wanted.
		if (screen == 22) {
			game.powers[game.enemyGenerals[0]] = 0;
		}
		Phone.order(0, 2);
		Phone.cursor(7, 5);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(screen);
	}

	private void awaitWarMap() throws Exception {
		// Polls at most 600 times at 100 ms, about a minute, pressing FIRE whenever a message
		// waits or the duel screen is up, and fails if the war map never returns.
		for (int i = 0; i < 600 && Phone.screen() != 20; i++) {
			if ((Boolean) Phone.get(canvas, "messagePending") || Phone.screen() == 22) {
				Phone.press(Phone.FIRE);
			}
			Thread.sleep(100);
		}
		assertEquals(20, Phone.screen());
	}

	@Test
	public void fieldBattleByHandTakesFormationOrdersAndStrategies() throws Exception {
		attack(21);
		short ours = game.powers[game.unitGenerals[0]];
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.await(new Phone.Condition() {
			public boolean holds() {
				return game.fieldView == 1 && game.arrowCooldown == 0;
			}
		}, 5000);
		assertEquals(1, ((byte[]) Phone.get(game, "formation"))[0]);
		Phone.press(Phone.FIRE);
		assertEquals(2, game.fieldView);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(3, game.groupOrders[1]);
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT, 4);
		// With only 1 plan point the chosen plan is refused with the popup 战术能力不够; 10 points are
		// restored before the next try.
		game.planPoints = 1;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals("战术能力不够", Phone.get(canvas, "popupMessage"));
		Phone.press(Phone.FIRE);
		game.planPoints = 10;
		Phone.dice(0);
		Phone.press(Phone.FIRE);
		game.groupOrders[0] = 4;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.FIRE);
		// ownPlan keeps the plan number above its low four bits, so the shift yields plan 3;
		// points fall from 10 to 7 for it.
		assertEquals(3, game.ownPlan >> 4);
		assertEquals(7, game.planPoints);
		awaitWarMap();
		// Either our troops changed or the enemy general's fell to zero; the battle may end either
		// way.
		assertTrue(game.powers[game.unitGenerals[0]] != ours || game.powers[game.enemyGenerals[0]] == 0);
	}

	@Test
	public void simulatedBattleSettlesFromBothSidesFigures() throws Exception {
		attack(21);
		short ours = game.powers[game.unitGenerals[0]];
		short theirs = game.powers[game.enemyGenerals[0]];
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.await(new Phone.Condition() {
			public boolean holds() throws Exception {
				return (Byte) Phone.get(canvas, "simulationProgress") == 100 && game.ownTroopsBefore != 0;
			}
		}, 20000);
		// The simulation records each side's starting troops, which must equal the figures read
		// before it began.
		assertEquals(ours, game.ownTroopsBefore);
		assertEquals(theirs, game.enemyTroopsBefore);
		assertTrue(game.powers[game.unitGenerals[0]] < ours || game.powers[game.enemyGenerals[0]] < theirs);
		assertTrue("the loser loses 体力 as in a fought battle", game.vitalityLost >= 5);
		Phone.press(Phone.FIRE);
		assertEquals("模拟结束", Phone.get(canvas, "popupMessage"));
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(20);
	}

	@Test
	public void duelRefusesARulersSurrenderAndAPersuadedGeneralJoinsTheWinner() throws Exception {
		attack(22);
		short ours = game.unitGenerals[0];
		short theirs = game.enemyGenerals[0];
		// Enemy loyalty 1 lets the persuasion that follows the refused ruler surrender succeed.
		game.loyalties[theirs] = 1;
		assertEquals(ours, canvas.ownGeneralId);
		Phone.await(new Phone.Condition() {
			public boolean holds() throws Exception {
				return (Boolean) Phone.get(canvas, "awaitingInput") && (Byte) Phone.get(canvas, "battleAnim") == 0;
			}
		}, 10000);
		Phone.press(Phone.RIGHT, 5);
		Phone.press(Phone.FIRE);
		assertEquals(GameStrings.rulerCannotSurrenderMessage, Phone.get(canvas, "popupMessage"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT, 2);
		Phone.dice(0);
		awaitWarMap();
		assertEquals((byte) 4, Phone.get(canvas, "warDialogCode"));
		assertEquals(GameStrings.battleMessages[3], game.battleMessage);
		game.enemyFood = 0;
		Phone.press(Phone.FIRE);
		assertEquals("the enemy's food is gone", 6, canvas.warDialogCode);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(19);
		assertEquals(12, game.actionValue);
		Phone.press(Phone.FIRE);
		Phone.awaitScreen(6);
		byte[] home = (byte[]) Phone.get(game, "home");
		// Both generals end with home 32, so the persuaded enemy joined the city of our winning
		// general.
		assertEquals("the persuaded general joins the winner", 32, home[theirs]);
		assertEquals("our own general stays ours", 32, home[ours]);
	}

	@Test
	public void duelRulesPersuasionAndOddsAtTheirBounds() throws Exception {
		// The odds methods are called without any screen: with the dice at 0 a ruler still resists
		// persuasion, and with intelligence 100 against 0 the tactic chance is 90 one way and 5
		// the other.
		game = Phone.newGame();
		short ruler = game.rulerGenerals[2];
		short weak = 88;
		game.vitality[ruler] = 1;
		Phone.dice(0);
		assertFalse("a ruler cannot be persuaded", game.rollPersuasion(weak, ruler));
		game.might[weak] = 100;
		game.might[ruler] = 0;
		Phone.dice(89);
		assertTrue(game.rollRetreat(weak, ruler));
		game.vitality[ruler] = 100;
		Phone.dice(0);
		assertFalse(game.rollRetreat(ruler, weak));
		game.intelligence[weak] = 100;
		game.intelligence[ruler] = 0;
		assertEquals(90, game.tacticSuccessChance(weak, ruler, (byte) 0));
		assertEquals(5, game.tacticSuccessChance(ruler, weak, (byte) 0));
	}
}
