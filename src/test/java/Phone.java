import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.fail;

/** Boots the real MIDlet in MicroEmulator without a window, presses its keys and reads its state. */
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static void boot() {
		if (AppHost.getInstance() == null) {
			org.microemu.app.Headless.main(new String[] { "--device", "org/microemu/device/resizable/device.xml",
					"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
			while (AppHost.frameCount < 2) {
				pause();
			}
		}
	}

	static void frames(int n) {
		int end = AppHost.frameCount + n;
		long limit = System.currentTimeMillis() + 20000;
		while (AppHost.frameCount < end) {
			if (System.currentTimeMillis() > limit) {
				fail("the game loop stopped");
			}
			pause();
		}
	}

	static void press(int key) {
		tap(key);
		frames(2);
	}

	/** A press and release, not waiting for the game to take it. */
	static void tap(int key) {
		call("keyPressed", key);
		call("keyReleased", key);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	static void hold(int key, int updates) {
		call("keyPressed", key);
		frames(updates);
		call("keyReleased", key);
		frames(1);
	}

	static Object scene() {
		return get(AppHost.getInstance(), "scene");
	}

	/** Waits, up to 20 s, until the scene is the one given. */
	static void until(Object scene) {
		long limit = System.currentTimeMillis() + 20000;
		while (scene() != scene || get(AppHost.getInstance(), "nextScene") != null) {
			if (System.currentTimeMillis() > limit) {
				fail("never reached " + scene);
			}
			frames(1);
		}
	}

	/** Waits, up to 10 s, for the MIDlet to end; true when it has. */
	static boolean ended() {
		long limit = System.currentTimeMillis() + 10000;
		while (((Boolean) get(AppHost.getInstance(), "running")).booleanValue() && System.currentTimeMillis() < limit) {
			Thread.yield();
		}
		return !((Boolean) get(AppHost.getInstance(), "running")).booleanValue();
	}

	/** From the sound question (sound off) to the main menu, ready for input. */
	static void toMainMenu() {
		boot();
		if (scene() == SplashScreen.getInstance()) {
			until(SplashScreen.getInstance());
			frames(2);
			press(RIGHT_SOFT);
		} else if (scene() != MainMenu.getInstance()) {
			AppHost.getInstance().setScene(MainMenu.getInstance());
		}
		until(MainMenu.getInstance());
		while (((Integer) get(MainMenu.class, "fadeStep")).intValue() < 15) {
			frames(1);
		}
	}

	/** From wherever the game is to play on a new game's first map. */
	static void newGame() {
		toMainMenu();
		if (menuState() != 1) {
			openEntry(0);
		}
		GameData.saveSlots[0][0] = 0;
		while (((Integer) get(MainMenu.getInstance(), "cursor")).intValue() != 0) {
			press(UP);
		}
		press(FIRE);
		until(BattleScreen.getInstance());
		untilState(1);
	}

	static void untilState(int state) {
		long limit = System.currentTimeMillis() + 20000;
		while (BattleScreen.state != state) {
			if (System.currentTimeMillis() > limit) {
				fail("never reached battle state " + state);
			}
			frames(1);
		}
	}

	/** Puts the player at x, y facing the direction, and the enemies far off. */
	static void place(int x, int y, int direction) {
		Hero.player.setPosition(x, y);
		Hero.player.setDirection((byte) direction);
		for (int i = 0; i < BattleScreen.actorCount; i++) {
			if (BattleScreen.actors[i].team == 2) {
				BattleScreen.actors[i].posX = 400 + 20 * i;
				BattleScreen.actors[i].posY = 600;
			}
		}
		frames(1);
	}

	/** Highlights main-menu entry i and opens it. */
	static void openEntry(int i) {
		while (((Byte) get(MainMenu.getInstance(), "selectedIndex")).intValue() != i) {
			press(DOWN);
		}
		press(FIRE);
	}

	static int menuState() {
		return ((Byte) get(MainMenu.getInstance(), "state")).intValue();
	}

	/** The scene as a player would see it now, drawn off screen. */
	static Image screen() {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		((Scene) scene()).paint(g);
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static Object get(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void call(String name, int key) {
		try {
			Method method = AppHost.class.getDeclaredMethod(name, int.class);
			method.setAccessible(true);
			method.invoke(AppHost.getInstance(), key);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void pause() {
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
		}
	}
}
