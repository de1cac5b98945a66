import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import org.junit.Test;

public class SoundTest
{
	/** A player that only records whether it is started (this machine has no audio device, so preloadSounds creates none). */
	static final class Recorder implements InvocationHandler
	{
		volatile int state = Player.PREFETCHED;
		volatile int starts;

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			if (method.getName().equals("start"))
			{
				state = Player.STARTED;
				starts++;
			}
			else if (method.getName().equals("stop"))
			{
				state = Player.PREFETCHED;
			}
			else if (method.getName().equals("getState"))
			{
				return state;
			}
			return method.getReturnType() == long.class ? (Object) 0L : null;
		}
	}

	/**
	 * Yes to the sound question starts the menu music (sound 15, player 5); in options, sound off
	 * stops it and sound on plays sample 9 (player 7).
	 */
	@Test
	public void soundQuestionAndOptionToggleDrivePlayers()
	{
		GameDriver.start();
		GameDriver.pressIn(16, GameDriver.FIRE);
		GameDriver.waitForState(5, 5000);
		GameDriver.waitForState(16, 5000);
		// Creating the real players failed and was caught: the game goes on, silent.
		Player[] players = (Player[]) GameDriver.get("players");
		Recorder[] recorders = new Recorder[players.length];
		for (int i = 0; i < players.length; i++)
		{
			recorders[i] = new Recorder();
			players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, recorders[i]);
		}
		GameDriver.pressIn(16, GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(3, 5000);
		GameDriver.sleep(300);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(Player.STARTED, recorders[5].state);

		GameDriver.pressIn(3, GameDriver.FIRE);
		GameDriver.waitForState(7, 10000);
		GameDriver.select(4100);
		GameDriver.waitForState(24, 5000);
		GameDriver.sleep(600);
		GameDriver.press(GameDriver.LEFT);
		assertFalse(GameScreen.soundEnabled);
		assertEquals(Player.PREFETCHED, recorders[5].state);
		GameDriver.press(GameDriver.RIGHT);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(1, recorders[7].starts);
	}
}
