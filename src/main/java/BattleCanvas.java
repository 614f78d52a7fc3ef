import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 主游戏画布，继承自GameCanvas类，实现命令监听接口。
 */
public final class BattleCanvas extends GameCanvas implements CommandListener {
	public boolean isActive = false;
	private Random random;
	private byte phase;
	private Image[] images;
	private Image cursorImage;
	private Image dialogImage;
	private Image buttonImage;
	private Image titleImage;
	private Image headerImage;
	private Image backgroundImage;
	private Image panelImage;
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
	private boolean cityMenuOpen;
	private byte confirmChoice;
	private byte dialogChoice;
	private byte shopCategory;
	private byte mapCursorX;
	private byte mapCursorY;
	private byte[] helpTextBytes;
	private int[] palette = { 16777215, 3329330, 3092303, 32767, 16776960, 10040013, 16720896, 12326679, 15147367, 2211047,
			9299745, 6513507 };
	private String message;
	private String popupMessage;
	private String line;
	private Font font;
	private int lineHeight;
	private int charWidth;
	private Player musicPlayer;
	private VolumeControl volumeControl;
	private byte musicId;
	private byte musicVolume;
	private boolean musicEnabled;
	private byte[] settingsValues;
	private byte settingsRow;
	private byte titleStep;
	private byte mainMenuCount;
	private int columnWidth;
	private byte[][] cityGrid;
	private byte checkedCount;
	private boolean emptyCityNoticeShown;
	private short chosenGeneralId;
	private short[] listGeneralIds;
	private byte listCount;
	private boolean choosingCommander;
	private byte pageCount;
	private byte pageIndex;
	private boolean distributingTroops;
	private boolean cursorVisible;
	private boolean navigatingRows;
	private byte digitIndex;
	private byte[] digits;
	private short reserveTroops;
	private byte allocationRow;
	private byte[][] troopDigits;
	private short editedRowValue;
	private boolean zeroAmountWarningShown;
	private short[] transferAmounts;
	private short[] amountLimits;
	private short rewardGold;
	private byte dialogIndex;
	private boolean pickingExchangeDirection;
	private int exchangedAmount;
	private boolean loadGameChosen;
	private Sango midlet;
	private byte activeUnitIndex;
	private boolean deploymentDone;
	private boolean posInitialized;
	private byte placementStepsLeft;
	private byte mapCameraX;
	private byte mapCameraY;
	private byte cursorX;
	private byte cursorY;
	private byte startX;
	private byte startY;
	private byte savedCameraX;
	private byte savedCameraY;
	private short cursorViewX;
	private short cursorViewY;
	private boolean moveMode;
	private boolean scoutMode;
	private boolean tacticMode;
	private boolean attackMode;
	private boolean commandOpen;
	private boolean tacticMenuOpen;
	boolean selectingUnit;
	boolean actionPending;
	private boolean unitInfoShown;
	private byte tacticIndex;
	private byte tacticTotal;
	private byte commandBarIndex;
	private boolean tacticResultShown;
	private boolean retreatMenuOpen;
	private byte savedMovePoints;
	private boolean moved;
	private boolean villagePromptOpen;
	private boolean healPromptOpen;
	private String promptText;
	public byte warDialogCode;
	private short expeditionFood;
	private short expeditionGold;
	public short ownGeneralId;
	public short enemyGeneralId;
	public boolean forcedRetreatPending;
	private boolean terrainOverlayShown;
	public byte fieldScrollTiles;
	private short arrowFromX;
	private short arrowFromY;
	private short arrowToX;
	private short arrowToY;
	public byte fieldBattleStage;
	private byte formationIndex;
	boolean battleOver;
	private int originX;
	private int originY;
	public boolean arrowShown;
	public boolean ownChargeActive;
	public boolean enemyChargeActive;
	private byte arrowDir;
	private boolean duelPending;
	private boolean planListOpen;
	private byte terrainType;
	private byte battlePhase;
	private byte animStep;
	private byte duelAnimFrame;
	private byte duelCommandIndex;
	private byte counterType;
	private boolean awaitingInput;
	private byte battleSubStep;
	private boolean ownSideLoses;
	private byte battleAnim;
	private byte fallAnimFrame;
	private byte animSlot;
	private boolean persuasionShown;
	private String battleText;
	private byte specialMessageIndex;
	public boolean inVillage;
	private int battleY;
	private boolean realmUnified;
	private boolean finished;
	private byte endingLineIndex;
	private int wrappedLineCount;
	private int firstLine;
	private int offsetY;
	private int population;
	private int loadingProgress;
	private boolean locked;
	public boolean keyRepeating;
	private Form createForm;
	private Command okCommand;
	private Command backCommand;
	private TextField nameField;
	private TextField userField;
	private TextField passwordField;
	private String scratchText;
	private byte[] avatarChoices;
	private short[] layoutCoords;
	private byte[][] statValues;
	private short[] avatarImageIds;
	private byte createStep;
	private byte templateIndex;
	private boolean statEditActive;
	private boolean avatarPickerOpen;
	private String inputName;
	private int customMenuIndex;
	private boolean customMenuOpen;
	private boolean loginFailed;
	private String platformName;
	private boolean loggedIn;
	private boolean menuVisible;
	private boolean debug;
	private Image skillLabelImage;
	byte simulationProgress;
	boolean simulateSelected;
	boolean modeChoiceShown;
	boolean simulationDone;
	boolean simulationRunning;
	boolean simulationStarted;
	private byte[] rolledGrades;
	private short[] rolledSkillMasks;
	private short rolledAffinity;
	private byte[][] baseStatTable;
	private byte maxStatValue;

	/**
	 * Passing false to GameCanvas keeps the normal key events, so keyPressed and keyReleased are
	 * still delivered as well as getKeyStates.
	 */
	public BattleCanvas(final Sango sango) {
		super(false);
		this.settingsValues = new byte[] { 0, 1, 0 };
		// 81 行 61 列的网格，非零格记录编号
		final byte[][] grid = new byte[81][61];
		grid[13][53] = 1;
		grid[17][42] = 2;
		grid[18][36] = 7;
		grid[19][24] = 47;
		grid[19][20] = 48;
		grid[20][32] = 3;
		grid[23][26] = 4;
		grid[25][31] = 6;
		grid[27][48] = 8;
		grid[28][42] = 24;
		grid[30][20] = 45;
		grid[30][31] = 19;
		grid[31][26] = 5;
		grid[31][39] = 18;
		grid[31][46] = 37;
		grid[33][34] = 9;
		grid[33][17] = 44;
		grid[35][25] = 10;
		grid[35][5] = 15;
		grid[37][33] = 11;
		grid[37][14] = 39;
		grid[37][41] = 17;
		grid[38][19] = 13;
		grid[38][28] = 16;
		grid[40][10] = 14;
		grid[41][24] = 21;
		grid[41][31] = 33;
		grid[42][47] = 12;
		grid[43][17] = 38;
		grid[44][29] = 22;
		grid[44][39] = 32;
		grid[45][33] = 20;
		grid[45][21] = 25;
		grid[46][25] = 23;
		grid[46][52] = 34;
		grid[47][44] = 36;
		grid[47][11] = 40;
		grid[49][53] = 35;
		grid[50][25] = 28;
		grid[50][19] = 42;
		grid[51][36] = 26;
		grid[51][6] = 41;
		grid[52][29] = 27;
		grid[55][13] = 43;
		grid[58][32] = 29;
		grid[59][24] = 31;
		grid[64][28] = 30;
		grid[65][37] = 46;
		this.cityGrid = grid;
		this.digits = new byte[4];
		this.transferAmounts = new short[3];
		this.amountLimits = new short[3];
		this.avatarChoices = new byte[] { 0, 5, 0 };
		// There are 28 values, read as a flat list. The array must not be resized without updating
		// every place that reads it.
		this.layoutCoords = new short[] { 34, 126, 55, 68, 144, 123, 66, 21, 124, 148, 29, 22, 180, 148, 29, 22, 124, 176, 29, 22, 180, 176, 29, 22, 124, 202, 180, 202 };
		this.avatarImageIds = new short[] { 234, 235, 236, 237, 238, 229, 230, 231, 232, 233 };
		final String[] emptySlotNames = { "\u5c1a\u65e0\u5b58\u6863", "\u5c1a\u65e0\u5b58\u6863", "\u5c1a\u65e0\u5b58\u6863" };
		this.simulationProgress = 0;
		// The first two rows are only defaults. attachEngine overwrites all three rows from the
		// resource file. The third row stays all zero until then.
		this.baseStatTable = new byte[][] { { 20, 80, 60, 60, 50, 80, 80 }, { 80, 20, 80, 50, 80, 40, 80 }, new byte[7] };
		this.random = new Random();
		this.phase = 0;
		this.images = new Image[10];
		this.keyAction = 0;
		this.menuIndex = 0;
		this.cursorIndex = 0;
		this.column = 0;
		this.messagePending = false;
		this.confirming = false;
		this.cityMenuOpen = false;
		this.confirmChoice = 0;
		this.dialogChoice = 0;
		this.shopCategory = 0;
		this.mapCursorX = 0;
		this.mapCursorY = 0;
		this.message = "";
		this.popupMessage = null;
		this.line = null;
		this.musicPlayer = null;
		this.volumeControl = null;
		this.musicId = 0;
		this.musicVolume = 1;
		this.musicEnabled = false;
		this.settingsRow = 0;
		this.titleStep = 0;
		this.mainMenuCount = 5;
		this.columnWidth = 8;
		this.checkedCount = 0;
		this.emptyCityNoticeShown = false;
		this.chosenGeneralId = 0;
		this.listGeneralIds = new short[10];
		this.listCount = 0;
		this.choosingCommander = false;
		this.pageCount = 0;
		this.pageIndex = 0;
		this.distributingTroops = false;
		this.cursorVisible = false;
		this.navigatingRows = true;
		this.digitIndex = 0;
		this.reserveTroops = 0;
		this.allocationRow = 0;
		this.troopDigits = new byte[BattleThread.UNITS * 3][4];
		this.editedRowValue = 0;
		this.zeroAmountWarningShown = false;
		this.rewardGold = 0;
		this.dialogIndex = 0;
		this.pickingExchangeDirection = false;
		this.exchangedAmount = 0;
		this.loadGameChosen = false;
		this.activeUnitIndex = 0;
		this.deploymentDone = false;
		this.posInitialized = false;
		this.placementStepsLeft = 0;
		this.mapCameraX = 0;
		this.mapCameraY = 0;
		this.cursorX = 0;
		this.cursorY = 0;
		this.startX = 0;
		this.startY = 0;
		this.savedCameraX = 0;
		this.savedCameraY = 0;
		this.cursorViewX = 3;
		this.cursorViewY = 3;
		this.moveMode = false;
		this.scoutMode = false;
		this.tacticMode = false;
		this.attackMode = false;
		this.commandOpen = false;
		this.tacticMenuOpen = false;
		this.selectingUnit = false;
		this.actionPending = false;
		this.unitInfoShown = false;
		this.tacticIndex = 0;
		this.tacticTotal = 16;
		this.commandBarIndex = 0;
		this.tacticResultShown = false;
		this.retreatMenuOpen = false;
		this.savedMovePoints = 0;
		this.moved = false;
		this.villagePromptOpen = false;
		this.healPromptOpen = false;
		this.warDialogCode = 0;
		this.forcedRetreatPending = false;
		this.terrainOverlayShown = false;
		this.fieldScrollTiles = 0;
		this.arrowFromX = 0;
		this.arrowFromY = 0;
		this.arrowToX = 0;
		this.arrowToY = 0;
		this.fieldBattleStage = 1;
		this.formationIndex = 0;
		this.battleOver = false;
		this.arrowShown = false;
		this.ownChargeActive = false;
		this.enemyChargeActive = false;
		this.arrowDir = 0;
		this.duelPending = false;
		this.planListOpen = false;
		this.terrainType = 0;
		this.battlePhase = 0;
		this.animStep = 1;
		this.duelAnimFrame = 0;
		this.duelCommandIndex = 0;
		this.counterType = 0;
		this.awaitingInput = true;
		this.battleSubStep = 0;
		this.battleAnim = 0;
		this.fallAnimFrame = 0;
		this.animSlot = 0;
		this.battleText = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";
		this.specialMessageIndex = -1;
		this.inVillage = false;
		this.realmUnified = false;
		this.finished = false;
		this.loadingProgress = 1;
		this.locked = false;
		this.keyRepeating = false;
		// Command types 4 and 7 are the MIDP constants Command.OK and Command.EXIT, each with
		// priority 1.
		this.okCommand = new Command("\u786e\u5b9a", 4, 1);
		this.backCommand = new Command("\u8fd4\u56de", 7, 1);
		// The name field accepts at most 4 characters.
		this.nameField = new TextField("\u6b66\u5c06\u540d", "", 4, 0);
		this.userField = new TextField("\u7528\u6237:", "", 30, 0);
		// Constraint 65536 is TextField.PASSWORD, so the entered text is masked.
		this.passwordField = new TextField("\u53e3\u4ee4:", "", 10, 65536);
		this.scratchText = null;
		this.statValues = new byte[3][7];
		this.rolledGrades = new byte[3];
		this.rolledSkillMasks = new short[4];
		this.createStep = 0;
		this.templateIndex = 0;
		this.statEditActive = false;
		this.avatarPickerOpen = false;
		this.inputName = "";
		this.customMenuIndex = 0;
		this.customMenuOpen = false;
		this.loginFailed = false;
		this.platformName = "";
		this.loggedIn = false;
		new CanvasTimer(this);
		this.menuVisible = false;
		this.debug = true;
		// The screen size is fixed at 240 by 320 rather than read from getWidth and getHeight, so
		// layout assumes that size even after full-screen mode changes the real canvas.
		setFullScreenMode(true);
		this.screenWidth = 240;
		this.screenHeight = 320;
		this.midlet = sango;
		// This overwrites the empty string set above. System.getProperty may return null if the
		// platform does not define this key.
		this.platformName = System.getProperty("microedition.platform");
	}

	/**
	 * 设置资源管理对象，并从 /lib97.jg 解密读取属性表
	 * 
	 * @param game 资源管理对象
	 */
	public final void attachEngine(final BattleThread game) {
		this.game = game;
		// The resource must hold at least 22 bytes. That is 21 for the 3 by 7 table and one for
		// maxStatValue. A shorter file throws ArrayIndexOutOfBoundsException.
		final byte[] decoded = this.game.readResource("/lib97.jg");
		// The fixed seed makes the Random produce the same sequence on every run. Decoding
		// therefore depends on using a fresh instance seeded with 0x32.
		final Random decoder = new Random(0x32);
		byte index = 0;
		// Bytes must be decoded strictly in file order from index 0. Each call draws from the same
		// Random, so skipping or reordering bytes shifts the sequence for every byte after it.
		for (int i = 0; i < decoded.length; ++i) {
			decoded[i] = BattleThread.decryptByte(decoded[i], decoder);
		}
		// The table is filled row by row. For example, result[7] lands in baseStatTable[1][0] and
		// result[20] in baseStatTable[2][6].
		for (int j = 0; j < this.baseStatTable.length; ++j) {
			for (int k = 0; k < this.baseStatTable[j].length; ++k) {
				this.baseStatTable[j][k] = decoded[index++];
			}
		}
		// After the loops, index is 21, the first byte after the table.
		this.maxStatValue = decoded[index];
		// This runs only after the table and seed are set, so anything it reads from them sees the
		// decoded values.
		loadTextData();
	}

	/**
	 * 释放所有图片资源
	 */
	private void clearImages() {
		// The bound 10 matches the length of the images array created in the constructor.
		for (byte i = 0; i < 10; ++i) {
			this.images[i] = null;
		}
		// The slots are cleared first so the released images can be collected by this request.
		System.gc();
	}

	/**
	 * 设置取消标志
	 * 
	 * @param vibrate 标志值
	 */
	public final void setRetreatMenuOpen(final boolean vibrate) {
		// The parameter value is stored in the retreatMenuOpen field.
		this.retreatMenuOpen = vibrate;
	}
   
   /**
    * Leaves the current screen and enters screen. The first switch clears per-screen state of the
    * screen being left, the second loads images and state for the new one, and the common fields
    * at the end are reset for every screen. The method is synchronized so that painting and input
    * see either the old or the new screen, never a mix.
    */
   public final synchronized void switchScreen(byte screen) {
      // The current id is logged before it is overwritten, so the log shows both the screen left
      // and the screen entered.
      logDebug("curScreenID:" + phase);
      // clean up the screen being left
      switch (phase) {
      case 0:
         clearImages();
         break;
      case 4:
         clearImages();
         break;
      case 5:
         clearImages();
         dialogIndex = 0;
         emptyCityNoticeShown = false;
         break;
      // Leaving screen 6 also runs the reset for screen 7, because there is no break here. Adding
      // a break would leave checkedCount, chosenGeneralId and choosingCommander from the city menu in
      // place.
      case 6:
         clearImages();
         cityMenuOpen = false;
         cursorIndex = 0;
         column = 0;
         // fall through
      case 7:
         clearImages();
         checkedCount = 0;
         emptyCityNoticeShown = false;
         chosenGeneralId = 0;
         choosingCommander = false;
         break;
      case 8:
         clearImages();
         for (byte k = 0; k < 4; k++) {
            digits[k] = 0;
         }
         break;
      // Only the first three transferAmounts are cleared. These are the three amounts that screen 9
      // caps: gold, food and treasure.
      case 9:
         for (byte k = 0; k < 3; k++) {
            transferAmounts[k] = 0;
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
         rewardGold = 0;
         break;
      case 13:
         clearImages();
         break;
      case 14:
         for (byte k = 0; k < 4; k++) {
            digits[k] = 0;
         }
         clearImages();
         expeditionFood = 0;
         expeditionGold = 0;
         break;
      case 15:
         clearImages();
         break;
      case 16:
         clearImages();
         for (byte k = 0; k < 4; k++) {
            digits[k] = 0;
         }
         inVillage = false;
         break;
      case 17:
         clearImages();
         shopCategory = 0;
         inVillage = false;
         break;
      case 19:
         clearImages();
         break;
      case 20:
         clearImages();
         break;
      // On leaving screen 21 the first mover of the duel is decided. From the second turn on it is
      // random: a roll of 61 to 99 gives 0, a roll of 0 to 60 gives 1, so slot 1 starts about 61%
      // of the time. awaitingInput follows battleSubStep, and it is false only when battleSubStep is 1.
      case 21:
         clearImages();
         terrainOverlayShown = false;
         if (game.fightCount >= 2) {
            battleSubStep = (byte) (nextRandom() % 100 > 60 ? 0 : 1);
         }
         if (battleSubStep == 1) {
            this.awaitingInput = false;
            break;
         }
         this.awaitingInput = true;
         break;
      // Leaving screen 22 resets every duel counter. winner is -1 while no side has won yet.
      case 22:
         clearImages();
         battlePhase = 0;
         animStep = 1;
         duelAnimFrame = 0;
         duelCommandIndex = 0;
         this.counterType = 0;
         this.awaitingInput = true;
         battleSubStep = 0;
         ownSideLoses = false;
         battleAnim = 0;
         fallAnimFrame = 0;
         animSlot = 0;
         persuasionShown = false;
         specialMessageIndex = -1;
         messagePending = false;
         break;
      // The name field is emptied so the next character creation starts with no text.
      case 27:
         nameField.setString("");
         clearImages();
         break;
      default:
         break;
      }
      
      // phase changes only after the old screen has been cleaned up, because the first switch
      // decides what to clear by the old value.
      phase = screen;
      
      logDebug("nextScreenID:" + phase);
      // prepare the screen being entered
      switch (phase) {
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
         if (dialogImage == null) {
            dialogImage = loadLibImage(20);
         }
         // switch the music only if another track is playing
         if (musicEnabled) {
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
         if (musicEnabled) {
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
         if (skillLabelImage == null) {
            skillLabelImage = loadLibImage(320);
         }
         images[3] = loadLibImage(10);
         // A city whose owner value is above 0 shows the leader in the first slot, and the same
         // avatar is reused for images[2]. Otherwise a default avatar is shown together with the
         // basic city information text, and emptyCityNoticeShown is set.
         if (game.owners[game.targetCity] > 0) {
            images[0] = loadLibImage(15);
            images[1] = loadAvatar(game.slots[game.targetCity][0]);
            images[2] = images[1];
            if (buttonImage == null) {
               buttonImage = loadLibImage(14);
            }
            break;
         }
         images[1] = loadAvatar((short) 0);
         emptyCityNoticeShown = true;
         this.message = "城市基本信息";
         confirmChoice = 1;
         break;
      case 6:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (headerImage == null) {
            headerImage = loadLibImage(303);
         }
         images[0] = loadAvatar(game.governors[game.activeCity]);
         images[1] = loadLibImage(10);
         images[2] = loadLibImage(12);
         images[3] = loadLibImage(307);
         images[4] = loadLibImage(15);
         if (musicEnabled) {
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
         if (game.cityGeneralsListed) {
            listGeneralIds = game.slots[game.listedCity];
            listCount = game.generalCounts[game.listedCity];
         } else if (game.mode == 3 && game.commandStep == 5) {
            choosingCommander = true;
            listGeneralIds = game.expeditionGenerals;
            listCount = game.expeditionCount;
         } else {
            listGeneralIds = game.listedGenerals;
            listCount = game.listedGeneralCount;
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
         distributingTroops = false;
         cursorVisible = false;
         navigatingRows = true;
         digitIndex = 0;
         reserveTroops = 0;
         allocationRow = 0;
         editedRowValue = 0;
         for (byte k = 0; k < 4; k++) {
            digits[k] = 0;
         }
         message = "征100兵 需 20金";
         // Uses the same 10-per-page rule for the units of the selected city.
         pageCount = (byte) ((game.generalCounts[game.activeCity] - 1) / 10 + 1);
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
               + game.cityGold[game.activeCity] + "粮食: "
               + game.cityFood[game.activeCity] + "宝:"
               + game.storedGoods[game.activeCity];
         // cap the transferable amounts so the receiving city stays within its limits
         this.amountLimits[0] = game.cityGold[game.activeCity] + game.cityGold[game.targetCity] > 30000 ? (short) (30000 - game.cityGold[game.targetCity])
               : game.cityGold[game.activeCity];
         this.amountLimits[1] = game.cityFood[game.activeCity] + game.cityFood[game.targetCity] > 30000 ? (short) (30000 - game.cityFood[game.targetCity])
               : game.cityFood[game.activeCity];
         this.amountLimits[2] = game.storedGoods[game.activeCity] + game.storedGoods[game.targetCity] > 99 ? (short) (99 - game.storedGoods[game.targetCity])
               : game.storedGoods[game.activeCity];
         break;
      case 10:
         if (headerImage == null) {
            headerImage = loadLibImage(303);
         }
         images[0] = loadAvatar(game.resultGeneral);
         this.message = "执行结果";
         break;
      case 11:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (headerImage == null) {
            headerImage = loadLibImage(303);
         }
         images[0] = loadAvatar(game.actingGeneral);
         this.message = "执行结果";
         break;
      case 12:
         rewardGold = 0;
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         images[1] = loadLibImage(16);
         images[4] = loadAvatar(game.actingGeneral);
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
         images[1] = loadAvatar(game.actingGeneral);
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
         amountLimits[0] = game.cityGold[game.activeCity];
         amountLimits[1] = game.cityFood[game.activeCity];
         this.message = "城内金子:" + this.amountLimits[0]
               + "粮食: " + this.amountLimits[1];
         break;
      case 15:
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         short avatarId = game.avatarIds[game.rulerGenerals[game.candidates[0]]];
         images[0] = loadAvatar(avatarId);
         this.message = "请选择势力进行操作";
         break;
      case 16:
         for (byte k = 0; k < 4; k++) {
            digits[k] = 0;
         }
         pickingExchangeDirection = true;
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
         if (inVillage) {
            amountLimits[0] = game.ownGold * 4 / 3 + game.ownFood <= 30000 ? game.ownGold
                  : (short) ((30000 - game.ownFood) * 3 / 4);
            amountLimits[1] = game.ownFood * 3 / 4 + game.ownGold <= 30000 ? game.ownFood
                  : (short) ((30000 - game.ownGold) * 4 / 3);
            break;
         }
         amountLimits[0] = game.cityGold[game.activeCity] * 4 / 3 + game.cityFood[game.activeCity] <= 30000 ? game.cityGold[game.activeCity]
               : (short) ((30000 - game.cityFood[game.activeCity]) * 3 / 4);
         amountLimits[1] = game.cityFood[game.activeCity] * 3 / 4 + game.cityGold[game.activeCity] <= 30000 ? game.cityFood[game.activeCity]
               : (short) ((30000 - game.cityGold[game.activeCity]) * 4 / 3);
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
         } else if (dialogImage == null) {
            dialogImage = loadLibImage(20);
         }
         prepareEventScreen();
         break;
      case 20:
         // Screen 20 drops the shared images and all slot images before loading its own set. This
         // is the only place they are released, so later screens reload them on demand.
         headerImage = null;
         backgroundImage = null;
         titleImage = null;
         skillLabelImage = null;
         clearImages();
         images[0] = loadLibImage(2);
         images[4] = loadLibImage(31);
         images[5] = loadLibImage(51);
         images[6] = loadLibImage(52);
         if (musicEnabled) {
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
         formationIndex = 0;
         byte battleType = game.battleType;
         int type = 0;
         // Battle types 0 to 7 map to duel mode 0, type 9 to mode 1, types 10 to 12 to mode 2 and
         // type 8 to mode 3. Any other type stays at mode 0. Only mode 3 loads the extra image and
         // sets terrainOverlayShown.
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
         terrainType = (byte) type;
         images[0] = loadLibImage(98);
         if (terrainType == 3) {
            images[8] = loadLibImage(306);
            terrainOverlayShown = true;
         }
         images[9] = loadLibImage(56);
         images[4] = loadLibImage(63);
         images[2] = loadLibImage(58);
         images[1] = loadLibImage(305);
         images[5] = loadAvatar(ownGeneralId);
         images[6] = loadAvatar(enemyGeneralId);
         break;
      case 22:
         // The duel timer starts at 210 ticks each time this screen is entered.
         battleY = 210;
         images[0] = loadLibImage(59);
         images[1] = loadLibImage(60);
         images[3] = loadAvatar(ownGeneralId);
         images[2] = loadLibImage(304);
         break;
      case 23:
         game.computeFinalScore();
         images[1] = loadLibImage(11);
         // Action value 1 uses its own image and sets realmUnified. Every other value resets
         // endingLineIndex instead.
         if (game.actionValue == 1) {
            images[0] = loadLibImage(132);
            this.message = game.generalNames[game.rulerGenerals[game.endingRuler]] + GameStrings.endingOutcomeTexts[game.actionValue];
            realmUnified = true;
            break;
         }
         images[0] = loadLibImage(131);
         this.message = game.generalNames[game.rulerGenerals[game.endingRuler]] + GameStrings.endingOutcomeTexts[game.actionValue];
         endingLineIndex = 0;
         break;
      case 24:
         if (titleImage == null) {
            titleImage = loadLibImage(90);
         }
         if (backgroundImage == null) {
            backgroundImage = loadLibImage(302);
         }
         this.message = "系统环境设置";
         // settingsValues[0] is the inverse of musicEnabled: 0 when music is on, 1 when it is off.
         if (musicEnabled) {
            settingsValues[0] = 0;
            break;
         }
         settingsValues[0] = 1;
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
         images[1] = loadImage(avatarImageIds[avatarChoices[0]]);
         inputName = "";
         menuIndex = 0;
         templateIndex = 0;
         createStep = 0;
         statEditActive = false;
         avatarPickerOpen = false;
         // The three rows of base stats are copied into statValues, so edits made during creation
         // never change baseStatTable. Each row copy needs at least 7 entries in both arrays.
         for (byte row = 0; row < 3; row++) {
            System.arraycopy(baseStatTable[row], 0, statValues[row], 0, 7);
         }
         break;
      default:
         break;
      }
      // These fields are reset for every screen after the screen-specific setup has run. This
      // overrides earlier assignments in that setup, such as confirmChoice = 1 on screen 5.
      keyAction = 0;
      menuIndex = 0;
      confirming = false;
      confirmChoice = 0;
      dialogChoice = 0;
   }

   /**
    * Centres the map view on the first unit.
    */
   public final void centerView() {
      // The view is 15 columns wide and is centred 7 columns left of the unit. It is clamped so it
      // never starts before column 0 or runs past gridWidth. For example a unit at x=30 on a
      // 40-wide grid gives 30+15 > 40, so the view starts at 25.
      mapCameraX = game.unitXs[0];
      mapCameraY = game.unitYs[0];
      if (mapCameraX <= 7)
         mapCameraX = (byte) 0;
      else if ((mapCameraX + 15) > game.gridWidth)
         mapCameraX = (byte) (game.gridWidth - 15);
      else
         mapCameraX = (byte) (mapCameraX - 7);
      // Vertically the view starts at the unit's row, clamped to the range 0 to gridHeight-19.
      if (mapCameraY < 0) {
         mapCameraY = (byte) 0;
         return;
      }
      if (mapCameraY > game.gridHeight - 19)
         mapCameraY = (byte) (game.gridHeight - 19);
   }

   /**
    * Resets the state used during a battle.
    */
   public final void clearWarFlags() {
      logDebug("call clearWarFlag()");
      moveMode = false;
      scoutMode = false;
      tacticMode = false;
      attackMode = false;
      commandOpen = false;
      tacticMenuOpen = false;
      selectingUnit = false;
      actionPending = false;
      unitInfoShown = false;
      deploymentDone = false;
      retreatMenuOpen = false;
      posInitialized = false;
      placementStepsLeft = 0;
      mapCameraX = 0;
      mapCameraY = 0;
      cursorX = 0;
      cursorY = 0;
      // The map cursor restarts at cell (3,3), not at the origin.
      cursorViewX = 3;
      cursorViewY = 3;
      arrowToX = 0;
      arrowToY = 0;
      dialogChoice = 0;
      tacticIndex = 0;
      savedMovePoints = 0;
      moved = false;
      villagePromptOpen = false;
      healPromptOpen = false;
      warDialogCode = 0;
      forcedRetreatPending = false;
      terrainOverlayShown = false;
      activeUnitIndex = 0;
   }

   /**
    * Clears the command and selection flags the same way clearWarFlags does, but sets truce. The
    * camera, cursor and step counters are left as they are.
    */
   public final void beginUnitSelection() {
      moveMode = false;
      scoutMode = false;
      tacticMode = false;
      attackMode = false;
      commandOpen = false;
      tacticMenuOpen = false;
      selectingUnit = true;
      actionPending = false;
      unitInfoShown = false;
   }

   
   /**
    * Draws the reward dialog. The two halves of images[5] scroll in opposite directions with
    * menuIndex, taking 15-pixel rows from offsets 15*menuIndex and 75-15*menuIndex.
    */
   private void paintRewardScreen(Graphics graphics) {
      graphics.drawImage(backgroundImage, 0, 0, 20);
      graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
      graphics.drawImage(images[4], 70, 80, 17);
      graphics.setColor(0);
      graphics.drawRect(43, 80, images[4].getWidth(), images[4].getHeight());
      graphics.drawRegion(buttonImage, 58, 0, 29, 17, Sprite.TRANS_NONE, 130, 90, 20);
      graphics.setColor(16777215);
      graphics.drawString(game.generalNames[game.actingGeneral], 135, 120, 20);
      graphics.drawRegion(images[5], 0, 15 * menuIndex, 27, 15, Sprite.TRANS_NONE, 60, 165, 20);
      graphics.drawRegion(images[5], 0, 75 - 15 * menuIndex, 27, 15, Sprite.TRANS_NONE, 150,
            165, 20);
      if (cursorVisible) {
         // digits of the amount, the selected one highlighted
         for (byte digit = 0; digit < 4; digit++) {
            if (digitIndex == digit)
               graphics.setColor(16275794);
            else {
               graphics.setColor(16777215);
            }
            graphics.drawString(String.valueOf(digits[digit]), 130 - columnWidth * digit, 164, 24);
         }
         graphics.drawImage(images[1], 123 - columnWidth * digitIndex, 162, 20);
      } else {
         graphics.drawString(String.valueOf(rewardGold), 118, 164, 17);
      }
      this.drawCenteredText(graphics, GameStrings.commandMenus[1][2]);
      drawStatusLine(graphics);
      if (zeroAmountWarningShown)
         drawMessageBox(graphics, "奖赏黄金不能为0!");
      if (confirming)
         drawConfirmButtons(graphics, confirmChoice);
   }
    /**
     * 绘画兵力配置页面
     */
    private void paintRecruit(Graphics g) {
        int rowPitch;
        // Row pitch is the font line height plus 2 pixels. Every row y-offset and the cursor
        // position below are multiples of this.
        rowPitch = lineHeight + 2;

        if (!distributingTroops) {
            g.drawImage(backgroundImage, 0, 0, 20);
            g.drawImage(titleImage, screenWidth >> 1, 60, 17);
            g.drawImage(images[0], screenWidth >> 1, 83, 17);
            drawStatusLine(g);
            drawCenteredText(g, GameStrings.commandMenus[0][2]);
            g.setColor(0x00ffffff);
            g.drawString(String.valueOf(game.cityGold[game.activeCity]), 115, 84, 20);
            g.drawString(String.valueOf(game.sumTroops(game.slots[game.activeCity], game.generalCounts[game.activeCity])), 115, 108, 20);
            g.drawString(String.valueOf(game.troops[game.activeCity]), 115, 133, 20);
            // The four digits are drawn right to left, so digit b sits columnWidth*b pixels left
            // of the rightmost column. Digit 0 is the rightmost. The marker follows digitIndex in
            // the same way.
            g.drawImage(images[1], 153 - columnWidth * digitIndex, 151, 20);
            g.setColor(0x00ffff00);
            for (byte b = 0; b < 4; b++) {
                g.drawString(String.valueOf(digits[b]), 160 - columnWidth * b, 153, 24);
            }
            if (confirming) {
                drawConfirmButtons(g, confirmChoice);
            }
        } else {
            g.setColor(0);
            g.drawImage(backgroundImage, 0, 0, 20);
            g.drawImage(images[2], 180, screenHeight - 4, 36);
            g.drawString(String.valueOf(reserveTroops), screenWidth - 15, screenHeight - 2, 40);
            g.drawString("请分配后备兵", 90, screenHeight - 5, 33);
            drawCenteredText(g, GameStrings.commandMenus[0][2]);
            // allocationRow is the selected row within the current page, not an absolute slot index.
            g.drawImage(cursorImage, 35, 36 + rowPitch * allocationRow, 0);
            if (pageCount == 1) {
                byte i;
                for (i = 0; i < game.generalCounts[game.activeCity]; i++) {
                    if (i == allocationRow) {
                        if (cursorVisible) {
                            g.drawImage(images[1], 196 - columnWidth * digitIndex, 28 + rowPitch * i, 20);
                        }
                        g.setColor(0x00f85952);
                    } else {
                        g.setColor(0);
                    }
                    g.drawString(game.generalNames[game.slots[game.activeCity][i]], 45, 30 + rowPitch * i, 20);
                    g.drawString(formatAptitudes(game.slots[game.activeCity][i]), 90, 30 + rowPitch * i, 20);
                    for (byte b = 0; b < 4; b++) {
                        g.drawString(String.valueOf(troopDigits[i][b]), 196 - columnWidth * b, 30 + rowPitch * i, 20);
                    }
                }
                g.setColor(0);
                g.drawString("决定", 45, 30 + rowPitch * game.generalCounts[game.activeCity], 20);
            } else {
                byte i;
                if (pageIndex < pageCount - 1) {
                    for (i = (byte) (pageIndex * 10); i < (pageIndex + 1) * 10; i++) {
                        int pageRow = i % 10;
                        // The absolute index i is compared with the page-relative selection, so
                        // allocationRow + pageIndex*10 is the selected slot.
                        if (i == allocationRow + pageIndex * 10) {
                            if (cursorVisible) {
                                g.drawImage(images[1], 165 - columnWidth * digitIndex, 24 + rowPitch * pageRow, 20);
                            }
                            g.setColor(0x00f85952);
                        } else {
                            g.setColor(0);
                        }
                        g.drawString(game.generalNames[game.slots[game.activeCity][i]], 30, 30 + rowPitch * pageRow, 20);
                        g.drawString(formatAptitudes(game.slots[game.activeCity][i]), 60, 30 + rowPitch * pageRow, 20);
                        for (byte b = 0; b < 4; b++) {
                            g.drawString(String.valueOf(troopDigits[i][b]), 166 - columnWidth * b, 30 + rowPitch * pageRow, 20);
                        }
                    }
                } else if (pageIndex == pageCount - 1) {
                    for (i = (byte) (pageIndex * 10); i < game.generalCounts[game.activeCity]; i++) {
                        int pageRow = i % 10;
                        if (i == allocationRow + pageIndex * 10) {
                            if (cursorVisible) {
                                g.drawImage(images[1], 165 - columnWidth * digitIndex, 24 + rowPitch * pageRow, 20);
                            }
                            g.setColor(0x00f85952);
                        } else {
                            g.setColor(0);
                        }
                        g.drawString(game.generalNames[game.slots[game.activeCity][i]], 30, 30 + rowPitch * pageRow, 20);
                        g.drawString(formatAptitudes(game.slots[game.activeCity][i]), 60, 30 + rowPitch * pageRow, 20);
                        for (byte b = 0; b < 4; b++) {
                            g.drawString(String.valueOf(troopDigits[i][b]), 166 - columnWidth * b, 30 + rowPitch * pageRow, 20);
                        }
                    }
                    g.setColor(0);
                    // The "决定" row goes in the first free row of the last page. For example, with
                    // 23 slots, rows 20 to 22 are shown and "决定" is drawn at row 3.
                    g.drawString("决定", 30, 30 + rowPitch * (game.generalCounts[game.activeCity] % 10), 20);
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
            drawConfirmButtons(g, confirmChoice);
        }
    }

    /**
     * Lists the entries whose indices are held in listGeneralIds[0..listCount-1]. Each index picks the
     * same position in every game stat array. Entries flagged in game.marked are drawn red.
     */
    private void paintUnitList(Graphics g) {
        g.setColor(0x00ffffff);
        g.drawImage(images[0], 0, 0, 20);
        int i;
        int rowPitch = lineHeight + 2;
        if (pageCount == 1) {
            for (i = 0; i < listCount; i++) {
                if (game.marked[listGeneralIds[i]]) {
                    g.setColor(0x00f85952);
                } else {
                    g.setColor(0x00ffffff);
                }
                g.drawString(game.generalNames[listGeneralIds[i]], 8, 22 + rowPitch * i, 20);
                g.drawString(String.valueOf(game.leadership[listGeneralIds[i]]), 64, 22 + rowPitch * i, 17);
                g.drawString(String.valueOf(game.vitality[listGeneralIds[i]]), 91, 22 + rowPitch * i, 17);
                g.drawString(String.valueOf(game.might[listGeneralIds[i]]), 118, 22 + rowPitch * i, 17);
                g.drawString(String.valueOf(game.intelligence[listGeneralIds[i]]), 147, 22 + rowPitch * i, 17);
                g.drawString(String.valueOf(game.charm[listGeneralIds[i]]), 176, 22 + rowPitch * i, 17);
                g.drawString(String.valueOf(game.politics[listGeneralIds[i]]), 205, 22 + rowPitch * i, 17);
                // Owner values above 99 are shown as "--" instead of a number.
                if (game.loyalties[listGeneralIds[i]] > 99) {
                    g.drawString("--", 229, 22 + rowPitch * i, 17);
                } else {
                    g.drawString(String.valueOf(game.loyalties[listGeneralIds[i]]), 229, 22 + rowPitch * i, 17);
                }
            }
            g.setColor(0x00ffffff);
            g.drawString("决定", 8, 22 + rowPitch * i, 20);
        } else {
            // i first carries the page index for the page test, then is reused as the absolute row
            // index in the loops.
            i = pageIndex;
            if (i < pageCount - 1) {
                for (i = (byte) (pageIndex * 10); i < (pageIndex + 1) * 10; i++) {
                    if (game.marked[listGeneralIds[i]]) {
                        g.setColor(0x00f85952);
                    } else {
                        g.setColor(0x00ffffff);
                    }
                    int pageRow = i % 10;
                    g.drawString(game.generalNames[listGeneralIds[i]], 8, 22 + rowPitch * pageRow, 20);
                    g.drawString(String.valueOf(game.leadership[listGeneralIds[i]]), 64, 22 + rowPitch * pageRow, 17);
                    g.drawString(String.valueOf(game.vitality[listGeneralIds[i]]), 89, 22 + rowPitch * pageRow, 17);
                    g.drawString(String.valueOf(game.might[listGeneralIds[i]]), 118, 22 + rowPitch * pageRow, 17);
                    g.drawString(String.valueOf(game.intelligence[listGeneralIds[i]]), 147, 22 + rowPitch * pageRow, 17);
                    g.drawString(String.valueOf(game.charm[listGeneralIds[i]]), 176, 22 + rowPitch * pageRow, 17);
                    g.drawString(String.valueOf(game.politics[listGeneralIds[i]]), 205, 22 + rowPitch * pageRow, 17);
                    if (game.loyalties[listGeneralIds[i]] > 99) {
                        g.drawString("--", 229, 22 + rowPitch * pageRow, 17);
                    } else {
                        g.drawString(String.valueOf(game.loyalties[listGeneralIds[i]]), 229, 22 + rowPitch * pageRow, 17);
                    }
                }
            } else if (i == pageCount - 1) {
                for (i = (byte) (pageIndex * 10); i < listCount; i++) {
                    if (game.marked[listGeneralIds[i]]) {
                        g.setColor(0x00f85952);
                    } else {
                        g.setColor(0x00ffffff);
                    }
                    int pageRow = i % 10;
                    g.drawString(game.generalNames[listGeneralIds[i]], 8, 22 + rowPitch * pageRow, 20);
                    g.drawString(String.valueOf(game.leadership[listGeneralIds[i]]), 64, 22 + rowPitch * pageRow, 17);
                    g.drawString(String.valueOf(game.vitality[listGeneralIds[i]]), 89, 22 + rowPitch * pageRow, 17);
                    g.drawString(String.valueOf(game.might[listGeneralIds[i]]), 118, 22 + rowPitch * pageRow, 17);
                    g.drawString(String.valueOf(game.intelligence[listGeneralIds[i]]), 147, 22 + rowPitch * pageRow, 17);
                    g.drawString(String.valueOf(game.charm[listGeneralIds[i]]), 176, 22 + rowPitch * pageRow, 17);
                    g.drawString(String.valueOf(game.politics[listGeneralIds[i]]), 205, 22 + rowPitch * pageRow, 17);
                    if (game.loyalties[listGeneralIds[i]] > 99) {
                        g.drawString("--", 229, 22 + rowPitch * pageRow, 17);
                    } else {
                        g.drawString(String.valueOf(game.loyalties[listGeneralIds[i]]), 229, 22 + rowPitch * pageRow, 17);
                    }
                }
                g.setColor(0x00ffffff);
                // Places "决定" after the last entry of the final page, at row listCount % 10.
                g.drawString("决定", 8, 22 + rowPitch * (listCount % 10), 20);
            }
            g.setColor(0x00ffffff);
            g.drawString(new StringBuffer(String.valueOf(pageIndex + 1)).append("/").append(pageCount).toString(), screenWidth >> 1, 176, 17);
            g.drawImage(cursorImage, 104, 177, 20);
            g.drawRegion(cursorImage, 0, 0, 6, 8, 2, 76, 177, 24);
        }
        // The cursor is drawn after the list so it sits on top of the row text. Its row is
        // menuIndex.
        g.drawImage(cursorImage, 2, 27 + rowPitch * menuIndex, 0);
        // message is reassigned on every paint, so the prompt always reflects the current
        // choosingCommander flag and game.mode. The branches are checked in order, and choosingCommander takes
        // precedence over every mode.
        if (choosingCommander) {
            message = "请任命军队主将";
        } else if (game.mode == 3 && game.commandStep == 3 || game.mode == 9 || game.mode == 100 || game.mode == 1 && game.commandStep == 2) {
            message = "请任命新太守";
        } else if (game.mode == 7) {
            message = GameStrings.restGeneralPrompt;
        } else if (game.mode == 20) {
            message = "请选择离间的武将";
        } else if (game.mode == 21) {
            message = "请选择要招揽武将";
        } else if (game.mode == 22) {
            message = GameStrings.pickGeneralPrompt;
        } else if (game.mode == 112) {
            message = GameStrings.addCustomGeneralPrompt;
        } else if (game.mode == 111) {
            message = GameStrings.pickRulerPrompt;
        } else if (game.mode == 113) {
            message = GameStrings.deleteCustomGeneralPrompt;
        } else {
            message = "选择执行武将";
        }
        drawStatusLine(g);
        if (confirming) {
            drawConfirmButtons(g, confirmChoice);
        }
        // The abandon-city dialog is drawn last so it covers the list, the status line and the
        // confirm buttons.
        if (emptyCityNoticeShown) {
            drawConfirmDialog(g, "是否放弃此城市？");
        }
    }
    /**
     * 画确认框按钮
     */
    private void drawConfirmButtons(Graphics g, byte choice) {
        if (buttonImage == null) {
            buttonImage = loadLibImage(14);
        }

        if (cursorImage == null) {
            cursorImage = loadLibImage(109);
        }

        // Cursor x steps by 45, the same spacing as the two button x positions 80 and 125.
        g.drawImage(cursorImage, 72 + choice * 45, 264, 0);
        // The button image holds both buttons as two 29x17 halves. The left half is drawn first,
        // then the right.
        g.drawRegion(buttonImage, 0, 0, 29, 17, Sprite.TRANS_NONE, 80, 260, 20);
        g.drawRegion(buttonImage, 29, 0, 29, 17, Sprite.TRANS_NONE, 125, 260, 20);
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
        drawBar(g, game.resultBarX, 35, 188, 185, (byte) 100);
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
            g.drawRegion(images[2], 0, 0, 27, 15, Sprite.TRANS_NONE, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, Sprite.TRANS_NONE, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, Sprite.TRANS_NONE, 80, 146, 17);
            g.drawString(String.valueOf(transferAmounts[1]), 140, 121, 17);
            g.drawString(String.valueOf(transferAmounts[2]), 140, 146, 17);
        } else if (menuIndex == 1) {
            g.drawRegion(images[2], 0, 15, 27, 15, Sprite.TRANS_NONE, 80, 96, 17);
            g.drawRegion(images[2], 0, 30, 27, 15, Sprite.TRANS_NONE, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, Sprite.TRANS_NONE, 80, 146, 17);
            g.drawString(String.valueOf(transferAmounts[0]), 140, 96, 17);
            g.drawString(String.valueOf(transferAmounts[2]), 140, 146, 17);
        } else if (menuIndex == 2) {
            g.drawRegion(images[2], 0, 15, 27, 15, Sprite.TRANS_NONE, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, Sprite.TRANS_NONE, 80, 121, 17);
            g.drawRegion(images[2], 0, 60, 27, 15, Sprite.TRANS_NONE, 80, 146, 17);
            g.drawString(String.valueOf(transferAmounts[0]), 140, 96, 17);
            g.drawString(String.valueOf(transferAmounts[1]), 140, 121, 17);
        } else {
            g.drawRegion(images[2], 0, 15, 27, 15, Sprite.TRANS_NONE, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, Sprite.TRANS_NONE, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, Sprite.TRANS_NONE, 80, 146, 17);
            g.drawString(String.valueOf(transferAmounts[0]), 140, 96, 17);
            g.drawString(String.valueOf(transferAmounts[1]), 140, 121, 17);
            g.drawString(String.valueOf(transferAmounts[2]), 140, 146, 17);
        }
        // The digit editor is hidden while the confirm buttons are up, so the two never overlap.
        if (!confirming) {
            for (byte b = 0; b < 4; b++) {
                if (digitIndex == b && cursorVisible) {
                    g.setColor(0x00f85952);
                } else {
                    g.setColor(0x00ffffff);
                }
                // Digits are drawn right to left in the same layout as paintRecruit. The digit
                // under digitIndex turns red only on the visible phase of the blink.
                g.drawString(String.valueOf(digits[b]), 145 - columnWidth * b, 96 + menuIndex * 25, 20);
            }
            if (cursorVisible) {
                g.drawImage(images[1], 147 - columnWidth * digitIndex, 92 + menuIndex * 25, 20);
            }
        }
        drawCenteredText(g, GameStrings.commandMenus[0][3]);
        drawStatusLine(g);
        // zeroAmountWarningShown here marks the "all quantities empty" warning, shown as a banner over the
        // page.
        if (zeroAmountWarningShown) {
            drawMessageBox(g, "输送数量不能全为空!");
        }
        if (confirming) {
            drawConfirmButtons(g, confirmChoice);
        }
    }

    /**
     * 画水平进度横条，填充长度为 percent 的一半
     */
    private static void drawBar(Graphics g, int x, int y, int width, int height, byte percent) {
        g.setColor(0x00f85952);
        // The fill is half of percent, one pixel column per step against a fixed 50-pixel outline,
        // so percent 100 fills the outline exactly and 50 fills half of it. Values above 100 run
        // past the outline.
        byte fillLength = (byte) (percent / 2);
        for (byte p = 0; p < fillLength; p++) {
            g.drawLine(x + p, y, x + p, y + 3);
        }
        g.setColor(0);
        // The outline is drawn after the fill so its edges are not painted over by the red lines.
        g.drawRect(x, y, 50, 3);
    }

    /**
     * Builds a single label from three stats of entry p. Each of infantryGrades, cavalryGrades and archerGrades
     * must be a valid index into GameStrings.gradeNames for that entry.
     */
    private String formatAptitudes(short general) {
        final String r = new StringBuffer(String.valueOf(GameStrings.aptitudeLabels[0])).append(GameStrings.gradeNames[game.infantryGrades[general]]).append(GameStrings.aptitudeLabels[1]).append(GameStrings.gradeNames[game.cavalryGrades[general]]).append(GameStrings.aptitudeLabels[2]).append(GameStrings.gradeNames[game.archerGrades[general]]).toString();
        return r;
    }

    private void drawCityPanel(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(headerImage, screenWidth >> 1, 35, 17);
        // emptyCityNoticeShown takes priority over dialogIndex. It draws the same city summary as the
        // default branch but without the owner and target names or the bottom buttons.
        if (emptyCityNoticeShown) {
            graphics.drawImage(images[3], screenWidth >> 1, 45, 17);
            graphics.drawImage(images[1], 138, 82, 20);
            graphics.setColor(0);
            graphics.drawRect(138, 82, images[1].getWidth(), images[1].getHeight());
            drawCenteredText(graphics, GameStrings.commandMenus[3][3]);
            graphics.setColor(16777215);
            graphics.drawString(game.cityNames[game.targetCity], 100, 47, 17);
            graphics.drawString(String.valueOf(game.publicOrder[game.targetCity]), 99, 135, 17);
            // The first value is shown in thousands and the third in hundreds, using integer
            // division, so 2599 shows as 2 and 250 as 2.
            int thousands = game.cityPopulation[game.targetCity] / 1000;
            int hundreds = game.totalPower[game.targetCity] / 100;
            graphics.drawString(String.valueOf(thousands), 80, 165, 17);
            graphics.drawString(String.valueOf(game.generalCounts[game.targetCity]), 128, 165, 17);
            graphics.drawString(String.valueOf(hundreds), 180, 165, 17);
            graphics.drawString(String.valueOf(game.agriculture[game.targetCity]), 80, 192, 17);
            graphics.drawString(String.valueOf(game.commerce[game.targetCity]), 128, 192, 17);
            graphics.drawString(String.valueOf(game.disasterPrevention[game.targetCity]), 180, 192, 17);
            graphics.drawString(String.valueOf(game.cityGold[game.targetCity]), 100, 220, 17);
            graphics.drawString(String.valueOf(game.cityFood[game.targetCity]), 170, 220, 17);
        } else if (dialogIndex == 1) {
            drawCenteredText(graphics, GameStrings.commandMenus[3][3]);
            // Every page of this panel puts its hint text in message, which drawStatusLine shows
            // after the branch has run.
            message = "该城武将信息,上下键翻页";
            graphics.drawImage(images[2], 57, 48, 20);
            graphics.setColor(0);
            graphics.drawRect(57, 48, images[2].getWidth(), images[2].getHeight());
            // menuIndex is used here as a position into the current faction's slot list. It must
            // stay below that list's length or the lookup throws.
            short unit = game.slots[game.targetCity][menuIndex];
            graphics.setColor(16711680);
            graphics.drawString(String.valueOf(game.affinities[unit]), 110, 100, 24);
            graphics.setColor(16777215);
            graphics.drawString(game.generalNames[unit], 120, 50, 20);
            graphics.setColor(0);
            graphics.drawString(formatAptitudes(unit), 120, 70, 20);
            graphics.drawString(new StringBuffer("LV. ").append(game.generalLevels[unit]).toString(), 130, 85, 20);
            graphics.drawString(new StringBuffer("EXP：").append(game.experience[unit]).toString(), 120, 100, 20);
            // The ten stat icons come from one strip of 20-px cells laid out in two columns 75 px
            // apart, with rows 25 px apart. For example, icon 3 lands at (135, 150).
            for (byte index = 0; index < 10; index++) {
                graphics.drawRegion(images[0], index * 20, 0, 20, 20, Sprite.TRANS_NONE, 60 + index % 2 * 75, index / 2 * 25 + 125, 0);
            }
            graphics.setColor(16275794);
            graphics.drawString(String.valueOf(game.leadership[unit]), 85, 125, 20);
            graphics.drawString(String.valueOf(game.politics[unit]), 160, 125, 20);
            graphics.drawString(String.valueOf(game.might[unit]), 85, 150, 20);
            graphics.drawString(String.valueOf(game.intelligence[unit]), 160, 150, 20);
            graphics.drawString(String.valueOf(game.vitality[unit]), 85, 175, 20);
            graphics.drawString(String.valueOf(game.charm[unit]), 160, 175, 20);
            graphics.drawString(String.valueOf(game.powers[unit]), 85, 200, 20);
            graphics.drawString(String.valueOf(game.loyalties[unit]), 160, 200, 20);
            graphics.drawString(game.itemNames[game.weaponIds[unit]], 85, 228, 20);
            graphics.drawString(game.itemNames[game.armorIds[unit]], 160, 228, 20);
            // Page 1 uses the button cell at x 116, while page 2 and the summary use the cell at x
            // 58. This is the only difference in the shared bottom bar.
            graphics.drawRegion(buttonImage, 116, 0, 29, 17, Sprite.TRANS_NONE, 72, 267, 0);
            graphics.drawRegion(buttonImage, 29, 0, 29, 17, Sprite.TRANS_NONE, 135, 267, 0);
            // The hint cursor steps 63 px per option, matching the two buttons drawn at x 72 and
            // 135.
            graphics.drawImage(cursorImage, 60 + confirmChoice * 63, 271, 0);
            drawBar(graphics, 82, 140, 50, 3, game.leadershipGrowth[unit]);
            drawBar(graphics, 157, 140, 50, 3, game.politicsGrowth[unit]);
            drawBar(graphics, 82, 165, 50, 3, game.mightGrowth[unit]);
            drawBar(graphics, 157, 165, 50, 3, game.intelligenceGrowth[unit]);
            drawBar(graphics, 157, 190, 50, 3, game.charmGrowth[unit]);
        } else if (dialogIndex == 2) {
            drawCenteredText(graphics, GameStrings.commandMenus[3][3]);
            message = "该城武将信息,上下键翻页";
            graphics.drawImage(images[2], 57, 48, 20);
            graphics.setColor(0);
            graphics.drawRect(57, 48, images[2].getWidth(), images[2].getHeight());
            short unit = game.slots[game.targetCity][menuIndex];
            graphics.setColor(16777215);
            graphics.drawString(game.generalNames[unit], 120, 50, 20);
            graphics.setColor(0);
            graphics.drawString(formatAptitudes(unit), 120, 70, 20);
            graphics.drawString(new StringBuffer("LV. ").append(game.generalLevels[unit]).toString(), 130, 85, 20);
            graphics.drawString(new StringBuffer("EXP：").append(game.experience[unit]).toString(), 120, 100, 20);
            for (int index = 0; index < 10; index++) {
                // Each of the four skill groups draws ten 30x16 cells as two rows of five. Learned
                // skills use source rows from y 128 downward, and unlearned ones use the matching
                // rows 128 px higher.
                if (game.hasTacticSkill(unit, index)) {
                    if (index < 5) {
                        graphics.drawRegion(skillLabelImage, index * 30, 128, 30, 16, Sprite.TRANS_NONE, 45 + index * 30, 120, 0);
                    } else {
                        graphics.drawRegion(skillLabelImage, (index - 5) * 30, 144, 30, 16, Sprite.TRANS_NONE, 45 + (index - 5) * 30, 136, 0);
                    }
                } else if (index < 5) {
                    graphics.drawRegion(skillLabelImage, index * 30, 0, 30, 16, Sprite.TRANS_NONE, 45 + index * 30, 120, 0);
                } else {
                    graphics.drawRegion(skillLabelImage, (index - 5) * 30, 16, 30, 16, Sprite.TRANS_NONE, 45 + (index - 5) * 30, 136, 0);
                }
            }
            for (int index = 0; index < 10; index++) {
                if (game.hasCombatSkill(unit, index)) {
                    if (index < 5) {
                        graphics.drawRegion(skillLabelImage, index * 30, 160, 30, 16, Sprite.TRANS_NONE, 45 + index * 30, 152, 0);
                    } else {
                        graphics.drawRegion(skillLabelImage, (index - 5) * 30, 176, 30, 16, Sprite.TRANS_NONE, 45 + (index - 5) * 30, 168, 0);
                    }
                } else if (index < 5) {
                    graphics.drawRegion(skillLabelImage, index * 30, 32, 30, 16, Sprite.TRANS_NONE, 45 + index * 30, 152, 0);
                } else {
                    graphics.drawRegion(skillLabelImage, (index - 5) * 30, 48, 30, 16, Sprite.TRANS_NONE, 45 + (index - 5) * 30, 168, 0);
                }
            }
            for (int index = 0; index < 10; index++) {
                if (game.hasDomesticSkill(unit, index)) {
                    if (index < 5) {
                        graphics.drawRegion(skillLabelImage, index * 30, 192, 30, 16, Sprite.TRANS_NONE, 45 + index * 30, 184, 0);
                    } else {
                        graphics.drawRegion(skillLabelImage, (index - 5) * 30, 208, 30, 16, Sprite.TRANS_NONE, 45 + (index - 5) * 30, 200, 0);
                    }
                } else if (index < 5) {
                    graphics.drawRegion(skillLabelImage, index * 30, 64, 30, 16, Sprite.TRANS_NONE, 45 + index * 30, 184, 0);
                } else {
                    graphics.drawRegion(skillLabelImage, (index - 5) * 30, 80, 30, 16, Sprite.TRANS_NONE, 45 + (index - 5) * 30, 200, 0);
                }
            }
            for (int index = 0; index < 10; index++) {
                if (game.hasSpecialSkill(unit, index)) {
                    if (index < 5) {
                        graphics.drawRegion(skillLabelImage, index * 30, 224, 30, 16, Sprite.TRANS_NONE, 45 + index * 30, 216, 0);
                    } else {
                        graphics.drawRegion(skillLabelImage, (index - 5) * 30, 240, 30, 16, Sprite.TRANS_NONE, 45 + (index - 5) * 30, 232, 0);
                    }
                } else if (index < 5) {
                    graphics.drawRegion(skillLabelImage, index * 30, 96, 30, 16, Sprite.TRANS_NONE, 45 + index * 30, 216, 0);
                } else {
                    graphics.drawRegion(skillLabelImage, (index - 5) * 30, 112, 30, 16, Sprite.TRANS_NONE, 45 + (index - 5) * 30, 232, 0);
                }
            }
            graphics.drawRegion(buttonImage, 58, 0, 29, 17, Sprite.TRANS_NONE, 72, 267, 0);
            graphics.drawRegion(buttonImage, 29, 0, 29, 17, Sprite.TRANS_NONE, 135, 267, 0);
            graphics.drawImage(cursorImage, 60 + confirmChoice * 63, 271, 0);
        } else {
            graphics.drawImage(images[3], screenWidth >> 1, 45, 17);
            graphics.drawImage(images[1], 138, 82, 20);
            graphics.setColor(0);
            graphics.drawRect(138, 82, images[1].getWidth(), images[1].getHeight());
            drawCenteredText(graphics, GameStrings.commandMenus[3][3]);
            graphics.setColor(16777215);
            graphics.drawString(game.cityNames[game.targetCity], 100, 47, 17);
            graphics.drawString(game.generalNames[game.owners[game.targetCity]], 100, 82, 17);
            graphics.drawString(game.generalNames[game.governors[game.targetCity]], 100, 109, 17);
            graphics.drawString(String.valueOf(game.publicOrder[game.targetCity]), 100, 135, 17);
            int thousands = game.cityPopulation[game.targetCity] / 1000;
            int hundreds = game.totalPower[game.targetCity] / 100;
            graphics.drawString(String.valueOf(thousands), 80, 165, 17);
            graphics.drawString(String.valueOf(game.generalCounts[game.targetCity]), 128, 165, 17);
            graphics.drawString(String.valueOf(hundreds), 180, 165, 17);
            graphics.drawString(String.valueOf(game.agriculture[game.targetCity]), 80, 192, 17);
            graphics.drawString(String.valueOf(game.commerce[game.targetCity]), 128, 192, 17);
            graphics.drawString(String.valueOf(game.disasterPrevention[game.targetCity]), 180, 192, 17);
            graphics.drawString(String.valueOf(game.cityGold[game.targetCity]), 100, 220, 17);
            graphics.drawString(String.valueOf(game.cityFood[game.targetCity]), 170, 220, 17);
            graphics.drawRegion(buttonImage, 58, 0, 29, 17, Sprite.TRANS_NONE, 72, 267, 0);
            graphics.drawRegion(buttonImage, 29, 0, 29, 17, Sprite.TRANS_NONE, 135, 267, 0);
            graphics.drawImage(cursorImage, 60 + confirmChoice * 63, 271, 0);
        }
        drawStatusLine(graphics);
    }

    private void drawTradeScreen(Graphics graphics) {
        // When pickingExchangeDirection is true only the two-icon picker is drawn. The amount entry, confirm buttons
        // and the zero-amount banner appear only in the other branch.
        if (!pickingExchangeDirection) {
            // The shop turns the four entered digits into one amount, then converts it in the
            // chosen direction. For menuIndex 0 the amount is multiplied by 4/3 with a shift
            // first, so 300 gives (300 << 2) / 3 = 400. Otherwise it is multiplied by 3/4, so 400
            // gives 400 * 3 / 4 = 300. Both use integer division, so remainders are dropped, e.g.
            // 10 * 3 / 4 = 7.
            short cost = digitsToShort(digits);
            if (menuIndex == 0) {
                // The shift happens before the divide to keep precision. cost is a short, so cost
                // << 2 stays well inside int range.
                exchangedAmount = (cost << 2) / 3;
            } else {
                exchangedAmount = cost * 3 / 4;
            }
            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
            message = "100米 可易 75金";
            // The item icon is cut from a strip of 32-px cells, so menuIndex picks cell 0 or 1.
            graphics.drawRegion(images[2], 32 * menuIndex, 0, 32, 39, Sprite.TRANS_NONE, screenWidth >> 1, 90, 17);
            // The two currency tags swap sides with menuIndex: for 0 they sit at x 130 and 40, for
            // 1 at 40 and 130.
            graphics.drawRegion(images[3], 0, 30, 27, 15, Sprite.TRANS_NONE, 130 - 90 * menuIndex, 145, 20);
            graphics.drawRegion(images[3], 0, 0, 27, 15, Sprite.TRANS_NONE, 40 + 90 * menuIndex, 145, 20);
            graphics.setColor(16777215);
            graphics.drawString("= ", 112, 144, 20);
            graphics.drawString(String.valueOf(exchangedAmount), 158, 143, 20);
            for (byte index = 0; index < 4; index++) {
                if (digitIndex == index) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(16777215);
                }
                // digits[0] is the ones place and sits rightmost at x = 102. Each higher place
                // moves columnWidth to the left, and the selected place (digitIndex) is drawn in
                // the highlight colour.
                graphics.drawString(String.valueOf(digits[index]), 102 - columnWidth * index, 143, 24);
            }
            // The digit cursor follows the same right-to-left step as the digits, so it stays 7 px
            // left of the selected column.
            graphics.drawImage(images[1], 95 - columnWidth * digitIndex, 141, 20);
            if (zeroAmountWarningShown) {
                drawMessageBox(graphics, "购买数量不能为0!");
            }
            if (confirming) {
                drawConfirmButtons(graphics, confirmChoice);
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
            graphics.drawRegion(images[2], 0, 0, 32, 39, Sprite.TRANS_NONE, 60, 110, 20);
            graphics.drawRegion(images[2], 32, 0, 32, 39, Sprite.TRANS_NONE, 140, 110, 20);
            graphics.drawImage(cursorImage, 51 + 80 * menuIndex, 126, 0);
            if (menuIndex == 0) {
                message = "购买粮食";
            } else {
                message = "购买黄金";
            }
        }
        drawCenteredText(graphics, GameStrings.commandMenus[4][0]);
        drawStatusLine(graphics);
    }

    private void drawWeaponShop(Graphics graphics) {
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
        graphics.drawRegion(cursorImage, 0, 0, 6, 8, 5, 50 + shopCategory * 45, 60, 20);
        graphics.drawImage(cursorImage, 50, 105 + 20 * menuIndex, 0);
        // Shows four entries of the category chosen by shopCategory. Only the row under menuIndex is
        // highlighted and has its detail lines drawn at the bottom.
        for (byte index = 0; index < 4; index++) {
            byte stat = getShopItem(shopCategory, index);
            if (index == menuIndex) {
                graphics.setColor(16275794);
                // Stat ids up to 23 get the attack label and higher ids get the defense label.
                // This split is the only thing that decides which of the two is shown.
                if (stat <= 23) {
                    graphics.drawString(String.valueOf(new StringBuffer("攻击力：").append(game.itemPowers[stat])
                            .toString()), 60, 220, 0);
                } else {
                    graphics.drawString(String.valueOf(new StringBuffer("防御力：").append(game.itemPowers[stat])
                            .toString()), 60, 220, 0);
                }
                graphics.drawString(String.valueOf(new StringBuffer("重量：").append(game.itemWeights[stat]).toString()),
                        60, 240, 0);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(new StringBuffer(String.valueOf(game.itemNames[stat])).append("  需金: ").append(game.itemPrices[stat])
                    .toString(), 60, 100 + index * 20, 0);
        }
        if (confirming) {
            drawConfirmButtons(graphics, confirmChoice);
        }
    }

    /**
     * Looks up one entry of the shop tables for the current stock type. Which index picks the
     * type depends on inVillage: cityShopTypes[activeCity] when it is false, villageShopTypes[villageCity] when it is
     * true. A category outside 0..3 falls to the default and returns 0, so index 0 of the label
     * and price tables is shown instead of an error.
     */
    private byte getShopItem(byte category, byte index) {
        byte value = 0;
        byte type;
        if (!inVillage) {
            type = game.cityShopTypes[game.activeCity];
        } else {
            type = game.villageShopTypes[game.villageCity];
        }
        switch (category) {
            case 0:
                value = game.shopSwords[type][index];
                break;
            case 1:
                value = game.shopPolearms[type][index];
                break;
            case 2:
                value = game.shopBows[type][index];
                break;
            case 3:
                value = game.shopArmors[type][index];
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
    private synchronized boolean alreadyPainting() {
        if (!locked) {
            locked = true;
            return false;
        }
        return true;
    }

   public final void paint(Graphics graphics) {
      // alreadyPainting is not shown; a true result makes paint return at once and draw nothing this
      // frame. The normal path ends by clearing locked, but that early return skips it.
      if (this.alreadyPainting()) return;
      try {
         // Font and line metrics are set up before any screen is drawn, so every branch below can
         // rely on lineHeight and charWidth.
         this.initFont(graphics, (byte) 0);
         // Each case draws one screen id. Unknown ids fall to default and draw nothing, though the
         // message banner below may still be drawn.
         switch (phase) {
            case -1: { // loading screen
               // The loading screen asks for garbage collection on every repaint, before images
               // are drawn, so memory from the previous screen can be freed while loading.
               System.gc();
               graphics.drawImage(this.images[0], 0, 0, 0);
               graphics.drawString("载入中...", this.screenWidth >> 1, 40, 17);

               graphics.setColor(16776960);
               // The progress marker moves right by one pixel per loadingProgress. With loadingProgress = 10
               // the 5x5 square is drawn at x = 63.
               graphics.fillRect(53 + this.loadingProgress, 89, 5, 5);
               break;
            }
            case 0: {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               graphics.drawImage(this.images[0], this.screenWidth >> 1, this.screenHeight >> 1, 3);


               graphics.setColor(0);
               // Anchor RIGHT|BOTTOM pins the version string's bottom-right corner to the
               // bottom-right corner of the screen.
               graphics.drawString("v1.6.9", this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
               break;
            }
            case 1: {

               switch (titleStep)
               {
                  case 0: {
                      
                     graphics.drawImage(this.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

                     // images[1] is a strip of 80x19 frames, one per menu item. menuIndex picks
                     // the frame, so menuIndex = 2 reads from x = 160.
                     graphics.drawRegion(this.images[1], 80 * this.menuIndex, 0, 80, 19, Sprite.TRANS_NONE,
                           (this.screenWidth >> 1), this.screenHeight - 8, Graphics.HCENTER | Graphics.BOTTOM);

                     // The create/delete sub-menu overlay is drawn only while customMenuOpen is set.
                     // customMenuIndex then picks the highlighted row.
                     if (this.customMenuOpen == true) // 是否显示菜单按钮
                     {
                        graphics.drawImage(this.dialogImage, this.screenWidth >> 1, 70, 17);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("创建武将", this.screenWidth >> 1, 90, 17);
                        graphics.drawString("删除武将", this.screenWidth >> 1, 90 + this.lineHeight, 17);

                        // 显示菜单光标
                        graphics.drawImage(this.cursorImage,
                              ((this.screenWidth >> 1) - 2 * this.charWidth - 10),
                              95 + this.customMenuIndex * this.lineHeight, Graphics.TOP | Graphics.LEFT);
                     }
                     break;
                  }
                  case 1: {
                    // 是否显示菜单按钮
                     if (this.menuVisible == true) {
                        graphics.drawImage(this.dialogImage, this.screenWidth >> 1, 70, 17);

                        // The main menu always draws exactly 3 entries, so
                        // GameStrings.mainMenuItems must hold at least 3 strings. menuIndex
                        // outside 0..2 highlights nothing.
                        for (byte idx = 0; idx < 3; idx++) // 循环显示按钮菜单
                        {
                           if (idx == this.menuIndex) // 如果选择的是活动菜单
                           {
                              graphics.setColor(0xF85952);
                           } else {
                              graphics.setColor(0xFFFFFF);
                           }
                           graphics.drawString(
                                 GameStrings.mainMenuItems[idx], this.screenWidth >> 1, 90 + idx * 20, 17);
                        }

                        // 显示菜单光标
                        graphics.drawImage(this.cursorImage, 65, 95 + this.menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                     }
                     break;
                  }
                  case 2: { // 选择君主
                    // 显示背景
                    graphics.drawImage(this.backgroundImage, 0, 0, 0);

                    graphics.drawImage(this.images[2], 90, 40, Graphics.TOP | Graphics.LEFT);

                    // Icons are laid out in two columns 51 px apart and rows 28 px apart: idx = 5
                    // lands at (160, 181).
                    for (byte idx = 0; idx < 10; idx++) {
                        // Slot 7 takes its icon from x = 220 rather than idx * 20 = 140, so that
                        // slot shows a different frame.
                        if (idx == 7) {
                            graphics.drawRegion(this.images[4], 220, 0, 20, 20, Sprite.TRANS_NONE, 9 + 100 + (idx % 2) * 51, (idx / 2 * 28 + 125), 0);
                        } else {
                            graphics.drawRegion(this.images[4], idx * 20, 0, 20, 20, Sprite.TRANS_NONE, 9 + 100 + (idx % 2) * 51, (idx / 2 * 28 + 125), 0);
                        }
                    }
                    // list of rulers with their city counts
                    graphics.setColor(0xbc956c);
                    // The highlight bar uses 25 px row spacing, the same as the ruler list below.
                    // Rows start at idx = 1, so for menuIndex = 1 the bar sits at y = 45, the same
                    // height as list row 1.
                    graphics.fillRect(18, 25 * this.menuIndex + 20, 72, this.lineHeight);
                    // Rows 1..7 come from game data. Row 8 is the fixed self-created entry, which
                    // always shows a count of 0.
                    for (byte idx = 1; idx < 9; idx++) {
                        graphics.setColor(0x000000);
                        if (idx == 8) {
                            graphics.setColor(0x000000);
                            graphics.drawString("自建", 20, 20 + idx * 25, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("=0", 70, 21 + idx * 25, Graphics.TOP | Graphics.LEFT);
                            this.drawColorMark(graphics, idx, 55, 22 + idx * 25);
                        } else {
                            graphics.setColor(0x000000);
                            graphics.drawString(this.game.generalNames[this.game.rulerGenerals[idx]], 20, 20 + idx * 25, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("=" + String.valueOf(this.game.cityCounts[idx]), 70, 21 + idx * 25, Graphics.TOP | Graphics.LEFT);
                            this.drawColorMark(graphics, idx, 55, 22 + idx * 25);
                        }
                    }
                    graphics.drawImage(this.images[3], 100, 48, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0x000000);
                    graphics.drawRect(100, 48, this.images[3].getWidth(), this.images[3].getHeight());
                    graphics.setColor(0xffffff);
                    // Stats are shown only for a real ruler (menuIndex < 8). Any higher index
                    // shows the self-created placeholder name instead.
                    if (this.menuIndex < 8) {
                        graphics.setColor(0xffffff);
                        // The index goes through two levels, menuIndex to rulerGenerals to avatarIds, and
                        // the result id indexes every stat array below. All of those arrays must
                        // be at least as long as the largest id.
                        short id = this.game.avatarIds[this.game.rulerGenerals[this.menuIndex]];
                        graphics.drawString(this.game.generalNames[id], 172, 63, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0xf85952);
                        graphics.drawString("LV. " + String.valueOf(this.game.generalLevels[id]), 177, 90, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(String.valueOf(this.game.leadership[id]), 130, 125, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(String.valueOf(this.game.politics[id]), 180, 125, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(String.valueOf(this.game.might[id]), 130, 155, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(String.valueOf(this.game.intelligence[id]), 180, 155, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(String.valueOf(this.game.vitality[id]), 130, 183, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(String.valueOf(this.game.charm[id]), 180, 183, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(String.valueOf(this.game.powers[id]), 130, 210, Graphics.TOP | Graphics.LEFT);
                        // experience is shown divided by 100 with integer division, so 1250
                        // displays as 12.
                        graphics.drawString(String.valueOf((this.game.experience[id] / 100)), 180, 210, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(this.game.itemNames[this.game.weaponIds[id]], 130, 238, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(this.game.itemNames[this.game.armorIds[id]], 180, 238, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setColor(0xffffff);
                        graphics.drawString("自建", 172, 63, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawImage(this.cursorImage, 110 + this.confirmChoice * 47, 274, 0);

                    // frameImage is loaded lazily the first time this screen is painted and kept
                    // afterwards. Screen 13 draws from frameImage without this check, so it relies
                    // on the image already being loaded.
                    if (this.buttonImage == null) {
                        this.buttonImage = this.loadLibImage(14);
                    }
                    graphics.drawRegion(this.buttonImage, 0, 0, 29, 17, Sprite.TRANS_NONE, 118, 270, Graphics.TOP | Graphics.LEFT);
                    graphics.drawRegion(this.buttonImage, 29, 0, 29, 17, Sprite.TRANS_NONE, 165, 270, Graphics.TOP | Graphics.LEFT);

                    this.drawCenteredText(graphics, "选择君主");
                    this.drawStatusLine(graphics);
                    break;
                }
               }
               break;
            }
            case 4:
               drawStrategyView(graphics);
               break;
            case 5:
               drawCityPanel(graphics);
               break;
            case 6: {
              // 绘制背景
               graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

               graphics.drawImage(this.headerImage, this.screenWidth >> 1, 35, Graphics.TOP | Graphics.HCENTER);

               // 高亮显示当前选中项
               graphics.setColor(0xFFFF00);
               // The selected-tab highlight steps 38 px per cursorIndex. cursorIndex = 2 fills
               // from x = 87.
               graphics.fillRect(11 + 38 * this.cursorIndex, 303, 29, 15);

               graphics.drawImage(this.images[1],
                     this.screenWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
               graphics.drawRegion(this.images[4], 200, 0, 20, 20, Sprite.TRANS_NONE, 150, 46, 0);

               graphics.drawImage(this.images[2],
                     this.screenWidth >> 1, this.screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
               graphics.drawImage(this.images[0], 138, 82, Graphics.TOP | Graphics.LEFT);
               graphics.setColor(0x000000);
               graphics.drawRect(138, 82, this.images[0].getWidth(), this.images[0].getHeight());
               // city figures
               // Experience and power are scaled down for display with integer division. cityPopulation
               // 12345 shows as 12 and totalPower 987 shows as 9.
               int expDisplay = (this.game.cityPopulation[this.game.activeCity] / 1000);
               int powerDisplay = (this.game.totalPower[this.game.activeCity] / 100);
               this.drawDate(graphics);
               graphics.setColor(0xf85952);
               graphics.drawString(String.valueOf(this.game.idleGeneralCount), 180, 47, Graphics.TOP | Graphics.HCENTER);
               graphics.setColor(0xffffff);
               graphics.drawString(this.game.cityNames[this.game.activeCity], 100, 47, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(this.game.generalNames[(this.game.rulerGenerals[this.game.activeRuler])], 100, 82, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(this.game.generalNames[(this.game.governors[this.game.activeCity])], 100, 109, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(String.valueOf(this.game.publicOrder[this.game.activeCity]), 100, 135, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(String.valueOf(expDisplay), 80, 165, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(String.valueOf(this.game.generalCounts[this.game.activeCity]), 128, 165, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(String.valueOf(powerDisplay), 180, 165, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(String.valueOf(this.game.agriculture[this.game.activeCity]), 80, 192, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(String.valueOf(this.game.commerce[this.game.activeCity]), 128, 192, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(String.valueOf(this.game.disasterPrevention[this.game.activeCity]), 180, 192, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(String.valueOf(this.game.cityGold[this.game.activeCity]), 100, 220, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(String.valueOf(this.game.cityFood[this.game.activeCity]), 170, 220, Graphics.TOP | Graphics.HCENTER);


               // While cityMenuOpen is set, a sub-menu overlays the bottom. Row 0 of images[3] is the frame, and
               // row cursorIndex + 1 (24 px each) is the highlighted option strip.
               if (this.cityMenuOpen == true) {
                  graphics.drawRegion(this.images[3], 0, 0, 188, 24, Sprite.TRANS_NONE, this.screenWidth >> 1, 298, Graphics.BOTTOM | Graphics.HCENTER);
                  graphics.drawRegion(this.images[3], 0, (this.cursorIndex + 1) * 24, 188, 24, Sprite.TRANS_NONE, this.screenWidth >> 1, 298, Graphics.BOTTOM | Graphics.HCENTER);

                  // 显示菜单光标
                  graphics.setColor(0xFFFF00);
                  // The sub-menu cursor steps 42 px per column. column = 1 draws at x = 82.
                  graphics.drawRect(40 + 42 * this.column, 278, 34, 15);
               }
               break;
            }
            case 7:
               paintUnitList(graphics);
               break;
            case 8:
               paintRecruit(graphics);
               break;
            case 9:
               paintTransfer(graphics);
               break;
            case 10:
               paintExecuteCommand(graphics);
               break;
            case 11: {
              // 绘制背景

               graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

               graphics.drawImage(this.headerImage, this.screenWidth >> 1, 35, Graphics.TOP | Graphics.HCENTER);
               graphics.drawImage(this.images[0], this.screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
               graphics.setColor(0);
               graphics.drawRect(93, 60, this.images[0].getWidth(), this.images[0].getHeight());

               this.drawCenteredText(graphics, GameStrings.commandMenus[1][0]);
               this.drawStatusLine(graphics);
               // 指令结果
               graphics.setColor(0xffffff);
               // Only action types 1 and 2 append actionValue to their result text. Other types
               // show the text alone.
               if (this.game.actionType == 1 || this.game.actionType == 2) {
                  graphics.drawString(GameStrings.actionResults[this.game.actionType] + this.game.actionValue,
                        this.screenWidth >> 1, 180, Graphics.TOP | Graphics.HCENTER);
               } else {
                  graphics.drawString(GameStrings.actionResults[this.game.actionType],
                        this.screenWidth >> 1, 180, Graphics.TOP | Graphics.HCENTER);
               }
               break;
            }
            case 12:
               paintRewardScreen(graphics);
               break;
            case 13: {
               graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(this.titleImage, this.screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
               graphics.drawImage(this.images[1], 137, 97, Graphics.TOP | Graphics.LEFT);
               graphics.setColor(0x000000);
               graphics.drawRect(137, 97, this.images[1].getWidth(), this.images[1].getHeight());

               graphics.setColor(0xffffff);
               graphics.drawRegion(this.buttonImage, 58, 0, 29, 17, Sprite.TRANS_NONE, 70, 100, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString(this.game.generalNames[this.game.actingGeneral], 113, 100, Graphics.TOP | Graphics.HCENTER);
               // city figures affected by the chosen action
               switch (this.game.actionType) {
                  case 0:
                     // scratchText is scratch space. It is overwritten for each line and nulled after
                     // the switch, so no string outlives the frame. Case 0 draws its second line
                     // directly instead of from scratchText.
                     this.scratchText = "粮食: " + this.game.cityFood[this.game.activeCity];
                     graphics.drawString(this.scratchText, 60, 120, Graphics.TOP | Graphics.LEFT);
                     this.scratchText = "农业: " + this.game.agriculture[this.game.activeCity];
                     graphics.drawString("农业: " + this.game.agriculture[this.game.activeCity], 60, 140, Graphics.TOP | Graphics.LEFT);
                     break;
                  case 1:
                     this.scratchText = "金子: " + this.game.cityGold[this.game.activeCity];
                     graphics.drawString(this.scratchText, 60, 120, Graphics.TOP | Graphics.LEFT);
                     this.scratchText = "商业: " + this.game.commerce[this.game.activeCity];
                     graphics.drawString(this.scratchText, 60, 140, Graphics.TOP | Graphics.LEFT);
                     break;
                  case 2:
                     this.scratchText = "统治: " + this.game.publicOrder[this.game.activeCity];
                     graphics.drawString(this.scratchText, 60, 120, Graphics.TOP | Graphics.LEFT);
                     this.scratchText = "防灾: " + this.game.disasterPrevention[this.game.activeCity];
                     graphics.drawString(this.scratchText, 60, 140, Graphics.TOP | Graphics.LEFT);
                     break;
                  case 3:
                     this.scratchText = "统治: " + this.game.publicOrder[this.game.activeCity];
                     graphics.drawString(this.scratchText, 60, 120, Graphics.TOP | Graphics.LEFT);
                     this.scratchText = "人口: " + this.game.cityPopulation[this.game.activeCity];
                     graphics.drawString(this.scratchText, 60, 140, Graphics.TOP | Graphics.LEFT);
                     break;
               }
               // Action types outside 0..3 fall through the switch and draw no figures, but the
               // title lookup below still indexes with actionType.
               this.scratchText = null;
               this.drawCenteredText(graphics, GameStrings.commandMenus[2][this.game.actionType]);
               this.drawStatusLine(graphics);

               this.drawConfirmButtons(graphics, this.confirmChoice);
               break;
            }
            case 14:
               drawExpeditionSupplies(graphics);
               break;
            case 15: {
               // 绘制背景
               graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

               graphics.drawImage(this.titleImage,
                     this.screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);

               // 上下箭头
               if (this.menuIndex > 0)
                  graphics.drawRegion(this.cursorImage,
                        0, 0, 6, 8, 6,
                        this.screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
               // The down arrow appears only when another cell follows. At the last index
               // (candidateTotal - 1) it is hidden, as the up arrow is at index 0.
               if (this.menuIndex < this.game.candidateTotal - 1)
                  graphics.drawRegion(this.cursorImage,
                        0, 0, 6, 8, 5,
                        this.screenWidth >> 1, 192, Graphics.BOTTOM | Graphics.HCENTER);

               graphics.drawImage(this.images[0], 137, 97, Graphics.TOP | Graphics.LEFT);
               graphics.setColor(0x000000);
               graphics.drawRect(137, 97, this.images[0].getWidth(), this.images[0].getHeight());

               graphics.setColor(0xffffff);
               // menuIndex goes through candidates to reach a faction, so it must stay below
               // game.candidateTotal.
               this.scratchText = "势力: " + this.game.generalNames[this.game.rulerGenerals[this.game.candidates[this.menuIndex]]];
               graphics.drawString(this.scratchText, 50, 110, Graphics.TOP | Graphics.LEFT);
               this.scratchText = "城池数: " + this.game.cityCounts[this.game.candidates[this.menuIndex]];
               graphics.drawString(this.scratchText, 50, 140, Graphics.TOP | Graphics.LEFT);
               this.scratchText = null;
               this.drawCenteredText(graphics, GameStrings.commandMenus[3][0]);
               this.drawStatusLine(graphics);

               // 显示确认按钮
               if (this.confirming == true) {
                  this.drawConfirmButtons(graphics, this.confirmChoice);
               }
               break;
            }
            case 16:
               drawTradeScreen(graphics);
               break;

            case 17:
               drawWeaponShop(graphics);
               break;
            case 18:
               drawRecordScreen(graphics);
               break;
            case 19: {
               // Values of actionValue below 14 get the portrait-and-text layout. From 14 up only
               // the banner is shown.
               if (game.actionValue < 14) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  graphics.drawImage(this.images[0], this.screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
                  graphics.setColor(0x996600);
                  graphics.drawRect(38, 50, this.images[0].getWidth(), this.images[0].getHeight());

                  graphics.drawImage(this.images[1], this.screenWidth >> 1, 41, Graphics.TOP | Graphics.HCENTER);

                  graphics.setColor(0xffffff);
                  this.drawWrappedText(graphics, this.popupMessage, 40, 180, 170, 140);
               } else {
                  this.drawMessageBox(graphics, this.popupMessage);
               }
               break;
            }
            case 20: {
               drawTerrain(graphics);
               this.drawObjects(graphics);
               this.drawMiniMap(graphics);
               break;
            }
            case 21: {
               switch (this.fieldBattleStage) {
                  case 1: {
                    if (this.simulationStarted) {
                        if (this.backgroundImage == null)
                        this.backgroundImage = this.loadLibImage(302);
                        if (this.titleImage == null)
                        this.titleImage = this.loadLibImage(90);
                        if (this.panelImage == null)
                        this.panelImage = this.loadLibImage(49);
                        // 显示背景
                        graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        if (this.cursorImage == null)
                        this.cursorImage =
                              this.loadLibImage(109);
                        graphics.drawImage(this.titleImage,
                              this.screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawImage(this.panelImage,
                              this.screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
                        this.drawCenteredText(graphics, GameStrings.commandMenus[0][1]);

                        // attacker and defender names
                        graphics.drawImage(this.images[5], 35, 78, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.images[6], 147, 78, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0xffffff);
                        graphics.drawString((this.game.generalNames[this.ownGeneralId]), 115, 82, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString((this.game.generalNames[this.enemyGeneralId]), 128, 132, Graphics.TOP | Graphics.HCENTER);

                        // simulation progress bar
                        graphics.setColor(0);
                        // The simulation advances one step per repaint, so its speed follows the
                        // frame rate. Formation is initialised at step 40 and combat is resolved
                        // exactly once, at step 100. Because simulationProgress stops at 100, resolveCombat
                        // cannot run twice.
                        if (this.simulationProgress < 100) {
                            this.simulationProgress++;
                            if (this.simulationProgress == 40) {
                                this.game.initFormation(this.formationIndex);
                            }
                            if (this.simulationProgress == 100) {
                                this.simulationRunning = false;
                                this.simulationDone = true;
                                this.game.resolveCombat();
                            }
                        }
                        graphics.setColor(0xff0000);
                        // The bar is twice the progress count, so at 100 it fills the full 200 px
                        // outline drawn next.
                        graphics.fillRect(20, 290, this.simulationProgress << 1, 5);
                        graphics.setColor(0);
                        graphics.drawRect(20, 290, 200, 5);

                        // simulation result
                        if (this.simulationProgress == 100) {
                            graphics.drawString("模拟完成", 95, 220, 0);
                            String attackerResult = (String.valueOf((this.game.generalNames[this.ownGeneralId])) + "：" + String.valueOf(this.game.ownTroopsBefore) + "->" + String.valueOf(this.game.powers[this.ownGeneralId]));
                            String defenderResult = (String.valueOf((this.game.generalNames[this.enemyGeneralId])) + "：" + String.valueOf(this.game.enemyTroopsBefore) + "->" + String.valueOf(this.game.powers[this.enemyGeneralId]));
                            graphics.drawString(attackerResult, 45, 245, 0);
                            graphics.drawString(defenderResult, 45, 270, 0);
                            this.setStatus("请按任意键继续");
                        } else {
                            this.setStatus("模拟战斗中...");
                        }

                        // 显示状态行
                        this.drawStatusLine(graphics);
                    } else {
                        this.drawFormationSelect(graphics);
                        }
                     break;
                  }
                  case 2:
                     // A positive game.fightResult means a battle event is pending. Its message is built
                     // first, then the losing side's power is recomputed.
                     if (this.game.fightResult > 0) {
                        if (this.game.fightResult == 5 && this.game.vitalityLost > 0) {

                           this.popupMessage = GameStrings.battleMessages[this.game.fightResult] + " 体力减少" + String.valueOf(this.game.vitalityLost);
                        } else if (this.game.fightResult == 6 && this.game.vitalityLost > 0) {

                           this.popupMessage = GameStrings.battleMessages[this.game.fightResult] + " 体力减少" +
                                 String.valueOf(this.game.vitalityLost) +
                                 "  撤退中有士兵投降了！";
                        } else {
                           this.popupMessage = GameStrings.battleMessages[this.game.fightResult];
                        }
                        // The banner is raised only from the second pass onward. The first pass
                        // just sets battleOver.
                        if (this.battleOver) this.messagePending = true;
                        this.battleOver = true;
                        // If the attacker's level is 0, the defender's power is recomputed;
                        // otherwise the attacker's is. The flag passed to sideTroops picks the side.
                        if (this.game.vitality[this.ownGeneralId] == 0) {
                           this.game.powers[this.enemyGeneralId] = this.game.sideTroops(false);
                        } else {
                           this.game.powers[this.ownGeneralId] = this.game.sideTroops(true);
                        }
                     }
                     else {
                        // game.fieldView steps the battle: 0 sets up the formation once and moves to 1, 1
                        // draws the fight, 2 draws the result.
                        switch (this.game.fieldView)
                        {
                           case 0:
                              this.game.fieldView = 1;
                              this.game.initFormation(this.formationIndex);
                              this.game.replyCode = 1;
                              break;

                           case 1:
                              this.drawBattleField(graphics);
                              break;

                           case 2:
                              this.drawInfoPanel(graphics);
                              break;
                        }
                     }

                     break;
               }
               break;
            }
            case 22:
            {
              try {
                  switch (this.battlePhase) {
                      case 0:
                      {
                          // A non-zero battleAnim means an outcome is being shown: 1 is a fall, 2
                          // a hit, 3 a win by odds. Any other value, such as the 100 used for a
                          // miss, draws both units standing.
                          if (this.battleAnim > 0) {
                              this.drawStatusBars(graphics);
                              if (this.battleAnim == 1) { // one side falls
                                  if (!this.ownSideLoses) {
                                      this.battleText = new StringBuffer(String.valueOf(this.game.generalNames[this.enemyGeneralId])).append("战亡沙场.").toString();
                                      // When ownSideLoses is false, the fall frames count up to 3
                                      // and then stay at the last pose.
                                      if (this.fallAnimFrame < 3) {
                                          graphics.drawRegion(this.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  (5 + 124 * this.animSlot), this.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                          graphics.drawRegion(this.images[2],
                                                  780, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  (51 + 128 * this.animSlot), (this.battleY + 10),
                                                  Graphics.TOP | Graphics.LEFT);
                                          this.fallAnimFrame = 3;
                                      } else {
                                          graphics.drawRegion(this.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  (5 + 124 * this.animSlot), this.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                          graphics.drawRegion(this.images[2],
                                                  780, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  (51 + 128 * this.animSlot), (this.battleY + 10),
                                                  Graphics.TOP | Graphics.LEFT);

                                      }
                                  } else {
                                      this.battleText = new StringBuffer(String.valueOf(this.game.generalNames[this.ownGeneralId])).append("战亡沙场.").toString();
                                      if (this.fallAnimFrame < 3) {
                                          graphics.drawRegion(this.images[2],
                                                  780, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  (5 + 124 * this.animSlot), (this.battleY + 10),
                                                  Graphics.TOP | Graphics.LEFT);
                                          graphics.drawRegion(this.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  (51 + 128 * this.animSlot), this.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                          this.fallAnimFrame++;
                                      } else {
                                          graphics.drawRegion(this.images[2],
                                                  780, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  (5 + 124 * this.animSlot), (this.battleY + 10),
                                                  Graphics.TOP | Graphics.LEFT);
                                          graphics.drawRegion(this.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  (51 + 128 * this.animSlot), this.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                      }
                                  }

                              } else if (this.battleAnim == 2) {
                                  if (this.persuasionShown) {
                                      graphics.drawRegion(this.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_MIRROR,
                                              this.screenWidth - 5, this.battleY,
                                              Graphics.TOP | Graphics.RIGHT);
                                      graphics.drawRegion(this.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_NONE,
                                              5, this.battleY,
                                              Graphics.TOP | Graphics.LEFT);
                                      // The persuasion frame is shown once; then, with the
                                      // animation cleared, the cursor on option 3 and input
                                      // closed, option 3 runs as the attacker's move.
                                      this.persuasionShown = false;
                                      this.battleAnim = 0;
                                      this.duelCommandIndex = 3;
                                      this.awaitingInput = false;
                                  } else {
                                      if (!this.ownSideLoses) {
                                          graphics.drawRegion(this.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  5, this.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                          graphics.drawRegion(this.images[2],
                                                  720, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  this.screenWidth - 5, this.battleY,
                                                  Graphics.TOP | Graphics.RIGHT);
                                      } else {
                                          graphics.drawRegion(this.images[2],
                                                  720, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  5, this.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                          graphics.drawRegion(this.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  this.screenWidth - 5, this.battleY,
                                                  Graphics.TOP | Graphics.RIGHT);
                                      }
                                  }
                              } else if (this.battleAnim == 3) {
                                  if (!this.ownSideLoses) {
                                      graphics.drawRegion(this.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_NONE,
                                              5, this.battleY,
                                              Graphics.TOP | Graphics.LEFT);
                                      graphics.drawRegion(this.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_NONE,
                                              this.screenWidth - 5, this.battleY,
                                              Graphics.TOP | Graphics.RIGHT);
                                  } else {
                                      graphics.drawRegion(this.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_MIRROR,
                                              5, this.battleY,
                                              Graphics.TOP | Graphics.LEFT);
                                      graphics.drawRegion(this.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_MIRROR,
                                              this.screenWidth - 5, this.battleY,
                                              Graphics.TOP | Graphics.RIGHT);
                                  }
                              } else {
                                  graphics.drawRegion(this.images[2],
                                          300, 0, 60, 60,
                                          Sprite.TRANS_NONE,
                                          5, this.battleY,
                                          Graphics.TOP | Graphics.LEFT);
                                  graphics.drawRegion(this.images[2],
                                          300, 0, 60, 60,
                                          Sprite.TRANS_MIRROR,
                                          this.screenWidth - 5, this.battleY,
                                          Graphics.TOP | Graphics.RIGHT);
                              }
                          } else {
                              this.drawStatusBars(graphics);
                              int col;
                              int row;
                              if (this.awaitingInput) {
                                  // choice grid of three columns
                                  col = this.duelCommandIndex % 3;
                                  row = this.duelCommandIndex / 3;
                                  if (this.cursorImage == null)
                                      this.cursorImage =
                                              this.loadLibImage(
                                                      109);
                                  graphics.drawRegion(this.images[2],
                                          300, 0, 60, 60,
                                          Sprite.TRANS_NONE,
                                          5, this.battleY,
                                          Graphics.TOP | Graphics.LEFT);
                                  graphics.drawRegion(this.images[2],
                                          300, 0, 60, 60,
                                          Sprite.TRANS_MIRROR,
                                          this.screenWidth - 5, this.battleY,
                                          Graphics.TOP | Graphics.RIGHT);

                                  graphics.drawImage(this.images[1],
                                          this.screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
                                  graphics.drawImage(this.images[3], 20, 54, Graphics.TOP | Graphics.LEFT);
                                  graphics.setColor(0x000000);
                                  graphics.drawRect(20, 52, this.images[3].getWidth(), this.images[3].getHeight());

                                  graphics.drawImage(this.cursorImage, 95 + col * 42, 68 + row * 35, 0);
                              } else {
                                  if (this.battleSubStep == 0) { // attacker's move
                                      switch (this.duelCommandIndex) {
                                          case (byte) 0:
                                          case (byte) 1:
                                              this.battleText = GameStrings.duelMessages[0];
                                              this.drawSkillAnimation(graphics, this.animStep, this.duelCommandIndex, false);
                                              break;
                                          case (byte) 2:
                                              this.battleText = GameStrings.duelMessages[0];
                                              this.drawSkillAnimation(graphics, this.animStep, this.duelCommandIndex, false);
                                              break;
                                          case (byte) 3:
                                              // rollPersuasion is not shown. A true result starts
                                              // the hit animation; a false one is a miss that
                                              // gives the defender a counter choice and pauses 500
                                              // ms.
                                              if (this.game.rollPersuasion(this.ownGeneralId, this.enemyGeneralId)) {
                                                  this.battleAnim = 2;
                                                  this.ownSideLoses = false;
                                                  this.battleText = GameStrings.duelMessages[1];
                                                  if (this.game.vitality[this.enemyGeneralId] + this.game.statBonus[this.enemyGeneralId] > 135) {
                                                      this.game.vitality[this.enemyGeneralId] = 0;
                                                  }
                                              } else {
                                                  this.battleAnim = 100;
                                                  this.battleText = GameStrings.duelMessages[2];
                                                  this.battleSubStep++;
                                                  this.counterType = this.game.chooseDuelMove(this.enemyGeneralId, this.ownGeneralId);
                                                  // The pause blocks the painting thread, so nothing
                                                  // repaints until it returns.
                                                  pauseHalfSecond(500);
                                              }

                                              break;
                                          case (byte) 4:
                                              if (this.game.rollRetreat(this.ownGeneralId, this.enemyGeneralId)) {
                                                  this.battleAnim = 3;
                                                  this.ownSideLoses = true;
                                                  this.battleText = GameStrings.duelMessages[3];
                                              } else {
                                                  this.battleAnim = 100;
                                                  this.battleText = GameStrings.duelMessages[4];
                                              }

                                              // Option 4 always hands the turn to the defender,
                                              // whatever the roll gave.
                                              this.battleSubStep++;
                                              break;
                                          case (byte) 5:
                                              this.battleAnim = 2;
                                              this.ownSideLoses = true;
                                              this.battleText = GameStrings.duelMessages[5];

                                              break;
                                      }
                                  } else { // defender's counter move
                                      switch (this.counterType) {
                                          case (byte) 0:
                                          case (byte) 1:
                                              this.battleText = GameStrings.duelMessages[6];
                                              this.drawSkillAnimation(graphics, this.animStep, this.counterType, true);
                                              break;
                                          case (byte) 2:
                                              this.battleText = GameStrings.duelMessages[6];
                                              this.drawSkillAnimation(graphics, this.animStep, this.counterType, true);
                                              break;
                                          case (byte) 3:
                                              if (this.game.rollEnemyPersuasion(this.enemyGeneralId, this.ownGeneralId)) {
                                                  this.battleAnim = 2;
                                                  this.ownSideLoses = true;
                                                  this.battleText = GameStrings.duelMessages[7];
                                              } else {
                                                  this.battleAnim = 100;
                                                  this.battleText = GameStrings.duelMessages[8];

                                                  // A failed counter resets to the player's turn:
                                                  // cursor back to option 0, input re-enabled,
                                                  // sub-step 0.
                                                  this.duelCommandIndex = 0;
                                                  this.awaitingInput = true;
                                                  this.battleSubStep = 0;
                                                  pauseHalfSecond(500);
                                              }
                                              break;
                                          case (byte) 4:
                                              if (this.game.rollEnemyRetreat(this.enemyGeneralId, this.ownGeneralId)) {
                                                  this.battleAnim = 3;
                                                  this.ownSideLoses = false;
                                                  this.battleText = GameStrings.duelMessages[9];
                                              } else {
                                                  this.battleAnim = 100;
                                                  this.battleText = GameStrings.duelMessages[10];
                                              }
                                              // Both outcomes of counter option 4 return the turn
                                              // to the player.
                                              this.duelCommandIndex = 0;
                                              this.awaitingInput = true;
                                              this.battleSubStep = 0;
                                              break;
                                          case (byte) 5:
                                              this.battleAnim = 2;
                                              this.ownSideLoses = false;
                                              this.battleText = GameStrings.duelMessages[11];
                                              break;
                                      }
                                  }
                              }
                          }
                          break;
                      }
                      case 1: {

                          if (this.ownSideLoses) {
                              this.game.fightResult = 2;
                          } else {
                              this.game.fightResult = 1;
                              this.specialMessageIndex = (byte) (this.game.captureEnemyWeapon());
                          }
                          // A negative specialMessageIndex, from captureEnemyWeapon, sets game.replyCode to 1 and
                          // draws no special banner below.
                          if (this.specialMessageIndex < 0) {
                              this.game.replyCode = 1;
                          }
                          this.game.duelRequested = false;
                          break;
                      }
                      case 2: {
                          if (this.ownSideLoses) {
                              this.game.fightResult = 4;
                          } else {
                              this.game.fightResult = 3;
                          }
                          this.game.replyCode = 1;
                          this.game.duelRequested = false;

                          break;
                      }
                      case 3: {
                          if (this.ownSideLoses) {
                              this.game.endDuelByRetreat(false);
                              this.game.duelRequested = false;
                          } else {
                              this.game.endDuelByRetreat(true);
                              this.game.duelRequested = false;
                          }
                          break;
                      }
                  }
                  // The special banner is shown for any non-negative specialMessageIndex, whatever
                  // battlePhase is. specialMessageIndex must stay within specialMessages.
                  if (this.specialMessageIndex >= 0) {
                      this.drawMessageBox(graphics, GameStrings.specialMessages[this.specialMessageIndex]);
                  }
              }catch(Exception ex){
                  System.out.println(ex.toString());
              }
               break;
            }
            case 23: {

               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               // Both branches draw the same frame. The finished branch also sets the status line
               // to the rating and score.
               if (this.finished) {
                  graphics.drawImage(this.images[0], this.screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
                  graphics.setColor(0x996600);
                  graphics.drawRect(38, 50, this.images[0].getWidth(), this.images[0].getHeight());

                  graphics.drawImage(this.images[1], this.screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
                  this.scratchText = "统一度:" + this.game.rating + " 分数:" + this.game.score;
                  this.setStatus(this.scratchText);
                  this.scratchText = null;
                  graphics.setColor(0xffff00);
                  this.drawWrappedText(graphics, this.message, 40, 180, 170, 140);
               } else {
                  graphics.drawImage(this.images[0], this.screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
                  graphics.setColor(0x996600);
                  graphics.drawRect(38, 50, this.images[0].getWidth(), this.images[0].getHeight());

                  graphics.drawImage(this.images[1], this.screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
                  graphics.setColor(0xffff00);
                  this.drawWrappedText(graphics, this.message, 40, 180, 170, 140);
               }

               break;
            }
            case 24:
               drawSettingsScreen(graphics);
               break;
            case 25:
               drawHelpScreen(graphics);
               break;
            case 27:
               drawCreateScreen(graphics);
               break;
            default:
               break;
         }
         // The pending message banner is drawn last, over whatever screen was painted.
         if (messagePending) {
            drawMessageBox(graphics, popupMessage);
         }
      } catch (Exception ex) {
         this.discardError(ex);
         this.logDebug("paint() screenid:" + phase + "\n:error info:" + ex.toString());
      }
      // locked is cleared on every path that reaches the end, including after an exception, so the
      // next paint is not blocked.
      locked = false;
   }



/**
 * Draws the options screen. There are 3 audio rows, on/off toggles for the first two rows of
 * settingsValues, and five strength levels for settingsValues[2]. The selected choice is drawn in yellow.
 */
private void drawSettingsScreen(Graphics g) {
    g.drawImage(this.backgroundImage, 0, 0, 20);

    this.drawCenteredText(g, GameStrings.commandMenus[5][2]);

    g.setColor(16777215); // White
    g.drawImage(this.titleImage, this.screenWidth >> 1, 60, 17);

    byte itemY;
    byte i;
    for(itemY = 0; itemY < 3; ++itemY) {
        // The row highlight compares against settingsRow, which is used here as the selected row
        // index.
        if(this.settingsRow == itemY) {
            g.setColor(16776960); // Yellow
        } else {
            g.setColor(16777215); // White
        }
        g.drawString(GameStrings.audioOptions[itemY], 50, 90 + itemY * 30, 20);
    }

    for(i = 0; i < 2; ++i) {
        for(itemY = 0; itemY < 2; ++itemY) {
            // settingsValues[0] and settingsValues[1] each hold 0 or 1, giving the selected toggle for rows
            // 0 and 1.
            if(this.settingsValues[itemY] == i) {
                g.setColor(16776960); // Yellow
            } else {
                g.setColor(16777215); // White
            }
            g.drawString(GameStrings.toggleOptions[i], 90 + i * 50, 90 + itemY * 30, 20);
        }
    }
    for(i = 0; i < 5; ++i) {
        // settingsValues[2] ranges over 0..4, one value per entry in volumeLevels.
        if(this.settingsValues[2] == i) {
            g.setColor(16776960); // Yellow
        } else {
            g.setColor(16777215); // White
        }
        g.drawString(GameStrings.volumeLevels[i], 90 + i * 20, 150, 20);
    }

    if (this.confirming) {
        this.drawConfirmButtons(g, this.confirmChoice);
    }
    this.drawStatusLine(g);
}
    /**
     * Decides who takes the next turn and stores it in battleSubStep. 1 means the computer side
     * acts and 0 means the player picks a command. The starting value depends on whether the
     * acting general is the attacker.
     */
    private void rollNextTurn(short actor, boolean attacker) {
        if (attacker) {
            this.battleSubStep = 1;
        } else {
            this.battleSubStep = 0;
        }

        // Certain card flag values and the general at index 26 get a 15% chance, and indices 5, 6,
        // 83, 113 and 140 a 10% chance, of reversing who acts first. Each check below can flip the
        // result again, so a later check overrides an earlier one and the order matters.
        if ((this.game.weaponIds[actor] == 15 || this.game.weaponIds[actor] == 21 || this.game.weaponIds[actor] == 22 || this.game.weaponIds[actor] == 23)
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

        // The bonus adds the itemWeights entries for the actor's card flag and age. The sum is cast to
        // byte, so any total above 127 wraps around to a negative value.
        byte bonus = (byte) (this.game.itemWeights[this.game.weaponIds[actor]] + this.game.itemWeights[this.game.armorIds[actor]]);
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
	private void drawRunLeft(Graphics g, boolean defenderActs) {
        try {
            if (defenderActs) {
                int toX = 179 - this.duelAnimFrame * 6;
                if (this.duelAnimFrame < 23) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
                    g.drawRegion(this.images[2], 300 + this.duelAnimFrame % 2 * 540, 0, 60, 60, 2, toX, this.battleY, 20);
                    ++this.duelAnimFrame;
                    return;
                }

                ++this.animStep;
                this.duelAnimFrame = 0;
                g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.battleY, 20);
                return;
            }

            int toX = 139 - this.duelAnimFrame * 6;
            if (this.duelAnimFrame < 23) {
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                g.drawRegion(this.images[2], 300 + this.duelAnimFrame % 2 * 540, 0, 60, 60, 2, toX, this.battleY, 20);
                ++this.duelAnimFrame;
                return;
            }

            // At the end of the defender's charge, the hit roll decides the next step. If the
            // computer wins it, it picks a counter tactic. Otherwise the canvas waits for the
            // player's command.
            this.animStep = 1;
            this.duelAnimFrame = 0;
            g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
            this.rollNextTurn(this.ownGeneralId, true);

            if (this.battleSubStep == 1) {
                this.counterType = this.game.chooseDuelMove(this.enemyGeneralId, this.ownGeneralId);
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
	private void drawRunRight(Graphics g, boolean defenderActs) {
        try {
            if (defenderActs) {
                int toX = 55 + this.duelAnimFrame * 6;
                if (this.duelAnimFrame < 22) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
                    g.drawRegion(this.images[2], 300 + this.duelAnimFrame % 2 * 540, 0, 60, 60, Sprite.TRANS_NONE, toX, this.battleY, 20);
                    ++this.duelAnimFrame;
                    return;
                }

                // When the attacker's approach finishes, duelCommandIndex is cleared and the defender
                // rolls for the next turn. chooseDuelMove runs in both outcomes, but input is
                // requested only when battleSubStep is 0.
                this.animStep = 1;
                this.duelAnimFrame = 0;
                g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                this.duelCommandIndex = 0;
                this.rollNextTurn(this.enemyGeneralId, false);
                this.counterType = this.game.chooseDuelMove(this.enemyGeneralId, this.ownGeneralId);
                if (this.battleSubStep == 0) {
                    this.awaitingInput = true;
                    this.battleText = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";
                }
                return;
            }

            int toX = 5 + this.duelAnimFrame * 6;
            if (this.duelAnimFrame < 22) {
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                g.drawRegion(this.images[2], 300 + this.duelAnimFrame % 2 * 540, 0, 60, 60, Sprite.TRANS_NONE, toX, this.battleY, 20);
                ++this.duelAnimFrame;
                return;
            }

            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
            g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 137, this.battleY, 20);
            ++this.animStep;
            this.duelAnimFrame = 0;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Records a defeat to be shown later, because the animation stops here. attacker tells which
     * side took the finishing blow, and unit picks the animation slot.
     */
    private void queueDefeat(boolean attackerFell, int fallSlot) {
        this.battleAnim = 1;
        this.ownSideLoses = attackerFell;
        this.animSlot = (byte) fallSlot;
    }

	/**
	 * Dispatches one frame of a skill animation. Stage 1 is a plain charge and stage 3 is a
	 * reversed charge. Stage 2 uses animCase to pick the effect: 0 uses rollNormalDamage damage, 1 uses
	 * rollHeavyDamage, and 2 uses rollDesperateDamage.
	 */
	private void drawSkillAnimation(Graphics g, int animStage, byte animCase, boolean defenderActs) {
        if (animStage == 1) {
            if (defenderActs) {
                this.drawRunLeft(g, defenderActs);
                return;
            }

            this.drawRunRight(g, defenderActs);
            return;
        }

        if (animStage == 2) {
            short hitDamage;
            int defenderHpLeft;
            byte delta;
            byte frameStep;
            int hpLeft;
            int attackerHpLeft;
            switch (animCase) {
                case 0:
                    try {
                        if (!defenderActs) {
                            if (this.duelAnimFrame < 3) {
                                frameStep = (byte)(this.duelAnimFrame + 2);
                                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                // The 0x89 (137) base x plus 8 px on odd frames makes the sprite
                                // shake while it casts.
                                g.drawRegion(this.images[2], frameStep * 60, 0, 60, 60, Sprite.TRANS_NONE, '\u0089' + (frameStep % 2 == 0 ? 0 : 8), this.battleY, 20);
                                ++this.duelAnimFrame;
                            } else {
                                // Damage is applied only after the 3 cast frames have finished. If
                                // hit points drop to zero or below, they are clamped to 0 and the
                                // defeat is queued instead of moving animStep forward.
                                hitDamage = this.game.rollNormalDamage(this.ownGeneralId, this.game.ownWeaponPower, this.game.ownMight);
                                hpLeft = this.game.vitality[this.enemyGeneralId] - hitDamage;
                                if (hpLeft <= 0) {
                                    this.game.vitality[this.enemyGeneralId] = 0;
                                    this.queueDefeat(false, 1);
                                } else {
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, this.screenWidth - 51, this.battleY, 24);
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                    this.game.vitality[this.enemyGeneralId] -= hitDamage;
                                    ++this.animStep;
                                    this.duelAnimFrame = 0;
                                }
                            }
                            return;
                        }

                        if (this.duelAnimFrame < 3) {
                            frameStep = (byte)(this.duelAnimFrame + 2);
                            g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
                            g.drawRegion(this.images[2], frameStep * 60, 0, 60, 60, 2, 55 - 8 * (frameStep % 2), this.battleY, 20);
                            ++this.duelAnimFrame;
                            return;
                        }

                        hitDamage = this.game.rollNormalDamage(this.enemyGeneralId, this.game.enemyWeaponPower, this.game.enemyMight);
                        hpLeft = this.game.vitality[this.ownGeneralId] - hitDamage;
                        if (hpLeft <= 0) {
                            this.game.vitality[this.ownGeneralId] = 0;
                            this.queueDefeat(true, 0);
                        } else {
                            g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
                            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.battleY, 20);
                            this.game.vitality[this.ownGeneralId] -= hitDamage;
                            ++this.animStep;
                            this.duelAnimFrame = 0;
                        }
                        break;
                    } catch (Exception e) {
                        System.out.println(e.toString());
                        break;
                    }
                case 1:
                    try {
                        if (!defenderActs) {
                            if (this.duelAnimFrame < 5) {
                                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                g.drawRegion(this.images[2], 60 * this.duelAnimFrame, 0, 60, 60, Sprite.TRANS_NONE, this.screenWidth - 51, this.battleY, 24);
                                ++this.duelAnimFrame;
                            } else {
                                hitDamage = this.game.rollHeavyDamage(this.ownGeneralId, this.enemyGeneralId, this.game.ownWeaponPower, this.game.ownMight);
                                hpLeft = this.game.vitality[this.enemyGeneralId] - hitDamage;
                                if (hpLeft <= 0) {
                                    this.game.vitality[this.enemyGeneralId] = 0;
                                    this.queueDefeat(false, 1);
                                } else {
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, this.screenWidth - 51, this.battleY, 24);
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                    this.game.vitality[this.enemyGeneralId] -= hitDamage;
                                    ++this.animStep;
                                    this.duelAnimFrame = 0;
                                }
                            }
                            return;
                        }

                        if (this.duelAnimFrame < 5) {
                            g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
                            g.drawRegion(this.images[2], 60 * this.duelAnimFrame, 0, 60, 60, 2, 51, this.battleY, 20);
                            ++this.duelAnimFrame;
                            return;
                        }

                        hitDamage = this.game.rollHeavyDamage(this.enemyGeneralId, this.ownGeneralId, this.game.enemyWeaponPower, this.game.enemyMight);
                        hpLeft = this.game.vitality[this.ownGeneralId] - hitDamage;
                        if (hpLeft <= 0) {
                            this.game.vitality[this.ownGeneralId] = 0;
                            this.queueDefeat(true, 0);
                        } else {
                            g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
                            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.battleY, 20);
                            this.game.vitality[this.ownGeneralId] -= hitDamage;
                            ++this.animStep;
                            this.duelAnimFrame = 0;
                        }
                        break;
                    } catch (Exception e) {
                        System.out.println(e.toString());
                        break;
                    }
                case 2:
                    try {
                        if (!defenderActs) {
                            // Runs 11 frames. frameStep counts 5..10 and then 0..4, so the sheet
                            // sequence wraps around.
                            if (this.duelAnimFrame < 11) {
                                if (this.duelAnimFrame < 6) {
                                    frameStep = (byte)(this.duelAnimFrame + 5);
                                } else {
                                    frameStep = (byte)(this.duelAnimFrame - 6);
                                }

                                g.drawRegion(this.images[2], frameStep * 60, 0, 60, 60, Sprite.TRANS_NONE, this.screenWidth - 51, this.battleY, 24);
                                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                ++this.duelAnimFrame;
                            } else {
                                // The sign of delta decides who is hurt. A negative delta damages
                                // the caster (ownGeneralId), and a zero or positive delta
                                // damages the target. Either side's hit points are clamped at 0.
                                delta = this.game.rollDesperateDamage(this.ownGeneralId, this.enemyGeneralId, this.game.ownWeaponPower, this.game.ownMight);
                                if (delta < 0) {
                                    attackerHpLeft = this.game.vitality[this.ownGeneralId] + delta;
                                    if (attackerHpLeft <= 0) {
                                        this.game.vitality[this.ownGeneralId] = 0;
                                        this.queueDefeat(true, 1);
                                    } else {
                                        g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, this.screenWidth - 51, this.battleY, 24);
                                        g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                        this.game.vitality[this.ownGeneralId] += delta;
                                        ++this.animStep;
                                        this.duelAnimFrame = 0;
                                    }
                                } else {
                                    defenderHpLeft = this.game.vitality[this.enemyGeneralId] - delta;
                                    if (defenderHpLeft <= 0) {
                                        this.game.vitality[this.enemyGeneralId] = 0;
                                        this.queueDefeat(false, 1);
                                    } else {
                                        g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, this.screenWidth - 51, this.battleY, 24);
                                        g.drawRegion(this.images[2], 300, 0, 60, 60, 2, this.screenWidth - 5, this.battleY, 24);
                                        this.game.vitality[this.enemyGeneralId] -= delta;
                                        ++this.animStep;
                                        this.duelAnimFrame = 0;
                                    }
                                }
                            }
                            return;
                        }

                        if (this.duelAnimFrame < 11) {
                            if (this.duelAnimFrame < 6) {
                                frameStep = (byte)(this.duelAnimFrame + 5);
                            } else {
                                frameStep = (byte)(this.duelAnimFrame - 6);
                            }

                            g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
                            g.drawRegion(this.images[2], frameStep * 60, 0, 60, 60, 2, 51, this.battleY, 20);
                            ++this.duelAnimFrame;
                        } else {
                            delta = this.game.rollDesperateDamage(this.enemyGeneralId, this.ownGeneralId, this.game.enemyWeaponPower, this.game.enemyMight);
                            // On the attacker path the sign test is reversed: a positive delta
                            // hurts ownGeneralId, and zero or less is added to enemyGeneralId's hit
                            // points.
                            if (delta > 0) {
                                attackerHpLeft = this.game.vitality[this.ownGeneralId] - delta;
                                if (attackerHpLeft <= 0) {
                                    this.game.vitality[this.ownGeneralId] = 0;
                                    this.queueDefeat(true, 0);
                                } else {
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.battleY, 20);
                                    this.game.vitality[this.ownGeneralId] -= delta;
                                    ++this.animStep;
                                    this.duelAnimFrame = 0;
                                }
                            } else {
                                defenderHpLeft = this.game.vitality[this.enemyGeneralId] + delta;
                                if (defenderHpLeft <= 0) {
                                    this.game.vitality[this.enemyGeneralId] = 0;
                                    this.queueDefeat(false, 0);
                                } else {
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, Sprite.TRANS_NONE, 5, this.battleY, 20);
                                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.battleY, 20);
                                    this.game.vitality[this.enemyGeneralId] += delta;
                                    ++this.animStep;
                                    this.duelAnimFrame = 0;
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
            if (animStage == 3) {
                if (defenderActs) {
                    this.drawRunRight(g, defenderActs);
                } else {
                    this.drawRunLeft(g, defenderActs);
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
        g.drawString(this.game.generalNames[this.ownGeneralId], this.screenWidth >> 2, 2, 17);
        g.drawString(this.game.generalNames[this.enemyGeneralId], this.screenWidth * 3 >> 2, 2, 17);
        g.setColor(0);
        // The status line reads message, so battleText has to be copied into it before
        // drawStatusLine is called.
        this.message = this.battleText;
        this.drawStatusLine(g);
        g.setColor(16275794);
        g.drawString(String.valueOf(this.game.vitality[this.ownGeneralId]), 0, 28, 0);
        g.drawString(String.valueOf(this.game.vitality[this.enemyGeneralId]), this.screenWidth, 28, 24);

        int i;
        for(i = 0; i < 100; ++i) {
            if(i < this.game.vitality[this.ownGeneralId]) {
                g.setColor(16275794); // Fill Color
            } else {
                g.setColor(16777215); // White
            }
            g.drawLine(i + 18, 28, i + 18, 43);
        }

        for(i = 0; i < 100; ++i) {
            if(i < this.game.vitality[this.enemyGeneralId]) {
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
     * The totals include ownGroupTotals and enemyGroupTotals entries 1..3 and skip index 0.
     */
    private void drawInfoPanel(Graphics g) {
        short attackBonus = 0;
        short defenceBonus = 0;
        byte row = 0;

        int _y;
        for(_y = 1; _y < 4; ++_y) {
            attackBonus += this.game.ownGroupTotals[_y];
            defenceBonus += this.game.enemyGroupTotals[_y];
        }

        // Anchor 33 is HCENTER|BOTTOM, so the 240x154 region of images[1] sits at the bottom
        // center of the screen.
        g.drawRegion(this.images[1], 0, 93, 240, 154, Sprite.TRANS_NONE, this.screenWidth >> 1, this.screenHeight, 33);
        g.setColor(16275794); // Fill Color
        g.drawString(String.valueOf(defenceBonus), 203, 296, 20);
        g.setColor(16777215); // White
        g.drawImage(this.images[5], 6, 167, 20);
        g.drawString(this.game.generalNames[this.ownGeneralId], 36, 240, 17);
        g.drawString(String.valueOf(this.game.vitality[this.ownGeneralId]), 55, 272, 20);
        g.drawString(String.valueOf(this.game.might[this.ownGeneralId]), 135, 272, 20);
        g.drawString(String.valueOf(this.game.leadership[this.ownGeneralId]), 208, 272, 20);
        g.drawString(String.valueOf(this.game.planPoints), 55, 296, 20);
        g.drawString(String.valueOf(attackBonus), 128, 296, 20);

        for(row = 0; row < 4; ++row) {
            _y = 174 + row * 19;
            g.drawString(GameStrings.orderNames[this.game.groupOrders[row]], 179, _y, 20);
        }
        // The cursor row follows orderRow, one 19 px step per formation entry, with the same
        // spacing as the list above it.
        g.drawImage(this.cursorImage, 170, 178 + this.game.orderRow * 19, 0);
        if (this.planListOpen) {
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
            g.drawString(GameStrings.planNames[this.tacticIndex], this.screenWidth >> 1, 175, 17);
            g.setColor(16777215); // White
            this.drawWrappedText(g, GameStrings.planDescriptions[this.tacticIndex], 20, 70, 180, 100);
            // scratchText is built, drawn and then set back to null, so it is not kept between
            // frames.
            this.scratchText = "\u5269\u4f59\u8ba1\u7b56\u70b9:" + String.valueOf(this.game.planPoints);
            g.drawString(this.scratchText, this.screenWidth >> 1, 120, 17);
            this.scratchText = null;
            // tacticIndex must stay within 0..5. The neighbouring plan names and arrows appear only
            // where an entry exists, so the right arrow shows up to 4 and the left arrow from 1.
            if(this.tacticIndex < 5) {
                g.drawString(GameStrings.planNames[this.tacticIndex + 1], 190, 190, 24);
                g.drawImage(this.cursorImage, 195, 180, 20);
            }
            if(this.tacticIndex > 0) {
                g.drawString(GameStrings.planNames[this.tacticIndex - 1], 50, 190, 20);
                g.drawRegion(this.cursorImage, 0, 0, 6, 8, 2, 45, 180, 24);
            }
        }
    }

	private void drawFormationSelect(Graphics graphics) {
		if (backgroundImage == null) {
			backgroundImage = loadLibImage(302);
		}
		if (titleImage == null) {
			titleImage = loadLibImage(90);
		}
		if (panelImage == null) {
			panelImage = loadLibImage(49);
		}
		graphics.drawImage(backgroundImage, 0, 0, 20);
		if (cursorImage == null) {
			cursorImage = loadLibImage(109);
		}
		graphics.drawImage(titleImage, screenWidth >> 1, 85, 0x11);
		graphics.drawImage(panelImage, screenWidth >> 1, 105, 0x11);
		drawCenteredText(graphics, GameStrings.commandMenus[0][1]);
		graphics.drawRegion(cursorImage, 0, 0, 6, 8, 7,
				50 + formationIndex * 43, 218, 0);
		graphics.drawImage(images[5], 35, 103, 0x14);
		graphics.drawImage(images[6], 147, 103, 0x14);
		graphics.setColor(16777215);
		graphics.drawString(game.generalNames[ownGeneralId], 115, 107, 17);
		graphics.drawString(game.generalNames[enemyGeneralId], 128, 157, 17);
		graphics.setColor(0);
		for (int i = 0; i < 4; ++i) {
			graphics.drawString(String.valueOf(game.groupUnitCounts[0][i]), 50,
					20 + i * 18, 0);
			graphics.drawString(String.valueOf(game.groupStrengths[0][i]), 85,
					20 + i * 18, 0);
			graphics.drawString(String.valueOf(game.groupUnitCounts[1][i]),
					130, 20 + i * 18, 0);
			graphics.drawString(String.valueOf(game.groupStrengths[1][i]), 165,
					20 + i * 18, 0);
		}
		if (modeChoiceShown) {
			if (simulateSelected) {
				graphics.setColor(0);
			} else {
				graphics.setColor(16711680);
			}
			graphics.drawString("手动操控", 95, 240, 0);
			if (simulateSelected) {
				graphics.setColor(16711680);
			} else {
				graphics.setColor(0);
			}
			graphics.drawString("模拟战斗", 95, 260, 0);
		}
		graphics.setColor(0);
		message = "阵型选择";
		drawStatusLine(graphics);
	}

	private void drawBattleField(Graphics graphics) {
		// Background is a 4x5 grid of 64-pixel tiles; terrainType picks the 64-pixel-wide column of
		// images[0], so terrainType 2 reads source x 128.
		for (byte row = 0; row < 5; row++) {
			for (byte col = 0; col < 4; col++) {
				graphics.drawRegion(this.images[0], this.terrainType << 6, 0, 64, 64, Sprite.TRANS_NONE,
						col << 6, row << 6, 0);
			}
		}
		if (this.terrainOverlayShown) {
			// Rows y 16 and y 144 are the border strips above and below the 7-row overlay, which
			// starts at y 32 (32 + 6*16 = 128, ending at 144).
			for (byte row = 0; row < 15; row++) {
				graphics.drawRegion(this.images[8], 0, 0, 16, 16, Sprite.TRANS_NONE,
						row << 4, 16, 20);
				graphics.drawRegion(this.images[8], 0, 0, 16, 16, Sprite.TRANS_NONE,
						row << 4, 144, 20);
			}
			for (byte tileX = 0; tileX < 15; tileX++) {
				for (byte tileY = 0; tileY < 7; tileY++) {
					byte kind;
					// the masked tile bits pick the frame of the overlay sprite
					byte code = kind = (byte) (this.game.board[tileY][tileX
							+ this.fieldScrollTiles] & 0x32);
					int frameIndex = 0;
					switch (code) {
					case 0:
						frameIndex = -1;
						break;

					case 2:
						frameIndex = 1;
						break;

					case 16:
						frameIndex = 2;
						break;

					case 32:
						frameIndex = 0;
						break;
					default:
						break;
					}
					if (frameIndex >= 0) {
						graphics.drawRegion(this.images[8], frameIndex << 4, 0,
								16, 16, Sprite.TRANS_NONE, tileX << 4,
								(tileY << 4) + 32, 20);
					}
				}
			}
		}
		graphics.drawRegion(images[1], 0, 0, 240, 92, Sprite.TRANS_NONE,
				screenWidth >> 1, screenHeight, 33);
		graphics.setColor(16275794);
		// The high nibble of each code indexes planGlyphs, so both codes must stay below 16
		// times the table length.
		int leftGlyph = game.ownPlan >> 4;
		int rightGlyph = game.enemyPlan >> 4;
		graphics.drawString(GameStrings.planGlyphs[leftGlyph],
				53, screenHeight, 36);
		graphics.drawString(GameStrings.planGlyphs[rightGlyph],
				screenWidth - 53, screenHeight, 40);
		graphics.drawImage(images[5], 0, 230, 20);
		graphics.drawImage(images[6], screenWidth, 230, 24);
		graphics.setColor(16777215);
		graphics.drawString(game.generalNames[ownGeneralId], 24,
				screenHeight - 2, 33);
		graphics.drawString(game.generalNames[enemyGeneralId], 216,
				screenHeight - 2, 33);
		// Totals are recomputed every frame before ownGroupTotals and enemyGroupTotals are read, so the
		// numbers never lag the board.
		game.refreshTotals();
		for (byte row = 0; row < 4; row++) {
			graphics.drawString(String.valueOf(game.ownGroupTotals[row]), 110,
					235 + row * 21, 24);
			graphics.drawString(String.valueOf(game.enemyGroupTotals[row]), 138,
					235 + row * 21, 20);
		}
		// minimap frame; units are drawn into it at 5 pixels per tile
		graphics.setColor(0);
		// originX and originY are the minimap origin, one pixel inside the frame drawn just
		// after, which is 2 pixels larger than 5 pixels per tile.
		this.originX = 81;
		this.originY = 171;
		graphics.drawRect(80, 170, this.game.fieldWidth * 5 + 2,
				this.game.fieldHeight * 5 + 2);
		// All units are drawn before any HP bar so bars always sit on top of neighbouring sprites.
		for (byte index = 0; index < game.ownFieldUnitCount; index++) {
			drawUnit(graphics, (byte) 0, index);
		}
		for (byte index = 0; index < game.enemyFieldUnitCount; index++) {
			drawUnit(graphics, (byte) 1, index);
		}
		for (byte index = 0; index < game.ownFieldUnitCount; index++) {
			drawHpBar(graphics, (byte) 0, index);
		}
		for (byte index = 0; index < game.enemyFieldUnitCount; index++) {
			drawHpBar(graphics, (byte) 1, index);
		}
		// The arrow advances 8 pixels per frame toward its target and hides itself on arrival.
		// Start and target differ by whole tiles (multiples of 16), so the 8-pixel steps land
		// exactly on the target.
		if (arrowShown) {
			switch (arrowDir) {
			case 2:
				if (this.arrowFromY != this.arrowToY) {
					this.arrowFromY -= 8;
					break;
				}
				this.arrowShown = false;
				break;

			case 4:
				if (this.arrowFromX != this.arrowToX) {
					this.arrowFromX -= 8;
					break;
				}

				this.arrowShown = false;

				break;
			case 6:
				if (this.arrowFromX != this.arrowToX) {
					this.arrowFromX += 8;
					break;
				}

				this.arrowShown = false;

				break;
			case 8:
				if (this.arrowFromY != this.arrowToY) {
					this.arrowFromY += 8;

					break;
				}

				this.arrowShown = false;

				break;
			default:
				break;
			}
			if (this.arrowShown) {
				// The arrow is kept in board pixels; subtracting fieldScrollTiles*16 turns it into screen x,
				// and +32 matches the board's top offset.
				int x = this.arrowFromX - (this.fieldScrollTiles << 4);
				int y = this.arrowFromY + 32;
				graphics.drawImage(this.images[3], x, y, 20);

			}
		}
		if (ownChargeActive) {
			// The marker is drawn one tile ahead of side 0's leader, only while that column stays
			// within the view; its row is clamped at 0 so the first row never yields a negative y.
			if (game.cols[0][0] < 13) {
				int tileCol = this.game.cols[0][0] + 1;
				int tileRow;
				if ((tileRow = this.game.rows[0][0] - 1) < 0) {
					tileRow = 0;
				}

				if (this.images[7] == null) {
					this.images[7] = this.loadLibImage(105);
				}

				graphics.drawImage(this.images[7], 16 * (tileCol - this.fieldScrollTiles), 20 + tileRow * 16, 20);

			}
		}
		if (enemyChargeActive) {
			// Mirror of the block above for side 1's leader, one tile to its left. The y base here
			// is 16, not 20.
			if (game.cols[1][0] > 1) {
				int tileCol = this.game.cols[1][0] - 1;
				int tileRow;
				if ((tileRow = this.game.rows[1][0] - 1) < 0) {
					tileRow = 0;
				}

				if (this.images[7] == null) {
					this.images[7] = this.loadLibImage(105);
				}

				graphics.drawImage(this.images[7], 16 * (tileCol - this.fieldScrollTiles), 16 + tileRow * 16, 20);

			}
		}
	}

	/**
	 * Takes tile coordinates and stores them as pixels (tile * 16). Only straight moves set a
	 * direction; a diagonal or zero move keeps the previous arrowDir and images[3], yet still
	 * shows the arrow.
	 */
	public final void setArrow(byte fromX, byte fromY, byte toX,
			byte toY, boolean fromLeftSide) {
		arrowFromX = (short) (fromX * 16);
		arrowFromY = (short) (fromY * 16);
		arrowToX = (short) (toX * 16);
		arrowToY = (short) (toY * 16);
		int side = 1;
		// Picks the left or right 16-pixel half of images[4] by whether the side's high-nibble
		// code is 5; fromLeftSide tells which of the two codes applies.
		if (game.ownPlan >> 4 == 5 && fromLeftSide
				|| game.enemyPlan >> 4 == 5 && !fromLeftSide) {
			side = 0;
		}

		if (arrowFromX == arrowToX && arrowFromY < arrowToY) {
			arrowDir = 8;
			if (side == 0) {
				// The last argument is the sprite transform, turning one arrow graphic to face
				// down, up, right or left.
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 5);
			} else {
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 5);
			}

		} else if (arrowFromX == arrowToX && arrowFromY > arrowToY) {
			arrowDir = 2;

			if (side == 0) {
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 6);
			} else {
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 6);
			}

		} else if (arrowFromX < arrowToX && arrowFromY == arrowToY) {
			arrowDir = 6;

			if (side == 0) {
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 0);
			} else {
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 0);
			}

		} else if (arrowFromX > arrowToX && arrowFromY == arrowToY) {
			arrowDir = 4;

			if (side == 0) {
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 2);
			} else {
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 2);
			}

		}

		arrowShown = true;
	}

	private void drawUnit(Graphics graphics, byte side, byte index) {
		if (game.alive[side][index]) {
			int col;
			// The sprite is skipped when the unit is scrolled out of the 15-column view, but its
			// minimap square below is always drawn.
			if ((col = game.cols[side][index] - fieldScrollTiles) >= 0
					&& col < 15) {
				int drawCol = col;
				// fieldPoses picks the frame: fieldUnitKinds offset +4 or +8 in 16-pixel steps for 0 and
				// 1, the base frame mirrored for 2 and unmirrored for 3. Any other value draws no
				// sprite.
				switch (game.fieldPoses[side][index]) {
				case 0:

					graphics.drawRegion(this.images[9], this.game.fieldUnitKinds[side][index]
							+ 4 << 4, side << 4, 16, 16, Sprite.TRANS_NONE, drawCol << 4,
							32 + (this.game.rows[side][index] << 4), 0);

					break;

				case 1:
					graphics.drawRegion(this.images[9], this.game.fieldUnitKinds[side][index]
							+ 8 << 4, side << 4, 16, 16, Sprite.TRANS_NONE, drawCol << 4,
							32 + (this.game.rows[side][index] << 4), 0);

					break;

				case 2:

					graphics.drawRegion(this.images[9], this.game.fieldUnitKinds[side][index] << 4,
							side << 4, 16, 16, 2, drawCol << 4,
							32 + (this.game.rows[side][index] << 4), 0);

					break;

				case 3:

					graphics.drawRegion(this.images[9], this.game.fieldUnitKinds[side][index] << 4,
							side << 4, 16, 16, Sprite.TRANS_NONE, drawCol << 4,
							32 + (this.game.rows[side][index] << 4), 0);

					break;
				default:
					break;
				}
				// fieldHitPending is a one-shot flag; it is cleared here, so its overlay shows for one
				// frame only.
				if (game.fieldHitPending[side][index]) {
					game.fieldHitPending[side][index] = false;
					graphics.drawImage(images[2], col << 4,
							32 + (game.rows[side][index] << 4), 20);
				}
			}
			if (side == 0) {
				graphics.setColor(16777215);
			} else {
				graphics.setColor(16275794);
			}

			// the leader is a filled square on the minimap, others are outlined
			if (index == 0) {
				graphics.fillRect(this.originX + this.game.cols[side][index] * 5, this.originY
						+ this.game.rows[side][index] * 5, 5, 5);
				return;
			}
			graphics.drawRect(this.originX + this.game.cols[side][index] * 5, this.originY
					+ this.game.rows[side][index] * 5, 4, 4);
		}
	}

	private void drawHpBar(Graphics graphics, byte side, byte index) {
		// Index 0, the leader, never gets an HP bar.
		if (index > 0 && game.alive[side][index]) {
			int barX = game.cols[side][index] - fieldScrollTiles << 4;
			graphics.setColor(16711680);
			short value;
			int width;
			// The bar is 15 pixels at a value of 300; any value under 20 would round to 0, so the
			// width is raised to at least 1 to keep a living unit visible. Values above 300
			// overrun the 15-pixel frame.
			if ((width = (value = game.fieldTroops[side][index]) * 15 / 300) == 0) {
				width = 1;
			}

			graphics.fillRect(barX, 31 + (game.rows[side][index] << 4), width, 2);
			graphics.setColor(0);
			graphics.drawRect(barX, 31 + (game.rows[side][index] << 4), 15, 2);
		}
	}

	private void drawExpeditionSupplies(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 20);
		graphics.drawImage(titleImage, screenWidth >> 1, 60, 0x11);
		graphics.drawRegion(images[1], 32, 0, 32, 39, Sprite.TRANS_NONE, 82, 98, 0x11);
		graphics.drawRegion(images[1], 0, 0, 32, 39, Sprite.TRANS_NONE, 158, 98, 0x11);
		// The two labels take mirrored rows of images[4]: menuIndex 1 uses row 15 on the left and
		// row 30 on the right.
		graphics.drawRegion(images[4], 0, menuIndex * 15, 27, 15, Sprite.TRANS_NONE, 63, 158,
				0x11);
		graphics.drawRegion(images[4], 0, 45 - menuIndex * 15, 27, 15, Sprite.TRANS_NONE, 134,
				158, 0x11);
		graphics.setColor(16777215);
		if (cursorVisible) {
			if (menuIndex == 0) {
				graphics.drawString(String.valueOf(expeditionFood), 170, 158, 0x11);
			} else {
				graphics.drawString(String.valueOf(expeditionGold), 96, 158, 0x11);
			}
			for (byte slot = 0; slot < 4; ++slot) {
				if (digitIndex == slot) {
					graphics.setColor(16275794);
				} else {
					graphics.setColor(16777215);
				}
				// Digit slot 0 is the rightmost, each further slot 8 pixels left; menuIndex moves
				// the editor 70 pixels to the other side.
				graphics.drawString(String.valueOf(digits[slot]), 75 - slot * 8
						+ 70 * menuIndex + 30, 158, 20);
			}
			graphics.drawImage(images[0], 77 - 8 * digitIndex
					+ 70 * menuIndex + 30, 155, 20);
		} else {
			graphics.drawString(String.valueOf(expeditionFood), 170, 158,
					17);
			graphics.drawString(String.valueOf(expeditionGold), 96, 158, 17);
		}
		drawStatusLine(graphics);
		if (confirming) {
			drawConfirmButtons(graphics, confirmChoice);
		}
		drawCenteredText(graphics, GameStrings.commandMenus[0][1]);
		if (emptyCityNoticeShown) {
			drawMessageBox(graphics, "该城已经无人把守!");
		}
	}

	private void drawTerrain(Graphics graphics) {
		for (byte j = 0; j < 19; ++j) {
			for (byte k = 0; k < 15; ++k) {
				// The low nibble of game.grid holds terrain codes from 1 up. A 0 gives tile -1, a
				// negative source x, which drawRegion rejects with an exception.
				int tile = game.grid[j + mapCameraY][k
						+ mapCameraX] & 0xf;
				graphics.drawRegion(images[4], ((--tile) << 4), 0, 16, 16, Sprite.TRANS_NONE,
						k << 4, j << 4, 20);
			}
		}
	}

	/**
	 * The view is 15 columns by 19 rows starting at (mapCameraX, mapCameraY).
	 */
	private boolean isInMapView(int tileX, int tileY) {
		if ((tileX < mapCameraX) || (tileY < mapCameraY)
				|| (tileX - mapCameraX >= 15)
				|| (tileY - mapCameraY >= 19)) {
			return false;
		}

		return true;
	}

	/**
	 * Only terrain code 8 blocks movement; every other low-nibble value counts as walkable.
	 */
	private boolean isWalkable(int tileX, int tileY) {

		if ((game.grid[tileY][tileX]
				& 0xF) != 8) {
			return true;
		}
		return false;
	}

	private void drawUnitInfo(Graphics graphics) {
		if (images[3] == null) {
			images[3] = loadLibImage(15);
		}
		graphics.setColor(10656072);
		graphics.fillRect(40, 50, 165, 220);
		graphics.setColor(10053120);
		graphics.drawRect(40, 50, 165, 220);
		// Ten 20-pixel icons in two columns, 75 pixels apart, with rows 25 pixels apart.
		for (byte i = 0; i < 10; ++i) {
			graphics.drawRegion(images[3], i * 20, 0, 20, 20, Sprite.TRANS_NONE,
					50 + i % 2 * 75, 146 + i / 2 * 25, 0);
		}
		graphics.drawImage(images[9], 55, 68, 20);
		graphics.drawRect(55, 68, images[9].getWidth(),
				images[9].getHeight());
		graphics.setColor(16777215);
		scratchText = new StringBuffer(String.valueOf(game.generalNames[enemyGeneralId]))
				.append(" LV.").append(
						game.generalLevels[enemyGeneralId])
				.toString();
		graphics.drawString(scratchText, 120, 70, 20);
		graphics.drawString(formatAptitudes(enemyGeneralId), 120, 95, 20);
		scratchText = new StringBuffer("Exp：").append(
				game.experience[enemyGeneralId]).toString();
		graphics.drawString(scratchText, 120, 120, 20);
		scratchText = null;
		graphics
				.drawString(String.valueOf(game.leadership[enemyGeneralId]), 75, 146, 20);
		graphics.drawString(
				String.valueOf(game.politics[enemyGeneralId]), 150, 146, 20);
		graphics.drawString(String.valueOf(game.might[enemyGeneralId]), 75,
				171, 20);
		graphics.drawString(String
				.valueOf(game.intelligence[enemyGeneralId]), 150, 171, 20);
		graphics
				.drawString(String.valueOf(game.vitality[enemyGeneralId]), 75, 196, 20);
		graphics.drawString(
				String.valueOf(game.charm[enemyGeneralId]), 150, 196, 20);
		graphics
				.drawString(String.valueOf(game.powers[enemyGeneralId]), 75, 221, 20);
		graphics.drawString(
				String.valueOf(game.loyalties[enemyGeneralId]), 150, 221, 20);
		graphics.drawString(
				game.itemNames[game.weaponIds[enemyGeneralId]], 75, 246, 20);
		graphics.drawString(
				game.itemNames[game.armorIds[enemyGeneralId]], 150, 246, 20);
		drawBar(graphics, 72, 161, 50, 3, game.leadershipGrowth[enemyGeneralId]);
		drawBar(graphics, 147, 161, 50, 3, game.politicsGrowth[enemyGeneralId]);
		drawBar(graphics, 72, 186, 50, 3, game.mightGrowth[enemyGeneralId]);
		drawBar(graphics, 147, 186, 50, 3, game.intelligenceGrowth[enemyGeneralId]);
		drawBar(graphics, 147, 211, 50, 3, game.charmGrowth[enemyGeneralId]);
	}

	private void drawTacticMenu(Graphics graphics) {
		// tacticIndex wraps to 0 once it reaches tacticTotal, the stratagem count.
		if (tacticIndex >= tacticTotal) {
			tacticIndex = 0;
		}
		if (images[7] == null) {
			images[7] = loadLibImage(11);
		}
		graphics.setColor(10656072);
		graphics.fillRect(38, 57, 164, 160);
		graphics.setColor(10053120);
		graphics.drawRect(38, 57, 164, 160);
		graphics.drawLine(38, 170, 202, 170);
		graphics.drawImage(images[7], screenWidth >> 1, 50, 17);
		graphics.setColor(16776960);
		graphics.drawString(GameStrings.stratagemNames[tacticIndex],
				screenWidth >> 1, 175, 17);
		graphics.setColor(16777215);
		String text = GameStrings.stratagemDescriptions[tacticIndex];
		int textY = 70;
		int textX = 40;
		int lineCount;
		// A text of under 10 characters still gets one pass. The loop runs one line beyond
		// length/10, and the from check stops it past the end; an exact multiple of 10 ends with
		// one empty line.
		if ((lineCount = text.length() / 10) == 0) {
			lineCount = 1;
		}

		// the description is wrapped every 10 characters
		for (int lineIndex = 0; lineIndex <= lineCount; lineIndex++) {
			int from = lineIndex * 10;
			int to = lineIndex * 10 + 10;
			if (from > text.length()) {
				break;
			}

			if (to > text.length()) {
				to = text.length();
			}

			graphics.drawString(text.substring(from, to), 40, 70
					+ lineIndex * 18, 0);
		}

		// Neighbour names with arrows show only where a next or previous stratagem exists.
		if (tacticIndex < tacticTotal - 1) {
			graphics.drawString(GameStrings.stratagemNames[tacticIndex + 1],
					190, 190, 24);
			graphics.drawImage(cursorImage, 195, 180, 20);
		}
		if (tacticIndex > 0) {
			graphics.drawString(GameStrings.stratagemNames[tacticIndex - 1],
					50, 190, 20);
			graphics.drawRegion(cursorImage, 0, 0, 6, 8, 2, 45, 180,
					24);
		}
		message = "请选择使用计策";
	}

	private void drawRetreatTargets(Graphics graphics) {
		if (images[8] == null) {
			images[8] = loadLibImage(11);
		}
		graphics.setColor(10656072);
		graphics.fillRect(38, 57, 164, 120);
		graphics.setColor(10053120);
		graphics.drawRect(38, 57, 164, 120);
		graphics.drawImage(images[8], screenWidth >> 1, 50, 17);
		// The loop runs one slot past the candidates; that last slot is the "下野" entry, shown only
		// when the attacker's loyalties value is not 100.
		for (byte slot = 0; slot <= game.candidateTotal; slot++) {
			int col = slot % 3;
			int row = slot / 3;
			if (slot == game.candidateTotal) {
				if (game.loyalties[game.actingGeneral] != 100) {
					graphics.setColor(16275794);
					graphics.drawString("下野", 50 + col * 50, 63
							+ row * 40, 20);
				}

			} else {
				graphics.setColor(0);
				graphics.drawString(
						game.cityNames[game.candidates[slot]], 50
								+ col * 50, 63 + row * 40, 20);
			}

		}

		// The grid is three columns wide, 50 pixels by 40 per cell, matching the layout above.
		int col = menuIndex % 3;
		int row = menuIndex / 3;
		graphics.drawImage(cursorImage, 42 + col * 50,
				67 + row * 40, 0);
	}

	private byte getTileKind(int tileX, int tileY) {
		int kind = 0;
		byte tile;
		// Terrain codes 1 to 7 give kind 0, 9 gives 1, 10 to 15 give 2; codes 0 and 8 fall through
		// to 0 as well.
		if ((tile = (byte) (game.grid[tileY][tileX] & 0xf)) > 0
				&& tile <= 7) {
			kind = 0;
		} else if (tile == 9) {
			kind = 1;
		} else if (tile >= 10) {
			kind = 2;
		}

		return (byte) kind;
	}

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
        for (byte idx = 0; idx < game.unitCount; idx++) {
            // Only states 0 and above 3 are drawn; entries in states 1 to 3 are left off the mini
            // map.
            if (game.unitStates[idx] == 0 || game.unitStates[idx] > 3) {
                g.setColor(65280);
                // Shifting by 2 scales a cell to 4 pixels, so cell (5,3) lands at (mapX+20, 30).
                // The 3x3 dot leaves a one-pixel gap between neighbours.
                g.fillRect((game.unitXs[idx] << 2) + mapX, (game.unitYs[idx] << 2) + 10, 3, 3);
            }
        }

        for (byte idx = 0; idx < game.enemyUnitCount; idx++) {
            if (game.enemyUnitStates[idx] == 0 || game.enemyUnitStates[idx] > 3) {
                g.setColor(16275794);
                g.fillRect((game.enemyXs[idx] << 2) + mapX, (game.enemyYs[idx] << 2) + 10, 3, 3);
            }
        }
    }

    private void drawObjects(Graphics g) {
        try {
            int spriteColumn;
            byte tileKind;
            byte idx;

            for (idx = 0; idx < game.unitCount; idx = (byte) (idx + 1)) {
                // A unit is drawn only when its state is 0 or above 3, its cell is inside the
                // visible map view and isWalkable accepts it.
                if ((game.unitStates[idx] == 0 || game.unitStates[idx] > 3) && isInMapView(game.unitXs[idx], game.unitYs[idx]) && isWalkable(game.unitXs[idx], game.unitYs[idx])) {
                    // Integer division picks the sprite column from the power value. For example,
                    // power 650 gives column 2.
                    spriteColumn = game.powers[game.unitGenerals[idx]] / 300;
                    tileKind = getTileKind(game.unitXs[idx], game.unitYs[idx]);
                    // Minus binds tighter than <<, so this is (x - mapCameraX) * 16, a 16-pixel tile
                    // relative to the camera. Anchor 20 is TOP|LEFT. Source cells step by 15 but
                    // are cut 16 wide, so each cut takes one pixel of the next cell.
                    g.drawRegion(images[5], spriteColumn * 15, tileKind * 15, 16, 16, Sprite.TRANS_NONE, game.unitXs[idx] - mapCameraX << 4, game.unitYs[idx] - mapCameraY << 4, 20);
                    // Index 0 of this side gets a 2x2 yellow marker (0xFFFF00) inside its tile.
                    if (idx == 0) {
                        g.setColor(16776960);
                        g.fillRect((game.unitXs[idx] - mapCameraX << 4) + 3, (game.unitYs[idx] - mapCameraY << 4) + 3, 2, 2);
                        g.setColor(0);
                    }

                    // The outline colour depends on whether game.movedFlags is 0 for this unit.
                    if (game.movedFlags[idx] == 0) {
                        g.setColor(62720);
                        g.drawRect((game.unitXs[idx] - mapCameraX) << 4, (game.unitYs[idx] - mapCameraY) << 4, 15, 15);
                        g.setColor(0);
                    } else {
                        g.setColor(9868950);
                        g.drawRect((game.unitXs[idx] - mapCameraX) << 4, (game.unitYs[idx] - mapCameraY) << 4, 15, 15);
                        g.setColor(0);
                    }
                }
            }

            for (idx = 0; idx < game.enemyUnitCount; idx = (byte) (idx + 1)) {
                if ((game.enemyUnitStates[idx] == 0 || game.enemyUnitStates[idx] > 3) && isInMapView(game.enemyXs[idx], game.enemyYs[idx]) && isWalkable(game.enemyXs[idx], game.enemyYs[idx])) {
                    spriteColumn = game.powers[game.enemyGenerals[idx]] / 300;
                    tileKind = getTileKind(game.enemyXs[idx], game.enemyYs[idx]);
                    // The rows of this side sit 3 sprite rows below the first side's rows for the
                    // same tile kind.
                    g.drawRegion(images[5], spriteColumn * 15, (tileKind + 3) * 15, 16, 16, Sprite.TRANS_NONE, (game.enemyXs[idx] - mapCameraX) << 4, (game.enemyYs[idx] - mapCameraY) << 4, 20);
                    // The highlight on index 0 is shown only when game.difficulty is 0 or 1 (or lower).
                    if (game.difficulty <= 1 && idx == 0) {
                        g.setColor(16275794);
                        g.drawRect(game.enemyXs[idx] - mapCameraX << 4, game.enemyYs[idx] - mapCameraY << 4, 15, 15);
                        g.setColor(0);
                    }
                }
            }

            if (game.isPlayerPhase) {
                if (!moveMode) {
                    // The image is placed in screen space with an 8-pixel offset, so cursorViewX/Y
                    // are view-relative cells, not map cells.
                    g.drawImage(images[0], 8 + (cursorViewX << 4), 8 + (cursorViewY << 4), 20);
                } else {
                    g.setColor(16275794);
                    g.drawRect(cursorX - mapCameraX << 4, cursorY - mapCameraY << 4, 15, 15);
                    g.setColor(16777215);
                }
            }

            // Anchor 36 is BOTTOM|LEFT, so the 22-pixel bar sits against the bottom edge at y =
            // screenHeight.
            g.drawRegion(images[6], 0, 0, 240, 22, Sprite.TRANS_NONE, 0, screenHeight, 36);
            if (commandOpen) {
                message = "";
                // When the command bar is open, it replaces the bar with the second 22-pixel strip
                // and clears message.
                g.drawRegion(images[6], 0, 22, 240, 22, Sprite.TRANS_NONE, 0, screenHeight, 36);
                g.setColor(16776960);
                // Command slots are 36 pixels apart starting at x=14. For example, commandBarIndex
                // = 2 frames x = 86.
                g.drawRect(14 + 36 * commandBarIndex, screenHeight - 18, 31, 16);
            }

            g.setColor(16777215);
            if (game.isPlayerPhase) {
                // Anchor 24 is TOP|RIGHT, so these lines are right-aligned to the screen edge.
                g.drawString(new StringBuffer("\u673a\u52a8\u529b:").append(String.valueOf(game.movePoints[activeUnitIndex])).toString(), screenWidth, 5, 24);
                g.drawString(new StringBuffer("\u7cae\u98df: ").append(String.valueOf(game.ownFood)).toString(),
                        screenWidth, 25, 24);
                g.drawString(new StringBuffer("\u91d1\u5b50: ").append(String.valueOf(game.ownGold)).toString(),
                        screenWidth, 45, 24);
            } else {
                g.drawString(new StringBuffer("\u7cae\u98df: ").append(String.valueOf(game.enemyFood)).toString(),
                        screenWidth, 5, 24);
                g.drawString(new StringBuffer("\u91d1\u5b50: ").append(String.valueOf(game.enemyGold)).toString(),
                        screenWidth, 25, 24);
            }

            String dayText;
            // Values above 30 are shown as 30.
            if (game.warDay > 30) {
                dayText = GameStrings.formatDay(30);
            } else {
                dayText = GameStrings.formatDay(game.warDay);
            }

            g.drawString(dayText, 3, 3, 20);
            if (unitInfoShown) {
                drawUnitInfo(g);
            }

            if (tacticMenuOpen) {
                drawTacticMenu(g);
            }

            if (tacticResultShown) {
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
                cursorViewX = (byte) (cursorX - mapCameraX);
                cursorViewY = (byte) (cursorY - mapCameraY);
                message = new StringBuffer("\u4f7f\u7528\u8ba1\u7b56: ").append(GameStrings.stratagemNames[tacticIndex]).toString();
            }

            if (retreatMenuOpen) {
                drawRetreatTargets(g);
            }

            if (warDialogCode > 0) {
                drawMessageBox(g, messageFor(warDialogCode));
            }

            if (!villagePromptOpen && !healPromptOpen) {
                // With neither flag set, images[1] is dropped. Whatever shows it must reload it
                // first.
                images[1] = null;
            } else {
                String dialogText = promptText;
                byte offset = dialogChoice;
                drawConfirmDialog(g, dialogText);
            }

            drawStatusLine(g);
        } catch (Exception ex) {
            logDebug(new StringBuffer("drawObject():").append(ex.toString()).toString());
        }
    }

    /**
     * Sets images[0] and popupMessage for game.actionValue. Types 14 and 16 to 19 change only popupMessage
     * and keep the previous images[0]. Type 15 and unknown types change neither.
     */
    private void prepareEventScreen() {
        logDebug(new StringBuffer("AI\u4e8b\u4ef6\u7c7b\u578b:").append(game.actionValue).toString());
        switch (game.actionValue) {
            case 1 :
                images[0] = loadLibImage(120);
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[game.owners[game.activeCity]]))
                        .append(" \u52bf\u529b\u653b\u6253 ").append(game.cityNames[game.targetCity]).append("...").toString();
                break;
            case 2 :
                images[0] = loadLibImage(121);
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[game.owners[game.activeCity]]))
                        .append(" \u5360\u9886\u7a7a\u57ce ").append(game.cityNames[game.targetCity]).append("!").toString();
                break;
            case 3 :
                images[0] = loadLibImage(120);
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[0])).append(" \u52bf\u529b\u653b\u6253 ")
                        .append(game.cityNames[0]).append("...").toString();
                break;
            case 4 :
                images[0] = loadLibImage(122);
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[game.owners[game.activeCity]]))
                        .append(" \u52bf\u529b\u653b\u5360\u4e86 ").append(game.cityNames[game.targetCity]).append("!").toString();
                break;
            case 5 :
                images[0] = loadLibImage(123);
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[game.owners[game.activeCity]]))
                        .append(" \u52bf\u529b\u653b\u6253 ").append(game.cityNames[game.targetCity]).append("\u5931\u8d25\u4e86!")
                        .toString();
                break;
            case 6 :
                images[0] = loadLibImage(124);
                popupMessage = " \u53d1\u751f\u65f1\u707e!\u6ce2\u53ca\u57ce\u5e02:";
                // Appends one space-separated label per candidate. With candidateTotal at 0, only
                // the fixed prefix is shown.
                for (byte i = 0; i < game.candidateTotal; i = (byte) (i + 1)) {
                    popupMessage = new StringBuffer(String.valueOf(popupMessage)).append(" ")
                            .append(game.cityNames[game.candidates[i]]).toString();
                }

                break;
            case 7 :
                images[0] = loadLibImage(125);
                popupMessage = "\u53d1\u751f\u6c34\u707e!\u6ce2\u53ca\u57ce\u5e02:";
                for (byte i = 0; i < game.candidateTotal; i = (byte) (i + 1)) {
                    popupMessage = new StringBuffer(String.valueOf(popupMessage)).append(" ")
                            .append(game.cityNames[game.candidates[i]]).toString();
                }

                break;
            case 8 :
                images[0] = loadLibImage(126);
                popupMessage = "\u53d1\u751f\u8757\u707e!\u6ce2\u53ca\u57ce\u5e02:";
                for (byte i = 0; i < game.candidateTotal; i = (byte) (i + 1)) {
                    popupMessage = new StringBuffer(String.valueOf(popupMessage)).append(" ")
                            .append(game.cityNames[game.candidates[i]]).toString();
                }

                break;
            case 9 :
                images[0] = loadLibImage(127);
                popupMessage = "\u53d1\u751f\u761f\u75ab!\u6ce2\u53ca\u57ce\u5e02:";
                for (byte i = 0; i < game.candidateTotal; i = (byte) (i + 1)) {
                    popupMessage = new StringBuffer(String.valueOf(popupMessage)).append(" ")
                            .append(game.cityNames[game.candidates[i]]).toString();
                }

                break;
            case 10 :
                images[0] = loadLibImage(128);
                popupMessage = "\u6536\u91d1\u7684\u5b63\u8282\u5230\u4e86!";
                break;
            case 11 :
                images[0] = loadLibImage(129);
                popupMessage = "\u6536\u7cae\u7684\u5b63\u8282\u5230\u4e86!";
                break;
            case 12 :
                images[0] = loadLibImage(130);
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[game.actingGeneral])).append("\u8ddf\u968f ")
                        .append(game.generalNames[game.eventGeneral]).append(" \u52a0\u5165\u6211\u56fd\u4e3a\u5927\u738b\u6548\u529b!").toString();
                break;
            case 13 :
                images[0] = loadLibImage(136);
                popupMessage = "\u767e\u59d3\u53d1\u751f\u9a9a\u4e71,\u6ce2\u53ca\u57ce\u5e02:";
                for (byte i = 0; i < game.candidateTotal; i = (byte) (i + 1)) {
                    popupMessage = new StringBuffer(String.valueOf(popupMessage)).append(" ")
                            .append(game.cityNames[game.candidates[i]]).toString();
                }

                break;
            case 14 :
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[game.rulerGenerals[game.eventRuler]]))
                        .append("\u3000\u540c\u76df\u7ed3\u675f!").toString();
                break;
            case 15 :
            default :
                break;
            case 16 :
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[game.eventGeneral]))
                        .append("\u6b63\u4e0e\u654c\u65b9\u4f1a\u8c08\u4e2d...").toString();
                break;
            case 17 :
                popupMessage = new StringBuffer("\u7cdf\u4e86,").append(game.generalNames[game.eventGeneral])
                        .append("\u6295\u5954\u4e86").append(game.generalNames[game.owners[game.activeCity]]).toString();
                break;
            case 18 :
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[game.eventGeneral]))
                        .append(" \u52bf\u529b\u706d\u4ea1\u4e86!").toString();
                break;
            case 19 :
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[game.eventGeneral]))
                        .append("\u6b7b\u4ea1,\u65b0\u5927\u738b ").append(game.generalNames[game.rulerGenerals[game.eventRuler]])
                        .append(" \u7ee7\u4f4d!").toString();
        }
    }

    /**
     * messagePending is set for every event. For events other than 2, 5 and 6, popupMessage keeps its
     * earlier text.
     */
    final void showEvent(byte event, short general, short successor) {
        messagePending = true;
        switch (event) {
            case 2 :
                // general and successor are used directly as indexes into generalNames and must be in range.
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[general]))
                        .append("\u3000\u5927\u738b\u6b7b\u4ea1!").toString();
                break;
            case 5 :
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[general]))
                        .append(" \u52bf\u529b\u706d\u4ea1\u4e86!").toString();
                break;
            case 6 :
                popupMessage = new StringBuffer(String.valueOf(game.generalNames[general])).append("\u6b7b\u4ea1,\u65b0\u5927\u738b ")
                        .append(game.generalNames[successor]).append(" \u7ee7\u4f4d!").toString();
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        // Any key release clears keyRepeating, ending the held state that keyRepeated sets.
        keyRepeating = false;
    }

    /**
     * Only the four directions repeat, so holding fire or the soft key does not retrigger it.
     */
    public final void keyRepeated(int keyCode) {
        keyRepeating = true;
        switch (keyCode) {
            case -4 :
            case KEY_NUM6 :
                keyAction = BattleThread.KEY_RIGHT;
                break;
            case -3 :
            case KEY_NUM4 :
                keyAction = BattleThread.KEY_LEFT;
                return;
            case -2 :
            case KEY_NUM8 :
                keyAction = BattleThread.KEY_DOWN;
                return;
            case -1 :
            case KEY_NUM2 :
                keyAction = BattleThread.KEY_UP;
                return;
            default :
                return;
        }

    }

    /**
     * Each key maps to one bit: up 1, down 2, left 4, right 8, fire 16, soft key 32. The negative
     * codes are device game keys, beside the digit keys '2', '4', '5', '6', '8' and '7'. keyAction
     * holds only the latest key; another press before it is read replaces it.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7 :
            case KEY_NUM7 :
                keyAction = BattleThread.KEY_BACK;
                return;
            case -5 :
            case KEY_NUM5 :
                keyAction = BattleThread.KEY_FIRE;
                return;
            case -4 :
            case KEY_NUM6 :
                keyAction = BattleThread.KEY_RIGHT;
                return;
            case -3 :
            case KEY_NUM4 :
                keyAction = BattleThread.KEY_LEFT;
                return;
            case -2 :
            case KEY_NUM8 :
                keyAction = BattleThread.KEY_DOWN;
                return;
            case -1 :
            case KEY_NUM2 :
                keyAction = BattleThread.KEY_UP;
                return;
            default :
                return;
        }
    }

    /**
     * Per-frame key dispatch for the screen selected by phase. keyAction holds one key bit per
     * frame: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 back, as the cases use them. Each phase
     * reads and changes only its own subset of the shared cursor and flag fields, so a phase
     * relies on those fields having been reset when it was entered.
     */
    public final void handleGameKey() {
        switch (this.phase) {
            case 4: {
                this.handleCityMapKey();
                return;
            }
            case 5: {
                // While a close is pending, any key at all restarts the script before the normal
                // key handling runs.
                if (this.emptyCityNoticeShown && this.keyAction > 0) {
                    this.game.closeCityView();
                    return;
                }
                switch (this.keyAction) {
                    case BattleThread.KEY_FIRE: {
                        // Fire walks dialogIndex through 0, 1, 2 and back to 0. confirmChoice 0 at
                        // step 0 advances the dialog; any other value restarts the script at once.
                        // On the wrap back to 0, confirmChoice 1 also restarts the script.
                        if (this.dialogIndex == 0) {
                            if (this.confirmChoice == 0) {
                                this.dialogIndex = 1;
                                break;
                            }
                            this.game.closeCityView();
                            break;
                        }
                        if (this.dialogIndex == 1) {
                            this.dialogIndex = 2;
                            break;
                        }
                        this.dialogIndex = 0;
                        if (this.confirmChoice != 1) break;
                        this.game.closeCityView();
                        break;
                    }
                    case BattleThread.KEY_BACK: {
                        this.game.closeCityView();
                        break;
                    }
                    case BattleThread.KEY_LEFT: 
                    case BattleThread.KEY_RIGHT: {
                        // The XOR toggles confirmChoice between 0 and 1, so left and right act as a
                        // two-way yes/no choice.
                        this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                        break;
                    }
                    case BattleThread.KEY_UP: {
                        // Scrolling members only works once the dialog has left step 0.
                        if (this.dialogIndex == 0) break;
                        this.menuIndex = (byte)(this.menuIndex - 1);
                        if (this.menuIndex >= 0) {
                            // The old avatar reference is dropped before the next one loads, so
                            // two portraits are never held together.
                            this.images[2] = null;
                            this.images[2] = this.loadAvatar(this.game.slots[this.game.targetCity][this.menuIndex]);
                            break;
                        }
                        // Clamps at the first member. The avatar is not reloaded here, because the
                        // index has not changed from the one already shown.
                        this.menuIndex = 0;
                        break;
                    }
                    case BattleThread.KEY_DOWN: {
                        if (this.dialogIndex == 0) break;
                        this.menuIndex = (byte)(this.menuIndex + 1);
                        if (this.menuIndex < this.game.generalCounts[this.game.targetCity]) {
                            this.images[2] = null;
                            this.images[2] = this.loadAvatar(this.game.slots[this.game.targetCity][this.menuIndex]);
                            break;
                        }
                        // Stepping past the last member undoes the increment, so menuIndex stays
                        // below the generalCounts of the target city.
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
                    case BattleThread.KEY_LEFT: {
                        // When cityMenuOpen is false, left and right move the row cursor (0..5, wrapping).
                        // When cityMenuOpen is true, they move the column (0..3, wrapping) within the row.
                        if (!this.cityMenuOpen) {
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
                    case BattleThread.KEY_RIGHT: {
                        if (!this.cityMenuOpen) {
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
                    case BattleThread.KEY_FIRE: {
                        if (!this.cityMenuOpen) {
                            this.cityMenuOpen = true;
                            this.column = 0;
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 0 && this.column == 0) {
                            this.game.chooseCommand((byte) 1);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 0 && this.column == 1) {
                            this.game.chooseCommand((byte) 3);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 0 && this.column == 2) {
                            this.game.chooseCommand((byte) 2);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 0 && this.column == 3) {
                            this.game.chooseCommand((byte) 12);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 1 && this.column == 0) {
                            this.game.chooseCommand((byte) 6);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 1 && this.column == 1) {
                            this.game.chooseCommand((byte) 7);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 1 && this.column == 2) {
                            this.game.chooseCommand((byte) 8);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 1 && this.column == 3) {
                            this.game.chooseCommand((byte) 9);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 2 && this.column == 0) {
                            this.game.chooseCommand((byte) 10);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 2 && this.column == 1) {
                            this.game.chooseCommand((byte) 11);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 2 && this.column == 2) {
                            this.game.chooseCommand((byte) 13);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 2 && this.column == 3) {
                            this.game.chooseCommand((byte) 14);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 3 && this.column == 0) {
                            this.game.chooseCommand((byte) 5);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 3 && this.column == 1) {
                            this.game.chooseCommand((byte) 20);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 3 && this.column == 2) {
                            this.game.chooseCommand((byte) 21);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 3 && this.column == 3) {
                            this.game.chooseCommand((byte) 4);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 4 && this.column == 0) {
                            this.game.chooseCommand((byte) 15);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 4 && this.column == 1) {
                            this.game.chooseCommand((byte) 16);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 4 && this.column == 2) {
                            this.game.chooseCommand((byte) 18);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 4 && this.column == 3) {
                            this.game.chooseCommand((byte) 19);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 5 && this.column == 0) {
                            this.game.chooseCommand((byte) 22);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 5 && this.column == 1) {
                            this.game.chooseCommand((byte) 23);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 5 && this.column == 2) {
                            // This cell switches to phase 24 directly instead of going through the
                            // game object.
                            this.switchScreen((byte) 24);
                            break;
                        }
                        if (this.cityMenuOpen && this.cursorIndex == 5 && this.column == 3) {
                            this.midlet.exitApp();
                            break;
                        }
                        break;
                    }
                    case BattleThread.KEY_BACK: {
                        // Back first leaves column selection. Only a second back press returns to
                        // game.returnMenu.
                        if (this.cityMenuOpen) {
                            this.cityMenuOpen = false;
                            break;
                        }
                        this.game.chooseCommand(this.game.returnMenu);
                        break;
                    }
                }
                return;
            }
            case 7: {
                byte lastRow;
                switch (this.keyAction) {
                    case BattleThread.KEY_UP: {
                        if (this.confirming || this.emptyCityNoticeShown || this.menuIndex <= 0) break;
                        this.menuIndex = (byte)(this.menuIndex - 1);
                        break;
                    }
                    case BattleThread.KEY_DOWN: {
                        // Works out the highest menuIndex on the current page. Pages hold 10 rows,
                        // shown as 0..9. On a single page the limit is listCount, which lets the
                        // cursor rest one past the last entry on the "done" row. On the last of
                        // several pages the limit is listCount % 10. Example: 23 entries make 3
                        // pages, and the last page limit is 3, so rows 0..2 are entries and row 3
                        // is done.
                        if (this.pageCount == 1) {
                            lastRow = this.listCount;
                        } else if (this.pageIndex < this.pageCount - 1) {
                            lastRow = 9;
                        } else {
                            lastRow = (byte)(this.listCount % 10);
                        }
                        if (this.confirming || this.emptyCityNoticeShown || this.menuIndex >= lastRow) break;
                        this.menuIndex = (byte)(this.menuIndex + 1);
                        break;
                    }
                    case BattleThread.KEY_LEFT: {
                        // Left and right serve only one layer at a time: the close dialog first,
                        // then the confirm prompt, then page flipping. Flipping resets the row to
                        // the top.
                        if (this.emptyCityNoticeShown) {
                            this.dialogChoice = (byte)(this.dialogChoice ^ 1);
                            break;
                        }
                        if (this.confirming) {
                            this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                            break;
                        }
                        if (this.pageIndex <= 0) break;
                        this.pageIndex = (byte)(this.pageIndex - 1);
                        this.menuIndex = 0;
                        break;
                    }
                    case BattleThread.KEY_RIGHT: {
                        if (this.emptyCityNoticeShown) {
                            this.dialogChoice = (byte)(this.dialogChoice ^ 1);
                            break;
                        }
                        if (this.confirming) {
                            this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                            break;
                        }
                        if (this.pageIndex >= this.pageCount - 1) break;
                        this.pageIndex = (byte)(this.pageIndex + 1);
                        this.menuIndex = 0;
                        break;
                    }
                    case BattleThread.KEY_FIRE: {
                        // In the close dialog, dialogChoice 0 answers 0 and anything else answers 1.
                        if (this.emptyCityNoticeShown) {
                            if (this.dialogChoice == 0) {
                                this.game.confirmClose(0);
                                break;
                            }
                            this.game.confirmClose(1);
                            break;
                        }
                        if (this.game.singleSelection) {
                            // n is the absolute list position. listGeneralIds[n] maps it to the id that
                            // indexes game.selected.
                            int n = this.menuIndex + this.pageIndex * 10;
                            if (!this.confirming && n < this.listCount) {
                                // Single selection: chosenGeneralId holds the chosen id, and 0 means
                                // nothing is chosen, so id 0 can never be the selection. Picking
                                // the same entry again clears it. Picking a different entry moves
                                // the mark, so at most one flag in game.selected is true.
                                if (this.chosenGeneralId > 0) {
                                    this.game.marked[this.chosenGeneralId] = false;
                                    if (this.listGeneralIds[n] != this.chosenGeneralId) {
                                        this.game.marked[this.listGeneralIds[n]] = true;
                                        this.chosenGeneralId = this.listGeneralIds[n];
                                        break;
                                    }
                                    this.chosenGeneralId = 0;
                                    break;
                                }
                                this.chosenGeneralId = this.listGeneralIds[n];
                                this.game.marked[this.chosenGeneralId] = true;
                                break;
                            }
                            if (this.confirming) {
                                this.game.finishSingleSelect(this.confirmChoice);
                                break;
                            }
                            // Fire on the done row (n == listCount) only counts when something is
                            // chosen. It asks for confirmation only when cancelling is allowed;
                            // otherwise it finishes at once.
                            if (n != this.listCount || this.chosenGeneralId <= 0) break;
                            if (this.game.canCancel) {
                                this.confirming = true;
                                break;
                            }
                            this.game.finishSingleSelect(this.confirmChoice);
                            break;
                        }
                        // Multi-selection: each fire toggles the entry's flag, and checkedCount
                        // counts the set flags. The two must stay in step, because done is refused
                        // while checkedCount is 0.
                        int n = this.menuIndex + this.pageIndex * 10;
                        if (!this.confirming && n < this.listCount) {
                            if (!this.game.marked[this.listGeneralIds[n]]) {
                                this.game.marked[this.listGeneralIds[n]] = true;
                                this.checkedCount = (byte)(this.checkedCount + 1);
                                break;
                            }
                            this.game.marked[this.listGeneralIds[n]] = false;
                            this.checkedCount = (byte)(this.checkedCount - 1);
                            break;
                        }
                        if (this.confirming) {
                            this.game.finishMultiSelect(this.confirmChoice);
                            break;
                        }
                        if (n != this.listCount || this.checkedCount <= 0) break;
                        this.confirming = true;
                        break;
                    }
                    case BattleThread.KEY_BACK: {
                        // Back does nothing at all unless the current selection allows cancelling.
                        if (!this.game.canCancel) break;
                        if (this.emptyCityNoticeShown) {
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
                    case BattleThread.KEY_BACK: {
                        // Troop allocation. distributingTroops false is the recruit step, where digits holds
                        // the recruit count. distributingTroops true is the step that shares troops among the
                        // city's officers, with one 4-digit entry per officer in troopDigits.
                        if (this.distributingTroops) {
                            this.game.finishAllocation(0);
                            break;
                        }
                        this.game.finishAllocation(1);
                        break;
                    }
                    case BattleThread.KEY_FIRE: {
                        if (this.distributingTroops) {
                            // Fire on the done row, where the position equals generalCounts, asks
                            // for confirmation before the allocation is committed.
                            if (!this.confirming && this.allocationRow + this.pageIndex * 10 == this.game.generalCounts[this.game.activeCity]) {
                                this.confirming = true;
                                break;
                            }
                            if (this.confirming) {
                                if (this.confirmChoice == 0) {
                                    // On "yes", each officer's troops are copied from the digit
                                    // cells and totalPower is rebuilt as their sum. reserveTroops,
                                    // the troops left unassigned, becomes the city's remaining
                                    // pool.
                                    this.game.totalPower[this.game.activeCity] = 0;
                                    for (byte i = 0; i < this.game.generalCounts[this.game.activeCity]; i = (byte)(i + 1)) {
                                        this.game.powers[this.game.slots[this.game.activeCity][i]] = digitsToShort(this.troopDigits[i]);
                                        this.game.totalPower[this.game.activeCity] = (short)(this.game.totalPower[this.game.activeCity] + this.game.powers[this.game.slots[this.game.activeCity][i]]);
                                    }
                                    this.game.troops[this.game.activeCity] = this.reserveTroops;
                                }
                                this.game.finishAllocation(0);
                                break;
                            }
                            // Fire on an officer row alternates between digit editing
                            // (cursorVisible) and row navigation (navigatingRows). editedRowValue keeps the row's
                            // value on entry so later edits can adjust reserveTroops by the difference.
                            if (!this.cursorVisible) {
                                this.cursorVisible = true;
                                this.navigatingRows = false;
                                this.editedRowValue = digitsToShort(this.troopDigits[this.allocationRow + this.pageIndex * 10]);
                                break;
                            }
                            this.digitIndex = 0;
                            this.cursorVisible = false;
                            this.navigatingRows = true;
                            break;
                        }
                        if (!this.confirming) {
                            this.confirming = true;
                            break;
                        }
                        if (this.confirmChoice == 0) {
                            // Committing the recruit step runs recruit, then switches to distributingTroops
                            // with every officer's current troops split into digit cells.
                            short recruited = digitsToShort(this.digits);
                            this.game.recruit(recruited, this.game.activeCity);
                            this.digitIndex = 0;
                            this.distributingTroops = true;
                            this.confirming = false;
                            for (byte i = 0; i < this.game.generalCounts[this.game.activeCity]; i = (byte)(i + 1)) {
                                short value = this.game.powers[this.game.slots[this.game.activeCity][i]];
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
                                this.troopDigits[i] = split;
                            }
                            // reserveTroops starts as the city's troop pool and shrinks as troops are
                            // handed to officers.
                            this.reserveTroops = this.game.troops[this.game.activeCity];
                            break;
                        }
                        this.game.finishAllocation(1);
                        break;
                    }
                    case BattleThread.KEY_LEFT: {
                        if (this.distributingTroops) {
                            if (this.cursorVisible) {
                                this.digitIndex = higherDigitPlace(this.digitIndex);
                            } else if (this.pageIndex > 0) {
                                this.pageIndex = (byte)(this.pageIndex - 1);
                                this.allocationRow = 0;
                            }
                            if (!this.confirming) break;
                            this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                            break;
                        }
                        if (this.confirming) {
                            this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                            break;
                        }
                        this.digitIndex = higherDigitPlace(this.digitIndex);
                        break;
                    }
                    case BattleThread.KEY_RIGHT: {
                        if (this.distributingTroops) {
                            if (this.cursorVisible) {
                                this.digitIndex = lowerDigitPlace(this.digitIndex);
                            } else if (this.pageIndex < this.pageCount - 1) {
                                this.pageIndex = (byte)(this.pageIndex + 1);
                                this.allocationRow = 0;
                            }
                            if (!this.confirming) break;
                            this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                            break;
                        }
                        if (this.confirming) {
                            this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                            break;
                        }
                        this.digitIndex = lowerDigitPlace(this.digitIndex);
                        break;
                    }
                    case BattleThread.KEY_UP: {
                        if (this.distributingTroops && !this.confirming) {
                            int n;
                            if (this.navigatingRows) {
                                if (this.allocationRow > 0) {
                                    this.allocationRow = (byte)(this.allocationRow - 1);
                                    break;
                                }
                                return;
                            }
                            incrementDigit(this.troopDigits[this.allocationRow + this.pageIndex * 10], this.digitIndex);
                            // Raising an officer's digit is capped at 3000 per officer, and also
                            // at what that officer already had plus the unassigned pool. When the
                            // cap is exceeded the digit change is undone.
                            if ((n = this.reserveTroops + this.editedRowValue) > 3000) {
                                n = 3000;
                            }
                            if (this.digitsExceed(n, this.troopDigits[this.allocationRow + this.pageIndex * 10])) {
                                BattleCanvas.decrementDigit(this.troopDigits[this.allocationRow + this.pageIndex * 10], this.digitIndex);
                            }
                            // The pool loses exactly the increase. Example: pool 500, cell 100
                            // raised to 200 leaves pool 400, and exp becomes 200.
                            this.reserveTroops = (short)(this.reserveTroops - (digitsToShort(this.troopDigits[this.allocationRow + this.pageIndex * 10]) - this.editedRowValue));
                            this.editedRowValue = digitsToShort(this.troopDigits[this.allocationRow + this.pageIndex * 10]);
                            break;
                        }
                        // Recruit limit: the city may not pass 31000 troops, and each soldier
                        // costs 1/5 gold. In mode 1 the limit is the population. In every other
                        // mode it is half the population, so the last two branches act the same.
                        if (this.confirming || this.game.troops[this.game.activeCity] >= 31000) break;
                        incrementDigit(this.digits, this.digitIndex);
                        int n = 31000 - this.game.troops[this.game.activeCity];
                        if (n > this.game.cityGold[this.game.activeCity] * 5) {
                            n = this.game.cityGold[this.game.activeCity] * 5;
                        }
                        if (this.game.recruitMode == 1) {
                            if (n > this.game.cityPopulation[this.game.activeCity]) {
                                n = this.game.cityPopulation[this.game.activeCity];
                            }
                        } else if (this.game.recruitMode == 2) {
                            // n << 1 is 2n. Comparing 2n with the population is the same as
                            // comparing n with half of it, without the rounding of a division.
                            if (n << 1 > this.game.cityPopulation[this.game.activeCity]) {
                                n = this.game.cityPopulation[this.game.activeCity] / 2;
                            }
                        } else if (n << 1 > this.game.cityPopulation[this.game.activeCity]) {
                            n = this.game.cityPopulation[this.game.activeCity] / 2;
                        }
                        if (!this.digitsExceed(n, this.digits)) break;
                        BattleCanvas.decrementDigit(this.digits, this.digitIndex);
                        break;
                    }
                    case BattleThread.KEY_DOWN: {
                        if (this.distributingTroops && !this.confirming) {
                            short newSpare;
                            int limit;
                            if (this.navigatingRows) {
                                // Gives the highest row on this page for officer navigation. It
                                // uses the same page rule as the list screen, with generalCounts
                                // standing in for listCount.
                                if (this.pageCount == 1) {
                                    limit = this.game.generalCounts[this.game.activeCity];
                                } else if (this.pageIndex < this.pageCount - 1) {
                                    limit = 9;
                                } else {
                                    limit = this.game.generalCounts[this.game.activeCity] % 10;
                                }
                                if (this.allocationRow < limit) {
                                    this.allocationRow = (byte)(this.allocationRow + 1);
                                    break;
                                }
                                return;
                            }
                            BattleCanvas.decrementDigit(this.troopDigits[this.allocationRow + this.pageIndex * 10], this.digitIndex);
                            // Lowering a cell returns troops to the pool. The change is undone if
                            // the pool would pass 31000 or drop below 0, or if the cell would read
                            // above 3000, which can happen when a digit wraps below zero.
                            if (!((newSpare = (short)(this.reserveTroops - digitsToShort(this.troopDigits[this.allocationRow + this.pageIndex * 10]) + this.editedRowValue)) > 31000 || digitsToShort(this.troopDigits[this.allocationRow + this.pageIndex * 10]) > 3000 || newSpare < 0)) {
                                this.reserveTroops = newSpare;
                                this.editedRowValue = digitsToShort(this.troopDigits[this.allocationRow + this.pageIndex * 10]);
                                break;
                            }
                            incrementDigit(this.troopDigits[this.allocationRow + this.pageIndex * 10], this.digitIndex);
                            break;
                        }
                        if (this.confirming || this.game.troops[this.game.activeCity] >= 31000) break;
                        BattleCanvas.decrementDigit(this.digits, this.digitIndex);
                        int n = 31000 - this.game.troops[this.game.activeCity];
                        if (n > this.game.cityGold[this.game.activeCity] * 5) {
                            n = this.game.cityGold[this.game.activeCity] * 5;
                        }
                        if (this.game.recruitMode == 1) {
                            if (n > this.game.cityPopulation[this.game.activeCity]) {
                                n = this.game.cityPopulation[this.game.activeCity];
                            }
                        } else if (this.game.recruitMode == 2) {
                            if (n << 1 > this.game.cityPopulation[this.game.activeCity]) {
                                n = this.game.cityPopulation[this.game.activeCity] / 2;
                            }
                        } else if (n << 1 > this.game.cityPopulation[this.game.activeCity]) {
                            n = this.game.cityPopulation[this.game.activeCity] / 2;
                        }
                        if (!this.digitsExceed(n, this.digits)) break;
                        incrementDigit(this.digits, this.digitIndex);
                    }
                }
                return;
            }
            case 9: {
                // While the "all zero" warning is showing, any key dismisses it and sends the
                // cursor back to the first row.
                if (this.zeroAmountWarningShown && this.keyAction > 0) {
                    this.zeroAmountWarningShown = false;
                    this.confirming = false;
                    this.menuIndex = 0;
                    return;
                }
                switch (this.keyAction) {
                    case BattleThread.KEY_LEFT: {
                        // In this screen left raises digitIndex and right lowers it, as
                        // higherDigitPlace and lowerDigitPlace do. This suits digit index 0 being the
                        // ones place, shown on the right.
                        if (!this.confirming && this.digitIndex < 3) {
                            this.digitIndex = (byte)(this.digitIndex + 1);
                        }
                        if (!this.confirming) break;
                        this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                        break;
                    }
                    case BattleThread.KEY_RIGHT: {
                        if (!this.confirming && this.digitIndex > 0) {
                            this.digitIndex = (byte)(this.digitIndex - 1);
                        }
                        if (!this.confirming) break;
                        this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                        break;
                    }
                    case BattleThread.KEY_UP: {
                        // Row 3 is the confirm row. Moving up from it leaves confirmation.
                        if (this.menuIndex == 3) {
                            this.confirming = false;
                        }
                        if (this.cursorVisible || this.confirming) {
                            if (!this.cursorVisible) break;
                            incrementDigit(this.digits, this.digitIndex);
                            // A digit change that makes the value exceed amountLimits[menuIndex] is
                            // reversed, so each row stays within its own limit.
                            if (!this.digitsExceed(this.amountLimits[this.menuIndex], this.digits)) break;
                            BattleCanvas.decrementDigit(this.digits, this.digitIndex);
                            break;
                        }
                        if (this.menuIndex > 0) {
                            this.menuIndex = (byte)(this.menuIndex - 1);
                        }
                        // Moving between rows reloads digits from the row's stored value. Edits
                        // not saved with fire are thrown away.
                        this.digits = shortToDigits(this.transferAmounts[this.menuIndex]);
                        break;
                    }
                    case BattleThread.KEY_DOWN: {
                        if (this.cursorVisible || this.confirming) {
                            if (!this.cursorVisible) break;
                            BattleCanvas.decrementDigit(this.digits, this.digitIndex);
                            if (!this.digitsExceed(this.amountLimits[this.menuIndex], this.digits)) break;
                            incrementDigit(this.digits, this.digitIndex);
                            break;
                        }
                        if (this.menuIndex < 3) {
                            this.menuIndex = (byte)(this.menuIndex + 1);
                        }
                        if (this.menuIndex == 3) {
                            this.confirming = true;
                            break;
                        }
                        this.digits = shortToDigits(this.transferAmounts[this.menuIndex]);
                        break;
                    }
                    case BattleThread.KEY_FIRE: {
                        boolean allZero;
                        if (!this.confirming) {
                            // Fire saves the edited digits into transferAmounts on leaving edit mode,
                            // and loads them on entering it.
                            if (this.cursorVisible) {
                                this.transferAmounts[this.menuIndex] = digitsToShort(this.digits);
                            } else {
                                this.digits = shortToDigits(this.transferAmounts[this.menuIndex]);
                            }
                            this.cursorVisible = !this.cursorVisible;
                            break;
                        }
                        if (this.confirmChoice == 0) {
                            allZero = true;
                            // Only the first three entries are checked. If all are 0 (or
                            // negative), the amounts are not submitted; the warning flag is set
                            // instead.
                            for (int i = 0; i < 3; ++i) {
                                if (this.transferAmounts[i] <= 0) continue;
                                allZero = false;
                                break;
                            }
                            if (!allZero) {
                                this.game.finishAmounts(0, this.transferAmounts);
                                break;
                            }
                            this.zeroAmountWarningShown = true;
                            break;
                        }
                        this.game.finishAmounts(1, this.transferAmounts);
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
                if (!this.zeroAmountWarningShown) {
                    switch (this.keyAction) {
                        case BattleThread.KEY_FIRE: {
                            // Row 0 is the typed gold amount. Fire toggles digit editing on it and
                            // updates rewardGold each time. Row 1 stands for a fixed offer of 200.
                            if (this.menuIndex == 0) {
                                this.cursorVisible = !this.cursorVisible;
                                this.digitIndex = 0;
                                this.rewardGold = digitsToShort(this.digits);
                                this.logDebug(new StringBuffer().append("gold:").append(this.rewardGold).toString());
                            }
                            if (this.confirming) {
                                if (this.zeroAmountWarningShown) {
                                    this.zeroAmountWarningShown = false;
                                    this.confirming = false;
                                    return;
                                }
                                if (this.confirmChoice == 0) {
                                    if (this.menuIndex == 0) {
                                        // A zero amount is refused by raising the warning flag
                                        // rather than submitting.
                                        if (this.rewardGold == 0) {
                                            this.zeroAmountWarningShown = true;
                                            return;
                                        }
                                        this.zeroAmountWarningShown = false;
                                        this.game.finishGold(this.rewardGold, 0);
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
                        case BattleThread.KEY_BACK: {
                            this.game.finishGold((short) 0, 1);
                            return;
                        }
                        case BattleThread.KEY_LEFT: {
                            if (this.cursorVisible) {
                                this.digitIndex = higherDigitPlace(this.digitIndex);
                                return;
                            }
                            if (!this.confirming) {
                                this.menuIndex = 0;
                                return;
                            }
                            if (this.confirming) {
                                this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                                return;
                            }
                            return;
                        }
                        case BattleThread.KEY_RIGHT: {
                            if (this.cursorVisible) {
                                this.digitIndex = lowerDigitPlace(this.digitIndex);
                                return;
                            }
                            if (!this.confirming) {
                                // Row 1 can only be reached when the city has stored goods.
                                // Choosing it clears the typed amount.
                                if (this.game.storedGoods[this.game.activeCity] > 0) {
                                    this.menuIndex = 1;
                                    this.rewardGold = 0;
                                    this.digits = shortToDigits(this.rewardGold);
                                }
                                return;
                            }
                            if (this.confirming) {
                                this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                                return;
                            }
                            return;
                        }
                        case BattleThread.KEY_UP: {
                            if (this.cursorVisible) {
                                incrementDigit(this.digits, this.digitIndex);
                                // The typed gold is capped at the city's gold, and never above
                                // 100.
                                int n = this.game.cityGold[this.game.activeCity];
                                if (n > 100) {
                                    n = 100;
                                }
                                if (this.digitsExceed(n, this.digits)) {
                                    BattleCanvas.decrementDigit(this.digits, this.digitIndex);
                                }
                                return;
                            }
                            this.confirming = false;
                            return;
                        }
                        case BattleThread.KEY_DOWN: {
                            if (this.cursorVisible) {
                                BattleCanvas.decrementDigit(this.digits, this.digitIndex);
                                int n = this.game.cityGold[this.game.activeCity];
                                if (n > 100) {
                                    n = 100;
                                }
                                if (this.digitsExceed(n, this.digits)) {
                                    incrementDigit(this.digits, this.digitIndex);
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
                this.zeroAmountWarningShown = false;
                this.confirming = false;
                this.cursorVisible = true;
                return;
            }
            case 13: {
                switch (this.keyAction) {
                    case BattleThread.KEY_FIRE: {
                        this.game.finishConfirm(this.confirmChoice);
                        return;
                    }
                    case BattleThread.KEY_BACK: {
                        this.game.finishConfirm(1);
                        return;
                    }
                    case BattleThread.KEY_LEFT: 
                    case BattleThread.KEY_RIGHT: {
                        this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                        return;
                    }
                }
                return;
            }
            case 14: {
                switch (this.keyAction) {
                    case BattleThread.KEY_FIRE: {
                        // Fire while confirming with "no" (confirmChoice not 0) submits with result 1.
                        // With "yes" it drops out of this block and submits both values with
                        // result 0 at the end of the case.
                        if (this.confirming) {
                            if (this.confirmChoice != 0) {
                                this.game.finishPair(this.expeditionGold, this.expeditionFood, 1);
                                return;
                            }
                        } else {
                            // The inner test is always true in this branch, because confirming is
                            // false here. The code after that return cannot be reached.
                            if (!this.confirming) {
                                if (this.cursorVisible) {
                                    if (this.menuIndex == 0) {
                                        this.expeditionGold = digitsToShort(this.digits);
                                    } else {
                                        this.expeditionFood = digitsToShort(this.digits);
                                    }
                                } else {
                                    if (this.menuIndex == 0) {
                                        this.digits = shortToDigits(this.expeditionGold);
                                    } else {
                                        this.digits = shortToDigits(this.expeditionFood);
                                    }
                                    this.digitIndex = 0;
                                }
                                this.cursorVisible = !this.cursorVisible;
                                return;
                            }
                            if (!this.confirming) return;
                            this.confirming = false;
                            if (this.confirmChoice == 0) {
                                if (this.menuIndex == 0) {
                                    this.expeditionGold = digitsToShort(this.digits);
                                } else {
                                    this.expeditionFood = digitsToShort(this.digits);
                                }
                                this.game.finishPair(this.expeditionGold, this.expeditionFood, 0);
                                return;
                            }
                        }
                        this.game.finishPair(this.expeditionGold, this.expeditionFood, 0);
                        return;
                    }
                    case BattleThread.KEY_UP: {
                        if (this.cursorVisible) {
                            incrementDigit(this.digits, this.digitIndex);
                            // Each of the two values is capped by amountLimits of its row, 0 or 1.
                            if (this.digitsExceed(this.amountLimits[this.menuIndex], this.digits)) {
                                BattleCanvas.decrementDigit(this.digits, this.digitIndex);
                            }
                            return;
                        }
                        if (!this.confirming) {
                            this.menuIndex = 0;
                            return;
                        }
                        if (this.confirming) {
                            this.confirming = false;
                            this.confirmChoice = 0;
                            return;
                        }
                        return;
                    }
                    case BattleThread.KEY_DOWN: {
                        if (this.cursorVisible) {
                            BattleCanvas.decrementDigit(this.digits, this.digitIndex);
                            if (this.digitsExceed(this.amountLimits[this.menuIndex], this.digits)) {
                                incrementDigit(this.digits, this.digitIndex);
                            }
                            return;
                        }
                        if (!this.confirming) {
                            this.confirming = true;
                            return;
                        }
                        return;
                    }
                    case BattleThread.KEY_LEFT: {
                        if (this.cursorVisible) {
                            this.digitIndex = higherDigitPlace(this.digitIndex);
                            return;
                        }
                        // Left and right pick the row only when no confirm or close prompt is
                        // open. Otherwise they toggle the yes/no answer.
                        if (!this.confirming && !this.emptyCityNoticeShown) {
                            this.menuIndex = 0;
                            return;
                        }
                        this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                        return;
                    }
                    case BattleThread.KEY_RIGHT: {
                        if (this.cursorVisible) {
                            this.digitIndex = lowerDigitPlace(this.digitIndex);
                            return;
                        }
                        if (!this.confirming && !this.emptyCityNoticeShown) {
                            this.menuIndex = 1;
                            return;
                        }
                        this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                        return;
                    }
                }
                return;
            }
            case 15: {
                switch (this.keyAction) {
                    case BattleThread.KEY_FIRE: {
                        if (this.confirming) {
                            // candidates maps a list position to an officer. The portrait goes
                            // through rulerGenerals and then avatarIds.
                            this.game.chooseCandidate(this.game.candidates[this.menuIndex], this.confirmChoice);
                            return;
                        }
                        this.confirming = true;
                        return;
                    }
                    case BattleThread.KEY_BACK: {
                        this.game.chooseCandidate(this.game.candidates[this.menuIndex], 1);
                        return;
                    }
                    case BattleThread.KEY_UP: {
                        if (this.confirming || this.menuIndex <= 0) return;
                        // The previous portrait is released before the next one loads.
                        this.images[0] = null;
                        this.menuIndex = (byte)(this.menuIndex - 1);
                        this.images[0] = this.loadAvatar(this.game.avatarIds[this.game.rulerGenerals[this.game.candidates[this.menuIndex]]]);
                        return;
                    }
                    case BattleThread.KEY_DOWN: {
                        // The cursor stays within 0..listedGeneralCount-1.
                        if (this.confirming || this.menuIndex >= this.game.candidateTotal - 1) return;
                        this.images[0] = null;
                        this.menuIndex = (byte)(this.menuIndex + 1);
                        this.images[0] = this.loadAvatar(this.game.avatarIds[this.game.rulerGenerals[this.game.candidates[this.menuIndex]]]);
                        return;
                    }
                    case BattleThread.KEY_LEFT: 
                    case BattleThread.KEY_RIGHT: {
                        if (!this.confirming) return;
                        this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                        return;
                    }
                }
                return;
            }
            case 16: {
                this.handleTradeKey();
                return;
            }
            case 17: {
                switch (this.keyAction) {
                    case BattleThread.KEY_FIRE: {
                        if (!this.confirming) {
                            this.confirming = true;
                            return;
                        }
                        if (this.confirmChoice == 0) {
                            this.buySelectedWeapon();
                            return;
                        }
                        // When inVillage is set, cancelling sets game.replyCode to 2 directly instead of
                        // calling handleChoice.
                        if (this.inVillage) {
                            this.game.replyCode = 2;
                            return;
                        }
                        this.game.handleChoice(1);
                        return;
                    }
                    case BattleThread.KEY_BACK: {
                        if (this.inVillage) {
                            this.game.replyCode = 2;
                            return;
                        }
                        this.game.handleChoice(1);
                        return;
                    }
                    case BattleThread.KEY_LEFT: {
                        // shopCategory picks one of 4 columns, 0..3. Changing column sends the row back
                        // to 0, and rows are also limited to 0..3.
                        if (!this.confirming && this.shopCategory > 0) {
                            this.shopCategory = (byte)(this.shopCategory - 1);
                            this.menuIndex = 0;
                            return;
                        }
                        if (!this.confirming) return;
                        this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                        return;
                    }
                    case BattleThread.KEY_RIGHT: {
                        if (!this.confirming && this.shopCategory < 3) {
                            this.shopCategory = (byte)(this.shopCategory + 1);
                            this.menuIndex = 0;
                            return;
                        }
                        if (!this.confirming) return;
                        this.confirmChoice = (byte)(this.confirmChoice ^ 1);
                        return;
                    }
                    case BattleThread.KEY_UP: {
                        if (this.confirming || this.menuIndex <= 0) return;
                        this.menuIndex = (byte)(this.menuIndex - 1);
                        return;
                    }
                    case BattleThread.KEY_DOWN: {
                        if (this.confirming || this.menuIndex >= 3) return;
                        this.menuIndex = (byte)(this.menuIndex + 1);
                        return;
                    }
                }
                return;
            }
            case 18: {
                this.handleRecordKey();
                return;
            }
            case 23: {
                // Once all lines have been shown, or a target is pending, the next key restarts
                // the game. Execution then still goes on to the line check below.
                if (this.finished || this.realmUnified) {
                    this.finished = false;
                    this.game.replyCode = 1;
                    this.midlet.restartGame();
                }
                // Shows ending lines 0..6, one per key press, then marks the sequence finished.
                if (this.endingLineIndex < 7) {
                    this.line = this.game.getEndingLine(this.endingLineIndex);
                    this.message = this.line;
                    this.endingLineIndex = (byte)(this.endingLineIndex + 1);
                    return;
                }
                this.finished = true;
                return;
            }
            case 24: {
                this.handleSettingsKey();
                break;
            }
        }
    }

    // Moves the cursor on the options screen and applies the chosen settings on confirm.
    private void handleSettingsKey()
    {
        // Key codes here are bit values: 1 up, 2 down, 4 left, 8 right, 16 confirm, 32 back.
        switch(keyAction)
        {

        default:
            break;

        case BattleThread.KEY_DOWN:
            if(settingsRow < 2)
                settingsRow++;
            break;

        case BattleThread.KEY_RIGHT:
            if(confirming)
            {
                confirmChoice = 1;
                break;
            }
            // The value is raised first and then clamped to the row's ceiling. For example, row 0
            // at 1 becomes 2 and is clamped back to 1.
            settingsValues[settingsRow]++;
            if(settingsRow < 2 && settingsValues[settingsRow] > 1)
                settingsValues[settingsRow] = 1;
            if(settingsRow == 2 && settingsValues[settingsRow] > 4)
                settingsValues[settingsRow] = 4;
            break;

        case BattleThread.KEY_UP:
            if(settingsRow > 0)
                settingsRow--;
            break;

        case BattleThread.KEY_LEFT:
            if(confirming)
            {
                confirmChoice = 0;
                break;
            }
            // The value is lowered, then clamped at 0 so it never goes negative.
            settingsValues[settingsRow]--;
            if(settingsValues[settingsRow] < 0)
                settingsValues[settingsRow] = 0;
            break;

        case BattleThread.KEY_BACK:
            switchScreen((byte)6);
            break;

        // Confirm takes two presses. The first press only opens the prompt; the second applies the
        // settings when confirmChoice is 0, and leaves the screen either way.
        case BattleThread.KEY_FIRE:
            if(confirming)
            {
                if(confirmChoice == 0)
                {
                    // Row 2 is the volume level.
                    musicVolume = settingsValues[2];
                    // A row 0 value of 0 means music is enabled.
                    if(settingsValues[0] == 0)
                        musicEnabled = true;
                    else
                        musicEnabled = false;
                    if(musicEnabled)
                    {
                        // If musicId is 0, no track is playing, so playback is started instead of
                        // only changing the volume.
                        if(musicId == 0)
                            playMusic(1);
                        else
                            setVolume(musicVolume);
                    } else
                    if(musicId > 0)
                    {
                        // The volume is stored before the music is stopped, so the chosen level is
                        // kept even while music is off.
                        setVolume(musicVolume);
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
    public final void handleDuelKey()
    {
        if(messagePending)
        {
            messagePending = false;
            return;
        }
        if(specialMessageIndex >= 0)
        {
            specialMessageIndex = -1;
            game.replyCode = 1;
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
            case BattleThread.KEY_LEFT:
                // duelCommandIndex stays within 0..5.
                if(duelCommandIndex > 0)
                    duelCommandIndex--;
                return;

            case BattleThread.KEY_RIGHT:
                if(duelCommandIndex < 5)
                    duelCommandIndex++;
                return;

            case BattleThread.KEY_FIRE:
                // Option 5 is refused when the attacker's loyalties entry is 100. It is also
                // refused when the circular distance to the current city's base position is 25 or
                // less.
                if(duelCommandIndex == 5 && game.loyalties[ownGeneralId] == 100)
                {
                    popupMessage = GameStrings.rulerCannotSurrenderMessage;
                    messagePending = true;
                    return;
                }
                if(duelCommandIndex == 5)
                {
                    if(BattleThread.circularDistance(game.affinities[ownGeneralId], game.affinities[game.rulerGenerals[game.activeRuler]]) <= 25)
                    {
                        popupMessage = GameStrings.tooCloseMessage;
                        messagePending = true;
                        return;
                    }
                }
                // The first time option 3 is confirmed, it plays animation 2 and sets
                // persuasionShown. A second confirm of option 3 then falls through and ends input.
                if(!persuasionShown && awaitingInput && duelCommandIndex == 3)
                {
                    battleAnim = 2;
                    persuasionShown = true;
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

    // Buys the selected item; items 15, 23, 21, 22 and 30 also require a matching general or enough might.
    private void buySelectedWeapon()
    {
        // Every branch reports its result the same way. Success gives game.replyCode 1 or handleChoice(0).
        // Not enough money gives replyCode 3 or handleChoice(2). Failing the requirement gives replyCode 4
        // or handleChoice(3). inVillage chooses whether replyCode is set directly or handleChoice is
        // called.
        byte itemId;
        if((itemId = getShopItem(shopCategory, menuIndex)) == 15)
        {
            // The might check reads the ownGeneralId slot, while the general check reads the
            // game.actingGeneral slot.
            if(game.avatarIds[game.actingGeneral] == 5 || game.might[ownGeneralId] >= 95)
            {
                if(payAndEquip(itemId))
                {
                    // The stock flag is set to 1 only for these restricted items, and only after a
                    // successful purchase.
                    if(inVillage)
                        game.villageShopTypes[game.villageCity] = 1;
                    else
                        game.cityShopTypes[game.activeCity] = 1;
                    if(inVillage)
                        game.replyCode = 1;
                    else
                        game.handleChoice(0);
                } else
                if(inVillage)
                    game.replyCode = 3;
                else
                    game.handleChoice(2);
            } else
            if(inVillage)
                game.replyCode = 4;
            else
                game.handleChoice(3);
            return;
        }
        if(itemId == 23)
        {
            if(game.avatarIds[game.actingGeneral] == 6 || game.might[ownGeneralId] >= 95)
            {
                if(payAndEquip(itemId))
                {
                    if(inVillage)
                        game.villageShopTypes[game.villageCity] = 1;
                    else
                        game.cityShopTypes[game.activeCity] = 1;
                    if(inVillage)
                        game.replyCode = 1;
                    else
                        game.handleChoice(0);
                } else
                if(inVillage)
                    game.replyCode = 3;
                else
                    game.handleChoice(2);
            } else
            if(inVillage)
                game.replyCode = 4;
            else
                game.handleChoice(3);
            return;
        }
        if(itemId == 21)
        {
            if(game.avatarIds[game.actingGeneral] == 26 || game.might[ownGeneralId] >= 95)
            {
                if(payAndEquip(itemId))
                {
                    if(inVillage)
                        game.villageShopTypes[game.villageCity] = 1;
                    else
                        game.cityShopTypes[game.activeCity] = 1;
                    if(inVillage)
                        game.replyCode = 1;
                    else
                        game.handleChoice(0);
                } else
                if(inVillage)
                    game.replyCode = 3;
                else
                    game.handleChoice(2);
            } else
            if(inVillage)
                game.replyCode = 4;
            else
                game.handleChoice(3);
            return;
        }
        if(itemId == 22)
        {
            // Item 22 has no general requirement; it needs might of at least 90.
            if(game.might[ownGeneralId] >= 90)
            {
                if(payAndEquip(itemId))
                {
                    if(inVillage)
                        game.villageShopTypes[game.villageCity] = 1;
                    else
                        game.cityShopTypes[game.activeCity] = 1;
                    if(inVillage)
                        game.replyCode = 1;
                    else
                        game.handleChoice(0);
                    return;
                }
                if(inVillage)
                    game.replyCode = 3;
                else
                    game.handleChoice(2);
                return;
            }
            if(inVillage)
                game.replyCode = 4;
            else
                game.handleChoice(3);
            return;
        }
        if(itemId == 30)
        {
            // Item 30 is allowed only when the avatarIds entry is exactly 161, and might cannot
            // stand in for it.
            if(game.avatarIds[ownGeneralId] == 161)
            {
                if(payAndEquip(itemId))
                {
                    if(inVillage)
                        game.villageShopTypes[game.villageCity] = 1;
                    else
                        game.cityShopTypes[game.activeCity] = 1;
                    if(inVillage)
                        game.replyCode = 1;
                    else
                        game.handleChoice(0);
                    return;
                }
                if(inVillage)
                    game.replyCode = 3;
                else
                    game.handleChoice(2);
                return;
            }
            if(inVillage)
                game.replyCode = 4;
            else
                game.handleChoice(3);
            return;
        }
        // Items with no requirement skip the check and leave the stock flags unchanged.
        if(payAndEquip(itemId))
        {
            if(inVillage)
                game.replyCode = 1;
            else
                game.handleChoice(0);
        } else
        if(inVillage)
            game.replyCode = 3;
        else
            game.handleChoice(2);
    }

    // Pays the item's price and equips it; returns false when there is not enough money.
    private boolean payAndEquip(byte itemId)
    {
        // The price is looked up from itemPrices using the item id.
        short price = game.itemPrices[itemId];
        if(inVillage)
        {
            // The balance is checked before subtracting, so it never goes below zero. For example,
            // a balance of 100 and a price of 30 leaves 70, while a price of 120 returns false
            // with nothing changed.
            if(game.ownGold < price)
                return false;
            game.ownGold -= price;
            // If shopCategory is 3, the item goes into armorIds; any other action writes weaponIds.
            if(shopCategory == 3)
                game.armorIds[ownGeneralId] = itemId;
            else
                game.weaponIds[ownGeneralId] = itemId;
        } else
        {
            if(game.cityGold[game.activeCity] < price)
                return false;
            game.cityGold[game.activeCity] -= price;
            if(shopCategory == 3)
                game.armorIds[game.actingGeneral] = itemId;
            else
                game.weaponIds[game.actingGeneral] = itemId;
        }
        return true;
    }

    /**
     * Up and down (2, 8) move orderRow within 0..3. Left and right (4, 6) change that row's
     * value. The upper bound is j - 1: row 0 allows 0..4 and the other rows allow 0..3.
     */
    private void editFieldOrders(int key)
    {
        int orderCount;
        if(game.orderRow == 0)
            orderCount = 5;
        else
            orderCount = 4;
        switch(key)
        {
        case 2:
            if(game.orderRow > 0)
                game.orderRow--;
            break;

        case 8:
            if(game.orderRow < 3)
                game.orderRow++;
            break;

        case 4:
            if(game.groupOrders[game.orderRow] > 0)
                game.groupOrders[game.orderRow]--;
            break;

        case 6:
            if(game.groupOrders[game.orderRow] < orderCount - 1)
                game.groupOrders[game.orderRow]++;
            break;

        default:
            break;
        }
    }

    /**
     * formationIndex stays within 0..3.
     */
    private void moveFormationCursor(int key)
    {
        switch(key)
        {
        case 4:
            if(formationIndex > 0)
                formationIndex--;
            break;

        case 6:
            if(formationIndex < 3)
                formationIndex++;
            break;

        default:
            break;
        }
    }

    /**
     * While a message is open, a key press only dismisses it. If battleOver is set, dismissing it sets
     * game.replyCode to 2 instead of restoring the menu state.
     */
    final void handleFieldKey()
    {
        if(messagePending)
        {
            messagePending = false;
            if(battleOver)
            {
                battleOver = false;
                game.replyCode = 2;
                return;
            }
            game.fieldView = 1;
            if(duelPending)
            {
                duelPending = false;
                game.duelRequested = true;
            }
            game.groupOrders[0] = 1;
            return;
        }
        // While ownChargeActive is set, all key input is ignored.
        if(ownChargeActive)
            return;
        switch(keyAction)
        {
        case BattleThread.KEY_UP:
            // Up and down both flip simulateSelected, so either key toggles it.
            if(fieldBattleStage == 1 && modeChoiceShown)
            {
                if(simulateSelected)
                    simulateSelected = false;
                else
                    simulateSelected = true;
            } else
            if(fieldBattleStage == 2 && !planListOpen)
                editFieldOrders(2);
            break;

        case BattleThread.KEY_DOWN:
            if(fieldBattleStage == 1 && modeChoiceShown)
            {
                if(simulateSelected)
                    simulateSelected = false;
                else
                    simulateSelected = true;
            } else
            if(fieldBattleStage == 2 && !planListOpen)
                editFieldOrders(8);
            break;

        case BattleThread.KEY_BACK:
            if(game.fieldView == 2 && game.arrowCooldown == 0)
                game.fieldView = 1;
            if(planListOpen)
            {
                planListOpen = false;
                tacticIndex = 0;
            }
            break;

        case BattleThread.KEY_LEFT:
            if(fieldBattleStage == 1)
                moveFormationCursor(4);
            else
            if(game.fieldView == 1)
            {
                if(fieldScrollTiles > 0)
                    fieldScrollTiles--;
                break;
            } else
            if(planListOpen && tacticIndex > 0)
                tacticIndex--;
            else
            if(!planListOpen)
                editFieldOrders(4);
            break;

        case BattleThread.KEY_RIGHT:
            if(fieldBattleStage == 1)
                moveFormationCursor(6);
            else
            if(game.fieldView == 1)
            {
                if(fieldScrollTiles <= 0)
                    fieldScrollTiles++;
                break;
            } else
            if(planListOpen && tacticIndex < 5)
                tacticIndex++;
            else
            if(!tacticMenuOpen)
                editFieldOrders(6);
            break;

        case BattleThread.KEY_FIRE:
            // Confirming with the toggle on ends the turn. simulationRunning stays false only when simulationProgress is
            // exactly 100.
            if(fieldBattleStage == 1 && simulateSelected)
            {
                simulationStarted = true;
                if(simulationProgress == 100)
                    simulationRunning = false;
                else
                    simulationRunning = true;
                // The closing message is shown only when simulationRunning is false and simulationDone is set.
                // Dismissing it then sets game.replyCode to 2 through battleOver.
                if(!simulationRunning && simulationDone)
                {
                    messagePending = true;
                    battleOver = true;
                    popupMessage = "\u6a21\u62df\u7ed3\u675f";
                }
                break;
            }
            switch(fieldBattleStage)
            {
            case 1:
                // Moving from difficulty 1 to 2 drops the three images so their memory can be
                // reclaimed.
                fieldBattleStage++;
                panelImage = null;
                backgroundImage = null;
                titleImage = null;
                break;

            case 2:
                // A message is always shown after a strategy is picked. The cost check runs before
                // tryPlan, so an unaffordable strategy is never attempted.
                if(planListOpen)
                {
                    planListOpen = false;
                    messagePending = true;
                    if(game.planPoints < BattleThread.actionCost(tacticIndex))
                    {
                        popupMessage = "\u6218\u672f\u80fd\u529b\u4e0d\u591f";
                        break;
                    }
                    if(game.tryPlan(tacticIndex))
                    {
                        // The name shown is the first two characters of the strategy name.
                        popupMessage = (new StringBuffer("\u8ba1\u7b56[")).append(GameStrings.planNames[tacticIndex].substring(0, 2)).append("] \u65bd\u7528\u6210\u529f\uff01").toString();
                        if(tacticIndex == 1)
                        {
                            duelPending = true;
                            game.prepareDuel();
                        } else
                        if(tacticIndex == 5)
                        {
                            // Strategy 5 sets ownChargeActive, which blocks further key input. It also
                            // clears the result message, so that message is never shown, and
                            // resets the bonus menu to row 0 with value 0.
                            ownChargeActive = true;
                            game.inputLockTicks = 40;
                            messagePending = false;
                            game.orderRow = 0;
                            game.groupOrders[0] = 0;
                            game.fieldView = 1;
                        }
                    } else
                    {
                        popupMessage = (new StringBuffer("\u8ba1\u7b56[")).append(GameStrings.planNames[tacticIndex].substring(0, 2)).append("] \u65bd\u7528\u5931\u8d25\uff01").toString();
                    }
                } else
                if(game.fieldView == 1 && game.arrowCooldown == 0)
                    game.fieldView = 2;
                else
                if(game.groupOrders[0] == 4)
                {
                    // groupOrders[0] value 4 opens the strategy list. If a strategy is already in
                    // progress (game.ownPlan is not 0), it shows a message and resets the value to 0
                    // instead.
                    if(game.ownPlan != 0)
                    {
                        messagePending = true;
                        popupMessage = "\u8ba1\u7b56\u4f7f\u7528\u4e2d!";
                        game.groupOrders[0] = 0;
                    } else
                    {
                        planListOpen = true;
                        tacticIndex = 0;
                        game.orderRow = 0;
                    }
                } else
                {
                    game.fieldView = 1;
                    game.orderRow = 0;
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

    private String messageFor(int code)
    {
        // Codes not listed here return an empty string.
        String s = "";
        switch(code)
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
            // Code 8 also sets game.replyCode to 1 as a side effect of fetching its text.
            s = "\u5927\u738b\u6218\u4ea1!";
            game.replyCode = 1;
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

    /**
     * Handles one decoded key press. Pending message and back-to-menu flags are cleared first and
     * consume the key, so a dismissing press never also moves or confirms.
     */
    public final void handleWarKey() {
        if (messagePending) {
            messagePending = false;
            return;
        }
        if (tacticResultShown) {
            tacticResultShown = false;
            commandOpen = true;
            selectingUnit = false;
            return;
        }

        // A nonzero warDialogCode is closed by this key. Some cases return at once; the rest fall
        // through to the normal key handling below with the dialog cleared.
        switch (warDialogCode) {
        case 2: case 3:
            game.replyCode = 1;
            warDialogCode = 0;
            return;
        case 4:
            warDialogCode = 0;
            break;
        case 5: case 6: case 22:
            warDialogCode = 0;
            game.winWar();
            game.replyCode = 4;
            break;
        // These dialogs hand control to the revive/retreat flow: selection stops and acting stays
        // on so the next confirm reaches the retreat branch.
        case 7: case 9: case 20: case 21:
            warDialogCode = 0;
            selectingUnit = false;
            actionPending = true;
            if (game.startForcedRetreat()) {
                message = "撤退武将 " + game.generalNames[game.actingGeneral];
            }
            return;
        case 8:
            warDialogCode = 0;
            game.replyCode = 1;
            return;
        // States 10 to 14 ask BattleThread for state 1 and then share the plain close of 15 to 19.
        case 10: case 11: case 12: case 13: case 14:
            game.replyCode = 1;
            // falls through
        case 15: case 16: case 17: case 18: case 19:
            warDialogCode = 0;
            break;
        case 100:
            warDialogCode = 0;
            game.replyCode = 1;
            return;
        default:
            break;
        }

        // The scout hint is re-shown instead of acting on the key; only difficulty 0 or 1 lets
        // scouting proceed.
        if (unitInfoShown) {
            unitInfoShown = false;
            if (game.difficulty <= 1) {
                message = "请选择要侦察的武将";
                return;
            }
            message = "高级难度无法查看敌将情报";
            return;
        }

        switch (keyAction) {
        case BattleThread.KEY_UP:
            if (moveMode && cursorY > 0) {
                // A movedFlags value of 1 marks a unit that already finished its move this turn,
                // so arrow keys leave it in place.
                if (game.movedFlags[activeUnitIndex] != 1) {
                    // Only cellKind 0 can be entered; the step cost comes from moveCost and must
                    // fit in the remaining movePoints.
                    if (BattleThread.cellKind(game.grid[cursorY - 1][cursorX]) == 0) {
                        int cost = game.moveCost(game.grid[cursorY - 1][cursorX], ownGeneralId);
                        logDebug("aStep:" + cost + "-" + game.movePoints[activeUnitIndex]);
                        if (cost <= game.movePoints[activeUnitIndex]) {
                            // After deployment a step spends movePoints. During deployment it
                            // instead spends placementStepsLeft, which initCursor sets to 1, so a unit can
                            // shift only one tile from its start.
                            if (deploymentDone) {
                                game.movePoints[activeUnitIndex] -= cost;
                            } else {
                                if (placementStepsLeft <= 0) {
                                    return;
                                }
                                placementStepsLeft--;
                            }
                            // The cursor moves within the screen first; once it is at the top edge
                            // the camera scrolls instead. There is no guard here for mapCameraY going
                            // negative.
                            if (cursorViewY > 0) {
                                cursorViewY--;
                            } else {
                                mapCameraY--;
                            }
                            moved = true;
                            cursorY--;
                            game.unitYs[activeUnitIndex] = cursorY;
                        }
                    }
                    logDebug("curP:" + game.unitXs[activeUnitIndex] + "-" + game.unitYs[activeUnitIndex]);
                }
                break;
            }
            if (tacticMenuOpen) {
                changeTactic(2);
                break;
            }
            if (selectingUnit || scoutMode && !unitInfoShown || tacticMode && !tacticMenuOpen || attackMode) {
                moveCursor(2);
            }
            return;
        case BattleThread.KEY_DOWN:
            if (moveMode && cursorY < game.gridHeight - 1) {
                if (game.movedFlags[activeUnitIndex] != 1) {
                    int cost;
                    if (BattleThread.cellKind(game.grid[cursorY + 1][cursorX]) == 0
                            && (cost = game.moveCost(game.grid[cursorY + 1][cursorX], ownGeneralId)) <= game.movePoints[activeUnitIndex]) {
                        if (deploymentDone) {
                            game.movePoints[activeUnitIndex] -= cost;
                        } else {
                            if (placementStepsLeft <= 0) {
                                return;
                            }
                            placementStepsLeft--;
                        }
                        // The visible area is 19 rows: the cursor runs 0 to 18, then the camera
                        // scrolls until mapCameraY reaches gridHeight - 19. For a 30-row grid mapCameraY
                        // stops at 11.
                        if (cursorViewY < 18) {
                            cursorViewY++;
                        } else if (mapCameraY < game.gridHeight - 19) {
                            mapCameraY++;
                        }
                        cursorY++;
                        game.unitYs[activeUnitIndex] = cursorY;
                        moved = true;
                    }
                }
                break;
            }
            if (tacticMenuOpen) {
                changeTactic(8);
                break;
            }
            if (selectingUnit || scoutMode && !unitInfoShown || tacticMode && !tacticMenuOpen || attackMode) {
                moveCursor(8);
            }
            return;
        case BattleThread.KEY_LEFT:
            // While a village or heal prompt is open, left and right only pick the yes/no choice:
            // left sets 0 (yes), right sets 1 (no).
            if (!villagePromptOpen && !healPromptOpen) {
                if (moveMode && cursorX > 0) {
                    if (game.movedFlags[activeUnitIndex] != 1) {
                        int cost;
                        if (BattleThread.cellKind(game.grid[cursorY][cursorX - 1]) == 0
                                && (cost = game.moveCost(game.grid[cursorY][cursorX - 1], ownGeneralId)) <= game.movePoints[activeUnitIndex]) {
                            if (deploymentDone) {
                                game.movePoints[activeUnitIndex] -= cost;
                            } else {
                                if (placementStepsLeft <= 0) {
                                    return;
                                }
                                placementStepsLeft--;
                            }
                            if (cursorViewX > 0) {
                                cursorViewX--;
                            } else {
                                mapCameraX--;
                            }
                            cursorX--;
                            game.unitXs[activeUnitIndex] = cursorX;
                            moved = true;
                        }
                    }
                    break;
                }
                if (commandOpen) {
                    cycleCommand(4);
                    break;
                }
                if (selectingUnit || scoutMode && !unitInfoShown || tacticMode && !tacticMenuOpen || attackMode) {
                    moveCursor(4);
                    break;
                }
                if (tacticMenuOpen) {
                    changeTactic(4);
                    break;
                }
                if (retreatMenuOpen) {
                    changeCitySelection(4);
                }
                return;
            }
            dialogChoice = 0;
            break;
        case BattleThread.KEY_RIGHT:
            if (!villagePromptOpen && !healPromptOpen) {
                if (moveMode && cursorX < game.gridWidth - 1) {
                    if (game.movedFlags[activeUnitIndex] != 1) {
                        int cost;
                        if (BattleThread.cellKind(game.grid[cursorY][cursorX + 1]) == 0
                                && (cost = game.moveCost(game.grid[cursorY][cursorX + 1], ownGeneralId)) <= game.movePoints[activeUnitIndex]) {
                            if (deploymentDone) {
                                game.movePoints[activeUnitIndex] -= cost;
                            } else {
                                if (placementStepsLeft <= 0) {
                                    return;
                                }
                                placementStepsLeft--;
                            }
                            // The visible area is 15 columns: cursorX runs 0 to 14, then mapCameraX
                            // scrolls up to gridWidth - 15.
                            if (cursorViewX < 14) {
                                cursorViewX++;
                            } else if (mapCameraX < game.gridWidth - 15) {
                                mapCameraX++;
                            }
                            cursorX++;
                            game.unitXs[activeUnitIndex] = cursorX;
                            moved = true;
                        }
                    }
                    break;
                }
                if (commandOpen) {
                    cycleCommand(6);
                    break;
                }
                if (selectingUnit || scoutMode && !unitInfoShown || tacticMode && !tacticMenuOpen || attackMode) {
                    moveCursor(6);
                    break;
                }
                if (tacticMenuOpen) {
                    changeTactic(6);
                    break;
                }
                if (retreatMenuOpen) {
                    changeCitySelection(6);
                }
                return;
            }
            dialogChoice = 1;
            break;
        case BattleThread.KEY_FIRE:
            if (healPromptOpen) {
                if (dialogChoice == 0) {
                    // Healing costs 100 gold; the 100-gold check happens when the prompt is opened
                    // from the village branch below.
                    game.ownGold -= 100;
                    game.vitality[ownGeneralId] += game.rollHeal();
                    // The result is clamped to maxVitality, and a negative value, as from short
                    // overflow, is also reset to the maximum.
                    if (game.vitality[ownGeneralId] > game.maxVitality[ownGeneralId] || game.vitality[ownGeneralId] < 0) {
                        game.vitality[ownGeneralId] = game.maxVitality[ownGeneralId];
                    }
                    warDialogCode = 17;
                } else {
                    dialogChoice = 0;
                }
                selectingUnit = true;
                healPromptOpen = false;
                break;
            }
            if (villagePromptOpen) {
                if (dialogChoice == 0) {
                    // The low 4 bits of a grid cell hold the tile kind: 7 opens the healer, while
                    // 5 and 6 pass control to BattleThread states 5 and 6.
                    byte tile = (byte) (game.grid[cursorY][cursorX] & 0xf);
                    if (tile == 7) {
                        if (game.vitality[ownGeneralId] == game.maxVitality[ownGeneralId]) {
                            selectingUnit = true;
                            warDialogCode = 15;
                        } else if (game.ownGold < 100) {
                            selectingUnit = true;
                            warDialogCode = 16;
                        } else {
                            promptText = "是否对武将进行治疗?";
                            healPromptOpen = true;
                        }
                    } else if (tile == 5) {
                        game.replyCode = 5;
                    } else if (tile == 6) {
                        game.replyCode = 6;
                    }
                } else {
                    dialogChoice = 0;
                    selectingUnit = true;
                }
                villagePromptOpen = false;
                break;
            }
            if (selectingUnit) {
                selectUnitAtCursor();
                break;
            }
            if (commandOpen) {
                commandOpen = false;
                // Move is refused for units whose state is above 3; dialog 19 reports this and
                // returns to unit selection.
                if (commandBarIndex == 0 && game.unitStates[activeUnitIndex] > 3) {
                    warDialogCode = 19;
                    selectingUnit = true;
                    break;
                }
                runCommand(commandBarIndex);
                commandBarIndex = 0;
                actionPending = true;
                break;
            }
            if (actionPending) {
                // Ending a move writes the position back and sets bit 0x40 on the new cell,
                // restoring the occupancy mark that runCommand or initCursor cleared on the start
                // cell.
                if (moveMode) {
                    game.unitXs[activeUnitIndex] = cursorX;
                    game.unitYs[activeUnitIndex] = cursorY;
                    game.grid[cursorY][cursorX] |= 0x40;
                    actionPending = false;
                    moveMode = false;
                    moved = false;
                    if (deploymentDone) {
                        byte tile = (byte) (game.grid[cursorY][cursorX] & 0xf);
                        if (tile == 5 || tile == 6 || tile == 7) {
                            promptText = "是否进入村庄?";
                            villagePromptOpen = true;
                        } else {
                            selectingUnit = true;
                            message = "选择武将下命令";
                        }
                        // This inner check is always true here, since the block is entered only
                        // when deploymentDone holds.
                        if (deploymentDone) {
                            game.movedFlags[activeUnitIndex] = 1;
                        }
                        break;
                    }
                    // Deployment: place each unit in turn, then start giving orders
                    if (activeUnitIndex == game.unitCount - 1) {
                        deploymentDone = true;
                        activeUnitIndex = 0;
                        selectingUnit = true;
                        placementStepsLeft = 1;
                        game.replyCode = 1;
                        message = "选择武将下命令";
                        break;
                    }
                    // Deployment goes on to the next unit; clearing posInitialized makes
                    // initCursor load that unit's position.
                    actionPending = true;
                    moveMode = true;
                    activeUnitIndex++;
                    posInitialized = false;
                    initCursor();
                } else {
                    if (scoutMode) {
                        inspectGeneralAtCursor();
                        break;
                    }
                    if (attackMode) {
                        attackTarget();
                        break;
                    }
                    if (tacticMode) {
                        applyTactic();
                        break;
                    }
                    if (retreatMenuOpen) {
                        // The row after the last retreat target means target 0; other rows index
                        // game.candidates.
                        if (menuIndex == game.candidateTotal) {
                            game.retreatTo((byte) 0);
                        } else {
                            game.retreatTo(game.candidates[menuIndex]);
                        }
                        menuIndex = 0;
                        // If the retreat did not finish, control returns to unit selection;
                        // otherwise the retreating general is named in the message.
                        if (!forcedRetreatPending) {
                            actionPending = false;
                            promptText = "选择武将下命令";
                            selectingUnit = true;
                            break;
                        }
                        message = "撤退武将 " + game.generalNames[game.actingGeneral];
                    }
                }
            }
            return;
        case BattleThread.KEY_BACK:
            if (actionPending) {
                if (scoutMode) {
                    commandOpen = true;
                    selectingUnit = false;
                    scoutMode = false;
                    actionPending = false;
                    // Scout and tactic modes store screen-relative cursor coordinates in
                    // startX/startY, not map positions, so cancel restores both cursor and camera.
                    cursorViewX = startX;
                    cursorViewY = startY;
                    mapCameraX = savedCameraX;
                    mapCameraY = savedCameraY;
                    return;
                }
                if (moveMode) {
                    // During deployment cancel snaps the unit back to its start and gives back the
                    // single placement step, but stays in move mode.
                    if (!deploymentDone) {
                        game.unitXs[activeUnitIndex] = startX;
                        game.unitYs[activeUnitIndex] = startY;
                        placementStepsLeft = 1;
                        cursorX = startX;
                        cursorY = startY;
                        cursorViewX = (byte) (cursorX - mapCameraX);
                        cursorViewY = (byte) (cursorY - mapCameraY);
                        return;
                    }
                    // A unit that has moved is put back on its start tile with the movePoints
                    // saved at command time. In both cases 0x40 is set again on the start cell.
                    if (moved) {
                        moved = false;
                        cursorX = startX;
                        cursorY = startY;
                        game.movePoints[activeUnitIndex] = savedMovePoints;
                        game.unitXs[activeUnitIndex] = cursorX;
                        game.unitYs[activeUnitIndex] = cursorY;
                        cursorViewX = (byte) (cursorX - mapCameraX);
                        cursorViewY = (byte) (cursorY - mapCameraY);
                        actionPending = false;
                        moveMode = false;
                        commandOpen = true;
                        selectingUnit = false;
                        game.grid[startY][startX] |= 0x40;
                        return;
                    }
                    actionPending = false;
                    moveMode = false;
                    commandOpen = true;
                    selectingUnit = false;
                    game.grid[startY][startX] |= 0x40;
                    return;
                }
                if (tacticMode) {
                    tacticMenuOpen = false;
                    tacticIndex = 0;
                    commandOpen = true;
                    selectingUnit = false;
                    tacticMode = false;
                    actionPending = false;
                    mapCameraX = savedCameraX;
                    mapCameraY = savedCameraY;
                    cursorViewX = startX;
                    cursorViewY = startY;
                    return;
                }
                if (attackMode) {
                    attackMode = false;
                    commandOpen = true;
                    selectingUnit = false;
                    return;
                }
                // Retreat can only be cancelled before it finishes and outside the player's phase
                // (game.isPlayerPhase false).
                if (retreatMenuOpen && !forcedRetreatPending && !game.isPlayerPhase) {
                    retreatMenuOpen = false;
                    actionPending = false;
                    commandOpen = true;
                    selectingUnit = false;
                }
                return;
            }
            if (commandOpen) {
                commandBarIndex = 0;
                commandOpen = false;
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
        // cellKind 1 marks a cell with a unit. Every matching unit in state 0 or above 3 is
        // checked, so the last match in array order wins.
        if (BattleThread.cellKind(game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX]) == 1) {
            for (byte i = 0; i < game.unitCount; i++) {
                if (game.unitXs[i] == (byte) (cursorViewX + mapCameraX) && game.unitYs[i] == (byte) (cursorViewY + mapCameraY)
                        && (game.unitStates[i] == 0 || game.unitStates[i] > 3)) {
                    selectingUnit = false;
                    commandOpen = true;
                    ownGeneralId = game.unitGenerals[i];
                    cursorX = game.unitXs[i];
                    cursorY = game.unitYs[i];
                    activeUnitIndex = i;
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
                if (game.unitXs[i] != cursorViewX + mapCameraX || game.unitYs[i] != cursorViewY + mapCameraY
                        || game.unitStates[i] != 0) {
                    continue;
                }
                moveMode = true;
                ownGeneralId = game.unitGenerals[i];
                cursorX = (byte) (cursorViewX + mapCameraX);
                cursorY = (byte) (cursorViewY + mapCameraY);
                activeUnitIndex = i;
                startX = cursorX;
                startY = cursorY;
                savedMovePoints = game.movePoints[activeUnitIndex];
                game.grid[cursorY][cursorX] &= 0x3f;
                break;
            }
            // If no unit matched, activeUnitIndex keeps its earlier value, and the movedFlags test uses
            // that unit.
            if (game.movedFlags[activeUnitIndex] == 0) {
                moveMode = true;
                message = "武将移动";
                return;
            }
            message = "武将已经移动过了";
            return;
        case 1: // tactic
            tacticMode = true;
            tacticMenuOpen = true;
            startX = (byte) cursorViewX;
            startY = (byte) cursorViewY;
            savedCameraX = mapCameraX;
            savedCameraY = mapCameraY;
            tacticTotal = game.tacticCount(ownGeneralId);
            return;
        case 2: // attack
            // Bit 0x10 of neighborFlags reports an enemy next to the unit; without one the command
            // ends and selection resumes.
            if ((game.neighborFlags(cursorX, cursorY) & 0x10) == 16) {
                attackMode = true;
                message = "选择欲攻击敌将";
                return;
            }
            message = "邻近无敌将!";
            selectingUnit = true;
            actionPending = false;
            return;
        case 3: // scout
            scoutMode = true;
            startX = (byte) cursorViewX;
            startY = (byte) cursorViewY;
            savedCameraX = mapCameraX;
            savedCameraY = mapCameraY;
            if (game.difficulty <= 1) {
                message = "请选择要侦察的武将";
                return;
            }
            message = "高级难度无法查看敌将情报";
            return;
        case 4: // retreat
            game.retreatGeneral(ownGeneralId);
            // Dialog 18 set by retreatGeneral means the retreat did not start, so control returns
            // to selection.
            if (warDialogCode == 18) {
                retreatMenuOpen = false;
                actionPending = false;
                selectingUnit = true;
                return;
            }
            message = "撤退武将 " + game.generalNames[ownGeneralId];
            return;
        // Standing by ends our phase by moving BattleThread to state 1.
        case 5: // stand by
            selectingUnit = true;
            actionPending = false;
            message = "我军待机中...";
            game.replyCode = 1;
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
            ownGeneralId = game.unitGenerals[activeUnitIndex];
            cursorX = game.unitXs[activeUnitIndex];
            cursorY = game.unitYs[activeUnitIndex];
            startX = game.unitXs[activeUnitIndex];
            startY = game.unitYs[activeUnitIndex];
            // Cursor positions are map positions minus the camera offset; this assumes the unit is
            // inside the visible 15 by 19 window.
            cursorViewX = (byte) (cursorX - mapCameraX);
            cursorViewY = (byte) (cursorY - mapCameraY);
            actionPending = true;
            moveMode = true;
            game.grid[cursorY][cursorX] &= 0x3f;
            placementStepsLeft = 1;
            posInitialized = true;
        }
        message = "初始位置(敌:" + GameStrings.levelNames[game.enemyLevel]
                + GameStrings.styleNames[game.enemyStyle] + ")";
    }

  /**
   * Sets enemyGeneralId to the general under the cursor, loads his avatar into images[9] and sets
   * unitInfoShown. Cursor cells are relative to the camera, so grid rows add mapCameraY and columns add
   * mapCameraX. When nobody matches, no field is changed.
   */
  private void inspectGeneralAtCursor() {
    // At difficulty 0 or 1 both enemy and own generals can be inspected. Above that only own
    // generals can be.
    if (game.difficulty <= 1) {
      if (BattleThread.cellKind(game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX]) == 2) {
        // 敌方武将
        for (byte i = 0; i < game.enemyUnitCount; i++) {
          // Skips enemies whose enemyUnitStates is 1 to 3 and any enemy not on the cursor cell. The
          // same state filter is used in applyTactic, attackTarget and moveCursor.
          if ((game.enemyUnitStates[i] > 0 && game.enemyUnitStates[i] <= 3)
              || (game.enemyXs[i] != (byte) (cursorViewX + mapCameraX))
              || (game.enemyYs[i] != (byte) (cursorViewY + mapCameraY))) {
            continue;
          }
          enemyGeneralId = game.enemyGenerals[i];
          // images[9] is cleared before the load, so the old image can be reclaimed while the new
          // one is read.
          images[9] = null;
          images[9] = loadAvatar(enemyGeneralId);
          unitInfoShown = true;
          message = "\u6b66\u5c06\u4fe1\u606f";
          return;
        }

      } else if (BattleThread.cellKind(game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX]) == 1) {
        // 己方武将
        for (byte i = 0; i < game.unitCount; i++) {
          if ((game.unitXs[i] != (byte) (cursorViewX + mapCameraX))
              || (game.unitYs[i] != (byte) (cursorViewY + mapCameraY))) {
            continue;
          }
          enemyGeneralId = game.unitGenerals[i];
          images[9] = null;
          images[9] = loadAvatar(enemyGeneralId);
          unitInfoShown = true;
          message = "\u6b66\u5c06\u4fe1\u606f";
          return;
        }
      }

    } else if (BattleThread.cellKind(game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX]) == 1) {
      // 己方武将
      for (byte i = 0; i < game.unitCount; i++) {
        if ((game.unitXs[i] != (byte) (cursorViewX + mapCameraX))
            || (game.unitYs[i] != (byte) (cursorViewY + mapCameraY))) {
          continue;
        }
        // At higher difficulty, own generals with unitStates 1 to 3 are skipped too. The
        // lower-difficulty branch above does not check this.
        if (game.unitStates[i] != 0 && game.unitStates[i] <= 3) {
          continue;
        }
        enemyGeneralId = game.unitGenerals[i];
        images[9] = null;
        images[9] = loadAvatar(enemyGeneralId);
        unitInfoShown = true;
        message = "\u6b66\u5c06\u4fe1\u606f";
        return;
      }
    }
  }

  /**
   * Runs in two passes. While tacticMenuOpen is set, it checks mobility and stores the cursor and
   * camera position, then waits for the target cell. On the next call it carries out tactic
   * tacticIndex on that cell. Tactic 15 only acts on terrain, never on a general.
   */
  private void applyTactic() {
    if (tacticMenuOpen) {
      byte i = 0;
      // Fails when the cost is strictly greater than the remaining mobility, so a cost equal to
      // mobility is allowed.
      if ((i = game.actionCost(tacticIndex, game.unitGenerals[activeUnitIndex]))
          > game.movePoints[activeUnitIndex]) {
        message = "\u673a\u52a8\u529b\u4e0d\u8db3";
        tacticMenuOpen = false;
        tacticMode = false;
        tacticIndex = 0;
        actionPending = false;
        selectingUnit = true;
        return;
      }
      tacticMenuOpen = false;
      startX = (byte) cursorViewX;
      startY = (byte) cursorViewY;
      savedCameraX = mapCameraX;
      savedCameraY = mapCameraY;
      message = "\u9009\u62e9\u8ba1\u7b56\u5b9e\u65bd\u5730\u70b9";
      return;
    }
    if (tacticIndex != 15
        && BattleThread.cellKind(game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX]) == 2) {
      for (byte i = 0; i < game.enemyUnitCount; i++) {
        if (game.enemyUnitStates[i] > 0
            && game.enemyUnitStates[i] <= 3
            || game.enemyXs[i] != (byte) (cursorViewX + mapCameraX)
            || game.enemyYs[i] != (byte) (cursorViewY + mapCameraY)) {
          continue;
        }
        if (game.tacticReaches(game.unitGenerals[activeUnitIndex], activeUnitIndex, i, tacticIndex, true)) {
          tacticResultShown = true;
          images[9] = null;
          // The tactic's image is lib file tacticIndex + 33. For example, tactic 2 loads /lib35.jg.
          images[9] = loadLibImage(tacticIndex + 33);
          enemyGeneralId = game.enemyGenerals[i];
          byte tacticChance =
              game.tacticSuccessChance(
                  ownGeneralId,
                  enemyGeneralId,
                  tacticIndex);
          // nextRandom() % 100 is compared with the chance from tacticSuccessChance, so a chance of 40
          // succeeds about 40% of the time. If nextRandom can be negative, the remainder is
          // negative and also passes the check.
          if (game.nextRandom() % 100 < tacticChance) {
            int tacticAmount =
                game.applyTactic(
                    ownGeneralId,
                    enemyGeneralId,
                    tacticIndex,
                    i,
                    true);
            // Stage gain is a third of the amount and skill training is a hundredth. For example,
            // an amount of 250 gives 83 and 2.
            game.addExperience(ownGeneralId, tacticAmount / 3);
            game.growIntelligence(ownGeneralId, (byte) (tacticAmount / 100));
          } else {
            // When the tactic fails, a target with skill 6 may turn it back on the caster. That
            // roll uses keyAction % 100 rather than nextRandom.
            if (game.hasTacticSkill(enemyGeneralId, 6)
                && game.tacticReaches(enemyGeneralId, i, activeUnitIndex, tacticIndex, false)) {
              byte counterChance =
                  game.tacticSuccessChance(
                      enemyGeneralId,
                      ownGeneralId,
                      tacticIndex);
              if (keyAction % 100 < counterChance) {
                int tacticAmount =
                    game.applyTactic(
                        enemyGeneralId,
                        ownGeneralId,
                        tacticIndex,
                        activeUnitIndex,
                        false);
                game.growIntelligence(enemyGeneralId, (byte) (tacticAmount / 100));
                game.addExperience(enemyGeneralId, tacticAmount / 3);
              }
            }
            game.battleMessage = "\u8ba1\u7b56\u5b9e\u65bd\u5931\u8d25!";
          }
          // Mobility is spent whether the tactic succeeds or fails, but not when the cell rejects
          // the tactic.
          game.movePoints[activeUnitIndex] -= game.actionCost(tacticIndex, game.unitGenerals[activeUnitIndex]);
          tacticMode = false;
          actionPending = false;
          selectingUnit = true;
        } else {
          message = "\u6b64\u5730\u65e0\u6cd5\u4f7f\u7528\u8be5\u8ba1\u7b56";
          tacticMode = false;
          actionPending = false;
          selectingUnit = true;
          tacticIndex = 0;
        }
      }

    } else if (tacticIndex == 15
        && (game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX] == 5
            || game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX] >= 7
                && game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX] <= 12)) {
      if (game.powers[ownGeneralId] >= 100) {
        tacticResultShown = true;
        game.movePoints[activeUnitIndex] -= game.actionCost(tacticIndex, game.unitGenerals[activeUnitIndex]);
        images[9] = null;
        images[9] = loadLibImage(tacticIndex + 33);
        game.battleMessage = "\u5947\u95e8\u9041\u7532\u65bd\u5c55\u5b8c\u6bd5";
        tacticMode = false;
        tacticIndex = 0;
        actionPending = false;
        selectingUnit = true;

        game.powers[ownGeneralId] -= 100;
        game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX] |= 0x20;
      }
    }
  }

  private void attackTarget() {
    if (BattleThread.cellKind(game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX]) == 2) {
      // Allows only the four orthogonal neighbours of the unit.
      if (Math.abs(cursorX - mapCameraX - cursorViewX) + Math.abs(cursorY - mapCameraY - cursorViewY) == 1) {
        if (game.movePoints[activeUnitIndex] >= 2) {
          // 查找目标格上的敌将
          byte i = 0;
          for (i = 0; i < game.enemyUnitCount; i++) {
            if ((game.enemyUnitStates[i] <= 0 || game.enemyUnitStates[i] > 3)
                && (game.enemyXs[i] == (byte) (cursorViewX + mapCameraX))
                && (game.enemyYs[i] == (byte) (mapCameraY + cursorViewY))) {
              break;
            }
          }
          if (i >= game.enemyUnitCount) {
            attackMode = false;
            actionPending = false;
            selectingUnit = true;
            return;
          }
          enemyGeneralId = game.enemyGenerals[i];
          // A melee attack costs 2 mobility. The battle data is handed to game and game.replyCode 2 is set,
          // so the ending flags are left untouched here.
          game.movePoints[activeUnitIndex] -= 2;
          // The low 4 bits of the cell give the terrain used as battleType.
          game.battleType = (byte) (game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX] & 15);
          game.actingGeneral = ownGeneralId;
          game.eventGeneral = enemyGeneralId;
          game.attackerUnit = activeUnitIndex;
          game.defenderUnit = i;
          game.replyCode = 2;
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
    selectingUnit = true;
  }

  /**
   * Left and right cycle commandBarIndex through 0 to 5, wrapping at both ends.
   */
  private void cycleCommand(int key) {
    switch (key) {
      case 4:
        if (commandBarIndex > 0) {
          commandBarIndex--;
        } else {
          commandBarIndex = 5;
        }
        return;

      case 6:
        if (commandBarIndex < 5) {
          commandBarIndex++;
        } else {
          commandBarIndex = 0;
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
        if (cursorViewY > 0) {
          cursorViewY--;
        } else if (mapCameraY > 0) {
          mapCameraY--;
        }
        break;

      case 8:
        if (cursorViewY < 18) {
          cursorViewY++;
        } else if (mapCameraY < game.gridHeight - 19) {
          mapCameraY++;
        }
        break;

      case 4:
        if (cursorViewX > 0) {
          cursorViewX--;
        } else if (mapCameraX > 0) {
          mapCameraX--;
        }
        break;

      case 6:
        if (cursorViewX < 14) {
          cursorViewX++;
        } else if (mapCameraX < game.gridWidth - 15) {
          mapCameraX++;
        }
        break;
    }
    // While a tactic is being aimed, the message shows whether it can be used on the cell now
    // under the cursor. The check matches the one in applyTactic.
    if (tacticMode) {
      boolean canUseTactic = false;
      if (tacticIndex != 15) {
        if (BattleThread.cellKind(game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX]) == 2) {
          for (byte i = 0; i < game.enemyUnitCount; i++) {
            if ((game.enemyUnitStates[i] <= 0 || game.enemyUnitStates[i] > 3)
                && game.enemyXs[i] == (byte) (cursorViewX + mapCameraX)
                && game.enemyYs[i] == (byte) (cursorViewY + mapCameraY)
                && game.tacticReaches(
                    game.unitGenerals[activeUnitIndex],
                    activeUnitIndex,
                    i,
                    tacticIndex,
                    true)) {
              canUseTactic = true;
              break;
            }
          }
        }
      } else if (game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX] != 5
          && (game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX] < 7
              || game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX] > 12)) {
        canUseTactic = false;
      } else {
        canUseTactic = true;
      }
      message = canUseTactic ? "\u5f53\u524d\u8ba1\u7b56\u53ef\u4ee5\u4f7f\u7528" : "\u9009\u62e9\u8ba1\u7b56\u5b9e\u65bd\u5730\u70b9";
    } else if (scoutMode) {
      if (game.difficulty <= 1) {
        message = "\u8bf7\u9009\u62e9\u8981\u4fa6\u5bdf\u7684\u6b66\u5c06";
      } else {
        message = "\u9ad8\u7ea7\u96be\u5ea6\u65e0\u6cd5\u67e5\u770b\u654c\u5c06\u60c5\u62a5";
      }
    } else if (attackMode) {
      message = "\u9009\u62e9\u6b32\u653b\u51fb\u654c\u5c06";
    } else if (BattleThread.cellKind(game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX]) == 1) {
      for (byte i = 0; i < game.unitCount; i++) {
        if ((game.unitXs[i] == (byte) (cursorViewX + mapCameraX))
            && (game.unitYs[i] == (byte) (cursorViewY + mapCameraY))
            && (game.unitStates[i] == 0 || game.unitStates[i] > 3)) {
          // Shows the own general's label followed by his remaining mobility. Generals in states 1
          // to 3 are skipped.
          StringBuffer info = new StringBuffer("");
          info.append(game.generalNames[game.unitGenerals[i]]);
          byte mobility = game.movePoints[i];
          info.append("\u961f \u673a\u52a8\u529b\uff1a");
          info.append(mobility);
          message = info.toString();
          break;
        }
      }

    } else if (BattleThread.cellKind(game.grid[cursorViewY + mapCameraY][cursorViewX + mapCameraX]) == 2) {
      message = "\u654c\u5c06!";
    } else {
      message = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
    }
  }

  /**
   * Left and right move tacticIndex one step and clamp it to the range 0 to tacticTotal - 1. There is
   * no wrap.
   */
  private void changeTactic(int key) {
    switch (key) {
      case 4:
        tacticIndex--;
        if (tacticIndex < 0) {
          tacticIndex++;
        }
        return;

      case 6:
        tacticIndex++;
        if (tacticIndex > tacticTotal - 1) {
          tacticIndex--;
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
        // Moving right may go to candidateTotal, one slot past the last city, unless the attacker's
        // loyalties is 100. In that case the index stays on the last city.
        if (++menuIndex >= game.candidateTotal) {
          if (game.loyalties[game.actingGeneral] != 100) {
            menuIndex = game.candidateTotal;
            break;
          }
          menuIndex--;
        }
        break;
    }
  }

  /**
   * Handles the 4-digit amount editor. Up and down change the selected digit but undo the change
   * if the value would exceed amountLimits[menuIndex]. Left and right pick the digit, or toggle
   * menuIndex or confirmChoice in the sub-modes. Fire confirms and back cancels.
   */
  private void handleTradeKey() {
    switch (keyAction) {
      case BattleThread.KEY_UP:
        if (pickingExchangeDirection || confirming) {
          return;
        }
        incrementDigit(digits, digitIndex);
        if (digitsExceed(amountLimits[menuIndex], digits)) {
          decrementDigit(digits, digitIndex);
        }
        return;

      case BattleThread.KEY_DOWN:
        if (pickingExchangeDirection || confirming) {
          return;
        }
        decrementDigit(digits, digitIndex);
        if (digitsExceed(amountLimits[menuIndex], digits)) {
          incrementDigit(digits, digitIndex);
        }
        return;

      case BattleThread.KEY_LEFT:
        if (pickingExchangeDirection) {
          menuIndex ^= 1;
          return;
        }
        if (confirming) {
          confirmChoice ^= 1;
          return;
        }
        digitIndex = higherDigitPlace(digitIndex);
        return;

      case BattleThread.KEY_RIGHT:
        if (pickingExchangeDirection) {
          menuIndex ^= 1;
          return;
        }
        if (confirming) {
          confirmChoice ^= 1;
          return;
        }
        digitIndex = lowerDigitPlace(digitIndex);
        return;

      case BattleThread.KEY_FIRE:
        if (pickingExchangeDirection) {
          pickingExchangeDirection = false;
          return;
        }
        if (!confirming) {
          confirming = true;
          return;
        }
        if (confirming) {
          if (zeroAmountWarningShown) {
            zeroAmountWarningShown = false;
            confirming = false;
            return;
          }
          if (confirmChoice == 0) {
            short tradeAmount;
            // An amount of zero sets zeroAmountWarningShown, so the next fire only closes the confirmation.
            if ((tradeAmount = digitsToShort(digits)) == 0) {
              zeroAmountWarningShown = true;
              return;
            }
            if (menuIndex == 0) {
              // Converts one way at 4/3 and back at 3/4, using integer division. For example, 300
              // gives 400, and 400 gives 300. The result lands in the other pool.
              exchangedAmount = (tradeAmount << 2) / 3;
              if (inVillage) {
                game.ownGold -= tradeAmount;
                game.ownFood += (short) exchangedAmount;
              } else {
                game.cityGold[game.activeCity] -= tradeAmount;
                game.cityFood[game.activeCity] += (short) exchangedAmount;
              }
            } else {
              exchangedAmount = tradeAmount * 3 / 4;
              if (inVillage) {
                game.ownFood -= tradeAmount;
                game.ownGold += (short) exchangedAmount;
              } else {
                game.cityFood[game.activeCity] -= tradeAmount;
                game.cityGold[game.activeCity] += (short) exchangedAmount;
              }
            }
          }
          if (inVillage) {
            // With inVillage set, game.replyCode becomes 1 for "yes" and 2 for "no". Otherwise finishTrade is
            // called with confirmChoice.
            game.replyCode = (byte) (confirmChoice + 1);
            return;
          }
          game.finishTrade(confirmChoice);
          return;
        }
        return;

      case BattleThread.KEY_BACK:
        if (inVillage) {
          game.replyCode = 2;
          return;
        }
        game.finishTrade(1);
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
  private boolean digitsExceed(int threshold, byte[] digits) {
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
  private static byte higherDigitPlace(byte level) {
    if (level < 3) {
      level++;
    }
    return level;
  }

  // 数位索引减一，最小为0
  private static byte lowerDigitPlace(byte level) {
    if (level > 0) {
      level--;
    }
    return level;
  }

  // 将整数分解为4位数字组
  private static byte[] shortToDigits(short value) {
    byte[] digits = new byte[4];
    digits[3] = (byte) (value / 1000);
    digits[2] = (byte) (value / 100 % 10);
    digits[1] = (byte) (value / 10 % 10);
    digits[0] = (byte) (value % 10);

    return digits;
  }

  /**
   * City-map cursor. mapCursorY is the row, from 6 to 74, and mapCursorX is the column, from 0 to 58,
   * both indexing cityGrid. Fire acts on the city in the current cell according to game.mode. A
   * cell value of 0 means no city.
   */
  private void handleCityMapKey() {
    // A pending message takes the next key only to dismiss it and set game.replyCode to 1.
    if (messagePending) {
      messagePending = false;
      game.replyCode = 1;
      return;
    }
    switch (keyAction) {
      case BattleThread.KEY_UP:
        if (mapCursorY > 6) {
          mapCursorY--;
        }
        break;

      case BattleThread.KEY_DOWN:
        if (mapCursorY < 74) {
          mapCursorY++;
        }
        break;

      case BattleThread.KEY_LEFT:
        if (mapCursorX > 0) {
          mapCursorX--;
        }
        break;

      case BattleThread.KEY_RIGHT:
        if (mapCursorX < 58) {
          mapCursorX++;
        }
        break;

      case BattleThread.KEY_FIRE:
        switch (game.mode) {
          case 0:
            // Mode 0 accepts only cities owned by the current ruler.
            if (cityGrid[mapCursorY][mapCursorX] > 0
                && game.rulerGenerals[game.activeRuler] == game.owners[cityGrid[mapCursorY][mapCursorX]]) {
              byte city = cityGrid[mapCursorY][mapCursorX];
              game.selectTarget(city, 0);
              return;
            }
            break;
          case 1:
          case 12:
            if (cityGrid[mapCursorY][mapCursorX] > 0) {
              byte city = cityGrid[mapCursorY][mapCursorX];
              // Modes 1 and 12 need a different city with the same owner, and differs() must be
              // true.
              if (game.activeCity != city && game.owners[game.activeCity] == game.owners[city]) {
                if (BattleThread.differs(game.activeCity, city)) {
                  game.selectTarget(city, 0);
                }
              }
              return;
            }
            break;
          case 3:
            if (cityGrid[mapCursorY][mapCursorX] > 0) {
              byte city = cityGrid[mapCursorY][mapCursorX];
              // Mode 3 needs an enemy city that canAttack() accepts and that holds no unit.
              if (game.owners[game.activeCity] != game.owners[city]
                  && game.canAttack(game.activeCity, city)
                  && !game.wasAttackedThisTurn(city)) {
                game.selectTarget(city, 0);
              }
              return;
            }
            break;
          case 4:
            if (cityGrid[mapCursorY][mapCursorX] > 0) {
              byte city = cityGrid[mapCursorY][mapCursorX];
              game.selectTarget(city, 0);
              return;
            }
            break;
          case 20:
          case 21:
            if (cityGrid[mapCursorY][mapCursorX] > 0) {
              byte city = cityGrid[mapCursorY][mapCursorX];
              logDebug("objCity:" + city);
              if (game.owners[city] > 0
                  && game.owners[game.activeCity] != game.owners[city]) {
                game.selectTarget(city, 0);
              }
              return;
            }
            break;
          case 22:
            if (cityGrid[mapCursorY][mapCursorX] > 0) {
              byte city = cityGrid[mapCursorY][mapCursorX];
              if (game.owners[city] == game.rulerGenerals[game.activeRuler]) {
                game.activeCity = city;
                game.replyCode = 1;
                return;
              }
            }
            break;
          case 111:
            if (cityGrid[mapCursorY][mapCursorX] > 0) {
              byte city = cityGrid[mapCursorY][mapCursorX];
              // Mode 111 needs an unowned city. Any other city shows a prompt instead.
              if (game.owners[city] == 0) {
                game.establishCustomFaction(cityGrid[mapCursorY][mapCursorX]);
                game.mode = 0;
                game.startAsCustomRuler((byte) 8);
                return;
              }
              messagePending = true;
              popupMessage = "\u8bf7\u9009\u62e9\u7a7a\u57ce!";
            }
            break;
        }
        break;
      case BattleThread.KEY_BACK:
        if (game.mode == 111) {
          titleStep = 0;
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
  public final void clearPendingKey(byte value) {
    this.keyAction = 0;
  }

  public final int getPendingKey() {
    return this.keyAction;
  }

  /**
   * Reads /lib<index>.jg and writes a standard PNG signature and IHDR header over its first 16
   * bytes before decoding. Returns null when decoding throws. A missing resource leaves bytes null,
   * and the header writes then throw.
   */
  private synchronized Image loadLibImage(int index) {
    logDebug("*****\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01createImage:lib" + index + "jg");
    Image img = null;
    byte[] bytes = null;
    int len = 0;
    String path = "/lib" + index + ".jg";
    try {
      InputStream is = getClass().getResourceAsStream(path);
      // Sizes the buffer from available(), and a single read() may return fewer bytes than that.
      // len becomes the count actually read.
      bytes = new byte[len = is.available()];
      len = is.read(bytes);
      is.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // 恢复PNG文件头
    bytes[0] = (byte) 137;
    bytes[1] = (byte) 80;
    bytes[2] = (byte) 78;
    bytes[3] = (byte) 71;
    bytes[4] = (byte) 13;
    bytes[5] = (byte) 10;
    bytes[6] = (byte) 26;
    bytes[7] = (byte) 10;
    bytes[8] = (byte) 0;
    bytes[9] = (byte) 0;
    bytes[10] = (byte) 0;
    bytes[11] = (byte) 13;
    bytes[12] = (byte) 73;
    bytes[13] = (byte) 72;
    bytes[14] = (byte) 68;
    bytes[15] = (byte) 82;
    try {
      img = Image.createImage(bytes, 0, len);
    } catch (Exception e) {
    }
    return img;
  }
	
	 private static final int 
	TITLE_Y = 70, RECORD_START_Y = 120, STATUS_Y = 253, STATUS_CENTER_Y = 105;
	private static final int NAME_FIELD_Y = 126, NAME_X = 177; 
	private static final int FRAME_Y = 76, TEAM_ROW_Y = 205, FRAME_H = 20;
    /**
     * Ids above 228 are custom generals: id 229 maps to customAvatarIds[0], 230 to [1], so the
     * array must cover every id findFreeSlot can hand out (229..231).
     */
    private Image loadAvatar(short id){
    	if(id > 228){
    		id = game.customAvatarIds[id-229];
    	}
		return loadImage(id);
	}
    /**
     * Loads "/<id>.png" from the jar; returns null if it is missing or fails to decode, so callers
     * must cope with a null image.
     */
    private Image loadImage(short id){
    	Image image = null;
		String path = "/"+id+".png";
    	try{
    		image =  Image.createImage(path);
    	}catch(Exception e){
    		logDebug("Load avatar2 error - "+id);
    	}
    	return image;
	}
    private void logDebug(String s)
    {
        if(debug)
            System.out.println(s);
    }
    /**
     * Draws a small two-part flag in palette colour colorIndex at y; the x position is fixed at
     * 55..67 and x is not used. colorIndex must be a valid palette index (0..11).
     */
    private void drawColorMark(Graphics g, byte colorIndex, int x, int y)
    {
        g.setColor(0xfcfcfc);
        g.fillRect(58, y, 6, 3);
        g.fillRect(55, y+3, 12, 8);
        g.setColor(palette[colorIndex]);
		g.fillRect(59, y+1, 4, 2);
		g.fillRect(56, y+4, 10, 6);
        g.setColor(0xffffff);
		
    }
    /**
     * Grid cells are 4 pixels apart, so cell (cx, cy) = (10, 5) gives an 8x8 fill at (36, 16),
     * framed by a 9x9 outline and a 5x5 inner outline.
     */
    private void drawCityMarker(Graphics g, byte colorIndex, int cx, int cy)
    {
        g.setColor(palette[colorIndex]);
        g.fillRect((cx<<2)-4, (cy<<2)-4, 8, 8);
        g.setColor(0);
        g.drawRect((cx<<2)-5, (cy<<2)-5, 9, 9);
        g.drawRect((cx<<2)-3, (cy<<2)-3, 5, 5);
        g.setColor(0xffffff);
    }
    /**
     * The status line shows the active ruler's thinking text whenever it is not the player's turn;
     * otherwise message keeps whatever updateCityInfo last set.
     */
    private void drawStrategyView(Graphics g) {
        if(game.activeRuler != game.playerRuler)
            message = game.generalNames[game.rulerGenerals[game.activeRuler]]+" 战略中.....";


        g.drawImage(images[0], 0, 0, 20);
        if(game.mode == 4) {
            drawCenteredText(g, GameStrings.commandMenus[3][3]);
        } else if(game.mode == 111 || game.mode == 112) {
            drawCenteredText(g, "选城建都");
        }else {
            drawDate(g);
        }

        // cityGrid is indexed [row][column], so col is x and row is y when passed to drawCityMarker.
        // A value of 0 means no city in that cell.
        for(byte row=0; row<cityGrid.length; row++) {
            for(byte col=0; col<cityGrid[row].length; col++) {
                if(cityGrid[row][col]>0) {
                    if(game.owners[cityGrid[row][col]]>0) {
                        // Ruler slots 1..8 are searched for the general who holds the city; a lord
                        // matching no ruler slot draws no marker. Cities without a lord use
                        // palette colour 0.
                        for(byte ruler=1; ruler<9; ruler++) {
                            if(game.owners[cityGrid[row][col]] == game.rulerGenerals[ruler])
                                drawCityMarker(g, game.rulerColors[ruler], col, row);
                        }
                    }else {
                        drawCityMarker(g, (byte)0, col, row);
                    }
                }
            }
        }

        drawStatusLine(g);
        // The cursor is shown only on the player's turn, or in state 112 while choosing a capital;
        // (mapCursorX, mapCursorY) is the cursor cell in grid units.
        if(game.activeRuler == game.playerRuler || game.mode == 112)  {
            g.drawImage(images[1], (mapCursorX<<2)-1, (mapCursorY<<2)-1, 20);
        }
    }
    /**
     * Builds the status text for the cell under the cursor. An occupied cell shows city, lord and
     * ally tag; an empty cell shows a hint chosen by game.state.
     */
    private void updateCityInfo() {
        String s;
        if(cityGrid[mapCursorY][mapCursorX]>0) {
            s = "城池: "+game.cityNames[cityGrid[mapCursorY][mapCursorX]];
            if(game.owners[cityGrid[mapCursorY][mapCursorX]]>0)
                s = s+" 君主:"+game.generalNames[game.owners[cityGrid[mapCursorY][mapCursorX]]];
            if(game.isAlly(game.cityRulers[cityGrid[mapCursorY][mapCursorX]]))
                s = s+"(盟)";
        }else if(game.mode ==1 || game.mode ==20
                || game.mode ==12 || game.mode ==21) {
            s = "请选择目的城池";
        }else if(game.mode ==22) {
            s = GameStrings.emptyCellHint;
        }else if(game.mode ==3) {
            s = "大王欲攻打何城?";
        }else if(game.mode ==4){
            s = "请选择侦查的城池";
        }else if(game.mode == 111) {
            s = GameStrings.capitalCellHint;
      }else  {
            s = "大王,请对臣民们下令";
        }
        message = s;
    }
    private void drawDate(Graphics g) {

        // month%13 keeps the shown month in 0..12 even if the counter has run past 12.
        scratchText = game.year+"年"+(game.month%13)+"月";
        drawCenteredText( g,scratchText);
        scratchText = null;
	  }
    private void drawMessageBox(Graphics g, String text) {
        if(dialogImage == null)
            dialogImage = loadLibImage(20);

        // Anchor 17 is HCENTER|TOP, so the dialog is centred horizontally with its top at TITLE_Y.
        g.drawImage(dialogImage, screenWidth>>1, TITLE_Y, 17);
        g.setColor(0xffffff);
        drawWrappedText(g, text, 50, 85, 150, 100);

    }
	  /**
	   * Two-button confirm dialog; dialogChoice (0 or 1) moves the cursor 50 pixels between the
	   * buttons at x 65 and 115.
	   */
	  private void drawConfirmDialog(Graphics g, String text){
		  if(dialogImage == null)
	            dialogImage = loadLibImage(20);
		  if(buttonImage == null)
	            buttonImage = loadLibImage(14);
		  g.setColor(0xffffff);
		    g.drawImage(dialogImage, screenWidth>>1, TITLE_Y, 17);

		    drawWrappedText(g, text, 50, 85, 150, 100);
		    g.drawImage(cursorImage, 65+50*dialogChoice, 135, 0);		   
		    g.drawRegion(buttonImage, 0, 0, 29, 17, Sprite.TRANS_NONE, FRAME_Y, 130, FRAME_H);
		    g.drawRegion(buttonImage, 29, 0, 29, 17, Sprite.TRANS_NONE, FRAME_Y+50, 130, FRAME_H);
	  }
	  private final void drawCenteredText(Graphics g, String s) {
		  g.setColor(0xf85952);
        g.drawString(s, screenWidth>>1, 1, 17);
	
	}
	    /**
	     * In state 4 the cursor is left alone once it has moved off column 0. The break exits only
	     * the inner loop, so if game.activeCity occurs more than once the last match wins.
	     */
	    public final void focusCurrentCity() {
	        if(game.mode == 4 && mapCursorX != 0)
	            return;

	        for(byte row=0; row<cityGrid.length; row++) {
	            for(byte col=0; col<cityGrid[row].length; col++) {
	                if(cityGrid[row][col]  == game.activeCity) {
	                    mapCursorX = col;
	                    mapCursorY = row;
	                    break;
	                }
	            }
	        }
	    }
	    public final void flagEmptyCity() {
	        emptyCityNoticeShown = true;
	    }
	    /**
	     * Always sleeps 500 ms; the argument is not used.
	     */
	    private static void pauseHalfSecond(int millis)
	    {
	        try
	        {
	            Thread.sleep(500L);
	        }
	        catch(InterruptedException e)
	        {
	            e.printStackTrace();
	        }
	    }
	    private void setStatus(String str) {
	        message = str;
	    }
	    private void drawStatusLine(Graphics g)
	    {
	        g.setColor(0);
	        g.drawString(message, screenWidth>>1, screenHeight-2, 33);
	    }
	    //显示多行字符串
	    private final void drawWrappedText(Graphics g, String text, int boxX, int boxY, int boxWidth, int boxHeight)
	    {
	    	g.setClip(boxX,boxY,  boxWidth,  boxHeight);
	      
	    	// Example: a 150-pixel box with 12-pixel characters gives 12 characters per line; a
	    	// 100-pixel box with 14-pixel lines gives 7 visible lines.
	    	originX = boxWidth/ charWidth;
	    	battleY = boxHeight / lineHeight;
	      // Total line count, rounded up: 25 characters at 12 per line gives 3 lines. An empty
	      // string gives 0 lines, and nothing is drawn.
	      wrappedLineCount = ((text.length() - 1)/originX)+1;
	      int endLine = firstLine + battleY;
	      if( endLine > wrappedLineCount)
	          endLine = wrappedLineCount;

	      for(int lineIndex = firstLine; lineIndex < endLine; lineIndex++){
	          int charStart = lineIndex * originX;
	          int charEnd = charStart + originX;
	          if(charEnd > text.length())
	              charEnd = text.length();
	          // Lines are centred on the screen, not on the box; the clip set above cuts off
	          // anything outside the box.
	          g.drawString(text.substring(charStart, charEnd), screenWidth >> 1, boxY+lineHeight*((lineIndex - firstLine) % battleY), 17);
	      }

	      // The clip must be reset here, or the scroll arrows and everything drawn later would be
	      // cut to the text box.
	      g.setClip(0, 0, screenWidth, screenHeight);		
	      // Scroll arrows appear only when the text is longer than the box: an up arrow if lines
	      // are hidden above, a down arrow if lines are hidden below.
	      if(wrappedLineCount > battleY)
	      {
	        if(cursorImage == null)
	          cursorImage = loadLibImage(109);
	        if(firstLine > 0)
	          g.drawRegion(cursorImage, 0, 0, 6, 8, 6, screenWidth >> 1, 20, 17);
	        if(endLine < wrappedLineCount)
	          g.drawRegion(cursorImage, 0, 0, 6, 8, 5, screenWidth >> 1, screenHeight - 20, 33);
	      }
	      
	    }
        /**
         * Loads "/<id>.mid" and loops it. The player must be realized before setVolume, because
         * setVolume does nothing while the player state is still 0.
         */
        private void playMusic( int track) {       
             musicId = (byte)track;
             String path = "/"+musicId+".mid";
             try {
            	 musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(path),"audio/midi");
                 musicPlayer.realize();
 				 setVolume(musicVolume);
 				 musicPlayer.setLoopCount(10);
 				 musicPlayer.start();	
 				 System.gc(); 
             } catch(Exception e) {
                 logDebug("music error:"+e.toString());
         }  
        }
        private void stopMusic() {
            try {
                // Throws NullPointerException, which is not caught here, if no music was started.
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
                musicId = 0;
            } catch(MediaException e) {
                logDebug("close Music error:"+e.toString());
            }
        }
    private void setVolume( byte level) {
        if((musicPlayer != null) && (musicPlayer.getState() > 0)) {
            volumeControl = (VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");
            // Level is 10 + 20*n, so n = 0..4 maps to volume 10..90.
            volumeControl.setLevel(10 + level * 20);
        }
    }
    private void loadTextData() {
        // The fixed seed 0x58 must match the one used when the resource was written, since each
        // byte is decoded with the next value of this generator. The decoded bytes are kept in
        // helpTextBytes for drawHelpScreen.
        byte helpBytes[] = game.readResource("/lib202.jg");
        helpTextBytes = new byte[helpBytes.length];
        Random decoder = new Random(0x58L);
        for(int i = 0; i < helpBytes.length; i++)
        {
            helpBytes[i] = BattleThread.decryptByte(helpBytes[i], decoder);
            helpTextBytes[i] = helpBytes[i];
        }

    }
    private void drawHelpScreen(Graphics g) {
        if(backgroundImage == null)
            backgroundImage = loadLibImage(302);
        
        g.drawImage(backgroundImage, 0, 0, 0);
        drawStatusLine(g);
        byte titleBytes[] = {
	            -27, -123, -77, -28, -70, -114, -26, -72, -72, -26,
	            -120, -113
	        };
        String text = null;
        try
        {
            text = new String(titleBytes,  "utf-8");
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
	        drawCenteredText(g,text);
	        g.setColor(0x000000);
	        initFont(g, (byte)0);
	        String helpText = null;
	        try
	        {
	        	helpText = new String(helpTextBytes,  "utf-8");
	        }
	        catch(UnsupportedEncodingException e)
	        {
	            e.printStackTrace();
	        }
		    String helpLines[] = new String[5];
		    // The help text is split at fixed character offsets (11, 25, 39, 50), so it must be at
		    // least 50 characters long, or substring throws. loadTextData must have run first, or
		    // helpTextBytes is null.
		    helpLines[0] = helpText.substring(0, 11);
		    helpLines[1] = helpText.substring(11, 25);
		    helpLines[2] = helpText.substring(25, 39);
		    helpLines[3] = helpText.substring(39, 50);
		    helpLines[4] = helpText.substring(50, helpText.length());
	        for(int i = 0; i < helpLines.length; i++) {
	        	g.drawString(helpLines[i], 25, 35+i*20, 0);
	        }
	        
	    }
    private void initFont(Graphics g, byte style){
	    	// The same small system font is always used; the style argument is ignored.
	    	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);		    
		    g.setFont(font);
		    // A CJK glyph is measured so drawWrappedText wraps by full-width character count.
		    charWidth = font.charWidth('爱');
		    lineHeight = font.getHeight();
	    }
    
	public static void discardError(Exception error) {
		error.toString();
	}
    private byte[] randomStats() {//随机属性 
		Random rand = new Random();
		byte[] attr = new byte[6]; 
		for(byte i = 0; i<6; i++) { 
		// Gives values 1..100, then capped at maxStatValue.
		attr[i] =(byte) ((Math.abs(rand.nextInt()) % 1000) / 10 + 1); 
		if(attr[i]> maxStatValue) attr[i]= maxStatValue; 
		} 
		return attr; 
	   }
    private short[] randomSkills() {//随机技能 
		short[] skills = new short[4]; 
		int skillBit=0; 
		for(int i=0; i<4; i++) { 
		skillBit = 0; 
		// Two times out of three a skill is drawn: 2<<(n-1) with n in 1..10 sets one bit from 1 to
		// 10 (values 2..1024). Otherwise the skill is 0. This relies on nextRandom() not being
		// negative, since a negative n would give a bad shift.
		if((nextRandom() % 3) > 0) {//66%
		skillBit = 1+nextRandom() % 10;
		}
		skills[i]=0; 
		if(skillBit > 0) {		
		skills[i]+=2<<(skillBit-1); 
		} 
		} 

		return skills; 
		}
    public final void commandAction(Command command, Displayable displayable) {
		  if(command == okCommand) {
			  if(displayable == null) {
		    	  userField.getString(); 
				} else if(displayable == null) {
					passwordField.getString();
				}else if(displayable == createForm){
		    	  inputName = nameField.getString().trim(); 
		    	  // Checks the typed name against every general from id 1 up to the first free
		    	  // custom slot. A duplicate clears the name and queues an error message. When no
		    	  // slot is free (0), nothing is checked.
		    	  for(short m = 1;   m<findFreeSlot(); m++){
		    		  if(inputName.compareTo(game.generalNames[m]) == 0){
								messagePending = true;
                                popupMessage = "武将名重复!";
                                inputName = "";
                                break;
						}
		    	  }
			  	}			 
	   }
	   // Always switches the display back to this canvas, whichever command was pressed.
	   Display.getDisplay(midlet).setCurrent(this);
    }
	   /**
	    * Returns the first unused custom general id among 229..231, or 0 when all three are taken.
	    */
	   private short findFreeSlot() {
			for(short m = 229;m < 229+3; m++){
				if(game.avatarIds[m] == 0){
					return m;
				}
			}
			return 0;
		} 
	   private short randomSkill() {//随机技能 
			int skillBit=0; 
			if((nextRandom() % 3) > 0) {//66%
				skillBit = 1+nextRandom() % 10;
			}
			int skill=0; 
			if(skillBit > 0) {		
			skill+=2<<(skillBit-1); 
			} 
			return (short)skill; 
	  }
	private void drawCreateScreen(Graphics g) {

	        g.drawImage(backgroundImage, 0, 0, 0);
	        g.drawImage(images[0], screenWidth>>1,30,17);
	        drawCenteredText(g,"自建武将");
	        message = "设置自建武将参数";
	        drawStatusLine(g);
	        if(createStep == 0) {
	            g.setColor(0xffff33);
	        }else {
	            g.setColor(0xffffff);
	        }
	        if(templateIndex < 2) {
	            g.drawRect(31+templateIndex*72, TITLE_Y, 46, 25);
	        }else {
	            g.drawRect(167, TITLE_Y, 46, 25);
	        }
	        g.drawImage(images[1], 34, NAME_FIELD_Y,0);

            g.setColor(0xffff33);
            g.drawString(String.valueOf(statValues[templateIndex][6]), 143, STATUS_Y, 17);
	        
	        g.setColor(0xf85952);
	        for(byte stat=0; stat<4; stat++) {
	            // layoutCoords holds rectangles of four entries (x, y, w, h); stats 0..3 are drawn
	            // in rectangles 2..5, and stats 4 and 5 use rectangle 6 (entries 24..27).
	            g.drawString(String.valueOf(statValues[templateIndex][stat]), layoutCoords[(0+stat+2)<<2]+15, layoutCoords[((0+stat+2)<<2)+1]+2, 17);
	        }

	        g.drawString(String.valueOf(statValues[templateIndex][4]), layoutCoords[24]+15, layoutCoords[25]+3, 17);
	        g.drawString(String.valueOf(statValues[templateIndex][5]), layoutCoords[26]+15, layoutCoords[27]+3, 17);
	        g.drawString(inputName, NAME_X, NAME_FIELD_Y-2, 17);

	        if(createStep == 1) {
	            g.setColor(0xffff33);
	            if(avatarPickerOpen) {
	                g.setColor(0xf85952);
	            }
	            if(menuIndex<6) {
	                g.drawRect(layoutCoords[(menuIndex<<2)], layoutCoords[(menuIndex<<2)+1], layoutCoords[(menuIndex<<2)+2], layoutCoords[(menuIndex<<2)+3]);
	            }
	            if(menuIndex == 6) g.drawRect(124, 203, 29, 23);
	            if(menuIndex == 7) g.drawRect(124+56, 203, 29, 23);
	            if(statEditActive) {
	                g.setColor(0xf85952);
	                g.drawRect(121, STATUS_Y, 43, 19);
	            }
	        }
	        if(isActive)
	        {	
	        	int x = 30;
	            for(int i = 0; i < 4; i++)
	            {
	                // the first set bit from the top of each skill mask picks the name shown
	                for(byte j = 0; j < 10; j++){
	                	// Bit 10-j is tested for j = 0..9, so bits 10 down to 1 are checked,
	                	// matching the masks built by randomSkill.
	                	if((rolledSkillMasks[i] >> (10 - (j)) & 1) == 1){
	                		g.setColor(0xf85952);
	                		g.drawString(GameStrings.skillNames[i][j], x, STATUS_CENTER_Y, 0);
	                		x += 36;	
	                		break;
	                	}
	                }
	            }
	            g.setColor(0xf85952);
                g.drawString(String.valueOf(rolledAffinity), 40, 50, 0);
                for(int i = 0; i < 3; i++){
                	switch(rolledGrades[i]){            	
                		 case 0:g.drawString(GameStrings.gradeNames[0], 40+i*14, TEAM_ROW_Y, 0);break;
                		 case 1:g.drawString(GameStrings.gradeNames[1], 40+i*14, TEAM_ROW_Y, 0);break;
                		 case 2:g.drawString(GameStrings.gradeNames[2], 40+i*14, TEAM_ROW_Y, 0);break;
                		 case 3:g.drawString(GameStrings.gradeNames[3], 40+i*14, TEAM_ROW_Y, 0);break;

                	}
                }
	            
	        }
	        if(createStep == 2) {
	            drawConfirmButtons(g,confirmChoice);
	        }
	    }
	    private final void drawRecordScreen(Graphics g) {

	        g.drawImage(backgroundImage, 0, 0, 20);
	        g.drawImage(titleImage, screenWidth>>1, 60, 17);
	        drawStatusLine(g);

	        if(game.mode == 22) {
	            drawCenteredText(g, GameStrings.commandMenus[5][0]);
	        }else  {
	            drawCenteredText(g, GameStrings.commandMenus[5][1]);
	            if(isRecordsEmpty()) {
	                g.setColor(0xffff00);
	                g.drawString("无存储记录", screenWidth>>1, RECORD_START_Y, 17);
	                return;
	            }
	        }

	        // Three slots, 25 pixels apart. The highlighted slot is red and has the cursor image
	        // beside it.
	        for(byte slot=0; slot<3; slot++) {
	            if(menuIndex == slot) {
	                g.setColor(0xf85952);
	                g.drawImage(cursorImage, 45, 95+slot*25, 20);
	            }else {
	                g.setColor(0xffffff);
	            }
	            if(game.recordFlags[slot] == 0) {
	                g.drawString("空记录", screenWidth>>1, 90+slot*25, 17);
	            }else {
	                g.drawString(game.recordTitles[slot]+"  "+game.recordYears[slot]+"年"+game.recordMonths[slot]+"月", screenWidth>>1, 90+slot*25, 17);
	            }
	        }
	        if(confirming) {
	            drawConfirmButtons(g,confirmChoice);
	        }
	    }
	    private static final int MAX_RECORDS = 3;
	    private final boolean isRecordsEmpty() {
	        for(byte slot=0; slot<MAX_RECORDS; slot++) {
	            if(game.recordFlags[slot]  != 0)
	                return false;
	        }
	        return true;
	    }
	    /**
	     * One key press only dismisses a pending message. Otherwise: 1/2 move between the three
	     * slots, 4/8 toggle the yes/no choice, 16 selects, and 32 backs out with selectRecord(5).
	     */
	    private final void handleRecordKey() {
			  if(messagePending) {
	            messagePending = false;
	            return;
	        }

	        switch(keyAction) {
	            case BattleThread.KEY_UP:
	                if(!confirming && menuIndex>0)
	                    menuIndex-- ;
	                break;
	            case BattleThread.KEY_DOWN:
	                if(!confirming && menuIndex<MAX_RECORDS-1)
	                    menuIndex++;
	                break;
	            case BattleThread.KEY_LEFT:
	                if(confirming)
	                    confirmChoice = (byte)(confirmChoice ^ 1);
	                break;
	            case BattleThread.KEY_RIGHT:
	                if(confirming)
	                    confirmChoice = (byte)(confirmChoice ^ 1);
	                break;
	            case BattleThread.KEY_FIRE:
	                // When loading (state 23) and no records exist, fire backs out at once.
	                if(isRecordsEmpty() && game.mode == 23)
	                    game.selectRecord(5);
	                if(confirming) {
	                    if(confirmChoice == 0) {
	                        if(game.mode == 22) {
	                            game.selectRecord(menuIndex);
	                        }else if(game.mode == 23 && game.recordFlags[menuIndex] != 0) {
	                            game.selectRecord(menuIndex);
	                        }
	                    }else {
	                        game.selectRecord(5);
	                    }
	                }else {
	                    logDebug(game.mode+"-"+game.recordFlags[menuIndex] );
	                        // Saving (state 22) may ask to confirm on any slot; loading asks only
	                        // on a filled slot.
	                        if(game.recordFlags[menuIndex] != 0 || game.mode == 22) {
	                            confirming = true;
	                        }
	                }
	                break;
	            case BattleThread.KEY_BACK:
	                game.selectRecord(5);
	                break;
	        }
	    }

	// Reacts to the pending key action for the screen given by phase
	public final void handleTitleKey()
	{
		// A pending message swallows the next key press: the press only dismisses the message and
		// nothing else runs, whatever the phase.
		if (messagePending) { messagePending = false; return; }

		if (phase == 4)
		{
			handleCityMapKey();
			return;
		}

		if (phase == 25)
		{
			switch (keyAction) {
			case BattleThread.KEY_BACK:
				firstLine = 0;
				switchScreen((byte) 1);
				return;
			case BattleThread.KEY_UP:
				if (firstLine > 0) firstLine--;
				return;
			case BattleThread.KEY_DOWN:
				// Scrolling stops when the first visible line reaches wrappedLineCount - battleY, so
				// the last page stays full rather than scrolling past the end.
				if (firstLine < wrappedLineCount - battleY) firstLine++;
				return;
			default:
				return;
			}
		}

		if (phase == 7)
		{
			switch (keyAction) {
			case BattleThread.KEY_BACK:
				titleStep = 0;
				switchScreen((byte) 1);
				return;
			case BattleThread.KEY_UP:
				if (!confirming && menuIndex > 0) menuIndex--;
				return;
			case BattleThread.KEY_DOWN:
				{
					// Pages hold ten rows (offsets 0-9) and offset listCount % 10 on the last page
					// is the row just past the last item. With listCount 23: pages 0 and 1 allow
					// 0-9, page 2 allows 0-3, where 3 is that extra row. With a single page the
					// bound is listCount itself.
					byte lastRow = (pageCount == 1) ? listCount
						: (pageIndex < pageCount - 1) ? (byte) 9
						: (byte) (listCount % 10);
					if (!confirming && menuIndex < lastRow) menuIndex++;
					return;
				}
			case BattleThread.KEY_LEFT:
				if (confirming)
				{
					confirmChoice ^= 1;
					return;
				}
				if (pageIndex > 0)
				{
					pageIndex--;
					menuIndex = 0;
				}
				return;
			case BattleThread.KEY_RIGHT:
				if (confirming)
				{
					confirmChoice ^= 1;
					return;
				}
				if (pageIndex < pageCount - 1)
				{
					pageIndex++;
					menuIndex = 0;
				}
				return;
			case BattleThread.KEY_FIRE:
			{
				if (game.singleSelection)
				{
					// Absolute list position from page and row, e.g. page 2 row 3 gives 23. A
					// position equal to listCount is the extra row after the items, used for the
					// confirm entry.
					int i = menuIndex + pageIndex * 10;
					if (!confirming && i < listCount)
					{
						// In this mode at most one item is marked: chosenGeneralId holds the marked id, or
						// 0 for none. Picking the marked item clears it, and picking another moves
						// the mark. This relies on id 0 never being a real entry.
						if (chosenGeneralId > 0)
						{
							game.marked[chosenGeneralId] = false;
							if (listGeneralIds[i] != chosenGeneralId)
							{
								game.marked[listGeneralIds[i]] = true;
								chosenGeneralId = listGeneralIds[i];
							}
							else
							{
								chosenGeneralId = 0;
							}
						}
						else
						{
							chosenGeneralId = listGeneralIds[i];
							game.marked[chosenGeneralId] = true;
						}
					}
					else if (confirming)
					{
						if (confirmChoice == 0)
						{
							game.chooseCustomRuler();
							// mapCursorY and mapCursorX are both set to 16 before moving to screen 4.
							mapCursorY = mapCursorX = (byte) 16;
							game.mode = 111;
							switchScreen((byte) 4);
						}
						else
						{
							titleStep = 0;
							switchScreen((byte) 1);
						}
					}
					else if (i == listCount && chosenGeneralId > 0)
					{
						if (!game.canCancel) game.finishSingleSelect(confirmChoice);
							else confirming = true;
					}
					return;
				}


				// In the other mode several items can be toggled. checkedCount counts how many are
				// marked, so the confirm row only works when the count is above zero.
				int i = menuIndex + pageIndex * 10;
				if (!confirming && i < listCount)
				{
					if (game.marked[listGeneralIds[i]] == false)
					{
						game.marked[listGeneralIds[i]] = true;
						checkedCount = (byte) (checkedCount + 1);
					}
					else
					{
						game.marked[listGeneralIds[i]] = false;
						checkedCount = (byte) (checkedCount - 1);
					}
				}
				else if (confirming)
				{
					if (confirmChoice == 0)
					{
						if (game.mode == 112)
						{
							game.addSelectedGenerals();
							game.mode = 111;
							switchScreen((byte) 7);
						}
						else if (game.mode == 113)
						{
							game.deleteSelectedGenerals();
							// The queue is compacted straight after deletion so the freed slots
							// are packed before the menu is shown again.
							game.saveCustomGenerals();
							titleStep = 0;
							messagePending = true;
							popupMessage = "\u5220\u9664\u6210\u529f!";
							switchScreen((byte) 1);
						}
					}
					else
					{
						titleStep = 0;
						switchScreen((byte) 1);
					}
				}
				else if (i == listCount && checkedCount > 0)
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
			case BattleThread.KEY_FIRE:
				if (createStep == 1)
				{
					if (avatarPickerOpen) { avatarPickerOpen = false; return; }
					if (menuIndex > 1 && templateIndex != 2)
					{
						statEditActive = !statEditActive;
						return;
					}
					else if (menuIndex == 0)
					{
						avatarPickerOpen = true;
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
						Display.getDisplay(midlet).setCurrent(createForm);
						return;
					}
				}
				else if (createStep == 2)
				{
					if (confirmChoice == 0)
					{
						// An empty name is rejected before findFreeSlot runs, so no slot is
						// written for it.
						if (inputName.compareTo("") == 0)
						{
							messagePending = true;
							popupMessage = "\u6b66\u5c06\u540d\u4e0d\u80fd\u4e3a\u7a7a!";
							return;
						}
						logDebug("pre create OK!");
						// newID also indexes game.customAvatarIds at newID - 229, so created generals are
						// expected to use ids of 229 or more.
						short newID = findFreeSlot();
						try
						{
							Random rand = new Random();
							logDebug("newID:" + newID);
							game.avatarIds[newID] = newID;
							game.generalNames[newID] = inputName;
							game.generalLevels[newID] = 1;
							// Math.abs(nextInt()) stays negative for Integer.MIN_VALUE, and the %
							// 4 result would then be negative. These three values are overwritten
							// below from rolledGrades in any case.
							game.infantryGrades[newID] = (byte) (Math.abs(rand.nextInt()) % 4);
							game.cavalryGrades[newID] = (byte) (Math.abs(rand.nextInt()) % 4);
							game.archerGrades[newID] = (byte) (Math.abs(rand.nextInt()) % 4);
							game.powers[newID] = 700;
							game.maxVitality[newID] = statValues[templateIndex][2];
							game.vitality[newID] = statValues[templateIndex][2];
							game.might[newID] = statValues[templateIndex][0];
							game.intelligence[newID] = statValues[templateIndex][1];
							game.charm[newID] = statValues[templateIndex][3];
							game.leadership[newID] = statValues[templateIndex][4];
							game.politics[newID] = statValues[templateIndex][5];
							game.loyalties[newID] = 99;
							game.experience[newID] = 0;
							game.weaponIds[newID] = 0;
							game.armorIds[newID] = 24;
							game.marked[newID] = false;
							game.affinities[newID] = game.randomAffinity();
							game.customAvatarIds[newID - 229] = avatarImageIds[avatarChoices[templateIndex]];
							game.leadershipGrowth[newID] = 0;
							game.mightGrowth[newID] = 0;
							game.intelligenceGrowth[newID] = 0;
							game.charmGrowth[newID] = 0;
							game.politicsGrowth[newID] = 0;
							// skillCount is 1 to 4 and decides how many of the four bonus slots
							// get a random skill. The nested nextRandom checks pick which slots.
							// These picks are overwritten from rolledSkillMasks after the try block.
							byte skillCount = (byte) (nextRandom() % 4);
							skillCount++;
							if (skillCount == 4)
							{
								game.tacticSkills[newID] = randomSkill();
								game.combatSkills[newID] = randomSkill();
								game.domesticSkills[newID] = randomSkill();
								game.specialSkills[newID] = randomSkill();
							}
							else if (skillCount == 3)
							{
								if (nextRandom() % 2 == 1)
								{
									game.tacticSkills[newID] = randomSkill();
									game.combatSkills[newID] = randomSkill();
									game.domesticSkills[newID] = randomSkill();
								}
								else if (nextRandom() % 2 == 1)
								{
									game.tacticSkills[newID] = randomSkill();
									game.combatSkills[newID] = randomSkill();
									game.specialSkills[newID] = randomSkill();
								}
								else
								{
									game.combatSkills[newID] = randomSkill();
									game.domesticSkills[newID] = randomSkill();
									game.specialSkills[newID] = randomSkill();
								}
							}
							else if (skillCount == 2)
							{
								if (nextRandom() % 3 == 1)
								{
									game.tacticSkills[newID] = randomSkill();
									game.combatSkills[newID] = randomSkill();
								}
								else if (nextRandom() % 2 == 1)
								{
									game.combatSkills[newID] = randomSkill();
									game.domesticSkills[newID] = randomSkill();
								}
								else if (nextRandom() % 2 == 1)
								{
									game.tacticSkills[newID] = randomSkill();
									game.domesticSkills[newID] = randomSkill();
								}
								else
								{
									game.tacticSkills[newID] = randomSkill();
									game.specialSkills[newID] = randomSkill();
								}
							}
							else if (skillCount == 1)
							{
								if (nextRandom() % 4 == 1)
								{
									game.combatSkills[newID] = randomSkill();
								}
								else if (nextRandom() % 3 == 1)
								{
									game.tacticSkills[newID] = randomSkill();
								}
								else if (nextRandom() % 2 == 1)
								{
									game.specialSkills[newID] = randomSkill();
								}
								else
								{
									game.domesticSkills[newID] = randomSkill();
								}
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						// The rolled values shown on the creation screen override the random ones
						game.infantryGrades[newID] = rolledGrades[0];
						game.cavalryGrades[newID] = rolledGrades[1];
						game.archerGrades[newID] = rolledGrades[2];
						game.tacticSkills[newID] = rolledSkillMasks[0];
						game.combatSkills[newID] = rolledSkillMasks[1];
						game.domesticSkills[newID] = rolledSkillMasks[2];
						game.specialSkills[newID] = rolledSkillMasks[3];
						// The queue is compacted after the new general is written, so its slot is
						// included the same way as after a delete.
						game.saveCustomGenerals();
						messagePending = true;
						popupMessage = "\u521b\u5efa\u6210\u529f!";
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
			case BattleThread.KEY_BACK:
				menuIndex = 2;
				switchScreen((byte) 1);
				return;
			case BattleThread.KEY_DOWN:
				if (avatarPickerOpen)
				{
					if (templateIndex == 0)
					{
						// Choice 0 cycles through avatarImageIds entries 0-4 and choice 1 through
						// entries 5-9. Both wrap around at each end.
						if (avatarChoices[0] < 4) avatarChoices[0] = (byte) (avatarChoices[0] + 1);
							else avatarChoices[0] = 0;
						images[1] = null;
						images[1] = loadImage(avatarImageIds[avatarChoices[0]]);
					}
					else if (templateIndex == 1)
					{
						if (avatarChoices[1] < 9) avatarChoices[1] = (byte) (avatarChoices[1] + 1);
							else avatarChoices[1] = 5;
						images[1] = null;
						images[1] = loadImage(avatarImageIds[avatarChoices[1]]);
					}
					else
					{
						images[1] = null;
						// The third choice ignores the direction pressed and picks a random index
						// over the whole of avatarImageIds.
						avatarChoices[2] = (byte) (nextRandom() % avatarImageIds.length);
						images[1] = loadImage(avatarImageIds[avatarChoices[2]]);
					}
					return;
				}
				if (statEditActive)
				{
					// In stat-edit mode, menu rows 2 and above map to stat columns 0 and up. A
					// stat can drop no lower than its baseStatTable floor, and every point removed
					// goes into the spare pool in column 6.
					if (statValues[templateIndex][menuIndex - 2] > baseStatTable[templateIndex][menuIndex - 2])
					{
						statValues[templateIndex][menuIndex - 2]--;
						statValues[templateIndex][6]++;
					}
					return;
				}
				// The reroll below runs on every press of this key that reaches here, even when
				// createStep is already 2.
				if (createStep < 2) createStep++;
				{
					Random pointRandom = new Random();
					for (int i = 0; i < rolledGrades.length; i++)
						rolledGrades[i] = (byte) Math.abs(pointRandom.nextInt() % (baseStatTable[0][1] / 20));
					short[] skills = randomSkills();
					for (int i = 0; i < skills.length; i++)
						rolledSkillMasks[i] = skills[i];
					rolledAffinity = game.randomAffinity();
				}
				return;
			case BattleThread.KEY_UP:
				if (avatarPickerOpen)
				{
					if (templateIndex == 0)
					{
						if (avatarChoices[0] > 0) avatarChoices[0] = (byte) (avatarChoices[0] - 1);
							else avatarChoices[0] = 4;
						images[1] = null;
						images[1] = loadImage(avatarImageIds[avatarChoices[0]]);
					}
					else if (templateIndex == 1)
					{
						if (avatarChoices[1] > 5) avatarChoices[1] = (byte) (avatarChoices[1] - 1);
							else avatarChoices[1] = 9;
						images[1] = null;
						images[1] = loadImage(avatarImageIds[avatarChoices[1]]);
					}
					else
					{
						images[1] = null;
						avatarChoices[2] = (byte) (nextRandom() % avatarImageIds.length);
						images[1] = loadImage(avatarImageIds[avatarChoices[2]]);
					}
					return;
				}
				if (statEditActive)
				{
					// Raising a stat needs a spare point in column 6, and each stat is capped at
					// 90.
					if (statValues[templateIndex][menuIndex - 2] < 90 && statValues[templateIndex][6] > 0)
					{
						statValues[templateIndex][menuIndex - 2]++;
						statValues[templateIndex][6]--;
					}
					return;
				}
				if (createStep > 0) createStep--;
				return;
			case BattleThread.KEY_RIGHT:
				if (statEditActive || avatarPickerOpen) return;
				if (createStep == 0)
				{
					if (templateIndex < 2)
					{
						templateIndex++;
						if (templateIndex == 0)
						{
							images[1] = null;
							images[1] = loadImage(avatarImageIds[0]);
						}
						else if (templateIndex == 1)
						{
							images[1] = null;
							images[1] = loadImage(avatarImageIds[5]);
						}
					}
					if (templateIndex == 2)
					{
						byte[] values = randomStats();
						// The random option takes its city choice from the first rolled stat mod
						// 10, so the picture index is 0-9.
						avatarChoices[2] = (byte) (values[0] % 10);
						images[1] = null;
						images[1] = loadImage(avatarImageIds[avatarChoices[2]]);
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
				confirmChoice ^= 1;
				return;
			case BattleThread.KEY_LEFT:
				if (statEditActive || avatarPickerOpen) return;
				if (createStep == 0)
				{
					if (templateIndex > 0)
					{
						templateIndex--;
						if (templateIndex == 0)
						{
							images[1] = null;
							images[1] = loadImage(avatarImageIds[0]);
						}
						else if (templateIndex == 1)
						{
							images[1] = null;
							images[1] = loadImage(avatarImageIds[5]);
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
					if (menuIndex < 2) statEditActive = false;
					return;
				}
				confirmChoice ^= 1;
				return;
			default:
				return;
			}
		}

		switch (keyAction)
		{
		case BattleThread.KEY_BACK:
			// Back first leaves the create submenu if it is open. Otherwise it only acts on city
			// screen 1, where it first cancels a pending confirmation.
			if (customMenuOpen) { customMenuOpen = false; customMenuIndex = 0; return; }
			if (titleStep == 1)
			{
				if (confirming)
				{
					confirming = false;
					confirmChoice = 0;
					return;
				}
				menuIndex = 0;
				titleStep = 0;
				if (loadGameChosen) game.selectRecord((byte) 5);
				return;
			}
			return;
		case BattleThread.KEY_UP:
			if (confirming) return;
			if (titleStep == 0 && customMenuOpen)
			{
				if (customMenuIndex > 0) customMenuIndex--;
				return;
			}
			else if (titleStep == 1)
			{
				if (menuVisible && menuIndex > 0) { menuIndex = (byte) (menuIndex - 1); return; }
				if (loadGameChosen && !confirming && menuIndex > 0) { menuIndex = (byte) (menuIndex - 1); return; }
				return;
			}
			else if (titleStep != 2) return;
			// On the ruler list (titleStep 2) the selection stays in 1-8: it wraps from 8 back to
			// 1 and is clamped at 1 going up. Each move reloads the portrait into images[3].
			menuIndex = (byte) (menuIndex - 1);
			if (menuIndex <= 0) menuIndex = 1;
			images[3] = null;
			images[3] = loadAvatar(game.avatarIds[game.rulerGenerals[menuIndex]]);
			return;
		case BattleThread.KEY_DOWN:
			if (confirming) return;
			if (titleStep == 0 && customMenuOpen)
			{
				if (customMenuIndex <= 0) customMenuIndex++;
				return;
			}
			if (titleStep == 1)
			{
				if (menuVisible && menuIndex < 2)
				{
					menuIndex = (byte) (menuIndex + 1);
					return;
				}
				if (loadGameChosen && !confirming && menuIndex < 2)
				{
					menuIndex = (byte) (menuIndex + 1);
				}
				return;
			}
			if (titleStep == 2)
			{
				menuIndex = (byte) (menuIndex + 1);
				if (menuIndex > 8) menuIndex = 1;
				images[3] = null;
				images[3] = loadAvatar(game.avatarIds[game.rulerGenerals[menuIndex]]);
			}
			return;
		case BattleThread.KEY_LEFT:
			if (titleStep == 0 && !customMenuOpen)
			{
				menuIndex = (byte) (menuIndex - 1);
				// The main menu wraps around across mainMenuCount entries in both directions.
				if (menuIndex < 0) menuIndex = (byte) (mainMenuCount - 1);
				return;
			}
			if (titleStep != 2 && !confirming) return;
			confirmChoice ^= 1;
			return;
		case BattleThread.KEY_RIGHT:
			if (titleStep == 0 && !customMenuOpen)
			{
				menuIndex = (byte) (menuIndex + 1);
				if (menuIndex > mainMenuCount - 1) menuIndex = 0;
				return;
			}
			if (titleStep != 2 && !confirming) return;
			confirmChoice ^= 1;
			return;
		case BattleThread.KEY_FIRE:
			switch (titleStep)
			{
			case 0:
				if (customMenuOpen)
				{
					if (customMenuIndex == 0)
					{
						// A findFreeSlot result of 0 means no free custom slot is left.
						if (findFreeSlot() == 0)
						{
							messagePending = true;
							popupMessage = "\u81ea\u5efa\u6b66\u5c06\u6570\u91cf\u5df2\u6ee1!";
						}
						else switchScreen((byte) 27);
					}
					else
					{
						if (game.hasCustomGenerals())
						{
							game.mode = 113;
							switchScreen((byte) 7);
						}
						else
						{
							messagePending = true;
							popupMessage = "\u5c1a\u65e0\u81ea\u5efa\u6b66\u5c06!";
						}
					}
					customMenuOpen = false;
					customMenuIndex = 0;
				}
				else
				{
					switch (menuIndex)
					{
					case 1:
						titleStep = 1;
						loadGameChosen = true;
						menuVisible = false;
						game.loadSlots();
						return;
					case 3:
						switchScreen((byte) 25);
						return;
					case 4:
						midlet.exitApp();
						return;
					case 2:
						customMenuOpen = true;
						if (dialogImage == null) dialogImage = loadLibImage(20);
						if (cursorImage == null) cursorImage = loadLibImage(109);
						return;
					case 0:
						titleStep = 1;
						menuVisible = true;
						return;
					default:
						return;
					}
				}
				return;
			case 2:
				if (confirmChoice == 0)
				{
					// Entry 8 of the ruler list leads to the custom-general list instead of a
					// ruler. That list opens only when custom generals exist.
					if (menuIndex == 8)
					{
						logDebug("result:" + game.hasCustomGenerals());
						if (game.hasCustomGenerals())
						{
							game.mode = 112;
							switchScreen((byte) 7);
						}
						else
						{
							messagePending = true;
							popupMessage = "\u6b66\u5c06\u5c1a\u672a\u521b\u5efa!";
						}
						return;
					}
					game.chooseRuler(game.rulerSlots[menuIndex]);
					return;
				}
				menuIndex = 0;
				confirmChoice = 0;
				titleStep = 0;
				return;
			case 1:
				if (menuVisible)
				{
					menuVisible = false;
					// Scenario numbers start at 1, so menu row 0 becomes scenario 1.
					game.scenario = (byte) (menuIndex + 1);
					titleStep = 2;
					menuIndex = 1;
					message = "\u8bf7\u9009\u62e9\u626e\u6f14\u541b\u4e3b";
					images[2] = loadLibImage(110);
					images[3] = loadAvatar(game.avatarIds[game.rulerGenerals[menuIndex]]);
					images[4] = loadLibImage(15);
					return;
				}
				if (loadGameChosen)
				{
					if (confirming)
					{
						logDebug("curDecide:" + confirmChoice);
						if (confirmChoice == 0)
						{
							// An action is only set for a city whose garrison is not zero.
							// Confirming on an empty one does nothing and leaves the dialog open.
							if (game.recordFlags[menuIndex] != 0)
							{
								game.selectRecord(menuIndex);
								return;
							}
							else
							{
								return;
							}
						}
						titleStep = 0;
						game.selectRecord((byte) 5);
						return;
					}
					if (game.recordFlags[menuIndex] != 0)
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
