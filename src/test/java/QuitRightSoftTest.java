/*
 * Opens the quit entry from the main menu, steps to its choice with the left soft key, and expects
 * the right soft key there to end the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitRightSoftTest {
	@Test
	public void theRightSoftKeyInTheChoiceStepEndsTheMidlet() {
		Phone.toMainMenu();
		Phone.openEntry(5);
		Phone.press(Phone.LEFT_SOFT);
		Phone.tap(Phone.RIGHT_SOFT);
		assertTrue(Phone.ended());
	}
}
