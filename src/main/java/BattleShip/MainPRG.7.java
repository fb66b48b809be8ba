package BattleShip;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {

    boolean isFinished;
    boolean[] cellShown;
    int currentPlayer;
    int[] playerScores;
    int fadeState;
    int[] cellLayout;
    int displayMode;
    int spriteBase;
    int attackCount;
    int totalHits;
    boolean[] flagged;
    int cursorCol;
    int[] shipSizes;
    int[] hitCounts;
    int[] powerLevels;
    int cursorRow;
    long lastTick;
    int bestScore;
    boolean introPhase;
    int actionCost;
    int timerDelay;
    String[] captainNames;
    int theme;
    int difficulty;
    int cursorA;
    int cursorB;
    public GameCanvas canvas;
    int hitsTaken;
    boolean roundOver;
    int bannerX;
    int bottomMargin;
    boolean matchOver;
    boolean chapterEnded;
    int scoreThisTurn;
    int animTick;
    int cellIndex;
    boolean[] shipPlaced;
    int moveOffsetX;
    int moveOffsetY;
    int moveSpeed;
    int timerCounter;
    int helpPage;
    int fuel;
    int helpCurrentY;
    int helpBottomSpace;
    static int boardSize = 13;              //size of board
    int emptyCell = 0;
    int animFrame;
    int hitIndex;
    boolean matchRunning;
    int keyFire;
    int[][][] boardGrid;
    int[] boardScores;
    int roundHitsA;
    int animStep;
    int roundHitsC;
    int roundHitsD;
    boolean soundOn;
    String[] playerNames;
    int peakScore;
    int keySelect;
    int boardIndex;
    int[] cursorColsA;
    int[] cursorColsB;
    boolean targetBlocked;
    int rowSum;
    int[] shipCounts;
    int[][] cellMarks;
    int[][] bonusTable;
    int[] playerShots;
    int[] playerAmmo;
    int[] movesMade;
    static int hitMultiplier = 2;
    int barHeight;
    boolean[] fireLocked;
    boolean[] fireAllowed;
    int[] actionTypes;
    int keyFire2;
    int roundNumber;
    boolean autoFire;
    int[] lastPlayerShot;
    int boxWidth;
    boolean turnEnded;
    int dragCount;
    public Display display;
    int currentLevel;

    // Looks for the next cell to the right of the current hit
    final boolean canMoveRight() {
        // At the right edge both horizontal counters are reset, so the next left scan starts
        // afresh.
        if (powerLevels[hitIndex] >= boardSize - 1) {
            roundHitsD = 0;
            roundHitsA = 0;
            return false;
        }

        releaseLockRandom();
        if (!flagged[hitIndex]) {
            int i = 1;
            int cellValue = boardGrid[boardIndex][hitCounts[hitIndex]][powerLevels[hitIndex] + i];

            // The scan skips every cell whose value is not 0 to 5 and stops one short of the last
            // column, so it walks over already-resolved cells; roundHitsA ends as the number of
            // steps taken, e.g. 3 when two skipped cells precede a 0.
            for (roundHitsA = 0; ((cellValue != 0) & (cellValue != 1) & (cellValue != 2) & (cellValue != 3) & (cellValue != 4) & (cellValue != 5)) & (powerLevels[hitIndex] + i < boardSize - 1); ) {
                i++;
                cellValue = boardGrid[boardIndex][hitCounts[hitIndex]][powerLevels[hitIndex] + i];
            }

            roundHitsA = i;
            // A value of 1 or in 20..50 ends the search in this direction, so the caller must try
            // another direction instead of aiming here.
            if ((cellValue == 1) | ((cellValue >= 20) & (cellValue <= 50))) {
                return false;
            }

            cursorRow = hitCounts[hitIndex];
            cursorCol = powerLevels[hitIndex] + i;
            targetBlocked = false;
            // On the last column the loop stopped on the bound rather than on a free cell, so a
            // value of 99 or more there is rejected as a target.
            if (powerLevels[hitIndex] + i == boardSize - 1) {
                if (boardGrid[boardIndex][cursorRow][cursorCol] >= 99) {
                    return false;
                }
            }

            // When the distance walked equals this board's boardScores entry, the direction is
            // used up and roundHitsD is reset so the left scan starts from zero.
            if (roundHitsA == boardScores[boardIndex]) {
                roundHitsD = 0;
                return false;
            }

        } else {
            // With flagged set only the adjacent cell is checked, with no skipping; 1 and values
            // outside 0..5 refuse the move.
            int cellValue = boardGrid[boardIndex][hitCounts[hitIndex]][powerLevels[hitIndex] + 1];
            if ((cellValue == 0) | (cellValue == 2) | (cellValue == 3) | (cellValue == 4) | (cellValue == 5)) {
                cursorRow = hitCounts[hitIndex];
                cursorCol = powerLevels[hitIndex] + 1;
                return true;
            }

            return false;
        }

        return true;
    }

    // Looks for the next cell above the current hit
    final boolean canMoveUp() {
        // Up is refused at row 0 or once roundHitsC has reached this board's boardScores entry.
        if (!((hitCounts[hitIndex] > 0) & (roundHitsC < boardScores[boardIndex]))) {
            return false;
        }

        releaseLockRandom();
        if (!flagged[hitIndex]) {
            int i = 1;
            int cellValue = boardGrid[boardIndex][hitCounts[hitIndex] - i][powerLevels[hitIndex]];
            // animStep starts from the distance already walked downward, so the total vertical run
            // is checked against boardScores.
            for (animStep = roundHitsC; ((cellValue != 0) & (cellValue != 1) & (cellValue != 2) & (cellValue != 3) & (cellValue != 4) & (cellValue != 5)) & (hitCounts[hitIndex] - i > 0); ) {
                i++;
                cellValue = boardGrid[boardIndex][hitCounts[hitIndex] - i][powerLevels[hitIndex]];
            }

            animStep += i;
            if ((cellValue == 1) | ((cellValue >= 20) & (cellValue <= 50))) {
                return false;
            }

            cursorRow = hitCounts[hitIndex] - i;
            cursorCol = powerLevels[hitIndex];
            targetBlocked = false;
            if (hitCounts[hitIndex] - i == 0) {
                if (boardGrid[boardIndex][cursorRow][cursorCol] >= 99) {
                    return false;
                }
            }

            // Strictly greater here, unlike the equality test of the downward scan, because
            // animStep already holds the downward distance.
            if (animStep > boardScores[boardIndex]) {
                return false;
            }

        } else {
            int cellValue = boardGrid[boardIndex][hitCounts[hitIndex] - 1][powerLevels[hitIndex]];
            if ((cellValue == 0) | (cellValue == 2) | (cellValue == 3) | (cellValue == 4) | (cellValue == 5)) {
                cursorRow = hitCounts[hitIndex] - 1;
                cursorCol = powerLevels[hitIndex];
                return true;
            }

            return false;
        }

        return true;
    }

    // Looks for the next cell below the current hit
    final boolean canMoveDown() {
        // At the bottom edge both vertical counters are reset, so the next upward scan starts
        // afresh.
        if (hitCounts[hitIndex] >= boardSize - 1) {
            animStep = 0;
            roundHitsC = 0;
            return false;
        }

        releaseLockRandom();
        if (!flagged[hitIndex]) {
            int i = 1;
            int cellValue = boardGrid[boardIndex][hitCounts[hitIndex] + i][powerLevels[hitIndex]];
            // Mirror of the rightward scan on rows; roundHitsC ends as the number of rows walked.
            for (roundHitsC = 0; ((cellValue != 0) & (cellValue != 1) & (cellValue != 2) & (cellValue != 3) & (cellValue != 4) & (cellValue != 5)) & (hitCounts[hitIndex] + i < boardSize - 1); ) {
                i++;
                cellValue = boardGrid[boardIndex][hitCounts[hitIndex] + i][powerLevels[hitIndex]];
            }

            roundHitsC = i;
            if ((cellValue == 1) | ((cellValue >= 20) & (cellValue <= 50))) {
                return false;
            }

            cursorRow = hitCounts[hitIndex] + i;
            cursorCol = powerLevels[hitIndex];
            targetBlocked = false;
            if (hitCounts[hitIndex] + i == boardSize - 1) {
                if (boardGrid[boardIndex][cursorRow][cursorCol] >= 99) {
                    return false;
                }
            }

            // When the downward run reaches boardScores the vertical run is finished and animStep
            // is reset.
            if (roundHitsC == boardScores[boardIndex]) {
                animStep = 0;
                return false;
            }

        } else {
            int cellValue = boardGrid[boardIndex][hitCounts[hitIndex] + 1][powerLevels[hitIndex]];
            if ((cellValue == 0) | (cellValue == 2) | (cellValue == 3) | (cellValue == 4) | (cellValue == 5)) {
                cursorRow = hitCounts[hitIndex] + 1;
                cursorCol = powerLevels[hitIndex];
                return true;
            }

            return false;
        }

        return true;
    }

    // Looks for the next cell to the left of the current hit
    final boolean canMoveLeft() {
        // Left is refused at column 0 or once roundHitsD has reached this board's boardScores
        // entry.
        if (!((powerLevels[hitIndex] > 0) & (roundHitsD < boardScores[boardIndex]))) {
            return false;
        }

        releaseLockRandom();
        if (!flagged[hitIndex]) {
            int i = 1;
            int cellValue = boardGrid[boardIndex][hitCounts[hitIndex]][powerLevels[hitIndex] - i];
            // roundHitsD starts from the rightward distance, so the whole horizontal run is
            // measured together.
            for (roundHitsD = roundHitsA; ((cellValue != 0) & (cellValue != 1) & (cellValue != 2) & (cellValue != 3) & (cellValue != 4) & (cellValue != 5)) & (powerLevels[hitIndex] - i > 0); ) {
                i++;
                cellValue = boardGrid[boardIndex][hitCounts[hitIndex]][powerLevels[hitIndex] - i];
            }

            roundHitsD += i;
            if ((cellValue == 1) | ((cellValue >= 20) & (cellValue <= 50))) {
                return false;
            }

            cursorRow = hitCounts[hitIndex];
            cursorCol = powerLevels[hitIndex] - i;
            targetBlocked = false;
            if (powerLevels[hitIndex] - i == 0) {
                if (boardGrid[boardIndex][cursorRow][cursorCol] >= 99) {
                    return false;
                }
            }

            // Strictly greater because roundHitsD already includes the rightward distance.
            if (roundHitsD > boardScores[boardIndex]) {
                return false;
            }

        } else {
            int cellValue = boardGrid[boardIndex][hitCounts[hitIndex]][powerLevels[hitIndex] - 1];
            if ((cellValue == 0) | (cellValue == 2) | (cellValue == 3) | (cellValue == 4) | (cellValue == 5)) {
                cursorRow = hitCounts[hitIndex];
                cursorCol = powerLevels[hitIndex] - 1;
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Main game loop; each pass draws, runs one step of the active player's turn or the pending
     * state, then waits 130 ms.
     */
    final void runMatch() {
        canvas.clearKeys();
        matchRunning = true;
        int shipLast = 0;
        // Both the active board and the opponent board are set to 90 before the first frame.
        cellLayout[currentPlayer] = 90;
        cellLayout[boardIndex] = 90;

        while (!matchOver) {
            // Once moves made reach ship count times hitMultiplier, e.g. 5 ships give 10 moves,
            // the player is marked in cellShown and gets no further input turns.
            if (((shipCounts[currentPlayer] * hitMultiplier == movesMade[currentPlayer]) & (!autoFire) & (!soundOn))) {
                cellShown[currentPlayer] = true;
            }

            drawBorders();
            // In fuel mode 1 the second player's pending state is dropped unless it is 11 or 12,
            // so those two states survive into the computer turn.
            if (fuel == 1 & currentPlayer == 1 & (!soundOn) & ((scoreThisTurn != 11) & (scoreThisTurn != 12))) {
                scoreThisTurn = 0;
            }

            if (scoreThisTurn == 0) {
                drawCellBackground(0, true);
                drawBorders();
                drawBoard();
                drawScore();
                if (turnEnded & scoreThisTurn == 0) {
                    showTurnBanner();
                } else if (!fireLocked[currentPlayer]) {
                    if (!fireAllowed[currentPlayer]) {
                        if ((!autoFire) & (!soundOn) & ((!cellShown[currentPlayer]) & (!isFinished)) & (!canvas.inputBlocked)) {
                            // fuel 1 pairs a human player 0 with tickTurn for player 1; modes 2
                            // and 3 take input for whichever player is active.
                            switch (fuel) {
                                case 1:
                                    if (currentPlayer == 0) {
                                        takeTurn();
                                        if ((canvas.screenState == keyFire2) & (!cellShown[currentPlayer])) {
                                            handleGameInput();
                                        }
                                    } else {
                                        tickTurn();
                                    }
                                    break;
                                case 2:
                                    takeTurn();
                                    if ((canvas.screenState == keyFire2) & (!cellShown[currentPlayer])) {
                                        handleGameInput();
                                    }
                                    break;
                                case 3:
                                    takeTurn();
                                    if ((canvas.screenState == keyFire2) & (!cellShown[currentPlayer])) {
                                        handleGameInput();
                                    }
                                    break;
                            }
                        }
                    } else if (canvas.screenState == keyFire2) {
                        updateShipMove();
                    }
                } else {
                    markCurrentCell();
                }
            } else {
                // A nonzero scoreThisTurn selects a state screen instead of the normal board
                // frame.
                enterState(scoreThisTurn);
            }

            if (!roundOver) {
                if (fireAllowed[currentPlayer]) {
                    drawShipByType();
                }
                canvas.overlayMode = false;
                updateTransition();
                if (!shipPlaced[currentPlayer]) {
                    if ((fuel == 2) | (fuel == 1 & currentPlayer == 1)) {
                        if ((soundOn)) {
                            scoreThisTurn = 7;
                        }
                        if ((autoFire)) {
                            drawScoreBox();
                            updateResume();
                        }
                    } else {
                        autoFire = false;
                        if (fuel == 1 & currentPlayer == 0 & soundOn) {
                            switchPlayer();
                            soundOn = false;
                            scoreThisTurn = 12;
                        }
                    }
                } else {
                    autoFire = false;
                    soundOn = false;
                }
            } else {
                soundOn = false;
                // With & binding tighter than |, this reads fuel == 1 or (fuel == 2 and player 0);
                // shipLast makes state 10 run only once per match.
                if ((fuel == 1) | (fuel == 2) & (currentPlayer == 0)) {
                    if (shipLast == 0) {
                        enterState(10);
                        shipLast = 1;
                    }
                } else if (canvas.screenState == keyFire2) {
                    enterState(11);
                }

                // Same precedence: fuel 1, or fuel 2 with player 1, or helpPage 2.
                if ((fuel == 1) | (fuel == 2) & (currentPlayer == 1) | (helpPage == 2)) {
                    if (!cellShown[currentPlayer]) {
                        if (canvas.screenState != keySelect) {
                            roundOver = false;
                            canvas.screenState = difficulty;
                            canvas.overlayMode = false;
                            updateTransition();
                            if (helpPage == 1) {
                                startGame();
                                newGame(true);
                                scoreThisTurn = 0;
                                autoFire = false;
                                soundOn = false;
                                turnEnded = false;
                                isFinished = false;
                            } else {
                                // If player 0 has no more ships than player 1 the board is
                                // restarted; otherwise the level advances and the match loop ends.
                                if (shipCounts[0] <= shipCounts[1]) {
                                    startGame();
                                    newGame(true);
                                    scoreThisTurn = 0;
                                    autoFire = false;
                                    soundOn = false;
                                    turnEnded = false;
                                    isFinished = false;
                                } else {
                                    currentLevel++;
                                    matchOver = true;
                                    clearBoard(0);
                                    clearBoard(1);
                                    chooseNextDirection(actionTypes[0], actionTypes[1]);
                                    newGame(false);
                                    scoreThisTurn = 0;
                                    autoFire = false;
                                    soundOn = false;
                                    turnEnded = false;
                                    isFinished = false;
                                    cellIndex = 0;
                                    animTick = 1;
                                    // A story chapter follows every second level; after round 3
                                    // the flag in record 5 is set to "false" and the intro is
                                    // shown.
                                    if (currentLevel % 2 == 0) {
                                        initRound();
                                        chapterEnded = true;
                                        if (roundNumber < 3) {
                                            roundNumber++;
                                            loadStory(roundNumber, canvas.screenWidth - 4);
                                            saveGameState();
                                        } else {
                                            canvas.screenState = keySelect;
                                            canvas.writeRecord("false", 5);
                                            showIntro();
                                        }
                                    } else {
                                        chapterEnded = false;
                                        initRound();
                                        saveGameState();
                                    }
                                }
                            }
                        } else {
                            updateTransition();
                        }
                    }
                } else {
                    canvas.screenState = difficulty;
                    updateTransition();
                    canvas.screenState = keyFire2;
                    showRoundBanner();
                    switchPlayer();
                    canvas.screenState = keySelect;
                }
            }
            refreshScreen();
            canvas.delay(130);
        }

        canvas.screenState = keySelect;
        matchRunning = false;
    }

    /**
     * Player 1 fires at board 0 and player 0 at board 1, so boardIndex is always the other
     * player's board.
     */
    final void switchPlayer() {
        if (currentPlayer == 0) {
            currentPlayer = 1;
            boardIndex = 0;
        } else {
            currentPlayer = 0;
            boardIndex = 1;
        }

        // Restores the cursor saved for the incoming player and counts one more turn for it.
        cursorA = cursorColsA[currentPlayer];
        cursorB = cursorColsB[currentPlayer];
        lastPlayerShot[currentPlayer]++;
        autoFire = false;
        scoreThisTurn = 0;
        peakScore = 0;
    }

    final void toggleShipSize(int ship) {
        if (shipSizes[ship] == 0) {
            shipSizes[ship] = 1;
        } else {
            shipSizes[ship] = 0;
        }
    }

    /**
     * Drops cached sprite images and asks for collection, to free heap before loading others.
     */
    final void releaseSprites() {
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

    final void refreshScreen() {
        if (canvas.pauseRequested) {
            canvas.beginPause();
            showPause();
            canvas.endPause();
            canvas.screenState = keySelect;
            canvas.clearKeys();
        }

        canvas.flushScreen();
    }

    final void showTurnBanner() {
        int cw;
        int ch;

        showMessageBox(new StringBuffer().append(canvas.texts[11]).append(" ").append(canvas.texts[14]).toString(), 0);
        // The banner lasts 15 frames before the turn handover screen opens.
        dragCount++;
        if (dragCount == 15) {
            if (canvas.clipRedraw) {
                // The redraw is clipped to the banner box plus a 2-pixel margin, then the clip is
                // reset to the full screen.
                canvas.graphics.setClip(bannerX - 2, bottomMargin - 2, boxWidth + 4, canvas.fontHeight() + 12);
                drawCellBackground(0, false);
                drawBoard();
                canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            }

            cursorColsA[currentPlayer] = cursorA;
            cursorColsB[currentPlayer] = cursorB;
            dragCount = 0;
            turnEnded = false;
            canvas.overlayMode = false;
            canvas.screenState = difficulty;
            canvas.overlayMode = false;
            updateTransition();
            ch = 0;
            int top = canvas.centerY - canvas.screenHeight / 3 - canvas.fontHeight() / 2 + 3;
            int bottom = canvas.centerY + canvas.screenHeight / 3 - canvas.fontHeight() / 2 + 3;
            cw = 0;
            // Text grey starts low so that, rising 20 per frame while the bars slide in, it
            // reaches about 250 when they span the screen.
            int txtCol = 250 - (canvas.screenWidth / 20 + 1) * 20;
            canvas.overlayMode = true;
            // Waits for key 48, the fire key or key 53; all three are released afterwards so the
            // press does not leak into the next turn.
            while (((!canvas.isKeyPressed(48)) & (!canvas.isKeyPressed(keyFire)) & (!canvas.isKeyPressed(53)))) {
                updateTransition();
                canvas.graphics.setColor(107, 107, 107);
                canvas.graphics.drawLine(0, top, ch - 1, top);
                canvas.graphics.setColor(82, 82, 82);
                canvas.graphics.fillRect(0, top + 1, ch, canvas.fontHeight() + 4);
                canvas.graphics.setColor(214, 214, 214);
                canvas.graphics.drawLine(0, top + 1 + canvas.fontHeight() + 4, ch - 1, top + 1 + canvas.fontHeight() + 4);
                canvas.graphics.setColor(107, 107, 107);
                canvas.graphics.drawLine(canvas.screenWidth - ch, bottom, canvas.screenWidth, bottom);
                canvas.graphics.setColor(82, 82, 82);
                canvas.graphics.fillRect(canvas.screenWidth - ch, bottom + 1, ch, canvas.fontHeight() + 4);
                canvas.graphics.setColor(214, 214, 214);
                canvas.graphics.drawLine(canvas.screenWidth - ch, bottom + 1 + canvas.fontHeight() + 4, canvas.screenWidth, bottom + 1 + canvas.fontHeight() + 4);
                // Bars grow 20 pixels a frame, clamped to screen width; names are drawn only once
                // they are full or input is blocked.
                if ((!canvas.inputBlocked) & (ch < canvas.screenWidth)) {
                    if (ch < canvas.screenWidth) {
                        ch += 20;
                    }

                    if (ch > canvas.screenWidth) {
                        ch = canvas.screenWidth;
                    }

                    txtCol += 20;
                } else {
                    canvas.setFont(0, 1, 16);
                    drawShadowText(canvas.centerX, canvas.centerY - canvas.screenHeight / 3 - 8, playerNames[boardIndex], 0);
                    canvas.graphics.setColor(250, 250, 250);
                    canvas.drawText(0, canvas.centerX, canvas.centerY - canvas.screenHeight / 3 - 8, playerNames[boardIndex], 0);
                    canvas.setFont(0, 1, 0);
                    canvas.graphics.setColor(255, 255, 100);
                    canvas.drawText(1, canvas.centerX, canvas.centerY + canvas.screenHeight / 3, new StringBuffer().append(canvas.texts[14]).append(" ").append(Integer.toString(lastPlayerShot[boardIndex] + 1)).toString(), 0);
                }

                canvas.setFont(0, 1, 8);
                canvas.graphics.setColor(txtCol, txtCol, txtCol);
                cw = canvas.stringWidth(new StringBuffer().append(canvas.texts[12]).append(" 0 ").append(canvas.texts[13]).toString());
                // If the line is wider than the screen it is split into two lines.
                if (cw < canvas.screenWidth) {
                    canvas.drawText(0, canvas.centerX, canvas.centerY - canvas.fontHeight() / 2 + 1, new StringBuffer().append(canvas.texts[12]).append(" 0 ").append(canvas.texts[13]).toString(), 0);
                } else {
                    canvas.drawText(0, canvas.centerX, canvas.centerY - canvas.fontHeight() * 2 + 5, new StringBuffer().append(canvas.texts[12]).append(" 0").toString(), 0);
                    canvas.drawText(0, canvas.centerX, canvas.centerY + canvas.fontHeight() / 2 + 1, canvas.texts[13], 0);
                }

                if ((!canvas.isKeyPressed(48)) & (!canvas.isKeyPressed(keyFire))) {
                    refreshScreen();
                    canvas.delay(130);
                }
            }
            canvas.overlayMode = false;
            canvas.releaseKey(48);
            canvas.releaseKey(keyFire);
            canvas.releaseKey(53);
            canvas.screenState = keySelect;
        }
    }

    final void loadSettings() {
        canvas.openStore("TBSett");
        // Record 5 of "TBSett" holding "storytrue" opens the story screen; the store is closed
        // afterwards either way.
        if (canvas.readRecord(5).compareTo("storytrue") == 0) {
            showStory();
        }
        canvas.closeStore();
    }

    /**
     * Round banner: bars slide in by 20 pixels and text brightens by 50 per frame, up to 250,
     * until key 48 or fire is pressed.
     */
    final void showRoundBanner() {
        int txtCol = 0;
        int loadingY1 = 0;
        int loadingTop = canvas.centerY - canvas.screenHeight / 3 - canvas.fontHeight() / 2 + 3;
        int loadingBot = canvas.centerY + canvas.screenHeight / 3 - canvas.fontHeight() / 2 + 3;
        canvas.clearKeys();
        while (((!canvas.isKeyPressed(48)) & (!canvas.isKeyPressed(keyFire)))) {
            if (txtCol < 250) {
                txtCol += 50;
            }

            if (loadingY1 < canvas.screenWidth) {
                loadingY1 += 20;
            }

            if (loadingY1 > canvas.screenWidth) {
                loadingY1 = canvas.screenWidth;
            }

            canvas.topBarY = canvas.centerY - barHeight;
            canvas.bottomBarY = canvas.centerY + barHeight;
            canvas.graphics.setColor(173, 173, 173);
            canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            drawBarLines(canvas.topBarY, true, false);
            drawBarLines(canvas.bottomBarY, false, true);
            canvas.graphics.setColor(107, 107, 107);
            canvas.graphics.drawLine(0, loadingTop, loadingY1 - 1, loadingTop);
            canvas.graphics.setColor(82, 82, 82);
            canvas.graphics.fillRect(0, loadingTop + 1, loadingY1, canvas.fontHeight() + 4);
            canvas.graphics.setColor(214, 214, 214);
            canvas.graphics.drawLine(0, loadingTop + 1 + canvas.fontHeight() + 4, loadingY1 - 1, loadingTop + 1 + canvas.fontHeight() + 4);
            canvas.graphics.setColor(107, 107, 107);
            canvas.graphics.drawLine(canvas.screenWidth - loadingY1, loadingBot, canvas.screenWidth, loadingBot);
            canvas.graphics.setColor(82, 82, 82);
            canvas.graphics.fillRect(canvas.screenWidth - loadingY1, loadingBot + 1, loadingY1, canvas.fontHeight() + 4);
            canvas.graphics.setColor(214, 214, 214);
            canvas.graphics.drawLine(canvas.screenWidth - loadingY1, loadingBot + 1 + canvas.fontHeight() + 4, canvas.screenWidth, loadingBot + 1 + canvas.fontHeight() + 4);
            canvas.setFont(0, 1, 16);
            drawShadowText(canvas.centerX, canvas.centerY - canvas.screenHeight / 3, playerNames[boardIndex], 0);
            canvas.graphics.setColor(250, 250, 250);
            canvas.drawText(0, canvas.centerX, canvas.centerY - canvas.screenHeight / 3, playerNames[boardIndex], 0);
            canvas.setFont(0, 1, 16);
            drawShadowText(canvas.centerX, canvas.centerY + canvas.screenHeight / 3 - 1, playerNames[boardIndex], 0);
            canvas.graphics.setColor(250, 250, 250);
            canvas.drawText(0, canvas.centerX, canvas.centerY + canvas.screenHeight / 3 - 1, playerNames[boardIndex], 0);
            canvas.setFont(0, 1, 8);
            canvas.graphics.setColor(txtCol, txtCol, txtCol);
            canvas.drawText(0, canvas.centerX, canvas.centerY - canvas.fontHeight() / 2 + 1, new StringBuffer().append(canvas.texts[12]).append(" 0").toString(), 0);
            refreshScreen();
            canvas.delay(130);
        }
        canvas.releaseKey(48);
        canvas.releaseKey(keyFire);
    }

    /**
     * Direction equal to emptyCell (0) lays the ship down the rows, otherwise along the columns;
     * cells store the ship size.
     */
    final void fillShipCells(int c, int d, int shipSize, int direction) {
        for (int i = 0; i < shipSize; i++) {
            if (direction == emptyCell) {
                boardGrid[boardIndex][c + i][d] = shipSize;
            } else {
                boardGrid[boardIndex][c][d + i] = shipSize;
            }

            // Orientation and size are indexed by shipSize - 2, so sizes start at 2.
            cellMarks[boardIndex][shipSize - 2] = direction;
            bonusTable[boardIndex][shipSize - 2] = shipSize;
        }
    }

    // Writes a ship of the given size onto board "dir", or clears it when erase is set
    final void setShipCells(int c, int d, int shipSize, int direction, int dir, boolean erase) {
        cellMarks[dir][shipSize - 2] = direction;
        for (int i = 0; i < shipSize; i++) {
            if (direction == emptyCell) {
                if (erase) {
                    boardGrid[dir][c + i][d] = 0;
                } else {
                    boardGrid[dir][c + i][d] = shipSize;
                }
            } else if (erase) {
                boardGrid[dir][c][d + i] = 0;
            } else {
                boardGrid[dir][c][d + i] = shipSize;
            }
        }

        // Only while rowSum is below 3 does each placement raise it and set shots and ammo for
        // that slot to 6.
        if (!erase && (rowSum < 3)) {
            rowSum++;
            playerShots[rowSum]++;
            playerShots[rowSum] = 6;
            playerAmmo[rowSum] = 6;
        }
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Clearing the display and setting pauseRequested makes refreshScreen show the pause screen on
     * resume.
     */
    public final void pauseApp() {
        display.setCurrent(null);
        canvas.pauseRequested = true;
        notifyPaused();
    }

    public final void run() {
        playGame();
    }

    public final void startApp() {
        // Any exception from setting the display is swallowed, so startApp never fails.
        try {
            display.setCurrent(canvas);
        } catch (Exception e) {
        }
    }
}
