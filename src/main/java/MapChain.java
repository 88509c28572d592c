import javax.microedition.lcdui.Image;

/**
 * A part of a chain. The parts of one chain share one link table, in map order, and go together:
 * each shows the frame of the first part, and like a blocker each stands in the way.
 */
public class MapChain extends MapBlocker {
	private MapChain[] links = { this };
	private int linkIndex;

	public MapChain(Image image, byte[][] bodyFrames, byte[][][] layerFrames, byte[][] indexData, short[][] points) {
		super(image, bodyFrames, layerFrames, indexData, points);
	}

	public MapChain[] getLinkTable() {
		return links;
	}

	public int getLinkIndex() {
		return linkIndex;
	}

	/** Joins the chain whose table is given, right after its part at index. */
	public void linkTo(MapChain[] table, int index) {
		linkIndex = index + 1;
		MapChain[] grown = new MapChain[table.length + 1];
		System.arraycopy(table, 0, grown, 0, table.length);
		grown[table.length] = this;
		for (int i = 0; i < grown.length; i++) {
			grown[i].links = grown;
		}
	}

	public void tick() {
		if (linkIndex == 0) {
			super.tick();
		} else {
			anim = links[0].anim;
			frame = links[0].frame;
		}
	}
}
