/**
 * 游戏文字表。
 */
final class GameStrings {

	// 城市指令表，行列与城市画面的 6x4 指令格相同
	static final String[][] commandMenus = {
			{ "移动", "出征", "征兵", "输送" },
			{ "搜索", "休养", "犒赏", "任命" },
			{ "开垦", "招商", "治水", "巡视" },
			{ "同盟", "离间", "招揽", "侦察" },
			{ "交易", "兵器", "出售", "赈济" },
			{ "存档", "读档", "系统设置", "退出" } };

	// 三个剧本
	static final String[] mainMenuItems = { "讨伐董卓 190年", "官渡之战 200年", "赤壁之战 208年" };

	// 搜索的结果，1 和 2 之后接数量
	static final String[] actionResults = { "一无所获", "发现金子 ", "发现粮食 ", "发现宝物一件" };

	// 战斗结果，下标 0 不用
	static final String[] battleMessages = { "", "敌将被斩!", "我军大将阵亡!", "敌将归降我军!", "我方武将投敌了!",
			"敌军败退!", "我军败退!" };

	/**
	 * Indices 0 to 5 are our side's duel events and 6 to 11 the enemy's, in the same order:
	 * attack, persuasion success and failure, retreat success and failure, then surrender.
	 */
	static final String[] duelMessages = { "发动攻击!", "劝降成功!", "劝降失败!", "撤退成功!", "撤退失败!",
			"愿意投降...", "敌将发动攻击!", "敌将劝降成功!", "敌将劝降失败!", "敌将撤退成功!", "敌将撤退失败!",
			"敌将投降了..." };

	// 敌将阵亡后的战利品
	static final String[] specialMessages = { "缴获敌将的兵器!" };

	/**
	 * Names of the three sound settings, followed by the on/off choices and the five volume digits
	 * kept as text.
	 */
	static final String[] audioOptions = { "音乐", "音效", "音量" };
	static final String[] toggleOptions = { "开", "关" };
	static final String[] volumeLevels = { "1", "2", "3", "4", "5" };

	// 野战命令，4 只在大将一行
	static final String[] orderNames = { "待机", "前进", "攻击", "后退", "计策" };

	// 野战计策
	static final String[] planNames = { "火计", "单挑", "鼓舞", "混乱", "火箭", "总攻" };
	/**
	 * Same length and order as planNames, one sentence per plan.
	 */
	static final String[] planDescriptions = { "放火烧敌军前排部队,智力越高伤害越大.", "向敌将发起单挑,胜负由两将决定.",
			"鼓舞我军士气,一段时间内攻击力上升.", "扰乱敌军,一段时间内敌军无法行动.", "弓兵改用火箭,一段时间内射击伤害加倍.",
			"全军向敌阵突击,期间无法下达命令." };
	// 计策生效时的标记，下标为计策号加一
	static final String[] planGlyphs = { "", "火", "挑", "鼓", "乱", "箭", "攻" };

	// 战场计策
	static final String[] stratagemNames = { "火计", "落石", "水攻", "混乱", "伏兵", "劫粮", "乱射", "雷击", "火箭", "疑兵",
			"挑衅", "谣言", "偷袭", "妖术", "天变", "奇门遁甲" };
	/**
	 * One entry per name in stratagemNames, in its order; only the last one states a cost, 100
	 * troops.
	 */
	static final String[] stratagemDescriptions = { "放火烧敌,减少敌军兵力.", "从高处落石,敌在山地时伤害大.", "引水淹敌,敌在水边时伤害大.",
			"扰乱敌军,使其一回合无法行动.", "伏兵突袭,减少敌军兵力.", "劫敌粮草,减少敌军粮食.", "乱箭齐发,减少敌军兵力.",
			"召唤雷电,重创敌军.", "火箭攻击,减少敌军兵力.", "虚张声势,使敌军两回合无法行动.", "挑衅敌将,减少敌将体力.",
			"散布谣言,降低敌将忠诚.", "偷袭敌营,减少敌军兵力.", "施展妖术,使敌军三回合无法行动.", "天降异象,重创敌军.",
			"布下石阵,使该地无法通行.消耗兵力100." };

	// 适性等级与三种适性
	static final String[] gradeNames = { "C", "B", "A", "S" };
	static final String[] aptitudeLabels = { "步", "骑", "弓" };

	/**
	 * Prompts shown above general lists, each naming the choice the player is making.
	 */
	static final String restGeneralPrompt = "请选择休养的武将";
	static final String pickGeneralPrompt = "请选择武将";
	static final String addCustomGeneralPrompt = "请选择加入的自建武将";
	static final String pickRulerPrompt = "请选择君主";
	static final String deleteCustomGeneralPrompt = "请选择要删除的武将";

	/**
	 * BattleTest expects this exact text as the popup when a duel's surrender option is used
	 * against a ruler.
	 */
	static final String rulerCannotSurrenderMessage = "君主不能投降!";
	static final String tooCloseMessage = "此人对主公忠心耿耿,不愿投降!";

	static final String[] levelNames = { "初级", "中级", "高级" };
	static final String[] styleNames = { "进攻", "防守" };

	/**
	 * City selection hints: one asks for an own city, the other for an empty city to found a
	 * capital in.
	 */
	static final String emptyCellHint = "请选择己方城池";
	static final String capitalCellHint = "请选择建都的空城";

	// 四组技能，每组十个；第一组第 6 个是反计
	static final String[][] skillNames = {
			{ "火神", "水神", "雷神", "看破", "鬼谋", "神算", "反计", "妖术", "布阵", "奇谋" },
			{ "突击", "猛将", "骑神", "弓神", "连射", "铁壁", "威风", "勇猛", "无双", "斗神" },
			{ "屯田", "商才", "筑城", "名声", "仁德", "人望", "统率", "治水", "开拓", "教化" },
			{ "鉴定", "医术", "驯马", "铸造", "行军", "地理", "侦察", "辩才", "说客", "谋略" } };

	// 结局
	static final String[] endingOutcomeTexts = { "的势力灭亡了...", "统一了天下!" };
	/**
	 * Seven closing lines; the last tells the player that any key restarts.
	 */
	static final String[] endingLines = { "群雄逐鹿,胜败乃兵家常事.", "大王的旧部四散而去,", "城池尽归他人之手.",
			"百姓依旧在乱世中挣扎,", "天下何时才能太平?", "留待后人评说.", "胜败已定,请按任意键重新开始." };

	/**
	 * Plain concatenation, so 12 gives 第12天; zero or a negative day is formatted as given.
	 */
	static String formatDay(int day) {
		return "第" + day + "天";
	}
}
