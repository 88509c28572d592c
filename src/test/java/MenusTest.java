/*
 * Walks the pause menu pages and the system menu by key presses, checking game state after each
 * step. The tests cover page wrapping, skill upgrades and the learned-skill cursor, equipping,
 * selling and using items, bag and map scrolling, slot upgrades, the shop's quantity and price,
 * and save, continue and delete. inPlay reuses the game an earlier test left whenever that game is
 * still in battle with the player alive. Tests that change shared tables restore them in finally
 * blocks, and most end with right soft presses back to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenusTest {
	private MenuScreen menu;

	@Before
	public void inPlay() {
		Phone.boot();
		// Starts a new game only when the scene is not battle or the player has died; otherwise
		// state carries over from the previous test.
		if (Phone.scene() != BattleScreen.getInstance() || !Hero.player.isAlive()) {
			Phone.newGame();
		}
		// Presses right soft until play (state 1) returns, closing whatever an earlier test left
		// open.
		while (BattleScreen.state != 1) {
			Phone.press(Phone.RIGHT_SOFT);
		}
		BattleScreen.showOverlay = false;
		menu = MenuScreen.getInstance();
		Phone.place(200, 400, 0);
	}

	private int field(String name) {
		// Reads an int field of MenuScreen by reflection.
		return ((Integer) Phone.get(menu, name)).intValue();
	}

	private static String message() {
		return BattleScreen.showOverlay ? (String) Phone.get(MessageBox.getInstance(), "text") : null;
	}

	/** Opens pause-menu page n (1 to 6) from play. */
	private void page(int n) {
		// Left soft opens the pause menu in state 2 at menuIndex 0. Each RIGHT steps one page and
		// FIRE enters it, so mode becomes the page number.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, BattleScreen.state);
		Phone.press(Phone.RIGHT, n - 1);
		Phone.press(Phone.FIRE);
		assertEquals(n, menu.mode);
	}

	@Test
	public void thePauseMenuPagesWrapAndBackResumes() {
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, BattleScreen.state);
		assertEquals(0, menu.menuIndex);
		Phone.press(Phone.LEFT);
		// Six pages: LEFT from 0 wraps to 5.
		assertEquals(5, menu.menuIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(0, menu.menuIndex);
		Phone.press(Phone.FIRE);
		assertEquals("page 1 has nothing to enter", 0, menu.mode);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(2, menu.mode);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, menu.mode);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, BattleScreen.state);
	}

	@Test
	public void skillsUpgradeForGoldUpToLevelFive() {
		Hero.skillLevels[0] = 2;
		Hero.gold = 150;
		page(2);
		// The first fire picks skill 0 and the second tries the upgrade. At level 2 it costs 100
		// times 2, which is 200, more than the 150 held.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("level 2 at 100 costs 200", "\u91d1\u94b1\u4e0d\u8db3\uff01", message());
		Phone.press(Phone.FIRE);
		Hero.gold = 500;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// Gold is taken at once, but the level rises only when the success message is dismissed.
		assertEquals(300, Hero.gold);
		assertEquals("not until the message goes", 2, Hero.skillLevels[0]);
		Phone.press(Phone.FIRE);
		assertEquals(3, Hero.skillLevels[0]);
		// Level 5 is the cap, so fire only brings up the max-level message.
		Hero.skillLevels[0] = 5;
		Phone.press(Phone.FIRE);
		assertEquals("\u8be5\u6280\u80fd\u5df2\u6ee1\u7ea7", message());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void theSkillCursorStaysOnLearnedSkills() {
		// Changes the shared skill table for this test; finally puts 1 back so later tests see the
		// usual table.
		GameData.skillTable[5][1] = 2;
		try {
			page(2);
			Phone.press(Phone.DOWN, 2);
			Phone.press(Phone.RIGHT);
			assertEquals("five learned", 4, field("cursor"));
			Phone.press(Phone.UP);
			Phone.press(Phone.RIGHT);
			Phone.press(Phone.DOWN);
			assertEquals(3, field("cursor"));
			Phone.press(Phone.RIGHT_SOFT, 2);
		} finally {
			GameData.skillTable[5][1] = 1;
		}
	}

	@Test
	public void equipmentEquipsUsesAndSells() {
		// A sword and a second category-1 item. Attack is read before equipping so the sword's +5
		// can be checked.
		Hero.player.addItem(AssetLoader.makeItemKey(1, 0, 1));
		Hero.player.addItem(AssetLoader.makeItemKey(1, 1, 1));
		int attack = Hero.player.getCount((byte) 0);
		page(3);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("\u88c5\u5907\u6210\u529f\uff01", message());
		assertEquals(1, Hero.equipSlots[1][0]);
		assertEquals(0, Hero.equipSlots[1][1]);
		assertEquals("the sword's 5 attack", attack + 5, Hero.player.getCount((byte) 0));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// The second item needs level 3 and is refused.
		assertEquals("level 3 needed", "\u7b49\u7ea7\u4e0d\u8db3,\u65e0\u6cd5\u88c5\u5907\uff01", message());
		Phone.press(Phone.FIRE);
		int gold = Hero.gold;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Selling it pays 150, which the test takes as 30 times 5, and empties slot 1, 1.
		assertEquals("price 30 times 5", gold + 150, Hero.gold);
		assertEquals(0, Hero.getSlotValue(1, 1));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// A potion at full hp is refused. At 20 hp one potion adds 50, taking hp from 20 to 70,
		// and uses up one of slot 9, 1.
		assertEquals("\u751f\u547d\u503c\u5df2\u6ee1\uff01", message());
		Phone.press(Phone.FIRE);
		Hero.player.currentHp = 20;
		int potions = Hero.getSlotValue(9, 1);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(70, Hero.player.currentHp);
		assertEquals(potions - 1, Hero.getSlotValue(9, 1));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT, 3);
	}

	@Test
	public void theBagGridScrollsWithItsCursor() {
		short[][] bag = Hero.bagItems[1];
		// Keeps copies of bag slots 0 and 18, which finally restores, because bag is the live
		// array.
		short[] first = (short[]) bag[0].clone(), last = (short[]) bag[18].clone();
		System.arraycopy(AssetLoader.makeItemKey(1, 0, 1), 0, bag[0], 0, 8);
		System.arraycopy(AssetLoader.makeItemKey(1, 1, 1), 0, bag[18], 0, 8);
		try {
			page(3);
			Phone.press(Phone.FIRE);
			Phone.press(Phone.DOWN, 3);
			// Sets needsRedraw so the menu repaints before screen() reads pixels.
			MenuScreen.needsRedraw = true;
			Image screen = Phone.screen();
			// Both items are probed at x 40, so slot 18 sits in slot 0's column three rows down:
			// six per row, 18 / 6 = 3. After three DOWN presses, only rows 1 to 3 show.
			assertTrue("row 0 scrolled away", Phone.pixel(screen, 40, 175) != 0x78c8dc);
			assertEquals("row 3 in the last of three rows", 0x78c8dc, Phone.pixel(screen, 40, 223));
			assertEquals("the cursor on it", 0xffffff, Phone.pixel(screen, 50, 247));
			Phone.press(Phone.RIGHT_SOFT, 3);
		} finally {
			System.arraycopy(first, 0, bag[0], 0, 8);
			System.arraycopy(last, 0, bag[18], 0, 8);
		}
	}

	@Test
	public void theMapScrollsWhileAKeyIsHeld() {
		page(4);
		int y = field("scrollY");
		Phone.hold(Phone.DOWN, 5);
		// Five held updates move the map at least 30, an average of 6 px per update.
		assertTrue(field("scrollY") >= y + 30);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void upgradesTakeTheNextSlotForGoldUpToEight() {
		// This is the live static array, so writing levels[1][0] below changes the game's slot
		// level.
		int[][] levels = (int[][]) Phone.get(MenuScreen.class, "upgradeLevels");
		page(5);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// Only the next slot in order can be upgraded, so slot 0 is refused.
		assertEquals("slot 0 is not next", "\u6682\u65f6\u4e0d\u53ef\u5f3a\u5316!", message());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Hero.gold = 100;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("\u91d1\u94b1\u4e0d\u8db3!", message());
		Phone.press(Phone.FIRE);
		Hero.gold = 200;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("\u5f3a\u5316\u6210\u529f!", message());
		assertEquals(2, levels[1][0]);
		// Level 1 costs 200, which spends all 200 gold and takes the slot to level 2.
		assertEquals("level 1 costs 200", 0, Hero.gold);
		Phone.press(Phone.FIRE);
		// At 8, the cap, another try is refused.
		levels[1][0] = 8;
		Phone.press(Phone.FIRE);
		assertEquals("\u65e0\u6cd5\u518d\u6b21\u8fdb\u5316!", message());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT, 2);
	}

	@Test
	public void theShopSellsAQuantityForGold() {
		page(6);
		Phone.press(Phone.FIRE);
		assertEquals(1, field("quantity"));
		Phone.press(Phone.LEFT);
		// Quantity runs from 1 to 100 and wraps: LEFT from 1 gives 100, then RIGHT twice gives 1
		// and then 2.
		assertEquals("wraps to 100", 100, field("quantity"));
		Phone.press(Phone.RIGHT, 2);
		assertEquals(2, field("quantity"));
		// 10 times 20 per item, times a quantity of 2, is 400.
		assertEquals("price 10 times 20, twice", 400, field("price"));
		Hero.gold = 100;
		Phone.press(Phone.FIRE);
		assertEquals("\u91d1\u94b1\u4e0d\u8db3\uff01", message());
		Phone.press(Phone.FIRE);
		Hero.gold = 1000;
		int swords = Hero.getSlotValue(1, 0);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT, 1);
		Phone.press(Phone.FIRE);
		// 1000 less 400 is 600, and the player gains two swords.
		assertEquals(600, Hero.gold);
		assertEquals(swords + 2, Hero.getSlotValue(1, 0));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT, 2);
	}

	@Test
	public void theSystemMenuSavesThenContinueRestoresAndDeleteEmpties() {
		// State set before the save; each value is checked again after continue.
		Hero.player.setPosition(300, 200);
		Hero.player.setDirection((byte) 2);
		Hero.level = 3;
		GameState.levelExp = 42;
		Hero.gold = 777;
		Hero.player.addItem(AssetLoader.makeItemKey(3, 0, 2));
		Hero.equipSlots[2][0] = 2;
		Hero.equipSlots[2][2] = 1;
		Phone.press(Phone.RIGHT_SOFT);
		// Right soft in play opens the system menu, state 7.
		assertEquals(7, BattleScreen.state);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("\u5b58\u6863\u6210\u529f!", message());
		// Entry 0 of the slot marks it used, and entry 2 holds the saved level 3.
		assertEquals(1, GameData.saveSlots[GameData.lastSlot][0]);
		assertEquals(3, GameData.saveSlots[GameData.lastSlot][2]);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		int volume = GameState.volumeLevel;
		// Steps the volume in the direction that can still move, so the change shows even at 8.
		Phone.press(volume < 8 ? Phone.RIGHT : Phone.LEFT);
		assertEquals(volume < 8 ? volume + 1 : volume - 1, GameState.volumeLevel);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("help", 3, menu.mode);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.until(MainMenu.getInstance());

		// Changes made after the save, which continue must undo.
		Hero.gold = 0;
		Hero.level = 1;
		Hero.player.removeItem(3, 0, 2);
		Phone.openEntry(0);
		// Moves the slot cursor to the slot just saved.
		while (((Integer) Phone.get(MainMenu.getInstance(), "cursor")).intValue() != GameData.lastSlot) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.until(BattleScreen.getInstance());
		Phone.untilState(1);
		assertEquals(300, Hero.player.posX);
		assertEquals(200, Hero.player.posY);
		assertEquals(2, Hero.player.direction);
		assertEquals(3, Hero.level);
		assertEquals(42, GameState.levelExp);
		assertEquals(777, Hero.gold);
		assertEquals(2, Hero.getSlotValue(3, 0));
		assertEquals(2, Hero.equipSlots[2][0]);

		AppHost.getInstance().setScene(MainMenu.getInstance());
		Phone.until(MainMenu.getInstance());
		Phone.openEntry(0);
		while (((Integer) Phone.get(MainMenu.getInstance(), "cursor")).intValue() != GameData.lastSlot) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// Marks the slot used in memory only. Loading record yjlr_lv then reads 0 back, which
		// shows the delete reached the stored record.
		GameData.saveSlots[GameData.lastSlot][0] = 1;
		assertTrue(GameData.getInstance().loadGame("yjlr_lv"));
		assertEquals("deleted and kept in yjlr_lv", 0, GameData.saveSlots[GameData.lastSlot][0]);
		Phone.press(Phone.FIRE);
		Phone.until(BattleScreen.getInstance());
		Phone.untilState(1);
		// Fire on the emptied slot starts a new game at level 1, with the player as the first map
		// object.
		assertEquals("a new game", 1, Hero.level);
		assertSame(Hero.player, BattleScreen.objects[0]);
	}
}
