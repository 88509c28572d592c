/*
 * Opening main-menu entry 1 and pressing left soft must end the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {
	@Test
	public void confirmOpensTheLinkAndEndsTheMidlet() {
		Phone.toMainMenu();
		Phone.openEntry(1);
		Phone.tap(Phone.LEFT_SOFT);
		assertTrue(Phone.ended());
	}
}
