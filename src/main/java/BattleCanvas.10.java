import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener
{

    // Moves the cursor on the options screen and applies the chosen settings on confirm.
    private void handleKeyState()
    {
        // Key codes here are bit values: 1 up, 2 down, 4 left, 8 right, 16 confirm, 32 back.
        switch(keyAction)
        {

        default:
            break;

        case 2:
            if(fieldTick < 2)
                fieldTick++;
            break;

        case 8:
            if(confirming)
            {
                hintIndex = 1;
                break;
            }
            // The value is raised first and then clamped to the row's ceiling. For example, row 0
            // at 1 becomes 2 and is clamped back to 1.
            animTable[fieldTick]++;
            if(fieldTick < 2 && animTable[fieldTick] > 1)
                animTable[fieldTick] = 1;
            if(fieldTick == 2 && animTable[fieldTick] > 4)
                animTable[fieldTick] = 4;
            break;

        case 1:
            if(fieldTick > 0)
                fieldTick--;
            break;

        case 4:
            if(confirming)
            {
                hintIndex = 0;
                break;
            }
            // The value is lowered, then clamped at 0 so it never goes negative.
            animTable[fieldTick]--;
            if(animTable[fieldTick] < 0)
                animTable[fieldTick] = 0;
            break;

        case 32:
            switchScreen((byte)6);
            break;

        // Confirm takes two presses. The first press only opens the prompt; the second applies the
        // settings when hintIndex is 0, and leaves the screen either way.
        case 16:
            if(confirming)
            {
                if(hintIndex == 0)
                {
                    // Row 2 is the volume level.
                    pendingAction = animTable[2];
                    // A row 0 value of 0 means music is enabled.
                    if(animTable[0] == 0)
                        hasSelection = true;
                    else
                        hasSelection = false;
                    if(hasSelection)
                    {
                        // If musicId is 0, no track is playing, so playback is started instead of
                        // only changing the volume.
                        if(musicId == 0)
                            playMusic(1);
                        else
                            setVolume(pendingAction);
                    } else
                    if(musicId > 0)
                    {
                        // The volume is stored before the music is stopped, so the chosen level is
                        // kept even while music is off.
                        setVolume(pendingAction);
                        stopMusic();
                    }
                }
                switchScreen((byte)6);
            } else
            {
                confirming = true;
            }
            break;
        }
    }

    /**
     * Each call handles only the first pending state it finds, in this order: an open message, the
     * bonus display, the battle animation, then menu input. One key press therefore clears one
     * layer.
     */
    public final void advanceMessage()
    {
        if(messagePending)
        {
            messagePending = false;
            return;
        }
        if(bonusB >= 0)
        {
            bonusB = -1;
            game.phase = 1;
            return;
        }
        // A battleAnim of 100 is a finished animation and only resets to 0. Any other positive
        // value is copied into battlePhase.
        if(battleAnim == 100)
        {
            battleAnim = 0;
            return;
        }
        if(battleAnim > 0)
        {
            battlePhase = battleAnim;
            return;
        }
        if(awaitingInput)
        {
            switch(keyAction)
            {
            case 4:
                // avatarMap stays within 0..5.
                if(avatarMap > 0)
                    avatarMap--;
                return;

            case 8:
                if(avatarMap < 5)
                    avatarMap++;
                return;

            case 16:
                // Option 5 is refused when the attacker's cardOwners entry is 100. It is also
                // refused when the circular distance to the current city's base position is 25 or
                // less.
                if(avatarMap == 5 && game.cardOwners[attackerIndex2] == 100)
                {
                    message2 = GameText.limitReachedMessage;
                    messagePending = true;
                    return;
                }
                if(avatarMap == 5)
                {
                    if(BattleThread.circularDistance(game.positions[attackerIndex2], game.positions[game.baseStats[game.curCity]]) <= 25)
                    {
                        message2 = GameText.tooCloseMessage;
                        messagePending = true;
                        return;
                    }
                }
                // The first time option 3 is confirmed, it plays animation 2 and sets
                // counterAttack. A second confirm of option 3 then falls through and ends input.
                if(!counterAttack && awaitingInput && avatarMap == 3)
                {
                    battleAnim = 2;
                    counterAttack = true;
                    battleText = "\u826f\u79bd\u62e9\u6728,\u4f55\u4e0d\u8d81\u6b64\u53e6\u6295\u660e\u4e3b...";
                    return;
                }
                awaitingInput = false;
                break;

            default:
                return;
            }
        }
    }

    // Buys the selected item; items 15, 23, 21, 22 and 30 also require a matching general or enough morale.
    private void resolveCommand()
    {
        // Every branch reports its result the same way. Success gives phase 1 or handleChoice(0).
        // Not enough money gives phase 3 or handleChoice(2). Failing the requirement gives phase 4
        // or handleChoice(3). busy5 chooses whether phase is set directly or handleChoice is
        // called.
        byte byte0;
        if((byte0 = navigateMenuStat(actionC, menuIndex)) == 15)
        {
            // The morale check reads the attackerIndex2 slot, while the general check reads the
            // game.attacker slot.
            if(game.alive2[game.attacker] == 5 || game.morale[attackerIndex2] >= 95)
            {
                if(recruitUnit(byte0))
                {
                    // The stock flag is set to 1 only for these restricted items, and only after a
                    // successful purchase.
                    if(busy5)
                        game.cityStock[game.current] = 1;
                    else
                        game.foodStock[game.current2] = 1;
                    if(busy5)
                        game.phase = 1;
                    else
                        game.handleChoice(0);
                } else
                if(busy5)
                    game.phase = 3;
                else
                    game.handleChoice(2);
            } else
            if(busy5)
                game.phase = 4;
            else
                game.handleChoice(3);
            return;
        }
        if(byte0 == 23)
        {
            if(game.alive2[game.attacker] == 6 || game.morale[attackerIndex2] >= 95)
            {
                if(recruitUnit(byte0))
                {
                    if(busy5)
                        game.cityStock[game.current] = 1;
                    else
                        game.foodStock[game.current2] = 1;
                    if(busy5)
                        game.phase = 1;
                    else
                        game.handleChoice(0);
                } else
                if(busy5)
                    game.phase = 3;
                else
                    game.handleChoice(2);
            } else
            if(busy5)
                game.phase = 4;
            else
                game.handleChoice(3);
            return;
        }
        if(byte0 == 21)
        {
            if(game.alive2[game.attacker] == 26 || game.morale[attackerIndex2] >= 95)
            {
                if(recruitUnit(byte0))
                {
                    if(busy5)
                        game.cityStock[game.current] = 1;
                    else
                        game.foodStock[game.current2] = 1;
                    if(busy5)
                        game.phase = 1;
                    else
                        game.handleChoice(0);
                } else
                if(busy5)
                    game.phase = 3;
                else
                    game.handleChoice(2);
            } else
            if(busy5)
                game.phase = 4;
            else
                game.handleChoice(3);
            return;
        }
        if(byte0 == 22)
        {
            // Item 22 has no general requirement; it needs morale of at least 90.
            if(game.morale[attackerIndex2] >= 90)
            {
                if(recruitUnit(byte0))
                {
                    if(busy5)
                        game.cityStock[game.current] = 1;
                    else
                        game.foodStock[game.current2] = 1;
                    if(busy5)
                        game.phase = 1;
                    else
                        game.handleChoice(0);
                    return;
                }
                if(busy5)
                    game.phase = 3;
                else
                    game.handleChoice(2);
                return;
            }
            if(busy5)
                game.phase = 4;
            else
                game.handleChoice(3);
            return;
        }
        if(byte0 == 30)
        {
            // Item 30 is allowed only when the alive2 entry is exactly 161, and morale cannot
            // stand in for it.
            if(game.alive2[attackerIndex2] == 161)
            {
                if(recruitUnit(byte0))
                {
                    if(busy5)
                        game.cityStock[game.current] = 1;
                    else
                        game.foodStock[game.current2] = 1;
                    if(busy5)
                        game.phase = 1;
                    else
                        game.handleChoice(0);
                    return;
                }
                if(busy5)
                    game.phase = 3;
                else
                    game.handleChoice(2);
                return;
            }
            if(busy5)
                game.phase = 4;
            else
                game.handleChoice(3);
            return;
        }
        // Items with no requirement skip the check and leave the stock flags unchanged.
        if(recruitUnit(byte0))
        {
            if(busy5)
                game.phase = 1;
            else
                game.handleChoice(0);
        } else
        if(busy5)
            game.phase = 3;
        else
            game.handleChoice(2);
    }

    // Pays the item's price and equips it; returns false when there is not enough money.
    private boolean recruitUnit(byte byte0)
    {
        // The price is looked up from cityIds using the item id.
        short word0 = game.cityIds[byte0];
        if(busy5)
        {
            // The balance is checked before subtracting, so it never goes below zero. For example,
            // a balance of 100 and a price of 30 leaves 70, while a price of 120 returns false
            // with nothing changed.
            if(game.attackDeltaA < word0)
                return false;
            game.attackDeltaA -= word0;
            // If actionC is 3, the item goes into ages; any other action writes cardFlags.
            if(actionC == 3)
                game.ages[attackerIndex2] = byte0;
            else
                game.cardFlags[attackerIndex2] = byte0;
        } else
        {
            if(game.attackPower2[game.current2] < word0)
                return false;
            game.attackPower2[game.current2] -= word0;
            if(actionC == 3)
                game.ages[game.attacker] = byte0;
            else
                game.cardFlags[game.attacker] = byte0;
        }
        return true;
    }

    /**
     * Up and down (2, 8) move bonusLevel within 0..3. Left and right (4, 6) change that row's
     * value. The upper bound is j - 1: row 0 allows 0..4 and the other rows allow 0..3.
     */
    private void navigateMenu(int i)
    {
        int j;
        if(game.bonusLevel == 0)
            j = 5;
        else
            j = 4;
        switch(i)
        {
        case 2:
            if(game.bonusLevel > 0)
                game.bonusLevel--;
            break;

        case 8:
            if(game.bonusLevel < 3)
                game.bonusLevel++;
            break;

        case 4:
            if(game.bonusTypes[game.bonusLevel] > 0)
                game.bonusTypes[game.bonusLevel]--;
            break;

        case 6:
            if(game.bonusTypes[game.bonusLevel] < j - 1)
                game.bonusTypes[game.bonusLevel]++;
            break;

        default:
            break;
        }
    }

    /**
     * animFrame stays within 0..3.
     */
    private void moveSubmenu(int i)
    {
        switch(i)
        {
        case 4:
            if(animFrame > 0)
                animFrame--;
            break;

        case 6:
            if(animFrame < 3)
                animFrame++;
            break;

        default:
            break;
        }
    }

    /**
     * While a message is open, a key press only dismisses it. If busy4 is set, dismissing it moves
     * the game to phase 2 instead of restoring the menu state.
     */
    final void onKeyPressed()
    {
        if(messagePending)
        {
            messagePending = false;
            if(busy4)
            {
                busy4 = false;
                game.phase = 2;
                return;
            }
            game.gamma = 1;
            if(needsRefresh)
            {
                needsRefresh = false;
                game.enabled = true;
            }
            game.bonusTypes[0] = 1;
            return;
        }
        // While enabled is set, all key input is ignored.
        if(enabled)
            return;
        switch(keyAction)
        {
        case 1:
            // Up and down both flip optionToggled, so either key toggles it.
            if(difficulty == 1 && armed)
            {
                if(optionToggled)
                    optionToggled = false;
                else
                    optionToggled = true;
            } else
            if(difficulty == 2 && !hintShown)
                navigateMenu(2);
            break;

        case 2:
            if(difficulty == 1 && armed)
            {
                if(optionToggled)
                    optionToggled = false;
                else
                    optionToggled = true;
            } else
            if(difficulty == 2 && !hintShown)
                navigateMenu(8);
            break;

        case 32:
            if(game.gamma == 2 && game.cooldownA == 0)
                game.gamma = 1;
            if(hintShown)
            {
                hintShown = false;
                strategyIndex = 0;
            }
            break;

        case 4:
            if(difficulty == 1)
                moveSubmenu(4);
            else
            if(game.gamma == 1)
            {
                if(speed > 0)
                    speed--;
                break;
            } else
            if(hintShown && strategyIndex > 0)
                strategyIndex--;
            else
            if(!hintShown)
                navigateMenu(4);
            break;

        case 8:
            if(difficulty == 1)
                moveSubmenu(6);
            else
            if(game.gamma == 1)
            {
                if(speed <= 0)
                    speed++;
                break;
            } else
            if(hintShown && strategyIndex < 5)
                strategyIndex++;
            else
            if(!hasShop)
                navigateMenu(6);
            break;

        case 16:
            // Confirming with the toggle on ends the turn. busy6 stays false only when count is
            // exactly 100.
            if(difficulty == 1 && optionToggled)
            {
                endTurn = true;
                if(count == 100)
                    busy6 = false;
                else
                    busy6 = true;
                // The closing message is shown only when busy6 is false and flagS is set.
                // Dismissing it then goes to phase 2 through busy4.
                if(!busy6 && flagS)
                {
                    messagePending = true;
                    busy4 = true;
                    message2 = "\u6a21\u62df\u7ed3\u675f";
                }
                break;
            }
            switch(difficulty)
            {
            case 1:
                // Moving from difficulty 1 to 2 drops the three images so their memory can be
                // reclaimed.
                difficulty++;
                bgImage = null;
                backgroundImage = null;
                titleImage = null;
                break;

            case 2:
                // A message is always shown after a strategy is picked. The cost check runs before
                // canUseAction, so an unaffordable strategy is never attempted.
                if(hintShown)
                {
                    hintShown = false;
                    messagePending = true;
                    if(game.actionsTaken < BattleThread.actionCost(strategyIndex))
                    {
                        message2 = "\u6218\u672f\u80fd\u529b\u4e0d\u591f";
                        break;
                    }
                    if(game.canUseAction(strategyIndex))
                    {
                        // The name shown is the first two characters of the strategy name.
                        message2 = (new StringBuffer("\u8ba1\u7b56[")).append(GameText.strategyNames[strategyIndex].substring(0, 2)).append("] \u65bd\u7528\u6210\u529f\uff01").toString();
                        if(strategyIndex == 1)
                        {
                            needsRefresh = true;
                            game.checkEscape();
                        } else
                        if(strategyIndex == 5)
                        {
                            // Strategy 5 sets enabled, which blocks further key input. It also
                            // clears the result message, so that message is never shown, and
                            // resets the bonus menu to row 0 with value 0.
                            enabled = true;
                            game.cursorMode = 40;
                            messagePending = false;
                            game.bonusLevel = 0;
                            game.bonusTypes[0] = 0;
                            game.gamma = 1;
                        }
                    } else
                    {
                        message2 = (new StringBuffer("\u8ba1\u7b56[")).append(GameText.strategyNames[strategyIndex].substring(0, 2)).append("] \u65bd\u7528\u5931\u8d25\uff01").toString();
                    }
                } else
                if(game.gamma == 1 && game.cooldownA == 0)
                    game.gamma = 2;
                else
                if(game.bonusTypes[0] == 4)
                {
                    // bonusTypes[0] value 4 opens the strategy list. If a strategy is already in
                    // progress (actionCode is not 0), it shows a message and resets the value to 0
                    // instead.
                    if(game.actionCode != 0)
                    {
                        messagePending = true;
                        message2 = "\u8ba1\u7b56\u4f7f\u7528\u4e2d!";
                        game.bonusTypes[0] = 0;
                    } else
                    {
                        hintShown = true;
                        strategyIndex = 0;
                        game.bonusLevel = 0;
                    }
                } else
                {
                    game.gamma = 1;
                    game.bonusLevel = 0;
                }
                break;

            default:
                break;
            }
            break;

        default:
            return;
        }
    }

    private String messageFor(int i)
    {
        // Codes not listed here return an empty string.
        String s = "";
        switch(i)
        {

        // Codes 100 and 4 both show the game's current battleMessage.
        case 100:
            s = game.battleMessage;
            break;

        case 4:
            s = game.battleMessage;
            break;

        case 15:
            s = "\u5f53\u524d\u6b66\u5c06\u6bcb\u9700\u6cbb\u7597!";
            break;

        case 17:
            s = "\u6b66\u5c06\u4f53\u529b\u6062\u590d\u4e86";
            break;

        case 12:
            s = "\u91d1\u5b50\u4e0d\u8db3,\u65e0\u6cd5\u8d2d\u4e70\u5175\u5668!";
            break;

        case 13:
            s = "\u9601\u4e0b\u65e0\u80fd\u529b\u8d2d\u4e70\u6b64\u5175\u5668!";
            break;

        case 11:
            s = "\u6b66\u5668\u8d2d\u4e70\u6210\u529f!";
            break;

        case 14:
            s = "\u8d2d\u4e70\u6210\u529f!";
            break;

        case 21:
            s = "\u654c\u519b\u5360\u9886\u6211\u65b9\u57ce\u6c60!";
            break;

        case 5:
            s = "\u654c\u65b9\u5168\u519b\u9003\u7a9c!";
            break;

        case 2:
            s = "\u654c\u519b\u653b\u6253\u6211\u519b!";
            break;

        case 3:
            s = "\u654c\u5c06\u9041\u9003!";
            break;

        case 8:
            // Code 8 also sets game.phase to 1 as a side effect of fetching its text.
            s = "\u5927\u738b\u6218\u4ea1!";
            game.phase = 1;
            break;

        case 18:
            s = "\u65e0\u57ce\u53ef\u9000\uff0c\u80cc\u6c34\u4e00\u6218\u5427";
            break;

        case 9:
            s = "\u5927\u738b\u6240\u5728\u57ce\u5e02\u88ab\u653b\u5360,\u65e0\u53ef\u9000\u57ce\u5e02!";
            break;

        case 7:
            s = "\u6211\u519b\u7cae\u8349\u8017\u7aed,\u5168\u519b\u64a4\u9000!";
            break;

        case 6:
            s = "\u654c\u65b9\u7cae\u8349\u8017\u7aed,\u5df2\u5168\u519b\u9003\u7a9c!";
            break;

        case 16:
            s = "\u91d1\u5b50\u4e0d\u591f,\u65e0\u6cd5\u8fdb\u884c\u6cbb\u7597!";
            break;

        case 10:
            s = "\u9000\u51fa\u6751\u5e84!";
            break;

        case 19:
            s = "\u6b66\u5c06\u4e2d\u8ba1,\u65e0\u6cd5\u52a8\u5f39!";
            break;

        case 20:
        // Codes 20 and 22 share the same text.
        case 22:
            s = "\u6218\u4e89\u56de\u5408\u7ed3\u675f\uff01";
            break;

        default:
            break;
        }
        return s;
    }

    public boolean isActive = false;
    private Image panelImage;
    private Image titleImage;
    private Image backgroundImage;
    private Image bgImage;
    private byte keyAction;
    private BattleThread game;
    private byte menuIndex;
    private boolean messagePending;
    private boolean confirming;
    private byte hintIndex;
    private byte actionC;
    private String message2;
    private byte musicId;
    private byte pendingAction;
    private boolean hasSelection;
    private byte[] animTable;
    private byte fieldTick;
    private boolean hasShop;
    boolean ready;
    private byte strategyIndex;
    private byte counter;
    public byte mode;
    private short savedIndex;
    public short attackerIndex2;
    public short armyLevel;
    public boolean finished2;
    private boolean active;
    public byte speed;
    public byte difficulty;
    private byte animFrame;
    boolean busy4;
    private int charsPerLine;
    private int cursorRow;
    public boolean enabled;
    private byte arrowDir;
    private boolean needsRefresh;
    private boolean hintShown;
    private byte battlePhase;
    private byte avatarMap;
    private boolean awaitingInput;
    private byte battleAnim;
    private boolean counterAttack;
    private String battleText;
    private byte bonusB;
    public boolean busy5;
    private int originX;
    byte count;
    boolean optionToggled;
    boolean armed;
    boolean flagS;
    boolean busy6;
    boolean endTurn;
}
