/*
 * Starts a quick battle with one shot fired, then checks that pausing, asking to quit and taking
 * back a shot leave the battle in the expected state.
 */
package BattleShip;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

	static Game battle() {
		Game g = new Game();
		g.battle();
		// Key 53 fires, so movesMade[0] is 1 after this.
		g.tap(53);
		return g;
	}

	@Test
	public void starAndTheHostPauseTheBattleWhichResumesUnchanged() {
		final Game g = battle();
		int[][] board = HelpTest.board(g.m, 1);
		// Key 42 opens the pause screen and the same key closes it.
		g.tap(42);
		g.waitUntil("the pause screen", () -> g.screen().equals("showPause"), 5000);
		g.tap(42);
		g.waitUntil("the battle", g::humansTurn, 5000);
		assertArrayEquals(board, HelpTest.board(g.m, 1));
		assertEquals(1, g.m.movesMade[0]);

		// pauseApp and startApp are the calls the host makes, so the game must pause on its own
		// and wait for the key.
		g.m.pauseApp();
		g.waitUntil("the pause screen", () -> g.screen().equals("showPause"), 5000);
		g.m.startApp();
		g.tap(42);
		g.waitUntil("the battle", g::humansTurn, 5000);
		assertEquals("still the player's turn", 0, g.m.currentPlayer);
		assertArrayEquals(board, HelpTest.board(g.m, 1));
	}

	@Test
	public void hashAsksBeforeTheBattleIsLeft() {
		final Game g = battle();
		g.tap(35);
		g.waitUntil("the quit prompt", () -> g.screen().equals("handleGameInput"), 5000);
		// BACK answers no and returns to the turn; SELECT answers yes and leaves for the main
		// menu.
		g.tap(Game.BACK);
		g.waitUntil("the battle", g::humansTurn, 5000);
		g.tap(35);
		g.waitUntil("the quit prompt", () -> g.screen().equals("handleGameInput"), 5000);
		g.tap(Game.SELECT);
		g.waitFor("runMainMenu");
		g.tap(Game.FIRE);
		g.waitFor("runModeSelect");
	}

	@Test
	public void key7TakesBackTheLastShotAndNothingBeforeTheFirst() {
		final Game g = battle();
		int shot = g.m.shotX[0][0] + 13 * g.m.shotY[0][0];
		// Key 55 takes back the last shot; the shot's cell is read from shotX and shotY before.
		g.tap(55);
		assertEquals(0, g.m.movesMade[0]);
		int v = g.m.boardGrid[1][shot % 13][shot / 13];
		// Open water is 0 and an unhit ship cell is 2 to 5.
		assertTrue("the cell is open again", v == 0 | v >= 2 & v <= 5);
		g.m.specialAvailable[0] = false;
		// With no shot left to take back, the key must change nothing and must not end the game
		// thread.
		g.tap(55);
		assertEquals(0, g.m.movesMade[0]);
		assertTrue(g.m.runner.isAlive());
		g.tap(53);
		assertEquals("the shot fired again", 1, g.m.movesMade[0]);
	}
}
