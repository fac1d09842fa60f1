/*
 * Runs a word-search game on a 10 by 10 letter grid: it picks a subject from the owner's
 * properties, reads that subject's words from a UTF resource, keeps ten of them by length, hides
 * them in the grid along allowed directions and fills the other cells with random letters. The
 * player moves a cursor (STATE_MOVE), confirms it, then turns a direction and sets a length
 * (STATE_DIRECTION); firing reads that run forwards and backwards against the words still unfound.
 * A find marks its cells and a highlight runs along the word a few times before the next word is
 * sought, with timeouts chaining messages, new grids and the end of the game. The fields grid,
 * cursor, direction, wordLength and pendingAction are shared by input, painting and timer
 * handlers. startGame needs countWordLengths before loadWords, and setupScreen needs loadImages
 * before drawBoard.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WordSearchCanvas extends GameScreen implements ActionHandler {
	private String subject;
	private String resourcePath;
	/**
	 * Holds pendingAction while paused so resumeGame can put it back.
	 */
	private int savedState;
	/**
	 * Sound handles stay -1 until initGame loads them.
	 */
	public static int soundFoundId = -1;
	public static int soundFailId = -1;
	public static int soundCursorId = -1;

	// direction bits: x grows to the east, y grows to the south
	public static final int DIR_E = 1;
	/**
	 * Each step left turns 45 degrees counter-clockwise on screen (E to NE to N), which onKeyPress
	 * uses to rotate the selection by shifting.
	 */
	public static final int DIR_NE = 1 << 1;
	public static final int DIR_N = 1 << 2;
	public static final int DIR_NW = 1 << 3;
	public static final int DIR_W = 1 << 4;
	public static final int DIR_SW = 1 << 5;
	public static final int DIR_S = 1 << 6;
	public static final int DIR_SE = 1 << 7;

	/**
	 * Values of pendingAction; onKeyPress has cases only for STATE_MOVE, STATE_DIRECTION and
	 * STATE_PAUSE, so in any other state keys are ignored.
	 */
	public static final byte STATE_MOVE = 1;
	public static final byte STATE_DIRECTION = 2;
	public static final byte STATE_PAUSE = 5;
	public static final byte STATE_TRACK = 6;
	public static final byte STATE_MISS = 11;
	public static final byte STATE_FOUND = 14;

	private Container spriteLayer;
	private Button marker;
	private Button pauseSprite;
	private Button selector;
	private Button menu;
	private Drawable pointerImage;
	private Drawable selectionTile;
	private Drawable boardSprite;
	private Drawable letterTiles;
	private Drawable highlightTile;
	private Drawable cellTile;
	private Drawable buttonLeft;
	private Drawable buttonRight;

	public static int wordCount = 10;
	/**
	 * Set of allowed direction bits; 0xff allows all eight, and both placement and direction
	 * turning skip cleared bits.
	 */
	private int directionMask;
	/**
	 * Counts down on each find; when it reaches zero the next tag-14 timeout reports a cleared
	 * board.
	 */
	private int wordsLeft;
	/**
	 * Indexed by word length, so lengthCounts[4] is how many four-letter words the resource holds.
	 */
	private int[] lengthCounts;

	/**
	 * Start cell of the selection as {column, row}.
	 */
	private int[] cursor = { 0, 0 };
	/**
	 * Cell under the highlight while a found word is traced.
	 */
	private int[] tracer = { 0, 0 };
	private int wordLength;
	private int direction;
	/**
	 * Cells the tracer has moved in the current pass; hits counts finished passes.
	 */
	private int step;
	private int hits;

	private String[] words;
	private String currentWord;
	private Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	/**
	 * Indexed [column][row]; bit 7 set on a letter marks it as part of a found word, and masking
	 * with 0xff7f restores the plain letter.
	 */
	public char[][] grid;

	public static final int BOARD_DIM = 10;
	public static final int TILESIZE = 24;
	public static final int BOARD_EXTENT = BOARD_DIM * TILESIZE;
	public static Image boardImage;

	public void initGame() {
		soundFailId = owner.loadSound("j_fa");
		soundFoundId = owner.loadSound("j_ju");
		soundCursorId = owner.loadSound("g_pi");
	}

	/**
	 * Drops the listener, releases the drawables and clears the shared boardImage so the next
	 * setupScreen builds a new one.
	 */
	public void resetBoard() {
		listener = null;
		letterTiles.release();
		boardSprite.release();
		pointerImage.release();
		selectionTile.release();
		boardSprite.release();
		letterTiles.release();
		highlightTile.release();
		cellTile.release();
		buttonLeft.release();
		buttonRight.release();
		boardImage = null;
	}

	public WordSearchCanvas(GameMenuScreen owner) {
		super(owner);
		// The screen handles its own timer and item events through ActionHandler.
		this.listener = this;
		directionMask = 0xff;
		backgroundColor = new int[] { 0, 0, 24 };
		setBackground(backgroundColor);
		// The subject is chosen here so it is known before startGame reads its word list.
		chooseSubject();
	}

	private void chooseSubject() {
		String[] subjects = new String[10];
		int i;
		// Reads Subject0, Subject1 and so on until a key is missing, so the loop ends with subject
		// null and i holding the number found; the array has room for ten.
		for (i = 0; (subject = owner.getProperty("Subject" + i)) != null; i++) {
			subjects[i] = subject;
		}
		// Picks one of the i subjects found.
		subject = subjects[GameCanvas.random(i)];
		// A subject named Birds, for example, gives the resource path /Birds.utf8.
		resourcePath = "/" + subject + ".utf8";
	}

	/**
	 * Reads the word list once to count words per length; an empty string ends the list and words
	 * of 11 or more letters are not counted.
	 */
	private void countWordLengths() throws IOException {
		lengthCounts = new int[11];
		DataInputStream dis = new DataInputStream(getClass()
				.getResourceAsStream(resourcePath));
		try {
			String word;
			while (null != (word = dis.readUTF())) {
				if (word.equals("")) {
					break;
				}

				if (word.length() < lengthCounts.length) {
					lengthCounts[word.length()]++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			dis.close();
		}
	}

	private void loadWords() {
		int i, k;
		String word;
		// The per-length counts below add up to 3+2+2+1+1+1 = 10, matching this array.
		words = new String[10];
		// how many words of each length are picked
		int[][] wordIndex = { new int[0], new int[0], new int[0], new int[0],
				new int[3], new int[2], new int[2], new int[1],
				new int[1], new int[1], new int[0] };

		// First pass: for each length, draws random positions within that length's words,
		// repeating a draw until it differs from earlier draws of the same length.
		for (int wl = 1; wl < wordIndex.length; wl++) {
			k = 0;
			while (k < wordIndex[wl].length) {
				do {
					wordIndex[wl][k] = GameCanvas.random(lengthCounts[wl]);
					boolean dupe = false;
					for (i = 0; i < k; i++) {
						if (wordIndex[wl][k] == wordIndex[wl][i]) {
							dupe = true;
							break;
						}
					}
					if (!dupe) {
						break;
					}
				} while (true);
				k++;
			}
		}

		int picked = 0;
		int[] from = new int[10];
		// Second pass: rereads the resource, and from[len] counts how many words of that length
		// have gone by, so a word is kept when its position among same-length words was drawn.
		// With wordIndex[5] = {4, 1}, the second and fifth five-letter words are kept, in file
		// order.
		DataInputStream dis = new DataInputStream(getClass()
				.getResourceAsStream(resourcePath));
		try {
			while (true) {
				word = dis.readUTF();
				// Only words shorter than ten letters are matched; an empty word ends the list and
				// an IOException (including end of stream) ends reading.
				if (word.length() < from.length) {
					if (word == null || word.equals("")) {
						break;
					}

					for (i = 0; i < wordIndex[word.length()].length; i++) {
						if (wordIndex[word.length()][i] == from[word
								.length()]) {
							words[picked] = word;
							picked++;
							break;
						}
					}
					from[word.length()]++;
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Renders the whole board into boardImage in three layers: cell backgrounds, then the
	 * selection overlay from paint, then the letters on top so they stay readable over highlights.
	 */
	private void drawBoard() {
		Graphics g = boardImage.getGraphics();
		int ox = 0, oy = 0, i, j, ox2, oy2;
		Button letter = new Button(letterTiles);

		oy = 0;
		for (j = 0; j < BOARD_DIM; j++) {
			ox = 0;
			for (i = 0; i < BOARD_DIM; i++) {
				// the high bit marks letters of found words
				if ((grid[i][j] & (1 << 7)) == 0) {
					cellTile.setFrame(0);
				} else {
					cellTile.setFrame(1);
				}
				// Drawables are painted by their centre, hence the half-tile offset from each
				// cell's corner.
				cellTile.paint(g, ox + TILESIZE / 2, oy + TILESIZE / 2);
				ox += TILESIZE;
			}
			oy += TILESIZE;
		}

		paint(g, 0, 0);

		// The highlight is shown only for this draw and hidden again, so it lives in the rendered
		// image rather than as a standing sprite; subtracting the board bounds turns screen
		// coordinates from cellToPixel back into image coordinates.
		if (pendingAction == STATE_TRACK) {
			selector.show();
			int[] position = cellToPixel(tracer[0], tracer[1]);
			selector.drawAt(TILESIZE / 2 + position[0]
					- boardSprite.getBounds()[0], TILESIZE / 2 + position[1]
					- boardSprite.getBounds()[1], g);
			selector.hide();
		}

		oy2 = 0;
		ox2 = 0;
		for (j = 0; j < BOARD_DIM; j++) {
			ox2 = 0;
			for (i = 0; i < BOARD_DIM; i++) {
				letter.setX(ox2);
				letter.setY(oy2);
				if (grid[i][j] != ' ') {
					// A found 'C' is 'C' with bit 7 set; masking gives 'C' again and frame 2.
					letterTiles.setFrame((grid[i][j] & 0xff7f) - 'A');
					letter.drawAt(0, 0, g);
				}
				ox2 += TILESIZE;
			}
			oy2 += TILESIZE;
		}
	}

	public void setupScreen() {
		// Arms event 16, which onItemEvent handles by taking a life while the player is choosing
		// and re-arming it, so the 99 lives act as a countdown.
		scheduleEvent((short) 48, (byte) 16);
		// The image is static and made once, then reused across new grids.
		if (boardImage == null) {
			boardImage = GameCanvas.createImage(BOARD_EXTENT, BOARD_EXTENT, 0);
		}
		boardSprite = new Drawable(boardImage);
		spriteLayer = new Container(boardSprite.getBounds()[0], boardSprite
				.getBounds()[1], boardSprite.getBounds()[2], boardSprite
				.getBounds()[3]);
		spriteLayer.setDrawable(boardSprite);

		// layoutSprites needs spriteLayer, and drawBoard needs the cell and letter tiles from
		// loadImages, so this order must hold.
		layoutSprites();
		loadImages();
		drawBoard();

		add(spriteLayer);
		cursor[0] = 5;
		cursor[1] = 5;
		menu = new Button(buttonLeft);
		menu.setBottom(screenHeight - 1);
		menu.setX(1);
		add(menu);
	}

	/**
	 * Reads lengths, picks words, fills the grid, builds the screen, then shows the subject; the
	 * tag-18 timeout of that message enters select mode.
	 */
	public void startGame() {
		try {
			countWordLengths();
		} catch (IOException eio) {
		}
		resetLevel();
		fillGrid();
		setupScreen();
		showMessage("Your subject is " + subject, (short) 18, 36);
	}

	private void resetLevel() {
		loadWords();
		wordsLeft = wordCount;
		// Lives also scale the score: a five-letter word found with 80 lives left adds 400.
		setLives(99);
	}

	private void enterSelectMode() {
		scheduleEvent((short) 48, (byte) 16);
		pendingAction = STATE_MOVE;
		// A fresh pointer is made each time, drawn above other sprites (depth 100) and placed on
		// the cursor cell.
		marker = new Button(pointerImage);
		marker.depth = 100;
		updateCursorPosition();
		spriteLayer.add(marker);
		drawBoard();
	}

	private void enterDirectionMode() {
		scheduleEvent((short) 48, (byte) 16);
		pendingAction = STATE_DIRECTION;
		// Each selection starts at the shortest length, 3, pointing north.
		wordLength = 3;
		direction = DIR_N;
		marker.remove();
		marker = new Button(new Drawable(this));
		drawBoard();
	}

	/**
	 * Reads wordLength letters from the cursor along direction, stopping early at the board edge;
	 * on a full-length run x and y end on the last letter read. From (2,3) going east with length
	 * 4 it reads (2,3) to (5,3) and ends at x = 5.
	 */
	private boolean trySelectWord() {
		int x = cursor[0];
		int y = cursor[1];
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		for (i = 0; i < wordLength; i++) {
			buffer.append((char) (grid[x][y] & 0xff7f));
			if (i < wordLength - 1) {
				switch (direction) {
				case DIR_E:
				case DIR_NE:
				case DIR_SE:
					x++;
					break;
				case DIR_W:
				case DIR_NW:
				case DIR_SW:
					x--;
					break;
				}
				switch (direction) {
				case DIR_NW:
				case DIR_N:
				case DIR_NE:
					y--;
					break;
				case DIR_SW:
				case DIR_S:
				case DIR_SE:
					y++;
					break;
				}
			}
			// A step off the board is clamped back and i is set past the end, so the read string
			// is shorter than wordLength.
			if (x < 0) {
				x = 0;
				i = wordLength;
			} else if (x == BOARD_DIM) {
				x = BOARD_DIM - 1;
				i = wordLength;
			}
			if (y < 0) {
				y = 0;
				i = wordLength;
			} else if (y == BOARD_DIM) {
				y = BOARD_DIM - 1;
				i = wordLength;
			}
		}
		String forward = buffer.toString();
		String backward;
		for (i = 0; i < words.length; i++) {
			if (words[i] != null && words[i].equals(forward)) {
				animateWord(i, cursor[0], cursor[1], direction);
				GameMenuScreen.playSound(soundFoundId, 1);
				return true;
			}
		}
		// A reversed match means the word runs the other way, so it is traced from the far end (x,
		// y).
		buffer.reverse();
		backward = buffer.toString();
		for (i = 0; i < words.length; i++) {
			if (words[i] != null && words[i].equals(backward)) {
				// opposite direction: the bit turned by four places
				int opposite = direction << 4;
				// Wraps bits past DIR_SE: DIR_NE (2) becomes 32, DIR_SW, while DIR_SW (32) becomes
				// 512 and then 2, DIR_NE.
				if (opposite > 1 << 7) {
					opposite >>= 8;
				}
				animateWord(i, x, y, opposite);
				GameMenuScreen.playSound(soundFoundId, 1);
				return true;
			}
		}
		marker.remove();
		// A miss wobbles the board and blocks input until the STATE_MISS event returns to select
		// mode.
		showFailure(STATE_MISS);
		return false;
	}

	/**
	 * Scores the find, moves cursor and tracer to the word's start so tracing runs forward, and
	 * nulls the word so it cannot be found twice and drops out of the pause list.
	 */
	private void animateWord(int i, int cx, int cy, int d) {
		wordsLeft--;
		addScore(getLives() * words[i].length());
		cursor[0] = cx;
		cursor[1] = cy;
		tracer[0] = cx;
		tracer[1] = cy;
		direction = d;
		currentWord = words[i];
		words[i] = null;
		pendingAction = STATE_TRACK;
		step = 0;
		hits = 0;
		selector = new Button(0, 0, highlightTile);
		selector.listener = this;
		selector.depth = 13;
		// The highlight raises event 12 every three ticks; onItemEvent advances it one cell per
		// event.
		selector.scheduleEvent((short) 3, (byte) 12);
		selector.hide();
		spriteLayer.add(selector);
		marker.remove();
		grid[cx][cy] |= 1 << 7;
		int j = 0;
		// Marks wordLength cells from the start, stopping at the board edge.
		do {
			grid[cx][cy] |= 1 << 7;
			switch (direction) {
			case DIR_E:
			case DIR_NE:
			case DIR_SE:
				cx++;
				break;
			case DIR_W:
			case DIR_NW:
			case DIR_SW:
				cx--;
				break;
			}
			switch (direction) {
			case DIR_NW:
			case DIR_N:
			case DIR_NE:
				cy--;
				break;
			case DIR_SW:
			case DIR_S:
			case DIR_SE:
				cy++;
				break;
			}
			j++;
		} while (j < wordLength && cx >= 0 && cy >= 0
				&& cx < BOARD_DIM && cy < BOARD_DIM);
		drawBoard();
	}

	private void loadImages() {
		Image strip = null;
		try {
			switch (38) {
			case 8:
				strip = GameMenuScreen.loadImage("wbt610.png");
				break;
			default:
				strip = GameMenuScreen.loadImage("wb.png");
			}
		} catch (Exception e) {
		}
		// Both menu labels are 72 by 14 pixel pieces of the same strip.
		buttonLeft = new Drawable(strip, 0, 0, 72, 14, 1);
		buttonRight = new Drawable(strip, 72, 0, 72, 14, 1);
		try {
			strip = GameMenuScreen.loadImage("alpha.png");
		} catch (Exception e) {
		}
		pointerImage = new Drawable(strip, 120, 96, TILESIZE, 72, 1);
		selectionTile = new Drawable(strip, TILESIZE * 4, TILESIZE * 4,
				TILESIZE, TILESIZE, 1);
		highlightTile = new Drawable(strip, TILESIZE * 3, TILESIZE * 4,
				TILESIZE, TILESIZE, 1);
		// The cell tile has two frames: 0 for a plain cell, 1 for a cell of a found word.
		cellTile = new Drawable(strip, TILESIZE * 2, TILESIZE * 4, TILESIZE,
				TILESIZE, 2);

		letterTiles = new Drawable(false);
		final int stripWidth = strip.getWidth();
		int x = 0, y = 0;
		// Cuts 26 letter tiles row by row, wrapping when the next tile would pass the strip's
		// width; a 120-pixel strip gives x = 0, 24, 48, 72, 96, then wraps to the next row.
		for (int i = 0; i < 26; i++) {
			FrameImage letter = new FrameImage(0, 0, strip, new int[] { x, y,
					TILESIZE, TILESIZE }, null);
			letterTiles.addFrame(letter);
			if (x + TILESIZE < stripWidth) {
				x += TILESIZE;
			} else {
				x = 0;
				y += TILESIZE;
			}
		}
	}

	private void fillGrid() {
		// Spaces mark empty cells: placement may write over them, and only cells still blank
		// afterwards get a random letter.
		grid = new char[BOARD_DIM][BOARD_DIM];
		for (int j = 0; j < BOARD_DIM; j++) {
			for (int i = 0; i < BOARD_DIM; i++) {
				grid[i][j] = ' ';
			}
		}

		placeWords();

		for (int j = 0; j < BOARD_DIM; j++) {
			for (int i = 0; i < BOARD_DIM; i++) {
				if (grid[i][j] == ' ') {
					grid[i][j] = (char) (GameCanvas.random(26) + 'A');
				}
			}
		}
	}

	/**
	 * Places the pointer on the cursor cell, offset by the pointer image's own bounds.
	 */
	private void updateCursorPosition() {
		int[] position = cellToPixel(cursor[0], cursor[1]);
		marker.position[0] = position[0]
				- pointerImage.getBounds()[0];
		marker.position[1] = position[1]
				- pointerImage.getBounds()[1];
	}

	/**
	 * Turns a cell into screen pixels from the board's origin; cell (3,2) lies 72 and 48 pixels
	 * from the origin.
	 */
	private int[] cellToPixel(int x, int y) {
		int[] position = new int[2];
		position[0] = x * TILESIZE + boardSprite.getBounds()[0];
		position[1] = y * TILESIZE + boardSprite.getBounds()[1];
		return position;
	}

	private void showFailure(byte action) {
		GameMenuScreen.playSound(soundFailId, 1);
		// The board wobbles one pixel either side of its x position; onItemEvent clears the
		// animation and relays it out afterwards.
		Animation wiggle = new FlashAnimation(spriteLayer, 15);
		wiggle.setParam(3, 2);
		wiggle.setParam(1, spriteLayer.position[0] - 1);
		wiggle.setParam(0, spriteLayer.position[0] + 1);
		wiggle.setParam(10220222, 127);
		spriteLayer.setAnimation(wiggle);
		// Setting pendingAction to the given state means no key case matches until the event with
		// that value arrives.
		scheduleEvent((short) 12, action);
		pendingAction = action;
	}

	private void layoutSprites() {
		spriteLayer.position[0] = centerX;
		// Centres the board across and puts a third of the spare height above it; a 320-pixel
		// screen with a 240-pixel board gives y = 26.
		spriteLayer.setY((screenHeight - spriteLayer.getBounds()[3]) / 3);
	}

	/**
	 * Timeouts of shown messages chain the game: 14 after a find goes to select mode or, when no
	 * words remain, to the cleared message; 15 leads to 19, which builds a new subject and grid
	 * into the existing image and shows the subject with tag 18; 17 ends the game.
	 */
	public void onTimeout(Button button) {
		switch (button.getTag()) {
		case 14:
			if (wordsLeft == 0) {
				showMessage("Board cleared!", (short) 15, 36);
			} else {
				enterSelectMode();
			}
			break;
		case 15:
			showMessage("New grid...", (short) 19, 36);
			break;
		case 17:
			endGame();
			break;
		case 18:
			enterSelectMode();
			break;
		case 19:
			chooseSubject();
			try {
				countWordLengths();
			} catch (IOException eio) {
				eio.printStackTrace();
			}
			resetLevel();
			fillGrid();
			drawBoard();
			cursor[0] = 5;
			cursor[1] = 5;
			showMessage("Your subject is " + subject, (short) 18, 36);
			break;
		default:
			super.onTimeout(button);
		}
	}

	public void onItemEvent(Button button, int event) {
		switch (event) {
		case STATE_MISS:
			enterSelectMode();
			button.scheduleEvent((short) 48, (byte) 16);
			break;
		// One tracer step; a pass ends after wordLength steps or at the edge, the tracer jumps
		// back to the start, and after the last pass the found message takes over.
		case 12:
			switch (direction) {
			case DIR_E:
			case DIR_NE:
			case DIR_SE:
				tracer[0]++;
				break;
			case DIR_W:
			case DIR_NW:
			case DIR_SW:
				tracer[0]--;
				break;
			}
			switch (direction) {
			case DIR_NW:
			case DIR_N:
			case DIR_NE:
				tracer[1]--;
				break;
			case DIR_SW:
			case DIR_S:
			case DIR_SE:
				tracer[1]++;
				break;
			}
			step++;
			if (step == wordLength || tracer[0] < 0 || tracer[0] == BOARD_DIM
					|| tracer[1] < 0 || tracer[1] == BOARD_DIM) {
				step = 0;
				hits++;
				tracer[0] = cursor[0];
				tracer[1] = cursor[1];
				int maxHits = 0;
				switch (38) {
				case 8:
				case 10:
				case 11:
					maxHits = 2;
					break;
				default:
					maxHits = 3;
				}
				if (hits == maxHits) {
					selector.remove();
					marker.remove();
					showMessage("Found '" + currentWord + "'!", (short) 14, 36);
					pendingAction = STATE_FOUND;
					drawBoard();
					return;
				}
			}
			selector.scheduleEvent((short) 3, (byte) 12);
			drawBoard();
			break;
		case 16:
			// In other states the countdown only re-arms without costing a life.
			if (pendingAction != STATE_MOVE && pendingAction != STATE_DIRECTION) {
				button.scheduleEvent((short) 48, (byte) 16);
				break;
			}
			setLives(getLives() - 1);
			if (getLives() == 0) {
				showMessage("Out of time!", (short) 17, 36);
				break;
			}
			button.scheduleEvent((short) 48, (byte) 16);
			break;
		}
		// Runs after every handled event so a finished wobble leaves the board back in place.
		layoutSprites();
		spriteLayer.setAnimation(null);
	}

	public void onKeyPress(int keyCode) {
		switch (pendingAction) {
		case STATE_DIRECTION:
			// Pound and star are checked as raw keys before mapping to game actions.
			switch (keyCode) {
			case GameCanvas.KEY_POUND:
			case GameCanvas.KEY_STAR:
				pauseGame();
				return;
			}
			break;
		case STATE_PAUSE:
			switch (keyCode) {
			case GameCanvas.KEY_POUND:
			case GameCanvas.KEY_STAR:
				resumeGame();
				return;
			}
			break;
		}

		int action = owner.getGameAction(keyCode);
		switch (pendingAction) {
		case STATE_DIRECTION:
			switch (action) {
			case GameCanvas.FIRE:
			case GameCanvas.KEY_NUM5:
				trySelectWord();
				try {
					// The board is saved after every fire, found or not.
					saveGame();
				} catch (Exception e) {
				}
				break;
			case GameCanvas.LEFT:
			case GameCanvas.KEY_NUM4:
				do {
					// Counter-clockwise turn wrapping from DIR_SE to DIR_E, repeated until an
					// allowed bit is reached; from DIR_N (4) one press gives DIR_NW (8).
					if (direction < DIR_SE) {
						direction <<= 1;
					} else {
						direction = DIR_E;
					}
				} while (0 == (direction & directionMask));
				GameMenuScreen.playSound(soundCursorId, 1);
				break;

			case GameCanvas.RIGHT:
			case GameCanvas.KEY_NUM6:
				do {
					// Clockwise turn wrapping from DIR_E to DIR_SE, with the same skipping.
					if (direction > DIR_E) {
						direction >>= 1;
					} else {
						direction = DIR_SE;
					}
				} while (0 == (direction & directionMask));
				GameMenuScreen.playSound(soundCursorId, 1);
				break;

			case GameCanvas.DOWN:
			case GameCanvas.KEY_NUM8:
				// Selection length is kept between 3 and 9.
				if (wordLength > 3) {
					wordLength--;
				}
				GameMenuScreen.playSound(soundCursorId, 1);
				break;

			case GameCanvas.UP:
			case GameCanvas.KEY_NUM2:
				if (wordLength < 9) {
					wordLength++;
				}
				GameMenuScreen.playSound(soundCursorId, 1);
				break;

			case 15:
			case GameCanvas.KEY_NUM1:
				pauseGame();
				return;
			}
			drawBoard();
			break;

		case STATE_MOVE:
			switch (action) {
			case GameCanvas.FIRE:
			case GameCanvas.KEY_NUM5:
				enterDirectionMode();
				GameMenuScreen.playSound(soundCursorId, 1);
				break;

			case GameCanvas.UP:
			case GameCanvas.KEY_NUM2:
				// Cursor movement wraps around the edges: up from row 0 goes to row 9.
				if (cursor[1] > 0) {
					cursor[1]--;
				} else {
					cursor[1] = BOARD_DIM - 1;
				}
				break;

			case GameCanvas.RIGHT:
			case GameCanvas.KEY_NUM6:
				if (cursor[0] < BOARD_DIM - 1) {
					cursor[0]++;
				} else {
					cursor[0] = 0;
				}
				break;

			case GameCanvas.LEFT:
			case GameCanvas.KEY_NUM4:
				if (cursor[0] > 0) {
					cursor[0]--;
				} else {
					cursor[0] = BOARD_DIM - 1;
				}
				break;

			case GameCanvas.DOWN:
			case GameCanvas.KEY_NUM8:
				if (cursor[1] < BOARD_DIM - 1) {
					cursor[1]++;
				} else {
					cursor[1] = 0;
				}
				break;

			case 15:
			case GameCanvas.KEY_NUM1:
				pauseGame();
				return;
			}
			updateCursorPosition();
			break;
		case STATE_PAUSE:
			switch (action) {
			case 15:
			case GameCanvas.KEY_NUM1:
				resumeGame();
				return;
			}
			break;
		}
	}

	private void placeWords() {
		int ox, oy;
		// two draws that only advance the random sequence
		GameCanvas.random(BOARD_DIM);
		GameCanvas.random(BOARD_DIM);
		// Shuffles a copy so words are placed in random order; the shared words array keeps its
		// order.
		String[] toPlace = new String[wordCount];
		System.arraycopy(words, 0, toPlace, 0, wordCount);
		for (int p = 0; p < toPlace.length; p++) {
			int q = GameCanvas.random(wordCount);
			String tmp = toPlace[q];
			toPlace[q] = toPlace[p];
			toPlace[p] = tmp;
		}
		// For each word, tries start cells row by row from a random cell, wrapping at the edges,
		// so all 100 cells are tried once before the word is given up.
		for (int w = 0; w < toPlace.length; w++) {
			String word = toPlace[w];
			int sy = GameCanvas.random(BOARD_DIM);
			int sx = GameCanvas.random(BOARD_DIM);
			boolean placed;
			ox = sx;
			oy = sy;
			placed = false;
			do {
				if (tryPlaceWord(word, ox, oy)) {
					placed = true;
				}
				ox++;
				if (ox == BOARD_DIM) {
					ox = 0;
				}
				if (placed || ox == sx) {
					oy++;
					if (oy == BOARD_DIM) {
						oy = 0;
					}
					if (placed || oy == sy) {
						break;
					}
				}
			} while (true);
			if (!placed) {
				toPlace[w] = null;
			}
		}
	}

	/**
	 * Reuses the direction field as an index 1 to 8 that moves on by one per call, so successive
	 * attempts start from different directions; it starts random when it is 0.
	 */
	private boolean tryPlaceWord(String word, int ox, int oy) {
		if (direction == 0) {
			direction = GameCanvas.random(8) + 1;
		} else {
			direction++;
			if (direction > 8) {
				direction = 1;
			}
		}
		int start = direction;
		// directions are tried as indexes 1..8, starting at the stored one; index n stands for
		// the bit 1 << (n - 1), so 1 is DIR_E and 8 is DIR_SE
		int current = start;
		char[] chars = word.toCharArray();
		do {
			if ((directionMask & (1 << (current - 1))) != 0) {
				int i = ox;
				int j = oy;
				int p;

				for (p = 0; p < chars.length;) {
					if (i < 0 || i >= BOARD_DIM || j < 0 || j >= BOARD_DIM
							|| !(grid[i][j] == ' ' || grid[i][j] == chars[p])) {
						// blocked: move on to the next direction
						current++;
						if (current > 8) {
							current = 1;
						}
						break;
					}
					int dirValue = 1 << (current - 1);
					if ((dirValue & DIR_W) > 0 || (dirValue & DIR_NW) > 0
							|| (dirValue & DIR_SW) > 0) {
						i--;
					} else if ((dirValue & DIR_E) > 0 || (dirValue & DIR_NE) > 0
							|| (dirValue & DIR_SE) > 0) {
						i++;
					}
					if ((dirValue & DIR_N) > 0 || (dirValue & DIR_NW) > 0
							|| (dirValue & DIR_NE) > 0) {
						j--;
					} else if ((dirValue & DIR_S) > 0 || (dirValue & DIR_SW) > 0
							|| (dirValue & DIR_SE) > 0) {
						j++;
					}
					p++;
				}
				// Letters are written only after the whole run has been checked, so a failed
				// direction leaves the grid unchanged.
				if (p == chars.length) {
					i = ox;
					j = oy;
					for (int q = 0; q < chars.length; q++) {
						grid[i][j] = chars[q];
						int dv = 1 << (current - 1);
						if ((dv & DIR_W) > 0 || (dv & DIR_NW) > 0
								|| (dv & DIR_SW) > 0) {
							i--;
						} else if ((dv & DIR_E) > 0 || (dv & DIR_NE) > 0
								|| (dv & DIR_SE) > 0) {
							i++;
						}
						if ((dv & DIR_N) > 0 || (dv & DIR_NW) > 0
								|| (dv & DIR_NE) > 0) {
							j--;
						} else if ((dv & DIR_S) > 0 || (dv & DIR_SW) > 0
								|| (dv & DIR_SE) > 0) {
							j++;
						}
					}
					return true;
				}
			} else {
				current++;
				if (current > 8)
					current = 1;
			}
		} while (current != start);
		// Every allowed direction from this cell was blocked.
		return false;
	}

	private void pauseGame() {
		// The board is hidden while paused, and paint lists the remaining words instead.
		spriteLayer.hide();
		pauseSprite = new Button(new Drawable(this));
		add(pauseSprite);
		savedState = pendingAction;
		pendingAction = STATE_PAUSE;
		menu.setDrawable(buttonRight);
	}

	private void resumeGame() {
		pauseSprite.remove();
		spriteLayer.show();
		pendingAction = savedState;
		menu.setDrawable(buttonLeft);
	}

	/**
	 * Draws the overlay for the current state into whatever graphics drawBoard passes, and returns
	 * true in every case.
	 */
	public boolean paint(Graphics g, int x1, int y1) {
		switch (pendingAction) {
		case STATE_DIRECTION:
		case STATE_TRACK:
			int cx = cursor[0], cy = cursor[1];
			// Selection tiles run wordLength cells from the cursor and stop at the board edge.
			for (int i = 0; i < wordLength; i++) {
				int position[] = cellToPixel(cx, cy);
				selectionTile.paint(g, TILESIZE / 2 + position[0]
						- boardSprite.getBounds()[0], TILESIZE / 2
						+ position[1] - boardSprite.getBounds()[1]);
				switch (direction) {
				case DIR_E:
				case DIR_NE:
				case DIR_SE:
					cx++;
					break;
				case DIR_W:
				case DIR_NW:
				case DIR_SW:
					cx--;
					break;
				}
				switch (direction) {
				case DIR_NW:
				case DIR_N:
				case DIR_NE:
					cy--;
					break;
				case DIR_SW:
				case DIR_S:
				case DIR_SE:
					cy++;
					break;
				}
				if (cx < 0 || cx >= BOARD_DIM || cy < 0 || cy >= BOARD_DIM)
					break;

			}
			break;
		case STATE_PAUSE:
			int y;
			switch (38) {
			case 3:
			case 11:
			case 17:
			case 35:
				y = 18;
				break;
			default:
				y = (screenHeight - TILESIZE * wordCount) / 2;
			}
			int ox;
			// Each unfound word gets its own row of tiles, centred across the screen.
			for (int w = 0; w < words.length; w++) {
				if (words[w] != null) {
					ox = (screenWidth - TILESIZE * words[w].length()) / 2;
					for (int c = 0; c < words[w].length(); c++) {
						cellTile.setFrame(0);
						cellTile.paint(g, ox + TILESIZE / 2, y + TILESIZE / 2);
						letterTiles.setFrame(words[w].charAt(c) - 'A');
						letterTiles.paint(g, ox + TILESIZE / 2, y + TILESIZE
								/ 2);
						ox += TILESIZE;
					}
					y += TILESIZE;
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Record layout: 100 grid chars with the row loop outside, score, word count, each word or an
	 * empty string once found, then lives; loadGame reads in the same order.
	 */
	public void saveGame() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		for (int j = 0; j < BOARD_DIM; j++) {
				for (int i = 0; i < BOARD_DIM; i++) {
					dos.writeChar(grid[i][j]);
				}
		}
		dos.writeInt(getScore());
		dos.writeInt(wordCount);
		for (int i = 0; i < wordCount; i++) {
			if (words[i] != null) {
				dos.writeUTF(words[i]);
			} else {
				dos.writeUTF("");
			}
		}
		dos.writeInt(getLives());
		saveRecord(baos.toByteArray());
	}

	public void layoutPanel() {
		panel.flags = 804003;
	}

	public void loadGame() throws Exception {
		DataInputStream dis = loadRecord();
		grid = new char[BOARD_DIM][BOARD_DIM];
		for (int j = 0; j < BOARD_DIM; j++) {
			for (int i = 0; i < BOARD_DIM; i++) {
				grid[i][j] = dis.readChar();
			}
		}
		setScore(dis.readInt());
		wordCount = dis.readInt();
		words = new String[wordCount];
		wordsLeft = 0;
		for (int i = 0; i < wordCount; i++) {
			String word = dis.readUTF();
			// Empty strings are found words, so only the rest count toward wordsLeft.
			if (word.length() > 0) {
				words[i] = word;
				wordsLeft++;
			}
		}
		setLives(dis.readInt());
		// The screen is rebuilt around the loaded grid and play resumes in select mode.
		setupScreen();
		enterSelectMode();
	}
}
