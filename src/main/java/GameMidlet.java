import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	/** Singleton instance */
	public static GameMidlet instance;

	/** Game object */
	public static GameCanvas game;

	/**
	 * Volatile so a change written on one thread becomes visible to other threads without locking.
	 */
	public static volatile boolean running = true;

	/** Set while the phone hides the MIDlet; the canvas neither paints nor runs the game then. */
	public static volatile boolean suspended;

	/**
	 * MIDlet entry point - Constructor
	 */
	public GameMidlet()
	{
		instance = this;
		game = new GameCanvas();
	}

	public void startApp()
	{
		if (GameMidlet.game != null) {
			GameMidlet.game.setupOffscreen();
		} else {
			GameMidlet.game.showNotify();
		}
	}

	public void pauseApp()
	{
		GameMidlet.game.hideNotify();
		notifyPaused();
	}

	public void destroyApp(boolean unconditional)
	{
		if (Display.getDisplay(this) != null)
		{
			// Clears the shown screen before the MIDlet reports itself destroyed.
			Display.getDisplay(this).setCurrent(null);
		}

		notifyDestroyed();
	}
}
