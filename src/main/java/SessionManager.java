import javax.microedition.lcdui.Graphics;

/**
 * The stage's events. select picks the stage whose events the map holds.
 */
public final class SessionManager {
	public static boolean active;
	private static SessionManager instance;
	private int stage;

	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public final void select(int stage) {
		this.stage = stage;
	}

	public final boolean isPending() {
		return false;
	}

	/** Starts play on the loaded map. */
	public final void begin() {
		BattleScreen.getInstance().setState(1);
	}

	public final void tick() {
	}

	public final void checkEnd() {
	}

	public final void paint(Graphics g) {
	}

	public final void reset() {
		active = false;
	}
}
