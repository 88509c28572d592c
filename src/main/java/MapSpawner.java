import javax.microedition.lcdui.Image;

/**
 * An enemy: team 2, stats from row flags[2] of enemy.d, where column 17 is the exp and 18 the
 * gold it gives. It walks to the target that BattleScreen.findTarget picks and strikes it when
 * within 24 px, once every 25 updates. At 0 hp it is removed and pays the player.
 */
public class MapSpawner extends MapActor {
	private short[] row;

	public MapSpawner(Image image, byte[][] bodyFrames, byte[][][] layerFrames, byte[][] indexData, short[][] points) {
		super(image, bodyFrames, layerFrames, indexData, points);
	}

	public void init(short[] position, byte[] flags) {
		super.init(position, flags);
		team = 2;
		row = GameData.enemyStats[flags[2]];
		System.arraycopy(row, 0, stats, 0, stats.length);
		currentHp = stats[7];
	}

	public void tick() {
		super.tick();
		if (cooldown > 0) {
			cooldown--;
		}
		int target = BattleScreen.findTarget(this);
		if (target < 0 || !isAlive()) {
			return;
		}
		MapActor foe = BattleScreen.actors[target];
		if (distanceTo(foe) > 24) {
			GameState.move(this, sign(foe.posX - posX) * 2, sign(foe.posY - posY) * 2);
		} else if (cooldown == 0 && foe.isAlive()) {
			cooldown = 25;
			strike(foe);
		}
	}

	private static int sign(int v) {
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	public void hurt(int damage, MapActor from) {
		super.hurt(damage, from);
		BattleScreen battle = BattleScreen.getInstance();
		battle.setProgress(currentHp, stats[7]);
		battle.addCombo();
		battle.addEffect(6, 0, 0, posX, posY - 16, 0, -1);
		if (!isAlive()) {
			GameState.reward(row[17], row[18], GameData.enemyDrops[flags[2]]);
			battle.removeUnit(this);
		}
	}
}
