/**
 * A map exit: an invisible 32x32 zone around its position. When the player's foot enters it, the
 * game loads map flags[2] and places him on tile flags[3], flags[4], facing flags[5].
 */
public class MapMover extends MapObject {
	public void tick() {
		Hero player = Hero.player;
		if (Math.abs(player.posX - posX) < 16 && Math.abs(player.posY - posY) < 16) {
			GameData.targetStage = flags[2];
			GameData.spawnX = (flags[3] << 4) + 8;
			GameData.spawnY = (flags[4] << 4) + 8;
			GameData.spawnZ = flags[5];
			BattleScreen.getInstance().setState(0);
		}
	}

	public boolean isVisible() {
		return false;
	}
}
