import javax.microedition.lcdui.Graphics;

/**
 * The stage's events, read from "/data/sp<stage>.d" into GameData.stageSpecial. An event is a
 * table: row 0 is {when, flag, x, y}, where when 0 plays it at loading and when 1 plays it on
 * fire within 32 px of x, y; a flag of 0 or more is set in GameData.flagSet once the event ends,
 * and a flagged event is not played again. Each later row is a step: {0, story, picture} tells
 * story tt<story> over picture tt<picture>; {1, text, step} asks GameData.names[text] and goes
 * on at that step for the second option; {2, category, row} opens shop row, paid in gold
 * (category 0) or jade (1); {3, face} draws face in place of the map, -1 gives the map back;
 * {4, face} shows face as the flash picture over the screen, -1 hides it. Those two go on to
 * the next step at once, and neither is left showing once the event ends. While an event plays
 * the battle waits in state 6.
 */
public final class SessionManager {
	/** True while play watches for events. */
	public static boolean active;
	private static SessionManager instance;
	private short[][] event;
	private int step;
	private boolean started;

	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	/** Forgets any event of the map left. */
	public final void select(int stage) {
		event = null;
	}

	/** Takes up the first unplayed event that plays at loading. */
	public final boolean isPending() {
		return find(0, 0, 0);
	}

	/** Starts play on the loaded map, watching for events. */
	public final void begin() {
		active = true;
		BattleScreen.getInstance().setState(1);
	}

	private boolean find(int when, int x, int y) {
		for (int e = 0; GameData.stageSpecial != null && e < GameData.stageSpecial.length; e++) {
			short[] head = GameData.stageSpecial[e][0];
			if (head[0] == when && (head[1] < 0 || !GameData.flagSet[head[1]])
					&& (when == 0 || Math.abs(head[2] - x) + Math.abs(head[3] - y) < 32)) {
				event = GameData.stageSpecial[e];
				step = 1;
				started = false;
				return true;
			}
		}
		return false;
	}

	/** In play, starts an event on fire; in state 6, runs the event's step. */
	public final void tick() {
		if (event == null) {
			if (BattleScreen.state == 1 && AppHost.isPressed(16) && find(1, Hero.player.posX, Hero.player.posY)) {
				BattleScreen.getInstance().setState(6);
			}
			return;
		}
		if (step >= event.length) {
			if (event[0][1] >= 0) {
				GameData.flagSet[event[0][1]] = true;
			}
			event = null;
			hidePictures();
			return;
		}
		short[] row = event[step];
		switch (row[0]) {
		case 0:
			if (!started) {
				MenuScreen.getInstance().loadStory((byte) row[1], (byte) row[2]);
			} else if (MenuScreen.storyActive) {
				MenuScreen.getInstance().updateStory();
			} else {
				next(step + 1);
				return;
			}
			break;
		case 1:
			if (!started) {
				BattleScreen.getInstance().setDialog(GameData.names[row[1]], "\u662f", "\u5426");
			} else {
				int choice = BattleScreen.getInstance().pollSelection();
				if (choice >= 0) {
					next(choice == 0 ? step + 1 : row[2]);
				}
				return;
			}
			break;
		case 2:
			if (!started) {
				MenuScreen.getInstance().openCategory(row[1], row[2]);
			} else if (BattleScreen.showMessageLayer) {
				MenuScreen.getInstance().updateItemSelect();
			} else {
				next(step + 1);
				return;
			}
			break;
		case 3:
			BattleScreen.getInstance().portrait = row[1];
			next(step + 1);
			tick();
			return;
		case 4:
			BattleScreen.showFlash = row[1] >= 0;
			BattleScreen.getInstance().flashImage = row[1];
			next(step + 1);
			tick();
			return;
		}
		started = true;
	}

	private void next(int step) {
		this.step = step;
		started = false;
		BattleScreen.requestRedraw();
	}

	/** Back to play once the event has ended. */
	public final void checkEnd() {
		if (event == null && BattleScreen.state == 6) {
			begin();
		}
	}

	/** The event's story, dialog and shop draw themselves; the wait shows nothing of its own. */
	public final void paint(Graphics g) {
	}

	/** A new load ends any event left running, with its story and shop. */
	public final void reset() {
		active = false;
		event = null;
		MenuScreen.storyActive = false;
		BattleScreen.showMessageLayer = false;
		hidePictures();
	}

	/** Gives the map back and hides the flash picture. */
	private static void hidePictures() {
		BattleScreen.getInstance().portrait = -1;
		BattleScreen.showFlash = false;
	}
}
