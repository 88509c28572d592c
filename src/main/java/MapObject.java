import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An object of the map. Its frames come from its ".a" file: bodyFrames are sheet regions {sx, sy,
 * w, h}; layerFrames[anim] are poses {body frame, dx, dy, transform}; indexData[anim] is the
 * pose shown at each tick of the animation; points[0] is its box {left, top, right, bottom}
 * around its position, the foot point. Flag byte 0 is the depth, byte 1 the kind bits.
 */
public class MapObject {
	public Image image;
	public byte[][] bodyFrames;
	public byte[][][] layerFrames;
	public byte[][] indexData;
	public short[][] points;
	public int posX;
	public int posY;
	public int depth;
	public boolean isActor;
	public byte[] flags;
	public byte direction;
	protected int anim;
	protected int frame;

	public MapObject() {
	}

	public MapObject(Image image, byte[][] bodyFrames, byte[][][] layerFrames, byte[][] indexData, short[][] points) {
		this.image = image;
		this.bodyFrames = bodyFrames;
		this.layerFrames = layerFrames;
		this.indexData = indexData;
		this.points = points;
	}

	/** The kind code of flag byte 1: 3 blocker, 4 trap, 5 spawner, 7 and 8 chain parts. */
	public static byte getType(byte kind) {
		if ((kind & 8) != 0) return 4;
		if ((kind & 4) != 0) return 3;
		if ((kind & 0x40) != 0) return 7;
		if ((kind & 0x80) != 0) return 8;
		if ((kind & 0x10) != 0) return 5;
		return 0;
	}

	public void init(short[] position, byte[] flags) {
		this.flags = flags;
		posX = position[0];
		posY = position[1];
		depth = flags[0];
		anim = 0;
		frame = 0;
	}

	/** Only the player has a spawn of its own. */
	public void setSpawn(int x, int y) {
	}

	public int frameCount(int anim) {
		return indexData[anim].length;
	}

	/** Advances the animation one tick, looping. */
	public void tick() {
		frame = frame + 1 >= frameCount(anim) ? 0 : frame + 1;
	}

	public boolean isVisible() {
		return image != null && posX > BattleScreen.cameraX - 64 && posX < BattleScreen.cameraX + 304
				&& posY > BattleScreen.cameraY - 32 && posY < BattleScreen.cameraY + 384;
	}

	public void paint(Graphics g) {
		drawAnim(g, anim, frame, posX - BattleScreen.cameraX, posY - BattleScreen.cameraY);
	}

	public void drawAnim(Graphics g, int anim, int frame, int x, int y) {
		byte[] pose = layerFrames[anim][indexData[anim][frame]];
		byte[] body = bodyFrames[pose[0]];
		Draw.drawRegion(g, image, body[0] & 0xff, body[1] & 0xff, body[2] & 0xff, body[3] & 0xff,
				pose[3], x + pose[1], y + pose[2]);
	}

	/** True when this object's box and the box around x, y overlap. */
	public boolean overlaps(int x, int y, short[] box) {
		short[] own = points[0];
		return posX + own[0] < x + box[2] && x + box[0] < posX + own[2]
				&& posY + own[1] < y + box[3] && y + box[1] < posY + own[3];
	}

	public void release() {
		image = null;
	}

	/** Called when the object leaves the map. */
	public void dispose() {
		release();
	}
}
