import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {
    public boolean isActive = false;
    private Random random;
    private byte phase;
    private Image[] images;
    private Image cursorImage;
    private Image buttonImage;
    private Image titleImage;
    private Image headerImage;
    private Image backgroundImage;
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
    private byte hintIndex;
    private byte actionC;
    private byte actionE;
    private String message;
    private byte groupIndex;
    private int columnWidth;
    private boolean closeRequested;
    private byte attackIndex;
    private byte[] digits;
    private boolean confirmed;
    private byte dialogIndex;
    private boolean busy2;
    private int cameraX;
    boolean busy3;
    public byte mode;
    public short armyLevel;
    public boolean finished2;
    public byte speed;
    public byte difficulty;
    boolean busy4;
    public boolean arrowShown;
    public boolean enabled;
    public boolean active2;
    private byte battleSubStep;
    private boolean attackGain;
    private byte battleAnim;
    private byte animFrame3;
    private byte animSlot;
    private boolean counterAttack;
    public boolean busy5;
    private boolean locked;
    public boolean exitRequested;
    private Image bannerImage;
    byte count;
    boolean armed;
    boolean flagS;

    private void drawCityPanel(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(headerImage, screenWidth >> 1, 35, 17);
        // closeRequested takes priority over dialogIndex. It draws the same city summary as the
        // default branch but without the owner and target names or the bottom buttons.
        if (closeRequested) {
            graphics.drawImage(images[3], screenWidth >> 1, 45, 17);
            graphics.drawImage(images[1], 138, 82, 20);
            graphics.setColor(0);
            graphics.drawRect(138, 82, images[1].getWidth(), images[1].getHeight());
            drawCenteredText(graphics, GameStrings.commandMenus[3][3]);
            graphics.setColor(16777215);
            graphics.drawString(game.labels2[game.currentFaction], 100, 47, 17);
            graphics.drawString(String.valueOf(game.kinds[game.currentFaction]), 99, 135, 17);
            // The first value is shown in thousands and the third in hundreds, using integer
            // division, so 2599 shows as 2 and 250 as 2.
            int thousands = game.unitExp[game.currentFaction] / 1000;
            int hundreds = game.totalPower[game.currentFaction] / 100;
            graphics.drawString(String.valueOf(thousands), 80, 165, 17);
            graphics.drawString(String.valueOf(game.sizes[game.currentFaction]), 128, 165, 17);
            graphics.drawString(String.valueOf(hundreds), 180, 165, 17);
            graphics.drawString(String.valueOf(game.attack[game.currentFaction]), 80, 192, 17);
            graphics.drawString(String.valueOf(game.bonus[game.currentFaction]), 128, 192, 17);
            graphics.drawString(String.valueOf(game.levels2[game.currentFaction]), 180, 192, 17);
            graphics.drawString(String.valueOf(game.attackPower2[game.currentFaction]), 100, 220, 17);
            graphics.drawString(String.valueOf(game.alphaTable[game.currentFaction]), 170, 220, 17);
        } else if (dialogIndex == 1) {
            drawCenteredText(graphics, GameStrings.commandMenus[3][3]);
            // Every page of this panel puts its hint text in message, which drawStatusLine shows
            // after the branch has run.
            String text = "该城武将信息,上下键翻页";
            BattleCanvas canvas = this;
            message = text;
            graphics.drawImage(images[2], 57, 48, 20);
            graphics.setColor(0);
            graphics.drawRect(57, 48, images[2].getWidth(), images[2].getHeight());
            // menuIndex is used here as a position into the current faction's slot list. It must
            // stay below that list's length or the lookup throws.
            short unit = game.slots[game.currentFaction][menuIndex];
            graphics.setColor(16711680);
            graphics.drawString(String.valueOf(game.positions[unit]), 110, 100, 24);
            graphics.setColor(16777215);
            graphics.drawString(game.labels3[unit], 120, 50, 20);
            graphics.setColor(0);
            graphics.drawString(formatStats(unit), 120, 70, 20);
            graphics.drawString(new StringBuffer("LV. ").append(game.armyLevel[unit]).toString(), 130, 85, 20);
            graphics.drawString(new StringBuffer("EXP：").append(game.cardBonuses[unit]).toString(), 120, 100, 20);
            // The ten stat icons come from one strip of 20-px cells laid out in two columns 75 px
            // apart, with rows 25 px apart. For example, icon 3 lands at (135, 150).
            for (byte index = 0; index < 10; index++) {
                graphics.drawRegion(images[0], index * 20, 0, 20, 20, 0, 60 + index % 2 * 75, index / 2 * 25 + 125, 0);
            }
            graphics.setColor(16275794);
            graphics.drawString(String.valueOf(game.defense[unit]), 85, 125, 20);
            graphics.drawString(String.valueOf(game.cardSlots[unit]), 160, 125, 20);
            graphics.drawString(String.valueOf(game.morale[unit]), 85, 150, 20);
            graphics.drawString(String.valueOf(game.attackBonus[unit]), 160, 150, 20);
            graphics.drawString(String.valueOf(game.levels[unit]), 85, 175, 20);
            graphics.drawString(String.valueOf(game.agilities[unit]), 160, 175, 20);
            graphics.drawString(String.valueOf(game.powers[unit]), 85, 200, 20);
            graphics.drawString(String.valueOf(game.cardOwners[unit]), 160, 200, 20);
            graphics.drawString(game.labels[game.cardFlags[unit]], 85, 228, 20);
            graphics.drawString(game.labels[game.ages[unit]], 160, 228, 20);
            // Page 1 uses the button cell at x 116, while page 2 and the summary use the cell at x
            // 58. This is the only difference in the shared bottom bar.
            graphics.drawRegion(buttonImage, 116, 0, 29, 17, 0, 72, 267, 0);
            graphics.drawRegion(buttonImage, 29, 0, 29, 17, 0, 135, 267, 0);
            // The hint cursor steps 63 px per option, matching the two buttons drawn at x 72 and
            // 135.
            graphics.drawImage(cursorImage, 60 + hintIndex * 63, 271, 0);
            drawBar(graphics, 82, 140, 50, 3, game.cardTags[unit]);
            drawBar(graphics, 157, 140, 50, 3, game.cardKeys[unit]);
            drawBar(graphics, 82, 165, 50, 3, game.bottomBuffer[unit]);
            drawBar(graphics, 157, 165, 50, 3, game.cardLinks[unit]);
            drawBar(graphics, 157, 190, 50, 3, game.cardRefs[unit]);
        } else if (dialogIndex == 2) {
            drawCenteredText(graphics, GameStrings.commandMenus[3][3]);
            String text = "该城武将信息,上下键翻页";
            BattleCanvas canvas = this;
            message = text;
            graphics.drawImage(images[2], 57, 48, 20);
            graphics.setColor(0);
            graphics.drawRect(57, 48, images[2].getWidth(), images[2].getHeight());
            short unit = game.slots[game.currentFaction][menuIndex];
            graphics.setColor(16777215);
            graphics.drawString(game.labels3[unit], 120, 50, 20);
            graphics.setColor(0);
            graphics.drawString(formatStats(unit), 120, 70, 20);
            graphics.drawString(new StringBuffer("LV. ").append(game.armyLevel[unit]).toString(), 130, 85, 20);
            graphics.drawString(new StringBuffer("EXP：").append(game.cardBonuses[unit]).toString(), 120, 100, 20);
            for (int index = 0; index < 10; index++) {
                // Each of the four skill groups draws ten 30x16 cells as two rows of five. Learned
                // skills use source rows from y 128 downward, and unlearned ones use the matching
                // rows 128 px higher.
                if (game.hasSkillP(unit, index)) {
                    if (index < 5) {
                        graphics.drawRegion(bannerImage, index * 30, 128, 30, 16, 0, 45 + index * 30, 120, 0);
                    } else {
                        graphics.drawRegion(bannerImage, (index - 5) * 30, 144, 30, 16, 0, 45 + (index - 5) * 30, 136, 0);
                    }
                } else if (index < 5) {
                    graphics.drawRegion(bannerImage, index * 30, 0, 30, 16, 0, 45 + index * 30, 120, 0);
                } else {
                    graphics.drawRegion(bannerImage, (index - 5) * 30, 16, 30, 16, 0, 45 + (index - 5) * 30, 136, 0);
                }
            }
            for (int index = 0; index < 10; index++) {
                if (game.hasSkillQ(unit, index)) {
                    if (index < 5) {
                        graphics.drawRegion(bannerImage, index * 30, 160, 30, 16, 0, 45 + index * 30, 152, 0);
                    } else {
                        graphics.drawRegion(bannerImage, (index - 5) * 30, 176, 30, 16, 0, 45 + (index - 5) * 30, 168, 0);
                    }
                } else if (index < 5) {
                    graphics.drawRegion(bannerImage, index * 30, 32, 30, 16, 0, 45 + index * 30, 152, 0);
                } else {
                    graphics.drawRegion(bannerImage, (index - 5) * 30, 48, 30, 16, 0, 45 + (index - 5) * 30, 168, 0);
                }
            }
            for (int index = 0; index < 10; index++) {
                if (game.hasSkillR(unit, index)) {
                    if (index < 5) {
                        graphics.drawRegion(bannerImage, index * 30, 192, 30, 16, 0, 45 + index * 30, 184, 0);
                    } else {
                        graphics.drawRegion(bannerImage, (index - 5) * 30, 208, 30, 16, 0, 45 + (index - 5) * 30, 200, 0);
                    }
                } else if (index < 5) {
                    graphics.drawRegion(bannerImage, index * 30, 64, 30, 16, 0, 45 + index * 30, 184, 0);
                } else {
                    graphics.drawRegion(bannerImage, (index - 5) * 30, 80, 30, 16, 0, 45 + (index - 5) * 30, 200, 0);
                }
            }
            for (int index = 0; index < 10; index++) {
                if (game.hasSkillS(unit, index)) {
                    if (index < 5) {
                        graphics.drawRegion(bannerImage, index * 30, 224, 30, 16, 0, 45 + index * 30, 216, 0);
                    } else {
                        graphics.drawRegion(bannerImage, (index - 5) * 30, 240, 30, 16, 0, 45 + (index - 5) * 30, 232, 0);
                    }
                } else if (index < 5) {
                    graphics.drawRegion(bannerImage, index * 30, 96, 30, 16, 0, 45 + index * 30, 216, 0);
                } else {
                    graphics.drawRegion(bannerImage, (index - 5) * 30, 112, 30, 16, 0, 45 + (index - 5) * 30, 232, 0);
                }
            }
            graphics.drawRegion(buttonImage, 58, 0, 29, 17, 0, 72, 267, 0);
            graphics.drawRegion(buttonImage, 29, 0, 29, 17, 0, 135, 267, 0);
            graphics.drawImage(cursorImage, 60 + hintIndex * 63, 271, 0);
        } else {
            graphics.drawImage(images[3], screenWidth >> 1, 45, 17);
            graphics.drawImage(images[1], 138, 82, 20);
            graphics.setColor(0);
            graphics.drawRect(138, 82, images[1].getWidth(), images[1].getHeight());
            drawCenteredText(graphics, GameStrings.commandMenus[3][3]);
            graphics.setColor(16777215);
            graphics.drawString(game.labels2[game.currentFaction], 100, 47, 17);
            graphics.drawString(game.labels3[game.owners[game.currentFaction]], 100, 82, 17);
            graphics.drawString(game.labels3[game.targets[game.currentFaction]], 100, 109, 17);
            graphics.drawString(String.valueOf(game.kinds[game.currentFaction]), 100, 135, 17);
            int thousands = game.unitExp[game.currentFaction] / 1000;
            int hundreds = game.totalPower[game.currentFaction] / 100;
            graphics.drawString(String.valueOf(thousands), 80, 165, 17);
            graphics.drawString(String.valueOf(game.sizes[game.currentFaction]), 128, 165, 17);
            graphics.drawString(String.valueOf(hundreds), 180, 165, 17);
            graphics.drawString(String.valueOf(game.attack[game.currentFaction]), 80, 192, 17);
            graphics.drawString(String.valueOf(game.bonus[game.currentFaction]), 128, 192, 17);
            graphics.drawString(String.valueOf(game.levels2[game.currentFaction]), 180, 192, 17);
            graphics.drawString(String.valueOf(game.attackPower2[game.currentFaction]), 100, 220, 17);
            graphics.drawString(String.valueOf(game.alphaTable[game.currentFaction]), 170, 220, 17);
            graphics.drawRegion(buttonImage, 58, 0, 29, 17, 0, 72, 267, 0);
            graphics.drawRegion(buttonImage, 29, 0, 29, 17, 0, 135, 267, 0);
            graphics.drawImage(cursorImage, 60 + hintIndex * 63, 271, 0);
        }
        drawStatusLine(graphics);
    }

    private void drawShop(Graphics graphics) {
        // When busy2 is true only the two-icon picker is drawn. The amount entry, confirm buttons
        // and the zero-amount banner appear only in the other branch.
        if (!busy2) {
            // The shop turns the four entered digits into one amount, then converts it in the
            // chosen direction. For menuIndex 0 the amount is multiplied by 4/3 with a shift
            // first, so 300 gives (300 << 2) / 3 = 400. Otherwise it is multiplied by 3/4, so 400
            // gives 400 * 3 / 4 = 300. Both use integer division, so remainders are dropped, e.g.
            // 10 * 3 / 4 = 7.
            short cost = digitsToShort(digits);
            if (menuIndex == 0) {
                // The shift happens before the divide to keep precision. cost is a short, so cost
                // << 2 stays well inside int range.
                cameraX = (cost << 2) / 3;
            } else {
                cameraX = cost * 3 / 4;
            }
            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
            String text = "100米 可易 75金";
            BattleCanvas canvas = this;
            message = text;
            // The item icon is cut from a strip of 32-px cells, so menuIndex picks cell 0 or 1.
            graphics.drawRegion(images[2], 32 * menuIndex, 0, 32, 39, 0, screenWidth >> 1, 90, 17);
            // The two currency tags swap sides with menuIndex: for 0 they sit at x 130 and 40, for
            // 1 at 40 and 130.
            graphics.drawRegion(images[3], 0, 30, 27, 15, 0, 130 - 90 * menuIndex, 145, 20);
            graphics.drawRegion(images[3], 0, 0, 27, 15, 0, 40 + 90 * menuIndex, 145, 20);
            graphics.setColor(16777215);
            graphics.drawString("= ", 112, 144, 20);
            graphics.drawString(String.valueOf(cameraX), 158, 143, 20);
            for (byte index = 0; index < 4; index++) {
                if (attackIndex == index) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(16777215);
                }
                // digits[0] is the ones place and sits rightmost at x = 102. Each higher place
                // moves columnWidth to the left, and the selected place (attackIndex) is drawn in
                // the highlight colour.
                graphics.drawString(String.valueOf(digits[index]), 102 - columnWidth * index, 143, 24);
            }
            // The digit cursor follows the same right-to-left step as the digits, so it stays 7 px
            // left of the selected column.
            graphics.drawImage(images[1], 95 - columnWidth * attackIndex, 141, 20);
            if (confirmed) {
                drawTitleBanner(graphics, "购买数量不能为0!");
            }
            if (confirming) {
                drawConfirmButtons(graphics, hintIndex);
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
            graphics.drawRegion(images[2], 0, 0, 32, 39, 0, 60, 110, 20);
            graphics.drawRegion(images[2], 32, 0, 32, 39, 0, 140, 110, 20);
            graphics.drawImage(cursorImage, 51 + 80 * menuIndex, 126, 0);
            if (menuIndex == 0) {
                String text = "购买粮食";
                BattleCanvas canvas = this;
                message = text;
            } else {
                String text = "购买黄金";
                BattleCanvas canvas = this;
                message = text;
            }
        }
        drawCenteredText(graphics, GameStrings.commandMenus[4][0]);
        drawStatusLine(graphics);
    }

    private void drawStatsDetail(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.setColor(10656072);
        graphics.fillRect(36, 77, 168, 120);
        graphics.setColor(0);
        graphics.drawRect(36, 77, 168, 120);
        graphics.drawImage(images[0], screenWidth >> 1, 60, 17);
        drawCenteredText(graphics, GameStrings.commandMenus[4][1]);
        drawStatusLine(graphics);
        // Transform 5 rotates/mirrors the 6x8 cursor so it points at the selected category tab.
        // The tabs are 45 px apart starting at x 50.
        graphics.drawRegion(cursorImage, 0, 0, 6, 8, 5, 50 + actionC * 45, 60, 20);
        graphics.drawImage(cursorImage, 50, 105 + 20 * menuIndex, 0);
        // Shows four entries of the category chosen by actionC. Only the row under menuIndex is
        // highlighted and has its detail lines drawn at the bottom.
        for (byte index = 0; index < 4; index++) {
            byte stat = getStat(actionC, index);
            if (index == menuIndex) {
                graphics.setColor(16275794);
                // Stat ids up to 23 get the attack label and higher ids get the defense label.
                // This split is the only thing that decides which of the two is shown.
                if (stat <= 23) {
                    graphics.drawString(String.valueOf(new StringBuffer("攻击力：").append(game.bonusTable[stat])
                            .toString()), 60, 220, 0);
                } else {
                    graphics.drawString(String.valueOf(new StringBuffer("防御力：").append(game.bonusTable[stat])
                            .toString()), 60, 220, 0);
                }
                graphics.drawString(String.valueOf(new StringBuffer("重量：").append(game.flags[stat]).toString()),
                        60, 240, 0);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(new StringBuffer(String.valueOf(game.labels[stat])).append("  需金: ").append(game.cityIds[stat])
                    .toString(), 60, 100 + index * 20, 0);
        }
        if (confirming) {
            drawConfirmButtons(graphics, hintIndex);
        }
    }

    /**
     * Looks up one entry of the armor tables for the current stock type. Which index picks the
     * type depends on busy5: foodStock[current2] when it is false, cityStock[current] when it is
     * true. A category outside 0..3 falls to the default and returns 0, so index 0 of the label
     * and price tables is shown instead of an error.
     */
    private byte getStat(byte category, byte index) {
        byte value = 0;
        byte type;
        if (!busy5) {
            type = game.foodStock[game.current2];
        } else {
            type = game.cityStock[game.current];
        }
        switch (category) {
            case 0:
                value = game.armorSets[type][index];
                break;
            case 1:
                value = game.armorStats[type][index];
                break;
            case 2:
                value = game.armorBonuses[type][index];
                break;
            case 3:
                value = game.armorCosts[type][index];
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Returns false only to the caller that flips locked from false to true, so a false result
     * means this caller now holds the lock; every later call returns true until locked is cleared
     * elsewhere. Being synchronized makes the test and the set one atomic step between threads.
     */
    private synchronized boolean tryAcquire() {
        if (!locked) {
            locked = true;
            return false;
        }
        return true;
    }
}
