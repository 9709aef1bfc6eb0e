import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.ui.GraphicsUtil;
import app.ui.RecordStoreWrapper;
import app.ui.ResourcePack;
import app.download.Downloader;
import app.download.ProgressListener;

// ====================================================================
// 游戏主画布类
// 负责场景渲染、玩家控制、战斗、菜单、脚本执行、地图加载和存档读档。
// ====================================================================
public class GameCanvas extends Canvas implements MenuCallback, ProgressListener, CommandListener {

	// ---- 计费接口参数 ----
	String authKey = "000000000";      // 计费接口的应用标识（占位）
	public String versionTag;
	public String chapterName;
	public String sceneLabel;
	public String gateTag;            // 从 /kdc.txt 读取的渠道标记（附在短信内容中）
	ChoiceGroup choiceGroup;
	/**
	 * Scene pack bytes are read in place: map tiles live in data from dataOffset on, and
	 * setTileValue edits that array directly, so changed tiles last only until the pack is
	 * replaced or released.
	 */
	static ResourcePack sceneData;          // 当前场景数据包

	// ---- 调试/状态文本 ----
	String npcStatus = "";
	String statusLine = "";
	String stateLog = "";
	String keyLog = "";
	String mapStatus = "";
	String debugText = "";

	// ---- 图片缓存 ----
	static byte imageCount;            // 已缓存的图片组数量
	/**
	 * loadImages stores a new name at index imageCount without a bound check, so at most this many
	 * distinct names may be loaded between two clearImageCache calls; enterScene and loadScene
	 * clear the cache.
	 */
	static byte CACHE_SIZE = 6;        // 缓存最大条目数
	static String[] cacheNames = new String[GameCanvas.CACHE_SIZE];
	/**
	 * The 12-slot rows are only initial values; loadImages replaces a row with whatever frame
	 * array GraphicsUtil.splitImage returns.
	 */
	static Image[][] cacheImages = new Image[GameCanvas.CACHE_SIZE][12];
	byte flag;

	// ---- 方向常量 ----
	static final byte UP = 3;
	/**
	 * Actor.dir and canMove use these values (1 down, 2 left, 3 up, 4 right), but moveStep,
	 * stepPlayer, shouldScroll, canScroll and scrollMap take 1 up, 2 right, 3 down, 4 left, as
	 * their bounds tests show; keep the two numberings apart when passing directions between them.
	 * oppositeDirection swaps 1 with 3 and 2 with 4, which holds in both.
	 */
	static final byte DOWN = 1;
	static final byte LEFT = 2;
	static final byte RIGHT = 4;

	// ---- 屏幕状态常量 ----
	static final byte STATE_MAP = 11;           // 地图场景
	static final byte STATE_TEXT = 12;          // 对话框
	static final byte STATE_LOADING = 13;       // 加载中
	static final byte STATE_TIMED = 14;         // 定时消息
	static final byte STATE_SCROLL = 15;        // 地图滚动
	static final byte STATE_BAG = 16;           // 主菜单（背包）
	static final byte STATE_STATUS = 17;        // 角色状态
	static final byte STATE_OPTIONS = 18;       // 系统选项
	static final byte STATE_BATTLE = 19;        // 战斗
	static final byte FLAG_A = 90;
	static final byte FLAG_B = 91;
	static final byte FLAG_C = 92;
	static final byte STATE_ITEM_SHOP = 20;     // 物品商店主菜单
	static final byte STATE_BUY = 21;           // 购买物品
	static final byte STATE_SELL = 22;          // 出售物品
	static final byte STATE_CONFIRM = 23;       // 确认对话框
	static final byte STATE_USE = 24;           // 使用物品（地图中）
	static final byte STATE_USE_BATTLE = 25;    // 使用物品（战斗中）
	static final byte STATE_USE_CONFIRM = 26;   // 使用物品确认（战斗中）
	static final byte STATE_ERROR = 27;         // 错误提示
	static final byte STATE_MAGIC_INFO = 28;    // 魔法列表查看
	static final byte FLAG_D = 29;
	static final byte STATE_EQUIP_CHANGE = 30;  // 更换装备
	static final byte STATE_MAGIC_LIST = 31;    // 魔法菜单（战斗中）
	static final byte STATE_MAGIC_USE = 32;     // 选择魔法（战斗中）
	static final byte STATE_EQUIP_SHOP = 33;    // 装备商店主菜单
	static final byte STATE_BUY_EQUIP = 34;     // 购买装备
	static final byte STATE_SELL_EQUIP = 35;    // 出售装备
	static final byte STATE_EVENT = 36;         // 角色移动动画
	static final byte STATE_HEAL_SHOP = 37;     // 计费物品店
	/**
	 * addItem skips the gold charge when this is 3 and addEquip skips it when this is 4; the value
	 * stays set after the shop closes.
	 */
	public static int shopType;       // 当前商店类型(1=物品,2=装备,3=计费物品,4=计费装备)
	static final byte STATE_MISC_SHOP = 38;     // 计费装备店
	static int[] zeroStats = {0, 0, 0, 0, 0, 0};
	static final String NEW_CHARACTER_TITLE = "\u65b0\u5efa\u89d2\u8272";
	static final String NAME_PROMPT = "\u8f93\u5165\u73a9\u5bb6\u540d\u5b57\uff1a";
	TextField nameField;              // 玩家名字输入框
	Command rankCommand = new Command("\u786e\u5b9a", Command.OK, 0);
	Command reviveCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
	/**
	 * Selects both the key handling branch in keyPressed and the layers that paint draws; every
	 * menu, dialog, shop and battle step is a value of this field rather than a separate
	 * Displayable.
	 */
	byte screenState = STATE_LOADING; // 屏幕状态
	/**
	 * Holds STATE_USE or STATE_BATTLE; after a use confirmation onMenuAction copies it back into
	 * screenState, and keyPressed uses it to pick the screen to return to and to refuse item 5 in
	 * battle.
	 */
	byte useContext;                  // 使用物品时所在的状态（地图/战斗）

	// ---- 事件类型常量 ----
	static final byte EVENT_MAP_SCROLL = 50;        // 地图滚动
	static final byte EVENT_SLIDE_IN = 51;          // 战斗界面滑入
	static final byte EVENT_FLASH = 52;             // 闪烁
	static final byte EVENT_PLAYER_ATTACK = 53;     // 玩家攻击（敌人受击）
	static final byte EVENT_ENEMY_ATTACK = 54;      // 敌人出手
	static final byte EVENT_PLAYER_HURT = 55;       // 玩家受伤
	static final byte EVENT_PREPARE = 56;           // 准备
	static final byte EVENT_BATTLE_END = 57;        // 战斗结束（菜单滑出）
	static final byte EVENT_SPECIAL = 58;           // 魔法特效

	// ---- 动画事件状态 ----
	static int eventType;             // 当前事件类型
	/**
	 * Grows from 0 to 20 in steps of 5 during EVENT_SLIDE_IN; drawBattle positions the names and
	 * health frames from it and draws the combatants only once it reaches 20.
	 */
	int slideOffset;                  // 滑入偏移量
	/**
	 * Counts flash frames; the test flashCount++ > 2 ends the flash on the fourth frame, and
	 * drawBattle shifts the player by 10 - flashCount * 20 pixels, so the player lunges 20 pixels
	 * further left on each frame.
	 */
	int flashCount;                   // 闪烁计数
	int attackTimer;                  // 攻击动画计时
	int hitTimer;                     // 敌人出手动画计时
	int hurtTimer;                    // 受伤动画计时
	int prepTimer;                    // 特效动画计时
	int battleEndTimer;               // 结束动画计时
	boolean flashing;
	boolean playerAttacking;
	boolean enemyHitting;
	boolean playerHurting;
	boolean preparing;
	boolean specialActive;            // 魔法特效是否在播放
	int playerPower;                  // 玩家本回合攻击值
	int playerGuard;                  // 玩家本回合防御值
	int enemyPower;                   // 敌人本回合攻击值
	int enemyGuard;                   // 敌人本回合防御值
	int enemyDamage;                  // 玩家受到的伤害
	int playerDamage;                 // 敌人受到的伤害
	int selectedMagic;                // 当前使用的魔法ID

	// ---- 地图 ----
	Image[] tileImages;               // 地图瓦片
	/**
	 * Created once with id 0 in the constructor and re-added as element 0 of actors by enterScene;
	 * findActor(0) and eventActor 0 rely on the id, and the i == 0 test in canMove relies on the
	 * position.
	 */
	static Actor player;              // 玩家角色
	static Vector actors = new Vector(); // 场景中所有角色（第0个为玩家）
	String lastSceneName = null;
	/**
	 * Each map cell stores one byte per layer: layer 0 is ground and layer 1 is the object layer
	 * drawn over actors; the tile accessors use cell * 2, so they assume exactly two layers.
	 */
	byte tileLayers = 2;              // 地图图层数
	int mapOffsetX;                   // 地图水平偏移
	int mapOffsetY;                   // 地图垂直偏移
	/**
	 * Name of the script that issued the map command, copied from scriptText by enterScene;
	 * saveGame stores it so loadGame can rerun it, and updateGame's download-failure path treats
	 * null as meaning no map was entered yet.
	 */
	String scriptName;                // 进入地图时的脚本名
	/**
	 * Indexed by cell (row * mapCols + col); a non-null entry is a script name that moveStep runs
	 * when the player enters the cell and keyPressed runs when the player bumps into it.
	 */
	String[] tileTexts;               // 各格子绑定的脚本名
	/**
	 * Start of the current map entry; its first four bytes hold columns, rows, tile width and tile
	 * height, which is why every tile access adds 4 after dataOffset.
	 */
	int dataOffset;                   // 地图数据在数据包中的偏移
	int mapCols;
	int mapRows;
	int tileWidth;
	int tileHeight;
	int visibleCols;
	int visibleRows;

	// ---- 按键状态 ----
	boolean upHeld;
	/**
	 * Set by keyPressed and cleared by keyReleased; handleHeldKeys turns each set flag into one
	 * step per call, so two held keys move the player diagonally.
	 */
	boolean downHeld;
	boolean leftHeld;
	boolean rightHeld;
	/**
	 * Only EVENT_MAP_SCROLL sets this; while it is true keyPressed ignores every key, and endEvent
	 * clears it when the scroll finishes.
	 */
	boolean eventBlocking;            // 事件进行中时屏蔽按键
	boolean starHeld;
	int eventFrame;                   // 事件帧计数
	boolean eventRunning;             // 是否有事件动画在进行
	/**
	 * Id of the actor being talked to or fought; canMove sets it on contact, and every battle step
	 * reads the enemy through findActor(selectedActor), so it must name a live actor from the 'D'
	 * line until the battle ends. removeActor resets it to -1.
	 */
	int selectedActor;                // 当前交互/战斗的角色ID
	/**
	 * canMove writes these two as side effects on every call: blockedCell keeps the last sampled
	 * cell and blocked is true only for a terrain stop, so readers must look at them right after
	 * the canMove call they care about.
	 */
	int blockedCell;                  // 阻挡移动的格子索引
	boolean blocked;                  // 是否被地形阻挡

	// ---- 图片 ----
	static Image flashImage;          // 魔法闪光图片
	/**
	 * Slot 0 holds the main effect image and slot 1 the particle image used only by magic 1;
	 * endEvent clears both when the effect ends.
	 */
	static Image[] effectImages = new Image[2]; // 魔法特效图片
	static Image battleBackground;    // 战斗背景
	static Image adIcon;              // 对话框继续箭头
	static Image hpIcon;              // 血条框
	static Image extraImage;

	/**
	 * Cursor into sceneData.data for readByte and readBytes; enterScene starts it at dataOffset
	 * and moves it past the header, tile bytes and cell scripts in that order.
	 */
	int readPos;                      // 数据包读取位置
	String gameName = "\u6e38\u620f";
	String loadingDots = null;        // 加载动画的点号
	int dotTick;                      // 加载动画计时
	/**
	 * Counts frames while the star key is held (in handleHeldKeys) and is reset on every map key
	 * press, so the 0 key grants 5 gold per frame the star key was held since the previous key
	 * press, once starSequence is 8.
	 */
	int starHoldFrames;               // 星号键按住帧数
	static Downloader downloader = new Downloader(); // 场景下载器
	/**
	 * Last name passed to loadScene, set even when it returns early; the download callback stores
	 * and reloads this name, and the '6' command copies it into mapName for saving.
	 */
	String pendingScene = null;       // 待加载的场景名
	String errorText = null;
	Image[] menuIcons;                // 主菜单图标
	/**
	 * Set when a download or the storing of its data fails; updateGame acts on it once the failure
	 * popup has timed out.
	 */
	boolean downloadFailed;
	/**
	 * Cell under the player's hitbox centre at the previous moveStep, so a cell script runs only
	 * when the player changes cells, not on every step inside one.
	 */
	int lastCell;                     // 上一次所在格子
	String tilesetName;               // 当前地图的瓦片图片名
	byte markCount;                   // 已标记格子数
	/**
	 * True when the previous step's cell was marked. A marked cell's script is skipped only when
	 * the player arrives from another marked cell, so walking through a strip of marked cells runs
	 * at most the first one's script.
	 */
	boolean wasMarked;
	/**
	 * Filled by markCell without a bound check, so a map allows at most 30 marks; enterScene
	 * resets markCount to 0.
	 */
	int[] markedCells = new int[30];  // 已标记格子（进入时不重复触发脚本）
	String mapName;                   // 当前场景包名（用于存档）
	/**
	 * Starts as a single space so the first loadScene never matches it; loadGame resets it the
	 * same way to force the saved pack to be reopened.
	 */
	String currentSceneName = " ";
	/**
	 * Index into the GameData equipment tables, or -1 for none; player.atk and player.def already
	 * include the bonus of the worn items, so changing these needs the matching stat adjustment
	 * done in onMenuAction.
	 */
	int weaponId = -1;                // 当前武器ID（-1=无）
	int armorId = -1;                 // 当前防具ID（-1=无）
	int npcCount;
	/**
	 * Remembers the main menu cursor, because that menu is rebuilt every time it opens.
	 */
	byte menuCursor;                  // 主菜单光标位置

	// ---- 读档后恢复的位置 ----
	boolean restorePending;
	/**
	 * Copied from the save by loadGame and applied once by restoreState, which a scene script
	 * reaches through the 'I' command after the map has been entered; enterScene alone would leave
	 * the player at the reset position.
	 */
	int savedOffsetX;
	int savedOffsetY;
	int savedPlayerX;
	int savedPlayerY;
	int savedScreenX;
	int savedScreenY;
	byte savedPlayerDir;

	// ---- 物品、魔法、装备 ----
	static Vector inventory = new Vector(); // 物品列表（物品ID字符串）
	/**
	 * Checked only by addItem; saveGame writes each item id as one byte, so ids must stay within a
	 * signed byte.
	 */
	static final int MAX_INVENTORY = 30;
	/**
	 * Sized by initInventory to 20 and 30 slots; learnMagic and addEquip write at the current
	 * count without a bound check, so those are the limits for learned magic and owned equipment.
	 */
	static byte[] magicIds;
	static byte[] equipIds;
	byte magicCount;
	byte equipCount;
	/**
	 * Holds the previous level's requirement; getExpForNextLevel scales it and levelUp stores the
	 * scaled value, so requirements compound from level to level.
	 */
	int expThreshold;
	int playTime;
	/**
	 * Counts star presses and is reset by the up key; the 0 key grants gold only when it is
	 * exactly 8, and the 1 key runs /MISSIONX.s when it is above 0.
	 */
	int starSequence;                 // 星号键连按计数

	// ---- 菜单 ----
	MenuList bagMenu, statusMenu, useMenu, optionsMenu, timedMenu, popupMenu;
	/**
	 * Many of these menus are rebuilt on demand and set to null when closed to free memory;
	 * confirmMenu, buyMenu and healMenu are built once in the constructor and reused.
	 */
	MenuList spareMenu, battleMenu, magicMenu, buyMenu, healMenu, miscShopMenu;
	MenuList sellMenu, itemShopMenu, equipShopMenu, confirmMenu, magicInfoMenu;
	MenuList equipChangeMenu, magicTargetMenu, equipBuyMenu, equipSellMenu;

	// ---- 对话框 ----
	static String[] textLines;   // 对话框文本行
	/**
	 * Also used as a lookup key: paint finds the speaker's actor by this name to draw a portrait,
	 * so it must be non-null while a dialog shows.
	 */
	String textHeader;           // 说话人名字
	/**
	 * With 1 the whole dialog, including header and arrow, is drawn 70 pixels higher.
	 */
	int textSide;                // 对话框位置（1=上方）
	/**
	 * Cycles through 0 to 4 once per frame in STATE_TEXT and is added to the arrow's y position so
	 * the arrow bobs.
	 */
	int arrowPhase;              // 继续箭头动画
	int timedWait;               // 定时消息的显示时间
	int timedElapsed;            // 定时消息已显示时间
	int dialogDuration;          // 弹出提示的显示时间
	int dialogElapsed;           // 弹出提示已显示时间
	boolean dialogActive;        // 弹出提示是否显示
	final int startLevel = 2;
	/**
	 * Index of the first of the two lines shown; keyPressed advances it and closes the dialog once
	 * it reaches the last line.
	 */
	int textPage = 0;            // 对话框当前首行
	String statusInfo;
	/**
	 * Taken from the third argument of a '4' line; when true paint fills the screen black behind
	 * the timed message, and a key press or the timeout clears it.
	 */
	boolean timedMessageOn;      // 定时消息是否用黑色背景
	int eventTarget;             // 移动动画方向
	int eventTick;               // 移动动画计时
	int eventMax;                // 移动动画总帧数
	/**
	 * Set by the 'B', 'F' and 'Y' commands before startEventAnim, which reads its speed; 0 moves
	 * the player through moveStep, updateGame skips this actor's random walk while it is set, and
	 * it is reset to -1 when the walk ends.
	 */
	int eventActor;              // 移动动画目标角色（0=玩家）
	static String[] timedLines;
	static String[] dialogLines;

	// ---- 地图滚动与粒子 ----
	int scrollX;
	/**
	 * Remaining pixels of a scripted scroll; updateAnimation moves each toward 0 by scrollStep per
	 * frame and ends the scroll only when both are exactly 0, so the distances must be multiples
	 * of the step. For example 48 with step 4 takes 12 frames.
	 */
	int scrollY;
	int scrollStep;
	Particle[] particles;
	int defaultWait = 1000;

	// ---- 脚本模式 ----
	public static final byte MODE_NONE = 1;
	public static final byte MODE_PREPARE = 2;
	/**
	 * runScriptStep executes lines only in MODE_RUN. MODE_LOAD pauses the queue while a dialog,
	 * timed message, walk, scroll or download is on screen, and the code that ends that state sets
	 * MODE_RUN again. MODE_WAIT means no script is active, and it is the only mode in which held
	 * keys move the player and interaction keys work.
	 */
	public static final byte MODE_RUN = 3;     // 执行中
	public static final byte MODE_LOAD = 4;    // 暂停
	public static final byte MODE_WAIT = 5;    // 脚本结束

	// ---- 脚本执行状态 ----
	private static int scriptPos;             // 当前执行的脚本行
	/**
	 * Queue of non-blank script lines; besides loaded files, loadGame and the battle end append
	 * generated lines to it, and loadScript empties it before filling it.
	 */
	private static Vector scriptLines;        // 脚本行
	/**
	 * Filled by Variable.spt at start-up; saveGame stores only the values in list order and
	 * loadGame writes them back by position, so the order and count of the defining lines must
	 * stay stable between saves.
	 */
	public static Vector variables;           // 脚本变量
	public static int scriptMode;             // 脚本执行模式
	/**
	 * Name of the most recently loaded script; enterScene copies it into scriptName.
	 */
	public static String scriptText;          // 当前脚本文件名

	// ====================================================================
	// 构造函数
	// @param resume true=读取存档继续游戏, false=开始新游戏
	// ====================================================================
	public GameCanvas(boolean resume) {
		// Order matters here: the menus and inventory exist before any script runs, runStartScript
		// defines every variable before loadGame writes saved values into them by position, and
		// only then is either the start script queued or the save loaded.
		setFullScreenMode(true);
		downloader.setListener(this);
		startLoading("\u6e38\u620f");
		// Read from the resource as four raw bytes; the value is appended to every message passed
		// to sendSms.
		gateTag = readResourceHeader("/kdc.txt");
		System.out.println("gate2" + gateTag);
		player = new Actor("/rl.r", 0);
		player.mode = 1;
		resetExperience();
		adIcon = iApp.coPak.getImage("/ad.i");
		hpIcon = iApp.coPak.getImage("/hp.i");
		menuIcons = new Image[5];

		// 确认菜单
		confirmMenu = new MenuList(GameData.CONFIRM_OPTIONS, 48, 32, 2, 1);
		confirmMenu.title = " ";
		confirmMenu.cellWidth = 66;
		confirmMenu.setListener(this);
		confirmMenu.translucent = false;
		// 购买物品菜单
		buyMenu = new MenuList(GameData.ITEM_NAMES, 3, 19, 5, 1);
		buyMenu.cellWidth = 116;
		buyMenu.title = " ";
		buyMenu.setListener(this);
		// 计费物品菜单
		healMenu = new MenuList(GameData.HEAL_ITEMS, 3, 19, 5, 1);
		healMenu.cellWidth = 116;
		healMenu.title = " ";
		healMenu.setListener(this);
		initInventory();
		screenState = STATE_LOADING;
		refresh();
		runStartScript();
		// New game: the start script runs from the next frame with no weapon, no armour and no
		// gold.
		if (!resume) {
			loadScript(iApp.coPak, "/Start.spt");
			setScriptMode(MODE_RUN);
			weaponId = -1;
			armorId = -1;
			player.gold = 0;
		} else {
			// loadGame queues lines that reload the saved pack and scene script; the saved player
			// position is applied later by restoreState.
			loadGame();
		}
		iApp.mainCanvas.playMusic("/bg.o", -1);
	}

	// ====================================================================
	// 读取资源文件的前4个字节作为字符串
	// ====================================================================
	public String readResourceHeader(String path) {
		// Returns an empty string when anything fails, including a missing resource, for which
		// getResourceAsStream returns null. A shorter file leaves the unread bytes of header at
		// zero, and they become part of the string.
		String text = "";
		byte[] header = new byte[4];
		try {
			InputStream resourceStream = getClass().getResourceAsStream(path);
			resourceStream.read(header);
			resourceStream.close();
			text = new String(header);
		} catch (Exception e) {
			System.out.println("readUTF Error." + e.toString());
		}
		return text;
	}

	// ====================================================================
	// saveGame：保存游戏数据到记录 "S1"
	// ====================================================================
	public void saveGame() {
		// Deleting the store first leaves a single record after addRecord, and in a freshly
		// created store that record gets id 1, the id loadGame reads.
		RecordStoreWrapper.deleteStore("S1");
		RecordStoreWrapper index = new RecordStoreWrapper();
		boolean saved = false;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);
			// Record layout, which loadGame must read in exactly this order: variable count and
			// values, map offsets, level and stats, positions, direction, play time, magic and
			// equipment counts, worn ids, inventory, magic and equipment ids, then the map name
			// and the scene script name.
			out.writeShort(variables.size());
			for (int i = 0; i < variables.size(); i++)
				out.writeInt(((Variable) variables.elementAt(i)).value);
			out.writeShort(mapOffsetX);
			out.writeShort(mapOffsetY);
			out.writeShort(player.level);
			out.writeInt(player.exp);
			out.writeInt(player.gold);
			out.writeInt(expThreshold);
			out.writeInt(player.hp);
			out.writeInt(player.maxHp);
			out.writeInt(player.mp);
			out.writeInt(player.maxMp);
			out.writeInt(player.atk);
			out.writeInt(player.def);
			// Positions and offsets are stored as shorts, so they must stay within -32768..32767
			// pixels.
			out.writeShort(player.posX);
			out.writeShort(player.posY);
			out.writeShort(player.screenX);
			out.writeShort(player.screenY);
			out.writeByte(player.dir);
			out.writeInt(playTime);
			out.writeByte(magicCount);
			out.writeByte(equipCount);
			out.writeInt(weaponId);
			out.writeInt(armorId);
			// Item ids are written as single bytes parsed from their decimal strings.
			out.writeShort(inventory.size());
			for (int i = 0; i < inventory.size(); i++)
				out.writeByte(parseIntValue((String) inventory.elementAt(i)));
			for (int i = 0; i < magicCount; i++)
				out.writeByte(magicIds[i]);
			for (int i = 0; i < equipCount; i++)
				out.writeByte(equipIds[i]);
			// Each name is prefixed with its character count as one byte while getBytes writes
			// encoded bytes, so the read lines up only for names of under 128 characters that
			// encode to one byte each, such as ASCII resource names.
			out.writeByte(mapName.length());
			out.write(mapName.getBytes());
			out.writeByte(scriptName.length());
			out.write(scriptName.getBytes());
			index.openStore("S1");
			// Any exception, including a null mapName or scriptName, skips the rest and leaves
			// saved false, which selects the failure message below.
			saved = index.addRecord(byteStream.toByteArray()) > 0;
			out.close();
			index.closeStore();
		} catch (Exception e) {
		}
		System.gc();
		// showTimedMessage switches to STATE_TIMED and pauses scripts, so the save message also
		// briefly holds up a running script.
		showTimedMessage(saved ? "\u6e38\u620f\u5df2\u4fdd\u5b58" : "\u5b58\u50a8\u5668\u6ee1\uff0c\u4fdd\u5b58\u5931\u8d25\uff01", 800);
	}

	// 清空图片缓存
	public static void clearImageCache() {
		// The old arrays are dropped before System.gc so their images can be collected before the
		// new empty arrays are allocated.
		cacheNames = null;
		cacheImages = null;
		System.gc();
		cacheNames = new String[CACHE_SIZE];
		cacheImages = new Image[CACHE_SIZE][12];
		imageCount = 0;
	}

	// ====================================================================
	// loadImages：加载并切分图片（已加载过的直接从缓存返回）
	// ====================================================================
	public static Image[] loadImages(ResourcePack source, String name, int mode, int frameW, int frameH) {
		// The cache key is the name alone: a later call with the same name returns the first split
		// even if source, mode or frame size differ. A miss loads the image from source and splits
		// it into frames of frameW by frameH.
		int cacheIndex = -1;
		for (int i = 0; i < imageCount; i++) {
			if (name.compareTo(cacheNames[i]) == 0) {
				cacheIndex = i;
				break;
			}
		}
		if (cacheIndex == -1) {
			cacheNames[imageCount] = name;
			Image image = source.getImage(name);
			cacheImages[imageCount] = GraphicsUtil.splitImage(image, frameW, frameH, mode);
			imageCount++;
			return cacheImages[imageCount - 1];
		}
		return cacheImages[cacheIndex];
	}

	// ====================================================================
	// loadGame：读取存档 "S1"，读取顺序与 saveGame() 一致
	// ====================================================================
	public void loadGame() {
		RecordStoreWrapper index = new RecordStoreWrapper();
		index.openStore("S1");
		// Without a save only the popup is shown and whatever queue is present resumes; at
		// start-up that queue is empty, so runScriptStep just drops to MODE_WAIT.
		if (index.getRecordCount() <= 0) {
			showPopup("\u6e38\u620f\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u6570\u636e\uff01", 1000, (byte) 0);
			setScriptMode(MODE_RUN);
			index.closeStore();
			return;
		}
		// Stops any running script and empties its queue before the saved lines are queued below.
		clearScriptLines();
		currentSceneName = " ";
		startLoading("\u6e38\u620f");
		refresh();
		try {
			byte[] data = index.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(byteStream);
			// Values are assigned by position into the variables Variable.spt created; a save with
			// more values than variables throws inside the try, so the later fields keep their
			// current values and no scene lines are queued.
			short varCount = in.readShort();
			for (int i = 0; i < varCount; i++)
				((Variable) variables.elementAt(i)).value = in.readInt();
			mapOffsetX = in.readShort();
			mapOffsetY = in.readShort();
			player.level = in.readShort();
			player.exp = in.readInt();
			player.gold = in.readInt();
			expThreshold = in.readInt();
			player.hp = in.readInt();
			player.maxHp = in.readInt();
			player.mp = in.readInt();
			player.maxMp = in.readInt();
			player.atk = in.readInt();
			player.def = in.readInt();
			player.posX = in.readShort();
			player.posY = in.readShort();
			player.screenX = in.readShort();
			player.screenY = in.readShort();
			player.dir = in.readByte();
			playTime = in.readInt();
			magicCount = in.readByte();
			equipCount = in.readByte();
			weaponId = in.readInt();
			armorId = in.readInt();
			// Inventory entries are rebuilt as decimal strings to match how addItem stores them.
			short itemCount = in.readShort();
			inventory.removeAllElements();
			for (int i = 0; i < itemCount; i++)
				inventory.addElement(intToString(in.readByte()));
			for (int i = 0; i < magicCount; i++)
				magicIds[i] = in.readByte();
			for (int i = 0; i < equipCount; i++)
				equipIds[i] = in.readByte();
			// The length byte is read signed, so a saved name of 128 or more bytes gives a
			// negative size and ends loading through the caught exception.
			byte[] nameBytes = new byte[in.readByte()];
			in.read(nameBytes);
			mapName = new String(nameBytes);
			byte[] scriptBytes = new byte[in.readByte()];
			in.read(scriptBytes);
			String scriptBase = new String(scriptBytes);
			// 记录存档位置，进入场景后由 restoreState() 恢复
			savedOffsetX = mapOffsetX;
			savedOffsetY = mapOffsetY;
			savedPlayerX = player.posX;
			savedPlayerY = player.posY;
			savedScreenX = player.screenX;
			savedScreenY = player.screenY;
			savedPlayerDir = player.dir;
			restorePending = true;
			scriptPos = 0;
			// scriptPos was reset to 0, so these two lines run next: 'M' reopens the pack or
			// starts its download, and '6' then replaces the queue with the saved scene script.
			addScriptLine("M" + mapName);       // 加载场景包
			addScriptLine("6" + scriptBase);    // 执行场景脚本
			in.close();
		} catch (Exception e) {
		}
		index.closeStore();
		System.gc();
		setScriptMode(MODE_RUN);
	}

	public int parseIntValue(String text) {
		return GraphicsUtil.parseIntOrZero(text);
	}

	public String intToString(int value) {
		return String.valueOf(value);
	}

	// 重置升级经验并清空物品栏
	public void resetExperience() {
		// Bases the threshold on the current exp; at level 1 getExpForNextLevel ignores it and
		// asks for 100.
		expThreshold = player.exp * 4;
		inventory.removeAllElements();
	}

	// 计算升到下一级所需经验
	public int getExpForNextLevel() {
		if (player.level == 1) return 100;
		// Scales the stored threshold by (200 - 3 * level - level / 10) percent: level 2 with
		// threshold 100 needs 100 * 194 / 100 = 194, and level 3 with threshold 194 needs 194 *
		// 191 / 100 = 370. exp is cumulative, so these are totals, not increments.
		return expThreshold * (200 - player.level * 3 - player.level / 10) / 100;
	}

	// 升级：等级+1，生命、法力、攻防按比例成长（装备加成不参与成长）
	public void levelUp() {
		// The threshold is stored before the level rises, so the next requirement builds on this
		// one.
		expThreshold = getExpForNextLevel();
		player.level++;
		// Growth factor in percent for the new level: level 2 gives 130, so maxHp 100 becomes 130
		// and maxMp 100 becomes 100 * 130 / 101 = 128; the factor falls by about one per level and
		// is 99 at level 30.
		int rate = 132 - player.level - player.level / 10;
		player.maxHp = player.maxHp * rate / 100;
		player.hp = player.maxHp;
		player.maxMp = player.maxMp * rate / 101;
		player.mp = player.maxMp;
		// The equipment bonus is removed before scaling and added back after, so only base attack
		// and defence grow; atk 30 that includes a weapon bonus of 10 becomes 20 * 130 / 100 + 10
		// = 36 at factor 130.
		player.atk = (player.atk - getWeaponAtk()) * rate / 100 + getWeaponAtk();
		player.def = (player.def - getArmorDef()) * rate / 102 + getArmorDef();
	}

	// ====================================================================
	// loadScene：加载场景包
	// @return true=加载成功, false=本地不存在（开始下载）
	// ====================================================================
	public boolean loadScene(String sceneName) {
		// Set before the early return so the download callback and the '6' command always see the
		// last requested name.
		pendingScene = sceneName;
		// A repeat request for the current pack returns at once without changing scriptMode.
		if (currentSceneName.compareTo(sceneName) == 0)
			return true;
		boolean ok = true;
		if (ResourcePack.openResource(sceneName) != null) {
			// Old tiles, cached images and the old pack are released before the new pack is
			// constructed, so the two are not held in memory together.
			tileImages = null;
			clearImageCache();
			sceneData = null;
			System.gc();
			currentSceneName = sceneName;
			sceneData = new ResourcePack(sceneName);
		} else {
			ok = false;
		}
		// A missing pack pauses the script and shows the error screen while it downloads.
		// onStatusChanged calls loadScene again when the download finishes.
		if (!ok) {
			screenState = STATE_ERROR;
			setScriptMode(MODE_LOAD);
			clearSceneImage();
			// The URL is the Download-URL application property followed by a fixed path prefix and
			// the scene name; progress, completion and failure arrive in onStatusChanged.
			downloader.startDownload(iApp.appProperty("Download-URL") + "s40_ch_1_0_mbox" + sceneName);
		} else {
			setScriptMode(MODE_RUN);
		}
		return ok;
	}

	// 重置地图偏移、魔法、装备和物品栏
	public final void initInventory() {
		mapOffsetY = 0;
		mapOffsetX = 0;
		magicIds = new byte[20];
		equipIds = new byte[30];
		magicCount = 0;
		equipCount = 0;
		inventory.removeAllElements();
	}

	// 可见区域的起始列
	public final int getStartColumn() {
		if (tileWidth <= 0) return 0;
		// Offsets are zero or negative once the map has scrolled, so their absolute value is the
		// camera position; offset -40 with 16-pixel tiles starts drawing at column 2.
		return Math.abs(mapOffsetX) / tileWidth;
	}

	// 可见区域的起始行
	public final int getStartRow() {
		if (tileHeight <= 0) return 0;
		return Math.abs(mapOffsetY) / tileHeight;
	}

	// 需要绘制的列数
	public final int getEndColumn() {
		// One extra column is drawn unless the map's right edge lines up exactly with the
		// screen's, so a partly scrolled tile at the edge is still covered.
		if (mapCols * tileWidth + mapOffsetX == iApp.screenWidth) return visibleCols;
		return visibleCols + 1;
	}

	// 需要绘制的行数
	public final int getEndRow() {
		if (mapRows * tileHeight + mapOffsetY == iApp.screenHeight) return visibleRows;
		return visibleRows + 1;
	}

	// 取得指定格子指定图层的瓦片值（绝对值）
	public final byte getTileValue(int x, int y, int layer) {
		// Cell bytes follow the 4-byte header, two per cell; the sign marks a cell as blocked (see
		// isWalkable) and the magnitude is the tile image number plus one, with 0 meaning empty.
		return (byte) Math.abs(sceneData.data[dataOffset + (mapCols * y + x) * 2 + layer + 4]);
	}

	// 按格子索引取得瓦片值（绝对值）
	public final byte getTileValueAt(int cell, int layer) {
		return (byte) Math.abs(sceneData.data[dataOffset + cell * 2 + layer + 4]);
	}

	// 从场景数据包读取1个字节
	public byte readByte() {
		// Returns the signed byte, so header values above 127 come back negative; map dimensions
		// and tile sizes must stay within 1..127.
		byte value = sceneData.data[readPos];
		readPos++;
		return value;
	}

	// 从场景数据包读取 buffer.length 个字节
	public void readBytes(byte[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = sceneData.data[readPos];
			readPos++;
		}
	}

	// ====================================================================
	// enterScene：进入地图
	// @param name 地图数据在场景包中的名字
	// @param tileset 瓦片图片名
	// ====================================================================
	public boolean enterScene(String name, String tileset) {
		// Scripts stay paused while the map is parsed and resume at the end of the method.
		setScriptMode(MODE_LOAD);
		mapOffsetY = 0;
		mapOffsetX = 0;
		scriptName = scriptText;
		tileTexts = null;
		// The actor list is rebuilt with the player as element 0, and NPC ids restart at 1 because
		// npcCount is reset below.
		actors.removeAllElements();
		System.gc();
		markCount = 0;
		npcCount = 0;
		actors.addElement(player);
		player.reset();
		clearImageCache();
		try {
			// Entry layout: columns, rows, tile width, tile height, then columns * rows * 2 tile
			// bytes, then a count byte and that many cell scripts, each a two-byte big-endian cell
			// index, a length byte and the text bytes. Any exception here is swallowed and leaves
			// the remaining fields as they were.
			readPos = dataOffset = sceneData.entryOffsets[sceneData.indexOfEntry(name)];
			mapCols = readByte();
			mapRows = readByte();
			tileWidth = readByte();
			tileHeight = readByte();
			// Tile bytes are not copied; getTileValue and isWalkable read them from the pack
			// later.
			readPos += mapCols * mapRows * tileLayers; // 跳过瓦片数据
			tileTexts = new String[mapCols * mapRows];
			byte count = readByte();
			// The count is a signed byte, so a map can bind at most 127 cell scripts.
			for (int i = 0; i < count; i++) {
				// 格子索引（2字节）+ 文本长度 + 文本
				int cell = readByte() << 8 | readByte() & 0xff;
				byte len = readByte();
				String text = new String(sceneData.data, readPos, len);
				readPos += len;
				tileTexts[cell] = text;
			}
		} catch (Exception e) {
		}
		// Tiles are split from the tileset using the tile size just read, so this must follow the
		// header parse.
		tilesetName = tileset;
		if (lastSceneName == null) {
			loadBackground(tileset);
		} else if (lastSceneName.compareTo(tileset) != 0) {
			loadBackground(tileset);
		}
		// Needs a nonzero tile size; a zero here throws ArithmeticException, which this method
		// does not catch.
		visibleCols = iApp.screenWidth / tileWidth;
		visibleRows = iApp.screenHeight / tileHeight;
		setScriptMode(MODE_RUN);
		return true;
	}

	// 释放瓦片图片
	public void clearSceneImage() {
		tileImages = null;
		System.gc();
	}

	// 加载瓦片图片并切分
	public void loadBackground(String tileset) {
		System.gc();
		clearSceneImage();
		// Tile value v is drawn with tileImages[v - 1], so tile numbers follow the frame order
		// splitImage produces.
		tileImages = GraphicsUtil.splitImage(sceneData.getImage(tileset), tileWidth, tileHeight, 0);
	}

	// 按键按下
	public void keyPressed(int key) {
		keyLog = "key:" + key;
		// During a scripted scroll every key is ignored, including the menu keys.
		if (eventBlocking) return;

		switch (screenState) {
			case STATE_MAP:
				switch (key) {
					case MainCanvas.KEY_SOFT_RIGHT: // 右软键：打开主菜单
						// The five icons are reloaded on every opening and released again when the
						// menu closes.
						for (int i = 1; i <= 5; i++)
							menuIcons[i - 1] = iApp.coPak.getImage("/i" + i + ".i");
						bagMenu = new MenuList(menuIcons, 3, 102, 1, 5);
						bagMenu.tipTexts = GameData.BAG_TIPS;
						bagMenu.cellWidth = 24;
						bagMenu.cellHeight = 24;
						bagMenu.framed = false;
						bagMenu.animate = false;
						bagMenu.showMarker = true;
						bagMenu.reset();
						bagMenu.cursor = menuCursor;
						bagMenu.setListener(this);
						bagMenu.activate();
						screenState = STATE_BAG;
						break;
					case MainCanvas.KEY_SOFT_LEFT:
					case MainCanvas.KEY_FIRE:
					case KEY_NUM5: // 与前方的角色或格子交互
						// canMove runs first and may itself start a touched NPC's script, which
						// sets MODE_RUN and makes the mode test fail, so only one script starts.
						// Interaction happens only when the step ahead is blocked and no script is
						// active.
						if (!canMove(player) && scriptMode == MODE_WAIT) {
							// Not blocked by terrain means an actor or the map edge stopped the
							// step, so the actor recorded in selectedActor is turned toward the
							// player and its interaction script runs.
							if (!blocked) {
								if (findActor(selectedActor) != null) {
									findActor(selectedActor).setFacing(player.dir);
									loadScript(sceneData, findActor(selectedActor).sceneScript);
									setScriptMode(MODE_RUN);
								}
								break;
							}
							// A terrain stop runs the script bound to the cell that failed
							// canMove's sampling, if that index lies inside the map.
							if (blockedCell >= 0 && blockedCell < mapCols * mapRows && tileTexts[blockedCell] != null) {
								loadScript(sceneData, "/" + tileTexts[blockedCell]);
								setScriptMode(MODE_RUN);
							}
						}
						break;
					case MainCanvas.KEY_RIGHT:
					case KEY_NUM6:
						rightHeld = true;
						break;
					case MainCanvas.KEY_LEFT:
					case KEY_NUM4:
						leftHeld = true;
						break;
					case MainCanvas.KEY_DOWN:
					case KEY_NUM8:
						downHeld = true;
						break;
					case MainCanvas.KEY_UP:
					case KEY_NUM2:
						// The up key breaks the star sequence.
						starSequence = 0;
						upHeld = true;
						break;
					case KEY_STAR:
						starHoldFrames = 0;
						starHeld = true;
						starSequence++;
						break;
					case KEY_NUM0:
						// Needs eight star presses with no up press in between; the amount comes
						// from starHoldFrames before it is reset below.
						if (starSequence == 8) {
							addMoney(starHoldFrames * 5, true);
						}
						break;
					case KEY_NUM1: {
						String scene = "/MISSIONX.s";
						// Runs only if the pack holds /MISSIONX.s at an entry index above 0 and
						// the star key was pressed since the last up press.
						if (sceneData.indexOfEntry(scene) > 0 && starSequence > 0) {
							loadScript(sceneData, scene);
							setScriptMode(MODE_RUN);
						}
						break;
					}
					default:
						break;
				}
				// Moves the player at once for the pressed direction, in addition to the per-frame
				// moves from updateGame.
				handleHeldKeys();
				starHoldFrames = 0;
				break;

			case STATE_TEXT:
				if (key != MainCanvas.KEY_SOFT_LEFT && key != KEY_NUM5 && key != MainCanvas.KEY_DOWN && key != KEY_NUM8 && key != MainCanvas.KEY_FIRE) {
					break;
				}
				// Pages two lines at a time, stepping by one near the end so the last line is
				// shown with the one before it. With 5 lines the pages start at 0, 2 and 3 and the
				// next press closes the dialog; with 1 or 2 lines the first press closes it.
				if (textPage + 2 >= textLines.length - 1)
					textPage++;
				else
					textPage += 2;
				if (textPage >= textLines.length - 1) {
					setScriptMode(MODE_RUN);
					screenState = STATE_MAP;
				}
				break;

			case STATE_TIMED:
				// Any key resumes the script early; the state stays STATE_TIMED until updateGame's
				// timer or the next command changes it.
				timedMessageOn = false;
				setScriptMode(MODE_RUN);
				break;

			case STATE_BAG:
				bagMenu.handleKey(key);
				menuCursor = (byte) bagMenu.getSelectedIndex();
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					bagMenu = null;
					for (int i = 0; i < menuIcons.length; i++) menuIcons[i] = null;
					System.gc();
					screenState = STATE_MAP;
				}
				break;

			case STATE_STATUS:
				if (key != MainCanvas.KEY_SOFT_RIGHT && key != MainCanvas.KEY_SOFT_LEFT && key != KEY_NUM5 && key != MainCanvas.KEY_FIRE) {
					break;
				}
				statusMenu = null;
				screenState = STATE_MAP;
				break;

			case STATE_OPTIONS:
				optionsMenu.handleKey(key);
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					optionsMenu = null;
					screenState = STATE_MAP;
				}
				break;

			case STATE_BATTLE:
				if (battleMenu != null && battleMenu.cursorVisible)
					battleMenu.handleKey(key);
				break;

			case STATE_ITEM_SHOP:
				itemShopMenu.handleKey(key);
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					itemShopMenu = null;
					screenState = STATE_MAP;
				}
				break;

			case STATE_BUY:
				buyMenu.handleKey(key);
				buyMenu.title = GameData.ITEM_TITLES[buyMenu.getSelectedIndex()];
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					screenState = STATE_ITEM_SHOP;
					itemShopMenu.activate();
				}
				// Only the confirm keys go on to the confirmation; the soft right key has already
				// switched back to the shop above.
				if (key != MainCanvas.KEY_SOFT_LEFT && key != KEY_NUM5 && key != MainCanvas.KEY_FIRE) {
					break;
				}
				confirmMenu.title = "\u8d2d\u4e70\u7269\u54c1";
				confirmMenu.reset();
				confirmMenu.activate();
				screenState = STATE_CONFIRM;
				break;

			case STATE_SELL:
				sellMenu.handleKey(key);
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					screenState = STATE_ITEM_SHOP;
					sellMenu = null;
					itemShopMenu.activate();
				}
				// Selling needs at least one item in the inventory.
				if (key != KEY_NUM5 && key != MainCanvas.KEY_SOFT_LEFT && key != MainCanvas.KEY_FIRE || inventory.size() <= 0) {
					break;
				}
				confirmMenu.title = "\u5356\u51fa\u7269\u54c1";
				confirmMenu.reset();
				confirmMenu.activate();
				screenState = STATE_CONFIRM;
				break;

			case STATE_CONFIRM:
			case STATE_USE_CONFIRM:
				confirmMenu.handleKey(key);
				// The soft right key cancels: the confirmation title decides which menu and state
				// to return to, matching the parent-menu choice in paint.
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					// 返回打开确认框之前的菜单
					if (confirmMenu.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
						buyMenu.activate();
						screenState = STATE_BUY;
					} else if (confirmMenu.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
						sellMenu.activate();
						screenState = STATE_SELL;
					} else if (confirmMenu.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0) {
						if (useContext == STATE_BATTLE) {
							useMenu.activate();
							screenState = STATE_USE_BATTLE;
						} else {
							useMenu.activate();
							screenState = STATE_USE;
						}
					}
					if (confirmMenu.title.compareTo("\u8d2d\u4e70\u88c5\u5907") == 0) {
						equipBuyMenu.activate();
						screenState = STATE_BUY_EQUIP;
						break;
					}
					if (confirmMenu.title.compareTo("\u5356\u51fa\u88c5\u5907") == 0) {
						equipSellMenu.activate();
						screenState = STATE_SELL_EQUIP;
						break;
					}
					if (confirmMenu.title.compareTo("\u66f4\u6362\u88c5\u5907") == 0) {
						equipChangeMenu.activate();
						screenState = STATE_EQUIP_CHANGE;
					}
				}
				break;

			case STATE_USE:
			case STATE_USE_BATTLE:
				useMenu.handleKey(key);
				// The description title is updated only outside battle, since the battle item list
				// has no title.
				if (useMenu.getSelectedIndex() >= 0 && useContext != STATE_BATTLE) {
					useMenu.title = GameData.ITEM_TITLES[getItemId(useMenu.getSelectedIndex())];
				}
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					if (useContext == STATE_BATTLE) {
						battleMenu.activate();
						screenState = STATE_BATTLE;
					} else {
						screenState = STATE_MAP;
					}
				}
				if (key != KEY_NUM5 && key != MainCanvas.KEY_SOFT_LEFT && key != MainCanvas.KEY_FIRE || useMenu.items.length <= 0 || useMenu.getSelectedIndex() < 0) {
					break;
				}
				// 物品5不能在战斗中使用
				if (useContext == STATE_BATTLE && getItemId(useMenu.getSelectedIndex()) == 5) {
					// Item 5 runs a return script, so it is refused in battle before the
					// confirmation opens.
					showPopup("\u6b64\u7269\u54c1\u4e0d\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528\uff01", 500, (byte) 0);
					break;
				}
				confirmMenu.title = "\u4f7f\u7528\u7269\u54c1";
				confirmMenu.reset();
				confirmMenu.activate();
				if (useContext == STATE_BATTLE) {
					screenState = STATE_USE_CONFIRM;
					break;
				}
				screenState = STATE_CONFIRM;
				break;

			case STATE_MAGIC_INFO:
				magicInfoMenu.handleKey(key);
				if (magicInfoMenu.getSelectedIndex() >= 0) {
					magicInfoMenu.title = GameData.MAGIC_NAMES[magicIds[magicInfoMenu.getSelectedIndex()]];
				}
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					screenState = STATE_MAP;
				}
				break;

			case STATE_EQUIP_CHANGE: {
				equipChangeMenu.handleKey(key);
				if (equipChangeMenu.getSelectedIndex() >= 0) {
					equipChangeMenu.title = GameData.EQUIP_NAMES[equipIds[equipChangeMenu.getSelectedIndex()]];
				}
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					screenState = STATE_MAP;
					break;
				}
				if (key != MainCanvas.KEY_SOFT_LEFT && key != KEY_NUM5 && key != MainCanvas.KEY_FIRE || equipChangeMenu.getSelectedIndex() < 0) {
					break;
				}
				byte equipId = equipIds[equipChangeMenu.getSelectedIndex()];
				// An item already worn as weapon or armour cannot be chosen again; only another
				// item opens the confirmation.
				if (equipId >= 0) {
					if (equipId != weaponId && equipId != armorId) {
						confirmMenu.title = "\u66f4\u6362\u88c5\u5907";
						confirmMenu.reset();
						confirmMenu.activate();
						screenState = STATE_CONFIRM;
						break;
					}
					showPopup("\u6b64\u88c5\u5907\u6b63\u5728\u4f7f\u7528\u4e2d\uff01", 500, (byte) 0);
				}
				break;
			}

			case STATE_MAGIC_LIST:
				magicMenu.handleKey(key);
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					battleMenu.activate();
					screenState = STATE_BATTLE;
				}
				break;

			case STATE_MAGIC_USE:
				magicTargetMenu.handleKey(key);
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					magicMenu.activate();
					screenState = STATE_MAGIC_LIST;
					break;
				}
				if (key != KEY_NUM5 && key != MainCanvas.KEY_SOFT_LEFT && key != MainCanvas.KEY_FIRE || magicTargetMenu.getSelectedIndex() < 0) {
					break;
				}
				selectedMagic = magicIds[magicTargetMenu.getSelectedIndex()];
				if (player.mp < GameData.MAGIC_COST[selectedMagic]) {
					showPopup("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u9b54\u6cd5\uff01", 400, (byte) 1);
					break;
				}
				battleMenu.activate();
				screenState = STATE_BATTLE;
				// The magic list closes and the battle screen returns before the effect starts,
				// because drawBattle is what plays the effect.
				startMagicEffect(selectedMagic);
				startEvent(EVENT_SPECIAL);
				break;

			case STATE_EQUIP_SHOP:
				equipShopMenu.handleKey(key);
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					screenState = STATE_MAP;
				}
				break;

			case STATE_BUY_EQUIP:
				equipBuyMenu.handleKey(key);
				equipBuyMenu.title = GameData.EQUIP_NAMES[equipBuyMenu.getSelectedIndex()];
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					screenState = STATE_EQUIP_SHOP;
					equipBuyMenu = null;
					equipShopMenu.activate();
				}
				if (key != MainCanvas.KEY_SOFT_LEFT && key != KEY_NUM5 && key != MainCanvas.KEY_FIRE) {
					break;
				}
				confirmMenu.title = "\u8d2d\u4e70\u88c5\u5907";
				confirmMenu.reset();
				confirmMenu.activate();
				screenState = STATE_CONFIRM;
				break;

			case STATE_SELL_EQUIP:
				equipSellMenu.handleKey(key);
				if (key == MainCanvas.KEY_SOFT_RIGHT) {
					screenState = STATE_EQUIP_SHOP;
					equipSellMenu = null;
					equipShopMenu.activate();
				}
				if (key != KEY_NUM5 && key != MainCanvas.KEY_SOFT_LEFT && key != MainCanvas.KEY_FIRE || equipCount <= 0) {
					break;
				}
				confirmMenu.title = "\u5356\u51fa\u88c5\u5907";
				confirmMenu.reset();
				confirmMenu.activate();
				screenState = STATE_CONFIRM;
				break;

			case STATE_HEAL_SHOP:
				healMenu.handleKey(key);
				healMenu.title = GameData.HEAL_NAMES[healMenu.getSelectedIndex()];
				// The soft right and clear keys leave the paid shops straight to the map.
				if (key != MainCanvas.KEY_SOFT_RIGHT && key != MainCanvas.KEY_CLEAR) {
					break;
				}
				screenState = STATE_MAP;
				break;

			case STATE_MISC_SHOP:
				miscShopMenu.handleKey(key);
				miscShopMenu.title = GameData.EQUIP_NAMES[miscShopMenu.getSelectedIndex()];
				if (key != MainCanvas.KEY_SOFT_RIGHT && key != MainCanvas.KEY_CLEAR) {
					break;
				}
				screenState = STATE_MAP;
				break;

			default:
				break;
		}
	}

	// 按键释放
	public void keyReleased(int key) {
		// Runs in every screen state, so a key released inside a menu still clears its held flag.
		switch (key) {
			case MainCanvas.KEY_RIGHT:
			case KEY_NUM6:
				rightHeld = false;
				break;
			case MainCanvas.KEY_LEFT:
			case KEY_NUM4:
				leftHeld = false;
				break;
			case MainCanvas.KEY_DOWN:
			case KEY_NUM8:
				downHeld = false;
				break;
			case MainCanvas.KEY_UP:
			case KEY_NUM2:
				upHeld = false;
				break;
			case KEY_STAR:
				starHeld = false;
				break;
			default:
				break;
		}
	}

	// ====================================================================
	// createMagicMenu：创建魔法列表
	// @param mode 0=地图中查看, 1=战斗中选择
	// ====================================================================
	public MenuList createMagicMenu(int mode) {
		// Lists names in learned order; a list index maps back to an id through magicIds.
		String[] magicNames = new String[magicCount];
		for (int i = 0; i < magicCount; i++) magicNames[i] = GameData.MAGIC_SHORT_NAMES[magicIds[i]];
		byte visibleCount = magicCount;
		if (visibleCount > 5) visibleCount = 5;
		MenuList list;
		// Mode 0 shows up to five rows with the first magic's full name as title; mode 1 is the
		// fixed four-row battle list without a title.
		if (mode == 0) {
			list = new MenuList(magicNames, 3, 15, visibleCount, 1);
			list.title = "\u6ca1\u6709\u4efb\u4f55\u9b54\u6cd5";
			if (magicCount > 0) list.title = GameData.MAGIC_NAMES[magicIds[0]];
			list.cellWidth = 116;
		} else {
			list = new MenuList(magicNames, 50, 15, 4, 1);
			list.cellWidth = 68;
		}
		return list;
	}

	// 创建已有装备列表
	public MenuList createEquipMenu() {
		// List position i maps to equipIds[i], which keyPressed and onMenuAction use to find the
		// chosen equipment.
		String[] equipNames = new String[equipCount];
		for (int i = 0; i < equipCount; i++) equipNames[i] = GameData.EQUIP_LABELS[equipIds[i]];
		byte visibleCount = equipCount;
		if (visibleCount > 5) visibleCount = 5;
		MenuList list = new MenuList(equipNames, 2, 15, visibleCount, 1);
		list.title = "\u6ca1\u6709\u4efb\u4f55\u88c5\u5907";
		if (equipCount > 0) list.title = GameData.EQUIP_NAMES[equipIds[0]];
		list.cellWidth = 117;
		return list;
	}

	// ====================================================================
	// createShopMenu：创建装备商店列表
	// @param mode 1=购买装备, 2=出售装备, 4=计费装备
	// ====================================================================
	public MenuList createShopMenu(int mode) {
		// The last EQUIP_LABELS entry is not offered in modes 1 and 4.
		int equipTotal = GameData.EQUIP_LABELS.length - 1;
		int itemCount;
		String[] shopItems;
		if (mode == 1) {
			itemCount = equipTotal;
			shopItems = new String[equipTotal];
			for (int i = 0; i < equipTotal; i++)
				shopItems[i] = GameData.EQUIP_LABELS[i] + " - " + GameData.EQUIP_PRICES[i] + "\u5143";
		} else if (mode == 2) {
			// Mode 2 lists owned equipment at half price with integer division, so a price of 75
			// sells for 37.
			itemCount = equipCount;
			shopItems = new String[equipCount];
			for (int i = 0; i < equipCount; i++)
				shopItems[i] = GameData.EQUIP_LABELS[equipIds[i]] + " - " + GameData.EQUIP_PRICES[equipIds[i]] / 2 + "\u5143";
		} else if (mode == 4) {
			itemCount = equipTotal;
			shopItems = new String[equipTotal];
			for (int i = 0; i < equipTotal; i++)
				shopItems[i] = GameData.SELL_LABELS[i];
		} else {
			itemCount = equipTotal;
			shopItems = new String[equipTotal];
		}
		// The menu shows at most five rows.
		if (itemCount > 5) itemCount = 5;
		MenuList list = new MenuList(shopItems, 3, 18, itemCount, 1);
		if (mode == 1 && equipCount > 0)
			list.title = GameData.EQUIP_NAMES[equipIds[0]];
		if (mode == 2)
			list.title = "\u5356\u51fa\u88c5\u5907";
		if (mode == 4 && equipCount > 0)
			list.title = GameData.EQUIP_NAMES[equipIds[0]];
		list.cellWidth = 116;
		list.setListener(this);
		if (shopItems != null)
			list.reset();
		else
			list.title = "\u6ca1\u6709\u53ef\u51fa\u552e\u88c5\u5907";
		return list;
	}

	// ====================================================================
	// createItemMenu：创建物品列表
	// @param mode 0=使用, 1=出售（附价格）, 2=战斗中使用
	// ====================================================================
	public MenuList createItemMenu(int mode) {
		// Entries come from the inventory's id strings; the visible name is token 1 of the
		// ITEM_NAMES entry split on '-', trimmed.
		String[] itemNames = new String[inventory.size()];
		for (int i = 0; i < itemNames.length; i++) {
			int itemId = getItemId(i);
			itemNames[i] = GraphicsUtil.getTokenAt(GameData.ITEM_NAMES[itemId], 1, "-").trim();
			// Selling lists half the item price with integer division.
			if (mode == 1)
				itemNames[i] = itemNames[i] + " - " + getItemPrice(itemId) / 2 + "\u5143";
		}
		int visibleCount = itemNames.length;
		if (visibleCount > 5) visibleCount = 5;
		MenuList list;
		// Mode 2 is the fixed four-row battle layout without a title.
		if (mode == 2) {
			list = new MenuList(itemNames, 36, 20, 4, 1);
			list.cellWidth = 64;
		} else {
			list = new MenuList(itemNames, 3, 19, visibleCount, 1);
			list.cellWidth = 116;
			list.title = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
			if (itemNames.length > 0 && mode != 2)
				list.title = GameData.ITEM_TITLES[getItemId(0)];
		}
		list.reset();
		return list;
	}

	// 离开战斗：释放战斗资源并重新加载地图瓦片
	public void returnToScene() {
		// Frees the battle images and menus, then reloads the map tiles that enterBattle released.
		battleBackground = null;
		magicTargetMenu = null;
		magicMenu = null;
		battleMenu = null;
		System.gc();
		loadBackground(tilesetName);
	}

	// ====================================================================
	// onMenuAction：菜单确认回调
	// @param source 触发的菜单
	// @param index 选中项
	// ====================================================================
	public void onMenuAction(Object source, int action, int index) {
		// Dispatches on which menu called back by comparing references, so each menu field must
		// still hold the instance that was activated.
		if ((MenuList) source == healMenu) {
			// 计费物品：短信扣费成功后发放
			switch (healMenu.getSelectedIndex()) {
				// Each paid option grants its items only when sendSms returns true. The grants go
				// through addItem while the screen is not STATE_BUY, so no gold is taken, but a
				// full inventory still refuses the extra items.
				case 0:
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u6d3b\u8840\u836f\u5f97\u52305\u4e2a\u6d3b\u8840\u836f\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u52305\u4e2a\u6d3b\u8840\u836f", 1000);
						for (int k = 0; k < 5; k++)
							addItem(0, false);
					}
					break;
				case 1:
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u6cbb\u7597\u836f,\u5f97\u52302\u4e2a\u6cbb\u7597\u836f\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u52302\u4e2a\u6cbb\u7597\u836f", 1000);
						for (int k = 0; k < 2; k++) addItem(1, false);
					}
					break;
				case 2:
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u9b54\u529b\u6c34,\u5f97\u52302\u4e2a\u9b54\u529b\u6c34\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u52302\u4e2a\u9b54\u529b\u6c34", 1000);
						for (int k = 0; k < 2; k++) addItem(3, false);
					}
					break;
				case 3:
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u4e07\u80fd\u836f,\u5f97\u52301\u4e2a\u4e07\u80fd\u836f\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u52301\u4e2a\u4e07\u80fd\u836f", 1000);
						addItem(4, false);
					}
					break;
				case 4:
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u4e07\u80fd\u836f,\u5f97\u52302\u4e2a\u4e07\u80fd\u836f\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u52302\u4e2a\u4e07\u80fd\u836f", 1000);
						for (int k = 0; k < 2; k++) addItem(4, false);
					}
					break;
				case 5:
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u56de\u6751\u7b26,\u5f97\u52302\u4e2a\u56de\u6751\u7b26\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u52302\u4e2a\u56de\u6751\u7b26", 1000);
						for (int k = 0; k < 2; k++) addItem(5, false);
					}
					break;
				default:
					break;
			}
		} else if ((MenuList) source == miscShopMenu) {
			// 计费装备：已有的装备不能重复购买
			switch (miscShopMenu.getSelectedIndex()) {
				// Owned equipment is refused before any message is sent; addEquip charges no gold
				// because shopType is 4 whenever this menu is open.
				case 0:
					if (hasEquip(0)) {
						screenState = STATE_MAP;
						showPopup("\u5df2\u6709\u6b64\u88c5\u5907\uff01", 500, (byte) 0);
						break;
					}
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u9752\u94dc\u5251,\u5f97\u52301\u4e2a\u9752\u94dc\u5251\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u5230\u4e00\u4e2a\u9752\u94dc\u5251", 1000);
						addEquip((byte) 0, false);
					}
					break;
				case 1:
					if (hasEquip(1)) {
						screenState = STATE_MAP;
						showPopup("\u5df2\u6709\u6b64\u88c5\u5907\uff01", 500, (byte) 0);
						break;
					}
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u6708\u75d5\u5251,\u5f97\u52301\u4e2a\u6708\u75d5\u5251\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u52301\u4e2a\u6708\u75d5\u5251", 1000);
						addEquip((byte) 1, false);
					}
					break;
				case 2:
					if (hasEquip(2)) {
						screenState = STATE_MAP;
						showPopup("\u5df2\u6709\u6b64\u88c5\u5907\uff01", 500, (byte) 0);
						break;
					}
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u5c01\u9b54\u5251,\u5f97\u52301\u4e2a\u5c01\u9b54\u5251\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u52301\u4e2a\u5c01\u9b54\u5251", 1000);
						addEquip((byte) 2, false);
					}
					break;
				case 3:
					if (hasEquip(3)) {
						screenState = STATE_MAP;
						showPopup("\u5df2\u6709\u6b64\u88c5\u5907\uff01", 500, (byte) 0);
						break;
					}
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u5706\u6728\u76fe,\u5f97\u52301\u4e2a\u5706\u6728\u76fe\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u52301\u4e2a\u5706\u6728\u76fe", 1000);
						addEquip((byte) 3, false);
					}
					break;
				case 4:
					if (hasEquip(4)) {
						screenState = STATE_MAP;
						showPopup("\u5df2\u6709\u6b64\u88c5\u5907\uff01", 500, (byte) 0);
						break;
					}
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u9b54\u77f3\u76fe,\u5f97\u52301\u4e2a\u9b54\u77f3\u76fe\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u52301\u4e2a\u9b54\u77f3\u76fe", 1000);
						addEquip((byte) 4, false);
					}
					break;
				case 5:
					if (hasEquip(5)) {
						screenState = STATE_MAP;
						showPopup("\u5df2\u6709\u6b64\u88c5\u5907\uff01", 500, (byte) 0);
						break;
					}
					if (iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u5f97\u5230\u9547\u9b54\u76fe,\u5f97\u52301\u4e2a\u9547\u9b54\u76fe\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
						showTimedMessage("\u5f97\u52301\u4e2a\u9547\u9b54\u76fe", 1000);
						addEquip((byte) 5, false);
					}
					break;
				default:
					break;
			}
		} else if (source == bagMenu) {
			// 主菜单
			switch (index) {
				// Builds a read-only seven-line status screen from copies of the labels with the
				// current values appended.
				case 0: { // 角色状态
					String[] statusNames = new String[GameData.STATUS_LABELS.length];
					for (int k = 0; k < GameData.STATUS_LABELS.length; k++)
						statusNames[k] = GameData.STATUS_LABELS[k];
					statusMenu = new MenuList(statusNames, 2, 3, 7, 1);
					statusMenu.setListener(this);
					statusMenu.cursorVisible = false;
					statusMenu.cellWidth = 118;
					statusMenu.iconOffset = -5;
					statusMenu.items[0] = GameData.STATUS_LABELS[0] + player.exp + " (" + player.level + "\u7ea7" + ")";
					statusMenu.items[1] = GameData.STATUS_LABELS[1] + player.gold;
					statusMenu.items[2] = GameData.STATUS_LABELS[2] + player.hp + "/" + player.maxHp;
					statusMenu.items[3] = GameData.STATUS_LABELS[3] + player.mp + "/" + player.maxMp;
					String weaponName = "\u7a7a";
					if (weaponId != -1) weaponName = GameData.EQUIP_LABELS[weaponId];
					statusMenu.items[4] = GameData.STATUS_LABELS[4] + weaponName;
					String armorName = "\u7a7a";
					if (armorId != -1) armorName = GameData.EQUIP_LABELS[armorId];
					statusMenu.items[5] = GameData.STATUS_LABELS[5] + armorName;
					statusMenu.items[6] = GameData.STATUS_LABELS[6] + player.atk + "/" + player.def;
					statusMenu.activate();
					screenState = STATE_STATUS;
					break;
				}
				case 1: // 使用物品
					useMenu = createItemMenu(0);
					useMenu.activate();
					useContext = STATE_USE;
					screenState = STATE_USE;
					break;
				case 2: // 更换装备
					equipChangeMenu = createEquipMenu();
					equipChangeMenu.reset();
					equipChangeMenu.activate();
					screenState = STATE_EQUIP_CHANGE;
					break;
				case 3: // 魔法
					magicInfoMenu = createMagicMenu(0);
					magicInfoMenu.reset();
					magicInfoMenu.activate();
					screenState = STATE_MAGIC_INFO;
					break;
				case 4: { // 系统设置
					String[] optionNames = new String[GameData.OPTION_LABELS.length];
					for (int k = 0; k < GameData.OPTION_LABELS.length; k++)
						optionNames[k] = GameData.OPTION_LABELS[k];
					optionsMenu = new MenuList(optionNames, 16, 12, 6, 1);
					optionsMenu.setListener(this);
					optionsMenu.cellWidth = 88;
					optionsMenu.reset();
					updateSettingsLabels();
					optionsMenu.activate();
					screenState = STATE_OPTIONS;
					break;
				}
				default:
					break;
			}
		} else if (source == optionsMenu) {
			switch (index) {
				case 0: // 保存
					saveGame();
					break;
				case 1: // 读取
					loadGame();
					break;
				case 2: // 切换音乐
					if (MainCanvas.soundOn == 1) {
						iApp.mainCanvas.setSoundOn(false);
					} else {
						iApp.mainCanvas.setSoundOn(true);
					}
					updateSettingsLabels();
					break;
				case 3: // 切换震动
					if (MainCanvas.vibrateOn == 1) {
						iApp.mainCanvas.setVibrateOn(false);
					} else {
						iApp.mainCanvas.setVibrateOn(true);
					}
					updateSettingsLabels();
					break;
				// Leaves to the main menu through releaseScene without saving.
				case 4:
					releaseScene();
					break;
				case 5: // 存档后退出
					saveGame();
					iApp.exit();
					break;
				default:
					break;
			}
		} else if (source == battleMenu) {
			switch (index) {
				case 0: // 魔法
					magicMenu.activate();
					screenState = STATE_MAGIC_LIST;
					break;
				case 1: // 物品
					// rollDamage(1) is rolled before the item menu opens, so the enemy's
					// counterattack after an item meets the raised guard.
					rollDamage(1);
					if (screenState == STATE_BATTLE)
						useMenu = createItemMenu(2);
					else
						useMenu = createItemMenu(0);
					useMenu.activate();
					useContext = STATE_BATTLE;
					screenState = STATE_USE_BATTLE;
					break;
				case 2: // 防御
					// Defending skips the player's attack and goes straight to the enemy's turn
					// with the raised guard.
					rollDamage(1);
					startEvent(EVENT_ENEMY_ATTACK);
					break;
				case 3: // 撤退
					// nextInt() % 2 is nonzero for every odd value, negative or positive, so about
					// half of all attempts fail and give the enemy a free attack against the
					// normal guard.
					if (iApp.random.nextInt() % 2 != 0) {
						showPopup("\u64a4\u9000\u5931\u8d25\uff01", 300, (byte) 0);
						rollDamage(0);
						startEvent(EVENT_ENEMY_ATTACK);
						break;
					}
					// A successful retreat ends the battle without rewards and leaves the enemy on
					// the map.
					returnToScene();
					if (findActor(selectedActor).dir == player.dir)
						findActor(selectedActor).setFacing(player.dir);
					else
						findActor(selectedActor).setDirection(player.dir);
					screenState = STATE_MAP;
					break;
				default:
					break;
			}
		} else if (source == magicMenu) {
			switch (index) {
				case 0: // 普通攻击
					// A normal attack rolls damage and starts the chain flash, player attack,
					// enemy attack, player hurt that startEvent and endEvent drive.
					rollDamage(0);
					startEvent(EVENT_FLASH);
					battleMenu.activate();
					screenState = STATE_BATTLE;
					break;
				case 1: // 选择魔法
					magicTargetMenu.activate();
					screenState = STATE_MAGIC_USE;
					break;
				default:
					break;
			}
		} else if (source == itemShopMenu) {
			switch (index) {
				case 0: // 购买
					// Which buy list opens depends on shopType: 1 uses the gold list and 3 the
					// paid list.
					if (shopType == 1) {
						buyMenu.reset();
						buyMenu.title = GameData.ITEM_TITLES[0];
						buyMenu.activate();
						screenState = STATE_BUY;
						break;
					}
					if (shopType == 3) {
						healMenu.reset();
						healMenu.title = GameData.HEAL_NAMES[0];
						healMenu.activate();
						screenState = STATE_HEAL_SHOP;
					}
					break;
				case 1: // 出售物品
					sellMenu = createItemMenu(1);
					sellMenu.setListener(this);
					sellMenu.title = "\u5356\u51fa\u7269\u54c1";
					sellMenu.activate();
					screenState = STATE_SELL;
					break;
				default:
					break;
			}
		} else if (source == equipShopMenu) {
			switch (index) {
				case 0: // 购买装备
					if (shopType == 2) {
						equipBuyMenu = createShopMenu(1);
						equipBuyMenu.title = GameData.EQUIP_NAMES[0];
						equipBuyMenu.activate();
						screenState = STATE_BUY_EQUIP;
						break;
					}
					if (shopType == 4) {
						miscShopMenu = createShopMenu(4);
						miscShopMenu.title = GameData.EQUIP_NAMES[0];
						miscShopMenu.activate();
						screenState = STATE_MISC_SHOP;
					}
					break;
				case 1: // 出售装备
					equipSellMenu = createShopMenu(2);
					equipSellMenu.setListener(this);
					equipSellMenu.title = "\u5356\u51fa\u88c5\u5907";
					equipSellMenu.activate();
					screenState = STATE_SELL_EQUIP;
					break;
				default:
					break;
			}
		} else if (source == confirmMenu) {
			// Option 0 of the confirmation is treated as yes by every branch below.
			if (confirmMenu.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
				buyMenu.activate();
				// screenState must be STATE_BUY when addItem runs, because addItem charges gold
				// only in that state.
				screenState = STATE_BUY;
				if (index == 0) addItem(buyMenu.getSelectedIndex(), false);
			} else if (confirmMenu.title.compareTo("\u8d2d\u4e70\u88c5\u5907") == 0) {
				equipBuyMenu.activate();
				screenState = STATE_BUY_EQUIP;
				if (index == 0) {
					int equipIndex = equipBuyMenu.getSelectedIndex();
					// Gold is checked here because addEquip deducts the price without checking it.
					if (player.gold < GameData.EQUIP_PRICES[equipIndex])
						showPopup("\u91d1\u5e01\u4e0d\u8db3\uff01", 500, (byte) 0);
					else
						addEquip((byte) equipIndex, false);
				}
			} else if (confirmMenu.title.compareTo("\u5356\u51fa\u88c5\u5907") == 0) {
				if (index == 0) {
					// Worn equipment cannot be sold; otherwise half the price is paid, later ids
					// shift left to close the gap, and the list is rebuilt.
					byte equipId = equipIds[equipSellMenu.getSelectedIndex()];
					int cursor = equipSellMenu.cursor;
					// 正在使用的装备不能出售
					if (equipId != weaponId && equipId != armorId) {
						player.gold += GameData.EQUIP_PRICES[equipId] / 2;
						for (int k = equipSellMenu.getSelectedIndex(); k < equipIds.length - 1; k++)
							equipIds[k] = equipIds[k + 1];
						equipCount--;
						equipSellMenu = createShopMenu(2);
						// Keeps the cursor on the same row, or moves it up one when the sold row
						// was the last; selling row 2 of 3 leaves the cursor on row 1 of 2.
						if (cursor > equipSellMenu.items.length - 1)
							equipSellMenu.cursor = cursor - 1;
						else
							equipSellMenu.cursor = cursor;
					} else {
						showPopup("\u6b64\u88c5\u5907\u6b63\u5728\u4f7f\u7528\u4e2d\uff0c\u65e0\u6cd5\u5356\u51fa\uff01", 500, (byte) 0);
					}
				}
				screenState = STATE_SELL_EQUIP;
				equipSellMenu.activate();
			} else if (confirmMenu.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
				if (index == 0) {
					int itemIndex = sellMenu.getSelectedIndex();
					int itemId = getItemId(itemIndex);
					if (itemId >= 0) {
						// The item is removed before the list is rebuilt, and the price is looked
						// up by the id taken beforehand.
						inventory.removeElementAt(itemIndex);
						int cursor = sellMenu.cursor;
						sellMenu = createItemMenu(1);
						if (cursor > sellMenu.items.length - 1)
							sellMenu.cursor = cursor - 1;
						else
							sellMenu.cursor = cursor;
						sellMenu.setListener(this);
						sellMenu.title = "\u5356\u51fa\u7269\u54c1";
						sellMenu.activate();
						player.gold += getItemPrice(itemId) / 2;
					}
				}
				screenState = STATE_SELL;
				sellMenu.activate();
			} else if (confirmMenu.title.compareTo("\u66f4\u6362\u88c5\u5907") == 0) {
				if (index == 0) {
					byte equipId = equipIds[equipChangeMenu.getSelectedIndex()];
					// A positive WEAPON_ATK entry marks a weapon and anything else is treated as
					// armour. The old bonus is removed and the new one added, so atk 30 with a +5
					// weapon becomes 37 when a +12 weapon is worn.
					if (GameData.WEAPON_ATK[equipId] > 0) { // 武器
						if (weaponId >= 0) player.atk -= GameData.WEAPON_ATK[weaponId];
						player.atk += GameData.WEAPON_ATK[equipId];
						weaponId = equipId;
					} else { // 防具
						if (armorId >= 0) player.def -= GameData.ARMOR_DEF[armorId];
						player.def += GameData.ARMOR_DEF[equipId];
						armorId = equipId;
					}
				}
				screenState = STATE_EQUIP_CHANGE;
				equipChangeMenu.activate();
			} else if (confirmMenu.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0) {
				int itemId = -1;
				if (index == 0) {
					int itemIndex = useMenu.getSelectedIndex();
					if (itemIndex >= 0) {
						itemId = getItemId(itemIndex);
						// useItemEffect returns true for every id, so the item is consumed.
						if (!useItemEffect(itemId))
							return;
						inventory.removeElementAt(itemIndex);
						int cursor = useMenu.cursor;
						useMenu = createItemMenu(0);
						if (cursor > useMenu.items.length - 1)
							useMenu.cursor = cursor - 1;
						else
							useMenu.cursor = cursor;
						useMenu.setListener(this);
						useMenu.activate();
						if (inventory.size() > 0)
							useMenu.title = GameData.ITEM_TITLES[getItemId(useMenu.cursor)];
						else
							useMenu.title = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
					}
				}
				// Returns to the item list on the map or to the battle menu; in battle a used item
				// ends the player's turn and the enemy attacks with the damage rolled when the
				// item menu opened.
				screenState = useContext;
				if (screenState == STATE_BATTLE)
					battleMenu.activate();
				else
					useMenu.activate();
				// 战斗中使用物品后轮到敌人出手
				if (screenState == STATE_BATTLE && itemId > -1)
					startEvent(EVENT_ENEMY_ATTACK);
			}
		}
	}

	// 恢复生命值（不超过上限）
	public void addHp(int amount) {
		// Clamps only at the maximum; a negative amount can take hp below zero.
		player.hp += amount;
		if (player.hp > player.maxHp) player.hp = player.maxHp;
	}

	// 恢复法力值（不超过上限）
	public void addMp(int amount) {
		player.mp += amount;
		if (player.mp > player.maxMp) player.mp = player.maxMp;
	}

	// 武器攻击加成
	public int getWeaponAtk() {
		if (weaponId >= 0) return GameData.WEAPON_ATK[weaponId];
		return 0;
	}

	// 防具防御加成
	public int getArmorDef() {
		if (armorId >= 0) return GameData.ARMOR_DEF[armorId];
		return 0;
	}

	// ====================================================================
	// rollDamage：计算本回合双方的伤害
	// @param mode 1=玩家不攻击（防御/物品/魔法）, 0=玩家普通攻击
	// ====================================================================
	public void rollDamage(int mode) {
		// Rolls both sides' values for one round. Mode 1 gives the player no attack and 80-99% of
		// def as guard; mode 0 gives 80-119% of atk as power and 40-59% of def as guard.
		if (mode == 1) {
			playerPower = 0;
			playerGuard = player.def * (80 + Math.abs(iApp.random.nextInt()) % 20) / 100;
		} else {
			playerPower = player.atk * (80 + Math.abs(iApp.random.nextInt()) % 40) / 100;
			playerGuard = player.def * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
		}
		// The enemy always rolls 80-129% of its atk and 40-59% of its def; an enemy with atk 30
		// and def 10 rolls 24..38 power and 4..5 guard.
		enemyPower = findActor(selectedActor).atk * (80 + Math.abs(iApp.random.nextInt()) % 50) / 100;
		enemyGuard = findActor(selectedActor).def * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
		// A player with atk 50 attacking that enemy deals 40..59 minus 4..5; damage of exactly 0
		// is kept as 0.
		playerDamage = playerPower - enemyGuard;
		enemyDamage = enemyPower - playerGuard;
		// 伤害为负时取一个小的随机值
		if (playerDamage < 0) playerDamage = Math.abs(iApp.random.nextInt() % 20);
		if (enemyDamage < 0) enemyDamage = Math.abs(iApp.random.nextInt() % 20);
	}

	// ====================================================================
	// useItemEffect：使用物品
	// ====================================================================
	public boolean useItemEffect(int itemId) {
		// Ids 0 to 3 restore fixed amounts, 4 fills both bars, and 5 replaces the current script
		// queue with /Return.spt; other ids have no effect.
		switch (itemId) {
			case 0:
				addHp(50);
				break;
			case 1:
				addHp(200);
				break;
			case 2:
				addMp(50);
				break;
			case 3:
				addMp(200);
				break;
			case 4: // 生命和法力全满
				addHp(player.maxHp);
				addMp(player.maxMp);
				break;
			case 5: // 回村
				loadScript(iApp.coPak, "/Return.spt");
				setScriptMode(MODE_RUN);
				break;
			default:
				break;
		}
		return true;
	}

	// ====================================================================
	// startMagicEffect：扣除法力、设定魔法伤害并加载特效图片
	// ====================================================================
	public void startMagicEffect(int magicId) {
		System.gc();
		// rollDamage(1) runs first so the player keeps the raised guard against the
		// counterattack. Its playerDamage is then replaced by the fixed magic damage. MP is
		// subtracted without a check, so the caller must test it.
		rollDamage(1);
		player.mp -= GameData.MAGIC_COST[magicId];
		playerDamage = GameData.MAGIC_DAMAGE[magicId];
		// Magic 1 also loads a second image, used for its particle phase in drawBattle.
		switch (magicId) {
			case 0:
				effectImages[0] = iApp.coPak.getImage("/mg1.i");
				break;
			case 1:
				effectImages[0] = iApp.coPak.getImage("/mg2.i");
				effectImages[1] = iApp.coPak.getImage("/mg3.i");
				break;
			case 2:
				effectImages[0] = iApp.coPak.getImage("/mg6.i");
				break;
			case 3:
				effectImages[0] = iApp.coPak.getImage("/mg3.i");
				break;
			case 4:
				effectImages[0] = iApp.coPak.getImage("/mg5.i");
				break;
			case 5:
				effectImages[0] = iApp.coPak.getImage("/mg4.i");
				break;
			case 6:
				effectImages[0] = iApp.coPak.getImage("/mg7.i");
				break;
			default:
				break;
		}
	}

	// ====================================================================
	// startEvent：开始动画事件
	// ====================================================================
	public void startEvent(int type) {
		// The refresh happens before any flags change, so the last frame of the previous state is
		// on screen when the event begins.
		refresh();
		// Events that chain into EVENT_FLASH call startEvent again, which overwrites eventType
		// with EVENT_FLASH; the preparing and specialActive flags are what remember the first
		// event.
		GameCanvas.eventType = type;
		eventFrame = 0;
		eventRunning = true;
		switch (type) {
			case EVENT_MAP_SCROLL:
				eventBlocking = true;
				break;
			case EVENT_SLIDE_IN:
				slideOffset = 0;
				// The battle menu starts 8 pixels below the screen and rises during the slide-in.
				battleMenu.originY = iApp.screenHeight + 8;
				battleMenu.cursorVisible = false;
				break;
			case EVENT_FLASH:
				battleMenu.cursorVisible = false;
				flashing = true;
				break;
			case EVENT_PLAYER_ATTACK:
				attackTimer = 0;
				playerAttacking = true;
				MainCanvas.vibrate();
				break;
			case EVENT_ENEMY_ATTACK:
				playerAttacking = false;
				flashing = false;
				battleMenu.cursorVisible = false;
				hitTimer = 0;
				enemyHitting = true;
				break;
			case EVENT_PLAYER_HURT:
				hurtTimer = 0;
				playerHurting = true;
				MainCanvas.vibrate();
				break;
			case EVENT_PREPARE:
				preparing = true;
				prepTimer = 0;
				startEvent(EVENT_FLASH);
				break;
			case EVENT_BATTLE_END:
				battleEndTimer = 0;
				battleMenu.cursorVisible = false;
				break;
			case EVENT_SPECIAL:
				// The effect is advanced by drawBattle on each paint, not by updateAnimation, and
				// drawBattle calls endEvent(EVENT_SPECIAL) when its frame count runs out.
				flashImage = iApp.coPak.getImage("/rf.i");
				specialActive = true;
				prepTimer = 0;
				startEvent(EVENT_FLASH);
				break;
			default:
				break;
		}
	}

	// 主循环等待下一帧时调用；没有需要在空闲时做的工作
	public void idleUpdate() {
	}

	// 全屏重绘
	public void refresh() {
		// Repaints the main canvas and waits for the paint to finish through serviceRepaints, so
		// state read by paint must be consistent before this call.
		iApp.mainCanvas.repaint();
		iApp.mainCanvas.serviceRepaints();
	}

	// 局部重绘
	public void refreshRegion(int x, int y, int width, int height) {
		iApp.mainCanvas.repaint(x, y, width, height);
		iApp.mainCanvas.serviceRepaints();
	}

	// ====================================================================
	// updateAnimation：每帧推进当前事件动画
	// ====================================================================
	public void updateAnimation() {
		// Called once per frame by updateGame while an event runs; each case counts its own timer
		// and calls endEvent, which may start the next event within the same call.
		eventFrame++;
		switch (eventType) {
			case EVENT_MAP_SCROLL: // 地图滚动
				// A positive remaining distance lowers the offset, moving the view right or down,
				// and a negative one raises it.
				if (scrollX > 0) {
					scrollX -= scrollStep;
					mapOffsetX -= scrollStep;
				}
				if (scrollX < 0) {
					scrollX += scrollStep;
					mapOffsetX += scrollStep;
				}
				if (scrollY > 0) {
					scrollY -= scrollStep;
					mapOffsetY -= scrollStep;
				}
				if (scrollY < 0) {
					scrollY += scrollStep;
					mapOffsetY += scrollStep;
				}
				if (scrollX == 0 && scrollY == 0)
					endEvent(EVENT_MAP_SCROLL);
				refresh();
				break;
			case EVENT_SLIDE_IN: // 先滑入角色区，再升起战斗菜单
				// The names and health frames slide in over four frames, 0 to 20 in steps of 5,
				// redrawing only the top region.
				if (slideOffset < 20) {
					slideOffset += 5;
					refreshRegion(2, 0, 124, 90);
					break;
				}
				// The menu then rises 8 pixels per frame and the event ends once it is above
				// screenHeight - 28; on a 128-pixel screen it goes from 136 to 96 in five frames
				// and ends on the sixth.
				if (battleMenu.originY < iApp.screenHeight - 28)
					endEvent(EVENT_SLIDE_IN);
				else
					battleMenu.originY -= 8;
				refreshRegion(0, 90, iApp.screenWidth, 38);
				break;
			case EVENT_FLASH:
				// Ends on the fourth frame; endEvent then starts the player attack unless a magic
				// effect is playing.
				if (flashCount++ > 2)
					endEvent(EVENT_FLASH);
				if (!preparing && !specialActive) {
					refresh();
					break;
				}
				refresh();
				break;
			case EVENT_PLAYER_ATTACK:
				// Four frames of the player's hit; EVENT_ENEMY_ATTACK below runs nine and
				// EVENT_PLAYER_HURT four, since each test compares before incrementing.
				if (attackTimer++ >= 3)
					endEvent(EVENT_PLAYER_ATTACK);
				refresh();
				break;
			case EVENT_ENEMY_ATTACK:
				if (hitTimer++ >= 8)
					endEvent(EVENT_ENEMY_ATTACK);
				refresh();
				break;
			case EVENT_PLAYER_HURT:
				if (hurtTimer++ >= 3)
					endEvent(EVENT_PLAYER_HURT);
				refresh();
				break;
			case EVENT_BATTLE_END: // 战斗菜单滑出屏幕
				battleEndTimer++;
				// The menu sinks 8 pixels per frame until it is back at its hidden start position.
				battleMenu.originY += 8;
				if (battleMenu.originY >= iApp.screenHeight + 8)
					endEvent(EVENT_BATTLE_END);
				refreshRegion(0, 40, iApp.screenWidth, 88);
				break;
			default:
				break;
		}
	}

	// ====================================================================
	// endEvent：结束事件并执行后续逻辑
	// ====================================================================
	public void endEvent(int endEventType) {
		// The running flags are cleared first, so a startEvent called from the cases below sets
		// fresh values that are not overwritten afterwards.
		eventRunning = false;
		eventType = -1;
		eventFrame = 0;
		switch (endEventType) {
			case EVENT_MAP_SCROLL:
				// Clears the key block and resumes the script that startScroll paused.
				eventBlocking = false;
				screenState = STATE_MAP;
				setScriptMode(MODE_RUN);
				break;
			case EVENT_SLIDE_IN:
				battleMenu.cursorVisible = true;
				break;
			case EVENT_FLASH:
				flashing = false;
				flashCount = 0;
				if (!specialActive)
					startEvent(EVENT_PLAYER_ATTACK);
				break;
			case EVENT_PLAYER_ATTACK: // 敌人扣血
				playerAttacking = false;
				attackTimer = 0;
				// Applies the damage rolled earlier; enemy hp of 0 or below ends the battle before
				// the enemy can answer.
				findActor(selectedActor).hp -= playerDamage;
				if (findActor(selectedActor).hp <= 0) {
					startEvent(EVENT_BATTLE_END);
					break;
				}
				startEvent(EVENT_ENEMY_ATTACK);
				break;
			case EVENT_ENEMY_ATTACK:
				// The magic flash image is not drawn once the enemy answers, so it is freed here.
				flashImage = null;
				System.gc();
				hitTimer = 0;
				enemyHitting = false;
				startEvent(EVENT_PLAYER_HURT);
				break;
			case EVENT_PLAYER_HURT: // 敌人法力减少，玩家扣血
				// Each round drains a tenth of the enemy's maximum MP, clamped at 0; with maxMp 50
				// that is 5 per round.
				findActor(selectedActor).mp -= findActor(selectedActor).maxMp / 10;
				if (findActor(selectedActor).mp < 0) findActor(selectedActor).mp = 0;
				hurtTimer = 0;
				playerHurting = false;
				battleMenu.cursorVisible = true;
				player.hp -= enemyDamage;
				// Player death also ends the battle through EVENT_BATTLE_END, which then loads the
				// game-over script because hp is 0.
				if (player.hp <= 0) {
					player.hp = 0;
					startEvent(EVENT_BATTLE_END);
				}
				break;
			case EVENT_PREPARE:
				preparing = false;
				prepTimer = 0;
				startEvent(EVENT_PLAYER_ATTACK);
				break;
			case EVENT_BATTLE_END: // 战斗结束
				returnToScene();
				System.gc();
				if (player.hp > 0) {
					// Experience gained is 80-119% of the enemy's exp value; an enemy worth 50
					// gives 40..59.
					int expGain = findActor(selectedActor).exp * (80 + Math.abs(iApp.random.nextInt()) % 40) / 100;
					player.exp = player.exp + expGain;
					String message = "\u7ecf\u9a8c\u589e\u52a0\uff1a\n" + expGain;
					// These lines are appended to the queue that enterBattle emptied. They run as
					// timed messages once setScriptMode(MODE_RUN) below resumes the script.
					addScriptLine("4");
					// About half of all wins drop gold: atk/2 plus 0 to atk/4 - 1 (nothing more
					// below atk 8). Enemy atk 40 gives 20..29.
					if (Math.abs(iApp.random.nextInt()) % 2 == 1) { // 掉落金币
						int base = findActor(selectedActor).atk / 2;
						int money = base + Math.abs(iApp.random.nextInt() % Math.max(1, base / 2));
						addMoney(money, false);
						message = message + "\n\u5f97\u5230\u91d1\u5e01\uff1a\n" + money;
					} else if (iApp.random.nextInt() % 2 == 1) { // 掉落物品
						// Only a positive odd nextInt passes the test above, so about a quarter of
						// the wins without gold, roughly one in eight overall, drop a random item;
						// addItem takes no gold here because the screen is not STATE_BUY.
						int itemId = Math.abs(iApp.random.nextInt()) % GameData.ITEM_NAMES.length;
						addItem(itemId, false);
						message = message + "\n\u5f97\u5230\uff1a" + GameData.EVENT_ITEM_NAMES[itemId];
					}
					addScriptLine("4" + message + ",800");
					// At most one level is gained per battle, since the check runs once.
					if (player.exp >= getExpForNextLevel()) {
						levelUp();
						addScriptLine("4\u5347\u7ea7\u81f3\uff1a" + player.level + ",800");
					}
					// A defeated enemy with a winScript keeps its actor so the script can deal
					// with it; otherwise the enemy is removed at once. loadScript empties the
					// queue, so the result lines are put back in front of the win script, and
					// the blank first one stays skipped.
					if (findActor(selectedActor).hp <= 0) {
						if (findActor(selectedActor).winScript != null) {
							Vector results = scriptLines;
							scriptLines = new Vector();
							loadScript(sceneData, findActor(selectedActor).winScript);
							for (int i = results.size() - 1; i >= 0; i--)
								scriptLines.insertElementAt(results.elementAt(i), 0);
							scriptPos = 1;
						} else
							removeEnemy();
					}
				} else {
					// A defeated player gets the game-over script from the common pack instead of
					// any rewards.
					loadScript(iApp.coPak, "/GameOver.spt");
				}
				screenState = STATE_MAP;
				setScriptMode(MODE_RUN);
				break;
			case EVENT_SPECIAL:
				specialActive = false;
				prepTimer = 0;
				// Frees the effect images, then the player attack applies the fixed magic damage
				// set in startMagicEffect.
				for (int i = 0; i < effectImages.length; i++)
					effectImages[i] = null;
				System.gc();
				startEvent(EVENT_PLAYER_ATTACK);
				break;
			default:
				break;
		}
		System.gc();
	}

	// 移除当前战斗的敌人
	public void removeEnemy() {
		// Uses selectedActor, which removeActor then resets to -1.
		removeActor(selectedActor);
	}

	// ====================================================================
	// handleHeldKeys：按住方向键时持续移动（仅在脚本结束后）
	// ====================================================================
	public void handleHeldKeys() {
		// Held keys move the player only when no script is active, so dialogs and scripted walks
		// are not interrupted by walking.
		if (scriptMode != MODE_WAIT) return;
		// These use moveStep's numbering, in which 3 is down and 1 is up.
		if (downHeld) moveStep(3);
		if (upHeld) moveStep(1);
		if (rightHeld) moveStep(2);
		if (leftHeld) moveStep(4);
		if (starHeld) starHoldFrames++;
	}

	// ====================================================================
	// updateGame：每帧的游戏逻辑
	// ====================================================================
	public void updateGame() {
		// 弹出提示计时
		if (dialogActive) {
			// Timers add the main canvas frame delay in milliseconds each frame, so a 1000 ms
			// popup lasts about 1000 / frameDelay frames.
			dialogElapsed += iApp.mainCanvas.frameDelay;
			if (dialogElapsed >= dialogDuration) {
				dialogActive = false;
				// After a failed download has shown its message: with a map already entered, the
				// script is dropped and the old map redrawn; before any map, the game returns to
				// the main menu.
				if (downloadFailed) {
					if (scriptName != null) {
						setScriptMode(MODE_WAIT);
						scriptLines.removeAllElements();
						loadBackground(tilesetName);
						screenState = STATE_MAP;
					} else {
						releaseScene();
					}
					downloadFailed = false;
				}
			}
		}
		// At most one script line runs per frame, so a script takes one frame per line.
		runScriptStep();
		switch (screenState) {
			case STATE_MAP:
				handleHeldKeys();
				keyLog = player.screenX + "," + player.screenY;
				// NPC 随机行走
				for (int i = 1; i < actors.size(); i++) {
					// Element 0 is the player, so the loop starts at 1.
					Actor actor = (Actor) actors.elementAt(i);
					// Inactive actors and the one in a scripted walk do not wander.
					if (eventActor != i && actor.active) {
						// Each frame an actor has a small chance to turn, but only visible actors
						// advance, and a blocked one rolls for a turn every frame.
						maybeTurnActor(actor, 30);
						if (isVisible(actor)) {
							// canMove may start this NPC's touch script when it walks into the
							// player.
							if (canMove(actor))
								advanceActor(actor);
							else
								maybeTurnActor(actor, 1);
						}
					}
				}
				break;
			case STATE_TEXT:
				if (arrowPhase++ > 3) arrowPhase = 0;
				break;
			case STATE_LOADING:
				dotTick++;
				// Adds a dot every fifth frame; the string is reset only by startLoading.
				if (dotTick % 5 == 0) loadingDots = loadingDots + ".";
				break;
			case STATE_TIMED:
				timedElapsed += iApp.mainCanvas.frameDelay;
				if (timedElapsed >= timedWait) {
					timedMessageOn = false;
					timedElapsed = 0;
					setScriptMode(MODE_RUN);
					screenState = STATE_MAP;
				}
				break;
			case STATE_EVENT:
				// eventTick is compared before it is incremented, so the actor moves eventMax + 1
				// times before the script resumes.
				if (eventTick++ <= eventMax) {
					if (eventActor == 0) {
						moveStep(eventTarget);
						break;
					}
					// An NPC only advances when canMove allows; a blocked NPC waits out the
					// remaining ticks in place.
					Actor actor = findActor(eventActor);
					if (canMove(actor))
						advanceActor(actor);
					break;
				}
				setScriptMode(MODE_RUN);
				screenState = STATE_MAP;
				eventActor = -1;
				break;
			default:
				break;
		}
		// Animations do their own repainting; the full refresh below runs only when no event is
		// active, and the loading screen holds any event.
		if (eventRunning && screenState != STATE_LOADING)
			updateAnimation();
		if (!eventRunning)
			refresh();
		stateLog = "state:" + screenState;
	}

	// ====================================================================
	// paint：绘制整个画面
	// ====================================================================
	public void paint(Graphics g) {
		// ===== 背景 =====
		switch (screenState) {
			// Battle states draw the battle background first, or a green gradient of 2-pixel bands
			// when the pack gave none.
			case STATE_BATTLE:
			case STATE_USE_BATTLE:
			case STATE_USE_CONFIRM:
			case STATE_MAGIC_LIST:
			case STATE_MAGIC_USE:
				if (battleBackground != null) {
					g.drawImage(battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
				}
				// 没有背景图时用渐变色填充
				for (int i = 0; i < iApp.screenHeight; i += 2) {
					g.setColor(0, 255 - i * 2, 0);
					g.fillRect(0, i, iApp.screenWidth, 2);
				}
				break;
			case STATE_ERROR:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
				g.setColor(255, 255, 255);
				if (errorText != null) {
					g.drawString(errorText, 10, 50, Graphics.TOP | Graphics.LEFT);
				}
				break;
			default:
				break;
		}

		// ===== 地图 =====
		switch (screenState) {
			case STATE_MAP:
			case STATE_TEXT:
			case STATE_TIMED:
			case STATE_SCROLL:
			case STATE_BAG:
			case STATE_STATUS:
			case STATE_OPTIONS:
			case STATE_ITEM_SHOP:
			case STATE_BUY:
			case STATE_SELL:
			case STATE_CONFIRM:
			case STATE_USE:
			case STATE_MAGIC_INFO:
			case STATE_EQUIP_CHANGE:
			case STATE_EQUIP_SHOP:
			case STATE_BUY_EQUIP:
			case STATE_SELL_EQUIP:
			case STATE_EVENT:
			case STATE_MISC_SHOP:
				try {
					// The map layer is skipped until a map has set its tile size; everything
					// inside is wrapped so a missing tile array or bad cell aborts only the map
					// drawing.
					if (tileWidth != 0 && tileHeight != 0 && screenState != STATE_LOADING) {
						// 地面层
						for (int row = getStartRow(); row < getStartRow() + getEndRow(); row++) {
							// Ground cells with value 0 are filled with the current colour instead
							// of a tile image.
							for (int col = getStartColumn(); col < getStartColumn() + getEndColumn(); col++) {
								if (getTileValue(col, row, 0) != 0)
									GraphicsUtil.drawImage(g, tileImages[getTileValue(col, row, 0) - 1], col * tileWidth + mapOffsetX, row * tileHeight + mapOffsetY);
								else
									g.fillRect(col * tileWidth + mapOffsetX, row * tileHeight + mapOffsetY, tileWidth, tileHeight);
							}
						}

						// Actors are sorted by the y of their box bottom with a selection sort, so
						// lower actors are drawn later and appear in front.
						int[] drawOrder = new int[actors.size()];
						int[] drawIndex = new int[actors.size()];
						if (screenState != STATE_BATTLE && screenState != STATE_USE_BATTLE && screenState != STATE_USE_CONFIRM) {
							// 按角色底边Y坐标排序
							for (int i = 0; i < drawOrder.length; i++) {
								drawOrder[i] = ((Actor) actors.elementAt(i)).posY + ((Actor) actors.elementAt(i)).boxH;
								drawIndex[i] = i;
							}
							for (int i = 0; i < actors.size() - 1; i++) {
								int minValue = drawOrder[i];
								int minIndex = drawIndex[i];
								int minPos = i;
								for (int j = i + 1; j < actors.size(); j++) {
									if (drawOrder[j] < minValue) {
										minValue = drawOrder[j];
										minIndex = drawIndex[j];
										minPos = j;
									}
								}
								drawOrder[minPos] = drawOrder[i];
								drawOrder[i] = minValue;
								drawIndex[minPos] = drawIndex[i];
								drawIndex[i] = minIndex;
							}
							// 绘制不被物体层遮挡的角色
							for (int i = 0; i < drawIndex.length; i++) {
								Actor actor = (Actor) actors.elementAt(drawIndex[i]);
								if (isVisible(actor)) {
									// Split by the object layer: an actor is drawn before the
									// objects when neither the tile at its top row nor the one
									// under its right edge holds an object, or when the tile below
									// holds one; the second pass draws exactly the other actors,
									// so each visible actor is drawn once.
									byte tile0 = getTileValue((actor.posX + actor.hitX) / tileWidth, actor.posY / tileHeight, 1);
									byte tile1 = 0;
									// tile1 is read only when the hitbox's left edge is not on a
									// tile boundary, so the box can reach into the next column.
									if ((actor.posX + actor.hitX) / tileWidth * tileWidth != actor.posX + actor.hitX)
										tile1 = getTileValue((actor.posX + actor.hitX + actor.hitW) / tileWidth, actor.posY / tileHeight, 1);
									byte tile2 = getTileValue((actor.posX + actor.hitX) / tileWidth, actor.posY / tileHeight + 1, 1);
									if (tile0 == 0 && tile1 == 0 || tile2 != 0) {
										actor.drawSelf(g, mapOffsetX, mapOffsetY);
									}
								}
							}
						}
						// 物体层
						for (int row = getStartRow(); row < getStartRow() + getEndRow(); row++) {
							for (int col = getStartColumn(); col < getStartColumn() + getEndColumn(); col++) {
								if (getTileValue(col, row, 1) != 0)
									GraphicsUtil.drawImage(g, tileImages[getTileValue(col, row, 1) - 1], col * tileWidth + mapOffsetX, row * tileHeight + mapOffsetY);
							}
						}
						// 物体层之上的角色
						if (screenState != STATE_BATTLE && screenState != STATE_USE_BATTLE && screenState != STATE_USE_CONFIRM) {
							for (int i = 0; i < drawIndex.length; i++) {
								Actor actor = (Actor) actors.elementAt(drawIndex[i]);
								if (isVisible(actor)) {
									byte tile0 = getTileValue((actor.posX + actor.hitX) / tileWidth, actor.posY / tileHeight, 1);
									byte tile1 = 0;
									if ((actor.posX + actor.hitX) / tileWidth * tileWidth != actor.posX + actor.hitX)
										tile1 = getTileValue((actor.posX + actor.hitX + actor.hitW) / tileWidth, actor.posY / tileHeight, 1);
									byte tile2 = getTileValue((actor.posX + actor.hitX) / tileWidth, actor.posY / tileHeight + 1, 1);
									if ((tile0 != 0 || tile1 != 0) && tile2 == 0) {
										actor.drawSelf(g, mapOffsetX, mapOffsetY);
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
		}

		switch (screenState) {
			case STATE_BAG:
				bagMenu.draw(g);
				break;
			default:
				break;
		}

		switch (screenState) {
			case STATE_ITEM_SHOP:
				itemShopMenu.draw(g);
				break;
			case STATE_EQUIP_SHOP:
				equipShopMenu.draw(g);
				break;
			case STATE_HEAL_SHOP:
				healMenu.draw(g);
				break;
			case STATE_MISC_SHOP:
				miscShopMenu.draw(g);
				break;
			default:
				break;
		}

		switch (screenState) {
			case STATE_TEXT: {
				int offset = 0;
				if (textSide == 1) offset = -70;
				GraphicsUtil.drawOutlinedString(g, textHeader, 25, 72 + offset, 0xFFFFFF, 0x000000);
				// 说话人头像
				int id = findActorIdByName(textHeader);
				// The portrait is a frame of the speaker's actor clipped to a 16-pixel square; the
				// clip is reset afterwards so later drawing is not cut off.
				if (id >= 0) {
					Actor actor = findActor(id);
					g.setColor(0);
					g.drawRect(3, 71 + offset, 17, 17);
					g.setColor(255, 255, 255);
					g.fillRect(4, 72 + offset, 16, 16);
					g.setClip(4, 72 + offset, 16, 16);
					// (DOWN - 1) * frameCount is 0 with DOWN = 1, clamped in case the frame array
					// is shorter.
					int frame = (DOWN - 1) * actor.frameCount;
					if (frame >= actor.frames.length)
						frame = actor.frames.length - 1;
					GraphicsUtil.drawImage(g, actor.frames[frame], 4, 72 + offset);
					g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
				}
				// 每页显示两行
				int count = 0;
				// Draws textLines[textPage] and the next line, 17 pixels apart.
				for (int line = textPage; line < textLines.length; line++) {
					GraphicsUtil.drawOutlinedString(g, textLines[line], 0, 94 + (line - textPage) * 17 + offset, 0x000000, 0xFFFFFF);
					if (++count >= 2) break;
				}
				GraphicsUtil.drawImage(g, adIcon, 60, 118 + offset + arrowPhase);
				break;
			}
			case STATE_LOADING: {
				g.setColor(0);
				g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
				g.setColor(255, 255, 255);
				g.setFont(MainCanvas.textFont);
				int startX = (iApp.screenWidth - GraphicsUtil.getTextWidth("\u6b63\u5728\u52a0\u8f7d" + loadingDots)) / 2;
				g.setFont(MainCanvas.textFont);
				g.drawString("\u6b63\u5728\u52a0\u8f7d" + loadingDots, startX, 92, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case STATE_TIMED:
				if (timedMessageOn) {
					g.setColor(0);
					g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
				}
				if (timedLines.length > 0) {
					timedMenu.draw(g);
				}
				break;
			case STATE_STATUS:
				statusMenu.draw(g);
				break;
			case STATE_OPTIONS:
				optionsMenu.draw(g);
				break;
			case STATE_BATTLE:
			case STATE_USE_BATTLE:
			case STATE_USE_CONFIRM:
			case STATE_MAGIC_LIST:
			case STATE_MAGIC_USE:
				drawBattle(g);
				if (screenState == STATE_MAGIC_LIST)
					magicMenu.draw(g);
				if (screenState == STATE_MAGIC_USE) {
					magicMenu.draw(g);
					magicTargetMenu.draw(g);
				}
				break;
			case STATE_BUY:
				buyMenu.draw(g);
				GraphicsUtil.drawOutlinedString(g, "\u5269\u4f59\u91d1\u5e01\uff1a" + player.gold, 2, 1, 0xFFFFFF, 0x000000);
				break;
			case STATE_SELL:
				sellMenu.draw(g);
				break;
			case STATE_MAGIC_INFO:
				magicInfoMenu.draw(g);
				break;
			case STATE_EQUIP_CHANGE:
				equipChangeMenu.draw(g);
				break;
			case STATE_BUY_EQUIP:
				equipBuyMenu.draw(g);
				GraphicsUtil.drawOutlinedString(g, "\u5269\u4f59\u91d1\u5e01\uff1a" + player.gold, 2, 1, 0xFFFFFF, 0x000000);
				break;
			case STATE_SELL_EQUIP:
				equipSellMenu.draw(g);
				break;
			case STATE_MISC_SHOP:
				miscShopMenu.draw(g);
				GraphicsUtil.drawOutlinedString(g, "", 2, 1, 0xFFFFFF, 0x000000);
				break;
			default:
				break;
		}

		switch (screenState) {
			case STATE_USE:
			case STATE_USE_BATTLE:
			case STATE_USE_CONFIRM:
				useMenu.draw(g);
				break;
			default:
				break;
		}

		// 确认对话框及其父菜单
		switch (screenState) {
			case STATE_CONFIRM:
			case STATE_USE_CONFIRM:
				// The confirmation is drawn over the menu it came from, chosen by the same title
				// strings keyPressed and onMenuAction use.
				if (confirmMenu.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
					buyMenu.draw(g);
					GraphicsUtil.drawOutlinedString(g, "\u5269\u4f59\u91d1\u5e01\uff1a" + player.gold, 2, 1, 0xFFFFFF, 0x000000);
				} else if (confirmMenu.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
					sellMenu.draw(g);
				} else if (confirmMenu.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0) {
					useMenu.draw(g);
				}
				if (confirmMenu.title.compareTo("\u8d2d\u4e70\u88c5\u5907") == 0) {
					equipBuyMenu.draw(g);
					GraphicsUtil.drawOutlinedString(g, "\u5269\u4f59\u91d1\u5e01\uff1a" + player.gold, 2, 1, 0xFFFFFF, 0x000000);
				} else if (confirmMenu.title.compareTo("\u5356\u51fa\u88c5\u5907") == 0) {
					equipSellMenu.draw(g);
				} else if (confirmMenu.title.compareTo("\u66f4\u6362\u88c5\u5907") == 0) {
					equipChangeMenu.draw(g);
				}
				confirmMenu.draw(g);
				break;
			default:
				break;
		}

		// The popup is drawn last, over every state.
		if (dialogActive)
			popupMenu.draw(g);
	}

	// 绘制战斗画面（角色、魔法特效、血条和战斗菜单）
	public void drawBattle(Graphics g) {
		// Combatants appear only after the slide-in has reached 20; until then only the names,
		// health frames and menu are drawn.
		if (slideOffset >= 20) {
			// 玩家
			if (flashing) {
				if (specialActive) {
					GraphicsUtil.drawImage(g, flashImage, 65, 45);
				} else {
					player.draw(g, 10 - flashCount * 20, 0);
				}
			} else if (playerHurting) {
				// The shake alternates sides and shrinks: with hurtTimer 0 to 3 the offsets are 3,
				// -2, 1 and 0, while the damage number rises 2 pixels per frame.
				int shake = 3 - hurtTimer;
				if (hurtTimer % 2 == 1) shake = -shake;
				player.draw(g, shake, 0);
				GraphicsUtil.drawOutlinedString(g, "-" + enemyDamage, 90, 45 - hurtTimer * 2, 0x000000, 0xFFFFFF);
			} else {
				player.draw(g);
			}
			// 敌人
			if (playerAttacking) {
				if (specialActive) GraphicsUtil.drawImage(g, flashImage, 65, 45);
				int shake = 3 - attackTimer;
				if (attackTimer % 2 == 1) {
					shake = -shake;
					if (specialActive)
						GraphicsUtil.drawImage(g, flashImage, 65, 45);
				}
				findActor(selectedActor).draw(g, shake, 0);
				GraphicsUtil.drawOutlinedString(g, "-" + playerDamage, 20, 45 - attackTimer * 2, 0x000000, 0xFFFFFF);
			} else if (enemyHitting && hitTimer >= 6) {
				// From hitTimer 6 on, the enemy lunges 20 pixels further right each frame; in
				// earlier frames the tests fall through to the normal draw below.
				if (findActor(selectedActor).hp > 0)
					findActor(selectedActor).draw(g, (hitTimer - 5) * 20, 0);
			} else if (findActor(selectedActor).hp < 0 && battleEndTimer % 2 == 1 || findActor(selectedActor).hp > 0) {
				// A dead enemy with negative hp blinks on odd battleEndTimer values; one at
				// exactly 0 hp is not drawn.
				findActor(selectedActor).draw(g);
			}
		}
		if (specialActive) {
			// 魔法特效
			updateParticles();
			// Each effect advances one step per paint through prepTimer and ends EVENT_SPECIAL
			// itself; case 0, for example, slides its image left 10 pixels per paint and ends
			// after 12 paints.
			switch (selectedMagic) {
				case 0:
					GraphicsUtil.drawImage(g, effectImages[0], 90 - prepTimer * 10, 60);
					if (prepTimer++ > 10)
						endEvent(EVENT_SPECIAL);
					break;
				case 1:
					// Magic 1 slides its first image for 8 paints, spawns particles at (30, 60) on
					// the ninth, then draws them with the second image until 25 paints have
					// passed.
					if (prepTimer < 8)
						GraphicsUtil.drawImage(g, effectImages[0], 80 - prepTimer * 10, 58);
					else if (prepTimer == 8)
						spawnParticles(30, 60);
					else
						drawParticles(g, effectImages[1]);
					if (prepTimer++ > 23)
						endEvent(EVENT_SPECIAL);
					break;
				case 2:
					GraphicsUtil.drawImage(g, effectImages[0], 2, prepTimer * 10 - 4);
					GraphicsUtil.drawImage(g, effectImages[0], 20, prepTimer * 10 + 12);
					GraphicsUtil.drawImage(g, effectImages[0], 38, prepTimer * 10);
					if (prepTimer++ > 6)
						endEvent(EVENT_SPECIAL);
					break;
				case 3: {
					// Fixed vertical offsets in pixels, one per sprite, so the ten copies do not
					// move in a single line.
					int[] offLen = {23, 45, 49, 11, 54, 23, 26, 27, 8, 39};
					for (int j = 0; j < 10; j++) {
						if (j % 2 == 1) {
							GraphicsUtil.drawImage(g, effectImages[0], 60 - prepTimer * 15 + j * 10, 65);
							GraphicsUtil.drawImage(g, effectImages[0], -3 + j * 8, prepTimer * 12 + offLen[j]);
						} else {
							GraphicsUtil.drawImage(g, effectImages[0], 1 + j * 8, 80 - prepTimer * 12 + offLen[j]);
						}
					}
					if (prepTimer++ > 10)
						endEvent(EVENT_SPECIAL);
					break;
				}
				case 4:
					GraphicsUtil.drawImage(g, effectImages[0], 10, prepTimer * 6 + 10);
					GraphicsUtil.drawImage(g, effectImages[0], 22, prepTimer * 6 + 15);
					GraphicsUtil.drawImage(g, effectImages[0], 34, prepTimer * 6 + 13);
					if (prepTimer++ > 10)
						endEvent(EVENT_SPECIAL);
					break;
				case 5:
					if (prepTimer % 2 == 0)
						GraphicsUtil.drawImage(g, effectImages[0], 15, 5);
					if (prepTimer++ > 8)
						endEvent(EVENT_SPECIAL);
					break;
				case 6: {
					// Twelve sprites start in a 4 by 3 grid off the right edge and move 20 pixels
					// left and 20 down per paint.
					int baseX = iApp.screenWidth;
					int[] xs = {
						baseX - 10, baseX + 20, baseX + 50, baseX + 80,
						baseX - 10, baseX + 20, baseX + 50, baseX + 80,
						baseX - 10, baseX + 20, baseX + 50, baseX + 80
					};
					int[] ys = {
						-60, -90, -120, -150,
						-20, -50, -80, -110,
						20, -10, -40, -70
					};
					for (int i = 0; i < xs.length; i++) {
						GraphicsUtil.drawImage(g, effectImages[0], xs[i] - prepTimer * 20, ys[i] + prepTimer * 20);
					}
					if (prepTimer++ > 14)
						endEvent(EVENT_SPECIAL);
					break;
				}
				default:
					break;
			}
		} else {
			// 双方名字、血条框和战斗菜单
			GraphicsUtil.drawOutlinedString(g, findActor(selectedActor).name, 5, slideOffset - 17, 0xFFFFFF, 0x000000);
			GraphicsUtil.drawOutlinedString(g, player.name, 70, slideOffset - 17, 0xFFFFFF, 0x000000);
			GraphicsUtil.drawImage(g, hpIcon, 3, slideOffset - 1);
			GraphicsUtil.drawImage(g, hpIcon, 68, slideOffset - 1);
			if (slideOffset >= 20) {
				// 比例为0~10，对应0~30像素
				int enemyHp = findActor(selectedActor).hp * 10 / findActor(selectedActor).maxHp;
				// Bars are scaled to 0..10 and each step covers 3 of the 30 pixels; a line is
				// drawn over the lost part, so hp 35 of 100 gives 3 and a 21-pixel line from x 35
				// to 56. Both maxima must be nonzero.
				int enemyMp = findActor(selectedActor).mp * 10 / findActor(selectedActor).maxMp;
				if (enemyHp < 0) enemyHp = 0;
				int hpLen = 30 - enemyHp * 3;
				int playerHp = player.hp * 10 / player.maxHp;
				int mpLen = 30 - enemyMp * 3;
				int playerMp = player.mp * 10 / player.maxMp;
				if (playerHp < 0) playerHp = 0;
				if (playerMp < 0) playerMp = 0;
				int playerHpLen = 30 - playerHp * 3;
				int playerMpLen = 30 - playerMp * 3;
				// 用线条遮住已损失的部分
				g.drawLine(56 - hpLen, 25, 56, 25);
				g.drawLine(121 - playerHpLen, 25, 121, 25);
				g.drawLine(56 - mpLen, 34, 56, 34);
				g.drawLine(121 - playerMpLen, 34, 121, 34);
			}
			battleMenu.draw(g);
		}
	}

	// 按名字查找角色，返回角色ID（未找到返回-1）
	public int findActorIdByName(String target) {
		// Returns the id of the first actor with exactly that name; the target must not be null.
		for (int j = 0; j < actors.size(); j++) {
			if (target.compareTo(((Actor) actors.elementAt(j)).name) == 0) {
				return ((Actor) actors.elementAt(j)).id;
			}
		}
		return -1;
	}

	// ====================================================================
	// moveStep：玩家移动一步，进入绑定脚本的格子时执行脚本
	// ====================================================================
	public void moveStep(int dir) {
		// The cell under the hitbox centre is checked before stepping, so a cell script starts on
		// the first move attempt after the player has arrived in that cell.
		player.setFacing(dir);
		int cell = cellIndex(player.posX + player.hitX + player.hitW / 2, player.posY + player.hitY + player.hitH / 2);
		if (tileTexts[cell] != null && lastCell != cell) {
			int trigger = 1;
			if (isMarked(cell) && wasMarked) trigger = 0;
			if (trigger != 0) {
				loadScript(sceneData, "/" + tileTexts[cell]);
				setScriptMode(MODE_RUN);
			}
		}
		if (isMarked(cell))
			wasMarked = true;
		else
			wasMarked = false;
		lastCell = cell;
		// A free step scrolls the map or moves the player on screen; a blocked one may slide the
		// player along the obstacle.
		if (canMove(player))
			scrollMap(dir);
		else
			stepPlayer(dir);
	}

	// ====================================================================
	// stepPlayer：被地形挡住时沿障碍边缘滑动
	// ====================================================================
	public void stepPlayer(int dir) {
		// Only terrain stops are handled; contact with an actor leaves the player in place.
		if (!blocked) return;
		int left = player.posX + player.hitX;
		int top = player.posY + player.hitY;
		int midX = left + player.hitW / 2;
		int midY = top + player.hitH / 2;
		int right = left + player.hitW;
		int bottom = top + player.hitH;
		switch (dir) {
			case 1:
				// If the cell straight ahead of the centre is walkable, the player is nudged
				// sideways toward that column: snapped is its left edge, and a posX left of it
				// moves right. With 16-pixel tiles, midX 37 gives 32, so posX 30 moves right and
				// posX 33 moves left.
				if (isWalkable(cellIndex(midX, top - player.speed))) {
					int snapped = midX / tileWidth * tileWidth;
					if (player.posX - snapped < 0) {
						scrollMap(2);
						break;
					}
					scrollMap(4);
				}
				break;
			case 2:
				if (isWalkable(cellIndex(right + player.speed, midY))) {
					// For horizontal moves the reference is the top of the row above the centre
					// row: midY 40 with 16-pixel tiles gives 16, so posY 20 nudges up and posY 10
					// nudges down.
					int snapped = (midY / tileHeight - 1) * tileHeight;
					if (player.posY - snapped < 0) {
						scrollMap(3);
						break;
					}
					scrollMap(1);
				}
				break;
			case 3:
				// The downward test looks two steps ahead.
				if (isWalkable(cellIndex(midX, bottom + player.speed * 2))) {
					int snapped = midX / tileWidth * tileWidth;
					if (player.posX - snapped < 0) {
						scrollMap(2);
						break;
					}
					scrollMap(4);
				}
				break;
			case 4:
				if (isWalkable(cellIndex(left - player.speed, midY))) {
					int snapped = (midY / tileHeight - 1) * tileHeight;
					if (player.posY - snapped < 0) {
						scrollMap(3);
						break;
					}
					scrollMap(1);
				}
				break;
			default:
				break;
		}
	}

	// ====================================================================
	// canMove：角色能否沿当前方向移动一步
	// 检查地图边界、地形和其他角色；碰到可触发的角色时执行其脚本
	// ====================================================================
	public boolean canMove(Actor actor) {
		// Tests the position one step along actor.dir, in the Actor direction values, without
		// moving the actor.
		blockedCell = -1;
		blocked = false;
		int left = actor.posX + actor.hitX;
		int top = actor.posY + actor.hitY;
		int x = actor.posX;
		int y = actor.posY;
		switch (actor.dir) {
			case DOWN:
				top += actor.speed;
				y += actor.speed;
				break;
			case LEFT:
				left -= actor.speed;
				x -= actor.speed;
				break;
			case UP:
				top -= actor.speed;
				y -= actor.speed;
				break;
			case RIGHT:
				left += actor.speed;
				x += actor.speed;
				break;
			default:
				break;
		}
		// The whole box must stay inside the map; leaving it returns false with blocked still
		// false, which keyPressed treats like an actor stop.
		if (x >= 0 && y >= 0 && x + actor.boxW < mapCols * tileWidth && y + actor.boxH < mapRows * tileHeight) {
			// 地形检查（9个采样点）
			int cell = cellIndex(left + actor.hitW / 2, top);
			// Nine points of the hitbox (corners, edge midpoints and centre) are sampled;
			// blockedCell ends on the first blocked one.
			blockedCell = cell;
			if (!isWalkable(cell)) { blocked = true; return false; }
			cell = cellIndex(left + actor.hitW / 2, top + actor.hitH);
			blockedCell = cell;
			if (!isWalkable(cell)) { blocked = true; return false; }
			cell = cellIndex(left, top + actor.hitH / 2);
			blockedCell = cell;
			if (!isWalkable(cell)) { blocked = true; return false; }
			cell = cellIndex(left + actor.hitW, top + actor.hitH / 2);
			blockedCell = cell;
			if (!isWalkable(cell)) { blocked = true; return false; }
			cell = cellIndex(left, top);
			blockedCell = cell;
			if (!isWalkable(cell)) { blocked = true; return false; }
			cell = cellIndex(left + actor.hitW, top);
			blockedCell = cell;
			if (!isWalkable(cell)) { blocked = true; return false; }
			cell = cellIndex(left + actor.hitW, top + actor.hitH);
			blockedCell = cell;
			if (!isWalkable(cell)) { blocked = true; return false; }
			cell = cellIndex(left, top + actor.hitH);
			blockedCell = cell;
			if (!isWalkable(cell)) { blocked = true; return false; }
			cell = cellIndex(left + actor.hitW / 2, top + actor.hitH / 2);
			blockedCell = cell;
			if (!isWalkable(cell)) { blocked = true; return false; }
			// 其他角色检查
			int free = 1;
			// Five hitbox points are tested against every other actor; the first overlap decides
			// and the method returns.
			for (int i = 0; i < actors.size(); i++) {
				Actor other = (Actor) actors.elementAt(i);
				if (!other.equals(actor)) {
					if (other.overlaps(left, top)) {
						free = 0;
					} else if (other.overlaps(left + actor.hitW, top)) {
						free = 0;
					} else if (other.overlaps(left, top + actor.hitH)) {
						free = 0;
					} else if (other.overlaps(left + actor.hitW, top + actor.hitH)) {
						free = 0;
					} else if (other.overlaps(left + actor.hitW / 2, top + actor.hitH / 2)) {
						free = 0;
					}
					if (free == 0) {
						// NPC 碰到玩家
						if (!actor.equals(player) && i == 0 && actor.triggerOnTouch && actor.hp > 0) {
							// An NPC walking into the player (element 0) starts its own script if
							// it triggers on touch and is alive; the script is loaded only while
							// the player is alive, but MODE_RUN is set either way.
							selectedActor = actor.id;
							if (player.hp > 0) loadScript(sceneData, actor.sceneScript);
							setScriptMode(MODE_RUN);
						}
						// 玩家碰到 NPC
						if (actor.equals(player)) {
							// The player touching any actor records it for interaction, whether or
							// not it triggers on touch.
							selectedActor = other.id;
							if (findActor(selectedActor) != null && findActor(selectedActor).triggerOnTouch) {
								findActor(selectedActor).setFacing(player.dir);
								if (player.hp > 0) loadScript(sceneData, findActor(selectedActor).sceneScript);
								setScriptMode(MODE_RUN);
							}
						}
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	// 重置战斗界面滑入状态
	public void resetSlide() {
		slideOffset = 0;
		battleMenu.originY = iApp.screenHeight + 8;
	}

	// 更新系统选项中音乐和震动的开关文字
	public void updateSettingsLabels() {
		// Rewrites items 2 and 3 of the options menu, so it must only run while optionsMenu
		// exists.
		String musicLabel = "\u5f00";
		if (MainCanvas.soundOn == 0)
			musicLabel = "\u5173";
		optionsMenu.items[2] = GameData.OPTION_LABELS[2] + musicLabel;
		String vibLabel = "\u5f00";
		if (MainCanvas.vibrateOn == 0)
			vibLabel = "\u5173";
		optionsMenu.items[3] = GameData.OPTION_LABELS[3] + vibLabel;
	}

	// ====================================================================
	// maybeTurnActor：按 1/chance 的概率让角色随机转向
	// ====================================================================
	public void maybeTurnActor(Actor actor, int chance) {
		int roll = 0;
		// nextInt() % chance is 0 for about one value in chance; the turn roll nextInt() %
		// turnChance + 1 can be negative, and only results 1 to 4 turn the actor, so with
		// turnChance 4 a roll turns it about half the time.
		if (iApp.random.nextInt() % chance == 0)
			roll = iApp.random.nextInt() % actor.turnChance + 1;
		switch (roll) {
			case 1:
				actor.setDirection(DOWN);
				break;
			case 2:
				actor.setDirection(LEFT);
				break;
			case 3:
				actor.setDirection(UP);
				break;
			case 4:
				actor.setDirection(RIGHT);
				break;
			default:
				break;
		}
	}

	// 角色沿当前方向前进一步并推进动画帧
	public void advanceActor(Actor actor) {
		// Moves only actors whose moving flag is set, and wraps the animation frame at frameCount.
		if (actor.moving) {
			switch (actor.dir) {
				case DOWN:
					actor.posY += actor.speed;
					break;
				case LEFT:
					actor.posX -= actor.speed;
					break;
				case UP:
					actor.posY -= actor.speed;
					break;
				case RIGHT:
					actor.posX += actor.speed;
					break;
				default:
					break;
			}
			if (++actor.animFrame >= actor.frameCount)
				actor.animFrame = 0;
		}
	}

	// ====================================================================
	// isWalkable：格子是否可行走（地面层为0或任一图层为负数时不可行走）
	// ====================================================================
	public boolean isWalkable(int cell) {
		try {
			// A cell is blocked when its ground byte is 0 or any layer byte is negative;
			// setTileValue can block a cell by writing a negative value.
			if (sceneData.data[dataOffset + cell * 2 + 4] == 0)
				return false;
			for (int layer = 0; layer < tileLayers; layer++)
				if (sceneData.data[dataOffset + cell * 2 + layer + 4] < 0)
					return false;
			return true;
		} catch (Exception e) {
			// An index outside the data array counts as walkable.
			return true;
		}
	}

	// 像素坐标转格子索引
	public int cellIndex(int x, int y) {
		// Row-major: with 16-pixel tiles and 20 columns, pixel (37, 50) is row 3, column 2, cell
		// 62.
		return y / tileHeight * mapCols + x / tileWidth;
	}

	// 角色是否在屏幕可见范围内
	public boolean isVisible(Actor actor) {
		// The camera origin is the absolute map offset; an actor counts as visible when its box
		// overlaps the screen rectangle at that origin.
		if (actor.posX + actor.boxW > Math.abs(mapOffsetX) && actor.posY + actor.boxH > Math.abs(mapOffsetY)
				&& actor.posX < Math.abs(mapOffsetX) + iApp.screenWidth
				&& actor.posY < Math.abs(mapOffsetY) + iApp.screenHeight) {
			return true;
		}
		return false;
	}

	// ====================================================================
	// shouldScroll：玩家是否处在需要滚动地图的位置（越过屏幕中心）
	// ====================================================================
	public boolean shouldScroll(int dir) {
		// The map scrolls only while the player's centre is at or past the screen centre in the
		// direction of travel; on a 128-pixel screen, moving right scrolls once the centre x
		// reaches 64.
		int cx = player.screenX + player.boxW / 2;
		int cy = player.screenY + player.boxH / 2;
		int sx = iApp.screenWidth / 2;
		int sy = iApp.screenHeight / 2;
		if (dir == 2) {
			if (cx < sx) return false;
			return true;
		}
		if (dir == 4) {
			if (cx > sx) return false;
			return true;
		}
		if (dir == 3) {
			if (cy < sy) return false;
			return true;
		}
		if (dir == 1) {
			if (cy > sy) return false;
			return true;
		}
		return true;
	}

	// 按ID查找角色，未找到返回 null
	public Actor findActor(int actorId) {
		try {
			// A missing id gives index -1, which elementAt rejects; the exception is turned into
			// null.
			int idx = indexOfActor(actorId);
			return (Actor) actors.elementAt(idx);
		} catch (Exception e) {
			return null;
		}
	}

	// 按ID查找角色在列表中的位置
	public int indexOfActor(int actorId) {
		for (int i = 0; i < actors.size(); i++) {
			if (((Actor) actors.elementAt(i)).id == actorId) return i;
		}
		return -1;
	}

	// ====================================================================
	// canScroll：未到地图边界时滚动地图并返回 true
	// ====================================================================
	public boolean canScroll(int dir, int amount) {
		// Changes the offset as a side effect when scrolling is possible; up and left scroll while
		// the offset is below 0.
		switch (dir) {
			case 1:
				if (mapOffsetY < 0) {
					mapOffsetY += amount;
					return true;
				}
				return false;
			case 2:
				// The amount terms cancel, so the test is mapOffsetX > screenWidth - map width; a
				// 320-pixel map on a 128-pixel screen scrolls right while the offset is above
				// -192.
				if (mapOffsetX - amount > iApp.screenWidth - mapCols * tileWidth - amount) {
					mapOffsetX -= amount;
					return true;
				}
				return false;
			case 3:
				if (mapOffsetY - amount > iApp.screenHeight - mapRows * tileHeight - amount) {
					mapOffsetY -= amount;
					return true;
				}
				return false;
			case 4:
				if (mapOffsetX < 0) {
					mapOffsetX += amount;
					return true;
				}
				return false;
			default:
				return true;
		}
	}

	// ====================================================================
	// scrollMap：能滚动地图时滚动地图，否则在屏幕内移动玩家
	// ====================================================================
	private void scrollMap(int dir) {
		// When the map scrolls, player.move(dir) is called without bounds; otherwise the bounded
		// overload keeps the player inside the screen rectangle.
		if (shouldScroll(dir)) {
			if (canScroll(dir, player.speed))
				player.move(dir);
			else
				player.move(dir, 0, 0, iApp.screenWidth, iApp.screenHeight);
		} else {
			player.move(dir, 0, 0, iApp.screenWidth, iApp.screenHeight);
		}
	}

	// 把玩家移动到指定格子
	public void movePlayerTo(int col, int row) {
		// Replays single steps from the reset position so map offset and screen position end up
		// consistent; with 16-pixel tiles and speed 4, column 5 takes 20 steps right. The loops
		// count by speed whether or not a step happened.
		mapOffsetY = 0;
		mapOffsetX = 0;
		player.reset();
		for (int x = player.posX; x < col * tileWidth; x += player.speed) {
			scrollMap(2);
		}
		for (int y = player.posY; y < row * tileHeight; y += player.speed) {
			scrollMap(3);
		}
	}

	// ====================================================================
	// showText：显示对话框
	// @param side 1=显示在上方
	// ====================================================================
	public void showText(String speaker, String text, int side) {
		textPage = 0;
		textHeader = speaker;
		textSide = side;
		// Wrapped 10 pixels narrower than the screen; keyPressed pages through the lines and
		// resumes the script after the last one.
		textLines = GraphicsUtil.wrapText(text, iApp.screenWidth - 10);
		screenState = STATE_TEXT;
		setScriptMode(MODE_LOAD);
	}

	// 显示定时消息
	public void showTimedMessage(String text, int wait) {
		// Pauses the script; updateGame ends the message after wait milliseconds, or a key ends it
		// early.
		timedWait = wait;
		timedLines = GraphicsUtil.wrapText(text, iApp.screenWidth - 40);
		timedMenu = createSimpleMenu(timedLines);
		screenState = STATE_TIMED;
		setScriptMode(MODE_LOAD);
	}

	// 创建垂直居中的消息菜单
	private MenuList createSimpleMenu(String[] lines) {
		// Rows are 17 pixels high, so three lines on a 128-pixel screen start at y = (128 - 51) /
		// 2 = 38.
		MenuList list = new MenuList(lines, 10, (iApp.screenHeight - lines.length * 17) / 2, lines.length, 1);
		list.cellWidth = iApp.screenWidth - 26;
		list.cursorVisible = false;
		list.iconOffset = -5;
		return list;
	}

	// 显示弹出提示
	public void showPopup(String text, int duration, byte alignMode) {
		// A popup changes neither screenState nor scriptMode; it is drawn over everything until
		// updateGame's timer hides it, and a new popup replaces the current one.
		dialogElapsed = 0;
		dialogDuration = duration;
		dialogLines = GraphicsUtil.wrapText(text, iApp.screenWidth - 32);
		popupMenu = createSimpleMenu(dialogLines);
		popupMenu.alignMode = alignMode;
		dialogActive = true;
	}

	// ====================================================================
	// startEventAnim：让 eventActor 沿指定方向移动 steps 格
	// ====================================================================
	public void startEventAnim(int target, int steps) {
		// eventActor must be set before this call. eventMax is steps times the moves per tile: 2
		// tiles of 16 pixels at speed 4 gives 8. The speed must be nonzero.
		eventTarget = target;
		eventTick = 0;
		int speed = findActor(eventActor).speed;
		// NPCs get their direction here; the player's facing is set by moveStep on each step.
		if (eventActor != 0)
			findActor(eventActor).dir = (byte) target;
		eventMax = steps * (tileWidth / speed);
		screenState = STATE_EVENT;
		setScriptMode(MODE_LOAD);
	}

	// 格子是否已标记
	public boolean isMarked(int cell) {
		for (int i = 0; i < markCount; i++) {
			if (cell == markedCells[i])
				return true;
		}
		return false;
	}

	// 标记格子
	public void markCell(int col, int row) {
		// Marks use the same row * mapCols + col index as moveStep's cells.
		markedCells[markCount] = row * mapCols + col;
		markCount++;
	}

	// ====================================================================
	// onStatusChanged：场景下载回调
	// @param state 0=开始, 1=完成, 2=进度, 3/101=失败
	// ====================================================================
	public void onStatusChanged(int state, int percent) {
		switch (state) {
			case Downloader.STATE_START:
				// The start popup lasts 600000 ms, so it stays until a later popup replaces it.
				showPopup("\u6e38\u620f\u9700\u8981\u4e0b\u8f7d10K\u5de6\u53f3\u573a\u666f\u6570\u636e\uff0c\u8fd9\u9700\u898130\u79d2\u5de6\u53f3\u3002\u6b63\u5728\u8fde\u63a5\u7f51\u7edc\uff0c\u8bf7\u7a0d\u5019...", 600000, (byte) 0);
				refresh();
				break;
			case Downloader.STATE_DONE:
				refresh();
				showPopup("\u4e0b\u8f7d\u5b8c\u6210\uff0c\u4fdd\u5b58\u6570\u636e\uff01", 1000, (byte) 1);
				try {
					// Earlier downloaded packs are deleted before this one is stored as one record
					// in a store named after the normalised scene name; that name is then added to
					// the PAK index.
					iApp.mainCanvas.deleteDownloadedPaks();
					// 保存下载的场景包并登记到 "PAK" 记录
					RecordStore rs = RecordStore.openRecordStore(ResourcePack.normalizeName(pendingScene), true);
					try {
						rs.addRecord(downloader.data, 0, downloader.data.length);
					} finally {
						rs.closeRecordStore();
					}
					RecordStoreWrapper pakIndex = new RecordStoreWrapper();
					pakIndex.openStore("PAK");
					pakIndex.addString(ResourcePack.normalizeName(pendingScene));
					pakIndex.closeStore();
					downloader.data = null;
					System.gc();
					// loadScene is called again for the same name now that the pack is stored.
					loadScene(pendingScene);
					showPopup("\u6b63\u5728\u65ad\u5f00\u7f51\u7edc.", 1000, (byte) 0);
					downloadFailed = false;
					setScriptMode(MODE_RUN);
				} catch (RecordStoreException e) {
					// A storage failure is handled like a failed download once the popup expires.
					downloadFailed = true;
					showPopup("\u5b58\u50a8\u5668\u6ee1\uff0c\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u6e05\u7406\u5b58\u50a8\u5668\u6587\u4ef6\u540e\u91cd\u8bd5\uff01", 1000, (byte) 0);
				}
				refresh();
				break;
			case Downloader.STATE_PROGRESS:
				showPopup("\u4e0b\u8f7d\u8fdb\u5ea6\uff1a" + downloader.getProgress() + "%", 1000, (byte) 1);
				break;
			case Downloader.STATE_ERROR:
			case Downloader.ERROR_CODE:
				showPopup("\u4e0b\u8f7d\u573a\u666f\u5931\u8d25\uff0c\u7a0d\u5019\u8bf7\u91cd\u8bd5\uff01", 1000, (byte) 0);
				downloadFailed = true;
				break;
			default:
				break;
		}
	}

	// 释放场景资源并交回主画布
	public void releaseScene() {
		// Drops the map, cached images and pack bytes before handing control to the main canvas's
		// menu.
		tileImages = null;
		tileTexts = null;
		clearImageCache();
		if (sceneData != null)
			sceneData.data = null;
		System.gc();
		iApp.mainCanvas.returnToMenu();
	}

	// 增加金币
	public void addMoney(int amount, boolean showMessage) {
		player.gold += amount;
		if (showMessage)
			showTimedMessage("\u5f97\u5230\uff1a" + String.valueOf(amount) + "\u91d1\u5e01", 800);
	}

	// ====================================================================
	// addNpc：在指定格子添加NPC
	// ====================================================================
	public void addNpc(String imageName, int direction, int col, int row) {
		// NPC ids count up from 1 in creation order since enterScene; scripts address NPCs by
		// these ids.
		npcCount++;
		setScriptMode(MODE_LOAD);
		Actor newNpc = new Actor(imageName, npcCount);
		newNpc.setDirection(direction);
		// The column and row become the top-left pixel of the NPC.
		newNpc.posX = col * tileWidth;
		newNpc.posY = row * tileHeight;
		actors.addElement(newNpc);
		npcStatus = "npcs:" + npcCount;
		setScriptMode(MODE_RUN);
	}

	// 开始地图滚动
	public void startScroll(int dx, int dy, int stepSize) {
		// startEvent runs before the script is paused; endEvent(EVENT_MAP_SCROLL) resumes it.
		scrollX = dx;
		scrollY = dy;
		scrollStep = stepSize;
		screenState = STATE_SCROLL;
		startEvent(EVENT_MAP_SCROLL);
		setScriptMode(MODE_LOAD);
	}

	// 修改地图格子的瓦片值
	public void setTileValue(int layer, int col, int row, int value) {
		int cell = row * mapCols + col;
		// Writes the raw byte into the loaded pack, so a negative value blocks the cell, as does 0
		// on layer 0; the change lasts until the pack is reloaded.
		sceneData.data[dataOffset + cell * 2 + layer + 4] = (byte) value;
	}

	// 清除格子绑定的脚本
	public void clearTileText(int col, int row) {
		tileTexts[row * mapCols + col] = null;
	}

	// ====================================================================
	// enterBattle：进入战斗
	// ====================================================================
	public void enterBattle(String info) {
		// Empties the script queue and rewinds it; endEvent appends the battle results to it. The
		// 'D' line that called this then steps scriptPos to 1, past the blank first result line.
		clearScriptLines();
		scriptPos = 0;
		System.gc();
		statusInfo = info;
		// The battle menu is a one-row, four-cell strip created below the screen; EVENT_SLIDE_IN
		// raises it.
		battleMenu = new MenuList(GameData.BATTLE_MENU, 2, iApp.screenHeight + 8, 1, 4);
		battleMenu.setListener(this);
		battleMenu.cellWidth = 29;
		battleMenu.translucent = false;
		battleMenu.iconOffset = -7;
		battleMenu.reset();
		magicMenu = new MenuList(GameData.MAGIC_MENU, 6, 52, 2, 1);
		magicMenu.setListener(this);
		magicMenu.cellWidth = 44;
		magicMenu.reset();
		// The magic target list is built from the magic known when the battle starts.
		magicTargetMenu = createMagicMenu(1);
		magicTargetMenu.reset();
		magicMenu.reset();
		// Map tiles are released for the battle and reloaded by returnToScene.
		clearSceneImage();
		battleBackground = sceneData.getImage("/fbg.i");
		battleMenu.activate();
		resetSlide();
		screenState = STATE_BATTLE;
		startEvent(EVENT_SLIDE_IN);
	}

	// 移除角色
	public void removeActor(int actorId) {
		// The id must exist: a missing one gives index -1, which removeElementAt rejects with an
		// exception.
		selectedActor = -1;
		actors.removeElementAt(indexOfActor(actorId));
	}

	// ====================================================================
	// openShop：打开商店
	// @param shopId 1=物品, 2=装备, 3=计费物品, 4=计费装备
	// ====================================================================
	public void openShop(int shopId) {
		// Ids 1 and 2 build the gold shop menus, 3 reuses the healMenu built in the constructor
		// and 4 builds the paid equipment list; the shopType set here decides charging in addItem
		// and addEquip.
		if (shopId == 1) {
			shopType = 1;
			itemShopMenu = new MenuList(GameData.SHOP_MENU, 23, 30, 2, 1);
			itemShopMenu.cellWidth = 76;
			itemShopMenu.setListener(this);
			itemShopMenu.reset();
			itemShopMenu.activate();
			screenState = STATE_ITEM_SHOP;
		} else if (shopId == 2) {
			shopType = 2;
			equipShopMenu = new MenuList(GameData.WEAPON_MENU, 23, 30, 2, 1);
			equipShopMenu.cellWidth = 76;
			equipShopMenu.setListener(this);
			equipShopMenu.reset();
			equipShopMenu.activate();
			screenState = STATE_EQUIP_SHOP;
		} else if (shopId == 3) {
			shopType = 3;
			healMenu.reset();
			healMenu.title = GameData.HEAL_NAMES[healMenu.getSelectedIndex()];
			healMenu.activate();
			screenState = STATE_HEAL_SHOP;
		} else if (shopId == 4) {
			shopType = 4;
			miscShopMenu = createShopMenu(4);
			miscShopMenu.title = GameData.EQUIP_NAMES[miscShopMenu.getSelectedIndex()];
			miscShopMenu.activate();
			screenState = STATE_MISC_SHOP;
		}
	}

	// 物品栏第 listIndex 项的物品ID
	public int getItemId(int listIndex) {
		// Inventory holds decimal strings; a string that does not parse gives 0.
		return GraphicsUtil.parseIntOrZero((String) inventory.elementAt(listIndex));
	}

	// 物品价格
	public int getItemPrice(int itemId) {
		return GameData.ITEM_COSTS[itemId];
	}

	// ====================================================================
	// learnMagic：学会魔法（已学会的不重复添加）
	// ====================================================================
	public void learnMagic(byte magicId, boolean showMessage) {
		// Known magic is skipped; a new id is written at magicCount, so at most 20 can be learned.
		if (magicCount > 0) {
			for (int i = 0; i < magicCount; i++) {
				if (magicIds[i] == magicId) {
					return;
				}
			}
		}
		magicIds[magicCount] = magicId;
		magicCount++;
		if (showMessage)
			showTimedMessage("\u638c\u63e1\uff1a" + GameData.MAGIC_SHORT_NAMES[magicId], 1000);
	}

	// 是否已有指定装备
	public boolean hasEquip(int equipId) {
		boolean found = false;
		for (int i = 0; i < equipCount; i++) {
			if (equipIds[i] == (byte) equipId) {
				found = true;
				break;
			}
		}
		return found;
	}

	// ====================================================================
	// addEquip：获得装备（计费装备店以外需扣除金币）
	// ====================================================================
	public void addEquip(byte equipId, boolean showMessage) {
		// A duplicate only shows a popup; otherwise the price is deducted without a gold check
		// unless shopType is 4.
		int found = 0;
		for (int i = 0; i < equipCount; i++) {
			if (equipIds[i] == equipId) {
				found = 1;
				break;
			}
		}
		if (found != 0) {
			showPopup("\u5df2\u6709\u6b64\u88c5\u5907\uff01", 500, (byte) 0);
		} else {
			if (shopType != 4)
				player.gold -= GameData.EQUIP_PRICES[equipId];
			equipIds[equipCount] = equipId;
			equipCount++;
			if (showMessage)
				showTimedMessage("\u5f97\u5230\u88c5\u5907\uff1a\n  " + GameData.EQUIP_LABELS[equipId], 1000);
		}
	}

	// ====================================================================
	// addItem：获得物品（在物品店购买时扣除金币）
	// ====================================================================
	public void addItem(int itemId, boolean showMessage) {
		// With a full inventory nothing is added. In the buy screen a shortfall of gold shows a
		// message outside shopType 3, while shopType 3 adds the item anyway; gold is deducted only
		// in STATE_BUY outside shopType 3, so script and battle grants are free.
		int cost = getItemPrice(itemId);
		if (inventory.size() >= MAX_INVENTORY) {
			showTimedMessage("\u7269\u54c1\u7bb1\u5df2\u6ee1\uff01", 500);
		} else if (player.gold - cost < 0 && screenState == STATE_BUY) {
			if (shopType != 3)
				showPopup("\u91d1\u5e01\u4e0d\u8db3\uff01", 500, (byte) 0);
			if (shopType == 3)
				inventory.addElement(String.valueOf(itemId));
		} else {
			inventory.addElement(String.valueOf(itemId));
			if (screenState == STATE_BUY && shopType != 3) {
				player.gold -= cost;
			}
		}
		if (showMessage)
			showTimedMessage("\u5f97\u5230\uff1a" + GameData.EVENT_ITEM_NAMES[itemId], 800);
	}

	// 显示加载画面
	public void startLoading(String sceneName) {
		// Shows the loading screen and a 4-second popup; the state is left only when a later
		// command such as 'I' changes it.
		gameName = sceneName;
		dotTick = 0;
		loadingDots = ".";
		showPopup("\u8fdb\u5165" + gameName, 4000, (byte) 1);
		screenState = STATE_LOADING;
	}

	// 读档后恢复地图和玩家位置，回到地图状态
	public void restoreState() {
		// Applies the saved position only once after loadGame; otherwise it just returns to the
		// map.
		if (restorePending) {
			restorePending = false;
			mapOffsetX = savedOffsetX;
			mapOffsetY = savedOffsetY;
			player.posX = savedPlayerX;
			player.posY = savedPlayerY;
			player.screenX = savedScreenX;
			player.screenY = savedScreenY;
			player.dir = savedPlayerDir;
		}
		// Also hides any popup, such as the loading one.
		dialogActive = false;
		screenState = STATE_MAP;
	}

	// 执行变量初始化脚本直到结束
	public void runStartScript() {
		// Runs Variable.spt to completion in one call. Its lines must not pause the queue: a
		// command that sets MODE_LOAD would leave the loop waiting for MODE_WAIT forever.
		variables = new Vector();
		scriptLines = new Vector();
		loadScript(iApp.coPak, "/Variable.spt");
		scriptMode = MODE_RUN;
		while (scriptMode != MODE_WAIT)
			runScriptStep();
	}

	// ====================================================================
	// commandAction：排名/复活表单的命令
	// ====================================================================
	public void commandAction(Command command, Displayable displayable) {
		// Both outcomes of the rank request release the scene and return to the main canvas.
		if (rankCommand == command) {
			if (iApp.mainCanvas.sendSms(authKey, "9103010WR060660" + gateTag + player.exp + "i0i0")) {
				releaseScene();
				iApp.display.setCurrent(iApp.mainCanvas);
			} else {
				releaseScene();
				iApp.display.setCurrent(iApp.mainCanvas);
			}
		} else if (reviveCommand == command) {
			// A successful revive refills hp and returns to the game; a failed one releases the
			// scene.
			if (iApp.mainCanvas.sendSms(authKey, "9103010WR030660" + gateTag + "\u590d\u6d3b \u5df2\u7ecf\u5f97\u5230\u590d\u6d3b\uff0c\u8865\u6ee1\u751f\u547d\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
				player.hp = player.maxHp;
				iApp.display.setCurrent(iApp.mainCanvas);
			} else {
				releaseScene();
				iApp.display.setCurrent(iApp.mainCanvas);
			}
		}
	}

	// 追加一行脚本
	public final void addScriptLine(String line) {
		scriptLines.addElement(line);
	}

	public int getScriptLineCount() {
		return scriptLines.size();
	}

	// 结束脚本并清空脚本行
	public void clearScriptLines() {
		setScriptMode(MODE_WAIT);
		scriptLines.removeAllElements();
		System.gc();
	}

	// ====================================================================
	// loadScript：读取脚本文件并按 '\r' 分行，从第一行开始执行
	// ====================================================================
	public final boolean loadScript(ResourcePack pack, String fileName) {
		// The queue is paused while the file is split; a null or blank name returns false with
		// scriptMode left at MODE_LOAD.
		scriptMode = MODE_LOAD;
		System.gc();
		if (fileName == null) return false;
		if (fileName.trim().length() <= 0) return false;
		scriptText = fileName;
		// A trailing '\r' is appended so the last line is cut off like the others.
		String text = pack.getString(fileName) + '\r';
		int pos = 0;
		scriptPos = 0;
		scriptLines.removeAllElements();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\r') {
				String line = new String(text.substring(pos, i).trim());
				// pos is set to the '\r' itself, so the next substring starts with it and trim
				// removes it together with any '\n', which makes CR LF files work.
				pos = i;
				// Blank lines are dropped, so jump positions count only non-blank lines.
				if (line.trim().length() > 0)
					scriptLines.addElement(line);
			}
		}
		System.gc();
		scriptMode = MODE_RUN;
		return true;
	}

	// 指令字符
	public final int firstChar(String text) {
		return text.charAt(0);
	}

	// ====================================================================
	// executeScriptLine：执行一行脚本
	// 第一个字符为指令，其后为逗号分隔的参数；以冒号结尾的行是标签
	// ====================================================================
	public final boolean executeScriptLine(String line) {
		// Label lines end with ':' and do nothing when reached; the first character of any other
		// line selects the command and the rest is split on commas, so text arguments cannot
		// contain commas.
		if (line.charAt(line.length() - 1) == ':') return true;

		switch (firstChar(line)) {
			case '0': // 把玩家移到指定格子
				movePlayerTo(getIntToken(line, 1), getIntToken(line, 2));
				break;
			case '1': // 对话框
				showText(getToken(line, 1), getToken(line, 2), getIntToken(line, 3));
				break;
			case '2': // 提交成绩后退出
				if (iApp.mainCanvas.sendSms(authKey, "9103010WR060660" + gateTag + player.exp + "i0i0")) {
					iApp.exit();
					break;
				}
				iApp.exit();
				break;
			case '3': // 进入地图
				enterScene(getToken(line, 1), getToken(line, 2));
				break;
			case '4': { // 定时消息
				String msg = getToken(line, 1);
				int msgTime = getIntToken(line, 2);
				timedMessageOn = getBoolToken(line, 3);
				// A missing or non-positive time becomes 1000 ms.
				if (msgTime <= 0) msgTime = 1000;
				showTimedMessage(msg, msgTime);
				break;
			}
			case '5': // 增加金币
				addMoney(getIntToken(line, 1), true);
				break;
			case '6': { // 执行当前场景包中的脚本
				// Records the requested pack as the save's map name before the scene script
				// replaces the queue.
				mapName = pendingScene;
				String sceneScript = getToken(line, 1);
				scriptMode = MODE_WAIT;
				loadScript(sceneData, sceneScript);
				// runScriptStep increments scriptPos after this returns, so -1 makes the new
				// script start at its first line.
				scriptPos = -1;
				break;
			}
			case '7': { // 定义变量
				String varName = getToken(line, 1);
				int varVal = getIntToken(line, 2);
				// A name that already exists keeps its current value.
				if (findVariable(varName) == -1) {
					Variable newVar = new Variable();
					newVar.name = varName;
					newVar.value = varVal;
					variables.addElement(newVar);
				}
				break;
			}
			case '8': { // 修改变量（* + - / 或直接赋值）
				String varName = getToken(line, 1);
				int varVal = getIntToken(line, 2);
				String mathOper = getToken(line, 3);
				// Unknown variables are ignored. The operator is the third argument: '*', '+', '-'
				// and '/' combine with the value, and a missing or other operator assigns it; a
				// division by 0 throws ArithmeticException.
				if (findVariable(varName) == -1) break;
				Variable v = (Variable) variables.elementAt(findVariable(varName));
				if (mathOper != null) {
					if (mathOper.trim().length() > 0) {
						switch ((byte) mathOper.charAt(0)) {
							case '*':
								v.value *= varVal;
								break;
							case '+':
								v.value += varVal;
								break;
							case '-':
								v.value -= varVal;
								break;
							case '/':
								v.value /= varVal;
								break;
							default:
								v.value = varVal;
								break;
						}
						break;
					}
					v.value = varVal;
					break;
				}
				v.value = varVal;
				break;
			}
			case '9': { // 条件成立时跳转到标签
				// Jumps when the condition holds; otherwise the next line runs.
				String condition = getToken(line, 1);
				String jumpLabel = getToken(line, 2);
				if (evalCondition(condition))
					jumpToLabel(jumpLabel);
				break;
			}
			case ':': // 跳转到标签
				jumpToLabel(getToken(line, 1));
				break;
			case ';': // 结束脚本
				scriptMode = MODE_WAIT;
				// Setting scriptPos to the size ends the run; the increment that follows in
				// runScriptStep has no effect once the mode is MODE_WAIT.
				scriptPos = scriptLines.size();
				break;
			case '<': { // 添加NPC（可在指定范围内随机位置）
				String npcImage = "/" + getToken(line, 1) + ".r";
				int npcDir = directionToCode(getToken(line, 2).toLowerCase());
				int npcX = getIntToken(line, 3);
				int npcY = getIntToken(line, 4);
				int areaX = getIntToken(line, 5);
				int areaY = getIntToken(line, 6);
				// With both area values positive the NPC lands up to area - 1 cells either way
				// from the given cell, since nextInt() % area ranges from -(area - 1) to area - 1;
				// area 3 gives -2..2.
				if (areaX > 0 && areaY > 0) {
					addNpc(npcImage, npcDir, npcX + iApp.random.nextInt() % areaX, npcY + iApp.random.nextInt() % areaY);
					break;
				}
				addNpc(npcImage, npcDir, npcX, npcY);
				break;
			}
			case '=': // 地图滚动
				startScroll(getIntToken(line, 1), getIntToken(line, 2), getIntToken(line, 3));
				break;
			case '>': // 玩家朝向
				player.setDirection(directionToCode(getToken(line, 1).toLowerCase()));
				break;
			case '?': // 修改瓦片
				// Arguments are layer, column, row and value.
				setTileValue(getIntToken(line, 1), getIntToken(line, 2), getIntToken(line, 3), getIntToken(line, 4));
				break;
			case '@': // 删除角色
				removeActor(getIntToken(line, 1));
				break;
			case 'A': { // 设置角色朝向
				int actorId = getIntToken(line, 1);
				String dirName = getToken(line, 2).toLowerCase();
				// The 'A', 'C', 'K' and 'L' commands need the id to exist, since findActor returns
				// null for a missing one.
				findActor(actorId).dir = (byte) directionToCode(dirName);
				break;
			}
			case 'B': { // 移动角色
				int actorId = getIntToken(line, 1);
				int dir = directionToCode(getToken(line, 2).toLowerCase());
				int steps = getIntToken(line, 3);
				eventActor = actorId;
				startEventAnim(dir, steps);
				break;
			}
			case 'C': { // 角色是否活动
				int actorId = getIntToken(line, 1);
				boolean active = getBoolToken(line, 2);
				findActor(actorId).active = active;
				break;
			}
			case 'D': // 进入战斗
				enterBattle(getToken(line, 1));
				break;
			case 'E': // 移除战斗对象
				removeEnemy();
				break;
			case 'F': { // 玩家向反方向移动
				// The Actor-numbered direction goes through oppositeDirection and is then used in
				// moveStep's numbering; 'u' gives 3, then 1, which moveStep walks up.
				int dir = oppositeDirection(directionToCode(getToken(line, 1).toLowerCase()));
				int steps = getIntToken(line, 2);
				eventActor = 0;
				startEventAnim(dir, steps);
				break;
			}
			case 'G': // 打开商店
				openShop(getIntToken(line, 1));
				break;
			case 'H': // 加载画面
				startLoading(getToken(line, 1));
				break;
			case 'I': // 回到地图
				restoreState();
				break;
			case 'K': { // 战斗胜利后执行的脚本
				int actorId = getIntToken(line, 1);
				String script = getToken(line, 2);
				findActor(actorId).winScript = script;
				break;
			}
			case 'L': { // 交互时执行的脚本
				int actorId = getIntToken(line, 1);
				String script = getToken(line, 2);
				// The interaction script name is trimmed, unlike the win script name set by 'K'.
				findActor(actorId).sceneScript = script.trim();
				break;
			}
			case 'M': // 加载场景包
				loadScene(getToken(line, 1));
				break;
			case 'N': // 学会魔法
				learnMagic((byte) getIntToken(line, 1), true);
				break;
			case 'O': // 获得装备
				addEquip((byte) getIntToken(line, 1), true);
				break;
			case 'P': // 获得物品
				addItem(getIntToken(line, 1), true);
				break;
			case 'Q': // 弹出提示
				showPopup(getToken(line, 1), getIntToken(line, 2), (byte) getIntToken(line, 3));
				break;
			case 'R': // 标记格子
				markCell(getIntToken(line, 1), getIntToken(line, 2));
				break;
			case 'S': // 清除格子脚本
				clearTileText(getIntToken(line, 1), getIntToken(line, 2));
				break;
			case 'T': { // 播放音乐
				String musicTrack = getToken(line, 1);
				int loop = getIntToken(line, 2);
				// A loop count of 0 is played once.
				if (loop == 0) loop = 1;
				iApp.mainCanvas.playMusic(musicTrack, loop);
				break;
			}
			case 'U': // 存档
				saveGame();
				break;
			case 'V': // 生命和法力全满
				addHp(player.maxHp);
				addMp(player.maxMp);
				break;
			case 'W': { // 等待
				int wait = getIntToken(line, 1);
				if (wait <= 0) wait = 1000;
				// Waiting is an empty timed message, so a key press ends it early.
				showTimedMessage("", wait);
				break;
			}
			case 'X': { // 按名字停用角色
				// Unknown names are ignored here and in the 'Y' and 'Z' commands.
				int npcIndex = indexOfActor(findActorIdByName(getToken(line, 1)));
				if (npcIndex >= 0) {
					((Actor) actors.elementAt(npcIndex)).active = false;
				}
				break;
			}
			case 'Y': { // 按名字移动角色
				String actorName = getToken(line, 1);
				int dir = directionToCode(getToken(line, 2).toLowerCase());
				int steps = getIntToken(line, 3);
				int actorId = findActorIdByName(actorName);
				if (actorId >= 0) {
					eventActor = actorId;
					startEventAnim(dir, steps);
				}
				break;
			}
			case 'Z': { // 按名字设置战斗胜利后执行的脚本
				String actorName = getToken(line, 1);
				String script = getToken(line, 2);
				int npcIndex = indexOfActor(findActorIdByName(actorName));
				if (npcIndex >= 0) {
					((Actor) actors.elementAt(npcIndex)).winScript = script;
				}
				break;
			}
			case '`': { // 排名/复活表单
				Form form = new Form(NEW_CHARACTER_TITLE);
				// The name is limited to 10 characters.
				nameField = new TextField(NAME_PROMPT, "", 10, TextField.ANY);
				form.append(nameField);
				form.append("\u70b9\u51fb\u6392\u540d\u5c06\u83b7\u5f97\u6218\u7ee9\u8bc4\u4f30\uff0c\u8d44\u8d391\u5143\uff1b\u70b9\u51fb\u590d\u6d3b\u4eba\u7269\u5c06\u5728\u539f\u5730\u6ee1\u8840\u590d\u6d3b\uff0c\u8d44\u8d391\u5143\u3002");
				// The fields are replaced, and commandAction compares them by identity.
				rankCommand = new Command("\u6392\u540d", Command.OK, 1);
				reviveCommand = new Command("\u590d\u6d3b", Command.BACK, 1);
				form.addCommand(rankCommand);
				form.addCommand(reviveCommand);
				form.setCommandListener(this);
				iApp.display.setCurrent(form);
				break;
			}
			case 'a': // 获取过关密码
				iApp.mainCanvas.sendSms(authKey, "9103010WR010660" + gateTag + "\u83b7\u53d6\u5bc6\u7801 \u8fc7\u5173\u5bc6\u7801\u662f\uff1a1232125");
				break;
			default:
				break;
		}
		return true;
	}

	// 方向字母转方向值：l=2, r=4, d=1, u=3（默认1）
	public int directionToCode(String text) {
		// Unknown text maps to DOWN.
		int dir = DOWN;
		if (text.compareTo("l") == 0) dir = LEFT;
		else if (text.compareTo("r") == 0) dir = RIGHT;
		else if (text.compareTo("d") == 0) dir = DOWN;
		else if (text.compareTo("u") == 0) dir = UP;
		return dir;
	}

	// 反方向
	public int oppositeDirection(int dir) {
		switch (dir) {
			case 1:
				return 3;
			case 2:
				return 4;
			case 3:
				return 1;
			case 4:
				return 2;
			default:
				return 1;
		}
	}

	// ====================================================================
	// evalCondition：计算 "变量名<值"、"=", ">", "!" 形式的条件
	// ====================================================================
	public final boolean evalCondition(String condition) {
		// The operators are tried in this order and the first one found anywhere in the text is
		// used, so 'gold>5' compares gold with 5, while 'a!=3' splits at '=' with the name 'a!';
		// the not-equal form is 'a!3'.
		String[] operators = {"<", "=", ">", "!"};
		int op = 0;
		int pos = 0;
		for (int i = 0; i < operators.length; i++) {
			pos = condition.indexOf(operators[i]);
			if (pos >= 0) {
				op = i;
				break;
			}
		}
		// Text with no operator is false.
		if (pos < 0) return false;
		// The name is used untrimmed and an unknown name reads as 0; the right side goes through
		// parseIntOrZero.
		int leftValue = getVariable(condition.substring(0, pos));
		int rightValue = GraphicsUtil.parseIntOrZero(condition.substring(pos + 1, condition.length()));
		switch (op) {
			case 0:
				return leftValue < rightValue;
			case 1:
				return leftValue == rightValue;
			case 2:
				return leftValue > rightValue;
			case 3:
				return leftValue != rightValue;
			default:
				return true;
		}
	}

	// 跳转到标签行（不区分大小写）
	public final void jumpToLabel(String label) {
		// Searches from the top for the first line equal to label plus ':', ignoring case; with no
		// match scriptPos is unchanged and the next line runs. After a match runScriptStep
		// continues with the line after the label.
		for (int i = 0; i < scriptLines.size(); i++) {
			String text = ((String) scriptLines.elementAt(i)).toLowerCase();
			label = label.toLowerCase();
			if (text.compareTo(label + ":") == 0) {
				scriptPos = i;
				break;
			}
		}
	}

	// 按名字查找变量位置（不区分大小写）
	public final int findVariable(String text) {
		// Names compare ignoring case, so 'Gold' and 'gold' are one variable.
		for (int i = 0; i < variables.size(); i++) {
			if (((Variable) variables.elementAt(i)).name.toLowerCase().compareTo(text.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}

	// 按名字取得变量值（不存在时为0）
	public final int getVariable(String text) {
		for (int i = 0; i < variables.size(); i++) {
			Variable v = (Variable) variables.elementAt(i);
			if (v.name.toLowerCase().compareTo(text.toLowerCase()) == 0) {
				return v.value;
			}
		}
		return 0;
	}

	// "(" 之前的部分
	public final String firstToken(String text) {
		return GraphicsUtil.getTokenAt(text, 1, "(").trim();
	}

	// 取得第 count 个参数（指令字符之后、逗号分隔）
	public final String getToken(String text, int count) {
		try {
			// Drops the command character, then appends ',' so the last argument ends like the
			// others; '4Hello,800' gives 'Hello' for 1 and '800' for 2. A line with nothing after
			// the command gives null.
			String stext = new String(text.substring(1, text.length()).trim());
			if (stext.length() <= 0) return null;
			return GraphicsUtil.getTokenAt(stext + ",", count, ",");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only 'true' in any letter case counts as true; a missing argument is false.
	 */
	public final boolean getBoolToken(String text, int count) {
		if (getToken(text, count) != null) {
			try {
				if (getToken(text, count).toLowerCase().compareTo("true") != 0) {
					return false;
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * A missing argument reads as 0.
	 */
	public final int getIntToken(String text, int count) {
		if (getToken(text, count) != null) {
			try {
				return GraphicsUtil.parseIntOrZero(getToken(text, count));
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	// 执行一行脚本，全部执行完后结束脚本
	public final void runScriptStep() {
		// Executes one line and then advances; commands that pause set MODE_LOAD, and the position
		// already points past them when the script resumes. Once past the end the queue is emptied
		// and the mode becomes MODE_WAIT.
		if (scriptMode == MODE_RUN) {
			if (scriptPos < scriptLines.size()) {
				executeScriptLine((String) scriptLines.elementAt(scriptPos));
				// Commands that set scriptPos (jumps, '6' and ';') rely on this increment running
				// after them.
				scriptPos++;
			} else {
				scriptMode = MODE_WAIT;
				scriptLines.removeAllElements();
			}
		}
	}

	public void setScriptMode(int mode) {
		GameCanvas.scriptMode = mode;
	}

	// 在 (x, y) 附近生成粒子
	public void spawnParticles(int x, int y) {
		// Replaces any previous particles with 20 new ones within 4 pixels of (x, y).
		particles = new Particle[20];
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new Particle();
			particles[i].posX = iApp.random.nextInt() % 5 + x;
			particles[i].posY = iApp.random.nextInt() % 5 + y;
			// Horizontal velocity is in 1/200 pixel: nextInt() % 10 * 200 + 1 lies between -1799
			// and 1801, so a particle moves -8..9 pixels per frame sideways.
			particles[i].velX = iApp.random.nextInt() % 10 * 200 + 1;
			particles[i].velY = iApp.random.nextInt() % 10 * 200 + 1;
			particles[i].gravity = 50;
			particles[i].life = 1000;
			// decay is 0..120 in steps of 5, so life drops by 0 or 1 per frame. Particles mostly
			// end by leaving the screen.
			particles[i].decay = 5 * (Math.abs(iApp.random.nextInt()) % 25);
		}
	}

	// 更新粒子位置，离开屏幕的粒子失效
	public void updateParticles() {
		if (particles != null && particles.length > 0) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] != null && particles[i].life > 0) {
					particles[i].posX += particles[i].velX / 200;
					// y uses velY / 100, twice the horizontal scale, and gravity adds 50 / divisor
					// with divisor 1..19 each frame, so particles curve downward at a random rate.
					particles[i].posY += particles[i].velY / 100;
					int divisor = (Math.abs(iApp.random.nextInt()) + 1) % 20;
					if (divisor == 0) divisor = 1;
					particles[i].velY += particles[i].gravity / divisor;
					particles[i].life -= particles[i].decay / 100;
					if (particles[i].posX <= 0 || particles[i].posX >= iApp.screenWidth) {
						particles[i].life = 0;
					}
					if (particles[i].posY <= 0 || particles[i].posY >= iApp.screenHeight) {
						particles[i].life = 0;
					}
				}
			}
		}
	}

	// 绘制存活的粒子
	public void drawParticles(Graphics g, Image img) {
		// Draws only living particles, at their top-left positions.
		if (particles == null) return;
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] != null && particles[i].life > 0) {
				g.drawImage(img, particles[i].posX, particles[i].posY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
