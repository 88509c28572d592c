/*
 * Drives the running game by key presses to check stage events: map 2's loading event, which tells
 * a story, asks a question and goes on by the answer; the flag that stops a played event from
 * coming back, even after a save and load; and two shopkeepers, one paid in gold and one in jade.
 * Each test starts from a new game on map 1. Phone.press waits two frames after each key, so the
 * game has updated before the next assert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class EventsTest {
	@Before
	public void newGame() {
		Phone.boot();
		Phone.newGame();
		// Clears any overlay left by an earlier test, so message() sees only the messages this
		// test raises.
		BattleScreen.showOverlay = false;
	}

	/** Walks through map 1's exit; map 2 then loads. */
	private static void toMap2() {
		// 29 * 16 + 8 is the centre of tile 29 in the (tile << 4) + 8 form that MapMover uses.
		// Starting 30 px left of it and holding right for 12 updates walks the player into map 1's
		// exit.
		Phone.place(29 * 16 + 8 - 30, 5 * 16 + 8, 3);
		Phone.hold(Phone.RIGHT, 12);
		// State 0 is what MapMover sets at the exit. The loop waits through that state and through
		// play on the old map. It stops on any other state, such as the event wait 6, or on play
		// on map 2.
		while (BattleScreen.state == 0 || BattleScreen.state == 1 && GameData.mapIndex != 2) {
			Phone.frames(1);
		}
		assertEquals(2, GameData.mapIndex);
	}

	private static String message() {
		// Null unless the overlay shows, so an assert on the text also checks that it is on
		// screen.
		return BattleScreen.showOverlay ? (String) Phone.get(MessageBox.getInstance(), "text") : null;
	}

	@Test
	public void aLoadingEventTellsAStoryAsksAndGoesOnByTheChoice() {
		toMap2();
		assertEquals("the wait state", 6, BattleScreen.state);
		MenuScreen menu = MenuScreen.getInstance();
		assertTrue(MenuScreen.storyActive);
		assertNotNull("its picture", Phone.get(menu, "storyImage"));
		// Nine updates at one glyph per 4 updates give 2; the range 1 to 3 leaves a frame of slack
		// either way.
		Phone.frames(9);
		int slow = ((Byte) Phone.get(menu, "charIndex")).intValue();
		assertTrue("a glyph every 4 updates", slow >= 1 && slow <= 3);
		Phone.hold(Phone.FIRE, 4);
		// Folds the line index in at 10 per line, so progress that crosses a line break still
		// counts.
		int fast = ((Byte) Phone.get(menu, "charIndex")).intValue() + 10 * ((Byte) Phone.get(menu, "lineIndex")).intValue();
		assertTrue("fire speeds it", fast >= slow + 4);
		// Painting in the middle of the story must not throw.
		assertNotNull(Phone.screen());
		long limit = System.currentTimeMillis() + 20000;
		while (MenuScreen.storyActive && System.currentTimeMillis() < limit) {
			Phone.frames(1);
		}
		assertFalse("it ends by itself", MenuScreen.storyActive);
		Phone.frames(2);
		assertTrue("the question", ((Boolean) Phone.get(BattleScreen.getInstance(), "dialogVisible")).booleanValue());
		// This colour at 230, 100 comes from the face that a step 3 row drew in place of the map.
		assertEquals("over the face, in place of the map", 0xc8aa8c, Phone.pixel(Phone.screen(), 230, 100));
		StringBuffer text = new StringBuffer();
		// One glyph more than fits in 152 px. With glyphs 12 px wide, 152 / 12 = 12 and the loop
		// adds 13, so the second line holds only the last one.
		for (int i = 0; i <= 152 / Font.font.charWidth('\u6751'); i++) {
			text.append('\u6751');
		}
		// Replaces the event's question with this long text; the event still reads the answer
		// through pollSelection.
		BattleScreen.getInstance().setDialog(text.toString(), "\u662f", "\u5426");
		assertEquals(2, ((Byte) Phone.get(BattleScreen.getInstance(), "dialogLineCount")).intValue());
		assertEquals("the glyph past 152 px", 1, ((char[][]) Phone.get(BattleScreen.getInstance(), "dialogLines"))[1].length);
		// DOWN moves to the second option and UP moves back to the first, which makes the event go
		// on to the next step.
		Phone.press(Phone.DOWN);
		assertEquals(1, ((Byte) Phone.get(BattleScreen.getInstance(), "dialogChoice")).intValue());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		assertTrue("yes goes on to the picture", MenuScreen.storyActive);
		// A story row with a picture only. With no text to finish it stays open until fire, which
		// the 70 updates below confirm.
		assertNull("which has no text", Phone.get(menu, "storyLines"));
		assertTrue("after the flash picture", BattleScreen.showFlash);
		assertEquals(2, BattleScreen.getInstance().flashImage);
		Phone.frames(70);
		assertTrue("so it waits for confirm", MenuScreen.storyActive);
		Phone.press(Phone.FIRE);
		Phone.untilState(1);
		// Flag 1 is set when the event's last step ends, and hidePictures then clears the face and
		// the flash.
		assertTrue(GameData.flagSet[1]);
		assertTrue("face and flash gone", Phone.pixel(Phone.screen(), 230, 100) != 0xc8aa8c);
	}

	/**
	 * Flag 1, set before the save, must come back from record yjlr_1 after it is cleared. Leaving
	 * to the main menu and back reloads the game with the flag set, so find skips map 2's loading
	 * event.
	 */
	@Test
	public void anEventDoneOnceIsNotPlayedAgainAlsoAfterSaveAndContinue() {
		GameData.flagSet[1] = true;
		GameData.lastSlot = 0;
		assertTrue(GameData.getInstance().saveGame("yjlr_1"));
		GameData.flagSet[1] = false;
		assertTrue(GameData.getInstance().loadGame("yjlr_1"));
		assertTrue("kept by the save", GameData.flagSet[1]);
		AppHost.getInstance().setScene(MainMenu.getInstance());
		Phone.until(MainMenu.getInstance());
		AppHost.getInstance().setScene(BattleScreen.getInstance());
		Phone.until(BattleScreen.getInstance());
		Phone.untilState(1);
		toMap2();
		Phone.frames(3);
		assertEquals("no story this time", 1, BattleScreen.state);
		assertFalse(MenuScreen.storyActive);
	}

	@Test
	public void shopkeepersSellForGoldAndForJade() {
		// The centre of tile 3, 32. Fire here is within 32 px of a fire event, and its shop row
		// raises showMessageLayer.
		Phone.place(3 * 16 + 8, 32 * 16 + 8, 1);
		Phone.press(Phone.FIRE);
		assertEquals(6, BattleScreen.state);
		assertTrue(BattleScreen.showMessageLayer);
		MenuScreen menu = MenuScreen.getInstance();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals("armour at 10 times 20", 200, menu.price);
		Hero.gold = 100;
		Phone.press(Phone.FIRE);
		assertEquals("\u91d1\u94b1\u4e0d\u8db3\uff01", message());
		assertNotNull(Phone.screen());
		// Fire dismisses the refusal before the next try.
		Phone.press(Phone.FIRE);
		Hero.gold = 1000;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// Buying with 1000 gold leaves 800 and one item in slot 2, 0.
		assertEquals(800, Hero.gold);
		assertEquals(1, Hero.getSlotValue(2, 0));
		Phone.press(Phone.FIRE);
		// Right soft closes the shop; the event then ends and play resumes.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.untilState(1);
		assertFalse(BattleScreen.showMessageLayer);

		Phone.place(6 * 16 + 8, 32 * 16 + 8, 1);
		Phone.press(Phone.FIRE);
		assertTrue(BattleScreen.showMessageLayer);
		Phone.press(Phone.FIRE);
		assertEquals("the sword at 30 jade", 30, menu.price);
		Phone.press(Phone.FIRE);
		assertEquals("\u7fe1\u7fe0\u4e0d\u8db3\uff01", message());
		Phone.press(Phone.FIRE);
		// Thirty of slot 9, 0 pay for the sword. The purchase takes all of them and leaves gold at
		// 800, so this shop charges that slot instead of gold.
		Hero.player.addItem(AssetLoader.makeItemKey(9, 0, 30));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(0, Hero.getSlotValue(9, 0));
		assertEquals(1, Hero.getSlotValue(1, 1));
		assertEquals(800, Hero.gold);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.untilState(1);
	}
}
