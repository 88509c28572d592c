import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers. Text from tables is a row of glyph numbers drawn from the glyph sheets
 * GameData.navIcons ("/j/n0" to "/j/n6"), 12 px a glyph; style -1 takes sheet 0. While the clip
 * is on, images and glyphs are cut to the clip rectangle, as the HUD bars are.
 */
public final class Draw {
	private static final int GLYPH = 12;
	private static boolean clipEnabled;
	private static int clipX, clipY, clipW, clipH;

	public static void setClipEnabled(boolean on) {
		clipEnabled = on;
	}

	public static void clipTo(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	/** Sets and turns on the clip; a negative width turns it off. */
	public static void setClip(int x, int y, int w, int h) {
		clipTo(x, y, w, h);
		clipEnabled = w >= 0;
	}

	public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
		if (image != null) {
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
		}
	}

	public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
		if (image == null || w <= 0 || h <= 0) {
			return;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if (clipEnabled) {
			g.clipRect(clipX, clipY, clipW, clipH);
		}
		g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Graphics.drawRGB cut to the clip, as MIDP has it; MicroEmulator's own throws for pixels off
	 * the screen, such as the cooldown masks while the slot bar slides out.
	 */
	public static void drawRGB(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int w, int h, boolean alpha) {
		int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
		int right = Math.min(x + w, g.getClipX() + g.getClipWidth()), bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
		if (right > left && bottom > top) {
			g.drawRGB(rgb, offset + (top - y) * scanLength + left - x, scanLength, left, top, right - left, bottom - top, alpha);
		}
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setFont(Font.font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static void drawBorderedString(Graphics g, String text, int x, int y, int anchor, int color, int border) {
		for (int d = 0; d < 4; d++) {
			drawText(g, text, x + (d == 0 ? -1 : d == 1 ? 1 : 0), y + (d == 2 ? -1 : d == 3 ? 1 : 0), anchor, border);
		}
		drawText(g, text, x, y, anchor, color);
	}

	/** Glyph number n of the sheet that the style picks, its top-left corner at x, y. */
	public static void drawGlyph(Graphics g, int n, int style, int x, int y) {
		Image sheet = GameData.navIcons[style < 0 ? 0 : style];
		if (sheet == null) {
			return;
		}
		int cols = sheet.getWidth() / GLYPH;
		n %= cols * (sheet.getHeight() / GLYPH);
		drawRegion(g, sheet, n % cols * GLYPH, n / cols * GLYPH, GLYPH, GLYPH, 0, x, y);
	}

	/** A row of glyphs placed as one box by the anchor. */
	public static void drawSprite(Graphics g, short[] glyphs, int style, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= glyphs.length * GLYPH >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= glyphs.length * GLYPH;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= GLYPH >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= GLYPH;
		}
		for (int i = 0; i < glyphs.length; i++) {
			drawGlyph(g, glyphs[i], style, x + i * GLYPH, y);
		}
	}

	public static void drawIconFrame(Graphics g, int n, int x, int y, int style, int anchor) {
		drawSprite(g, new short[] { (short) n }, style, x, y, anchor);
	}

	/** The digits of a number, glyphs 0 to 9 of the style's sheet. */
	public static void drawNumber(Graphics g, int number, int x, int y, int style, int anchor) {
		String text = String.valueOf(number < 0 ? -number : number);
		short[] digits = new short[text.length()];
		for (int i = 0; i < digits.length; i++) {
			digits[i] = (short) (text.charAt(i) - '0');
		}
		drawSprite(g, digits, style, x, y, anchor);
	}

	/** Fills the area black, then draws face frame n over its centre when n is above 0. */
	public static void drawBackground(Graphics g, int n, int x, int y, int w, int h) {
		fillRect(g, 0, x, y, w, h);
		if (n > 0 && AssetLoader.faces != null) {
			AssetLoader.faces.drawFrame(g, n, x + (w >> 1), y + (h >> 1));
		}
	}

	public static void drawEffect(Graphics g, int frame, int transform, int x, int y) {
		GameData.effectAtlas.drawFrameWithTransform(g, frame, x, y, transform);
	}
}
