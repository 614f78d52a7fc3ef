import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** Game canvas: map cursor, tactics, attacks, amount input and city selection. */
public final class BattleCanvas extends GameCanvas implements CommandListener {
  public boolean isActive = false;
  private BattleThread game;
  private Image[] images;
  private Image cursorImage;
  private Image headerImage;
  private Random random;
  private Sango game2;

  private byte phase;
  private byte keyAction;
  private String message;
  private String message2;

  private byte menuIndex;
  private byte cityIndex;
  private byte cursorIndex;
  private byte attackerIndex;
  private byte pendingAction;
  private byte actionD, actionE, actionCode;
  private byte actionState, actionY, actionCount;
  private byte commandIndex;

  private boolean messagePending;
  private boolean confirming;
  public boolean confirming2;
  private boolean aiTurn;
  private boolean ambushFlag;
  private boolean attackMode;
  private boolean canRetreat;
  private boolean pendingTarget;
  private boolean actionDone;
  private boolean autoPlay;
  private boolean infoMode;
  private boolean busy2;
  private boolean busy6;

  boolean busy3;
  boolean actionPending;
  boolean flagS;
  boolean endTurn;
  boolean finished2;
  private boolean inTargetMode;
  private boolean confirmed;

  private int cameraX;
  private int battleY;
  private short cursorMapX, cursorMapY;
  private short amounts[];
  public short attackerIndex2;
  public short armyLevel;

  private byte hintIndex;
  private byte mapWidth;
  private byte cameraX2;
  private byte cameraY;
  private byte cursorX, cursorY;
  private byte attackIndex;
  private byte digits[];

  private byte fieldTick;
  private byte frameDelay;
  private byte currentForce;
  private byte pendingAction2;
  public byte mode;
  public byte attackIndex2;
  public byte speed;

  private byte[][] cityGrid;
  private String statusText;
  public boolean busy5;

  /**
   * Sets armyLevel to the general under the cursor, loads his avatar into images[9] and sets
   * autoPlay. Cursor cells are relative to the camera, so grid rows add cameraY and columns add
   * cameraX2. When nobody matches, no field is changed.
   */
  private void selectEnemyGeneral() {
    // At difficulty 0 or 1 both enemy and own generals can be inspected. Above that only own
    // generals can be.
    if (game.difficulty <= 1) {
      if (BattleThread.kindOf(game.grid[cursorMapY + cameraY][cursorMapX + cameraX2]) == 2) {
        // 敌方武将
        for (byte i = 0; i < game.bonusCount; i++) {
          // Skips enemies whose nodeStates is 1 to 3 and any enemy not on the cursor cell. The
          // same state filter is used in applyTactic, attackTarget and moveCursor.
          if ((game.nodeStates[i] > 0 && game.nodeStates[i] <= 3)
              || (game.colIdx[i] != (byte) (cursorMapX + cameraX2))
              || (game.ownRows[i] != (byte) (cursorMapY + cameraY))) {
            continue;
          }
          armyLevel = game.frameIndex[i];
          // images[9] is cleared before the load, so the old image can be reclaimed while the new
          // one is read.
          images[9] = null;
          images[9] = loadAvatar(armyLevel);
          autoPlay = true;
          message = "\u6b66\u5c06\u4fe1\u606f";
          return;
        }

      } else if (BattleThread.kindOf(game.grid[cursorMapY + cameraY][cursorMapX + cameraX2]) == 1) {
        // 己方武将
        for (byte i = 0; i < game.enemyCount; i++) {
          if ((game.altXs[i] != (byte) (cursorMapX + cameraX2))
              || (game.altYs[i] != (byte) (cursorMapY + cameraY))) {
            continue;
          }
          armyLevel = game.enemyPieceIds[i];
          images[9] = null;
          images[9] = loadAvatar(armyLevel);
          autoPlay = true;
          message = "\u6b66\u5c06\u4fe1\u606f";
          return;
        }
      }

    } else if (BattleThread.kindOf(game.grid[cursorMapY + cameraY][cursorMapX + cameraX2]) == 1) {
      // 己方武将
      for (byte i = 0; i < game.enemyCount; i++) {
        if ((game.altXs[i] != (byte) (cursorMapX + cameraX2))
            || (game.altYs[i] != (byte) (cursorMapY + cameraY))) {
          continue;
        }
        // At higher difficulty, own generals with enemyStates 1 to 3 are skipped too. The
        // lower-difficulty branch above does not check this.
        if (game.enemyStates[i] != 0 && game.enemyStates[i] <= 3) {
          continue;
        }
        armyLevel = game.enemyPieceIds[i];
        images[9] = null;
        images[9] = loadAvatar(armyLevel);
        autoPlay = true;
        message = "\u6b66\u5c06\u4fe1\u606f";
        return;
      }
    }
  }

  /**
   * Runs in two passes. While canRetreat is set, it checks mobility and stores the cursor and
   * camera position, then waits for the target cell. On the next call it carries out tactic
   * fieldTick on that cell. Tactic 15 only acts on terrain, never on a general.
   */
  private void applyTactic() {
    if (canRetreat) {
      byte i = 0;
      // Fails when the cost is strictly greater than the remaining mobility, so a cost equal to
      // mobility is allowed.
      if ((i = game.actionCost(fieldTick, game.enemyPieceIds[attackerIndex]))
          > game.mobility[attackerIndex]) {
        message = "\u673a\u52a8\u529b\u4e0d\u8db3";
        canRetreat = false;
        ambushFlag = false;
        fieldTick = 0;
        actionPending = false;
        busy3 = true;
        return;
      }
      canRetreat = false;
      actionCount = (byte) cursorMapX;
      actionCode = (byte) cursorMapY;
      actionState = cameraX2;
      actionY = cameraY;
      message = "\u9009\u62e9\u8ba1\u7b56\u5b9e\u65bd\u5730\u70b9";
      return;
    }
    if (fieldTick != 15
        && BattleThread.kindOf(game.grid[cursorMapY + cameraY][cursorMapX + cameraX2]) == 2) {
      for (byte i = 0; i < game.bonusCount; i++) {
        if (game.nodeStates[i] > 0
            && game.nodeStates[i] <= 3
            || game.colIdx[i] != (byte) (cursorMapX + cameraX2)
            || game.ownRows[i] != (byte) (cursorMapY + cameraY)) {
          continue;
        }
        if (game.canUseSkill(game.enemyPieceIds[attackerIndex], (int) attackerIndex, (int) i, fieldTick, true)) {
          actionDone = true;
          images[9] = null;
          // The tactic's image is lib file fieldTick + 33. For example, tactic 2 loads /lib35.jg.
          images[9] = loadLibImage(fieldTick + 33);
          armyLevel = game.frameIndex[i];
          byte tacticChance =
              game.evaluateMove(
                  attackerIndex2,
                  armyLevel,
                  fieldTick);
          // nextRandom() % 100 is compared with the chance from evaluateMove, so a chance of 40
          // succeeds about 40% of the time. If nextRandom can be negative, the remainder is
          // negative and also passes the check.
          if (game.nextRandom() % 100 < tacticChance) {
            int tacticAmount =
                game.applyTactic(
                    attackerIndex2,
                    armyLevel,
                    fieldTick,
                    i,
                    true);
            // Stage gain is a third of the amount and skill training is a hundredth. For example,
            // an amount of 250 gives 83 and 2.
            game.advanceStage(attackerIndex2, tacticAmount / 3);
            game.trainSkillC(attackerIndex2, (byte) (tacticAmount / 100));
          } else {
            // When the tactic fails, a target with skill 6 may turn it back on the caster. That
            // roll uses keyAction % 100 rather than nextRandom.
            if (game.hasSkillP(armyLevel, 6)
                && game.canUseSkill(armyLevel, (int) i, (int) attackerIndex, fieldTick, false)) {
              byte code =
                  game.evaluateMove(
                      armyLevel,
                      attackerIndex2,
                      fieldTick);
              if (keyAction % 100 < code) {
                int tacticAmount =
                    game.applyTactic(
                        armyLevel,
                        attackerIndex2,
                        fieldTick,
                        attackerIndex,
                        false);
                game.trainSkillC(armyLevel, (byte) (tacticAmount / 100));
                game.advanceStage(armyLevel, tacticAmount / 3);
              }
            }
            game.battleMessage = "\u8ba1\u7b56\u5b9e\u65bd\u5931\u8d25!";
          }
          // Mobility is spent whether the tactic succeeds or fails, but not when the cell rejects
          // the tactic.
          game.mobility[attackerIndex] -= game.actionCost(fieldTick, game.enemyPieceIds[attackerIndex]);
          ambushFlag = false;
          actionPending = false;
          busy3 = true;
        } else {
          message = "\u6b64\u5730\u65e0\u6cd5\u4f7f\u7528\u8be5\u8ba1\u7b56";
          ambushFlag = false;
          actionPending = false;
          busy3 = true;
          fieldTick = 0;
        }
      }

    } else if (fieldTick == 15
        && (game.grid[cursorMapY + cameraY][cursorMapX + cameraX2] == 5
            || game.grid[cursorMapY + cameraY][cursorMapX + cameraX2] >= 7
                && game.grid[cursorMapY + cameraY][cursorMapX + cameraX2] <= 12)) {
      if (game.powers[attackerIndex2] >= 100) {
        actionDone = true;
        game.mobility[attackerIndex] -= game.actionCost(fieldTick, game.enemyPieceIds[attackerIndex]);
        images[9] = null;
        images[9] = loadLibImage(fieldTick + 33);
        game.battleMessage = "\u5947\u95e8\u9041\u7532\u65bd\u5c55\u5b8c\u6bd5";
        ambushFlag = false;
        fieldTick = 0;
        actionPending = false;
        busy3 = true;

        game.powers[attackerIndex2] -= 100;
        game.grid[cursorMapY + cameraY][cursorMapX + cameraX2] |= 0x20;
      }
    }
  }

  private void attackTarget() {
    if (BattleThread.kindOf(game.grid[cursorMapY + cameraY][cursorMapX + cameraX2]) == 2) {
      // Allows only targets where the sum of the two signed offsets is ±1. This covers orthogonal
      // neighbours, but also some diagonal cells whose offsets add up to ±1.
      if (Math.abs(cursorX - cameraX2 - cursorMapX + (cursorY - cameraY - cursorMapY)) == 1) {
        if (game.mobility[attackerIndex] >= 2) {
          // 查找目标格上的敌将
          byte i = 0;
          for (i = 0; i < game.bonusCount; i++) {
            if ((game.nodeStates[i] <= 0 || game.nodeStates[i] > 3)
                && (game.colIdx[i] == (byte) (cursorMapX + cameraX2))
                && (game.ownRows[i] == (byte) (cameraY + cursorMapY))) {
              break;
            }
          }
          if (i >= game.bonusCount) {
            attackMode = false;
            actionPending = false;
            busy3 = true;
            return;
          }
          armyLevel = game.frameIndex[i];
          // A melee attack costs 2 mobility. The battle data is handed to game and phase 2 is set,
          // so the ending flags are left untouched here.
          game.mobility[attackerIndex] -= 2;
          // The low 4 bits of the cell give the terrain used as mapType.
          game.mapType = (byte) (game.grid[cursorMapY + cameraY][cursorMapX + cameraX2] & 15);
          game.attacker = attackerIndex2;
          game.currentCell = armyLevel;
          game.cursorSlotA = attackerIndex;
          game.cursorSlotB = i;
          game.phase = 2;
          return;
        }
        message = "\u673a\u52a8\u529b\u4e0d\u8db3";
      } else {
        message = "\u653b\u51fb\u65e0\u6548!";
      }
    } else {
      message = "\u653b\u51fb\u65e0\u6548!";
    }
    attackMode = false;
    actionPending = false;
    busy3 = true;
  }

  /**
   * Left and right cycle commandIndex through 0 to 5, wrapping at both ends.
   */
  private void cycleTactic(int key) {
    switch (key) {
      case 4:
        if (commandIndex > 0) {
          commandIndex--;
        } else {
          commandIndex = 5;
        }
        return;

      case 6:
        if (commandIndex < 5) {
          commandIndex++;
        } else {
          commandIndex = 0;
        }
        return;
    }
  }

  /**
   * The view is 15 columns by 19 rows. The cursor moves inside the view first, then the camera
   * scrolls until it reaches gridWidth - 15 or gridHeight - 19. The status message is updated
   * after every move.
   */
  private void moveCursor(int key) {
    switch (key) {
      case 2:
        if (cursorMapY > 0) {
          cursorMapY--;
        } else if (cameraY > 0) {
          cameraY--;
        }
        break;

      case 8:
        if (cursorMapY < 18) {
          cursorMapY++;
        } else if (cameraY < game.gridHeight - 19) {
          cameraY++;
        }
        break;

      case 4:
        if (cursorMapX > 0) {
          cursorMapX--;
        } else if (cameraX2 > 0) {
          cameraX2--;
        }
        break;

      case 6:
        if (cursorMapX < 14) {
          cursorMapX++;
        } else if (cameraX2 < game.gridWidth - 15) {
          cameraX2++;
        }
        break;
    }
    // While a tactic is being aimed, the message shows whether it can be used on the cell now
    // under the cursor. The check matches the one in applyTactic.
    if (ambushFlag) {
      boolean canUseTactic = false;
      if (fieldTick != 15) {
        if (BattleThread.kindOf(game.grid[cursorMapY + cameraY][cursorMapX + cameraX2]) == 2) {
          for (byte i = 0; i < game.bonusCount; i++) {
            if ((game.nodeStates[i] <= 0 || game.nodeStates[i] > 3)
                && game.colIdx[i] == (byte) (cursorMapX + cameraX2)
                && game.ownRows[i] == (byte) (cursorMapY + cameraY)
                && game.canUseSkill(
                    game.enemyPieceIds[attackerIndex],
                    (int) attackerIndex,
                    (int) i,
                    fieldTick,
                    true)) {
              canUseTactic = true;
              break;
            }
          }
        }
      } else if (game.grid[cursorMapY + cameraY][cursorMapX + cameraX2] != 5
          && (game.grid[cursorMapY + cameraY][cursorMapX + cameraX2] < 7
              || game.grid[cursorMapY + cameraY][cursorMapX + cameraX2] > 12)) {
        canUseTactic = false;
      } else {
        canUseTactic = true;
      }
      message = canUseTactic ? "\u5f53\u524d\u8ba1\u7b56\u53ef\u4ee5\u4f7f\u7528" : "\u9009\u62e9\u8ba1\u7b56\u5b9e\u65bd\u5730\u70b9";
    } else if (infoMode) {
      if (game.difficulty <= 1) {
        message = "\u8bf7\u9009\u62e9\u8981\u4fa6\u5bdf\u7684\u6b66\u5c06";
      } else {
        message = "\u9ad8\u7ea7\u96be\u5ea6\u65e0\u6cd5\u67e5\u770b\u654c\u5c06\u60c5\u62a5";
      }
    } else if (attackMode) {
      message = "\u9009\u62e9\u6b32\u653b\u51fb\u654c\u5c06";
    } else if (BattleThread.kindOf(game.grid[cursorMapY + cameraY][cursorMapX + cameraX2]) == 1) {
      for (byte i = 0; i < game.enemyCount; i++) {
        if ((game.altXs[i] == (byte) (cursorMapX + cameraX2))
            && (game.altYs[i] == (byte) (cursorMapY + cameraY))
            && (game.enemyStates[i] == 0 || game.enemyStates[i] > 3)) {
          // Shows the own general's label followed by his remaining mobility. Generals in states 1
          // to 3 are skipped.
          StringBuffer info = new StringBuffer("");
          info.append(game.labels3[game.enemyPieceIds[i]]);
          byte mobility = game.mobility[i];
          info.append("\u961f \u673a\u52a8\u529b\uff1a");
          info.append(mobility);
          message = info.toString();
          break;
        }
      }

    } else if (BattleThread.kindOf(game.grid[cursorMapY + cameraY][cursorMapX + cameraX2]) == 2) {
      message = "\u654c\u5c06!";
    } else {
      message = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
    }
  }

  /**
   * Left and right move fieldTick one step and clamp it to the range 0 to frameDelay - 1. There is
   * no wrap.
   */
  private void changeTactic(int key) {
    switch (key) {
      case 4:
        fieldTick--;
        if (fieldTick < 0) {
          fieldTick++;
        }
        return;

      case 6:
        fieldTick++;
        if (fieldTick > frameDelay - 1) {
          fieldTick--;
        }
        return;
    }
  }

  private void changeCitySelection(int key) {
    logDebug("go to selCity");
    switch (key) {
      case 4:
        // Decrements first, then clamps at 0.
        if (--menuIndex >= 0) {
          break;
        }
        menuIndex = 0;
        break;

      case 6:
        // Moving right may go to cityCount, one slot past the last city, unless the attacker's
        // cardOwners is 100. In that case the index stays on the last city.
        if (++menuIndex >= game.cityCount) {
          if (game.cardOwners[game.attacker] != 100) {
            menuIndex = game.cityCount;
            break;
          }
          menuIndex--;
        }
        break;
    }
  }

  /**
   * Handles the 4-digit amount editor. Up and down change the selected digit but undo the change
   * if the value would exceed amounts[menuIndex]. Left and right pick the digit, or toggle
   * menuIndex or hintIndex in the sub-modes. Fire confirms and back cancels.
   */
  private void handleFire() {
    switch (keyAction) {
      case 1:
        if (busy2 || confirming) {
          return;
        }
        incrementDigit(digits, attackIndex);
        if (isGreaterThan(amounts[menuIndex], digits)) {
          decrementDigit(digits, attackIndex);
        }
        return;

      case 2:
        if (busy2 || confirming) {
          return;
        }
        decrementDigit(digits, attackIndex);
        if (isGreaterThan(amounts[menuIndex], digits)) {
          incrementDigit(digits, attackIndex);
        }
        return;

      case 4:
        if (busy2) {
          menuIndex ^= 1;
          return;
        }
        if (confirming) {
          hintIndex ^= 1;
          return;
        }
        attackIndex = increaseLevel(attackIndex);
        return;

      case 8:
        if (busy2) {
          menuIndex ^= 1;
          return;
        }
        if (confirming) {
          hintIndex ^= 1;
          return;
        }
        attackIndex = decreaseLevel(attackIndex);
        return;

      case 16:
        if (busy2) {
          busy2 = false;
          return;
        }
        if (!confirming) {
          confirming = true;
          return;
        }
        if (confirming) {
          if (confirmed) {
            confirmed = false;
            confirming = false;
            return;
          }
          if (hintIndex == 0) {
            short amount;
            // An amount of zero sets confirmed, so the next fire only closes the confirmation.
            if ((amount = digitsToShort(digits)) == 0) {
              confirmed = true;
              return;
            }
            if (menuIndex == 0) {
              // Converts one way at 4/3 and back at 3/4, using integer division. For example, 300
              // gives 400, and 400 gives 300. The result lands in the other pool.
              cameraX = (amount << 2) / 3;
              if (busy5) {
                game.attackDeltaA -= amount;
                game.attackDeltaB += (short) cameraX;
              } else {
                game.attackPower2[game.cityIndex] -= amount;
                game.alphaTable[game.cityIndex] += (short) cameraX;
              }
            } else {
              cameraX = amount * 3 / 4;
              if (busy5) {
                game.attackDeltaB -= amount;
                game.attackDeltaA += (short) cameraX;
              } else {
                game.alphaTable[game.cityIndex] -= amount;
                game.attackPower2[game.cityIndex] += (short) cameraX;
              }
            }
          }
          if (busy5) {
            // With busy5 set, phase becomes 1 for "yes" and 2 for "no". Otherwise showTip is
            // called with hintIndex.
            game.phase = (byte) (hintIndex + 1);
            return;
          }
          game.showTip((int) hintIndex);
          return;
        }
        return;

      case 32:
        if (busy5) {
          game.phase = 2;
          return;
        }
        game.showTip(1);
        break;
    }
  }

  // 数字递增：9+1 -> 0
  private static void incrementDigit(byte[] digits, byte index) {
    if (digits[index] < 9) {
      digits[index]++;
    } else {
      digits[index] = 0;
    }
  }

  // 数字递减：0-1 -> 9
  private static void decrementDigit(byte[] digits, byte index) {
    if (digits[index] > 0) {
      digits[index]--;
    } else {
      digits[index] = 9;
    }
  }

  // 比较数字数组表示的值是否大于阈值
  private boolean isGreaterThan(int threshold, byte[] digits) {
    short value;
    if ((value = digitsToShort(digits)) > threshold) {
      return true;
    }
    return false;
  }

  // 将4位数字组转为short (digits[3]为最高位)
  private static short digitsToShort(byte[] digits) {
    // Each digit must be 0 to 9, so the result is 0 to 9999 and fits in a short.
    return (short) (digits[3] * 1000 + digits[2] * 100 + digits[1] * 10
                    + digits[0]);
  }

  // 数位索引加一，最大为3
  private static byte increaseLevel(byte level) {
    if (level < 3) {
      level++;
    }
    return level;
  }

  // 数位索引减一，最小为0
  private static byte decreaseLevel(byte level) {
    if (level > 0) {
      level--;
    }
    return level;
  }

  // 将整数分解为4位数字组
  private static byte[] shortToDigits(short value) {
    byte[] digits = new byte[4];
    digits[3] = (byte) (value / 1000);

    if (digits[3] == 0) {
      digits[2] = (byte) (value / 100);
      digits[1] = (byte) (value / 10 % 10);
      digits[0] = (byte) (value % 10);
    }

    return digits;
  }

  /**
   * City-map cursor. actionE is the row, from 6 to 74, and actionD is the column, from 0 to 58,
   * both indexing cityGrid. Fire acts on the city in the current cell according to game.mode. A
   * cell value of 0 means no city.
   */
  private void handleKeyInput() {
    // A pending message takes the next key only to dismiss it and return to phase 1.
    if (messagePending) {
      messagePending = false;
      game.phase = 1;
      return;
    }
    switch (keyAction) {
      case 1:
        if (actionE > 6) {
          actionE--;
        }
        break;

      case 2:
        if (actionE < 74) {
          actionE++;
        }
        break;

      case 4:
        if (actionD > 0) {
          actionD--;
        }
        break;

      case 8:
        if (actionD < 58) {
          actionD++;
        }
        break;

      case 16:
        switch (game.mode) {
          case 0:
            // Mode 0 accepts only cities owned by the current ruler.
            if (cityGrid[actionE][actionD] > 0
                && game.baseStats[game.curCity] == game.owners[cityGrid[actionE][actionD]]) {
              byte city = cityGrid[actionE][actionD];
              game.selectTarget(city, 0);
              return;
            }
            break;
          case 1:
          case 12:
            if (cityGrid[actionE][actionD] > 0) {
              byte city = cityGrid[actionE][actionD];
              // Modes 1 and 12 need a different city with the same owner, and differs() must be
              // true.
              if (game.cityIndex != city && game.owners[game.cityIndex] == game.owners[city]) {
                if (BattleThread.differs(game.cityIndex, city)) {
                  game.selectTarget(city, 0);
                }
              }
              return;
            }
            break;
          case 3:
            if (cityGrid[actionE][actionD] > 0) {
              byte city = cityGrid[actionE][actionD];
              // Mode 3 needs an enemy city that allows() accepts and that holds no unit.
              if (game.owners[game.cityIndex] != game.owners[city]
                  && game.allows(game.cityIndex, city)
                  && !game.containsUnit(city)) {
                game.selectTarget(city, 0);
              }
              return;
            }
            break;
          case 4:
            if (cityGrid[actionE][actionD] > 0) {
              byte city = cityGrid[actionE][actionD];
              game.selectTarget(city, 0);
              return;
            }
            break;
          case 20:
          case 21:
            if (cityGrid[actionE][actionD] > 0) {
              byte city = cityGrid[actionE][actionD];
              logDebug("objCity:" + city);
              if (game.owners[city] > 0
                  && game.owners[game.cityIndex] != game.owners[city]) {
                game.selectTarget(city, 0);
              }
              return;
            }
            break;
          case 22:
            if (cityGrid[actionE][actionD] > 0) {
              byte city = cityGrid[actionE][actionD];
              if (game.owners[city] == game.baseStats[game.curCity]) {
                game.cityIndex = city;
                game.phase = 1;
                return;
              }
            }
            break;
          case 111:
            if (cityGrid[actionE][actionD] > 0) {
              byte city = cityGrid[actionE][actionD];
              // Mode 111 needs an unowned city. Any other city shows a prompt instead.
              if (game.owners[city] == 0) {
                game.setupFormation(cityGrid[actionE][actionD]);
                game.mode = 0;
                game.requestAction((byte) 8);
                return;
              }
              messagePending = true;
              message2 = "\u8bf7\u9009\u62e9\u7a7a\u57ce!";
            }
            break;
        }
        break;
      case 32:
        if (game.mode == 111) {
          cityIndex = 0;
          switchScreen((byte) 1);
        } else {
          game.selectTarget((byte) 1, 1);
        }
        break;
    }
    // Runs after every key except the dismissal of a pending message.
    updateCityInfo();
  }

  /**
   * The argument is ignored, and keyAction is always reset to 0.
   */
  public final void clearState(byte value) {
    this.keyAction = 0;
  }

  public final int getState() {
    return this.keyAction;
  }

  /**
   * Reads /lib<index>.jg and writes a standard PNG signature and IHDR header over its first 16
   * bytes before decoding. Returns null when decoding throws. A missing resource leaves sp null,
   * and the header writes then throw.
   */
  private synchronized Image loadLibImage(int index) {
    logDebug("*****\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01createImage:lib" + index + "jg");
    Image img = null;
    byte[] sp = null;
    int len = 0;
    String path = "/lib" + index + ".jg";
    try {
      InputStream is = getClass().getResourceAsStream(path);
      // Sizes the buffer from available(), and a single read() may return fewer bytes than that.
      // len becomes the count actually read.
      sp = new byte[len = is.available()];
      len = is.read(sp);
      is.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // 恢复PNG文件头
    sp[0] = (byte) 137;
    sp[1] = (byte) 80;
    sp[2] = (byte) 78;
    sp[3] = (byte) 71;
    sp[4] = (byte) 13;
    sp[5] = (byte) 10;
    sp[6] = (byte) 26;
    sp[7] = (byte) 10;
    sp[8] = (byte) 0;
    sp[9] = (byte) 0;
    sp[10] = (byte) 0;
    sp[11] = (byte) 13;
    sp[12] = (byte) 73;
    sp[13] = (byte) 72;
    sp[14] = (byte) 68;
    sp[15] = (byte) 82;
    try {
      img = Image.createImage(sp, 0, len);
    } catch (Exception e) {
    }
    return img;
  }
}
