/*
 * Browses the main menu with the arrows, checks that its index stays within 1 to 5, and exits the
 * MIDlet from the last entry.
 */
package BattleShip;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void theArrowsBrowseTheEntriesAndExitEndsTheMidlet() {
		final Game g = new Game();
		g.tap(Game.LEFT);
		assertEquals("no entry before the first", 1, g.m.menuIndex);
		g.taps(Game.RIGHT, 2);
		g.tap(Game.LEFT);
		assertEquals(2, g.m.menuIndex);
		g.taps(Game.RIGHT, 4);
		assertEquals("no entry after the last", 5, g.m.menuIndex);
		g.tap(Game.FIRE);
		// The MIDlet counts as destroyed once its game thread has ended and the host no longer
		// holds it as current.
		g.waitUntil("the MIDlet destroyed", () -> !g.m.runner.isAlive() && MIDletBridge.getCurrentMIDlet() != g.m, 10000);
	}
}
