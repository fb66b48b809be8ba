package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    boolean roundOver;
    boolean[] turnDone;
    int currentPlayer;
    int hitCounter;
    int levelIndex;
    int[] aimAngles;
    int selection;
    int imageBase;
    int boardY;
    int stepCount;
    int cellSize;
    int boardX;
    int scrollX;
    int scrollY;
    boolean soundOn;
    int[] scores;
    int captainOffset;
    String[] captainNames;
    int boxX;
    int boxY;
    int modeIntro;
    int randomX;
    int randomY;
    public GameCanvas fp;
    int speed;
    int dirDown;
    boolean shotPending;
    int humanScore;
    int cpuScore;
    boolean appExit;
    boolean paused;
    boolean gameOver;
    boolean menuDone;
    boolean helpShown;
    boolean roundEnded;
    boolean inGame;
    boolean placementDone;
    boolean exitRequested;
    int[] timerValues;
    long[] timerStarts;
    int animFrame;
    int animStep;
    int explosionX;
    int explosionY;
    boolean[] shipReady;
    boolean vibrationOn;
    int menuOffset;
    int boardAreaHeight;
    int boardAreaWidth;
    int boardRight;
    int boardBottom;
    int gridStyle;
    int bonusRounds;
    int theme;
    int musicTrack;
    static int gridSize = 13;
    boolean roundStarted;
    int dirLeft;
    boolean autoMode;
    int[][][] grid;
    int[] specialShots;
    String[] playerNames;
    int modeStart;
    int opponent;
    int moveCount;
    int[] targetX;
    int[] targetY;
    String settingsPassword;
    int aiMode;
    int dirRight;
    boolean firstTurn;
    int turnTimer;
    int messageLines;
    boolean demoMode;
    int[] aiSearch;
    int aiStep;
    int aiShotsLeft;
    int[] shipsLeft;
    int[][] shipLengths;
    int[] aiHitX;
    int[] aiHitY;
    int[] shotCount;
    int barHeight;
    int[][] shotRows;
    int[][] shotCols;
    boolean[] canShoot;
    int shipDirection;
    boolean[] hitLastTurn;
    boolean[] sunkLastTurn;
    int placementStep;
    int[] captainLevel;
    int cursorX;
    int cursorY;
    int modeMenu;
    int stage;
    boolean hitPending;
    int[] turnFlags;
    int bonusPoints;
    boolean exit2;
    int[][] savedCells;
    int dirUp;
    int aiLastHit;
    int aiInitialState = 1;
    int extraSettings;
    boolean redrawBackground;
    int boardOffsetY;
    int battleCount;
    int menuIndex;
    int[] shotMode;

    final void loadGameImages()
    {
        String pics = "/pics/";
        String ships = "ship";
        fp.clearBuffer();
        prepareScreen();
        // Frees the title image before the ship images are loaded; showTitleScreen loads it again
        // at index 81.
        fp.images[81] = null;
        System.gc();

        fp.screenId = 12;
        fp.subState = 0;

        switch (theme)
        {
            case 1: fp.pump(0); break;
            case 2: fp.pump(0); break;
            case 3: fp.pump(0); break;
            default: break;
        }
        fp.pump(0);

        // the theme picks the era folder of the ship images
        String era = "";
        switch (theme)
        {
            case 1: era = "1602"; break;
            case 2: era = "1942"; break;
            case 3: era = "2323"; break;
            default: break;
        }

        // Bottom-aligns the board: gridSize cells plus gridSize-1 one-pixel gaps, one more pixel
        // of margin, then shifted by boardOffsetY. With 13 cells of 10 pixels the board spans
        // 13*10+12 = 142 pixels.
        boardY = fp.screenHeight - (gridSize * cellSize + (gridSize - 1)) - 1 + boardOffsetY;
        // Centres the same 142-pixel width horizontally; the shift right halves the leftover
        // space, and one pixel is taken off for the frame.
        boardX = ((fp.screenWidth - (gridSize * cellSize + (gridSize - 1))) >> 1) - 1;

        fp.pump(0);
        // Horizontal ship images go at imageBase plus the length and vertical ones 10 higher, for
        // example length 3 at imageBase+3 and imageBase+13.
        fp.loadImage(imageBase + 2, pics + era + ships + "2h");
        fp.pump(0);
        fp.loadImage(imageBase + 12, pics + era + ships + "2v");
        fp.pump(0);

        fp.loadImage(imageBase + 3, pics + era + ships + "3h");
        fp.pump(0);
        fp.loadImage(imageBase + 13, pics + era + ships + "3v");
        fp.pump(0);

        fp.loadImage(imageBase + 4, pics + era + ships + "4h");
        fp.pump(0);
        fp.loadImage(imageBase + 14, pics + era + ships + "4v");
        fp.pump(0);

        fp.loadImage(imageBase + 5, pics + era + ships + "5h");
        fp.pump(0);
        fp.loadImage(imageBase + 15, pics + era + ships + "5v");
        fp.pump(0);
        fp.loadImage(20, pics + era + "explosion");
        fp.pump(0);
    }

    final void showTitleScreen()
    {
        fp.screenId = 4;
        fp.subState = 0;
        fp.loadImage(81, "/pics/title");
        fp.pump(0);
        prepareScreen();
        fp.pump(0);
        fp.clearBuffer();
        fp.pump(0);
        fp.drawImage(81, fp.centerX, 20, fp.alpha);
        fp.pump(0);
    }

    final void loadSettings()
    {
        fp.openStore("TBSett");
        // An empty store means first run, so defaults are used; field 3 is built from caption 25
        // plus " 1".
        if (fp.recordCount(fp.recordId) == 0)
        {
            speed = 0;
            fp.soundVolume = 100;
            settingsPassword = fp.labels[25] + " 1";
            exit2 = true;
        }
        else
        {
            // The numeric fields are parsed directly, so a non-numeric stored value throws
            // NumberFormatException.
            speed = Integer.parseInt(fp.readField(1));
            fp.soundVolume = Integer.parseInt(fp.readField(2));
            settingsPassword = fp.readField(3);
            // Only the exact text "true" turns exit2 on; any other stored text leaves it off.
            if (fp.readField(4).compareTo("true") == 0)
                exit2 = true;
            else
                exit2 = false;
        }
        fp.closeStore();
    }

    final void loadGameState()
    {
        fp.subState = 0;
        fp.screenId = 12;

        // loadSettings opens and closes the store itself, so the store is opened again for fields
        // 6 to 14.
        loadSettings();
        fp.pump(-30);
        fp.openStore("TBSett");
        int i = 0;
        fp.pump(-30);
        // Fields 6 to 14 exist only after saveGameState has written them; before that they hold
        // the "-1" placeholders from saveSettings, so they parse to -1.
        gridStyle = Integer.parseInt(fp.readField(6));
        fp.pump(-30);
        bonusRounds = Integer.parseInt(fp.readField(7));
        fp.pump(-30);
        theme = Integer.parseInt(fp.readField(8));
        fp.pump(-30);
        playerNames[0] = fp.readField(9);
        fp.pump(-30);
        playerNames[1] = fp.readField(10);
        fp.pump(-30);
        stage = Integer.parseInt(fp.readField(11));
        fp.pump(-30);
        battleCount = Integer.parseInt(fp.readField(12));
        fp.pump(-30);
        captainLevel[0] = Integer.parseInt(fp.readField(13));
        fp.pump(-30);
        captainLevel[1] = Integer.parseInt(fp.readField(14));
        fp.pump(-30);
        fp.closeStore();
        fp.pump(-30);
    }

    public final void playGame()
    {
        fp.startDisplay();
        fp.setupCommands();

        fp.viewTop = 0;
        fp.viewBottom = fp.screenHeight;

        initArrays();

        fp.configure(1, true, false);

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
        fp.loadCaption("/cap0" + Integer.toString(fp.language) + ".txt");
        fp.captionCount = fp.readCount();

        fp.closeCaption();

        fp.loadResource("/pics/battleship.res");
        showTitleScreen();
        initGame();

        appExit = false;
        paused = false;
        placementDone = false;
        gameOver = false;
        menuDone = false;
        roundEnded = false;
        demoMode = false;
        inGame = false;
        helpShown = false;
        exitRequested = false;

        moveCount = 0;
        stage = 1;
        menuIndex = 1;

        loadSettings();

        fp.loadSound(1, "/sound/battleship.mid", "audio/midi");

        // The repaints below are made in the menu mode and then the intro mode before the start
        // mode is set.
        fp.currentMode = modeMenu;
        fp.currentMode = modeMenu;
        repaintScreen();
        fp.currentMode = modeIntro;
        repaintScreen();
        fp.currentMode = modeStart;

        // main loop
        while (!appExit)
            runMainMenu();

        fp.setRunning(1, false);
        fp.setVolume(1, 0, 0, 0);
        this.destroyApp(false);
    }

    final void runMainMenu()
    {
        while (!menuDone)
        {
            fp.graphics.setColor(0, 0, 0);
            fp.graphics.fillRect(0, 0, fp.screenWidth, fp.screenHeight);
            fp.drawImage(81, fp.centerX, fp.centerY - 5, fp.anchor);
            fp.graphics.setColor(255, 255, 255);
            fp.graphics.drawLine(0, fp.centerY + 10, fp.screenWidth, fp.centerY + 10);
            fp.graphics.drawLine(0, fp.centerY + 30, fp.screenWidth, fp.centerY + 30);
            fp.graphics.setColor(36, 90, 114);
            fp.graphics.fillRect(0, fp.centerY + 11, fp.screenWidth, 19);
            fp.graphics.setColor(255, 255, 255);
            fp.setFont(0, 1, 8);
            fp.drawText(0, fp.centerX, fp.centerY + 15, fp.labels[menuIndex], 0);
            // The shade bar at y 0 with above true draws at negative y, so only the part at the
            // top is visible.
            if (fp.currentMode == modeMenu)
                drawShadeBars(0, true, true);

            // no left arrow on the first entry, no right arrow on the last
            switch (menuIndex)
            {
                case 1:
                    drawBarFrame(10, fp.centerY + 17, false, true, 255, 255, 255);
                    break;
                case 5:
                    drawBarFrame(10, fp.centerY + 17, true, false, 255, 255, 255);
                    break;
                default:
                    drawBarFrame(10, fp.centerY + 17, true, true, 255, 255, 255);
                    break;
            }
            repaintScreen();
            if (fp.currentMode == modeMenu)
                menuSelect();
            handleKeys();
            fp.waitFrame(130);
        }
    }

    final int max(int n1, int b2)
    {
        if (n1 > b2)
            return n1;
        return b2;
    }

    final int min(int n1, int b2)
    {
        if (n1 < b2)
            return n1;
        return b2;
    }

    // step 0 picks the ship direction, step 1 moves the ship inside the grid
    final void moveShipCursor(int key)
    {
        if (key == dirUp)
        {
            switch (placementStep)
            {
                case 0:
                    // In the right half of the grid the direction is allowed only if more than two
                    // cells remain before the far edge; in the left half, only if the cursor is
                    // more than two cells from the near edge. For gridSize 13 the split is at 6.
                    if (cursorX > (gridSize - 1) / 2)
                    {
                        if (gridSize - 1 - cursorX > 2)
                            shipDirection = dirUp;
                        break;
                    }
                    if (cursorX > 2)
                        shipDirection = dirUp;
                    break;
                case 1:
                    // The direction is compared with the dirUp..dirLeft fields but switched on the
                    // literals 1 to 4, so those fields must hold 1, 2, 3 and 4 for the cases below
                    // to match.
                    if ((shipDirection == dirUp) | (shipDirection == dirDown))
                    {
                        switch (shipDirection)
                        {
                            // The edge limit on the cursor cell depends on which way the ship
                            // points: one extra cell of margin is needed on the side it extends
                            // toward.
                            case 1: if (cursorY > 1) cursorY--; break;
                            case 3: if (cursorY > 0) cursorY--; break;
                            default: break;
                        }
                        break;
                    }
                    // A horizontal ship keeps its cursor at least four rows from the top and
                    // bottom edges, the reverse of the vertical limits below.
                    if (cursorY > 3)
                        cursorY--;
                    break;
                default:
                    break;
            }
        }
        if (key == dirRight)
        {
            switch (placementStep)
            {
                case 0:
                    if (cursorY > (gridSize - 1) / 2)
                    {
                        if (gridSize - 1 - cursorY > 2)
                            shipDirection = dirRight;
                        break;
                    }
                    if (cursorY > 2)
                        shipDirection = dirRight;
                    break;
                case 1:
                    if ((shipDirection == dirUp) | (shipDirection == dirDown))
                    {
                        // Moving right while the ship is vertical stops three cells short of the
                        // right edge; moving left stops at column 3, keeping the same margin.
                        if (cursorX < gridSize - 1 - 3)
                            cursorX++;
                        break;
                    }
                    switch (shipDirection)
                    {
                        case 2: if (cursorX < gridSize - 1 - 1) cursorX++; break;
                        case 4: if (cursorX < gridSize - 1) cursorX++; break;
                        default: break;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirDown)
        {
            switch (placementStep)
            {
                case 0:
                    if (cursorX > (gridSize - 1) / 2)
                    {
                        if (gridSize - 1 - cursorX > 2)
                            shipDirection = dirDown;
                        break;
                    }
                    if (cursorX > 2)
                        shipDirection = dirDown;
                    break;
                case 1:
                    if ((shipDirection == dirUp) | (shipDirection == dirDown))
                    {
                        switch (shipDirection)
                        {
                            case 1: if (cursorY < gridSize - 1) cursorY++; break;
                            case 3: if (cursorY < gridSize - 1 - 1) cursorY++; break;
                            default: break;
                        }
                        break;
                    }
                    if (cursorY < gridSize - 1 - 3)
                        cursorY++;
                    break;
                default:
                    break;
            }
        }
        if (key == dirLeft)
        {
            switch (placementStep)
            {
                case 0:
                    if (cursorY > (gridSize - 1) / 2)
                    {
                        if (gridSize - 1 - cursorY > 2)
                            shipDirection = dirLeft;
                        break;
                    }
                    if (cursorY > 2)
                        shipDirection = dirLeft;
                    break;
                case 1:
                    if ((shipDirection == dirUp) | (shipDirection == dirDown))
                    {
                        if (cursorX > 3)
                            cursorX--;
                        break;
                    }
                    switch (shipDirection)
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
    final void moveAreaCursor(int key)
    {
        // The cursor stays between 2 and gridSize-3 on both axes, so that a 5x5 area around it
        // always lies inside the grid; for gridSize 13 that range is 2 to 10.
        if (key == dirUp && cursorY > 2) cursorY--;
        if (key == dirRight && cursorX < gridSize - 1 - 2) cursorX++;
        if (key == dirDown && cursorY < gridSize - 1 - 2) cursorY++;
        if (key == dirLeft && cursorX > 2) cursorX--;
    }

    final void moveSingleCursor(int key)
    {
        if (key == dirUp)
        {
            switch (placementStep)
            {
                // Step 0 only sets the direction and lets applyDirection act on it; the cursor
                // moves only in step 1.
                case 0: shipDirection = dirUp; applyDirection(); break;
                case 1:
                    // The cursor cannot step toward the side the ship points to. This relies on
                    // direction values 1 to 4 meaning up, right, down and left, as compared here.
                    if ((cursorY > 0) & (shipDirection != 3))
                        cursorY--;
                    break;
                default: break;
            }
        }
        if (key == dirRight)
        {
            switch (placementStep)
            {
                case 0: shipDirection = dirRight; applyDirection(); break;
                case 1:
                    if ((cursorX < gridSize - 1) & (shipDirection != 4))
                        cursorX++;
                    break;
                default: break;
            }
        }
        if (key == dirDown)
        {
            switch (placementStep)
            {
                case 0: shipDirection = dirDown; applyDirection(); break;
                case 1:
                    if ((cursorY < gridSize - 1) & (shipDirection != 1))
                        cursorY++;
                    break;
                default: break;
            }
        }
        if (key == dirLeft)
        {
            switch (placementStep)
            {
                case 0: shipDirection = dirLeft; applyDirection(); break;
                case 1:
                    if ((cursorX > 0) & (shipDirection != 2))
                        cursorX--;
                    break;
                default: break;
            }
        }
    }

    final void drawMessageBox(int x, int y, String[] lines, int offset)
    {
        fp.graphics.setColor(250, 250, 250);
        fp.graphics.fillRoundRect(boxX, boxY, fp.screenWidth - boxX * 2, fp.fontHeight() * 2 + 4, 30, 30);
        fp.graphics.setColor(50, 50, 50);
        fp.setFont(0, 0, 8);
        // With one or more lines two consecutive entries starting at offset are shown, so lines
        // must hold offset+1; otherwise only lines[0] is drawn, lower in the box. The x and offset
        // arguments are not used for the box itself, which is placed at boxX and boxY.
        if (messageLines >= 1)
        {
            fp.drawText(0, fp.centerX - fp.stringWidth(lines[0 + offset]) / 2, y + 4, lines[0 + offset], 1);
            fp.drawText(0, fp.centerX - fp.stringWidth(lines[1 + offset]) / 2, y + 4 + fp.fontHeight(), lines[1 + offset], 1);
            return;
        }
        fp.drawText(0, fp.centerX - fp.stringWidth(lines[0]) / 2, y + fp.fontHeight() - 3, lines[0], 1);
    }

    // debugging output of a board
    final void printBoard(int player)
    {
        if (player == 0)
            System.out.println("HUMAN PLAYER");
        else
            System.out.println("CPU PLAYER");

        for (int row = 0; row < gridSize; row++)
        {
            for (int col = 0; col < gridSize; col++)
            {
                // grid is indexed [player][col][row] here, so each printed line is one row of the
                // board.
                System.out.print(grid[player][col][row] + "  ");
            }
            System.out.println("");
        }
        System.out.println("");
        System.out.println("");
    }

    final void drawShadeBars(int y, boolean below, boolean above)
    {
        if (below)
        {
            fp.graphics.setColor(80, 80, 80);
            fp.graphics.fillRect(0, y, fp.screenWidth, barHeight);
        }
        if (above)
        {
            fp.graphics.setColor(80, 80, 80);
            fp.graphics.fillRect(0, y - barHeight, fp.screenWidth, barHeight);
        }
    }

    final void resetGame(boolean newGame)
    {
        if (newGame)
        {
            // These extents depend on boardX and boardY, which loadGameImages computes, so that
            // must run before a new game is reset.
            boardRight = fp.screenWidth - boardX;
            boardBottom = fp.screenHeight + boardOffsetY;
            boardAreaHeight = fp.screenHeight - boardY - 1 + boardOffsetY;
            // boardX << 1 is twice the left margin, giving the board width between equal margins
            // minus one pixel.
            boardAreaWidth = fp.screenWidth - (boardX << 1) - 1;

            if (!autoMode)
            {
                for (int y = 0; y < gridSize; y++)
                    for (int x = 0; x < gridSize; x++)
                    {
                        grid[0][y][x] = 0;
                        grid[1][y][x] = 0;
                    }
                captainLevel[0] = 1;
                captainLevel[1] = 1;
                stage = 1;
            }
            roundStarted = false;
            moveCount = 0;
            redrawBackground = true;
        }

        resetFleet();
        resetTargets();
        shotPending = false;
        // Four slots per player for recorded shots; undoLastShot relies on these -1 markers and on
        // shotCount starting at 0.
        for (int z = 0; z < 4; z++)
        {
            shotRows[0][z] = -1;
            shotCols[0][z] = -1;
            savedCells[0][z] = -1;
            shotRows[1][z] = -1;
            shotCols[1][z] = -1;
            savedCells[1][z] = -1;
        }

        shotCount[0] = 0;
        shipsLeft[0] = 4;
        canShoot[0] = true;
        shotMode[0] = 2;
        sunkLastTurn[0] = false;
        hitLastTurn[0] = false;
        turnDone[0] = false;
        shipReady[0] = true;

        shotCount[1] = 0;
        shipsLeft[1] = 4;
        canShoot[1] = true;
        shotMode[1] = 2;
        sunkLastTurn[1] = false;
        hitLastTurn[1] = false;
        turnDone[1] = false;
        shipReady[1] = true;

        shipLengths[0][0] = 2;
        shipLengths[0][1] = 3;
        shipLengths[0][2] = 4;
        shipLengths[0][3] = 5;
        shipLengths[1][0] = 2;
        shipLengths[1][1] = 3;
        shipLengths[1][2] = 4;
        shipLengths[1][3] = 5;

        // The random starting cell is shared by both players' targets.
        randomX = fp.nextRandom(gridSize);
        randomY = fp.nextRandom(gridSize);

        cursorX = 0;
        cursorY = 0;
        shipDirection = 0;
        targetX[0] = randomX;
        targetY[0] = randomY;
        targetX[1] = randomX;
        targetY[1] = randomY;
        specialShots[0] = 5;
        specialShots[1] = 5;

        // currentPlayer and opponent must already be valid indexes 0 or 1, because they index the
        // two-entry arrays.
        turnFlags[currentPlayer] = 1;
        turnFlags[opponent] = 0;
        roundOver = false;
        hitCounter = 0;
        hitPending = false;
        aimAngles[currentPlayer] = 90;
        aimAngles[opponent] = 90;

        firstTurn = true;
        turnTimer = 0;
        humanScore = 0;
        cpuScore = 0;
        bonusPoints = 0;
    }

    // puts back the cell overwritten by the last shot
    final void undoLastShot()
    {
        // The decrement comes first because shotCount points one past the last recorded shot;
        // after it the index names that shot's slot.
        shotCount[currentPlayer]--;

        // Restores the opponent's cell from the slot just vacated, so shotRows, shotCols and
        // savedCells are used as a stack per player. With shotCount at 0 the index becomes -1 and
        // the array access throws, so call this only after at least one shot has been recorded.
        grid[opponent][shotRows[currentPlayer][shotCount[currentPlayer]]][shotCols[currentPlayer][shotCount[currentPlayer]]] =
            savedCells[currentPlayer][shotCount[currentPlayer]];
        // -1 marks the slot as empty again, the same value resetGame writes into all four slots.
        savedCells[currentPlayer][shotCount[currentPlayer]] = -1;
    }

    final void clearBoard(int player)
    {
        for (int y = 0; y < gridSize; y++)
            for (int x = 0; x < gridSize; x++)
            {
                grid[player][y][x] = 0;
            }
    }

    final void initAiState()
    {
        aiMode = 1;
        aiStep = 0;
        for (int z = 0; z < 4; z++)
        {
            // All four search slots start in the same state, aimed at cell (6, 6), the centre of a
            // 13-cell grid.
            aiSearch[z] = aiInitialState;
            aiHitX[z] = 6;
            aiHitY[z] = 6;
        }
        aiShotsLeft = 5;
        aiLastHit = -1;
    }

    final void resetCursor()
    {
        cursorX = 0;
        cursorY = 0;
        aimAngles[currentPlayer] = 90;
        aimAngles[opponent] = 90;
    }

    final void saveSettings()
    {
        fp.openStore("TBSett");
        if (fp.recordCount(fp.recordId) == 0)
        {
            fp.writeEntry(Integer.toString(speed));
            fp.writeEntry(Integer.toString(fp.soundVolume));
            fp.writeEntry(settingsPassword);
            if (exit2)
                fp.writeEntry("true");
            else
                fp.writeEntry("false");
            // reserve the remaining records
            for (int i = 0; i < extraSettings; i++)
                fp.writeEntry("-1");
        }
        else
        {
            fp.writeField(Integer.toString(speed), 1);
            fp.writeField(Integer.toString(fp.soundVolume), 2);
            fp.writeField(settingsPassword, 3);
            if (exit2)
                fp.writeField("true", 4);
            else
                fp.writeField("false", 4);
        }

        fp.closeStore();
    }

    final void saveGameState()
    {
        fp.subState = 0;
        fp.screenId = 12;

        saveSettings();

        fp.pump(-30);
        fp.openStore("TBSett");
        int i = 0;
        // Field 5 marks that a game state is stored; loadGameState does not read it.
        fp.writeField("storytrue", 5);
        fp.pump(-30);
        fp.writeField(Integer.toString(gridStyle), 6);
        fp.pump(-30);
        fp.writeField(Integer.toString(bonusRounds), 7);
        fp.pump(-30);
        // On an even battle count the next theme is stored, so the saved game loads the following
        // era; loadGameState reads it back unchanged.
        if (battleCount % 2 == 0)
            fp.writeField(Integer.toString(theme + 1), 8);
        else
            fp.writeField(Integer.toString(theme), 8);
        fp.pump(-30);
        fp.writeField(playerNames[0], 9);
        fp.pump(-30);
        fp.writeField(playerNames[1], 10);
        fp.pump(-30);
        fp.writeField(Integer.toString(stage), 11);
        fp.pump(-30);
        fp.writeField(Integer.toString(battleCount), 12);
        fp.pump(-30);
        fp.writeField(Integer.toString(captainLevel[0]), 13);
        fp.pump(-30);
        fp.writeField(Integer.toString(captainLevel[1]), 14);
        fp.pump(-30);
        fp.closeStore();
        fp.pump(-30);
    }

    final void placementLoop(int player)
    {
        while (!placementDone)
        {
            if (!autoMode)
            {
                fp.setRunning(1, true);
                if (redrawBackground)
                {
                    fp.graphics.setColor(50, 50, 50);
                    fp.graphics.fillRect(0, 0, fp.screenWidth, 15);
                    // The height passed here reaches past the bottom of the screen and is clipped
                    // there; the bar covers the last 15 pixels.
                    fp.graphics.fillRect(0, fp.screenHeight - 15, fp.screenWidth, fp.screenHeight - 15);
                    switch (theme)
                    {
                        case 1:
                            fp.graphics.setColor(206, 156, 49);
                            fp.graphics.fillRect(0, 15, fp.screenWidth, fp.screenHeight - 30);
                            break;
                        case 2:
                            fp.graphics.setColor(100, 110, 110);
                            fp.graphics.fillRect(0, 15, fp.screenWidth, fp.screenHeight - 30);
                            break;
                        case 3:
                            fp.graphics.setColor(170, 180, 180);
                            fp.graphics.fillRect(0, 15, fp.screenWidth, fp.screenHeight - 30);
                            fp.graphics.setColor(115, 123, 115);
                            fp.graphics.drawLine(0, 18 + fp.imageSizes[30] / 2, fp.screenWidth, 18 + fp.imageSizes[30] / 2);
                            fp.graphics.setColor(222, 222, 222);
                            fp.graphics.drawLine(0, 18 + fp.imageSizes[30] / 2 + 1, fp.screenWidth, 18 + fp.imageSizes[30] / 2 + 1);
                            break;
                        default:
                            break;
                    }
                }
                fp.graphics.setColor(255, 255, 255);
                fp.setFont(0, 1, 8);
                if ((gridStyle == 2) | (bonusRounds == 1))
                    fp.drawText(0, fp.centerX, 2, fp.labels[20] + " " + fp.labels[21], 0);
                else
                    fp.drawText(0, fp.centerX, 2, fp.labels[20] + " " + fp.labels[21] + "-" + playerNames[player], 0);
                fp.drawText(1, fp.centerX, fp.centerY - 27, fp.labels[8] + " " + fp.labels[22], 0);

                drawBarFrame(10, fp.centerY - 25, true, true, 255, 255, 255);

                // soft key labels
                fp.graphics.setColor(250, 250, 250);
                fp.setFont(0, 0, 8);
                // The soft key labels sit on the bottom line, left and right aligned against the
                // screen edges.
                fp.drawText(0, 1, fp.screenHeight - fp.fontHeight(), fp.labels[16], 1);
                fp.drawText(0, fp.screenWidth - 1 - fp.stringWidth(fp.labels[18]), fp.screenHeight - fp.fontHeight(), fp.labels[18], 1);

                // captain name
                fp.graphics.setColor(250, 250, 250);
                fp.setFont(0, 1, 8);
                // The captain index is captainOffset plus a level from 1 upward, minus one;
                // captainNames holds nine entries, so that sum must stay below 9.
                fp.drawText(1, fp.screenWidth - (fp.screenWidth - (2 + fp.imageSizes[30] + 2)) / 2, 18, captainNames[captainOffset + captainLevel[player] - 1], 0);
                fp.setFont(0, 0, 8);

                fp.graphics.setColor(255, 255, 255);
                fp.setFont(0, 1, 8);

                // Levels outside 1 to 3 draw no count and no marker grid.
                switch (captainLevel[player])
                {
                    case 1:
                        fp.drawText(0, fp.screenWidth - 10, fp.screenHeight - 30, "9", 0);
                        drawMarkerGrid(1);
                        break;
                    case 2:
                        fp.drawText(0, fp.screenWidth - 10, fp.screenHeight - 30, "7", 0);
                        fp.graphics.setColor(250, 0, 0);
                        drawMarkerGrid(2);
                        break;
                    case 3:
                        fp.drawText(0, fp.screenWidth - 13, fp.screenHeight - 30, "10", 0);
                        fp.graphics.setColor(250, 0, 0);
                        drawMarkerGrid(3);
                        break;
                    default:
                        break;
                }
                repaintScreen();
            }
            // Input is handled only in menu mode or in auto mode, where placement runs without any
            // drawing.
            if (fp.currentMode == modeMenu | autoMode)
                handlePlacementInput(player);
            handleKeys();
            fp.waitFrame(130);
        }
    }
}
