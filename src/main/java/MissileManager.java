/**
 * The missiles in flight, drawn with the map objects by depth. Nothing in the game fires one yet,
 * so the list stays empty.
 */
public final class MissileManager {
	private static MissileManager instance;
	public MapObject[] missiles = new MapObject[0];
	public short[] order = new short[0];
	public int count;

	public static MissileManager getInstance() {
		if (instance == null) {
			instance = new MissileManager();
		}
		return instance;
	}

	public final void reset() {
		count = 0;
	}

	public final void update() {
		for (int i = 0; i < count; i++) {
			missiles[i].tick();
		}
	}

	public final void sort() {
		for (int i = 0; i < count; i++) {
			order[i] = (short) i;
		}
	}
}
