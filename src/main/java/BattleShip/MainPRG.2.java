package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
	public GameCanvas canvas;

	/* Location on board (X,Y) and placement direction */
	int cursorX, cursorY, direction;

	/* Auxiliary */
	int aimCol, aimRow, cursorMinCol, rowSum, blinkCounter, lastKey, difficulty, difficulty2, battlePhase, fuel,
	    theme, helpPage, lineHeight, activeSide = 1, bannerY, keyLeft, keyFire, keyBack, keyFire2, currentLevel,
	    bottomMargin, keySelect, iconIndex, keySelect2, destroyerCode, boardIndex, cursorTimer, exitCode,
	    displayMode, cellIndex, cellIndex2, hitIndex, messageMargin, selectedRow, bestX, menuIndex,
	    frameCounter, gridGap, turnCounter, shotsTotal, hitsTotal, slotIndex;

	int bonusTable[][];

	boolean soundOn, dirty, active, soundOn2, firstDraw, fireLocked[], flagW, allSunk, flagZ, flagAc,
	        redrawPending, cpuMode, exitRequested, autoFire, optionsChanged, roundOver, paused;

	long lastTick;

	/* Variables for moving ships animation */
	long timeStamps[]; int shipLengths[]; int cellLayout[]; int placedShips;

	/* Board size and hit multiplier */
	static int boardSize = 13, hitMultiplier = 2;

	/* Player */
	int scoreThisTurn, bestScore, peakLevel, actionType[], movesMade[], shipCounts[], movesLeft[], playerAmmo[],
	    slotSides[], playerScores[];

	/* Used to highlight cell on attack grid, possible shot */
	boolean cellShown[];

	/* Flag of moving ship.  Once ship placed, it turns off */
	boolean shipPlaced[];

	boolean playerFlags[];

	/* Free cells collected by collectFreeCells */
	int hitCounts[], powerLevels[];

	int cellWidth, cellHeight, boardOffsetX, boardTop;

	/* Grid of every board */
	int boardGrid[][][];

	int boardScores[];

	final void handleBattleKeys(int tick) {
	  if (!cpuMode) {
		if (canvas.isKeyDown(keyLeft)) {
		  canvas.clearKey(keyLeft);
		  if (actionType[tick] > 1) { actionType[tick]--; bottomMargin--; }
		}

		if (canvas.isKeyDown(destroyerCode)) {
		  canvas.clearKey(destroyerCode);
		  if (actionType[tick] < 3) { actionType[tick]++; bottomMargin++; }
		}

		if (canvas.isKeyDown(keyBack)) {
		  canvas.clearKey(keyBack);
		  dirty = true;

		  resetBoardState();
		  showTitleScreen();

		  if (helpPage == 1) canvas.setMode(1, 0, 0, 0);
		  else { canvas.screenId = keyFire2; updateTransition(); canvas.screenId = difficulty; updateTransition(); canvas.screenId = keyFire2; }
		}
	  }

	  // In cpuMode the fire branch runs every call without a key press; all fire keys are cleared
	  // together so one press is not handled twice.
	  if (canvas.isKeyDown(keySelect2) | canvas.isKeyDown(53) | canvas.isKeyDown(keyFire) | cpuMode) {
		canvas.clearKey(keySelect2);
		canvas.clearKey(53);
		canvas.clearKey(keyFire);

		switch (helpPage) {
		  case 1:
			// With fuel 1 any board starts play; with fuel 2 only the board at boardIndex does,
			// and any other board falls through to placement.
			if (fuel == 1 | fuel == 2 & tick == boardIndex) {
			  canvas.setMode(1, 0, 0, 0);
			  slotIndex = 0;
			  slotSides[slotIndex] = activeSide;
			  // This mode starts slot 0 with 6 moves and 6 ammo; the other mode uses 7 and 8.
			  movesLeft[slotIndex] = 6; playerAmmo[slotIndex] = 6;

			  clearBoard(tick);

			  blinkCounter = -1;
			  battlePhase = 1;
			  currentLevel = 5;
			  blinkCounter = -1;
			  exitRequested = false;

			  // A start direction is picked only when fuel is 1.
			  if (fuel == 1) { chooseNextDirection(actionType[0], -1); }

			  active = true;

			  initRound();
			  initShipTables();

			  showHelp(currentPlayer);

			  return;
			}

			if (fuel == 2) {
			  dirty = false; firstDraw = true;

			  canvas.setMode(1, 0, 0, 0);
			  placementLoop(boardIndex);
			  if (!flagW) { dirty = false; firstDraw = true; }
			}
			return;
		  case 2:
			if (cpuMode) {
			  loadGameState();

			  scoreThisTurn = 0;

			  resetTurn();

			  loadGameImages();

			  newGame(true);
			}

			if (!cpuMode) {
			  canvas.screenId = keyFire2; updateTransition();
			  canvas.screenId = difficulty; updateTransition();

			  canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);

			  drawBarLines(0, true, true);
			  loadSettings();
			  canvas.screenId = keySelect;

			  resetTurn();
			}

			slotIndex = 0;
			slotSides[slotIndex] = activeSide;
			movesLeft[slotIndex] = 7; playerAmmo[slotIndex] = 8;

			clearBoard(tick);

			blinkCounter = -1;
			battlePhase = 1;
			currentLevel = 5;
			blinkCounter = -1;
			exitRequested = false;

			chooseNextDirection(actionType[0], -1);

			canvas.screenId = keySelect;

			flagAc = false;

			beginPlay();
		  break;

		  default: break;
		}
	  }
	}

	/** scan every cell on battle-grid to find best scored action */
	// Each pass scores one seven-cell pattern over every position of the board
 	final void scanBestTargets() {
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
		while (!done) {
			// The inner bounds of each pass keep every probed cell on the board: here x runs
			// 3..boardSize-4 and y from 1, so offsets -3..+3 in x and -1 in y stay in range.
			if (boardGrid[boardIndex][cursorX][cursorY] == 0) sum = 0 + weight;
			if (boardGrid[boardIndex][cursorX - 1][cursorY - 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX - 2][cursorY] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX - 3][cursorY - 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 1][cursorY - 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 2][cursorY] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 3][cursorY - 1] == 0) sum += weight;

			if (sum > score1) { score1 = sum; x1 = cursorX; y1 = cursorY; }

			if (cursorX < boardSize - 4) cursorX++;
			else if (cursorY < boardSize - 1) { cursorY++; cursorX = 3; }

			// The last position (boardSize-4, boardSize-1) is never scored, because the loop stops
			// as soon as the cursor steps onto it.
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
		while (!done) {
			if (boardGrid[boardIndex][cursorX][cursorY] == 0) sum = 0 + weight;
			if (boardGrid[boardIndex][cursorX + 1][cursorY - 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX][cursorY - 2] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 1][cursorY - 3] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 1][cursorY + 1] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX][cursorY + 2] == 0) sum += weight;
			if (boardGrid[boardIndex][cursorX + 1][cursorY + 3] == 0) sum += weight;

			if (sum > score2) { score2 = sum; x2 = cursorX; y2 = cursorY; }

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
 	final boolean isPlacementValid() {
 		computeAimTarget();

 		boolean isValid = false;

 		switch (actionType[currentPlayer]) {
 		case 1:
 			// Check boundaries for quater-ship
 			if ((cursorY >= 2) & (cursorY < boardSize - 2) & (cursorX < boardSize - 2) & (cursorX >= 2)) {
 				isValid = true;
 				break;
 			}
 			scoreThisTurn = 8;
 	 		break;
 		case 2:
 			// A type 2 action is checked only when the direction matches cursorMinCol; in any
 			// other direction it is never valid and scoreThisTurn is left unchanged.
 			if (direction == cursorMinCol) {
 				if ((cursorX >= 3) & (cursorX <= boardSize - 1 - 3) & (cursorY >= 1)) {
 					isValid = true;
 					break;
 				}
 				scoreThisTurn = 8;
 			}
 		break;
 		case 3:
 			// A type 3 action is valid anywhere on the board.
 			isValid = true;
 		break;

 		default:
 		}

 		return isValid;
 	}

 	/** picks up best current aim */
 	final int pickBest(int newScore, int bestActionCost, int x, int y, int direction, boolean isGeneric) {
 		// Pick max score
 		if (newScore > bestActionCost) {
 			bestActionCost = newScore;

 			this.cursorX = x;
 			this.cursorY = y;
 			this.direction = direction;
 		}
 		// Add some randomness, grrrr!
 		else if (newScore == bestActionCost & isGeneric && canvas.random(10) >= 5) {
 			bestActionCost = newScore;

 			this.cursorX = x;
 			this.cursorY = y;
 			this.direction = direction;
 		}
 		return bestActionCost;
 	}

 	/** collects coordinates of every cell that passes isLastShipCell */
 	final void collectFreeCells() {
 		displayMode = 0;
 		exitCode = 0;
 		cellIndex = 0;
 		while (displayMode < boardSize) {
 			while (exitCode < boardSize) {
 				// Row and column counters reuse displayMode and exitCode, so both fields hold
 				// board coordinates after this runs; cellIndex ends up as the number of cells
 				// collected.
 				if (isLastShipCell(displayMode, exitCode)) {
 					hitCounts[cellIndex] = displayMode;
 					powerLevels[cellIndex] = exitCode;

 					computeShot(displayMode, exitCode);

 					cellIndex++;
 				}
 				exitCode++;
 			}
 			exitCode = 0;
 			displayMode++;
 		}

 		hitIndex = 0;
 		soundOn2 = false;
 	}

	/** draws small triangular markers at the left and/or right screen edge */
	final void drawEdgeStripes(int xd, int yd, boolean greyShader, boolean attackShader, int red, int green, int blue) {
	  if (!canvas.visible) return;

	  canvas.graphics.setColor(red, green, blue);

	  // Left marker
	  if (greyShader) {
		canvas.graphics.drawLine(xd, yd, xd, yd + 7);
	    canvas.graphics.drawLine(xd - 1, yd + 1, xd - 1, yd + 6);
	    canvas.graphics.drawLine(xd - 2, yd + 2, xd - 2, yd + 5);
	    canvas.graphics.drawLine(xd - 3, yd + 3, xd - 3, yd + 4);
	  }
	  // Right marker, mirrored
	  if (attackShader) {
	    canvas.graphics.drawLine(canvas.width - xd, yd, canvas.width - xd, yd + 7);
	    canvas.graphics.drawLine(canvas.width - (xd - 1), yd + 1, canvas.width - (xd - 1), yd + 6);
	    canvas.graphics.drawLine(canvas.width - (xd - 2), yd + 2, canvas.width - (xd - 2), yd + 5);
	    canvas.graphics.drawLine(canvas.width - (xd - 3), yd + 3, canvas.width - (xd - 3), yd + 4);
	  }
	}

	/** shows the start prompt until the player confirms or backs out */
	final void runStartScreen() {
		int count = 0; cpuMode = false;

		while (count == 0) {
		  canvas.setFont(0, 1, 16);
		  drawTitleShadow(canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[43], 0);
		  canvas.graphics.setColor(255, 174, 0);

		  canvas.drawText(1, canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[43], 0);
		  canvas.graphics.setColor(250, 250, 250);

		  canvas.setFont(0, 1, 8);

		  canvas.graphics.setColor(0, 0, 0);
		  canvas.graphics.fillRect(0, canvas.height - 16, canvas.width, 16);

		  // Pulsing grey band behind the prompt
		  int voidZone = canvas.toShade(canvas.sin((int) (System.currentTimeMillis() / 10L % 360L)));
		  canvas.graphics.setColor(voidZone, voidZone, voidZone);
		  canvas.graphics.fillRect(0, canvas.centerY - 10, canvas.width, 18);

		  canvas.graphics.setColor(255, 255, 255);

		  canvas.drawText(0, 4, canvas.height - 1, canvas.texts[42], 2);
		  canvas.drawText(0, canvas.width - 4, canvas.height - 1, canvas.texts[41], -2);

		  canvas.drawText(0, canvas.centerX, canvas.centerY - 6, canvas.texts[49] + " " + canvas.texts[45] + " ?", 0);

		  if (canvas.isKeyDown(keyBack)) {
			canvas.clearKey(keyBack);

			count = 1; cpuMode = false;
		  }

		  if (canvas.isKeyDown(keySelect2) | canvas.isKeyDown(53) | canvas.isKeyDown(keyFire)) {
			canvas.clearKey(keySelect2);
			canvas.clearKey(53);
			canvas.clearKey(keyFire);

			// Confirming starts a new game and sets cpuMode; backing out leaves it false. Either
			// one ends the loop.
			count = 1; cpuMode = true;

			newGame(false);

			bestX = 0; rowSum = 1;
		  }

		  tickAnimation();

		  canvas.sleep(130);
		}
	}

	/** draws every cell of the current board */
	final void drawBoardCells() {
	  if (!canvas.visible) return;

	  canvas.beginBoard();

      for (int x = 0; x < boardSize; x++) { for (int y = 0; y < boardSize; y++) {
        int cellValue = boardGrid[boardIndex][x][y];

        // Misses are drawn first; during a pending redraw, values of 200 and up go to the flash
        // and ship animation branches instead.
        if ((cellValue >= 200) & !redrawPending) { drawMissMarker(x, y); }
        else if ((cellValue >= 99) & (cellValue <= 199) & (movesMade[currentPlayer] < shipCounts[currentPlayer] * hitMultiplier))
        	{ drawHitMarker(x, y); }
        else if (cellValue == 99 & cellShown[currentPlayer] | cellValue == 200 & redrawPending) { updateFlash(x, y); }
        else if (cellValue >= 101 & cellValue <= 104 | cellValue > 200 & redrawPending) { drawAnimatedShip(x, y); }
        else if (cellValue == 1) { fillCellHighlight(x, y); }
        else if ((cellValue >= 20 & cellValue <= 50) && bonusTable[boardIndex][cellValue / 10 - 2] > 0) { highlightCell(x, y); }
      } }

      // Ship segments are drawn on top of everything else
      for (int x = 0; x < boardSize; x++) { for (int y = 0; y < boardSize; y++) {
        int cellValue = boardGrid[boardIndex][x][y];

        if (cellValue >= -50 & cellValue <= -20) { drawShipSegment(x, y, cellValue); }
      } }

      canvas.endBoard();
	}

	/** draws the three theme choices, highlighting the selected one */
	final void drawDifficultyButtons() {
	  if (!canvas.visible) return;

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
	final void drawCursorFrame() {
	  // The shade follows a sine of the clock, so the frame colour pulses about once every 2.9
	  // seconds.
	  int wwwScr = 255 - canvas.toShade(canvas.sin((int) ((System.currentTimeMillis() >> 3) % 360L)));
	  canvas.graphics.setColor(255, wwwScr, 155);

	  // Each cell is cellWidth wide plus a one-pixel gap, which is why the column index is added
	  // again.
	  canvas.graphics.drawRect(boardOffsetX + 1 + cellWidth * aimCol + aimCol, boardTop + cellHeight * aimRow + aimRow, cellWidth - 1, cellHeight - 1);
	  canvas.graphics.drawRect(boardOffsetX + 1 + cellWidth * aimCol + aimCol + 1, boardTop + cellHeight * aimRow + aimRow + 1, cellWidth - 3, cellHeight - 3);
	}

	/** draws the section header with the difficulty label */
	final void drawSectionHeader(int startIndex, int endIndex) {
	  canvas.setFont(0, 1, 8);

	  if (selectedRow == 1) { canvas.graphics.setColor(255, 255, 0); }
	  else { canvas.graphics.setColor(255, 255, 255); }
	  canvas.drawText(1, startIndex, endIndex, canvas.texts[23] + ":", 1);

      canvas.graphics.drawLine(startIndex + 5, endIndex + lineHeight * 2 + 6, canvas.width - startIndex - 5, endIndex + lineHeight * 2 + 6);
      canvas.graphics.setColor(0, 0, 0);
      canvas.graphics.drawLine(startIndex + 6, endIndex + lineHeight * 2 + 5, canvas.width - startIndex - 4, endIndex + lineHeight * 2 + 5);

	  canvas.setFont(0, 0, 8);
	  canvas.graphics.setColor(255, 255, 255);
	  canvas.drawText(1, canvas.width - startIndex, endIndex + lineHeight, canvas.texts[26 + difficulty2], -1);
	}

	/** animates a ship being hit on a cell; when the animation ends the hit is applied to the board */
	final void drawAnimatedShip(int x, int y) {
	  // Calculate indexing array
	  cellIndex2 = (boardSize - 1) * (y + 1) - (boardSize - 1 - x);

	  // Only one cell animates at a time: lastKey holds the cell being animated and -1 means none,
	  // unless a redraw forces every cell through.
	  if (lastKey == cellIndex2 | lastKey == -1 | redrawPending) { lastKey = cellIndex2;
	    int left = boardOffsetX + (cellWidth * x + x) - cellWidth + 2;
	    int top = boardTop + (cellHeight * y + y) - 3;

	    switch (theme) {
	      case 1: {
			int dyStart = boardTop + (cellHeight * (y + 1) + y - 6 - 2);

	      	canvas.graphics.setClip(left + 3, dyStart - (cellHeight >> 1), 13, 18);
	        canvas.drawImage(20, left + 3 - 13 * shipLengths[cellIndex2], dyStart - (cellHeight >> 1), canvas.shipSprite);
	        canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
	      break;
	      }
	      case 2:
	        canvas.graphics.setClip(left, top - cellHeight - 1, 17, 26);
	        canvas.drawImage(20, left - 18 * shipLengths[cellIndex2], top - cellHeight - 1, canvas.shipSprite);
	        canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
	      break;
	      case 3:
	        canvas.graphics.setClip(left + 2, top + cellHeight / 2, 17, 7);
	        canvas.drawImage(20, left + 2 - 17 * shipLengths[cellIndex2], top + cellHeight / 2, canvas.shipSprite);
	        canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
	      break;
	      default:
	      break;
	    }

	    // Frames near the end of the sprite strip also mark the cell, so the highlight shows just
	    // before the hit is applied.
	    if (shipLengths[cellIndex2] >= placedShips - 2) { highlightCell(x, y); }

	    // Frames advance only after the delay for the current player has passed since the last
	    // step, so speed is set by time, not by draw rate.
	    if (System.currentTimeMillis() > timeStamps[cellIndex2] + cellLayout[currentPlayer]) { timeStamps[cellIndex2] = System.currentTimeMillis();

	      if (shipLengths[cellIndex2] < placedShips) { shipLengths[cellIndex2]++; return; }

	      shipLengths[cellIndex2] = 0; lastKey = -1;

	      // Turn the animated cell into a ship segment value (20..50)
	      if (redrawPending) boardGrid[boardIndex][x][y] = (boardGrid[boardIndex][x][y] - 200) * 10;
	      else boardGrid[boardIndex][x][y] = (boardGrid[boardIndex][x][y] - 99) * 10;

	      int shipCount = boardGrid[boardIndex][x][y] / 10 - 2;

	      bonusTable[boardIndex][shipCount]--;

	      if (scoreThisTurn < 1) scoreThisTurn = 1;
	      // When a ship's remaining-hit count reaches zero it counts as sunk: the board's ship
	      // count drops and the score for this turn becomes the ship size (slot + 2).
	      if (bonusTable[boardIndex][shipCount] == 0) {
	        shipCounts[boardIndex]--;
	        // boardScores tracks the largest ship still afloat; it drops by one only when the sunk
	        // ship was that size.
	        if (shipCount + 2 == boardScores[boardIndex]) boardScores[boardIndex]--;

	        unmarkShot(boardGrid[boardIndex][x][y]);
	        scoreThisTurn = shipCount + 2;
	        // Multiplying by hitMultiplier does not change the zero test; allSunk is set only once
	        // no ships remain.
	        if (shipCounts[boardIndex] * hitMultiplier == 0) allSunk = true;
	      }

	      // endTurn runs once per finished hit animation, after the board and counters are
	      // updated.
	      endTurn();
	    }
	  }
	}

	/** displays a message over the board until it times out or is skipped */
	final void showTimedMessage(int tick) {
	  if (!canvas.visible) return;
	  int desiredMode = 0;
	  int cycle = canvas.random(2);
	  String[] txt = wrapText(canvas.getEntry(canvas.messageData, tick, '*').substring(1), canvas.width - messageMargin * 2);

	  int counter = 0; long cured = System.currentTimeMillis(), pPressCooldown = System.currentTimeMillis();
	  boolean keepCharging = true;

	  while (keepCharging) {
	    // The message closes on its own after cursorTimer * bannerY milliseconds even with no key
	    // pressed.
	    if (System.currentTimeMillis() >= cured + cursorTimer * bannerY) { keepCharging = false; }

	    if (canvas.isKeyDown(53) | canvas.isKeyDown(keyFire)) { canvas.clearKey(keyFire); canvas.clearKey(53);

	      // A key press only closes the message once the reveal counter has reached bannerY or
	      // when bannerY is 1; otherwise it pushes the reveal forward.
	      if ((counter >= bannerY) | (bannerY == 1)) { keepCharging = false; }
	      else { pPressCooldown = System.currentTimeMillis() - cursorTimer - 1000L;

	        if (System.currentTimeMillis() >= pPressCooldown + cursorTimer) { pPressCooldown = System.currentTimeMillis(); counter += 2; }
	    } }
	    else if (System.currentTimeMillis() >= pPressCooldown + cursorTimer) { pPressCooldown = System.currentTimeMillis(); counter += 2; }

	    // The board is redrawn under the message each frame so the box is drawn over a fresh
	    // scene.
	    drawCellBackground(0, false); drawBoardCells(); drawScore();

	    if (keepCharging) {
	    	drawMessageBox(messageMargin, iconIndex, txt, counter);
	    }

	    if (++desiredMode >= cycle) { desiredMode = 0; cycle = 1 + canvas.random(2); }

	    tickAnimation();

	    canvas.sleep(130);
	  }

	  if (!shipPlaced[currentPlayer]) {
	    if (soundOn) { soundOn = false; autoFire = true; }
	    if (fireLocked[currentPlayer]) { System.currentTimeMillis(); }
	  }
	  else {
		 shipPlaced[currentPlayer] = false; soundOn = false; autoFire = false;
	  }

	  // Per-turn scoring state is cleared once the message has been shown.
	  scoreThisTurn = 0; bestScore = 0; peakLevel = 0;
	}
}
