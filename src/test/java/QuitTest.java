/*
 * Opens the quit entry, and the left soft key moves the static dialogMode from step 0 to the
 * choice step 1. A second left soft tap must end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
	@Test
	public void twoConfirmsOpenTheChannelAndEndTheMidlet() {
		Phone.toMainMenu();
		Phone.openEntry(5);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("the choice dialog", 1, ((Integer) Phone.get(MainMenu.class, "dialogMode")).intValue());
		Phone.tap(Phone.LEFT_SOFT);
		assertTrue(Phone.ended());
	}
}
