/*
 * Checks that quickBattle sets the era, the captain, the CPU opponent and the board, and loads the
 * era's ship pictures. It also walks the setup screens forward and then back again with BACK.
 */
package BattleShip;

import static org.junit.Assert.*;

import org.junit.Test;

public class SetupTest {

	@Test
	public void aQuickBattleIsSetUpWithEraAndCaptain() {
		Game g = new Game();
		g.quickBattle(1, 2, 2);
		assertEquals(2, g.m.theme);
		assertEquals("the player's special weapon", 2, g.m.actionType[0]);
		assertEquals("against the CPU", 1, g.m.opponent);
		assertEquals(1, g.m.boardIndex);
		assertNotNull("ship pictures of the era", g.c.images[g.m.spriteBase + 5]);
	}

	@Test
	public void backLeadsToTheScreenBefore() {
		Game g = new Game();
		g.tap(Game.FIRE);
		g.waitFor("runModeSelect");
		g.tap(Game.FIRE);
		g.waitFor("runOpponentSelect");
		g.tap(Game.DOWN);
		g.tap(Game.FIRE);
		g.waitFor("runEraSelect");
		// Five RIGHT taps end on era 3, so the choice stops at the last era instead of wrapping.
		g.taps(Game.RIGHT, 5);
		assertEquals("the last era", 3, g.m.theme);
		g.tap(Game.FIRE);
		g.waitFor("runCaptainSelect");
		g.taps(Game.LEFT, 3);
		assertEquals("the first captain", 1, g.m.actionType[0]);
		g.tap(Game.BACK);
		g.waitFor("runEraSelect");
		g.tap(Game.BACK);
		g.waitFor("runOpponentSelect");
		// The DOWN tap on the opponent screen chose two players, and the choice is still held
		// after coming back.
		assertEquals("two players", 2, g.m.opponent);
		g.tap(Game.BACK);
		g.waitUntil("the game type screen", () -> g.screen().equals("runModeSelect"), 10000);
		g.tap(Game.BACK);
		g.waitFor("runMainMenu");
	}
}
