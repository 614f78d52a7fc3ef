/*
 * Runs the game on a daemon thread: scenario data fills parallel arrays indexed by city, general
 * and ruler slot, and run() alternates a title stage with campaigns of player turns, computer
 * turns and month ends. pump() passes the canvas's pending key to a handler chosen by the current
 * context. The canvas returns choices through methods that call reply() or set replyCode, which
 * await() and awaitPhase() spin on. Wars play out in alternating phases on a 24 by 19 grid, and
 * each clash becomes a field battle or a duel whose result updates troops, homes and cities. Saves
 * are written field by field into record stores.
 */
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
	/**
	 * In this context pump() turns any key into reply(0), which is how showEvent() waits for a
	 * single press before restoring the previous context.
	 */
	private static final byte CTX_KEY = 5;
	/**
	 * No case in pump() handles this context, so keys pressed while it is set are cleared without
	 * effect; computer turns, month end and the enemy phase use it.
	 */
	private static final byte CTX_IDLE = 6;

	/**
	 * Index 0 is left unused in every general array, so generals are numbered 1 to 238.
	 */
	static final int GENERALS = 239;
	static final int CITIES = 49;
	static final int RULERS = 9;
	static final int ITEMS = 36;
	static final int UNITS = 10;
	private static final int FIELD_UNITS = 10;
	/**
	 * Custom generals live at 229, 230 and 231; loadScenario() resets stats only below this index,
	 * so loaded custom generals keep their data when the scenario changes.
	 */
	private static final short CUSTOM_FIRST = 229;

	private BattleCanvas canvas;
	private final Random random = new Random();
	private volatile boolean running = true;
	/**
	 * Read by pump() on every call to choose the key handler; methods that change it for a while
	 * save and restore the old value.
	 */
	private volatile byte context = CTX_IDLE;
	/**
	 * Set by reply() and cleared by await() before it starts spinning, so an answer given before
	 * the wait begins is discarded.
	 */
	private volatile boolean answered;
	private volatile int answer;
	/**
	 * 0 keeps run() in the title loop; 1 comes from choosing a ruler and 2 from loading a save,
	 * and either one starts campaign().
	 */
	private volatile byte startRequest;
	/**
	 * Scenario whose data is currently in the arrays; run() reloads whenever scenario differs from
	 * it, and loadRecord() sets both to the saved value so no reload follows.
	 */
	private byte loadedScenario;

	// ---- 剧本与控制 ----
	volatile byte replyCode;
	/**
	 * Holds the command number chosen through chooseCommand(); selectRecord() treats 22 as saving
	 * and anything else as loading, and runCommand() sets it back to 0 afterwards.
	 */
	byte mode;
	/**
	 * Tells the list screen which step is running: 1 picks generals to move, 2 or 3 picks a new
	 * governor after a move or expedition, 5 picks the lead general.
	 */
	byte commandStep;
	byte returnMenu;
	/**
	 * Set by command 2: 1 when the city's public order is at least 80, otherwise 2.
	 */
	byte recruitMode = 2;
	boolean canCancel;
	boolean singleSelection;
	boolean cityGeneralsListed;
	byte listedCity;
	byte scenario = 1;
	byte activeRuler;
	byte playerRuler;
	short year;
	byte month;
	byte activeCity;
	byte targetCity;
	byte villageCity;
	short actingGeneral;
	short resultGeneral;
	int resultBarX = 95;
	/**
	 * actionType and actionValue carry a command's outcome to the result screen; showEvent() also
	 * puts the event number in actionValue.
	 */
	byte actionType;
	short actionValue;
	byte endingRuler;
	byte eventRuler;
	short fightCount;
	byte battleType;
	int rating;
	int score;
	short idleGeneralCount;
	byte difficulty = 1;

	// ---- 城市，下标为城市编号 ----
	String[] cityNames = { "", "襄平", "北平", "晋阳", "西河", "河东", "上党", "代郡", "南皮", "洛阳", "长安",
			"许昌", "下邳", "汉中", "梓潼", "西平", "宛城", "陈留", "濮阳", "河内", "江夏", "上庸", "新野", "襄阳", "邺城", "永安",
			"柴桑", "武陵", "江陵", "长沙", "交趾", "零陵", "寿春", "汝南", "广陵", "吴郡", "建业", "北海", "巴西", "武都", "成都",
			"云南", "江州", "建宁", "安定", "天水", "南海", "武威", "西凉" };
	/**
	 * General id of the ruler owning each city, derived from cityRulers through setOwner();
	 * loadRecord() and rulerFell() rebuild it from rulerGenerals.
	 */
	short[] owners = new short[CITIES];
	/**
	 * Ruler slot 1 to 8 owning each city, 0 when unowned; index 0 is not a city.
	 */
	byte[] cityRulers = new byte[CITIES];
	/**
	 * addGeneral() makes the first arrival governor of a city without one, and removeGeneral()
	 * hands the post to the first remaining general.
	 */
	short[] governors = new short[CITIES];
	short[] publicOrder = new short[CITIES];
	int[] cityPopulation = new int[CITIES];
	byte[] generalCounts = new byte[CITIES];
	/**
	 * Each row lists a city's generals in arrival order with room for 30; only the first
	 * generalCounts[c] entries count, and removals shift the tail left.
	 */
	short[][] slots = new short[CITIES][UNITS * 3];
	/**
	 * Sum of the powers of a city's generals, capped at 32000 by recount() and recomputed after
	 * any change to membership or powers.
	 */
	short[] totalPower = new short[CITIES];
	short[] agriculture = new short[CITIES];
	short[] commerce = new short[CITIES];
	short[] disasterPrevention = new short[CITIES];
	short[] cityGold = new short[CITIES];
	short[] cityFood = new short[CITIES];
	byte[] storedGoods = new byte[CITIES];
	short[] troops = new short[CITIES];
	byte[] cityShopTypes = new byte[CITIES];
	byte[] villageShopTypes = new byte[CITIES];
	/**
	 * Cities the player has attacked this turn; playerTurn() clears it and expedition() sets it.
	 */
	private boolean[] attacked = new boolean[CITIES];

	// ---- 武将，下标为武将编号 ----
	String[] generalNames = new String[GENERALS];
	short[] avatarIds = new short[GENERALS];
	byte[] generalLevels = new byte[GENERALS];
	short[] experience = new short[GENERALS];
	/**
	 * Position on a ring of length 150, compared with circularDistance().
	 */
	short[] affinities = new short[GENERALS];
	byte[] leadership = new byte[GENERALS];
	byte[] politics = new byte[GENERALS];
	byte[] might = new byte[GENERALS];
	byte[] intelligence = new byte[GENERALS];
	byte[] charm = new byte[GENERALS];
	byte[] vitality = new byte[GENERALS];
	byte[] maxVitality = new byte[GENERALS];
	/**
	 * Troops led by each general; it feeds totalPower, strength(), field battle setup and war food
	 * use, and a general with zero power can only fight a duel.
	 */
	short[] powers = new short[GENERALS];
	/**
	 * 100 marks a ruler: rulers are set to 100, vassals() filters them out, persuasion never works
	 * on them and rewards cap others at 99.
	 */
	byte[] loyalties = new byte[GENERALS];
	byte[] weaponIds = new byte[GENERALS];
	byte[] armorIds = new byte[GENERALS];
	byte[] leadershipGrowth = new byte[GENERALS];
	byte[] politicsGrowth = new byte[GENERALS];
	byte[] mightGrowth = new byte[GENERALS];
	byte[] intelligenceGrowth = new byte[GENERALS];
	byte[] charmGrowth = new byte[GENERALS];
	byte[] infantryGrades = new byte[GENERALS];
	byte[] cavalryGrades = new byte[GENERALS];
	byte[] archerGrades = new byte[GENERALS];
	/**
	 * Skill j is bit 10-j, matching skillMask() and hasTacticSkill(); the other three skill masks
	 * use the same layout.
	 */
	short[] tacticSkills = new short[GENERALS];
	short[] combatSkills = new short[GENERALS];
	short[] domesticSkills = new short[GENERALS];
	short[] specialSkills = new short[GENERALS];
	byte[] statBonus = new byte[GENERALS];
	/**
	 * Selection flags set by the list screen; takeSelected() collects and clears them, and
	 * showList() clears them for the list it shows.
	 */
	boolean[] marked = new boolean[GENERALS];
	short[] customAvatarIds = new short[3];
	/**
	 * Generals who already acted this month; playerTurn() clears it and cityGenerals(city, true)
	 * skips those that are set.
	 */
	private boolean[] acted = new boolean[GENERALS];
	/**
	 * City each general serves in, 0 for none; moveGeneral(), captureGeneral() and kill() keep it
	 * in step with slots.
	 */
	private byte[] home = new byte[GENERALS];

	// ---- 君主，下标为势力编号 1..8 ----
	short[] rulerGenerals = new short[RULERS];
	byte[] rulerColors = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	short[] cityCounts = new short[RULERS];
	byte[] rulerSlots = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * Months left of an alliance; endMonth() counts it down and announces the expiry.
	 */
	private byte[] allyMonths = new byte[RULERS];

	// ---- 临时名单 ----
	byte[] candidates = new byte[CITIES];
	/**
	 * candidates is scratch shared by diplomacy, disasters, riots and retreat menus, so each user
	 * resets candidateTotal before filling it, and contains(byte) reads only that many entries.
	 */
	byte candidateTotal;
	/**
	 * Generals chosen for an expedition, shown again so the player can pick the lead general.
	 */
	short[] expeditionGenerals = new short[UNITS * 3];
	byte expeditionCount;
	short[] listedGenerals = new short[UNITS * 3];
	byte listedGeneralCount;
	private short[] members = new short[UNITS * 3];
	private byte memberCount;
	private short customRuler;

	// ---- 物品：名称、重量、攻击力或防御力、价格；23 以下为兵器，24 以上为防具和坐骑 ----
	String[] itemNames = { "无", "铁剑", "钢剑", "长剑", "宝剑", "长枪", "铁枪", "大刀", "长戟", "短弓", "长弓",
			"强弩", "连弩", "战斧", "铁胎弓", "青龙刀", "双股剑", "七星刀", "古锭刀", "双铁戟", "流星锤", "方天戟", "倚天剑", "蛇矛", "布衣",
			"皮甲", "铁甲", "锁子甲", "明光铠", "藤甲", "赤兔马", "的卢马", "", "", "", "" };
	/**
	 * itemWeights, itemPowers and itemPrices line up with itemNames by item id; id 0 is no item,
	 * and every general starts with armour 24.
	 */
	byte[] itemWeights = { 0, 2, 3, 3, 2, 4, 5, 6, 6, 2, 3, 4, 4, 7, 5, 9, 4, 2, 5, 8, 6, 10, 3, 8, 1, 3,
			6, 5, 7, 2, 0, 0, 0, 0, 0, 0 };
	short[] itemPowers = { 0, 5, 8, 10, 14, 8, 11, 13, 15, 6, 9, 12, 15, 16, 17, 25, 18, 16, 18, 20,
			17, 26, 22, 25, 0, 5, 10, 14, 18, 12, 20, 15, 0, 0, 0, 0 };
	short[] itemPrices = { 0, 100, 300, 500, 1000, 200, 400, 600, 900, 150, 350, 700, 1200, 1500, 1800,
			3000, 2000, 2000, 2200, 2400, 1600, 3000, 2500, 3000, 0, 200, 600, 1200, 2000, 1000, 3000, 2000, 0, 0, 0, 0 };
	/**
	 * Each shop table has three rows of four item ids, matching the three values resetCity()
	 * assigns as c % 3.
	 */
	byte[][] shopSwords = { { 1, 2, 3, 15 }, { 1, 2, 3, 4 }, { 1, 2, 4, 23 } };
	byte[][] shopPolearms = { { 5, 6, 7, 21 }, { 5, 6, 7, 8 }, { 5, 6, 8, 13 } };
	byte[][] shopBows = { { 9, 10, 11, 22 }, { 9, 10, 11, 12 }, { 9, 10, 12, 14 } };
	byte[][] shopArmors = { { 25, 26, 27, 31 }, { 25, 26, 27, 28 }, { 25, 26, 28, 29 } };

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
	/**
	 * Units 0 to unitCount-1 of the player's side are valid; unit i is general unitGenerals[i] at
	 * (unitXs[i], unitYs[i]).
	 */
	byte unitCount;
	byte[] unitXs = new byte[UNITS];
	byte[] unitYs = new byte[UNITS];
	short[] unitGenerals = new short[UNITS];
	/**
	 * Unit state: 0 ready, 1 retreated, 2 killed, 3 taken off the field, 4 or more stunned by a
	 * tactic; onMap() treats 0 and 4 upward as still on the grid.
	 */
	byte[] unitStates = new byte[UNITS];
	byte[] movedFlags = new byte[UNITS];
	byte[] movePoints = new byte[UNITS];
	byte enemyUnitCount;
	byte[] enemyXs = new byte[UNITS];
	byte[] enemyYs = new byte[UNITS];
	short[] enemyGenerals = new short[UNITS];
	byte[] enemyUnitStates = new byte[UNITS];
	/**
	 * Movement points an enemy unit spends in stepToward(), refilled from mobility() before each
	 * advance.
	 */
	private byte[] enemyMoves = new byte[UNITS];
	boolean isPlayerPhase;
	short ownGold;
	short ownFood;
	short enemyFood;
	short enemyGold;
	short warDay;
	/**
	 * 0 to 2, from the enemy ruler's city count divided by four; higher values make enemy tactics
	 * and field plans more frequent.
	 */
	byte enemyLevel;
	/**
	 * 1 when the player attacks, so the defending enemy advances only on player units within six
	 * squares; 0 makes enemy units always advance.
	 */
	byte enemyStyle;
	String battleMessage = "";
	short eventGeneral;
	/**
	 * Set by the canvas before it raises replyCode 2, naming the player unit and the enemy unit of
	 * the attack.
	 */
	byte attackerUnit;
	byte defenderUnit;
	private byte warCity;
	private byte enemyRuler;
	/**
	 * Decides who holds the city stock during the war and how the 30-day limit ends it.
	 */
	private boolean playerAttacks;
	/**
	 * While set, each retreatTo() call prepares the next unit still on the grid until none is
	 * left.
	 */
	private boolean forcedRetreat;
	private boolean warWon;
	private boolean warOver;
	/**
	 * Enemy units whose generals came over to the player in a fight; resolveWar() moves them to a
	 * player city or removes them.
	 */
	private boolean[] joined = new boolean[UNITS];
	// 我军投敌的武将
	private boolean[] deserted = new boolean[UNITS];

	// ---- 野战 ----
	byte fieldView;
	short arrowCooldown;
	byte orderRow;
	/**
	 * Order per group, where group 0 is the general and 1 to 3 are the troop groups: 0 holds, 1
	 * moves forward, 2 closes on the nearest foe, 3 falls back, 4 is treated as holding.
	 */
	byte[] groupOrders = new byte[4];
	/**
	 * Points spent by tryPlan(); fieldBattle() starts them at 5 plus intelligence / 20.
	 */
	short planPoints;
	short inputLockTicks;
	boolean duelRequested;
	/**
	 * ownPlan and enemyPlan pack a plan type in the high four bits and the steps left in the low
	 * four; tickStrategy() counts the steps down to 0.
	 */
	byte ownPlan;
	byte enemyPlan;
	short[] ownGroupTotals = new short[4];
	short[] enemyGroupTotals = new short[4];
	short[][] groupUnitCounts = new short[2][4];
	short[][] groupStrengths = new short[2][4];
	/**
	 * Field board cells as [row][column]; fieldBattle() clears it and adds a column of marks when
	 * battleType is 8.
	 */
	byte[][] board = new byte[7][16];
	byte fieldWidth = 16;
	byte fieldHeight = 7;
	byte ownFieldUnitCount;
	byte enemyFieldUnitCount;
	/**
	 * cols, rows, alive, fieldTroops, fieldPoses and fieldUnitKinds are [side][unit], side 0 being
	 * the player; unit 0 is the general and units 1 to 9 are troop units.
	 */
	byte[][] cols = new byte[2][FIELD_UNITS];
	byte[][] rows = new byte[2][FIELD_UNITS];
	boolean[][] alive = new boolean[2][FIELD_UNITS];
	short[][] fieldTroops = new short[2][FIELD_UNITS];
	byte[][] fieldPoses = new byte[2][FIELD_UNITS];
	byte[][] fieldUnitKinds = new byte[2][FIELD_UNITS];
	boolean[][] fieldHitPending = new boolean[2][FIELD_UNITS];
	/**
	 * Group 0 to 3 of each field unit, fixed by setupField(); it picks the unit's order and
	 * whether it can shoot.
	 */
	private byte[][] groupOf = new byte[2][FIELD_UNITS];
	private byte[] formation = new byte[2];
	private int fieldFrame;
	private short fieldSteps;
	private boolean fieldOver;

	// ---- 单挑 ----
	byte fightResult;
	short vitalityLost;
	short ownTroopsBefore;
	short enemyTroopsBefore;
	short ownWeaponPower;
	short ownMight;
	short enemyWeaponPower;
	short enemyMight;
	/**
	 * -2 means the weapon capture for this duel is still open, -1 that nothing was taken, 0 that
	 * the enemy weapon was taken.
	 */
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
	/**
	 * Five values per general, in the order leadership, might, intelligence, politics, charm, read
	 * by resetGeneral() at offset g * 5; the first five belong to the unused general 0.
	 */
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
	/**
	 * Each row lists the ruler first; loadScenario() deals the generals round robin over the
	 * matching row of SCENARIO_CITIES, so the ruler lands in the first city listed.
	 */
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

				
	/**
	 * Custom generals are read before the first scenario loads, because loadScenario() resets only
	 * the built-in generals and leaves custom stats in place.
	 */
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
		// On any failure the bytes read so far are returned; a missing resource gives an empty
		// array because the null stream throws inside the try.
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
		// The 1.5 second idle shows the opening before screen 1; keys pressed during it are
		// dispatched under the idle context and dropped.
		canvas.isActive = true;
		idle(1500);
		canvas.switchScreen((byte) 1);
		while (running) {
			context = CTX_TITLE;
			startRequest = 0;
			while (running && startRequest == 0) {
				pump();
				// Reloads the arrays whenever the title screen has switched scenario; the
				// startRequest check skips this once a start has been requested.
				if (scenario != loadedScenario && startRequest == 0) {
					loadScenario(scenario);
				}
			}
			if (running) {
				// campaign() returns when the game ends or the thread stops, and the outer loop
				// goes back to the title stage while running stays true.
				campaign();
			}
		}
	}

	/**
	 * 处理一个待处理的按键，推进野战，然后稍候。
	 */
	private void pump() {
		// At most one pending key is dispatched per call, and it is cleared after its handler
		// returns.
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
		// Field battles advance only from here, so they progress only while some loop keeps
		// calling pump() in the field context.
		if (context == CTX_FIELD) {
			fieldTick();
		}
		// The 40 ms pause sets the pace of every wait loop, about 25 calls a second.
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
		// Keys are still dispatched by the current context; under the idle context they are
		// dropped.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			pump();
		}
	}

	private void reply(int value) {
		// answer is written before the flag, so await() sees the value once the flag is set.
		answer = value;
		answered = true;
	}

	private int await() {
		// Clearing the flag first discards any earlier reply; the loop also ends when running
		// turns false, returning the last answer.
		answered = false;
		while (running && !answered) {
			pump();
		}
		return answer;
	}

	private byte awaitPhase() {
		// Returns the first nonzero replyCode, or 0 if the war ended or the thread stopped first.
		replyCode = 0;
		while (running && replyCode == 0 && !warOver) {
			pump();
		}
		return replyCode;
	}

	/**
	 * 显示事件画面并等候一个按键。
	 */
	private void showEvent(int type) {
		// actionValue carries the event number to screen 19, and the key context makes any key end
		// the wait.
		byte old = context;
		actionValue = (short) type;
		canvas.switchScreen((byte) 19);
		context = CTX_KEY;
		await();
		context = old;
	}

	private int nextInt(int bound) {
		// The remainder lies between -(bound-1) and bound-1, so its absolute value is in 0 to
		// bound-1; nextInt(100) with a raw -1234 gives 34.
		return Math.abs(random.nextInt() % bound);
	}

	int nextRandom() {
		return random.nextInt() & 0x7fffffff;
	}

	// ---- 开局 ----

	void chooseRuler(byte slot) {
		// Setting 1 ends the title loop in run() and starts campaign() with this slot.
		playerRuler = slot;
		startRequest = 1;
	}

	private void loadScenario(byte s) {
		// Every general below 229 and every city is reset, then each of the seven scenario rulers
		// gets their cities and generals.
		loadedScenario = s;
		int si = s - 1;
		for (short g = 1; g < CUSTOM_FIRST; g++) {
			resetGeneral(g);
		}
		// Custom generals keep their stats and only lose their city, act and selection flags.
		for (short g = CUSTOM_FIRST; g < GENERALS; g++) {
			home[g] = 0;
			acted[g] = false;
			marked[g] = false;
		}
		for (byte c = 1; c < CITIES; c++) {
			resetCity(c);
		}
		for (byte r = 1; r < RULERS; r++) {
			rulerGenerals[r] = 0;
			allyMonths[r] = 0;
			// The scenario tables have rows 1 to 7, so slot 8 stays empty here for a custom
			// faction.
			if (r < 8) {
				byte[] cities = SCENARIO_CITIES[si][r];
				byte[] gens = SCENARIO_GENERALS[si][r];
				rulerGenerals[r] = gens[0];
				// Loyalty 100 marks the ruler for vassals(), persuasion and rewards.
				loyalties[gens[0]] = 100;
				for (int i = 0; i < cities.length; i++) {
					// setOwner() reads rulerGenerals[r], so the ruler must be set before the
					// cities are assigned.
					setOwner(cities[i], r);
				}
				for (int k = 0; k < gens.length; k++) {
					// Example: in scenario 1, ruler 1 has cities {17, 18}; general 1 goes to 17,
					// 16 to 18, 17 to 17 and so on, and the first arrival in each city becomes its
					// governor.
					addGeneral(cities[k % cities.length], gens[k]);
				}
			}
		}
		year = SCENARIO_YEARS[si];
		month = 1;
		countCities();
	}

	private void resetGeneral(short g) {
		// Generals past the end of GENERAL_NAMES get an empty name and avatar 0; their other stats
		// stay as they were.
		if (g >= GENERAL_NAMES.length) {
			generalNames[g] = "";
			avatarIds[g] = 0;
			home[g] = 0;
			return;
		}
		int statOffset = g * 5;
		generalNames[g] = GENERAL_NAMES[g];
		avatarIds[g] = g;
		leadership[g] = GENERAL_STATS[statOffset];
		might[g] = GENERAL_STATS[statOffset + 1];
		intelligence[g] = GENERAL_STATS[statOffset + 2];
		politics[g] = GENERAL_STATS[statOffset + 3];
		charm[g] = GENERAL_STATS[statOffset + 4];
		// Example for general 1 with stats 96, 72, 91, 94, 96: level 1 + 259/60 = 5, power 500 +
		// 96*15 = 1940, affinity 37, loyalty 70 + 13 = 83 until loadScenario raises the ruler to
		// 100.
		generalLevels[g] = (byte) (1 + (leadership[g] + might[g] + intelligence[g]) / 60);
		experience[g] = 0;
		affinities[g] = (short) (g * 37 % 150);
		vitality[g] = 100;
		maxVitality[g] = 100;
		powers[g] = (short) (500 + leadership[g] * 15);
		loyalties[g] = (byte) (70 + g * 13 % 25);
		weaponIds[g] = 0;
		armorIds[g] = 24;
		leadershipGrowth[g] = politicsGrowth[g] = mightGrowth[g] = intelligenceGrowth[g] = charmGrowth[g] = 0;
		// grade() gives 3 at 90 or more, 2 at 75, 1 at 55, else 0; general 1 gets infantry 3,
		// cavalry 1, and archer 3 from (96+91)/2 = 93.
		infantryGrades[g] = grade(leadership[g]);
		cavalryGrades[g] = grade(might[g]);
		archerGrades[g] = grade((leadership[g] + intelligence[g]) / 2);
		// Each mask gets a different seed, so each kind of skill draws different bits;
		// intelligence of 90 or more also adds tactic skill 6, which is bit 4.
		tacticSkills[g] = skillMask(intelligence[g], g);
		if (intelligence[g] >= 90) {
			tacticSkills[g] |= 1 << 4;
		}
		combatSkills[g] = skillMask(might[g], g + 1);
		domesticSkills[g] = skillMask(politics[g], g + 2);
		specialSkills[g] = skillMask(charm[g], g + 3);
		statBonus[g] = (byte) (g * 7 % 20);
		marked[g] = false;
		acted[g] = false;
		home[g] = 0;
	}

	private static byte grade(int value) {
		return (byte) (value >= 90 ? 3 : value >= 75 ? 2 : value >= 55 ? 1 : 0);
	}

	// 能力 80 以上的武将有技能，每 5 点多一个；技能 j 对应第 10-j 位
	private static short skillMask(int value, int seed) {
		short mask = 0;
		// (value-75)/5 bits are set: 80 gives one, 100 gives five, 79 or less none; each pick
		// steps the seed by 3, so the five picks never repeat a bit.
		for (int k = 0; k < (value - 75) / 5; k++) {
			// Example: value 91 with seed 1 sets three bits, 10-1 = 9, 10-4 = 6 and 10-7 = 3,
			// which are skills 1, 4 and 7.
			mask |= 1 << (10 - (seed + k * 3) % 10);
		}
		return mask;
	}

	private void resetCity(byte c) {
		// Size 1 to 3 scales the starting figures. Example: city 9, size 3, gets population
		// 318000, agriculture 483, commerce 527, prevention 69, order 80, gold 2400, food 9000 and
		// one stored good.
		int citySize = CITY_SIZES[c];
		owners[c] = 0;
		cityRulers[c] = 0;
		governors[c] = 0;
		generalCounts[c] = 0;
		cityPopulation[c] = citySize * 100000 + c * 2000;
		agriculture[c] = (short) (citySize * 150 + c * 37 % 100);
		commerce[c] = (short) (citySize * 150 + c * 53 % 100);
		disasterPrevention[c] = (short) (citySize * 20 + c % 20);
		publicOrder[c] = (short) (50 + citySize * 10);
		cityGold[c] = (short) (citySize * 800);
		cityFood[c] = (short) (citySize * 3000);
		storedGoods[c] = (byte) (citySize == 3 ? 1 : 0);
		troops[c] = 0;
		totalPower[c] = 0;
		cityShopTypes[c] = (byte) (c % 3);
		villageShopTypes[c] = cityShopTypes[c];
	}

	// ---- 城市与武将的归属 ----

	private void setOwner(byte city, byte slot) {
		// owners follows the slot's current ruler general; slot 0 gives owner 0.
		cityRulers[city] = slot;
		owners[city] = slot == 0 ? 0 : rulerGenerals[slot];
	}

	private void addGeneral(byte city, short g) {
		// Appends at the end of the city's row, which holds 30 entries, and records the city as
		// the general's home.
		slots[city][generalCounts[city]++] = g;
		home[g] = city;
		if (governors[city] == 0) {
			governors[city] = g;
		}
		recount(city);
	}

	private void removeGeneral(byte city, short g) {
		int n = generalCounts[city];
		for (int i = 0; i < n; i++) {
			if (slots[city][i] == g) {
				// Shifts the rest left to keep the row packed and in order; a general not in the
				// row is left out of it but still loses their home.
				System.arraycopy(slots[city], i + 1, slots[city], i, n - i - 1);
				generalCounts[city]--;
				break;
			}
		}
		home[g] = 0;
		// A removed governor is replaced by the first remaining general, or by 0 when the city is
		// empty.
		if (governors[city] == g) {
			governors[city] = generalCounts[city] > 0 ? slots[city][0] : 0;
		}
		recount(city);
	}

	private void moveGeneral(short g, byte to) {
		// Leaves the old city first, so its governor and total are updated before joining the new
		// one; a general without a city simply joins.
		if (home[g] != 0) {
			removeGeneral(home[g], g);
		}
		addGeneral(to, g);
	}

	private void recount(byte city) {
		int sum = 0;
		for (int i = 0; i < generalCounts[city]; i++) {
			sum += powers[slots[city][i]];
		}
		// Example: generals of 1940 and 1200 power give 3140; sums over 32000 stay at 32000 so the
		// short does not wrap.
		totalPower[city] = (short) Math.min(sum, 32000);
	}

	private void countCities() {
		for (byte r = 0; r < RULERS; r++) {
			cityCounts[r] = 0;
		}
		for (byte c = 1; c < CITIES; c++) {
			// Unowned cities add to cityCounts[0].
			cityCounts[cityRulers[c]]++;
		}
	}

	private byte factionOf(short g) {
		return home[g] == 0 ? 0 : cityRulers[home[g]];
	}

	private static int squaredDistance(int a, int b) {
		// CITY_POS holds row then column for each city, so city c reads entries 2c and 2c+1.
		int dr = CITY_POS[a * 2] - CITY_POS[b * 2];
		int dc = CITY_POS[a * 2 + 1] - CITY_POS[b * 2 + 1];
		return dr * dr + dc * dc;
	}

	// 两城相邻：距离在 8 格以内，或是对方最近的两座城之一
	private static boolean adjacent(int a, int b) {
		if (a == b) {
			return false;
		}
		// A squared distance of 64 is a straight-line distance of 8 map cells.
		if (squaredDistance(a, b) <= 64) {
			return true;
		}
		// Otherwise the pair counts as adjacent when either city is among the other's two nearest;
		// checking both directions keeps the relation symmetric.
		return nearRank(a, b) < 2 || nearRank(b, a) < 2;
	}

	private static int nearRank(int a, int b) {
		// Counts other cities strictly closer to a than b is; 0 means b is a's nearest, and ties
		// share a rank.
		int rank = 0;
		for (int c = 1; c < CITIES; c++) {
			if (c != a && c != b && squaredDistance(a, c) < squaredDistance(a, b)) {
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
	boolean canAttack(byte from, byte to) {
		// Needs adjacency, a different ruler slot and no current alliance with the target's ruler.
		return adjacent(from, to) && cityRulers[to] != cityRulers[from] && !isAlly(cityRulers[to]);
	}

	// 本回合已被玩家攻打过的城池不能再攻
	boolean wasAttackedThisTurn(byte city) {
		return attacked[city];
	}

	int sumTroops(short[] ids, byte n) {
		int sum = 0;
		for (int i = 0; i < n; i++) {
			sum += powers[ids[i]];
		}
		return sum;
	}

	boolean hasTacticSkill(short g, int j) {
		return (tacticSkills[g] >> (10 - j) & 1) == 1;
	}

	boolean hasCombatSkill(short g, int j) {
		return (combatSkills[g] >> (10 - j) & 1) == 1;
	}

	boolean hasDomesticSkill(short g, int j) {
		return (domesticSkills[g] >> (10 - j) & 1) == 1;
	}

	boolean hasSpecialSkill(short g, int j) {
		return (specialSkills[g] >> (10 - j) & 1) == 1;
	}

	// 相性环长 150
	static int circularDistance(int a, int b) {
		// Example: 10 and 140 differ by 130, so the distance around the ring is 150 - 130 = 20.
		int d = Math.abs(a - b) % 150;
		return Math.min(d, 150 - d);
	}

	short randomAffinity() {
		return (short) nextInt(150);
	}

	// ---- 自建武将与自建势力 ----

	boolean hasCustomGenerals() {
		// Lists custom slots 229 to 231 that hold a general, clears their marks and sets up a
		// multi-select list that can be cancelled.
		listedGeneralCount = 0;
		for (short g = CUSTOM_FIRST; g < CUSTOM_FIRST + 3; g++) {
			marked[g] = false;
			if (avatarIds[g] != 0) {
				listedGenerals[listedGeneralCount++] = g;
			}
		}
		cityGeneralsListed = false;
		singleSelection = false;
		canCancel = true;
		return listedGeneralCount > 0;
	}

	void addSelectedGenerals() {
		// Narrows the list to the marked generals, keeping them in members for the faction, and
		// switches to single selection for choosing its ruler.
		memberCount = (byte) takeSelected(listedGenerals, listedGeneralCount, members);
		System.arraycopy(members, 0, listedGenerals, 0, memberCount);
		listedGeneralCount = memberCount;
		singleSelection = true;
		canCancel = true;
	}

	// 取出名单中选中的武将并清掉标记
	private int takeSelected(short[] list, int n, short[] out) {
		// Collects the marked entries of list, in order, into out and clears every mark it passes,
		// even beyond out's size; a zero-length out just clears the selection.
		int k = 0;
		for (int i = 0; i < n; i++) {
			short g = list[i];
			if (marked[g]) {
				marked[g] = false;
				if (k < out.length) {
					out[k++] = g;
				}
			}
		}
		return k;
	}

	void chooseCustomRuler() {
		short[] chosen = new short[1];
		// customRuler stays unchanged if nothing was marked.
		if (takeSelected(listedGenerals, listedGeneralCount, chosen) > 0) {
			customRuler = chosen[0];
		}
	}

	void establishCustomFaction(byte city) {
		// Slot 8 is the custom faction; the ruler is added first so they become governor of the
		// city.
		rulerGenerals[8] = customRuler;
		loyalties[customRuler] = 100;
		setOwner(city, (byte) 8);
		addGeneral(city, customRuler);
		for (int i = 0; i < memberCount; i++) {
			if (members[i] != customRuler) {
				addGeneral(city, members[i]);
			}
		}
		countCities();
	}

	void startAsCustomRuler(byte code) {
		if (code == 8) {
			playerRuler = 8;
			startRequest = 1;
		}
	}

	void deleteSelectedGenerals() {
		for (int i = 0; i < listedGeneralCount; i++) {
			short g = listedGenerals[i];
			if (marked[g]) {
				marked[g] = false;
				avatarIds[g] = 0;
				generalNames[g] = "";
			}
		}
	}

	/**
	 * 把自建武将依次排到 229 起，并写入记录。
	 */
	void saveCustomGenerals() {
		// Used slots move down so they sit together from 229. Example: with only 231 used, its
		// data is copied to 229, avatarIds[229] becomes 229, and 230 and 231 are blanked.
		short to = CUSTOM_FIRST;
		// Array order must match loadCustomGenerals(), which reads with the same generalArrays()
		// list.
		Object[] arrays = generalArrays();
		for (short g = CUSTOM_FIRST; g < CUSTOM_FIRST + 3; g++) {
			if (avatarIds[g] != 0) {
				if (g != to) {
					for (int a = 0; a < arrays.length; a++) {
						System.arraycopy(arrays[a], g, arrays[a], to, 1);
					}
					customAvatarIds[to - CUSTOM_FIRST] = customAvatarIds[g - CUSTOM_FIRST];
					// The moved general's avatar id becomes its new index; the picture id travels
					// in customAvatarIds.
					avatarIds[to] = to;
				}
				to++;
			}
		}
		for (; to < CUSTOM_FIRST + 3; to++) {
			avatarIds[to] = 0;
			generalNames[to] = "";
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Written array by array, three entries each, followed by customAvatarIds;
			// loadCustomGenerals() reads in the same order.
			for (int a = 0; a < arrays.length; a++) {
				for (int g = CUSTOM_FIRST; g < CUSTOM_FIRST + 3; g++) {
					writeItem(out, arrays[a], g);
				}
			}
			writeArray(out, customAvatarIds);
			writeStore("SangoCustom", bytes.toByteArray());
		} catch (IOException e) {
			System.out.println("saveCustomGenerals: " + e);
		}
	}

	private void loadCustomGenerals() {
		// Names 229 to 238 start empty, so when no store exists there are no custom generals.
		for (int g = CUSTOM_FIRST; g < GENERALS; g++) {
			generalNames[g] = "";
		}
		// readStore() returns null when the store has no record or cannot be opened.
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
		// This order defines the layout of both the custom-general store and saves; adding,
		// removing or reordering entries makes existing data load into the wrong fields.
		return new Object[] { generalNames, avatarIds, generalLevels, experience, affinities, leadership, politics, might, intelligence,
				charm, vitality, maxVitality, powers, loyalties, weaponIds, armorIds, leadershipGrowth, politicsGrowth, mightGrowth, intelligenceGrowth,
				charmGrowth, infantryGrades, cavalryGrades, archerGrades, tacticSkills, combatSkills, domesticSkills, specialSkills, statBonus };
	}

	// ---- 存档 ----

	private Object[] stateArrays() {
		// slots is a short[][] written row by row by writeItem(), and each boolean takes one byte;
		// like generalArrays(), this order is part of the save layout.
		return new Object[] { owners, cityRulers, governors, publicOrder, cityPopulation, generalCounts, slots, totalPower, agriculture, commerce, disasterPrevention,
				cityGold, cityFood, storedGoods, troops, cityShopTypes, villageShopTypes, attacked, home, acted, rulerGenerals,
				allyMonths, customAvatarIds };
	}

	void loadSlots() {
		readRecordTitles();
		mode = 23;
		canvas.switchScreen((byte) 18);
	}

	private void readRecordTitles() {
		// Reads only the header of each save, the ruler name, year and month, for the menu.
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
		// On the title screen, 5 returns to the title menu and a successful load sets startRequest
		// to 2; during play the answer goes back through reply(), with -1 for cancel.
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
			// Set so that campaign() restarts with a new player turn instead of running computer
			// turns on the loaded state.
			reloaded = true;
			reply(slot);
		}
	}

	/**
	 * Checked by playerTurn(), cityMenu() and campaign(); campaign() clears it at the start of
	 * each pass.
	 */
	private boolean reloaded;

	private void saveRecord(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// A header of ruler name, year, month, scenario and player slot, then every general
			// array in full and every state array; readRecordTitles() reads only the first three
			// fields.
			out.writeUTF(generalNames[rulerGenerals[playerRuler]]);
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
			// Matching loadedScenario keeps run() from reloading scenario tables over the restored
			// state.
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
		// The loaded owners are overwritten with values derived from each city's ruler slot and
		// rulerGenerals.
		for (byte c = 1; c < CITIES; c++) {
			owners[c] = rulerGenerals[cityRulers[c]];
		}
		countCities();
		return true;
	}

	private static void writeArray(DataOutputStream out, Object array) throws IOException {
		// A short[][] is an Object[], so its length is read directly and each row goes through
		// writeItem(); other arrays get their length through reflection.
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
			// Any other array is taken to be short[][], and each of its rows is written in full.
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
			// Each store keeps its data in record 1; opening with create set makes an empty store
			// when none exists, and that reads as null.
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
			// Replaces record 1 if present, otherwise adds it, so each store holds a single
			// record.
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

	void computeFinalScore() {
		// actionValue is 1 when the player holds all 48 cities.
		actionValue = (short) (cityCounts[playerRuler] == CITIES - 1 ? 1 : 0);
		endingRuler = playerRuler;
		// Percent of the 48 cities held. Example: 24 cities gives 50, and 30 generals in them make
		// the score 50*100 + 30*10 = 5300.
		rating = cityCounts[playerRuler] * 100 / (CITIES - 1);
		int generals = 0;
		for (byte c = 1; c < CITIES; c++) {
			if (cityRulers[c] == playerRuler) {
				generals += generalCounts[c];
			}
		}
		score = rating * 100 + generals * 10;
	}

	String getEndingLine(int i) {
		return GameStrings.endingLines[i];
	}

	private boolean ended() {
		// The campaign ends when the player holds no city or all 48.
		return cityCounts[playerRuler] == 0 || cityCounts[playerRuler] == CITIES - 1;
	}

	private void ending() {
		context = CTX_GAME;
		canvas.switchScreen((byte) 23);
		replyCode = 0;
		// Waits for replyCode 1 from the ending screen, then stops the thread so that run() and
		// campaign() fall through.
		while (running && replyCode != 1) {
			pump();
		}
		// Sango.restartGame 已换上新的画布和引擎
		running = false;
	}

	// ---- 战略回合 ----

	private void campaign() {
		// Each pass runs the player turn, the computer turns and the month end, checking for an
		// ending after each; a load during the player turn skips to a new player turn.
		context = CTX_GAME;
		activeRuler = playerRuler;
		activeCity = firstCity(playerRuler);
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
		activeRuler = playerRuler;
		context = CTX_GAME;
		// acted and attacked are per-turn flags, so clearing them lets every general act and every
		// city be attacked once more.
		for (int g = 1; g < GENERALS; g++) {
			acted[g] = false;
		}
		for (int c = 1; c < CITIES; c++) {
			attacked[c] = false;
		}
		// If the last selected city was lost, focus moves to the player's first city.
		if (cityRulers[activeCity] != playerRuler) {
			activeCity = firstCity(playerRuler);
		}
		while (running && !reloaded && !ended()) {
			mode = 0;
			canvas.focusCurrentCity();
			canvas.switchScreen((byte) 4);
			int city = await();
			if (city < 0) {
				return;
			}
			activeCity = (byte) city;
			cityMenu();
		}
	}

	private void cityMenu() {
		// Leaves the menu when the city changes hands, for instance through a war started by a
		// command.
		while (running && !reloaded && !ended() && cityRulers[activeCity] == playerRuler) {
			returnMenu = 0;
			idleGeneralCount = (short) cityGenerals(activeCity, true).length;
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

	void chooseCommand(byte cmd) {
		// mode is set before replying so the command code is in place when runCommand() and the
		// screens read it.
		mode = cmd;
		commandStep = 0;
		reply(cmd);
	}

	void closeCityView() {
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

	void finishTrade(int result) {
		reply(result);
	}

	void dismissMessage() {
		canvas.switchScreen((byte) 6);
		reply(0);
	}

	/**
	 * givenGold and givenFood hold the amounts chosen on a screen until the waiting command reads
	 * them after await().
	 */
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
		// Troops cap at 31000 and the gold cost rounds up: 503 recruits cost (503+4)/5 = 101 gold;
		// gold and population do not go below 0.
		troops[city] = (short) Math.min(31000, troops[city] + count);
		cityGold[city] = (short) Math.max(0, cityGold[city] - (count + 4) / 5);
		cityPopulation[city] = Math.max(0, cityPopulation[city] - count);
	}

	void finishAllocation(int result) {
		// The allocation screen may have changed powers, so the city total is recomputed before
		// replying.
		recount(activeCity);
		reply(result);
	}

	void finishAmounts(int result, short[] amounts) {
		if (result == 0) {
			// On result 0, amounts[0] gold, amounts[1] food and amounts[2] stored goods move from
			// the active city to targetCity.
			byte to = targetCity;
			cityGold[activeCity] -= amounts[0];
			cityGold[to] += amounts[0];
			cityFood[activeCity] -= amounts[1];
			cityFood[to] += amounts[1];
			storedGoods[activeCity] -= amounts[2];
			storedGoods[to] += amounts[2];
		}
		reply(result);
	}

	// 城中的武将，idle 为真时只取本月还未行动的
	private short[] cityGenerals(byte city, boolean idle) {
		// Two passes: one counts and one fills an array of exact size in slot order; with idle
		// true, generals who acted this month are left out.
		int n = 0;
		for (int i = 0; i < generalCounts[city]; i++) {
			if (!idle || !acted[slots[city][i]]) {
				n++;
			}
		}
		short[] list = new short[n];
		n = 0;
		for (int i = 0; i < generalCounts[city]; i++) {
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
		// Marks are cleared before showing so earlier selections do not carry over; returns the
		// screen's answer, 0 for confirm.
		System.arraycopy(list, 0, listedGenerals, 0, list.length);
		listedGeneralCount = (byte) list.length;
		for (int i = 0; i < list.length; i++) {
			marked[list[i]] = false;
		}
		cityGeneralsListed = false;
		singleSelection = single;
		canCancel = cancel;
		canvas.switchScreen((byte) 7);
		return await();
	}

	// 单选一名武将，取消或名单为空时返回 0
	private short pickOne(short[] list, boolean cancel) {
		short[] one = new short[1];
		// An empty list returns 0 without showing a screen.
		if (list.length == 0) {
			return 0;
		}
		int result = showList(list, true, cancel);
		int n = takeSelected(list, list.length, one);
		// Marks are collected even on cancel, so the list is left unmarked either way.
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
			recruitMode = (byte) (publicOrder[activeCity] >= 80 ? 1 : 2);
			canvas.switchScreen((byte) 8);
			await();
			break;
		case 3:
			expedition();
			break;
		case 4:
			int city = pickCity((byte) 4);
			if (city > 0) {
				targetCity = (byte) city;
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
			short g = pickOne(cityGenerals(activeCity, false), true);
			if (g != 0) {
				governors[activeCity] = g;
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
				targetCity = (byte) city;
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
			if (storedGoods[activeCity] > 0) {
				storedGoods[activeCity]--;
				cityGold[activeCity] = (short) Math.min(30000, cityGold[activeCity] + 1000);
			}
			break;
		case 19:
			// 开仓赈济
			if (cityFood[activeCity] >= 1000) {
				cityFood[activeCity] -= 1000;
				publicOrder[activeCity] = (short) Math.min(100, publicOrder[activeCity] + 10);
				cityPopulation[activeCity] += 5000;
			}
			break;
		case 20:
		case 21:
			intrigue(cmd);
			break;
		case 22:
		case 23:
			// Titles are refreshed before the save and load screen; mode still holds 22 or 23 from
			// chooseCommand().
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
		short[] list = cityGenerals(activeCity, false);
		commandStep = 1;
		if (showList(list, false, true) != 0) {
			takeSelected(list, list.length, new short[0]);
			return;
		}
		short[] moving = new short[list.length];
		int n = takeSelected(list, list.length, moving);
		boolean abandon = false;
		short governor = governors[activeCity];
		// Moving every general would empty the city, so the player is asked whether to give it up;
		// declining cancels the whole move.
		if (n == list.length) {
			// 全部离开，问是否放弃此城市
			canvas.flagEmptyCity();
			if (await() != 0) {
				return;
			}
			abandon = true;
		} else if (contains(moving, n, governor)) {
			// If the governor leaves while others stay, the player must pick a replacement from
			// those staying, with no cancel; a result of 0 keeps the choice removeGeneral() makes.
			commandStep = 2;
			governor = pickOne(without(list, moving, n), false);
		}
		for (int i = 0; i < n; i++) {
			moveGeneral(moving[i], (byte) to);
		}
		if (abandon) {
			// Giving up the city sets it to no ruler and updates the city counts.
			setOwner(activeCity, (byte) 0);
			countCities();
		} else if (governor != 0) {
			governors[activeCity] = governor;
		}
	}

	// list 中不在 chosen 前 n 个里的武将
	private static short[] without(short[] list, short[] chosen, int n) {
		// Assumes all n chosen generals are in list, so the result has list.length - n entries.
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
		// Reuses the input array as scratch, packing non-rulers at its front before copying them
		// out; callers pass a fresh array.
		int n = 0;
		for (int i = 0; i < list.length; i++) {
			if (loyalties[list[i]] < 100) {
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
		// Candidates are the other rulers who still hold cities.
		candidateTotal = 0;
		for (byte r = 1; r < RULERS; r++) {
			if (r != playerRuler && cityCounts[r] > 0) {
				candidates[candidateTotal++] = r;
			}
		}
		if (candidateTotal == 0) {
			return;
		}
		canvas.switchScreen((byte) 15);
		int slot = await();
		// Cancel or a gold stock under 200 stops before anything is spent.
		if (slot <= 0 || cityGold[activeCity] < 200) {
			return;
		}
		cityGold[activeCity] -= 200;
		eventGeneral = governors[activeCity];
		showEvent(16);
		// 对方越弱、我方魅力越高越肯结盟
		int chance = 30 + (charm[rulerGenerals[playerRuler]] - 60) + (cityCounts[playerRuler] - cityCounts[slot]) * 5;
		// Example: ruler charm 96, with 5 cities against their 3, gives 30 + 36 + 10 = 76, a 76%
		// chance of a 12-month alliance.
		if (nextInt(100) < chance) {
			allyMonths[slot] = 12;
		}
	}

	private void search() {
		short g = pickOne(cityGenerals(activeCity, true), true);
		if (g == 0) {
			return;
		}
		acted[g] = true;
		actingGeneral = g;
		// Intelligence / 5 adds to a 0 to 99 roll: under 35 finds nothing, under 70 gold, under
		// 100 food, 100 or more a stored good; intelligence 91 adds 18, so rolls of 82 or more
		// find a good.
		int roll = nextInt(100) + intelligence[g] / 5;
		if (roll < 35) {
			actionType = 0;
			actionValue = 0;
		} else if (roll < 70) {
			actionType = 1;
			// Example: intelligence 91 finds 50 + 273 = 323 gold, and the city's gold caps at
			// 30000.
			actionValue = (short) (50 + intelligence[g] * 3);
			cityGold[activeCity] = (short) Math.min(30000, cityGold[activeCity] + actionValue);
		} else if (roll < 100) {
			actionType = 2;
			actionValue = (short) (100 + charm[g] * 5);
			cityFood[activeCity] = (short) Math.min(30000, cityFood[activeCity] + actionValue);
		} else {
			actionType = 3;
			actionValue = 1;
			storedGoods[activeCity] = (byte) Math.min(99, storedGoods[activeCity] + 1);
		}
		canvas.switchScreen((byte) 11);
		await();
	}

	private void rest() {
		// Chosen generals regain full vitality and count as having acted; cancel only clears the
		// marks.
		short[] list = cityGenerals(activeCity, false);
		if (list.length == 0 || showList(list, false, true) != 0) {
			takeSelected(list, list.length, new short[0]);
			return;
		}
		short[] chosen = new short[list.length];
		int n = takeSelected(list, list.length, chosen);
		for (int i = 0; i < n; i++) {
			vitality[chosen[i]] = maxVitality[chosen[i]];
			acted[chosen[i]] = true;
		}
	}

	private void reward() {
		// Rulers are left out of the list.
		short g = pickOne(vassals(cityGenerals(activeCity, false)), true);
		if (g == 0) {
			return;
		}
		actingGeneral = g;
		canvas.switchScreen((byte) 12);
		if (await() != 0) {
			return;
		}
		// A givenGold of exactly 200 takes the branch that spends one stored good for 15 loyalty
		// instead of gold.
		if (givenGold == 200) {
			storedGoods[activeCity]--;
			loyalties[g] = (byte) Math.min(99, loyalties[g] + 15);
		} else {
			cityGold[activeCity] -= givenGold;
			// Otherwise loyalty rises by the gold divided by 5, rounded up, so 100 gold gives 20;
			// the cap of 99 keeps vassals below the ruler mark of 100.
			loyalties[g] = (byte) Math.min(99, loyalties[g] + (givenGold + 4) / 5);
		}
	}

	private void develop(byte cmd) {
		// Commands 10, 11, 13 and 14 map to agriculture, commerce, disaster prevention and
		// population.
		byte type = (byte) (cmd == 10 ? 0 : cmd == 11 ? 1 : cmd == 13 ? 2 : 3);
		short g = pickOne(cityGenerals(activeCity, true), true);
		if (g == 0) {
			return;
		}
		actingGeneral = g;
		actionType = type;
		actionValue = 50;
		// Each development costs 50 gold; with less, the command ends before the confirm screen.
		if (cityGold[activeCity] < actionValue) {
			return;
		}
		canvas.switchScreen((byte) 13);
		if (await() != 0) {
			return;
		}
		// The general is marked and the gold taken only after confirmation.
		acted[g] = true;
		cityGold[activeCity] -= actionValue;
		switch (type) {
		case 0:
			// Example: politics 94 raises agriculture by 5 + 9 = 14, capped at 999.
			agriculture[activeCity] = (short) Math.min(999, agriculture[activeCity] + 5 + politics[g] / 10);
			break;
		case 1:
			commerce[activeCity] = (short) Math.min(999, commerce[activeCity] + 5 + politics[g] / 10);
			break;
		case 2:
			disasterPrevention[activeCity] = (short) Math.min(100, disasterPrevention[activeCity] + 2 + leadership[g] / 20);
			publicOrder[activeCity] = (short) Math.min(100, publicOrder[activeCity] + 1);
			break;
		default:
			cityPopulation[activeCity] += 1000 + charm[g] * 20;
			publicOrder[activeCity] = (short) Math.min(100, publicOrder[activeCity] + 2 + charm[g] / 25);
			break;
		}
		resultGeneral = g;
		canvas.switchScreen((byte) 10);
		await();
	}

	private void weapons() {
		short g = pickOne(cityGenerals(activeCity, false), true);
		if (g == 0) {
			return;
		}
		actingGeneral = g;
		canvas.ownGeneralId = g;
		canvas.switchScreen((byte) 17);
		await();
	}

	// 离间与招揽
	private void intrigue(byte cmd) {
		// Command 20 lowers an enemy general's loyalty and command 21 lures the general away;
		// pickCity() returns the chosen city.
		int city = pickCity(cmd);
		if (city <= 0) {
			return;
		}
		short target = pickOne(vassals(cityGenerals((byte) city, false)), true);
		// The actor is picked automatically: the idle general with the highest intelligence for
		// 20, or the highest charm for 21.
		short actor = best(cityGenerals(activeCity, true), cmd == 20 ? intelligence : charm);
		// Nothing is spent unless there is a target, an actor and at least 100 gold.
		if (target == 0 || actor == 0 || cityGold[activeCity] < 100) {
			return;
		}
		acted[actor] = true;
		cityGold[activeCity] -= 100;
		if (cmd == 20) {
			// Example: an actor with 91 intelligence against a target with 60 intelligence and 80
			// loyalty has 91 - 30 + 10 = 71%; success cuts loyalty by 10 to 19, not below 1.
			if (nextInt(100) < intelligence[actor] - intelligence[target] / 2 + (100 - loyalties[target]) / 2) {
				loyalties[target] = (byte) Math.max(1, loyalties[target] - 10 - nextInt(10));
			}
		} else if (nextInt(100) < charm[actor] - loyalties[target] + 20) {
			// The lure succeeds with actor charm minus target loyalty plus 20 percent; the general
			// joins the active city at loyalty 70.
			moveGeneral(target, activeCity);
			loyalties[target] = 70;
			actingGeneral = target;
			eventGeneral = actor;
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
		short[] list = cityGenerals(activeCity, false);
		if (showList(list, false, true) != 0) {
			takeSelected(list, list.length, new short[0]);
			return;
		}
		short[] army = new short[list.length];
		int n = takeSelected(list, list.length, army);
		// 任命主将
		System.arraycopy(army, 0, expeditionGenerals, 0, n);
		expeditionCount = (byte) n;
		// Shows the chosen army again as a single-choice list to name the lead general.
		singleSelection = true;
		canCancel = true;
		commandStep = 5;
		canvas.switchScreen((byte) 7);
		int result = await();
		short[] lead = new short[1];
		// The lead is collected from army, so only a chosen general can lead.
		int k = takeSelected(army, n, lead);
		commandStep = 0;
		if (result != 0 || k == 0) {
			return;
		}
		// Swaps the lead into index 0, because occupy() makes army[0] governor and war() deploys
		// it as unit 0.
		for (int i = 0; i < n; i++) {
			if (army[i] == lead[0]) {
				army[i] = army[0];
				army[0] = lead[0];
			}
		}
		short governor = governors[activeCity];
		// A new governor is needed only when the governor marches out and someone stays behind.
		if (n < list.length && contains(army, n, governor)) {
			commandStep = 3;
			governor = pickOne(without(list, army, n), false);
			commandStep = 0;
		}
		canvas.switchScreen((byte) 14);
		// The canvas is warned that the target is empty before the supply screen answers.
		if (generalCounts[target] == 0) {
			canvas.flagEmptyCity();
		}
		if (await() != 0) {
			return;
		}
		// From here the expedition is committed: the target is marked, and givenGold and givenFood
		// leave the city.
		attacked[target] = true;
		cityGold[activeCity] -= givenGold;
		cityFood[activeCity] -= givenFood;
		if (governor != 0) {
			governors[activeCity] = governor;
		}
		short[] sent = new short[n];
		System.arraycopy(army, 0, sent, 0, n);
		// An empty target needs no battle; the army occupies it and the supplies go into its
		// stock.
		if (generalCounts[target] == 0) {
			// 空城，直接进驻
			byte from = activeCity;
			occupy(target, playerRuler, sent, givenGold, givenFood);
			targetCity = target;
			showEvent(4);
			activeCity = from;
			return;
		}
		war(activeCity, target, sent, givenGold, givenFood, true);
	}

	private void occupy(byte city, byte slot, short[] army, int gold, int food) {
		// Clearing the governor first lets army[0] become governor after the moves.
		setOwner(city, slot);
		governors[city] = 0;
		for (int i = 0; i < army.length; i++) {
			if (army[i] != 0 && home[army[i]] != city) {
				moveGeneral(army[i], city);
			}
		}
		if (army.length > 0 && army[0] != 0) {
			governors[city] = army[0];
		}
		// Supplies join the city stock, each capped at 30000.
		cityGold[city] = (short) Math.min(30000, cityGold[city] + gold);
		cityFood[city] = (short) Math.min(30000, cityFood[city] + food);
		countCities();
	}

	// ---- 电脑君主 ----

	private void aiTurns() {
		// Keys are dropped during computer turns, and activeCity is restored afterwards because
		// aiAttack() changes it.
		byte city = activeCity;
		context = CTX_IDLE;
		mode = 0;
		for (byte r = 1; r < RULERS && running; r++) {
			if (r == playerRuler || cityCounts[r] == 0) {
				continue;
			}
			activeRuler = r;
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
		activeRuler = playerRuler;
		activeCity = city;
		context = CTX_GAME;
	}

	private void aiDevelop(byte c) {
		// With more than 600 gold, 100 gold raises whichever of agriculture and commerce is lower
		// by 8; commerce gains on a tie.
		if (cityGold[c] > 600) {
			cityGold[c] -= 100;
			if (agriculture[c] < commerce[c]) {
				agriculture[c] = (short) Math.min(999, agriculture[c] + 8);
			} else {
				commerce[c] = (short) Math.min(999, commerce[c] + 8);
			}
		}
		// With more than 1000 gold and under 2000 power per general on average, 100 gold spreads
		// 500 troops over the generals: 4 generals gain 125 each, up to 3000 apiece.
		if (cityGold[c] > 1000 && generalCounts[c] > 0 && totalPower[c] < generalCounts[c] * 2000) {
			cityGold[c] -= 100;
			for (int i = 0; i < generalCounts[c]; i++) {
				short g = slots[c][i];
				powers[g] = (short) Math.min(3000, powers[g] + 500 / generalCounts[c]);
			}
			recount(c);
		}
		if (governors[c] == 0 && generalCounts[c] > 0) {
			governors[c] = slots[c][0];
		}
	}

	// 向相邻的己方城池调动武将与金子，补足人少钱少的城
	private void aiShift(byte c) {
		for (byte t = 1; t < CITIES; t++) {
			if (cityRulers[t] != cityRulers[c] || !adjacent(c, t)) {
				continue;
			}
			if (generalCounts[c] >= 3 && generalCounts[t] < 2) {
				// Cities with at least 3 generals send their last listed general, or the first if
				// the last is governor, to same-ruler neighbours holding fewer than 2.
				moveGeneral(slots[c][generalCounts[c] - 1] == governors[c] ? slots[c][0] : slots[c][generalCounts[c] - 1], t);
			}
			// A city with over 3000 gold sends 1000 to each neighbour under 500, possibly to
			// several in one pass.
			if (cityGold[c] > 3000 && cityGold[t] < 500) {
				cityGold[c] -= 1000;
				cityGold[t] += 1000;
			}
		}
	}

	private int strength(short g) {
		// Example: general 1 with 1940 power, leadership 96, might 72 and vitality 100 gets
		// 1940*168/200 = 1629 plus 500, a strength of 2129.
		return powers[g] * (leadership[g] + might[g]) / 200 + vitality[g] * 5;
	}

	/**
	 * 电脑君主挑一座比自己弱的邻城进攻，攻打玩家时由玩家守城。
	 */
	private void aiAttack(byte r) {
		byte from = 0;
		byte to = 0;
		int bestGain = 0;
		for (byte c = 1; c < CITIES; c++) {
			// A source city needs at least two generals and 1000 food.
			if (cityRulers[c] != r || generalCounts[c] < 2 || cityFood[c] < 1000) {
				continue;
			}
			int mine = 0;
			// Attack strength sums the generals after the first in the slot list.
			for (int i = 1; i < generalCounts[c]; i++) {
				mine += strength(slots[c][i]);
			}
			for (byte t = 1; t < CITIES; t++) {
				// Own cities, and player cities while allied with the player, are never targets.
				if (cityRulers[t] == r || !adjacent(c, t) || cityRulers[t] == playerRuler && allyMonths[r] > 0) {
					continue;
				}
				int theirs = 0;
				for (int i = 0; i < generalCounts[t]; i++) {
					theirs += strength(slots[t][i]);
				}
				// Defence grows with disaster prevention: prevention 69 multiplies the sum by
				// 1.69.
				theirs = theirs * (100 + disasterPrevention[t]) / 100;
				// The chosen pair must beat 1.3 times the defence by more than any earlier pair,
				// and by more than 0.
				if (mine - theirs * 13 / 10 > bestGain) {
					bestGain = mine - theirs * 13 / 10;
					from = c;
					to = t;
				}
			}
		}
		// Even with a target, the ruler attacks only 30% of the time.
		if (from == 0 || nextInt(100) >= 30) {
			return;
		}
		// 出征的武将：留下太守，其余最多五人
		int n = Math.min(5, generalCounts[from] - 1);
		short[] army = new short[n];
		int k = 0;
		for (int i = 0; i < generalCounts[from] && k < n; i++) {
			if (slots[from][i] != governors[from]) {
				army[k++] = slots[from][i];
			}
		}
		short food = (short) Math.min(cityFood[from] / 2, 6000);
		cityFood[from] -= food;
		activeCity = from;
		targetCity = to;
		if (generalCounts[to] == 0) {
			occupy(to, r, army, 0, food);
			showEvent(2);
		} else if (cityRulers[to] == playerRuler) {
			// A player city is defended by the player on the war map, and the attacker brings 500
			// gold.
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
		// Both sides start at 1 so that a + d is never 0 in the loss formulas.
		int a = 1;
		int d = 1;
		for (int i = 0; i < army.length; i++) {
			a += strength(army[i]);
		}
		for (int i = 0; i < generalCounts[to]; i++) {
			d += strength(slots[to][i]);
		}
		d = d * (100 + disasterPrevention[to]) / 100;
		// The attacker wins when its sum, scaled by a random 80 to 119 percent, exceeds the
		// defence.
		boolean won = a * (80 + nextInt(40)) / 100 > d;
		for (int i = 0; i < army.length; i++) {
			// Each side loses 60% of the opposing share: with a = 4000 and d = 3000, a 1000-power
			// attacker loses 1000*3000/7000*6/10 = 256.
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
			// Defenders retreat to the loser's nearest other city; with none left, the ruler is
			// removed and the others may be captured.
			byte refuge = nearestCity(to, loser);
			boolean rulerLost = false;
			for (int i = 0; i < defenders.length; i++) {
				short g = defenders[i];
				if (refuge != 0) {
					moveGeneral(g, refuge);
				} else if (g == rulerGenerals[loser]) {
					removeGeneral(to, g);
					rulerLost = true;
				} else {
					captureGeneral(g, cityRulers[from], from);
				}
			}
			occupy(to, cityRulers[from], army, 0, 0);
			if (rulerLost || cityCounts[loser] == 0) {
				rulerFell(loser);
			}
		}
		return won;
	}

	// 被俘的武将：忠诚不高就归降胜者、到 city 任职，否则被放走
	private void captureGeneral(short g, byte winner, byte city) {
		// The general always leaves their old city; loyalty under 80 with a city given means
		// joining it at loyalty 60, otherwise the general is left without a city.
		if (home[g] != 0) {
			removeGeneral(home[g], g);
		}
		if (loyalties[g] < 80 && city != 0) {
			addGeneral(city, g);
			loyalties[g] = 60;
		}
	}

	private byte nearestCity(byte city, byte slot) {
		// The slot's closest other city by squared distance, with ties going to the lower number;
		// 0 if the slot has no other city.
		byte best = 0;
		for (byte c = 1; c < CITIES; c++) {
			if (c != city && cityRulers[c] == slot && (best == 0 || squaredDistance(city, c) < squaredDistance(city, best))) {
				best = c;
			}
		}
		return best;
	}

	/**
	 * 君主阵亡或被俘：由魅力最高的部下继位，无人可继则势力灭亡。
	 */
	private void rulerFell(byte slot) {
		short old = rulerGenerals[slot];
		short heir = 0;
		for (byte c = 1; c < CITIES; c++) {
			if (cityRulers[c] == slot) {
				for (int i = 0; i < generalCounts[c]; i++) {
					short g = slots[c][i];
					// The heir is the highest-charm general in the slot's cities other than the
					// old ruler; on a tie the first one found stays.
					if (g != old && (heir == 0 || charm[g] > charm[heir])) {
						heir = g;
					}
				}
			}
		}
		eventGeneral = old;
		// Succession needs an heir and at least one city; otherwise all the faction's generals are
		// removed and its cities become unowned.
		if (heir != 0 && cityCounts[slot] > 0) {
			rulerGenerals[slot] = heir;
			loyalties[heir] = 100;
			for (byte c = 1; c < CITIES; c++) {
				if (cityRulers[c] == slot) {
					owners[c] = heir;
				}
			}
			eventRuler = slot;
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
		// Keys are dropped during the month end, and activeCity is restored afterwards because
		// defections() changes it.
		context = CTX_IDLE;
		month++;
		if (month > 12) {
			month = 1;
			year++;
		}
		byte city = activeCity;
		for (byte c = 1; c < CITIES; c++) {
			if (cityRulers[c] == 0) {
				continue;
			}
			cityGold[c] = (short) Math.min(30000, cityGold[c] + commerce[c] / 5);
			// Each month an owned city eats 1 food per 100 power; a shortage leaves food at 0 and
			// cuts every general's power by a tenth.
			int food = cityFood[c] - totalPower[c] / 100;
			if (food < 0) {
				food = 0;
				for (int i = 0; i < generalCounts[c]; i++) {
					powers[slots[c][i]] = (short) (powers[slots[c][i]] * 9 / 10);
				}
				recount(c);
			}
			cityFood[c] = (short) food;
			// Population changes by a thousandth times (order - 50) / 10: 318000 at order 80 gains
			// 318*30/10 = 954, and it never drops below 1000.
			cityPopulation[c] = Math.max(1000, cityPopulation[c] + cityPopulation[c] / 1000 * (publicOrder[c] - 50) / 10);
			// Order above 70 slips one point a month.
			if (publicOrder[c] > 70) {
				publicOrder[c]--;
			}
			for (int i = 0; i < generalCounts[c]; i++) {
				short g = slots[c][i];
				vitality[g] = (byte) Math.min(maxVitality[g], vitality[g] + 10);
			}
		}
		// month has already advanced, so gold comes in as month 3 begins and food as month 9
		// begins.
		if (month == 3) {
			for (byte c = 1; c < CITIES; c++) {
				if (cityRulers[c] != 0) {
					cityGold[c] = (short) Math.min(30000, cityGold[c] + commerce[c] * 2);
				}
			}
			showEvent(10);
		} else if (month == 9) {
			for (byte c = 1; c < CITIES; c++) {
				if (cityRulers[c] != 0) {
					cityFood[c] = (short) Math.min(30000, cityFood[c] + agriculture[c] * 10);
				}
			}
			showEvent(11);
		}
		disaster();
		riots();
		defections();
		for (byte r = 1; r < RULERS; r++) {
			// An alliance ending while that ruler still holds cities is announced.
			if (allyMonths[r] > 0 && --allyMonths[r] == 0 && cityCounts[r] > 0) {
				eventRuler = r;
				showEvent(14);
			}
		}
		activeCity = city;
		context = CTX_GAME;
	}

	// 旱灾、水灾、蝗灾、瘟疫，防灾高的城市损失小
	private void disaster() {
		// A disaster strikes in 15% of months.
		if (nextInt(100) >= 15) {
			return;
		}
		int type = 6 + nextInt(4);
		candidateTotal = 0;
		for (int i = 0; i < 3; i++) {
			// Three random cities are drawn; unowned or repeated draws are skipped, so fewer may
			// be hit.
			byte c = (byte) (1 + nextInt(CITIES - 1));
			if (cityRulers[c] == 0 || contains(c)) {
				continue;
			}
			candidates[candidateTotal++] = c;
			// The loss scales with 100 minus prevention: at prevention 69, 9000 food loses 18*31 =
			// 558, or with type 9, 318000 people lose 318*31 = 9858.
			int loss = 100 - disasterPrevention[c];
			if (type == 9) {
				cityPopulation[c] -= cityPopulation[c] / 1000 * loss;
			} else {
				cityFood[c] = (short) (cityFood[c] - cityFood[c] / 500 * loss);
			}
			publicOrder[c] = (short) Math.max(0, publicOrder[c] - 5);
		}
		if (candidateTotal > 0) {
			showEvent(type);
		}
	}

	private boolean contains(byte city) {
		for (int i = 0; i < candidateTotal; i++) {
			if (candidates[i] == city) {
				return true;
			}
		}
		return false;
	}

	// 统治低的城市发生骚乱，损失金子
	private void riots() {
		candidateTotal = 0;
		// At most six cities riot a month, each losing half its gold and gaining 10 order.
		for (byte c = 1; c < CITIES && candidateTotal < 6; c++) {
			if (cityRulers[c] != 0 && publicOrder[c] < 30) {
				candidates[candidateTotal++] = c;
				cityGold[c] = (short) (cityGold[c] / 2);
				publicOrder[c] += 10;
			}
		}
		if (candidateTotal > 0) {
			showEvent(13);
		}
	}

	// 忠诚很低的武将投奔邻近的势力
	private void defections() {
		for (byte c = 1; c < CITIES; c++) {
			for (int i = 0; i < generalCounts[c]; i++) {
				short g = slots[c][i];
				// A general under 40 loyalty has a 10% chance each month to leave; rulers at 100
				// never do.
				if (loyalties[g] >= 40 || nextInt(100) >= 10) {
					continue;
				}
				// The general goes to the lowest-numbered adjacent city of another ruler and
				// rejoins at loyalty 70; the return below allows one defection a month.
				for (byte t = 1; t < CITIES; t++) {
					if (cityRulers[t] != 0 && cityRulers[t] != cityRulers[c] && adjacent(c, t)) {
						moveGeneral(g, t);
						loyalties[g] = 70;
						eventGeneral = g;
						activeCity = t;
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
	private void war(byte from, byte city, short[] army, int gold, int food, boolean playerIsAttacker) {
		// enemyRuler is the city's ruler when the player attacks and the attacking ruler
		// otherwise; activeRuler is the player for the war and is restored after it.
		playerAttacks = playerIsAttacker;
		warCity = city;
		enemyRuler = playerIsAttacker ? cityRulers[city] : cityRulers[from];
		byte ruler = activeRuler;
		activeRuler = playerRuler;
		short[] mine = playerIsAttacker ? army : cityGenerals(city, false);
		short[] theirs = playerIsAttacker ? cityGenerals(city, false) : army;
		buildMap(city);
		// At most 10 units per side take the field; any further generals stay out of the war.
		unitCount = (byte) Math.min(UNITS, mine.length);
		enemyUnitCount = (byte) Math.min(UNITS, theirs.length);
		// Right-side units stand in columns 19 and 18, left-side units in 1 and 2, in rows 5 to
		// 14.
		int right = gridWidth - 5;
		for (int i = 0; i < UNITS; i++) {
			joined[i] = false;
			deserted[i] = false;
			if (i < unitCount) {
				unitGenerals[i] = mine[i];
				unitXs[i] = (byte) (playerIsAttacker ? 1 + i % 2 : right - i % 2);
				unitYs[i] = (byte) (5 + i);
				unitStates[i] = 0;
				movedFlags[i] = 0;
				movePoints[i] = mobility(mine[i]);
				// The side flags mark occupied cells on top of the terrain that buildMap() just
				// rebuilt.
				grid[unitYs[i]][unitXs[i]] |= 0x40;
			}
			if (i < enemyUnitCount) {
				enemyGenerals[i] = theirs[i];
				enemyXs[i] = (byte) (playerIsAttacker ? right - i % 2 : 1 + i % 2);
				enemyYs[i] = (byte) (5 + i);
				enemyUnitStates[i] = 0;
				grid[enemyYs[i]][enemyXs[i]] |= 0x80;
			}
		}
		// The attacker uses the supplies it brought; the defender fights on the city's stock.
		if (playerIsAttacker) {
			ownGold = (short) gold;
			ownFood = (short) food;
			enemyGold = cityGold[city];
			enemyFood = cityFood[city];
		} else {
			ownGold = cityGold[city];
			ownFood = cityFood[city];
			enemyGold = (short) gold;
			enemyFood = (short) food;
		}
		// Example: an enemy with 9 cities gets level 2, and one with 4 to 7 cities gets level 1.
		enemyLevel = (byte) Math.min(2, cityCounts[enemyRuler] / 4);
		enemyStyle = (byte) (playerIsAttacker ? 1 : 0);
		warDay = 1;
		fightCount = 0;
		warOver = false;
		warWon = false;
		forcedRetreat = false;
		isPlayerPhase = true;
		canvas.clearWarFlags();
		canvas.centerView();
		canvas.switchScreen((byte) 20);
		context = CTX_WAR;
		canvas.initCursor();
		// Waits for the canvas to start the war before the first phase.
		awaitPhase();
		while (running && !warOver) {
			playerPhase();
			if (warOver || !running) {
				break;
			}
			enemyPhase();
		}
		resolveWar();
		activeRuler = ruler;
		context = CTX_GAME;
	}

	private void buildMap(byte city) {
		// A fixed seed from the city number gives each city the same battlefield every time.
		Random r = new Random(city * 7919L);
		for (int y = 0; y < gridHeight; y++) {
			for (int x = 0; x < gridWidth; x++) {
				int roll = Math.abs(r.nextInt() % 100);
				// Of 100 rolls, 60 give terrain 1, 12 give 2, 12 give 9, 6 give 10, 4 give 11, 3
				// give 12 and 3 give 13, which blocks movement.
				byte t = (byte) (roll < 60 ? 1 : roll < 72 ? 2 : roll < 84 ? 9 : roll < 90 ? 10 : roll < 94 ? 11 : roll < 97 ? 12 : 13);
				// Columns 0 to 3 and the last seven are plain terrain 1, which keeps the
				// deployment columns open.
				if (x < 4 || x >= gridWidth - 7) {
					t = 1;
				}
				grid[y][x] = t;
			}
		}
		// Four fixed tiles are placed; type 8 at column 21, row 9 blocks movement according to
		// cellKind().
		grid[3][8] = 5;
		grid[15][10] = 6;
		grid[9][12] = 7;
		grid[9][gridWidth - 3] = 8;
	}

	private static boolean onMap(byte state) {
		// True for a ready unit (0) or a stunned one (4 and up), false for units that retreated,
		// were killed or were removed.
		return state == 0 || state > 3;
	}

	private byte mobility(short g) {
		return (byte) (4 + leadership[g] / 25);
	}

	private void playerPhase() {
		for (int i = 0; i < unitCount; i++) {
			movedFlags[i] = 0;
			movePoints[i] = mobility(unitGenerals[i]);
			// The stun state counts down once per phase and becomes 0 when it would reach 3, so a
			// unit at 4 + n is still stunned for its next n phases.
			if (unitStates[i] > 3 && --unitStates[i] == 3) {
				unitStates[i] = 0;
			}
		}
		isPlayerPhase = true;
		context = CTX_WAR;
		canvas.beginUnitSelection();
		while (running && !warOver) {
			// replyCode 1 ends the phase, 2 runs the attack named by attackerUnit and
			// defenderUnit, and 5 or 6 opens a village screen.
			byte p = awaitPhase();
			if (warOver) {
				return;
			}
			if (p == 1) {
				return;
			} else if (p == 2) {
				fight(attackerUnit, defenderUnit, true);
				canvas.beginUnitSelection();
			} else if (p == 5 || p == 6) {
				village(p);
			}
			checkEnd();
		}
	}

	private void village(byte p) {
		// The unit's general acts on the village screen with the war city's shop, and the war
		// context returns when it closes.
		actingGeneral = canvas.ownGeneralId;
		villageCity = warCity;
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
		// Pumps until the canvas clears warDialogCode, then restores the previous context.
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
			// Losing the player's ruler in any way other than a retreat ends the war as a loss.
			if (unitGenerals[i] == rulerGenerals[playerRuler] && !onMap(unitStates[i]) && unitStates[i] != 1) {
				showDialog((byte) 8);
				warOver = true;
				return;
			}
		}
		// Neither this nor the food or day-limit dialogs set warOver; the war goes on until a
		// callback such as winWar() or the retreat flow sets it.
		if (!anyOnMap(enemyUnitStates, enemyUnitCount)) {
			showDialog((byte) 5);
		} else if (!anyOnMap(unitStates, unitCount)) {
			// With no player unit left, the war ends without a win.
			warOver = true;
		} else if (enemyFood <= 0) {
			showDialog((byte) 6);
		} else if (ownFood <= 0) {
			// The player running out of food forces a full retreat.
			forcedEnd((byte) 7);
		} else if (warDay > 30) {
			// After 30 days an attacking player must retreat, while a defending player gets dialog
			// 22.
			if (playerAttacks) {
				forcedEnd((byte) 20);
			} else {
				showDialog((byte) 22);
			}
		}
	}

	// 全军撤退：对话框关掉后由 startForcedRetreat 逐个撤退武将
	private void forcedEnd(byte code) {
		showDialog(code);
		context = CTX_WAR;
		// Pumps until prepareRetreat() finds no unit left and sets warOver.
		while (running && !warOver) {
			pump();
		}
	}

	void winWar() {
		warWon = true;
		warOver = true;
	}

	boolean startForcedRetreat() {
		forcedRetreat = true;
		return prepareRetreat();
	}

	private byte retreatUnit;

	private boolean prepareRetreat() {
		// Opens the retreat menu for the first player unit still on the grid; when none remain,
		// the war is over.
		for (byte i = 0; i < unitCount; i++) {
			if (onMap(unitStates[i])) {
				retreatUnit = i;
				actingGeneral = unitGenerals[i];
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
		candidateTotal = 0;
		// A repeated nearest-first search picks up to eight player cities other than the war city,
		// closest first.
		for (int k = 0; k < 8; k++) {
			byte best = 0;
			for (byte c = 1; c < CITIES; c++) {
				if (cityRulers[c] == playerRuler && c != warCity && !contains(c)
						&& (best == 0 || squaredDistance(warCity, c) < squaredDistance(warCity, best))) {
					best = c;
				}
			}
			if (best == 0) {
				break;
			}
			candidates[candidateTotal++] = best;
		}
	}

	void retreatGeneral(short g) {
		forcedRetreat = false;
		for (byte i = 0; i < unitCount; i++) {
			if (unitGenerals[i] == g) {
				retreatUnit = i;
			}
		}
		actingGeneral = g;
		fillRetreatCities();
		// A ruler with nowhere to go gets dialog 18 instead of the menu.
		if (candidateTotal == 0 && loyalties[g] == 100) {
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
		// The unit leaves the grid first, as retreated (state 1).
		offMap(true, retreatUnit, (byte) 1);
		if (city == 0) {
			if (home[g] != 0) {
				removeGeneral(home[g], g);
			}
			// City 0 leaves the general without a city; a ruler is marked 3 instead, which
			// checkEnd() treats as losing the ruler.
			if (loyalties[g] == 100) {
				unitStates[retreatUnit] = 3;
			}
		} else {
			moveGeneral(g, city);
		}
		// In a forced retreat the canvas is told whether another unit still waits.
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
			// Masking with 0x3f clears both side flags and keeps the terrain and stone bits.
			grid[unitYs[i]][unitXs[i]] &= 0x3f;
			unitStates[i] = state;
		} else {
			grid[enemyYs[i]][enemyXs[i]] &= 0x3f;
			enemyUnitStates[i] = state;
		}
	}

	/**
	 * 敌军行动：逐个向最近的我军前进，相邻就攻击，否则视等级使用计策。之后双方吃粮，过一天。
	 */
	private void enemyPhase() {
		isPlayerPhase = false;
		context = CTX_IDLE;
		// Enemy units act one by one in index order and stop early if the war ends.
		for (byte e = 0; e < enemyUnitCount && running && !warOver; e++) {
			if (!onMap(enemyUnitStates[e])) {
				continue;
			}
			// Stunned enemy units tick down and skip the phase, including the phase in which they
			// recover.
			if (enemyUnitStates[e] > 3) {
				if (--enemyUnitStates[e] == 3) {
					enemyUnitStates[e] = 0;
				}
				continue;
			}
			short g = enemyGenerals[e];
			int own = nearestOwn(enemyXs[e], enemyYs[e]);
			if (own < 0) {
				// With no player unit left on the grid, the enemy phase stops.
				break;
			}
			int far = Math.abs(enemyXs[e] - unitXs[own]) + Math.abs(enemyYs[e] - unitYs[own]);
			// Attacking enemies always advance; defenders (style 1) move only toward a player unit
			// within 6 squares.
			if (enemyStyle == 0 || far <= 6) {
				enemyMoves[e] = mobility(g);
				stepToward(e, unitXs[own], unitYs[own]);
			}
			own = nearestOwn(enemyXs[e], enemyYs[e]);
			// A unit that ends next to a player unit attacks; otherwise it may try a tactic, with
			// chance (enemyLevel + 1) in 3.
			if (Math.abs(enemyXs[e] - unitXs[own]) + Math.abs(enemyYs[e] - unitYs[own]) == 1) {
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
		// Each day both sides eat 1 food per 100 troops on the grid, plus 1: 3000 troops cost 31
		// food.
		ownFood = (short) Math.max(0, ownFood - armyTroops(true) / 100 - 1);
		enemyFood = (short) Math.max(0, enemyFood - armyTroops(false) / 100 - 1);
		warDay++;
		checkEnd();
	}

	private int armyTroops(boolean own) {
		int sum = 0;
		for (int i = 0; i < (own ? unitCount : enemyUnitCount); i++) {
			if (onMap(own ? unitStates[i] : enemyUnitStates[i])) {
				sum += powers[own ? unitGenerals[i] : enemyGenerals[i]];
			}
		}
		return sum;
	}

	private int nearestOwn(int x, int y) {
		int best = -1;
		int bestDistance = 0;
		for (int i = 0; i < unitCount; i++) {
			int d = Math.abs(x - unitXs[i]) + Math.abs(y - unitYs[i]);
			// Manhattan distance to the closest player unit on the grid, first index on ties; -1
			// when there is none.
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
			int x = enemyXs[e];
			int y = enemyYs[e];
			int bestX = x;
			int bestY = y;
			int bestD = Math.abs(x - tx) + Math.abs(y - ty);
			// Stops when adjacent to the target, since the target's own cell is occupied.
			if (bestD <= 1) {
				return;
			}
			// Checks right, left, down and up and keeps the first cell that cuts the distance
			// most; a cell must be empty, passable and cost no more than the points left.
			for (int k = 0; k < 4; k++) {
				int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0);
				int ny = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
				if (nx < 0 || ny < 0 || nx >= gridWidth || ny >= gridHeight || cellKind(grid[ny][nx]) != 0
						|| moveCost(grid[ny][nx], enemyGenerals[e]) > enemyMoves[e]) {
					continue;
				}
				int d = Math.abs(nx - tx) + Math.abs(ny - ty);
				if (d < bestD) {
					bestD = d;
					bestX = nx;
					bestY = ny;
				}
			}
			// The walk is greedy and ends when no neighbour is closer.
			if (bestX == x && bestY == y) {
				return;
			}
			enemyMoves[e] -= moveCost(grid[bestY][bestX], enemyGenerals[e]);
			grid[y][x] &= 0x3f;
			grid[bestY][bestX] |= 0x80;
			enemyXs[e] = (byte) bestX;
			enemyYs[e] = (byte) bestY;
			idle(150);
		}
	}

	private void enemyTactic(byte e, int own) {
		short g = enemyGenerals[e];
		// A random tactic from the first min(15, tacticCount) known; intelligence 60 allows
		// tactics 0 to 7.
		byte t = (byte) nextInt(Math.min(15, tacticCount(g)));
		// A tactic that cannot reach its target is dropped without a dialog.
		if (!tacticReaches(g, e, own, t, false)) {
			return;
		}
		// Success rolls against tacticSuccessChance(); either way, dialog 4 shows battleMessage.
		if (nextRandom() % 100 < tacticSuccessChance(g, unitGenerals[own], t)) {
			applyTactic(g, unitGenerals[own], t, (byte) own, false);
		} else {
			battleMessage = generalNames[g] + "计策实施失败!";
		}
		showDialog((byte) 4);
	}

	/**
	 * 结算战争：阵亡、被俘、归降的武将，城池归属，双方君主。
	 */
	private void resolveWar() {
		byte foe = enemyRuler;
		// keeper is the faction holding the city after the war: the player on a win, the enemy
		// otherwise.
		byte keeper = warWon ? playerRuler : foe;
		// The city changes hands only if keeper is not already its ruler.
		if (keeper != cityRulers[warCity]) {
			evacuate(warCity, keeper);
			boolean own = keeper == playerRuler;
			int n = own ? unitCount : enemyUnitCount;
			short[] army = new short[n];
			int winnerCount = 0;
			for (int i = 0; i < n; i++) {
				// The winners who enter the city are units still on the grid that did not switch
				// sides.
				if (!(own ? deserted[i] : joined[i]) && onMap(own ? unitStates[i] : enemyUnitStates[i])) {
					army[winnerCount++] = own ? unitGenerals[i] : enemyGenerals[i];
				}
			}
			short[] winners = new short[winnerCount];
			System.arraycopy(army, 0, winners, 0, winnerCount);
			occupy(warCity, keeper, winners, own ? ownGold : enemyGold, own ? ownFood : enemyFood);
		} else if (!playerAttacks) {
			// A defending player who kept the city keeps whatever supplies remain after the war.
			cityGold[warCity] = ownGold;
			cityFood[warCity] = ownFood;
		}
		// mine receives enemy generals who joined the player, and theirs receives captured player
		// generals; either may be 0 if that side has no such city.
		byte mine = keeper == playerRuler ? warCity : firstCity(playerRuler);
		byte theirs = keeper == foe ? warCity : nearestCity(warCity, foe);
		for (int i = 0; i < unitCount; i++) {
			short g = unitGenerals[i];
			// Killed player generals are removed; deserters and state 3 units are captured into
			// the enemy's city.
			if (unitStates[i] == 2) {
				kill(g);
			} else if (deserted[i] || unitStates[i] == 3) {
				captureGeneral(g, foe, theirs);
			}
		}
		for (int i = 0; i < enemyUnitCount; i++) {
			short g = enemyGenerals[i];
			// Joined generals move to the player's city at loyalty 60, or are removed when the
			// player has no city.
			if (joined[i] && mine != 0) {
				moveGeneral(g, mine);
				loyalties[g] = 60;
				actingGeneral = g;
				eventGeneral = unitGenerals[0];
				showEvent(12);
			} else if (joined[i] || enemyUnitStates[i] == 2) {
				kill(g);
			} else if (enemyUnitStates[i] == 3) {
				captureGeneral(g, playerRuler, mine);
			}
		}
		countCities();
		// A ruler who no longer serves in the faction's own cities has fallen, and succession
		// runs.
		if (factionOf(rulerGenerals[foe]) != foe) {
			rulerFell(foe);
		}
		if (factionOf(rulerGenerals[playerRuler]) != playerRuler) {
			rulerFell(playerRuler);
		}
	}

	// 城池易手前，旧主的武将退往最近的己方城池，无处可退就被俘
	private void evacuate(byte city, byte winner) {
		// The old owner's generals retreat to its nearest other city, or are captured into the
		// city being lost.
		byte refuge = nearestCity(city, cityRulers[city]);
		short[] left = cityGenerals(city, false);
		for (int i = 0; i < left.length; i++) {
			if (refuge != 0) {
				moveGeneral(left[i], refuge);
			} else {
				captureGeneral(left[i], winner, city);
			}
		}
	}

	private void kill(short g) {
		// Removal from the city leaves the general without a home; no other data changes.
		if (home[g] != 0) {
			removeGeneral(home[g], g);
		}
	}

	// ---- 战场规则 ----

	/**
	 * 格子的种类：0 可进入，1 我军，2 敌军，3 不能通行（城、水、石阵）。
	 */
	static int cellKind(byte cell) {
		// Unit flags win over terrain: an own unit reads 1 and an enemy unit 2, whatever the
		// ground.
		if ((cell & 0x40) != 0) {
			return 1;
		}
		if ((cell & 0x80) != 0) {
			return 2;
		}
		int t = cell & 0xf;
		// Terrain 0, 8 and 13 to 15, or the stone bit, block movement.
		return (cell & 0x20) != 0 || t == 0 || t == 8 || t >= 13 ? 3 : 0;
	}

	// 进入一格的机动力代价
	int moveCost(byte cell, short general) {
		int t = cell & 0xf;
		// Terrain up to 7 costs 1, types 9 and 10 cost 2, and 8 or 11 and up cost 3.
		return t <= 7 ? 1 : t == 9 || t == 10 ? 2 : 3;
	}

	/**
	 * 四邻的敌军：1 上、2 下、4 左、8 右，0x10 表示至少有一个。
	 */
	int neighborFlags(byte x, byte y) {
		int enemyBits = 0;
		for (int k = 0; k < 4; k++) {
			int nx = x + (k == 2 ? -1 : k == 3 ? 1 : 0);
			int ny = y + (k == 0 ? -1 : k == 1 ? 1 : 0);
			if (nx >= 0 && ny >= 0 && nx < gridWidth && ny < gridHeight && cellKind(grid[ny][nx]) == 2) {
				// Example: enemies above and to the right give 1 | 8 | 0x10 = 0x19.
				enemyBits |= 1 << k | 0x10;
			}
		}
		return enemyBits;
	}

	byte tacticCount(short g) {
		// Example: intelligence 91 knows 1 + 11 = 12 tactics, and 95 or more knows all 16.
		return (byte) (intelligence[g] >= 95 ? 16 : 1 + intelligence[g] / 8);
	}

	byte actionCost(byte tactic, short g) {
		// Example: tactic 13 costs 2 + 3 = 5.
		return (byte) (2 + tactic / 4);
	}

	int rollHeal() {
		return 20 + nextInt(40);
	}

	/**
	 * 计策能否施到目标：四格之内，落石要敌在林地山地，水攻要敌在水边。
	 */
	boolean tacticReaches(short caster, int casterUnit, int targetUnit, byte tactic, boolean own) {
		int cx = own ? unitXs[casterUnit] : enemyXs[casterUnit];
		int cy = own ? unitYs[casterUnit] : enemyYs[casterUnit];
		int tx = own ? enemyXs[targetUnit] : unitXs[targetUnit];
		int ty = own ? enemyYs[targetUnit] : unitYs[targetUnit];
		if (Math.abs(cx - tx) + Math.abs(cy - ty) > 4) {
			return false;
		}
		int t = grid[ty][tx] & 0xf;
		// Tactic 1 needs target terrain 9 to 12.
		if (tactic == 1) {
			return t >= 9 && t <= 12;
		}
		if (tactic == 2) {
			// Tactic 2 needs the target on terrain 12 or beside a tile of terrain 13 or more.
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
	byte tacticSuccessChance(short caster, short target, byte tactic) {
		// Example: 91 against 60 gives 40 + 15 = 55%, and the result stays within 5 and 95.
		return (byte) Math.max(5, Math.min(95, 40 + (intelligence[caster] - intelligence[target]) / 2));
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
			// Tactics 3, 9 and 13 set the target side's unit to state 4 + turns, with turns 1, 2
			// or 3.
			int turns = tactic == 3 ? 1 : tactic == 9 ? 2 : 3;
			if (own) {
				enemyUnitStates[targetUnit] = (byte) (4 + turns);
			} else {
				unitStates[targetUnit] = (byte) (4 + turns);
			}
			amount = 60 * turns;
			battleMessage = generalNames[target] + "中计,无法行动!";
			break;
		case 5:
			// Tactic 5 burns intelligence * 5 food from the target side, 455 for intelligence 91.
			amount = intelligence[caster] * 5;
			if (own) {
				enemyFood = (short) Math.max(0, enemyFood - amount);
			} else {
				ownFood = (short) Math.max(0, ownFood - amount);
			}
			battleMessage = "粮食减少" + amount;
			break;
		case 10:
			amount = intelligence[caster] / 5;
			vitality[target] = (byte) Math.max(1, vitality[target] - amount);
			battleMessage = generalNames[target] + "体力减少" + amount;
			break;
		case 11:
			amount = intelligence[caster] / 5;
			// Rulers at loyalty 100 keep their loyalty, though the message is still set.
			if (loyalties[target] < 100) {
				loyalties[target] = (byte) Math.max(1, loyalties[target] - amount);
			}
			battleMessage = generalNames[target] + "忠诚下降" + amount;
			break;
		default:
			// Other tactics cut troops by intelligence * 4, or * 6 for tactics 7 and 14, plus 0 to
			// 99; intelligence 91 with factor 4 deals 364 to 463.
			amount = intelligence[caster] * (tactic == 7 || tactic == 14 ? 6 : 4) + nextInt(100);
			// The damage never exceeds the troops left, so power does not go below 0.
			amount = Math.min(amount, powers[target]);
			powers[target] -= amount;
			battleMessage = generalNames[target] + "兵力减少" + amount;
			break;
		}
		return amount;
	}

	// 加经验，满了升级
	void addExperience(short g, int amount) {
		experience[g] = (short) Math.min(30000, experience[g] + amount);
		// Reaching level * 100 experience gains one level and spends that much, so level 5 at 480
		// plus 20 becomes level 6 with 0; at most one level per call, up to 99.
		if (experience[g] >= generalLevels[g] * 100 && generalLevels[g] < 99) {
			experience[g] -= generalLevels[g] * 100;
			generalLevels[g]++;
		}
	}

	// 智力的成长，满一百加一点智力
	void growIntelligence(short g, byte amount) {
		// Growth is kept in tenths: 95 plus amount 1 reaches 105, which adds one intelligence and
		// leaves 5.
		int grown = intelligenceGrowth[g] + amount * 10;
		if (grown >= 100) {
			grown -= 100;
			intelligence[g] = (byte) Math.min(100, intelligence[g] + 1);
		}
		intelligenceGrowth[g] = (byte) grown;
	}

	/**
	 * 一次交战：有一方没有兵时直接单挑，否则野战。打完回到战场并把结果加到两支部队上。
	 */
	private void fight(int own, int foe, boolean ownAttacks) {
		short a = unitGenerals[own];
		short d = enemyGenerals[foe];
		canvas.ownGeneralId = a;
		canvas.enemyGeneralId = d;
		// When the enemy attacks, the field battle type is the terrain under the player's unit.
		if (!ownAttacks) {
			battleType = (byte) (grid[unitYs[own]][unitXs[own]] & 15);
		}
		fightResult = 0;
		vitalityLost = 0;
		fightCount++;
		// A side with no troops can only duel.
		boolean duelOnly = powers[a] <= 0 || powers[d] <= 0;
		if (duelOnly) {
			duel();
		} else {
			fieldBattle(a, d);
		}
		canvas.switchScreen((byte) 20);
		context = CTX_WAR;
		// Results 1 and 2 kill the enemy or the own general, and 3 and 4 take a general over to
		// the other side; results 5 and 6 from field battles remove no one here.
		switch (fightResult) {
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
		// A general left with no troops is taken off the grid as state 3.
		if (powers[a] <= 0 && onMap(unitStates[own])) {
			offMap(true, own, (byte) 3);
		}
		if (powers[d] <= 0 && onMap(enemyUnitStates[foe])) {
			offMap(false, foe, (byte) 3);
		}
		// The player's general gets 20 experience if still on the grid; otherwise the enemy
		// general gets it.
		addExperience(onMap(unitStates[own]) ? a : d, 20);
		if (duelOnly && fightResult > 0) {
			battleMessage = GameStrings.battleMessages[fightResult];
			showDialog((byte) 4);
		}
		fightResult = 0;
	}

	// ---- 野战 ----

	// 四种阵形的攻防修正（百分比）
	private static final short[] FORMATION_ATTACK = { 120, 100, 90, 110 };
	/**
	 * Formation 0 attacks at 120% but defends at 90%; formation 2 is the most defensive.
	 */
	private static final short[] FORMATION_DEFENCE = { 90, 110, 120, 95 };
	/**
	 * Rows of the troop trios: units 1 to 3 stand in row 1, 4 to 6 in row 5, 7 to 9 in row 3.
	 */
	private static final byte[] FIELD_ROWS = { 1, 5, 3, 6 };

	/**
	 * 野战：我军大将 a 对敌将 d。等画布回报战斗结束，途中若约定单挑就转去单挑。
	 */
	private void fieldBattle(short a, short d) {
		setupField(0, a);
		setupField(1, d);
		for (int y = 0; y < fieldHeight; y++) {
			for (int x = 0; x < fieldWidth; x++) {
				// Battle type 8 builds a wall at column 11 with a different mark at row 3.
				board[y][x] = (byte) (battleType == 8 && x == 11 ? (y == 3 ? 0x02 : 0x20) : 0);
			}
		}
		fieldView = 0;
		orderRow = 0;
		groupOrders[0] = 0;
		// The general's group holds, and the troop groups start by closing on the enemy.
		groupOrders[1] = groupOrders[2] = groupOrders[3] = 2;
		// Example: intelligence 91 gives 5 + 4 = 9 plan points.
		planPoints = (short) (5 + intelligence[a] / 20);
		ownPlan = 0;
		enemyPlan = 0;
		arrowCooldown = 0;
		inputLockTicks = 0;
		duelRequested = false;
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
		replyCode = 0;
		// Spins in pump() until the canvas sets replyCode 2; other reply codes are cleared each
		// pass.
		while (running) {
			pump();
			// A duel agreed during the battle runs at once, then the field screen comes back.
			if (duelRequested) {
				duelRequested = false;
				duel();
				context = CTX_FIELD;
				canvas.switchScreen((byte) 21);
				replyCode = 0;
			}
			if (replyCode == 2) {
				break;
			}
			replyCode = 0;
		}
		// Powers become the totals of the surviving troop units; the general unit does not count.
		powers[a] = sideTroops(true);
		powers[d] = sideTroops(false);
	}

	private void setupField(int side, short g) {
		// One troop unit per 300 power, rounded up, at most 9: power 1940 gives 7 units, six of
		// 300 and one of 140.
		int units = Math.min(FIELD_UNITS - 1, (powers[g] + 299) / 300);
		int left = powers[g];
		for (int k = 0; k < 4; k++) {
			groupUnitCounts[side][k] = 0;
			groupStrengths[side][k] = 0;
		}
		for (int i = 0; i < FIELD_UNITS; i++) {
			// Unit 0 is the general in group 0; the others cycle through groups 1, 2 and 3.
			int group = i == 0 ? 0 : (i - 1) % 3 + 1;
			// Group 1 stands in column 3, group 2 in column 2, group 3 in column 1 and the general
			// in column 0; the enemy side mirrors this from column 15.
			int x = group == 0 ? 0 : 4 - group;
			alive[side][i] = i <= units;
			fieldHitPending[side][i] = false;
			groupOf[side][i] = (byte) group;
			fieldUnitKinds[side][i] = (byte) group;
			fieldPoses[side][i] = (byte) (side == 0 ? 3 : 2);
			cols[side][i] = (byte) (side == 0 ? x : fieldWidth - 1 - x);
			rows[side][i] = i == 0 ? 3 : FIELD_ROWS[(i - 1) / 3];
			fieldTroops[side][i] = (short) (i == 0 ? 300 : Math.min(300, left));
			if (i > 0) {
				left -= fieldTroops[side][i];
			}
			if (alive[side][i]) {
				groupUnitCounts[side][group]++;
				// The general's group strength is its vitality, and troop groups sum their troops.
				groupStrengths[side][group] += i == 0 ? vitality[g] : fieldTroops[side][i];
			}
		}
		if (side == 0) {
			ownFieldUnitCount = (byte) (units + 1);
		} else {
			enemyFieldUnitCount = (byte) (units + 1);
		}
	}

	void initFormation(byte f) {
		formation[0] = f;
		formation[1] = (byte) nextInt(4);
	}

	short sideTroops(boolean playerSide) {
		int side = playerSide ? 0 : 1;
		int sum = 0;
		for (int i = 1; i < FIELD_UNITS; i++) {
			if (alive[side][i]) {
				sum += fieldTroops[side][i];
			}
		}
		return (short) sum;
	}

	void refreshTotals() {
		for (int k = 0; k < 4; k++) {
			ownGroupTotals[k] = 0;
			enemyGroupTotals[k] = 0;
		}
		ownGroupTotals[0] = vitality[canvas.ownGeneralId];
		enemyGroupTotals[0] = vitality[canvas.enemyGeneralId];
		for (int i = 1; i < FIELD_UNITS; i++) {
			if (alive[0][i]) {
				ownGroupTotals[groupOf[0][i]] += fieldTroops[0][i];
			}
			if (alive[1][i]) {
				enemyGroupTotals[groupOf[1][i]] += fieldTroops[1][i];
			}
		}
	}

	// 每帧：计时，战斗进行中时每六帧走一步
	private void fieldTick() {
		if (inputLockTicks > 0 && --inputLockTicks == 0) {
			canvas.ownChargeActive = false;
		}
		if (arrowCooldown > 0) {
			arrowCooldown--;
		}
		// Animated steps run only in stage 2 with view 1 and before any result, one every sixth
		// tick.
		if (canvas.fieldBattleStage == 2 && fieldView == 1 && !fieldOver && fightResult == 0 && ++fieldFrame % 6 == 0) {
			fieldStep(true);
		}
	}

	/**
	 * 模拟战斗：按当前命令一口气打完。
	 */
	void resolveCombat() {
		short a = canvas.ownGeneralId;
		short d = canvas.enemyGeneralId;
		ownTroopsBefore = powers[a];
		enemyTroopsBefore = powers[d];
		// Steps repeat until fieldStep() ends the battle, by step 80 at the latest.
		while (!fieldOver) {
			fieldStep(false);
		}
		powers[a] = sideTroops(true);
		powers[d] = sideTroops(false);
	}

	private void fieldStep(boolean animate) {
		fieldSteps++;
		for (int side = 0; side < 2; side++) {
			byte sidePlan = side == 0 ? ownPlan : enemyPlan;
			byte foePlan = side == 0 ? enemyPlan : ownPlan;
			// A side skips its moves while the opposing plan has type 4.
			if (foePlan >> 4 == 4) {
				continue;
			}
			for (int i = 0; i < FIELD_UNITS; i++) {
				if (alive[side][i]) {
					// Enemy generals hold while enemy troops always close in.
					int order = side == 0 ? groupOrders[groupOf[0][i]] : groupOf[1][i] == 0 ? 0 : 2;
					// Plan type 6 makes this side's units close in.
					if (sidePlan >> 4 == 6) {
						order = 2;
					}
					actUnit(side, i, order == 4 ? 0 : order, animate);
				}
			}
		}
		ownPlan = tickStrategy(ownPlan);
		enemyPlan = tickStrategy(enemyPlan);
		// Every 12th step with no enemy plan running, the enemy starts a type 3 to 5 plan for 8
		// steps with chance 30 + 10 * enemyLevel percent.
		if (enemyPlan == 0 && fieldSteps % 12 == 0 && nextInt(100) < 30 + enemyLevel * 10) {
			enemyPlan = (byte) ((3 + nextInt(3)) << 4 | 8);
		}
		boolean playerHasTroops = sideTroops(true) > 0;
		boolean enemyHasTroops = sideTroops(false) > 0;
		// The battle ends when a side has no troops or after 80 steps; the player wins with troops
		// left and either none on the enemy side or a total at least as large.
		if (!playerHasTroops || !enemyHasTroops || fieldSteps >= 80) {
			endField(playerHasTroops && (!enemyHasTroops || sideTroops(true) >= sideTroops(false)));
		}
	}

	private static byte tickStrategy(byte code) {
		// Example: 0x38 becomes 0x37, and a code with 1 or 0 steps left becomes 0.
		int left = (code & 15) - 1;
		return left <= 0 ? 0 : (byte) (code & 0xf0 | left);
	}

	private void actUnit(int side, int i, int order, boolean animate) {
		int foe = 1 - side;
		int target = -1;
		int best = 0;
		// Targets the nearest living foe by Manhattan distance, the lower index on ties.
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
		// Melee needs distance 1; group 3 also shoots along its row up to 4 columns away unless
		// ordered to fall back.
		if (best == 1 || archer && dy == 0 && Math.abs(dx) <= 4 && order != 3) {
			if (animate && best > 1) {
				canvas.setArrow(cols[side][i], rows[side][i], cols[foe][target], rows[foe][target], side == 0);
				arrowCooldown = 4;
			}
			strike(side, i, target, best > 1);
			fieldPoses[side][i] = (byte) (fieldPoses[side][i] == 0 ? 1 : 0);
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
			// Closing in moves along the column first, then along the row.
			if (dx != 0) {
				nx += dx > 0 ? 1 : -1;
			} else {
				ny += dy > 0 ? 1 : -1;
			}
		}
		// Moves only into a free cell on the board; otherwise the unit takes its standing pose.
		if (order != 0 && nx >= 0 && nx < fieldWidth && ny >= 0 && ny < fieldHeight && isFieldCellFree(nx, ny)) {
			cols[side][i] = (byte) nx;
			rows[side][i] = (byte) ny;
			fieldPoses[side][i] = (byte) (fieldPoses[side][i] == 0 ? 1 : 0);
		} else {
			fieldPoses[side][i] = (byte) (side == 0 ? 3 : 2);
		}
	}

	private boolean isFieldCellFree(int x, int y) {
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
		short targetGeneral = side == 0 ? canvas.enemyGeneralId : canvas.ownGeneralId;
		byte sidePlan = side == 0 ? ownPlan : enemyPlan;
		// Example: leadership 96 and might 72 in formation 0 give 84 * 120 / 100 = 100.
		int atk = (leadership[g] + might[g]) / 2 * FORMATION_ATTACK[formation[side]] / 100;
		if (sidePlan >> 4 == 3) {
			atk = atk * 3 / 2;
		}
		if (ranged && sidePlan >> 4 == 5) {
			atk *= 2;
		}
		// Example: target leadership 60 in formation 1 gives 110 * 110 / 100 = 121.
		int def = (leadership[targetGeneral] + 50) * FORMATION_DEFENCE[formation[foe]] / 100;
		// A troop unit of 300 deals 300 * 100 / 726 = 41, plus 3 to 7, and ranged shots take two
		// thirds before the bonus; the general unit hits for might / 4.
		int damage = i == 0 ? might[g] / 4 : fieldTroops[side][i] * atk / (def * 6);
		damage = (ranged ? damage * 2 / 3 : damage) + 3 + nextInt(5);
		// A hit on a general costs 1 + damage / 20 vitality, never below 1; troop units die at 0
		// troops.
		if (target == 0) {
			vitality[targetGeneral] = (byte) Math.max(1, vitality[targetGeneral] - 1 - damage / 20);
		} else if ((fieldTroops[foe][target] -= damage) <= 0) {
			fieldTroops[foe][target] = 0;
			alive[foe][target] = false;
		}
		fieldHitPending[foe][target] = true;
	}

	private void endField(boolean playerWins) {
		fieldOver = true;
		// The loser loses 5 to 14 vitality, never below 1.
		short loser = playerWins ? canvas.enemyGeneralId : canvas.ownGeneralId;
		vitalityLost = (short) (5 + nextInt(10));
		vitality[loser] = (byte) Math.max(1, vitality[loser] - vitalityLost);
		// On a loss, each player troop unit also drops to four fifths before powers are recomputed
		// from them.
		if (!playerWins) {
			for (int i = 1; i < FIELD_UNITS; i++) {
				fieldTroops[0][i] = (short) (fieldTroops[0][i] * 4 / 5);
			}
		}
		fightResult = (byte) (playerWins ? 5 : 6);
	}

	// 野战计策的计策点
	static int actionCost(byte strategy) {
		return new int[] { 2, 4, 3, 3, 3, 5 }[strategy];
	}

	/**
	 * 施用野战计策，成败由双方智力定；计策点照扣。
	 */
	boolean tryPlan(byte strategy) {
		short a = canvas.ownGeneralId;
		short d = canvas.enemyGeneralId;
		// Points are spent before the roll, so a failed plan still costs them.
		planPoints -= actionCost(strategy);
		// The chance is 50 plus half the intelligence gap.
		if (nextInt(100) >= 50 + (intelligence[a] - intelligence[d]) / 2) {
			return false;
		}
		// Strategy 0 hits every living enemy troop unit for the caster's intelligence at once and
		// starts a 2-step type 1 plan.
		if (strategy == 0) {
			for (int i = 1; i < FIELD_UNITS; i++) {
				if (alive[1][i] && (fieldTroops[1][i] -= intelligence[a]) <= 0) {
					fieldTroops[1][i] = 0;
					alive[1][i] = false;
				}
				fieldHitPending[1][i] = true;
			}
			ownPlan = 1 << 4 | 2;
		} else if (strategy > 1) {
			// Strategies 2 to 5 start plan types 3 to 6 for 8 steps, or 10 for strategy 5;
			// strategy 1 succeeds without a lasting plan.
			ownPlan = (byte) ((strategy + 1) << 4 | (strategy == 5 ? 10 : 8));
		}
		return true;
	}

	/**
	 * 单挑约定成功：准备两将的兵器与武力。
	 */
	void prepareDuel() {
		// Resetting to -2 lets captureEnemyWeapon() decide once for the coming duel.
		special = -2;
	}

	// ---- 单挑 ----

	private void duel() {
		short a = canvas.ownGeneralId;
		short d = canvas.enemyGeneralId;
		ownWeaponPower = itemPowers[weaponIds[a]];
		ownMight = might[a];
		enemyWeaponPower = itemPowers[weaponIds[d]];
		enemyMight = might[d];
		special = -2;
		byte old = context;
		context = CTX_DUEL;
		canvas.switchScreen((byte) 22);
		awaitPhase();
		special = -1;
		context = old;
		// A decided duel also ends the field battle it came from.
		if (fightResult > 0) {
			fieldOver = true;
		}
	}

	// 电脑一方的单挑指令：体力低时撤退或投降，对方忠诚低时劝降，否则攻击
	byte chooseDuelMove(short self, short opponent) {
		// The checks run in order, so a general below 15 vitality first gets the 30% roll for code
		// 4.
		if (vitality[self] < 25 && nextInt(100) < 30) {
			return 4;
		}
		if (vitality[self] < 15 && loyalties[self] < 70 && nextInt(100) < 20) {
			return 5;
		}
		if (loyalties[opponent] < 70 && nextInt(100) < 15) {
			return 3;
		}
		return (byte) nextInt(3);
	}

	short rollNormalDamage(short actor, short weapon, short strength) {
		// Example: might 96 and weapon power 25 give 4 + 9 + 8 plus 0 to 5, that is 21 to 26.
		return (short) (4 + strength / 10 + weapon / 3 + nextInt(6));
	}

	// 重击：一半机会落空
	short rollHeavyDamage(short actor, short target, short weapon, short strength) {
		// Half the time 0; otherwise 6 + strength/7 + weapon/2 plus 0 to 5, which is 31 to 36 for
		// might 96 and weapon 25.
		return (short) (nextInt(2) == 0 ? 0 : (6 + strength / 7 + weapon / 2 + nextInt(6)));
	}

	// 搏命：胜则伤敌，败则伤己
	byte rollDesperateDamage(short actor, short target, short weapon, short strength) {
		// The chance is 50 plus the might gap; a win deals 10 + strength/5 + weapon/3, and a loss
		// returns -5 to -14 as damage to the actor.
		if (nextInt(100) < 50 + might[actor] - might[target]) {
			return (byte) (10 + strength / 5 + weapon / 3);
		}
		return (byte) -(5 + nextInt(10));
	}

	// 劝降：君主不降，忠诚与体力越低越容易
	boolean rollPersuasion(short actor, short target) {
		// Example: loyalty 70, vitality 40 and charm 96 give 20 + 20 + 12 = 52%.
		return loyalties[target] < 100
				&& nextInt(100) < 90 - loyalties[target] + (100 - vitality[target]) / 3 + (charm[actor] - 60) / 3;
	}

	boolean rollEnemyPersuasion(short actor, short target) {
		return rollPersuasion(actor, target);
	}

	// 撤退：武力相比，体力低时更想走
	boolean rollRetreat(short actor, short target) {
		// Example: equal might gives 40%, or 60% under 30 vitality.
		return nextInt(100) < 40 + (might[actor] - might[target]) / 2 + (vitality[actor] < 30 ? 20 : 0);
	}

	boolean rollEnemyRetreat(short actor, short target) {
		return rollRetreat(actor, target);
	}

	/**
	 * 敌将阵亡后：敌将的兵器比我方的好就缴获（0），否则没有（-1）。每场单挑只定一次。
	 */
	int captureEnemyWeapon() {
		// Decided once per duel while special is -2; later calls return the stored answer.
		if (special == -2) {
			short a = canvas.ownGeneralId;
			short d = canvas.enemyGeneralId;
			special = -1;
			// Only a strictly stronger weapon is taken, and the enemy is left with none.
			if (weaponIds[d] != 0 && itemPowers[weaponIds[d]] > itemPowers[weaponIds[a]]) {
				weaponIds[a] = weaponIds[d];
				weaponIds[d] = 0;
				special = 0;
			}
		}
		return special;
	}

	/**
	 * 单挑中有一方撤退成功：enemyEscaped 为真是敌将撤走。
	 */
	void endDuelByRetreat(boolean enemyEscaped) {
		// Only the first call before the duel ends counts; later calls leave the result unchanged.
		if (replyCode != 1) {
			fightResult = (byte) (enemyEscaped ? 5 : 6);
			vitalityLost = 0;
			replyCode = 1;
		}
	}
}
