/*
 * Runs a two-sided naval battle game as a MIDlet. The constructor creates the canvas and starts a
 * thread whose run calls playGame, which loops over the main menu until exit. Every screen is a
 * blocking loop: it draws a frame, advances the bar transition, reads keys only while the bars are
 * idle, then calls pollKeys and waits 130 ms. Screens nest by calling the next screen from their
 * input handlers. Shots, ships and reveal animations share boardGrid, where currentPlayer fires at
 * the board at boardIndex; human turns go through handleGameInput, the CPU's through tickTurn, and
 * drawBoard's animations finish each shot through endTurn.
 */
package BattleShip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so that playGame, and with it every blocking screen loop, runs on the runner
 * thread rather than in startApp; most fields below are state shared by several of these loops.
 */
public class MainPRG extends MIDlet implements Runnable {

	/**
	 * Set by startReveal once a fired special attack is being revealed; drawBoard then animates
	 * cells at 200 or above, and endTurn ends the reveal when cellsRevealed reaches specialCells.
	 */
	boolean revealingSpecial;
	/**
	 * Per player, set when that player's shot quota is used up or a special is revealed; only
	 * while it is set does drawBoard flash pending 99 cells, and runMatch withholds input.
	 */
	boolean[] revealingShots;
	/**
	 * Index 0 or 1 of the side now shooting; boardIndex holds the other index, as resetTurn and
	 * switchPlayer set the two in pairs.
	 */
	int currentPlayer;
	/**
	 * Per player, the number of cells the last special attack marked, taken from markedCells;
	 * endTurn waits for this many reveals.
	 */
	int[] specialCells;
	/**
	 * Counts reveal animations finished in the current turn; endTurn increments it and resets it
	 * to 0 once the turn's reveals are complete.
	 */
	int cellsRevealed;
	/**
	 * Cell index computed by updateFlash to address cellTimes and cellStates.
	 */
	int flashCell;
	/**
	 * Per player, the milliseconds between two frames of a reveal animation; newGame, runMatch and
	 * resetCursor set it to 90.
	 */
	int[] revealDelay;
	boolean quitDone;
	/**
	 * Milliseconds per reveal step of a message box, derived by wrapText from the digit that ends
	 * the message text.
	 */
	int messageTime;
	/**
	 * Base id of the ship sprites: a ship of size s uses spriteBase + s, or spriteBase + s + 10
	 * when vertical, which gives ids 22 to 25 and 32 to 35.
	 */
	int spriteBase;
	/**
	 * Pixel y of the board's top edge, computed in loadGameImages from the screen height, the cell
	 * size and boardOffsetY.
	 */
	int boardTop;
	/**
	 * Cell size in pixels, 8 after initGame; cells sit cellWidth + 1 pixels apart because a
	 * one-pixel grid line separates them.
	 */
	int cellWidth;
	int cellHeight;
	/**
	 * Pixel x of the left edge of the board frame, computed in loadGameImages so that the board is
	 * centred.
	 */
	int boardOffsetX;
	/**
	 * Scratch value with two uses: the random threshold in shouldUseSpecial and the cell index in
	 * drawAnimatedShip.
	 */
	int cellIndex2;
	/**
	 * Per remembered hit: when true, the probes check only the adjacent cell instead of skipping
	 * over shot cells. computeHitAxis sets it for axis 2, releaseLockRandom may clear it on
	 * difficulty 0, and updateWaitTimer clears all ten at the end of a turn.
	 */
	boolean[] adjacentOnly;
	/**
	 * Second board index of the CPU's candidate target; cpuX is the first.
	 */
	int cpuY;
	/**
	 * Set by updateWaitTimer when the CPU has used its quota; tickTurn consumes it on its next
	 * call.
	 */
	boolean cpuTurnOver;
	/**
	 * Per remembered hit, the axis to probe: 0 along the 2nd index, 1 along the 1st, 2 in all four
	 * directions.
	 */
	int[] hitAxis;
	/**
	 * Coordinates of the remembered hits; only the first hitCount entries are valid.
	 */
	int[] hitX;
	int[] hitY;
	/**
	 * First board index of the CPU's candidate target.
	 */
	int cpuX;
	/**
	 * Slot in shotX and shotY for the CPU's next shot; updateWaitTimer keeps it equal to
	 * movesMade.
	 */
	int shotCount;
	/**
	 * Set by searchTarget once a probe has placed cpuX and cpuY on a cell to shoot.
	 */
	boolean shotChosen;
	/**
	 * When true, tickTurn rebuilds the hit list with collectHits before choosing its next shot; it
	 * is set again once a CPU turn is over.
	 */
	boolean hitsStale;
	/**
	 * Start time in milliseconds of the CPU's current wait, or -1 when no wait is running.
	 */
	long lastTick;
	/**
	 * Milliseconds the CPU waits after choosing a shot; findNextTarget sets it to 250.
	 */
	int cpuDelay;
	/**
	 * Board value last read by findNextTarget at cpuX, cpuY.
	 */
	int cellValue;
	/**
	 * True between the CPU choosing a shot and its delay running out; during that time tickTurn
	 * only updates the timer.
	 */
	boolean cpuWaiting;
	/**
	 * 0, 3 or 6 from applyEra, added to the captain type to pick one of three captain names per
	 * theme.
	 */
	int themeOffset;
	int textY;
	int textWidth;
	int bottomMargin;
	/**
	 * Nine captain names, three per theme, indexed by themeOffset + actionType - 1.
	 */
	String[] captainNames;
	/**
	 * Horizontal inset of the message box from each side of the screen, 15 after initGame.
	 */
	int messageMargin;
	/**
	 * Pixel y of the message box, set by initGame from the screen and font heights.
	 */
	int messageTop;
	/**
	 * The transition states 1 (close), 2 (open) and 0 (idle) are held in fields and compared with
	 * canvas.transitionState; the switch in updateTransition uses the literals 0 and 1 for the
	 * same states.
	 */
	int transitionClose;
	/**
	 * Index of the cell whose reveal animation is running, or -1 when none is; it makes reveals
	 * run one cell at a time.
	 */
	int activeFlashCell;
	/**
	 * Column of the human aim cursor, used as the first index of boardGrid.
	 */
	int aimCol;
	/**
	 * Row of the human aim cursor, used as the second index of boardGrid.
	 */
	int aimRow;
	public GameCanvas canvas;
	/**
	 * updateOptions sets it only to 0 or 1. Difficulty 0 widens the CPU's special roll and lets
	 * releaseLockRandom loosen probing.
	 */
	int difficulty;
	int dirDown;
	/**
	 * Set in drawAnimatedShip when the board under fire has no ships left; runMatch then runs its
	 * end-of-round branch.
	 */
	boolean roundOver;
	/**
	 * Top-left corner of the last message box drawn by showMessageBox; showTurnBanner clips its
	 * repaint to this box.
	 */
	int boxX;
	int boxY;
	/**
	 * Exit flag of the outer loop in playGame.
	 */
	boolean appExit;
	/**
	 * Each done flag ends the screen loop of the same name; backToMenu sets them together so every
	 * nested screen unwinds.
	 */
	boolean eraDone;
	boolean modeDone;
	boolean menuDone;
	boolean opponentDone;
	boolean matchDone;
	boolean placementDone;
	boolean captainDone;
	boolean storyDone;
	/**
	 * Per cell index, the current explosion frame and the time it started; 255 entries cover the
	 * 169 cells of a 13 by 13 board.
	 */
	int[] explosionFrame;
	long[] explosionTimes;
	/**
	 * Index of the last frame of the explosion strip, set by applyEra.
	 */
	int lastExplosionFrame;
	/**
	 * Number of the message runMatch shows next, 0 when none; endTurn and showMessage keep the
	 * highest pending number in topMessage.
	 */
	int messageNumber;
	/**
	 * Story text fade: 1 fades in, 2 fades out and then turns the page, 0 holds steady.
	 */
	int fadeState;
	/**
	 * Grey level of the story text, raised or lowered by 40 per frame.
	 */
	int textBrightness;
	/**
	 * Per player, true until the first message after a match opens has been shown.
	 */
	boolean[] firstOpening;
	/**
	 * Set when an opening starts, so that the board is repainted once behind the bars on the next
	 * step.
	 */
	boolean redrawOnOpen;
	/**
	 * Index in lines of the first line on the current story page.
	 */
	int firstLine;
	/**
	 * Board size and extents in pixels, computed by newGame from the offsets that loadGameImages
	 * sets.
	 */
	int boardHeight;
	int boardWidth;
	int boardRight;
	int boardBottom;
	/**
	 * 1 for a quick battle, 2 for the campaign, as updateModeSelect sets it.
	 */
	int gameMode;
	/**
	 * 1 plays the CPU, 2 a second player on the same device; runMatch also handles 3 in the same
	 * way as 2.
	 */
	int opponent;
	/**
	 * Era theme 1 to 3; it picks the colours, sprite folders, offset tables and captain names.
	 */
	int theme;
	/**
	 * Loop counter of drawGrid, kept as a field.
	 */
	int gridLine;
	/**
	 * Cells per side. Arrays are sized 15 so that indexes 13 and 14, which some neighbour lookups
	 * reach, stay inside the grid.
	 */
	static int boardSize = 13;
	/**
	 * Orientation value that lays a ship along the first index; vertical, 1, lays it along the
	 * second.
	 */
	int horizontal = 0;
	/**
	 * Number of valid entries in the hit list, and the entry the probes are working on.
	 */
	int hitCount;
	int hitIndex;
	/**
	 * True while runMatch loops; only then does updateTransition repaint the board behind opening
	 * bars.
	 */
	boolean matchRunning;
	/**
	 * Key codes of the device keys, set in initGame.
	 */
	int keyDown;
	int keyFire;
	int keyLeft;
	int keyRight;
	int keyStar;
	int keyUp;
	int dirLeft;
	/**
	 * Set when the player chose to continue a saved campaign; screens then skip drawing, and
	 * updateStory clears it.
	 */
	boolean resumeCampaign;
	/**
	 * Random cell index drawn by pickRandomCell, reset to -1 once a shot is chosen.
	 */
	int randomCell;
	/**
	 * Two boards indexed [board][x][y], each 15 by 15 for a 13 by 13 game. Values: 0 water, 2 to 5
	 * a ship of that size, plus 99 once aimed at, plus 200 once marked by a special, 1 a revealed
	 * miss, 20 to 50 a hit segment worth ten times the size, and negative for the anchor cell of a
	 * sunk ship.
	 */
	int[][][] boardGrid;
	/**
	 * Per board, the largest ship size still afloat; it caps how far the CPU's probes may run from
	 * a hit.
	 */
	int[] largestShip;
	/**
	 * Distances walked by the probes from the current hit; the opposite probe of an axis adds its
	 * run onto the first one's.
	 */
	int runDown;
	int runLeft;
	int runRight;
	int runUp;
	/**
	 * Set when the bars finish an opening that a pause did not start; runMatch uses it to hand
	 * over or switch players.
	 */
	boolean openingDone;
	/**
	 * Display names of the two sides.
	 */
	String[] playerNames;
	/**
	 * Highest message number seen during the current turn's reveals.
	 */
	int topMessage;
	int transitionOpen;
	/**
	 * Index of the board under fire, the other player's.
	 */
	int boardIndex;
	/**
	 * Current story page, moved by pageStep, +1 or -1, when a fade-out ends.
	 */
	int page;
	int pageStep;
	/**
	 * Set when a pause started the next opening, so that opening does not set openingDone.
	 */
	boolean openedByPause;
	/**
	 * Per player, the aim cursor saved at the end of a turn and restored by switchPlayer.
	 */
	int[] savedAimX;
	int[] savedAimY;
	/**
	 * Scratch score of shouldUseSpecial.
	 */
	int pounds;
	/**
	 * Upper bound of the random bonus in shouldUseSpecial: 200 on difficulty 0, 100 otherwise.
	 */
	int randomRange;
	/**
	 * Name stored in the settings record and given to player 0.
	 */
	String playerName;
	/**
	 * Placement phase: 1 while ships are being placed, 5 once all four are down and confirm starts
	 * the battle.
	 */
	int battlePhase;
	/**
	 * Set when the probes ran out of hits to try; searchTarget then falls back to a random cell.
	 */
	boolean searchExhausted;
	int dirRight;
	/**
	 * hintShown keeps the placement hint on screen until a key dismisses it; hintLoaded is 0 until
	 * the hint text is read, then -1.
	 */
	boolean hintShown;
	int hintLoaded;
	/**
	 * Index of the last line wrapText filled; drawMessageBox reads it to choose between one and
	 * two lines.
	 */
	int wrapLine;
	int keySelect;
	int keyBack;
	boolean optionsDone;
	/**
	 * Line spacing of the option rows, set to 8 by runOptions.
	 */
	int lineHeight;
	/**
	 * Pixel offsets of the ship sprites per [theme - 1][size - 2]: the cell tables for horizontal
	 * ships, the alt tables for vertical ones, filled by initShipTables.
	 */
	int[][] cellOffsetX;
	int[][] cellOffsetY;
	int[][] altOffsetX;
	int[][] altOffsetY;
	/**
	 * Orientation of each of the four placement slots.
	 */
	int[] slotOrientation;
	/**
	 * Slot 0 to 3 being placed; slot k holds the ship of size 5 - k.
	 */
	int placingSlot;
	/**
	 * Set to 5 when placement starts; runPlacement draws the placed ships only while it is at
	 * least 2.
	 */
	int currentLevel;
	/**
	 * Per side, the ships still afloat, 4 at the start; a turn allows shipCounts * hitMultiplier
	 * shots.
	 */
	int[] shipCounts;
	/**
	 * Per board and ship size - 2, the orientation the ship was laid with.
	 */
	int[][] shipOrientation;
	/**
	 * Per board and ship size - 2, the cells of that ship not yet hit; 0 means sunk.
	 */
	int[][] shipCellsLeft;
	/**
	 * Cell of each placement slot.
	 */
	int[] slotX;
	int[] slotY;
	/**
	 * Per player, the shots taken in the current turn.
	 */
	int[] movesMade;
	/**
	 * Shots per ship afloat in one turn: 4 ships give 8 shots, 1 ship gives 2.
	 */
	static int hitMultiplier = 2;
	/**
	 * Thickness in pixels of the dark strips drawn at the bar edges, and the gap kept around the
	 * centre when the bars close.
	 */
	int barHeight;
	/**
	 * Per player, the cells of up to eight recorded shots, matching the largest quota of 4 ships *
	 * 2.
	 */
	int[][] shotX;
	int[][] shotY;
	/**
	 * Per player: whether a special attack is still available, whether it was fired this turn, and
	 * whether it is armed and being aimed.
	 */
	boolean[] specialAvailable;
	int direction;
	boolean[] specialFired;
	boolean[] specialArmed;
	/**
	 * 0 while the zigzag or line special chooses its direction, 1 while its cursor moves.
	 */
	int specialStep;
	/**
	 * Per player, the captain type that decides the special attack: 1 cross, 2 zigzag, 3 line, as
	 * drawSpecialPreview dispatches them.
	 */
	int[] actionType;
	/**
	 * Anchor cell of the special attack, set by the player's aiming or by the CPU's aim methods.
	 */
	int cursorX;
	int cursorY;
	int transitionIdle;
	/**
	 * Wrapped story lines filled by loadStory; a chapter must wrap to at most 500 lines.
	 */
	String[] lines;
	int lineCount;
	/**
	 * Campaign chapter 1 to 3, advanced after every second battle won.
	 */
	int chapter;
	/**
	 * True while the hand-over box waits for the next player to take the device.
	 */
	boolean handOver;
	/**
	 * Pixels kept free at the right when wrapText fills a line.
	 */
	int textMargin;
	/**
	 * Set once the CPU has rolled for its special this turn; updateWaitTimer ends the turn early
	 * while it is set.
	 */
	boolean specialDecided;
	/**
	 * Per player, the turns started in this match, shown in the turn banner.
	 */
	int[] turnsPlayed;
	int boxWidth;
	boolean hintsOn;
	String helpTitle;
	String helpBody;
	/**
	 * Per player, the cell values overwritten by each recorded human shot, so that undoLastShot
	 * can restore them.
	 */
	int[][] savedCells;
	int dirUp;
	/**
	 * Set by endTurn when a turn's reveals are complete; runMatch then shows the turn banner.
	 */
	boolean turnEnded;
	/**
	 * Frames the turn box has been shown; at 15 the blocking banner starts.
	 */
	int bannerFrame;
	boolean cellFound;
	/**
	 * -1 normally; a rejected placement sets it to 0, and the current ship's frame is drawn red
	 * while it counts up to 16.
	 */
	int blinkCounter;
	int vertical = 1;
	/**
	 * Placeholder records written after the four settings, so that fields 5 to 14 exist for
	 * saveGameState.
	 */
	int extraSettings;
	/**
	 * Per cell index, the flash count and the time of the last flash of a miss reveal; 225 entries
	 * match the 15 by 15 grid.
	 */
	int[] cellStates;
	long[] cellTimes;
	/**
	 * Flashes a miss shows before it becomes a miss cell, 3 after applyEra.
	 */
	int maxFlashes;
	/**
	 * Set to ask for a full repaint; runCaptainSelect draws its background only while it is set.
	 */
	boolean firstpaint;
	/**
	 * Negative pixel shift of the board: it moves the board up and leaves a strip of this height
	 * below it.
	 */
	int boardOffsetY;
	public Display display;
	/**
	 * Number of two-line steps a message needs, set by wrapText.
	 */
	int textScreens;
	/**
	 * Story lines that fit between the bars.
	 */
	int linesPerPage;
	/**
	 * Campaign battles won; runMatch and saveGameState treat an even count as the end of a
	 * chapter.
	 */
	int battleCount;
	/**
	 * Selected main menu entry 1 to 5, shown as texts[menuIndex].
	 */
	int menuIndex;
	/**
	 * Selected options row: 1 difficulty, 2 volume, 3 hints, 4 and 5 the two buttons.
	 */
	int optionsRow;
	/**
	 * Per player, special attacks left in the match, 2 after newGame.
	 */
	int[] specialUses;
	/**
	 * Thread that runs playGame.
	 */
	public Thread runner;
	/**
	 * Scan position of collectHits, kept in fields.
	 */
	int scanY, scanX;
	boolean soundOn2;

	/**
	 * Creates the display and canvas, then starts the runner thread; the canvas must exist before
	 * the thread starts because playGame draws on it straight away, while startApp only makes the
	 * canvas current.
	 */
	public MainPRG() {
		modeDone = false;
		appExit = false;
		menuDone = false;
		barHeight = 6;
		battleCount = 0;
		linesPerPage = 0;
		lines = new String[500];
		pageStep = 0;
		extraSettings = 10;
		slotX = new int[4];
		slotY = new int[4];
		slotOrientation = new int[4];
		captainNames = new String[9];
		spriteBase = 20;
		boardOffsetX = 0;
		boardTop = 0;
		boardOffsetY = -20;
		dirUp = 1;
		dirRight = 2;
		dirDown = 3;
		dirLeft = 4;
		// Starts at 1; applyEra raises it to 3 once a theme is chosen.
		maxFlashes = 1;
		cellTimes = new long[225];
		cellStates = new int[225];
		flashCell = 0;
		// -1 lets the first reveal animation claim the lock.
		activeFlashCell = -1;
		cellsRevealed = 0;
		topMessage = 0;
		explosionFrame = new int[255];
		explosionTimes = new long[255];
		lastExplosionFrame = 0;
		openingDone = false;
		turnEnded = false;
		bannerFrame = 0;
		transitionIdle = 0;
		transitionClose = 1;
		transitionOpen = 2;
		redrawOnOpen = false;
		textMargin = 2;
		revealingSpecial = false;
		// Ten hit slots are enough: a ship still afloat has at most size - 1 hit cells, so the
		// four ships give at most 1 + 2 + 3 + 4 = 10.
		adjacentOnly = new boolean[10];
		hitX = new int[10];
		hitY = new int[10];
		hitAxis = new int[10];
		hitCount = 0;
		hitIndex = 0;
		searchExhausted = false;
		runRight = 0;
		runLeft = 0;
		runDown = 0;
		runUp = 0;
		shotChosen = false;
		display = Display.getDisplay(this);
		canvas = new GameCanvas();
		canvas.setFullScreenMode(true);

		// Fixed here at 128 by 160 pixels; the layout below derives its positions from
		// canvas.width and canvas.height.
		canvas.setScreenSize(128, 160);
		runner = new Thread(this);
		// From here playGame runs on its own thread while the MIDlet lifecycle calls arrive on the
		// caller's.
		runner.start();
	}

	/**
	 * Runs the bar transition. State transitionOpen starts opening, one step per call. State
	 * transitionClose closes the bars in a blocking loop. State 0 resets the bars to fully open.
	 */
	final void updateTransition() {
		// An open request while nothing runs starts the opening on this same call and flags
		// redrawOnOpen, so the board is repainted once between the bars.
		if (canvas.transitionState == transitionOpen & !canvas.transitioning) {
			canvas.transitioning = true;
			redrawOnOpen = true;
		}
		// With no transition running, states 0 and 1 are handled at once and the method returns
		// before reaching the opening code.
		if (!canvas.transitioning) {
			switch (canvas.transitionState) {
				// State 0 puts the bars fully off screen and the clip back on the whole screen.
				case 0:
					canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
					canvas.topBarY = 0;
					canvas.bottomBarY = canvas.height;
					canvas.transitioning = false;
					break;
				case 1:
					// close the bars towards the middle of the screen
					while (canvas.topBarY < canvas.centerY - barHeight
							& canvas.bottomBarY > canvas.centerY + barHeight) {
						// Each pass moves both bars 10 pixels toward the centre and clamps them
						// barHeight away from it; the loop ends once either bar reaches its clamp.
						canvas.topBarY += 10;
						if (canvas.topBarY > canvas.centerY - barHeight) {
							canvas.topBarY = canvas.centerY - barHeight;
						}
						canvas.bottomBarY -= 10;
						if (canvas.bottomBarY < canvas.centerY + barHeight) {
							canvas.bottomBarY = canvas.centerY + barHeight;
						}
						canvas.graphics.setColor(0xad, 0xad, 0xad);
						canvas.graphics.fillRect(0, 0, canvas.width, canvas.topBarY);
						canvas.graphics.fillRect(0, canvas.bottomBarY, canvas.width, canvas.height
								- canvas.bottomBarY);
						drawBarLines(canvas.topBarY, true, false);
						drawBarLines(canvas.bottomBarY, false, true);
						// Each closing step is flushed through pollKeys and lasts 130 ms, so this
						// loop blocks the caller until the bars meet.
						pollKeys();
						canvas.delay(130);
					}
					canvas.transitioning = false;
					break;
				default:
					break;
			}
			return;
		}
		// open the bars one step per call
		firstpaint = true;
		// From here a transition is running: each call moves both bars 10 pixels outward and draws
		// one frame.
		canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
		if (canvas.topBarY > 0) {
			canvas.topBarY -= 10;
		}
		if (canvas.bottomBarY < canvas.height) {
			canvas.bottomBarY += 10;
		}
		canvas.graphics.setColor(0xad, 0xad, 0xad);
		// Opening ends when either bar reaches its edge. Both are then snapped to their final
		// positions and the state returns to transitionIdle.
		if (canvas.topBarY <= 0 | canvas.bottomBarY >= canvas.height - barHeight) {
			// The lower bar stops at height - barHeight rather than at height, so its dark edge
			// strip stays on screen.
			canvas.topBarY = 0;
			canvas.bottomBarY = canvas.height - barHeight;
			canvas.transitioning = false;
			canvas.transitionState = transitionIdle;
			canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
			// The first opening of a match for this player queues message 13, unless the round is
			// over.
			if (firstOpening[currentPlayer] & !roundOver) {
				messageNumber = 13;
			}
			// openedByPause is consumed here. A transition started by a pause does not switch
			// openingDone on.
			if (!openedByPause) {
				openingDone = true;
			} else {
				openedByPause = false;
			}
		} else {
			// Only the first step after an opening starts repaints the board, clipped to the gap
			// between the bars.
			if (redrawOnOpen) {
				redrawOnOpen = false;
				if (canvas.boardVisible & matchRunning) {
					// The clip height reduces to bottomBarY - topBarY; with bars at 40 and 120 it
					// is 80.
					canvas.graphics.setClip(0, canvas.topBarY, canvas.width, canvas.bottomBarY - barHeight
							- (canvas.topBarY - barHeight));
					drawCellBackground(0, false);
					drawBoard();
				}
			}
			canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
			canvas.graphics.setColor(0xad, 0xad, 0xad);
			canvas.graphics.fillRect(0, 0, canvas.width, canvas.topBarY);
			canvas.graphics.fillRect(0, canvas.bottomBarY, canvas.width, canvas.height - canvas.bottomBarY);
		}
		canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
		// The edge strips are drawn on every call, whether or not the opening just finished.
		drawBarLines(canvas.topBarY, true, false);
		drawBarLines(canvas.bottomBarY, false, true);
		// While the opening still runs the clip is left on the gap, so the caller's drawing cannot
		// paint over the bars.
		if (canvas.transitioning) {
			canvas.graphics.setClip(0, canvas.topBarY, canvas.width, canvas.bottomBarY - barHeight
					- (canvas.topBarY - barHeight));
		}
	}

	/**
	 * Sets the done flag of every screen that can be nested under the main menu, so each running
	 * loop ends once its current call returns; menuDone stays false, so runMainMenu keeps running,
	 * and chapter goes back to 1.
	 */
	final void backToMenu() {
		// Keys are cleared first so the press that led here is not read again by the menu.
		clearInput();
		showTitleScreen();
		quitDone = true;
		modeDone = true;
		placementDone = true;
		captainDone = true;
		eraDone = true;
		matchDone = true;
		storyDone = true;
		opponentDone = true;
		firstpaint = true;
		chapter = 1;
	}

	/**
	 * Walks the origin back until origin + length < boardSize - 1, so a run of length cells from it
	 * ends before the last row or column. With boardSize 13 and length 5, an origin of 10 comes back to
	 * 7.
	 */
	final int clampIndex(int origin, int length) {
		if (origin + length >= boardSize - 1) {
			while (origin + length >= boardSize - 1) {
				origin--;
			}
		}
		// For length 5 the largest origin returned is 6, because 6 + 5 = 11 is below 12 while 7 +
		// 5 is not.
		return origin;
	}

	/**
	 * Both arguments are captains 1 to 3. Two distinct values select the third remaining one,
	 * and equal values pick a random neighbour: 1 gives 2 or 3, 3 gives 2 or 1, 2 gives 1 or 3.
	 * Any other first leaves actionType unchanged.
	 */
	final void pickOtherCaptain(int first, int second) {
		switch (first) {
			case 1:
				switch (second) {
					case 2:
						actionType[boardIndex] = 3;
						return;
					case 3:
						actionType[boardIndex] = 2;
						return;
					default:
						// The callers in this class that pass -1 as second always reach these
						// default branches, so the pick is random around first.
						actionType[boardIndex] = first + 1 + canvas.randomInt(2);
						return;
				}
			case 2:
				switch (second) {
					case 1:
						actionType[boardIndex] = 3;
						return;
					case 3:
						actionType[boardIndex] = 1;
						return;
					default:
						if (canvas.randomInt(2) == 0) {
							actionType[boardIndex] = first + 1;
							return;
						}
						actionType[boardIndex] = first - 1;
						return;
				}
			case 3:
				switch (second) {
					case 1:
						actionType[boardIndex] = 2;
						return;
					case 2:
						actionType[boardIndex] = 1;
						return;
					default:
						actionType[boardIndex] = first - 1 - canvas.randomInt(2);
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Lays a random fleet on the board at boardIndex only; the other board is filled by hand in
	 * runPlacement. For each ship a random orientation and origin are drawn, the origin is clamped
	 * so the run fits, and it then walks forward one cell at a time until every cell of the ship
	 * is 0.
	 */
	final void resetFleet() {
		int placedCount = 0;
		// shipLength starts at 5 and drops after each ship, so the sizes go 5, 4, 3, 2.
		int shipLength = 5;
		while (placedCount < 4) {
			int orientation = canvas.randomInt(2);
			int row = canvas.randomInt(boardSize);
			int col = canvas.randomInt(boardSize);
			// Orientation 0 runs along the first index, as horizontal does in placeShip, so only
			// row needs clamping; orientation 1 runs along the second index and clamps col.
			if (orientation == 0) {
				row = clampIndex(row, shipLength);
			} else {
				col = clampIndex(col, shipLength);
			}
			boolean found = false;
			boolean free = true;
			switch (orientation) {
				case 0:
					while (!found) {
						for (int cell = 0; cell < shipLength; cell++) {
							if (boardGrid[boardIndex][row + cell][col] != 0) {
								free = false;
							}
						}
						if (free) {
							found = true;
						} else {
							// A blocked run moves the origin one step along the second index, and
							// at the end of it on to the next first index.
							free = true;
							col++;
							if (col > boardSize - 1) {
								col = 0;
								row++;
								// Wrapping to row 0 keeps row + shipLength within the grid after row
								// advances. Without it the cell check below would index past the
								// board.
								if (row + shipLength > boardSize - 1) {
									row = 0;
								}
							}
						}
					}
					break;
				case 1:
					while (!found) {
						for (int cell = 0; cell < shipLength; cell++) {
							if (boardGrid[boardIndex][row][col + cell] != 0) {
								free = false;
							}
						}
						if (free) {
							found = true;
						} else {
							free = true;
							row++;
							if (row > boardSize - 1) {
								row = 0;
								col++;
								// Same wrap as the first case, with the indexes swapped.
								if (col + shipLength > boardSize - 1) {
									col = 0;
								}
							}
						}
					}
					break;
				default:
					break;
			}
			// placeShip also records the orientation and sets shipCellsLeft to the full size.
			placeShip(row, col, shipLength, orientation);
			placedCount++;
			shipLength--;
		}
	}

	/**
	 * The CPU's step for one frame of runMatch. While a shot's delay runs it only updates the
	 * timer; when a turn has just ended it prepares the next one; otherwise it either fires the
	 * special or chooses one ordinary shot, rebuilding the hit list first when needed.
	 */
	final void tickTurn() {
		if (!cpuWaiting) {
			if (!cpuTurnOver) {
				// The special is considered first; shouldUseSpecial returns true at most once per
				// turn.
				if (shouldUseSpecial()) {
					aimSpecial();
				} else {
					// The hit list is rebuilt at the first shot of each CPU turn and reused for
					// the rest of it.
					if (hitsStale) {
						collectHits();
						hitsStale = false;
					}
					runPhase();
				}
			} else {
				// Clearing cpuTurnOver and setting hitsStale prepares the CPU's next turn.
				cpuTurnOver = false;
				hitsStale = true;
			}
			return;
		}
		updateWaitTimer();
	}

	/**
	 * Only on difficulty 0. adjacentOnly is cleared when a 0..9 roll beats a 0..4 roll.
	 */
	final void releaseLockRandom() {
		int roll = canvas.randomInt(10);
		int odds = canvas.randomInt(5);
		if (difficulty == 0 && roll > odds) {
			adjacentOnly[hitIndex] = false;
		}
	}

	/**
	 * Draws a random cell index and splits it into first index index / 13 and second index index %
	 * 13, so 40 gives (3, 1); findNextTarget then walks forward from there to the first cell not
	 * yet shot.
	 */
	final void pickRandomCell() {
		randomCell = canvas.randomInt(boardSize * boardSize);
		cpuX = randomCell / boardSize;
		cpuY = randomCell % boardSize;
		findNextTarget(false);
	}

	/**
	 * With no remembered hits the CPU shoots at random; otherwise it searches around them.
	 */
	final void runPhase() {
		if (hitCount == 0) {
			pickRandomCell();
		} else {
			searchTarget();
		}
	}

	/**
	 * Aims the CPU's special by its captain type, marks it fired and disarmed, and lets
	 * markAttackArea add 200 to the covered cells; runMatch then sees specialFired and starts the
	 * reveal.
	 */
	final void aimSpecial() {
		switch (actionType[currentPlayer]) {
			case 1:
				aimCross();
				break;
			case 2:
				aimZigzag();
				break;
			case 3:
				aimLine();
				break;
			default:
				break;
		}
		specialFired[currentPlayer] = true;
		specialArmed[currentPlayer] = false;
		markAttackArea();
	}

	/**
	 * Turns cpuX, cpuY into the CPU's shot. With search false it moves forward to the first cell
	 * holding 0 or a ship of size 2 to 5; with search true the probes have already checked the
	 * cell, so it is taken as it is. The cell is recorded in the current slot, raised by 99, and
	 * the 250 ms wait begins.
	 */
	final void findNextTarget(boolean search) {
		cellFound = false;
		cellValue = boardGrid[boardIndex][cpuX][cpuY];
		while (!cellFound) {
			// & binds tighter than |, so this reads: 0, or 2 to 5, or search.
			if (cellValue == 0 | cellValue >= 2 & cellValue <= 5 | search) {
				cellFound = true;
				shotX[currentPlayer][shotCount] = cpuX;
				shotY[currentPlayer][shotCount] = cpuY;
				// Adding 99 turns water into 99 and a ship of size s into 99 + s, such as 102 for
				// the two-cell ship; drawBoard reveals these once the quota is spent.
				boardGrid[boardIndex][cpuX][cpuY] += 99;
				randomCell = -1;
				cpuWaiting = true;
				cpuDelay = 250;
				continue;
			}
			// Scans along a row first, then steps down. When the last row is reached, the
			// next step jumps to 0,0. The loop only ends if an acceptable cell exists.
			if (cpuX < boardSize - 1) {
				cpuX++;
			} else if (cpuY < boardSize - 1) {
				cpuY++;
				cpuX = 0;
			} else {
				cpuY = 0;
				cpuX = 0;
			}
			cellValue = boardGrid[boardIndex][cpuX][cpuY];
		}
	}

	/**
	 * lastTick == -1 means no wait is running. The first call starts the timer, and a later call
	 * once cpuDelay ms have passed ends the wait and counts one move.
	 */
	final void updateWaitTimer() {
		if (lastTick == -1l) {
			lastTick = System.currentTimeMillis();
		}
		if (System.currentTimeMillis() > lastTick + cpuDelay) {
			lastTick = -1l;
			cpuWaiting = false;
			// The move is counted only when the delay ends, so until then drawBoard keeps drawing
			// the chosen cell among the pending shots.
			movesMade[currentPlayer]++;
			// shotCount follows movesMade, so the next findNextTarget writes the next slot; eight
			// slots cover the largest quota.
			shotCount = movesMade[currentPlayer];
			// The turn ends after shipCounts * hitMultiplier moves, for example 4 ships * 2 = 8 shots,
			// or earlier when specialDecided is set. The per-round counters and the ten flags are
			// cleared here.
			if (movesMade[currentPlayer] == shipCounts[currentPlayer] * hitMultiplier
					| specialDecided) {
				specialDecided = false;
				cpuTurnOver = true;
				hitsStale = false;
				runRight = 0;
				runLeft = 0;
				runDown = 0;
				runUp = 0;
				shotCount = 0;
				hitIndex = 0;
				for (int dd = 0; dd < 10; dd++) {
					adjacentOnly[dd] = false;
				}
			}
		}
	}

	/**
	 * Moves the special's cursor to where it starts, judged from the human aim cursor. The cross
	 * and the zigzag start on the aim cell facing up; the line starts at the middle of the board
	 * edge nearest the aim cell.
	 */
	final void computeAimTarget() {
		switch (actionType[currentPlayer]) {
			case 1:
			case 2:
				cursorX = aimCol;
				cursorY = aimRow;
				direction = dirUp;
				return;
			case 3:
				// pick the direction by the quadrant of the aim position
				direction = -1;
				// (boardSize - 1) / 2 is 6 for a 13 grid, which splits the board into quadrants around
				// the centre line.
				if (aimCol < (boardSize - 1) / 2) {
					if (aimRow < (boardSize - 1) / 2) {
						// In the upper-left quadrant the nearer edge wins: aimCol at least aimRow
						// means the top edge is no farther than the left one, so the line comes
						// from dirUp.
						if (maxOf(aimCol, aimRow) == aimCol) {
							direction = dirUp;
						} else {
							direction = dirLeft;
						}
					} else if (maxOf(aimCol, boardSize - 1 - aimRow) == aimCol) {
						direction = dirDown;
					} else {
						direction = dirLeft;
					}
				} else if (aimRow < (boardSize - 1) / 2) {
					if (maxOf(boardSize - 1 - aimCol, aimRow) == boardSize - 1 - aimCol) {
						direction = dirUp;
					} else {
						direction = dirRight;
					}
				} else if (minOf(aimCol, aimRow) == aimCol) {
					direction = dirDown;
				} else {
					direction = dirRight;
				}
				// Example: aim (2, 9) lies in the lower-left quadrant; maxOf(2, 12 - 9 = 3) is 3,
				// not aimCol, so direction is dirLeft and applyDirection puts the cursor at (0,
				// 6).
				applyDirection();
				break;
			default:
				break;
		}
	}

	/**
	 * Returns how central a cell is, from 12 at the centre (6,6) down to 0 at a corner when boardSize
	 * is 13. For example, (2,3) gives 6 - 4 + 6 - 3 = 5.
	 */
	final int distanceScore(int a, int b) {
		// (boardSize - 1) >> 1 is the centre index 6; each axis contributes 6 minus its distance
		// from it.
		int xx = canvas.abs(((boardSize - 1) >> 1) - a);
		int yy = canvas.abs(((boardSize - 1) >> 1) - b);
		return ((boardSize - 1) >> 1) - xx + (((boardSize - 1) >> 1) - yy);
	}

	/**
	 * Decides at most once per turn whether to use the special attack. It runs only before the
	 * first move of a turn, and specialDecided blocks a second roll.
	 */
	final boolean shouldUseSpecial() {
		if (specialAvailable[currentPlayer] & movesMade[currentPlayer] == 0
				& !specialDecided) {
			if (difficulty == 0) {
				randomRange = 200;
			} else {
				randomRange = 100;
			}
			// The roll happens only when no cell of the target board holds a hit segment, 20 to
			// 50, so the special is never used while such a segment exists.
			if (!hasShipCell()) {
				// Only the last pass of the loop (zz = 3) survives in pounds and cellIndex2.
				// cellIndex2 adds a random 0..randomRange-1 on top of pounds, so pounds >
				// cellIndex2 never holds. Using it therefore depends on the ship-count gap of 2 or
				// more.
				for (int zz = 0; zz < 4; zz++) {
					pounds = 500 + (shipCellsLeft[boardIndex][zz] * (zz + 2));
					cellIndex2 = 500
							+ (shipCellsLeft[boardIndex][zz] * (zz + 2))
							+ canvas.randomInt(randomRange);
				}
				specialDecided = true;
				// Example: if the target side still has 4 ships and the CPU has 2, the gap of 2
				// makes this true and the special is used.
				if (pounds > cellIndex2
						| shipCounts[boardIndex]
								- shipCounts[currentPlayer] >= 2) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Input of the era screen: left and right step theme within 1 to 3 and redraw the choices,
	 * back returns to the title screen, and confirm sets up a game in the chosen era and opens the
	 * captain screen.
	 */
	final void updateEraSelect() {
		if (canvas.isKeyPressed(keyLeft)) {
			canvas.releaseKey(keyLeft);
			if (theme > 1) {
				theme--;
			}
			drawEraChoices();
		}
		if (canvas.isKeyPressed(keyRight)) {
			canvas.releaseKey(keyRight);
			if (theme < 3) {
				theme++;
			}
			drawEraChoices();
		}
		if (canvas.isKeyPressed(keyBack)) {
			canvas.releaseKey(keyBack);
			eraDone = true;
			canvas.graphics.setColor(0, 0, 0);
			canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
			drawBarLines(0, true, true);
			clearInput();
			showTitleScreen();
		}
		if (canvas.isKeyPressed(keySelect) | canvas.isKeyPressed(53) | canvas.isKeyPressed(keyFire)) {
			canvas.releaseKey(keySelect);
			canvas.releaseKey(53);
			canvas.releaseKey(keyFire);
			// Confirm starts the player on captain type 1, sets the era's animation values and
			// images and builds a new game before the captain screen opens; runCaptainSelect
			// blocks until that screen is done.
			actionType[currentPlayer] = 1;
			applyEra();
			bottomMargin = 0;
			canvas.fadeTo(1, 0, 0, 0);
			loadGameImages();
			newGame(true);
			captainDone = false;
			firstpaint = true;
			runCaptainSelect(currentPlayer);
		}
	}

	/**
	 * Checks cells 2 to boardSize-3 on both axes, so the ±2 neighbour lookups stay inside the board.
	 * Each free or 2..5 neighbour adds the cell's centrality, and the cell with the highest scaled
	 * total wins.
	 */
	final void aimCross() {
		int score = 0, bestX = 0, bestY = 0, bestScore = 0;
		boolean done = false;
		cursorX = 2;
		cursorY = 2;
		int centrality = distanceScore(cursorX, cursorY);
		// score every cell by its free neighbours within two cells
		while (done == false) {
			// A neighbour counts when it holds 0 or an unshot ship 2 to 5, and it adds the
			// centrality of the candidate centre, not its own, so central positions outscore edge
			// ones with the same free neighbours.
			if (boardGrid[boardIndex][cursorX - 1][cursorY] == 0 ? true
					: boardGrid[boardIndex][cursorX - 1][cursorY] >= 2 ? boardGrid[boardIndex][cursorX - 1][cursorY] <= 5 ? true
							: false
							: false) {
				score += centrality;
			}
			if (boardGrid[boardIndex][cursorX - 2][cursorY] == 0 ? true
					: boardGrid[boardIndex][cursorX - 2][cursorY] >= 2 ? boardGrid[boardIndex][cursorX - 2][cursorY] <= 5 ? true
							: false
							: false) {
				score += centrality;
			}
			if (boardGrid[boardIndex][cursorX + 1][cursorY] == 0 ? true
					: boardGrid[boardIndex][cursorX + 1][cursorY] >= 2 ? boardGrid[boardIndex][cursorX + 1][cursorY] <= 5 ? true
							: false
							: false) {
				score += centrality;
			}
			if (boardGrid[boardIndex][cursorX + 2][cursorY] == 0 ? true
					: boardGrid[boardIndex][cursorX + 2][cursorY] >= 2 ? boardGrid[boardIndex][cursorX + 2][cursorY] <= 5 ? true
							: false
							: false) {
				score += centrality;
			}
			if (boardGrid[boardIndex][cursorX][cursorY - 1] == 0 ? true
					: boardGrid[boardIndex][cursorX][cursorY - 1] >= 2 ? boardGrid[boardIndex][cursorX][cursorY - 1] <= 5 ? true
							: false
							: false) {
				score += centrality;
			}
			if (boardGrid[boardIndex][cursorX][cursorY - 2] == 0 ? true
					: boardGrid[boardIndex][cursorX][cursorY - 2] >= 2 ? boardGrid[boardIndex][cursorX][cursorY - 2] <= 5 ? true
							: false
							: false) {
				score += centrality;
			}
			if (boardGrid[boardIndex][cursorX][cursorY + 1] == 0 ? true
					: boardGrid[boardIndex][cursorX][cursorY + 1] >= 2 ? boardGrid[boardIndex][cursorX][cursorY + 1] <= 5 ? true
							: false
							: false) {
				score += centrality;
			}
			if (boardGrid[boardIndex][cursorX][cursorY + 2] == 0 ? true
					: boardGrid[boardIndex][cursorX][cursorY + 2] >= 2 ? boardGrid[boardIndex][cursorX][cursorY + 2] <= 5 ? true
							: false
							: false) {
				score += centrality;
			}
			// Scaling by 100 / 9 uses integer division: 4 free neighbours at centrality 10 give
			// 40, then 4000 / 9 = 444.
			score = (100 * score) / 9;
			// Strictly greater, so among equal scores the first one scanned is kept.
			if (score > bestScore) {
				bestScore = score;
				bestX = cursorX;
				bestY = cursorY;
			}
			// The scan moves along the first index from 2 to boardSize - 3, then restarts at 2 on
			// the next second index.
			if (cursorX < boardSize - 3) {
				score = 0;
				cursorX++;
			} else {
				cursorX = 2;
				if (cursorY < boardSize - 3) {
					cursorY++;
					score = 0;
				}
			}
			centrality = distanceScore(cursorX, cursorY);
			// The loop stops on reaching the last cell without scoring it, so (boardSize-3, boardSize-3) is
			// never a candidate.
			if (cursorX == boardSize - 3 & cursorY == boardSize - 3) {
				done = true;
			}
		}
		// If no cell scored above 0, bestX and bestY stay at 0, and the cursor ends on the board edge.
		cursorX = bestX;
		cursorY = bestY;
	}

	/**
	 * Printing goes to standard output only. The turn's shot slots are cleared once cellsRevealed
	 * reaches shipCounts * hitMultiplier, or specialCells while revealingSpecial is set.
	 */
	final void endTurn() {
		// Called once per finished reveal animation. The highest message of the turn is kept in
		// topMessage, and messageNumber is cleared so the next reveal can set its own.
		if (topMessage < messageNumber) {
			topMessage = messageNumber;
		}
		messageNumber = 0;
		// This counts the reveal just finished; the check below compares the count with the
		// reveals the turn needs.
		cellsRevealed++;
		System.out.println("ActSpCtrl: " + revealingSpecial);
		System.out.println("AnimCounter: " + cellsRevealed);
		System.out.println("AnimArea[ActualPlayer]: "
				+ specialCells[currentPlayer]);
		System.out.println("");
		printBoard(1);
		System.out.println("");
		System.out.println("");
		// Example: with 3 ships afloat the quota is 6, so ordinary shots finish on the sixth
		// reveal, and a special finishes after specialCells reveals.
		if (!revealingSpecial & cellsRevealed == shipCounts[currentPlayer] * hitMultiplier
				| revealingSpecial & cellsRevealed == specialCells[currentPlayer]) {
			for (int ki = 0; ki < 4; ki++) {
				shotX[currentPlayer][ki] = -1;
				shotY[currentPlayer][ki] = -1;
			}
			if (revealingSpecial & cellsRevealed == specialCells[currentPlayer]) {
				// For special types 2 and 3 the counters and flags reset here; for type 1 they
				// reset below, in the specialFired branch.
				if (actionType[currentPlayer] != 1) {
					movesMade[currentPlayer] = 0;
					specialCells[currentPlayer] = 0;
					revealingSpecial = false;
					revealingShots[currentPlayer] = false;
					cellsRevealed = 0;
					if (topMessage > messageNumber) {
						messageNumber = topMessage;
					} else {
						messageNumber = 0;
					}
				}
				if (specialFired[currentPlayer]) {
					// specialUses counts remaining uses. At zero it is held at 0, and specialAvailable is
					// cleared so the player cannot fire that way again.
					specialUses[currentPlayer]--;
					if (specialUses[currentPlayer] <= 0) {
						specialUses[currentPlayer] = 0;
						specialAvailable[currentPlayer] = false;
					}
					// The higher pending message wins; otherwise message 9 is queued after a
					// special.
					if (topMessage > messageNumber) {
						messageNumber = topMessage;
					} else {
						messageNumber = 9;
					}
					resetCursor();
					turnEnded = true;
					movesMade[currentPlayer] = 0;
					specialCells[currentPlayer] = 0;
					revealingSpecial = false;
					revealingShots[currentPlayer] = false;
					cellsRevealed = 0;
					specialFired[currentPlayer] = false;
					specialArmed[currentPlayer] = false;
					specialStep = 0;
				}
			} else {
				movesMade[currentPlayer] = 0;
				specialCells[currentPlayer] = 0;
				revealingSpecial = false;
				revealingShots[currentPlayer] = false;
				cellsRevealed = 0;
				turnEnded = true;
				if (topMessage > messageNumber) {
					messageNumber = topMessage;
				} else {
					messageNumber = 0;
				}
			}
		}
	}

	/**
	 * Both direction and fire keys read boardGrid[..][aimCol][aimRow], with the column used as the
	 * first index.
	 */
	final void handleGameInput() {
		// The pause itself runs from pollKeys at the end of the frame; openedByPause keeps the
		// reopening from setting openingDone.
		if (canvas.isKeyPressed(keyStar)) {
			canvas.releaseKey(keyStar);
			canvas.pauseRequested = true;
			openedByPause = true;
		}
		// Direction keys are not released, so a held key moves the cursor once per 130 ms frame,
		// and each move stops at the board edge.
		if (canvas.isKeyPressed(keyUp)) {
			if (aimRow > 0) {
				aimRow--;
			}
		}
		if (canvas.isKeyPressed(keyDown)) {
			if (aimRow < boardSize - 1) {
				aimRow++;
			}
		}
		if (canvas.isKeyPressed(keyLeft)) {
			if (aimCol > 0) {
				aimCol--;
			}
		}
		if (canvas.isKeyPressed(keyRight)) {
			if (aimCol < boardSize - 1) {
				aimCol++;
			}
		}
		// Fire records a shot only on a cell not shot before, 0 or 2 to 5; any other cell is
		// ignored and no move is counted.
		if (canvas.isKeyPressed(keyFire) | canvas.isKeyPressed(53)) {
			canvas.releaseKey(keyFire);
			canvas.releaseKey(53);
			int move = movesMade[currentPlayer];
			int target = boardGrid[boardIndex][aimCol][aimRow];
			if (target == 0 ? true : target >= 2 ? target <= 5 ? true : false : false) {
				// The old value is kept for undoLastShot, the cell is raised by 99 (a size 3 ship
				// becomes 102), and movesMade moves on to the next slot.
				savedCells[currentPlayer][move] = (boardGrid[boardIndex][aimCol][aimRow]);
				shotX[currentPlayer][move] = aimCol;
				shotY[currentPlayer][move] = aimRow;
				boardGrid[boardIndex][aimCol][aimRow] += 99;
				movesMade[currentPlayer]++;
			}
		}
		// Opens a blocking confirmation loop: back or this key again cancels, and select closes
		// the bars and returns to the menu.
		if (canvas.isKeyPressed(35)) {
			canvas.releaseKey(35);
			quitDone = false;
			// quit confirmation loop
			while (!quitDone) {
				canvas.graphics.setColor(0, 0, 0);
				canvas.graphics.fillRect(0, canvas.height - 16, canvas.width, 16);
				int shade = canvas.abs(canvas
						.sin((int) (System.currentTimeMillis() / 10 % 360)));
				canvas.graphics.setColor(shade, shade, shade);
				canvas.graphics.fillRect(0, canvas.centerY - 4, canvas.width, 18);
				canvas.graphics.setColor(0xff, 0xff, 0xff);
				canvas.drawText(0, 4, canvas.height - 1, canvas.texts[42], 2);
				canvas.drawText(0, canvas.width - 4, canvas.height - 1,
						canvas.texts[41], -2);
				canvas.drawText(0, canvas.centerX, canvas.centerY, canvas.texts[16] + " "
						+ canvas.texts[17] + " ?", 0);
				drawScore();
				if (canvas.isKeyPressed(keyBack) | canvas.isKeyPressed(35)) {
					canvas.releaseKey(keyBack);
					canvas.releaseKey(35);
					quitDone = true;
				}

				// backToMenu sets quitDone, which ends this loop; the other done flags then unwind
				// the match.
				if (canvas.isKeyPressed(keySelect)) {
					canvas.releaseKey(keySelect);
					canvas.transitionState = transitionIdle;
					updateTransition();
					canvas.transitionState = transitionClose;
					updateTransition();
					canvas.transitionState = transitionOpen;
					backToMenu();
					clearInput();
				}
				pollKeys();
				canvas.delay(130);
			}
		}
		if (canvas.isKeyPressed(55)) {
			canvas.releaseKey(55);
			// Key 7 arms a fire only before the first move of a turn and only if specialFits allows
			// it. Otherwise it undoes the last shot.
			if (specialAvailable[currentPlayer]) {
				if (movesMade[currentPlayer] == 0) {
					if (specialFits()) {
						specialArmed[currentPlayer] = true;
					}
				} else {
					undoLastShot();
				}
			} else if (movesMade[currentPlayer] > 0) {
				undoLastShot();
			}
		}
		// Loads the help file of the current language and hands it to canvas.showText.
		if (canvas.isKeyPressed(48)) {
			canvas.releaseKey(48);
			canvas.loadText("/help0" + Integer.toString(canvas.language) + ".txt", 0, true,
					false);
			canvas.showText(1, false);
		}
	}

	/**
	 * Input of the captain screen for the given player. Left and right move actionType between 1
	 * and 3 with bottomMargin following, and back returns to the title. Confirm, or any call while
	 * resumeCampaign is set, moves on: to ship placement in a quick battle and to the story in the
	 * campaign.
	 */
	final void updateCaptainSelect(int player) {
	  if (!resumeCampaign) {
		if (canvas.isKeyPressed(keyLeft)) {
		  canvas.releaseKey(keyLeft);
		  if (actionType[player] > 1) { actionType[player]--; bottomMargin--; }
		}

		if (canvas.isKeyPressed(keyRight)) {
		  canvas.releaseKey(keyRight);
		  if (actionType[player] < 3) { actionType[player]++; bottomMargin++; }
		}

		if (canvas.isKeyPressed(keyBack)) {
		  canvas.releaseKey(keyBack);
		  captainDone = true;

		  clearInput();
		  showTitleScreen();

		  // A quick battle fades out; the campaign closes the bars and leaves them idle.
		  if (gameMode == 1) canvas.fadeTo(1, 0, 0, 0);
		  else { canvas.transitionState = transitionIdle; updateTransition(); canvas.transitionState = transitionClose; updateTransition(); canvas.transitionState = transitionIdle; }
		}
	  }

	  // With resumeCampaign the fire branch runs every call without a key press; all fire keys are cleared
	  // together so one press is not handled twice.
	  if (canvas.isKeyPressed(keySelect) | canvas.isKeyPressed(53) | canvas.isKeyPressed(keyFire) | resumeCampaign) {
		canvas.releaseKey(keySelect);
		canvas.releaseKey(53);
		canvas.releaseKey(keyFire);

		switch (gameMode) {
		  case 1:
			// With opponent 1 any board starts play; with opponent 2 only the board at boardIndex does,
			// and any other board falls through to placement.
			if (opponent == 1 | opponent == 2 & player == boardIndex) {
			  canvas.fadeTo(1, 0, 0, 0);
			  // The first placement slot starts vertical on the centre cell.
			  placingSlot = 0;
			  slotOrientation[placingSlot] = vertical;
			  slotX[placingSlot] = 6; slotY[placingSlot] = 6;

			  // The player's board is cleared before placement starts.
			  clearBoard(player);

			  blinkCounter = -1;
			  battlePhase = 1;
			  currentLevel = 5;
			  blinkCounter = -1;
			  placementDone = false;

			  // The CPU's captain is picked only when opponent is 1.
			  if (opponent == 1) { pickOtherCaptain(actionType[0], -1); }

			  // hintShown makes the placement screen show its hint box first.
			  hintShown = true;

			  initPlacement();
			  initShipTables();

			  // runPlacement blocks until placement, and the match started from it, are done.
			  runPlacement(currentPlayer);

			  return;
			}

			if (opponent == 2) {
			  // The first player's choice is made; the second player's captain screen now runs
			  // nested here, for boardIndex.
			  captainDone = false; firstpaint = true;

			  canvas.fadeTo(1, 0, 0, 0);
			  runCaptainSelect(boardIndex);
			  // When the nested screen returns without eraDone, captainDone is set false so this
			  // screen loops again.
			  if (!eraDone) { captainDone = false; firstpaint = true; }
			}
			return;
		  case 2:
			// A continued campaign reads the saved mode, era, names and captains, puts player 0
			// first, reloads images and builds a new game that keeps the boards, since newGame
			// skips clearing them while resumeCampaign is set.
			if (resumeCampaign) {
			  loadGameState();

			  messageNumber = 0;

			  resetTurn();

			  loadGameImages();

			  newGame(true);
			}

			if (!resumeCampaign) {
			  // A new campaign closes the bars over a black screen and reloads the settings.
			  canvas.transitionState = transitionIdle; updateTransition();
			  canvas.transitionState = transitionClose; updateTransition();

			  canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);

			  drawBarLines(0, true, true);
			  loadSettings();
			  canvas.transitionState = transitionOpen;

			  resetTurn();
			}

			placingSlot = 0;
			slotOrientation[placingSlot] = vertical;
			// Here the first placement slot starts at cell (7, 8).
			slotX[placingSlot] = 7; slotY[placingSlot] = 8;

			clearBoard(player);

			blinkCounter = -1;
			battlePhase = 1;
			currentLevel = 5;
			blinkCounter = -1;
			placementDone = false;

			// The CPU gets its captain from pickOtherCaptain, around the player's type.
			pickOtherCaptain(actionType[0], -1);

			canvas.transitionState = transitionOpen;

			// storyDone false lets runStory loop; the story leads into placement through
			// updateStory.
			storyDone = false;

			runStory();
		  break;

		  default: break;
		}
	  }
	}

	/** scan every cell on battle-grid to find best scored action */
	// Each pass scores one seven-cell pattern over every position of the board
 	final void aimZigzag() {
		// Best score and cell of each of the four zigzag orientations.
		int x1 = 0, y1 = 0, score1 = 0;
		int x2 = 0, y2 = 0, score2 = 0;
		int x3 = 0, y3 = 0, score3 = 0;
		int x4 = 0, y4 = 0, score4 = 0;

		// Pattern 1
		cursorX = 3;
		cursorY = 1;
		int sum = 0;
		int weight = distanceScore(cursorX, cursorY);
		boolean done = false;
		// Pattern 1 is the shape markAttackArea marks for direction 1: the centre and the cells
		// two to each side on the same second index, plus the cells one and three to each side on
		// the one before. Only cells holding exactly 0 score here, while aimCross also counts 2 to
		// 5.
		while (!done) {
			if (boardGrid[boardIndex][cursorX][cursorY] == 0) sum = 0 + weight;
			if (boardGrid[boardIndex][cursorX - 1][cursorY - 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX - 2][cursorY] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX - 3][cursorY - 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 1][cursorY - 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 2][cursorY] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 3][cursorY - 1] == 0) sum += weight;

			if (sum > score1) { score1 = sum; x1 = cursorX; y1 = cursorY; }

			// The first index runs 3 to 9 so the ±3 cells stay on the board, and the second index
			// starts at 1 so the cell before it exists.
			if (cursorX < boardSize - 4) cursorX++;
			else if (cursorY < boardSize - 1) { cursorY++; cursorX = 3; }

			// As in aimCross, the scan stops on reaching its last cell without scoring it.
			if (cursorX == boardSize - 4 & cursorY == boardSize - 1) done = true;

			weight = distanceScore(cursorX, cursorY);
			sum = 0;
		}

		// Pattern 2
		cursorX = 0;
		cursorY = 3;
		sum = 0;
		weight = distanceScore(cursorX, cursorY);
		done = false;
		// Pattern 2 matches direction 2: the centre and the cells two to each side along the
		// second index, plus the cells one further on the first index at one and three to each
		// side.
		while (!done) {
			if (boardGrid[boardIndex][cursorX][cursorY] == 0) sum = 0 + weight;
			if (boardGrid[boardIndex][cursorX + 1][cursorY - 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX][cursorY - 2] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 1][cursorY - 3] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 1][cursorY + 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX][cursorY + 2] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 1][cursorY + 3] == 0) sum += weight;

			if (sum > score2) { score2 = sum; x2 = cursorX; y2 = cursorY; }

			// Here the first index runs 0 to 11 and the second 3 to 9, keeping the +1 and ±3 cells
			// on the board.
			if (cursorX < boardSize - 2) cursorX++;
			else if (cursorY < boardSize - 4) { cursorY++; cursorX = 0; }

			if (cursorX == boardSize - 2 & cursorY == boardSize - 4) done = true;

			weight = distanceScore(cursorX, cursorY);
			sum = 0;
		}

		// Pattern 3
		cursorX = 3;
		cursorY = 0;
		sum = 0;
		weight = distanceScore(cursorX, cursorY);
		done = false;
		// Pattern 3 mirrors pattern 1 onto the next second index and matches direction 3.
		while (!done) {
			if (boardGrid[boardIndex][cursorX][cursorY] == 0) sum = 0 + weight;
			if (boardGrid[boardIndex][cursorX - 1][cursorY + 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX - 2][cursorY] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX - 3][cursorY + 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 1][cursorY + 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 2][cursorY] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 3][cursorY + 1] == 0) sum += weight;

			if (sum > score3) { score3 = sum; x3 = cursorX; y3 = cursorY; }

			if (cursorX < boardSize - 4) cursorX++;
			else if (cursorY < boardSize - 2) { cursorY++; cursorX = 3; }

			if (cursorX == boardSize - 4 & cursorY == boardSize - 2) done = true;

			weight = distanceScore(cursorX, cursorY);
			sum = 0;
		}

		// Pattern 4
		cursorX = 1;
		cursorY = 3;
		sum = 0;
		weight = distanceScore(cursorX, cursorY);
		done = false;
		// Pattern 4 mirrors pattern 2 onto the previous first index and matches direction 4.
		while (!done) {
			if (boardGrid[boardIndex][cursorX][cursorY] == 0) sum = 0 + weight;
			if (boardGrid[boardIndex][cursorX - 1][cursorY - 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX][cursorY - 2] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX - 1][cursorY - 3] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX - 1][cursorY + 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX][cursorY + 2] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX - 1][cursorY + 3] == 0) sum += weight;

			if (sum > score4) { score4 = sum; x4 = cursorX; y4 = cursorY; }

			if (cursorX < boardSize - 1) cursorX++;
			else if (cursorY < boardSize - 4) { cursorY++; cursorX = 1; }

			if (cursorX == boardSize - 1 & cursorY == boardSize - 4) done = true;

			weight = distanceScore(cursorX, cursorY);
			sum = 0;
		}

		// Picking biggest score
		pickBest(score4, pickBest(score3, pickBest(score2, pickBest(score1, 0, x1, y1, 1, false),
			x2, y2, 2, false), x3, y3, 3, false), x4, y4, 4, false);
	}

 	/** check validity of possible user action */
 	final boolean specialFits() {
 		// computeAimTarget runs first, so the checks below test the cursor and direction the
 		// attack will use.
 		computeAimTarget();

 		boolean isValid = false;

 		switch (actionType[currentPlayer]) {
 		case 1:
 			// Check boundaries for quater-ship
 			if ((cursorY >= 2) & (cursorY < boardSize - 2) & (cursorX < boardSize - 2) & (cursorX >= 2)) {
 				// The range 2 to 10 on both axes keeps the cross's two cells each way on the
 				// board.
 				isValid = true;
 				break;
 			}
 			// An aim that does not fit queues message 8.
 			messageNumber = 8;
 	 		break;
 		case 2:
 			// A type 2 action is checked only when the direction matches dirUp; in any
 			// other direction it is never valid and messageNumber is left unchanged.
 			if (direction == dirUp) {
 				// Facing up, the first index must be 3 to 9 and the second at least 1, the same
 				// reach as pattern 1 in aimZigzag.
 				if ((cursorX >= 3) & (cursorX <= boardSize - 1 - 3) & (cursorY >= 1)) {
 					isValid = true;
 					break;
 				}
 				messageNumber = 8;
 			}
 		break;
 		case 3:
 			// The line always fits, since applyDirection put its start on an edge.
 			isValid = true;
 		break;

 		default:
 		}

 		return isValid;
 	}

 	/** picks up best current aim */
 	final int pickBest(int newScore, int bestScore, int x, int y, int direction, boolean isGeneric) {
 		// Pick max score
 		if (newScore > bestScore) {
 			bestScore = newScore;

 			this.cursorX = x;
 			this.cursorY = y;
 			this.direction = direction;
 		}
 		// Add some randomness, grrrr!
 		else if (newScore == bestScore & isGeneric && canvas.randomInt(10) >= 5) {
 			// Reached on a tie only for generic callers: & binds tighter than &&, so the random
 			// roll is drawn after the tie test, and a roll of 5 or more takes the new candidate.
 			bestScore = newScore;

 			this.cursorX = x;
 			this.cursorY = y;
 			this.direction = direction;
 		}
 		return bestScore;
 	}

 	/** collects coordinates of every cell that passes isLastShipCell */
 	final void collectHits() {
 		// Rebuilds the CPU's hit list from the target board: every hit segment of a ship still
 		// afloat, in order of first index, then second.
 		scanX = 0;
 		scanY = 0;
 		hitCount = 0;
 		while (scanX < boardSize) {
 			while (scanY < boardSize) {
 				// The column and row counters scanX and scanY are fields, so both hold
 				// board coordinates after this runs; hitCount ends up as the number of cells
 				// collected.
 				if (isLastShipCell(scanX, scanY)) {
 					hitX[hitCount] = scanX;
 					hitY[hitCount] = scanY;

 					// computeHitAxis writes at index hitCount, so it must run before the
 					// increment.
 					computeHitAxis(scanX, scanY);

 					hitCount++;
 				}
 				scanY++;
 			}
 			scanY = 0;
 			scanX++;
 		}

 		hitIndex = 0;
 		soundOn2 = false;
 	}

	/** draws small triangular markers at the left and/or right screen edge */
	final void drawArrows(int x, int y, boolean left, boolean right, int red, int green, int blue) {
	  if (!canvas.shown) return;

	  canvas.graphics.setColor(red, green, blue);

	  // Left marker
	  if (left) {
		canvas.graphics.drawLine(x, y, x, y + 7);
	    canvas.graphics.drawLine(x - 1, y + 1, x - 1, y + 6);
	    canvas.graphics.drawLine(x - 2, y + 2, x - 2, y + 5);
	    canvas.graphics.drawLine(x - 3, y + 3, x - 3, y + 4);
	  }
	  // Right marker, mirrored
	  if (right) {
	    // Measured from the right edge, the same triangle points right.
	    canvas.graphics.drawLine(canvas.width - x, y, canvas.width - x, y + 7);
	    canvas.graphics.drawLine(canvas.width - (x - 1), y + 1, canvas.width - (x - 1), y + 6);
	    canvas.graphics.drawLine(canvas.width - (x - 2), y + 2, canvas.width - (x - 2), y + 5);
	    canvas.graphics.drawLine(canvas.width - (x - 3), y + 3, canvas.width - (x - 3), y + 4);
	  }
	}

	/** asks whether to continue the saved campaign until the player confirms or backs out */
	final void askContinue() {
		// Blocks until back or a confirm key is pressed, drawing the question over a pulsing band
		// each 130 ms frame.
		int count = 0; resumeCampaign = false;

		while (count == 0) {
		  canvas.setFont(0, 1, 16);
		  drawShadowText(canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[43], 0);
		  canvas.graphics.setColor(255, 174, 0);

		  canvas.drawText(1, canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[43], 0);
		  canvas.graphics.setColor(250, 250, 250);

		  canvas.setFont(0, 1, 8);

		  canvas.graphics.setColor(0, 0, 0);
		  canvas.graphics.fillRect(0, canvas.height - 16, canvas.width, 16);

		  // Pulsing grey band behind the prompt
		  int shade = canvas.abs(canvas.sin((int) (System.currentTimeMillis() / 10L % 360L)));
		  canvas.graphics.setColor(shade, shade, shade);
		  canvas.graphics.fillRect(0, canvas.centerY - 10, canvas.width, 18);

		  canvas.graphics.setColor(255, 255, 255);

		  canvas.drawText(0, 4, canvas.height - 1, canvas.texts[42], 2);
		  canvas.drawText(0, canvas.width - 4, canvas.height - 1, canvas.texts[41], -2);

		  canvas.drawText(0, canvas.centerX, canvas.centerY - 6, canvas.texts[49] + " " + canvas.texts[45] + " ?", 0);

		  if (canvas.isKeyPressed(keyBack)) {
			canvas.releaseKey(keyBack);

			count = 1; resumeCampaign = false;
		  }

		  if (canvas.isKeyPressed(keySelect) | canvas.isKeyPressed(53) | canvas.isKeyPressed(keyFire)) {
			canvas.releaseKey(keySelect);
			canvas.releaseKey(53);
			canvas.releaseKey(keyFire);

			// Confirming starts a new game and sets resumeCampaign; backing out leaves it false. Either
			// one ends the loop.
			count = 1; resumeCampaign = true;

			// newGame(false) resets the fleet, targets and per-player counters but keeps the board
			// extents; the story fade then starts from black.
			newGame(false);

			textBrightness = 0; fadeState = 1;
		  }

		  pollKeys();

		  canvas.delay(130);
		}
	}

	/** draws every cell of the current board */
	final void drawBoard() {
	  if (!canvas.shown) return;

	  // The first pass draws pending markers and runs reveal animations; the second draws sunk
	  // ships on top.
	  canvas.beginPaint();

      for (int x = 0; x < boardSize; x++) { for (int y = 0; y < boardSize; y++) {
        // Order matters: a pending special mark draws as a ring until its reveal starts, and a
        // shot 99 to 199 draws as a cross while the shooter has shots left; after that 99 or 200
        // flash as misses and 101 to 104 or above 200 explode, so 102 explodes once the quota is
        // spent. 1 is a revealed miss, and 20 to 50 highlights a hit on a ship still afloat.
        int cellValue = boardGrid[boardIndex][x][y];

        if ((cellValue >= 200) & !revealingSpecial) { drawMissMarker(x, y); }
        else if ((cellValue >= 99) & (cellValue <= 199) & (movesMade[currentPlayer] < shipCounts[currentPlayer] * hitMultiplier))
        	{ drawHitMarker(x, y); }
        else if (cellValue == 99 & revealingShots[currentPlayer] | cellValue == 200 & revealingSpecial) { updateFlash(x, y); }
        else if (cellValue >= 101 & cellValue <= 104 | cellValue > 200 & revealingSpecial) { drawAnimatedShip(x, y); }
        else if (cellValue == 1) { fillCellHighlight(x, y); }
        else if ((cellValue >= 20 & cellValue <= 50) && shipCellsLeft[boardIndex][cellValue / 10 - 2] > 0) { highlightCell(x, y); }
      } }

      // Ship segments are drawn on top of everything else
      for (int x = 0; x < boardSize; x++) { for (int y = 0; y < boardSize; y++) {
        int cellValue = boardGrid[boardIndex][x][y];

        // Negative values mark the anchor cell of a sunk ship; drawShipSegment draws the whole
        // sprite from it.
        if (cellValue >= -50 & cellValue <= -20) { drawShipSegment(x, y, cellValue); }
      } }

      canvas.endPaint();
	}

	/** draws the three theme choices, highlighting the selected one */
	final void drawEraChoices() {
	  if (!canvas.shown) return;

	  // The selected theme is drawn orange and the other two white.
	  if (theme == 1) { canvas.graphics.setColor(255, 192, 0);
	  } else canvas.graphics.setColor(255, 255, 255);

	  canvas.drawText(1, 10, canvas.centerY + 10, "1603", 1);

	  if (theme == 2) { canvas.graphics.setColor(255, 192, 0);
	  } else canvas.graphics.setColor(255, 255, 255);

	  canvas.drawText(1, canvas.centerX, canvas.centerY + 10, "1942", 0);
	  if (theme == 3) { canvas.graphics.setColor(255, 192, 0);
	  } else canvas.graphics.setColor(255, 255, 255);

	  canvas.drawText(1, canvas.width - 10, canvas.centerY + 10, "2323", -1);
	}

	/** draws a pulsing frame around the aimed cell */
	final void drawAimCursor() {
	  // The shade pulses with the sine of the time in units of 8 ms.
	  int shade = 255 - canvas.abs(canvas.sin((int) ((System.currentTimeMillis() >> 3) % 360L)));
	  canvas.graphics.setColor(255, shade, 155);

	  // A cell's pixel x is boardOffsetX + 1 + aimCol * (cellWidth + 1), so column 3 with 8-pixel
	  // cells sits at boardOffsetX + 28; the inner rectangle is one pixel smaller on every side.
	  canvas.graphics.drawRect(boardOffsetX + 1 + cellWidth * aimCol + aimCol, boardTop + cellHeight * aimRow + aimRow, cellWidth - 1, cellHeight - 1);
	  canvas.graphics.drawRect(boardOffsetX + 1 + cellWidth * aimCol + aimCol + 1, boardTop + cellHeight * aimRow + aimRow + 1, cellWidth - 3, cellHeight - 3);
	}

	/** draws the section header with the difficulty label */
	final void drawDifficultyRow(int x, int y) {
	  canvas.setFont(0, 1, 8);

	  if (optionsRow == 1) { canvas.graphics.setColor(255, 255, 0); }
	  else { canvas.graphics.setColor(255, 255, 255); }
	  canvas.drawText(1, x, y, canvas.texts[23] + ":", 1);

      // Two offset lines, light then black, draw an engraved separator below the row.
      canvas.graphics.drawLine(x + 5, y + lineHeight * 2 + 6, canvas.width - x - 5, y + lineHeight * 2 + 6);
      canvas.graphics.setColor(0, 0, 0);
      canvas.graphics.drawLine(x + 6, y + lineHeight * 2 + 5, canvas.width - x - 4, y + lineHeight * 2 + 5);

	  canvas.setFont(0, 0, 8);
	  canvas.graphics.setColor(255, 255, 255);
	  // texts[26 + difficulty] gives label 26 or 27.
	  canvas.drawText(1, canvas.width - x, y + lineHeight, canvas.texts[26 + difficulty], -1);
	}

	/** animates a ship being hit on a cell; when the animation ends the hit is applied to the board */
	final void drawAnimatedShip(int x, int y) {
	  // Calculate indexing array
	  cellIndex2 = boardSize * (y + 1) - (boardSize - x);

	  // Only one cell animates at a time: activeFlashCell holds the cell being animated and -1 means none,
	  // unless a redraw forces every cell through.
	  if (activeFlashCell == cellIndex2 | activeFlashCell == -1 | revealingSpecial) { activeFlashCell = cellIndex2;
	    // The index above reduces to 13 * y + x, so (4, 2) gives 30 and each of the 169 cells has
	    // its own frame counter.
	    int left = boardOffsetX + (cellWidth * x + x) - cellWidth + 2;
	    int top = boardTop + (cellHeight * y + y) - 3;

	    // Each theme clips to one frame of its explosion strip, 13, 18 or 17 pixels wide, and
	    // shifts the strip left by the frame number times that width, so only the current frame
	    // shows.
	    switch (theme) {
	      case 1: {
			int dyStart = boardTop + (cellHeight * (y + 1) + y - 6 - 2);

	      	canvas.graphics.setClip(left + 3, dyStart - (cellHeight >> 1), 13, 18);
	        canvas.drawImage(20, left + 3 - 13 * explosionFrame[cellIndex2], dyStart - (cellHeight >> 1), canvas.anchorTopLeft);
	        canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
	      break;
	      }
	      case 2:
	        canvas.graphics.setClip(left, top - cellHeight - 1, 17, 26);
	        canvas.drawImage(20, left - 18 * explosionFrame[cellIndex2], top - cellHeight - 1, canvas.anchorTopLeft);
	        canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
	      break;
	      case 3:
	        canvas.graphics.setClip(left + 2, top + cellHeight / 2, 17, 7);
	        canvas.drawImage(20, left + 2 - 17 * explosionFrame[cellIndex2], top + cellHeight / 2, canvas.anchorTopLeft);
	        canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
	      break;
	      default:
	      break;
	    }

	    // The last two frames also light the cell, as drawBoard does for a hit segment.
	    if (explosionFrame[cellIndex2] >= lastExplosionFrame - 2) { highlightCell(x, y); }

	    // A frame advances at most once per revealDelay milliseconds, 90 by default.
	    if (System.currentTimeMillis() > explosionTimes[cellIndex2] + revealDelay[currentPlayer]) { explosionTimes[cellIndex2] = System.currentTimeMillis();

	      if (explosionFrame[cellIndex2] < lastExplosionFrame) { explosionFrame[cellIndex2]++; return; }

	      // The last frame has played: the animation lock is released and the cell becomes a hit
	      // segment.
	      explosionFrame[cellIndex2] = 0; activeFlashCell = -1;

	      // Turn the animated cell into a ship segment value (20..50)
	      if (revealingSpecial) boardGrid[boardIndex][x][y] = (boardGrid[boardIndex][x][y] - 200) * 10;
	      else boardGrid[boardIndex][x][y] = (boardGrid[boardIndex][x][y] - 99) * 10;

	      // shipCount is the ship's index, size - 2; for value 30 it is 1.
	      int shipCount = boardGrid[boardIndex][x][y] / 10 - 2;

	      shipCellsLeft[boardIndex][shipCount]--;

	      // Every hit queues at least message 1; a sinking replaces it with the ship's size.
	      if (messageNumber < 1) messageNumber = 1;
	      if (shipCellsLeft[boardIndex][shipCount] == 0) {
	        shipCounts[boardIndex]--;
	        // largestShip tracks the largest ship still afloat; it drops by one only when the sunk
	        // ship was that size.
	        if (shipCount + 2 == largestShip[boardIndex]) largestShip[boardIndex]--;

	        // unmarkShot negates the ship's first segment in scan order, which drawBoard then
	        // draws as the sunk ship sprite.
	        unmarkShot(boardGrid[boardIndex][x][y]);
	        messageNumber = shipCount + 2;
	        // Multiplying by hitMultiplier does not change the zero test; roundOver is set only once
	        // no ships remain.
	        if (shipCounts[boardIndex] * hitMultiplier == 0) roundOver = true;
	      }

	      // Each finished animation counts as one reveal for endTurn.
	      endTurn();
	    }
	  }
	}

	/** displays a message over the board until it times out or is skipped */
	final void showMessage(int number) {
	  if (!canvas.shown) return;
	  int desiredMode = 0;
	  int cycle = canvas.randomInt(2);
	  // The entry with this number is taken from messageData split on '*', its first character
	  // dropped and the rest wrapped to the box width; wrapText also sets messageTime and
	  // textScreens.
	  String[] txt = wrapText(canvas.getEntry(canvas.messageData, number, '*').substring(1), canvas.width - messageMargin * 2);

	  // counter is the index of the first of the two lines shown, stepping by 2.
	  int counter = 0; long start = System.currentTimeMillis(), lastStep = System.currentTimeMillis();
	  boolean showing = true;

	  while (showing) {
	    // The message closes on its own after messageTime * textScreens milliseconds even with no key
	    // pressed.
	    if (System.currentTimeMillis() >= start + messageTime * textScreens) { showing = false; }

	    if (canvas.isKeyPressed(53) | canvas.isKeyPressed(keyFire)) { canvas.releaseKey(keyFire); canvas.releaseKey(53);

	      // A key press only closes the message once the reveal counter has reached textScreens or
	      // when textScreens is 1; otherwise it pushes the reveal forward.
	      if ((counter >= textScreens) | (textScreens == 1)) { showing = false; }
	      else { lastStep = System.currentTimeMillis() - messageTime - 1000L;

	        if (System.currentTimeMillis() >= lastStep + messageTime) { lastStep = System.currentTimeMillis(); counter += 2; }
	    } }
	    else if (System.currentTimeMillis() >= lastStep + messageTime) { lastStep = System.currentTimeMillis(); counter += 2; }

	    // Board and status line are redrawn every frame, so the box appears over the current
	    // state.
	    drawCellBackground(0, false); drawBoard(); drawScore();

	    if (showing) {
	    	drawMessageBox(messageMargin, messageTop, txt, counter);
	    }

	    if (++desiredMode >= cycle) { desiredMode = 0; cycle = 1 + canvas.randomInt(2); }

	    pollKeys();

	    canvas.delay(130);
	  }

	  // After the message: past the first opening, a finished opening turns into a hand-over; the
	  // first message of a match only clears firstOpening and both flags.
	  if (!firstOpening[currentPlayer]) {
	    if (openingDone) { openingDone = false; handOver = true; }
	    if (specialFired[currentPlayer]) { System.currentTimeMillis(); }
	  }
	  else {
		 firstOpening[currentPlayer] = false; openingDone = false; handOver = false;
	  }

	  // All pending message state is cleared, including boxX, which showTurnBanner uses for its
	  // clip.
	  messageNumber = 0; boxX = 0; topMessage = 0;
	}

    /**
     * Draws the status line for the side being shown: currentPlayer normally, boardIndex when
     * handOver is on.
     */
    final void drawScore()
    {  
        if(!canvas.shown)
        return;
        canvas.beginPaint();
        canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
     	canvas.graphics.setColor(20,20,20);
     	canvas.setFont(0,1,8);
        // With handOver the displayed board belongs to boardIndex, so name, specialUses and moves
        // are all read from that index instead.
        if(!handOver)
        canvas.drawText(1,1,1,playerNames[currentPlayer],canvas.anchorTopLeft); 
        else
        canvas.drawText(1,1,1,playerNames[boardIndex],canvas.anchorTopLeft); 
         
        if(!handOver)
       {
        // The special label shows the first four characters of texts[8] followed by the uses left.
        if(specialAvailable[currentPlayer])  
        canvas.drawText(1,canvas.centerX, 1,
        canvas.texts[8].substring(0,4) + ". " + Integer.toString(specialUses[currentPlayer]),0);

        // Shots left this turn: shipCounts * hitMultiplier - movesMade, so 3 ships with 2 shots
        // taken show 4.
        canvas.drawText(1,canvas.width-1,1,  Integer.toString((shipCounts[currentPlayer]*hitMultiplier)  -
        		movesMade[currentPlayer]),-1);
        }
        else
        {
        if(specialAvailable[boardIndex])  
        canvas.drawText(1,canvas.centerX,1,  
        canvas.texts[8].substring(0,4) + ". " + Integer.toString(specialUses[boardIndex]),0);
        canvas.drawText(1,canvas.width-1,1,  Integer.toString((shipCounts[boardIndex]*hitMultiplier) 
        		- movesMade[boardIndex]),-1);
        }
        canvas.endPaint();
    }

    /**
     * Runs until modeDone is set; gameMode is reset to 1 so the centred label always starts from
     * texts[44].
     */
    final void runModeSelect()
    {
        if(!canvas.shown)
        return;

        gameMode=1;

        while (!modeDone )
        {
            canvas.playMusic(1, true);

            canvas.graphics.setColor(173,173,173); 
            canvas.graphics.fillRect(0,0,canvas.width,canvas.topBarY);
            canvas.graphics.fillRect(0,canvas.bottomBarY,canvas.width,canvas.height-canvas.bottomBarY);
            drawBarLines(canvas.topBarY,true,false);
            drawBarLines(canvas.bottomBarY,false,true);

            canvas.setFont(0,1,16);

            drawShadowText(canvas.centerX,15, canvas.texts[30]+" "+canvas.texts[43], 0);

            canvas.graphics.setColor(255,174,0);
             canvas.drawText(1,canvas.centerX,15, canvas.texts[30]+" "+canvas.texts[43],0);

            canvas.setFont(0,1,8);

            canvas.graphics.setColor(80,80,80);
            canvas.graphics.fillRect(0,canvas.centerY-(canvas.fontHeight()>>1)-4,canvas.width,canvas.fontHeight());
            canvas.graphics.setColor(255,255,255);
            // texts[43 + gameMode] picks entry 44 or 45 for the chosen mode.
            canvas.drawText(1,canvas.centerX,canvas.centerY-canvas.fontHeight()/2,  canvas.texts[43+gameMode]+" "+canvas.texts[31],0);

     	   canvas.graphics.setColor(20,20,20);
           canvas.setFont(0,1,8);
    	   canvas.drawText(1,4,canvas.height-1,
    	   canvas.texts[16],2);
    	   canvas.drawText(1,canvas.width-4,canvas.height-1,
    	   canvas.texts[18],-2);
           drawArrows(10,canvas.centerY - 5,true,true,255,255,255);

            // Here updateTransition runs only while the bars open, while the opponent screen calls
            // it on every frame.
            if (canvas.transitionState == transitionOpen)
            updateTransition();
            if (canvas.transitionState == transitionIdle)
            updateModeSelect();

            pollKeys();

            canvas.delay(130);
        }
            canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
    }

    /**
     * Runs until opponentDone is set; opponent starts at 1 so the first option row is highlighted on entry.
     */
    final void runOpponentSelect()
    {
        if(!canvas.shown)
        return;

        opponent = 1;

        while (!opponentDone )
        {
            canvas.playMusic(1, true);
            canvas.graphics.setColor(30,30,30);

            canvas.graphics.fillRect(0,barHeight, canvas.width,
            canvas.height- barHeight- barHeight);

            canvas.graphics.setColor(255,174,0);

            canvas.setFont(0,1,16);

            canvas.drawText(1,canvas.centerX,16,
            canvas.texts[30]+" "+canvas.texts[31],
            0);

            /* the two option rows */
            drawFirstOption(50);
            // The two rows sit 50 and 74 pixels down; the selected one is drawn white.
            drawSecondOption (50+24);

            canvas.graphics.setColor(255,255,255);
            canvas.setFont(0,1,8);

            canvas.drawText(1,4,canvas.height-barHeight-1,
            canvas.texts[16],2);
            canvas.drawText(1,canvas.width-4,canvas.height-barHeight-1,
            canvas.texts[18],-2);

            // Called unconditionally every frame, unlike the title and splash loops, which only
            // call it on transitionOpen.
            updateTransition();

            if (canvas.transitionState == transitionIdle)
            updateOpponentSelect();

            pollKeys();

            canvas.delay(130);
        }
          canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
    }

    /**
     * Draws the inner grid lines of a board; the lines run to boardRight and boardBottom, not to an
     * edge computed from the arguments.
     */
    final void drawGrid(int left,int top,int cols,int cellW,int cellH)
    {
        switch (theme)
        {
            case 1 : canvas.graphics.setColor(69,148,198); break;
            case 2 : canvas.graphics.setColor(69,148,198); break;
            case 3 : canvas.graphics.setColor(97, 58, 80); break;
        }  
           // n cells need n - 1 inner lines, and each step is the cell size plus the one-pixel
           // line, with top moved up one; with 8-pixel cells the first horizontal line sits at top
           // - 1 + 9, just below the first row of cells.
           cols--; cellH++; top--;
           /* horizontal */
           for (gridLine = 1; gridLine <= cols; gridLine++)
           canvas.graphics.drawLine(left,top+(cellH * gridLine),
            boardRight-1,top+(cellH * gridLine));
            /* vertical */
            cellW++; left--;
            // The vertical lines step by cellW + 1 from left - 1 in the same way.
            for (gridLine = 1; gridLine <= cols; gridLine++)
            canvas.graphics.drawLine(left+(cellW * gridLine)
            ,top,
            left+(cellW * gridLine),
            boardBottom-1);
    }

    final void showMessageBox(String text,int y1)
    {
        // plainText is switched on for this draw and restored to its earlier value at the end.
        boolean flag=canvas.plainText;
        canvas.plainText=true;
        // The box is 12 pixels wider than the text and centred; y1 shifts it from the centre, as
        // -15 and 15 do for the hint title and body.
        boxX = canvas.centerX-canvas.stringWidth(text)/2-6;
        boxY = canvas.centerY-4;
        boxWidth = canvas.stringWidth(text)+12;
        canvas.setFont(0,1,8);
         canvas.graphics.setColor(100,100,100);
         canvas.graphics.fillRoundRect(boxX,boxY+y1,
         boxWidth,canvas.fontHeight()+8,50,50);
         canvas.graphics.setColor(250,250,250);
         canvas.graphics.fillRoundRect(boxX+2,boxY+y1+2,
         boxWidth-4, canvas.fontHeight()+4,20,20);
         canvas.graphics.setColor(0,0,0);
        canvas.drawText(0,canvas.centerX,canvas.centerY+2+y1,text,0);
         canvas.plainText=flag;
    }

    final void drawVolumeRow(int left, int top)
    {
        canvas.setFont(0,1,8);

        // optionsRow selects the highlighted menu row: 2 is this row, 4 and 5 are the nav
        // buttons.
        if (optionsRow==2)
        canvas.graphics.setColor(255,255,0);
        else
        canvas.graphics.setColor(255,255,255);
        canvas.drawText(1,left,top,
        canvas.texts[24]+":",1);
   
        canvas.graphics.drawLine(left+5,top+(lineHeight<<1)+6,canvas.width-left-5,top+(lineHeight<<1)+6);
        
        canvas.graphics.setColor(0,0,0);
        
        canvas.graphics.drawLine(left+6,top+(lineHeight<<1)+5,canvas.width-left-4,top+(lineHeight<<1)+5);
       
        canvas.setFont(0,0,8);
        canvas.graphics.setColor(255,255,255);
        // Volume shows as a percentage 0 to 100, which updateOptions changes in steps of 10.
        canvas.drawText(1,canvas.width-left,top+lineHeight,
        Integer.toString(canvas.soundVolume) + " %",
        -1);
    }

    /**
     * Only sets flags; the actual repaint happens wherever revealingSpecial is checked.
     */
    final void startReveal()
    {
    	revealingSpecial = true;
        revealingShots[currentPlayer] = true;
    }

    final void fillCellHighlight(int i,int j)
    {
        int left = 0,top = 0;

        // With 8-pixel cells the cell's pixel x is boardOffsetX + 9 * i; the fill starts one pixel
        // in and covers the cell.
        left = boardOffsetX + (cellWidth* i)  + i; int a = cellWidth,b= cellHeight;

        top = boardTop + (cellHeight * j) + j-1;      

        // Dark blue marks a revealed miss, value 1.
        canvas.graphics.setColor(10,15,100);
        canvas.graphics.fillRect(left + 1, top + 1, a, b);
    }

    final void drawFirstOption(int y)
    {
        // Both option rows draw three staggered labels; they differ only in the last label and the
        // highlight.
        if (opponent == 1)
        canvas.graphics.setColor(255,255,255);
        else
        canvas.graphics.setColor(150,150,150);

        canvas.setFont(0,1,8);
        canvas.drawText(1,canvas.centerX-14,y,canvas.texts[32],-1);
        canvas.drawText(1,canvas.centerX,y+4,canvas.texts[35],0);
        canvas.drawText(1,canvas.centerX+14,y+8,canvas.texts[33],1);}

    final void drawSecondOption(int y)
    {
        if (opponent == 2)
        canvas.graphics.setColor(255,255,255);
        else
        canvas.graphics.setColor(150,150,150);

        canvas.setFont(0,1,8);
        canvas.drawText(1, canvas.centerX-14,y,canvas.texts[32],-1);
        canvas.drawText(1,canvas.centerX,y+4,canvas.texts[35],0);
        canvas.drawText(1,canvas.centerX+14,y+8,canvas.texts[32],1);
    }

    /**
     * Paints the theme-coloured frame around the board; boardOffsetY is expected to be zero or
     * negative, since the bottom strip uses -boardOffsetY as its height.
     */
    final void drawBorders()
    {
        if(!canvas.shown)
        return;

        switch (theme)
        {
        case 1:canvas.graphics.setColor(206,156,49); break;
        case 2:canvas.graphics.setColor(100,110,110);break;
        case 3:canvas.graphics.setColor(170,180,180);break;
        }  

        // The top strip is boardTop high and the side strips boardOffsetX wide; the bottom strip
        // covers the -boardOffsetY pixels below the board.
        canvas.graphics.fillRect(0,0,canvas.width,boardTop);
        canvas.graphics.fillRect(0,0,boardOffsetX,canvas.height);
        canvas.graphics.fillRect(canvas.width-boardOffsetX,0,boardOffsetX,canvas.height);
         canvas.graphics.fillRect(0,canvas.height+boardOffsetY,canvas.width,-boardOffsetY);
    }

    /**
     * Blocks until keyStar is pressed, repainting the pause screen every 130 ms; firstpaint is
     * set on exit so the next frame repaints everything.
     */
    final void showPause()
    {
       // This loop flushes with canvas.flushScreen instead of pollKeys, which would open the pause
       // again while pauseRequested is still set.
       boolean breakFlag=false;
        while (!breakFlag)
        {
            // The bars are drawn closed at the centre behind the pause text.
            canvas.topBarY = canvas.centerY-barHeight;
            canvas.bottomBarY = canvas.centerY+barHeight;
            /* style */
            canvas.graphics.setColor(173,173,173); 
            
            canvas.graphics.fillRect(0,0,canvas.width,canvas.height);
            drawBarLines(canvas.topBarY,true,false);
            drawBarLines(canvas.bottomBarY,false,true);
     	   /* menu */
            canvas.setFont(0,1,16);
            /* menu headline */
            drawShadowText(canvas.centerX,canvas.centerY-canvas.height/3, "Pause",0);
             canvas.graphics.setColor(250,250,250);
            canvas.drawText(0,canvas.centerX,canvas.centerY-(canvas.height/3), "Pause",0);
            
             canvas.setFont(0,1,8);

             canvas.graphics.setColor(250,250,250);

           // The resume hint goes on one line when it fits the screen width, otherwise on two.
           if(canvas.stringWidth(canvas.texts[12] + " * " + canvas.texts[13])<canvas.width)
            {
            	 canvas.drawText(0,canvas.centerX,canvas.centerY-canvas.fontHeight()/2+1,
                canvas.texts[12] + " * " + canvas.texts[13],0);
           }
            else
            {
       
              canvas.drawText(0,canvas.centerX,canvas.centerY,
                canvas.texts[12] + " *",0);
                canvas.drawText(0, canvas.centerX, canvas.centerY+canvas.fontHeight()*2+1, 
                canvas.texts[13],0);
            }
            if (canvas.isKeyPressed(keyStar))
            {
            canvas.releaseKey(keyStar);
            breakFlag = true;
            }
            canvas.flushScreen(); 
            canvas.delay(130);
        }
        firstpaint = true;
         canvas.pauseRequested=false;
    }

    /**
     * Draws a ship sprite whose top-left is on cell (i, j); the sprite id is spriteBase + size +
     * 10*orient, so the two orientations are ten ids apart.
     */
    final void drawShipCell(int i, int j, int size,int orient)
    {
        if(!canvas.shown)
            return;
        /* following co-ordinates are on board-rectangle */
        i++; j++;

        int spriteId =spriteBase+size+10*orient;

        // i and j were raised by one and are lowered again here, so left is boardOffsetX + 9 *
        // column with 8-pixel cells.
        int left = boardOffsetX+cellWidth*(i-1)+i-1;
        int top = boardTop+cellHeight*(j-1)+j-1;

        if(orient==vertical)
        {
        	// Sizes 2 to 5 index the offset tables at size - 2, and the sprite is raised by size -
        	// 2 pixels.
        	canvas.drawImage(spriteId,
            left + altOffsetX[theme-1][size-2],
            top+altOffsetY[theme-1][size-2]-size+2,
            canvas.anchorTopLeft);

         // Frames the ship currently being placed: ship index k has size 5-k, so 5-size==placingSlot
         // picks ship placingSlot. It blinks white or red depending on blinkCounter.
         if(5-size==placingSlot & (battlePhase<5))
         {
         if(blinkCounter==-1 )
         {
         canvas.graphics.setColor(255,255,255);
         }
         else
         {
          canvas.graphics.setColor(255,0,0); 
         }
         canvas.graphics.drawRect(left + altOffsetX[theme-1][size-2]-1,
        top+altOffsetY[theme-1][size-2]-size+2-1, canvas.imageWidth(spriteId)+1,
         canvas.imageHeight(spriteId)+1);
         }
        }
        else
        { 
        	canvas.drawImage(spriteId, left + 
                cellOffsetX[theme-1][size-2],
            top+cellOffsetY[theme-1][size-2]-size+2,
            canvas.anchorTopLeft);

          if(5-size==placingSlot & (battlePhase<5))
          {
          if(blinkCounter==-1)
          {
          canvas.graphics.setColor(255,255,255);
          }
          else
          {
          canvas.graphics.setColor(255,0,0);
          }
          canvas.graphics.drawRect(left + cellOffsetX[theme-1][size-2]-1,
          top+cellOffsetY[theme-1][size-2]-size+2-1, canvas.imageWidth(spriteId)+1,
         canvas.imageHeight(spriteId)+1);
          }
        }
    }

    final void drawMarkerGrid(int playerCount)
    {
        // Draws a 7 by 11 grid of 5-pixel squares and fills in red the squares of the argument's
        // pattern, where cellIndex = row * 7 + column.
        int left=0,top=0,cellIndex=0;

        /* starting image-coordinates */  
        left=canvas.centerX-1-18; 
        top=canvas.height-18-60+3;

        // check every bit
        boolean set=false;

        // Pattern 1 is a 9-cell cross: column 3 of rows 3 to 7 (24, 31, 38, 45, 52) and row 5 from
        // column 1 to 5 (36 to 40). Pattern 2 is a 7-cell zigzag alternating columns 2 and 3 over
        // rows 2 to 8, and pattern 3 is column 3 of rows 0 to 9, a 10-cell line.
        for (int j=0; j<11; j++)
        {
           for (int i=0; i<7; i++)
           {
              /* all known unique positions */
              set=
              (playerCount==1 &
              ((cellIndex==24)|(cellIndex==31) | (cellIndex==36) |
              (cellIndex==37) | (cellIndex==38) |
              (cellIndex==39) | (cellIndex==40) |
              (cellIndex==45) | (cellIndex==52)))|
           
              (playerCount==2 &
              ((cellIndex==16)|(cellIndex==24) | (cellIndex==30) |
              (cellIndex==38) | (cellIndex==44) |
              (cellIndex==52) | (cellIndex==58)))|
        
              (playerCount==3 &
              ((cellIndex==3)|(cellIndex==10) | (cellIndex==17) |
              (cellIndex==24) | (cellIndex==31) |
              (cellIndex==38) | (cellIndex==45) |
              (cellIndex==52) | (cellIndex==59) |
              (cellIndex==66)));
                 
              cellIndex++;
              /* draw type bits */
              /* set ? red filled rect : no filled rect */
              if (set)
              {
                 canvas.graphics.setColor(250,0,0); 
                 canvas.graphics.fillRect(left, top,5,5);
              }
              /* all bits : black rect  */
              canvas.graphics.setColor(0,0,0); 
              // Every square gets a black outline, set or not.
              canvas.graphics.drawRect(left, top, 5, 5);
              left += 5;
           } 
           /* set new drawing origin */
           left =canvas.centerX-1-18; 
           top += 5;
        }
    }

    final void drawOptionButtons(int y)
    {  
       canvas.setFont(0,1,8);  

       // Rows 4 and 5 of the options are the two soft-key buttons at the bottom corners.
       if(optionsRow==4)
       canvas.graphics.setColor(255,255,0);
       else
       canvas.graphics.setColor(255,255,255);
        canvas.drawText(1,5,y,canvas.texts[28],2);

        if(optionsRow==5)
       canvas.graphics.setColor(255,255,0);
       else
         canvas.graphics.setColor(255,255,255);
         canvas.drawText(1,canvas.width-5,y,canvas.texts[16],-2);
         canvas.setFont(0,0,8);
    }

    /* draw quadratic table with rgb */
    final void drawCellBackground(int top,boolean drawCellRect)
    {
        if(!canvas.shown)
        return;

         canvas.beginPaint();

         canvas.graphics.setClip(0,0,canvas.width,canvas.height);

        switch (theme)
        {
           case 1:
           case 2:               
              // With drawCellRect the clip is widened by a pixel on each side and the board gets
              // an outline; without it, themes 1 and 2 keep the clip on the whole screen.
              if(drawCellRect)
              canvas.graphics.setClip(boardOffsetX,
              boardTop + top-1,boardWidth+2,boardHeight+2);
              canvas.graphics.setColor(16,189,255);
              canvas.graphics.fillRect(boardOffsetX+1,
              boardTop + top,boardWidth,boardHeight);

              drawGrid(boardOffsetX+1,
              boardTop + top,boardSize,cellWidth,cellHeight);
              if(drawCellRect)
              {
              canvas.graphics.drawRect(boardOffsetX,
                boardTop + top-1,boardWidth,boardHeight+1);
              }
              break;

           default:
            if(drawCellRect)
            canvas.graphics.setClip(boardOffsetX,
             boardTop + top-1,boardWidth+2,boardHeight+2);
            else
            canvas.graphics.setClip(boardOffsetX,
              boardTop + top,boardWidth,boardHeight);
              canvas.graphics.setColor(52,0,0);
              canvas.graphics.fillRect(boardOffsetX,
              boardTop + top-1,boardWidth+2,boardHeight+2);
              canvas.graphics.setColor(86,12,86);
              canvas.graphics.fillRect(boardOffsetX+1,
              boardTop + top,boardWidth,boardHeight);
              drawGrid(boardOffsetX+1,
              boardTop + top,boardSize,cellWidth,cellHeight);
              if(drawCellRect)
              {
              canvas.graphics.drawRect(boardOffsetX,
              boardTop + top-1,boardWidth,boardHeight+1);
              }
              break;
        }
       
        canvas.endPaint();
    }

    /**
     * Runs until optionsDone is set and then fades out; lineHeight must be set before drawVolumeRow
     * uses it.
     */
    final void runOptions()
    {
       optionsRow=1;
       lineHeight= 8;
       int shade;
        while (!optionsDone)
        {
            canvas.playMusic(1, true);

            // The background grey pulses but is capped at 80.
            shade= canvas.abs(canvas.sin((int)((System.currentTimeMillis()>>5)%360L)));
            if(shade>80)
            shade=80;

            canvas.graphics.setColor(shade,shade,shade);
            canvas.graphics.fillRect(0, 0, canvas.width,
            canvas.height- barHeight- barHeight);

            canvas.graphics.setColor(255,255,255);
            canvas.setFont(0, 1, 16);
            canvas.drawText(1,canvas.centerX, 1, canvas.texts[2],
            0);
            drawDifficultyRow(10,29); 
            drawVolumeRow(10,58);
            drawHintsRow(10,87);

            if (canvas.transitionState == transitionOpen)
            updateTransition();

            drawOptionButtons(canvas.height-1);

            if(canvas.transitionState== transitionIdle)
            updateOptions();

            pollKeys();

            canvas.delay(120);
        }
        canvas.fadeTo(1, 0, 0,0);
    }

    /**
     * Ship placement screen of the given player; it loops until placementDone is set, and hintLoaded
     * and hintShown are reset on exit so the hint box appears again next time.
     */
    final void runPlacement(int player)
    {
        if(!canvas.shown)
       return;

        // The player's board is cleared on entry to the screen.
        clearBoard(player);

        blinkCounter=-1;

        while (!placementDone)
        { 
            canvas.playMusic(1, true);

            canvas.clearBuffer();

            canvas.graphics.setColor(190,190,190);
            canvas.graphics.fillRect(0,0,canvas.width,canvas.height);

            canvas.graphics.setColor(255,174,0); 
            canvas.setFont(0,1,8);

            // In theme 2 against the CPU a fixed caption replaces the player's name.
            if(theme==2&opponent==1)
            canvas.drawText(1,canvas.centerX,1,canvas.texts[37]+" "+canvas.texts[38],0);
            else
            {
            canvas.graphics.setColor(20,20,20); 
            canvas.drawText(1,canvas.centerX,1,playerNames[player],0);
            }
            drawCellBackground(0,true);

            canvas.graphics.setColor(20,20,20);

            canvas.drawText(1,1,canvas.height-1,canvas.texts[16],2);
            // Once all four ships are down the right label becomes the start prompt; before that
            // it shows the size of the ship being placed, 5 - placingSlot.
            if( battlePhase==5)
            {
             canvas.drawText(1,canvas.width-1,canvas.height-1, canvas.texts[39], 
            -2);
            }
            else
            {
             canvas.drawText(1,canvas.width-1,canvas.height-1,
              canvas.texts[9]+" ("+Integer.toString(5-placingSlot)+")",
              -2);
            }
            // Ships 0 to placingSlot are drawn, so the ship being placed is included.
            if(battlePhase>0 && (currentLevel>=2))
            {
            for (int k=0;k<=placingSlot ;k++)
            drawShipCell(slotX[k],slotY[k],5-k,slotOrientation[k]);
            }
            // A rejected placement runs the counter from 0 to 16, about 17 frames or 2.2 seconds
            // of red frame, before it returns to -1.
            if(blinkCounter>=0 & blinkCounter<=15)
            blinkCounter++;
            else
            blinkCounter=-1;
            
            // Called every frame, so the bars open over this screen.
            updateTransition();
            
            // && binds loosest, so this reads ((hintsOn in a quick battle) or (first campaign
            // battle)) and hintShown.
            if((hintsOn & gameMode==1)| (gameMode==2&battleCount==0) && hintShown )  
            {  
            	// The help file is read once per visit: hintLoaded = -1 marks it as loaded. It
            	// skips six lines and takes the seventh and eighth as the title and body.
            	if(hintLoaded==0)
            	{
            	canvas.openText("/help0" + Integer.toString(canvas.language) + ".txt");
          	    helpTitle="";helpBody="";   	
         	    for (int x = 0; x < 6;x++)
         	    canvas.readLine();
         	   helpTitle= canvas.readLine();
         	   helpBody=canvas.readLine();
            	hintLoaded=-1;
            	}
             canvas.drawOverlay();
         	 showMessageBox(helpTitle,-15);
         	 showMessageBox(helpBody,15);
             if (canvas.isKeyPressed(53)|canvas.isKeyPressed(keyFire)|canvas.isKeyPressed(keyBack)|canvas.isKeyPressed(keySelect))
             {
             hintShown=false; 
             canvas.releaseKey(53);
             canvas.releaseKey(keyFire);
             canvas.releaseKey(keyBack);
             canvas.releaseKey(keySelect);
             }
             }
            // While the hint box is active, placement input is ignored until any of the listed keys
            // dismisses it.
            if (canvas.transitionState == transitionIdle){
            if((hintsOn & gameMode==1)| (gameMode==2&battleCount==0))
            {
            if(!hintShown)
            updateShipPlacement(player);
            }
            else
            updateShipPlacement(player);
            }

            pollKeys();

            canvas.delay(130);
        }
        hintLoaded=0;
        hintShown=true;
    }

    final void drawHitMarker(int i, int j)
    {  
        /* following co-ordinates are on board-rectangle */
        i++; j++;

        /* basic colours for theme given */
        if(theme==1|theme==2)
        canvas.graphics.setColor(255,0,0);
        else
        canvas.graphics.setColor(250,250,0);

        // A cross inside a small ring marks a shot aimed this turn; red in themes 1 and 2, yellow
        // otherwise.
        int left = boardOffsetX+ cellWidth*(i-1)+i-1+1;
        int top = boardTop+cellHeight*(j-1)+j-1;
        canvas.graphics.drawRoundRect(left + 1, top + 1, 5, 5, 30, 30);
        canvas.graphics.fillRect(left+3, top, 2, 8);
        canvas.graphics.fillRect(left, top+3, 8, 2);
    }

    final void drawMissMarker(int i, int j)
    {
        /* following co-ordinates are on board-rectangle */
        i++; j++;

        /* basic colours for theme given */
        if(theme==1|theme==2)
        canvas.graphics.setColor(255,0,0);
        else
        canvas.graphics.setColor(250,80,80);

        // A plain ring marks a cell covered by a special attack whose reveal has not started.
        canvas.graphics.drawRoundRect(boardOffsetX+ 
            cellWidth*(i-1)+i-1+1,
        boardTop+cellHeight*(j-1)+j-1,7,7,30,30);
    }

    /**
     * Shows the end screen until one of the listed keys is pressed, then closes the bars through
     * updateTransition before going back to the main menu.
     */
    final void showEndScreen()
    {
       // Loading progress counts a single step for the end image.
       canvas.loadSteps=1;
       canvas.stepsDone=0;
       
       // Ship and explosion sprites are dropped before the end image loads.
       releaseSprites();
   
       canvas.loadImage(100,"/pics/skull");

       boolean breakFlag=false;

        while (!breakFlag)
        {
            canvas.clearBuffer();

            int shade= canvas.abs(canvas.sin
           ((int)((System.currentTimeMillis()>>5)%360L)));

            canvas.graphics.setColor(255,255,255-shade);
            canvas.setFont(0, 1, 8);
            canvas.drawText(1,canvas.centerX, 2,canvas.texts[46],
             0);
            canvas.drawText(1,canvas.centerX, 2+canvas.fontHeight()+2,canvas.texts[47],
             0);

            canvas.graphics.setColor(255,255,255);
            canvas.drawText(1,canvas.centerX,
            canvas.height-5,canvas.texts[16]+" "+canvas.texts[17],3);

     	    canvas.drawImage(100,canvas.centerX,canvas.centerY,canvas.anchorCenter);

            // Any of five keys ends the screen.
            if (canvas.isKeyPressed(keyFire)|canvas.isKeyPressed(keySelect)|canvas.isKeyPressed(keyBack)|canvas.isKeyPressed(53)| canvas.isKeyPressed(48))
            {canvas.releaseKey(keyFire);
         	 canvas.releaseKey(keySelect);
            canvas.releaseKey(keyBack);
            canvas.releaseKey(53);
            canvas.releaseKey(48);
            breakFlag = true;
            }
            updateTransition();
            pollKeys(); 
            canvas.delay(130);
        } 
        // Setting transitionState and calling updateTransition resets the bars and then closes them.
        // The order matters because each call reads transitionState.
        canvas.transitionState=transitionIdle;
        updateTransition();
        canvas.transitionState=transitionClose;
        updateTransition();
        canvas.transitionState=transitionOpen;

        // The skull image is dropped and garbage collection is requested so its memory is freed
        // before backToMenu returns to the main menu.
        canvas.images[100]=null;

        System.gc();
        backToMenu();
    }

	// Marks the free cells of a five-cell cross around the cursor
	final void drawCrossPreview()
	{
		// Starts two cells before the cursor on the first index; the cross's five cells on each
		// axis are marked where unshot, so the centre is drawn twice.
		int x1 = cursorX - 2;
		if (theme == 1 | theme == 2)
		{
			canvas.graphics.setColor(255, 0, 0);
		}
		else
		{
			// specialStep 1 gives full 255, and specialStep 0 dims the channel to 120.
			canvas.graphics.setColor(255, 255 - 135 * (1 - specialStep), 0);
		}

		for (int i = 0; i < 5; i++)
		{
			int status;
			if ((status = boardGrid[boardIndex][x1][cursorY]) == 0
				| status >= 2 & status <= 5
			)
			{
				canvas.graphics.drawRoundRect(boardOffsetX + cellWidth * x1 + x1 + 1, boardTop + cellHeight * cursorY + cursorY, 7, 7, 10, 10);
				canvas.graphics.fillRect(boardOffsetX + cellWidth * x1 + x1 + 4, boardTop + cellHeight * cursorY + cursorY + 3, 2, 2);
			}
			x1++;
		}
		int y1 = cursorY - 2;
		for (int i2 = 0; i2 < 5; i2++)
		{
			int status;
			if ((status = boardGrid[boardIndex][cursorX][y1]) == 0
				| status >= 2 & status <= 5
			)
			{
				canvas.graphics.drawRoundRect(boardOffsetX + cellWidth * cursorX + cursorX + 1, boardTop + cellHeight * y1 + y1, 7, 7, 10, 10);
				canvas.graphics.fillRect(boardOffsetX + cellWidth * cursorX + cursorX + 4, boardTop + cellHeight * y1 + y1 + 3, 2, 2);
			}
			y1++;
		}
	}

	final void drawZigzagPreview()
	{
		// Marks the cells markAttackArea takes for type 2: the centre, then three steps each way
		// along one axis, with the first and third steps shifted one cell toward the chosen
		// direction.
		int x1 = cursorX;
		int y1 = cursorY;
		int newX;
		int newY;
		int i;
		int status;

		if ((status = boardGrid[boardIndex][x1][y1]) == 0
			| status >= 2 & status <= 5
		)
		{
			if (theme == 1 | theme == 2)
			{
				canvas.graphics.setColor(255 - (135 * (1 - specialStep)),
					0,
					0);
			}
			else
			{
				canvas.graphics.setColor(255 - (135 * (1 - specialStep)),
					255 - (135 * (1 - specialStep)),
					0);
			}
		}
		canvas.graphics.drawRoundRect(boardOffsetX + cellWidth * x1 + x1 + 1, boardTop + cellHeight * y1 + y1, 7, 7, 10, 10);
		canvas.graphics.fillRect(boardOffsetX + cellWidth * x1 + x1 + 4, boardTop + cellHeight * y1 + y1 + 3, 2, 2);

		// For dirLeft and dirRight the walk runs along the second index and the shift is on the
		// first; dirRight checks (x + 1, y + 1), (x, y + 2) and (x + 1, y + 3).
		if (direction == dirLeft |
				direction == dirRight)
		{
			newX = cursorX;
			newY = cursorY;
			int pos;
			boolean flip = true;
			for (i = 0; i < 3; i++)
			{
				newY++;
				pos = boardGrid[boardIndex][newX][newY];
				int len;
				if (flip)
				{
					// len is the pixel shift of the marker toward the direction, and the value
					// tested is read from the shifted cell.
					len = cellWidth;
					if (direction == dirRight)
					{
						pos = boardGrid[boardIndex][newX + 1][newY];
					}
					if (direction == dirLeft)
					{
						len = -len;
						pos = boardGrid[boardIndex][newX - 1][newY];
					}
					flip = false;
				}
				else
				{
					flip = true;
					len = 0;
				}

				if (pos == 0
					| pos >= 2 & pos <= 5
				)
				{
					canvas.graphics.setColor(255 - (135 * (1 - specialStep)), 0, 0);
					canvas.graphics.drawRoundRect(
						boardOffsetX + cellWidth * newX + newX + 1 + len,
						boardTop + cellHeight * newY + newY + 0,
						7, 7, 10, 10);
					canvas.graphics.fillRect(
						boardOffsetX + cellWidth * newX + newX + 1 + len + 3,
						boardTop + cellHeight * newY + newY + 0 + 3,
						2, 2);
				}
			}
			//Now go back the other way from the center
			flip = true;
			newX = cursorX;
			newY = cursorY;
			for (i = 0; i < 3; i++)
			{
				newY--;
				pos = boardGrid[boardIndex][newX][newY];
				int len;
				if (flip)
				{
					len = cellWidth;
					if (direction == dirRight)
					{
						pos = boardGrid[boardIndex][newX + 1][newY];
					}
					if (direction == dirLeft)
					{
						len = -len;
						pos = boardGrid[boardIndex][newX - 1][newY];
					}
					flip = false;
				}
				else
				{
					flip = true;
					len = 0;
				}

				if (pos == 0
					| pos >= 2 & pos <= 5
				)
				{
					canvas.graphics.setColor(255 - (135 * (1 - specialStep)), 0, 0);
					canvas.graphics.drawRoundRect(
						boardOffsetX + cellWidth * newX + newX + 1 + len,
						boardTop + cellHeight * newY + newY + 0,
						7, 7, 10, 10);
					canvas.graphics.fillRect(
						boardOffsetX + cellWidth * newX + newX + 1 + len + 3,
						boardTop + cellHeight * newY + newY + 0 + 3,
						2, 2);
				}
			}
		}
		else
		{
			// For dirUp and dirDown the walk runs along the first index and the shift is on the
			// second, negative for up.
			newX = this.cursorX;
			newY = this.cursorY;
			int pos;
			int len;
			boolean flip = true;
			for (i = 0; i < 3; i++)
			{
				newX--;
				pos = boardGrid[boardIndex][newX][newY];
				if (flip)
				{
					len = cellHeight;
					if (direction == dirDown)
					{
						pos = boardGrid[boardIndex][newX][newY + 1];
					}
					if (direction == dirUp)
					{
						len = -len;
						pos = boardGrid[boardIndex][newX][newY - 1];
					}
					flip = false;
				}
				else
				{
					flip = true;
					len = 0;
				}

				if (pos == 0
					| pos >= 2 & pos <= 5
				)
				{
					canvas.graphics.setColor(255 - (135 * (1 - specialStep)), 0, 0);
					canvas.graphics.drawRoundRect(
						boardOffsetX + cellWidth * newX + newX + 1 + 0,
						boardTop + cellHeight * newY + newY + len,
						7, 7, 10, 10);
					canvas.graphics.fillRect(
						boardOffsetX + cellWidth * newX + newX + 1 + 0 + 3,
						boardTop + cellHeight * newY + newY + len + 3,
						2, 2);
				}
			}
			//Now go back the other way from the center
			flip = true;
			newX = this.cursorX;
			newY = this.cursorY;
			for (i = 0; i < 3; i++)
			{
				newX++;
				pos = boardGrid[boardIndex][newX][newY];
				if (flip)
				{
					len = cellHeight;
					if (direction == dirDown)
					{
						pos = boardGrid[boardIndex][newX][newY + 1];
					}
					if (direction == dirUp)
					{
						len = -len;
						pos = boardGrid[boardIndex][newX][newY - 1];
					}
					flip = false;
				}
				else
				{
					flip = true;
					len = 0;
				}

				if (pos == 0
					| pos >= 2 & pos <= 5
				)
				{
					canvas.graphics.setColor(255 - (135 * (1 - specialStep)), 0, 0);

					canvas.graphics.drawRoundRect(
						boardOffsetX + cellWidth * newX + newX + 1 + 0,
						boardTop + cellHeight * newY + newY + len,
						7, 7, 10, 10);
					canvas.graphics.fillRect(
						boardOffsetX + cellWidth * newX + newX + 1 + 0 + 3,
						boardTop + cellHeight * newY + newY + len + 3,
						2, 2);
				}
			}
		}
	}

	final void drawLinePreview()
	{
		int x1 = cursorX;
		int y1 = cursorY;
		int status;
		if (theme == 1 | theme == 2)
		{
			canvas.graphics.setColor(255 - (135 * (1 - specialStep)),
				0,
				0);
		}
		else
		{
			canvas.graphics.setColor(255 - (135 * (1 - specialStep)),
				255 - (135 * (1 - specialStep)),
				0);
		}
		// Marks up to ten unshot cells from the cursor, stepping inward from the edge named by
		// direction: dirUp steps down from the top, dirRight left from the right edge, and so on,
		// the same cells markAttackArea takes.
		for (int i = 0; i < 10; i++)
		{
			if ((status = boardGrid[boardIndex][x1][y1]) == 0
				| status >= 2 & status <= 5
			)
			{
				canvas.graphics.drawRoundRect(boardOffsetX + cellWidth * x1 + x1 + 1, boardTop + cellHeight * y1 + y1, 7, 7, 10, 10);
				canvas.graphics.fillRect(boardOffsetX + cellWidth * x1 + x1 + 4, boardTop + cellHeight * y1 + y1 + 3, 2, 2);
			}
			switch (direction)
			{
				case 1:
					y1++;
					break;
				case 2:
					x1--;
					break;
				case 3:
					y1--;
					break;
				case 4:
					x1++;
					break;
			}
		}
	}

	final void drawSpecialPreview()
	{
		// Runs each frame while the special is armed, choosing the preview by the current player's
		// captain type.
		switch (actionType[currentPlayer])
		{
			case 1:
				drawCrossPreview();
				break;
			case 2:
				drawZigzagPreview();
				break;
			case 3:
				drawLinePreview();
				break;
		}
	}

	final void runStory()
	{
		canvas.setFont(0, 0, 8);
		//If not playing, word wrap the story as appropriate
		if (!resumeCampaign)
		{
			// Wrapped to 4 pixels less than the screen width; a page holds the lines that fit
			// between the bars.
			loadStory(chapter, canvas.width - 4);
			linesPerPage = (canvas.height - (barHeight + barHeight)) / canvas.fontHeight();
		}

		int i = 0;
		while (!storyDone)
		{
			if (!resumeCampaign)
			{
				canvas.playMusic(1, true);
				// When the bars open the story goes back to its first page and the text fades in
				// from black.
				if (canvas.transitionState == transitionOpen)
				{
					canvas.graphics.setColor(0, 0, 0);
					canvas.graphics.fillRect(0, 0,
						canvas.width, canvas.height);
					updateTransition();
					page = 0;
					textBrightness = 0;
					fadeState = 1;
					firstLine = 0;
				}
				if (canvas.transitionState == transitionIdle)
				{
					canvas.graphics.setColor(0, 0, 0);
					canvas.graphics.fillRect(0, 0,
						canvas.width, canvas.height);
					// Fading in rises 40 per frame and holds once at 240, six frames from black;
					// fading out falls to 0 and then moves page by pageStep.
					switch (fadeState)
					{
						case 1:
							if (textBrightness < 240)
							{
								textBrightness += 40;
							}
							else
							{
								fadeState = 0;
							}
							break;
						case 2:
							if (textBrightness > 0)
							{
								textBrightness -= 40;
							}
							else
							{
								page += pageStep;
								firstLine = linesPerPage * page;
								fadeState = 1;
							}
							break;
					}
					canvas.graphics.setColor(textBrightness, textBrightness, textBrightness);
					// Draws up to linesPerPage lines from firstLine; i ends as the number drawn.
					for (i = 0; i < linesPerPage
						& firstLine + i < lineCount; i++)
					{
						canvas.drawText(0, 1, barHeight + 1 + (i * canvas.fontHeight()),
							lines[firstLine + i], canvas.anchorTopLeft);
					}
				}

				int glow;
				glow = canvas.abs(canvas.sin((int)((System.currentTimeMillis() >> 5) % 360)));
				if (glow > 100) glow = 100;
				canvas.graphics.setColor(150 + glow, 150 + glow, 0);
				canvas.setFont(0, 1, 8);
				canvas.drawText(1, 4, canvas.height - 1, canvas.texts[16], 2);
				canvas.drawText(1, canvas.width - 4, canvas.height - 1, canvas.texts[48], -2);
				canvas.setFont(0, 0, 8);
				drawArrows(canvas.centerX - 15, canvas.height - 11, true, true, 150 + glow, 150 + glow, 0);

				// If lines remain after this page the confirm key turns the page; otherwise it
				// starts the battle.
				if (firstLine + i < lineCount)
				{
					if (canvas.transitionState == transitionIdle)
					{
						updateStory(false);
					}
				}
				else
				{
					if (canvas.transitionState == transitionIdle)
					{
						updateStory(true);
					}
				}
			}
			else
			{
				// A continued campaign skips drawing and goes straight to updateStory, which
				// starts placement.
				updateStory(true);
			}

			canvas.delay(130);
			pollKeys();
		}
	}

	final void highlightCell(int x, int y)
	{
		x++;
		y++;
		int offsetX = (boardOffsetX + cellWidth * (x - 1) + (x - 1));
		int offsetY = (boardTop + cellHeight * (y - 1) + (y - 1));
		// The fill pulses between yellow and red with the sine of the time in units of 32 ms.
		int vectorAngle = (int)((System.currentTimeMillis() >> 5) % 360);
		int glow = canvas.abs(canvas.sin(vectorAngle));
		canvas.graphics.setColor(255, 255 - glow, 0);
		canvas.graphics.fillRect(offsetX + 1, offsetY,
			cellWidth, cellHeight);
	}

	final void drawShipSegment(int x, int y, int status)
	{
		x++;
		y++;
		// A status of 30 gives size 3, and slot and index column 1. shipOrientation decides which sprite
		// row and offset table are used.
		int shipSlot = canvas.abs(status / 10) - 2;
		int size = canvas.abs(status) / 10;
		// Example: -30 with orientation 1 uses sprite spriteBase + 3 + 10.
		int index = spriteBase + size + 10 * shipOrientation[boardIndex][shipSlot];

		int offsetX = (boardOffsetX + cellWidth * (x - 1) + (x - 1));
		int offsetY = (boardTop + cellHeight * (y - 1) + (y - 1));

		// When the slot's mark equals vertical, the alternate offsets are used. The sprite is
		// raised by size - 2 pixels in both cases.
		if (shipOrientation[boardIndex][size - 2] == vertical)
		{
			canvas.drawImage(index, offsetX + altOffsetX[theme - 1][size - 2], offsetY + altOffsetY[theme - 1][size - 2] - size + 2, canvas.anchorTopLeft);
			return;
		}
		canvas.drawImage(index, offsetX + cellOffsetX[theme - 1][size - 2], offsetY + cellOffsetY[theme - 1][size - 2] - size + 2, canvas.anchorTopLeft);
	}

	final void drawScoreBox()
	{
		// The box is sized and centred from the width of the exact string drawn below, in its font.
		canvas.setFont(0, 1, 8);
		int boxX = (canvas.centerX) - (canvas.stringWidth(canvas.texts[12] + " 0 " + canvas.texts[13])) / 2 - 6;
		int boxY = canvas.centerY - 4;
		int boxWidth = (canvas.stringWidth(canvas.texts[12] + " 0 " + canvas.texts[13])) + 12;
		int boxHeight = canvas.fontHeight() + 8;
		int shadowSize = 2;
		int cornerRadius = 50;
		int shadowCornerRadius = 20;

		// A grey rounded box with a white box two pixels inside it frames the prompt.
		canvas.graphics.setColor(100, 100, 100);
		canvas.graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, cornerRadius, cornerRadius);
		canvas.graphics.setColor(250, 250, 250);
		canvas.graphics.fillRoundRect(boxX + 2, boxY + 2, boxWidth - (shadowSize * 2), boxHeight - (shadowSize * 2), shadowCornerRadius, shadowCornerRadius);
		canvas.graphics.setColor(0, 0, 0);
		canvas.drawText(0, (canvas.centerX), (canvas.centerY + 2), (canvas.texts[12] + " 0 " + canvas.texts[13]), 0);
	}

	final void drawShadowText(int x, int y, String text, int anchor)
	{
		int vectorAngle = (int)((System.currentTimeMillis() / 10) % 360);
		int red = 255 - canvas.abs(canvas.sin(vectorAngle));
		canvas.graphics.setColor(red, 0, 0);

		// The text is drawn four times, one pixel off in each direction, in a pulsing red; callers
		// then draw the main text over it.
		canvas.drawText(0, x - 1, y, text, anchor);
		canvas.drawText(0, x + 1, y, text, anchor);
		canvas.drawText(0, x, y - 1, text, anchor);
		canvas.drawText(0, x, y + 1, text, anchor);
	}

	final void drawHintsRow(int x, int y)
	{
		canvas.setFont(0, 1, 8);
		if (optionsRow == 3)
		{
			canvas.graphics.setColor(255, 255, 0);
		}
		else
		{
			canvas.graphics.setColor(255, 255, 255);
		}
		canvas.drawText(1, x, y, canvas.texts[3] + ":", 1);

		canvas.graphics.drawLine(x + 5, y + (lineHeight * 2) + 6, canvas.width - x - 5, y + (lineHeight * 2) + 6);
		canvas.graphics.setColor(0, 0, 0);
		canvas.graphics.drawLine(x + 6, y + (lineHeight * 2) + 5, canvas.width - x - 4, y + (lineHeight * 2) + 5);

		canvas.setFont(0, 0, 8);
		canvas.graphics.setColor(255, 255, 255);
		// The on and off labels reuse texts 41 and 42, the same entries as the soft keys of the
		// confirmation dialogs.
		if (hintsOn)
		{
			canvas.drawText(1, canvas.width - x, y + lineHeight, canvas.texts[41], -1);
		}
		else
		{
			canvas.drawText(1, canvas.width - x, y + lineHeight, canvas.texts[42], -1);
		}
	}

	final void updateFlash(int x, int y)
	{
		// For boardSize 13 the index reduces to 12 * y + x, so (3, 2) gives 27.
		flashCell = (((boardSize - 1) * (y + 1)) - ((boardSize - 1) - x));
		// Shares the one-cell-at-a-time lock with drawAnimatedShip; a special reveal bypasses it.
		if (activeFlashCell == flashCell | activeFlashCell == -1 | revealingSpecial)
		{
			activeFlashCell = flashCell;
			if (System.currentTimeMillis() > cellTimes[flashCell] + revealDelay[currentPlayer])
			{
				cellTimes[flashCell] = System.currentTimeMillis();
				// The cell flashes maxFlashes times, one tick per revealDelay, then becomes 1, a
				// revealed miss, and the reveal is reported to endTurn.
				if (cellStates[flashCell] < maxFlashes)
				{
					cellStates[flashCell]++;
				}
				else
				{
					cellStates[flashCell] = 0;
					activeFlashCell = -1;
					boardGrid[boardIndex][x][y] = 1;
					endTurn();
				}
			}
		}
	}

	final void runEraSelect()
	{
		if (!canvas.shown) return;
		while (!eraDone)
		{
			//Clear the screen
			canvas.playMusic(1, true);
			canvas.graphics.setColor(50, 50, 50);
			canvas.graphics.fillRect(0, 0, canvas.width, 15); //Header
			canvas.graphics.fillRect(0, canvas.height - 15, canvas.width, canvas.height - 15); //Footer
			//Main area will be black
			canvas.graphics.setColor(0, 0, 0);
			canvas.graphics.fillRect(0, 15, canvas.width, canvas.height - 30); //Between header and footer
			// Image 81 is the title image that showTitleScreen loads.
			canvas.drawImage(81,
				canvas.centerX, 25, canvas.anchorTopCenter);

			drawEraChoices();
			canvas.graphics.setColor(255, 255, 255);
			canvas.drawText(0, canvas.centerX, 2, canvas.texts[19], 0);
			canvas.drawText(0, 1, canvas.height - canvas.fontHeight(), canvas.texts[16], 1);
			canvas.drawText(0, canvas.width - 1 - canvas.stringWidth(canvas.texts[18]), canvas.height - canvas.fontHeight(), canvas.texts[18], 1);

			canvas.overlayMode = false;
			updateTransition();

			if (canvas.transitionState == transitionIdle)
			{
				updateEraSelect();
			}
			pollKeys();
			canvas.delay(130);
		}
		// themeOffset and bottomMargin go back to 0 when the screen is left.
		themeOffset = 0;
		bottomMargin = 0;
	}

	// Tries the cells around earlier hits until a shot is chosen or no hit is left
	final void searchTarget()
	{
		searchExhausted = false;
		shotChosen = false;
		while (!shotChosen & !searchExhausted)
		{
			// Axis 0 tries vertically, axis 1 horizontally, and axis 2 tries all four directions
			// in the order down, right, up, left.
			switch (hitAxis[hitIndex])
			{
				case 0:
					if (probeDown())
					{
						shotChosen = true;
					}
					else if (probeUp())
					{
						shotChosen = true;
					}
					else if (movesMade[currentPlayer] > 0)
					{
						// With shots already taken this turn the hit is kept and the next one
						// tried, resetting two run counters; with none taken, the hit is dropped
						// from the list.
						if (hitIndex < hitCount - 1)
						{
							hitIndex++;
							runRight = 0;
							runDown = 0;
						}
						else
						{
							searchExhausted = true;
						}
					}
					else
					{
						// dropTarget shifts later hits down and sets searchExhausted when none is
						// left at hitIndex.
						dropTarget(hitIndex);
					}
					break;
				case 1:
					if (probeRight())
					{
						shotChosen = true;
					}
					else if (probeLeft())
					{
						shotChosen = true;
					}
					else if (movesMade[currentPlayer] > 0)
					{
						if (hitIndex < hitCount - 1)
						{
							hitIndex++;
							runRight = 0;
							runDown = 0;
						}
						else
						{
							searchExhausted = true;
						}
					}
					else
					{
						dropTarget(hitIndex);
					}
					break;
				case 2:
					if (probeDown())
					{
						shotChosen = true;
					}
					else if (probeRight())
					{
						shotChosen = true;
					}
					else if (probeUp())
					{
						shotChosen = true;
					}
					else if (probeLeft())
					{
						shotChosen = true;
					}
					else
					{
						// Axis 2 ends the whole search without trying the remaining hits.
						shotChosen = false;
						searchExhausted = true;
					}
					break;
				default:
					break;
			}
		}
		// Fires only when a probe succeeded; otherwise control returns through pickRandomCell.
		if (!searchExhausted)
		{
			findNextTarget(true);
		}
		else
		{
			pickRandomCell();
		}
	}

	final boolean hasShipCell()
	{
		// Returns at the first hit segment, 20 to 50, on the target board.
		for (int x = 0; x < boardSize; x++)
		{
			for (int y = 0; y < boardSize; y++)
			{
				int status;
				if ((status = boardGrid[boardIndex][x][y]) >= 20 & status <= 50)
				{
					return true;
				}
			}
		}
		return false;
	}

	// Negates the first cell that holds the given value
	final void unmarkShot(int value)
	{
		// Scans by first index, then second, so the cell found is the ship's lowest-index cell,
		// the corner from which drawShipSegment draws the sprite.
		boolean found = false;
		int y = 0;
		for (int x = 0; x < boardSize & !found; x++)
		{
			for (; y < boardSize & !found; y++)
			{
				if (boardGrid[boardIndex][x][y] == value)
				{
					boardGrid[boardIndex][x][y] = -boardGrid[boardIndex][x][y];
					found = true;
				}
			}
			// y restarts at 0 for each first index.
			y = 0;
		}
	}

	// Position of the n-th occurrence of the character, or 0 if there is none
	final int indexOfNth(String text, int n, char c)
	{
		int result = 0;
		int count = 0;
		// Example: ("ab cd ef", 2, ' ') returns 5; 0 also comes back when the character occurs
		// fewer than n times.
		for (int pos = 0; pos < text.length() & count < n; pos++)
		{
			if (text.charAt(pos) == c && ++count == n)
			{
				result = pos;
			}
		}
		return result;
	}

	final void applyEra()
	{
		// Each theme sets three flashes per miss, the last frame of its explosion strip and its
		// captain offset 0, 3 or 6.
		switch (theme)
		{
			case 1:
				maxFlashes = 3;
				lastExplosionFrame = 6;
				themeOffset = 0;
				break;
			case 2:
				maxFlashes = 3;
				lastExplosionFrame = 7;
				themeOffset = 3;
				break;
			case 3:
				maxFlashes = 3;
				lastExplosionFrame = 6;
				themeOffset = 6;
				break;
		}
	}

	// Splits the text into lines that fit the width; its last character gives the display time in seconds
	final String[] wrapText(String text, int width)
	{
		// Up to 15 lines, each starting empty; every word is appended with a leading space, so
		// lines begin with a space.
		String[] result = new String[15];
		for (int i = 0; i < 15; i++)
		{
			result[i] = "";
		}
		wrapLine = 0;
		boolean done = false;
		int start = 0;
		int wordNumber = 1;
		// "* " is appended so that the word "*" marks the end of the text, and the space after it
		// lets indexOfNth find where it ends.
		String marked = text + "* ";
		int end = indexOfNth(marked, 1, ' ');
		textScreens = 0;
		while (!done)
		{
			String word = marked.substring(start, end);
			if (word.compareTo("*") == 0)
			{
				// The last character of the current line, which must be a digit, gives the display
				// time in seconds. Example: four lines (wrapLine 3) ending in 8 give 8000 ms,
				// textScreens (3 + 2) / 2 = 2, and 4000 ms per step.
				messageTime = Integer.parseInt(result[wrapLine].substring(result[wrapLine].length() - 1));
				messageTime *= 1000;
				if (wrapLine > 1)
				{
					textScreens = (wrapLine + 2) / 2;
					messageTime /= textScreens;
				}
				else
				{
					textScreens = 1;
				}
				// The digit is removed from the line before display.
				result[wrapLine] = result[wrapLine].substring(0, result[wrapLine].length() - 1);
				done = true;
			}
			else
			{
				// A word that would push the line past width - textMargin starts the next line.
				if (canvas.stringWidth(result[wrapLine] + " " + word) > width - textMargin)
				{
					wrapLine++;
				}
				result[wrapLine] = result[wrapLine] + " " + word;
				start = end + 1;
				wordNumber++;
			}
			end = indexOfNth(marked, wordNumber, ' ');
		}
		return result;
	}

	final void resetTargets()
	{
		// Puts the CPU's targeting back into its idle state: no candidate cell, no wait, and a hit
		// list to rebuild.
		randomCell = -1;
		cpuX = -1;
		cpuY = -1;
		cellFound = false;
		shotCount = 0;
		cellValue = -1;
		lastTick = -1L;
		cpuWaiting = false;
		cpuDelay = 0;
		cpuTurnOver = false;
		hitsStale = true;
		// Clears ten slots, so hitX, hitY, hitAxis and adjacentOnly must each hold at least
		// ten entries.
		for (int i = 0; i < 10; i++)
		{
			hitX[i] = -1;
			hitY[i] = -1;
			hitAxis[i] = -1;
			adjacentOnly[i] = false;
		}
	}

    final void applyDirection() {
        // Puts the cursor in the middle of the named edge: up (6, 0), right (12, 6), down (6, 12),
        // left (0, 6).
        switch (direction) {
            case 1:
                cursorX = (boardSize - 1) / 2;
                cursorY = 0;
                break;
            case 2:
                cursorX = boardSize - 1;
                cursorY = (boardSize - 1) / 2;
                break;
            case 3:
                cursorX = (boardSize - 1) / 2;
                cursorY = boardSize - 1;
                break;
            case 4:
                cursorX = 0;
                cursorY = (boardSize - 1) / 2;
                break;
        }
    }

    /**
     * canvas must be set before this runs, because messageTop depends on the screen and font
     * heights.
     */
    final void initGame()
    {
        cellOffsetX = new int[3][4];
        cellOffsetY = new int[3][4];
        altOffsetX = new int[3][4];
        altOffsetY = new int[3][4];
        theme = 1;
        messageMargin = 15;
        messageTop = canvas.height - canvas.fontHeight() - 2;
        messageNumber = 0;
        // Navigation keys use negative codes, and keyStar is 42, the character code of '*'.
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyBack = -6;
        keySelect = -7;
        keyFire = -5;
        keyStar = 42;
        // 8-pixel cells with 1-pixel lines give the 116-pixel board that loadGameImages lays out.
        cellWidth = 8;
        cellHeight = 8;
        specialStep = 0;
        openingDone = false;
        handOver = false;
        openedByPause = false;
        hintShown = true;
        hintLoaded = boxX = boxY = boxWidth = 0;
    }

    final void initArrays()
    {
        // 15 by 15 per board leaves two spare indexes beyond the 13 used, which some lookups at +1
        // reach.
        boardGrid = new int[2][15][15];
        // Eight slots per player, the shot quota of 4 ships * 2.
        savedCells = new int[2][8];
        shotX = new int[2][8];
        shotY = new int[2][8];
        shipCellsLeft = new int[2][4];
        shipOrientation = new int[2][4];
        specialAvailable = new boolean[]{false, false};
        specialUses = new int[]{0, 0};
        specialArmed = new boolean[]{false, false};
        specialFired = new boolean[]{false, false};
        revealingShots = new boolean[]{false, false};
        firstOpening = new boolean[]{false, false};
        revealDelay = new int[]{0, 0};
        specialCells = new int[]{0, 0};
        largestShip = new int[]{0, 0};
        actionType = new int[]{0, 0};
        shipCounts = new int[]{0, 0};
        movesMade = new int[]{0, 0};
        playerNames = new String[]{"", ""};
        turnsPlayed = new int[]{0, 0};
        savedAimX = new int[]{0, 0};
        savedAimY = new int[]{0, 0};
    }

    final void resetTurn()
    {
        // Player 0 shoots first, at board 1.
        currentPlayer = 0;
        boardIndex = 1;
    }

    /**
     * This needs the arrays from initGame to exist, and it needs canvas and spriteBase to be
     * set first.
     */
    final void initShipTables()
    {
        cellOffsetX[0][0] = 0;
        // Theme 1 raises each horizontal sprite by a quarter of its height, less one pixel.
        cellOffsetY[0][0] = -(canvas.imageHeight(spriteBase + 2) >> 2) + 1;
        cellOffsetX[0][1] = 0;
        cellOffsetY[0][1] = -(canvas.imageHeight(spriteBase + 3) >> 2) + 1;
        cellOffsetX[0][2] = 0;
        cellOffsetY[0][2] = -(canvas.imageHeight(spriteBase + 4) >> 2) + 1;
        cellOffsetX[0][3] = 0;
        cellOffsetY[0][3] = -(canvas.imageHeight(spriteBase + 5) >> 2) + 1;
        altOffsetX[0][0] = -2;
        altOffsetY[0][0] = -2;
        altOffsetX[0][1] = -2;
        altOffsetY[0][1] = -1;
        altOffsetX[0][2] = -4;
        altOffsetY[0][2] = 0;
        altOffsetX[0][3] = -7;
        altOffsetY[0][3] = 3;
        // Theme 2 draws horizontal sprites with no offset.
        cellOffsetX[1][0] = 0;
        cellOffsetY[1][0] = 0;
        cellOffsetX[1][1] = 0;
        cellOffsetY[1][1] = 0;
        cellOffsetX[1][2] = 0;
        cellOffsetY[1][2] = 0;
        cellOffsetX[1][3] = 0;
        cellOffsetY[1][3] = 0;
        altOffsetX[1][0] = 2;
        altOffsetY[1][0] = 0;
        altOffsetX[1][1] = 0;
        altOffsetY[1][1] = 0;
        altOffsetX[1][2] = 0;
        altOffsetY[1][2] = 0;
        altOffsetX[1][3] = -1;
        altOffsetY[1][3] = 0;
        cellOffsetX[2][0] = 2;
        cellOffsetY[2][0] = -3;
        cellOffsetX[2][1] = 0;
        cellOffsetY[2][1] = 0;
        cellOffsetX[2][2] = -2;
        cellOffsetY[2][2] = -5;
        cellOffsetX[2][3] = 0;
        cellOffsetY[2][3] = 0;
        altOffsetX[2][0] = -2;
        altOffsetY[2][0] = 1;
        altOffsetX[2][1] = 0;
        altOffsetY[2][1] = 0;
        altOffsetX[2][2] = -6;
        altOffsetY[2][2] = -2;
        altOffsetX[2][3] = -2;
        altOffsetY[2][3] = 1;
    }

    // Flags (+200) the cells hit by the current player's special attack: empty cells or values 2..5
    final void markAttackArea()
    {
        // Each covered cell that is unshot, 0 or 2 to 5, gets 200 added, so water becomes 200 and
        // a ship of size s becomes 200 + s; cells already shot or marked stay as they are.
        switch (actionType[currentPlayer]) {
            case 1:
                if ((boardGrid[boardIndex][cursorX][cursorY] == 0) | ((boardGrid[boardIndex][cursorX][cursorY] >= 2) & (boardGrid[boardIndex][cursorX][cursorY] <= 5))) {
                    boardGrid[boardIndex][cursorX][cursorY] = boardGrid[boardIndex][cursorX][cursorY] + 200;
                }
                if ((boardGrid[boardIndex][cursorX - 1][cursorY] == 0) | ((boardGrid[boardIndex][cursorX - 1][cursorY] >= 2) & (boardGrid[boardIndex][cursorX - 1][cursorY] <= 5))) {
                    boardGrid[boardIndex][cursorX - 1][cursorY] = boardGrid[boardIndex][cursorX - 1][cursorY] + 200;
                }
                if ((boardGrid[boardIndex][cursorX - 2][cursorY] == 0) | ((boardGrid[boardIndex][cursorX - 2][cursorY] >= 2) & (boardGrid[boardIndex][cursorX - 2][cursorY] <= 5))) {
                    boardGrid[boardIndex][cursorX - 2][cursorY] = boardGrid[boardIndex][cursorX - 2][cursorY] + 200;
                }
                if ((boardGrid[boardIndex][cursorX][cursorY - 1] == 0) | ((boardGrid[boardIndex][cursorX][cursorY - 1] >= 2) & (boardGrid[boardIndex][cursorX][cursorY - 1] <= 5))) {
                    boardGrid[boardIndex][cursorX][cursorY - 1] = boardGrid[boardIndex][cursorX][cursorY - 1] + 200;
                }
                if ((boardGrid[boardIndex][cursorX][cursorY - 2] == 0) | ((boardGrid[boardIndex][cursorX][cursorY - 2] >= 2) & (boardGrid[boardIndex][cursorX][cursorY - 2] <= 5))) {
                    boardGrid[boardIndex][cursorX][cursorY - 2] = boardGrid[boardIndex][cursorX][cursorY - 2] + 200;
                }
                if ((boardGrid[boardIndex][cursorX + 1][cursorY] == 0) | ((boardGrid[boardIndex][cursorX + 1][cursorY] >= 2) & (boardGrid[boardIndex][cursorX + 1][cursorY] <= 5))) {
                    boardGrid[boardIndex][cursorX + 1][cursorY] = boardGrid[boardIndex][cursorX + 1][cursorY] + 200;
                }
                if ((boardGrid[boardIndex][cursorX + 2][cursorY] == 0) | ((boardGrid[boardIndex][cursorX + 2][cursorY] >= 2) & (boardGrid[boardIndex][cursorX + 2][cursorY] <= 5))) {
                    boardGrid[boardIndex][cursorX + 2][cursorY] = boardGrid[boardIndex][cursorX + 2][cursorY] + 200;
                }
                if ((boardGrid[boardIndex][cursorX][cursorY + 1] == 0) | ((boardGrid[boardIndex][cursorX][cursorY + 1] >= 2) & (boardGrid[boardIndex][cursorX][cursorY + 1] <= 5))) {
                    boardGrid[boardIndex][cursorX][cursorY + 1] = boardGrid[boardIndex][cursorX][cursorY + 1] + 200;
                }
                if ((boardGrid[boardIndex][cursorX][cursorY + 2] == 0) | ((boardGrid[boardIndex][cursorX][cursorY + 2] >= 2) & (boardGrid[boardIndex][cursorX][cursorY + 2] <= 5))) {
                    boardGrid[boardIndex][cursorX][cursorY + 2] = boardGrid[boardIndex][cursorX][cursorY + 2] + 200;
                }
                // The cost follows the number of cells marked: the cross covers the centre plus two
                // cells each way, 9 cells in all, less those shot before.
                specialCells[currentPlayer] = markedCells();
                return;
            case 2:
                if ((boardGrid[boardIndex][cursorX][cursorY] == 0) | ((boardGrid[boardIndex][cursorX][cursorY] >= 2) & (boardGrid[boardIndex][cursorX][cursorY] <= 5))) {
                    boardGrid[boardIndex][cursorX][cursorY] = boardGrid[boardIndex][cursorX][cursorY] + 200;
                }
                // direction picks which of the four zigzag shapes that aimZigzag scores is marked
                // around the centre.
                switch (direction) {
                    case 1:
                        if ((boardGrid[boardIndex][cursorX - 2][cursorY] == 0) | ((boardGrid[boardIndex][cursorX - 2][cursorY] >= 2) & (boardGrid[boardIndex][cursorX - 2][cursorY] <= 5))) {
                            boardGrid[boardIndex][cursorX - 2][cursorY] = boardGrid[boardIndex][cursorX - 2][cursorY] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX + 2][cursorY] == 0) | ((boardGrid[boardIndex][cursorX + 2][cursorY] >= 2) & (boardGrid[boardIndex][cursorX + 2][cursorY] <= 5))) {
                            boardGrid[boardIndex][cursorX + 2][cursorY] = boardGrid[boardIndex][cursorX + 2][cursorY] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX - 3][cursorY - 1] == 0) | ((boardGrid[boardIndex][cursorX - 3][cursorY - 1] >= 2) & (boardGrid[boardIndex][cursorX - 3][cursorY - 1] <= 5))) {
                            boardGrid[boardIndex][cursorX - 3][cursorY - 1] = boardGrid[boardIndex][cursorX - 3][cursorY - 1] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX - 1][cursorY - 1] == 0) | ((boardGrid[boardIndex][cursorX - 1][cursorY - 1] >= 2) & (boardGrid[boardIndex][cursorX - 1][cursorY - 1] <= 5))) {
                            boardGrid[boardIndex][cursorX - 1][cursorY - 1] = boardGrid[boardIndex][cursorX - 1][cursorY - 1] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX + 1][cursorY - 1] == 0) | ((boardGrid[boardIndex][cursorX + 1][cursorY - 1] >= 2) & (boardGrid[boardIndex][cursorX + 1][cursorY - 1] <= 5))) {
                            boardGrid[boardIndex][cursorX + 1][cursorY - 1] = boardGrid[boardIndex][cursorX + 1][cursorY - 1] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX + 3][cursorY - 1] == 0) | ((boardGrid[boardIndex][cursorX + 3][cursorY - 1] >= 2) & (boardGrid[boardIndex][cursorX + 3][cursorY - 1] <= 5))) {
                            boardGrid[boardIndex][cursorX + 3][cursorY - 1] = boardGrid[boardIndex][cursorX + 3][cursorY - 1] + 200;
                        }
                        break;
                    case 2:
                        if ((boardGrid[boardIndex][cursorX][cursorY - 2] == 0) | ((boardGrid[boardIndex][cursorX][cursorY - 2] >= 2) & (boardGrid[boardIndex][cursorX][cursorY - 2] <= 5))) {
                            boardGrid[boardIndex][cursorX][cursorY - 2] = boardGrid[boardIndex][cursorX][cursorY - 2] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX][cursorY + 2] == 0) | ((boardGrid[boardIndex][cursorX][cursorY + 2] >= 2) & (boardGrid[boardIndex][cursorX][cursorY + 2] <= 5))) {
                            boardGrid[boardIndex][cursorX][cursorY + 2] = boardGrid[boardIndex][cursorX][cursorY + 2] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX + 1][cursorY + 1] == 0) | ((boardGrid[boardIndex][cursorX + 1][cursorY + 1] >= 2) & (boardGrid[boardIndex][cursorX + 1][cursorY + 1] <= 5))) {
                            boardGrid[boardIndex][cursorX + 1][cursorY + 1] = boardGrid[boardIndex][cursorX + 1][cursorY + 1] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX + 1][cursorY + 3] == 0) | ((boardGrid[boardIndex][cursorX + 1][cursorY + 3] >= 2) & (boardGrid[boardIndex][cursorX + 1][cursorY + 3] <= 5))) {
                            boardGrid[boardIndex][cursorX + 1][cursorY + 3] = boardGrid[boardIndex][cursorX + 1][cursorY + 3] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX + 1][cursorY - 1] == 0) | ((boardGrid[boardIndex][cursorX + 1][cursorY - 1] >= 2) & (boardGrid[boardIndex][cursorX + 1][cursorY - 1] <= 5))) {
                            boardGrid[boardIndex][cursorX + 1][cursorY - 1] = boardGrid[boardIndex][cursorX + 1][cursorY - 1] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX + 1][cursorY - 3] == 0) | ((boardGrid[boardIndex][cursorX + 1][cursorY - 3] >= 2) & (boardGrid[boardIndex][cursorX + 1][cursorY - 3] <= 5))) {
                            boardGrid[boardIndex][cursorX + 1][cursorY - 3] = boardGrid[boardIndex][cursorX + 1][cursorY - 3] + 200;
                        }
                        break;
                    case 3:
                        if ((boardGrid[boardIndex][cursorX - 2][cursorY] == 0) | ((boardGrid[boardIndex][cursorX - 2][cursorY] >= 2) & (boardGrid[boardIndex][cursorX - 2][cursorY] <= 5))) {
                            boardGrid[boardIndex][cursorX - 2][cursorY] = boardGrid[boardIndex][cursorX - 2][cursorY] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX + 2][cursorY] == 0) | ((boardGrid[boardIndex][cursorX + 2][cursorY] >= 2) & (boardGrid[boardIndex][cursorX + 2][cursorY] <= 5))) {
                            boardGrid[boardIndex][cursorX + 2][cursorY] = boardGrid[boardIndex][cursorX + 2][cursorY] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX - 3][cursorY + 1] == 0) | ((boardGrid[boardIndex][cursorX - 3][cursorY + 1] >= 2) & (boardGrid[boardIndex][cursorX - 3][cursorY + 1] <= 5))) {
                            boardGrid[boardIndex][cursorX - 3][cursorY + 1] = boardGrid[boardIndex][cursorX - 3][cursorY + 1] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX - 1][cursorY + 1] == 0) | ((boardGrid[boardIndex][cursorX - 1][cursorY + 1] >= 2) & (boardGrid[boardIndex][cursorX - 1][cursorY + 1] <= 5))) {
                            boardGrid[boardIndex][cursorX - 1][cursorY + 1] = boardGrid[boardIndex][cursorX - 1][cursorY + 1] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX + 1][cursorY + 1] == 0) | ((boardGrid[boardIndex][cursorX + 1][cursorY + 1] >= 2) & (boardGrid[boardIndex][cursorX + 1][cursorY + 1] <= 5))) {
                            boardGrid[boardIndex][cursorX + 1][cursorY + 1] = boardGrid[boardIndex][cursorX + 1][cursorY + 1] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX + 3][cursorY + 1] == 0) | ((boardGrid[boardIndex][cursorX + 3][cursorY + 1] >= 2) & (boardGrid[boardIndex][cursorX + 3][cursorY + 1] <= 5))) {
                            boardGrid[boardIndex][cursorX + 3][cursorY + 1] = boardGrid[boardIndex][cursorX + 3][cursorY + 1] + 200;
                        }
                        break;
                    case 4:
                        if ((boardGrid[boardIndex][cursorX][cursorY - 2] == 0) | ((boardGrid[boardIndex][cursorX][cursorY - 2] >= 2) & (boardGrid[boardIndex][cursorX][cursorY - 2] <= 5))) {
                            boardGrid[boardIndex][cursorX][cursorY - 2] = boardGrid[boardIndex][cursorX][cursorY - 2] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX][cursorY + 2] == 0) | ((boardGrid[boardIndex][cursorX][cursorY + 2] >= 2) & (boardGrid[boardIndex][cursorX][cursorY + 2] <= 5))) {
                            boardGrid[boardIndex][cursorX][cursorY + 2] = boardGrid[boardIndex][cursorX][cursorY + 2] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX - 1][cursorY + 1] == 0) | ((boardGrid[boardIndex][cursorX - 1][cursorY + 1] >= 2) & (boardGrid[boardIndex][cursorX - 1][cursorY + 1] <= 5))) {
                            boardGrid[boardIndex][cursorX - 1][cursorY + 1] = boardGrid[boardIndex][cursorX - 1][cursorY + 1] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX - 1][cursorY + 3] == 0) | ((boardGrid[boardIndex][cursorX - 1][cursorY + 3] >= 2) & (boardGrid[boardIndex][cursorX - 1][cursorY + 3] <= 5))) {
                            boardGrid[boardIndex][cursorX - 1][cursorY + 3] = boardGrid[boardIndex][cursorX - 1][cursorY + 3] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX - 1][cursorY - 1] == 0) | ((boardGrid[boardIndex][cursorX - 1][cursorY - 1] >= 2) & (boardGrid[boardIndex][cursorX - 1][cursorY - 1] <= 5))) {
                            boardGrid[boardIndex][cursorX - 1][cursorY - 1] = boardGrid[boardIndex][cursorX - 1][cursorY - 1] + 200;
                        }
                        if ((boardGrid[boardIndex][cursorX - 1][cursorY - 3] == 0) | ((boardGrid[boardIndex][cursorX - 1][cursorY - 3] >= 2) & (boardGrid[boardIndex][cursorX - 1][cursorY - 3] <= 5))) {
                            boardGrid[boardIndex][cursorX - 1][cursorY - 3] = boardGrid[boardIndex][cursorX - 1][cursorY - 3] + 200;
                        }
                        break;
                }
                // The centre already holds 200 or more here, so these two tests leave it
                // unchanged.
                if ((boardGrid[boardIndex][cursorX][cursorY] == 0) | ((boardGrid[boardIndex][cursorX][cursorY] >= 2) & (boardGrid[boardIndex][cursorX][cursorY] <= 5))) {
                    boardGrid[boardIndex][cursorX][cursorY] = boardGrid[boardIndex][cursorX][cursorY] + 200;
                }
                if ((boardGrid[boardIndex][cursorX][cursorY] == 0) | ((boardGrid[boardIndex][cursorX][cursorY] >= 2) & (boardGrid[boardIndex][cursorX][cursorY] <= 5))) {
                    boardGrid[boardIndex][cursorX][cursorY] = boardGrid[boardIndex][cursorX][cursorY] + 200;
                }
                // This cost is at most 7: the centre plus six pattern cells.
                specialCells[currentPlayer] = markedCells();
                return;
            case 3:
                // Each line starts at the edge cell applyDirection chose and runs ten cells
                // inward, leaving the three cells at the far side untouched.
                switch (direction) {
                    case 1:
                        for (int i = 0; i < 10; i++) {
                            if ((boardGrid[boardIndex][cursorX][cursorY + i] == 0) | ((boardGrid[boardIndex][cursorX][cursorY + i] >= 2) & (boardGrid[boardIndex][cursorX][cursorY + i] <= 5))) {
                                boardGrid[boardIndex][cursorX][cursorY + i] = boardGrid[boardIndex][cursorX][cursorY + i] + 200;
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < 10; i++) {
                            if ((boardGrid[boardIndex][cursorX - i][cursorY] == 0) | ((boardGrid[boardIndex][cursorX - i][cursorY] >= 2) & (boardGrid[boardIndex][cursorX - i][cursorY] <= 5))) {
                                boardGrid[boardIndex][cursorX - i][cursorY] = boardGrid[boardIndex][cursorX - i][cursorY] + 200;
                            }
                        }
                        break;
                    case 3:
                        for (int i = 0; i < 10; i++) {
                            if ((boardGrid[boardIndex][cursorX][cursorY - i] == 0) | ((boardGrid[boardIndex][cursorX][cursorY - i] >= 2) & (boardGrid[boardIndex][cursorX][cursorY - i] <= 5))) {
                                boardGrid[boardIndex][cursorX][cursorY - i] = boardGrid[boardIndex][cursorX][cursorY - i] + 200;
                            }
                        }
                        break;
                    case 4:
                        for (int i = 0; i < 10; i++) {
                            if ((boardGrid[boardIndex][cursorX + i][cursorY] == 0) | ((boardGrid[boardIndex][cursorX + i][cursorY] >= 2) & (boardGrid[boardIndex][cursorX + i][cursorY] <= 5))) {
                                boardGrid[boardIndex][cursorX + i][cursorY] = boardGrid[boardIndex][cursorX + i][cursorY] + 200;
                            }
                        }
                        break;
                }
                // The line's cost is at most its length of 10 cells.
                specialCells[currentPlayer] = markedCells();
                return;
        }
        // Any other action type marks nothing and leaves specialCells unchanged.
        return;
    }

    /**
     * n is the 1-based story number and l is the wrap width in pixels. The wrapped lines go into
     * lines, and their count goes into lineCount.
     */
    final void loadStory(int n, int l)
    {
        int lpos;
        String htext;

        int m = 0;
        // lineCount stays 0 until loading ends, so it never reports a partly filled list.
        lineCount = 0;
        canvas.setFont(0, 0, 8);
        // The file name comes from canvas.language. A value of 3, for example, opens
        // "/story03.txt".
        canvas.openText("/story0" + Integer.toString(canvas.language) + ".txt");
        lpos = 0;
        // skip the preceding stories, each one ends with a "#" line
        if (n > 1)
        {
            // Each earlier story ends with a line "#", so story n starts after n - 1 of them.
            for (int j = 1; j < n; j++) {
                htext = "";
                while (htext.compareTo("#") != 0) {
                    htext = canvas.readLine();
                }
            }
        }
        while (((!canvas.endOfText) & (m == 0)))
        {
            htext = canvas.readLine();
            if (htext.compareTo("#") != 0)
            {
                // wrap the line to the given width
                while (canvas.stringWidth(htext) > l)
                {
                    // fitLine gives the leading part that fits; the rest of the line loops until
                    // it fits too, each piece taking one slot of lines.
                    lines[lpos] = canvas.fitLine(htext, l);
                    htext = htext.substring(lines[lpos].length(), htext.length());
                    lpos++;
                }
                lines[lpos] = htext;
                lpos++;
            } else {
                m = 1;
            }
        }
        canvas.closeText();
        lineCount = lpos;
    }

    final void loadGameImages()
    {
        String pics = "/pics/";
        String ships = "ship";
        // Old sprites and the title image are released and memory reclaimed before the era's
        // images load.
        canvas.clearBuffer();
        releaseSprites();
        canvas.images[81] = null;
        System.gc();

        // Progress is shown in 12 steps, one per loadStep call.
        canvas.loadSteps = 12;
        canvas.stepsDone = 0;

        switch (theme)
        {
            case 1: canvas.loadStep(0); break;
            case 2: canvas.loadStep(0); break;
            case 3: canvas.loadStep(0); break;
            default: break;
        }
        canvas.loadStep(0);

        // the theme picks the era folder of the ship images
        String era = "";
        switch (theme)
        {
            case 1: era = "1602"; break;
            case 2: era = "1942"; break;
            case 3: era = "2323"; break;
            default: break;
        }

        // Bottom-aligns the board: boardSize cells plus boardSize-1 one-pixel gaps, one more pixel
        // of margin, then shifted by boardOffsetY. With 13 cells of 8 pixels the board spans
        // 13*8+12 = 116 pixels.
        boardTop = canvas.height - (boardSize * cellHeight + (boardSize - 1)) - 1 + boardOffsetY;
        // Centres the same 116-pixel width horizontally; the shift right halves the leftover
        // space, and one pixel is taken off for the frame.
        boardOffsetX = ((canvas.width - (boardSize * cellHeight + (boardSize - 1))) >> 1) - 1;

        canvas.loadStep(0);
        // Horizontal ship images go at spriteBase plus the length and vertical ones 10 higher, for
        // example length 3 at spriteBase+3 and spriteBase+13.
        canvas.loadImage(spriteBase + 2, pics + era + ships + "2h");
        canvas.loadStep(0);
        canvas.loadImage(spriteBase + 12, pics + era + ships + "2v");
        canvas.loadStep(0);

        canvas.loadImage(spriteBase + 3, pics + era + ships + "3h");
        canvas.loadStep(0);
        canvas.loadImage(spriteBase + 13, pics + era + ships + "3v");
        canvas.loadStep(0);

        canvas.loadImage(spriteBase + 4, pics + era + ships + "4h");
        canvas.loadStep(0);
        canvas.loadImage(spriteBase + 14, pics + era + ships + "4v");
        canvas.loadStep(0);

        canvas.loadImage(spriteBase + 5, pics + era + ships + "5h");
        canvas.loadStep(0);
        canvas.loadImage(spriteBase + 15, pics + era + ships + "5v");
        canvas.loadStep(0);
        // The explosion strip goes to id 20, below the ship ids 22 to 35.
        canvas.loadImage(20, pics + era + "explosion");
        canvas.loadStep(0);
    }

    final void showTitleScreen()
    {
        // Four progress steps: load the title image, drop the game sprites, clear the buffer and
        // draw the image.
        canvas.loadSteps = 4;
        canvas.stepsDone = 0;
        canvas.loadImage(81, "/pics/title");
        canvas.loadStep(0);
        releaseSprites();
        canvas.loadStep(0);
        canvas.clearBuffer();
        canvas.loadStep(0);
        canvas.drawImage(81, canvas.centerX, 20, canvas.anchorTopCenter);
        canvas.loadStep(0);
    }

    final void loadSettings()
    {
        // Fields 1 to 4 of the settings record hold difficulty, volume, name and the hints flag;
        // an empty store gives the defaults below.
        canvas.openStore("TBSett");
        if (canvas.recordCount(canvas.recordId) == 0)
        {
            difficulty = 0;
            canvas.soundVolume = 100;
            // The default name is texts[25] followed by " 1".
            playerName = canvas.texts[25] + " 1";
            hintsOn = true;
        }
        else
        {
            difficulty = Integer.parseInt(canvas.readField(1));
            canvas.soundVolume = Integer.parseInt(canvas.readField(2));
            playerName = canvas.readField(3);
            // Only the exact text "true" turns hintsOn on; any other stored text leaves it off.
            if (canvas.readField(4).compareTo("true") == 0)
                hintsOn = true;
            else
                hintsOn = false;
        }
        canvas.closeStore();
    }

    final void loadGameState()
    {
        canvas.stepsDone = 0;
        canvas.loadSteps = 12;

        // Settings come first; fields 6 to 14 of the same record then hold the campaign: mode,
        // opponent, theme, both names, chapter, battles won and both captains. Field 5 is the
        // campaign marker that checkSavedCampaign reads.
        loadSettings();
        canvas.loadStep(-30);
        canvas.openStore("TBSett");
        canvas.loadStep(-30);
        gameMode = Integer.parseInt(canvas.readField(6));
        canvas.loadStep(-30);
        opponent = Integer.parseInt(canvas.readField(7));
        canvas.loadStep(-30);
        theme = Integer.parseInt(canvas.readField(8));
        canvas.loadStep(-30);
        playerNames[0] = canvas.readField(9);
        canvas.loadStep(-30);
        playerNames[1] = canvas.readField(10);
        canvas.loadStep(-30);
        chapter = Integer.parseInt(canvas.readField(11));
        canvas.loadStep(-30);
        battleCount = Integer.parseInt(canvas.readField(12));
        canvas.loadStep(-30);
        actionType[0] = Integer.parseInt(canvas.readField(13));
        canvas.loadStep(-30);
        actionType[1] = Integer.parseInt(canvas.readField(14));
        canvas.loadStep(-30);
        canvas.closeStore();
        canvas.loadStep(-30);
    }

    public final void playGame()
    {
        canvas.startDisplay();
        canvas.setupCommands();

        canvas.topBarY = 0;
        canvas.bottomBarY = canvas.height;

        initArrays();

        canvas.configure(1, true, false);

        // Nine captain names, three per theme.
        captainNames[0] = "Frederik Drake";
        captainNames[1] = "John 'Ace' Kidd";
        captainNames[2] = "Thomas Morgan";
        captainNames[3] = "John W. Gibson";
        captainNames[4] = "Gerald Fairchild";
        captainNames[5] = "Dan De Plan";
        captainNames[6] = "Vidan DreX";
        captainNames[7] = "Jah Daikun";
        captainNames[8] = "Moark Zon Q";

        // texts of the selected language
        canvas.loadCaption("/cap0" + Integer.toString(canvas.language) + ".txt");
        // The caption count is read and the file closed before the resources and the title screen
        // load.
        canvas.captionCount = canvas.readCount();

        canvas.closeCaption();

        canvas.loadResource("/pics/battleship.res");
        showTitleScreen();
        initGame();

        // Every done flag starts false, so each screen's loop runs when it is first entered.
        appExit = false;
        eraDone = false;
        captainDone = false;
        modeDone = false;
        menuDone = false;
        matchDone = false;
        optionsDone = false;
        placementDone = false;
        opponentDone = false;
        storyDone = false;

        page = 0;
        chapter = 1;
        menuIndex = 1;

        loadSettings();

        canvas.loadSound(1, "/sound/battleship.mid", "audio/midi");

        // The bars are reset and closed here; the open state then lets the menu open them.
        canvas.transitionState = transitionIdle;
        canvas.transitionState = transitionIdle;
        updateTransition();
        canvas.transitionState = transitionClose;
        updateTransition();
        canvas.transitionState = transitionOpen;

        // main loop
        while (!appExit)
            runMainMenu();

        // After the menu loop the music stops, the screen fades and the MIDlet is destroyed.
        canvas.playMusic(1, false);
        canvas.fadeTo(1, 0, 0, 0);
        this.destroyApp(false);
    }

    final void runMainMenu()
    {
        // Loops until menuDone; entries are chosen only while the bars are idle, and menuSelect
        // runs the chosen screen nested inside this loop.
        while (!menuDone)
        {
            canvas.graphics.setColor(0, 0, 0);
            canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
            canvas.drawImage(81, canvas.centerX, canvas.centerY - 5, canvas.anchorCenter);
            canvas.graphics.setColor(255, 255, 255);
            canvas.graphics.drawLine(0, canvas.centerY + 10, canvas.width, canvas.centerY + 10);
            canvas.graphics.drawLine(0, canvas.centerY + 30, canvas.width, canvas.centerY + 30);
            canvas.graphics.setColor(36, 90, 114);
            canvas.graphics.fillRect(0, canvas.centerY + 11, canvas.width, 19);
            canvas.graphics.setColor(255, 255, 255);
            canvas.setFont(0, 1, 8);
            // texts[menuIndex] labels the entry, so the five entries use texts 1 to 5.
            canvas.drawText(0, canvas.centerX, canvas.centerY + 15, canvas.texts[menuIndex], 0);
            if (canvas.transitionState == transitionIdle)
                drawBarLines(0, true, true);

            // no left arrow on the first entry, no right arrow on the last
            switch (menuIndex)
            {
                case 1:
                    drawArrows(10, canvas.centerY + 17, false, true, 255, 255, 255);
                    break;
                case 5:
                    drawArrows(10, canvas.centerY + 17, true, false, 255, 255, 255);
                    break;
                default:
                    drawArrows(10, canvas.centerY + 17, true, true, 255, 255, 255);
                    break;
            }
            updateTransition();
            if (canvas.transitionState == transitionIdle)
                menuSelect();
            pollKeys();
            canvas.delay(130);
        }
    }

    final int maxOf(int n1, int b2)
    {
        if (n1 > b2)
            return n1;
        return b2;
    }

    final int minOf(int n1, int b2)
    {
        if (n1 < b2)
            return n1;
        return b2;
    }

    // step 0 picks the zigzag's direction, step 1 moves it inside the grid
    final void moveZigzagCursor(int key)
    {
        if (key == dirUp)
        {
            switch (specialStep)
            {
                case 0:
                    // In the right half of the grid the direction is allowed only if more than two
                    // cells remain before the far edge; in the left half, only if the cursor is
                    // more than two cells from the near edge. For boardSize 13 the split is at 6.
                    if (cursorX > (boardSize - 1) / 2)
                    {
                        if (boardSize - 1 - cursorX > 2)
                            direction = dirUp;
                        break;
                    }
                    if (cursorX > 2)
                        direction = dirUp;
                    break;
                // Step 1 moves the cursor within the reach of its shape. Facing up the second
                // index stays 1 to 12 and facing down 0 to 11, since the shape reaches one cell to
                // that side; sideways shapes stay between 3 and 9 for their ±3 reach.
                case 1:
                    if ((direction == dirUp) | (direction == dirDown))
                    {
                        switch (direction)
                        {
                            case 1: if (cursorY > 1) cursorY--; break;
                            case 3: if (cursorY > 0) cursorY--; break;
                            default: break;
                        }
                        break;
                    }
                    if (cursorY > 3)
                        cursorY--;
                    break;
                default:
                    break;
            }
        }
        if (key == dirRight)
        {
            switch (specialStep)
            {
                case 0:
                    if (cursorY > (boardSize - 1) / 2)
                    {
                        if (boardSize - 1 - cursorY > 2)
                            direction = dirRight;
                        break;
                    }
                    if (cursorY > 2)
                        direction = dirRight;
                    break;
                // Along the first index, up and down shapes stay between 3 and 9; dirRight keeps
                // it 0 to 11 and dirLeft 1 to 12, the side their shifted cells use.
                case 1:
                    if ((direction == dirUp) | (direction == dirDown))
                    {
                        if (cursorX < boardSize - 1 - 3)
                            cursorX++;
                        break;
                    }
                    switch (direction)
                    {
                        case 2: if (cursorX < boardSize - 1 - 1) cursorX++; break;
                        case 4: if (cursorX < boardSize - 1) cursorX++; break;
                        default: break;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirDown)
        {
            switch (specialStep)
            {
                case 0:
                    if (cursorX > (boardSize - 1) / 2)
                    {
                        if (boardSize - 1 - cursorX > 2)
                            direction = dirDown;
                        break;
                    }
                    if (cursorX > 2)
                        direction = dirDown;
                    break;
                case 1:
                    if ((direction == dirUp) | (direction == dirDown))
                    {
                        switch (direction)
                        {
                            case 1: if (cursorY < boardSize - 1) cursorY++; break;
                            case 3: if (cursorY < boardSize - 1 - 1) cursorY++; break;
                            default: break;
                        }
                        break;
                    }
                    if (cursorY < boardSize - 1 - 3)
                        cursorY++;
                    break;
                default:
                    break;
            }
        }
        if (key == dirLeft)
        {
            switch (specialStep)
            {
                case 0:
                    if (cursorY > (boardSize - 1) / 2)
                    {
                        if (boardSize - 1 - cursorY > 2)
                            direction = dirLeft;
                        break;
                    }
                    if (cursorY > 2)
                        direction = dirLeft;
                    break;
                case 1:
                    if ((direction == dirUp) | (direction == dirDown))
                    {
                        if (cursorX > 3)
                            cursorX--;
                        break;
                    }
                    switch (direction)
                    {
                        case 2: if (cursorX > 0) cursorX--; break;
                        case 4: if (cursorX > 1) cursorX--; break;
                        default: break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // keeps the cursor two cells away from the border
    final void moveCrossCursor(int key)
    {
        // The cursor stays between 2 and boardSize-3 on both axes, so that a 5x5 area around it
        // always lies inside the grid; for boardSize 13 that range is 2 to 10.
        if (key == dirUp && cursorY > 2) cursorY--;
        if (key == dirRight && cursorX < boardSize - 1 - 2) cursorX++;
        if (key == dirDown && cursorY < boardSize - 1 - 2) cursorY++;
        if (key == dirLeft && cursorX > 2) cursorX--;
    }

    final void moveLineCursor(int key)
    {
        if (key == dirUp)
        {
            switch (specialStep)
            {
                // In step 0 each key turns the line to that direction and snaps its start to the
                // middle of that edge.
                case 0: direction = dirUp; applyDirection(); break;
                // In step 1 only the two keys along the edge move the start: of the other two, one
                // is stopped by the board edge and the other by the direction test, so the start
                // stays on its edge.
                case 1:
                    // The cursor cannot step toward the side the ship points to.
                    if ((cursorY > 0) & (direction != dirDown))
                        cursorY--;
                    break;
                default: break;
            }
        }
        if (key == dirRight)
        {
            switch (specialStep)
            {
                case 0: direction = dirRight; applyDirection(); break;
                case 1:
                    if ((cursorX < boardSize - 1) & (direction != dirLeft))
                        cursorX++;
                    break;
                default: break;
            }
        }
        if (key == dirDown)
        {
            switch (specialStep)
            {
                case 0: direction = dirDown; applyDirection(); break;
                case 1:
                    if ((cursorY < boardSize - 1) & (direction != dirUp))
                        cursorY++;
                    break;
                default: break;
            }
        }
        if (key == dirLeft)
        {
            switch (specialStep)
            {
                case 0: direction = dirLeft; applyDirection(); break;
                case 1:
                    if ((cursorX > 0) & (direction != dirRight))
                        cursorX--;
                    break;
                default: break;
            }
        }
    }

    final void drawMessageBox(int x, int y, String[] lines, int offset)
    {
        canvas.graphics.setColor(250, 250, 250);
        // The box is always drawn at messageMargin and messageTop, two font heights tall.
        canvas.graphics.fillRoundRect(messageMargin, messageTop, canvas.width - messageMargin * 2, canvas.fontHeight() * 2 + 4, 30, 30);
        canvas.graphics.setColor(50, 50, 50);
        canvas.setFont(0, 0, 8);
        // With one or more lines two consecutive entries starting at offset are shown, so lines
        // must hold offset+1; otherwise only lines[0] is drawn, lower in the box. The x and offset
        // arguments are not used for the box itself, which is placed at messageMargin and messageTop.
        if (wrapLine >= 1)
        {
            canvas.drawText(0, canvas.centerX - canvas.stringWidth(lines[0 + offset]) / 2, y + 4, lines[0 + offset], 1);
            canvas.drawText(0, canvas.centerX - canvas.stringWidth(lines[1 + offset]) / 2, y + 4 + canvas.fontHeight(), lines[1 + offset], 1);
            return;
        }
        canvas.drawText(0, canvas.centerX - canvas.stringWidth(lines[0]) / 2, y + canvas.fontHeight() - 3, lines[0], 1);
    }

    // debugging output of a board
    final void printBoard(int player)
    {
        if (player == 0)
            System.out.println("HUMAN PLAYER");
        else
            System.out.println("CPU PLAYER");

        for (int row = 0; row < boardSize; row++)
        {
            for (int col = 0; col < boardSize; col++)
            {
                // boardGrid is indexed [player][col][row] here, so each printed line is one row of the
                // board.
                System.out.print(boardGrid[player][col][row] + "  ");
            }
            System.out.println("");
        }
        System.out.println("");
        System.out.println("");
    }

    final void drawBarLines(int y, boolean below, boolean above)
    {
        // below draws the barHeight strip starting at y, for the top bar's edge; above draws the
        // strip ending at y, for the bottom bar's edge.
        if (below)
        {
            canvas.graphics.setColor(80, 80, 80);
            canvas.graphics.fillRect(0, y, canvas.width, barHeight);
        }
        if (above)
        {
            canvas.graphics.setColor(80, 80, 80);
            canvas.graphics.fillRect(0, y - barHeight, canvas.width, barHeight);
        }
    }

    final void newGame(boolean newGame)
    {
        if (newGame)
        {
            // These extents depend on boardOffsetX and boardTop, which loadGameImages computes, so that
            // must run before a new game is reset.
            boardRight = canvas.width - boardOffsetX;
            boardBottom = canvas.height + boardOffsetY;
            boardHeight = canvas.height - boardTop - 1 + boardOffsetY;
            // boardOffsetX << 1 is twice the left margin, giving the board width between equal margins
            // minus one pixel.
            boardWidth = canvas.width - (boardOffsetX << 1) - 1;

            // The boards are wiped and both captains reset to type 1 only for a new game; a
            // continued campaign keeps them.
            if (!resumeCampaign)
            {
                for (int y = 0; y < boardSize; y++)
                    for (int x = 0; x < boardSize; x++)
                    {
                        boardGrid[0][y][x] = 0;
                        boardGrid[1][y][x] = 0;
                    }
                actionType[0] = 1;
                actionType[1] = 1;
                chapter = 1;
            }
            matchRunning = false;
            page = 0;
            firstpaint = true;
        }

        // resetFleet fills only the board at boardIndex with a random fleet.
        resetFleet();
        resetTargets();
        roundOver = false;
        // Four slots per player for recorded shots; undoLastShot relies on these -1 markers and on
        // movesMade starting at 0.
        for (int z = 0; z < 4; z++)
        {
            shotX[0][z] = -1;
            shotY[0][z] = -1;
            savedCells[0][z] = -1;
            shotX[1][z] = -1;
            shotY[1][z] = -1;
            savedCells[1][z] = -1;
        }

        movesMade[0] = 0;
        // Each side starts with four ships and two special attacks.
        shipCounts[0] = 4;
        specialAvailable[0] = true;
        specialUses[0] = 2;
        specialArmed[0] = false;
        specialFired[0] = false;
        revealingShots[0] = false;
        firstOpening[0] = true;

        movesMade[1] = 0;
        shipCounts[1] = 4;
        specialAvailable[1] = true;
        specialUses[1] = 2;
        specialArmed[1] = false;
        specialFired[1] = false;
        revealingShots[1] = false;
        firstOpening[1] = true;

        // Cells per ship at index size - 2: 2, 3, 4 and 5.
        shipCellsLeft[0][0] = 2;
        shipCellsLeft[0][1] = 3;
        shipCellsLeft[0][2] = 4;
        shipCellsLeft[0][3] = 5;
        shipCellsLeft[1][0] = 2;
        shipCellsLeft[1][1] = 3;
        shipCellsLeft[1][2] = 4;
        shipCellsLeft[1][3] = 5;

        // One random aim is drawn and saved for both players.
        aimCol = canvas.randomInt(boardSize);
        aimRow = canvas.randomInt(boardSize);

        cursorX = 0;
        cursorY = 0;
        direction = 0;
        savedAimX[0] = aimCol;
        savedAimY[0] = aimRow;
        savedAimX[1] = aimCol;
        savedAimY[1] = aimRow;
        // The largest ship afloat is 5 for both sides at the start.
        largestShip[0] = 5;
        largestShip[1] = 5;

        // currentPlayer and boardIndex must already be valid indexes 0 or 1, because they index the
        // two-entry arrays.
        turnsPlayed[currentPlayer] = 1;
        turnsPlayed[boardIndex] = 0;
        revealingSpecial = false;
        cellsRevealed = 0;
        specialDecided = false;
        revealDelay[currentPlayer] = 90;
        revealDelay[boardIndex] = 90;

        hintShown = true;
        hintLoaded = 0;
        boxX = 0;
        boxY = 0;
        boxWidth = 0;
    }

    // puts back the cell overwritten by the last shot
    final void undoLastShot()
    {
        // The decrement comes first because movesMade points one past the last recorded shot;
        // after it the index names that shot's slot.
        movesMade[currentPlayer]--;

        // Restores the opponent's cell from the slot just vacated, so shotX, shotY and
        // savedCells are used as a stack per player. With movesMade at 0 the index becomes -1 and
        // the array access throws, so call this only after at least one shot has been recorded.
        boardGrid[boardIndex][shotX[currentPlayer][movesMade[currentPlayer]]][shotY[currentPlayer][movesMade[currentPlayer]]] =
            savedCells[currentPlayer][movesMade[currentPlayer]];
        // -1 marks the slot as empty again, the same value newGame writes into all four slots.
        savedCells[currentPlayer][movesMade[currentPlayer]] = -1;
    }

    final void clearBoard(int player)
    {
        // Only the 13 by 13 cells in use are zeroed.
        for (int y = 0; y < boardSize; y++)
            for (int x = 0; x < boardSize; x++)
            {
                boardGrid[player][y][x] = 0;
            }
    }

    final void initPlacement()
    {
        battlePhase = 1;
        placingSlot = 0;
        for (int z = 0; z < 4; z++)
        {
            // All four placement slots start in the same state, at cell (6, 6), the centre of a
            // 13-cell grid.
            slotOrientation[z] = vertical;
            slotX[z] = 6;
            slotY[z] = 6;
        }
        currentLevel = 5;
        blinkCounter = -1;
    }

    final void resetCursor()
    {
        // Called after a special is spent: the cursor goes back to (0, 0) and both reveal delays
        // to 90 ms.
        cursorX = 0;
        cursorY = 0;
        revealDelay[currentPlayer] = 90;
        revealDelay[boardIndex] = 90;
    }

    final void saveSettings()
    {
        canvas.openStore("TBSett");
        // A new store gets the four settings appended, followed by extraSettings placeholders that
        // make fields 5 to 14; an existing one has fields 1 to 4 overwritten.
        if (canvas.recordCount(canvas.recordId) == 0)
        {
            canvas.writeEntry(Integer.toString(difficulty));
            canvas.writeEntry(Integer.toString(canvas.soundVolume));
            canvas.writeEntry(playerName);
            if (hintsOn)
                canvas.writeEntry("true");
            else
                canvas.writeEntry("false");
            // reserve the remaining records
            for (int i = 0; i < extraSettings; i++)
                canvas.writeEntry("-1");
        }
        else
        {
            canvas.writeField(Integer.toString(difficulty), 1);
            canvas.writeField(Integer.toString(canvas.soundVolume), 2);
            canvas.writeField(playerName, 3);
            if (hintsOn)
                canvas.writeField("true", 4);
            else
                canvas.writeField("false", 4);
        }

        canvas.closeStore();
    }

    final void saveGameState()
    {
        canvas.stepsDone = 0;
        canvas.loadSteps = 12;

        saveSettings();

        canvas.loadStep(-30);
        canvas.openStore("TBSett");
        // Field 5 holding storytrue is what checkSavedCampaign tests before offering to continue.
        canvas.writeField("storytrue", 5);
        canvas.loadStep(-30);
        canvas.writeField(Integer.toString(gameMode), 6);
        canvas.loadStep(-30);
        canvas.writeField(Integer.toString(opponent), 7);
        canvas.loadStep(-30);
        // After an even number of won battles the next era is stored: with battleCount 2 and theme
        // 1 field 8 gets 2; after an odd number the era stays.
        if (battleCount % 2 == 0)
            canvas.writeField(Integer.toString(theme + 1), 8);
        else
            canvas.writeField(Integer.toString(theme), 8);
        canvas.loadStep(-30);
        canvas.writeField(playerNames[0], 9);
        canvas.loadStep(-30);
        canvas.writeField(playerNames[1], 10);
        canvas.loadStep(-30);
        canvas.writeField(Integer.toString(chapter), 11);
        canvas.loadStep(-30);
        canvas.writeField(Integer.toString(battleCount), 12);
        canvas.loadStep(-30);
        canvas.writeField(Integer.toString(actionType[0]), 13);
        canvas.loadStep(-30);
        canvas.writeField(Integer.toString(actionType[1]), 14);
        canvas.loadStep(-30);
        canvas.closeStore();
        canvas.loadStep(-30);
    }

    final void runCaptainSelect(int player)
    {
        while (!captainDone)
        {
            if (!resumeCampaign)
            {
                canvas.playMusic(1, true);
                if (firstpaint)
                {
                    canvas.graphics.setColor(50, 50, 50);
                    canvas.graphics.fillRect(0, 0, canvas.width, 15);
                    canvas.graphics.fillRect(0, canvas.height - 15, canvas.width, canvas.height - 15);
                    switch (theme)
                    {
                        case 1:
                            canvas.graphics.setColor(206, 156, 49);
                            canvas.graphics.fillRect(0, 15, canvas.width, canvas.height - 30);
                            break;
                        case 2:
                            canvas.graphics.setColor(100, 110, 110);
                            canvas.graphics.fillRect(0, 15, canvas.width, canvas.height - 30);
                            break;
                        case 3:
                            canvas.graphics.setColor(170, 180, 180);
                            canvas.graphics.fillRect(0, 15, canvas.width, canvas.height - 30);
                            canvas.graphics.setColor(115, 123, 115);
                            canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] / 2, canvas.width, 18 + canvas.imageHeights[30] / 2);
                            canvas.graphics.setColor(222, 222, 222);
                            canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] / 2 + 1, canvas.width, 18 + canvas.imageHeights[30] / 2 + 1);
                            break;
                        default:
                            break;
                    }
                }
                canvas.graphics.setColor(255, 255, 255);
                canvas.setFont(0, 1, 8);
                // The header shows the player's name only in a two-player quick battle.
                if ((gameMode == 2) | (opponent == 1))
                    canvas.drawText(0, canvas.centerX, 2, canvas.texts[20] + " " + canvas.texts[21], 0);
                else
                    canvas.drawText(0, canvas.centerX, 2, canvas.texts[20] + " " + canvas.texts[21] + "-" + playerNames[player], 0);
                canvas.drawText(1, canvas.centerX, canvas.centerY - 27, canvas.texts[8] + " " + canvas.texts[22], 0);

                drawArrows(10, canvas.centerY - 25, true, true, 255, 255, 255);

                // soft key labels
                canvas.graphics.setColor(250, 250, 250);
                canvas.setFont(0, 0, 8);
                canvas.drawText(0, 1, canvas.height - canvas.fontHeight(), canvas.texts[16], 1);
                canvas.drawText(0, canvas.width - 1 - canvas.stringWidth(canvas.texts[18]), canvas.height - canvas.fontHeight(), canvas.texts[18], 1);

                // captain name
                canvas.graphics.setColor(250, 250, 250);
                canvas.setFont(0, 1, 8);
                // The captain index is themeOffset plus a level from 1 upward, minus one;
                // captainNames holds nine entries, so that sum must stay below 9.
                canvas.drawText(1, canvas.width - (canvas.width - (2 + canvas.imageHeights[30] + 2)) / 2, 18, captainNames[themeOffset + actionType[player] - 1], 0);
                canvas.setFont(0, 0, 8);

                canvas.graphics.setColor(255, 255, 255);
                canvas.setFont(0, 1, 8);

                // The number drawn is the cell count of the captain's special, 9, 7 or 10,
                // matching the pattern drawMarkerGrid fills.
                switch (actionType[player])
                {
                    case 1:
                        canvas.drawText(0, canvas.width - 10, canvas.height - 30, "9", 0);
                        drawMarkerGrid(1);
                        break;
                    case 2:
                        canvas.drawText(0, canvas.width - 10, canvas.height - 30, "7", 0);
                        canvas.graphics.setColor(250, 0, 0);
                        drawMarkerGrid(2);
                        break;
                    case 3:
                        canvas.drawText(0, canvas.width - 13, canvas.height - 30, "10", 0);
                        canvas.graphics.setColor(250, 0, 0);
                        drawMarkerGrid(3);
                        break;
                    default:
                        break;
                }
                updateTransition();
            }
            // Input is handled only while the bars are idle, or with resumeCampaign, where placement runs
            // without any drawing.
            if (canvas.transitionState == transitionIdle | resumeCampaign)
                updateCaptainSelect(player);
            pollKeys();
            canvas.delay(130);
        }
    }

    // Looks for the next cell after the current hit along the 2nd index
    final boolean probeDown() {
        // At the last index both counters of this axis are reset, so the probeUp scan that
        // follows starts afresh.
        if (hitY[hitIndex] >= boardSize - 1) {
            runUp = 0;
            runDown = 0;
            return false;
        }

        // On difficulty 0 releaseLockRandom may clear adjacentOnly for this hit before it is read.
        releaseLockRandom();
        if (!adjacentOnly[hitIndex]) {
            int i = 1;
            int cellValue = boardGrid[boardIndex][hitX[hitIndex]][hitY[hitIndex] + i];

            // The scan skips every cell whose value is not 0 to 5 and stops one short of the last
            // row, so it walks over already-resolved cells; runDown ends as the number of
            // steps taken, e.g. 3 when two skipped cells precede a 0.
            for (runDown = 0; ((cellValue != 0) & (cellValue != 1) & (cellValue != 2) & (cellValue != 3) & (cellValue != 4) & (cellValue != 5)) & (hitY[hitIndex] + i < boardSize - 1); ) {
                i++;
                cellValue = boardGrid[boardIndex][hitX[hitIndex]][hitY[hitIndex] + i];
            }

            runDown = i;
            // The run is blocked by a revealed miss or a hit segment, 20 to 50.
            if ((cellValue == 1) | ((cellValue >= 20) & (cellValue <= 50))) {
                return false;
            }

            cpuX = hitX[hitIndex];
            cpuY = hitY[hitIndex] + i;
            searchExhausted = false;
            // On the last row the loop stopped on the bound rather than on a free cell, so a
            // shot cell there (99 or more, or the negative origin of a sunk ship) is rejected.
            if (hitY[hitIndex] + i == boardSize - 1) {
                if (boardGrid[boardIndex][cpuX][cpuY] >= 99 | boardGrid[boardIndex][cpuX][cpuY] < 0) {
                    return false;
                }
            }

            // When the distance walked equals this board's largestShip entry, the direction is
            // used up and runUp is reset so probeUp starts from zero.
            if (runDown == largestShip[boardIndex]) {
                runUp = 0;
                return false;
            }

        } else {
            // With adjacentOnly set only the adjacent cell is checked, with no skipping; 1 and values
            // outside 0..5 refuse the move.
            int cellValue = boardGrid[boardIndex][hitX[hitIndex]][hitY[hitIndex] + 1];
            if ((cellValue == 0) | (cellValue == 2) | (cellValue == 3) | (cellValue == 4) | (cellValue == 5)) {
                cpuX = hitX[hitIndex];
                cpuY = hitY[hitIndex] + 1;
                return true;
            }

            return false;
        }

        return true;
    }

    // Looks for the next cell before the current hit along the 1st index
    final boolean probeLeft() {
        // Refused at index 0 or once runRight has reached this board's largestShip entry.
        if (!((hitX[hitIndex] > 0) & (runRight < largestShip[boardIndex]))) {
            return false;
        }

        releaseLockRandom();
        if (!adjacentOnly[hitIndex]) {
            int i = 1;
            int cellValue = boardGrid[boardIndex][hitX[hitIndex] - i][hitY[hitIndex]];
            // runLeft starts from the distance probeRight walked, so the whole run on this axis is
            // checked against largestShip.
            for (runLeft = runRight; ((cellValue != 0) & (cellValue != 1) & (cellValue != 2) & (cellValue != 3) & (cellValue != 4) & (cellValue != 5)) & (hitX[hitIndex] - i > 0); ) {
                i++;
                cellValue = boardGrid[boardIndex][hitX[hitIndex] - i][hitY[hitIndex]];
            }

            // Example: probeRight walked 2 and i is 1 here, so runLeft is 3, which is checked
            // against largestShip below.
            runLeft += i;
            if ((cellValue == 1) | ((cellValue >= 20) & (cellValue <= 50))) {
                return false;
            }

            cpuX = hitX[hitIndex] - i;
            cpuY = hitY[hitIndex];
            searchExhausted = false;
            if (hitX[hitIndex] - i == 0) {
                if (boardGrid[boardIndex][cpuX][cpuY] >= 99 | boardGrid[boardIndex][cpuX][cpuY] < 0) {
                    return false;
                }
            }

            // Strictly greater here, unlike the equality test of probeRight, because runLeft already
            // holds its distance.
            if (runLeft > largestShip[boardIndex]) {
                return false;
            }

        } else {
            int cellValue = boardGrid[boardIndex][hitX[hitIndex] - 1][hitY[hitIndex]];
            if ((cellValue == 0) | (cellValue == 2) | (cellValue == 3) | (cellValue == 4) | (cellValue == 5)) {
                cpuX = hitX[hitIndex] - 1;
                cpuY = hitY[hitIndex];
                return true;
            }

            return false;
        }

        return true;
    }

    // Looks for the next cell after the current hit along the 1st index
    final boolean probeRight() {
        // At the last index both counters of this axis are reset, so the probeLeft scan that
        // follows starts afresh.
        if (hitX[hitIndex] >= boardSize - 1) {
            runLeft = 0;
            runRight = 0;
            return false;
        }

        releaseLockRandom();
        if (!adjacentOnly[hitIndex]) {
            int i = 1;
            int cellValue = boardGrid[boardIndex][hitX[hitIndex] + i][hitY[hitIndex]];
            // Mirror of probeDown on the 1st index; runRight ends as the number of cells walked.
            for (runRight = 0; ((cellValue != 0) & (cellValue != 1) & (cellValue != 2) & (cellValue != 3) & (cellValue != 4) & (cellValue != 5)) & (hitX[hitIndex] + i < boardSize - 1); ) {
                i++;
                cellValue = boardGrid[boardIndex][hitX[hitIndex] + i][hitY[hitIndex]];
            }

            runRight = i;
            if ((cellValue == 1) | ((cellValue >= 20) & (cellValue <= 50))) {
                return false;
            }

            cpuX = hitX[hitIndex] + i;
            cpuY = hitY[hitIndex];
            searchExhausted = false;
            if (hitX[hitIndex] + i == boardSize - 1) {
                if (boardGrid[boardIndex][cpuX][cpuY] >= 99 | boardGrid[boardIndex][cpuX][cpuY] < 0) {
                    return false;
                }
            }

            // When this run reaches largestShip the run on this axis is finished and runLeft
            // is reset.
            if (runRight == largestShip[boardIndex]) {
                runLeft = 0;
                return false;
            }

        } else {
            int cellValue = boardGrid[boardIndex][hitX[hitIndex] + 1][hitY[hitIndex]];
            if ((cellValue == 0) | (cellValue == 2) | (cellValue == 3) | (cellValue == 4) | (cellValue == 5)) {
                cpuX = hitX[hitIndex] + 1;
                cpuY = hitY[hitIndex];
                return true;
            }

            return false;
        }

        return true;
    }

    // Looks for the next cell before the current hit along the 2nd index
    final boolean probeUp() {
        // Refused at index 0 or once runUp has reached this board's largestShip
        // entry.
        if (!((hitY[hitIndex] > 0) & (runUp < largestShip[boardIndex]))) {
            return false;
        }

        releaseLockRandom();
        if (!adjacentOnly[hitIndex]) {
            int i = 1;
            int cellValue = boardGrid[boardIndex][hitX[hitIndex]][hitY[hitIndex] - i];
            // runUp starts from the distance probeDown walked, so the whole run on this axis is
            // measured together.
            for (runUp = runDown; ((cellValue != 0) & (cellValue != 1) & (cellValue != 2) & (cellValue != 3) & (cellValue != 4) & (cellValue != 5)) & (hitY[hitIndex] - i > 0); ) {
                i++;
                cellValue = boardGrid[boardIndex][hitX[hitIndex]][hitY[hitIndex] - i];
            }

            runUp += i;
            if ((cellValue == 1) | ((cellValue >= 20) & (cellValue <= 50))) {
                return false;
            }

            cpuX = hitX[hitIndex];
            cpuY = hitY[hitIndex] - i;
            searchExhausted = false;
            if (hitY[hitIndex] - i == 0) {
                if (boardGrid[boardIndex][cpuX][cpuY] >= 99 | boardGrid[boardIndex][cpuX][cpuY] < 0) {
                    return false;
                }
            }

            // Strictly greater because runUp already includes the distance of probeDown.
            if (runUp > largestShip[boardIndex]) {
                return false;
            }

        } else {
            int cellValue = boardGrid[boardIndex][hitX[hitIndex]][hitY[hitIndex] - 1];
            if ((cellValue == 0) | (cellValue == 2) | (cellValue == 3) | (cellValue == 4) | (cellValue == 5)) {
                cpuX = hitX[hitIndex];
                cpuY = hitY[hitIndex] - 1;
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Loops one frame every 130 ms until matchDone: it draws the board, runs the active side's
     * input or the CPU's step, starts reveals and shows messages, and at the end of a round starts
     * the next turn, hands over, or ends the battle.
     */
    final void runMatch() {
        // Keys pressed before the match are dropped.
        canvas.clearKeys();
        matchRunning = true;
        int shipLast = 0;
        revealDelay[currentPlayer] = 90;
        revealDelay[boardIndex] = 90;

        while (!matchDone) {
            // Once moves made reach ship count times hitMultiplier, e.g. 5 ships give 10 moves,
            // the player is marked in revealingShots and gets no further input turns, until the match is over.
            if (((shipCounts[currentPlayer] * hitMultiplier == movesMade[currentPlayer]) & (!handOver) & (!openingDone) & (!roundOver))) {
                revealingShots[currentPlayer] = true;
            }

            drawBorders();
            // Against the CPU (opponent 1) the second player's pending state is dropped unless it is 11 or 12,
            // so those two states survive into the computer turn.
            if (opponent == 1 & currentPlayer == 1 & (!openingDone) & ((messageNumber != 11) & (messageNumber != 12))) {
                messageNumber = 0;
            }

            if (messageNumber == 0) {
                // With no message pending a full frame is drawn: background, frame, board and
                // status line.
                drawCellBackground(0, true);
                drawBorders();
                drawBoard();
                drawScore();
                // After a finished turn the turn banner takes over; otherwise input or the
                // special's aim runs while no reveal, hand-over or transition is under way.
                if (turnEnded & messageNumber == 0) {
                    showTurnBanner();
                } else if (!specialFired[currentPlayer]) {
                    if (!specialArmed[currentPlayer]) {
                        if ((!handOver) & (!openingDone) & ((!revealingShots[currentPlayer]) & (!revealingSpecial)) & (!canvas.transitioning)) {
                            // opponent 1 pairs a human player 0 with tickTurn for player 1; modes 2
                            // and 3 take input for whichever player is active.
                            switch (opponent) {
                                case 1:
                                    if (currentPlayer == 0) {
                                        drawAimCursor();
                                        if ((canvas.transitionState == transitionIdle) & (!revealingShots[currentPlayer])) {
                                            handleGameInput();
                                        }
                                    } else {
                                        tickTurn();
                                    }
                                    break;
                                case 2:
                                    drawAimCursor();
                                    if ((canvas.transitionState == transitionIdle) & (!revealingShots[currentPlayer])) {
                                        handleGameInput();
                                    }
                                    break;
                                case 3:
                                    drawAimCursor();
                                    if ((canvas.transitionState == transitionIdle) & (!revealingShots[currentPlayer])) {
                                        handleGameInput();
                                    }
                                    break;
                            }
                        }
                    } else if (canvas.transitionState == transitionIdle) {
                        // With the special armed, the keys aim it instead of moving the shot
                        // cursor.
                        updateSpecialAim();
                    }
                } else {
                    // A fired special starts its reveal, which the next drawBoard animates.
                    startReveal();
                }
            } else {
                // A nonzero messageNumber selects a state screen instead of the normal board
                // frame.
                showMessage(messageNumber);
            }

            if (!roundOver) {
                if (specialArmed[currentPlayer]) {
                    // The armed special's preview is drawn over the board each frame.
                    drawSpecialPreview();
                }
                canvas.overlayMode = false;
                updateTransition();
                if (!firstOpening[currentPlayer]) {
                    if ((opponent == 2) | (opponent == 1 & currentPlayer == 1)) {
                        if ((openingDone)) {
                            messageNumber = 7;
                        }
                        if ((handOver)) {
                            drawScoreBox();
                            // updateHandOver switches players when the next one confirms.
                            updateHandOver();
                        }
                    } else {
                        handOver = false;
                        if (opponent == 1 & currentPlayer == 0 & openingDone) {
                            // Against the CPU the turn passes straight to it once the bars open,
                            // with message 12 queued.
                            switchPlayer();
                            openingDone = false;
                            messageNumber = 12;
                        }
                    }
                } else {
                    handOver = false;
                    openingDone = false;
                }
            } else {
                openingDone = false;
                // With & binding tighter than |, this reads opponent == 1 or (opponent == 2 and player 0);
                // shipLast makes state 10 run only once per match.
                if ((opponent == 1) | (opponent == 2) & (currentPlayer == 0)) {
                    if (shipLast == 0) {
                        showMessage(10);
                        shipLast = 1;
                    }
                } else if (canvas.transitionState == transitionIdle) {
                    showMessage(11);
                }

                // Same precedence: opponent 1, or opponent 2 with player 1, or gameMode 2.
                if ((opponent == 1) | (opponent == 2) & (currentPlayer == 1) | (gameMode == 2)) {
                    if (!revealingShots[currentPlayer]) {
                        if (canvas.transitionState != transitionOpen) {
                            roundOver = false;
                            canvas.transitionState = transitionClose;
                            canvas.overlayMode = false;
                            updateTransition();
                            if (gameMode == 1) {
                                backToMenu();
                                newGame(true);
                                messageNumber = 0;
                                handOver = false;
                                openingDone = false;
                                turnEnded = false;
                                revealingSpecial = false;
                            } else {
                                // Player 0 lost or tied when it has no more ships than the CPU;
                                // the campaign then ends and returns to the menu.
                                if (shipCounts[0] <= shipCounts[1]) {
                                    backToMenu();
                                    newGame(true);
                                    messageNumber = 0;
                                    handOver = false;
                                    openingDone = false;
                                    turnEnded = false;
                                    revealingSpecial = false;
                                } else {
                                    // A win counts the battle, ends this match loop, clears both
                                    // boards and sets up the next battle, with pickOtherCaptain
                                    // choosing a new captain.
                                    battleCount++;
                                    matchDone = true;
                                    clearBoard(0);
                                    clearBoard(1);
                                    pickOtherCaptain(actionType[0], actionType[1]);
                                    newGame(false);
                                    messageNumber = 0;
                                    handOver = false;
                                    openingDone = false;
                                    turnEnded = false;
                                    revealingSpecial = false;
                                    textBrightness = 0;
                                    fadeState = 1;
                                    // Every second win closes a chapter: placement is skipped, so
                                    // control returns through the placement screen into the story
                                    // loop, which shows the newly loaded chapter; after chapter 3
                                    // the end screen runs instead.
                                    if (battleCount % 2 == 0) {
                                        initPlacement();
                                        placementDone = true;
                                        if (chapter < 3) {
                                            chapter++;
                                            loadStory(chapter, canvas.width - 4);
                                            saveGameState();
                                        } else {
                                            canvas.transitionState = transitionOpen;
                                            canvas.writeField("false", 5);
                                            showEndScreen();
                                        }
                                    } else {
                                        // An odd win leaves placementDone false, so the placement
                                        // screen loops for the next battle of the same chapter.
                                        placementDone = false;
                                        initPlacement();
                                        saveGameState();
                                    }
                                }
                            }
                        } else {
                            updateTransition();
                        }
                    }
                } else {
                    // In the two-player game a finished round closes the bars, shows the next
                    // player's banner, switches sides and opens the bars again.
                    canvas.transitionState = transitionClose;
                    updateTransition();
                    canvas.transitionState = transitionIdle;
                    showRoundBanner();
                    switchPlayer();
                    canvas.transitionState = transitionOpen;
                }
            }
            pollKeys();
            canvas.delay(130);
        }

        canvas.transitionState = transitionOpen;
        matchRunning = false;
    }

    final void switchPlayer() {
        // Swaps shooter and target, restores the aim the new shooter left, counts its turn and
        // clears the message state.
        if (currentPlayer == 0) {
            currentPlayer = 1;
            boardIndex = 0;
        } else {
            currentPlayer = 0;
            boardIndex = 1;
        }

        aimCol = savedAimX[currentPlayer];
        aimRow = savedAimY[currentPlayer];
        turnsPlayed[currentPlayer]++;
        handOver = false;
        messageNumber = 0;
        topMessage = 0;
    }

    final void flipHitAxis(int hit) {
        // Axis 0 becomes 1; any other value, including 2, becomes 0.
        if (hitAxis[hit] == 0) {
            hitAxis[hit] = 1;
        } else {
            hitAxis[hit] = 0;
        }
    }

    final void releaseSprites() {
        // Drops the eight ship sprites and the explosion strip, then asks for garbage collection.
        canvas.images[spriteBase + 2] = null;
        canvas.images[spriteBase + 12] = null;

        canvas.images[spriteBase + 3] = null;
        canvas.images[spriteBase + 13] = null;

        canvas.images[spriteBase + 4] = null;
        canvas.images[spriteBase + 14] = null;

        canvas.images[spriteBase + 5] = null;
        canvas.images[spriteBase + 15] = null;

        canvas.images[20] = null;
        System.gc();
    }

    final void pollKeys() {
        // Called once per frame by every loop: a pending pause runs its own blocking screen, then
        // the bars reopen and the keys are cleared so the press that ended the pause is not
        // handled again.
        if (canvas.pauseRequested) {
            canvas.beginPause();
            showPause();
            canvas.endPause();
            canvas.transitionState = transitionOpen;
            canvas.clearKeys();
        }

        // flushScreen shows the frame drawn so far.
        canvas.flushScreen();
    }

    final void showTurnBanner() {
        int cw;
        int ch;

        // Called each frame while turnEnded is set: the box shows for 14 frames, and on the 15th
        // the blocking banner runs.
        showMessageBox(canvas.texts[11] + " " + canvas.texts[14], 0);
        bannerFrame++;
        if (bannerFrame == 15) {
            if (canvas.boardVisible) {
                canvas.graphics.setClip(boxX - 2, boxY - 2, boxWidth + 4, canvas.fontHeight() + 12);
                drawCellBackground(0, false);
                drawBoard();
                canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
            }

            // The shooter's aim is saved for the next time this player's turn starts.
            savedAimX[currentPlayer] = aimCol;
            savedAimY[currentPlayer] = aimRow;
            bannerFrame = 0;
            turnEnded = false;
            canvas.overlayMode = false;
            canvas.transitionState = transitionClose;
            canvas.overlayMode = false;
            updateTransition();
            ch = 0;
            int top = canvas.centerY - canvas.height / 3 - canvas.fontHeight() / 2 + 3;
            int bottom = canvas.centerY + canvas.height / 3 - canvas.fontHeight() / 2 + 3;
            cw = 0;
            // Text grey starts low so that, rising 20 per frame while the bars slide in, it
            // reaches about 250 when they span the screen; while below 0 it is drawn black.
            int txtCol = 250 - (canvas.width / 20 + 1) * 20;
            // Example: on a 128-pixel screen txtCol starts at 250 - 7 * 20 = 110 and reaches 250
            // after the seven 20-pixel steps that fill the width.
            canvas.overlayMode = true;
            while (((!canvas.isKeyPressed(48)) & (!canvas.isKeyPressed(keyFire)) & (!canvas.isKeyPressed(53)))) {
                updateTransition();
                canvas.graphics.setColor(107, 107, 107);
                canvas.graphics.drawLine(0, top, ch - 1, top);
                canvas.graphics.setColor(82, 82, 82);
                canvas.graphics.fillRect(0, top + 1, ch, canvas.fontHeight() + 4);
                canvas.graphics.setColor(214, 214, 214);
                canvas.graphics.drawLine(0, top + 1 + canvas.fontHeight() + 4, ch - 1, top + 1 + canvas.fontHeight() + 4);
                canvas.graphics.setColor(107, 107, 107);
                canvas.graphics.drawLine(canvas.width - ch, bottom, canvas.width, bottom);
                canvas.graphics.setColor(82, 82, 82);
                canvas.graphics.fillRect(canvas.width - ch, bottom + 1, ch, canvas.fontHeight() + 4);
                canvas.graphics.setColor(214, 214, 214);
                canvas.graphics.drawLine(canvas.width - ch, bottom + 1 + canvas.fontHeight() + 4, canvas.width, bottom + 1 + canvas.fontHeight() + 4);
                // The two bands grow 20 pixels per frame until they span the screen; once they are
                // full, or while a transition runs, the name and turn number of the next side are
                // drawn instead.
                if ((!canvas.transitioning) & (ch < canvas.width)) {
                    if (ch < canvas.width) {
                        ch += 20;
                    }

                    if (ch > canvas.width) {
                        ch = canvas.width;
                    }

                    txtCol += 20;
                } else {
                    canvas.setFont(0, 1, 16);
                    drawShadowText(canvas.centerX, canvas.centerY - canvas.height / 3 - 8, playerNames[boardIndex], 0);
                    canvas.graphics.setColor(250, 250, 250);
                    canvas.drawText(0, canvas.centerX, canvas.centerY - canvas.height / 3 - 8, playerNames[boardIndex], 0);
                    canvas.setFont(0, 1, 0);
                    canvas.graphics.setColor(255, 255, 100);
                    canvas.drawText(1, canvas.centerX, canvas.centerY + canvas.height / 3, canvas.texts[14] + " " + Integer.toString(turnsPlayed[boardIndex] + 1), 0);
                }

                canvas.setFont(0, 1, 8);
                canvas.graphics.setColor(Math.max(txtCol, 0), Math.max(txtCol, 0), Math.max(txtCol, 0));
                cw = canvas.stringWidth(canvas.texts[12] + " 0 " + canvas.texts[13]);
                if (cw < canvas.width) {
                    canvas.drawText(0, canvas.centerX, canvas.centerY - canvas.fontHeight() / 2 + 1, canvas.texts[12] + " 0 " + canvas.texts[13], 0);
                } else {
                    canvas.drawText(0, canvas.centerX, canvas.centerY - canvas.fontHeight() * 2 + 5, canvas.texts[12] + " 0", 0);
                    canvas.drawText(0, canvas.centerX, canvas.centerY + canvas.fontHeight() / 2 + 1, canvas.texts[13], 0);
                }

                if ((!canvas.isKeyPressed(48)) & (!canvas.isKeyPressed(keyFire))) {
                    pollKeys();
                    canvas.delay(130);
                }
            }
            canvas.overlayMode = false;
            canvas.releaseKey(48);
            canvas.releaseKey(keyFire);
            canvas.releaseKey(53);
            // The bars then open over the next turn.
            canvas.transitionState = transitionOpen;
        }
    }

    final void checkSavedCampaign() {
        canvas.openStore("TBSett");
        // Record 5 of "TBSett" holding "storytrue" asks whether to continue the campaign; the store is closed
        // afterwards either way.
        if (canvas.readField(5).compareTo("storytrue") == 0) {
            askContinue();
        }
        canvas.closeStore();
    }

    final void showRoundBanner() {
        // Blocks until fire or 0: the bars sit closed, two bands grow 20 pixels per frame from
        // opposite sides, the name of the side at boardIndex shows twice and the prompt fades in
        // by 50 per frame.
        int txtCol = 0;
        int loadingY1 = 0;
        int loadingTop = canvas.centerY - canvas.height / 3 - canvas.fontHeight() / 2 + 3;
        int loadingBot = canvas.centerY + canvas.height / 3 - canvas.fontHeight() / 2 + 3;
        // Keys are cleared so that a press still held does not skip the banner.
        canvas.clearKeys();
        while (((!canvas.isKeyPressed(48)) & (!canvas.isKeyPressed(keyFire)))) {
            if (txtCol < 250) {
                txtCol += 50;
            }

            if (loadingY1 < canvas.width) {
                loadingY1 += 20;
            }

            if (loadingY1 > canvas.width) {
                loadingY1 = canvas.width;
            }

            canvas.topBarY = canvas.centerY - barHeight;
            canvas.bottomBarY = canvas.centerY + barHeight;
            canvas.graphics.setColor(173, 173, 173);
            canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
            drawBarLines(canvas.topBarY, true, false);
            drawBarLines(canvas.bottomBarY, false, true);
            canvas.graphics.setColor(107, 107, 107);
            canvas.graphics.drawLine(0, loadingTop, loadingY1 - 1, loadingTop);
            canvas.graphics.setColor(82, 82, 82);
            canvas.graphics.fillRect(0, loadingTop + 1, loadingY1, canvas.fontHeight() + 4);
            canvas.graphics.setColor(214, 214, 214);
            canvas.graphics.drawLine(0, loadingTop + 1 + canvas.fontHeight() + 4, loadingY1 - 1, loadingTop + 1 + canvas.fontHeight() + 4);
            canvas.graphics.setColor(107, 107, 107);
            canvas.graphics.drawLine(canvas.width - loadingY1, loadingBot, canvas.width, loadingBot);
            canvas.graphics.setColor(82, 82, 82);
            canvas.graphics.fillRect(canvas.width - loadingY1, loadingBot + 1, loadingY1, canvas.fontHeight() + 4);
            canvas.graphics.setColor(214, 214, 214);
            canvas.graphics.drawLine(canvas.width - loadingY1, loadingBot + 1 + canvas.fontHeight() + 4, canvas.width, loadingBot + 1 + canvas.fontHeight() + 4);
            canvas.setFont(0, 1, 16);
            drawShadowText(canvas.centerX, canvas.centerY - canvas.height / 3, playerNames[boardIndex], 0);
            canvas.graphics.setColor(250, 250, 250);
            canvas.drawText(0, canvas.centerX, canvas.centerY - canvas.height / 3, playerNames[boardIndex], 0);
            canvas.setFont(0, 1, 16);
            drawShadowText(canvas.centerX, canvas.centerY + canvas.height / 3 - 1, playerNames[boardIndex], 0);
            canvas.graphics.setColor(250, 250, 250);
            canvas.drawText(0, canvas.centerX, canvas.centerY + canvas.height / 3 - 1, playerNames[boardIndex], 0);
            canvas.setFont(0, 1, 8);
            canvas.graphics.setColor(txtCol, txtCol, txtCol);
            canvas.drawText(0, canvas.centerX, canvas.centerY - canvas.fontHeight() / 2 + 1, canvas.texts[12] + " 0", 0);
            pollKeys();
            canvas.delay(130);
        }
        canvas.releaseKey(48);
        canvas.releaseKey(keyFire);
    }

    /**
     * Direction equal to horizontal (0) lays the ship along a row, otherwise down a column;
     * cells store the ship size.
     */
    final void placeShip(int x, int y, int shipSize, int direction) {
        for (int i = 0; i < shipSize; i++) {
            if (direction == horizontal) {
                boardGrid[boardIndex][x + i][y] = shipSize;
            } else {
                boardGrid[boardIndex][x][y + i] = shipSize;
            }

            // The orientation and the full cell count are written on every pass, each time with
            // the same values.
            shipOrientation[boardIndex][shipSize - 2] = direction;
            shipCellsLeft[boardIndex][shipSize - 2] = shipSize;
        }
    }

    // Writes a ship of the given size onto the given board, or clears it when erase is set
    final void setShipCells(int x, int y, int shipSize, int direction, int board, boolean erase) {
        shipOrientation[board][shipSize - 2] = direction;
        for (int i = 0; i < shipSize; i++) {
            if (direction == horizontal) {
                if (erase) {
                    boardGrid[board][x + i][y] = 0;
                } else {
                    boardGrid[board][x + i][y] = shipSize;
                }
            } else if (erase) {
                boardGrid[board][x][y + i] = 0;
            } else {
                boardGrid[board][x][y + i] = shipSize;
            }
        }

        // Only while placingSlot is below 3 does each placement raise it and set slotX and slotY for
        // that slot to 6.
        if (!erase && (placingSlot < 3)) {
            placingSlot++;
            // The increment is overwritten at once: the new slot starts at (6, 6).
            slotX[placingSlot]++;
            slotX[placingSlot] = 6;
            slotY[placingSlot] = 6;
        }
    }

    public final void destroyApp(boolean unconditional) {
        // Tells the platform the MIDlet has ended; nothing else is released here.
        notifyDestroyed();
    }

    /**
     * Clearing the display and setting pauseRequested makes pollKeys show the pause screen on
     * resume.
     */
    public final void pauseApp() {
        display.setCurrent(null);
        canvas.pauseRequested = true;
        openedByPause = true;
        notifyPaused();
    }

    public final void run() {
        // Entry point of runner; the whole game runs inside playGame.
        playGame();
    }

    public final void startApp() {
        // Any exception from setCurrent is caught and ignored.
        try {
            display.setCurrent(canvas);
        } catch (Exception e) {
        }
    }

	/**
	 * Closes the bars over the screen being left. With open the next screen opens them again,
	 * otherwise it is drawn on the closed bars.
	 */
	final void closeBars(boolean open) {
		// The bars are reset first so that the close always starts from fully open.
		canvas.transitionState = transitionIdle;
		updateTransition();
		canvas.transitionState = transitionClose;
		updateTransition();
		if (open) {
			canvas.transitionState = transitionOpen;
		} else {
			canvas.transitionState = transitionIdle;
		}
	}

	/** True once for a press of fire, 5 or the right soft key. */
	final boolean confirmPressed() {
		// All three keys are released together so that one press is not read twice.
		if (canvas.isKeyPressed(keySelect) | canvas.isKeyPressed(53) | canvas.isKeyPressed(keyFire)) {
			canvas.releaseKey(keySelect);
			canvas.releaseKey(53);
			canvas.releaseKey(keyFire);
			return true;
		}
		return false;
	}

	/** True once for a press of the given key. */
	final boolean pressed(int key) {
		if (canvas.isKeyPressed(key)) {
			canvas.releaseKey(key);
			return true;
		}
		return false;
	}

	final void clearInput() {
		canvas.clearKeys();
	}

	/** Main menu: left and right choose the entry, confirm enters it. */
	final void menuSelect() {
		// & evaluates both sides, so the key is consumed even when the index is already at its
		// limit.
		if (pressed(keyLeft) & menuIndex > 1) {
			menuIndex--;
		}
		if (pressed(keyRight) & menuIndex < 5) {
			menuIndex++;
		}
		if (confirmPressed()) {
			switch (menuIndex) {
				case 1:
					modeDone = false;
					// closeBars(false) leaves the bars closed, and the mode screen is drawn on
					// them.
					closeBars(false);
					runModeSelect();
					break;
				case 2:
					optionsDone = false;
					closeBars(true);
					runOptions();
					break;
				case 3:
					// Help and story both go to canvas.showText from the file of the current
					// language.
					canvas.loadText("/help0" + Integer.toString(canvas.language) + ".txt", 0, true, false);
					canvas.showText(1, false);
					break;
				case 4:
					canvas.loadText("/story0" + Integer.toString(canvas.language) + ".txt", 0, true, false);
					canvas.showText(1, false);
					break;
				case 5:
					// Only this entry sets appExit, which ends the loop in playGame.
					appExit = true;
					menuDone = true;
					break;
			}
		}
	}

	/** Game type: left quick battle, right campaign. */
	final void updateModeSelect() {
		if (pressed(keyLeft)) {
			gameMode = 1;
		}
		if (pressed(keyRight)) {
			gameMode = 2;
		}
		// Back sets modeDone so runModeSelect returns to the main menu, with the bars set to open.
		if (pressed(keyBack)) {
			modeDone = true;
			closeBars(true);
		}
		if (confirmPressed()) {
			// A quick battle goes on to the opponent screen, nested here.
			if (gameMode == 1) {
				opponentDone = false;
				closeBars(true);
				runOpponentSelect();
				return;
			}
			// The campaign is fought against the CPU, and a saved one may be continued; a fleet an
			// earlier game left on the CPU's board goes, so that only one is placed there.
			opponent = 1;
			checkSavedCampaign();
			resetTurn();
			clearBoard(1);
			// A new campaign starts in theme 1 with the player against the CPU name texts[33] and
			// captain type 1; a continued one loads its saved state later, in updateCaptainSelect.
			if (!resumeCampaign) {
				theme = 1;
				battleCount = 0;
				playerNames[0] = playerName;
				playerNames[1] = canvas.texts[33];
				actionType[currentPlayer] = 1;
				applyEra();
				loadGameImages();
				newGame(true);
			}
			captainDone = false;
			runCaptainSelect(currentPlayer);
		}
	}

	/** Opponent: up the CPU, down a second player. */
	final void updateOpponentSelect() {
		if (pressed(keyUp)) {
			opponent = 1;
		}
		if (pressed(keyDown)) {
			opponent = 2;
		}
		if (pressed(keyBack)) {
			opponentDone = true;
			closeBars(false);
		}
		if (confirmPressed()) {
			// Player 0 is named from the settings and player 1 either with the CPU name or with
			// texts[25] and " 2"; the era screen then runs nested.
			resetTurn();
			playerNames[0] = playerName;
			if (opponent == 1) {
				playerNames[1] = canvas.texts[33];
			} else {
				playerNames[1] = canvas.texts[25] + " 2";
			}
			eraDone = false;
			closeBars(true);
			runEraSelect();
		}
	}

	/** Settings: up and down choose the row, left and right change its value. */
	final void updateOptions() {
		// pressed is evaluated before the bound with &, so the key is consumed even on the first
		// or last row.
		if (pressed(keyUp) & optionsRow > 1) {
			optionsRow--;
		}
		if (pressed(keyDown) & optionsRow < 5) {
			optionsRow++;
		}
		int step = 0;
		if (pressed(keyLeft)) {
			step = -1;
		}
		if (pressed(keyRight)) {
			step = 1;
		}
		if (step != 0) {
			switch (optionsRow) {
				case 1:
					// Left sets difficulty 0 and right sets 1.
					difficulty = step > 0 ? 1 : 0;
					break;
				case 2:
					// Volume moves in steps of 10 within 0 to 100: 100 + 10 stays 100, and 0 - 10
					// stays 0.
					canvas.soundVolume = maxOf(0, minOf(100, canvas.soundVolume + 10 * step));
					break;
				case 3:
					hintsOn = !hintsOn;
					break;
			}
		}
		// The confirm keys are consumed on every row but act only on the buttons: row 4 saves, row
		// 5 restores the stored settings.
		if (confirmPressed() & optionsRow >= 4) {
			if (optionsRow == 4) {
				saveSettings();
			} else {
				loadSettings();
			}
			optionsDone = true;
		}
		// Back also restores the stored settings, discarding changes.
		if (pressed(keyBack)) {
			loadSettings();
			optionsDone = true;
		}
	}

	/**
	 * Ship placement on the player's board: the arrows move ship placingSlot, 0 turns it, confirm lays it where
	 * all its cells are free; once the four are placed confirm starts the battle.
	 */
	final void updateShipPlacement(int player) {
		// Slot k places the ship of size 5 - k, so the largest ship goes first.
		int size = 5 - placingSlot;
		if (battlePhase < 5) {
			if (pressed(keyUp)) {
				slotY[placingSlot]--;
			}
			if (pressed(keyDown)) {
				slotY[placingSlot]++;
			}
			if (pressed(keyLeft)) {
				slotX[placingSlot]--;
			}
			if (pressed(keyRight)) {
				slotX[placingSlot]++;
			}
			if (pressed(48)) {
				slotOrientation[placingSlot] = 1 - slotOrientation[placingSlot];
			}
			// keep every cell of the ship on the board
			int along = slotOrientation[placingSlot] == horizontal ? size - 1 : 0;
			slotX[placingSlot] = maxOf(0, minOf(slotX[placingSlot], boardSize - 1 - along));
			slotY[placingSlot] = maxOf(0, minOf(slotY[placingSlot], boardSize - 1 - (size - 1 - along)));
		}
		if (confirmPressed()) {
			if (battlePhase < 5) {
				int x = slotX[placingSlot], y = slotY[placingSlot];
				boolean free = true;
				for (int i = 0; i < size; i++) {
					// Every cell the ship would cover must be 0.
					if (slotOrientation[placingSlot] == horizontal ? boardGrid[player][x + i][y] != 0 : boardGrid[player][x][y + i] != 0) {
						free = false;
					}
				}
				if (free) {
					// The last slot, the 2-cell ship, moves placement to phase 5; setShipCells
					// leaves placingSlot at 3 once it gets there.
					if (placingSlot == 3) {
						battlePhase = 5;
					}
					setShipCells(x, y, size, slotOrientation[placingSlot], player, false);
				} else {
					// A blocked placement starts the red blink instead.
					blinkCounter = 0;
				}
			} else if (opponent == 2 & player == 0) {
				// In the two-player game player 1 places next, nested in this screen.
				initPlacement();
				closeBars(true);
				runPlacement(1);
			} else {
				// the first player fires first; a message left by an opening before the match is dropped
				resetTurn();
				messageNumber = 0;
				matchDone = false;
				closeBars(true);
				runMatch();
			}
		}
		if (pressed(keyBack)) {
			// Back leaves placement with the bars set to open.
			placementDone = true;
			closeBars(true);
		}
	}

	/** Story pages: confirm turns the page, and on the last page starts the battle. */
	final void updateStory(boolean lastPage) {
		// A continued campaign starts placement on the first call, as if the last page had been
		// confirmed.
		boolean start = resumeCampaign;
		if (resumeCampaign) {
			// a continued campaign skips the story it was saved after
			resumeCampaign = false;
			linesPerPage = (canvas.height - (barHeight + barHeight)) / canvas.fontHeight();
		}
		if (confirmPressed()) {
			if (lastPage) {
				start = true;
				// a chapter after the first is fought in the era its save holds, as when continued
				if (battleCount > 0) {
					// loadGameState reads the era that saveGameState stored, and the images of
					// that era are loaded.
					loadGameState();
					loadGameImages();
				}
			} else {
				pageStep = 1;
				fadeState = 2;
			}
		}
		// Back turns to the previous page only after the first.
		if (pressed(keyBack) & page > 0) {
			pageStep = -1;
			fadeState = 2;
		}
		if (start) {
			placementDone = false;
			closeBars(true);
			runPlacement(currentPlayer);
		}
	}

	/** Aims the armed special attack; confirm fixes its direction, then fires it. */
	final void updateSpecialAim() {
		// If several arrow keys arrive in one frame the later check wins: right over left over
		// down over up.
		int key = 0;
		if (pressed(keyUp)) {
			key = dirUp;
		}
		if (pressed(keyDown)) {
			key = dirDown;
		}
		if (pressed(keyLeft)) {
			key = dirLeft;
		}
		if (pressed(keyRight)) {
			key = dirRight;
		}
		switch (actionType[currentPlayer]) {
			case 1:
				moveCrossCursor(key);
				break;
			case 2:
				moveZigzagCursor(key);
				break;
			case 3:
				moveLineCursor(key);
				break;
		}
		if (confirmPressed()) {
			// The cross fires on the first confirm; the zigzag and the line first fix their
			// direction with specialStep 1, then fire on the second.
			if (actionType[currentPlayer] != 1 & specialStep == 0) {
				specialStep = 1;
			} else {
				specialFired[currentPlayer] = true;
				specialArmed[currentPlayer] = false;
				markAttackArea();
			}
		}
		// Both keys are checked with |, so both are consumed; either one disarms and returns to
		// step 0.
		if (pressed(55) | pressed(keyBack)) {
			specialArmed[currentPlayer] = false;
			specialStep = 0;
		}
	}

	/** The box "press 0 to continue" after a hand-over: 0 or fire gives the turn on. */
	final void updateHandOver() {
		if (pressed(48) | confirmPressed()) {
			switchPlayer();
		}
	}

	/**
	 * The CPU's line attack: the edge cell and direction whose ten cells hold the most unshot
	 * cells, ties broken at random.
	 */
	final void aimLine() {
		int best = 0;
		for (int d = dirUp; d <= dirLeft; d++) {
			for (int p = 0; p < boardSize; p++) {
				// The start lies on the edge named by d and the line runs inward: dirUp from the
				// top (second index 0), dirRight from first index 12 toward 0, and so on.
				int x = d == dirRight ? boardSize - 1 : d == dirLeft ? 0 : p;
				int y = d == dirUp ? 0 : d == dirDown ? boardSize - 1 : p;
				int score = 0;
				// Ten cells from an edge of 13 stay on the board.
				for (int i = 0; i < 10; i++) {
					int v = boardGrid[boardIndex][x + (d == dirLeft ? i : d == dirRight ? -i : 0)][y + (d == dirUp ? i : d == dirDown ? -i : 0)];
					if (v == 0 | v >= 2 & v <= 5) {
						score++;
					}
				}
				best = pickBest(score, best, x, y, d, true);
			}
		}
		if (best == 0) {
			direction = dirUp;
			applyDirection();
		}
	}

	/** A hit on a ship still afloat. */
	final boolean isLastShipCell(int x, int y) {
		int v = boardGrid[boardIndex][x][y];
		return v >= 20 & v <= 50 && shipCellsLeft[boardIndex][v / 10 - 2] > 0;
	}

	/**
	 * The axis to probe from the hit being collected: 0 when a live hit lies next to it along
	 * the 2nd index only, 1 along the 1st index only, 2 otherwise, when only the adjacent cells
	 * are probed.
	 */
	final void computeHitAxis(int x, int y) {
		boolean along2 = (y > 0 && isLastShipCell(x, y - 1)) | isLastShipCell(x, y + 1);
		boolean along1 = (x > 0 && isLastShipCell(x - 1, y)) | isLastShipCell(x + 1, y);
		if (along2 & !along1) {
			hitAxis[hitCount] = 0;
		} else if (along1 & !along2) {
			hitAxis[hitCount] = 1;
		} else {
			hitAxis[hitCount] = 2;
		}
		adjacentOnly[hitCount] = hitAxis[hitCount] == 2;
	}

	/** The cells marked by the special attack that are still to be revealed. */
	final int markedCells() {
		int marked = 0;
		for (int x = 0; x < boardSize; x++) {
			for (int y = 0; y < boardSize; y++) {
				if (boardGrid[boardIndex][x][y] >= 200) {
					marked++;
				}
			}
		}
		return marked;
	}

	/** Drops remembered hit i, whose probes found nothing, so the search goes on with the next. */
	final void dropTarget(int i) {
		for (int k = i; k < hitCount - 1; k++) {
			hitX[k] = hitX[k + 1];
			hitY[k] = hitY[k + 1];
			hitAxis[k] = hitAxis[k + 1];
			adjacentOnly[k] = adjacentOnly[k + 1];
		}
		hitCount--;
		runDown = 0;
		runRight = 0;
		runUp = 0;
		runLeft = 0;
		if (hitIndex >= hitCount) {
			searchExhausted = true;
		}
	}
}
