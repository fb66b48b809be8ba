package BattleShip;

import static org.junit.Assert.fail;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs MainPRG in MicroEmulator's windowless host and plays it by key presses. */
class Game {
	/**
	 * Raw key codes as the canvas receives them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, SELECT = -7;

	MainPRG m;
	GameCanvas c;

	/** Starts the MIDlet and waits for the main menu. */
	Game() {
		// With the system class loader the MIDlet runs the same MainPRG class the tests read
		// fields of.
		Headless.main(new String[] {"--appclassloader", "system", "BattleShip.MainPRG"});
		attach(null);
	}

	/** Starts a new MIDlet in the same host, on the same record store, after this one has ended. */
	void restart() {
		MainPRG old = m;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach(old);
	}

	private void attach(MainPRG old) {
		long end = System.currentTimeMillis() + 20000;
		// Waits for a new MainPRG, not the one that ended.
		while (!(MIDletBridge.getCurrentMIDlet() instanceof MainPRG) || MIDletBridge.getCurrentMIDlet() == old) {
			if (System.currentTimeMillis() > end) {
				fail("the MIDlet did not start");
			}
			sleep(50);
		}
		m = (MainPRG) MIDletBridge.getCurrentMIDlet();
		c = m.canvas;
		waitFor("runMainMenu");
	}

	/** The innermost method of MainPRG or GameCanvas the game thread is in. */
	String screen() {
		// The game thread's stack names the loop it runs; delay is skipped so a loop sleeping
		// between frames still reports itself.
		StackTraceElement[] stack = m.runner.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			String cls = stack[i].getClassName();
			if ((cls.equals("BattleShip.MainPRG") || cls.equals("BattleShip.GameCanvas"))
					&& !stack[i].getMethodName().equals("delay")) {
				return stack[i].getMethodName();
			}
		}
		return m.runner.isAlive() ? "?" : "ended";
	}

	String state() {
		int p = m.currentPlayer;
		return screen() + ", player " + p + " message " + m.messageNumber + " moves " + m.movesMade[p] + " cells "
				+ m.cellsRevealed + (m.turnEnded ? " turn ended" : "") + (m.revealingShots[p] ? " revealing" : "")
				+ (m.specialFired[p] ? " special" : "") + (m.handOver ? " hand-over" : "") + " bars " + c.transitionState;
	}

	interface Condition {
		boolean holds();
	}

	void waitUntil(String what, Condition condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what + "; the game is in " + state());
			}
			sleep(40);
		}
	}

	/** Waits until the game thread idles in the loop of the given screen, with the bars open. */
	void waitFor(final String loop) {
		// The bars must be open and still, so a tap reaches the screen itself.
		waitUntil(loop, () -> screen().equals(loop) && c.transitionState == 0 && !c.transitioning, 30000);
	}

	/** A short press: the key is down for less than a frame. */
	void tap(int code) {
		c.keyPressed(code);
		// Down for less than a frame, so only the latched tap reports it; the 300 ms after let the
		// game handle it and redraw.
		sleep(20);
		c.keyReleased(code);
		sleep(300);
	}

	void taps(int code, int times) {
		for (int i = 0; i < times; i++) {
			tap(code);
		}
	}

	/** From the main menu to the placement screen of a quick battle. */
	void quickBattle(int opponent, int era, int captain) {
		tap(FIRE);
		waitFor("runModeSelect");
		tap(FIRE);
		waitFor("runOpponentSelect");
		tap(opponent == 1 ? UP : DOWN);
		tap(FIRE);
		waitFor("runEraSelect");
		taps(RIGHT, era - 1);
		tap(FIRE);
		waitFor("runCaptainSelect");
		taps(RIGHT, captain - 1);
		tap(FIRE);
		if (opponent == 2) {
			waitFor("runCaptainSelect");
			tap(FIRE);
		}
		waitFor("runPlacement");
	}

	/** Places the four ships upright at the top of columns 0, 2, 4 and 6, then waits to start. */
	void placeFleet() {
		// & binds tighter than |: a hint opens the placement either with hints on in mode 1 or in
		// the first battle of mode 2.
		if ((m.hintsOn & m.gameMode == 1 | m.gameMode == 2 & m.battleCount == 0) && m.hintShown) {
			tap(FIRE);
		}
		for (int ship = 0; ship < 4; ship++) {
			if (m.slotOrientation[ship] == 0) {
				// 48 is key 0, which turns the ship upright.
				tap(48);
			}
			// At most 12 steps, so a ship that cannot reach its column does not loop forever.
			for (int i = 0; i < 12 && m.slotX[ship] != 2 * ship; i++) {
				tap(m.slotX[ship] < 2 * ship ? RIGHT : LEFT);
			}
			// Up to row 0.
			taps(UP, m.slotY[ship]);
			tap(FIRE);
		}
		waitUntil("the fleet placed", () -> m.battlePhase == 5, 5000);
	}

	/** A quick battle against the CPU in the first era, up to the player's first turn. */
	void battle() {
		quickBattle(1, 1, 1);
		placeFleet();
		tap(FIRE);
		waitUntil("the player's turn", this::humansTurn, 20000);
	}

	/** Moves the aim to x, y with the arrows; held arrows repeat, so each is tapped. */
	void aimAt(int x, int y) {
		// At most 40 taps, so an unreachable cell does not loop forever.
		for (int i = 0; i < 40 && (m.aimCol != x || m.aimRow != y); i++) {
			tap(m.aimCol < x ? RIGHT : m.aimCol > x ? LEFT : m.aimRow < y ? DOWN : UP);
		}
	}

	/** True while the human player on turn may aim and fire. */
	boolean humansTurn() {
		int p = m.currentPlayer;
		// Against the CPU only player 0 is played by key.
		return screen().equals("runMatch") && m.messageNumber == 0 && !m.turnEnded && !m.handOver && !m.openingDone
				&& !m.revealingShots[p] && !m.revealingSpecial && !m.specialFired[p] && c.transitionState == 0 && !c.transitioning
				&& (m.opponent == 2 || p == 0);
	}

	/**
	 * Plays the match until done holds: the player on turn fires at the ships of the other board
	 * first, then at open water; messages, banners and hand-overs are closed with fire.
	 */
	void play(Condition done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("the match did not get there; the game is in " + state());
			}
			if (humansTurn()) {
				// Ship cells (2 to 5) first, then open water (0); the index is x + 13 * y.
				int target = find(m.boardIndex, 2, 5);
				if (target < 0) {
					target = find(m.boardIndex, 0, 0);
				}
				int moves = m.movesMade[m.currentPlayer];
				aimAt(target % 13, target / 13);
				// Fires with 5 only if no move was made while aiming, so no cell is shot twice.
				if (humansTurn() && m.movesMade[m.currentPlayer] == moves) {
					tap(53);
				}
			} else if (!passOn()) {
				sleep(100);
			}
		}
	}

	/** Closes a message, a turn banner or the hand-over box, if one is showing. */
	boolean passOn() {
		String s = screen();
		if (s.equals("showMessage") || s.equals("showTurnBanner") || s.equals("showRoundBanner")
				|| screen().equals("runMatch") && m.handOver) {
			tap(FIRE);
			return true;
		}
		return false;
	}

	/** The first cell x + 13 * y of board b, row by row, that holds a value from low to high, or -1. */
	int find(int b, int low, int high) {
		for (int i = 0; i < 169; i++) {
			// The grid is indexed [board][x][y].
			int v = m.boardGrid[b][i % 13][i / 13];
			if (v >= low & v <= high) {
				return i;
			}
		}
		return -1;
	}

	/** Counts the cells of board b that hold a value from low to high. */
	int count(int b, int low, int high) {
		int n = 0;
		for (int x = 0; x < 13; x++) {
			for (int y = 0; y < 13; y++) {
				if (m.boardGrid[b][x][y] >= low & m.boardGrid[b][x][y] <= high) {
					n++;
				}
			}
		}
		return n;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
