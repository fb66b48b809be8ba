package BattleShip;

import javax.microedition.midlet.MIDlet;

// This part of the MainPRG class draws the title, options, pause, splash,
// intro and help screens, the boards and their markers, and the message boxes.
public class MainPRG extends MIDlet implements Runnable
{
    public GameCanvas canvas;

    boolean  redrawPending;
    boolean [] cellShown;
    int      currentPlayer;
    int     [] playerCombo;
    int      turnCount;      int iconIndex;
    int     [] actionCost;
    boolean  gameOver;

    int boardOffsetY;
    int boardTop;
    int cellWidth,cellHeight;
    int boardOffsetX;
    int bottomMargin;
    boolean exitRequested;
    int [] hitCounts;
    int [] remPlayerShots;

    int frameCount;  int shotCount;
    int currentLevel;
    int turnTimer;
    String[] captainNames;
    int baseTime,remainingTime;
    int difficulty;

    int bestScore;
    int hitsTaken;

    boolean flagY,flagZ;
    boolean exitRequested3;

    int boardHeight,boardWidth;
    int gridRight;
    int boardBottom;
    int helpPage;
    int fuel;
    int theme;
    int attackCount;

    static int 	 boardSize = 13;

    int keyFire;
    int confirmKey;
    String [] playerNames;
    int keySelect;
    int boardIndex;
    int battlePhase;
    boolean active;
    int bestScore2;
    int keySelect2;
    int keyBack;
    boolean blinkOn;
    int lineHeight;

    int [] [] cellOffsetX; int [][] cellOffsetY;
    int [] [] altOffsetX; int [][] altOffsetY;
    int [] orientations;
    int rowSum;
    int colSum;
    int [] shipCounts;
    int [] playerShots;
    int [] playerAmmo;
    int [] movesMade;

    static int hitMultiplier = 2;

    int barHeight;
    boolean [] playerHasShot;
    int keyFire2;
    boolean autoFire;
    int boxWidth;
    boolean gameEnded;
    String helpTitle, helpBody;
    int blinkCounter;
    int activeSide = 1;
    boolean firstDraw;
    int barOffset;
    int helpStage;
    int cursorDelay;
    int [] ready;

    /**
     * Draws the status line for the side being shown: currentPlayer normally, boardIndex when
     * autoFire is on.
     */
    final void drawScore()
    {  
        if(!canvas.shown)
        return;
        canvas.beginPaint();
        canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
     	canvas.graphics.setColor(20,20,20);
     	canvas.setFont(0,1,8);
        // With autoFire the displayed board belongs to boardIndex, so name, ready count and moves
        // are all read from that index instead.
        if(!autoFire)
        canvas.drawText(1,1,1,playerNames[currentPlayer],canvas.anchorTopLeft); 
        else
        canvas.drawText(1,1,1,playerNames[boardIndex],canvas.anchorTopLeft); 
         
        if(!autoFire)
       {
        // The middle label appears only after this player has fired, built from the first four
        // characters of texts[8], so that text must be at least four characters long.
        if(playerHasShot[currentPlayer])  
        canvas.drawText(1,canvas.centerX, 1,
        new StringBuffer().append(canvas.texts[8].
        		substring(0,4)).append(". ").append(Integer.toString(ready[currentPlayer])).toString(),1);

        // Remaining moves are ships times hitMultiplier minus moves made; with 5 ships and a
        // multiplier of 2 after 3 moves this shows 7, and it can go negative.
        canvas.drawText(1,canvas.width-1,1,  Integer.toString((shipCounts[currentPlayer]*hitMultiplier)  -
        		movesMade[currentPlayer]),-1);
        }
        else
        {
        if(playerHasShot[boardIndex])  
        canvas.drawText(1,canvas.centerX,1,  
        new StringBuffer().append(canvas.texts[8].
        		substring(0,4)).append(". ").append
        		(Integer.toString(ready[boardIndex])).toString(),0);
        canvas.drawText(1,canvas.width-1,1,  Integer.toString((shipCounts[boardIndex]*hitMultiplier) 
        		- movesMade[boardIndex]),-1);
        }
        canvas.endPaint();
    }

    /**
     * Runs until flagY is set; helpPage is reset to 1 so the centred label always starts from
     * texts[44].
     */
    final void showTitleMenu()
    {
        if(!canvas.shown)
        return;

        helpPage=1;

        while (!flagY )
        {
            canvas.beginFrame(1, true);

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
            // The band is shifted up by 4 pixels from the text baseline so the white label sits
            // inside it.
            canvas.graphics.fillRect(0,canvas.centerY-(canvas.fontHeight()>>1)-4,canvas.width,canvas.fontHeight());
            canvas.graphics.setColor(255,255,255);
            canvas.drawText(1,canvas.centerX,canvas.centerY-canvas.fontHeight()/2,  canvas.texts[43+helpPage]+" "+canvas.texts[31],0);

     	   canvas.graphics.setColor(20,20,20);
           canvas.setFont(0,1,8);
    	   canvas.drawText(1,4,canvas.height-1,
    	   canvas.texts[16],2);
    	   canvas.drawText(1,canvas.width-4,canvas.height-1,
    	   canvas.texts[18],-2);
           drawColoredBar(10,canvas.centerY - 5,true,true,255,255,255);

            // Only the select key calls updateTransition here, while the options screen calls it
            // on every frame.
            if (canvas.lastKey == keySelect)
            updateTransition();
            if (canvas.lastKey == keyFire2)
            updateModeSelect();

            pollKeys();

            canvas.delay(130);
        }
            canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
    }

    /**
     * Runs until flagZ is set; fuel starts at 1 so the first option row is highlighted on entry.
     */
    final void showOptionsMenu()
    {
        if(!canvas.shown)
        return;

        fuel = 1;

        while (!flagZ )
        {
            canvas.beginFrame(1, true);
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
            drawSecondOption (50+24);

            canvas.graphics.setColor(255,255,255);
            canvas.setFont(0,1,8);

            canvas.drawText(1,4,canvas.height-barHeight-1,
            canvas.texts[16],2);
            canvas.drawText(1,canvas.width-4,canvas.height-barHeight-1,
            canvas.texts[18],-2);

            // Called unconditionally every frame, unlike the title and splash loops, which only
            // call it on keySelect.
            updateTransition();

            if (canvas.lastKey == keyFire2)
            updateStartGame();

            pollKeys();

            canvas.delay(130);
        }
          canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
    }

    /**
     * Draws the inner grid lines of a board; the lines run to gridRight and boardBottom, not to an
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
           // cols is decremented so only interior lines are drawn, and cellH/cellW are incremented
           // because each cell is followed by a one-pixel line; with 13 cells this draws 12 lines
           // each way.
           cols--; cellH++; top--;
           /* horizontal */
           for (attackCount = 1; attackCount <= cols; attackCount++)
           canvas.graphics.drawLine(left,top+(cellH * attackCount),
            gridRight-1,top+(cellH * attackCount));
            /* vertical */
            cellW++; left--;
            for (attackCount = 1; attackCount <= cols; attackCount++)
            canvas.graphics.drawLine(left+(cellW * attackCount)
            ,top,
            left+(cellW * attackCount),
            boardBottom-1);
    }

    /**
     * Draws a centred rounded box holding text, raised or lowered by y1; plainText is forced on
     * while drawing and restored to its previous value afterwards.
     */
    final void showMessageBox(String text,int y1)
    {
        boolean flag=canvas.plainText;
        canvas.plainText=true;
        // bestScore and hitsTaken are reused as the box origin, so their previous values are lost
        // after every message box.
        bestScore = canvas.centerX-canvas.stringWidth(text)/2-6;
        hitsTaken = canvas.centerY-4;
        // The box is 6 pixels wider on each side than the text; the inner white box is inset by 2
        // pixels.
        boxWidth = canvas.stringWidth(text)+12;
        canvas.setFont(0,1,8);
         canvas.graphics.setColor(100,100,100);
         canvas.graphics.fillRoundRect(bestScore,hitsTaken+y1,
         boxWidth,canvas.fontHeight()+8,50,50);
         canvas.graphics.setColor(250,250,250);
         canvas.graphics.fillRoundRect(bestScore+2,hitsTaken+y1+2,
         boxWidth-4, canvas.fontHeight()+4,20,20);
         canvas.graphics.setColor(0,0,0);
        canvas.drawText(0,canvas.centerX,canvas.centerY+2+y1,text,0);
         canvas.plainText=flag;
    }

    final void drawProgress(int left, int top)
    {
        canvas.setFont(0,1,8);

        // cursorDelay selects the highlighted menu row: 2 is this row, 4 and 5 are the nav
        // buttons.
        if (cursorDelay==2)
        canvas.graphics.setColor(255,255,0);
        else
        canvas.graphics.setColor(255,255,255);
        canvas.drawText(1,left,top,
        canvas.texts[24]+":",1);
   
        // A light line with a black line offset one pixel up and right gives a bevelled separator
        // two lines below the label.
        canvas.graphics.drawLine(left+5,top+(lineHeight<<1)+6,canvas.width-left-5,top+(lineHeight<<1)+6);
        
        canvas.graphics.setColor(0,0,0);
        
        canvas.graphics.drawLine(left+6,top+(lineHeight<<1)+5,canvas.width-left-4,top+(lineHeight<<1)+5);
       
        canvas.setFont(0,0,8);
        canvas.graphics.setColor(255,255,255);
        canvas.drawText(1,canvas.width-left,top+lineHeight,
        new StringBuffer().append(Integer.toString(canvas.percent)).append(" %").toString(),
        -1);
    }

    /**
     * Only sets flags; the actual repaint happens wherever redrawPending is checked.
     */
    final void markCurrentCell()
    {
    	redrawPending = true;
        cellShown[currentPlayer] = true;
    }

    /**
     * Each cell is cellWidth plus one pixel of grid line wide, so column i starts at cellWidth*i +
     * i; rows also start one pixel higher.
     */
    final void fillCellHighlight(int i,int j)
    {
        int left = 0,top = 0;

        left = boardOffsetX + (cellWidth* i)  + i; int a = cellWidth,b= cellHeight;

        top = boardTop + (cellHeight * j) + j-1;      

        canvas.graphics.setColor(10,15,100);
        canvas.graphics.fillRect(left + 1, top + 1, a, b);
    }

    /**
     * Both option rows draw with the same layout; only the highlight test and the right-hand text
     * differ.
     */
    final void drawFirstOption(int y)
    {
        if (fuel == 1)
        canvas.graphics.setColor(255,255,255);
        else
        canvas.graphics.setColor(150,150,150);

        canvas.setFont(0,1,8);
        canvas.drawText(1,canvas.centerX-14,y,canvas.texts[32],-1);
        canvas.drawText(1,canvas.centerX,y+4,canvas.texts[35],0);
        canvas.drawText(1,canvas.centerX+14,y+8,canvas.texts[33],1);}

    final void drawSecondOption(int y)
    {
        if (fuel == 2)
        canvas.graphics.setColor(255,255,255);
        else
        canvas.graphics.setColor(150,150,150);

        canvas.setFont(0,1,8);
        canvas.drawText(1, canvas.centerX-14,y,canvas.texts[32],-1);
        canvas.drawText(1,canvas.centerX,y+4,canvas.texts[35],0);
        canvas.drawText(1,canvas.centerX+14,y+8,canvas.texts[32],1);
    }

    /**
     * Paints the theme-coloured frame around the board; barOffset is expected to be zero or
     * negative, since the bottom strip uses -barOffset as its height.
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

        canvas.graphics.fillRect(0,0,canvas.width,boardTop);
        canvas.graphics.fillRect(0,0,boardOffsetX,canvas.height);
        canvas.graphics.fillRect(canvas.width-boardOffsetX,0,boardOffsetX,canvas.height);
         canvas.graphics.fillRect(0,canvas.height+barOffset,canvas.width,-barOffset);
    }

    /**
     * Blocks until confirmKey is pressed, repainting the pause screen every 130 ms; firstDraw is
     * set on exit so the next frame repaints everything.
     */
    final void showPause()
    {
       boolean breakFlag=false;
        while (!breakFlag)
        {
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

           // If the joined line is too wide for the screen, the two texts are split across two
           // lines.
           if(canvas.stringWidth(new StringBuffer().append(canvas.texts[12]).append(" * ").
            append(canvas.texts[13]).toString())<canvas.width)
            {
            	 canvas.drawText(0,canvas.centerX,canvas.centerY-canvas.fontHeight()/2+1,
                new StringBuffer().append(canvas.texts[12]).append(" * ").
                    append(canvas.texts[13]).toString(),0);
           }
            else
            {
       
              canvas.drawText(0,canvas.centerX,canvas.centerY,
                new StringBuffer().append(canvas.texts[12]).append(" *").
                toString(),0);
                canvas.drawText(0, canvas.centerX, canvas.centerY+canvas.fontHeight()*2+1, 
                canvas.texts[13],0);
            }
            if (canvas.isKeyDown(confirmKey))
            {
            // The key is released here so the same press does not trigger the screen that resumes.
            canvas.releaseKey(confirmKey);
            breakFlag = true;
            }
            canvas.refresh(); 
            canvas.delay(130);
        }
        firstDraw = true;
         canvas.paused=false;
    }

    /**
     * Draws a ship sprite whose top-left is on cell (i, j); the sprite id is boardOffsetY + size +
     * 10*orient, so the two orientations are ten ids apart.
     */
    final void drawShipCell(int i, int j, int size,int orient)
    {
        if(!canvas.shown)
            return;
        /* following co-ordinates are on board-rectangle */
        i++; j++;

        // Sizes run from 2 upwards because the offset tables are indexed with size-2 and theme-1;
        // theme must be 1 to 3.
        int spriteId =boardOffsetY+size+10*orient;

        int left = boardOffsetX+cellWidth*(i-1)+i-1;
        int top = boardTop+cellHeight*(j-1)+j-1;

        if(orient==activeSide)
        {
        	canvas.drawImage(spriteId,
            left + altOffsetX[theme-1][size-2],
            top+altOffsetY[theme-1][size-2]-size+2,
            canvas.anchorTopLeft);

         // Frames the ship currently being placed: ship index k has size 5-k, so 5-size==rowSum
         // picks ship rowSum. It blinks white or red depending on blinkCounter.
         if(5-size==rowSum & (battlePhase<5))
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

          if(5-size==rowSum & (battlePhase<5))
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

    /**
     * Draws a 7 by 11 grid of 5-pixel squares, filling in red the cells listed for playerCount 1
     * to 3; other counts draw only empty squares.
     */
    final void drawMarkerGrid(int playerCount)
    {
        int left=0,top=0,cellIndex=0,a=0,b=0;

        /* starting image-coordinates */  
        left=canvas.centerX-1-18; 
        top=canvas.height-18-60+3;

        // check every bit
        boolean set=false;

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
                 
              // cellIndex counts row by row, so index = row*7 + column; for example 24 is row 3,
              // column 3.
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
              canvas.graphics.drawRect(left, top, 5, 5);
              left += 5;
           } 
           /* set new drawing origin */
           left =canvas.centerX-1-18; 
           top += 5;
        }
    }

    final void drawNavButtons(int y)
    {  
       canvas.setFont(0,1,8);  

       if(cursorDelay==4)
       canvas.graphics.setColor(255,255,0);
       else
       canvas.graphics.setColor(255,255,255);
        canvas.drawText(1,5,y,canvas.texts[28],2);

        if(cursorDelay==5)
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
              // With drawCellRect the clip is widened by one pixel on each side so the outline
              // rectangle is not cut off.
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
     * Runs until blinkOn is set and then fades out; lineHeight must be set before drawProgress
     * uses it.
     */
    final void showSplash()
    {
       cursorDelay=1;
       lineHeight= 8;
       boolean    breakFlag=false;
       int shade;
        while (!blinkOn)
        {
            canvas.beginFrame(1, true);

            // Brightness follows a sine of time in 32 ms steps, capped at 80 so the background
            // stays dark.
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
            drawMenuEntry(10,29); 
            drawProgress(10,58);
            drawPlayerLabel(10,87);

            if (canvas.lastKey == keySelect)
            updateTransition();

            drawNavButtons(canvas.height-1);

            if(canvas.lastKey== keyFire2)
            updateOptions();

            pollKeys();

            canvas.delay(120);
        }
        canvas.fade(1, 0, 0,0);
    }

    /**
     * Ship placement screen for player top; it loops until exitRequested3 is set, and bestScore2
     * and active are reset on exit so the hint box appears again next time.
     */
    final void showHelp(int top)
    {
        if(!canvas.shown)
       return;

        clearBoard(top);

        blinkCounter=-1;

        while (!exitRequested3)
        { 
            canvas.beginFrame(1, true);

            canvas.tick();

            canvas.graphics.setColor(190,190,190);
            canvas.graphics.fillRect(0,0,canvas.width,canvas.height);

            canvas.graphics.setColor(255,174,0); 
            canvas.setFont(0,1,8);

            if(theme==2&fuel==1)
            canvas.drawText(1,canvas.centerX,1,canvas.texts[37]+" "+canvas.texts[38],0);
            else
            {
            canvas.graphics.setColor(20,20,20); 
            canvas.drawText(1,canvas.centerX,1,playerNames[top],0);
            }
            drawCellBackground(0,true);

            canvas.graphics.setColor(20,20,20);

            canvas.drawText(1,1,canvas.height-1,canvas.texts[16],2);
            if( battlePhase==5)
            {
             canvas.drawText(1,canvas.width-1,canvas.height-1, canvas.texts[39], 
            -2);
            }
            else
            {
             canvas.drawText(1,canvas.width-1,canvas.height-1,
              canvas.texts[9]+" ("+Integer.toString(5-rowSum)+")",
              -2);
            }
            // Ships 0 to rowSum are drawn, so the ship being placed is included.
            if(battlePhase>0 && (colSum>=2))
            {
            for (int k=0;k<=rowSum ;k++)
            drawShipCell(playerShots[k],playerAmmo[k],5-k,orientations[k]);
            }
            // blinkCounter steps from 0 to 16 and then rests at -1; drawShipCell uses -1 for the
            // white frame.
            if(blinkCounter>=0 & blinkCounter<=15)
            blinkCounter++;
            else
            blinkCounter=-1;
            
            updateTransition();
            
            if((gameEnded & helpPage==1)| (helpPage==2&helpStage==0) && active )  
            {  
            	// The help file is read once per visit: bestScore2 = -1 marks it as loaded. It
            	// skips six lines and takes the seventh and eighth as the title and body.
            	if(bestScore2==0)
            	{
            	canvas.openText(new StringBuffer().append("/help0").
            			append(Integer.toString(canvas.language)).
            	append(".txt").toString());
          	    helpTitle="";helpBody="";   	
         	    for (int x = 0; x < 6;x++)
         	    canvas.readLine();
         	   helpTitle= canvas.readLine();
         	   helpBody=canvas.readLine();
            	bestScore2=-1;
            	}
             canvas.drawOverlay();
         	 showMessageBox(helpTitle,-15);
         	 showMessageBox(helpBody,15);
             if (canvas.isKeyDown(53)|canvas.isKeyDown(keyFire)|canvas.isKeyDown(keyBack)|canvas.isKeyDown(keySelect2))
             {
             active=false; 
             canvas.releaseKey(53);
             canvas.releaseKey(keyFire);
             canvas.releaseKey(keyBack);
             canvas.releaseKey(keySelect2);
             }
             }
            // While the hint box is active, keyFire2 is ignored until any of the listed keys
            // dismisses it.
            if (canvas.lastKey == keyFire2){
            if((gameEnded & helpPage==1)| (helpPage==2&helpStage==0))
            {
            if(!active)
            updateShipPlacement(top);
            }
            else
            updateShipPlacement(top);
            }

            pollKeys();

            canvas.delay(130);
        }
        bestScore2=0;
        active=true;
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

        // Same cell origin as drawShipCell, shifted one pixel right; the cross is 8 pixels wide
        // and assumes cells at least that large.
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

        canvas.graphics.drawRoundRect(boardOffsetX+ 
            cellWidth*(i-1)+i-1+1,
        boardTop+cellHeight*(j-1)+j-1,7,7,30,30);
    }

    /**
     * Shows the intro until one of the listed keys is pressed, then fakes key presses through
     * updateTransition before starting the game.
     */
    final void showIntro()
    {
       canvas.displayState=1;
       canvas.displayStep=0;
       
       prepareBoards();
   
       canvas.loadImage(100,"/pics/skull");

       boolean breakFlag=false;
       int moveY=0;

        while (!breakFlag)
        {
            canvas.tick();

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

            if (canvas.isKeyDown(keyFire)|canvas.isKeyDown(keySelect2)|canvas.isKeyDown(keyBack)|canvas.isKeyDown(53)| canvas.isKeyDown(48))
            {canvas.releaseKey(keyFire);
         	 canvas.releaseKey(keySelect2);
            canvas.releaseKey(keyBack);
            canvas.releaseKey(53);
            canvas.releaseKey(48);
            breakFlag = true;
            }
            updateTransition();
            pollKeys(); 
            canvas.delay(130);
        } 
        // Setting lastKey and calling updateTransition replays the keyFire2 and difficulty inputs
        // as if they had been pressed. The order matters because each call reads lastKey.
        canvas.lastKey=keyFire2;
        updateTransition();
        canvas.lastKey=difficulty;
        updateTransition();
        canvas.lastKey=keySelect;

        // The skull image is dropped and garbage collection is requested so its memory is freed
        // before startGame loads the game.
        canvas.images[100]=null;

        System.gc();
        startGame();
    }
}
