import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames. Its file holds the frame table, one row {sx, sy, w, h, dx, dy} a frame, and
 * then the sheet's PNG. A frame is drawn with its top-left corner at x + dx, y + dy.
 */
public final class ImageBank {
	private Image image;
	private short[][] frames;

	public static ImageBank load(String path) {
		ImageBank bank = new ImageBank();
		try {
			DataInputStream in = new DataInputStream(bank.getClass().getResourceAsStream(path));
			bank.frames = ImageLoader.readShortTable(in);
			bank.image = Image.createImage(in);
			in.close();
		} catch (Exception e) {
			return null;
		}
		return bank;
	}

	public final void drawFrame(Graphics g, int frame, int x, int y) {
		drawFrameWithTransform(g, frame, x, y, 0);
	}

	public final void drawFrameWithTransform(Graphics g, int frame, int x, int y, int transform) {
		short[] f = frames[frame];
		Draw.drawRegion(g, image, f[0], f[1], f[2], f[3], transform, x + f[4], y + f[5]);
	}

	/** Draws the part of the sheet at x, y, w, h at the same place on the screen. */
	public final void drawRegion(Graphics g, int x, int y, int w, int h) {
		Draw.drawRegion(g, image, x, y, w, h, 0, x, y);
	}
}
