import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {
   
   public boolean isActive = false;
   private Random random;
   private byte screenType; // id of the screen currently shown
   private Image[] images;
   private Image cursorImage;
   private Image overlayImage;
   private Image labelImage;
   private Image titleImage;
   private Image headerImage;
   private Image backgroundImage;
   private byte screenTick;
   private BattleThread game;
   private int screenWidth;
   private byte menuIndex;
   private byte rowIndex;
   private byte columnIndex;
   private boolean duelStarted;
   private boolean confirming;
   private boolean cityMenuOpen;
   private byte hintIndex;
   private byte moveDirection;
   private byte shopIndex;
   private byte itemIndex;
   
   private String message;
   
   private byte musicId; // track that is currently playing
   private boolean hasSelection; // music switched on
   private byte[] settingValues;
   private byte selectedRow;
   private byte selectedColumn;
   private int columnWidth;
   private byte[][] layoutTable;
   private byte currentForce;
   private boolean closeRequested;
   private short scrollX;
   private short[] enemyHp;
   private byte listCount;
   private boolean showingCandidates;
   private byte pageCount;
   private byte pageIndex;
   private boolean editing;
   private boolean cursorVisible;
   private boolean inBattle;
   private byte cursorPos;
   private byte[] digits;
   private short inputValue;
   private byte inputStep;
   private byte[][] markerGrid;
   private short inputTotal;
   private boolean confirmed;
   private short[] pendingAmounts;
   private short[] attackParam;
   private short bossHp;
   private byte dialogIndex;
   private boolean inTargetMode;
   private byte attackerIndex;
   private boolean confirming2;
   private boolean targetLocked;
   private byte mapWidth;
   private byte cameraX2;
   private byte cameraY;
   private byte cursorX;
   private byte cursorY;
   private short cursorMapX;
   private short cursorMapY;
   
   // war state
   private boolean cursorActive;
   private boolean infoMode;
   private boolean ambushFlag;
   private boolean attackMode;
   private boolean commandOpen;
   private boolean canRetreat;
   boolean truce;
   boolean actionPending;
   private boolean autoPlay;
   private byte fieldTick;
   private byte warSubStep;
   private boolean moveLocked;
   private boolean cancelled;
   private byte warCursor;
   private boolean flashing;
   private boolean alarmed;
   private boolean blinking;
   public byte mode;
   private short tradeGold;
   private short tradeFood;
   public short attackerGeneral;
   public short defenderGeneral;
   public boolean finished2;
   private boolean active;
   public byte warStep;
   private short arrowToX;
   private short arrowToY;
   public byte turnIndex;
   private byte duelRound;
   boolean refreshNeeded;
   public boolean ended;
   public boolean locked;
   
   // duel state
   private byte duelMode;
   private byte duelStep;
   private byte duelRoundNo;
   private byte attackerHits;
   private byte defenderHits;
   private byte comboCount;
   private boolean playerTurn;
   private byte firstMover;
   private boolean duelOver;
   private byte attackerMove;
   private byte defenderMove;
   private byte moveFrame;
   private boolean moveDone;
   private byte winner;
   
   public boolean busy5;
   private int duelTimer;
   private boolean promoted;
   private byte messageStep;
   public boolean paused;
   private TextField nameField;
   private byte[] choiceIdx;
   private byte[][] statValues;
   private short[] cityCodes;
   private byte createIndex;
   private byte createStep;
   private boolean inputDone;
   private boolean statsDone;
   private String inputName;
   private boolean loggedIn;
   private Image bannerImage;
   byte slotIndex;
   boolean slotChosen;
   boolean slotConfirmed;
   private byte[][] cachedTable;
   
   /**
    * Leaves the current screen and enters screen. The first switch clears per-screen state of the
    * screen being left, the second loads images and state for the new one, and the common fields
    * at the end are reset for every screen. The method is synchronized so that painting and input
    * see either the old or the new screen, never a mix.
    */
   public final synchronized void switchScreen(byte screen) {
      // The current id is logged before it is overwritten, so the log shows both the screen left
      // and the screen entered.
      logDebug("curScreenID:" + screenType);
      // clean up the screen being left
      switch (screenType) {
      case 0:
         clearImages();
         break;
      case 4:
         clearImages();
         break;
      case 5:
         clearImages();
         dialogIndex = 0;
         closeRequested = false;
         break;
      // Leaving screen 6 also runs the reset for screen 7, because there is no break here. Adding
      // a break would leave currentForce, scrollX and showingCandidates from the city menu in
      // place.
      case 6:
         clearImages();
         cityMenuOpen = false;
         rowIndex = 0;
         columnIndex = 0;
         // fall through
      case 7:
         clearImages();
         currentForce = 0;
         closeRequested = false;
         scrollX = 0;
         showingCandidates = false;
         break;
      case 8:
         clearImages();
         for (byte k = 0; k < 4; k++) {
            digits[k] = 0;
         }
         break;
      // Only the first three pendingAmounts are cleared. These are the three amounts that screen 9
      // caps: gold, food and treasure.
      case 9:
         for (byte k = 0; k < 3; k++) {
            pendingAmounts[k] = 0;
         }
         clearImages();
         clearImages();
         break;
      case 10:
         clearImages();
         break;
      case 11:
         clearImages();
         break;
      case 12:
         clearImages();
         for (byte k = 0; k < 4; k++) {
            digits[k] = 0;
         }
         bossHp = 0;
         break;
      case 13:
         clearImages();
         break;
      case 14:
         for (byte k = 0; k < 4; k++) {
            digits[k] = 0;
         }
         clearImages();
         tradeGold = 0;
         tradeFood = 0;
         break;
      case 15:
         clearImages();
         break;
      case 16:
         clearImages();
         for (byte k = 0; k < 4; k++) {
            digits[k] = 0;
         }
         busy5 = false;
         break;
      case 17:
         clearImages();
         shopIndex = 0;
         busy5 = false;
         break;
      case 19:
         clearImages();
         break;
      case 20:
         clearImages();
         break;
      // On leaving screen 21 the first mover of the duel is decided. From the second turn on it is
      // random: a roll of 61 to 99 gives 0, a roll of 0 to 60 gives 1, so slot 1 starts about 61%
      // of the time. playerTurn follows firstMover, and it is false only when firstMover is 1.
      case 21:
         clearImages();
         active = false;
         if (game.turnCount >= 2) {
            firstMover = (byte) (nextRandom() % 100 > 60 ? 0 : 1);
         }
         if (firstMover == 1) {
            this.playerTurn = false;
            break;
         }
         this.playerTurn = true;
         break;
      // Leaving screen 22 resets every duel counter. winner is -1 while no side has won yet.
      case 22:
         clearImages();
         duelStep = 0;
         duelRoundNo = 1;
         attackerHits = 0;
         defenderHits = 0;
         this.comboCount = 0;
         this.playerTurn = true;
         firstMover = 0;
         duelOver = false;
         attackerMove = 0;
         defenderMove = 0;
         moveFrame = 0;
         moveDone = false;
         winner = -1;
         duelStarted = false;
         break;
      // The name field is emptied so the next character creation starts with no text.
      case 27:
         nameField.setString("");
         clearImages();
         break;
      default:
         break;
      }
      
      // screenType changes only after the old screen has been cleaned up, because the first switch
      // decides what to clear by the old value.
      screenType = screen;
      
      logDebug("nextScreenID:" + screenType);
      // prepare the screen being entered
      switch (screenType) {
      // Images kept in named fields such as backgroundImage and titleImage are shared by several
      // screens. They are loaded only while null and stay cached across screens. Only screen 20
      // drops them.
      case 0:
         images[0] = loadLibImage(300);
         break;
      case 1:
         images[0] = loadLibImage(106);
         images[1] = loadLibImage(107);
         if (cursorImage == null) {
            cursorImage = loadLibImage(109);
         }
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (overlayImage == null) {
            overlayImage = loadLibImage(20);
         }
         // switch the music only if another track is playing
         if (hasSelection) {
            if (musicId == 0) {
               playMusic(1);
               break;
            }
            if (musicId != 1) {
               stopMusic();
               playMusic(1);
            }
         }
         break;
      case 4:
         images[0] = loadLibImage(1);
         images[1] = loadLibImage(2);
         updateCityInfo();
         if (hasSelection) {
            if (musicId == 0) {
               playMusic(1);
               break;
            }
            if (musicId != 2) {
               stopMusic();
               playMusic(2);
            }
         }
         break;
      case 5:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (headerImage == null) {
            headerImage = loadLibImage(303);
         }
         if (bannerImage == null) {
            bannerImage = loadLibImage(320);
         }
         images[3] = loadLibImage(10);
         // A city whose owner value is above 0 shows the leader in the first slot, and the same
         // avatar is reused for images[2]. Otherwise a default avatar is shown together with the
         // basic city information text, and closeRequested is set.
         if (game.owners[game.currentFaction] > 0) {
            images[0] = loadLibImage(15);
            images[1] = loadAvatar(game.slots[game.currentFaction][0]);
            images[2] = images[1];
            if (labelImage == null) {
               labelImage = loadLibImage(14);
            }
            break;
         }
         images[1] = loadAvatar((short) 0);
         closeRequested = true;
         this.message = "城市基本信息";
         hintIndex = 1;
         break;
      case 6:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (headerImage == null) {
            headerImage = loadLibImage(303);
         }
         images[0] = loadAvatar(game.targets[game.current2]);
         images[1] = loadLibImage(10);
         images[2] = loadLibImage(12);
         images[3] = loadLibImage(307);
         images[4] = loadLibImage(15);
         if (hasSelection) {
            if (musicId == 0) {
               playMusic(1);
               break;
            }
            if (musicId != 2) {
               stopMusic();
               playMusic(2);
            }
         }
         break;
      case 7:
         images[0] = loadLibImage(13);
         if (game.autoSave) {
            enemyHp = game.slots[game.lastUnit];
            listCount = game.sizes[game.lastUnit];
         } else if (game.mode == 3 && game.actionCount == 5) {
            showingCandidates = true;
            enemyHp = game.candidates2;
            listCount = game.selectedCount;
         } else {
            enemyHp = game.candidates3;
            listCount = game.candidateCount;
         }
         // Lists are paged 10 entries at a time, rounding up. For example 23 entries give
         // (23-1)/10+1 = 3 pages, and 10 entries give 1 page. A listCount of 0 gives (-1)/10+1 =
         // 1, because Java division truncates toward zero.
         pageCount = (byte) ((listCount - 1) / 10 + 1);
         pageIndex = 0;
         break;
      case 8:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         images[0] = loadLibImage(89);
         images[1] = loadLibImage(16);
         images[2] = loadLibImage(96);
         editing = false;
         cursorVisible = false;
         inBattle = true;
         cursorPos = 0;
         inputValue = 0;
         inputStep = 0;
         inputTotal = 0;
         for (byte k = 0; k < 4; k++) {
            digits[k] = 0;
         }
         message = "征100兵 需 20金";
         // Uses the same 10-per-page rule for the units of the selected city.
         pageCount = (byte) ((game.sizes[game.current2] - 1) / 10 + 1);
         pageIndex = 0;
         break;
      case 9:
         images[1] = loadLibImage(16);
         images[2] = loadLibImage(309);
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         this.message = "城内金子:"
               + game.attackPower2[game.current2] + "粮食: "
               + game.alphaTable[game.current2] + "宝:"
               + game.states[game.current2];
         // cap the transferable amounts so the receiving city stays within its limits
         this.attackParam[0] = game.attackPower2[game.current2] + game.attackPower2[game.currentFaction] > 30000 ? (short) (30000 - game.attackPower2[game.currentFaction])
               : game.attackPower2[game.current2];
         this.attackParam[1] = game.alphaTable[game.current2] + game.alphaTable[game.currentFaction] > 30000 ? (short) (30000 - game.alphaTable[game.currentFaction])
               : game.alphaTable[game.current2];
         this.attackParam[2] = game.states[game.current2] + game.states[game.currentFaction] > 99 ? (short) (99 - game.states[game.currentFaction])
               : (short) game.states[game.current2];
         break;
      case 10:
         if (headerImage == null) {
            headerImage = loadLibImage(303);
         }
         images[0] = loadAvatar(game.duration);
         this.message = "执行结果";
         break;
      case 11:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (headerImage == null) {
            headerImage = loadLibImage(303);
         }
         images[0] = loadAvatar(game.attacker);
         this.message = "执行结果";
         break;
      case 12:
         bossHp = 0;
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         images[1] = loadLibImage(16);
         images[4] = loadAvatar(game.attacker);
         images[5] = loadLibImage(309);
         this.message = "大王犒赏将士";
         break;
      case 13:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         images[1] = loadAvatar(game.attacker);
         this.message = "将消耗金子" + game.actionValue;
         break;
      case 14:
         images[0] = loadLibImage(16);
         images[1] = loadLibImage(308);
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         images[4] = loadLibImage(309);
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         attackParam[0] = game.attackPower2[game.current2];
         attackParam[1] = game.alphaTable[game.current2];
         this.message = "城内金子:" + this.attackParam[0]
               + "粮食: " + this.attackParam[1];
         break;
      case 15:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         short avatarId = game.alive2[game.baseStats[game.allyCandidates[0]]];
         images[0] = loadAvatar(avatarId);
         this.message = "请选择势力进行操作";
         break;
      case 16:
         for (byte k = 0; k < 4; k++) {
            digits[k] = 0;
         }
         inTargetMode = true;
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         images[1] = loadLibImage(16);
         images[2] = loadLibImage(308);
         images[3] = loadLibImage(309);
         // gold and food are traded at 3:4, keep the result within 30000
         if (busy5) {
            attackParam[0] = game.attackDeltaA * 4 / 3 + game.attackDeltaB <= 30000 ? game.attackDeltaA
                  : (short) ((30000 - game.attackDeltaB) * 3 / 4);
            attackParam[1] = game.attackDeltaB * 3 / 4 + game.attackDeltaA <= 30000 ? game.attackDeltaB
                  : (short) ((30000 - game.attackDeltaA) * 4 / 3);
            break;
         }
         attackParam[0] = game.attackPower2[game.current2] * 4 / 3 + game.alphaTable[game.current2] <= 30000 ? game.attackPower2[game.current2]
               : (short) ((30000 - game.alphaTable[game.current2]) * 3 / 4);
         attackParam[1] = game.alphaTable[game.current2] * 3 / 4 + game.attackPower2[game.current2] <= 30000 ? game.alphaTable[game.current2]
               : (short) ((30000 - game.attackPower2[game.current2]) * 4 / 3);
         break;
      case 17:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         images[0] = loadLibImage(93);
         images[1] = loadLibImage(16);
         this.message = "请选择购买的兵器";
         break;
      case 18:
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (cursorImage == null) {
            cursorImage = loadLibImage(109);
         }
         this.loggedIn = false;
         this.message = "请选择记录";
         break;
      case 19:
         if (game.actionValue < 14) {
            images[1] = loadLibImage(11);
         } else if (overlayImage == null) {
            overlayImage = loadLibImage(20);
         }
         showAiEvent();
         break;
      case 20:
         // Screen 20 drops the shared images and all slot images before loading its own set. This
         // is the only place they are released, so later screens reload them on demand.
         headerImage = null;
         backgroundImage = null;
         titleImage = null;
         bannerImage = null;
         clearImages();
         images[0] = loadLibImage(2);
         images[4] = loadLibImage(31);
         images[5] = loadLibImage(51);
         images[6] = loadLibImage(52);
         if (hasSelection) {
            if (musicId == 0) {
               playMusic(1);
               break;
            }
            if (musicId != 3) {
               stopMusic();
               playMusic(3);
            }
         }
         break;
      case 21:
         duelRound = 0;
         byte battleType = game.battleType;
         int type = 0;
         // Battle types 0 to 7 map to duel mode 0, type 9 to mode 1, types 10 to 12 to mode 2 and
         // type 8 to mode 3. Any other type stays at mode 0. Only mode 3 loads the extra image and
         // sets active.
         switch (battleType) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            type = 0;
            break;
         case 8:
            type = 3;
            break;
         case 9:
            type = 1;
            break;
         case 10:
         case 11:
         case 12:
            type = 2;
            break;
         default:
            break;
         }
         duelMode = (byte) type;
         images[0] = loadLibImage(98);
         if (duelMode == 3) {
            images[8] = loadLibImage(306);
            active = true;
         }
         images[9] = loadLibImage(56);
         images[4] = loadLibImage(63);
         images[2] = loadLibImage(58);
         images[1] = loadLibImage(305);
         images[5] = loadAvatar(attackerGeneral);
         images[6] = loadAvatar(defenderGeneral);
         break;
      case 22:
         // The duel timer starts at 210 ticks each time this screen is entered.
         duelTimer = 210;
         images[0] = loadLibImage(59);
         images[1] = loadLibImage(60);
         images[3] = loadAvatar(attackerGeneral);
         images[2] = loadLibImage(304);
         break;
      case 23:
         game.settleEvent();
         images[1] = loadLibImage(11);
         // Action value 1 uses its own image and sets promoted. Every other value resets
         // messageStep instead.
         if (game.actionValue == 1) {
            images[0] = loadLibImage(132);
            this.message = game.flags[game.baseStats[game.eventIndex]] + TextData.actionTexts[game.actionValue];
            promoted = true;
            break;
         }
         images[0] = loadLibImage(131);
         this.message = game.flags[game.baseStats[game.eventIndex]] + TextData.actionTexts[game.actionValue];
         messageStep = 0;
         break;
      case 24:
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         this.message = "系统环境设置";
         // settingValues[0] is the inverse of hasSelection: 0 when music is on, 1 when it is off.
         if (hasSelection) {
            settingValues[0] = 0;
            break;
         }
         settingValues[0] = 1;
         break;
      case 25:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         this.message = "上下键滚动屏幕";
         break;
      case 26:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         this.message = "输入会员信息";
         game.loadAccount();
         if (game.accountName != null) {
            String accountName = game.accountName;
            String accountKey = game.accountKey;
         }
         break;
      case 27:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         images[0] = loadLibImage(310);
         images[1] = loadImage(cityCodes[choiceIdx[0]]);
         inputName = "";
         menuIndex = 0;
         createStep = 0;
         createIndex = 0;
         inputDone = false;
         statsDone = false;
         // The three rows of base stats are copied into statValues, so edits made during creation
         // never change cachedTable. Each row copy needs at least 7 entries in both arrays.
         for (byte i2 = 0; i2 < 3; i2++) {
            System.arraycopy(cachedTable[i2], 0, statValues[i2], 0, 7);
         }
         break;
      default:
         break;
      }
      // These fields are reset for every screen after the screen-specific setup has run. This
      // overrides earlier assignments in that setup, such as hintIndex = 1 on screen 5.
      screenTick = 0;
      menuIndex = 0;
      confirming = false;
      hintIndex = 0;
      moveDirection = 0;
   }

   /**
    * Centres the map view on the first unit.
    */
   public final void centerView() {
      // The view is 15 columns wide and is centred 7 columns left of the unit. It is clamped so it
      // never starts before column 0 or runs past gridWidth. For example a unit at x=30 on a
      // 40-wide grid gives 30+15 > 40, so the view starts at 25.
      cameraX2 = game.altXs[0];
      cameraY = game.altYs[0];
      if (cameraX2 <= 7)
         cameraX2 = (byte) 0;
      else if ((cameraX2 + 15) > game.gridWidth)
         cameraX2 = (byte) (game.gridWidth - 15);
      else
         cameraX2 = (byte) (cameraX2 - 7);
      // Vertically the view starts at the unit's row, clamped to the range 0 to gridHeight-19.
      if (cameraY < 0) {
         cameraY = (byte) 0;
         return;
      }
      if (cameraY > game.gridHeight - 19)
         cameraY = (byte) (game.gridHeight - 19);
   }

   /**
    * Resets the state used during a battle.
    */
   public final void clearWarFlags() {
      logDebug("call clearWarFlag()");
      cursorActive = false;
      infoMode = false;
      ambushFlag = false;
      attackMode = false;
      commandOpen = false;
      canRetreat = false;
      truce = false;
      actionPending = false;
      autoPlay = false;
      confirming2 = false;
      cancelled = false;
      targetLocked = false;
      mapWidth = 0;
      cameraX2 = 0;
      cameraY = 0;
      cursorX = 0;
      cursorY = 0;
      // The map cursor restarts at cell (3,3), not at the origin.
      cursorMapX = 3;
      cursorMapY = 3;
      arrowToX = 0;
      arrowToY = 0;
      moveDirection = 0;
      fieldTick = 0;
      warCursor = 0;
      flashing = false;
      alarmed = false;
      blinking = false;
      mode = 0;
      finished2 = false;
      active = false;
      attackerIndex = 0;
   }

   /**
    * Clears the command and selection flags the same way clearWarFlags does, but sets truce. The
    * camera, cursor and step counters are left as they are.
    */
   public final void setTruceState() {
      cursorActive = false;
      infoMode = false;
      ambushFlag = false;
      attackMode = false;
      commandOpen = false;
      canRetreat = false;
      truce = true;
      actionPending = false;
      autoPlay = false;
   }

   
   /**
    * Draws the reward dialog. The two halves of images[5] scroll in opposite directions with
    * menuIndex, taking 15-pixel rows from offsets 15*menuIndex and 75-15*menuIndex.
    */
   private void paintCityDialog(Graphics graphics) {
      graphics.drawImage(backgroundImage, 0, 0, 20);
      graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
      graphics.drawImage(images[4], 70, 80, 17);
      graphics.setColor(0);
      graphics.drawRect(43, 80, images[4].getWidth(), images[4].getHeight());
      graphics.drawRegion(labelImage, 58, 0, 29, 17, 0, 130, 90, 20);
      graphics.setColor(16777215);
      graphics.drawString(game.flags[game.attacker], 135, 120, 20);
      graphics.drawRegion(images[5], 0, 15 * menuIndex, 27, 15, 0, 60, 165, 20);
      graphics.drawRegion(images[5], 0, 75 - 15 * menuIndex, 27, 15, 0, 150,
            165, 20);
      if (cursorVisible) {
         // digits of the amount, the selected one highlighted
         for (byte j2 = 0; j2 < 4; j2++) {
            if (cursorPos == j2)
               graphics.setColor(16275794);
            else {
               graphics.setColor(16777215);
            }
            graphics.drawString(String.valueOf(digits[j2]), 130 - columnWidth * j2, 164, 24);
         }
         graphics.drawImage(images[1], 123 - columnWidth * cursorPos, 162, 20);
      } else {
         graphics.drawString(String.valueOf(bossHp), 118, 164, 17);
      }
      this.drawCenteredText(graphics, TextData.commandMenus[1][2]);
      drawStatusLine(graphics);
      if (confirmed)
         drawTitleBanner(graphics, "奖赏黄金不能为0!");
      if (confirming)
         drawConfirmButtons(graphics, hintIndex);
   }
}
