/*
 * Loads game resources bundled with the application into static tables and per-map object arrays,
 * and saves or restores progress through the MIDP record store. getInstance builds the single
 * instance, which runs loadConfig first. loadMap reads a map file, has TileMap load its tiles, and
 * calls loadObject for each object; loadObject reads animation files to fill BattleScreen.objects,
 * and loadMap then collects BattleScreen.actors. unloadMap releases these objects. saveGame and
 * loadGame use record 1 of a named store. Saving either progress store also rewrites the slot
 * summary in saveSlots to the store "yjlr_lv".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameData {
	public static String mapName;
	public static byte mapIndex;
	public static short stageNumber;

	/**
	 * Seven icon slots, filled only while empty by loadNavIcons from "/j/n0" to "/j/n6".
	 */
	public static Image[] navIcons = new Image[7];
	private static ImageBank uiAtlas;
	public static ImageBank effectAtlas;
	public static ImageBank faceSprites;
	public static String[] names;
	/**
	 * loadSkillData reads skillNames, skillTexts and skillStats together from one file; column 1
	 * of each skillStats row is the level a skill needs.
	 */
	public static short[][] skillNames;
	public static short[][] skillStats;
	public static short[][] skillTexts;
	public static String[] enemyNames;
	public static short[][] enemyStats;
	public static byte[][] enemyDrops;
	public static String[] heroNames;
	public static short[][] heroStats;
	public static short[][] heroGrowth;
	public static short[][] bibleFlags;
	public static byte[][][] shopItems;
	public static short[][] tableA;
	public static short[][] skillTable;
	public static short stageParamA;
	public static short stageParamB;
	/**
	 * loadGameData rereads this on every call from the file for the current stageNumber;
	 * clearStageData drops it.
	 */
	public static short[][][] stageSpecial;
	/**
	 * objectTypes, objectPositions and objectFlags are parallel arrays indexed by object number.
	 * loadMap fills them and unloadMap clears them. objectFlags[k][1] holds the kind bits tested
	 * in loadObject, and objectFlags[k][12] is the group key that linkParent matches.
	 */
	private short[] objectTypes;
	private short[][] objectPositions;
	private byte[][] objectFlags;
	public static byte[] itemCounts;
	public static boolean[] flagSet;
	/**
	 * Set from a loaded save. The hero gets spawnX and spawnY through setSpawn; spawnZ holds the
	 * value saved from Hero.player.direction.
	 */
	public static int spawnX;
	public static int spawnY;
	public static int spawnZ;
	public static int targetStage;

	/**
	 * Scratch tables used only while loadObject reads one "/a/ah" file. Row 0 lists body frame
	 * indexes whose frames take 6 bytes. Row 1 lists (layer, frame) pairs, two bytes per pair. The
	 * field is set to null after each file and rebuilt for the next one.
	 */
	private static byte[][] pendingBytes = new byte[2][];
	/**
	 * Scan start positions for matchPending in rows 0 and 1; both go back to 0 after each file.
	 */
	private static int frameCursor = 0;
	private static int pairCursor = 0;
	public static short[][] worldData;
	private static RecordStore recordStore;
	public static byte lastSlot = -1;
	/**
	 * One row per progress store, holding {saved flag, stage, hero level}; stored as six shorts in
	 * "yjlr_lv".
	 */
	public static short[][] saveSlots = {
			{ 0, 0, 0 }, { 0, 0, 0 }
	};
	private byte saveSlot = 0;
	private static GameData instance;
	/**
	 * Only one resource stream is open at a time: openResource replaces it and closeReader closes
	 * it and sets it to null.
	 */
	private DataInputStream reader;

	/**
	 * The leading slash makes the path absolute within the application's resources.
	 */
	private void openResource(String path) {
		reader = new DataInputStream(getClass().getResourceAsStream(path));
	}

	private void closeReader() throws IOException {
		reader.close();
		reader = null;
	}

	/**
	 * Private, so getInstance is the only way to construct the object; loadConfig runs during
	 * construction.
	 */
	private GameData() {
		loadConfig();
	}

	/**
	 * Runs on every construction. It replaces itemCounts (256 entries) and flagSet (250 entries)
	 * with empty arrays before reading targetStage.
	 */
	public final void loadConfig() {
		itemCounts = new byte[256];
		flagSet = new boolean[250];
		openResource("/id/arg.s");
		try{
			targetStage = reader.readByte();
			closeReader();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * The first call creates the instance; later calls return the same object.
	 */
	public static GameData getInstance() {
		if (instance == null) {
			instance = new GameData();
		}
		return instance;
	}

	/**
	 * faceSprites, uiAtlas and effectAtlas are each loaded only while null, so repeated calls
	 * reuse the bank already loaded.
	 */
	public static void loadFaceSprites() {
		if (faceSprites == null) {
			faceSprites = ImageBank.load("/a/face");
		}
	}

	public static void loadUiAtlas() {
		if (uiAtlas == null) {
			uiAtlas = ImageBank.load("/j/ui");
		}
	}

	public static void loadEffectAtlas() {
		if (effectAtlas == null) {
			effectAtlas = ImageBank.load("/a/effect");
		}
	}

	/**
	 * Truncated to short. loadGameData uses it to pick "/data/sp<n>.d", and it is the first short
	 * of a progress save.
	 */
	public static void setStage(int stage) {
		stageNumber = (short) stage;
	}

	/**
	 * Reads the map header and object list from "/map/w<index>.m" (index 2 gives "/map/w2.m").
	 * Then it builds BattleScreen.objects and the actor-only array BattleScreen.actors.
	 */
	public final void loadMap(int index) {
		openResource(new StringBuffer().append("/map/w").append(
				index).append(".m").toString());
		try {
			// Header order is a UTF name, a map index byte, then three bytes for TileMap: its id
			// and the suffixes that make "mpm<b>" and "mpc<b>". TileMap.loadMap runs only after
			// those names are set.
			mapName = reader.readUTF();
			mapIndex = reader.readByte();
			TileMap.getInstance().mapId = reader.readByte();
			TileMap.getInstance().baseName = new StringBuffer().append(
					"mpm").append(reader.readByte())
					.toString();
			TileMap.getInstance().overlayName = new StringBuffer()
					.append("mpc").append(
							reader.readByte()).toString();
			TileMap.getInstance().loadMap();
			// The count is an unsigned byte (0 to 255). Each record holds a type short, x and y
			// shorts, a flag count byte, and then that many flag bytes.
			int count = reader.readUnsignedByte();
			objectTypes = new short[count];
			objectPositions = new short[count][2];
			objectFlags = new byte[count][];
			for (int k = 0; k < count; k++) {
				objectTypes[k] = reader.readShort();
				objectPositions[k][0] = reader.readShort();
				objectPositions[k][1] = reader.readShort();
				byte flagCount = reader.readByte();
				objectFlags[k] = new byte[flagCount];
				for (int p = 0; p < flagCount; p++) {
					objectFlags[k][p] = reader.readByte();
				}
			}
			closeReader();
		} catch (Exception e) {
		}
		// Five spare slots follow the loaded objects; objectCount counts only the loaded ones.
		BattleScreen.objects = new MapObject[objectTypes.length + 5];
		BattleScreen.objectCount = objectTypes.length;
		BattleScreen.actorCount = 0;
		BattleScreen.activeActorCount = 0;
		// Objects load in index order, because loadObject reuses data and links only from objects
		// with a lower index.
		for (int k = 0; k < objectFlags.length; k++) {
			loadObject(k);
			if ((BattleScreen.objects[k]).isActor) {
				BattleScreen.actorCount++;
			}
		}
		BattleScreen.actors = new MapActor[BattleScreen.actorCount + 5];
		BattleScreen.activeActors = new short[BattleScreen.actorCount + 5];
		int actors = 0;
		// Collects actors in object order and gives each one its position in actors. For example,
		// with actors at objects 1 and 3, actors[0] is object 1 with actorIndex 0, and actors[1]
		// is object 3 with actorIndex 1.
		for (short unit = 0; unit < BattleScreen.objectCount; unit++) {
			if ((BattleScreen.objects[unit]).isActor) {
				BattleScreen.actors[actors] = (MapActor) BattleScreen.objects[unit];
				BattleScreen.actors[actors].actorIndex = actors;
				actors++;
			}
		}
	}

	public static void enterStage(int index) {
		SessionManager.getInstance().select(index);
	}

	/**
	 * The path is "/j/n" plus the slot number, so slot 6 loads "/j/n6".
	 */
	public static void loadNavIcons() {
		for (byte i = 0; i < navIcons.length; i++) {
			if (navIcons[i] == null) {
				navIcons[i] = ImageLoader.load(new StringBuffer().append("/j/n").append(i).toString());
			}
		}
	}

	// Looks the pattern up in the pending tables; a hit advances that table's cursor.
	private static boolean matchPending(int kind, int count, int[] pattern) {
		boolean found = false;
		if (kind == 0) {
			// Kind 0 compares each unsigned byte of row 0, from frameCursor on, with pattern[0]. A
			// hit moves the cursor forward by one, not to the hit's position.
			for (int pos = frameCursor; pos < count; pos++) {
				if ((pendingBytes[0][pos] & 0xff) == pattern[0]) {
					found = true;
					frameCursor++;
					return found;
				}
			}
			return found;
		}
		// Kind 1 reads row 1 as pairs at offsets 2·pos and 2·pos+1. For example, row 1 {0,2,1,0}
		// with pattern {1,0} matches at pos 1.
		for (int pos = pairCursor; pos < count; pos++) {
			if ((pendingBytes[1][pos << 1] & 0xff) == pattern[0]
					&& (pendingBytes[1][(pos << 1) + 1] & 0xff) == pattern[1]) {
				found = true;
				pairCursor++;
				break;
			}
		}
		return found;
	}

	/**
	 * Builds units[index] from the object's flags in this order of priority. Bit 0x20 gives the
	 * shared Hero instance. Bit 2 gives a MapMover. An earlier object of the same type
	 * shares its frame data. Otherwise the object is read from its own "/a/ah<type>.a" file.
	 */
	private void loadObject(int index) {
		// Hero.prepare runs before the shared hero is fetched. After init, the hero takes spawnX
		// and spawnY as its spawn point.
		if ((objectFlags[index][1] & 0x20) != 0) {
			Hero.prepare();
			BattleScreen.objects[index] = Hero.getInstance();
			BattleScreen.objects[index].init(objectPositions[index], objectFlags[index]);
			BattleScreen.objects[index].setSpawn(spawnX, spawnY);
			return;
		}
		// A mover is built without reading any animation file.
		if ((objectFlags[index][1] & 2) != 0) {
			BattleScreen.objects[index] = new MapMover();
			BattleScreen.objects[index].init(objectPositions[index], objectFlags[index]);
			return;
		}
		Image image = null;
		// The nearest earlier object with the same type supplies its image and frame arrays. The
		// new object's class comes from MapObject.getType on flag byte 1, and types 7 and 8 both
		// give MapChain.
		for (int j = index - 1; j >= 0; j--) {
			if (objectTypes[index] == objectTypes[j]) {
				byte type = MapObject.getType(objectFlags[index][1]);
				MapObject prev = BattleScreen.objects[j];
				MapObject copy;
				switch (type) {
				case 3:
					copy = new MapBlocker(prev.image, prev.bodyFrames, prev.layerFrames, prev.indexData, prev.points);
					break;
				case 4:
					copy = new MapTrap(prev.image, prev.bodyFrames, prev.layerFrames, prev.indexData, prev.points);
					break;
				case 5:
					copy = new MapSpawner(prev.image, prev.bodyFrames, prev.layerFrames, prev.indexData, prev.points);
					break;
				case 7:
				case 8:
					copy = new MapChain(prev.image, prev.bodyFrames, prev.layerFrames, prev.indexData, prev.points);
					break;
				default:
					copy = null;
					break;
				}
				BattleScreen.objects[index] = copy;
				// Linking must happen before init, while the new MapChain is in its slot.
				if ((objectFlags[index][1] & 0x40) != 0 || (objectFlags[index][1] & 0x80) != 0) {
					linkParent(index);
				}
				BattleScreen.objects[index].init(objectPositions[index], objectFlags[index]);
				return;
			}
		}
		// With no exact type match, an earlier object in the same type family by integer division
		// supplies the image. For example, types 41 and 47 both give 4 and share what "/a/ap4"
		// provides.
		for (int j = index - 1; j >= 0; j--) {
			if (objectTypes[index] / 10 == objectTypes[j] / 10) {
				image = BattleScreen.objects[j].image;
				break;
			}
		}
		// The file starts with two shorts: the length of row 0 in bytes, and the number of pairs
		// in row 1, so row 1 is twice that many bytes.
		openResource(new StringBuffer().append("/a/ah").append(objectTypes[index]).append(".a").toString());
		try {
			short size0 = reader.readShort();
			short size1 = reader.readShort();
			if (pendingBytes == null) {
				pendingBytes = new byte[2][];
			}
			pendingBytes[0] = new byte[size0];
			pendingBytes[1] = new byte[size1 << 1];
			for (int j = 0; j < 2; j++) {
				reader.read(pendingBytes[j]);
			}
			int bodyCount;
			// The body frame count is an unsigned byte. Each frame is 4 bytes, or 6 bytes when its
			// index appears in row 0.
			byte[][] bodyFrames = new byte[bodyCount = reader.readUnsignedByte()][];
			for (int j = 0; j < bodyCount; j++) {
				if (matchPending(0, size0, new int[] { j })) {
					bodyFrames[j] = new byte[6];
				} else {
					bodyFrames[j] = new byte[4];
				}
				reader.read(bodyFrames[j]);
			}
			int layerCount;
			// Each layer has an unsigned byte frame count. A frame is 6 bytes when its (layer,
			// frame) pair appears in row 1, and 4 bytes otherwise.
			byte[][][] layerFrames = new byte[layerCount = reader.readUnsignedByte()][][];
			for (int j = 0; j < layerFrames.length; j++) {
				int layerSize = reader.readUnsignedByte();
				layerFrames[j] = new byte[layerSize][];
				for (int k = 0; k < layerSize; k++) {
					if (matchPending(1, size1, new int[] { j, k })) {
						layerFrames[j][k] = new byte[6];
					} else {
						layerFrames[j][k] = new byte[4];
					}
					reader.read(layerFrames[j][k]);
				}
			}
			int indexCount = reader.readUnsignedByte();
			int j = 0;
			int k = 0;
			byte[][] indexData = new byte[indexCount][];
			for (int p = 0; p < indexCount; p++) {
				int runBytes;
				// Example: runBytes = 4 with bytes {2, 1, 7, 9} gives sum = 3 and the expanded
				// result {7, 7, 9}.
				byte[] runs = new byte[runBytes = reader.readUnsignedByte()];
				int sum = 0;
				for (int q = 0; q < runBytes; q++) {
					runs[q] = reader.readByte();
					if (q < runBytes >> 1) {
						sum += runs[q];
					}
				}
				// Run-length data: first half holds repeat counts, second half the values.
				indexData[p] = new byte[sum];
				int pos = 0;
				for (int r = 0; r < runBytes >> 1; r++) {
					for (int s = 0; s < runs[r]; s++) {
						indexData[p][pos++] = runs[(runBytes >> 1) + r];
					}
				}
			}
			// A short gives the number of point lists; each list is a short length followed by
			// that many shorts.
			short[][] points = new short[reader.readShort()][];
			for (int p = 0; p < points.length; p++) {
				points[p] = new short[reader.readShort()];
				for (int q = 0; q < points[p].length; q++) {
					points[p][q] = reader.readShort();
				}
			}
			// Resets the scratch state so the next file's lookups start fresh.
			frameCursor = 0;
			pairCursor = 0;
			pendingBytes = null;
			closeReader();
			// When no earlier object shares an image, it loads from "/a/ap" plus the type divided
			// by 10.
			if (image == null) {
				image = ImageLoader.load(new StringBuffer().append("/a/ap").append(objectTypes[index] / 10).toString());
			}
			// The flag bits of byte 1 are tested in order. 8 makes a MapTrap and 4 makes a
			// MapBlocker. 0x40 or 0x80 makes a MapChain, which is then linked. Otherwise 0x10
			// makes a MapSpawner.
			if ((objectFlags[index][1] & 8) != 0) {
				BattleScreen.objects[index] = new MapTrap(image, bodyFrames, layerFrames, indexData, points);
			} else if ((objectFlags[index][1] & 4) != 0) {
				BattleScreen.objects[index] = new MapBlocker(image, bodyFrames, layerFrames, indexData, points);
			} else if ((objectFlags[index][1] & 0x40) == 0 && (objectFlags[index][1] & 0x80) == 0) {
				if ((objectFlags[index][1] & 0x10) != 0) {
					BattleScreen.objects[index] = new MapSpawner(image, bodyFrames, layerFrames, indexData, points);
				}
			} else {
				BattleScreen.objects[index] = new MapChain(image, bodyFrames, layerFrames, indexData, points);
				linkParent(index);
			}
			BattleScreen.objects[index].init(objectPositions[index], objectFlags[index]);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Scans backward for the nearest earlier chain-flagged object (0x40 or 0x80) whose byte 12
	 * equals this object's byte 12. The new chain takes that object's link table and link index.
	 * If no object matches, nothing is linked.
	 */
	private void linkParent(int index) {
		for (int j = index - 1; j >= 0; j--) {
			if (((objectFlags[j][1] & 0x40) != 0 || (objectFlags[j][1] & 0x80) != 0)
					&& objectFlags[index][12] == objectFlags[j][12]) {
				((MapChain) BattleScreen.objects[index]).linkTo(((MapChain) BattleScreen.objects[j]).getLinkTable(), ((MapChain) BattleScreen.objects[j]).getLinkIndex());
				return;
			}
		}
	}

	/**
	 * Releases only the first objectCount slots and then drops every map array. SessionManager is
	 * reset last, after the objects are gone.
	 */
	public final void unloadMap() {
		if (BattleScreen.objects != null) {
			for (int i = 0; i < BattleScreen.objectCount; i++) {
				if (BattleScreen.objects[i] != null) {
					BattleScreen.objects[i].release();
					BattleScreen.objects[i] = null;
				}
			}
		}
		BattleScreen.objects = null;
		BattleScreen.actors = null;
		BattleScreen.getInstance().sortOrder = null;
		BattleScreen.getInstance().visibleOrder = null;
		BattleScreen.activeActors = null;
		objectTypes = null;
		objectPositions = null;
		objectFlags = null;
		SessionManager.getInstance().reset();
	}

	public static void clearStageData() {
		stageSpecial = null;
	}

	public final void loadWorldData() {
		openResource("/data/wn.d");
		try{
			worldData = ImageLoader.readShortTable(reader);
			closeReader();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * loadItemTable, loadPieceTable and loadMissionData open their files through AppHost's class
	 * and close only the stream they open.
	 */
	public static void loadItemTable() {
		try{
			DataInputStream stream;
			MenuScreen.spriteTable = ImageLoader.readShortCube(
					stream = new DataInputStream(AppHost.getHost().getClass().getResourceAsStream("/data/wi.d")));
			stream.close();
		} catch (Exception e) {
			return;
		}
	}

	public static void loadPieceTable() {
		try {
			DataInputStream stream;
			BattleScreen.spriteFrames = ImageLoader.readShortTable(
					stream = new DataInputStream(AppHost.getHost().getClass().getResourceAsStream("/data/piw.d")));
			stream.close();
		} catch(Exception e) {
			return;
		}
	}

	public static void loadMissionData() {
		try {
			DataInputStream stream;
			MainMenu.sprites = ImageLoader.readShortTable(
					stream = new DataInputStream(AppHost.getHost().getClass().getResourceAsStream("/data/miw.d")));
			stream.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * The three tables are read once. Hero.unlocked is rebuilt on every call from the current
	 * Hero.level: at level 5, a skill needing level 3 gets 1 and one needing level 8 stays 0.
	 */
	public final void loadSkillData() {
		if (skillNames == null || skillTexts == null || skillStats == null) {
			openResource("/data/myhd.d");
			try{
				skillNames = ImageLoader.readShortTable(reader);
				skillTexts = ImageLoader.readShortTable(reader);
				skillStats = ImageLoader.readShortTable(reader);
				closeReader();
			} catch (IOException e) {
			}
		}
		Hero.unlocked = new byte[skillStats.length];
		for (byte i = 0; i < skillStats.length; i++) {
			if (skillStats[i][1] <= Hero.level) {
				Hero.unlocked[i] = 1;
			}
		}
	}

	/**
	 * Each shared table is read only while null, so later calls reread just the stage file. That
	 * file comes from stageNumber, so setStage should come first.
	 */
	public final void loadGameData() {
		if (AssetLoader.ready == null) {
			AssetLoader.init();
		}
		if (bibleFlags == null) {
			openResource("/data/bibf.d");
			try{
				bibleFlags = ImageLoader.readShortTable(reader);
				closeReader();
			} catch (IOException e) {
			}
		}
		if (heroStats == null) {
			openResource("/data/hero.d");
			try{
				heroNames = ImageLoader.readStrings(reader);
				heroStats = ImageLoader.readShortTable(reader);
				heroGrowth = ImageLoader.readShortTable(reader);
				closeReader();
			} catch(IOException e) {
			}
		}
		if (enemyStats == null) {
			openResource("/data/enemy.d");
			try{
				enemyNames = ImageLoader.readStrings(reader);
				enemyStats = ImageLoader.readShortTable(reader);
				enemyDrops = ImageLoader.readByteTable(reader);
				closeReader();
			} catch(IOException e) {
			}
		}
		if (AssetLoader.skills == null) {
			AssetLoader.loadSkills();
		}
		if (AssetLoader.faces == null) {
			AssetLoader.loadFaces();
		}
		if (shopItems == null) {
			openResource("/data/shop.d");
			try{
				shopItems = ImageLoader.readByteCube(reader);
				closeReader();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		// Only skillTable is checked, because tableA and skillTable are always read together from
		// one file.
		if (skillTable == null) {
			openResource("/data/t.d");
			try{
				tableA = ImageLoader.readShortTable(reader);
				skillTable = ImageLoader.readShortTable(reader);
				closeReader();
			} catch(IOException e) {
			}
		}
		if (names == null) {
			// Builds the path "/id/n.s".
			String name = "n";
			openResource(new StringBuffer().append("/id/").append(name).append(".s").toString());
			try{
				names = ImageLoader.readStrings(reader);
				closeReader();
			} catch(Exception e) {
			}
		}
		// The stage file holds two shorts followed by a short cube.
		openResource(new StringBuffer().append("/data/sp").append(
				stageNumber).append(".d").toString());
		try{
			stageParamA = reader.readShort();
			stageParamB = reader.readShort();
			stageSpecial = ImageLoader.readShortCube(reader);
			closeReader();
		} catch(Exception e) {
		}
	}

	/**
	 * An empty store gets addRecord, which creates its first record; an existing store overwrites
	 * record 1. "yjlr_1" and "yjlr_2" store progress for slots 0 and 1, and any other name stores
	 * the slot summary. The progress bytes are serialized before setSaveSlot updates the summary
	 * row.
	 */
	public final boolean saveGame(String name) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			int needAdd = 0;
			int numRecords;
			if ((numRecords = recordStore.getNumRecords()) <= 0) {
				needAdd = 1;
			}
			byte[] data;
			if (name.equals("yjlr_1")) {
				saveSlot = 0;
				data = serializeProgress();
				setSaveSlot(saveSlot);
			} else if (name.equals("yjlr_2")) {
				saveSlot = 1;
				data = serializeProgress();
				setSaveSlot(saveSlot);
			} else {
				data = serializeSaveSlots();
			}
			if (needAdd != 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch(Exception e) {
			return false;
		}
		// After a progress save, the summary is saved under "yjlr_lv". That nested call skips this
		// step, which ends the recursion. Failure there returns false, although the progress store
		// has already been written.
		if (!name.equals("yjlr_lv") && !saveGame("yjlr_lv")) {
			return false;
		}
		return true;
	}

	public final boolean loadGame(String name) {
		try {
			// Passing true creates the store when it is missing. An empty store is closed again
			// and reports false.
			if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() <= 0) {
				recordStore.closeRecordStore();
				return false;
			}
			int recordSize;
			// A record 1 with size 0 counts as no save.
			if ((recordSize = recordStore.getRecordSize(1)) == 0) {
				recordStore.closeRecordStore();
				return false;
			}
			byte[] record = recordStore.getRecord(1);
			ByteArrayInputStream stream = new ByteArrayInputStream(record);
			DataInputStream input = new DataInputStream(stream);
			// "yjlr_lv" holds the slot summary; any other name is read as a progress record, with
			// Hero.prepare run before its fields are set.
			if (name.equals("yjlr_lv")) {
				deserializeSaveSlots(input);
			} else {
				DataInputStream data = input;
				Hero.prepare();
				try {
					// Shorts are read in the same position as serializeProgress writes them. The
					// first short sets both targetStage and stageNumber. If reading stops early,
					// fields read so far are kept and the method still returns true.
					targetStage = stageNumber = data.readShort();
					spawnX = data.readShort();
					spawnY = data.readShort();
					spawnZ = data.readShort();
					itemCounts = ImageLoader.readBytes(data);
					flagSet = ImageLoader.readFlags(data);
					Hero.gold = data.readInt();
					Hero.level = data.readShort();
					GameState.levelExp = data.readInt();
					Hero.money = data.readInt();
					Hero.inventory = ImageLoader.readShortTable(data);
					Hero.playTime = data.readInt();
					Hero.unlocked = ImageLoader.readBytes(data);
					Hero.score = data.readInt();
					Hero.stageData = ImageLoader.readShortTable(data);
					Hero.scripts = ImageLoader.readShortCube(data);
				} catch (IOException e) {}
			}
			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Writes six shorts row by row (slot 0 flag, stage, level, then slot 1), 12 bytes in all; it
	 * returns null if writing fails.
	 */
	private static byte[] serializeSaveSlots() {
		byte[] result = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(out);
		try{
			for (byte row = 0; row < saveSlots.length; row++) {
				for (byte col = 0; col < saveSlots[row].length; col++) {
					dataOut.writeShort(saveSlots[row][col]);
				}
			}
			result = out.toByteArray();
			dataOut.close();
			out.close();
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Marks the slot as saved and records the current stage and hero level, with the level cast to
	 * short.
	 */
	private static void setSaveSlot(int slot) {
		saveSlots[slot][0] = 1;
		saveSlots[slot][1] = stageNumber;
		saveSlots[slot][2] = (short) Hero.level;
	}

	/**
	 * The field order must match the read order in loadGame exactly. It starts with a fixed 8
	 * bytes (stage, x, y, direction as shorts), followed by variable-length tables.
	 */
	private static byte[] serializeProgress() {
		byte[] result = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(out);
		try{
			dataOut.writeShort(stageNumber);
			dataOut.writeShort(Hero.player.posX);
			dataOut.writeShort(Hero.player.posY);
			dataOut.writeShort(Hero.player.direction);
			ImageLoader.writeBytes(dataOut, itemCounts);
			ImageLoader.writeFlags(dataOut, flagSet);
			dataOut.writeInt(Hero.gold);
			dataOut.writeShort(Hero.level);
			dataOut.writeInt(GameState.levelExp);
			dataOut.writeInt(Hero.money);
			ImageLoader.writeShortTable(dataOut, Hero.inventory);
			dataOut.writeInt(Hero.playTime);
			ImageLoader.writeBytes(dataOut, Hero.unlocked);
			dataOut.writeInt(Hero.score);
			ImageLoader.writeShortTable(dataOut, Hero.stageData);
			ImageLoader.writeShortCube(dataOut, Hero.scripts);
			result = out.toByteArray();
			dataOut.close();
			out.close();
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Overwrites saveSlots in place; if the input ends early, the remaining entries keep their
	 * previous values.
	 */
	private static void deserializeSaveSlots(DataInputStream in) {
		try{
			for (byte row = 0; row < saveSlots.length; row++) {
				for (byte col = 0; col < saveSlots[row].length; col++) {
					saveSlots[row][col] = in.readShort();
				}
			}
			return;
		} catch (IOException e){
			return;
		}
	}
}
