/*
 * Opens the help viewer from the main menu and in a battle, comparing pixel snapshots of the back
 * buffer and copies of the board to check that the pages turn and the battle is left as it was.
 */
package BattleShip;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class HelpTest {

	static int[] screenshot(GameCanvas c) {
		int[] rgb = new int[c.width * c.height];
		// Reads the off-screen buffer, not the device screen, so the image is what the game last
		// drew.
		c.buffer.getRGB(rgb, 0, c.width, 0, 0, c.width, c.height);
		return rgb;
	}

	static int[][] board(MainPRG m, int b) {
		int[][] copy = new int[13][];
		for (int x = 0; x < 13; x++) {
			// Each column is cloned, so later shots do not change the snapshot.
			copy[x] = m.boardGrid[b][x].clone();
		}
		return copy;
	}

	@Test
	public void helpOpensFromTheMenuTurnsItsPagesAndCloses() {
		Game g = new Game();
		// Two rights from entry 1 reach entry 3, where the viewer opens.
		g.taps(Game.RIGHT, 2);
		g.tap(Game.FIRE);
		g.waitUntil("the help viewer", () -> g.screen().equals("showText"), 5000);
		Game.sleep(300);
		int[] first = screenshot(g.c);
		g.tap(Game.DOWN);
		assertFalse("the next page", Arrays.equals(first, screenshot(g.c)));
		g.tap(Game.UP);
		assertArrayEquals("back to the first page", first, screenshot(g.c));
		g.tap(Game.BACK);
		g.waitFor("runMainMenu");
		assertEquals(3, g.m.menuIndex);
	}

	@Test
	public void key0ShowsTheHelpInABattleThatGoesOnUnchanged() {
		Game g = new Game();
		g.battle();
		// One shot first, so the saved move count is not zero.
		g.tap(53);
		int[][] before = board(g.m, 1);
		int moves = g.m.movesMade[0];
		// Key 48 opens the help.
		g.tap(48);
		g.waitUntil("the help viewer", () -> g.screen().equals("showText"), 5000);
		g.tap(Game.FIRE);
		g.waitUntil("the battle", g::humansTurn, 5000);
		assertEquals(moves, g.m.movesMade[0]);
		assertArrayEquals(before, board(g.m, 1));
	}
}
