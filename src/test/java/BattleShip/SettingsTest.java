/*
 * Changes the options by key taps, quits and restarts the MIDlet, and checks that saved values
 * come back while changes left with BACK are dropped.
 */
package BattleShip;

import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {

	/**
	 * Expects the main menu and blocks until the options screen runs.
	 */
	static void openOptions(Game g) {
		g.tap(Game.RIGHT);
		g.tap(Game.FIRE);
		g.waitFor("runOptions");
	}

	@Test
	public void savedSettingsAreReadBackAndUnsavedOnesDropped() {
		final Game g = new Game();
		assertEquals("defaults", 0, g.m.difficulty);
		assertEquals(100, g.c.soundVolume);
		assertTrue(g.m.hintsOn);
		openOptions(g);
		g.tap(Game.RIGHT);
		g.tap(Game.DOWN);
		g.taps(Game.LEFT, 2);
		g.tap(Game.DOWN);
		g.tap(Game.LEFT);
		g.tap(Game.DOWN);
		g.tap(Game.FIRE);
		g.waitFor("runMainMenu");
		g.taps(Game.RIGHT, 3);
		g.tap(Game.FIRE);
		// Waits for the runner thread to end, so the restart reads back what was saved.
		g.waitUntil("the MIDlet ended", () -> !g.m.runner.isAlive(), 10000);

		g.restart();
		assertEquals("hard", 1, g.m.difficulty);
		assertEquals(80, g.c.soundVolume);
		assertFalse(g.m.hintsOn);
		openOptions(g);
		g.taps(Game.LEFT, 2);
		g.tap(Game.DOWN);
		g.taps(Game.RIGHT, 3);
		assertEquals("the volume stops at 100", 100, g.c.soundVolume);
		// BACK drops the 100 shown above, so the volume reads 80 again.
		g.tap(Game.BACK);
		g.waitFor("runMainMenu");
		assertEquals(1, g.m.difficulty);
		assertEquals(80, g.c.soundVolume);
	}
}
