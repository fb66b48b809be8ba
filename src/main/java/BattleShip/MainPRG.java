package BattleShip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {

	boolean redrawPending;
	boolean[] cellShown;
	int currentPlayer;
	int[] actionCost;
	int turnCount;
	int stateCounter;
	int[] scoreTable;
	boolean gameOver;
	int menuIndex;
	int topOffset;
	int leftOffset;
	int selectedItem;
	int menuCount;
	int scrollOffset;
	int cellIndex2;
	boolean[] flagged;
	int cursorCol;
	boolean gameOver2;
	int[] hitValue;
	int[] hitX;
	int[] hitY;
	int cursorRow;
	int shotCount;
	boolean vibrating;
	boolean needsRedraw;
	long lastTick;
	int animFrame;
	int cellValue;
	boolean isFinished;
	int textX;
	int textY;
	int textWidth;
	int bottomMargin;
	String[] captions;
	int lineIndex;
	int lineCount;
	int transitionClose;
	int selectedShip;
	int aimCol;
	int aimRow;
	public GameCanvas canvas;
	int difficulty2;
	int dirDown;
	boolean suppressBonus;
	int messageTimer;
	int messageIndex;
	boolean helpShown;
	boolean exitRequested;
	boolean refreshTitle;
	boolean paused;
	boolean refreshGrid;
	boolean refreshStatus;
	boolean exitRequested3;
	boolean dirty;
	boolean refreshFooter;
	int[] effectCells;
	long[] effectTimes;
	int effectCount;
	int scoreThisTurn;
	int explosionX;
	int explosionY;
	boolean[] shipPlaced;
	boolean confirmed2;
	int explosionFrame;
	int explosionStep;
	int menuSelection;
	int menuTop;
	int menuBottom;
	int lastKey;
	int keyRepeat;
	int theme;
	int winner;
	static int GRID = 13;
	int animTick = 0;
	int cellIndex;
	int hitIndex;
	boolean boardReady;
	int cruiserCode;
	int keyFire;
	int keyLeft;
	int destroyerCode;
	int confirmKey;
	int keyLeft2;
	int dirLeft;
	boolean vibrationEnabled;
	int randomCell;
	int[][][] boardGrid;
	int[] shipLengths;
	int roundHitsA;
	int animStep;
	int roundHitsC;
	int roundHitsD;
	boolean soundOn;
	String[] menuItems;
	int peakScore;
	int kit;
	int boardIndex;
	int loadProgress;
	int textLine;
	boolean confirmed;
	int[] sinkX;
	int[] sinkY;
	int pounds;
	int randomRange;
	String statusText;
	int statusTimer;
	boolean shipSunk;
	int dirRight;
	boolean gameWon;
	int player1Wins;
	int player2Wins;
	int keySelect2;
	int keyBack;
	boolean soundPlaying;
	int soundIndex;
	int[][] shipCellsX;
	int[][] shipCellsY;
	int[][] shipOrientation;
	int[][] shipState;
	int[] shipHits;
	int shipCount;
	int shipIndex;
	int[] shipCounts;
	int[][] statsTable;
	int[][] bonusTable;
	int[] playerWins;
	int[] playerLosses;
	int[] movesMade;
	static int hitMult = 2;
	int barH;
	int[][] shipRow;
	int[][] shipCol;
	boolean[] playerHasShot;
	int direction;
	boolean[] fireLocked;
	boolean[] fireAllowed;
	int bonusRounds;
	int[] actionType;
	int cursorX;
	int cursorY;
	int ko;
	String[] textLines;
	int textLineCount;
	int roundNumber;
	boolean scrolling;
	int playerCount;
	boolean passDecided;
	int[] waveOffsets;
	int waveFrame;
	boolean waveActive;
	String titleText;
	String subtitleText;
	int[][] shotGrid;
	int dirUp;
	boolean turnEnded;
	int bonusCounter;
	boolean cellFound;
	int dialogResult;
	int speedLevel = 1;
	int cellSize;
	int[] gridEffects;
	long[] gridEffectTimes;
	int gridEffectCount;
	boolean firstpaint;
	int scrollX;
	public Display display;
	int soundVolume;
	int introFrame;
	int introStep;
	int creditsOffset;
	int creditsLine;
	int[] ready;
	public Thread runner;

	public MainPRG() {
		refreshTitle = false;
		helpShown = false;
		paused = false;
		barH = 6;
		introStep = 0;
		introFrame = 0;
		textLines = new String[500];
		textLine = 0;
		cellSize = 10;
		playerWins = new int[4];
		playerLosses = new int[4];
		shipHits = new int[4];
		captions = new String[9];
		topOffset = 20;
		scrollOffset = 0;
		leftOffset = 0;
		scrollX = -20;
		dirUp = 1;
		dirRight = 2;
		dirDown = 3;
		dirLeft = 4;
		gridEffectCount = 1;
		gridEffectTimes = new long[225];
		gridEffects = new int[225];
		stateCounter = 0;
		selectedShip = -1;
		turnCount = 0;
		peakScore = 0;
		effectCells = new int[255];
		effectTimes = new long[255];
		effectCount = 0;
		soundOn = false;
		turnEnded = false;
		bonusCounter = 0;
		ko = 0;
		transitionClose = 1;
		kit = 2;
		confirmed2 = false;
		playerCount = 2;
		redrawPending = false;
		flagged = new boolean[10];
		hitX = new int[10];
		hitY = new int[10];
		hitValue = new int[10];
		cellIndex = 0;
		hitIndex = 0;
		shipSunk = false;
		roundHitsC = 0;
		animStep = 0;
		roundHitsA = 0;
		roundHitsD = 0;
		vibrating = false;
		display = Display.getDisplay(this);
		canvas = new GameCanvas();
		canvas.setFullScreenMode(true);

		canvas.setScreenSize(128, 160);
		runner = new Thread(this);
		runner.start();
	}

	/**
	 * Runs the bar transition. State kit starts opening, one step per call. State transitionClose
	 * closes the bars in a blocking loop. State 0 resets the bars to fully open.
	 */
	final void updateTransition() {
		if (canvas.transitionState == kit & !canvas.transitioning) {
			canvas.transitioning = true;
			confirmed2 = true;
		}
		if (!canvas.transitioning) {
			switch (canvas.transitionState) {
				case 0:
					canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
					canvas.topBarY = 0;
					canvas.bottomBarY = canvas.height;
					canvas.transitioning = false;
					break;
				case 1:
					// close the bars towards the middle of the screen
					while (canvas.topBarY < canvas.centerY - barH
							& canvas.bottomBarY > canvas.centerY + barH) {
						canvas.topBarY += 10;
						if (canvas.topBarY > canvas.centerY - barH) {
							canvas.topBarY = canvas.centerY - barH;
						}
						canvas.bottomBarY -= 10;
						if (canvas.bottomBarY < canvas.centerY + barH) {
							canvas.bottomBarY = canvas.centerY + barH;
						}
						canvas.graphics.setColor(0xad, 0xad, 0xad);
						canvas.graphics.fillRect(0, 0, canvas.width, canvas.topBarY);
						canvas.graphics.fillRect(0, canvas.bottomBarY, canvas.width, canvas.height
								- canvas.bottomBarY);
						drawBarLines(canvas.topBarY, true, false);
						drawBarLines(canvas.bottomBarY, false, true);
						waitFrame();
						canvas.sleep(130);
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
		canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
		if (canvas.topBarY > 0) {
			canvas.topBarY -= 10;
		}
		if (canvas.bottomBarY < canvas.height) {
			canvas.bottomBarY += 10;
		}
		canvas.graphics.setColor(0xad, 0xad, 0xad);
		// Opening ends when either bar reaches its edge. Both are then snapped to their final
		// positions and the state returns to ko.
		if (canvas.topBarY <= 0 | canvas.bottomBarY >= canvas.height - barH) {
			canvas.topBarY = 0;
			canvas.bottomBarY = canvas.height - barH;
			canvas.transitioning = false;
			canvas.transitionState = ko;
			canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
			if (shipPlaced[currentPlayer] & !suppressBonus) {
				scoreThisTurn = 13;
			}
			// confirmed is consumed here. A transition started by a confirm press does not switch
			// soundOn on.
			if (!confirmed) {
				soundOn = true;
			} else {
				confirmed = false;
			}
		} else {
			// The board is redrawn only once, on the first opening step after the transition was
			// armed, and only inside the gap between the bars.
			if (confirmed2) {
				confirmed2 = false;
				if (canvas.boardVisible & boardReady) {
					canvas.graphics.setClip(0, canvas.topBarY, canvas.width, canvas.bottomBarY - barH
							- (canvas.topBarY - barH));
					drawCellBackground(0, false);
					refreshBoard();
				}
			}
			canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
			canvas.graphics.setColor(0xad, 0xad, 0xad);
			canvas.graphics.fillRect(0, 0, canvas.width, canvas.topBarY);
			canvas.graphics.fillRect(0, canvas.bottomBarY, canvas.width, canvas.height - canvas.bottomBarY);
		}
		canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
		drawBarLines(canvas.topBarY, true, false);
		drawBarLines(canvas.bottomBarY, false, true);
		// While opening, the clip is left at the gap between the bars, so later drawing in this
		// frame cannot paint over them.
		if (canvas.transitioning) {
			canvas.graphics.setClip(0, canvas.topBarY, canvas.width, canvas.bottomBarY - barH
					- (canvas.topBarY - barH));
		}
	}

	final void startGame() {
		clearInput();
		showTitleScreen();
		gameOver = true;
		refreshTitle = true;
		exitRequested3 = true;
		dirty = true;
		exitRequested = true;
		refreshStatus = true;
		refreshFooter = true;
		refreshGrid = true;
		firstpaint = true;
		roundNumber = 1;
	}

	/**
	 * Walks the origin back until origin + length < GRID - 1, so a run of length cells from it
	 * ends before the last row or column. With GRID 13 and length 5, an origin of 10 comes back to
	 * 7.
	 */
	final int clampIndex(int origin, int length) {
		if (origin + length >= GRID - 1) {
			while (origin + length >= GRID - 1) {
				origin--;
			}
		}
		return origin;
	}

	/**
	 * Both arguments are directions 1 to 3. Two distinct values select the third remaining one,
	 * and equal values pick a random neighbour: 1 gives 2 or 3, 3 gives 2 or 1, 2 gives 1 or 3.
	 * Any other xc leaves actionType unchanged.
	 */
	final void chooseNextDirection(int xc, int yc) {
		switch (xc) {
			case 1:
				switch (yc) {
					case 2:
						actionType[boardIndex] = 3;
						return;
					case 3:
						actionType[boardIndex] = 2;
						return;
					default:
						actionType[boardIndex] = xc + 1 + canvas.randomInt(2);
						return;
				}
			case 2:
				switch (yc) {
					case 1:
						actionType[boardIndex] = 3;
						return;
					case 3:
						actionType[boardIndex] = 1;
						return;
					default:
						if (canvas.randomInt(2) == 0) {
							actionType[boardIndex] = xc + 1;
							return;
						}
						actionType[boardIndex] = xc - 1;
						return;
				}
			case 3:
				switch (yc) {
					case 1:
						actionType[boardIndex] = 2;
						return;
					case 2:
						actionType[boardIndex] = 1;
						return;
					default:
						actionType[boardIndex] = xc - 1 - canvas.randomInt(2);
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Places four ships of lengths 5, 4, 3 and 2 on boardGrid[boardIndex]. On a clash it scans
	 * forward cell by cell rather than redrawing a random start, so placement always finishes once
	 * any free run exists.
	 */
	final void placeShipsRandomly() {
		int placedCount = 0;
		int chassis = 5;
		while (placedCount < 4) {
			int orientation = canvas.randomInt(2);
			int row = canvas.randomInt(GRID);
			int col = canvas.randomInt(GRID);
			if (orientation == 0) {
				row = clampIndex(row, chassis);
			} else {
				col = clampIndex(col, chassis);
			}
			boolean found = false;
			boolean free = true;
			switch (orientation) {
				case 0:
					while (!found) {
						for (int cell = 0; cell < chassis; cell++) {
							if (boardGrid[boardIndex][row + cell][col] != 0) {
								free = false;
							}
						}
						if (free) {
							found = true;
						} else {
							free = true;
							col++;
							if (col > GRID - 1) {
								col = 0;
								row++;
								// Wrapping to row 0 keeps row + chassis within the grid after row
								// advances. Without it the cell check below would index past the
								// board.
								if (row + chassis > GRID - 1) {
									row = 0;
								}
							}
						}
					}
					break;
				case 1:
					while (!found) {
						for (int cell = 0; cell < chassis; cell++) {
							if (boardGrid[boardIndex][row][col + cell] != 0) {
								free = false;
							}
						}
						if (free) {
							found = true;
						} else {
							free = true;
							row++;
							if (row > GRID - 1) {
								row = 0;
								col++;
								// Same wrap for horizontal placement, so col + cell stays inside
								// the row.
								if (col + chassis > GRID - 1) {
									col = 0;
								}
							}
						}
					}
					break;
				default:
					break;
			}
			placeShip(row, col, chassis, orientation);
			placedCount++;
			chassis--;
		}
	}

	final void tickTurn() {
		if (!isFinished) {
			if (!gameOver2) {
				if (shouldPassTurn()) {
					dispatchByMode();
				} else {
					if (needsRedraw) {
						clearPending();
						needsRedraw = false;
					}
					runPhase();
				}
			} else {
				gameOver2 = false;
				needsRedraw = true;
			}
			return;
		}
		updateWaitTimer();
	}

	/**
	 * Only on difficulty 0. The flag is cleared when a 0..9 roll beats a 0..4 roll.
	 */
	final void releaseLockRandom() {
		int rndbol = canvas.randomInt(10);
		int guana = canvas.randomInt(5);
		if (difficulty2 == 0 && rndbol > guana) {
			flagged[hitIndex] = false;
		}
	}

	final void pickRandomCell() {
		randomCell = canvas.randomInt(GRID * GRID);
		cursorRow = randomCell / GRID;
		cursorCol = randomCell % GRID;
		findNextTarget(false);
	}

	final void runPhase() {
		if (cellIndex == 0) {
			pickRandomCell();
		} else {
			runTurnLoop();
		}
	}

	final void dispatchByMode() {
		switch (actionType[currentPlayer]) {
			case 1:
				searchBestTarget();
				break;
			case 2:
				searchAdjacentTarget();
				break;
			case 3:
				chooseTarget();
				break;
			default:
				break;
		}
		fireLocked[currentPlayer] = true;
		fireAllowed[currentPlayer] = false;
		markAttackArea();
	}

	/**
	 * Accepts a cell holding 0 or 2..5, or any cell when search is true. Adding 99 marks it as
	 * shot, which moves it out of both ranges, so the same cell is not chosen twice.
	 */
	final void findNextTarget(boolean search) {
		cellFound = false;
		cellValue = boardGrid[boardIndex][cursorRow][cursorCol];
		while (!cellFound) {
			if (cellValue == 0 | cellValue >= 2 & cellValue <= 5 | search) {
				cellFound = true;
				shipRow[currentPlayer][shotCount] = cursorRow;
				shipCol[currentPlayer][shotCount] = cursorCol;
				// The +99 marker is what every later check of "0 or 2..5" relies on to skip shot
				// cells.
				boardGrid[boardIndex][cursorRow][cursorCol] += 99;
				randomCell = -1;
				isFinished = true;
				animFrame = 250;
				continue;
			}
			// Scans down a column first, then steps right. When the last column is reached, the
			// next step jumps to 0,0. The loop only ends if an acceptable cell exists.
			if (cursorRow < GRID - 1) {
				cursorRow++;
			} else if (cursorCol < GRID - 1) {
				cursorCol++;
			} else {
				cursorCol = 0;
				cursorRow = 0;
			}
			cellValue = boardGrid[boardIndex][cursorRow][cursorCol];
		}
	}

	/**
	 * lastTick == -1 means no wait is running. The first call starts the timer, and a later call
	 * once animFrame ms have passed ends the wait and counts one move.
	 */
	final void updateWaitTimer() {
		if (lastTick == -1l) {
			lastTick = System.currentTimeMillis();
		}
		if (System.currentTimeMillis() > lastTick + animFrame) {
			lastTick = -1l;
			isFinished = false;
			movesMade[currentPlayer]++;
			shotCount = movesMade[currentPlayer];
			// The turn ends after shipCounts * hitMult moves, for example 4 ships * 2 = 8 shots,
			// or earlier when passDecided is set. The per-round counters and the ten flags are
			// cleared here.
			if (movesMade[currentPlayer] == shipCounts[currentPlayer] * hitMult
					| passDecided) {
				passDecided = false;
				gameOver2 = true;
				needsRedraw = false;
				roundHitsC = 0;
				animStep = 0;
				roundHitsA = 0;
				roundHitsD = 0;
				shotCount = 0;
				hitIndex = 0;
				for (int dd = 0; dd < 10; dd++) {
					flagged[dd] = false;
				}
			}
		}
	}

	/**
	 * Types 1 and 2 aim straight at the cursor. Type 3 chooses a direction from the quadrant the
	 * aim point lies in, before applyDirection.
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
				// (GRID - 1) / 2 is 6 for a 13 grid, which splits the board into quadrants around
				// the centre line.
				if (aimCol < (GRID - 1) / 2) {
					if (aimRow < (GRID - 1) / 2) {
						if (maxOf(aimCol, aimRow) == aimCol) {
							direction = dirUp;
						} else {
							direction = dirLeft;
						}
					} else if (maxOf(aimCol, GRID - 1 - aimRow) == aimCol) {
						direction = dirDown;
					} else {
						direction = dirLeft;
					}
				} else if (aimRow < (GRID - 1) / 2) {
					if (maxOf(GRID - 1 - aimCol, aimRow) == GRID - 1 - aimCol) {
						direction = dirUp;
					} else {
						direction = dirRight;
					}
				} else if (minOf(aimCol, aimRow) == aimCol) {
					direction = dirDown;
				} else {
					direction = dirRight;
				}
				applyDirection();
				break;
			default:
				break;
		}
	}

	/**
	 * Returns how central a cell is, from 12 at the centre (6,6) down to 0 at a corner when GRID
	 * is 13. For example, (2,3) gives 6 - 4 + 6 - 3 = 5.
	 */
	final int distanceScore(int a, int b) {
		int xx = canvas.abs(((GRID - 1) >> 1) - a);
		int yy = canvas.abs(((GRID - 1) >> 1) - b);
		return ((GRID - 1) >> 1) - xx + (((GRID - 1) >> 1) - yy);
	}

	/**
	 * Decides at most once per turn whether to pass. It runs only before the first move of a turn,
	 * and passDecided blocks a second roll.
	 */
	final boolean shouldPassTurn() {
		if (playerHasShot[currentPlayer] & movesMade[currentPlayer] == 0
				& !passDecided) {
			if (difficulty2 == 0) {
				randomRange = 200;
			} else {
				randomRange = 100;
			}
			if (!hasShipCell()) {
				// Only the last pass of the loop (zz = 3) survives in pounds and cellIndex2.
				// cellIndex2 adds a random 0..randomRange-1 on top of pounds, so pounds >
				// cellIndex2 never holds. Passing therefore depends on the ship-count gap of 2 or
				// more.
				for (int zz = 0; zz < 4; zz++) {
					pounds = 500 + (bonusTable[boardIndex][zz] * (zz + 2));
					cellIndex2 = 500
							+ (bonusTable[boardIndex][zz] * (zz + 2))
							+ canvas.randomInt(randomRange);
				}
				passDecided = true;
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

	final void handleMenuInput() {
		if (canvas.isKeyPressed(keyLeft)) {
			canvas.releaseKey(keyLeft);
			if (theme > 1) {
				theme--;
			}
			updateLevelLabel();
		}
		if (canvas.isKeyPressed(destroyerCode)) {
			canvas.releaseKey(destroyerCode);
			if (theme < 3) {
				theme++;
			}
			updateLevelLabel();
		}
		if (canvas.isKeyPressed(keyBack)) {
			canvas.releaseKey(keyBack);
			exitRequested = true;
			canvas.graphics.setColor(0, 0, 0);
			canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
			drawBarLines(0, true, true);
			clearInput();
			showTitleScreen();
		}
		if (canvas.isKeyPressed(keySelect2) | canvas.isKeyPressed(53) | canvas.isKeyPressed(keyFire)) {
			canvas.releaseKey(keySelect2);
			canvas.releaseKey(53);
			canvas.releaseKey(keyFire);
			actionType[currentPlayer] = 1;
			setDifficulty();
			bottomMargin = 0;
			canvas.setMode(1, 0, 0, 0);
			loadGameImages();
			newGame(true);
			dirty = false;
			firstpaint = true;
			placementLoop(currentPlayer);
		}
	}

	/**
	 * Checks cells 2 to GRID-3 on both axes, so the ±2 neighbour lookups stay inside the board.
	 * Each free or 2..5 neighbour adds the cell's centrality, and the cell with the highest scaled
	 * total wins.
	 */
	final void searchBestTarget() {
		int ox = 0, oy2 = 0, bx = 0, by = 0, sublvl = 0;
		boolean baribis = false;
		cursorX = 2;
		cursorY = 2;
		int jebol = distanceScore(cursorX, cursorY);
		// score every cell by its free neighbours within two cells
		while (baribis == false) {
			if (boardGrid[boardIndex][cursorX - 1][cursorY] == 0 ? true
					: boardGrid[boardIndex][cursorX - 1][cursorY] >= 2 ? boardGrid[boardIndex][cursorX - 1][cursorY] <= 5 ? true
							: false
							: false) {
				ox += jebol;
			}
			if (boardGrid[boardIndex][cursorX - 2][cursorY] == 0 ? true
					: boardGrid[boardIndex][cursorX - 2][cursorY] >= 2 ? boardGrid[boardIndex][cursorX - 2][cursorY] <= 5 ? true
							: false
							: false) {
				ox += jebol;
			}
			if (boardGrid[boardIndex][cursorX + 1][cursorY] == 0 ? true
					: boardGrid[boardIndex][cursorX + 1][cursorY] >= 2 ? boardGrid[boardIndex][cursorX + 1][cursorY] <= 5 ? true
							: false
							: false) {
				ox += jebol;
			}
			if (boardGrid[boardIndex][cursorX + 2][cursorY] == 0 ? true
					: boardGrid[boardIndex][cursorX + 2][cursorY] >= 2 ? boardGrid[boardIndex][cursorX + 2][cursorY] <= 5 ? true
							: false
							: false) {
				ox += jebol;
			}
			if (boardGrid[boardIndex][cursorX][cursorY - 1] == 0 ? true
					: boardGrid[boardIndex][cursorX][cursorY - 1] >= 2 ? boardGrid[boardIndex][cursorX][cursorY - 1] <= 5 ? true
							: false
							: false) {
				ox += jebol;
			}
			if (boardGrid[boardIndex][cursorX][cursorY - 2] == 0 ? true
					: boardGrid[boardIndex][cursorX][cursorY - 2] >= 2 ? boardGrid[boardIndex][cursorX][cursorY - 2] <= 5 ? true
							: false
							: false) {
				ox += jebol;
			}
			if (boardGrid[boardIndex][cursorX][cursorY + 1] == 0 ? true
					: boardGrid[boardIndex][cursorX][cursorY + 1] >= 2 ? boardGrid[boardIndex][cursorX][cursorY + 1] <= 5 ? true
							: false
							: false) {
				ox += jebol;
			}
			if (boardGrid[boardIndex][cursorX][cursorY + 2] == 0 ? true
					: boardGrid[boardIndex][cursorX][cursorY + 2] >= 2 ? boardGrid[boardIndex][cursorX][cursorY + 2] <= 5 ? true
							: false
							: false) {
				ox += jebol;
			}
			// Scales the sum by 100/9. With 8 free neighbours and a centrality of 12 this gives 96
			// * 100 / 9 = 1066.
			ox = (100 * ox) / 9;
			if (ox > sublvl) {
				sublvl = ox;
				bx = cursorX;
				by = cursorY;
			}
			if (cursorX < GRID - 3) {
				ox = 0;
				cursorX++;
			} else {
				cursorX = 2;
				if (cursorY < GRID - 3) {
					cursorY++;
					ox = 0;
				}
			}
			jebol = distanceScore(cursorX, cursorY);
			// The loop stops on reaching the last cell without scoring it, so (GRID-3, GRID-3) is
			// never a candidate.
			if (cursorX == GRID - 3 & cursorY == GRID - 3) {
				baribis = true;
			}
		}
		// If no cell scored above 0, bx and by stay at 0, and the cursor ends on the board edge.
		cursorX = bx;
		cursorY = by;
	}

	/**
	 * Printing goes to standard output only. The turn's shot slots are cleared once turnCount
	 * reaches shipCounts * hitMult, or actionCost while redrawPending is set.
	 */
	final void endTurn() {
		if (peakScore < scoreThisTurn) {
			peakScore = scoreThisTurn;
		}
		scoreThisTurn = 0;
		turnCount++;
		System.out.println("ActSpCtrl: " + redrawPending);
		System.out.println("AnimCounter: " + turnCount);
		System.out.println("AnimArea[ActualPlayer]: "
				+ actionCost[currentPlayer]);
		System.out.println("");
		printBoard(1);
		System.out.println("");
		System.out.println("");
		if (!redrawPending & turnCount == shipCounts[currentPlayer] * hitMult
				| redrawPending & turnCount == actionCost[currentPlayer]) {
			for (int ki = 0; ki < 4; ki++) {
				shipRow[currentPlayer][ki] = -1;
				shipCol[currentPlayer][ki] = -1;
			}
			if (redrawPending & turnCount == actionCost[currentPlayer]) {
				if (actionType[currentPlayer] != 1) {
					movesMade[currentPlayer] = 0;
					actionCost[currentPlayer] = 0;
					redrawPending = false;
					cellShown[currentPlayer] = false;
					turnCount = 0;
					if (peakScore > scoreThisTurn) {
						scoreThisTurn = peakScore;
					} else {
						scoreThisTurn = 0;
					}
				}
				if (fireLocked[currentPlayer]) {
					// ready counts remaining uses. At zero it is held at 0, and playerHasShot is
					// cleared so the player cannot fire that way again.
					ready[currentPlayer]--;
					if (ready[currentPlayer] <= 0) {
						ready[currentPlayer] = 0;
						playerHasShot[currentPlayer] = false;
					}
					if (peakScore > scoreThisTurn) {
						scoreThisTurn = peakScore;
					} else {
						scoreThisTurn = 9;
					}
					resetCursor();
					turnEnded = true;
					movesMade[currentPlayer] = 0;
					actionCost[currentPlayer] = 0;
					redrawPending = false;
					cellShown[currentPlayer] = false;
					turnCount = 0;
					fireLocked[currentPlayer] = false;
					fireAllowed[currentPlayer] = false;
					bonusRounds = 0;
				}
			} else {
				movesMade[currentPlayer] = 0;
				actionCost[currentPlayer] = 0;
				redrawPending = false;
				cellShown[currentPlayer] = false;
				turnCount = 0;
				turnEnded = true;
				if (peakScore > scoreThisTurn) {
					scoreThisTurn = peakScore;
				} else {
					scoreThisTurn = 0;
				}
			}
		}
	}

	/**
	 * Both direction and fire keys read boardGrid[..][aimCol][aimRow], with the column used as the
	 * first index. That is the opposite order from findNextTarget.
	 */
	final void handleGameInput() {
		if (canvas.isKeyPressed(confirmKey)) {
			canvas.releaseKey(confirmKey);
			canvas.pauseRequested = true;
			confirmed = true;
		}
		if (canvas.isKeyPressed(keyLeft2)) {
			// Movement keys are not released, so holding a key keeps moving the aim each frame
			// until it reaches the edge.
			if (aimRow > 0) {
				aimRow--;
			}
		}
		if (canvas.isKeyPressed(cruiserCode)) {
			if (aimRow < GRID - 1) {
				aimRow++;
			}
		}
		if (canvas.isKeyPressed(keyLeft)) {
			if (aimCol > 0) {
				aimCol--;
			}
		}
		if (canvas.isKeyPressed(destroyerCode)) {
			if (aimCol < GRID - 1) {
				aimCol++;
			}
		}
		if (canvas.isKeyPressed(keyFire) | canvas.isKeyPressed(53)) {
			canvas.releaseKey(keyFire);
			canvas.releaseKey(53);
			int movenum = movesMade[currentPlayer];
			int sendit = boardGrid[boardIndex][aimCol][aimRow];
			// Only unshot cells (0 or 2..5) take a shot. Firing on a marked cell does nothing and
			// does not use a move.
			if (sendit == 0 ? true : sendit >= 2 ? sendit <= 5 ? true : false : false) {
				shotGrid[currentPlayer][movenum] = (boardGrid[boardIndex][aimCol][aimRow]);
				shipRow[currentPlayer][movenum] = aimCol;
				shipCol[currentPlayer][movenum] = aimRow;
				boardGrid[boardIndex][aimCol][aimRow] += 99;
				movesMade[currentPlayer]++;
			}
		}
		if (canvas.isKeyPressed(35)) {
			canvas.releaseKey(35);
			gameOver = false;
			// quit confirmation loop
			while (!gameOver) {
				canvas.graphics.setColor(0, 0, 0);
				canvas.graphics.fillRect(0, canvas.height - 16, canvas.width, 16);
				// The brightness of the prompt bar pulses with the sine of time. A full cycle
				// takes 3.6 seconds at 10 ms per degree.
				int rotatet = canvas.abs(canvas
						.sin((int) (System.currentTimeMillis() / 10 % 360)));
				canvas.graphics.setColor(rotatet, rotatet, rotatet);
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
					gameOver = true;
				}

				if (canvas.isKeyPressed(keySelect2)) {
					canvas.releaseKey(keySelect2);
					canvas.transitionState = ko;
					updateTransition();
					canvas.transitionState = transitionClose;
					updateTransition();
					canvas.transitionState = kit;
					startGame();
					clearInput();
				}
				waitFrame();
				canvas.sleep(130);
			}
		}
		if (canvas.isKeyPressed(55)) {
			canvas.releaseKey(55);
			// Key 7 arms a fire only before the first move of a turn and only if canUseAmmo allows
			// it. Otherwise it undoes the last shot.
			if (playerHasShot[currentPlayer]) {
				if (movesMade[currentPlayer] == 0) {
					if (canUseAmmo()) {
						fireAllowed[currentPlayer] = true;
					}
				} else {
					undoLastShot();
				}
			} else {
				undoLastShot();
			}
		}
		if (canvas.isKeyPressed(48)) {
			canvas.releaseKey(48);
			canvas.loadText("/help0" + Integer.toString(canvas.language) + ".txt", 0, true,
					false);
			canvas.showText(1, false);
		}
	}

}
