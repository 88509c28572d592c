/**
 * The text font: the phone's medium system font and the measures that the screens lay text out
 * with.
 */
public final class Font {
	public static javax.microedition.lcdui.Font font;
	public static byte lineHeight;
	public static int charWidth;
	/** Half a line: drawing at a box's middle less this centres a line in the box. */
	public static int topOffset;

	static {
		load();
	}

	public static void load() {
		font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
				javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM);
		lineHeight = (byte) font.getHeight();
		charWidth = font.charWidth('\u4e2d');
		topOffset = lineHeight >> 1;
	}
}
