/*
 * Drives the campaign through the menus, wins battles with Game's play loop and checks both the
 * game fields and the raw records of the "TBSett" store. One test saves a won battle, quits,
 * restarts the MIDlet on the same store and continues; the other writes a saved campaign by hand
 * after a quick battle. Record numbers are the store's record ids, counted from 1.
 */
package BattleShip;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CampaignTest {

	/**
	 * Opens without creating, so a store the game has not made yet throws and fails the test.
	 */
	static String record(int n) throws Exception {
		RecordStore store = RecordStore.openRecordStore("TBSett", false);
		String value = new String(store.getRecord(n));
		store.closeRecordStore();
		return value;
	}

	/**
	 * From the main menu: fire opens the mode select, and right then fire picks its second entry.
	 */
	static void chooseCampaign(Game g) {
		g.tap(Game.FIRE);
		g.waitFor("runModeSelect");
		g.tap(Game.RIGHT);
		g.tap(Game.FIRE);
	}

	/** Turns the story's pages up to the placement of the chapter's first battle. */
	static void readStory(final Game g) {
		g.play(() -> {
			// Fire is tapped only while the story loop idles with the bars open and fadeState 0.
			if (g.screen().equals("runStory") && g.c.transitionState == 0 && g.m.fadeState == 0) {
				g.tap(Game.FIRE);
			}
			return g.screen().equals("runPlacement") && g.c.transitionState == 0;
		}, 30000);
	}

	@Test
	public void aWonBattleIsSavedAndTheCampaignContinuedLater() throws Exception {
		final Game g = new Game();
		chooseCampaign(g);
		g.waitFor("runCaptainSelect");
		g.tap(Game.FIRE);
		g.waitFor("runStory");
		assertEquals("the first chapter", 1, g.m.chapter);
		assertTrue(g.m.lineCount > 0);
		readStory(g);
		g.placeFleet();
		g.tap(Game.FIRE);
		// Runs until the first battle is counted and the next placement screen is reached, so the
		// records below are read after the win.
		g.play(() -> g.m.battleCount == 1 && g.screen().equals("runPlacement"), 300000);
		assertEquals("storytrue", record(5));
		assertEquals("battles won", "1", record(12));
		assertEquals("chapter", "1", record(11));
		assertEquals("campaign", "2", record(6));

		g.waitFor("runPlacement");
		g.placeFleet();
		g.tap(Game.FIRE);
		g.waitUntil("the player's turn", g::humansTurn, 20000);
		// Key 35 asks to leave the battle and SELECT confirms; four rights from the first entry
		// reach 5, the exit entry, as MenuTest shows.
		g.tap(35);
		g.tap(Game.SELECT);
		g.waitFor("runMainMenu");
		g.taps(Game.RIGHT, 4);
		g.tap(Game.FIRE);
		g.waitUntil("the MIDlet ended", () -> !g.m.runner.isAlive(), 10000);

		// The new MIDlet reads the records written above, so it must start on the same store.
		g.restart();
		chooseCampaign(g);
		g.waitUntil("the question to continue", () -> g.screen().equals("askContinue"), 10000);
		g.tap(Game.FIRE);
		g.waitFor("runPlacement");
		assertEquals(1, g.m.battleCount);
		assertEquals(1, g.m.chapter);
		assertEquals(1, g.m.theme);
		assertEquals(2, g.m.gameMode);
		assertEquals("Player 1", g.m.playerNames[0]);
		// Ship cells 2 to 5 on the CPU's board: 5 + 4 + 3 + 2 = 14 cells, one fleet.
		assertEquals("one CPU fleet", 14, g.count(1, 2, 5));

		g.placeFleet();
		g.tap(Game.FIRE);
		g.play(() -> g.m.battleCount == 2 && g.screen().equals("runStory"), 300000);
		readStory(g);
		assertEquals("the second chapter", 2, g.m.chapter);
		assertEquals("its era", "2", record(8));
		assertEquals(2, g.m.theme);
		assertEquals("the explosions of 1942", 26, g.c.images[20].getHeight());
	}

	@Test
	public void aCampaignContinuedAfterAQuickBattleHasOneCpuFleet() throws Exception {
		final Game g = new Game();
		g.battle();
		g.tap(35);
		g.tap(Game.SELECT);
		g.waitFor("runMainMenu");
		RecordStore store = RecordStore.openRecordStore("TBSett", true);
		// Fourteen values added in order become records 1 to 14.
		String[] saved = {"0", "100", "Player 1", "true", "storytrue", "2", "1", "2", "Player 1", "CPU", "1", "1", "1", "1"};
		for (int i = 0; i < saved.length; i++) {
			store.addRecord(saved[i].getBytes(), 0, saved[i].length());
		}
		store.closeRecordStore();
		chooseCampaign(g);
		g.waitUntil("the question to continue", () -> g.screen().equals("askContinue"), 10000);
		g.tap(Game.FIRE);
		g.waitFor("runPlacement");
		assertEquals("the saved era", 2, g.m.theme);
		assertEquals(14, g.count(1, 2, 5));
	}
}
