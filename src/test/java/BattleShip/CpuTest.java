/*
 * Calls MainPRG's targeting methods directly and checks the cursor, the hit tables and the cells
 * they change on board 0.
 */
package BattleShip;

import static org.junit.Assert.*;

import org.junit.Test;

/** The CPU's choices, made on a board set up by hand while the game idles in the main menu. */
public class CpuTest {

	/**
	 * Fills the 13 by 13 playing area of board 0 with value and zeroes the two outer rows and
	 * columns of the 15 by 15 grid; boardIndex 0 and currentPlayer 1 point the CPU at that board.
	 */
	static Game fill(Game g, int value) {
		g.m.boardIndex = 0;
		g.m.currentPlayer = 1;
		for (int x = 0; x < 15; x++) {
			for (int y = 0; y < 15; y++) {
				g.m.boardGrid[0][x][y] = x < 13 & y < 13 ? value : 0;
			}
		}
		return g;
	}

	@Test
	public void theLineAttackTakesTheLongestUnshotLineFromAnEdge() {
		Game g = fill(new Game(), 1);
		// Row 4 from x 12 down to 3 is opened, with a 3 left at x 7; the longest open run from an
		// edge then starts at x 12.
		for (int x = 12; x > 2; x--) {
			g.m.boardGrid[0][x][4] = x == 7 ? 3 : 0;
		}
		g.m.aimLine();
		assertEquals(12, g.m.cursorX);
		assertEquals(4, g.m.cursorY);
		assertEquals("from the right edge", 2, g.m.direction);
	}

	@Test
	public void hitsAreCollectedWithTheAxisToProbe() {
		Game g = fill(new Game(), 0);
		g.m.shipCellsLeft[0] = new int[] {2, 0, 2, 0};
		// The two hits at 4,5 and 4,6 lie in one column, so they are expected on axis 0; the hit
		// at 1,1 has no hit beside it.
		g.m.boardGrid[0][4][5] = 40;
		g.m.boardGrid[0][4][6] = 40;
		g.m.boardGrid[0][9][9] = 20;
		g.m.boardGrid[0][1][1] = 30;
		g.m.collectHits();
		assertEquals("hits on the sunk ship of 3 left out", 3, g.m.hitCount);
		assertEquals("along the 2nd index", 0, g.m.hitAxis[0]);
		assertFalse(g.m.adjacentOnly[0]);
		assertEquals("a lone hit", 2, g.m.hitAxis[2]);
		assertTrue("only its neighbours are probed", g.m.adjacentOnly[2]);
	}

	@Test
	public void theSearchShootsNextToAHitInALine() {
		Game g = fill(new Game(), 1);
		g.m.shipCellsLeft[0] = new int[] {2, 2, 2, 2};
		g.m.largestShip[0] = 5;
		g.m.boardGrid[0][4][5] = 40;
		g.m.boardGrid[0][4][6] = 40;
		g.m.boardGrid[0][4][7] = 4;
		g.m.collectHits();
		g.m.searchTarget();
		assertEquals(4, g.m.cpuX);
		assertEquals(7, g.m.cpuY);
		// The open cell of 99 in the random-shot test and this 103 differ by the 4 the cell held,
		// so a shot is expected to add 99; count(0, 99, 104) below relies on that range.
		assertEquals("shot", 103, g.m.boardGrid[0][4][7]);
	}

	/**
	 * The timeout fails the test if the search never returns.
	 */
	@Test(timeout = 20000)
	public void theSearchEndsInARandomShotWhenNoProbeFindsACell() {
		Game g = fill(new Game(), 1);
		g.m.shipCellsLeft[0] = new int[] {0, 2, 0, 1};
		g.m.largestShip[0] = 5;
		for (int x = 7; x <= 10; x++) {
			g.m.boardGrid[0][x][5] = 50;
		}
		g.m.boardGrid[0][6][5] = 5;
		g.m.boardGrid[0][11][5] = 30;
		g.m.boardGrid[0][11][4] = 3;
		g.m.boardGrid[0][11][3] = 3;
		g.m.collectHits();
		g.m.searchTarget();
		assertEquals("one shot", 1, g.count(0, 99, 104));
	}

	@Test(timeout = 20000)
	public void theRandomShotScansEveryColumnForAnOpenCell() {
		Game g = fill(new Game(), 1);
		// Only 5,5 of the 169 playing cells is open, so any scan that skips a column can miss it.
		g.m.boardGrid[0][5][5] = 0;
		g.m.pickRandomCell();
		assertEquals("the only open cell shot", 99, g.m.boardGrid[0][5][5]);
	}

	@Test(timeout = 20000)
	public void aProbeAtTheEdgeDoesNotShootASunkShip() {
		Game g = fill(new Game(), 1);
		g.m.shipCellsLeft[0] = new int[] {1, 0, 3, 0};
		g.m.largestShip[0] = 4;
		// The -50 at x 0 sits on the board's edge, next to the hits at 1,6 and 2,6.
		g.m.boardGrid[0][0][6] = -50;
		g.m.boardGrid[0][1][6] = 40;
		g.m.boardGrid[0][2][6] = 20;
		g.m.boardGrid[0][2][5] = 2;
		g.m.boardGrid[0][1][7] = 4;
		g.m.collectHits();
		g.m.searchTarget();
		assertEquals("the wreck", -50, g.m.boardGrid[0][0][6]);
		assertEquals("one shot", 1, g.count(0, 99, 104));
	}
}
