import org.microemu.app.Headless;

/**
 * Starts GloftPOPC under MicroEmulator's headless device, in this JVM (each test class runs in a
 * JVM of its own) with the RecordStore in memory (each test starts from the default save and
 * leaves no file behind), and drives it with the device's key codes as a user would.
 */
final class GameDriver
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private GameDriver()
	{
	}

	static void start()
	{
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "GloftPOPC" });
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

	/**
	 * Waits until a game tick has just ended: a press that comes while a tick reads the keys is
	 * cleared with that tick's input, as on the device.
	 */
	private static void afterTick()
	{
		long tick = (Long) get("frameCounter");
		long end = System.currentTimeMillis() + 200;
		while ((Long) get("frameCounter") == tick && System.currentTimeMillis() < end)
		{
			sleep(1);
		}
		sleep(5);
	}

	/** Presses and releases a key, holding it for a few game ticks. */
	static void press(int keyCode)
	{
		afterTick();
		GameScreen.instance.keyPressed(keyCode);
		sleep(150);
		GameScreen.instance.keyReleased(keyCode);
		sleep(150);
	}

	/** Holds a key down for ms milliseconds (in play, where a held key keeps the hero moving), then releases it. */
	static void hold(int keyCode, long ms)
	{
		afterTick();
		GameScreen.instance.keyPressed(keyCode);
		sleep(ms);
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

	/** Waits for the confirm screen (state 16) and checks its title (a text id). */
	static void asksToConfirm(int title)
	{
		waitForState(16, 2000);
		org.junit.Assert.assertEquals(title, get("cacheSlot"));
	}

	/** In play: pauses, deals the hero 99 damage, resumes, and waits for the game-over menu (21). */
	static void heroDies()
	{
		press(LEFT_SOFT);
		GameScreen.hero.applyDamage(99, 0);
		pressIn(15, RIGHT_SOFT);
		waitForState(21, 10000);
	}

	/** The headless device's screen as last painted (240x320). */
	static java.awt.image.BufferedImage screen()
	{
		try
		{
			java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("instance");
			f.setAccessible(true);
			java.lang.reflect.Field c = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
			c.setAccessible(true);
			org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) c.get(f.get(null));
			return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** In the menu on screen (after its first ticks), moves the cursor down to the item (a text id) and selects it with FIRE. */
	static void select(int item)
	{
		sleep(600);
		for (int i = 0; i < 20 && ((short[]) get("cellTypes"))[(Integer) get("commandPos")] != item; i++)
		{
			press(DOWN);
		}
		if (((short[]) get("cellTypes"))[(Integer) get("commandPos")] != item)
		{
			throw new AssertionError("no item " + item + " in state " + GameScreen.currentState);
		}
		press(FIRE);
	}

	/** Waits until the level is playing (state 10), pressing FIRE at the loading screen's "press 5". */
	static void playing(int level)
	{
		long end = System.currentTimeMillis() + 20000;
		while (GameScreen.currentState != 10 || GameScreen.currentLevel != level)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("state " + GameScreen.currentState + ", level " + GameScreen.currentLevel);
			}
			if (GameScreen.currentState == 9)
			{
				press(FIRE);
			}
			sleep(50);
		}
		sleep(500);
		// enterLevel sets the level before its loading state comes: wait for that one too.
		if (GameScreen.currentState == 9)
		{
			playing(level);
		}
	}

	/** From the main menu: New game in the mode (1-4), the cut-scene level 14 skipped with the right soft key, then level 0. */
	static void startLevel0(int mode)
	{
		select(4097);
		waitForState(21, 5000);
		select(4109 + mode);
		playing(14);
		press(RIGHT_SOFT);
		playing(0);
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
