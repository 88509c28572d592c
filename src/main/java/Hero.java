import javax.microedition.lcdui.Graphics;

/**
 * The player in the map and his lasting state. inventory holds every item row {type, id, count,
 * enhance, extra count, extras...}: rows 0 to 8 are the equipment slots (slot t takes items of
 * type t), then 24 bag cells for each type 1 to 9, then the four quick slots {kind, id,
 * cooldown}, then the skill levels. equipSlots, bagItems, equipped and skillLevels are views of
 * those rows, so a save keeps them all.
 */
public final class Hero extends MapActor {
	public static Hero player;
	public static int gold;
	public static int money;
	public static int level = 1;
	public static short[][] inventory;
	public static short[][] equipSlots;
	public static short[][][] bagItems;
	public static short[][] equipped;
	public static short[] skillLevels;
	public static byte[] unlocked;
	public static int flags;
	public static int score;
	public static int playTime;
	public static short[][] stageData;
	public static short[][][] scripts;
	private static final int BAG = 24;

	private Hero() {
		team = 1;
		points = new short[][] { { -6, -4, 6, 0 } };
	}

	public static Hero getInstance() {
		return player;
	}

	/** Creates the player once and points the views at the current inventory. */
	public static void prepare() {
		if (player == null) {
			player = new Hero();
		}
		if (inventory == null) {
			inventory = new short[9 + 9 * BAG + 5][];
			for (int i = 0; i < inventory.length - 1; i++) {
				inventory[i] = new short[i < 9 + 9 * BAG ? 8 : 3];
			}
			skillLevels = inventory[inventory.length - 1] = new short[32];
			for (int i = 0; i < skillLevels.length; i++) {
				skillLevels[i] = 1;
			}
		}
		equipSlots = new short[9][];
		System.arraycopy(inventory, 0, equipSlots, 0, 9);
		bagItems = new short[10][BAG][];
		for (int t = 1; t < 10; t++) {
			System.arraycopy(inventory, 9 + (t - 1) * BAG, bagItems[t], 0, BAG);
		}
		equipped = new short[4][];
		System.arraycopy(inventory, 9 + 9 * BAG, equipped, 0, 4);
		skillLevels = inventory[inventory.length - 1];
	}

	/** A new game: level 1, a little gold, skills at level 1, three potions, the first skill and the potions in quick slots 1 and 3. */
	public static void reset() {
		inventory = null;
		prepare();
		level = 1;
		gold = 100;
		money = score = playTime = flags = 0;
		GameState.levelExp = 0;
		unlocked = new byte[0];
		stageData = new short[0][];
		scripts = new short[0][][];
		GameData.spawnX = -1;
		player.addItem(AssetLoader.makeItemKey(9, 1, 3));
		equipped[0][0] = 11;
		equipped[1][0] = 9;
		equipped[1][1] = 1;
	}

	public static void addGold(int amount) {
		gold += amount;
	}

	/** How many of the item the bag holds. */
	public static int getSlotValue(int type, int id) {
		int count = 0;
		for (int c = 0; c < BAG; c++) {
			if (bagItems[type][c][0] == type && bagItems[type][c][1] == id) {
				count += bagItems[type][c][2];
			}
		}
		return count;
	}

	public final boolean hasItem(int type, int id, int count) {
		return getSlotValue(type, id) >= count;
	}

	/** Adds the row to its stack in the bag, or to the first empty cell; a full bag drops it. */
	public final void addItem(short[] item) {
		short[][] bag = bagItems[item[0]];
		for (int c = 0; c < BAG; c++) {
			if (bag[c][2] > 0 && bag[c][0] == item[0] && bag[c][1] == item[1] && bag[c][3] == item[3] && item[4] == 0 && bag[c][4] == 0) {
				bag[c][2] += item[2];
				return;
			}
		}
		for (int c = 0; c < BAG; c++) {
			if (bag[c][2] == 0) {
				System.arraycopy(item, 0, bag[c], 0, item.length);
				return;
			}
		}
	}

	public final void removeItem(int type, int id, int count) {
		for (int c = 0; c < BAG && count > 0; c++) {
			short[] cell = bagItems[type][c];
			if (cell[2] > 0 && cell[0] == type && cell[1] == id) {
				int taken = cell[2] < count ? cell[2] : count;
				cell[2] -= taken;
				count -= taken;
				if (cell[2] == 0) {
					for (int i = 0; i < cell.length; i++) cell[i] = 0;
				}
			}
		}
	}

	/** Puts one of the bag row's items into the slot of its type; what the slot held goes back to the bag. */
	public final void equip(short[] item) {
		short[] slot = equipSlots[item[0]];
		short[] old = new short[slot.length];
		System.arraycopy(slot, 0, old, 0, slot.length);
		System.arraycopy(item, 0, slot, 0, slot.length);
		slot[2] = 1;
		if (--item[2] == 0) {
			for (int i = 0; i < item.length; i++) item[i] = 0;
		}
		if (old[2] > 0) {
			addItem(old);
		}
		refreshHud();
	}

	/** A potion: its stat-7 values heal, and one is taken from the bag. */
	public final void useItem(int type, int id) {
		short[] row = AssetLoader.itemData[type][id];
		for (int k = 0; k < row[5]; k++) {
			if (row[6 + (k << 1)] == 7) {
				currentHp += row[7 + (k << 1)];
			}
		}
		removeItem(type, id, 1);
		refreshHud();
	}

	/** Hero stats of row 0, the growth for each level past 1, and the equipped items' stats. */
	public int getCount(byte stat) {
		int value = GameData.heroStats[0][stat] + GameData.heroGrowth[0][stat] * (level - 1);
		for (int s = 1; s < 9; s++) {
			short[] slot = equipSlots[s];
			if (slot[2] > 0) {
				short[] row = AssetLoader.itemData[slot[0]][slot[1]];
				for (int k = 0; k < row[5]; k++) {
					if (row[6 + (k << 1)] == stat) {
						value += AssetLoader.calcValue(stat, row[7 + (k << 1)], slot[3]);
					}
				}
			}
		}
		return value;
	}

	/** Keeps hp within the most and has the play screen drawn anew. */
	public final void refreshHud() {
		int most = getCount((byte) 7);
		currentHp = currentHp > most ? most : currentHp;
		BattleScreen.requestRedraw();
	}

	public void init(short[] position, byte[] flags) {
		super.init(position, flags);
		direction = flags[2];
	}

	/** A negative spawn means a new game: the map's own start spot becomes the spawn. */
	public void setSpawn(int x, int y) {
		if (x < 0) {
			GameData.spawnX = posX;
			GameData.spawnY = posY;
			GameData.spawnZ = direction;
		}
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public final void setDirection(byte direction) {
		this.direction = direction;
	}

	/** Animations are 0 stand, 1 walk, 2 attack; the facing mirrors them. */
	public final int getAnimation(int action) {
		return action;
	}

	public final void setAnimation(int anim) {
		if (this.anim != anim) {
			this.anim = anim;
			frame = 0;
		}
	}

	/** Full hp at the start of a map. */
	public final void initialize() {
		currentHp = getCount((byte) 7);
		cooldown = 0;
	}

	public void hurt(int damage, MapActor from) {
		super.hurt(damage, from);
		BattleScreen.getInstance().shakeFrames = 4;
		if (!isAlive()) {
			GameState.gameOver();
		}
	}

	/** Two frames an animation in the hero sheet GameState.data, frame anim * 2 + f. */
	public int frameCount(int anim) {
		return 2;
	}

	public boolean isVisible() {
		return true;
	}

	public void drawAnim(Graphics g, int anim, int frame, int x, int y) {
		GameState.getInstance().data.drawFrameWithTransform(g, anim * 2 + frame, x, y, direction == 2 ? 2 : 0);
	}
}
