package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
	boolean redrawPending;
	boolean[] slotUsed;
	int selectedWeapon;
	int flashCell;
	int[] flashDelays;
	int textDuration;
	int shipSpriteBase;
	int boardOffsetY;
	int cellWidth;
	int cellHeight;
	int boardOffsetX;
	int messageIndex;
	boolean[] cpuHitDone;
	int cpuFirstY;
	boolean cpuHunting;
	int[] cpuHitAxis;
	int[] cpuHitX;
	int[] cpuHitY;
	int cpuFirstX;
	int cpuStep;
	boolean shotChosen;
	boolean cpuSearching;
	long cpuTimer;
	int cpuTries;
	int cpuDirection;
	boolean cpuWaiting;
	int themeOffset;
	int scrollOffset;
	int activeFlashCell;
	int playerScore;
	int cpuScore;
	public GameCanvas canvas;
	int shotCount;
	int dirDown;
	boolean paused;
	int menuIndex;
	int menuSize;
	boolean soundOn;
	boolean helpClosed;
	boolean exitRequested;
	int themeFrameCount;
	int fadeState;
	int textBrightness;
	int firstLine;
	int levelNumber;
	int playerHits;
	int cpuHits;
	int turnCount;
	int theme;
	static int boardSize = 13;
	int cpuHitCount;
	int cpuHitIndex;
	int dirLeft;
	boolean cpuMode;
	int cpuLastCell;
	int[][][] boardGrid;
	int probeBack;
	int probeAhead;
	int keySelect;
	int boardIndex;
	int page;
	int pageStep;
	boolean searchExhausted;
	int dirRight;
	int wrapLine;
	int lineHeight;
	int[][] cellOffsetX;
	int[][] cellOffsetY;
	int[][] altOffsetX;
	int[][] altOffsetY;
	int[][] cellMarks;
	int[] weaponStock;
	int barHeight;
	int direction;
	int blinkPhase;
	int[] weaponPattern;
	int cursorX;
	int cursorY;
	int keyFire2;
	String[] lines;
	int lineCount;
	int roundNumber;
	int textMargin;
	boolean optionOn;
	int dirUp;
	boolean cpuLocked;
	int activeSide = 1;
	int[] cellStates;
	long[] cellTimes;
	int maxFlashes;
	int textScreens;
	int linesPerPage;
	int cursorDelay;

	// Marks the free cells of a five-cell cross around the cursor
	final void drawTargetMarks()
	{
		// Reads five cells on each axis, from cursor - 2 to cursor + 2. The cursor must stay at
		// least two cells from every edge of boardGrid.
		int x1 = cursorX - 2;
		if (theme == 1 | theme == 2)
		{
			canvas.graphics.setColor(255, 0, 0);
		}
		else
		{
			// blinkPhase 1 gives full 255, and blinkPhase 0 dims the channel to 120.
			canvas.graphics.setColor(255, 255 - 135 * (1 - blinkPhase), 0);
		}

		for (int i = 0; i < 5; i++)
		{
			int status;
			// Only cells holding 0 or 2..5 get a mark; any other value is left undrawn.
			if ((status = boardGrid[boardIndex][x1][cursorY]) == 0
				| status >= 2 & status <= 5
			)
			{
				// Each cell sits cellWidth + 1 pixels apart, because of a one-pixel gap. For
				// example, with cellWidth 8, x = 3 lands at boardOffsetX + 27.
				canvas.graphics.drawRoundRect(boardOffsetX + cellWidth * x1 + x1 + 1, boardOffsetY + cellHeight * cursorY + cursorY, 7, 7, 10, 10);
				canvas.graphics.fillRect(boardOffsetX + cellWidth * x1 + x1 + 4, boardOffsetY + cellHeight * cursorY + cursorY + 3, 2, 2);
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
				canvas.graphics.drawRoundRect(boardOffsetX + cellWidth * cursorX + cursorX + 1, boardOffsetY + cellHeight * y1 + y1, 7, 7, 10, 10);
				canvas.graphics.fillRect(boardOffsetX + cellWidth * cursorX + cursorX + 4, boardOffsetY + cellHeight * y1 + y1 + 3, 2, 2);
			}
			y1++;
		}
	}

	final void drawShipOutline()
	{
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
				canvas.graphics.setColor(255 - (135 * (1 - blinkPhase)),
					0,
					0);
			}
			else
			{
				canvas.graphics.setColor(255 - (135 * (1 - blinkPhase)),
					255 - (135 * (1 - blinkPhase)),
					0);
			}
		}
		canvas.graphics.drawRoundRect(boardOffsetX + cellWidth * x1 + x1 + 1, boardOffsetY + cellHeight * y1 + y1, 7, 7, 10, 10);
		canvas.graphics.fillRect(boardOffsetX + cellWidth * x1 + x1 + 4, boardOffsetY + cellHeight * y1 + y1 + 3, 2, 2);

		// Draws three cells on each side of the cursor along the other axis. Every second cell is
		// shifted one cell toward the facing direction, which makes a zigzag. The cursor must be
		// at least three cells, plus one for the shift, from the edges.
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
				// flip alternates, so the 1st and 3rd cells on each side are shifted and the 2nd
				// is not. The shifted cell's status is read from the shifted position.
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
					canvas.graphics.setColor(255 - (135 * (1 - blinkPhase)), 0, 0);
					canvas.graphics.drawRoundRect(
						boardOffsetX + cellWidth * newX + newX + 1 + len,
						boardOffsetY + cellHeight * newY + newY + 0,
						7, 7, 10, 10);
					canvas.graphics.fillRect(
						boardOffsetX + cellWidth * newX + newX + 1 + len + 3,
						boardOffsetY + cellHeight * newY + newY + 0 + 3,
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
					canvas.graphics.setColor(255 - (135 * (1 - blinkPhase)), 0, 0);
					canvas.graphics.drawRoundRect(
						boardOffsetX + cellWidth * newX + newX + 1 + len,
						boardOffsetY + cellHeight * newY + newY + 0,
						7, 7, 10, 10);
					canvas.graphics.fillRect(
						boardOffsetX + cellWidth * newX + newX + 1 + len + 3,
						boardOffsetY + cellHeight * newY + newY + 0 + 3,
						2, 2);
				}
			}
		}
		else
		{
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
					canvas.graphics.setColor(255 - (135 * (1 - blinkPhase)), 0, 0);
					canvas.graphics.drawRoundRect(
						boardOffsetX + cellWidth * newX + newX + 1 + 0,
						boardOffsetY + cellHeight * newY + newY + len,
						7, 7, 10, 10);
					canvas.graphics.fillRect(
						boardOffsetX + cellWidth * newX + newX + 1 + 0 + 3,
						boardOffsetY + cellHeight * newY + newY + len + 3,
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
					canvas.graphics.setColor(255 - (135 * (1 - blinkPhase)), 0, 0);

					canvas.graphics.drawRoundRect(
						boardOffsetX + cellWidth * newX + newX + 1 + 0,
						boardOffsetY + cellHeight * newY + newY + len,
						7, 7, 10, 10);
					canvas.graphics.fillRect(
						boardOffsetX + cellWidth * newX + newX + 1 + 0 + 3,
						boardOffsetY + cellHeight * newY + newY + len + 3,
						2, 2);
				}
			}
		}
	}

	final void drawShipBody()
	{
		int x1 = cursorX;
		int y1 = cursorY;
		int status;
		if (theme == 1 | theme == 2)
		{
			canvas.graphics.setColor(255 - (135 * (1 - blinkPhase)),
				0,
				0);
		}
		else
		{
			canvas.graphics.setColor(255 - (135 * (1 - blinkPhase)),
				255 - (135 * (1 - blinkPhase)),
				0);
		}
		// Walks ten cells from the cursor in the facing direction: 1 down, 2 left, 3 up, 4 right.
		// All ten must lie inside boardGrid.
		for (int i = 0; i < 10; i++)
		{
			if ((status = boardGrid[boardIndex][x1][y1]) == 0
				| status >= 2 & status <= 5
			)
			{
				canvas.graphics.drawRoundRect(boardOffsetX + cellWidth * x1 + x1 + 1, boardOffsetY + cellHeight * y1 + y1, 7, 7, 10, 10);
				canvas.graphics.fillRect(boardOffsetX + cellWidth * x1 + x1 + 4, boardOffsetY + cellHeight * y1 + y1 + 3, 2, 2);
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

	final void drawShipByType()
	{
		// Pattern values other than 1..3 draw nothing.
		switch (weaponPattern[selectedWeapon])
		{
			case 1:
				drawTargetMarks();
				break;
			case 2:
				drawShipOutline();
				break;
			case 3:
				drawShipBody();
				break;
		}
	}

	final void runCreditsScreen()
	{
		canvas.setFont(0, 0, 8);
		//If not playing, word wrap the story as appropriate
		if (!cpuMode)
		{
			loadStory(roundNumber, canvas.width - 4);
			// The page holds as many lines as fit between the top and bottom bars.
			linesPerPage = (canvas.height - (barHeight + barHeight)) / canvas.fontHeight();
		}

		int i = 0;
		while (!exitRequested)
		{
			if (!cpuMode)
			{
				canvas.clearScreen(1, true);
				if (canvas.pressedKey == keySelect)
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
				if (canvas.pressedKey == keyFire2)
				{
					canvas.graphics.setColor(0, 0, 0);
					canvas.graphics.fillRect(0, 0,
						canvas.width, canvas.height);
					// Brightness moves in steps of 40 between 0 and 240. State 1 fades in and then
					// holds (0). State 2 fades out, then moves the page and fades back in.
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
					// i keeps its value after the loop. The check below uses it to tell whether
					// the lines on this page reached the end of the text.
					for (i = 0; i < linesPerPage
						& firstLine + i < lineCount; i++)
					{
						canvas.drawText(0, 1, barHeight + 1 + (i * canvas.fontHeight()),
							lines[firstLine + i], canvas.defaultAnchor);
					}
				}

				int glow;
				glow = canvas.abs(canvas.sin((int)((System.currentTimeMillis() >> 5) % 360)));
				// The clamp keeps 150 + glow at or below 250, within the colour range.
				if (glow > 100) glow = 100;
				canvas.graphics.setColor(150 + glow, 150 + glow, 0);
				canvas.setFont(0, 1, 8);
				canvas.drawText(1, 4, canvas.height - 1, canvas.texts[16], 2);
				canvas.drawText(1, canvas.width - 4, canvas.height - 1, canvas.texts[48], -2);
				canvas.setFont(0, 0, 8);
				drawGlowBar(canvas.centerX - 15, canvas.height - 11, true, true, 150 + glow, 150 + glow, 0);

				if (firstLine + i < lineCount)
				{
					if (canvas.pressedKey == keyFire2)
					{
						updateBattle(false);
					}
				}
				else
				{
					if (canvas.pressedKey == keyFire2)
					{
						updateBattle(true);
					}
				}
			}
			else
			{
				updateBattle(true);
			}

			canvas.sleep(130);
			waitFrame();
		}
	}

	final void highlightCell(int x, int y)
	{
		x++;
		y++;
		int offsetX = (boardOffsetX + cellWidth * (x - 1) + (x - 1));
		int offsetY = (boardOffsetY + cellHeight * (y - 1) + (y - 1));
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
		// A status of 30 gives size 3, and slot and index column 1. cellMarks decides which sprite
		// row and offset table are used.
		int shipSlot = canvas.abs(status / 10) - 2;
		int size = canvas.abs(status) / 10;
		int index = shipSpriteBase + size + 10 * cellMarks[boardIndex][shipSlot];

		int offsetX = (boardOffsetX + cellWidth * (x - 1) + (x - 1));
		int offsetY = (boardOffsetY + cellHeight * (y - 1) + (y - 1));

		// When the slot's mark equals activeSide, the alternate offsets are used. The sprite is
		// raised by size - 2 pixels in both cases.
		if (cellMarks[boardIndex][size - 2] == activeSide)
		{
			canvas.drawSprite(index, offsetX + altOffsetX[theme - 1][size - 2], offsetY + altOffsetY[theme - 1][size - 2] - size + 2, canvas.defaultAnchor);
			return;
		}
		canvas.drawSprite(index, offsetX + cellOffsetX[theme - 1][size - 2], offsetY + cellOffsetY[theme - 1][size - 2] - size + 2, canvas.defaultAnchor);
	}

	final void drawScoreBox()
	{
		// The box is sized and centred from the width of the exact string drawn below.
		int boxX = (canvas.centerX) - (canvas.stringWidth(canvas.texts[12] + " 0 " + canvas.texts[13])) / 2 - 6;
		int boxY = canvas.centerY - 4;
		int boxWidth = (canvas.stringWidth(canvas.texts[12] + " 0 " + canvas.texts[13])) + 12;
		int boxHeight = canvas.fontHeight() + 8;
		int shadowSize = 2;
		int cornerRadius = 50;
		int shadowCornerRadius = 20;
		canvas.setFont(0, 1, 8);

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

		canvas.drawText(0, x - 1, y, text, anchor);
		canvas.drawText(0, x + 1, y, text, anchor);
		canvas.drawText(0, x, y - 1, text, anchor);
		canvas.drawText(0, x, y + 1, text, anchor);
	}

	final void drawPlayerLabel(int x, int y)
	{
		canvas.setFont(0, 1, 8);
		if (cursorDelay == 3)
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
		if (optionOn)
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
		// Maps the cell to a flat index of (boardSize - 1) * y + x. For example, x = 3 and y = 2
		// give 12 * 3 - 9 = 27, which is 24 + 3. cellTimes and cellStates must be at least that
		// long for the largest cell used.
		flashCell = (((boardSize - 1) * (y + 1)) - ((boardSize - 1) - x));
		// Only one cell flashes at a time. A different cell is taken only when no cell is active
		// (-1) or a redraw is pending.
		if (activeFlashCell == flashCell | activeFlashCell == -1 | redrawPending)
		{
			activeFlashCell = flashCell;
			// The cell advances one flash step only once the selected weapon's delay has passed
			// since its last step.
			if (System.currentTimeMillis() > cellTimes[flashCell] + flashDelays[selectedWeapon])
			{
				cellTimes[flashCell] = System.currentTimeMillis();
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

	final void showHelpScreen()
	{
		if (!canvas.hasHelp) return;
		while (!helpClosed)
		{
			//Clear the screen
			canvas.clearScreen(1, true);
			canvas.graphics.setColor(50, 50, 50);
			canvas.graphics.fillRect(0, 0, canvas.width, 15); //Header
			canvas.graphics.fillRect(0, canvas.height - 15, canvas.width, canvas.height - 15); //Footer
			//Main area will be black
			canvas.graphics.setColor(0, 0, 0);
			canvas.graphics.fillRect(0, 15, canvas.width, canvas.height - 30); //Between header and footer
			canvas.drawSprite(81,
				canvas.centerX, 25, canvas.centerAnchor);

			drawHeader();
			canvas.graphics.setColor(255, 255, 255);
			canvas.drawText(0, canvas.centerX, 2, canvas.texts[19], 0);
			canvas.drawText(0, 1, canvas.height - canvas.fontHeight(), canvas.texts[16], 1);
			canvas.drawText(0, canvas.width - 1 - canvas.stringWidth(canvas.texts[18]), canvas.height - canvas.fontHeight(), canvas.texts[18], 1);

			canvas.fullRepaint = false;
			updateTransition();

			if (canvas.pressedKey == keyFire2)
			{
				handleMenuInput();
			}
			waitFrame();
			canvas.sleep(130);
		}
		// Offsets are cleared only after the help loop ends.
		themeOffset = 0;
		scrollOffset = 0;
	}

	// Tries the cells around earlier hits until a shot is chosen or no hit is left
	final void searchTarget()
	{
		searchExhausted = false;
		shotChosen = false;
		// The loop runs until a shot is chosen or the hits are exhausted. Each failed hit either
		// moves on to the next recorded hit or, with no stock left for the weapon, is dropped.
		while (!shotChosen & !searchExhausted)
		{
			// Axis 0 tries horizontally, axis 1 vertically, and axis 2 tries all four directions
			// in the order left, up, right, down.
			switch (cpuHitAxis[cpuHitIndex])
			{
				case 0:
					if (probeLeft())
					{
						shotChosen = true;
					}
					else if (probeRight())
					{
						shotChosen = true;
					}
					else if (weaponStock[selectedWeapon] > 0)
					{
						if (cpuHitIndex < cpuHitCount - 1)
						{
							cpuHitIndex++;
							// The probe distances restart for each new hit.
							probeAhead = 0;
							probeBack = 0;
						}
						else
						{
							searchExhausted = true;
						}
					}
					else
					{
						dropTarget(cpuHitIndex);
					}
					break;
				case 1:
					if (probeUp())
					{
						shotChosen = true;
					}
					else if (probeDown())
					{
						shotChosen = true;
					}
					else if (weaponStock[selectedWeapon] > 0)
					{
						if (cpuHitIndex < cpuHitCount - 1)
						{
							cpuHitIndex++;
							probeAhead = 0;
							probeBack = 0;
						}
						else
						{
							searchExhausted = true;
						}
					}
					else
					{
						dropTarget(cpuHitIndex);
					}
					break;
				case 2:
					if (probeLeft())
					{
						shotChosen = true;
					}
					else if (probeUp())
					{
						shotChosen = true;
					}
					else if (probeRight())
					{
						shotChosen = true;
					}
					else if (probeDown())
					{
						shotChosen = true;
					}
					else
					{
						shotChosen = false;
						searchExhausted = true;
					}
					break;
				default:
					break;
			}
		}
		// Fires only when a probe succeeded; otherwise control returns through endSearch.
		if (!searchExhausted)
		{
			takeShot(true);
		}
		else
		{
			endSearch();
		}
	}

	final boolean hasHitShipCell()
	{
		for (int x = 0; x < boardSize; x++)
		{
			for (int y = 0; y < boardSize; y++)
			{
				int status;
				// Values 20..50 inclusive count as ship cells here.
				if ((status = boardGrid[boardIndex][x][y]) >= 20 & status <= 50)
				{
					return true;
				}
			}
		}
		return false;
	}

	// Negates the first cell that holds the given value
	final void negateFirstCell(int value)
	{
		boolean found = false;
		int y = 0;
		// The found check in both loop conditions stops the scan after the first match. y is reset
		// so that each column starts from row 0.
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
			y = 0;
		}
	}

	// Position of the n-th occurrence of the character, or 0 if there is none
	final int indexOfNth(String text, int n, char c)
	{
		// Returns 0 both when the character is missing and when it sits at position 0, so callers
		// cannot tell these apart.
		int result = 0;
		int count = 0;
		for (int pos = 0; pos < text.length() & count < n; pos++)
		{
			if (text.charAt(pos) == c && ++count == n)
			{
				result = pos;
			}
		}
		return result;
	}

	final void applyThemeSettings()
	{
		// Themes other than 1..3 keep the previous values.
		switch (theme)
		{
			case 1:
				maxFlashes = 3;
				themeFrameCount = 6;
				themeOffset = 0;
				break;
			case 2:
				maxFlashes = 3;
				themeFrameCount = 7;
				themeOffset = 3;
				break;
			case 3:
				maxFlashes = 3;
				themeFrameCount = 6;
				themeOffset = 6;
				break;
		}
	}

	// Splits the text into lines that fit the width; its last character gives the display time in seconds
	final String[] wrapText(String text, int width)
	{
		// The array has room for 15 lines only; a text that wraps past that throws an index error.
		String[] result = new String[15];
		for (int i = 0; i < 15; i++)
		{
			result[i] = "";
		}
		wrapLine = 0;
		boolean done = false;
		int start = 0;
		int wordNumber = 1;
		int end = indexOfNth(text, 1, ' ');
		textScreens = 0;
		// The "*" word is a sentinel that marks the end of the text. The trailing space lets
		// indexOfNth find the end of the last real word.
		String marked = text + "* ";
		while (!done)
		{
			String word = marked.substring(start, end);
			// The last character of the text must be a single digit giving seconds; otherwise
			// parseInt throws. The digit is then cut off the line.
			if (word.compareTo("*") == 0)
			{
				textDuration = Integer.parseInt(result[wrapLine].substring(result[wrapLine].length() - 1));
				textDuration *= 1000;
				if (wrapLine > 1)
				{
					// Longer texts are split into screens of two lines, and the duration is
					// divided across them. For example, wrapLine 3 gives (3 + 2) / 2 = 2 screens,
					// so 4 seconds becomes 2000 ms per screen.
					textScreens = (wrapLine + 2) / 2;
					textDuration /= textScreens;
				}
				else
				{
					textScreens = 1;
				}
				result[wrapLine] = result[wrapLine].substring(0, result[wrapLine].length() - 1);
				done = true;
			}
			else
			{
				if (canvas.stringWidth(result[wrapLine] + " " + word) > width - textMargin)
				{
					wrapLine++;
				}
				// Every word, including the first on each line, is stored with a leading space.
				result[wrapLine] = result[wrapLine] + " " + word;
				start = end + 1;
				wordNumber++;
			}
			end = indexOfNth(marked, wordNumber, ' ');
		}
		return result;
	}

	final void resetCpuState()
	{
		cpuLastCell = -1;
		cpuFirstX = -1;
		cpuFirstY = -1;
		cpuLocked = false;
		cpuStep = 0;
		cpuDirection = -1;
		cpuTimer = -1L;
		cpuWaiting = false;
		cpuTries = 0;
		cpuHunting = false;
		cpuSearching = true;
		// Clears ten slots, so cpuHitX, cpuHitY, cpuHitAxis and cpuHitDone must each hold at least
		// ten entries.
		for (int i = 0; i < 10; i++)
		{
			cpuHitX[i] = -1;
			cpuHitY[i] = -1;
			cpuHitAxis[i] = -1;
			cpuHitDone[i] = false;
		}
	}
}
