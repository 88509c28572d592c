import javax.microedition.lcdui.Graphics;

/**
 * The overlay message that BattleScreen.showOverlay flags: a line of text in a frame, shown for a
 * number of updates or, without one, until fire or a soft key.
 */
public final class MessageBox {
	private static MessageBox instance;
	private String text;
	private int frameId;
	private int timer;

	public static MessageBox getInstance() {
		if (instance == null) {
			instance = new MessageBox();
		}
		return instance;
	}

	public final void show(String text, int updates) {
		this.text = text;
		frameId = 7;
		timer = updates;
		BattleScreen.showOverlay = true;
	}

	public final void show(int frameId, char[] text) {
		this.text = new String(text);
		this.frameId = frameId;
		timer = 0;
		BattleScreen.showOverlay = true;
	}

	public final void update() {
		if (timer > 0) {
			if (--timer == 0) {
				BattleScreen.showOverlay = false;
			}
		} else if (AppHost.isPressed(12304)) {
			BattleScreen.showOverlay = false;
		}
	}

	public final void paint(Graphics g) {
		MenuScreen.drawFrame(g, frameId, 30, 140, 180, 40);
		Draw.drawText(g, text, 120, 160 - Font.topOffset, Graphics.TOP | Graphics.HCENTER, 0xffffff);
	}

	public final void paintLayer(Graphics g) {
	}
}
