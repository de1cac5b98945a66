import org.microemu.app.Headless;

/**
 * Starts GloftPOPC under MicroEmulator's headless device, in this JVM (each test class runs in a
 * JVM of its own), and drives it with the device's key codes as a user would.
 */
final class GameDriver
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private GameDriver()
	{
	}

	static void start()
	{
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "GloftPOPC" });
	}

	/** Waits until the game is in the state; fails the test after timeoutMs. */
	static void waitForState(int state, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (GameScreen.currentState != state)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("state " + GameScreen.currentState + " instead of " + state);
			}
			sleep(20);
		}
	}

	/** Waits for the state, lets its screen settle (menus ignore keys for their first ticks), then presses the key. */
	static void pressIn(int state, int keyCode)
	{
		waitForState(state, 20000);
		sleep(1000);
		press(keyCode);
	}

	/** Presses and releases a key, holding it for a few game ticks. */
	static void press(int keyCode)
	{
		GameScreen.instance.keyPressed(keyCode);
		sleep(150);
		GameScreen.instance.keyReleased(keyCode);
		sleep(150);
	}

	/** Reads a static field of GameScreen, whatever its access. */
	static Object get(String field)
	{
		try
		{
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** From the start to the main menu: both startup questions answered with their first choice. */
	static void startToMainMenu()
	{
		start();
		pressIn(16, FIRE);
		waitForState(5, 5000);
		pressIn(16, FIRE);
		pressIn(3, FIRE);
		waitForState(7, 10000);
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
