import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏屏幕
 */
public final class BattleCanvas extends GameCanvas implements CommandListener {

    public boolean isActive = false;
    private byte phase;
    /**
     * 显示图片组
     */
    private Image[] images;
    /**
     * 光标显示图片
     */
    private Image cursorImage;
    private Image buttonImage;
    private Image titleImage;
    private Image headerImage;

    /**
     * 显示图片-背景
     */
    private Image backgroundImage;
    private Image bgImage;
    private Image frameImage;
    private byte keyAction;
    private BattleThread game;

    private int screenWidth;
    private int screenHeight;
    /**
     * 当前事件的选择
     */
    private byte menuIndex;
    /**
     * 是否正在显示确认按钮
     */
    private boolean confirming;
    private byte hintIndex;
    /**
     * 提示消息
     */
    private String message;
    private int lineHeight;
    private int columnWidth;
    /**
     * 是否显示放弃城市的确认框
     */
    private boolean closeRequested;
    private short[] enemyHp;
    private byte listCount;
    private boolean attacking;
    private byte pageCount;
    private byte pageIndex;
    private boolean editing;
    private boolean cursorVisible;
    private byte attackIndex;
    private byte[] digits;
    private short amount;
    private byte dataType;
    private byte[][] cellValues;
    private boolean confirmed;
    private short[] attackPower;
    boolean busy3;
    private byte pendingAction2;
    private boolean actionDone;
    public byte mode;
    public byte speed;
    boolean flagS;
    /**
     * 绘画兵力配置页面
     */
    private void paintRecruit(Graphics g) {
        int j;
        // Row pitch is the font line height plus 2 pixels. Every row y-offset and the cursor
        // position below are multiples of this.
        j = lineHeight + 2;

        if (!editing) {
            g.drawImage(backgroundImage, 0, 0, 20);
            g.drawImage(titleImage, screenWidth >> 1, 60, 17);
            g.drawImage(images[0], screenWidth >> 1, 83, 17);
            drawStatusLine(g);
            drawCenteredText(g, GameText.menuTitles[0][2]);
            g.setColor(0x00ffffff);
            g.drawString(String.valueOf(game.attackPower2[game.current2]), 115, 84, 20);
            g.drawString(String.valueOf(game.sumOfSlots(game.slots[game.current2], game.sizes[game.current2])), 115, 108, 20);
            g.drawString(String.valueOf(game.counters[game.current2]), 115, 133, 20);
            // The four digits are drawn right to left, so digit b sits columnWidth*b pixels left
            // of the rightmost column. Digit 0 is the rightmost. The marker follows attackIndex in
            // the same way.
            g.drawImage(images[1], 153 - columnWidth * attackIndex, 151, 20);
            g.setColor(0x00ffff00);
            for (byte b = 0; b < 4; b++) {
                g.drawString(String.valueOf(digits[b]), 160 - columnWidth * b, 153, 24);
            }
            if (confirming) {
                drawConfirmButtons(g, hintIndex);
            }
        } else {
            g.setColor(0);
            g.drawImage(backgroundImage, 0, 0, 20);
            g.drawImage(images[2], 180, screenHeight - 4, 36);
            g.drawString(String.valueOf(amount), screenWidth - 15, screenHeight - 2, 40);
            g.drawString("请分配后备兵", 90, screenHeight - 5, 33);
            drawCenteredText(g, GameText.menuTitles[0][2]);
            // dataType is the selected row within the current page, not an absolute slot index.
            g.drawImage(cursorImage, 35, 36 + j * dataType, 0);
            if (pageCount == 1) {
                byte i;
                for (i = 0; i < game.sizes[game.current2]; i++) {
                    if (i == dataType) {
                        if (cursorVisible) {
                            g.drawImage(images[1], 196 - columnWidth * attackIndex, 28 + j * i, 20);
                        }
                        g.setColor(0x00f85952);
                    } else {
                        g.setColor(0);
                    }
                    g.drawString(game.labels3[game.slots[game.current2][i]], 45, 30 + j * i, 20);
                    g.drawString(formatStats(game.slots[game.current2][i]), 90, 30 + j * i, 20);
                    for (byte b = 0; b < 4; b++) {
                        g.drawString(String.valueOf(cellValues[i][b]), 196 - columnWidth * b, 30 + j * i, 20);
                    }
                }
                g.setColor(0);
                g.drawString("决定", 45, 30 + j * game.sizes[game.current2], 20);
            } else {
                byte i;
                if (pageIndex < pageCount - 1) {
                    for (i = (byte) (pageIndex * 10); i < (pageIndex + 1) * 10; i++) {
                        int k = i % 10;
                        // The absolute index i is compared with the page-relative selection, so
                        // dataType + pageIndex*10 is the selected slot.
                        if (i == dataType + pageIndex * 10) {
                            if (cursorVisible) {
                                g.drawImage(images[1], 165 - columnWidth * attackIndex, 24 + j * k, 20);
                            }
                            g.setColor(0x00f85952);
                        } else {
                            g.setColor(0);
                        }
                        g.drawString(game.labels3[game.slots[game.current2][i]], 30, 30 + j * k, 20);
                        g.drawString(formatStats(game.slots[game.current2][i]), 60, 30 + j * k, 20);
                        for (byte b = 0; b < 4; b++) {
                            g.drawString(String.valueOf(cellValues[i][b]), 166 - columnWidth * b, 30 + j * k, 20);
                        }
                    }
                } else if (pageIndex == pageCount - 1) {
                    for (i = (byte) (pageIndex * 10); i < game.sizes[game.current2]; i++) {
                        int k = i % 10;
                        if (i == dataType + pageIndex * 10) {
                            if (cursorVisible) {
                                g.drawImage(images[1], 165 - columnWidth * attackIndex, 24 + j * k, 20);
                            }
                            g.setColor(0x00f85952);
                        } else {
                            g.setColor(0);
                        }
                        g.drawString(game.labels3[game.slots[game.current2][i]], 30, 30 + j * k, 20);
                        g.drawString(formatStats(game.slots[game.current2][i]), 60, 30 + j * k, 20);
                        for (byte b = 0; b < 4; b++) {
                            g.drawString(String.valueOf(cellValues[i][b]), 166 - columnWidth * b, 30 + j * k, 20);
                        }
                    }
                    g.setColor(0);
                    // The "决定" row goes in the first free row of the last page. For example, with
                    // 23 slots, rows 20 to 22 are shown and "决定" is drawn at row 3.
                    g.drawString("决定", 30, 30 + j * (game.sizes[game.current2] % 10), 20);
                }
                g.setColor(0x00ffffff);
                g.drawString(new StringBuffer(String.valueOf(pageIndex + 1)).append("/").append(pageCount).toString(), screenWidth >> 1, screenHeight - 32, 17);
                g.drawImage(cursorImage, 140, screenHeight - 30, 20);
                // Transform 2 mirrors the 6x8 cursor sprite, so the same image serves as the left
                // arrow, opposite the right arrow drawn just above.
                g.drawRegion(cursorImage, 0, 0, 6, 8, 2, 100, screenHeight - 30, 24);
            }
        }
        if (confirming) {
            drawConfirmButtons(g, hintIndex);
        }
    }

    /**
     * Lists the entries whose indices are held in enemyHp[0..listCount-1]. Each index picks the
     * same position in every game stat array. Entries flagged in game.visited are drawn red.
     */
    private void paintUnitList(Graphics g) {
        g.setColor(0x00ffffff);
        g.drawImage(images[0], 0, 0, 20);
        int i;
        int j = lineHeight + 2;
        if (pageCount == 1) {
            for (i = 0; i < listCount; i++) {
                if (game.visited[enemyHp[i]]) {
                    g.setColor(0x00f85952);
                } else {
                    g.setColor(0x00ffffff);
                }
                g.drawString(game.labels3[enemyHp[i]], 8, 22 + j * i, 20);
                g.drawString(String.valueOf(game.defense[enemyHp[i]]), 64, 22 + j * i, 17);
                g.drawString(String.valueOf(game.levels[enemyHp[i]]), 91, 22 + j * i, 17);
                g.drawString(String.valueOf(game.morale[enemyHp[i]]), 118, 22 + j * i, 17);
                g.drawString(String.valueOf(game.attackBonus[enemyHp[i]]), 147, 22 + j * i, 17);
                g.drawString(String.valueOf(game.agilities[enemyHp[i]]), 176, 22 + j * i, 17);
                g.drawString(String.valueOf(game.cardSlots[enemyHp[i]]), 205, 22 + j * i, 17);
                // Owner values above 99 are shown as "--" instead of a number.
                if (game.cardOwners[enemyHp[i]] > 99) {
                    g.drawString("--", 229, 22 + j * i, 17);
                } else {
                    g.drawString(String.valueOf(game.cardOwners[enemyHp[i]]), 229, 22 + j * i, 17);
                }
            }
            g.setColor(0x00ffffff);
            g.drawString("决定", 8, j * (i + 1), 20);
        } else {
            // i first carries the page index for the page test, then is reused as the absolute row
            // index in the loops.
            i = pageIndex;
            if (i < pageCount - 1) {
                for (i = (byte) (pageIndex * 10); i < (pageIndex + 1) * 10; i++) {
                    if (game.visited[enemyHp[i]]) {
                        g.setColor(0x00f85952);
                    } else {
                        g.setColor(0x00ffffff);
                    }
                    int k = i % 10;
                    g.drawString(game.labels3[enemyHp[i]], 8, 22 + j * k, 20);
                    g.drawString(String.valueOf(game.defense[enemyHp[i]]), 64, 22 + j * k, 17);
                    g.drawString(String.valueOf(game.levels[enemyHp[i]]), 89, 22 + j * k, 17);
                    g.drawString(String.valueOf(game.morale[enemyHp[i]]), 118, 22 + j * k, 17);
                    g.drawString(String.valueOf(game.attackBonus[enemyHp[i]]), 147, 22 + j * k, 17);
                    g.drawString(String.valueOf(game.agilities[enemyHp[i]]), 176, 22 + j * k, 17);
                    g.drawString(String.valueOf(game.cardSlots[enemyHp[i]]), 205, 22 + j * k, 17);
                    if (game.cardOwners[enemyHp[i]] > 99) {
                        g.drawString("--", 229, 22 + j * k, 17);
                    } else {
                        g.drawString(String.valueOf(game.cardOwners[enemyHp[i]]), 229, 22 + j * k, 17);
                    }
                }
            } else if (i == pageCount - 1) {
                for (i = (byte) (pageIndex * 10); i < listCount; i++) {
                    if (game.visited[enemyHp[i]]) {
                        g.setColor(0x00f85952);
                    } else {
                        g.setColor(0x00ffffff);
                    }
                    int k = i % 10;
                    g.drawString(game.labels3[enemyHp[i]], 8, 22 + j * k, 20);
                    g.drawString(String.valueOf(game.defense[enemyHp[i]]), 64, 22 + j * k, 17);
                    g.drawString(String.valueOf(game.levels[enemyHp[i]]), 89, 22 + j * k, 17);
                    g.drawString(String.valueOf(game.morale[enemyHp[i]]), 118, 22 + j * k, 17);
                    g.drawString(String.valueOf(game.attackBonus[enemyHp[i]]), 147, 22 + j * k, 17);
                    g.drawString(String.valueOf(game.agilities[enemyHp[i]]), 176, 22 + j * k, 17);
                    g.drawString(String.valueOf(game.cardSlots[enemyHp[i]]), 205, 22 + j * k, 17);
                    if (game.cardOwners[enemyHp[i]] > 99) {
                        g.drawString("--", 229, 22 + j * k, 17);
                    } else {
                        g.drawString(String.valueOf(game.cardOwners[enemyHp[i]]), 229, 22 + j * k, 17);
                    }
                }
                g.setColor(0x00ffffff);
                // Places "决定" after the last entry of the final page, at row listCount % 10.
                g.drawString("决定", 8, 22 + j * (listCount % 10), 20);
            }
            g.setColor(0x00ffffff);
            g.drawString(new StringBuffer(String.valueOf(pageIndex + 1)).append("/").append(pageCount).toString(), screenWidth >> 1, 176, 17);
            g.drawImage(cursorImage, 104, 177, 20);
            g.drawRegion(cursorImage, 0, 0, 6, 8, 2, 76, 177, 24);
        }
        // The cursor is drawn after the list so it sits on top of the row text. Its row is
        // menuIndex.
        g.drawImage(cursorImage, 2, 27 + j * menuIndex, 0);
        // message is reassigned on every paint, so the prompt always reflects the current
        // attacking flag and game.mode. The branches are checked in order, and attacking takes
        // precedence over every mode.
        if (attacking) {
            message = "请任命军队主将";
        } else if (game.mode == 3 && game.actionCount == 3 || game.mode == 9 || game.mode == 100 || game.mode == 1 && game.actionCount == 2) {
            message = "请任命新太守";
        } else if (game.mode == 7) {
            message = GameText.modePrompt7;
        } else if (game.mode == 20) {
            message = "请选择离间的武将";
        } else if (game.mode == 21) {
            message = "请选择要招揽武将";
        } else if (game.mode == 22) {
            message = GameText.modePrompt22;
        } else if (game.mode == 112) {
            message = GameText.modePrompt112;
        } else if (game.mode == 111) {
            message = GameText.modePrompt111;
        } else if (game.mode == 113) {
            message = GameText.modePrompt113;
        } else {
            message = "选择执行武将";
        }
        drawStatusLine(g);
        if (confirming) {
            drawConfirmButtons(g, hintIndex);
        }
        // The abandon-city dialog is drawn last so it covers the list, the status line and the
        // confirm buttons.
        if (closeRequested) {
            drawConfirmDialog(g, "是否放弃此城市？");
        }
    }
    /**
     * 画确认框按钮
     */
    private void drawConfirmButtons(Graphics g, byte i) {
        if (buttonImage == null) {
            buttonImage = loadLibImage(14);
        }

        if (cursorImage == null) {
            cursorImage = loadLibImage(109);
        }

        // Cursor x steps by 45, the same spacing as the two button x positions 80 and 125.
        g.drawImage(cursorImage, 72 + i * 45, 264, 0);
        // The button image holds both buttons as two 29x17 halves. The left half is drawn first,
        // then the right.
        g.drawRegion(buttonImage, 0, 0, 29, 17, 0, 80, 260, 20);
        g.drawRegion(buttonImage, 29, 0, 29, 17, 0, 125, 260, 20);
    }

    /**
     * 画执行指令
     */
    private void paintExecuteCommand(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
        drawStatusLine(g);
        drawCenteredText(g, "执行指令");
        g.drawImage(headerImage, screenWidth >> 1, 35, 17);
        g.drawImage(images[0], screenWidth >> 1, 60, 17);
        g.setColor(0);
        // The frame matches the size of images[0]. Its left edge at 93 assumes that image is
        // centred on this screen width.
        g.drawRect(93, 60, images[0].getWidth(), images[0].getHeight());
        g.setColor(0x00ffffff);
        drawBar(g, game.label, 35, 188, 185, (byte) 100);
    }
    /**
     * 画物品输送页面
     */
    private void paintTransfer(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(titleImage, screenWidth >> 1, 60, 17);
        g.setColor(16776960);
        // images[2] is a vertical strip of 27x15 labels, and each row picks one by y-offset. The
        // editing row uses a different strip cell from the idle rows.
        if (menuIndex == 0) {
            g.drawRegion(images[2], 0, 0, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(attackPower[1]), 140, 121, 17);
            g.drawString(String.valueOf(attackPower[2]), 140, 146, 17);
        } else if (menuIndex == 1) {
            g.drawRegion(images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 30, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(attackPower[0]), 140, 96, 17);
            g.drawString(String.valueOf(attackPower[2]), 140, 146, 17);
        } else if (menuIndex == 2) {
            g.drawRegion(images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 60, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(attackPower[0]), 140, 96, 17);
            g.drawString(String.valueOf(attackPower[1]), 140, 121, 17);
        } else {
            g.drawRegion(images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(attackPower[0]), 140, 96, 17);
            g.drawString(String.valueOf(attackPower[1]), 140, 121, 17);
            g.drawString(String.valueOf(attackPower[2]), 140, 146, 17);
        }
        // The digit editor is hidden while the confirm buttons are up, so the two never overlap.
        if (!confirming) {
            for (byte b = 0; b < 4; b++) {
                if (attackIndex == b && cursorVisible) {
                    g.setColor(0x00f85952);
                } else {
                    g.setColor(0x00ffffff);
                }
                // Digits are drawn right to left in the same layout as paintRecruit. The digit
                // under attackIndex turns red only on the visible phase of the blink.
                g.drawString(String.valueOf(digits[b]), 145 - columnWidth * b, 96 + menuIndex * 25, 20);
            }
            if (cursorVisible) {
                g.drawImage(images[1], 147 - columnWidth * attackIndex, 92 + menuIndex * 25, 20);
            }
        }
        drawCenteredText(g, GameText.menuTitles[0][3]);
        drawStatusLine(g);
        // confirmed here marks the "all quantities empty" warning, shown as a banner over the
        // page.
        if (confirmed) {
            drawTitleBanner(g, "输送数量不能全为空!");
        }
        if (confirming) {
            drawConfirmButtons(g, hintIndex);
        }
    }

    /**
     * 画水平进度横条，填充长度为 percent 的一半
     */
    private static void drawBar(Graphics g, int i, int j, int k, int m, byte percent) {
        g.setColor(0x00f85952);
        // The fill is half of percent, one pixel column per step against a fixed 50-pixel outline,
        // so percent 100 fills the outline exactly and 50 fills half of it. Values above 100 run
        // past the outline.
        byte k1 = (byte) (percent / 2);
        for (byte p = 0; p < k1; p++) {
            g.drawLine(i + p, j, i + p, j + 3);
        }
        g.setColor(0);
        // The outline is drawn after the fill so its edges are not painted over by the red lines.
        g.drawRect(i, j, 50, 3);
    }

    /**
     * Builds a single label from three stats of entry p. Each of armor, attacks and attackLevels
     * must be a valid index into GameText.gradeNames for that entry.
     */
    private String formatStats(short p) {
        final String r = new StringBuffer(String.valueOf(GameText.statLabels[0])).append(GameText.gradeNames[game.armor[p]]).append(GameText.statLabels[1]).append(GameText.gradeNames[game.attacks[p]]).append(GameText.statLabels[2]).append(GameText.gradeNames[game.attackLevels[p]]).toString();
        return r;
    }
}
