import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas: options menu, battle animations, the battle status
 * bars and the general's info panel.
 */
public final class BattleCanvas extends GameCanvas implements CommandListener {

    private Image[] images;                 // sprite sheets and backgrounds
    private Random random;
    private BattleThread game;              // battle state: names, hit points, tactics

    private byte phase;
    public short attackerIndex2;            // general shown on the left
    public short armyLevel;                 // general shown on the right
    private Image frameImage;               // lazily loaded hint panel art
    private int screenWidth;                // canvas width
    private int screenHeight;               // canvas height

    public boolean exitRequested;
    public boolean busy3;
    public boolean arrowShown;

    private Image cursorImage;              // selection arrow
    private boolean needsRefresh;
    private byte keyAction;
    private boolean confirming;
    private byte hintIndex;
    private String message;

    private boolean hintShown;
    private byte fieldTick;

    private int originX;
    private int cursorRow;
    private int battleY;
    private String battleText;
    private String dateText;
    private byte animStep;
    private byte mode;
    public byte speed;

    private Image titleImage;
    private Image backgroundImage;
    boolean busy5;

    private byte bossPhase;
    private byte avatarMap;
    private byte counterType;
    public byte battlePhase;
    private boolean awaitingInput;
    private byte[] animTable;
    private byte chapter;
    boolean busy4;
    public boolean isActive = false;
    private byte battleAnim;
    private byte frameDelay;
    private byte battleSubStep;
    private boolean attackGain;
    private byte animSlot;

    public byte difficulty;
    private byte animFrame2;

    private short arrowToX;
    private short arrowToY;
    boolean endTurn;



/**
 * Draws the options screen. There are 3 audio rows, on/off toggles for the first two rows of
 * animTable, and five strength levels for animTable[2]. The selected choice is drawn in yellow.
 */
private void drawCommandMenu(Graphics g) {
    g.drawImage(this.backgroundImage, 0, 0, 20);

    String title = GameStrings.commandMenus[5][2];
    this.drawCenteredText(g, title);

    g.setColor(16777215); // White
    g.drawImage(this.titleImage, this.screenWidth >> 1, 60, 17);

    byte itemY;
    byte i;
    for(itemY = 0; itemY < 3; ++itemY) {
        // The row highlight compares against chapter, which is used here as the selected row
        // index.
        if(this.chapter == itemY) {
            g.setColor(16776960); // Yellow
        } else {
            g.setColor(16777215); // White
        }
        g.drawString(GameStrings.audioOptions[itemY], 50, 90 + itemY * 30, 20);
    }

    for(i = 0; i < 2; ++i) {
        for(itemY = 0; itemY < 2; ++itemY) {
            // animTable[0] and animTable[1] each hold 0 or 1, giving the selected toggle for rows
            // 0 and 1.
            if(this.animTable[itemY] == i) {
                g.setColor(16776960); // Yellow
            } else {
                g.setColor(16777215); // White
            }
            g.drawString(GameStrings.toggleOptions[i], 90 + i * 50, 90 + itemY * 30, 20);
        }
    }
    for(i = 0; i < 5; ++i) {
        // animTable[2] ranges over 0..4, one value per entry in strengthLevels.
        if(this.animTable[2] == i) {
            g.setColor(16776960); // Yellow
        } else {
            g.setColor(16777215); // White
        }
        g.drawString(GameStrings.strengthLevels[i], 90 + i * 20, 150, 20);
    }

    if (this.confirming) {
        this.drawConfirmButtons(g, this.hintIndex);
    }
    this.drawStatusLine(g);
}
    /**
     * Decides who takes the next turn and stores it in battleSubStep. 1 means the computer side
     * acts and 0 means the player picks a command. The starting value depends on whether the
     * acting general is the attacker.
     */
    private void rollHit(short actor, boolean attacker) {
        if (attacker) {
            this.battleSubStep = 1;
        } else {
            this.battleSubStep = 0;
        }

        // Certain card flag values and the general at index 26 get a 15% chance, and indices 5, 6,
        // 83, 113 and 140 a 10% chance, of reversing who acts first. Each check below can flip the
        // result again, so a later check overrides an earlier one and the order matters.
        if ((this.game.cardFlags[actor] == 15 || this.game.cardFlags[actor] == 21 || this.game.cardFlags[actor] == 22 || this.game.cardFlags[actor] == 23)
                && (nextRandom() % 100 < 15)) {
            if (attacker) {
                this.battleSubStep = 0;
            } else {
                this.battleSubStep = 1;
            }
        }

        if (actor == 26 && nextRandom() % 100 < 15) {
            if (attacker) {
                this.battleSubStep = 0;
            } else {
                this.battleSubStep = 1;
            }
        }

        if ((actor == 5 || actor == 6 || actor == 83 || actor == 113 || actor == 140)
                && nextRandom() % 100 < 10) {
            if (attacker) {
                this.battleSubStep = 0;
            } else {
                this.battleSubStep = 1;
            }
        }

        // The bonus adds the flags entries for the actor's card flag and age. The sum is cast to
        // byte, so any total above 127 wraps around to a negative value.
        byte bonus = (byte) (this.game.flags[this.game.cardFlags[actor]] + this.game.flags[this.game.ages[actor]]);
        // nextRandom() % 100 is in 0..99, so with a bonus of 10 the flip happens only for rolls of
        // 81..99, about a 19% chance. A larger bonus makes the flip rarer, and once the bonus
        // reaches 30 the flip never happens.
        if (nextRandom() % 100 - bonus > 70) {
            if (attacker) {
                this.battleSubStep = 0;
            } else {
                this.battleSubStep = 1;
            }
        }
    }

    /**
     * Math.abs(Integer.MIN_VALUE) is still negative, so in that one case the result is below zero.
     * A following % 100 can then give a negative value.
     */
    private int nextRandom() {
        return Math.abs(this.random.nextInt());
    }

	/**
	 * Advances the charge animation by one frame per call. Over 23 frames the moving sprite steps
	 * 6 px per frame, so the attacker goes from x=179 down to x=47. It alternates between source x
	 * 300 and 840 to show the running frames.
	 */
	private void drawAttackAnimation(Graphics g, boolean attacker) {
        try {
            if (attacker) {
                int toX = 179 - this.animFrame2 * 6;
                if (this.animFrame2 < 23) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
                    g.drawRegion(this.images[2], 300 + this.animFrame2 % 2 * 540, 0, 60, 60, 2, toX, this.battleY, 20);
                    ++this.animFrame2;
                    return;
                }

                ++this.animStep;
                this.animFrame2 = 0;
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.battleY, 20);
                return;
            }

            int toX = 139 - this.animFrame2 * 6;
            if (this.animFrame2 < 23) {
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                g.drawRegion(this.images[2], 300 + this.animFrame2 % 2 * 540, 0, 60, 60, 2, toX, this.battleY, 20);
                ++this.animFrame2;
                return;
            }

            // At the end of the defender's charge, the hit roll decides the next step. If the
            // computer wins it, it picks a counter tactic. Otherwise the canvas waits for the
            // player's command.
            this.animStep = 1;
            this.animFrame2 = 0;
            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
            this.rollHit(this.attackerIndex2, true);

            if (this.battleSubStep == 1) {
                this.counterType = this.game.chooseTactic(this.armyLevel, this.attackerIndex2);
            } else {
                this.awaitingInput = true;
                this.battleText = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

	/**
	 * This is the mirror of the charge animation and runs for 22 frames. On the attacker side the
	 * sprite moves from x=55 to x=181. On the defender side it moves from x=5 to x=131.
	 */
	private void drawDefendAnimation(Graphics g, boolean attacker) {
        try {
            if (attacker) {
                int toX = 55 + this.animFrame2 * 6;
                if (this.animFrame2 < 22) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
                    g.drawRegion(this.images[2], 300 + this.animFrame2 % 2 * 540, 0, 60, 60, 0, toX, this.battleY, 20);
                    ++this.animFrame2;
                    return;
                }

                // When the attacker's approach finishes, avatarMap is cleared and the defender
                // rolls for the next turn. chooseTactic runs in both outcomes, but input is
                // requested only when battleSubStep is 0.
                this.animStep = 1;
                this.animFrame2 = 0;
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                this.avatarMap = 0;
                this.rollHit(this.armyLevel, false);
                this.counterType = this.game.chooseTactic(this.armyLevel, this.attackerIndex2);
                if (this.battleSubStep == 0) {
                    this.awaitingInput = true;
                    this.battleText = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";
                }
                return;
            }

            int toX = 5 + this.animFrame2 * 6;
            if (this.animFrame2 < 22) {
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                g.drawRegion(this.images[2], 300 + this.animFrame2 % 2 * 540, 0, 60, 60, 0, toX, this.battleY, 20);
                ++this.animFrame2;
                return;
            }

            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 137, this.battleY, 20);
            ++this.animStep;
            this.animFrame2 = 0;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Records a defeat to be shown later, because the animation stops here. attacker tells which
     * side took the finishing blow, and unit picks the animation slot.
     */
    private void setPendingAction(boolean attacker, int unit) {
        this.battleAnim = 1;
        this.attackGain = attacker;
        this.animSlot = (byte) unit;
    }

	/**
	 * Dispatches one frame of a skill animation. Opcode 1 is a plain charge and opcode 3 is a
	 * reversed charge. Opcode 2 uses animCase to pick the effect: 0 uses moveWeight damage, 1 uses
	 * rollAttackDamage, and 2 uses rollCounterDamage.
	 */
	private void drawSkillAnimation(Graphics g, int opcode, byte animCase, boolean attacker) {
        if (opcode == 1) {
            if (attacker) {
                this.drawAttackAnimation(g, attacker);
                return;
            }

            this.drawDefendAnimation(g, attacker);
            return;
        }

        if (opcode == 2) {
            short army;
            int weight;
            byte delta;
            byte frameStep;
            int diceValue;
            int damage;
            switch (animCase) {
                case 0:
                    try {
                        if (!attacker) {
                            if (this.animFrame2 < 3) {
                                frameStep = (byte)(this.animFrame2 + 2);
                                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                // The 0x89 (137) base x plus 8 px on odd frames makes the sprite
                                // shake while it casts.
                                g.drawRegion(this.images[2], frameStep * 60, 0, 60, 60, 0, '\u0089' + (frameStep % 2 == 0 ? 0 : 8), this.battleY, 20);
                                ++this.animFrame2;
                            } else {
                                // Damage is applied only after the 3 cast frames have finished. If
                                // hit points drop to zero or below, they are clamped to 0 and the
                                // defeat is queued instead of moving animStep forward.
                                army = this.game.moveWeight(this.attackerIndex2, this.game.goalX, this.game.clickY);
                                diceValue = this.game.levels[this.armyLevel] - army;
                                if (diceValue <= 0) {
                                    this.game.levels[this.armyLevel] = 0;
                                    this.setPendingAction(false, 1);
                                } else {
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, this.screenWidth - 51, this.battleY, 24);
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                    this.game.levels[this.armyLevel] -= army;
                                    ++this.animStep;
                                    this.animFrame2 = 0;
                                }
                            }
                            return;
                        }

                        if (this.animFrame2 < 3) {
                            frameStep = (byte)(this.animFrame2 + 2);
                            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
                            g.drawRegion(this.images[2], frameStep * 60, 0, 60, 60, 2, 55 - 8 * (frameStep % 2), this.battleY, 20);
                            ++this.animFrame2;
                            return;
                        }

                        army = this.game.moveWeight(this.armyLevel, this.game.clickX, this.game.kindB);
                        diceValue = this.game.levels[this.attackerIndex2] - army;
                        if (diceValue <= 0) {
                            this.game.levels[this.attackerIndex2] = 0;
                            this.setPendingAction(true, 0);
                        } else {
                            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
                            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.battleY, 20);
                            this.game.levels[this.attackerIndex2] -= army;
                            ++this.animStep;
                            this.animFrame2 = 0;
                        }
                        break;
                    } catch (Exception e) {
                        System.out.println(e.toString());
                        break;
                    }
                case 1:
                    try {
                        if (!attacker) {
                            if (this.animFrame2 < 5) {
                                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                g.drawRegion(this.images[2], 60 * this.animFrame2, 0, 60, 60, 0, this.screenWidth - 51, this.battleY, 24);
                                ++this.animFrame2;
                            } else {
                                army = this.game.rollAttackDamage(this.attackerIndex2, this.armyLevel, this.game.goalX, this.game.clickY);
                                diceValue = this.game.levels[this.armyLevel] - army;
                                if (diceValue <= 0) {
                                    this.game.levels[this.armyLevel] = 0;
                                    this.setPendingAction(false, 1);
                                } else {
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, this.screenWidth - 51, this.battleY, 24);
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                    this.game.levels[this.armyLevel] -= army;
                                    ++this.animStep;
                                    this.animFrame2 = 0;
                                }
                            }
                            return;
                        }

                        if (this.animFrame2 < 5) {
                            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
                            g.drawRegion(this.images[2], 60 * this.animFrame2, 0, 60, 60, 2, 51, this.battleY, 20);
                            ++this.animFrame2;
                            return;
                        }

                        army = this.game.rollAttackDamage(this.armyLevel, this.attackerIndex2, this.game.clickX, this.game.kindB);
                        diceValue = this.game.levels[this.attackerIndex2] - army;
                        if (diceValue <= 0) {
                            this.game.levels[this.attackerIndex2] = 0;
                            this.setPendingAction(true, 0);
                        } else {
                            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
                            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.battleY, 20);
                            this.game.levels[this.attackerIndex2] -= army;
                            ++this.animStep;
                            this.animFrame2 = 0;
                        }
                        break;
                    } catch (Exception e) {
                        System.out.println(e.toString());
                        break;
                    }
                case 2:
                    try {
                        if (!attacker) {
                            // Runs 11 frames. frameStep counts 5..10 and then 0..4, so the sheet
                            // sequence wraps around.
                            if (this.animFrame2 < 11) {
                                if (this.animFrame2 < 6) {
                                    frameStep = (byte)(this.animFrame2 + 5);
                                } else {
                                    frameStep = (byte)(this.animFrame2 - 6);
                                }

                                g.drawRegion(this.images[2], frameStep * 60, 0, 60, 60, 0, this.screenWidth - 51, this.battleY, 24);
                                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                ++this.animFrame2;
                            } else {
                                // The sign of delta decides who is hurt. A negative delta damages
                                // the caster (attackerIndex2), and a zero or positive delta
                                // damages the target. Either side's hit points are clamped at 0.
                                delta = this.game.rollCounterDamage(this.attackerIndex2, this.armyLevel, this.game.goalX, this.game.clickY);
                                if (delta < 0) {
                                    damage = this.game.levels[this.attackerIndex2] + delta;
                                    if (damage <= 0) {
                                        this.game.levels[this.attackerIndex2] = 0;
                                        this.setPendingAction(true, 1);
                                    } else {
                                        g.drawRegion(this.images[2], 300, 0, 60, 60, 0, this.screenWidth - 51, this.battleY, 24);
                                        g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                        this.game.levels[this.attackerIndex2] += delta;
                                        ++this.animStep;
                                        this.animFrame2 = 0;
                                    }
                                } else {
                                    weight = this.game.levels[this.armyLevel] - delta;
                                    if (weight <= 0) {
                                        this.game.levels[this.armyLevel] = 0;
                                        this.setPendingAction(false, 1);
                                    } else {
                                        g.drawRegion(this.images[2], 300, 0, 60, 60, 0, this.screenWidth - 51, this.battleY, 24);
                                        g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                        this.game.levels[this.armyLevel] -= delta;
                                        ++this.animStep;
                                        this.animFrame2 = 0;
                                    }
                                }
                            }
                            return;
                        }

                        if (this.animFrame2 < 11) {
                            if (this.animFrame2 < 6) {
                                frameStep = (byte)(this.animFrame2 + 5);
                            } else {
                                frameStep = (byte)(this.animFrame2 - 6);
                            }

                            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
                            g.drawRegion(this.images[2], frameStep * 60, 0, 60, 60, 2, 51, this.battleY, 20);
                            ++this.animFrame2;
                        } else {
                            delta = this.game.rollCounterDamage(this.armyLevel, this.attackerIndex2, this.game.clickX, this.game.kindB);
                            // On the attacker path the sign test is reversed: a positive delta
                            // hurts attackerIndex2, and zero or less is added to armyLevel's hit
                            // points.
                            if (delta > 0) {
                                damage = this.game.levels[this.attackerIndex2] - delta;
                                if (damage <= 0) {
                                    this.game.levels[this.attackerIndex2] = 0;
                                    this.setPendingAction(true, 0);
                                } else {
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.battleY, 20);
                                    this.game.levels[this.attackerIndex2] -= delta;
                                    ++this.animStep;
                                    this.animFrame2 = 0;
                                }
                            } else {
                                weight = this.game.levels[this.armyLevel] + delta;
                                if (weight <= 0) {
                                    this.game.levels[this.armyLevel] = 0;
                                    this.setPendingAction(false, 0);
                                } else {
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.battleY, 20);
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.battleY, 20);
                                    this.game.levels[this.armyLevel] += delta;
                                    ++this.animStep;
                                    this.animFrame2 = 0;
                                }
                            }
                        }
                        break;
                    } catch (Exception e) {
                        // Exceptions in this case are dropped without printing, unlike the other
                        // two cases.
                        break;
                    }
            }

        } else {
            if (opcode == 3) {
                if (attacker) {
                    this.drawDefendAnimation(g, attacker);
                } else {
                    this.drawAttackAnimation(g, attacker);
                }
            }

        }
    }

    /**
     * Hit-point bars are 100 px wide, one pixel per point. The left bar grows to the right from
     * x=18, and the right bar grows to the left from x=223. Values above 100 are drawn as a full
     * bar, and the numbers show the real value.
     */
    private void drawStatusBars(Graphics g) {
        g.drawImage(this.images[0], 0, 0, 20);
        g.setColor(16777215);
        g.drawString(this.game.labels3[this.attackerIndex2], this.screenWidth >> 2, 2, 17);
        g.drawString(this.game.labels3[this.armyLevel], this.screenWidth * 3 >> 2, 2, 17);
        g.setColor(0);
        // The status line reads message, so battleText has to be copied into it before
        // drawStatusLine is called.
        this.message = this.battleText;
        this.drawStatusLine(g);
        g.setColor(16275794);
        g.drawString(String.valueOf(this.game.levels[this.attackerIndex2]), 0, 28, 0);
        g.drawString(String.valueOf(this.game.levels[this.armyLevel]), this.screenWidth, 28, 24);

        int i;
        for(i = 0; i < 100; ++i) {
            if(i < this.game.levels[this.attackerIndex2]) {
                g.setColor(16275794); // Fill Color
            } else {
                g.setColor(16777215); // White
            }
            g.drawLine(i + 18, 28, i + 18, 43);
        }

        for(i = 0; i < 100; ++i) {
            if(i < this.game.levels[this.armyLevel]) {
                g.setColor(16275794); // Fill Color
            } else {
                g.setColor(16777215); // White
            }
            g.drawLine(223 - i, 28, 223 - i, 43);
        }
        g.setColor(0); // Black
        g.drawRect(18, 28, 100, 15);
        g.drawRect(123, 28, 100, 15);
    }

    /**
     * The totals include attackSums and bonusDefense entries 1..3 and skip index 0.
     */
    private void drawInfoPanel(Graphics g) {
        short attackBonus = 0;
        short defenceBonus = 0;
        byte count = 0;

        int _y;
        for(_y = 1; _y < 4; ++_y) {
            attackBonus += this.game.attackSums[_y];
            defenceBonus += this.game.bonusDefense[_y];
        }

        // Anchor 33 is HCENTER|BOTTOM, so the 240x154 region of images[1] sits at the bottom
        // center of the screen.
        g.drawRegion(this.images[1], 0, 93, 240, 154, 0, this.screenWidth >> 1, this.screenHeight, 33);
        g.setColor(16275794); // Fill Color
        g.drawString(String.valueOf(defenceBonus), 203, 296, 20);
        g.setColor(16777215); // White
        g.drawImage(this.images[5], 6, 167, 20);
        g.drawString(this.game.labels3[this.attackerIndex2], 36, 240, 17);
        g.drawString(String.valueOf(this.game.levels[this.attackerIndex2]), 55, 272, 20);
        g.drawString(String.valueOf(this.game.morale[this.attackerIndex2]), 135, 272, 20);
        g.drawString(String.valueOf(this.game.defense[this.attackerIndex2]), 208, 272, 20);
        g.drawString(String.valueOf(this.game.actionsTaken), 55, 296, 20);
        g.drawString(String.valueOf(attackBonus), 128, 296, 20);

        for(count = 0; count < 4; ++count) {
            _y = 174 + count * 19;
            g.drawString(GameStrings.formationNames[this.game.bonusTypes[count]], 179, _y, 20);
        }
        // The cursor row follows bonusLevel, one 19 px step per formation entry, with the same
        // spacing as the list above it.
        g.drawImage(this.cursorImage, 170, 178 + this.game.bonusLevel * 19, 0);
        if (this.hintShown) {
            // The hint frame art is loaded the first time the hint is shown and kept after that.
            if(this.frameImage == null) {
                this.frameImage = this.loadLibImage(11);
            }

            g.setColor(10656072); // Fill Color
            g.fillRect(38, 57, 164, 160);
            g.setColor(10053120); // Border Color
            g.drawRect(38, 57, 164, 160);
            g.drawLine(38, 170, 202, 170);
            g.drawImage(this.frameImage, this.screenWidth >> 1, 50, 17);
            g.setColor(16776960); // Yellow
            g.drawString(GameStrings.spellNames[this.fieldTick], this.screenWidth >> 1, 175, 17);
            g.setColor(16777215); // White
            this.drawWrappedText(g, GameStrings.planDescriptions[this.fieldTick], 20, 70, 180, 100);
            // dateText is built, drawn and then set back to null, so it is not kept between
            // frames.
            this.dateText = "\u5269\u4f59\u8ba1\u7b56\u70b9:" + String.valueOf(this.game.actionsTaken);
            g.drawString(this.dateText, this.screenWidth >> 1, 120, 17);
            this.dateText = null;
            // fieldTick must stay within 0..5. The neighbouring plan names and arrows appear only
            // where an entry exists, so the right arrow shows up to 4 and the left arrow from 1.
            if(this.fieldTick < 5) {
                g.drawString(GameStrings.spellNames[this.fieldTick + 1], 190, 190, 24);
                g.drawImage(this.cursorImage, 195, 180, 20);
            }
            if(this.fieldTick > 0) {
                g.drawString(GameStrings.spellNames[this.fieldTick - 1], 50, 190, 20);
                g.drawRegion(this.cursorImage, 0, 0, 6, 8, 2, 45, 180, 24);
            }
        }
    }

}
