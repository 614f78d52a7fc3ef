import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {
    public boolean isActive = false;
    private byte actionState;
    private Image[] images;
    private Image headerImage;
    private byte keyAction;
    private BattleThread game;
    private int screenWidth;
    private int screenHeight;
    private boolean messagePending;
    private byte textOffset;
    private byte phase;
    private String message;
    private String message2;
    private short bossHp;
    private byte dialogIndex;
    private boolean busy2;
    private int cameraX;
    private boolean busy3;
    private Sango game2;
    private byte attackerIndex;
    private boolean confirming2;
    private byte cameraX2;
    private byte cameraY;
    private byte cursorX;
    private byte cursorY;
    private byte origX;
    private byte origY;
    private byte count;
    private short cursorMapX;
    private short cursorMapY;
    private boolean cursorActive;
    private boolean commandOpen;
    private boolean canRetreat;
    boolean finished;
    private boolean autoPlay;
    private byte fieldTick;
    private byte pendingAction2;
    private boolean actionDone;
    private boolean cancelled;
    private boolean alarmed;
    private boolean blinking;
    private String statusText;
    public byte mode;
    public boolean finished2;
    public byte difficulty;
    public byte speed;
    private boolean aiTurn;
    private byte actionCode;
    public boolean exitRequested;
    byte lastAction;
    boolean hasShop;
    boolean flagS;
    boolean flagSub;
    boolean refreshing;

    /**
     * Draws a 128x76 panel centred horizontally 10 pixels from the top, with one dot per live unit
     * of each side.
     */
    private void drawMiniMap(Graphics g) {
        int mapX = ((Displayable) this).getWidth() / 2 - 64;
        // translucent 128x76 backdrop
        int[] backdrop = new int[9728];

        for (int idx = 0; idx < backdrop.length; idx++) {
            // 1342177280 is 0x50000000, black with alpha 0x50, so the map under it stays partly
            // visible; drawRGB only honours this because processAlpha is true.
            backdrop[idx] = 1342177280;
        }

        g.drawRGB(backdrop, 0, 128, mapX, 10, 128, 76, true);
        g.setColor(0);
        g.drawRect(mapX - 1, 9, 128, 76);

        // every map cell becomes a 4-pixel dot
        for (byte idx = 0; idx < game.enemyCount; idx++) {
            // Only states 0 and above 3 are drawn; entries in states 1 to 3 are left off the mini
            // map.
            if (game.enemyStates[idx] == 0 || game.enemyStates[idx] > 3) {
                g.setColor(65280);
                // Shifting by 2 scales a cell to 4 pixels, so cell (5,3) lands at (mapX+20, 30).
                // The 3x3 dot leaves a one-pixel gap between neighbours.
                g.fillRect((game.altXs[idx] << 2) + mapX, (game.altYs[idx] << 2) + 10, 3, 3);
            }
        }

        for (byte idx = 0; idx < game.bonusCount; idx++) {
            if (game.nodeStates[idx] == 0 || game.nodeStates[idx] > 3) {
                g.setColor(16275794);
                g.fillRect((game.colIdx[idx] << 2) + mapX, (game.ownRows[idx] << 2) + 10, 3, 3);
            }
        }
    }

    private void drawObjects(Graphics g) {
        try {
            int nI;
            byte tC;
            byte idx;

            for (idx = 0; idx < game.enemyCount; idx = (byte) (idx + 1)) {
                // A unit is drawn only when its state is 0 or above 3, its cell is inside the
                // visible map view and isWalkable accepts it.
                if ((game.enemyStates[idx] == 0 || game.enemyStates[idx] > 3) && isInMapView(game.altXs[idx], game.altYs[idx]) && isWalkable(game.altXs[idx], game.altYs[idx])) {
                    // Integer division picks the sprite column from the power value. For example,
                    // power 650 gives column 2.
                    nI = game.powers[game.enemyPieceIds[idx]] / 300;
                    tC = getTileKind(game.altXs[idx], game.altYs[idx]);
                    // Minus binds tighter than <<, so this is (x - cameraX2) * 16, a 16-pixel tile
                    // relative to the camera. Anchor 20 is TOP|LEFT. Source cells step by 15 but
                    // are cut 16 wide, so each cut takes one pixel of the next cell.
                    g.drawRegion(images[5], nI * 15, tC * 15, 16, 16, 0, game.altXs[idx] - cameraX2 << 4, game.altYs[idx] - cameraY << 4, 20);
                    // Index 0 of this side gets a 2x2 yellow marker (0xFFFF00) inside its tile.
                    if (idx == 0) {
                        g.setColor(16776960);
                        g.fillRect((game.altXs[idx] - cameraX2 << 4) + 3, (game.altYs[idx] - cameraY << 4) + 3, 2, 2);
                        g.setColor(0);
                    }

                    // The outline colour depends on whether bodyBuffer is 0 for this unit.
                    if (game.bodyBuffer[idx] == 0) {
                        g.setColor(62720);
                        g.drawRect((game.altXs[idx] - cameraX2) << 4, (game.altYs[idx] - cameraY) << 4, 15, 15);
                        g.setColor(0);
                    } else {
                        g.setColor(9868950);
                        g.drawRect((game.altXs[idx] - cameraX2) << 4, (game.altYs[idx] - cameraY) << 4, 15, 15);
                        g.setColor(0);
                    }
                }
            }

            for (idx = 0; idx < game.bonusCount; idx = (byte) (idx + 1)) {
                if ((game.nodeStates[idx] == 0 || game.nodeStates[idx] > 3) && isInMapView(game.colIdx[idx], game.ownRows[idx]) && isWalkable(game.colIdx[idx], game.ownRows[idx])) {
                    nI = game.powers[game.frameIndex[idx]] / 300;
                    tC = getTileKind(game.colIdx[idx], game.ownRows[idx]);
                    // The rows of this side sit 3 sprite rows below the first side's rows for the
                    // same tile kind.
                    g.drawRegion(images[5], nI * 15, (tC + 3) * 15, 16, 16, 0, (game.colIdx[idx] - cameraX2) << 4, (game.ownRows[idx] - cameraY) << 4, 20);
                    // The highlight on index 0 is shown only when difficulty is 0 or 1 (or lower).
                    if (game.difficulty <= 1 && idx == 0) {
                        g.setColor(16275794);
                        g.drawRect(game.colIdx[idx] - cameraX2 << 4, game.ownRows[idx] - cameraY << 4, 15, 15);
                        g.setColor(0);
                    }
                }
            }

            if (game.busy) {
                if (!cursorActive) {
                    // The image is placed in screen space with an 8-pixel offset, so cursorMapX/Y
                    // are view-relative cells, not map cells.
                    g.drawImage(images[0], 8 + (cursorMapX << 4), 8 + (cursorMapY << 4), 20);
                } else {
                    g.setColor(16275794);
                    g.drawRect(cursorX - cameraX2 << 4, cursorY - cameraY << 4, 15, 15);
                    g.setColor(16777215);
                }
            }

            // Anchor 36 is BOTTOM|LEFT, so the 22-pixel bar sits against the bottom edge at y =
            // screenHeight.
            g.drawRegion(images[6], 0, 0, 240, 22, 0, 0, screenHeight, 36);
            if (commandOpen) {
                message = "";
                // When the command bar is open, it replaces the bar with the second 22-pixel strip
                // and clears message.
                g.drawRegion(images[6], 0, 22, 240, 22, 0, 0, screenHeight, 36);
                g.setColor(16776960);
                // Command slots are 36 pixels apart starting at x=14. For example, pendingAction2
                // = 2 frames x = 86.
                g.drawRect(14 + 36 * pendingAction2, screenHeight - 18, 31, 16);
            }

            g.setColor(16777215);
            if (game.busy) {
                // Anchor 24 is TOP|RIGHT, so these lines are right-aligned to the screen edge.
                g.drawString(new StringBuffer("\u673a\u52a8\u529b:").append(String.valueOf(game.headBuffer[attackerIndex])).toString(), screenWidth, 5, 24);
                g.drawString(new StringBuffer("\u7cae\u98df: ").append(String.valueOf(game.dialogIndexFood)).toString(),
                        screenWidth, 25, 24);
                g.drawString(new StringBuffer("\u91d1\u5b50: ").append(String.valueOf(game.bossHpGold)).toString(),
                        screenWidth, 45, 24);
            } else {
                g.drawString(new StringBuffer("\u7cae\u98df: ").append(String.valueOf(game.cameraXFood)).toString(),
                        screenWidth, 5, 24);
                g.drawString(new StringBuffer("\u91d1\u5b50: ").append(String.valueOf(game.bossHpGoldAlt)).toString(),
                        screenWidth, 25, 24);
            }

            String str4;
            // Values above 30 are shown as 30.
            if (game.difficultyLevel > 30) {
                str4 = GameStrings.formatDay(30);
            } else {
                str4 = GameStrings.formatDay(game.difficultyLevel);
            }

            g.drawString(str4, 3, 3, 20);
            if (autoPlay) {
                drawAutoPlayPanel(g);
            }

            if (canRetreat) {
                drawRetreatPanel(g);
            }

            if (actionDone) {
                g.setColor(10656072);
                g.fillRect(36, 57, 167, 140);
                // Anchor 17 is TOP|HCENTER, centring the image on screenWidth / 2.
                g.drawImage(images[9], screenWidth >> 1, 60, 17);
                g.setColor(10053120);
                g.drawRect(36, 57, 167, 140);
                g.drawImage(images[7], screenWidth >> 1, 50, 17);
                g.setColor(16777215);
                g.drawString(messageFor(100), screenWidth >> 1, 156, 17);
                // Casting to byte keeps the cursor's view-relative cell while this panel is up.
                // The cast wraps any value outside -128..127.
                cursorMapX = (byte) (cursorX - cameraX2);
                cursorMapY = (byte) (cursorY - cameraY);
                message = new StringBuffer("\u4f7f\u7528\u8ba1\u7b56: ").append(GameStrings.stratagemNames[fieldTick]).toString();
            }

            if (cancelled) {
                drawCancelledPanel(g);
            }

            if (mode > 0) {
                drawTitleBanner(g, messageFor((int) mode));
            }

            if (!alarmed && !blinking) {
                // With neither flag set, images[1] is dropped. Whatever shows it must reload it
                // first.
                images[1] = null;
            } else {
                String str2 = statusText;
                byte offset = textOffset;
                drawConfirmDialog(g, str2);
            }

            drawOverlay(g);
        } catch (Exception ex) {
            logDebug(new StringBuffer("drawObject():").append(ex.toString()).toString());
        }
    }

    /**
     * Sets images[0] and message2 for game.eventType. Types 14 and 16 to 19 change only message2
     * and keep the previous images[0]. Type 15 and unknown types change neither.
     */
    private void prepareAiEvent() {
        logDebug(new StringBuffer("AI\u4e8b\u4ef6\u7c7b\u578b:").append(game.eventType).toString());
        switch (game.eventType) {
            case 1 :
                images[0] = loadLibImage(120);
                message2 = new StringBuffer(String.valueOf(game.labels3[game.owners[game.current2]]))
                        .append(" \u52bf\u529b\u653b\u6253 ").append(game.labels2[game.currentFaction]).append("...").toString();
                break;
            case 2 :
                images[0] = loadLibImage(121);
                message2 = new StringBuffer(String.valueOf(game.labels3[game.owners[game.current2]]))
                        .append(" \u5360\u9886\u7a7a\u57ce ").append(game.labels2[game.currentFaction]).append("!").toString();
                break;
            case 3 :
                images[0] = loadLibImage(120);
                message2 = new StringBuffer(String.valueOf(game.labels3[0])).append(" \u52bf\u529b\u653b\u6253 ")
                        .append(game.labels2[0]).append("...").toString();
                break;
            case 4 :
                images[0] = loadLibImage(122);
                message2 = new StringBuffer(String.valueOf(game.labels3[game.owners[game.current2]]))
                        .append(" \u52bf\u529b\u653b\u5360\u4e86 ").append(game.labels2[game.currentFaction]).append("!").toString();
                break;
            case 5 :
                images[0] = loadLibImage(123);
                message2 = new StringBuffer(String.valueOf(game.labels3[game.owners[game.current2]]))
                        .append(" \u52bf\u529b\u653b\u6253 ").append(game.labels2[game.currentFaction]).append("\u5931\u8d25\u4e86!")
                        .toString();
                break;
            case 6 :
                images[0] = loadLibImage(124);
                message2 = " \u53d1\u751f\u65f1\u707e!\u6ce2\u53ca\u57ce\u5e02:";
                // Appends one space-separated label per candidate. With candidateCount2 at 0, only
                // the fixed prefix is shown.
                for (byte i = 0; i < game.candidateCount2; i = (byte) (i + 1)) {
                    message2 = new StringBuffer(String.valueOf(message2)).append(" ")
                            .append(game.labels2[game.candidates[i]]).toString();
                }

                break;
            case 7 :
                images[0] = loadLibImage(125);
                message2 = "\u53d1\u751f\u6c34\u707e!\u6ce2\u53ca\u57ce\u5e02:";
                for (byte i = 0; i < game.candidateCount2; i = (byte) (i + 1)) {
                    message2 = new StringBuffer(String.valueOf(message2)).append(" ")
                            .append(game.labels2[game.candidates[i]]).toString();
                }

                break;
            case 8 :
                images[0] = loadLibImage(126);
                message2 = "\u53d1\u751f\u8757\u707e!\u6ce2\u53ca\u57ce\u5e02:";
                for (byte i = 0; i < game.candidateCount2; i = (byte) (i + 1)) {
                    message2 = new StringBuffer(String.valueOf(message2)).append(" ")
                            .append(game.labels2[game.candidates[i]]).toString();
                }

                break;
            case 9 :
                images[0] = loadLibImage(127);
                message2 = "\u53d1\u751f\u761f\u75ab!\u6ce2\u53ca\u57ce\u5e02:";
                for (byte i = 0; i < game.candidateCount2; i = (byte) (i + 1)) {
                    message2 = new StringBuffer(String.valueOf(message2)).append(" ")
                            .append(game.labels2[game.candidates[i]]).toString();
                }

                break;
            case 10 :
                images[0] = loadLibImage(128);
                message2 = "\u6536\u91d1\u7684\u5b63\u8282\u5230\u4e86!";
                break;
            case 11 :
                images[0] = loadLibImage(129);
                message2 = "\u6536\u7cae\u7684\u5b63\u8282\u5230\u4e86!";
                break;
            case 12 :
                images[0] = loadLibImage(130);
                message2 = new StringBuffer(String.valueOf(game.labels3[game.attacker])).append("\u8ddf\u968f ")
                        .append(game.labels3[game.currentCell]).append(" \u52a0\u5165\u6211\u56fd\u4e3a\u5927\u738b\u6548\u529b!").toString();
                break;
            case 13 :
                images[0] = loadLibImage(136);
                message2 = "\u767e\u59d3\u53d1\u751f\u9a9a\u4e71,\u6ce2\u53ca\u57ce\u5e02:";
                for (byte i = 0; i < game.candidateCount2; i = (byte) (i + 1)) {
                    message2 = new StringBuffer(String.valueOf(message2)).append(" ")
                            .append(game.labels2[game.candidates[i]]).toString();
                }

                break;
            case 14 :
                message2 = new StringBuffer(String.valueOf(game.labels3[game.baseStats[game.eventId]]))
                        .append("\u3000\u540c\u76df\u7ed3\u675f!").toString();
                break;
            case 15 :
            default :
                break;
            case 16 :
                message2 = new StringBuffer(String.valueOf(game.labels3[game.currentCell]))
                        .append("\u6b63\u4e0e\u654c\u65b9\u4f1a\u8c08\u4e2d...").toString();
                break;
            case 17 :
                message2 = new StringBuffer("\u7cdf\u4e86,").append(game.labels3[game.currentCell])
                        .append("\u6295\u5954\u4e86").append(game.labels3[game.owners[game.current2]]).toString();
                break;
            case 18 :
                message2 = new StringBuffer(String.valueOf(game.labels3[game.currentCell]))
                        .append(" \u52bf\u529b\u706d\u4ea1\u4e86!").toString();
                break;
            case 19 :
                message2 = new StringBuffer(String.valueOf(game.labels3[game.currentCell]))
                        .append("\u6b7b\u4ea1,\u65b0\u5927\u738b ").append(game.labels3[game.baseStats[game.eventId]])
                        .append(" \u7ee7\u4f4d!").toString();
        }
    }

    /**
     * messagePending is set for every event. For events other than 2, 5 and 6, message2 keeps its
     * earlier text.
     */
    final void showEvent(byte event, short sArg, short dest) {
        messagePending = true;
        switch (event) {
            case 2 :
                // sArg and dest are used directly as indexes into labels3 and must be in range.
                message2 = new StringBuffer(String.valueOf(game.labels3[sArg]))
                        .append("\u3000\u5927\u738b\u6b7b\u4ea1!").toString();
                break;
            case 5 :
                message2 = new StringBuffer(String.valueOf(game.labels3[sArg]))
                        .append(" \u52bf\u529b\u706d\u4ea1\u4e86!").toString();
                break;
            case 6 :
                message2 = new StringBuffer(String.valueOf(game.labels3[sArg])).append("\u6b7b\u4ea1,\u65b0\u5927\u738b ")
                        .append(game.labels3[dest]).append(" \u7ee7\u4f4d!").toString();
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        // Any key release clears exitRequested, ending the held state that keyRepeated sets.
        exitRequested = false;
    }

    /**
     * Only the four directions repeat, so holding fire or the soft key does not retrigger it.
     */
    public final void keyRepeated(int keyCode) {
        exitRequested = true;
        switch (keyCode) {
            case -4 :
            case 54 :
                // Calling getClass dereferences game, so a null game throws here before keyAction
                // is set.
                this.game.getClass();
                keyAction = 8;
                break;
            case -3 :
            case 52 :
                this.game.getClass();
                keyAction = 4;
                return;
            case -2 :
            case 56 :
                this.game.getClass();
                keyAction = 2;
                return;
            case -1 :
            case 50 :
                this.game.getClass();
                keyAction = 1;
                return;
            default :
                return;
        }

    }

    /**
     * Each key maps to one bit: up 1, down 2, left 4, right 8, fire 16, soft key 32. The negative
     * codes are device game keys, and 50/52/53/54/56/55 are the digit keys '2', '4', '5', '6', '8'
     * and '7'. keyAction holds only the latest key; another press before it is read replaces it.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7 :
            case 55 :
                this.game.getClass();
                keyAction = 32;
                return;
            case -5 :
            case 53 :
                this.game.getClass();
                keyAction = 16;
                return;
            case -4 :
            case 54 :
                this.game.getClass();
                keyAction = 8;
                return;
            case -3 :
            case 52 :
                this.game.getClass();
                keyAction = 4;
                return;
            case -2 :
            case 56 :
                this.game.getClass();
                keyAction = 2;
                return;
            case -1 :
            case 50 :
                this.game.getClass();
                keyAction = 1;
                return;
            default :
                return;
        }
    }

}
