import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MoreGamesTest {
	@Test
	public void confirmOpensTheLinkAndEndsTheMidlet() {
		Phone.toMainMenu();
		Phone.openEntry(1);
		Phone.tap(Phone.LEFT_SOFT);
		long limit = System.currentTimeMillis() + 10000;
		while (((Boolean) Phone.get(AppHost.getInstance(), "running")).booleanValue() && System.currentTimeMillis() < limit) {
			Thread.yield();
		}
		assertFalse(((Boolean) Phone.get(AppHost.getInstance(), "running")).booleanValue());
	}
}
