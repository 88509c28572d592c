import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The world's update in play, the player's exp, and the sound. Tracks are "/s/<id>.wav"; sound
 * level 0 plays nothing, and the volume runs from 0 to 8.
 */
public final class GameState {
	public static int soundLevel;
	public static int volumeLevel = 4;
	public static int currentSound = -1;
	private static Player track;

	/** 0 free to act, 1 attacking. */
	public static byte phase;
	private static int actionTimer;
	/** Exp gathered in the current level; levelExpMax() of it raises the level. */
	public static int levelExp;
	/** The hero sheet. */
	public ImageBank data;
	private static GameState instance;

	public static GameState getInstance() {
		if (instance == null) {
			instance = new GameState();
		}
		return instance;
	}

	public static void play(byte id) {
		currentSound = id;
		if (soundLevel == 0) {
			return;
		}
		try {
			track = Manager.createPlayer(AppHost.getHost().getClass().getResourceAsStream("/s/" + id + ".wav"), "audio/x-wav");
			track.realize();
			track.setLoopCount(-1);
			applyVolume(id);
			track.start();
		} catch (Exception e) {
			track = null;
		}
	}

	public static void stop() {
		currentSound = -1;
		if (track != null) {
			track.close();
			track = null;
		}
	}

	/** Sets the playing track's volume from volumeLevel when it is the track id. */
	public static void applyVolume(int id) {
		if (track != null && id == currentSound) {
			VolumeControl volume = (VolumeControl) track.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(volumeLevel * 100 / 8);
			}
		}
	}

	public final void loadData() {
		data = ImageBank.load("/a/hero");
	}

	public final void setPhase(byte phase) {
		GameState.phase = phase;
	}

	public static int levelExpMax() {
		return Hero.level * 100;
	}

	public static void addComboReward(int exp) {
		addExp(exp);
	}

	/** Each full levelExpMax() raises the level, heals fully and shows message 0. */
	public static void addExp(int exp) {
		levelExp += exp;
		while (levelExp >= levelExpMax()) {
			levelExp -= levelExpMax();
			Hero.level++;
			Hero.player.initialize();
			BattleScreen.getInstance().queueMessage(new short[] { 0 });
		}
	}

	/** A kill's pay: exp, gold (message 5), and the drop {type, id, count, chance in 100} (message 4). */
	public static void reward(int exp, int gold, byte[] drop) {
		addExp(exp);
		Hero.score += exp;
		Hero.addGold(gold);
		BattleScreen.getInstance().queueMessage(new short[] { 5, (short) gold });
		if (ImageLoader.random(1, 100) <= drop[3]) {
			Hero.player.addItem(AssetLoader.makeItemKey(drop[0], drop[1], drop[2]));
			BattleScreen.getInstance().queueMessage(new short[] { 4, drop[0], drop[1], drop[2] });
		}
	}

	public static void gameOver() {
		MessageBox.getInstance().show(5, "\u6e38\u620f\u7ed3\u675f".toCharArray());
		BattleScreen.getInstance().setState(4);
		BattleScreen.requestRedraw();
	}

	/**
	 * Moves the actor by dx, then by dy, each only when its box stays off blocked cells (any
	 * attribute but 0, and outside the map) and off blockers.
	 */
	public static void move(MapActor actor, int dx, int dy) {
		if (free(actor, actor.posX + dx, actor.posY)) {
			actor.posX += dx;
		}
		if (free(actor, actor.posX, actor.posY + dy)) {
			actor.posY += dy;
		}
	}

	private static boolean free(MapActor actor, int x, int y) {
		short[] box = actor.points[0];
		TileMap map = TileMap.getInstance();
		for (int c = 0; c < 4; c++) {
			int cx = x + box[(c & 1) == 0 ? 0 : 2] - (c & 1);
			int cy = y + box[c < 2 ? 1 : 3] - (c >> 1);
			if (map.getAttribute(cx >> 4, cy >> 4) != 0) {
				return false;
			}
		}
		for (int i = 0; i < BattleScreen.objectCount; i++) {
			MapObject o = BattleScreen.objects[i];
			if (o instanceof MapBlocker && o.overlaps(x, y, box)) {
				return false;
			}
		}
		return true;
	}

	/** Play: the soft keys open the menus, fire strikes, the arrows walk, 1/3/7/9 use the quick slots; then every object ticks. */
	public final void update() {
		Hero player = Hero.player;
		Hero.playTime++;
		if (BattleScreen.showOverlay) {
			MessageBox.getInstance().update();
		}
		if (AppHost.isPressed(4096)) {
			BattleScreen.getInstance().setState(2);
			return;
		}
		if (AppHost.isPressed(8192)) {
			MenuScreen.getInstance().resetState();
			BattleScreen.getInstance().setState(7);
			return;
		}
		if (phase == 1 && --actionTimer <= 0) {
			phase = 0;
		}
		if (phase == 0) {
			if (AppHost.isPressed(16)) {
				phase = 1;
				actionTimer = 8;
				player.setAnimation(2);
				int x = player.posX + (player.direction == 2 ? -16 : player.direction == 3 ? 16 : 0);
				int y = player.posY + (player.direction == 0 ? 16 : player.direction == 1 ? -16 : 0);
				for (int i = BattleScreen.actorCount - 1; i >= 0; i--) {
					MapActor foe = BattleScreen.actors[i];
					if (foe.team == 2 && foe.isAlive() && Math.abs(foe.posX - x) + Math.abs(foe.posY - y) < 24) {
						player.strike(foe);
					}
				}
			} else {
				int dx = AppHost.isHeld(1) ? 3 : AppHost.isHeld(2) ? -3 : 0;
				int dy = AppHost.isHeld(4) ? 3 : AppHost.isHeld(8) ? -3 : 0;
				if (dx != 0 || dy != 0) {
					player.setDirection((byte) (dx > 0 ? 3 : dx < 0 ? 2 : dy > 0 ? 0 : 1));
					move(player, dx, dy);
				}
				player.setAnimation(dx != 0 || dy != 0 ? 1 : 0);
			}
		}
		for (int b = 0; b < 4; b++) {
			if (AppHost.isPressed(32 << b)) {
				useSlot(Hero.equipped[b]);
			}
		}
		for (int i = 0; i < BattleScreen.objectCount; i++) {
			BattleScreen.objects[i].tick();
		}
	}

	/**
	 * A quick slot {kind, id, cooldown}: kind 11 is skill id, which strikes every enemy within 48
	 * px for attack times its level, then waits column 6 of its skill row; another kind is an
	 * item of that type, used when the bag holds one, then waits 50.
	 */
	private static void useSlot(short[] slot) {
		Hero player = Hero.player;
		if (slot[0] == 0 || slot[2] > 0) {
			return;
		}
		if (slot[0] == 11) {
			for (int i = BattleScreen.actorCount - 1; i >= 0; i--) {
				MapActor foe = BattleScreen.actors[i];
				if (foe.team == 2 && foe.isAlive() && player.distanceTo(foe) < 48) {
					int damage = player.getCount((byte) 0) * Hero.skillLevels[slot[1]] - foe.getCount((byte) 1);
					foe.hurt(damage < 1 ? 1 : damage, player);
				}
			}
			BattleScreen.getInstance().addEffect(8, 1, 0, player.posX, player.posY - 8, 0, 0);
			slot[2] = GameData.skillStats[slot[1]][6];
		} else if (Hero.getSlotValue(slot[0], slot[1]) > 0) {
			player.useItem(slot[0], slot[1]);
			slot[2] = 50;
		}
	}
}
