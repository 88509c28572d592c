import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas and loop: one update every 40 ms, then a repaint. Keys are bit masks: 1 right,
 * 2 left, 4 down, 8 up, 16 fire, 32/64/128/256 the quick-slot keys 1, 3, 7 and 9, 4096 the left
 * soft key and 8192 the right soft key.
 */
public final class AppHost extends Canvas implements Runnable {
	/** Keys that went down since the last update. A scene clears it to drop a press. */
	public static int keyState;
	/** Keys that are down now. */
	private static int heldKeys;
	/** Presses that arrived since the last update began. */
	private static int pendingKeys;
	public static int frameCount;
	private static boolean loading;
	private static AppHost instance;
	private final MIDlet midlet;
	private Scene scene;
	private Scene nextScene;
	private boolean running = true;

	public AppHost(MIDlet midlet) {
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
	}

	public static AppHost getInstance() {
		return instance;
	}

	/** The MIDlet, whose class loads the game's resources. */
	public static Object getHost() {
		return instance.midlet;
	}

	public static boolean isPressed(int mask) {
		return (keyState & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (heldKeys & mask) != 0;
	}

	/** While loading, key presses are dropped so that none leaks into the next screen. */
	public static void setLoading(boolean on) {
		loading = on;
		pendingKeys = 0;
	}

	/**
	 * Releases the current scene and loads the new one. The switch happens after the running
	 * update, so what the caller sets after this call is seen by the new scene's load.
	 */
	public final void setScene(Scene next) {
		nextScene = next;
	}

	public final void releaseResources() {
		System.gc();
	}

	public final void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}

	public final void exit() {
		running = false;
		midlet.notifyDestroyed();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				keyState = pendingKeys;
				pendingKeys = 0;
			}
			if (nextScene != null) {
				if (scene != null) {
					scene.release();
				}
				scene = nextScene;
				nextScene = null;
				scene.load();
			}
			scene.update();
			frameCount++;
			repaint();
			serviceRepaints();
			long rest = 40 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		if (scene != null) {
			scene.paint(g);
		}
	}

	private int maskOf(int keyCode) {
		switch (keyCode) {
		case KEY_NUM1: return 32;
		case KEY_NUM3: return 64;
		case KEY_NUM7: return 128;
		case KEY_NUM9: return 256;
		case -6: return 4096;
		case -7: return 8192;
		}
		switch (getGameAction(keyCode)) {
		case RIGHT: return 1;
		case LEFT: return 2;
		case DOWN: return 4;
		case UP: return 8;
		case FIRE: return 16;
		}
		return 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		int mask = maskOf(keyCode);
		heldKeys |= mask;
		if (!loading) {
			pendingKeys |= mask;
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		heldKeys &= ~maskOf(keyCode);
	}
}
