import javax.microedition.lcdui.Image;

/**
 * A trap: while the player's box touches it, he loses flags[2] hp every 25 updates.
 */
public class MapTrap extends MapObject {
	private int cooldown;

	public MapTrap(Image image, byte[][] bodyFrames, byte[][][] layerFrames, byte[][] indexData, short[][] points) {
		super(image, bodyFrames, layerFrames, indexData, points);
	}

	public void tick() {
		super.tick();
		Hero player = Hero.player;
		if (cooldown > 0) {
			cooldown--;
		} else if (player.isAlive() && overlaps(player.posX, player.posY, player.points[0])) {
			cooldown = 25;
			player.hurt(flags[2], null);
		}
	}
}
