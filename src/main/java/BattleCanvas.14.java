import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener
{
	public boolean isActive = false;
	private byte phase;

	private Image[] images;
	private Image cursorImage;
	private Image buttonImage2;
	private Image buttonImage;
	private Image titleImage;
	private Image headerImage;
	private Image backgroundImage;
	private Image bgImage;
	private Image frameImage;
	private byte keyAction;
	private BattleThread game;
	private int screenWidth;
	private int screenHeight;
	private byte menuIndex;
	private byte cursorIndex;
	private byte column;
	private boolean messagePending;
	private boolean confirming;
	private boolean busy;
	private byte hintIndex;
	private byte actionB;
	private byte actionC;
	private byte actionD;
	private byte actionE;
	private String message;
	private String message2;
	private int charWidth;
	private byte cityIndex;
	private byte groupIndex;
	private byte currentForce;
	private short scrollX;
	private short[] enemyHp;
	private byte listCount;
	private byte pageCount;
	private byte pageIndex;
	private boolean aiTurn;
	private Sango game2;
	boolean busy3;
	private byte pendingAction2;
	private String statusText;
	public byte mode;
	public boolean finished2;
	public byte speed;
	public byte difficulty;
	public boolean enabled;
	public boolean active2;
	private byte avatarMap;
	private byte battleSubStep;
	private boolean attackGain;
	private byte battleAnim;
	private byte animFrame3;
	private byte animSlot;
	private boolean counterAttack;
	public boolean exitRequested;
	private int damageTaken;
	private int lastTick;
	private int firstLine;
	public boolean armed;
	private Form createForm;
	private Command okCommand;
	private Command backCommand;
	private TextField nameField;
	private byte[] choiceIdx;
	private byte[][] statValues;
	private short[] cityCodes;
	private byte createStep;
	private byte createIndex;
	private boolean hasNetwork;
	private boolean editorOpen;
	private String inputName;
	private int createCount;
	private boolean creating;
	private boolean menuVisible;
	byte count;
	boolean armedFlag;
	boolean flagS;
	private byte[] assignedPoints;
	private short[] cachedShorts;
	private short cachedCount;
	private byte[][] cachedTable;

	// Reacts to the pending key action for the screen given by phase
	public final void handleInput()
	{
		// A pending message swallows the next key press: the press only dismisses the message and
		// nothing else runs, whatever the phase.
		if (messagePending) { messagePending = false; return; }

		if (phase == 4)
		{
			handleKeyInput();
			return;
		}

		if (phase == 25)
		{
			switch (keyAction) {
			case 32:
				firstLine = 0;
				switchScreen((byte) 1);
				return;
			case 1:
				if (firstLine > 0) firstLine--;
				return;
			case 2:
				// Scrolling stops when the first visible line reaches lastTick - damageTaken, so
				// the last page stays full rather than scrolling past the end.
				if (firstLine < lastTick - damageTaken) firstLine++;
				return;
			default:
				return;
			}
		}

		if (phase == 7)
		{
			switch (keyAction) {
			case 32:
				cityIndex = 0;
				switchScreen((byte) 1);
				return;
			case 1:
				if (!confirming && menuIndex > 0) menuIndex--;
				return;
			case 2:
				{
					// Pages hold ten rows (offsets 0-9) and offset listCount % 10 on the last page
					// is the row just past the last item. With listCount 23: pages 0 and 1 allow
					// 0-9, page 2 allows 0-3, where 3 is that extra row. With a single page the
					// bound is listCount itself.
					byte maxOff = (pageCount == 1) ? listCount
						: (pageIndex < pageCount - 1) ? (byte) 9
						: (byte) (listCount % 10);
					if (!confirming && menuIndex < maxOff) menuIndex++;
					return;
				}
			case 4:
				if (confirming)
				{
					hintIndex ^= 1;
					return;
				}
				if (pageIndex > 0)
				{
					pageIndex--;
					menuIndex = 0;
				}
				return;
			case 8:
				if (confirming)
				{
					hintIndex ^= 1;
					return;
				}
				if (pageIndex < pageCount - 1)
				{
					pageIndex++;
					menuIndex = 0;
				}
				return;
			case 16:
			{
				if (game.canAct)
				{
					// Absolute list position from page and row, e.g. page 2 row 3 gives 23. A
					// position equal to listCount is the extra row after the items, used for the
					// confirm entry.
					int i = (int) (menuIndex + pageIndex * 10);
					if (!confirming && i < listCount)
					{
						// In this mode at most one item is marked: scrollX holds the marked id, or
						// 0 for none. Picking the marked item clears it, and picking another moves
						// the mark. This relies on id 0 never being a real entry.
						if (scrollX > 0)
						{
							game.visited[scrollX] = false;
							if (enemyHp[i] != scrollX)
							{
								game.visited[enemyHp[i]] = true;
								scrollX = enemyHp[i];
							}
							else
							{
								scrollX = 0;
							}
						}
						else
						{
							scrollX = enemyHp[i];
							game.visited[scrollX] = true;
						}
					}
					else if (confirming)
					{
						if (hintIndex == 0)
						{
							game.applySelection();
							// actionE and actionD are both set to 16 before moving to screen 4.
							actionE = actionD = (byte) 16;
							game.pendingAction2 = 111;
							switchScreen((byte) 4);
						}
						else
						{
							cityIndex = 0;
							switchScreen((byte) 1);
						}
					}
					else if (i == listCount && scrollX > 0)
					{
						if (!game.attackPending) game.confirmSelection((int) hintIndex);
							else confirming = true;
					}
					return;
				}


				// In the other mode several items can be toggled. currentForce counts how many are
				// marked, so the confirm row only works when the count is above zero.
				int i = (int) (menuIndex + pageIndex * 10);
				if (!confirming && i < listCount)
				{
					if (game.visited[enemyHp[i]] == false)
					{
						game.visited[enemyHp[i]] = true;
						currentForce = (byte) (currentForce + 1);
					}
					else
					{
						game.visited[enemyHp[i]] = false;
						currentForce = (byte) (currentForce - 1);
					}
				}
				else if (confirming)
				{
					if (hintIndex == 0)
					{
						if (game.pendingAction2 == 112)
						{
							game.addSelectedGenerals();
							game.pendingAction2 = 111;
							switchScreen((byte) 7);
						}
						else if (game.pendingAction2 == 113)
						{
							game.deleteSelectedGenerals();
							// The queue is compacted straight after deletion so the freed slots
							// are packed before the menu is shown again.
							game.compactQueue();
							cityIndex = 0;
							messagePending = true;
							message2 = "\u5220\u9664\u6210\u529f!";
							switchScreen((byte) 1);
						}
					}
					else
					{
						cityIndex = 0;
						switchScreen((byte) 1);
					}
				}
				else if (i == listCount && currentForce > 0)
				{
					confirming = true;
				}
				return;
			}
			default:
				return;
			}
		}

		if (phase == 27)
		{
			if (messagePending) { messagePending = false; return; }

			switch (keyAction)
			{
			case 16:
				if (createStep == 1)
				{
					if (editorOpen) { editorOpen = false; return; }
					if (menuIndex > 1 && createIndex != 2)
					{
						hasNetwork = !hasNetwork;
						return;
					}
					else if (menuIndex == 0)
					{
						editorOpen = true;
						return;
					}
					else if (menuIndex == 1)
					{
						if (createForm == null)
						{
							createForm = new Form("\u6b66\u5c06\u540d");
							createForm.append(nameField);
							createForm.addCommand(okCommand);
							createForm.addCommand(backCommand);
							createForm.setCommandListener(this);
						}
						Display.getDisplay(game2).setCurrent(createForm);
						return;
					}
				}
				else if (createStep == 2)
				{
					if (hintIndex == 0)
					{
						// An empty name is rejected before findFreeSlot runs, so no slot is
						// written for it.
						if (inputName.compareTo("") == 0)
						{
							messagePending = true;
							message2 = "\u6b66\u5c06\u540d\u4e0d\u80fd\u4e3a\u7a7a!";
							return;
						}
						logDebug("pre create OK!");
						// newID also indexes extraBonus at newID - 229, so created generals are
						// expected to use ids of 229 or more.
						short newID = findFreeSlot();
						try
						{
							Random rand = new Random();
							logDebug("newID:" + newID);
							game.alive2[newID] = newID;
							game.labels3[newID] = inputName;
							game.armyLevel[newID] = 1;
							// Math.abs(nextInt()) stays negative for Integer.MIN_VALUE, and the %
							// 4 result would then be negative. These three values are overwritten
							// below from assignedPoints in any case.
							game.armor[newID] = (byte) (Math.abs(rand.nextInt()) % 4);
							game.attacks[newID] = (byte) (Math.abs(rand.nextInt()) % 4);
							game.attackLevels[newID] = (byte) (Math.abs(rand.nextInt()) % 4);
							game.powers[newID] = 700;
							game.capacity[newID] = 100;
							game.levels[newID] = 100;
							game.morale[newID] = statValues[createIndex][0];
							game.attackBonus[newID] = statValues[createIndex][1];
							game.agilities[newID] = statValues[createIndex][3];
							game.defense[newID] = statValues[createIndex][4];
							game.cardSlots[newID] = statValues[createIndex][5];
							game.cardOwners[(int) newID] = 99;
							game.cardBonuses[(int) newID] = 0;
							game.cardFlags[(int) newID] = 0;
							game.ages[newID] = 24;
							game.visited[newID] = false;
							game.positions[newID] = game.randomBandValue();
							game.extraBonus[newID - 229] = cityCodes[choiceIdx[createIndex]];
							game.cardTags[newID] = 0;
							game.bottomBuffer[(int) newID] = 0;
							game.cardLinks[newID] = 0;
							game.cardRefs[newID] = 0;
							game.cardKeys[newID] = 0;
							// skillCount is 1 to 4 and decides how many of the four bonus slots
							// get a random skill. The nested nextRandom checks pick which slots.
							// These picks are overwritten from cachedShorts after the try block.
							byte skillCount = (byte) (nextRandom() % 4);
							skillCount++;
							if (skillCount == 4)
							{
								game.bonusA[newID] = randomSkill();
								game.bonusB[newID] = randomSkill();
								game.bonusC[newID] = randomSkill();
								game.bonusD[newID] = randomSkill();
							}
							else if (skillCount == 3)
							{
								if (nextRandom() % 2 == 1)
								{
									game.bonusA[newID] = randomSkill();
									game.bonusB[newID] = randomSkill();
									game.bonusC[newID] = randomSkill();
								}
								else if (nextRandom() % 2 == 1)
								{
									game.bonusA[newID] = randomSkill();
									game.bonusB[newID] = randomSkill();
									game.bonusD[newID] = randomSkill();
								}
								else
								{
									game.bonusB[newID] = randomSkill();
									game.bonusC[newID] = randomSkill();
									game.bonusD[newID] = randomSkill();
								}
							}
							else if (skillCount == 2)
							{
								if (nextRandom() % 3 == 1)
								{
									game.bonusA[newID] = randomSkill();
									game.bonusB[newID] = randomSkill();
								}
								else if (nextRandom() % 2 == 1)
								{
									game.bonusB[newID] = randomSkill();
									game.bonusC[newID] = randomSkill();
								}
								else if (nextRandom() % 2 == 1)
								{
									game.bonusA[newID] = randomSkill();
									game.bonusC[newID] = randomSkill();
								}
								else
								{
									game.bonusA[newID] = randomSkill();
									game.bonusD[newID] = randomSkill();
								}
							}
							else if (skillCount == 1)
							{
								if (nextRandom() % 4 == 1)
								{
									game.bonusB[newID] = randomSkill();
								}
								else if (nextRandom() % 3 == 1)
								{
									game.bonusA[newID] = randomSkill();
								}
								else if (nextRandom() % 2 == 1)
								{
									game.bonusD[newID] = randomSkill();
								}
								else
								{
									game.bonusC[newID] = randomSkill();
								}
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						// The rolled values shown on the creation screen override the random ones
						game.armor[newID] = assignedPoints[0];
						game.attacks[newID] = assignedPoints[1];
						game.attackLevels[newID] = assignedPoints[2];
						game.bonusA[newID] = cachedShorts[0];
						game.bonusB[newID] = cachedShorts[1];
						game.bonusC[newID] = cachedShorts[2];
						game.bonusD[newID] = cachedShorts[3];
						// The queue is compacted after the new general is written, so its slot is
						// included the same way as after a delete.
						game.compactQueue();
						messagePending = true;
						message2 = "\u521b\u5efa\u6210\u529f!";
						switchScreen((byte) 1);
						menuIndex = 2;
						logDebug("create OK!");
						return;
					}
					else
					{
						switchScreen((byte) 1);
						menuIndex = 2;
						return;
					}
				}
				return;
			case 32:
				menuIndex = 2;
				switchScreen((byte) 1);
				return;
			case 2:
				if (editorOpen)
				{
					if (createIndex == 0)
					{
						// Choice 0 cycles through cityCodes entries 0-4 and choice 1 through
						// entries 5-9. Both wrap around at each end.
						if (choiceIdx[0] < 4) choiceIdx[0] = (byte) (choiceIdx[0] + 1);
							else choiceIdx[0] = 0;
						images[1] = null;
						images[1] = loadImage(cityCodes[choiceIdx[0]]);
					}
					else if (createIndex == 1)
					{
						if (choiceIdx[1] < 9) choiceIdx[1] = (byte) (choiceIdx[1] + 1);
							else choiceIdx[1] = 5;
						images[1] = null;
						images[1] = loadImage(cityCodes[choiceIdx[1]]);
					}
					else
					{
						images[1] = null;
						// The third choice ignores the direction pressed and picks a random index
						// over the whole of cityCodes.
						choiceIdx[2] = (byte) (nextRandom() % cityCodes.length);
						images[1] = loadImage(cityCodes[choiceIdx[2]]);
					}
					return;
				}
				if (hasNetwork)
				{
					// In stat-edit mode, menu rows 2 and above map to stat columns 0 and up. A
					// stat can drop no lower than its cachedTable floor, and every point removed
					// goes into the spare pool in column 6.
					if (statValues[createIndex][(int) (menuIndex - 2)] > cachedTable[createIndex][(int) (menuIndex - 2)])
					{
						statValues[createIndex][(int) (menuIndex - 2)]--;
						statValues[createIndex][6]++;
					}
					return;
				}
				// The reroll below runs on every press of this key that reaches here, even when
				// createStep is already 2.
				if (createStep < 2) createStep++;
				{
					Random random = new Random();
					byte[] points = new byte[3];
					for (int i = 0; i < points.length; i++)
						assignedPoints[i] = (byte) Math.abs(random.nextInt() % (cachedTable[0][1] / 20));
					byte[] rolled = assignedPoints;
					for (int i = 0; i < rolled.length; i++)
						assignedPoints[i] = rolled[i];
					short[] skills = randomSkills();
					for (int i = 0; i < skills.length; i++)
						cachedShorts[i] = skills[i];
					cachedCount = game.randomBandValue();
				}
				return;
			case 1:
				if (editorOpen)
				{
					if (createIndex == 0)
					{
						if (choiceIdx[0] > 0) choiceIdx[0] = (byte) (choiceIdx[0] - 1);
							else choiceIdx[0] = 4;
						images[1] = null;
						images[1] = loadImage(cityCodes[choiceIdx[0]]);
					}
					else if (createIndex == 1)
					{
						if (choiceIdx[1] > 5) choiceIdx[1] = (byte) (choiceIdx[1] - 1);
							else choiceIdx[1] = 9;
						images[1] = null;
						images[1] = loadImage(cityCodes[choiceIdx[1]]);
					}
					else
					{
						images[1] = null;
						choiceIdx[2] = (byte) (nextRandom() % cityCodes.length);
						images[1] = loadImage(cityCodes[choiceIdx[2]]);
					}
					return;
				}
				if (hasNetwork)
				{
					// Raising a stat needs a spare point in column 6, and each stat is capped at
					// 90.
					if (statValues[createIndex][(int) (menuIndex - 2)] < 90 && statValues[createIndex][6] > 0)
					{
						statValues[createIndex][(int) (menuIndex - 2)]++;
						statValues[createIndex][6]--;
					}
					return;
				}
				if (createStep > 0) createStep--;
				return;
			case 8:
				if (hasNetwork || editorOpen) return;
				if (createStep == 0)
				{
					if (createIndex < 2)
					{
						createIndex++;
						if (createIndex == 0)
						{
							images[1] = null;
							images[1] = loadImage(cityCodes[0]);
						}
						else if (createIndex == 1)
						{
							images[1] = null;
							images[1] = loadImage(cityCodes[5]);
						}
					}
					if (createIndex == 2)
					{
						byte[] values = randomStats();
						// The random option takes its city choice from the first rolled stat mod
						// 10, so the picture index is 0-9.
						choiceIdx[2] = (byte) (values[0] % 10);
						images[1] = null;
						images[1] = loadImage(cityCodes[choiceIdx[2]]);
						for (byte i = 0; i < 6; i = (byte) (i + 1))
							statValues[2][i] = values[i];
					}
					return;
				}
				if (createStep == 1)
				{
					// At creation step 1 the cursor wraps forward from row 7 back to 0. Moving the
					// other way wraps from 0 to 5, so rows 6 and 7 can only be reached going
					// forward.
					if (menuIndex < 7) { menuIndex = (byte) (menuIndex + 1); return; }
					menuIndex = 0;
					return;
				}
				hintIndex ^= 1;
				return;
			case 4:
				if (hasNetwork || editorOpen) return;
				if (createStep == 0)
				{
					if (createIndex > 0)
					{
						createIndex--;
						if (createIndex == 0)
						{
							images[1] = null;
							images[1] = loadImage(cityCodes[0]);
						}
						else if (createIndex == 1)
						{
							images[1] = null;
							images[1] = loadImage(cityCodes[5]);
						}
					}
					return;
				}
				if (createStep == 1)
				{
					if (menuIndex > 0) menuIndex = (byte) (menuIndex - 1);
					else menuIndex = 5;
					// Rows 0 and 1 (editor and name) are not stat rows, so stat-edit mode is
					// turned off when the cursor moves onto them.
					if (menuIndex < 2) hasNetwork = false;
					return;
				}
				hintIndex ^= 1;
				return;
			default:
				return;
			}
		}

		switch (keyAction)
		{
		case 32:
			// Back first leaves the create submenu if it is open. Otherwise it only acts on city
			// screen 1, where it first cancels a pending confirmation.
			if (creating) { creating = false; createCount = 0; return; }
			if (cityIndex == 1)
			{
				if (confirming)
				{
					confirming = false;
					hintIndex = 0;
					return;
				}
				menuIndex = 0;
				cityIndex = 0;
				if (aiTurn) game.setAction((byte) 5);
				return;
			}
			return;
		case 1:
			if (confirming) return;
			if (cityIndex == 0 && creating)
			{
				if (createCount > 0) { createCount--; return; }
			}
			else if (cityIndex == 1)
			{
				if (menuVisible && menuIndex > 0) { menuIndex = (byte) (menuIndex - 1); return; }
				if (aiTurn && !confirming && menuIndex > 0) { menuIndex = (byte) (menuIndex - 1); return; }
			}
			else if (cityIndex != 2) return;
			// On the ruler list (cityIndex 2) the selection stays in 1-8: it wraps from 8 back to
			// 1 and is clamped at 1 going up. Each move reloads the portrait into images[3].
			menuIndex = (byte) (menuIndex - 1);
			if (menuIndex <= 0) menuIndex = 1;
			images[3] = null;
			images[3] = loadAvatar(game.alive2[game.baseStats[menuIndex]]);
			return;
		case 2:
			if (confirming) return;
			if (cityIndex == 0 && creating)
			{
				if (createCount <= 0) createCount++;
				return;
			}
			if (cityIndex == 1)
			{
				if (menuVisible && menuIndex < 2)
				{
					menuIndex = (byte) (menuIndex + 1);
					return;
				}
				if (aiTurn && !confirming && menuIndex < 2)
				{
					menuIndex = (byte) (menuIndex + 1);
				}
				return;
			}
			if (cityIndex == 2)
			{
				menuIndex = (byte) (menuIndex + 1);
				if (menuIndex > 8) menuIndex = 1;
				images[3] = null;
				images[3] = loadAvatar(game.alive2[game.baseStats[menuIndex]]);
			}
			return;
		case 4:
			if (cityIndex == 0 && !creating)
			{
				menuIndex = (byte) (menuIndex - 1);
				// The main menu wraps around across groupIndex entries in both directions.
				if (menuIndex < 0) menuIndex = (byte) (groupIndex - 1);
				return;
			}
			if (cityIndex != 2 && !confirming) return;
			hintIndex ^= 1;
			return;
		case 8:
			if (cityIndex == 0 && !creating)
			{
				menuIndex = (byte) (menuIndex + 1);
				if (menuIndex > groupIndex - 1) menuIndex = 0;
				return;
			}
			if (cityIndex != 2 && !confirming) return;
			hintIndex ^= 1;
			return;
		case 16:
			switch (cityIndex)
			{
			case 0:
				if (creating)
				{
					if (createCount == 0)
					{
						// A findFreeSlot result of 0 means no free custom slot is left.
						if (findFreeSlot() == 0)
						{
							messagePending = true;
							message2 = "\u81ea\u5efa\u6b66\u5c06\u6570\u91cf\u5df2\u6ee1!";
						}
						else switchScreen((byte) 27);
					}
					else
					{
						if (game.hasCustomGenerals())
						{
							game.pendingAction2 = 113;
							switchScreen((byte) 7);
						}
						else
						{
							messagePending = true;
							message2 = "\u5c1a\u65e0\u81ea\u5efa\u6b66\u5c06!";
						}
					}
					creating = false;
					createCount = 0;
				}
				else
				{
					switch (menuIndex)
					{
					case 1:
						cityIndex = 1;
						aiTurn = true;
						menuVisible = false;
						game.loadSlots();
						return;
					case 3:
						switchScreen((byte) 25);
						return;
					case 4:
						game2.quit();
						return;
					case 2:
						creating = true;
						if (buttonImage2 == null) buttonImage2 = loadLibImage(20);
						if (cursorImage == null) cursorImage = loadLibImage(109);
						return;
					case 0:
						cityIndex = 1;
						menuVisible = true;
						return;
					default:
						return;
					}
				}
				return;
			case 2:
				if (hintIndex == 0)
				{
					// Entry 8 of the ruler list leads to the custom-general list instead of a
					// ruler. That list opens only when custom generals exist.
					if (menuIndex == 8)
					{
						logDebug("result:" + game.hasCustomGenerals());
						if (game.hasCustomGenerals())
						{
							game.pendingAction2 = 112;
							switchScreen((byte) 7);
						}
						else
						{
							messagePending = true;
							message2 = "\u6b66\u5c06\u5c1a\u672a\u521b\u5efa!";
						}
						return;
					}
					game.chooseRuler(game.slotFlags[menuIndex]);
					return;
				}
				menuIndex = 0;
				hintIndex = 0;
				cityIndex = 0;
				return;
			case 1:
				if (menuVisible)
				{
					menuVisible = false;
					// Scenario numbers start at 1, so menu row 0 becomes scenario 1.
					game.scenario = (byte) (menuIndex + 1);
					cityIndex = 2;
					menuIndex = 1;
					message = "\u8bf7\u9009\u62e9\u626e\u6f14\u541b\u4e3b";
					images[2] = loadLibImage(110);
					images[3] = loadAvatar(game.alive2[game.baseStats[menuIndex]]);
					images[4] = loadLibImage(15);
					return;
				}
				if (aiTurn)
				{
					if (confirming)
					{
						logDebug("curDecide:" + hintIndex);
						if (hintIndex == 0)
						{
							// An action is only set for a city whose garrison is not zero.
							// Confirming on an empty one does nothing and leaves the dialog open.
							if (game.cityGarrison[menuIndex] != 0)
							{
								game.setAction(menuIndex);
								return;
							}
							else
							{
								return;
							}
						}
						cityIndex = 0;
						game.setAction((byte) 5);
						return;
					}
					if (game.cityGarrison[menuIndex] != 0)
					{
						confirming = true;
						return;
					}
				}
				return;
			default:
				return;
			}
		default:
			return;
		}
	}

}
