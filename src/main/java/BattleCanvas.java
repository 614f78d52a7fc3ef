import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 主游戏画布，继承自GameCanvas类，实现命令监听接口。
 */
public final class BattleCanvas extends GameCanvas implements CommandListener {
	public boolean started = false;
	private Random random;
	private byte phase;
	private Image[] images;
	private Image backgroundImage;
	private Image frameImage;
	private Image titleImage;
	private Image mapImage;
	private Image iconImage;
	private Image cursorImage;
	private Image panelImage;
	private Image portraitImage;
	private byte keyAction;
	private BattleThread game;
	private int screenWidth;
	private int screenHeight;
	private byte menuIndex;
	private byte cursorIndex;
	private byte column;
	private boolean messagePending;
	private boolean confirming;
	private boolean busy;
	private byte hintIndex;
	private byte actionB;
	private byte actionC;
	private byte actionD;
	private byte actionE;
	private byte[] tempBytes;
	private int[] palette = { 16777215, 3329330, 3092303, 32767, 16776960, 10040013, 16720896, 12326679, 15147367, 2211047,
			9299745, 6513507 };
	private String message;
	private String message2;
	private String line;
	private Font font;
	private int textWidth;
	private int textHeight;
	private Player musicPlayer;
	private VolumeControl volumeControl;
	private byte musicId;
	private byte pendingAction;
	private boolean hasSelection;
	private byte[] animTable;
	private byte chapter;
	private byte cityIndex;
	private byte groupIndex;
	private int columnWidth;
	private byte[][] cityGrid;
	private byte gridRow;
	private boolean gridDirty;
	private short selectedGeneral;
	private short[] generalList;
	private byte generalCount;
	private boolean listOpen;
	private byte listTop;
	private byte listCursor;
	private boolean dialogOpen;
	private boolean waitingKey;
	private boolean soundOn;
	private byte digitCount;
	private byte[] digits;
	private short inputValue;
	private byte inputCursor;
	private byte[][] orderSlots;
	private short orderTarget;
	private boolean orderReady;
	private short[] attackPower;
	private short[] amounts;
	private short battleTimer;
	private byte battleStep;
	private boolean battleOver;
	private int frameCounter;
	private boolean animating;
	private Sango game2;
	private byte popupType;
	private boolean popupShown;
	private boolean confirmShown;
	private byte attackerIndex;
	private byte defenderIndex;
	private byte attackerCity;
	private byte defenderCity;
	private byte terrain;
	private byte weather;
	private byte morale;
	private byte rounds;
	private byte result;
	private short maxActions;
	private short actionsLeft;
	private boolean showMap;
	private boolean showInfo;
	private boolean showStats;
	private boolean showHelp;
	private boolean showLog;
	private boolean showOptions;
	boolean paintPending;
	boolean updatePending;
	private boolean inBattle;
	private byte battleMode;
	private byte lineHeight;
	private byte scrollOffset;
	private boolean scrollUp;
	private boolean cancelled;
	private byte selectCount;
	private boolean selectMode;
	private boolean multiSelect;
	private boolean selectDone;
	private String statusText;
	public byte gameState;
	private short mapX;
	private short mapY;
	public short viewX;
	public short viewY;
	public boolean viewChanged;
	private boolean mapScrolling;
	public byte turnPhase;
	private short cursorX;
	private short cursorY;
	private short targetX;
	private short targetY;
	public byte speed;
	private byte season;
	boolean saving;
	private int startTime;
	private int elapsed;
	public boolean loaded;
	public boolean exiting;
	public boolean resumed;
	private byte eventId;
	private boolean eventActive;
	private boolean eventDone;
	private byte tabIndex;
	private byte pageIndex;
	private byte pageCount;
	private byte itemIndex;
	private byte itemCount;
	private byte itemTop;
	private boolean showCursor;
	private byte blinkCounter;
	private boolean blinkOn;
	private byte commandIndex;
	private byte commandCount;
	private byte commandTop;
	private boolean commandMenuOpen;
	private String promptText;
	private byte lastCommand;
	public boolean gameOver;
	private int score;
	private boolean victory;
	private boolean defeat;
	private byte endingId;
	private int gold;
	private int food;
	private int troops;
	private int population;
	private int difficulty;
	private boolean cheated;
	public boolean exitRequested;
	private Form nameForm;
	private Command okCommand;
	private Command backCommand;
	private TextField nameField;
	private TextField userField;
	private TextField passwordField;
	private String dateText;
	private byte[] choiceIdx;
	private short[] layoutCoords;
	private byte[][] statValues;
	private short[] cityCodes;
	private byte createStep;
	private byte createIndex;
	private boolean hasNetwork;
	private boolean editorOpen;
	private String inputText;
	private int scrollX;
	private boolean loginPending;
	private boolean loginFailed;
	private String lastError;
	private boolean loggedIn;
	private boolean menuVisible;
	private boolean debug;
	private Image splashImage;
	byte count;
	boolean armed;
	boolean hasShop;
	boolean flagS;
	boolean busy6;
	boolean endTurn;
	private byte[] assignedPoints;
	private short[] cachedShorts;
	private short cachedCount;
	private byte[][] cachedTable;
	private byte cachedSeed;

	/**
	 * Passing false to GameCanvas keeps the normal key events, so keyPressed and keyReleased are
	 * still delivered as well as getKeyStates.
	 */
	public BattleCanvas(final Sango sango) {
		super(false);
		this.animTable = new byte[] { 0, 1, 0 };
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
		this.attackPower = new short[3];
		this.amounts = new short[3];
		this.choiceIdx = new byte[] { 0, 5, 0 };
		// There are 28 values, read as a flat list. The array must not be resized without updating
		// every place that reads it.
		this.layoutCoords = new short[] { 34, 126, 55, 68, 144, 123, 66, 21, 124, 148, 29, 22, 180, 148, 29, 22, 124, 176, 29, 22, 180, 176, 29, 22, 124, 202, 180, 202 };
		this.cityCodes = new short[] { 234, 235, 236, 237, 238, 229, 230, 231, 232, 233 };
		final String[] emptySlotNames = { "\u5c1a\u65e0\u5b58\u6863", "\u5c1a\u65e0\u5b58\u6863", "\u5c1a\u65e0\u5b58\u6863" };
		this.count = 0;
		// The first two rows are only defaults. setListener overwrites all three rows from the
		// resource file. The third row stays all zero until then.
		this.cachedTable = new byte[][] { { 20, 80, 60, 60, 50, 80, 80 }, { 80, 20, 80, 50, 80, 40, 80 }, new byte[7] };
		this.random = new Random();
		this.phase = 0;
		this.images = new Image[10];
		this.keyAction = 0;
		this.menuIndex = 0;
		this.cursorIndex = 0;
		this.column = 0;
		this.messagePending = false;
		this.confirming = false;
		this.busy = false;
		this.hintIndex = 0;
		this.actionB = 0;
		this.actionC = 0;
		this.actionD = 0;
		this.actionE = 0;
		this.message = "";
		this.message2 = null;
		this.line = null;
		this.musicPlayer = null;
		this.volumeControl = null;
		this.musicId = 0;
		this.pendingAction = 1;
		this.hasSelection = false;
		this.chapter = 0;
		this.cityIndex = 0;
		this.groupIndex = 5;
		this.columnWidth = 8;
		this.gridRow = 0;
		this.gridDirty = false;
		this.selectedGeneral = 0;
		this.generalList = new short[10];
		this.generalCount = 0;
		this.listOpen = false;
		this.listTop = 0;
		this.listCursor = 0;
		this.dialogOpen = false;
		this.waitingKey = false;
		this.soundOn = true;
		this.digitCount = 0;
		this.inputValue = 0;
		this.inputCursor = 0;
		this.orderSlots = new byte[10][4];
		this.orderTarget = 0;
		this.orderReady = false;
		this.battleTimer = 0;
		this.battleStep = 0;
		this.battleOver = false;
		this.frameCounter = 0;
		this.animating = false;
		this.popupType = 0;
		this.popupShown = false;
		this.confirmShown = false;
		this.attackerIndex = 0;
		this.defenderIndex = 0;
		this.attackerCity = 0;
		this.defenderCity = 0;
		this.terrain = 0;
		this.weather = 0;
		this.morale = 0;
		this.rounds = 0;
		this.result = 0;
		this.maxActions = 3;
		this.actionsLeft = 3;
		this.showMap = false;
		this.showInfo = false;
		this.showStats = false;
		this.showHelp = false;
		this.showLog = false;
		this.showOptions = false;
		this.paintPending = false;
		this.updatePending = false;
		this.inBattle = false;
		this.battleMode = 0;
		this.lineHeight = 16;
		this.scrollOffset = 0;
		this.scrollUp = false;
		this.cancelled = false;
		this.selectCount = 0;
		this.selectMode = false;
		this.multiSelect = false;
		this.selectDone = false;
		this.gameState = 0;
		this.viewChanged = false;
		this.mapScrolling = false;
		this.turnPhase = 0;
		this.cursorX = 0;
		this.cursorY = 0;
		this.targetX = 0;
		this.targetY = 0;
		this.speed = 1;
		this.season = 0;
		this.saving = false;
		this.loaded = false;
		this.exiting = false;
		this.resumed = false;
		this.eventId = 0;
		this.eventActive = false;
		this.eventDone = false;
		this.tabIndex = 0;
		this.pageIndex = 0;
		this.pageCount = 1;
		this.itemIndex = 0;
		this.itemCount = 0;
		this.itemTop = 0;
		this.showCursor = true;
		this.blinkCounter = 0;
		this.commandIndex = 0;
		this.commandCount = 0;
		this.commandTop = 0;
		this.promptText = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";
		this.lastCommand = -1;
		this.gameOver = false;
		this.victory = false;
		this.defeat = false;
		this.difficulty = 1;
		this.cheated = false;
		this.exitRequested = false;
		// Command types 4 and 7 are the MIDP constants Command.OK and Command.EXIT, each with
		// priority 1.
		this.okCommand = new Command("\u786e\u5b9a", 4, 1);
		this.backCommand = new Command("\u8fd4\u56de", 7, 1);
		// The name field accepts at most 4 characters.
		this.nameField = new TextField("\u6b66\u5c06\u540d", "", 4, 0);
		this.userField = new TextField("\u7528\u6237:", "", 30, 0);
		// Constraint 65536 is TextField.PASSWORD, so the entered text is masked.
		this.passwordField = new TextField("\u53e3\u4ee4:", "", 10, 65536);
		this.dateText = null;
		this.statValues = new byte[3][7];
		this.assignedPoints = new byte[3];
		this.cachedShorts = new short[4];
		this.createStep = 0;
		this.createIndex = 0;
		this.hasNetwork = false;
		this.editorOpen = false;
		this.inputText = "";
		this.scrollX = 0;
		this.loginPending = false;
		this.loginFailed = false;
		this.lastError = "";
		this.loggedIn = false;
		new CanvasTimer(this);
		this.menuVisible = false;
		this.debug = true;
		// The screen size is fixed at 240 by 320 rather than read from getWidth and getHeight, so
		// layout assumes that size even after full-screen mode changes the real canvas.
		setFullScreenMode(true);
		this.screenWidth = 240;
		this.screenHeight = 320;
		this.game2 = sango;
		// This overwrites the empty string set above. System.getProperty may return null if the
		// platform does not define this key.
		this.lastError = System.getProperty("microedition.platform");
	}

	/**
	 * 设置资源管理对象，并从 /lib97.jg 解密读取属性表
	 * 
	 * @param game 资源管理对象
	 */
	public final void setListener(final BattleThread game) {
		this.game = game;
		// The resource must hold at least 22 bytes. That is 21 for the 3 by 7 table and one for
		// cachedSeed. A shorter file throws ArrayIndexOutOfBoundsException.
		final byte[] result = this.game.readResource("/lib97.jg");
		// The fixed seed makes the Random produce the same sequence on every run. Decoding
		// therefore depends on using a fresh instance seeded with 0x32.
		final Random random = new Random(0x32);
		byte index = 0;
		// Bytes must be decoded strictly in file order from index 0. Each call draws from the same
		// Random, so skipping or reordering bytes shifts the sequence for every byte after it.
		for (int i = 0; i < result.length; ++i) {
			result[i] = BattleThread.decryptByte(result[i], random);
		}
		// The table is filled row by row. For example, result[7] lands in cachedTable[1][0] and
		// result[20] in cachedTable[2][6].
		for (int j = 0; j < this.cachedTable.length; ++j) {
			for (int k = 0; k < this.cachedTable[j].length; ++k) {
				this.cachedTable[j][k] = result[index++];
			}
		}
		// After the loops, index is 21, the first byte after the table.
		this.cachedSeed = result[index];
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
	public final void setVibrate(final boolean vibrate) {
		// The parameter value is stored in the cancelled field.
		this.cancelled = vibrate;
	}
}
