/*
 * Runs a hangman round. A subject is picked from the owner's Subject0, Subject1 and later
 * properties, and a word of the wanted length is drawn from the resource /<subject>.utf8. The
 * player moves a cursor over a lettered grid and fires to guess: right letters fill the guessed
 * array and score, and wrong ones add a layer to a 90-pixel picture until maxWrong is reached.
 * Progress runs through event codes handled in onItemEvent and message tags handled in onTimeout,
 * with pendingAction at 1 only while keys may move the cursor. State is saved after each guess and
 * level, and loadGame reads it back in the same order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HangmanCanvas extends GameScreen implements ActionHandler
	{
	private String subject;
	private int maxWrong = 9, level;
	/**
	 * Indexed [column][row]; bit 0x80 marks a guessed cell and 0 marks a cell past Z.
	 */
	private char[][] grid; 
	private int[] cursorPos = new int[2];
	private Image boardImage, layerImage;
	private int gridRows = 4, gridCols = 7;
	private Drawable cellSprite, cursorSprite, pictureSprite, letterTiles, boardSprite;
	private Button cursorWidget, pictureLabel, wordLabel;
	private Container boardPanel, screenPanel;
	private String resourcePath, answer;
	/**
	 * Holds one slot per answer letter: 0 while unknown, the letter once found, or the letter with
	 * bit 0x80 when revealed after a loss.
	 */
	private char[] guessed;
	private Font letterFont;
	private int[] correctColor = {191,244,122}, wrongColor = {149,0,6};
	private int subjectCount = -1, answerLength, letterWidth, letterHeight, 
				letterGap, wordWidth, lineHeight, wordX, wordY, wrongGuesses;
	/**
	 * Points per letter, indexed by letter minus 'A'; guessCell multiplies them by 10.
	 */
	private int[] letterScores = {1,3,3,2,1,5,2,3,1,8,5,1,3,2,1,3,10,1,1,1,1,4,5,8,1,10};
	private int[] wordLengthCounts; // This keeps track of how many 3,4,5,6,7 etc letter words
									// exist in the currently selected subject
	public static int soundFoundId = -1, soundFailId = -1;

	/**
	 * Only static fields are set here, because the GameScreen constructor calls this before this
	 * class's instance field initialisers run, and those would overwrite anything set in instance
	 * fields.
	 */
	public void initGame()
		{
		soundFoundId = owner.loadSound("j_ju");
		soundFailId = owner.loadSound("j_fa");
		}

	/**
	 * Releases sprites that buildScreen creates, so this must only run after buildScreen.
	 */
	public void resetBoard()
		{
		listener = null;
		letterTiles.release();
		boardSprite.release();
		boardImage = null;
		}

	public void layoutPanel()
		{
		panel.flags = 804003;
		}

	public HangmanCanvas(GameMenuScreen owner)
		{
		super(owner);
		listener = this;
		backgroundColor = new int[]{0,0,0};
		switch(38)
			{
			case 3: 
				gridRows = 3;
				gridCols = 9;
				break;
			default:
				gridRows = 4;
				gridCols = 7;
			}

		setBackground(backgroundColor);
		loadSubject();
		}

	private void layoutGridCells()
		{
		switch(38)
			{
			case 2: letterFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL); break;
			case 5: letterFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL); break;
			case 3: letterFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL); break;
			default: letterFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			}
		letterWidth = letterFont.stringWidth("M");
		letterHeight = letterFont.getHeight();
		// Example: an 'M' 7 pixels wide gives a gap of 2, so a 4-letter word is 4*7+3*2 = 34
		// pixels wide.
		letterGap = Math.max(letterWidth/3, 1);
		wordWidth = letterWidth*answerLength + letterGap*(answerLength-1);
		lineHeight = letterHeight + letterGap;
		wordX = 0;
		wordY = 0;
		}

	/**
	 * Reads UTF strings until an empty one or the end of the resource, where the exception raised
	 * is printed and ends the loop. A 3-letter word increments wordLengthCounts[3], and words of
	 * 11 or more letters are not counted.
	 */
	private void countSubjectWords() throws IOException
		{
		wordLengthCounts = new int[11];
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
		String s;
		int j;

		try
			{
			do { 
				s = dis.readUTF();
				if(s == null || s.equals("")) return;

				j = s.length();
				if(j < wordLengthCounts.length) wordLengthCounts[j]++;
				} while(true);
			}
		catch(IOException e)
			{
			e.printStackTrace();
			}
		finally
			{
			dis.close();
			}
		}

	/**
	 * Returns the i-th word of the given length in file order: with three 4-letter words and an i
	 * of 1, the first is skipped and the second returned. Null is returned if none is found or
	 * reading fails.
	 */
	private String loadWord(int length)
		{
		int i = GameCanvas.random(wordLengthCounts[length]);
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
		String word;
	
		try
			{
			do { 
				word = dis.readUTF();
				if(word.length() == length)
					{
					if(i == 0) 
						{
						return word;
						}
					i--;
					}
				} while(word != null && !word.equals(""));
			}
		catch(IOException e)
			{
			}
		finally
			{
			try { dis.close(); } catch(IOException e) {}
			}
		return null;
		}

	/**
	 * Fills the grid row by row from A; with 4 rows of 7, the last two cells of row 3 stay 0.
	 */
	private void buildGrid()
		{
		char c = 'A';
		grid = new char[gridCols][gridRows];
		for(int i = 0; i < gridRows; i++)
		for(int j = 0; j < gridCols; j++)
			{
			if(c <= 'Z')
				{
				grid[j][i] = c;
				}
			c++;
			}
		}

	private void drawGrid()
		{
		int i, j, x, y;
		Button cell = new Button(letterTiles);
		Graphics g = boardImage.getGraphics();
		g.setColor(255,255,255);
		g.fillRect(0, 0, 255, 255);
		y = 0;
		x = 0;
		for(i = 0; i < gridRows; i++)
			{
			x = 0;
			for(j = 0; j < gridCols; j++)
				{
				if((grid[j][i] & 0x80) == 0)
					{
					// Frame 1 is used for cells with the guessed bit set.
					cellSprite.setFrame(0);
					}
				else
					{
					cellSprite.setFrame(1);
					}
				cellSprite.paint(g, x+12, y+12);
				cell.setX(x);
				cell.setY(y);
				if(grid[j][i] != 0)
					{
					// 0xFF7F clears the guessed bit before the letter becomes a frame index: 'C'
					// marked as 0xC3 gives 0x43, which is frame 2.
					letterTiles.setFrame((grid[j][i] & 0xFF7F)-65);
					cell.drawAt(0,0,g);
					}
				x += 24;
				}
	
			y += 24;
			}
		}

	public void buildScreen()
		{
		screenPanel = new Container();
		// The lives display and its label are dropped from the HUD, because this game ends through
		// wrong guesses, not lives.
		super.livesDisplay.release();
		livesLabel.release();
		int i;

		try { loadSprites(); }
		catch(Exception e) {}

		// The image allows 24 pixels per cell, which is 168 by 96 for the 7-by-4 grid.
		boardImage = GameCanvas.createImage(24*gridCols, 24*gridRows, 0);

		// Replays layers 0 to wrongGuesses so that a loaded game shows its picture at the saved
		// stage.
		for(i = 0; i <= wrongGuesses; i++)
			{
			loadLayer(i);
			}

		pictureLabel = new Button(0,0,pictureSprite);
		pictureLabel.setRight(screenWidth-10);
		pictureLabel.setY(10);
		screenPanel.add(pictureLabel);

		boardSprite = new Drawable(boardImage);
		boardPanel = new Container(boardSprite.getBounds()[0], boardSprite.getBounds()[1], boardSprite.getBounds()[2], boardSprite.getBounds()[3]);
		boardPanel.setDrawable(boardSprite);
		boardPanel.setX((screenWidth-boardSprite.getBounds()[2])/2);
		boardPanel.setBottom(screenHeight);
		screenPanel.add(boardPanel);
		drawGrid();
		layoutGridCells();
		// The word label draws through this object's paint method.
		wordLabel = new Button(new Drawable(this));
		screenPanel.add(wordLabel);

		add(screenPanel);
		// layoutWord needs boardPanel, pictureLabel and the sizes from layoutGridCells, so it
		// comes after them.
		layoutWord();
		cursorPos[0] = 0;
		cursorPos[1] = 0;
		cursorWidget = new Button(cursorSprite);
		boardPanel.add(cursorWidget);
		positionCursor();
		}

	public void startGame()
		{
		// A new game always starts at level 4 with a 4-letter word.
		answerLength = 4;
		level = 4;
		answer = loadWord(answerLength);
		wrongGuesses = 0;
		guessed = new char[answerLength];
		buildGrid();
		buildScreen();
		showMessage("Your subject is " + subject, (short)9, 36);
		}

	private void loadLayer(int index)  //Load an image bit from the layers archive
		{
		byte[] data = null;
		Image image = null;
		try
			{
			data = GameMenuScreen.findArchiveEntry(getClass().getResourceAsStream("/layers.dat"), "gb" + index + ".png");
			image = Image.createImage(data, 0, data.length);
			}
		catch(Exception e) {}
		// Layers are drawn over one another in layerImage, so the picture at stage n is layers 0
		// to n; index 0 first fills the 90-pixel square with the background.
		Graphics graphics = layerImage.getGraphics();
		if(index == 0)
			{
			graphics.setColor(backgroundColor[0],backgroundColor[1],backgroundColor[2]);
			graphics.fillRect(0,0,90,90);
			}
		graphics.drawImage(image, 0,0,Graphics.LEFT | Graphics.TOP);
		}

	private void loadSprites() throws Exception
		{
		FrameImage cell;
		Image alphaImage = null;
		int i, l, x = 0, y = 0;
		
		alphaImage = GameMenuScreen.loadImage("alpha.png");

		cursorSprite = new Drawable(alphaImage,120, 96, 24, 24, 1);

		try
			{
			layerImage = GameCanvas.createImage(90,90, 0);
			}
		catch(Exception e) {}
		
		pictureSprite = new Drawable(new FrameImage(layerImage));
		letterTiles = new Drawable(false);
		l = alphaImage.getWidth();
		// Cuts 26 letter tiles of 24 pixels from alpha.png left to right, moving down a row when
		// the next tile would reach the image width: a 120-pixel-wide image gives x values of 0 to
		// 96, five tiles per row.
		for(i = 0; i < 26; i++)
			{
			cell = new FrameImage(0, 0, alphaImage, new int[]{ x,y, 24, 24}, null);
			letterTiles.addFrame(cell);
			if(x+24 >= l) { x = 0; y += 24; }
			else x += 24;
			}

		cellSprite = new Drawable(alphaImage, 48, 96, 24, 24, 2);
		}

	private void showWrongFlash(Button widget, byte action)
		{
		Animation anim = new FlashAnimation(widget, 15);
		anim.setParam(3, 2);
		anim.setParam(1, widget.position[0]-1);
		anim.setParam(0, widget.position[0]+1);
		anim.setParam(10220222, 127);
		widget.setAnimation(anim);

		// The action code comes back later to onItemEvent; storing it in pendingAction also stops
		// onKeyPress from moving the cursor until showBoard sets it to 1 again.
		scheduleEvent((short)12, action);
		pendingAction = action;

		GameMenuScreen.playSound(soundFailId, 1);
		}

	private void layoutWord()
		{
		int availableWidth, width, curY;
		switch(38)
			{
			case 3:
				availableWidth = screenWidth - (wordWidth+pictureLabel.getBounds()[2]);
				width = availableWidth/3;
				if(width < 0) width = 0;
				wordX = width;
				pictureLabel.setRight(screenWidth);
				pictureLabel.setY(0);
				wordY = pictureLabel.getBounds()[3]/2;
				break;
			default:
				// Free width is split in three: a screen of 240 with a word of 60 and a picture of
				// 90 leaves 90, so the word starts at 30 and the picture at 30+60+30 = 120. Free
				// height is split the same way, above the picture and between it and the board.
				availableWidth = screenWidth - (wordWidth+pictureLabel.getBounds()[2]);
				wordX = width = availableWidth/3;
				pictureLabel.setX(wordX+wordWidth+width);
				availableWidth = screenHeight - (pictureLabel.getBounds()[3] + boardPanel.getBounds()[3]);
				curY = width = availableWidth/3;
				pictureLabel.setY(curY);
				boardPanel.setY(curY+pictureLabel.getBounds()[3]+width);
				boardPanel.setX((screenWidth-boardSprite.getBounds()[2])/2);
				// The underline, drawn at wordY+lineHeight, falls at the picture's height.
				wordY = pictureLabel.getHeight() - lineHeight;
			}
		screenPanel.position[0] = 0;
		screenPanel.position[1] = 0;
		}

	public void onKeyPress(int keyCode)
		{
		int action = owner.getGameAction(keyCode);
		// Keys act only while pendingAction is 1, as set by showBoard; during flashes and messages
		// it holds another code.
		switch(pendingAction)
			{
			case 1:
				switch(action)
					{
					case GameCanvas.UP:
					case GameCanvas.KEY_NUM2:
						// Moves wrap around and skip empty cells: going right from Z at column 4
						// of row 3 passes the two empty cells and lands on V at column 0.
						do 
							{
							if(cursorPos[1] > 0) cursorPos[1]--;
							else cursorPos[1] = gridRows-1;
							}	while(grid[cursorPos[0]][cursorPos[1]] == 0);
						break;
					case GameCanvas.DOWN:
					case GameCanvas.KEY_NUM8:
						do
							{
							if(cursorPos[1] < gridRows-1) cursorPos[1]++;
							else cursorPos[1] = 0;
							}	while(grid[cursorPos[0]][cursorPos[1]] == 0);
						break;
					case GameCanvas.LEFT:
					case GameCanvas.KEY_NUM4:
						do
							{
							if(cursorPos[0] > 0) cursorPos[0]--;
							else cursorPos[0] = gridCols-1;
							}	while(grid[cursorPos[0]][cursorPos[1]] == 0);
						break;
					case GameCanvas.RIGHT:
					case GameCanvas.KEY_NUM6:
						do
							{
							if(cursorPos[0] < gridCols-1) cursorPos[0]++;
							else cursorPos[0] = 0;
							}	while(grid[cursorPos[0]][cursorPos[1]] == 0);
						break;
					case GameCanvas.FIRE:
					case GameCanvas.KEY_NUM5:
						guessCell();
						break;
					}
				positionCursor();
				break;
			}
		}

	private void showBoard()
		{
		pendingAction = 1;
		}

	public void onTimeout(Button b)
		{
		// Tag 9 follows the subject message, 6 the win message and 7 the retry prompt; any other
		// tag goes to GameScreen.
		switch(b.getTag())
			{
			case 6:
				showMessage("Now try again...", (short)7, 36);
				break;
			case 9:
				showBoard(); 
				break;
			case 7: 
				// The level stops rising at 9.
				if(level < 9) level++;
				nextLevel(); break;
			default:
				super.onTimeout(b); // Let GameScreen handle it
			}
		}

	private void nextLevel()
		{
		int i;
		loadSubject();
		// random(level-4) is used here at level 5 and above.
		i = GameCanvas.random(level-4);
		// Below level 9 the word length equals the level; at level 9 it is 9 minus i capped at 3,
		// so an i of 4 gives 6.
		if(level == 9) 
			answerLength = 9-(i > 3? 3: i);
		else answerLength = level;
		answer = loadWord(answerLength);
		wrongGuesses = 0;
		guessed = new char[answerLength];
		layoutGridCells();
		loadLayer(0);
		buildGrid();
		drawGrid();
		layoutWord();
		try { saveGame(); } catch(Exception e) { }
		// The subject is announced only when more than one exists, since loadSubject keeps a
		// single subject across levels.
		if(subjectCount > 1) showMessage("Your subject is " + subject, (short)9, 36);
		else showBoard();
		}

	public void onItemEvent(Button source, int msg)
		{
		switch(msg)
			{
			case 2:
				// Event 2 follows a wrong guess: the next layer is drawn, then the picture flashes
				// and sends event 3.
				loadLayer(wrongGuesses);
				showWrongFlash(pictureLabel, (byte)3);
				screenPanel.setAnimation(null);
				layoutWord();
				break;
			case 3:
				// At maxWrong the missing letters are revealed with bit 0x80, so paint shows them
				// in wrongColor, and event 4 later ends the game.
				if(wrongGuesses == maxWrong) 
					{
					for(int i=0; i < answer.length(); i++)
						if(guessed[i] == 0) guessed[i] = (char)(answer.charAt(i)|0x80);
					scheduleEvent((short)72, (byte)4);
					}
				else showBoard(); 
				pictureLabel.setAnimation(null);
				layoutWord();
				break;
			case 5:
				wordLabel.setMode((byte)0);
				showMessage("You did it!", (short)6, 36);
				break;
			case 8:
				boardPanel.setAnimation(null);
				layoutWord();
				pendingAction = 1;
				break;
			case 4:
				endGame();
				break;
			}
		}

	private void guessCell()
		{
		char c = grid[cursorPos[0]][cursorPos[1]];
		if((c&0x80) > 0) // Has this cell already been guessed?
			{
			// A repeated guess costs nothing: it only flashes the board and sends event 8, which
			// returns to the board.
			showWrongFlash(boardPanel, (byte)8);
			return;
			}
		if(answer.indexOf(c) != -1) // Does the answer contain this letter?
			{
			for(int i=0; i < answer.length(); i++) // walk through every character of the answer
				{
				if(answer.charAt(i) == c) 
					{
					guessed[i] = c;
					// Every occurrence scores, so an 'E' at two positions adds 10 twice.
					addScore(letterScores[c-0x41]*10);
					}
				}
			GameMenuScreen.playSound(soundFoundId, 1);
			// On a full match every letter scores once more as a bonus, and the method returns
			// before the cell is marked or the game saved.
			if(new String(guessed).equals(answer))
				{
				for(int i=0; i < answer.length(); i++)
					addScore(letterScores[answer.charAt(i)-0x41]*10);
				pendingAction = 5;
				scheduleEvent((short)72, (byte)5);
				wordLabel.setMode((byte)12);
				return;
				}
			}
		else
			{
			wrongGuesses++;
			showWrongFlash(screenPanel, (byte)2);
			}

		// Right and wrong guesses alike mark the cell, redraw the board and save.
		grid[cursorPos[0]][cursorPos[1]] |= 0x80;
		drawGrid();
		positionCursor();

		try { saveGame(); } catch(Exception e) { }
		}

	private void positionCursor()
		{
		int[] coords;
		coords = cellPosition(cursorPos[0], cursorPos[1]);
		// Subtracting the sprite's bounds origin lines its origin up with the cell corner.
		cursorWidget.position[0] = coords[0]-cursorSprite.getBounds()[0];
		cursorWidget.position[1] = coords[1]-cursorSprite.getBounds()[1];
		}

	private int[] cellPosition(int x, int y)
		{
		int[] position = new int[2];
		// Cells are 24 pixels apart, offset by the board sprite's origin.
		position[0] = x*24 + boardSprite.getBounds()[0];
		position[1] = y*24 + boardSprite.getBounds()[1];
		return position;
		}

	private void loadSubject()
		{
		// A subject is picked on the first call and afterwards only when more than one exists, so
		// a single subject and its word counts are kept.
		if(subjectCount < 0 || subjectCount > 1)
			{
			String[] subjects = new String[10];
			int i;
			// Reads Subject0, Subject1 and so on until a property is missing; the array holds at
			// most 10.
			for(i = 0; (subject = owner.getProperty("Subject" + i)) != null; i++) subjects[i] = subject;
			subjectCount = i;
	
			// random(i) gives the index of one of the i subjects.
			subject = subjects[GameCanvas.random(i)];
			resourcePath = "/" + subject + ".utf8";
			try { countSubjectWords(); }
			catch(IOException e) {}
			}
		}

	/**
	 * Draws one underlined slot per letter, letterWidth+letterGap apart, with found letters in
	 * correctColor and revealed ones in wrongColor; unknown slots get only the underline.
	 */
	public boolean paint(Graphics g, int dx, int dy)
		{
		int i, x, y;
		x = wordX + dx;
		y = wordY;
		g.setFont(letterFont);
		for(i = 0; i < answerLength; i++)
			{
			if(guessed[i] > 0)
				{
				if((guessed[i] & 0x80) == 0)
					{
					g.setColor(correctColor[0], correctColor[1], correctColor[2]);
					g.drawChar((char)(guessed[i] & 0xFF7F), x, y, Graphics.LEFT | Graphics.TOP);
					}
				else
					{
					g.setColor(wrongColor[0], wrongColor[1], wrongColor[2]);
					g.drawChar((char)(guessed[i] & 0xFF7F), x, y, Graphics.LEFT | Graphics.TOP);
					}
				}
			g.setColor(correctColor[0], correctColor[1], correctColor[2]);
			g.drawLine(x, y+lineHeight, x+letterWidth, y+lineHeight);
			x += letterWidth+letterGap;
			}
		return true;
		}

	/**
	 * Writes the grid row by row, then the score, answer, guessed slots, wrongGuesses and level;
	 * loadGame reads them in exactly this order, so the two must change together.
	 */
	public void saveGame() throws Exception
		{
		int i,j;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
   		DataOutputStream dos = new DataOutputStream(baos);
		for(i = 0; i < gridRows; i++)
		for(j = 0; j < gridCols; j++)
			{
			dos.writeChar(grid[j][i]);
			}
		dos.writeInt(getScore());
		dos.writeUTF(answer);
		for(i = 0; i < answerLength; i++) dos.writeChar(guessed[i]);
		dos.writeInt(wrongGuesses);
		dos.writeInt(level);
		saveRecord(baos.toByteArray());
		}

	public void loadGame() throws Exception
		{
		DataInputStream dis = loadRecord();
		int i,j;

		grid = new char[gridCols][gridRows];
		for(i = 0; i < gridRows; i++)
		for(j = 0; j < gridCols; j++)
			{
			grid[j][i] = dis.readChar();
			}
		setScore(dis.readInt());
		answer = dis.readUTF();
		// answerLength comes from the saved word, so the number of guessed slots read matches it.
		answerLength = answer.length();
		guessed = new char[answerLength];
		for(i = 0; i < answerLength; i++) guessed[i] = dis.readChar();
		
		wrongGuesses = dis.readInt();
		level = dis.readInt();
		// buildScreen replays the picture layers up to the loaded wrongGuesses before the board is
		// shown.
		buildScreen();
		showBoard();
		}
	}
