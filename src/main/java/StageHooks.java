/**
 * What a map does when it starts: it plays track 2 while sound is on.
 */
public final class StageHooks {
	public static void reset() {
		GameState.stop();
	}

	public static void start(int mapIndex) {
		GameState.play((byte) 2);
	}
}
