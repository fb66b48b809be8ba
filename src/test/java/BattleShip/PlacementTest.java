/*
 * Places the player's fleet by keys, checking the refused overlap, the turn with key 48 and the
 * edge limits, then checks that both boards hold one fleet.
 */
package BattleShip;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlacementTest {

	/** Each ship size s holds s cells of board b, none elsewhere. */
	static void assertFleet(Game g, int b) {
		// Sizes 2 to 5 give 14 cells, so 155 of the 169 must stay 0.
		for (int size = 2; size <= 5; size++) {
			assertEquals("cells of the ship of size " + size, size, g.count(b, size, size));
		}
		assertEquals("nothing else on the board", 169 - 14, g.count(b, 0, 0));
	}

	@Test
	public void fourShipsArePlacedAndOverlapsRefused() {
		Game g = new Game();
		g.quickBattle(1, 1, 1);
		// The first fire closes the hint box and the second places the ship of 5.
		g.tap(Game.FIRE);
		g.tap(Game.FIRE);
		assertEquals("the ship of 5 placed", 1, g.m.placingSlot);
		g.tap(Game.FIRE);
		assertEquals("the ship of 4 may not lie on it", 1, g.m.placingSlot);
		assertTrue("its frame blinks", g.m.blinkCounter >= 0);
		g.tap(48);
		assertEquals("turned", 0, g.m.slotOrientation[1]);
		g.taps(Game.RIGHT, 8);
		// The turned ship of 4 stops at column 9, as 9 + 4 = 13.
		assertEquals("kept on the board", 9, g.m.slotX[1]);
		g.tap(Game.FIRE);
		g.taps(Game.LEFT, 6);
		g.tap(Game.FIRE);
		g.taps(Game.DOWN, 12);
		// The upright ship of 2 stops at row 11, as 11 + 2 = 13.
		assertEquals("kept on the board", 11, g.m.slotY[3]);
		g.tap(Game.FIRE);
		assertEquals(5, g.m.battlePhase);
		assertFleet(g, 0);
		// The CPU's board is filled when the last ship is placed.
		assertFleet(g, 1);
		g.tap(Game.FIRE);
		g.waitUntil("the battle", () -> g.m.matchRunning, 10000);
	}
}
