/*
 * Boots to the splash screen and checks its path. After two frames the sound question is state 1.
 * The left soft key sets soundLevel 2 and starts the logo at state 3 with track 6, and reaching
 * the main menu switches the current track to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SplashTest {
	@Test
	public void leftSoftKeyTurnsSoundOnThenLogoThenMenu() throws Exception {
		Phone.boot();
		Phone.until(SplashScreen.getInstance());
		Phone.frames(2);
		assertEquals("the sound question", 1, ((Integer) Phone.get(SplashScreen.class, "state")).intValue());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, GameState.soundLevel);
		assertEquals("the logo animation", 3, ((Integer) Phone.get(SplashScreen.class, "state")).intValue());
		assertEquals("track 6 with the logo", 6, GameState.currentSound);
		Phone.until(MainMenu.getInstance());
		assertEquals("track 1 with the menu", 1, GameState.currentSound);
		assertSame(MainMenu.getInstance(), Phone.scene());
	}
}
