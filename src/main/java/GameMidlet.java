import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas, shows it and sets the splash screen going.
 */
public final class GameMidlet extends MIDlet {
	protected void startApp() {
		if (AppHost.getInstance() == null) {
			AppHost host = new AppHost(this);
			Display.getDisplay(this).setCurrent(host);
			host.setScene(SplashScreen.getInstance());
			new Thread(host).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
