import javax.microedition.lcdui.Image;

/**
 * An object that fights: a team, hit points and stats. Team 1 is the player's side and team 2
 * the enemies. Stat 0 is attack, 1 defence and 7 the most hit points.
 */
public class MapActor extends MapObject {
	public byte team;
	public int currentHp;
	public short[] stats = new short[17];
	public int[][] buffs = new int[7][2];
	public int actorIndex;
	/** Updates left before this actor can strike again. */
	protected int cooldown;

	public MapActor() {
		isActor = true;
	}

	public MapActor(Image image, byte[][] bodyFrames, byte[][][] layerFrames, byte[][] indexData, short[][] points) {
		super(image, bodyFrames, layerFrames, indexData, points);
		isActor = true;
	}

	public static boolean isHostile(byte team, byte other) {
		return team == 1 && other == 2 || team == 2 && other == 1;
	}

	public boolean isAlive() {
		return currentHp > 0;
	}

	public int getCount(byte stat) {
		return stats[stat];
	}

	public int distanceTo(MapActor other) {
		return Math.abs(posX - other.posX) + Math.abs(posY - other.posY);
	}

	/** Deals this actor's attack, less the target's defence and at least 1; returns the loss. */
	public int strike(MapActor target) {
		int damage = getCount((byte) 0) - target.getCount((byte) 1);
		damage = damage < 1 ? 1 : damage;
		target.hurt(damage, this);
		return damage;
	}

	public void hurt(int damage, MapActor from) {
		currentHp = currentHp > damage ? currentHp - damage : 0;
	}
}
