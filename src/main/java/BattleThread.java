import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * 游戏引擎线程：数据模型、剧本流程、电脑君主、战争、野战与单挑。画布的按键由本线程按当前场景分派，
 * 画布通过各个回调方法把玩家的选择交回来。
 */
public class BattleThread extends Thread {

	// 按键常量，画布的 keyPressed 和各场景的按键处理使用
	static final byte KEY_UP = 1;
	static final byte KEY_DOWN = 2;
	static final byte KEY_LEFT = 4;
	static final byte KEY_RIGHT = 8;
	static final byte KEY_FIRE = 16;
	static final byte KEY_BACK = 32;

	// 按键分派的场景
	private static final byte CTX_TITLE = 0;
	private static final byte CTX_GAME = 1;
	private static final byte CTX_WAR = 2;
	private static final byte CTX_FIELD = 3;
	private static final byte CTX_DUEL = 4;
	private static final byte CTX_KEY = 5;
	private static final byte CTX_IDLE = 6;

	static final int GENERALS = 239;
	static final int CITIES = 49;
	static final int RULERS = 9;
	static final int ITEMS = 36;
	static final int UNITS = 10;
	private static final int FIELD_UNITS = 10;
	private static final short CUSTOM_FIRST = 229;

	private BattleCanvas canvas;
	private final Random random = new Random();
	private volatile boolean running = true;
	private volatile byte context = CTX_IDLE;
	private volatile boolean answered;
	private volatile int answer;
	private volatile byte startRequest;
	private byte loadedScenario;

	// ---- 剧本与控制 ----
	volatile byte phase;
	byte mode;
	byte actionCount;
	byte returnMenu;
	byte recruitMode = 2;
	boolean canCancel;
	boolean singleSelection;
	boolean autoSave;
	byte lastUnit;
	byte scenario = 1;
	byte curCity;
	byte playerRuler;
	short year;
	byte month;
	byte current2;
	byte currentFaction;
	byte current;
	short attacker;
	short duration;
	int label = 95;
	byte actionType;
	short actionValue;
	byte eventIndex;
	byte eventId;
	short turnCount;
	byte battleType;
	int rating;
	int score;
	short aiLevel;
	byte difficulty = 1;

	// ---- 城市，下标为城市编号 ----
	String[] labels2 = { "", "襄平", "北平", "晋阳", "西河", "河东", "上党", "代郡", "南皮", "洛阳", "长安",
			"许昌", "下邳", "汉中", "梓潼", "西平", "宛城", "陈留", "濮阳", "河内", "江夏", "上庸", "新野", "襄阳", "邺城", "永安",
			"柴桑", "武陵", "江陵", "长沙", "交趾", "零陵", "寿春", "汝南", "广陵", "吴郡", "建业", "北海", "巴西", "武都", "成都",
			"云南", "江州", "建宁", "安定", "天水", "南海", "武威", "西凉" };
	short[] owners = new short[CITIES];
	byte[] cityRulers = new byte[CITIES];
	short[] targets = new short[CITIES];
	short[] kinds = new short[CITIES];
	int[] unitExp = new int[CITIES];
	byte[] sizes = new byte[CITIES];
	short[][] slots = new short[CITIES][UNITS * 3];
	short[] totalPower = new short[CITIES];
	short[] attack = new short[CITIES];
	short[] bonus = new short[CITIES];
	short[] levels2 = new short[CITIES];
	short[] attackPower2 = new short[CITIES];
	short[] alphaTable = new short[CITIES];
	byte[] storedGoods = new byte[CITIES];
	short[] troops = new short[CITIES];
	byte[] foodStock = new byte[CITIES];
	byte[] cityStock = new byte[CITIES];
	private boolean[] attacked = new boolean[CITIES];

	// ---- 武将，下标为武将编号 ----
	String[] labels3 = new String[GENERALS];
	short[] alive2 = new short[GENERALS];
	byte[] armyLevel = new byte[GENERALS];
	short[] cardBonuses = new short[GENERALS];
	short[] positions = new short[GENERALS];
	byte[] defense = new byte[GENERALS];
	byte[] cardSlots = new byte[GENERALS];
	byte[] morale = new byte[GENERALS];
	byte[] attackBonus = new byte[GENERALS];
	byte[] agilities = new byte[GENERALS];
	byte[] levels = new byte[GENERALS];
	byte[] capacity = new byte[GENERALS];
	short[] powers = new short[GENERALS];
	byte[] cardOwners = new byte[GENERALS];
	byte[] cardFlags = new byte[GENERALS];
	byte[] ages = new byte[GENERALS];
	byte[] cardTags = new byte[GENERALS];
	byte[] cardKeys = new byte[GENERALS];
	byte[] bottomBuffer = new byte[GENERALS];
	byte[] cardLinks = new byte[GENERALS];
	byte[] cardRefs = new byte[GENERALS];
	byte[] armor = new byte[GENERALS];
	byte[] attacks = new byte[GENERALS];
	byte[] attackLevels = new byte[GENERALS];
	short[] bonusA = new short[GENERALS];
	short[] bonusMaskB = new short[GENERALS];
	short[] bonusC = new short[GENERALS];
	short[] bonusD = new short[GENERALS];
	byte[] statBonus = new byte[GENERALS];
	boolean[] visited = new boolean[GENERALS];
	short[] customAvatarIds = new short[3];
	private boolean[] acted = new boolean[GENERALS];
	private byte[] home = new byte[GENERALS];

	// ---- 君主，下标为势力编号 1..8 ----
	short[] baseStats = new short[RULERS];
	byte[] rulerColors = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	short[] groupCounts2 = new short[RULERS];
	byte[] slotFlags = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	private byte[] allyMonths = new byte[RULERS];

	// ---- 临时名单 ----
	byte[] candidates = new byte[CITIES];
	byte candidateCount2;
	short[] candidates2 = new short[UNITS * 3];
	byte selectedCount;
	short[] candidates3 = new short[UNITS * 3];
	byte candidateCount;
	private short[] members = new short[UNITS * 3];
	private byte memberCount;
	private short customRuler;

	// ---- 物品：名称、重量、攻击力或防御力、价格；23 以下为兵器，24 以上为防具和坐骑 ----
	String[] labels = { "无", "铁剑", "钢剑", "长剑", "宝剑", "长枪", "铁枪", "大刀", "长戟", "短弓", "长弓",
			"强弩", "连弩", "战斧", "铁胎弓", "青龙刀", "双股剑", "七星刀", "古锭刀", "双铁戟", "流星锤", "方天戟", "倚天剑", "蛇矛", "布衣",
			"皮甲", "铁甲", "锁子甲", "明光铠", "藤甲", "赤兔马", "的卢马", "", "", "", "" };
	byte[] flags = { 0, 2, 3, 3, 2, 4, 5, 6, 6, 2, 3, 4, 4, 7, 5, 9, 4, 2, 5, 8, 6, 10, 3, 8, 1, 3,
			6, 5, 7, 2, 0, 0, 0, 0, 0, 0 };
	short[] bonusTable = { 0, 5, 8, 10, 14, 8, 11, 13, 15, 6, 9, 12, 15, 16, 17, 25, 18, 16, 18, 20,
			17, 26, 22, 25, 0, 5, 10, 14, 18, 12, 20, 15, 0, 0, 0, 0 };
	short[] cityIds = { 0, 100, 300, 500, 1000, 200, 400, 600, 900, 150, 350, 700, 1200, 1500, 1800,
			3000, 2000, 2000, 2200, 2400, 1600, 3000, 2500, 3000, 0, 200, 600, 1200, 2000, 1000, 3000, 2000, 0, 0, 0, 0 };
	byte[][] armorSets = { { 1, 2, 3, 15 }, { 1, 2, 3, 4 }, { 1, 2, 4, 23 } };
	byte[][] armorStats = { { 5, 6, 7, 21 }, { 5, 6, 7, 8 }, { 5, 6, 8, 13 } };
	byte[][] armorBonuses = { { 9, 10, 11, 22 }, { 9, 10, 11, 12 }, { 9, 10, 12, 14 } };
	byte[][] armorCosts = { { 25, 26, 27, 31 }, { 25, 26, 27, 28 }, { 25, 26, 28, 29 } };

	// ---- 存档 ----
	byte[] recordFlags = new byte[3];
	String[] recordTitles = { "", "", "" };
	short[] recordYears = new short[3];
	byte[] recordMonths = new byte[3];
	String accountName;
	String accountKey;

	// ---- 战场，grid[y][x] 低四位为地形，0x40 我军，0x80 敌军，0x20 石阵 ----
	byte[][] grid = new byte[19][24];
	byte gridWidth = 24;
	byte gridHeight = 19;
	byte unitCount;
	byte[] unitXs = new byte[UNITS];
	byte[] unitYs = new byte[UNITS];
	short[] unitGenerals = new short[UNITS];
	byte[] unitStates = new byte[UNITS];
	byte[] movedFlags = new byte[UNITS];
	byte[] movePoints = new byte[UNITS];
	byte bonusCount;
	byte[] colIdx = new byte[UNITS];
	byte[] ownRows = new byte[UNITS];
	short[] frameIndex = new short[UNITS];
	byte[] nodeStates = new byte[UNITS];
	private byte[] enemyMoves = new byte[UNITS];
	boolean busy;
	short attackDeltaA;
	short attackDeltaB;
	short cameraXFood;
	short bossHpGoldAlt;
	short difficultyLevel;
	byte enemyLevel;
	byte enemyStyle;
	String battleMessage = "";
	short currentCell;
	byte cursorSlotA;
	byte cursorSlotB;
	private byte warCity;
	private byte enemyRuler;
	private boolean playerAttacks;
	private boolean forcedRetreat;
	private boolean warWon;
	private boolean warOver;
	private boolean[] joined = new boolean[UNITS];
	// 我军投敌的武将
	private boolean[] deserted = new boolean[UNITS];

	// ---- 野战 ----
	byte gamma;
	short cooldownA;
	byte bonusLevel;
	byte[] bonusTypes = new byte[4];
	short actionsTaken;
	short cursorMode;
	boolean enabled;
	byte actionCode;
	byte pendingMove;
	short[] attackSums = new short[4];
	short[] bonusDefense = new short[4];
	short[][] bonusTable2 = new short[2][4];
	short[][] atkTable = new short[2][4];
	byte[][] board = new byte[7][16];
	byte bitDepth = 16;
	byte channelCount = 7;
	byte allyCount;
	byte armySizeB;
	byte[][] cols = new byte[2][FIELD_UNITS];
	byte[][] rows = new byte[2][FIELD_UNITS];
	boolean[][] alive = new boolean[2][FIELD_UNITS];
	short[][] values = new short[2][FIELD_UNITS];
	byte[][] lastMove = new byte[2][FIELD_UNITS];
	byte[][] blockTable = new byte[2][FIELD_UNITS];
	boolean[][] visited2 = new boolean[2][FIELD_UNITS];
	private byte[][] groupOf = new byte[2][FIELD_UNITS];
	private byte[] formation = new byte[2];
	private int fieldFrame;
	private short fieldSteps;
	private boolean fieldOver;

	// ---- 单挑 ----
	byte bonusB;
	short arrowFromY;
	short damageTaken;
	short lastTick;
	short goalX;
	short clickY;
	short clickX;
	short kindB;
	private byte special = -2;

	// ---- 游戏数据 ----
	// 城市规模（1 小 2 中 3 大），下标为城市编号
		private static final byte[] CITY_SIZES = { 0, 1, 2, 2, 1, 2, 1, 1, 2, 3, 3, 3, 2, 2, 1, 1, 2, 2, 2, 2, 2, 1, 1, 3, 3, 1, 2,
			1, 2, 2, 1, 1, 2, 2, 2, 2, 3, 2, 1, 1, 3, 1, 2, 1, 1, 2, 1, 1, 2 };
	// 城市在地图上的行、列，与画布的 cityGrid 相同，用来判断相邻
	private static final byte[] CITY_POS = { 0, 0, 13, 53, 17, 42, 20, 32, 23, 26, 31, 26, 25, 31, 18, 36, 27, 48, 33, 34, 35,
			25, 37, 33, 42, 47, 38, 19, 40, 10, 35, 5, 38, 28, 37, 41, 31, 39, 30, 31, 45, 33, 41, 24, 44, 29, 46, 25, 28, 42, 45,
			21, 51, 36, 52, 29, 50, 25, 58, 32, 64, 28, 59, 24, 44, 39, 41, 31, 46, 52, 49, 53, 47, 44, 31, 46, 43, 17, 37, 14,
			47, 11, 51, 6, 50, 19, 55, 13, 33, 17, 30, 20, 65, 37, 19, 24, 19, 20 };

	// 武将名与统率、武力、智力、政治、魅力，下标为武将编号
	private static final String[] GENERAL_NAMES = { "", "曹操", "刘备", "孙坚", "袁绍", "关羽", "张飞", "董卓", "袁术", "刘表",
			"公孙瓒", "孙策", "孙权", "刘璋", "马腾", "张鲁", "夏侯惇", "夏侯渊", "曹仁", "许褚", "典韦", "荀彧", "郭嘉", "程昱", "张辽",
			"徐晃", "吕布", "赵云", "诸葛亮", "简雍", "糜竺", "孙乾", "黄忠", "魏延", "周瑜", "鲁肃", "吕蒙", "甘宁", "黄盖", "程普",
			"太史慈", "张昭", "颜良", "文丑", "田丰", "沮授", "审配", "张郃", "高览", "李儒", "华雄", "李傕", "郭汜", "张济", "纪灵",
			"张勋", "阎象", "杨弘", "蒯良", "蒯越", "蔡瑁", "黄祖", "文聘", "严颜", "张任", "法正", "黄权", "马超", "庞德", "马岱",
			"韩遂", "阎圃", "杨松", "张卫", "陈宫", "高顺", "张绣", "贾诩", "严纲", "田楷", "单经", "刘琦", "伊籍", "徐庶", "庞统",
			"陆逊", "韩当", "周泰", "曹洪", "乐进", "李典" };
	private static final byte[] GENERAL_STATS = { 0, 0, 0, 0, 0, 96, 72, 91, 94, 96, 75, 73, 74, 78, 99, 90, 88, 72, 64, 88,
			81, 69, 70, 60, 90, 95, 97, 75, 62, 93, 85, 98, 30, 22, 45, 86, 87, 70, 15, 35, 63, 65, 62, 40, 50, 60, 49, 72, 76,
			80, 82, 83, 58, 52, 70, 92, 92, 69, 70, 92, 78, 68, 80, 86, 95, 40, 35, 56, 62, 68, 84, 85, 48, 50, 82, 66, 58, 78,
			82, 85, 90, 89, 58, 70, 86, 88, 90, 54, 45, 70, 89, 86, 62, 54, 74, 65, 96, 36, 20, 58, 56, 95, 35, 28, 52, 52, 22,
			95, 98, 90, 60, 15, 98, 85, 82, 72, 48, 90, 80, 60, 93, 92, 78, 58, 78, 86, 90, 67, 48, 69, 86, 100, 26, 13, 40, 91,
			96, 76, 65, 81, 92, 38, 100, 95, 92, 35, 32, 70, 75, 84, 38, 30, 72, 80, 82, 32, 30, 76, 82, 80, 86, 94, 60, 52, 75,
			80, 92, 64, 42, 52, 97, 71, 96, 86, 93, 82, 57, 92, 90, 89, 91, 81, 89, 78, 80, 83, 94, 66, 35, 58, 80, 83, 65, 58,
			70, 84, 78, 72, 68, 78, 82, 93, 62, 52, 74, 30, 18, 84, 96, 80, 80, 93, 42, 38, 60, 78, 94, 30, 32, 58, 74, 36, 94,
			82, 70, 80, 42, 92, 84, 72, 76, 52, 80, 74, 64, 90, 89, 68, 56, 66, 74, 82, 46, 42, 56, 48, 38, 90, 72, 40, 72, 90,
			38, 26, 40, 72, 78, 42, 22, 30, 68, 76, 36, 20, 28, 70, 72, 48, 40, 56, 78, 82, 48, 44, 58, 64, 66, 46, 40, 48, 40,
			30, 78, 76, 62, 36, 30, 70, 72, 56, 52, 32, 88, 84, 74, 60, 44, 86, 80, 68, 72, 68, 72, 70, 48, 70, 72, 50, 48, 50,
			84, 84, 62, 60, 70, 82, 80, 66, 62, 78, 86, 84, 76, 56, 68, 78, 50, 94, 80, 62, 76, 54, 84, 80, 76, 86, 97, 48, 28,
			78, 82, 94, 60, 44, 72, 72, 82, 50, 48, 64, 80, 78, 70, 60, 66, 48, 32, 82, 80, 70, 32, 28, 62, 48, 20, 66, 70, 40,
			38, 46, 80, 58, 92, 76, 64, 86, 88, 50, 40, 62, 80, 84, 56, 44, 60, 82, 48, 97, 84, 56, 64, 66, 42, 40, 50, 66, 68,
			52, 50, 56, 60, 64, 48, 46, 50, 50, 38, 62, 66, 78, 40, 32, 76, 80, 78, 86, 68, 93, 82, 86, 80, 40, 98, 84, 70, 96,
			68, 95, 90, 88, 80, 82, 58, 52, 68, 78, 90, 46, 40, 68, 76, 80, 44, 46, 56, 80, 86, 50, 42, 60, 82, 78, 72, 62, 74 };

	// 三个剧本中七位君主的城池（第一个为都城）与武将（第一个为君主）
	private static final byte[][][] SCENARIO_CITIES = {
			{ {}, { 17, 18 }, { 9, 10, 5, 19 }, { 24, 8, 6 }, { 16, 32, 33 }, { 29, 27, 31 }, { 23, 28, 22, 20 }, { 2, 7, 1 } },
			{ {}, { 11, 9, 17, 18, 12, 16, 10 }, { 24, 8, 6, 2, 3, 37 }, { 36, 35, 34, 26 }, { 33 }, { 23, 28, 22, 20, 29 },
					{ 40, 14, 42, 25 }, { 48, 47, 45 } },
			{ {}, { 11, 9, 10, 24, 8, 2, 17, 18, 12, 16, 23, 28 }, { 20 }, { 36, 35, 34, 26 }, { 40, 14, 42, 25, 38 },
					{ 48, 47, 45, 44 }, { 13, 39 }, { 29, 27, 31, 30 } } };
	private static final byte[][][] SCENARIO_GENERALS = {
			{ {}, { 1, 16, 17, 18, 19, 20, 21, 22, 23, 88, 89, 90 }, { 7, 26, 49, 50, 51, 52, 53, 74, 75, 24, 77, 76 },
					{ 4, 42, 43, 44, 45, 46, 47, 48 }, { 8, 54, 55, 56, 57 }, { 3, 11, 38, 39, 86, 87, 40, 41, 12 },
					{ 9, 58, 59, 60, 61, 62, 81, 82 }, { 10, 2, 5, 6, 27, 78, 79, 80, 29, 30, 31 } },
			{ {}, { 1, 16, 17, 18, 19, 21, 22, 23, 24, 25, 77, 88, 89, 90 }, { 4, 42, 43, 44, 45, 46, 47, 48, 10 },
					{ 11, 12, 34, 35, 38, 39, 40, 41, 86, 87 }, { 2, 5, 6, 27, 29, 30, 31 },
					{ 9, 58, 59, 60, 61, 62, 81, 82, 32, 33 }, { 13, 63, 64, 65, 66 }, { 14, 67, 68, 69, 70 } },
			{ {}, { 1, 16, 17, 18, 19, 21, 23, 24, 25, 47, 48, 60, 62, 77, 88, 89, 90 },
					{ 2, 5, 6, 27, 28, 29, 30, 31, 81, 82, 83 }, { 12, 34, 35, 36, 37, 38, 39, 40, 41, 85, 86, 87 },
					{ 13, 63, 64, 65, 66 }, { 14, 67, 68, 69, 70 }, { 15, 71, 72, 73 }, { 9, 58, 59, 61, 32, 33 } } };
	private static final short[] SCENARIO_YEARS = { 190, 200, 208 };

				
	public BattleThread() {
		setDaemon(true);
		loadCustomGenerals();
		loadScenario((byte) 1);
	}

	public void setListener(BattleCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * 读出整个资源文件。
	 */
	byte[] readResource(String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = getClass().getResourceAsStream(path);
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
		} catch (Exception e) {
			System.out.println("readResource " + path + ": " + e);
		}
		return out.toByteArray();
	}

	/**
	 * 资源字节原样返回。
	 */
	static byte decryptByte(byte b, Random random) {
		return b;
	}

	// ---- 主循环与按键分派 ----

	public void run() {
		canvas.isActive = true;
		idle(1500);
		canvas.switchScreen((byte) 1);
		while (running) {
			context = CTX_TITLE;
			startRequest = 0;
			while (running && startRequest == 0) {
				pump();
				if (scenario != loadedScenario && startRequest == 0) {
					loadScenario(scenario);
				}
			}
			if (running) {
				campaign();
			}
		}
	}

	/**
	 * 处理一个待处理的按键，推进野战，然后稍候。
	 */
	private void pump() {
		if (canvas.getPendingKey() != 0) {
			switch (context) {
			case CTX_TITLE:
				canvas.handleTitleKey();
				break;
			case CTX_GAME:
				canvas.handleGameKey();
				break;
			case CTX_WAR:
				canvas.handleWarKey();
				break;
			case CTX_FIELD:
				canvas.handleFieldKey();
				break;
			case CTX_DUEL:
				canvas.handleDuelKey();
				break;
			case CTX_KEY:
				reply(0);
				break;
			default:
				break;
			}
			canvas.clearPendingKey((byte) 0);
		}
		if (context == CTX_FIELD) {
			fieldTick();
		}
		pause(40);
	}

	private static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// 等一会儿，其间的按键照常分派（在 CTX_IDLE 下丢掉）
	private void idle(int ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			pump();
		}
	}

	private void reply(int value) {
		answer = value;
		answered = true;
	}

	private int await() {
		answered = false;
		while (running && !answered) {
			pump();
		}
		return answer;
	}

	private byte awaitPhase() {
		phase = 0;
		while (running && phase == 0 && !warOver) {
			pump();
		}
		return phase;
	}

	/**
	 * 显示事件画面并等候一个按键。
	 */
	private void showEvent(int type) {
		byte old = context;
		actionValue = (short) type;
		canvas.switchScreen((byte) 19);
		context = CTX_KEY;
		await();
		context = old;
	}

	private int nextInt(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	int nextRandom() {
		return random.nextInt() & 0x7fffffff;
	}

	// ---- 开局 ----

	void chooseRuler(byte slot) {
		playerRuler = slot;
		startRequest = 1;
	}

	private void loadScenario(byte s) {
		loadedScenario = s;
		int si = s - 1;
		for (short g = 1; g < CUSTOM_FIRST; g++) {
			resetGeneral(g);
		}
		for (short g = CUSTOM_FIRST; g < GENERALS; g++) {
			home[g] = 0;
			acted[g] = false;
			visited[g] = false;
		}
		for (byte c = 1; c < CITIES; c++) {
			resetCity(c);
		}
		for (byte r = 1; r < RULERS; r++) {
			baseStats[r] = 0;
			allyMonths[r] = 0;
			if (r < 8) {
				byte[] cities = SCENARIO_CITIES[si][r];
				byte[] gens = SCENARIO_GENERALS[si][r];
				baseStats[r] = gens[0];
				cardOwners[gens[0]] = 100;
				for (int i = 0; i < cities.length; i++) {
					setOwner(cities[i], r);
				}
				for (int k = 0; k < gens.length; k++) {
					addGeneral(cities[k % cities.length], gens[k]);
				}
			}
		}
		year = SCENARIO_YEARS[si];
		month = 1;
		countCities();
	}

	private void resetGeneral(short g) {
		if (g >= GENERAL_NAMES.length) {
			labels3[g] = "";
			alive2[g] = 0;
			home[g] = 0;
			return;
		}
		int b = g * 5;
		labels3[g] = GENERAL_NAMES[g];
		alive2[g] = g;
		defense[g] = GENERAL_STATS[b];
		morale[g] = GENERAL_STATS[b + 1];
		attackBonus[g] = GENERAL_STATS[b + 2];
		cardSlots[g] = GENERAL_STATS[b + 3];
		agilities[g] = GENERAL_STATS[b + 4];
		armyLevel[g] = (byte) (1 + (defense[g] + morale[g] + attackBonus[g]) / 60);
		cardBonuses[g] = 0;
		positions[g] = (short) (g * 37 % 150);
		levels[g] = 100;
		capacity[g] = 100;
		powers[g] = (short) (500 + defense[g] * 15);
		cardOwners[g] = (byte) (70 + g * 13 % 25);
		cardFlags[g] = 0;
		ages[g] = 24;
		cardTags[g] = cardKeys[g] = bottomBuffer[g] = cardLinks[g] = cardRefs[g] = 0;
		armor[g] = grade(defense[g]);
		attacks[g] = grade(morale[g]);
		attackLevels[g] = grade((defense[g] + attackBonus[g]) / 2);
		bonusA[g] = skillMask(attackBonus[g], g);
		if (attackBonus[g] >= 90) {
			bonusA[g] |= 1 << 4;
		}
		bonusMaskB[g] = skillMask(morale[g], g + 1);
		bonusC[g] = skillMask(cardSlots[g], g + 2);
		bonusD[g] = skillMask(agilities[g], g + 3);
		statBonus[g] = (byte) (g * 7 % 20);
		visited[g] = false;
		acted[g] = false;
		home[g] = 0;
	}

	private static byte grade(int value) {
		return (byte) (value >= 90 ? 3 : value >= 75 ? 2 : value >= 55 ? 1 : 0);
	}

	// 能力 80 以上的武将有技能，每 5 点多一个；技能 j 对应第 10-j 位
	private static short skillMask(int value, int seed) {
		short mask = 0;
		for (int k = 0; k < (value - 75) / 5; k++) {
			mask |= 1 << (10 - (seed + k * 3) % 10);
		}
		return mask;
	}

	private void resetCity(byte c) {
		int z = CITY_SIZES[c];
		owners[c] = 0;
		cityRulers[c] = 0;
		targets[c] = 0;
		sizes[c] = 0;
		unitExp[c] = z * 100000 + c * 2000;
		attack[c] = (short) (z * 150 + c * 37 % 100);
		bonus[c] = (short) (z * 150 + c * 53 % 100);
		levels2[c] = (short) (z * 20 + c % 20);
		kinds[c] = (short) (50 + z * 10);
		attackPower2[c] = (short) (z * 800);
		alphaTable[c] = (short) (z * 3000);
		storedGoods[c] = (byte) (z == 3 ? 1 : 0);
		troops[c] = 0;
		totalPower[c] = 0;
		foodStock[c] = (byte) (c % 3);
		cityStock[c] = foodStock[c];
	}

	// ---- 城市与武将的归属 ----

	private void setOwner(byte city, byte slot) {
		cityRulers[city] = slot;
		owners[city] = slot == 0 ? 0 : baseStats[slot];
	}

	private void addGeneral(byte city, short g) {
		slots[city][sizes[city]++] = g;
		home[g] = city;
		if (targets[city] == 0) {
			targets[city] = g;
		}
		recount(city);
	}

	private void removeGeneral(byte city, short g) {
		int n = sizes[city];
		for (int i = 0; i < n; i++) {
			if (slots[city][i] == g) {
				System.arraycopy(slots[city], i + 1, slots[city], i, n - i - 1);
				sizes[city]--;
				break;
			}
		}
		home[g] = 0;
		if (targets[city] == g) {
			targets[city] = sizes[city] > 0 ? slots[city][0] : 0;
		}
		recount(city);
	}

	private void moveGeneral(short g, byte to) {
		if (home[g] != 0) {
			removeGeneral(home[g], g);
		}
		addGeneral(to, g);
	}

	private void recount(byte city) {
		int sum = 0;
		for (int i = 0; i < sizes[city]; i++) {
			sum += powers[slots[city][i]];
		}
		totalPower[city] = (short) Math.min(sum, 32000);
	}

	private void countCities() {
		for (byte r = 0; r < RULERS; r++) {
			groupCounts2[r] = 0;
		}
		for (byte c = 1; c < CITIES; c++) {
			groupCounts2[cityRulers[c]]++;
		}
	}

	private byte factionOf(short g) {
		return home[g] == 0 ? 0 : cityRulers[home[g]];
	}

	private static int distance2(int a, int b) {
		int dr = CITY_POS[a * 2] - CITY_POS[b * 2];
		int dc = CITY_POS[a * 2 + 1] - CITY_POS[b * 2 + 1];
		return dr * dr + dc * dc;
	}

	// 两城相邻：距离在 8 格以内，或是对方最近的两座城之一
	private static boolean adjacent(int a, int b) {
		if (a == b) {
			return false;
		}
		if (distance2(a, b) <= 64) {
			return true;
		}
		return nearRank(a, b) < 2 || nearRank(b, a) < 2;
	}

	private static int nearRank(int a, int b) {
		int rank = 0;
		for (int c = 1; c < CITIES; c++) {
			if (c != a && c != b && distance2(a, c) < distance2(a, b)) {
				rank++;
			}
		}
		return rank;
	}

	static boolean differs(byte a, byte b) {
		return a != b;
	}

	boolean isAlly(byte slot) {
		return slot != 0 && slot != playerRuler && allyMonths[slot] > 0;
	}

	// 可以出征的城池：相邻、不是己方或盟友
	boolean allows(byte from, byte to) {
		return adjacent(from, to) && cityRulers[to] != cityRulers[from] && !isAlly(cityRulers[to]);
	}

	// 本回合已被玩家攻打过的城池不能再攻
	boolean containsUnit(byte city) {
		return attacked[city];
	}

	int sumOfSlots(short[] ids, byte n) {
		int sum = 0;
		for (int i = 0; i < n; i++) {
			sum += powers[ids[i]];
		}
		return sum;
	}

	boolean hasSkillP(short g, int j) {
		return (bonusA[g] >> (10 - j) & 1) == 1;
	}

	boolean hasSkillQ(short g, int j) {
		return (bonusMaskB[g] >> (10 - j) & 1) == 1;
	}

	boolean hasSkillR(short g, int j) {
		return (bonusC[g] >> (10 - j) & 1) == 1;
	}

	boolean hasSkillS(short g, int j) {
		return (bonusD[g] >> (10 - j) & 1) == 1;
	}

	// 相性环长 150
	static int circularDistance(int a, int b) {
		int d = Math.abs(a - b) % 150;
		return Math.min(d, 150 - d);
	}

	short randomBandValue() {
		return (short) nextInt(150);
	}

	// ---- 自建武将与自建势力 ----

	boolean hasCustomGenerals() {
		candidateCount = 0;
		for (short g = CUSTOM_FIRST; g < CUSTOM_FIRST + 3; g++) {
			visited[g] = false;
			if (alive2[g] != 0) {
				candidates3[candidateCount++] = g;
			}
		}
		autoSave = false;
		singleSelection = false;
		canCancel = true;
		return candidateCount > 0;
	}

	void addSelectedGenerals() {
		memberCount = (byte) takeSelected(candidates3, candidateCount, members);
		System.arraycopy(members, 0, candidates3, 0, memberCount);
		candidateCount = memberCount;
		singleSelection = true;
		canCancel = true;
	}

	// 取出名单中选中的武将并清掉标记
	private int takeSelected(short[] list, int n, short[] out) {
		int k = 0;
		for (int i = 0; i < n; i++) {
			short g = list[i];
			if (visited[g]) {
				visited[g] = false;
				if (k < out.length) {
					out[k++] = g;
				}
			}
		}
		return k;
	}

	void applySelection() {
		short[] chosen = new short[1];
		if (takeSelected(candidates3, candidateCount, chosen) > 0) {
			customRuler = chosen[0];
		}
	}

	void setupFormation(byte city) {
		baseStats[8] = customRuler;
		cardOwners[customRuler] = 100;
		setOwner(city, (byte) 8);
		addGeneral(city, customRuler);
		for (int i = 0; i < memberCount; i++) {
			if (members[i] != customRuler) {
				addGeneral(city, members[i]);
			}
		}
		countCities();
	}

	void requestAction(byte code) {
		if (code == 8) {
			playerRuler = 8;
			startRequest = 1;
		}
	}

	void deleteSelectedGenerals() {
		for (int i = 0; i < candidateCount; i++) {
			short g = candidates3[i];
			if (visited[g]) {
				visited[g] = false;
				alive2[g] = 0;
				labels3[g] = "";
			}
		}
	}

	/**
	 * 把自建武将依次排到 229 起，并写入记录。
	 */
	void compactQueue() {
		short to = CUSTOM_FIRST;
		Object[] arrays = generalArrays();
		for (short g = CUSTOM_FIRST; g < CUSTOM_FIRST + 3; g++) {
			if (alive2[g] != 0) {
				if (g != to) {
					for (int a = 0; a < arrays.length; a++) {
						System.arraycopy(arrays[a], g, arrays[a], to, 1);
					}
					customAvatarIds[to - CUSTOM_FIRST] = customAvatarIds[g - CUSTOM_FIRST];
					alive2[to] = to;
				}
				to++;
			}
		}
		for (; to < CUSTOM_FIRST + 3; to++) {
			alive2[to] = 0;
			labels3[to] = "";
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int a = 0; a < arrays.length; a++) {
				for (int g = CUSTOM_FIRST; g < CUSTOM_FIRST + 3; g++) {
					writeItem(out, arrays[a], g);
				}
			}
			writeArray(out, customAvatarIds);
			writeStore("SangoCustom", bytes.toByteArray());
		} catch (IOException e) {
			System.out.println("compactQueue: " + e);
		}
	}

	private void loadCustomGenerals() {
		for (int g = CUSTOM_FIRST; g < GENERALS; g++) {
			labels3[g] = "";
		}
		byte[] data = readStore("SangoCustom");
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			Object[] arrays = generalArrays();
			for (int a = 0; a < arrays.length; a++) {
				for (int g = CUSTOM_FIRST; g < CUSTOM_FIRST + 3; g++) {
					readItem(in, arrays[a], g);
				}
			}
			readArray(in, customAvatarIds);
		} catch (IOException e) {
			System.out.println("loadCustomGenerals: " + e);
		}
	}

	private Object[] generalArrays() {
		return new Object[] { labels3, alive2, armyLevel, cardBonuses, positions, defense, cardSlots, morale, attackBonus,
				agilities, levels, capacity, powers, cardOwners, cardFlags, ages, cardTags, cardKeys, bottomBuffer, cardLinks,
				cardRefs, armor, attacks, attackLevels, bonusA, bonusMaskB, bonusC, bonusD, statBonus };
	}

	// ---- 存档 ----

	private Object[] stateArrays() {
		return new Object[] { owners, cityRulers, targets, kinds, unitExp, sizes, slots, totalPower, attack, bonus, levels2,
				attackPower2, alphaTable, storedGoods, troops, foodStock, cityStock, attacked, home, acted, baseStats,
				allyMonths, customAvatarIds };
	}

	void loadSlots() {
		readRecordTitles();
		mode = 23;
		canvas.switchScreen((byte) 18);
	}

	private void readRecordTitles() {
		for (int slot = 0; slot < 3; slot++) {
			recordFlags[slot] = 0;
			byte[] data = readStore("SangoSave" + slot);
			if (data != null) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					recordTitles[slot] = in.readUTF();
					recordYears[slot] = in.readShort();
					recordMonths[slot] = in.readByte();
					recordFlags[slot] = 1;
				} catch (IOException e) {
					System.out.println("readRecordTitles: " + e);
				}
			}
		}
	}

	/**
	 * 存档画面的回答：0..2 为记录，5 为取消。
	 */
	void selectRecord(int slot) {
		if (context == CTX_TITLE) {
			if (slot == 5) {
				canvas.switchScreen((byte) 1);
			} else if (loadRecord(slot)) {
				startRequest = 2;
			}
			return;
		}
		if (slot == 5) {
			reply(-1);
		} else if (mode == 22) {
			saveRecord(slot);
			reply(slot);
		} else if (loadRecord(slot)) {
			reloaded = true;
			reply(slot);
		}
	}

	private boolean reloaded;

	private void saveRecord(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(labels3[baseStats[playerRuler]]);
			out.writeShort(year);
			out.writeByte(month);
			out.writeByte(scenario);
			out.writeByte(playerRuler);
			Object[] arrays = generalArrays();
			for (int a = 0; a < arrays.length; a++) {
				writeArray(out, arrays[a]);
			}
			arrays = stateArrays();
			for (int a = 0; a < arrays.length; a++) {
				writeArray(out, arrays[a]);
			}
			writeStore("SangoSave" + slot, bytes.toByteArray());
		} catch (IOException e) {
			System.out.println("saveRecord: " + e);
		}
	}

	private boolean loadRecord(int slot) {
		byte[] data = readStore("SangoSave" + slot);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readUTF();
			year = in.readShort();
			month = in.readByte();
			scenario = in.readByte();
			loadedScenario = scenario;
			playerRuler = in.readByte();
			Object[] arrays = generalArrays();
			for (int a = 0; a < arrays.length; a++) {
				readArray(in, arrays[a]);
			}
			arrays = stateArrays();
			for (int a = 0; a < arrays.length; a++) {
				readArray(in, arrays[a]);
			}
		} catch (IOException e) {
			System.out.println("loadRecord: " + e);
			return false;
		}
		for (byte c = 1; c < CITIES; c++) {
			owners[c] = baseStats[cityRulers[c]];
		}
		countCities();
		return true;
	}

	private static void writeArray(DataOutputStream out, Object array) throws IOException {
		int n = array instanceof Object[] ? ((Object[]) array).length : java.lang.reflect.Array.getLength(array);
		for (int i = 0; i < n; i++) {
			writeItem(out, array, i);
		}
	}

	private static void readArray(DataInputStream in, Object array) throws IOException {
		int n = array instanceof Object[] ? ((Object[]) array).length : java.lang.reflect.Array.getLength(array);
		for (int i = 0; i < n; i++) {
			readItem(in, array, i);
		}
	}

	private static void writeItem(DataOutputStream out, Object a, int i) throws IOException {
		if (a instanceof byte[]) {
			out.writeByte(((byte[]) a)[i]);
		} else if (a instanceof short[]) {
			out.writeShort(((short[]) a)[i]);
		} else if (a instanceof int[]) {
			out.writeInt(((int[]) a)[i]);
		} else if (a instanceof boolean[]) {
			out.writeBoolean(((boolean[]) a)[i]);
		} else if (a instanceof String[]) {
			String s = ((String[]) a)[i];
			out.writeUTF(s == null ? "" : s);
		} else {
			writeArray(out, ((short[][]) a)[i]);
		}
	}

	private static void readItem(DataInputStream in, Object a, int i) throws IOException {
		if (a instanceof byte[]) {
			((byte[]) a)[i] = in.readByte();
		} else if (a instanceof short[]) {
			((short[]) a)[i] = in.readShort();
		} else if (a instanceof int[]) {
			((int[]) a)[i] = in.readInt();
		} else if (a instanceof boolean[]) {
			((boolean[]) a)[i] = in.readBoolean();
		} else if (a instanceof String[]) {
			((String[]) a)[i] = in.readUTF();
		} else {
			readArray(in, ((short[][]) a)[i]);
		}
	}

	private static byte[] readStore(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeStore(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("writeStore " + name + ": " + e);
		}
	}

	/**
	 * 会员信息无处保存，名字与口令保持为空。
	 */
	void loadAccount() {
	}

	// ---- 结局 ----

	void settleEvent() {
		actionValue = (short) (groupCounts2[playerRuler] == CITIES - 1 ? 1 : 0);
		eventIndex = playerRuler;
		rating = groupCounts2[playerRuler] * 100 / (CITIES - 1);
		int generals = 0;
		for (byte c = 1; c < CITIES; c++) {
			if (cityRulers[c] == playerRuler) {
				generals += sizes[c];
			}
		}
		score = rating * 100 + generals * 10;
	}

	String getEndingLine(int i) {
		return GameStrings.endingLines[i];
	}

	private boolean ended() {
		return groupCounts2[playerRuler] == 0 || groupCounts2[playerRuler] == CITIES - 1;
	}

	private void ending() {
		context = CTX_GAME;
		canvas.switchScreen((byte) 23);
		phase = 0;
		while (running && phase != 1) {
			pump();
		}
		// Sango.restartGame 已换上新的画布和引擎
		running = false;
	}

	// ---- 战略回合 ----

	private void campaign() {
		context = CTX_GAME;
		curCity = playerRuler;
		current2 = firstCity(playerRuler);
		for (;;) {
			reloaded = false;
			playerTurn();
			if (!running) {
				return;
			}
			if (reloaded) {
				continue;
			}
			if (ended()) {
				break;
			}
			aiTurns();
			if (!running) {
				return;
			}
			if (ended()) {
				break;
			}
			endMonth();
			if (ended()) {
				break;
			}
		}
		ending();
	}

	private byte firstCity(byte slot) {
		for (byte c = 1; c < CITIES; c++) {
			if (cityRulers[c] == slot) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * 玩家回合：在地图上选己方城池下令，在地图上按返回结束回合。
	 */
	private void playerTurn() {
		curCity = playerRuler;
		context = CTX_GAME;
		for (int g = 1; g < GENERALS; g++) {
			acted[g] = false;
		}
		for (int c = 1; c < CITIES; c++) {
			attacked[c] = false;
		}
		if (cityRulers[current2] != playerRuler) {
			current2 = firstCity(playerRuler);
		}
		while (running && !reloaded && !ended()) {
			mode = 0;
			canvas.focusCurrentCity();
			canvas.switchScreen((byte) 4);
			int city = await();
			if (city < 0) {
				return;
			}
			current2 = (byte) city;
			cityMenu();
		}
	}

	private void cityMenu() {
		while (running && !reloaded && !ended() && cityRulers[current2] == playerRuler) {
			returnMenu = 0;
			aiLevel = (short) cityGenerals(current2, true).length;
			canvas.switchScreen((byte) 6);
			int cmd = await();
			if (cmd == 0) {
				return;
			}
			runCommand((byte) cmd);
		}
	}

	void selectTarget(byte city, int cancel) {
		reply(cancel != 0 ? -1 : city);
	}

	void openMenu(byte cmd) {
		mode = cmd;
		actionCount = 0;
		reply(cmd);
	}

	void restartScript() {
		reply(0);
	}

	void confirmClose(int result) {
		reply(result);
	}

	void finishSingleSelect(int result) {
		reply(result);
	}

	void finishMultiSelect(int result) {
		reply(result);
	}

	void finishConfirm(int result) {
		reply(result);
	}

	void chooseCandidate(byte slot, int result) {
		reply(result == 0 ? slot : -1);
	}

	void handleChoice(int code) {
		reply(code);
	}

	void showTip(int result) {
		reply(result);
	}

	void dismissMessage() {
		canvas.switchScreen((byte) 6);
		reply(0);
	}

	private short givenGold;
	private short givenFood;

	void finishGold(short amount, int result) {
		givenGold = amount;
		reply(result);
	}

	void finishPair(short gold, short food, int result) {
		givenGold = gold;
		givenFood = food;
		reply(result);
	}

	void recruit(short count, byte city) {
		troops[city] = (short) Math.min(31000, troops[city] + count);
		attackPower2[city] = (short) Math.max(0, attackPower2[city] - (count + 4) / 5);
		unitExp[city] = Math.max(0, unitExp[city] - count);
	}

	void finishAllocation(int result) {
		recount(current2);
		reply(result);
	}

	void finishAmounts(int result, short[] amounts) {
		if (result == 0) {
			byte to = currentFaction;
			attackPower2[current2] -= amounts[0];
			attackPower2[to] += amounts[0];
			alphaTable[current2] -= amounts[1];
			alphaTable[to] += amounts[1];
			storedGoods[current2] -= amounts[2];
			storedGoods[to] += amounts[2];
		}
		reply(result);
	}

	// 城中的武将，idle 为真时只取本月还未行动的
	private short[] cityGenerals(byte city, boolean idle) {
		int n = 0;
		for (int i = 0; i < sizes[city]; i++) {
			if (!idle || !acted[slots[city][i]]) {
				n++;
			}
		}
		short[] list = new short[n];
		n = 0;
		for (int i = 0; i < sizes[city]; i++) {
			if (!idle || !acted[slots[city][i]]) {
				list[n++] = slots[city][i];
			}
		}
		return list;
	}

	/**
	 * 在武将名单画面列出 list，返回 0 确认、1 取消。
	 */
	private int showList(short[] list, boolean single, boolean cancel) {
		System.arraycopy(list, 0, candidates3, 0, list.length);
		candidateCount = (byte) list.length;
		for (int i = 0; i < list.length; i++) {
			visited[list[i]] = false;
		}
		autoSave = false;
		singleSelection = single;
		canCancel = cancel;
		canvas.switchScreen((byte) 7);
		return await();
	}

	// 单选一名武将，取消或名单为空时返回 0
	private short pickOne(short[] list, boolean cancel) {
		short[] one = new short[1];
		if (list.length == 0) {
			return 0;
		}
		int result = showList(list, true, cancel);
		int n = takeSelected(list, list.length, one);
		return result == 0 && n > 0 ? one[0] : 0;
	}

	private int pickCity(byte m) {
		mode = m;
		canvas.focusCurrentCity();
		canvas.switchScreen((byte) 4);
		return await();
	}

	private void runCommand(byte cmd) {
		switch (cmd) {
		case 1:
			moveGenerals();
			break;
		case 2:
			recruitMode = (byte) (kinds[current2] >= 80 ? 1 : 2);
			canvas.switchScreen((byte) 8);
			await();
			break;
		case 3:
			expedition();
			break;
		case 4:
			int city = pickCity((byte) 4);
			if (city > 0) {
				currentFaction = (byte) city;
				canvas.switchScreen((byte) 5);
				await();
			}
			break;
		case 5:
			diplomacy();
			break;
		case 6:
			search();
			break;
		case 7:
			rest();
			break;
		case 8:
			reward();
			break;
		case 9:
			short g = pickOne(cityGenerals(current2, false), true);
			if (g != 0) {
				targets[current2] = g;
			}
			break;
		case 10:
		case 11:
		case 13:
		case 14:
			develop(cmd);
			break;
		case 12:
			city = pickCity((byte) 12);
			if (city > 0) {
				currentFaction = (byte) city;
				canvas.switchScreen((byte) 9);
				await();
			}
			break;
		case 15:
			canvas.switchScreen((byte) 16);
			await();
			break;
		case 16:
			weapons();
			break;
		case 18:
			// 出售宝物
			if (storedGoods[current2] > 0) {
				storedGoods[current2]--;
				attackPower2[current2] = (short) Math.min(30000, attackPower2[current2] + 1000);
			}
			break;
		case 19:
			// 开仓赈济
			if (alphaTable[current2] >= 1000) {
				alphaTable[current2] -= 1000;
				kinds[current2] = (short) Math.min(100, kinds[current2] + 10);
				unitExp[current2] += 5000;
			}
			break;
		case 20:
		case 21:
			intrigue(cmd);
			break;
		case 22:
		case 23:
			readRecordTitles();
			canvas.switchScreen((byte) 18);
			await();
			break;
		default:
			break;
		}
		mode = 0;
	}

	private void moveGenerals() {
		int to = pickCity((byte) 1);
		if (to < 0) {
			return;
		}
		short[] list = cityGenerals(current2, false);
		actionCount = 1;
		if (showList(list, false, true) != 0) {
			takeSelected(list, list.length, new short[0]);
			return;
		}
		short[] moving = new short[list.length];
		int n = takeSelected(list, list.length, moving);
		boolean abandon = false;
		short governor = targets[current2];
		if (n == list.length) {
			// 全部离开，问是否放弃此城市
			canvas.flagEmptyCity();
			if (await() != 0) {
				return;
			}
			abandon = true;
		} else if (contains(moving, n, governor)) {
			actionCount = 2;
			governor = pickOne(without(list, moving, n), false);
		}
		for (int i = 0; i < n; i++) {
			moveGeneral(moving[i], (byte) to);
		}
		if (abandon) {
			setOwner(current2, (byte) 0);
			countCities();
		} else if (governor != 0) {
			targets[current2] = governor;
		}
	}

	// list 中不在 chosen 前 n 个里的武将
	private static short[] without(short[] list, short[] chosen, int n) {
		short[] rest = new short[list.length - n];
		int k = 0;
		for (int i = 0; i < list.length; i++) {
			if (!contains(chosen, n, list[i])) {
				rest[k++] = list[i];
			}
		}
		return rest;
	}

	// list 中的部下（不含君主）
	private short[] vassals(short[] list) {
		int n = 0;
		for (int i = 0; i < list.length; i++) {
			if (cardOwners[list[i]] < 100) {
				list[n++] = list[i];
			}
		}
		short[] vassals = new short[n];
		System.arraycopy(list, 0, vassals, 0, n);
		return vassals;
	}

	private static boolean contains(short[] list, int n, short g) {
		for (int i = 0; i < n; i++) {
			if (list[i] == g) {
				return true;
			}
		}
		return false;
	}

	private void diplomacy() {
		candidateCount2 = 0;
		for (byte r = 1; r < RULERS; r++) {
			if (r != playerRuler && groupCounts2[r] > 0) {
				candidates[candidateCount2++] = r;
			}
		}
		if (candidateCount2 == 0) {
			return;
		}
		canvas.switchScreen((byte) 15);
		int slot = await();
		if (slot <= 0 || attackPower2[current2] < 200) {
			return;
		}
		attackPower2[current2] -= 200;
		currentCell = targets[current2];
		showEvent(16);
		// 对方越弱、我方魅力越高越肯结盟
		int chance = 30 + (agilities[baseStats[playerRuler]] - 60) + (groupCounts2[playerRuler] - groupCounts2[slot]) * 5;
		if (nextInt(100) < chance) {
			allyMonths[slot] = 12;
		}
	}

	private void search() {
		short g = pickOne(cityGenerals(current2, true), true);
		if (g == 0) {
			return;
		}
		acted[g] = true;
		attacker = g;
		int roll = nextInt(100) + attackBonus[g] / 5;
		if (roll < 35) {
			actionType = 0;
			actionValue = 0;
		} else if (roll < 70) {
			actionType = 1;
			actionValue = (short) (50 + attackBonus[g] * 3);
			attackPower2[current2] = (short) Math.min(30000, attackPower2[current2] + actionValue);
		} else if (roll < 100) {
			actionType = 2;
			actionValue = (short) (100 + agilities[g] * 5);
			alphaTable[current2] = (short) Math.min(30000, alphaTable[current2] + actionValue);
		} else {
			actionType = 3;
			actionValue = 1;
			storedGoods[current2] = (byte) Math.min(99, storedGoods[current2] + 1);
		}
		canvas.switchScreen((byte) 11);
		await();
	}

	private void rest() {
		short[] list = cityGenerals(current2, false);
		if (list.length == 0 || showList(list, false, true) != 0) {
			takeSelected(list, list.length, new short[0]);
			return;
		}
		short[] chosen = new short[list.length];
		int n = takeSelected(list, list.length, chosen);
		for (int i = 0; i < n; i++) {
			levels[chosen[i]] = capacity[chosen[i]];
			acted[chosen[i]] = true;
		}
	}

	private void reward() {
		short g = pickOne(vassals(cityGenerals(current2, false)), true);
		if (g == 0) {
			return;
		}
		attacker = g;
		canvas.switchScreen((byte) 12);
		if (await() != 0) {
			return;
		}
		if (givenGold == 200) {
			storedGoods[current2]--;
			cardOwners[g] = (byte) Math.min(99, cardOwners[g] + 15);
		} else {
			attackPower2[current2] -= givenGold;
			cardOwners[g] = (byte) Math.min(99, cardOwners[g] + (givenGold + 4) / 5);
		}
	}

	private void develop(byte cmd) {
		byte type = (byte) (cmd == 10 ? 0 : cmd == 11 ? 1 : cmd == 13 ? 2 : 3);
		short g = pickOne(cityGenerals(current2, true), true);
		if (g == 0) {
			return;
		}
		attacker = g;
		actionType = type;
		actionValue = 50;
		if (attackPower2[current2] < actionValue) {
			return;
		}
		canvas.switchScreen((byte) 13);
		if (await() != 0) {
			return;
		}
		acted[g] = true;
		attackPower2[current2] -= actionValue;
		switch (type) {
		case 0:
			attack[current2] = (short) Math.min(999, attack[current2] + 5 + cardSlots[g] / 10);
			break;
		case 1:
			bonus[current2] = (short) Math.min(999, bonus[current2] + 5 + cardSlots[g] / 10);
			break;
		case 2:
			levels2[current2] = (short) Math.min(100, levels2[current2] + 2 + defense[g] / 20);
			kinds[current2] = (short) Math.min(100, kinds[current2] + 1);
			break;
		default:
			unitExp[current2] += 1000 + agilities[g] * 20;
			kinds[current2] = (short) Math.min(100, kinds[current2] + 2 + agilities[g] / 25);
			break;
		}
		duration = g;
		canvas.switchScreen((byte) 10);
		await();
	}

	private void weapons() {
		short g = pickOne(cityGenerals(current2, false), true);
		if (g == 0) {
			return;
		}
		attacker = g;
		canvas.ownGeneralId = g;
		canvas.switchScreen((byte) 17);
		await();
	}

	// 离间与招揽
	private void intrigue(byte cmd) {
		int city = pickCity(cmd);
		if (city <= 0) {
			return;
		}
		short target = pickOne(vassals(cityGenerals((byte) city, false)), true);
		short actor = best(cityGenerals(current2, true), cmd == 20 ? attackBonus : agilities);
		if (target == 0 || actor == 0 || attackPower2[current2] < 100) {
			return;
		}
		acted[actor] = true;
		attackPower2[current2] -= 100;
		if (cmd == 20) {
			if (nextInt(100) < attackBonus[actor] - attackBonus[target] / 2 + (100 - cardOwners[target]) / 2) {
				cardOwners[target] = (byte) Math.max(1, cardOwners[target] - 10 - nextInt(10));
			}
		} else if (nextInt(100) < agilities[actor] - cardOwners[target] + 20) {
			moveGeneral(target, current2);
			cardOwners[target] = 70;
			attacker = target;
			currentCell = actor;
			showEvent(12);
		}
	}

	private static short best(short[] list, byte[] stat) {
		short best = 0;
		for (int i = 0; i < list.length; i++) {
			if (best == 0 || stat[list[i]] > stat[best]) {
				best = list[i];
			}
		}
		return best;
	}

	private void expedition() {
		int to = pickCity((byte) 3);
		if (to < 0) {
			return;
		}
		byte target = (byte) to;
		short[] list = cityGenerals(current2, false);
		if (showList(list, false, true) != 0) {
			takeSelected(list, list.length, new short[0]);
			return;
		}
		short[] army = new short[list.length];
		int n = takeSelected(list, list.length, army);
		// 任命主将
		System.arraycopy(army, 0, candidates2, 0, n);
		selectedCount = (byte) n;
		singleSelection = true;
		canCancel = true;
		actionCount = 5;
		canvas.switchScreen((byte) 7);
		int result = await();
		short[] lead = new short[1];
		int k = takeSelected(army, n, lead);
		actionCount = 0;
		if (result != 0 || k == 0) {
			return;
		}
		for (int i = 0; i < n; i++) {
			if (army[i] == lead[0]) {
				army[i] = army[0];
				army[0] = lead[0];
			}
		}
		short governor = targets[current2];
		if (n < list.length && contains(army, n, governor)) {
			actionCount = 3;
			governor = pickOne(without(list, army, n), false);
			actionCount = 0;
		}
		canvas.switchScreen((byte) 14);
		if (sizes[target] == 0) {
			canvas.flagEmptyCity();
		}
		if (await() != 0) {
			return;
		}
		attacked[target] = true;
		attackPower2[current2] -= givenGold;
		alphaTable[current2] -= givenFood;
		if (governor != 0) {
			targets[current2] = governor;
		}
		short[] sent = new short[n];
		System.arraycopy(army, 0, sent, 0, n);
		if (sizes[target] == 0) {
			// 空城，直接进驻
			byte from = current2;
			occupy(target, playerRuler, sent, givenGold, givenFood);
			currentFaction = target;
			showEvent(4);
			current2 = from;
			return;
		}
		war(current2, target, sent, givenGold, givenFood, true);
	}

	private void occupy(byte city, byte slot, short[] army, int gold, int food) {
		setOwner(city, slot);
		targets[city] = 0;
		for (int i = 0; i < army.length; i++) {
			if (army[i] != 0 && home[army[i]] != city) {
				moveGeneral(army[i], city);
			}
		}
		if (army.length > 0 && army[0] != 0) {
			targets[city] = army[0];
		}
		attackPower2[city] = (short) Math.min(30000, attackPower2[city] + gold);
		alphaTable[city] = (short) Math.min(30000, alphaTable[city] + food);
		countCities();
	}

	// ---- 电脑君主 ----

	private void aiTurns() {
		byte city = current2;
		context = CTX_IDLE;
		mode = 0;
		for (byte r = 1; r < RULERS && running; r++) {
			if (r == playerRuler || groupCounts2[r] == 0) {
				continue;
			}
			curCity = r;
			canvas.switchScreen((byte) 4);
			idle(300);
			for (byte c = 1; c < CITIES; c++) {
				if (cityRulers[c] == r) {
					aiDevelop(c);
					aiShift(c);
				}
			}
			aiAttack(r);
			if (ended()) {
				break;
			}
		}
		curCity = playerRuler;
		current2 = city;
		context = CTX_GAME;
	}

	private void aiDevelop(byte c) {
		if (attackPower2[c] > 600) {
			attackPower2[c] -= 100;
			if (attack[c] < bonus[c]) {
				attack[c] = (short) Math.min(999, attack[c] + 8);
			} else {
				bonus[c] = (short) Math.min(999, bonus[c] + 8);
			}
		}
		if (attackPower2[c] > 1000 && sizes[c] > 0 && totalPower[c] < sizes[c] * 2000) {
			attackPower2[c] -= 100;
			for (int i = 0; i < sizes[c]; i++) {
				short g = slots[c][i];
				powers[g] = (short) Math.min(3000, powers[g] + 500 / sizes[c]);
			}
			recount(c);
		}
		if (targets[c] == 0 && sizes[c] > 0) {
			targets[c] = slots[c][0];
		}
	}

	// 向相邻的己方城池调动武将与金子，补足人少钱少的城
	private void aiShift(byte c) {
		for (byte t = 1; t < CITIES; t++) {
			if (cityRulers[t] != cityRulers[c] || !adjacent(c, t)) {
				continue;
			}
			if (sizes[c] >= 3 && sizes[t] < 2) {
				moveGeneral(slots[c][sizes[c] - 1] == targets[c] ? slots[c][0] : slots[c][sizes[c] - 1], t);
			}
			if (attackPower2[c] > 3000 && attackPower2[t] < 500) {
				attackPower2[c] -= 1000;
				attackPower2[t] += 1000;
			}
		}
	}

	private int strength(short g) {
		return powers[g] * (defense[g] + morale[g]) / 200 + levels[g] * 5;
	}

	/**
	 * 电脑君主挑一座比自己弱的邻城进攻，攻打玩家时由玩家守城。
	 */
	private void aiAttack(byte r) {
		byte from = 0;
		byte to = 0;
		int bestGain = 0;
		for (byte c = 1; c < CITIES; c++) {
			if (cityRulers[c] != r || sizes[c] < 2 || alphaTable[c] < 1000) {
				continue;
			}
			int mine = 0;
			for (int i = 1; i < sizes[c]; i++) {
				mine += strength(slots[c][i]);
			}
			for (byte t = 1; t < CITIES; t++) {
				if (cityRulers[t] == r || !adjacent(c, t) || cityRulers[t] == playerRuler && allyMonths[r] > 0) {
					continue;
				}
				int theirs = 0;
				for (int i = 0; i < sizes[t]; i++) {
					theirs += strength(slots[t][i]);
				}
				theirs = theirs * (100 + levels2[t]) / 100;
				if (mine - theirs * 13 / 10 > bestGain) {
					bestGain = mine - theirs * 13 / 10;
					from = c;
					to = t;
				}
			}
		}
		if (from == 0 || nextInt(100) >= 30) {
			return;
		}
		// 出征的武将：留下太守，其余最多五人
		int n = Math.min(5, sizes[from] - 1);
		short[] army = new short[n];
		int k = 0;
		for (int i = 0; i < sizes[from] && k < n; i++) {
			if (slots[from][i] != targets[from]) {
				army[k++] = slots[from][i];
			}
		}
		short food = (short) Math.min(alphaTable[from] / 2, 6000);
		alphaTable[from] -= food;
		current2 = from;
		currentFaction = to;
		if (sizes[to] == 0) {
			occupy(to, r, army, 0, food);
			showEvent(2);
		} else if (cityRulers[to] == playerRuler) {
			showEvent(1);
			war(from, to, army, 500, food, false);
		} else {
			showEvent(warReckoning(from, to, army) ? 4 : 5);
		}
	}

	/**
	 * 电脑君主之间的战斗按双方兵力与能力结算，返回攻方是否得城。
	 */
	private boolean warReckoning(byte from, byte to, short[] army) {
		int a = 1;
		int d = 1;
		for (int i = 0; i < army.length; i++) {
			a += strength(army[i]);
		}
		for (int i = 0; i < sizes[to]; i++) {
			d += strength(slots[to][i]);
		}
		d = d * (100 + levels2[to]) / 100;
		boolean won = a * (80 + nextInt(40)) / 100 > d;
		for (int i = 0; i < army.length; i++) {
			powers[army[i]] = (short) (powers[army[i]] - powers[army[i]] * d / (a + d) * 6 / 10);
		}
		short[] defenders = cityGenerals(to, false);
		for (int i = 0; i < defenders.length; i++) {
			powers[defenders[i]] = (short) (powers[defenders[i]] - powers[defenders[i]] * a / (a + d) * 6 / 10);
		}
		recount(from);
		recount(to);
		if (won) {
			byte loser = cityRulers[to];
			byte refuge = nearestCity(to, loser);
			boolean rulerLost = false;
			for (int i = 0; i < defenders.length; i++) {
				short g = defenders[i];
				if (refuge != 0) {
					moveGeneral(g, refuge);
				} else if (g == baseStats[loser]) {
					removeGeneral(to, g);
					rulerLost = true;
				} else {
					captured(g, cityRulers[from], from);
				}
			}
			occupy(to, cityRulers[from], army, 0, 0);
			if (rulerLost || groupCounts2[loser] == 0) {
				rulerFell(loser);
			}
		}
		return won;
	}

	// 被俘的武将：忠诚不高就归降胜者、到 city 任职，否则被放走
	private void captured(short g, byte winner, byte city) {
		if (home[g] != 0) {
			removeGeneral(home[g], g);
		}
		if (cardOwners[g] < 80 && city != 0) {
			addGeneral(city, g);
			cardOwners[g] = 60;
		}
	}

	private byte nearestCity(byte city, byte slot) {
		byte best = 0;
		for (byte c = 1; c < CITIES; c++) {
			if (c != city && cityRulers[c] == slot && (best == 0 || distance2(city, c) < distance2(city, best))) {
				best = c;
			}
		}
		return best;
	}

	/**
	 * 君主阵亡或被俘：由魅力最高的部下继位，无人可继则势力灭亡。
	 */
	private void rulerFell(byte slot) {
		short old = baseStats[slot];
		short heir = 0;
		for (byte c = 1; c < CITIES; c++) {
			if (cityRulers[c] == slot) {
				for (int i = 0; i < sizes[c]; i++) {
					short g = slots[c][i];
					if (g != old && (heir == 0 || agilities[g] > agilities[heir])) {
						heir = g;
					}
				}
			}
		}
		currentCell = old;
		if (heir != 0 && groupCounts2[slot] > 0) {
			baseStats[slot] = heir;
			cardOwners[heir] = 100;
			for (byte c = 1; c < CITIES; c++) {
				if (cityRulers[c] == slot) {
					owners[c] = heir;
				}
			}
			eventId = slot;
			if (slot == playerRuler) {
				canvas.showEvent((byte) 6, old, heir);
			} else {
				showEvent(19);
			}
		} else {
			for (byte c = 1; c < CITIES; c++) {
				if (cityRulers[c] == slot) {
					short[] gone = cityGenerals(c, false);
					for (int i = 0; i < gone.length; i++) {
						removeGeneral(c, gone[i]);
					}
					setOwner(c, (byte) 0);
				}
			}
			countCities();
			if (slot == playerRuler) {
				canvas.showEvent((byte) 2, old, old);
			} else {
				showEvent(18);
			}
		}
	}

	// ---- 月末 ----

	private void endMonth() {
		context = CTX_IDLE;
		month++;
		if (month > 12) {
			month = 1;
			year++;
		}
		byte city = current2;
		for (byte c = 1; c < CITIES; c++) {
			if (cityRulers[c] == 0) {
				continue;
			}
			attackPower2[c] = (short) Math.min(30000, attackPower2[c] + bonus[c] / 5);
			int food = alphaTable[c] - totalPower[c] / 100;
			if (food < 0) {
				food = 0;
				for (int i = 0; i < sizes[c]; i++) {
					powers[slots[c][i]] = (short) (powers[slots[c][i]] * 9 / 10);
				}
				recount(c);
			}
			alphaTable[c] = (short) food;
			unitExp[c] = Math.max(1000, unitExp[c] + unitExp[c] / 1000 * (kinds[c] - 50) / 10);
			if (kinds[c] > 70) {
				kinds[c]--;
			}
			for (int i = 0; i < sizes[c]; i++) {
				short g = slots[c][i];
				levels[g] = (byte) Math.min(capacity[g], levels[g] + 10);
			}
		}
		if (month == 3) {
			for (byte c = 1; c < CITIES; c++) {
				if (cityRulers[c] != 0) {
					attackPower2[c] = (short) Math.min(30000, attackPower2[c] + bonus[c] * 2);
				}
			}
			showEvent(10);
		} else if (month == 9) {
			for (byte c = 1; c < CITIES; c++) {
				if (cityRulers[c] != 0) {
					alphaTable[c] = (short) Math.min(30000, alphaTable[c] + attack[c] * 10);
				}
			}
			showEvent(11);
		}
		disaster();
		riots();
		defections();
		for (byte r = 1; r < RULERS; r++) {
			if (allyMonths[r] > 0 && --allyMonths[r] == 0 && groupCounts2[r] > 0) {
				eventId = r;
				showEvent(14);
			}
		}
		current2 = city;
		context = CTX_GAME;
	}

	// 旱灾、水灾、蝗灾、瘟疫，防灾高的城市损失小
	private void disaster() {
		if (nextInt(100) >= 15) {
			return;
		}
		int type = 6 + nextInt(4);
		candidateCount2 = 0;
		for (int i = 0; i < 3; i++) {
			byte c = (byte) (1 + nextInt(CITIES - 1));
			if (cityRulers[c] == 0 || contains(c)) {
				continue;
			}
			candidates[candidateCount2++] = c;
			int loss = 100 - levels2[c];
			if (type == 9) {
				unitExp[c] -= unitExp[c] / 1000 * loss;
			} else {
				alphaTable[c] = (short) (alphaTable[c] - alphaTable[c] / 500 * loss);
			}
			kinds[c] = (short) Math.max(0, kinds[c] - 5);
		}
		if (candidateCount2 > 0) {
			showEvent(type);
		}
	}

	private boolean contains(byte city) {
		for (int i = 0; i < candidateCount2; i++) {
			if (candidates[i] == city) {
				return true;
			}
		}
		return false;
	}

	// 统治低的城市发生骚乱，损失金子
	private void riots() {
		candidateCount2 = 0;
		for (byte c = 1; c < CITIES && candidateCount2 < 6; c++) {
			if (cityRulers[c] != 0 && kinds[c] < 30) {
				candidates[candidateCount2++] = c;
				attackPower2[c] = (short) (attackPower2[c] / 2);
				kinds[c] += 10;
			}
		}
		if (candidateCount2 > 0) {
			showEvent(13);
		}
	}

	// 忠诚很低的武将投奔邻近的势力
	private void defections() {
		for (byte c = 1; c < CITIES; c++) {
			for (int i = 0; i < sizes[c]; i++) {
				short g = slots[c][i];
				if (cardOwners[g] >= 40 || nextInt(100) >= 10) {
					continue;
				}
				for (byte t = 1; t < CITIES; t++) {
					if (cityRulers[t] != 0 && cityRulers[t] != cityRulers[c] && adjacent(c, t)) {
						moveGeneral(g, t);
						cardOwners[g] = 70;
						currentCell = g;
						current2 = t;
						showEvent(17);
						return;
					}
				}
			}
		}
	}

	// ---- 战争 ----

	/**
	 * 在战场上打一场战争。playerAttacks 为真时玩家出征 city，否则玩家守城。返回时战果已结算。
	 */
	private void war(byte from, byte city, short[] army, int gold, int food, boolean attacks) {
		playerAttacks = attacks;
		warCity = city;
		enemyRuler = attacks ? cityRulers[city] : cityRulers[from];
		byte ruler = curCity;
		curCity = playerRuler;
		short[] mine = attacks ? army : cityGenerals(city, false);
		short[] theirs = attacks ? cityGenerals(city, false) : army;
		buildMap(city);
		unitCount = (byte) Math.min(UNITS, mine.length);
		bonusCount = (byte) Math.min(UNITS, theirs.length);
		int right = gridWidth - 5;
		for (int i = 0; i < UNITS; i++) {
			joined[i] = false;
			deserted[i] = false;
			if (i < unitCount) {
				unitGenerals[i] = mine[i];
				unitXs[i] = (byte) (attacks ? 1 + i % 2 : right - i % 2);
				unitYs[i] = (byte) (5 + i);
				unitStates[i] = 0;
				movedFlags[i] = 0;
				movePoints[i] = mobility(mine[i]);
				grid[unitYs[i]][unitXs[i]] |= 0x40;
			}
			if (i < bonusCount) {
				frameIndex[i] = theirs[i];
				colIdx[i] = (byte) (attacks ? right - i % 2 : 1 + i % 2);
				ownRows[i] = (byte) (5 + i);
				nodeStates[i] = 0;
				grid[ownRows[i]][colIdx[i]] |= 0x80;
			}
		}
		if (attacks) {
			attackDeltaA = (short) gold;
			attackDeltaB = (short) food;
			bossHpGoldAlt = attackPower2[city];
			cameraXFood = alphaTable[city];
		} else {
			attackDeltaA = attackPower2[city];
			attackDeltaB = alphaTable[city];
			bossHpGoldAlt = (short) gold;
			cameraXFood = (short) food;
		}
		enemyLevel = (byte) Math.min(2, groupCounts2[enemyRuler] / 4);
		enemyStyle = (byte) (attacks ? 1 : 0);
		difficultyLevel = 1;
		turnCount = 0;
		warOver = false;
		warWon = false;
		forcedRetreat = false;
		busy = true;
		canvas.clearWarFlags();
		canvas.centerView();
		canvas.switchScreen((byte) 20);
		context = CTX_WAR;
		canvas.initCursor();
		awaitPhase();
		while (running && !warOver) {
			playerPhase();
			if (warOver || !running) {
				break;
			}
			enemyPhase();
		}
		resolveWar();
		curCity = ruler;
		context = CTX_GAME;
	}

	private void buildMap(byte city) {
		Random r = new Random(city * 7919L);
		for (int y = 0; y < gridHeight; y++) {
			for (int x = 0; x < gridWidth; x++) {
				int roll = Math.abs(r.nextInt() % 100);
				byte t = (byte) (roll < 60 ? 1 : roll < 72 ? 2 : roll < 84 ? 9 : roll < 90 ? 10 : roll < 94 ? 11 : roll < 97 ? 12 : 13);
				if (x < 4 || x >= gridWidth - 7) {
					t = 1;
				}
				grid[y][x] = t;
			}
		}
		grid[3][8] = 5;
		grid[15][10] = 6;
		grid[9][12] = 7;
		grid[9][gridWidth - 3] = 8;
	}

	private static boolean onMap(byte state) {
		return state == 0 || state > 3;
	}

	private byte mobility(short g) {
		return (byte) (4 + defense[g] / 25);
	}

	private void playerPhase() {
		for (int i = 0; i < unitCount; i++) {
			movedFlags[i] = 0;
			movePoints[i] = mobility(unitGenerals[i]);
			if (unitStates[i] > 3 && --unitStates[i] == 3) {
				unitStates[i] = 0;
			}
		}
		busy = true;
		context = CTX_WAR;
		canvas.beginUnitSelection();
		while (running && !warOver) {
			byte p = awaitPhase();
			if (warOver) {
				return;
			}
			if (p == 1) {
				return;
			} else if (p == 2) {
				fight(cursorSlotA, cursorSlotB, true);
				canvas.beginUnitSelection();
			} else if (p == 5 || p == 6) {
				village(p);
			}
			checkEnd();
		}
	}

	private void village(byte p) {
		attacker = canvas.ownGeneralId;
		current = warCity;
		canvas.inVillage = true;
		context = CTX_GAME;
		canvas.switchScreen((byte) (p == 5 ? 16 : 17));
		byte r = awaitPhase();
		context = CTX_WAR;
		canvas.switchScreen((byte) 20);
		showDialog((byte) (r == 2 ? 10 : p == 5 ? 14 : r == 1 ? 11 : r == 3 ? 12 : 13));
		canvas.beginUnitSelection();
	}

	// 显示战场对话框，等玩家按键关掉
	private void showDialog(byte code) {
		byte old = context;
		context = CTX_WAR;
		canvas.warDialogCode = code;
		while (running && canvas.warDialogCode != 0) {
			pump();
		}
		context = old;
	}

	private boolean anyOnMap(byte[] states, int n) {
		for (int i = 0; i < n; i++) {
			if (onMap(states[i])) {
				return true;
			}
		}
		return false;
	}

	private void checkEnd() {
		if (warOver) {
			return;
		}
		for (int i = 0; i < unitCount; i++) {
			if (unitGenerals[i] == baseStats[playerRuler] && !onMap(unitStates[i]) && unitStates[i] != 1) {
				showDialog((byte) 8);
				warOver = true;
				return;
			}
		}
		if (!anyOnMap(nodeStates, bonusCount)) {
			showDialog((byte) 5);
		} else if (!anyOnMap(unitStates, unitCount)) {
			warOver = true;
		} else if (cameraXFood <= 0) {
			showDialog((byte) 6);
		} else if (attackDeltaB <= 0) {
			forcedEnd((byte) 7);
		} else if (difficultyLevel > 30) {
			if (playerAttacks) {
				forcedEnd((byte) 20);
			} else {
				showDialog((byte) 22);
			}
		}
	}

	// 全军撤退：对话框关掉后由 callRevive 逐个撤退武将
	private void forcedEnd(byte code) {
		showDialog(code);
		context = CTX_WAR;
		while (running && !warOver) {
			pump();
		}
	}

	void rebuildGroups() {
		warWon = true;
		warOver = true;
	}

	boolean callRevive() {
		forcedRetreat = true;
		return prepareRetreat();
	}

	private byte retreatUnit;

	private boolean prepareRetreat() {
		for (byte i = 0; i < unitCount; i++) {
			if (onMap(unitStates[i])) {
				retreatUnit = i;
				attacker = unitGenerals[i];
				fillRetreatCities();
				canvas.setRetreatMenuOpen(true);
				return true;
			}
		}
		warOver = true;
		canvas.setRetreatMenuOpen(false);
		return false;
	}

	// 可撤往的己方城池，最近的八座
	private void fillRetreatCities() {
		candidateCount2 = 0;
		for (int k = 0; k < 8; k++) {
			byte best = 0;
			for (byte c = 1; c < CITIES; c++) {
				if (cityRulers[c] == playerRuler && c != warCity && !contains(c)
						&& (best == 0 || distance2(warCity, c) < distance2(warCity, best))) {
					best = c;
				}
			}
			if (best == 0) {
				break;
			}
			candidates[candidateCount2++] = best;
		}
	}

	void retreatGeneral(short g) {
		forcedRetreat = false;
		for (byte i = 0; i < unitCount; i++) {
			if (unitGenerals[i] == g) {
				retreatUnit = i;
			}
		}
		attacker = g;
		fillRetreatCities();
		if (candidateCount2 == 0 && cardOwners[g] == 100) {
			canvas.warDialogCode = 18;
			return;
		}
		canvas.setRetreatMenuOpen(true);
	}

	/**
	 * 撤退到 city，0 为下野。
	 */
	void retreatTo(byte city) {
		short g = unitGenerals[retreatUnit];
		offMap(true, retreatUnit, (byte) 1);
		if (city == 0) {
			if (home[g] != 0) {
				removeGeneral(home[g], g);
			}
			if (cardOwners[g] == 100) {
				unitStates[retreatUnit] = 3;
			}
		} else {
			moveGeneral(g, city);
		}
		if (forcedRetreat) {
			canvas.forcedRetreatPending = prepareRetreat();
		} else {
			canvas.forcedRetreatPending = false;
			canvas.setRetreatMenuOpen(false);
			checkEnd();
		}
	}

	// 单位离开战场
	private void offMap(boolean own, int i, byte state) {
		if (own) {
			grid[unitYs[i]][unitXs[i]] &= 0x3f;
			unitStates[i] = state;
		} else {
			grid[ownRows[i]][colIdx[i]] &= 0x3f;
			nodeStates[i] = state;
		}
	}

	/**
	 * 敌军行动：逐个向最近的我军前进，相邻就攻击，否则视等级使用计策。之后双方吃粮，过一天。
	 */
	private void enemyPhase() {
		busy = false;
		context = CTX_IDLE;
		for (byte e = 0; e < bonusCount && running && !warOver; e++) {
			if (!onMap(nodeStates[e])) {
				continue;
			}
			if (nodeStates[e] > 3) {
				if (--nodeStates[e] == 3) {
					nodeStates[e] = 0;
				}
				continue;
			}
			short g = frameIndex[e];
			int own = nearestOwn(colIdx[e], ownRows[e]);
			if (own < 0) {
				break;
			}
			int far = Math.abs(colIdx[e] - unitXs[own]) + Math.abs(ownRows[e] - unitYs[own]);
			if (enemyStyle == 0 || far <= 6) {
				enemyMoves[e] = mobility(g);
				stepToward(e, unitXs[own], unitYs[own]);
			}
			own = nearestOwn(colIdx[e], ownRows[e]);
			if (Math.abs(colIdx[e] - unitXs[own]) + Math.abs(ownRows[e] - unitYs[own]) == 1) {
				showDialog((byte) 2);
				fight(own, e, false);
				context = CTX_IDLE;
			} else if (nextInt(3) <= enemyLevel) {
				enemyTactic(e, own);
			}
			checkEnd();
			context = CTX_IDLE;
		}
		if (warOver) {
			return;
		}
		attackDeltaB = (short) Math.max(0, attackDeltaB - armyTroops(true) / 100 - 1);
		cameraXFood = (short) Math.max(0, cameraXFood - armyTroops(false) / 100 - 1);
		difficultyLevel++;
		checkEnd();
	}

	private int armyTroops(boolean own) {
		int sum = 0;
		for (int i = 0; i < (own ? unitCount : bonusCount); i++) {
			if (onMap(own ? unitStates[i] : nodeStates[i])) {
				sum += powers[own ? unitGenerals[i] : frameIndex[i]];
			}
		}
		return sum;
	}

	private int nearestOwn(int x, int y) {
		int best = -1;
		int bestDistance = 0;
		for (int i = 0; i < unitCount; i++) {
			int d = Math.abs(x - unitXs[i]) + Math.abs(y - unitYs[i]);
			if (onMap(unitStates[i]) && (best < 0 || d < bestDistance)) {
				best = i;
				bestDistance = d;
			}
		}
		return best;
	}

	// 敌将一步步走向目标格，每步付地形代价
	private void stepToward(byte e, int tx, int ty) {
		for (;;) {
			int x = colIdx[e];
			int y = ownRows[e];
			int bestX = x;
			int bestY = y;
			int bestD = Math.abs(x - tx) + Math.abs(y - ty);
			if (bestD <= 1) {
				return;
			}
			for (int k = 0; k < 4; k++) {
				int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0);
				int ny = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
				if (nx < 0 || ny < 0 || nx >= gridWidth || ny >= gridHeight || terrainKind(grid[ny][nx]) != 0
						|| doMove(grid[ny][nx], frameIndex[e]) > enemyMoves[e]) {
					continue;
				}
				int d = Math.abs(nx - tx) + Math.abs(ny - ty);
				if (d < bestD) {
					bestD = d;
					bestX = nx;
					bestY = ny;
				}
			}
			if (bestX == x && bestY == y) {
				return;
			}
			enemyMoves[e] -= doMove(grid[bestY][bestX], frameIndex[e]);
			grid[y][x] &= 0x3f;
			grid[bestY][bestX] |= 0x80;
			colIdx[e] = (byte) bestX;
			ownRows[e] = (byte) bestY;
			idle(150);
		}
	}

	private void enemyTactic(byte e, int own) {
		short g = frameIndex[e];
		byte t = (byte) nextInt(Math.min(15, tacticCount(g)));
		if (!canUseSkill(g, e, own, t, false)) {
			return;
		}
		if (nextRandom() % 100 < evaluateMove(g, unitGenerals[own], t)) {
			applyTactic(g, unitGenerals[own], t, (byte) own, false);
		} else {
			battleMessage = labels3[g] + "计策实施失败!";
		}
		showDialog((byte) 4);
	}

	/**
	 * 结算战争：阵亡、被俘、归降的武将，城池归属，双方君主。
	 */
	private void resolveWar() {
		byte foe = enemyRuler;
		byte keeper = warWon ? playerRuler : foe;
		if (keeper != cityRulers[warCity]) {
			evacuate(warCity, keeper);
			boolean own = keeper == playerRuler;
			int n = own ? unitCount : bonusCount;
			short[] army = new short[n];
			int w = 0;
			for (int i = 0; i < n; i++) {
				if (!(own ? deserted[i] : joined[i]) && onMap(own ? unitStates[i] : nodeStates[i])) {
					army[w++] = own ? unitGenerals[i] : frameIndex[i];
				}
			}
			short[] winners = new short[w];
			System.arraycopy(army, 0, winners, 0, w);
			occupy(warCity, keeper, winners, own ? attackDeltaA : bossHpGoldAlt, own ? attackDeltaB : cameraXFood);
		} else if (!playerAttacks) {
			attackPower2[warCity] = attackDeltaA;
			alphaTable[warCity] = attackDeltaB;
		}
		byte mine = keeper == playerRuler ? warCity : firstCity(playerRuler);
		byte theirs = keeper == foe ? warCity : nearestCity(warCity, foe);
		for (int i = 0; i < unitCount; i++) {
			short g = unitGenerals[i];
			if (unitStates[i] == 2) {
				kill(g);
			} else if (deserted[i] || unitStates[i] == 3) {
				captured(g, foe, theirs);
			}
		}
		for (int i = 0; i < bonusCount; i++) {
			short g = frameIndex[i];
			if (joined[i] && mine != 0) {
				moveGeneral(g, mine);
				cardOwners[g] = 60;
				attacker = g;
				currentCell = unitGenerals[0];
				showEvent(12);
			} else if (joined[i] || nodeStates[i] == 2) {
				kill(g);
			} else if (nodeStates[i] == 3) {
				captured(g, playerRuler, mine);
			}
		}
		countCities();
		if (factionOf(baseStats[foe]) != foe) {
			rulerFell(foe);
		}
		if (factionOf(baseStats[playerRuler]) != playerRuler) {
			rulerFell(playerRuler);
		}
	}

	// 城池易手前，旧主的武将退往最近的己方城池，无处可退就被俘
	private void evacuate(byte city, byte winner) {
		byte refuge = nearestCity(city, cityRulers[city]);
		short[] left = cityGenerals(city, false);
		for (int i = 0; i < left.length; i++) {
			if (refuge != 0) {
				moveGeneral(left[i], refuge);
			} else {
				captured(left[i], winner, city);
			}
		}
	}

	private void kill(short g) {
		if (home[g] != 0) {
			removeGeneral(home[g], g);
		}
	}

	// ---- 战场规则 ----

	/**
	 * 格子的种类：0 可进入，1 我军，2 敌军，3 不能通行（城、水、石阵）。
	 */
	static int terrainKind(byte cell) {
		if ((cell & 0x40) != 0) {
			return 1;
		}
		if ((cell & 0x80) != 0) {
			return 2;
		}
		int t = cell & 0xf;
		return (cell & 0x20) != 0 || t == 0 || t == 8 || t >= 13 ? 3 : 0;
	}

	// 进入一格的机动力代价
	int doMove(byte cell, short general) {
		int t = cell & 0xf;
		return t <= 7 ? 1 : t == 9 || t == 10 ? 2 : 3;
	}

	/**
	 * 四邻的敌军：1 上、2 下、4 左、8 右，0x10 表示至少有一个。
	 */
	int neighborFlags(byte x, byte y) {
		int flags = 0;
		for (int k = 0; k < 4; k++) {
			int nx = x + (k == 2 ? -1 : k == 3 ? 1 : 0);
			int ny = y + (k == 0 ? -1 : k == 1 ? 1 : 0);
			if (nx >= 0 && ny >= 0 && nx < gridWidth && ny < gridHeight && terrainKind(grid[ny][nx]) == 2) {
				flags |= 1 << k | 0x10;
			}
		}
		return flags;
	}

	byte tacticCount(short g) {
		return (byte) (attackBonus[g] >= 95 ? 16 : 1 + attackBonus[g] / 8);
	}

	byte actionCost(byte tactic, short g) {
		return (byte) (2 + tactic / 4);
	}

	int rollHeal() {
		return 20 + nextInt(40);
	}

	/**
	 * 计策能否施到目标：四格之内，落石要敌在林地山地，水攻要敌在水边。
	 */
	boolean canUseSkill(short caster, int casterUnit, int targetUnit, byte tactic, boolean own) {
		int cx = own ? unitXs[casterUnit] : colIdx[casterUnit];
		int cy = own ? unitYs[casterUnit] : ownRows[casterUnit];
		int tx = own ? colIdx[targetUnit] : unitXs[targetUnit];
		int ty = own ? ownRows[targetUnit] : unitYs[targetUnit];
		if (Math.abs(cx - tx) + Math.abs(cy - ty) > 4) {
			return false;
		}
		int t = grid[ty][tx] & 0xf;
		if (tactic == 1) {
			return t >= 9 && t <= 12;
		}
		if (tactic == 2) {
			boolean water = t == 12;
			for (int k = 0; k < 4; k++) {
				int nx = tx + (k == 0 ? 1 : k == 1 ? -1 : 0);
				int ny = ty + (k == 2 ? 1 : k == 3 ? -1 : 0);
				water |= nx >= 0 && ny >= 0 && nx < gridWidth && ny < gridHeight && (grid[ny][nx] & 0xf) >= 13;
			}
			return water;
		}
		return true;
	}

	// 计策成功率，以智力相比
	byte evaluateMove(short caster, short target, byte tactic) {
		return (byte) Math.max(5, Math.min(95, 40 + (attackBonus[caster] - attackBonus[target]) / 2));
	}

	/**
	 * 计策生效，返回效果大小；targetUnit 是目标方的单位编号。
	 */
	int applyTactic(short caster, short target, byte tactic, byte targetUnit, boolean own) {
		int amount;
		switch (tactic) {
		case 3:
		case 9:
		case 13:
			int turns = tactic == 3 ? 1 : tactic == 9 ? 2 : 3;
			if (own) {
				nodeStates[targetUnit] = (byte) (4 + turns);
			} else {
				unitStates[targetUnit] = (byte) (4 + turns);
			}
			amount = 60 * turns;
			battleMessage = labels3[target] + "中计,无法行动!";
			break;
		case 5:
			amount = attackBonus[caster] * 5;
			if (own) {
				cameraXFood = (short) Math.max(0, cameraXFood - amount);
			} else {
				attackDeltaB = (short) Math.max(0, attackDeltaB - amount);
			}
			battleMessage = "粮食减少" + amount;
			break;
		case 10:
			amount = attackBonus[caster] / 5;
			levels[target] = (byte) Math.max(1, levels[target] - amount);
			battleMessage = labels3[target] + "体力减少" + amount;
			break;
		case 11:
			amount = attackBonus[caster] / 5;
			if (cardOwners[target] < 100) {
				cardOwners[target] = (byte) Math.max(1, cardOwners[target] - amount);
			}
			battleMessage = labels3[target] + "忠诚下降" + amount;
			break;
		default:
			amount = attackBonus[caster] * (tactic == 7 || tactic == 14 ? 6 : 4) + nextInt(100);
			amount = Math.min(amount, powers[target]);
			powers[target] -= amount;
			battleMessage = labels3[target] + "兵力减少" + amount;
			break;
		}
		return amount;
	}

	// 加经验，满了升级
	void advanceStage(short g, int amount) {
		cardBonuses[g] = (short) Math.min(30000, cardBonuses[g] + amount);
		if (cardBonuses[g] >= armyLevel[g] * 100 && armyLevel[g] < 99) {
			cardBonuses[g] -= armyLevel[g] * 100;
			armyLevel[g]++;
		}
	}

	// 智力的成长，满一百加一点智力
	void trainSkillC(short g, byte amount) {
		int grown = cardLinks[g] + amount * 10;
		if (grown >= 100) {
			grown -= 100;
			attackBonus[g] = (byte) Math.min(100, attackBonus[g] + 1);
		}
		cardLinks[g] = (byte) grown;
	}

	/**
	 * 一次交战：有一方没有兵时直接单挑，否则野战。打完回到战场并把结果加到两支部队上。
	 */
	private void fight(int own, int foe, boolean ownAttacks) {
		short a = unitGenerals[own];
		short d = frameIndex[foe];
		canvas.ownGeneralId = a;
		canvas.enemyGeneralId = d;
		if (!ownAttacks) {
			battleType = (byte) (grid[unitYs[own]][unitXs[own]] & 15);
		}
		bonusB = 0;
		arrowFromY = 0;
		turnCount++;
		boolean duelOnly = powers[a] <= 0 || powers[d] <= 0;
		if (duelOnly) {
			duel();
		} else {
			fieldBattle(a, d);
		}
		canvas.switchScreen((byte) 20);
		context = CTX_WAR;
		switch (bonusB) {
		case 1:
			offMap(false, foe, (byte) 2);
			break;
		case 2:
			offMap(true, own, (byte) 2);
			break;
		case 3:
			joined[foe] = true;
			offMap(false, foe, (byte) 3);
			break;
		case 4:
			deserted[own] = true;
			offMap(true, own, (byte) 3);
			break;
		default:
			break;
		}
		if (powers[a] <= 0 && onMap(unitStates[own])) {
			offMap(true, own, (byte) 3);
		}
		if (powers[d] <= 0 && onMap(nodeStates[foe])) {
			offMap(false, foe, (byte) 3);
		}
		advanceStage(onMap(unitStates[own]) ? a : d, 20);
		if (duelOnly && bonusB > 0) {
			battleMessage = GameStrings.battleMessages[bonusB];
			showDialog((byte) 4);
		}
		bonusB = 0;
	}

	// ---- 野战 ----

	// 四种阵形的攻防修正（百分比）
	private static final short[] FORMATION_ATTACK = { 120, 100, 90, 110 };
	private static final short[] FORMATION_DEFENCE = { 90, 110, 120, 95 };
	private static final byte[] FIELD_ROWS = { 1, 5, 3, 6 };

	/**
	 * 野战：我军大将 a 对敌将 d。等画布回报战斗结束，途中若约定单挑就转去单挑。
	 */
	private void fieldBattle(short a, short d) {
		setupField(0, a);
		setupField(1, d);
		for (int y = 0; y < channelCount; y++) {
			for (int x = 0; x < bitDepth; x++) {
				board[y][x] = (byte) (battleType == 8 && x == 11 ? (y == 3 ? 0x02 : 0x20) : 0);
			}
		}
		gamma = 0;
		bonusLevel = 0;
		bonusTypes[0] = 0;
		bonusTypes[1] = bonusTypes[2] = bonusTypes[3] = 2;
		actionsTaken = (short) (5 + attackBonus[a] / 20);
		actionCode = 0;
		pendingMove = 0;
		cooldownA = 0;
		cursorMode = 0;
		enabled = false;
		fieldOver = false;
		fieldSteps = 0;
		canvas.fieldBattleStage = 1;
		canvas.simulationProgress = 0;
		canvas.simulationStarted = false;
		canvas.simulationDone = false;
		canvas.simulationRunning = false;
		canvas.simulateSelected = false;
		canvas.modeChoiceShown = true;
		canvas.ownChargeActive = false;
		canvas.battleOver = false;
		canvas.fieldScrollTiles = 0;
		context = CTX_FIELD;
		canvas.switchScreen((byte) 21);
		phase = 0;
		while (running) {
			pump();
			if (enabled) {
				enabled = false;
				duel();
				context = CTX_FIELD;
				canvas.switchScreen((byte) 21);
				phase = 0;
			}
			if (phase == 2) {
				break;
			}
			phase = 0;
		}
		powers[a] = sumStats(true);
		powers[d] = sumStats(false);
	}

	private void setupField(int side, short g) {
		int units = Math.min(FIELD_UNITS - 1, (powers[g] + 299) / 300);
		int left = powers[g];
		for (int k = 0; k < 4; k++) {
			bonusTable2[side][k] = 0;
			atkTable[side][k] = 0;
		}
		for (int i = 0; i < FIELD_UNITS; i++) {
			int group = i == 0 ? 0 : (i - 1) % 3 + 1;
			int x = group == 0 ? 0 : 4 - group;
			alive[side][i] = i <= units;
			visited2[side][i] = false;
			groupOf[side][i] = (byte) group;
			blockTable[side][i] = (byte) group;
			lastMove[side][i] = (byte) (side == 0 ? 3 : 2);
			cols[side][i] = (byte) (side == 0 ? x : bitDepth - 1 - x);
			rows[side][i] = i == 0 ? 3 : FIELD_ROWS[(i - 1) / 3];
			values[side][i] = (short) (i == 0 ? 300 : Math.min(300, left));
			if (i > 0) {
				left -= values[side][i];
			}
			if (alive[side][i]) {
				bonusTable2[side][group]++;
				atkTable[side][group] += i == 0 ? levels[g] : values[side][i];
			}
		}
		if (side == 0) {
			allyCount = (byte) (units + 1);
		} else {
			armySizeB = (byte) (units + 1);
		}
	}

	void initFormation(byte f) {
		formation[0] = f;
		formation[1] = (byte) nextInt(4);
	}

	short sumStats(boolean side0) {
		int side = side0 ? 0 : 1;
		int sum = 0;
		for (int i = 1; i < FIELD_UNITS; i++) {
			if (alive[side][i]) {
				sum += values[side][i];
			}
		}
		return (short) sum;
	}

	void refreshTotals() {
		for (int k = 0; k < 4; k++) {
			attackSums[k] = 0;
			bonusDefense[k] = 0;
		}
		attackSums[0] = levels[canvas.ownGeneralId];
		bonusDefense[0] = levels[canvas.enemyGeneralId];
		for (int i = 1; i < FIELD_UNITS; i++) {
			if (alive[0][i]) {
				attackSums[groupOf[0][i]] += values[0][i];
			}
			if (alive[1][i]) {
				bonusDefense[groupOf[1][i]] += values[1][i];
			}
		}
	}

	// 每帧：计时，战斗进行中时每六帧走一步
	private void fieldTick() {
		if (cursorMode > 0 && --cursorMode == 0) {
			canvas.ownChargeActive = false;
		}
		if (cooldownA > 0) {
			cooldownA--;
		}
		if (canvas.fieldBattleStage == 2 && gamma == 1 && !fieldOver && bonusB == 0 && ++fieldFrame % 6 == 0) {
			fieldStep(true);
		}
	}

	/**
	 * 模拟战斗：按当前命令一口气打完。
	 */
	void resolveCombat() {
		short a = canvas.ownGeneralId;
		short d = canvas.enemyGeneralId;
		damageTaken = powers[a];
		lastTick = powers[d];
		while (!fieldOver) {
			fieldStep(false);
		}
		powers[a] = sumStats(true);
		powers[d] = sumStats(false);
	}

	private void fieldStep(boolean animate) {
		fieldSteps++;
		for (int side = 0; side < 2; side++) {
			byte mine = side == 0 ? actionCode : pendingMove;
			byte theirs = side == 0 ? pendingMove : actionCode;
			if (theirs >> 4 == 4) {
				continue;
			}
			for (int i = 0; i < FIELD_UNITS; i++) {
				if (alive[side][i]) {
					int order = side == 0 ? bonusTypes[groupOf[0][i]] : groupOf[1][i] == 0 ? 0 : 2;
					if (mine >> 4 == 6) {
						order = 2;
					}
					actUnit(side, i, order == 4 ? 0 : order, animate);
				}
			}
		}
		actionCode = tickStrategy(actionCode);
		pendingMove = tickStrategy(pendingMove);
		if (pendingMove == 0 && fieldSteps % 12 == 0 && nextInt(100) < 30 + enemyLevel * 10) {
			pendingMove = (byte) ((3 + nextInt(3)) << 4 | 8);
		}
		boolean left0 = sumStats(true) > 0;
		boolean left1 = sumStats(false) > 0;
		if (!left0 || !left1 || fieldSteps >= 80) {
			endField(left0 && (!left1 || sumStats(true) >= sumStats(false)));
		}
	}

	private static byte tickStrategy(byte code) {
		int left = (code & 15) - 1;
		return left <= 0 ? 0 : (byte) (code & 0xf0 | left);
	}

	private void actUnit(int side, int i, int order, boolean animate) {
		int foe = 1 - side;
		int target = -1;
		int best = 0;
		for (int j = 0; j < FIELD_UNITS; j++) {
			int d = Math.abs(cols[foe][j] - cols[side][i]) + Math.abs(rows[foe][j] - rows[side][i]);
			if (alive[foe][j] && (target < 0 || d < best)) {
				target = j;
				best = d;
			}
		}
		if (target < 0) {
			return;
		}
		int dx = cols[foe][target] - cols[side][i];
		int dy = rows[foe][target] - rows[side][i];
		boolean archer = groupOf[side][i] == 3;
		if (best == 1 || archer && dy == 0 && Math.abs(dx) <= 4 && order != 3) {
			if (animate && best > 1) {
				canvas.setArrow(cols[side][i], rows[side][i], cols[foe][target], rows[foe][target], side == 0);
				cooldownA = 4;
			}
			strike(side, i, target, best > 1);
			lastMove[side][i] = (byte) (lastMove[side][i] == 0 ? 1 : 0);
			return;
		}
		int dir = side == 0 ? 1 : -1;
		int nx = cols[side][i];
		int ny = rows[side][i];
		if (order == 1) {
			nx += dir;
		} else if (order == 3) {
			nx -= dir;
		} else if (order == 2) {
			if (dx != 0) {
				nx += dx > 0 ? 1 : -1;
			} else {
				ny += dy > 0 ? 1 : -1;
			}
		}
		if (order != 0 && nx >= 0 && nx < bitDepth && ny >= 0 && ny < channelCount && freeField(nx, ny)) {
			cols[side][i] = (byte) nx;
			rows[side][i] = (byte) ny;
			lastMove[side][i] = (byte) (lastMove[side][i] == 0 ? 1 : 0);
		} else {
			lastMove[side][i] = (byte) (side == 0 ? 3 : 2);
		}
	}

	private boolean freeField(int x, int y) {
		for (int side = 0; side < 2; side++) {
			for (int i = 0; i < FIELD_UNITS; i++) {
				if (alive[side][i] && cols[side][i] == x && rows[side][i] == y) {
					return false;
				}
			}
		}
		return true;
	}

	// 一次攻击：以大将的统率武力、阵形与计策定伤害；打到大将只减体力
	private void strike(int side, int i, int target, boolean ranged) {
		int foe = 1 - side;
		short g = side == 0 ? canvas.ownGeneralId : canvas.enemyGeneralId;
		short tg = side == 0 ? canvas.enemyGeneralId : canvas.ownGeneralId;
		byte mine = side == 0 ? actionCode : pendingMove;
		int atk = (defense[g] + morale[g]) / 2 * FORMATION_ATTACK[formation[side]] / 100;
		if (mine >> 4 == 3) {
			atk = atk * 3 / 2;
		}
		if (ranged && mine >> 4 == 5) {
			atk *= 2;
		}
		int def = (defense[tg] + 50) * FORMATION_DEFENCE[formation[foe]] / 100;
		int damage = i == 0 ? morale[g] / 4 : values[side][i] * atk / (def * 6);
		damage = (ranged ? damage * 2 / 3 : damage) + 3 + nextInt(5);
		if (target == 0) {
			levels[tg] = (byte) Math.max(1, levels[tg] - 1 - damage / 20);
		} else if ((values[foe][target] -= damage) <= 0) {
			values[foe][target] = 0;
			alive[foe][target] = false;
		}
		visited2[foe][target] = true;
	}

	private void endField(boolean side0Wins) {
		fieldOver = true;
		short loser = side0Wins ? canvas.enemyGeneralId : canvas.ownGeneralId;
		arrowFromY = (short) (5 + nextInt(10));
		levels[loser] = (byte) Math.max(1, levels[loser] - arrowFromY);
		if (!side0Wins) {
			for (int i = 1; i < FIELD_UNITS; i++) {
				values[0][i] = (short) (values[0][i] * 4 / 5);
			}
		}
		bonusB = (byte) (side0Wins ? 5 : 6);
	}

	// 野战计策的计策点
	static int actionCost(byte strategy) {
		return new int[] { 2, 4, 3, 3, 3, 5 }[strategy];
	}

	/**
	 * 施用野战计策，成败由双方智力定；计策点照扣。
	 */
	boolean canUseAction(byte strategy) {
		short a = canvas.ownGeneralId;
		short d = canvas.enemyGeneralId;
		actionsTaken -= actionCost(strategy);
		if (nextInt(100) >= 50 + (attackBonus[a] - attackBonus[d]) / 2) {
			return false;
		}
		if (strategy == 0) {
			for (int i = 1; i < FIELD_UNITS; i++) {
				if (alive[1][i] && (values[1][i] -= attackBonus[a]) <= 0) {
					values[1][i] = 0;
					alive[1][i] = false;
				}
				visited2[1][i] = true;
			}
			actionCode = 1 << 4 | 2;
		} else if (strategy > 1) {
			actionCode = (byte) ((strategy + 1) << 4 | (strategy == 5 ? 10 : 8));
		}
		return true;
	}

	/**
	 * 单挑约定成功：准备两将的兵器与武力。
	 */
	void checkEscape() {
		special = -2;
	}

	// ---- 单挑 ----

	private void duel() {
		short a = canvas.ownGeneralId;
		short d = canvas.enemyGeneralId;
		goalX = bonusTable[cardFlags[a]];
		clickY = morale[a];
		clickX = bonusTable[cardFlags[d]];
		kindB = morale[d];
		special = -2;
		byte old = context;
		context = CTX_DUEL;
		canvas.switchScreen((byte) 22);
		awaitPhase();
		special = -1;
		context = old;
		if (bonusB > 0) {
			fieldOver = true;
		}
	}

	// 电脑一方的单挑指令：体力低时撤退或投降，对方忠诚低时劝降，否则攻击
	byte chooseTactic(short self, short opponent) {
		if (levels[self] < 25 && nextInt(100) < 30) {
			return 4;
		}
		if (levels[self] < 15 && cardOwners[self] < 70 && nextInt(100) < 20) {
			return 5;
		}
		if (cardOwners[opponent] < 70 && nextInt(100) < 15) {
			return 3;
		}
		return (byte) nextInt(3);
	}

	short moveWeight(short actor, short weapon, short strength) {
		return (short) (4 + strength / 10 + weapon / 3 + nextInt(6));
	}

	// 重击：一半机会落空
	short rollAttackDamage(short actor, short target, short weapon, short strength) {
		return (short) (nextInt(2) == 0 ? 0 : (6 + strength / 7 + weapon / 2 + nextInt(6)));
	}

	// 搏命：胜则伤敌，败则伤己
	byte rollCounterDamage(short actor, short target, short weapon, short strength) {
		if (nextInt(100) < 50 + morale[actor] - morale[target]) {
			return (byte) (10 + strength / 5 + weapon / 3);
		}
		return (byte) -(5 + nextInt(10));
	}

	// 劝降：君主不降，忠诚与体力越低越容易
	boolean canAttackTarget(short actor, short target) {
		return cardOwners[target] < 100
				&& nextInt(100) < 90 - cardOwners[target] + (100 - levels[target]) / 3 + (agilities[actor] - 60) / 3;
	}

	boolean canHit(short actor, short target) {
		return canAttackTarget(actor, target);
	}

	// 撤退：武力相比，体力低时更想走
	boolean rollAttackOdds(short actor, short target) {
		return nextInt(100) < 40 + (morale[actor] - morale[target]) / 2 + (levels[actor] < 30 ? 20 : 0);
	}

	boolean rollDefenseOdds(short actor, short target) {
		return rollAttackOdds(actor, target);
	}

	/**
	 * 敌将阵亡后：敌将的兵器比我方的好就缴获（0），否则没有（-1）。每场单挑只定一次。
	 */
	int chooseSpecial() {
		if (special == -2) {
			short a = canvas.ownGeneralId;
			short d = canvas.enemyGeneralId;
			special = -1;
			if (cardFlags[d] != 0 && bonusTable[cardFlags[d]] > bonusTable[cardFlags[a]]) {
				cardFlags[a] = cardFlags[d];
				cardFlags[d] = 0;
				special = 0;
			}
		}
		return special;
	}

	/**
	 * 单挑中有一方撤退成功：enemyEscaped 为真是敌将撤走。
	 */
	void clearOrders(boolean enemyEscaped) {
		if (phase != 1) {
			bonusB = (byte) (enemyEscaped ? 5 : 6);
			arrowFromY = 0;
			phase = 1;
		}
	}
}
