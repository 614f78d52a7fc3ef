import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas
extends GameCanvas
implements CommandListener {
    public boolean isActive = false;
    private Random random;
    private byte phase;
    private Image[] images;
    private Image cursorImage;
    private Image headerImage;
    private byte keyAction;
    private BattleThread game;
    private byte menuIndex;
    private byte cursorIndex;
    private byte column;
    private boolean messagePending;
    private boolean confirming;
    private boolean busy;
    private byte hintIndex;
    private byte closeIndex;
    private byte actionC;
    private byte actionD;
    private String message;
    private String line;
    private byte pendingAction;
    private byte cityIndex;
    private byte groupIndex;
    private byte currentForce;
    private boolean closeRequested;
    private short scrollX;
    private short[] enemyHp;
    private byte listCount;
    private byte pageCount;
    private byte pageIndex;
    private boolean editing;
    private boolean cursorVisible;
    private boolean inBattle;
    private byte attackIndex;
    private byte[] digits;
    private short amount;
    private byte dataType;
    private byte[][] cellValues;
    private short exp;
    private boolean confirmed;
    private short[] attackPower;
    private short[] amounts;
    private short bossHp;
    private byte dialogIndex;
    private Sango game2;
    boolean busy3;
    private byte pendingAction2;
    private String statusText;
    public byte mode;
    private short attackerDamage;
    private short bonusB;
    public short armyLevel;
    public byte speed;
    public byte difficulty;
    boolean busy4;
    public boolean arrowShown;
    public boolean enabled;
    public boolean active2;
    public boolean busy5;
    private boolean pendingTarget;
    private boolean finished;
    private byte actionCode;
    public boolean exitRequested;
    byte count;
    boolean armed;
    boolean hasShop;
    boolean flagS;
    boolean busy6;
    boolean endTurn;

    /**
     * Per-frame key dispatch for the screen selected by phase. keyAction holds one key bit per
     * frame: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 back, as the cases use them. Each phase
     * reads and changes only its own subset of the shared cursor and flag fields, so a phase
     * relies on those fields having been reset when it was entered.
     */
    public final void update() {
        switch (this.phase) {
            case 4: {
                this.handleKeyInput();
                return;
            }
            case 5: {
                // While a close is pending, any key at all restarts the script before the normal
                // key handling runs.
                if (this.closeRequested && this.keyAction > 0) {
                    this.game.restartScript();
                    return;
                }
                switch (this.keyAction) {
                    case 16: {
                        // Fire walks dialogIndex through 0, 1, 2 and back to 0. hintIndex 0 at
                        // step 0 advances the dialog; any other value restarts the script at once.
                        // On the wrap back to 0, hintIndex 1 also restarts the script.
                        if (this.dialogIndex == 0) {
                            if (this.hintIndex == 0) {
                                this.dialogIndex = 1;
                                break;
                            }
                            this.game.restartScript();
                            break;
                        }
                        if (this.dialogIndex == 1) {
                            this.dialogIndex = 2;
                            break;
                        }
                        this.dialogIndex = 0;
                        if (this.hintIndex != 1) break;
                        this.game.restartScript();
                        break;
                    }
                    case 32: {
                        this.game.restartScript();
                        break;
                    }
                    case 4: 
                    case 8: {
                        // The XOR toggles hintIndex between 0 and 1, so left and right act as a
                        // two-way yes/no choice.
                        this.hintIndex = (byte)(this.hintIndex ^ 1);
                        break;
                    }
                    case 1: {
                        // Scrolling members only works once the dialog has left step 0.
                        if (this.dialogIndex == 0) break;
                        this.menuIndex = (byte)(this.menuIndex - 1);
                        if (this.menuIndex >= 0) {
                            // The old avatar reference is dropped before the next one loads, so
                            // two portraits are never held together.
                            this.images[2] = null;
                            this.images[2] = this.loadAvatar(this.game.memberIds[this.game.selectedGroup][this.menuIndex]);
                            break;
                        }
                        // Clamps at the first member. The avatar is not reloaded here, because the
                        // index has not changed from the one already shown.
                        this.menuIndex = 0;
                        break;
                    }
                    case 2: {
                        if (this.dialogIndex == 0) break;
                        this.menuIndex = (byte)(this.menuIndex + 1);
                        if (this.menuIndex < this.game.memberCounts[this.game.selectedGroup]) {
                            this.images[2] = null;
                            this.images[2] = this.loadAvatar(this.game.memberIds[this.game.selectedGroup][this.menuIndex]);
                            break;
                        }
                        // Stepping past the last member undoes the increment, so menuIndex stays
                        // below memberCounts of the selected group.
                        this.menuIndex = (byte)(this.menuIndex - 1);
                        break;
                    }
                }
                return;
            }
            case 6: {
                // A pending message eats the first key press, so that key does not also move the
                // cursor.
                if (this.messagePending) {
                    this.messagePending = false;
                    return;
                }
                switch (this.keyAction) {
                    case 4: {
                        // When busy is false, left and right move the row cursor (0..5, wrapping).
                        // When busy is true, they move the column (0..3, wrapping) within the row.
                        if (!this.busy) {
                            if (this.cursorIndex > 0) {
                                this.cursorIndex = (byte)(this.cursorIndex - 1);
                                break;
                            }
                            this.cursorIndex = 5;
                            break;
                        }
                        if (this.column > 0) {
                            this.column = (byte)(this.column - 1);
                            break;
                        }
                        this.column = 3;
                        break;
                    }
                    case 8: {
                        if (!this.busy) {
                            if (this.cursorIndex < 5) {
                                this.cursorIndex = (byte)(this.cursorIndex + 1);
                                break;
                            }
                            this.cursorIndex = 0;
                            break;
                        }
                        if (this.column < 3) {
                            this.column = (byte)(this.column + 1);
                            break;
                        }
                        this.column = 0;
                        break;
                    }
                    // The first fire press enters column selection in the current row. The second
                    // press opens the screen for the (row, column) cell. The byte passed to each
                    // open call matches the phase number that screen's key handling uses in this
                    // switch.
                    case 16: {
                        if (!this.busy) {
                            this.busy = true;
                            this.column = 0;
                            break;
                        }
                        if (this.busy && this.cursorIndex == 0 && this.column == 0) {
                            this.game.openCityView((byte) 1);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 0 && this.column == 1) {
                            this.game.openMapView((byte) 3);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 0 && this.column == 2) {
                            this.game.openMenu((byte) 2);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 0 && this.column == 3) {
                            this.game.openGoldEntry((byte) 12);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 1 && this.column == 0) {
                            this.game.openMenu((byte) 6);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 1 && this.column == 1) {
                            this.game.openOfficerSelect((byte) 7);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 1 && this.column == 2) {
                            this.game.openTroopAllocation((byte) 8);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 1 && this.column == 3) {
                            this.game.openAmountEntry((byte) 9);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 2 && this.column == 0) {
                            this.game.openNotice((byte) 10);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 2 && this.column == 1) {
                            this.game.openGoldOffer((byte) 11);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 2 && this.column == 2) {
                            this.game.openConfirmDialog((byte) 13);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 2 && this.column == 3) {
                            this.game.openPairEntry((byte) 14);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 3 && this.column == 0) {
                            this.game.openOfficerView((byte) 5);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 3 && this.column == 1) {
                            this.game.openMenu((byte) 20);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 3 && this.column == 2) {
                            this.game.openRecordView((byte) 21);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 3 && this.column == 3) {
                            this.game.openMenu((byte) 4);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 4 && this.column == 0) {
                            this.game.openCandidateList((byte) 15);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 4 && this.column == 1) {
                            this.game.openBattleScreen((byte) 16);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 4 && this.column == 2) {
                            this.game.openControlScreen((byte) 18);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 4 && this.column == 3) {
                            this.game.openInfoView((byte) 19);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 5 && this.column == 0) {
                            this.game.openMenu((byte) 22);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 5 && this.column == 1) {
                            this.game.openMenu((byte) 23);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 5 && this.column == 2) {
                            // This cell switches to phase 24 directly instead of going through the
                            // game object.
                            this.setPhase((byte) 24);
                            break;
                        }
                        if (this.busy && this.cursorIndex == 5 && this.column == 3) {
                            this.game2.exitGame();
                            break;
                        }
                        break;
                    }
                    case 32: {
                        // Back first leaves column selection. Only a second back press returns to
                        // game.returnMenu.
                        if (this.busy) {
                            this.busy = false;
                            break;
                        }
                        this.game.openMenu(this.game.returnMenu);
                        break;
                    }
                }
                return;
            }
            case 7: {
                byte by;
                switch (this.keyAction) {
                    case 1: {
                        if (this.confirming || this.closeRequested || this.menuIndex <= 0) break;
                        this.menuIndex = (byte)(this.menuIndex - 1);
                        break;
                    }
                    case 2: {
                        // Works out the highest menuIndex on the current page. Pages hold 10 rows,
                        // shown as 0..9. On a single page the limit is listCount, which lets the
                        // cursor rest one past the last entry on the "done" row. On the last of
                        // several pages the limit is listCount % 10. Example: 23 entries make 3
                        // pages, and the last page limit is 3, so rows 0..2 are entries and row 3
                        // is done.
                        if (this.pageCount == 1) {
                            by = this.listCount;
                        } else if (this.pageIndex < this.pageCount - 1) {
                            by = 9;
                        } else {
                            by = (byte)(this.listCount % 10);
                        }
                        if (this.confirming || this.closeRequested || this.menuIndex >= by) break;
                        this.menuIndex = (byte)(this.menuIndex + 1);
                        break;
                    }
                    case 4: {
                        // Left and right serve only one layer at a time: the close dialog first,
                        // then the confirm prompt, then page flipping. Flipping resets the row to
                        // the top.
                        if (this.closeRequested) {
                            this.closeIndex = (byte)(this.closeIndex ^ 1);
                            break;
                        }
                        if (this.confirming) {
                            this.hintIndex = (byte)(this.hintIndex ^ 1);
                            break;
                        }
                        if (this.pageIndex <= 0) break;
                        this.pageIndex = (byte)(this.pageIndex - 1);
                        this.menuIndex = 0;
                        break;
                    }
                    case 8: {
                        if (this.closeRequested) {
                            this.closeIndex = (byte)(this.closeIndex ^ 1);
                            break;
                        }
                        if (this.confirming) {
                            this.hintIndex = (byte)(this.hintIndex ^ 1);
                            break;
                        }
                        if (this.pageIndex >= this.pageCount - 1) break;
                        this.pageIndex = (byte)(this.pageIndex + 1);
                        this.menuIndex = 0;
                        break;
                    }
                    case 16: {
                        // In the close dialog, closeIndex 0 answers 0 and anything else answers 1.
                        if (this.closeRequested) {
                            if (this.closeIndex == 0) {
                                this.game.confirmClose(0);
                                break;
                            }
                            this.game.confirmClose(1);
                            break;
                        }
                        if (this.game.singleSelection) {
                            // n is the absolute list position. enemyHp[n] maps it to the id that
                            // indexes game.selected.
                            int n = this.menuIndex + this.pageIndex * 10;
                            if (!this.confirming && n < this.listCount) {
                                // Single selection: scrollX holds the chosen id, and 0 means
                                // nothing is chosen, so id 0 can never be the selection. Picking
                                // the same entry again clears it. Picking a different entry moves
                                // the mark, so at most one flag in game.selected is true.
                                if (this.scrollX > 0) {
                                    this.game.selected[this.scrollX] = false;
                                    if (this.enemyHp[n] != this.scrollX) {
                                        this.game.selected[this.enemyHp[n]] = true;
                                        this.scrollX = this.enemyHp[n];
                                        break;
                                    }
                                    this.scrollX = 0;
                                    break;
                                }
                                this.scrollX = this.enemyHp[n];
                                this.game.selected[this.scrollX] = true;
                                break;
                            }
                            if (this.confirming) {
                                this.game.finishSingleSelect((int) this.hintIndex);
                                break;
                            }
                            // Fire on the done row (n == listCount) only counts when something is
                            // chosen. It asks for confirmation only when cancelling is allowed;
                            // otherwise it finishes at once.
                            if (n != this.listCount || this.scrollX <= 0) break;
                            if (this.game.canCancel) {
                                this.confirming = true;
                                break;
                            }
                            this.game.finishSingleSelect((int) this.hintIndex);
                            break;
                        }
                        // Multi-selection: each fire toggles the entry's flag, and currentForce
                        // counts the set flags. The two must stay in step, because done is refused
                        // while currentForce is 0.
                        int n = this.menuIndex + this.pageIndex * 10;
                        if (!this.confirming && n < this.listCount) {
                            if (!this.game.selected[this.enemyHp[n]]) {
                                this.game.selected[this.enemyHp[n]] = true;
                                this.currentForce = (byte)(this.currentForce + 1);
                                break;
                            }
                            this.game.selected[this.enemyHp[n]] = false;
                            this.currentForce = (byte)(this.currentForce - 1);
                            break;
                        }
                        if (this.confirming) {
                            this.game.finishMultiSelect((int) this.hintIndex);
                            break;
                        }
                        if (n != this.listCount || this.currentForce <= 0) break;
                        this.confirming = true;
                        break;
                    }
                    case 32: {
                        // Back does nothing at all unless the current selection allows cancelling.
                        if (!this.game.canCancel) break;
                        if (this.closeRequested) {
                            this.game.confirmClose(1);
                            break;
                        }
                        if (this.game.singleSelection) {
                            this.game.finishSingleSelect(1);
                            break;
                        }
                        this.game.finishMultiSelect(1);
                    }
                }
                return;
            }
            case 8: {
                switch (this.keyAction) {
                    case 32: {
                        // Troop allocation. editing false is the recruit step, where digits holds
                        // the recruit count. editing true is the step that shares troops among the
                        // city's officers, with one 4-digit entry per officer in cellValues.
                        if (this.editing) {
                            this.game.finishAllocation(0);
                            break;
                        }
                        this.game.finishAllocation(1);
                        break;
                    }
                    case 16: {
                        if (this.editing) {
                            // Fire on the done row, where the position equals memberCounts, asks
                            // for confirmation before the allocation is committed.
                            if (!this.confirming && this.dataType + this.pageIndex * 10 == this.game.memberCounts[this.game.currentCity]) {
                                this.confirming = true;
                                break;
                            }
                            if (this.confirming) {
                                if (this.hintIndex == 0) {
                                    // On "yes", each officer's troops are copied from the digit
                                    // cells and assignedTroops is rebuilt as their sum. amount,
                                    // the troops left unassigned, becomes the city's remaining
                                    // pool.
                                    this.game.assignedTroops[this.game.currentCity] = 0;
                                    for (byte i = 0; i < this.game.memberCounts[this.game.currentCity]; i = (byte)(i + 1)) {
                                        this.game.officerTroops[this.game.memberIds[this.game.currentCity][i]] = toNumber(this.cellValues[i]);
                                        this.game.assignedTroops[this.game.currentCity] = (short)(this.game.assignedTroops[this.game.currentCity] + this.game.officerTroops[this.game.memberIds[this.game.currentCity][i]]);
                                    }
                                    this.game.troops[this.game.currentCity] = this.amount;
                                }
                                this.game.finishAllocation(0);
                                break;
                            }
                            // Fire on an officer row alternates between digit editing
                            // (cursorVisible) and row navigation (inBattle). exp keeps the row's
                            // value on entry so later edits can adjust amount by the difference.
                            if (!this.cursorVisible) {
                                this.cursorVisible = true;
                                this.inBattle = false;
                                this.exp = toNumber(this.cellValues[this.dataType + this.pageIndex * 10]);
                                break;
                            }
                            this.attackIndex = 0;
                            this.cursorVisible = false;
                            this.inBattle = true;
                            break;
                        }
                        if (!this.confirming) {
                            this.confirming = true;
                            break;
                        }
                        if (this.hintIndex == 0) {
                            // Committing the recruit step runs recruit, then switches to editing
                            // with every officer's current troops split into digit cells.
                            short recruited = toNumber(this.digits);
                            this.game.recruit(recruited, this.game.currentCity);
                            this.attackIndex = 0;
                            this.editing = true;
                            this.confirming = false;
                            for (byte i = 0; i < this.game.memberCounts[this.game.currentCity]; i = (byte)(i + 1)) {
                                short value = this.game.officerTroops[this.game.memberIds[this.game.currentCity][i]];
                                // decimal digits, ones first
                                byte[] split = new byte[4];
                                split[3] = (byte)(value / 1000);
                                if (split[3] != 0) {
                                    split[2] = (byte)((value - split[3] * 1000) / 100);
                                } else {
                                    split[2] = (byte)(value / 100);
                                }
                                if (split[2] != 0) {
                                    split[1] = (byte)((value - split[3] * 1000 - split[2] * 100) / 10);
                                } else {
                                    split[1] = (byte)((value - split[3] * 1000) / 10);
                                }
                                if (split[1] != 0) {
                                    split[0] = (byte)(value - split[3] * 1000 - split[2] * 100 - split[1] * 10);
                                } else {
                                    split[0] = (byte)(value % 10);
                                }
                                this.cellValues[i] = split;
                            }
                            // amount starts as the city's troop pool and shrinks as troops are
                            // handed to officers.
                            this.amount = this.game.troops[this.game.currentCity];
                            break;
                        }
                        this.game.finishAllocation(1);
                        break;
                    }
                    case 4: {
                        if (this.editing) {
                            if (this.cursorVisible) {
                                this.attackIndex = shiftDigitLeft(this.attackIndex);
                            } else if (this.pageIndex > 0) {
                                this.pageIndex = (byte)(this.pageIndex - 1);
                                this.dataType = 0;
                            }
                            if (!this.confirming) break;
                            this.hintIndex = (byte)(this.hintIndex ^ 1);
                            break;
                        }
                        if (this.confirming) {
                            this.hintIndex = (byte)(this.hintIndex ^ 1);
                            break;
                        }
                        this.attackIndex = shiftDigitLeft(this.attackIndex);
                        break;
                    }
                    case 8: {
                        if (this.editing) {
                            if (this.cursorVisible) {
                                this.attackIndex = shiftDigitRight(this.attackIndex);
                            } else if (this.pageIndex < this.pageCount - 1) {
                                this.pageIndex = (byte)(this.pageIndex + 1);
                                this.dataType = 0;
                            }
                            if (!this.confirming) break;
                            this.hintIndex = (byte)(this.hintIndex ^ 1);
                            break;
                        }
                        if (this.confirming) {
                            this.hintIndex = (byte)(this.hintIndex ^ 1);
                            break;
                        }
                        this.attackIndex = shiftDigitRight(this.attackIndex);
                        break;
                    }
                    case 1: {
                        if (this.editing && !this.confirming) {
                            int n;
                            if (this.inBattle) {
                                if (this.dataType > 0) {
                                    this.dataType = (byte)(this.dataType - 1);
                                    break;
                                }
                                return;
                            }
                            incrementDigit(this.cellValues[this.dataType + this.pageIndex * 10], this.attackIndex);
                            // Raising an officer's digit is capped at 3000 per officer, and also
                            // at what that officer already had plus the unassigned pool. When the
                            // cap is exceeded the digit change is undone.
                            if ((n = this.amount + this.exp) > 3000) {
                                n = 3000;
                            }
                            if (this.isGreaterThan(n, this.cellValues[this.dataType + this.pageIndex * 10])) {
                                BattleCanvas.decrementDigit(this.cellValues[this.dataType + this.pageIndex * 10], this.attackIndex);
                            }
                            // The pool loses exactly the increase. Example: pool 500, cell 100
                            // raised to 200 leaves pool 400, and exp becomes 200.
                            this.amount = (short)(this.amount - (toNumber(this.cellValues[this.dataType + this.pageIndex * 10]) - this.exp));
                            this.exp = toNumber(this.cellValues[this.dataType + this.pageIndex * 10]);
                            break;
                        }
                        // Recruit limit: the city may not pass 31000 troops, and each soldier
                        // costs 1/5 gold. In mode 1 the limit is the population. In every other
                        // mode it is half the population, so the last two branches act the same.
                        if (this.confirming || this.game.troops[this.game.currentCity] >= 31000) break;
                        incrementDigit(this.digits, this.attackIndex);
                        int n = 31000 - this.game.troops[this.game.currentCity];
                        if (n > this.game.gold[this.game.currentCity] * 5) {
                            n = this.game.gold[this.game.currentCity] * 5;
                        }
                        if (this.game.recruitMode == 1) {
                            if (n > this.game.population[this.game.currentCity]) {
                                n = this.game.population[this.game.currentCity];
                            }
                        } else if (this.game.recruitMode == 2) {
                            // n << 1 is 2n. Comparing 2n with the population is the same as
                            // comparing n with half of it, without the rounding of a division.
                            if (n << 1 > this.game.population[this.game.currentCity]) {
                                n = this.game.population[this.game.currentCity] / 2;
                            }
                        } else if (n << 1 > this.game.population[this.game.currentCity]) {
                            n = this.game.population[this.game.currentCity] / 2;
                        }
                        if (!this.isGreaterThan(n, this.digits)) break;
                        BattleCanvas.decrementDigit(this.digits, this.attackIndex);
                        break;
                    }
                    case 2: {
                        if (this.editing && !this.confirming) {
                            short s;
                            int limit;
                            if (this.inBattle) {
                                // Gives the highest row on this page for officer navigation. It
                                // uses the same page rule as the list screen, with memberCounts
                                // standing in for listCount.
                                if (this.pageCount == 1) {
                                    limit = this.game.memberCounts[this.game.currentCity];
                                } else if (this.pageIndex < this.pageCount - 1) {
                                    limit = 9;
                                } else {
                                    limit = this.game.memberCounts[this.game.currentCity] % 10;
                                }
                                if (this.dataType < limit) {
                                    this.dataType = (byte)(this.dataType + 1);
                                    break;
                                }
                                return;
                            }
                            BattleCanvas.decrementDigit(this.cellValues[this.dataType + this.pageIndex * 10], this.attackIndex);
                            // Lowering a cell returns troops to the pool. The change is undone if
                            // the pool would pass 31000 or drop below 0, or if the cell would read
                            // above 3000, which can happen when a digit wraps below zero.
                            if (!((s = (short)(this.amount - toNumber(this.cellValues[this.dataType + this.pageIndex * 10]) + this.exp)) > 31000 || toNumber(this.cellValues[this.dataType + this.pageIndex * 10]) > 3000 || s < 0)) {
                                this.amount = s;
                                this.exp = toNumber(this.cellValues[this.dataType + this.pageIndex * 10]);
                                break;
                            }
                            incrementDigit(this.cellValues[this.dataType + this.pageIndex * 10], this.attackIndex);
                            break;
                        }
                        if (this.confirming || this.game.troops[this.game.currentCity] >= 31000) break;
                        BattleCanvas.decrementDigit(this.digits, this.attackIndex);
                        int n = 31000 - this.game.troops[this.game.currentCity];
                        if (n > this.game.gold[this.game.currentCity] * 5) {
                            n = this.game.gold[this.game.currentCity] * 5;
                        }
                        if (this.game.recruitMode == 1) {
                            if (n > this.game.population[this.game.currentCity]) {
                                n = this.game.population[this.game.currentCity];
                            }
                        } else if (this.game.recruitMode == 2) {
                            if (n << 1 > this.game.population[this.game.currentCity]) {
                                n = this.game.population[this.game.currentCity] / 2;
                            }
                        } else if (n << 1 > this.game.population[this.game.currentCity]) {
                            n = this.game.population[this.game.currentCity] / 2;
                        }
                        if (!this.isGreaterThan(n, this.digits)) break;
                        incrementDigit(this.digits, this.attackIndex);
                    }
                }
                return;
            }
            case 9: {
                // While the "all zero" warning is showing, any key dismisses it and sends the
                // cursor back to the first row.
                if (this.confirmed && this.keyAction > 0) {
                    this.confirmed = false;
                    this.confirming = false;
                    this.menuIndex = 0;
                    return;
                }
                switch (this.keyAction) {
                    case 4: {
                        // In this screen left raises attackIndex and right lowers it, the reverse
                        // of the shiftDigit helpers. This suits digit index 0 being the ones
                        // place, shown on the right.
                        if (!this.confirming && this.attackIndex < 3) {
                            this.attackIndex = (byte)(this.attackIndex + 1);
                        }
                        if (!this.confirming) break;
                        this.hintIndex = (byte)(this.hintIndex ^ 1);
                        break;
                    }
                    case 8: {
                        if (!this.confirming && this.attackIndex > 0) {
                            this.attackIndex = (byte)(this.attackIndex - 1);
                        }
                        if (!this.confirming) break;
                        this.hintIndex = (byte)(this.hintIndex ^ 1);
                        break;
                    }
                    case 1: {
                        // Row 3 is the confirm row. Moving up from it leaves confirmation.
                        if (this.menuIndex == 3) {
                            this.confirming = false;
                        }
                        if (this.cursorVisible || this.confirming) {
                            if (!this.cursorVisible) break;
                            incrementDigit(this.digits, this.attackIndex);
                            // A digit change that makes the value exceed amounts[menuIndex] is
                            // reversed, so each row stays within its own limit.
                            if (!this.isGreaterThan(this.amounts[this.menuIndex], this.digits)) break;
                            BattleCanvas.decrementDigit(this.digits, this.attackIndex);
                            break;
                        }
                        if (this.menuIndex > 0) {
                            this.menuIndex = (byte)(this.menuIndex - 1);
                        }
                        // Moving between rows reloads digits from the row's stored value. Edits
                        // not saved with fire are thrown away.
                        this.digits = toDigits(this.attackPower[this.menuIndex]);
                        break;
                    }
                    case 2: {
                        if (this.cursorVisible || this.confirming) {
                            if (!this.cursorVisible) break;
                            BattleCanvas.decrementDigit(this.digits, this.attackIndex);
                            if (!this.isGreaterThan(this.amounts[this.menuIndex], this.digits)) break;
                            incrementDigit(this.digits, this.attackIndex);
                            break;
                        }
                        if (this.menuIndex < 3) {
                            this.menuIndex = (byte)(this.menuIndex + 1);
                        }
                        if (this.menuIndex == 3) {
                            this.confirming = true;
                            break;
                        }
                        this.digits = toDigits(this.attackPower[this.menuIndex]);
                        break;
                    }
                    case 16: {
                        boolean bl;
                        if (!this.confirming) {
                            // Fire saves the edited digits into attackPower on leaving edit mode,
                            // and loads them on entering it.
                            if (this.cursorVisible) {
                                this.attackPower[this.menuIndex] = toNumber(this.digits);
                            } else {
                                this.digits = toDigits(this.attackPower[this.menuIndex]);
                            }
                            this.cursorVisible = !this.cursorVisible;
                            break;
                        }
                        if (this.hintIndex == 0) {
                            bl = true;
                            // Only the first three entries are checked. If all are 0 (or
                            // negative), the amounts are not submitted; the warning flag is set
                            // instead.
                            for (int i = 0; i < 3; ++i) {
                                if (this.attackPower[i] <= 0) continue;
                                bl = false;
                                break;
                            }
                            if (!bl) {
                                this.game.finishAmounts(0, this.attackPower);
                                break;
                            }
                            this.confirmed = true;
                            break;
                        }
                        this.game.finishAmounts(1, this.attackPower);
                    }
                }
                return;
            }
            case 10: {
                if (this.keyAction > 0) {
                    this.game.dismissMessage();
                }
                return;
            }
            // No return here, so after phase 11 handles the key, execution falls through into
            // phase 12's handling of the same key.
            case 11: {
                if (this.keyAction > 0) {
                    this.game.dismissMessage();
                }
            }
            case 12: {
                if (!this.confirmed) {
                    switch (this.keyAction) {
                        case 16: {
                            // Row 0 is the typed gold amount. Fire toggles digit editing on it and
                            // updates bossHp each time. Row 1 stands for a fixed offer of 200.
                            if (this.menuIndex == 0) {
                                this.cursorVisible = !this.cursorVisible;
                                this.attackIndex = 0;
                                this.bossHp = toNumber(this.digits);
                                this.logDebug(new StringBuffer().append("gold:").append(this.bossHp).toString());
                            }
                            if (this.confirming) {
                                if (this.confirmed) {
                                    this.confirmed = false;
                                    this.confirming = false;
                                    return;
                                }
                                if (this.hintIndex == 0) {
                                    if (this.menuIndex == 0) {
                                        // A zero amount is refused by raising the warning flag
                                        // rather than submitting.
                                        if (this.bossHp == 0) {
                                            this.confirmed = true;
                                            return;
                                        }
                                        this.confirmed = false;
                                        this.game.finishGold(this.bossHp, 0);
                                        this.logDebug("go here");
                                        return;
                                    }
                                    this.game.finishGold((short) 200, 0);
                                    return;
                                }
                                this.game.finishGold((short) 0, 1);
                                return;
                            }
                            return;
                        }
                        case 32: {
                            this.game.finishGold((short) 0, 1);
                            return;
                        }
                        case 4: {
                            if (this.cursorVisible) {
                                this.attackIndex = shiftDigitLeft(this.attackIndex);
                                return;
                            }
                            if (!this.confirming) {
                                this.menuIndex = 0;
                                return;
                            }
                            if (this.confirming) {
                                this.hintIndex = (byte)(this.hintIndex ^ 1);
                                return;
                            }
                            return;
                        }
                        case 8: {
                            if (this.cursorVisible) {
                                this.attackIndex = shiftDigitRight(this.attackIndex);
                                return;
                            }
                            if (!this.confirming) {
                                // Row 1 can only be reached when the city has stored goods.
                                // Choosing it clears the typed amount.
                                if (this.game.storedGoods[this.game.currentCity] > 0) {
                                    this.menuIndex = 1;
                                    this.bossHp = 0;
                                    this.digits = toDigits(this.bossHp);
                                }
                                return;
                            }
                            if (this.confirming) {
                                this.hintIndex = (byte)(this.hintIndex ^ 1);
                                return;
                            }
                            return;
                        }
                        case 1: {
                            if (this.cursorVisible) {
                                incrementDigit(this.digits, this.attackIndex);
                                // The typed gold is capped at the city's gold, and never above
                                // 100.
                                int n = this.game.gold[this.game.currentCity];
                                if (n > 100) {
                                    n = 100;
                                }
                                if (this.isGreaterThan(n, this.digits)) {
                                    BattleCanvas.decrementDigit(this.digits, this.attackIndex);
                                }
                                return;
                            }
                            this.confirming = false;
                            return;
                        }
                        case 2: {
                            if (this.cursorVisible) {
                                BattleCanvas.decrementDigit(this.digits, this.attackIndex);
                                int n = this.game.gold[this.game.currentCity];
                                if (n > 100) {
                                    n = 100;
                                }
                                if (this.isGreaterThan(n, this.digits)) {
                                    incrementDigit(this.digits, this.attackIndex);
                                }
                                return;
                            }
                            this.confirming = true;
                            return;
                        }
                    }
                    return;
                }
                // With the warning showing, any key clears it and goes back to digit editing.
                this.confirmed = false;
                this.confirming = false;
                this.cursorVisible = true;
                return;
            }
            case 13: {
                switch (this.keyAction) {
                    case 16: {
                        this.game.finishConfirm((int) this.hintIndex);
                        return;
                    }
                    case 32: {
                        this.game.finishConfirm(1);
                        return;
                    }
                    case 4: 
                    case 8: {
                        this.hintIndex = (byte)(this.hintIndex ^ 1);
                        return;
                    }
                }
                return;
            }
            case 14: {
                switch (this.keyAction) {
                    case 16: {
                        // Fire while confirming with "no" (hintIndex not 0) submits with result 1.
                        // With "yes" it drops out of this block and submits both values with
                        // result 0 at the end of the case.
                        if (this.confirming) {
                            if (this.hintIndex != 0) {
                                this.game.finishPair(this.bonusB, this.attackerDamage, 1);
                                return;
                            }
                        } else {
                            // The inner test is always true in this branch, because confirming is
                            // false here. The code after that return cannot be reached.
                            if (!this.confirming) {
                                if (this.cursorVisible) {
                                    if (this.menuIndex == 0) {
                                        this.bonusB = toNumber(this.digits);
                                    } else {
                                        this.attackerDamage = toNumber(this.digits);
                                    }
                                } else {
                                    if (this.menuIndex == 0) {
                                        this.digits = toDigits(this.bonusB);
                                    } else {
                                        this.digits = toDigits(this.attackerDamage);
                                    }
                                    this.attackIndex = 0;
                                }
                                this.cursorVisible = !this.cursorVisible;
                                return;
                            }
                            if (!this.confirming) return;
                            this.confirming = false;
                            if (this.hintIndex == 0) {
                                if (this.menuIndex == 0) {
                                    this.bonusB = toNumber(this.digits);
                                } else {
                                    this.attackerDamage = toNumber(this.digits);
                                }
                                this.game.finishPair(this.bonusB, this.attackerDamage, 0);
                                return;
                            }
                        }
                        this.game.finishPair(this.bonusB, this.attackerDamage, 0);
                        return;
                    }
                    case 1: {
                        if (this.cursorVisible) {
                            incrementDigit(this.digits, this.attackIndex);
                            // Each of the two values is capped by amounts of its row, 0 or 1.
                            if (this.isGreaterThan(this.amounts[this.menuIndex], this.digits)) {
                                BattleCanvas.decrementDigit(this.digits, this.attackIndex);
                            }
                            return;
                        }
                        if (!this.confirming) {
                            this.menuIndex = 0;
                            return;
                        }
                        if (this.confirming) {
                            this.confirming = false;
                            this.hintIndex = 0;
                            return;
                        }
                        return;
                    }
                    case 2: {
                        if (this.cursorVisible) {
                            BattleCanvas.decrementDigit(this.digits, this.attackIndex);
                            if (this.isGreaterThan(this.amounts[this.menuIndex], this.digits)) {
                                incrementDigit(this.digits, this.attackIndex);
                            }
                            return;
                        }
                        if (!this.confirming) {
                            this.confirming = true;
                            return;
                        }
                        return;
                    }
                    case 4: {
                        if (this.cursorVisible) {
                            this.attackIndex = shiftDigitLeft(this.attackIndex);
                            return;
                        }
                        // Left and right pick the row only when no confirm or close prompt is
                        // open. Otherwise they toggle the yes/no answer.
                        if (!this.confirming && !this.closeRequested) {
                            this.menuIndex = 0;
                            return;
                        }
                        this.hintIndex = (byte)(this.hintIndex ^ 1);
                        return;
                    }
                    case 8: {
                        if (this.cursorVisible) {
                            this.attackIndex = shiftDigitRight(this.attackIndex);
                            return;
                        }
                        if (!this.confirming && !this.closeRequested) {
                            this.menuIndex = 1;
                            return;
                        }
                        this.hintIndex = (byte)(this.hintIndex ^ 1);
                        return;
                    }
                }
                return;
            }
            case 15: {
                switch (this.keyAction) {
                    case 16: {
                        if (this.confirming) {
                            // candidates maps a list position to an officer. The portrait goes
                            // through officerIndices and then portraitIds.
                            this.game.chooseCandidate(this.game.candidates[this.menuIndex], (int) this.hintIndex);
                            return;
                        }
                        this.confirming = true;
                        return;
                    }
                    case 32: {
                        this.game.chooseCandidate(this.game.candidates[this.menuIndex], 1);
                        return;
                    }
                    case 1: {
                        if (this.confirming || this.menuIndex <= 0) return;
                        // The previous portrait is released before the next one loads.
                        this.images[0] = null;
                        this.menuIndex = (byte)(this.menuIndex - 1);
                        Image image = this.loadAvatar(this.game.portraitIds[this.game.officerIndices[this.game.candidates[this.menuIndex]]]);
                        this.images[0] = image;
                        return;
                    }
                    case 2: {
                        // The cursor stays within 0..candidateCount-1.
                        if (this.confirming || this.menuIndex >= this.game.candidateCount - 1) return;
                        this.images[0] = null;
                        this.menuIndex = (byte)(this.menuIndex + 1);
                        Image image = this.loadAvatar(this.game.portraitIds[this.game.officerIndices[this.game.candidates[this.menuIndex]]]);
                        this.images[0] = image;
                        return;
                    }
                    case 4: 
                    case 8: {
                        if (!this.confirming) return;
                        this.hintIndex = (byte)(this.hintIndex ^ 1);
                        return;
                    }
                }
                return;
            }
            case 16: {
                this.handleFire();
                return;
            }
            case 17: {
                switch (this.keyAction) {
                    case 16: {
                        if (!this.confirming) {
                            this.confirming = true;
                            return;
                        }
                        if (this.hintIndex == 0) {
                            this.resolveCommand();
                            return;
                        }
                        // When busy5 is set, cancelling sets gameState to 2 directly instead of
                        // calling closeOptions.
                        if (this.busy5) {
                            this.game.gameState = 2;
                            return;
                        }
                        this.game.closeOptions(1);
                        return;
                    }
                    case 32: {
                        if (this.busy5) {
                            this.game.gameState = 2;
                            return;
                        }
                        this.game.closeOptions(1);
                        return;
                    }
                    case 4: {
                        // actionC picks one of 4 columns, 0..3. Changing column sends the row back
                        // to 0, and rows are also limited to 0..3.
                        if (!this.confirming && this.actionC > 0) {
                            this.actionC = (byte)(this.actionC - 1);
                            this.menuIndex = 0;
                            return;
                        }
                        if (!this.confirming) return;
                        this.hintIndex = (byte)(this.hintIndex ^ 1);
                        return;
                    }
                    case 8: {
                        if (!this.confirming && this.actionC < 3) {
                            this.actionC = (byte)(this.actionC + 1);
                            this.menuIndex = 0;
                            return;
                        }
                        if (!this.confirming) return;
                        this.hintIndex = (byte)(this.hintIndex ^ 1);
                        return;
                    }
                    case 1: {
                        if (this.confirming || this.menuIndex <= 0) return;
                        this.menuIndex = (byte)(this.menuIndex - 1);
                        return;
                    }
                    case 2: {
                        if (this.confirming || this.menuIndex >= 3) return;
                        this.menuIndex = (byte)(this.menuIndex + 1);
                        return;
                    }
                }
                return;
            }
            case 18: {
                this.handleKey();
                return;
            }
            case 23: {
                // Once all lines have been shown, or a target is pending, the next key restarts
                // the game. Execution then still goes on to the line check below.
                if (this.finished || this.pendingTarget) {
                    this.finished = false;
                    this.game.gameState = 1;
                    this.game2.restartGame();
                }
                // Shows ending lines 0..6, one per key press, then marks the sequence finished.
                if (this.actionCode < 7) {
                    this.line = this.game.getEndingLine((int) this.actionCode);
                    this.message = this.line;
                    this.actionCode = (byte)(this.actionCode + 1);
                    return;
                }
                this.finished = true;
                return;
            }
            case 24: {
                this.handleKeyState();
                break;
            }
        }
    }

}
