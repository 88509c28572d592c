import javax.microedition.lcdui.Image;

/**
 * An obstacle: GameState.move stops a walker whose box would overlap its box.
 */
public class MapBlocker extends MapObject {
	public MapBlocker(Image image, byte[][] bodyFrames, byte[][][] layerFrames, byte[][] indexData, short[][] points) {
		super(image, bodyFrames, layerFrames, indexData, points);
	}
}
