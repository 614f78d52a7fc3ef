import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Battle map screen: handles key input, unit movement and the command, tactic,
// scout, attack and retreat modes.
public final class BattleCanvas extends GameCanvas
implements CommandListener {
    public boolean running = false;
    private Random random;
    private Image[] blockImages;
    private Image bgImage;
    private Image frameImage;
    private byte actionCode;
    private BattleThread game;
    private byte menuIndex;
    private boolean messageShown;
    private byte confirmChoice;
    private byte subState;
    private String message;
    private byte tipIndex;
    private byte[][] tileLayers;
    private short animTimer;
    private boolean needsRepaint;
    private short frameCount;
    private boolean blinkOn;
    private byte unitIndex;
    private boolean deployDone;
    private boolean posInitialized;
    private byte placeSteps;
    private byte cameraX;
    private byte cameraY;
    private byte unitX;
    private byte unitY;
    private byte startX;
    private byte startY;
    private byte savedCameraX;
    private byte savedCameraY;
    private short cursorX; // cursor column on screen
    private short cursorY; // cursor row on screen
    private boolean moving;
    private boolean scouting;
    private boolean usingTactic;
    private boolean attacking;
    private boolean commandMenu;
    private boolean tacticMenu;
    boolean selectingUnit;
    boolean acting;
    private boolean scoutHint;
    private byte tacticIndex;
    private byte tacticTotal;
    private byte commandIndex;
    private boolean backToMenu;
    private boolean retreating;
    private byte savedMovePoints;
    private boolean moved;
    private boolean villagePrompt;
    private boolean healPrompt;
    private String promptText;
    public byte dialogState;
    public short generalId;
    public short turn;
    public boolean retreatFinished;
    public byte hintIndex;
    public boolean keyLocked;
    public boolean soundOn;
    private boolean resourcesLoaded;
    private byte loadStep;
    boolean showHelp;
    boolean showMap;
    boolean showStatus;

    /**
     * Handles one decoded key press. Pending message and back-to-menu flags are cleared first and
     * consume the key, so a dismissing press never also moves or confirms.
     */
    public final void processAction() {
        if (messageShown) {
            messageShown = false;
            return;
        }
        if (backToMenu) {
            backToMenu = false;
            commandMenu = true;
            selectingUnit = false;
            return;
        }

        // A nonzero dialogState is closed by this key. Some cases return at once; the rest fall
        // through to the normal key handling below with the dialog cleared.
        switch (dialogState) {
        case 2: case 3:
            game.nextState = 1;
            dialogState = 0;
            return;
        case 4:
            dialogState = 0;
            break;
        case 5: case 6: case 22:
            dialogState = 0;
            game.rebuildGroups();
            game.nextState = 4;
            break;
        // These dialogs hand control to the revive/retreat flow: selection stops and acting stays
        // on so the next confirm reaches the retreat branch.
        case 7: case 9: case 20: case 21:
            dialogState = 0;
            selectingUnit = false;
            acting = true;
            if (game.callRevive()) {
                message = "撤退武将 " + game.labels[game.attacker];
            }
            return;
        case 8:
            dialogState = 0;
            game.nextState = 1;
            return;
        // States 10 to 14 ask BattleThread for state 1 and then share the plain close of 15 to 19.
        case 10: case 11: case 12: case 13: case 14:
            game.nextState = 1;
            // falls through
        case 15: case 16: case 17: case 18: case 19:
            dialogState = 0;
            break;
        case 100:
            dialogState = 0;
            game.nextState = 1;
            return;
        default:
            break;
        }

        // The scout hint is re-shown instead of acting on the key; only difficulty 0 or 1 lets
        // scouting proceed.
        if (scoutHint) {
            scoutHint = false;
            if (game.difficulty <= 1) {
                message = "请选择要侦察的武将";
                return;
            }
            message = "高级难度无法查看敌将情报";
            return;
        }

        switch (actionCode) {
        case 1: // up
            if (moving && unitY > 0) {
                // A movedFlags value of 1 marks a unit that already finished its move this turn,
                // so arrow keys leave it in place.
                if (game.movedFlags[unitIndex] != 1) {
                    // Only terrainKind 0 can be entered; the step cost comes from doMove and must
                    // fit in the remaining movePoints.
                    if (BattleThread.terrainKind(game.grid[unitY - 1][unitX]) == 0) {
                        int cost = game.doMove(game.grid[unitY - 1][unitX], generalId);
                        logDebug("aStep:" + cost + "-" + game.movePoints[unitIndex]);
                        if (cost <= game.movePoints[unitIndex]) {
                            // After deployment a step spends movePoints. During deployment it
                            // instead spends placeSteps, which initCursor sets to 1, so a unit can
                            // shift only one tile from its start.
                            if (deployDone) {
                                game.movePoints[unitIndex] -= cost;
                            } else {
                                if (placeSteps <= 0) {
                                    return;
                                }
                                placeSteps--;
                            }
                            // The cursor moves within the screen first; once it is at the top edge
                            // the camera scrolls instead. There is no guard here for cameraY going
                            // negative.
                            if (cursorY > 0) {
                                cursorY--;
                            } else {
                                cameraY--;
                            }
                            moved = true;
                            unitY--;
                            game.unitYs[unitIndex] = unitY;
                        }
                    }
                    logDebug("curP:" + game.unitXs[unitIndex] + "-" + game.unitYs[unitIndex]);
                }
                break;
            }
            if (tacticMenu) {
                moveTacticCursor(2);
                break;
            }
            if (selectingUnit || scouting && !scoutHint || usingTactic && !tacticMenu || attacking) {
                moveCursor(2);
            }
            return;
        case 2: // down
            if (moving && unitY < game.gridHeight - 1) {
                if (game.movedFlags[unitIndex] != 1) {
                    int cost;
                    if (BattleThread.terrainKind(game.grid[unitY + 1][unitX]) == 0
                            && (cost = game.doMove(game.grid[unitY + 1][unitX], generalId)) <= game.movePoints[unitIndex]) {
                        if (deployDone) {
                            game.movePoints[unitIndex] -= cost;
                        } else {
                            if (placeSteps <= 0) {
                                return;
                            }
                            placeSteps--;
                        }
                        // The visible area is 19 rows: the cursor runs 0 to 18, then the camera
                        // scrolls until cameraY reaches gridHeight - 19. For a 30-row grid cameraY
                        // stops at 11.
                        if (cursorY < 18) {
                            cursorY++;
                        } else if (cameraY < game.gridHeight - 19) {
                            cameraY++;
                        }
                        unitY++;
                        game.unitYs[unitIndex] = unitY;
                        moved = true;
                    }
                }
                break;
            }
            if (tacticMenu) {
                moveTacticCursor(8);
                break;
            }
            if (selectingUnit || scouting && !scoutHint || usingTactic && !tacticMenu || attacking) {
                moveCursor(8);
            }
            return;
        case 4: // left
            // While a village or heal prompt is open, left and right only pick the yes/no choice:
            // left sets 0 (yes), right sets 1 (no).
            if (!villagePrompt && !healPrompt) {
                if (moving && unitX > 0) {
                    if (game.movedFlags[unitIndex] != 1) {
                        int cost;
                        if (BattleThread.terrainKind(game.grid[unitY][unitX - 1]) == 0
                                && (cost = game.doMove(game.grid[unitY][unitX - 1], generalId)) <= game.movePoints[unitIndex]) {
                            if (deployDone) {
                                game.movePoints[unitIndex] -= cost;
                            } else {
                                if (placeSteps <= 0) {
                                    return;
                                }
                                placeSteps--;
                            }
                            if (cursorX > 0) {
                                cursorX--;
                            } else {
                                cameraX--;
                            }
                            unitX--;
                            game.unitXs[unitIndex] = unitX;
                            moved = true;
                        }
                    }
                    break;
                }
                if (commandMenu) {
                    moveCommandCursor(4);
                    break;
                }
                if (selectingUnit || scouting && !scoutHint || usingTactic && !tacticMenu || attacking) {
                    moveCursor(4);
                    break;
                }
                if (tacticMenu) {
                    moveTacticCursor(4);
                    break;
                }
                if (retreating) {
                    moveRetreatCursor(4);
                }
                return;
            }
            confirmChoice = 0;
            break;
        case 8: // right
            if (!villagePrompt && !healPrompt) {
                if (moving && unitX < game.gridWidth - 1) {
                    if (game.movedFlags[unitIndex] != 1) {
                        int cost;
                        if (BattleThread.terrainKind(game.grid[unitY][unitX + 1]) == 0
                                && (cost = game.doMove(game.grid[unitY][unitX + 1], generalId)) <= game.movePoints[unitIndex]) {
                            if (deployDone) {
                                game.movePoints[unitIndex] -= cost;
                            } else {
                                if (placeSteps <= 0) {
                                    return;
                                }
                                placeSteps--;
                            }
                            // The visible area is 15 columns: cursorX runs 0 to 14, then cameraX
                            // scrolls up to gridWidth - 15.
                            if (cursorX < 14) {
                                cursorX++;
                            } else if (cameraX < game.gridWidth - 15) {
                                cameraX++;
                            }
                            unitX++;
                            game.unitXs[unitIndex] = unitX;
                            moved = true;
                        }
                    }
                    break;
                }
                if (commandMenu) {
                    moveCommandCursor(6);
                    break;
                }
                if (selectingUnit || scouting && !scoutHint || usingTactic && !tacticMenu || attacking) {
                    moveCursor(6);
                    break;
                }
                if (tacticMenu) {
                    moveTacticCursor(6);
                    break;
                }
                if (retreating) {
                    moveRetreatCursor(6);
                }
                return;
            }
            confirmChoice = 1;
            break;
        case 16: // confirm
            if (healPrompt) {
                if (confirmChoice == 0) {
                    // Healing costs 100 gold; the 100-gold check happens when the prompt is opened
                    // from the village branch below.
                    game.gold -= 100;
                    game.soldiers[generalId] += game.rollHeal();
                    // The result is clamped to maxSoldiers, and a negative value, as from short
                    // overflow, is also reset to the maximum.
                    if (game.soldiers[generalId] > game.maxSoldiers[generalId] || game.soldiers[generalId] < 0) {
                        game.soldiers[generalId] = game.maxSoldiers[generalId];
                    }
                    dialogState = 17;
                } else {
                    confirmChoice = 0;
                }
                selectingUnit = true;
                healPrompt = false;
                break;
            }
            if (villagePrompt) {
                if (confirmChoice == 0) {
                    // The low 4 bits of a grid cell hold the tile kind: 7 opens the healer, while
                    // 5 and 6 pass control to BattleThread states 5 and 6.
                    byte tile = (byte) (game.grid[unitY][unitX] & 0xf);
                    if (tile == 7) {
                        if (game.soldiers[generalId] == game.maxSoldiers[generalId]) {
                            selectingUnit = true;
                            dialogState = 15;
                        } else if (game.gold < 100) {
                            selectingUnit = true;
                            dialogState = 16;
                        } else {
                            promptText = "是否对武将进行治疗?";
                            healPrompt = true;
                        }
                    } else if (tile == 5) {
                        game.nextState = 5;
                    } else if (tile == 6) {
                        game.nextState = 6;
                    }
                } else {
                    confirmChoice = 0;
                    selectingUnit = true;
                }
                villagePrompt = false;
                break;
            }
            if (selectingUnit) {
                selectUnitAtCursor();
                break;
            }
            if (commandMenu) {
                commandMenu = false;
                // Move is refused for units whose state is above 3; dialog 19 reports this and
                // returns to unit selection.
                if (commandIndex == 0 && game.unitStates[unitIndex] > 3) {
                    dialogState = 19;
                    selectingUnit = true;
                    break;
                }
                runCommand(commandIndex);
                commandIndex = 0;
                acting = true;
                break;
            }
            if (acting) {
                // Ending a move writes the position back and sets bit 0x40 on the new cell,
                // restoring the occupancy mark that runCommand or initCursor cleared on the start
                // cell.
                if (moving) {
                    game.unitXs[unitIndex] = unitX;
                    game.unitYs[unitIndex] = unitY;
                    game.grid[unitY][unitX] |= 0x40;
                    acting = false;
                    moving = false;
                    moved = false;
                    if (deployDone) {
                        byte tile = (byte) (game.grid[unitY][unitX] & 0xf);
                        if (tile == 5 || tile == 6 || tile == 7) {
                            promptText = "是否进入村庄?";
                            villagePrompt = true;
                        } else {
                            selectingUnit = true;
                            message = "选择武将下命令";
                        }
                        // This inner check is always true here, since the block is entered only
                        // when deployDone holds.
                        if (deployDone) {
                            game.movedFlags[unitIndex] = 1;
                        }
                        break;
                    }
                    // Deployment: place each unit in turn, then start giving orders
                    if (unitIndex == game.unitCount - 1) {
                        deployDone = true;
                        unitIndex = 0;
                        selectingUnit = true;
                        placeSteps = 1;
                        game.nextState = 1;
                        message = "选择武将下命令";
                        break;
                    }
                    // Deployment goes on to the next unit; clearing posInitialized makes
                    // initCursor load that unit's position.
                    acting = true;
                    moving = true;
                    unitIndex++;
                    posInitialized = false;
                    initCursor();
                } else {
                    if (scouting) {
                        confirmScout();
                        break;
                    }
                    if (attacking) {
                        confirmAttack();
                        break;
                    }
                    if (usingTactic) {
                        confirmTactic();
                        break;
                    }
                    if (retreating) {
                        // The row after the last retreat target means target 0; other rows index
                        // retreatTargets.
                        if (menuIndex == game.retreatCount) {
                            game.retreatTo((byte) 0);
                        } else {
                            game.retreatTo(game.retreatTargets[menuIndex]);
                        }
                        menuIndex = 0;
                        // If the retreat did not finish, control returns to unit selection;
                        // otherwise the retreating general is named in the message.
                        if (!retreatFinished) {
                            acting = false;
                            promptText = "选择武将下命令";
                            selectingUnit = true;
                            break;
                        }
                        message = "撤退武将 " + game.labels[game.attacker];
                    }
                }
            }
            return;
        case 32: // cancel
            if (acting) {
                if (scouting) {
                    commandMenu = true;
                    selectingUnit = false;
                    scouting = false;
                    acting = false;
                    // Scout and tactic modes store screen-relative cursor coordinates in
                    // startX/startY, not map positions, so cancel restores both cursor and camera.
                    cursorX = startX;
                    cursorY = startY;
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    return;
                }
                if (moving) {
                    // During deployment cancel snaps the unit back to its start and gives back the
                    // single placement step, but stays in move mode.
                    if (!deployDone) {
                        game.unitXs[unitIndex] = startX;
                        game.unitYs[unitIndex] = startY;
                        placeSteps = 1;
                        unitX = startX;
                        unitY = startY;
                        cursorX = (byte) (unitX - cameraX);
                        cursorY = (byte) (unitY - cameraY);
                        return;
                    }
                    // A unit that has moved is put back on its start tile with the movePoints
                    // saved at command time. In both cases 0x40 is set again on the start cell.
                    if (moved) {
                        moved = false;
                        unitX = startX;
                        unitY = startY;
                        game.movePoints[unitIndex] = savedMovePoints;
                        game.unitXs[unitIndex] = unitX;
                        game.unitYs[unitIndex] = unitY;
                        cursorX = (byte) (unitX - cameraX);
                        cursorY = (byte) (unitY - cameraY);
                        acting = false;
                        moving = false;
                        commandMenu = true;
                        selectingUnit = false;
                        game.grid[startY][startX] |= 0x40;
                        return;
                    }
                    acting = false;
                    moving = false;
                    commandMenu = true;
                    selectingUnit = false;
                    game.grid[startY][startX] |= 0x40;
                    return;
                }
                if (usingTactic) {
                    tacticMenu = false;
                    tacticIndex = 0;
                    commandMenu = true;
                    selectingUnit = false;
                    usingTactic = false;
                    acting = false;
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    cursorX = startX;
                    cursorY = startY;
                    return;
                }
                if (attacking) {
                    attacking = false;
                    commandMenu = true;
                    selectingUnit = false;
                    return;
                }
                // Retreat can only be cancelled before it finishes and while BattleThread is not
                // busy.
                if (retreating && !retreatFinished && !game.busy) {
                    retreating = false;
                    acting = false;
                    commandMenu = true;
                    selectingUnit = false;
                }
                return;
            }
            if (commandMenu) {
                commandIndex = 0;
                commandMenu = false;
                selectingUnit = true;
                message = "选择武将下命令";
            }
            break;
        default:
            return;
        }
    }

    // Opens the command menu for a unit of ours standing under the cursor.
    private void selectUnitAtCursor() {
        // terrainKind 1 marks a cell with a unit. Every matching unit in state 0 or above 3 is
        // checked, so the last match in array order wins.
        if (BattleThread.terrainKind(game.grid[cursorY + cameraY][cursorX + cameraX]) == 1) {
            for (byte i = 0; i < game.unitCount; i++) {
                if (game.unitXs[i] == (byte) (cursorX + cameraX) && game.unitYs[i] == (byte) (cursorY + cameraY)
                        && (game.unitStates[i] == 0 || game.unitStates[i] > 3)) {
                    selectingUnit = false;
                    commandMenu = true;
                    generalId = game.unitGenerals[i];
                    unitX = game.unitXs[i];
                    unitY = game.unitYs[i];
                    unitIndex = i;
                }
            }
        }
    }

    private void runCommand(byte cmd) {
        switch (cmd) {
        case 0: // move
            for (byte i = 0; i < game.unitCount; i++) {
                // Only a state-0 unit under the cursor can be picked for moving; its cell's 0x40
                // occupancy bit is cleared so the path check ignores it.
                if (game.unitXs[i] != cursorX + cameraX || game.unitYs[i] != cursorY + cameraY
                        || game.unitStates[i] != 0) {
                    continue;
                }
                moving = true;
                generalId = game.unitGenerals[i];
                unitX = (byte) (cursorX + cameraX);
                unitY = (byte) (cursorY + cameraY);
                unitIndex = i;
                startX = unitX;
                startY = unitY;
                savedMovePoints = game.movePoints[unitIndex];
                game.grid[unitY][unitX] &= 0x3f;
                break;
            }
            // If no unit matched, unitIndex keeps its earlier value, and the movedFlags test uses
            // that unit.
            if (game.movedFlags[unitIndex] == 0) {
                moving = true;
                message = "武将移动";
                return;
            }
            message = "武将已经移动过了";
            return;
        case 1: // tactic
            usingTactic = true;
            tacticMenu = true;
            startX = (byte) cursorX;
            startY = (byte) cursorY;
            savedCameraX = cameraX;
            savedCameraY = cameraY;
            tacticTotal = game.tacticCount(generalId);
            return;
        case 2: // attack
            // Bit 0x10 of neighborFlags reports an enemy next to the unit; without one the command
            // ends and selection resumes.
            if ((game.neighborFlags(unitX, unitY) & 0x10) == 16) {
                attacking = true;
                message = "选择欲攻击敌将";
                return;
            }
            message = "邻近无敌将!";
            selectingUnit = true;
            acting = false;
            return;
        case 3: // scout
            scouting = true;
            startX = (byte) cursorX;
            startY = (byte) cursorY;
            savedCameraX = cameraX;
            savedCameraY = cameraY;
            if (game.difficulty <= 1) {
                message = "请选择要侦察的武将";
                return;
            }
            message = "高级难度无法查看敌将情报";
            return;
        case 4: // retreat
            game.retreatGeneral(generalId);
            // Dialog 18 set by retreatGeneral means the retreat did not start, so control returns
            // to selection.
            if (dialogState == 18) {
                retreating = false;
                acting = false;
                selectingUnit = true;
                return;
            }
            message = "撤退武将 " + game.labels[generalId];
            return;
        // Standing by ends our phase by moving BattleThread to state 1.
        case 5: // stand by
            selectingUnit = true;
            acting = false;
            message = "我军待机中...";
            game.nextState = 1;
            return;
        default:
            return;
        }
    }

    /**
     * Loads the current deployment unit only once per unit, guarded by posInitialized. It also
     * clears the cell's occupancy bit and grants one placement step. The enemy info message is
     * refreshed on every call.
     */
    public final void initCursor() {
        logDebug("call doSelPos()");
        if (!posInitialized) {
            generalId = game.unitGenerals[unitIndex];
            unitX = game.unitXs[unitIndex];
            unitY = game.unitYs[unitIndex];
            startX = game.unitXs[unitIndex];
            startY = game.unitYs[unitIndex];
            // Cursor positions are map positions minus the camera offset; this assumes the unit is
            // inside the visible 15 by 19 window.
            cursorX = (byte) (unitX - cameraX);
            cursorY = (byte) (unitY - cameraY);
            acting = true;
            moving = true;
            game.grid[unitY][unitX] &= 0x3f;
            placeSteps = 1;
            posInitialized = true;
        }
        message = "初始位置(敌:" + GameText.levelNames[game.enemyLevel]
                + GameText.styleNames[game.enemyStyle] + ")";
    }
}
