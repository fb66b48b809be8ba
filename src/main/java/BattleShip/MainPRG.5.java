package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    boolean[] cellShown;
    int currentPlayer;
    int[] actionCost;
    int[] cellLayout;
    int cursorTimer;
    int boardOffsetY;
    int cellWidth;
    int cellHeight;
    int cursorCol;
    int[] shipSizes;
    int currentLevel;
    int iconIndex;
    public GameCanvas canvas;
    int bestScore;
    int hitsTaken;
    boolean waiting;
    boolean exitRequested2;
    boolean finished;
    boolean roundEnded;
    boolean exitRequested3;
    boolean dirty;
    int scoreThisTurn;
    boolean[] shipPlaced;
    int theme;
    static int boardSize;
    int cruiserCode;
    int keyFire;
    int keyLeft;
    int destroyerCode;
    int confirmKey;
    int keyLeft2;
    int[][][] boardGrid;
    int[] boardScores;
    boolean soundOn;
    String[] playerNames;
    int boardIndex;
    boolean confirmed;
    int[] cursorColsA;
    int[] cursorColsB;
    boolean active;
    int bestScore2;
    int keySelect2;
    int keyBack;
    int[][] cellOffsetX;
    int[][] cellOffsetY;
    int[][] altOffsetX;
    int[][] altOffsetY;
    int[] shipCounts;
    int[][] cellMarks;
    int[][] bonusTable;
    int[] movesMade;
    int[][] shipRow;
    int[][] shipCol;
    boolean[] playerHasShot;
    int direction;
    boolean[] fireLocked;
    boolean[] fireAllowed;
    int bonusRounds;
    int[] actionType;
    int cursorX, cursorY;
    String[] lines;
    int lastAction;
    boolean autoFire;
    int[] lastPlayerShot;
    int boxWidth;
    int[][] shotGrid;
    int[] ready;

    static {
        boardSize = 13;
    }

    /**
     * Places the cursor at the middle of one edge of the playable area. With boardSize 13 the
     * middle index is (13 - 1) / 2 = 6. A direction outside 1..4 leaves the cursor where it was.
     */
    final void initCursor() {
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
     * canvas must be set before this runs, because iconIndex depends on the screen and font
     * heights.
     */
    final void initState()
    {
        // These tables must be allocated before initShipTables fills them.
        cellOffsetX = new int[3][4];
        cellOffsetY = new int[3][4];
        altOffsetX = new int[3][4];
        altOffsetY = new int[3][4];
        theme = 1;
        currentLevel = 15;
        // This leaves a bottom margin of one font height plus 2 pixels. For example, a 208-pixel
        // screen with a 16-pixel font gives 190.
        iconIndex = canvas.screenHeight - canvas.fontHeight() - 2;
        scoreThisTurn = 0;
        // These are negative device key codes, compared against incoming key events.
        keyLeft2 = -1;
        cruiserCode = -2;
        keyLeft = -3;
        destroyerCode = -4;
        keyBack = -6;
        keySelect2 = -7;
        keyFire = -5;
        // 42 is the character code of '*'.
        confirmKey = 42;
        cellWidth = 8;
        cellHeight = 8;
        bonusRounds = 0;
        soundOn = false;
        autoFire = false;
        confirmed = false;
        active = true;
        // The chained assignment sets all four counters to 0.
        bestScore2 = bestScore = hitsTaken = boxWidth = 0;
    }

    /**
     * Each two-element array is indexed by player, 0 or 1.
     */
    final void initArrays()
    {
        // The board is allocated as 15x15 while boardSize is 13, leaving spare rows and columns
        // around the playable area.
        boardGrid = new int[2][15][15];
        shotGrid = new int[2][8];
        shipRow = new int[2][8];
        shipCol = new int[2][8];
        bonusTable = new int[2][4];
        cellMarks = new int[2][4];
        playerHasShot = new boolean[]{false, false};
        ready = new int[]{0, 0};
        fireAllowed = new boolean[]{false, false};
        fireLocked = new boolean[]{false, false};
        cellShown = new boolean[]{false, false};
        shipPlaced = new boolean[]{false, false};
        cellLayout = new int[]{0, 0};
        actionCost = new int[]{0, 0};
        boardScores = new int[]{0, 0};
        actionType = new int[]{0, 0};
        shipCounts = new int[]{0, 0};
        movesMade = new int[]{0, 0};
        playerNames = new String[]{"", ""};
        lastPlayerShot = new int[]{0, 0};
        cursorColsA = new int[]{0, 0};
        cursorColsB = new int[]{0, 0};
    }

    /**
     * Player 0 moves first and targets board 1, so boardIndex is the other player's board.
     */
    final void resetTurn()
    {
        currentPlayer = 0;
        boardIndex = 1;
    }

    /**
     * This needs the arrays from initState to exist, and it needs canvas and boardOffsetY to be
     * set first.
     */
    final void initShipTables()
    {
        cellOffsetX[0][0] = 0;
        // Each offset is a quarter of the image height, shifted back by one and taken negative.
        // For example, a 20-pixel image gives -(20 >> 2) + 1 = -4.
        cellOffsetY[0][0] = -(canvas.imageHeight(boardOffsetY + 2) >> 2) + 1;
        cellOffsetX[0][1] = 0;
        cellOffsetY[0][1] = -(canvas.imageHeight(boardOffsetY + 3) >> 2) + 1;
        cellOffsetX[0][2] = 0;
        cellOffsetY[0][2] = -(canvas.imageHeight(boardOffsetY + 4) >> 2) + 1;
        cellOffsetX[0][3] = 0;
        cellOffsetY[0][3] = -(canvas.imageHeight(boardOffsetY + 5) >> 2) + 1;
        // The alt offsets are fixed pixel nudges. Only row 0 of the cell offsets depends on image
        // sizes.
        altOffsetX[0][0] = -2;
        altOffsetY[0][0] = -2;
        altOffsetX[0][1] = -2;
        altOffsetY[0][1] = -1;
        altOffsetX[0][2] = -4;
        altOffsetY[0][2] = 0;
        altOffsetX[0][3] = -7;
        altOffsetY[0][3] = 3;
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
        // Each branch reads the board at fixed offsets from the cursor, so the cursor must sit far
        // enough inside the 15x15 board for every offset the chosen attack uses.
        switch (actionType[currentPlayer]) {
            case 1:
                // The single | and & evaluate both sides every time; the result matches || and &&
                // because each side only reads the board.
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
                // The cost follows the number of cells in the pattern: the cross covers the centre
                // plus two cells each way, 9 cells in all.
                actionCost[currentPlayer] = 9;
                return;
            // Type 2 marks the centre plus six cells whose layout depends on direction.
            case 2:
                if ((boardGrid[boardIndex][cursorX][cursorY] == 0) | ((boardGrid[boardIndex][cursorX][cursorY] >= 2) & (boardGrid[boardIndex][cursorX][cursorY] <= 5))) {
                    boardGrid[boardIndex][cursorX][cursorY] = boardGrid[boardIndex][cursorX][cursorY] + 200;
                }
                // Directions 1 and 3 place the extra cells in a row above or below the cursor; 2
                // and 4 place them in a column to the right or left. Any other direction marks
                // only the centre.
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
                if ((boardGrid[boardIndex][cursorX][cursorY] == 0) | ((boardGrid[boardIndex][cursorX][cursorY] >= 2) & (boardGrid[boardIndex][cursorX][cursorY] <= 5))) {
                    boardGrid[boardIndex][cursorX][cursorY] = boardGrid[boardIndex][cursorX][cursorY] + 200;
                }
                if ((boardGrid[boardIndex][cursorX][cursorY] == 0) | ((boardGrid[boardIndex][cursorX][cursorY] >= 2) & (boardGrid[boardIndex][cursorX][cursorY] <= 5))) {
                    boardGrid[boardIndex][cursorX][cursorY] = boardGrid[boardIndex][cursorX][cursorY] + 200;
                }
                // This cost is 7: the centre plus six pattern cells.
                actionCost[currentPlayer] = 7;
                return;
            // Type 3 marks a line of 10 cells that starts at the cursor itself.
            case 3:
                // The cursor needs 9 free cells ahead of it in the chosen direction. With
                // direction 1 and cursorY 6, the line ends at row 15, one past the last index of
                // the 15-wide board.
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
                // The line's cost equals its length of 10 cells.
                actionCost[currentPlayer] = 10;
                return;
        }
        // Any other action type marks nothing and leaves actionCost unchanged.
        return;
    }

    /**
     * n is the 1-based story number and l is the wrap width in pixels. The wrapped lines go into
     * lines, and their count goes into lastAction.
     */
    final void loadStory(int n, int l)
    {
        int lpos;
        String htext;

        int m = 0;
        // lastAction stays 0 until loading ends, so it never reports a partly filled list.
        lastAction = 0;
        canvas.setFont(0, 0, 8);
        // The file name comes from canvas.storyNumber. A value of 3, for example, opens
        // "/story03.txt".
        canvas.openText("/story0" + Integer.toString(canvas.storyNumber) + ".txt");
        lpos = 0;
        // skip the preceding stories, each one ends with a "#" line
        if (n > 1)
        {
            // Reading must continue until a line is exactly "#". For story n, that happens n - 1
            // times.
            for (int j = 1; j < n; j++) {
                htext = "";
                while (htext.compareTo("#") != 0) {
                    htext = canvas.readLine();
                }
            }
        }
        // Reading stops at the next "#" or at the end of the text, whichever comes first.
        while (((!canvas.endOfText) & (m == 0)))
        {
            htext = canvas.readLine();
            if (htext.compareTo("#") != 0)
            {
                // wrap the line to the given width
                while (canvas.stringWidth(htext) > l)
                {
                    // fitLine returns a prefix that fits, and the substring drops exactly that
                    // many characters. The loop ends once the remainder is no wider than l.
                    lines[lpos] = canvas.fitLine(htext, l);
                    htext = htext.substring(lines[lpos].length(), htext.length());
                    lpos++;
                }
                // The final piece that fits, or a line that was short to begin with, is stored as
                // one entry.
                lines[lpos] = htext;
                // lines must have room for every wrapped piece of the story, since lpos only
                // grows.
                lpos++;
            } else {
                m = 1;
            }
        }
        // The text is closed before the count is published.
        canvas.closeText();
        lastAction = lpos;
    }
}
