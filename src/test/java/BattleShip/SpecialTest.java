/*
 * Sets up a battle and tests the special weapon. The player's cross is fired at (6, 6) over a cell
 * shot the turn before. The CPU fires its own special after the player has sunk ships.
 */
package BattleShip;

import static org.junit.Assert.*;

import org.junit.Test;

public class SpecialTest {

	/** Fires the shots of one turn: at (6, 6) first, then at open water. */
	static void fireOneTurnAtTheMiddle(Game g) {
		g.aimAt(6, 6);
		g.tap(53);
		// Shots per turn are twice shipCounts[0], so 5 gives 10. The loop stops once movesMade[0]
		// is 0 or reaches that number.
		int shots = g.m.shipCounts[0] * 2;
		while (g.m.movesMade[0] > 0 && g.m.movesMade[0] < shots) {
			int target = g.find(1, 0, 0);
			g.aimAt(target % 13, target / 13);
			g.tap(53);
		}
	}

	@Test
	public void theCrossIsFiredAtTheMiddleOverAnEarlierShot() {
		final Game g = new Game();
		g.battle();
		fireOneTurnAtTheMiddle(g);
		g.play(() -> g.m.currentPlayer == 0 && g.humansTurn(), 120000);
		g.aimAt(6, 6);
		g.tap(55);
		assertTrue("armed", g.m.specialArmed[0]);
		// Six LEFT taps from column 6 stop at column 2, which keeps the two-cell arms checked
		// below inside the board.
		g.taps(Game.LEFT, 6);
		assertEquals("the cross stays on the board", 2, g.m.cursorX);
		g.taps(Game.RIGHT, 4);
		g.tap(Game.FIRE);
		g.waitUntil("the turn over", () -> g.m.turnEnded, 20000);
		for (int i = -2; i <= 2; i++) {
			assertTrue(g.m.boardGrid[1][6 + i][6] == 1 | g.m.boardGrid[1][6 + i][6] >= 20 | g.m.boardGrid[1][6 + i][6] < 0);
			assertTrue(g.m.boardGrid[1][6][6 + i] == 1 | g.m.boardGrid[1][6][6 + i] >= 20 | g.m.boardGrid[1][6][6 + i] < 0);
		}
		assertEquals("one use left", 1, g.m.specialUses[0]);
	}

	@Test
	public void theCpuFiresItsSpecialWhenTwoShipsBehind() {
		final Game g = new Game();
		g.battle();
		// Size runs 5, then 2, then ends. Each pass shoots every board-1 cell holding that value
		// until find returns -1.
		for (int size = 5, target; size >= 2; size -= 3) {
			while ((target = g.find(1, size, size)) >= 0) {
				g.aimAt(target % 13, target / 13);
				g.tap(53);
			}
		}
		int target = g.find(1, 0, 0);
		g.aimAt(target % 13, target / 13);
		g.tap(53);
		g.play(() -> g.m.specialFired[1], 60000);
		assertEquals("two CPU ships sunk", 2, g.m.shipCounts[1]);
		assertTrue("the special marks the player's board", g.count(0, 200, 205) > 0);
	}
}
