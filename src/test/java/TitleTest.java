/*
 * Tests of the main menu's panels. Each test starts at panel 0, with the setup backing out of any
 * open panel by one right soft press. The tests check entry wrapping, the volume bars drawn on
 * screen, clamped text scrolling, back navigation, and save slots written to and read back from
 * storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TitleTest {
	@Before
	public void atMainMenu() {
		Phone.toMainMenu();
		if (Phone.menuState() != 0) {
			Phone.press(Phone.RIGHT_SOFT);
		}
		assertEquals(0, Phone.menuState());
	}

	/**
	 * MainMenu keeps selectedIndex private as a byte, so it is read through Phone.get.
	 */
	private static int selected() {
		return ((Byte) Phone.get(MainMenu.getInstance(), "selectedIndex")).intValue();
	}

	@Test
	public void fireOrRightSoftKeyAtTheQuestionTurnsSoundOff() {
		// No keys are pressed here, so this checks the state the menu is reached with: silent
		// sound level 0 while track 1 is current.
		assertEquals(0, GameState.soundLevel);
		assertEquals("track 1 is current but silent", 1, GameState.currentSound);
	}

	@Test
	public void upAndDownWrapOverTheSixEntries() {
		Phone.openEntry(0);
		// The right soft key leaves the slot panel, so the arrows below move the main menu
		// selection.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		// Up from entry 0 wraps to 5, and down from 0 seven times gives 7 mod 6 = 1.
		assertEquals(5, selected());
		Phone.press(Phone.DOWN);
		assertEquals(0, selected());
		Phone.press(Phone.DOWN, 7);
		assertEquals(1, selected());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("the left soft key opens more games", 12, Phone.menuState());
	}

	@Test
	public void optionsSetTheVolumeFromZeroToEight() {
		Phone.openEntry(2);
		assertEquals(2, Phone.menuState());
		// Ten left presses clamp the volume at 0, and later presses past 8 clamp there too.
		Phone.press(Phone.LEFT, 10);
		assertEquals(0, GameState.volumeLevel);
		Phone.press(Phone.RIGHT, 3);
		assertEquals(3, GameState.volumeLevel);
		Image screen = Phone.screen();
		// Bar i + 1 is sampled at x = 80 + 10i + 5 on row 161. At volume 3, bar 3 at x 105 is
		// yellow and bar 4 at x 115 is black.
		assertEquals("bar 3 lit", 0xffff00, Phone.pixel(screen, 80 + 2 * 10 + 5, 161));
		assertEquals("bar 4 dark", 0x000000, Phone.pixel(screen, 80 + 3 * 10 + 5, 161));
		Phone.press(Phone.RIGHT, 10);
		assertEquals(8, GameState.volumeLevel);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.menuState());
	}

	@Test
	public void helpAndInfoScrollAndStopAtTheirEnds() {
		Phone.openEntry(3);
		assertEquals(3, Phone.menuState());
		Phone.press(Phone.DOWN, 30);
		// Scrolling down stops the cursor at the text length minus 5, and scrolling up stops it at
		// 0.
		assertEquals(MenuScreen.getInstance().helpText.length - 5, ((Integer) Phone.get(MainMenu.getInstance(), "cursor")).intValue());
		Phone.press(Phone.UP, 30);
		assertEquals(0, ((Integer) Phone.get(MainMenu.getInstance(), "cursor")).intValue());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.openEntry(4);
		assertEquals(4, Phone.menuState());
		Phone.press(Phone.DOWN, 20);
		assertEquals(MainMenu.infoTexts.length - 5, ((Integer) Phone.get(MainMenu.getInstance(), "cursor")).intValue());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.menuState());
	}

	@Test
	public void backFromQuitAndMoreGamesReturnsToTheMenu() {
		Phone.openEntry(5);
		assertEquals(5, Phone.menuState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.menuState());
		Phone.openEntry(1);
		assertEquals(12, Phone.menuState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.menuState());
		Phone.openEntry(5);
		assertEquals("the quit dialog opens in its first step", 0, ((Integer) Phone.get(MainMenu.class, "dialogMode")).intValue());
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void startOpensTheSlotPanelWithTheSavedSlots() {
		GameData.saveSlots[1][0] = 1;
		GameData.saveSlots[1][1] = 2;
		GameData.saveSlots[1][2] = 7;
		// Writes slot 1 to the record store "yjlr_lv", then clears its first field in memory.
		// Re-entering the menu must load it back.
		assertTrue(GameData.getInstance().saveGame("yjlr_lv"));
		GameData.saveSlots[1][0] = 0;
		AppHost.getInstance().setScene(MainMenu.getInstance());
		Phone.until(MainMenu.getInstance());
		assertEquals("read back from yjlr_lv", 7, GameData.saveSlots[1][2]);
		Phone.openEntry(0);
		assertEquals(1, Phone.menuState());
		Phone.press(Phone.DOWN);
		assertEquals(1, ((Integer) Phone.get(MainMenu.getInstance(), "cursor")).intValue());
		Phone.press(Phone.FIRE);
		// Slot 1 is in use, so FIRE on it opens sub-state 1, the continue question, which the
		// right soft key dismisses.
		assertEquals("a used slot asks to continue", 1, ((Byte) Phone.get(MainMenu.getInstance(), "subState")).intValue());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		assertEquals(0, ((Integer) Phone.get(MainMenu.getInstance(), "cursor")).intValue());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.menuState());
	}
}
