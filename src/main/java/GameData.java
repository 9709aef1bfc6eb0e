/**
 * Constant tables of the game: menu labels, and the names, prices and effects of items, magic and
 * equipment. Each table is indexed by the id that GameCanvas keeps (inventory entries, magicIds,
 * equipIds, weaponId, armorId).
 */
public class GameData {
	// 确认框：确定、取消（下标0为确定）
	static final String[] CONFIRM_OPTIONS = {"\u786e\u5b9a", "\u53d6\u6d88"};
	// 背包菜单图标 i1-i5 的提示
	static final String[] BAG_TIPS = {"\u72b6\u6001", "\u7269\u54c1", "\u88c5\u5907", "\u9b54\u6cd5", "\u7cfb\u7edf"};
	// 角色状态各行的前缀
	static final String[] STATUS_LABELS = {"\u7ecf\u9a8c\uff1a", "\u91d1\u5e01\uff1a", "\u751f\u547d\uff1a", "\u6cd5\u529b\uff1a", "\u6b66\u5668\uff1a", "\u9632\u5177\uff1a", "\u653b\u9632\uff1a"};
	// 系统选项；音乐和震动之后接“开”或“关”
	static final String[] OPTION_LABELS = {"\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u97f3\u4e50\uff1a", "\u9707\u52a8\uff1a", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u4fdd\u5b58\u5e76\u9000\u51fa"};
	// 战斗菜单：攻击（打开魔法菜单）、物品、防御、撤退
	static final String[] BATTLE_MENU = {"\u653b\u51fb", "\u7269\u54c1", "\u9632\u5fa1", "\u64a4\u9000"};
	/**
	 * Sub-menu opened by the first BATTLE_MENU entry. BattleIT expects FIRE on index 0 to attack
	 * at once, while DOWN then FIRE on index 1 opens the spell list (its screen 32).
	 */
	static final String[] MAGIC_MENU = {"\u666e\u653b", "\u9b54\u6cd5"};
	/**
	 * A two-entry shop choice. WEAPON_MENU below holds the same two strings in the same order.
	 */
	static final String[] SHOP_MENU = {"\u8d2d\u4e70", "\u51fa\u552e"};
	/**
	 * Identical to SHOP_MENU, so a change to one of them does not reach the other.
	 */
	static final String[] WEAPON_MENU = {"\u8d2d\u4e70", "\u51fa\u552e"};

	// ---- 物品 0-5：活血药、治疗药、回气散、魔力水、万能药、回村符 ----
	static final String[] ITEM_NAMES = {"\u6d3b\u8840\u836f - 20\u5143", "\u6cbb\u7597\u836f - 60\u5143", "\u56de\u6c14\u6563 - 30\u5143", "\u9b54\u529b\u6c34 - 80\u5143", "\u4e07\u80fd\u836f - 200\u5143", "\u56de\u6751\u7b26 - 50\u5143"};
	/**
	 * One description per item id, parallel to ITEM_NAMES. Index i here describes the same item as
	 * ITEM_NAMES[i].
	 */
	static final String[] ITEM_TITLES = {"\u6062\u590d50\u70b9\u751f\u547d", "\u6062\u590d200\u70b9\u751f\u547d", "\u6062\u590d50\u70b9\u6cd5\u529b", "\u6062\u590d200\u70b9\u6cd5\u529b", "\u751f\u547d\u548c\u6cd5\u529b\u5168\u6ee1", "\u7acb\u5373\u56de\u5230\u6751\u5e84"};
	/**
	 * The digits shown in each ITEM_NAMES label repeat these prices, for example 20 for id 0 and
	 * 200 for id 4. A price change must therefore edit both tables.
	 */
	static final int[] ITEM_COSTS = {20, 60, 30, 80, 200, 50};
	/**
	 * The same six names as ITEM_NAMES, in the same id order, without the price suffix.
	 */
	static final String[] EVENT_ITEM_NAMES = {"\u6d3b\u8840\u836f", "\u6cbb\u7597\u836f", "\u56de\u6c14\u6563", "\u9b54\u529b\u6c34", "\u4e07\u80fd\u836f", "\u56de\u6751\u7b26"};
	// 计费物品店，顺序与 onMenuAction 中的分支一致
	static final String[] HEAL_ITEMS = {"5\u4e2a\u6d3b\u8840\u836f - 1\u5143", "2\u4e2a\u6cbb\u7597\u836f - 1\u5143", "2\u4e2a\u9b54\u529b\u6c34 - 1\u5143", "1\u4e2a\u4e07\u80fd\u836f - 1\u5143", "2\u4e2a\u4e07\u80fd\u836f - 1\u5143", "2\u4e2a\u56de\u6751\u7b26 - 1\u5143"};
	/**
	 * Parallel to HEAL_ITEMS. BillingIT expects HEAL_NAMES[0] inside the billing SMS text after
	 * buying entry 0, and expects that purchase to add 5 items.
	 */
	static final String[] HEAL_NAMES = {"\u5f97\u52305\u4e2a\u6d3b\u8840\u836f", "\u5f97\u52302\u4e2a\u6cbb\u7597\u836f", "\u5f97\u52302\u4e2a\u9b54\u529b\u6c34", "\u5f97\u52301\u4e2a\u4e07\u80fd\u836f", "\u5f97\u52302\u4e2a\u4e07\u80fd\u836f", "\u5f97\u52302\u4e2a\u56de\u6751\u7b26"};

	// ---- 魔法 0-6：火球术、冰晶术、落雷术、风刃术、落石术、圣光术、七星剑阵 ----
	static final String[] MAGIC_SHORT_NAMES = {"\u706b\u7403\u672f", "\u51b0\u6676\u672f", "\u843d\u96f7\u672f", "\u98ce\u5203\u672f", "\u843d\u77f3\u672f", "\u5723\u5149\u672f", "\u4e03\u661f\u5251\u9635"};
	/**
	 * The digits in each description repeat MAGIC_COST[i] and MAGIC_DAMAGE[i]. For id 0 these are
	 * 5 and 30. BagIT expects the magic list title to be MAGIC_NAMES[id] for the highlighted
	 * spell.
	 */
	static final String[] MAGIC_NAMES = {"\u6cd5\u529b5 \u4f24\u5bb330", "\u6cd5\u529b10 \u4f24\u5bb350", "\u6cd5\u529b15 \u4f24\u5bb370", "\u6cd5\u529b20 \u4f24\u5bb390", "\u6cd5\u529b25 \u4f24\u5bb3110", "\u6cd5\u529b30 \u4f24\u5bb3140", "\u6cd5\u529b40 \u4f24\u5bb3200"};
	/**
	 * BattleIT expects spell 0 to be refused at 4 mp, which is below its cost of 5. At 30 mp it
	 * expects the spell to leave 25 mp.
	 */
	static final int[] MAGIC_COST = {5, 10, 15, 20, 25, 30, 40};
	/**
	 * BattleIT expects spell 0 to take an enemy from 60 hp to exactly 30, so the full 30 is
	 * subtracted.
	 */
	static final int[] MAGIC_DAMAGE = {30, 50, 70, 90, 110, 140, 200};

	// ---- 装备 0-6：青铜剑、月痕剑、封魔剑、圆木盾、魔石盾、镇魔盾，以及商店不卖的七星剑 ----
	static final String[] EQUIP_LABELS = {"\u9752\u94dc\u5251", "\u6708\u75d5\u5251", "\u5c01\u9b54\u5251", "\u5706\u6728\u76fe", "\u9b54\u77f3\u76fe", "\u9547\u9b54\u76fe", "\u4e03\u661f\u5251"};
	/**
	 * The bonus digits in each label repeat WEAPON_ATK[i] or ARMOR_DEF[i]. Id 6, for example,
	 * shows 80.
	 */
	static final String[] EQUIP_NAMES = {"\u9752\u94dc\u5251 \u653b\u51fb+10", "\u6708\u75d5\u5251 \u653b\u51fb+25", "\u5c01\u9b54\u5251 \u653b\u51fb+45", "\u5706\u6728\u76fe \u9632\u5fa1+8", "\u9b54\u77f3\u76fe \u9632\u5fa1+20", "\u9547\u9b54\u76fe \u9632\u5fa1+35", "\u4e03\u661f\u5251 \u653b\u51fb+80"};
	/**
	 * Indexed like EQUIP_LABELS. Id 6 costs 5000, and SELL_LABELS lists only ids 0 to 5.
	 */
	static final int[] EQUIP_PRICES = {80, 300, 800, 60, 250, 700, 5000};
	// 武器的攻击加成为正数，防具为0
	static final int[] WEAPON_ATK = {10, 25, 45, 0, 0, 0, 80};
	/**
	 * For every id, exactly one of WEAPON_ATK and ARMOR_DEF is non-zero. Ids 0-2 and 6 are
	 * weapons, and ids 3-5 are armour. BagIT expects wearing id 1 to raise atk by WEAPON_ATK[1],
	 * which is 25.
	 */
	static final int[] ARMOR_DEF = {0, 0, 0, 8, 20, 35, 0};
	// 计费装备店
	static final String[] SELL_LABELS = {"\u9752\u94dc\u5251 - 1\u5143", "\u6708\u75d5\u5251 - 1\u5143", "\u5c01\u9b54\u5251 - 1\u5143", "\u5706\u6728\u76fe - 1\u5143", "\u9b54\u77f3\u76fe - 1\u5143", "\u9547\u9b54\u76fe - 1\u5143"};
}
