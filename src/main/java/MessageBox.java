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

	/** Shown until a key; the press that caused it does not count. */
	public final void show(int frameId, char[] text) {
		this.text = new String(text);
		this.frameId = frameId;
		timer = 0;
		BattleScreen.showOverlay = true;
		AppHost.keyState = 0;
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

	/** The shop that MenuScreen.openCategory opened: its items, the one under the cursor with the quantity, and the price. */
	public final void paintLayer(Graphics g) {
		MenuScreen menu = MenuScreen.getInstance();
		byte[][] row = GameData.shopItems[menu.subCategory];
		MenuScreen.drawFrame(g, 17, 32, 56, 176, 208);
		for (int i = 0; i < row.length; i++) {
			MenuScreen.drawIcon(g, row[i][0], row[i][1], 58 + i % 6 * 26, 100 + i / 6 * 24);
		}
		int i = menu.cursor * 6 + menu.subCursor;
		MenuScreen.drawFrame(g, 100, 58 + menu.subCursor * 26, 100 + menu.cursor * 24, 24, 24);
		menu.drawItemBadge(g, row[i][0], row[i][1], 48, 190, menu.quantity, 0);
		Draw.drawNumber(g, menu.price, 192, 215, 1, 24);
		Draw.drawText(g, "\u8fd4\u56de", 203, 254, 40, 16439945);
	}
}
