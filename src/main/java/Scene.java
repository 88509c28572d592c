import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. AppHost loads a scene when it becomes current, releases it when another
 * takes its place, and calls update then paint once per frame.
 */
public interface Scene {
	void load();

	void release();

	void update();

	void paint(Graphics g);
}
