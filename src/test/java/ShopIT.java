/*
 * Walks to the item shop and the equipment shop and checks each with the keys. The checks cover
 * the gold test and the popup when gold is short, buying, the refusal of a second copy, selling at
 * half price, and the refusal to sell worn equipment. Screen states come from GameCanvas's
 * screenState.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Jobs 14 and 15: the item shop and the equipment shop. */
public class ShopIT {
	/**
	 * Values of GameCanvas's screenState for the shop screens. Each buy or sell goes through
	 * CONFIRM and then back to its list.
	 */
	static final int SHOP_MENU = 20, BUY = 21, SELL = 22, CONFIRM = 23, EQUIP_MENU = 33, BUY_EQUIP = 34, SELL_EQUIP = 35;
	static final String NOT_ENOUGH_GOLD = "\u91d1\u5e01\u4e0d\u8db3\uff01";
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void newGame() throws Exception {
		phone.newGame();
	}

	/** Fire on the list, then fire on the confirmation's first entry (confirm). */
	void choose(int confirmed) throws Exception {
		// The confirmation's cursor starts on its first entry, so a second FIRE accepts it. The
		// list's state must come back whether or not the deal went through.
		phone.press(Phone.FIRE);
		assertEquals(CONFIRM, phone.screen());
		phone.press(Phone.FIRE);
		assertEquals(confirmed, phone.screen());
	}

	@Test
	public void itemShopChecksAndTakesGoldAndBuysBackAtHalfPrice() throws Exception {
		// The first item is too dear for the starting gold, so the inventory stays empty. With 100
		// gold, the second item (id "1") costs 60, leaving 40. Selling it back gives 30, half the
		// price, which makes 70.
		phone.visitShop(1);
		assertEquals(SHOP_MENU, phone.screen());
		phone.press(Phone.FIRE);
		assertEquals(BUY, phone.screen());
		choose(BUY);
		assertEquals(NOT_ENOUGH_GOLD, phone.popup());
		assertEquals(0, phone.inventory().size());
		phone.set(phone.player(), "gold", 100);
		phone.press(Phone.DOWN);
		choose(BUY);
		assertEquals(Arrays.asList("1"), phone.inventory());
		assertEquals(100 - 60, phone.playerInt("gold"));
		// The right soft key goes back to the shop menu, where DOWN and FIRE open the sell list.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(SHOP_MENU, phone.screen());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(SELL, phone.screen());
		choose(SELL);
		assertEquals(0, phone.inventory().size());
		assertEquals(40 + 30, phone.playerInt("gold"));
	}

	@Test
	public void equipmentShopChecksGoldRefusesOwnedAndSellsAtHalfPriceButNotWhatIsWorn() throws Exception {
		phone.visitShop(2);
		assertEquals(EQUIP_MENU, phone.screen());
		phone.press(Phone.FIRE);
		assertEquals(BUY_EQUIP, phone.screen());
		choose(BUY_EQUIP);
		assertEquals(NOT_ENOUGH_GOLD, phone.popup());
		assertEquals((byte) 0, phone.get(phone.game(), "equipCount"));
		// With 200 gold the first piece costs 80, leaving 120. A second buy is refused with a
		// popup, and no gold is taken.
		phone.set(phone.player(), "gold", 200);
		choose(BUY_EQUIP);
		assertEquals(200 - 80, phone.playerInt("gold"));
		assertEquals((byte) 1, phone.get(phone.game(), "equipCount"));
		choose(BUY_EQUIP);
		assertEquals("\u5df2\u6709\u6b64\u88c5\u5907\uff01", phone.popup());
		assertEquals(120, phone.playerInt("gold"));
		// worn equipment is not sold
		phone.set(phone.game(), "weaponId", 0);
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(SELL_EQUIP, phone.screen());
		choose(SELL_EQUIP);
		assertEquals("\u6b64\u88c5\u5907\u6b63\u5728\u4f7f\u7528\u4e2d\uff0c\u65e0\u6cd5\u5356\u51fa\uff01", phone.popup());
		// A weaponId of -1 means nothing is worn, so the sale goes through and returns 40, half of
		// 80.
		phone.set(phone.game(), "weaponId", -1);
		choose(SELL_EQUIP);
		assertEquals((byte) 0, phone.get(phone.game(), "equipCount"));
		assertEquals(120 + 40, phone.playerInt("gold"));
	}
}
