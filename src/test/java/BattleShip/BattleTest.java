/*
 * Plays a quick battle against the CPU to its end, sampling the match on every poll of the play
 * loop.
 */
package BattleShip;

import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {

	@Test
	public void aMatchAgainstTheCpuIsPlayedToTheWin() {
		final Game g = new Game();
		g.battle();
		final int[] seen = new int[3];
		g.play(() -> {
			if (g.m.matchRunning) {
				// Cells of board 0 holding neither open water nor an unhit ship value, out of 169.
				seen[0] = Math.max(seen[0], 169 - g.count(0, 0, 0) - g.count(0, 2, 5));
				seen[1] = Math.max(seen[1], 4 - g.m.shipCounts[1]);
				seen[2] |= g.m.roundOver & g.m.shipCounts[1] == 0 & g.m.shipCounts[0] > 0 ? 1 : 0;
			}
			return g.screen().equals("runMainMenu");
		}, 400000);
		assertTrue("the CPU fired at the player's board", seen[0] > 0);
		assertEquals("CPU ships sunk", 4, seen[1]);
		assertEquals("the player won", 1, seen[2]);
	}
}
