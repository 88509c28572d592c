import java.io.DataInputStream;

/**
 * The item tables of "/data/it.d": itemData[type][id] {icon frame, level, price, rarity, 0 when
 * usable, stat count, then stat and value pairs}, itemIcons[type][id] the item's name in glyphs,
 * and statRows, one {slot, pair count, stat and value pairs} for each upgrade slot. It also
 * loads the skill table and the faces.
 */
public final class AssetLoader {
	public static Object ready;
	public static short[][][] itemData;
	public static short[][][] itemIcons;
	public static short[][] statRows;
	public static short[][] skills;
	public static ImageBank faces;
	private static final int[] COLORS = { 0xffffff, 0x40ff40, 0x40a0ff, 0xd070ff };

	public static void init() {
		try {
			DataInputStream in = new DataInputStream(AppHost.getHost().getClass().getResourceAsStream("/data/it.d"));
			itemData = ImageLoader.readShortCube(in);
			itemIcons = ImageLoader.readShortCube(in);
			statRows = ImageLoader.readShortTable(in);
			in.close();
			ready = itemData;
		} catch (Exception e) {
		}
	}

	public static void loadSkills() {
		GameData.getInstance().loadSkillData();
		skills = GameData.skillStats;
	}

	public static void loadFaces() {
		GameData.loadFaceSprites();
		faces = GameData.faceSprites;
	}

	/** A stat value raised by a tenth for each enhance level. */
	public static int calcValue(int stat, int base, int enhance) {
		return base + base * enhance / 10;
	}

	/** The colour of the item's rarity. */
	public static int getColor(int type, int id) {
		return COLORS[itemData[type][id][3]];
	}

	/** A bag row for count of the item. */
	public static short[] makeItemKey(int type, int id, int count) {
		return new short[] { (short) type, (short) id, (short) count, 0, 0, 0, 0, 0 };
	}
}
