/*
 * Places both fleets in a two-player quick battle, then plays on to the main menu. Along the way
 * it counts turn hand-overs and checks that each player fires at the other's board.
 */
package BattleShip;

import static org.junit.Assert.*;

import org.junit.Test;

public class TwoPlayerTest {

	@Test
	public void twoPlayersPlaceTheirFleetsAndHandTheTurnOver() {
		final Game g = new Game();
		g.quickBattle(2, 1, 1);
		// Yields -1 outside two-player mode, so the check fails there too.
		assertEquals("the first player places", 0, g.m.opponent == 2 ? g.m.currentPlayer : -1);
		g.placeFleet();
		g.tap(Game.FIRE);
		g.waitFor("runPlacement");
		g.placeFleet();
		assertEquals("the second player's fleet", 14, g.count(1, 2, 5));
		g.tap(Game.FIRE);
		g.waitUntil("the first turn", g::humansTurn, 30000);
		assertEquals("the first player begins", 0, g.m.currentPlayer);
		// Slot 0 counts changes of the current player. Slot 1 holds the last player seen and
		// starts at 0.
		final int[] handOvers = new int[2];
		g.play(() -> {
			if (g.m.currentPlayer != handOvers[1]) {
				handOvers[0]++;
				handOvers[1] = g.m.currentPlayer;
				assertEquals("each fires at the other's board", 1 - g.m.currentPlayer, g.m.boardIndex);
				assertEquals("Player " + (1 + g.m.boardIndex), g.m.playerNames[g.m.boardIndex]);
			}
			return g.screen().equals("runMainMenu");
		}, 400000);
		assertTrue("turns passed", handOvers[0] >= 2);
	}
}
