import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built MIDlet jar in MicroEmulator inside this JVM, as the phone would (the emulator's own
 * class loader, its record store in files under user.home), presses keys as a player does and reads the game's state.
 */
public final class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private final MIDlet midlet;
	private final Class<?> canvas;

	private Phone(MIDlet midlet) throws Exception
	{
		this.midlet = midlet;
		canvas = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
	}

	/** Starts the game with no saved data. */
	public static Phone start() throws Exception
	{
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	/** Starts the game again, keeping the record store of the last run. */
	public static Phone restart() throws Exception
	{
		File[] jars = new File("target").listFiles((dir, name) -> name.endsWith(".jar"));
		Headless.main(new String[] {"--rms", "file", jars[0].getPath()});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Phone phone = new Phone(midlet);
		phone.waitFor("the canvas is shown", () -> phone.display().getCurrent() != null);
		return phone;
	}

	/** Ends the game's loop, which destroys the MIDlet as quitting does. */
	public void stop() throws Exception
	{
		set("running", false);
		waitFor("the MIDlet to end", this::destroyed);
	}

	public DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * Presses and releases a key. Each change waits until a frame has read it from the game's key queue (at most a
	 * second): a press released within one slow frame would be lost, as a very short tap on the phone is.
	 */
	public void press(int key) throws Exception
	{
		for (boolean down : new boolean[] {true, false})
		{
			int queued = getInt("queueTail");
			if (destroyed())
			{
				return;
			}
			if (down)
			{
				display().keyPressed(key);
			}
			else
			{
				display().keyReleased(key);
			}
			long end = System.currentTimeMillis() + 1000;
			while (!destroyed() && (getInt("queueTail") == queued || getInt("queueHead") != getInt("queueTail")) && System.currentTimeMillis() < end)
			{
				Thread.sleep(10);
			}
		}
		Thread.sleep(70);
	}

	public void press(int key, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
		{
			press(key);
		}
	}

	/** Moves a menu's selection with the "next" key until the entry with that action code is selected, then selects it. */
	public void choose(int action) throws Exception
	{
		for (int i = 0; i < 12 && ((byte[]) get("menuActions"))[getInt("selectedItem")] != action; i++)
		{
			press(DOWN);
		}
		press(SELECT);
	}

	public Object get(String name) throws Exception
	{
		return field(name).get(null);
	}

	public int getInt(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	public void set(String name, Object value) throws Exception
	{
		field(name).set(null, value);
	}

	public Object call(String name, Object... args) throws Exception
	{
		for (Method m : canvas.getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(game(), args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Object game() throws Exception
	{
		return midlet.getClass().getField("game").get(null);
	}

	/** The saved record (1-based id) of the game's record store, or null. */
	public byte[] record(int id) throws Exception
	{
		return (byte[]) call("readRecord", id);
	}

	public boolean destroyed()
	{
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Mode (drawMode) and screen (screenState) as one number, mode * 100 + screen. */
	public int screen() throws Exception
	{
		return getInt("drawMode") * 100 + getInt("screenState");
	}

	public void waitForScreen(int modeAndScreen) throws Exception
	{
		waitFor("screen " + modeAndScreen, () -> screen() == modeAndScreen);
	}

	public interface Check
	{
		boolean ok() throws Exception;
	}

	public void waitFor(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ", state " + get("curState") + ")");
			}
			Thread.sleep(50);
		}
	}

	private Field field(String name) throws Exception
	{
		Field f = canvas.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void deleteTree(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
		{
			for (File c : children)
			{
				deleteTree(c);
			}
		}
		f.delete();
	}
}
