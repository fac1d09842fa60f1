/*
 * Plays peg solitaire on a 7 by 7 grid held in cells as [x][y]: a peg jumps over a neighbouring
 * peg into an empty hole two cells away, removing it. startGame loads a layout and enters layout
 * selection, and onKeyPress then runs a small state machine in pendingAction: 4 chooses the
 * layout, 1 moves the cursor, 2 waits for a jump direction, and other values leave the cursor
 * where it is. movePeg applies a jump, redraws the off-screen boardImage and then either saves and
 * resets the cursor or, through isSolved and onWin, schedules the end events. onItemEvent shows a
 * message for each scheduled event, and onTimeout acts on the message tags.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PegBoard extends GameScreen {
    /**
     * Pegs on the board when the layout was chosen; it stays fixed during play and sets the size
     * of the bonus.
     */
    private int startPegs = 0;
    /**
     * Pegs still on the board; it equals startPegs only until the first jump.
     */
    private int pegsLeft = 0;

    // 0 = empty hole, 1 = peg, 2 = outside the board
    public byte[][] cells;

    public static Image boardImage;
    public static Image spriteSheet;

    private Container boardGroup;
    private Button cursorButton;
    private Button hintButtonA;
    private Button hintButtonB;

    private Drawable pegSprite;
    private Drawable boardSprite;
    private Drawable cursorSprite;
    private Drawable upArrow;
    private Drawable downArrow;
    private Drawable leftArrow;
    private Drawable rightArrow;

    /**
     * Cell under the cursor as x, y.
     */
    private int[] cursorPos = new int[2];
    /**
     * Peg chosen for a jump, copied from the cursor when fire is pressed.
     */
    private int[] selectedPos = new int[2];
    /**
     * Cell of the first jumping peg, or -1, -1 before any jump; drawBoard highlights it and
     * onTimeout compares the last peg's cell against it.
     */
    private int[] startPos = new int[2];

    private int[] boardColor;
    private int[] gridColor;
    private int[] cursorColor;

    /**
     * Arrow hints for the selected peg: 0 up, 1 down, 2 left, 3 right, matching the direction bits
     * 1, 2, 4, 8.
     */
    private Button[] hintButtons = new Button[4];
    private Container hintGroup;

    /**
     * Layout number 0..6, chosen while pendingAction is 4.
     */
    private int menuIndex;

    public static int soundIdJu = -1;
    public static int soundIdFa = -1;
    public static int soundIdPi = -1;

    /**
     * Loads the three sounds into static ids shared by every PegBoard.
     */
    public void initGame() {
        soundIdJu = owner.loadSound("j_ju");
        soundIdFa = owner.loadSound("j_fa");
        soundIdPi = owner.loadSound("g_pi");
    }

    public void resetBoard() {
        // Releases the sprites made in createSprites; the four arrows are created together, so
        // upArrow alone is checked.
        pegSprite.release();
        boardSprite.release();
        cursorSprite.release();

        if (upArrow != null) {
            upArrow.release();
            downArrow.release();
            leftArrow.release();
            rightArrow.release();
        }

        // Drops the listener set by the constructor and clears the static images, which would
        // otherwise outlive this board.
        listener = null;
        boardImage = null;
        spriteSheet = null;
    }

    public PegBoard(GameMenuScreen screen) {
        super(screen);
        listener = this;
        super.pendingAction = -1;

        // backgroundColor is static on GameScreen, so this colour replaces it for every screen
        // that reads it.
        GameScreen.backgroundColor = new int[]{100, 100, 27};
        boardColor = new int[]{255, 190, 86};
        gridColor = new int[]{65, 42, 7};
        // cursorColor fills the start cell in drawBoard.
        cursorColor = new int[]{65, 41, 7};
        setBackground(GameScreen.backgroundColor);
    }

    public void layoutPanel() {
        panel.flags = 804003;
    }

    /**
     * Paints the whole board into boardImage, which boardSprite shows; it runs again after every
     * jump and every layout change.
     */
    private void drawBoard() {
        Graphics graphics = boardImage.getGraphics();
        graphics.setColor(GameScreen.backgroundColor[0], GameScreen.backgroundColor[1], GameScreen.backgroundColor[2]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int left = 0;
        int y = 0;
        Button peg = new Button(pegSprite);

        for (int row = 0; row < 7; row++) {
            int x = 0;

            for (int col = 0; col < 7; col++) {
                peg.setX(x);
                peg.setY(y);
                // Frame 1 is a peg; case 0 switches to frame 0 and falls through, so holes and
                // pegs share the same drawing, while value 2 draws nothing over the background.
                pegSprite.setFrame(1);

                switch (cells[col][row]) {
                    case 0:
                        // holes use the empty frame and are drawn like pegs
                        pegSprite.setFrame(0);
                    case 1:
                        // Only the first jump's cell gets cursorColor; while startPos is -1, -1 no
                        // cell matches.
                        if ((col == startPos[0]) && (row == startPos[1])) {
                            graphics.setColor(cursorColor[0], cursorColor[1], cursorColor[2]);
                        } else {
                            graphics.setColor(boardColor[0], boardColor[1], boardColor[2]);
                        }

                        graphics.fillRect(x, y, 24, 26);
                        graphics.setColor(gridColor[0], gridColor[1], gridColor[2]);
                        graphics.fillRect(x, y + 24 + 2, 24, 24);
                        peg.drawAt(0, 0, graphics);
                    default:
                        break;
                }

                // Cells are 24 pixels, so 7 columns fill the 168-pixel width of boardImage.
                x += 24;
            }

            y += 24;
        }
    }

    /**
     * Jumps the peg at x, y in one direction bit and leaves the cursor on the landing cell.
     */
    private void movePeg(int x, int y, int direction) {
        GameMenuScreen.playSound(soundIdPi, 1);

        // Before the first jump pegsLeft still equals startPegs, so the start cell is recorded
        // once per game.
        if (pegsLeft == startPegs) {
            startPos[0] = selectedPos[0];
            startPos[1] = selectedPos[1];
            toScreen(startPos[0], startPos[1]);
        }

        // The source empties, the landing cell gains a peg and the jumped peg is removed, so each
        // jump loses one peg and earns 100 points. Every caller passes a single bit that
        // pegDirections reported, so the indexes stay inside the grid.
        cells[x][y] = 0;
        pegsLeft--;
        addScore(100);

        switch (direction) {
            case 1:
                cells[x][y - 2] = 1;
                cells[x][y - 1] = 0;
                cursorPos[0] = x;
                cursorPos[1] = y - 2;
                break;
            case 2:
                cells[x][y + 2] = 1;
                cells[x][y + 1] = 0;
                cursorPos[0] = x;
                cursorPos[1] = y + 2;
                break;
            case 4:
                cells[x - 2][y] = 1;
                cells[x - 1][y] = 0;
                cursorPos[0] = x - 2;
                cursorPos[1] = y;
                break;
            case 8:
                cells[x + 2][y] = 1;
                cells[x + 1][y] = 0;
                cursorPos[0] = x + 2;
                cursorPos[1] = y;
                break;
        }

        // Redrawing comes before isSolved so the final board is on screen when the end events
        // start.
        drawBoard();

        // The game is saved only while a jump remains; a failed save is ignored and play goes on.
        if (!isSolved()) {
            try {
                saveState();
            } catch (Exception ignored) {
            }

            resetCursor();
        }
    }

    /**
     * Solved here means that no peg can jump; two pegs far apart also end the game, and onWin then
     * takes the pegs-remaining branch.
     */
    private boolean isSolved() {
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                if (cells[x][y] == 1) {
                    if (pegDirections(x, y) > 0) {
                        return false;
                    }
                }
            }
        }

        onWin();
        return true;
    }

    /**
     * Removes the cursor and the hint arrows so the finished board shows no input marks.
     */
    public void onWin() {
        if (hintButtonA != null) {
            hintButtonA.remove();
        }

        if (cursorButton != null) {
            cursorButton.remove();
        }

        for (int index = 0; index < 4; index++) {
            if (hintButtons[index] != null) {
                hintButtons[index].remove();
                hintButtons[index] = null;
            }
        }

        if (hintButtonB != null) {
            hintButtonB.remove();
        }

        // One peg left counts as a cleared board. The byte given to scheduleEvent matches an
        // eventId case in onItemEvent, and pendingAction takes the same value, under which
        // onKeyPress only re-places the cursor.
        if (pegsLeft == 1) {
            super.pendingAction = 9;
            scheduleEvent((short) 36, (byte) 9);
            GameMenuScreen.playSound(soundIdJu, 1);
        } else {
            super.pendingAction = 10;
            scheduleEvent((short) 36, (byte) 10);
            GameMenuScreen.playSound(soundIdFa, 1);
        }
    }

    // Bitmask of possible jumps: 1 up, 2 down, 4 left, 8 right; -1 if there is no peg
    public int pegDirections(int x, int y) {
        // Holes and cells outside the board both give -1.
        if (cells[x][y] != 1) {
            return -1;
        }

        int directions = 0;

        // Each direction needs the landing cell empty (0) and the jumped cell a peg (1), so
        // outside cells (2) pass neither test. Example on layout 0: the peg at (3,1) can only jump
        // down into the centre hole, giving 2.
        if (y - 2 >= 0) {
            if (cells[x][y - 2] == 0 && cells[x][y - 1] == 1) {
                directions |= 1;
            }
        }

        if (y + 2 < 7) {
            if (cells[x][y + 2] == 0 && cells[x][y + 1] == 1) {
                directions |= 2;
            }
        }

        if (x - 2 >= 0) {
            if (cells[x - 2][y] == 0 && cells[x - 1][y] == 1) {
                directions |= 4;
            }
        }

        if (x + 2 < 7) {
            if (cells[x + 2][y] == 0 && cells[x + 1][y] == 1) {
                directions |= 8;
            }
        }

        return directions;
    }

    /**
     * Swaps the axes so that layouts written as rows become cells[x][y]; for example, the
     * literal's row 0, column 2 moves to cells[2][0].
     */
    private void transposeGrid() {
        byte[][] transposed = new byte[cells[0].length][cells.length];

        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                transposed[x][y] = cells[y][x];
            }
        }

        cells = transposed;
    }

    /**
     * Builds the board display from cells; startGame calls it after loadLayout, and loadGame calls
     * it after reading the cells.
     */
    private void initBoard() {
        super.scoreLabel.remove();
        livesLabel.remove();

        boardImage = GameCanvas.createImage(168, 192, 0);
        try {
            // If loading fails, spriteSheet keeps its previous value and createSprites uses that.
            spriteSheet = GameMenuScreen.loadImage("soli.png");
        } catch (Exception ignored) {
        }

        // boardGroup takes its size from boardSprite, and toScreen later reads the same bounds.
        boardSprite = new Drawable(boardImage);
        boardGroup = new Container(boardSprite.getBounds()[0], boardSprite.getBounds()[1], boardSprite.getBounds()[2], boardSprite.getBounds()[3]);
        boardGroup.setDrawable(boardSprite);

        centerBoard();
        // The sprites must exist before drawBoard, which paints with pegSprite.
        createSprites();
        drawBoard();
        add(boardGroup);

        // The cursor starts on the centre cell, which lies on the board in every layout.
        cursorPos[0] = 3;
        cursorPos[1] = 3;
        // pegsLeft is recounted from cells; startPegs keeps the value set by loadLayout or read by
        // loadGame.
        pegsLeft = 0;

        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                if (cells[x][y] == 1) {
                    pegsLeft++;
                }
            }
        }

        // Only a board still in the constructor's -1 state, as in loadGame on a new board, gets
        // the cursor at once; startGame sets 4 first, so layout selection shows no cursor.
        if (super.pendingAction == -1) {
            resetCursor();
        }
    }

    /**
     * Accepts layouts 0..6; any other value keeps the previous cells. Example: layout 0 has 32
     * pegs, so startPegs becomes 32.
     */
    private void loadLayout(int layout) {
        switch (layout) {
            case 0:
                cells = new byte[][]{{2, 2, 1, 1, 1, 2, 2}, {2, 2, 1, 1, 1, 2, 2}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 0, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {2, 2, 1, 1, 1, 2, 2}, {2, 2, 1, 1, 1, 2, 2}};
                break;
            case 1:
                cells = new byte[][]{{2, 2, 0, 1, 0, 2, 2}, {2, 2, 1, 1, 1, 2, 2}, {0, 1, 1, 1, 1, 1, 0}, {1, 1, 1, 0, 1, 1, 1}, {0, 1, 1, 1, 1, 1, 0}, {2, 2, 1, 1, 1, 2, 2}, {2, 2, 0, 1, 0, 2, 2}};
                break;
            case 2:
                cells = new byte[][]{{2, 2, 0, 0, 0, 2, 2}, {2, 2, 0, 1, 0, 2, 2}, {0, 0, 1, 1, 1, 0, 0}, {0, 1, 1, 1, 1, 1, 0}, {1, 1, 1, 1, 1, 1, 1}, {2, 2, 0, 0, 0, 2, 2}, {2, 2, 0, 0, 0, 2, 2}};
                break;
            case 3:
                cells = new byte[][]{{2, 2, 0, 1, 0, 2, 2}, {2, 2, 1, 1, 1, 2, 2}, {0, 1, 1, 1, 1, 1, 0}, {0, 0, 0, 1, 0, 0, 0}, {0, 0, 0, 1, 0, 0, 0}, {2, 2, 1, 1, 1, 2, 2}, {2, 2, 1, 1, 1, 2, 2}};
                break;
            case 4:
                cells = new byte[][]{{2, 2, 1, 1, 1, 2, 2}, {2, 2, 1, 1, 1, 2, 2}, {0, 0, 1, 1, 1, 0, 0}, {0, 0, 1, 0, 1, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {2, 2, 0, 0, 0, 2, 2}, {2, 2, 0, 0, 0, 2, 2}};
                break;
            case 5:
                cells = new byte[][]{{2, 2, 0, 0, 0, 2, 2}, {2, 2, 0, 1, 0, 2, 2}, {0, 0, 0, 1, 0, 0, 0}, {0, 1, 1, 1, 1, 1, 0}, {0, 0, 0, 1, 0, 0, 0}, {2, 2, 0, 1, 0, 2, 2}, {2, 2, 0, 0, 0, 2, 2}};
                break;
            case 6:
                cells = new byte[][]{{2, 2, 0, 0, 0, 2, 2}, {2, 2, 0, 1, 0, 2, 2}, {0, 0, 1, 1, 1, 0, 0}, {0, 0, 0, 1, 0, 0, 0}, {0, 0, 0, 1, 0, 0, 0}, {2, 2, 0, 1, 0, 2, 2}, {2, 2, 0, 0, 0, 2, 2}};
                break;
        }

        // The count runs before the transpose, which does not change it.
        startPegs = 0;
        pegsLeft = 0;

        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                if (cells[x][y] == 1) {
                    pegsLeft++;
                }
            }
        }

        startPegs = pegsLeft;
        transposeGrid();
    }

    public void startGame() {
        menuIndex = 0;
        // startPos -1, -1 marks that no jump has been made yet, and pendingAction 4 puts
        // onKeyPress into layout selection.
        startPos[0] = -1;
        startPos[1] = -1;
        super.pendingAction = 4;
        loadLayout(menuIndex);
        initBoard();

        Image image = null;

        try {
            image = GameMenuScreen.loadImage("menu_items.png");
        } catch (Exception ignored) {
        }

        // Only slots 1 and 3 are filled, with 10 by 10 icons cut from menu_items.png.
        owner.menuIcons = new Drawable[4];
        owner.menuIcons[1] = new Drawable(new FrameImage(0, 0, image, new int[]{154, 0, 10, 10}, null));
        owner.menuIcons[3] = new Drawable(new FrameImage(0, 0, image, new int[]{154, 10, 10, 10}, null));

        hintGroup = new Container();
        // The two icons sit 9 pixels beyond the board's left and right edges; hintGroup is removed
        // when fire is pressed during layout selection.
        Button arrow = new Button(0, boardGroup.position[1], owner.menuIcons[1]);
        arrow.setRight(boardGroup.getLeft() - 9);
        hintGroup.add(arrow);

        arrow = new Button(0, boardGroup.position[1], owner.menuIcons[3]);
        arrow.setX(boardGroup.getRight() + 9);
        hintGroup.add(arrow);

        add(hintGroup);
        hintGroup.setMode((byte) 5);
    }

    private void createSprites() {
        // Every sprite is a 24 by 24 region of the sheet; pegSprite alone gets 2 as its last
        // argument, and drawBoard switches it between frame 0 for a hole and frame 1 for a peg.
        pegSprite = new Drawable(spriteSheet, 0, 0, 24, 24, 2);
        cursorSprite = new Drawable(spriteSheet, 0, 24, 24, 24, 1);
        upArrow = new Drawable(spriteSheet, 24, 24, 24, 24, 1);
        downArrow = new Drawable(spriteSheet, 48, 24, 24, 24, 1);
        rightArrow = new Drawable(spriteSheet, 0, 48, 24, 24, 1);
        leftArrow = new Drawable(spriteSheet, 24, 48, 24, 24, 1);
    }

    /**
     * Runs only when a peg has two or more jumps: it records the peg, puts an arrow on each
     * landing cell and waits in state 2 for a direction.
     */
    private void showMoves() {
        selectedPos[0] = cursorPos[0];
        selectedPos[1] = cursorPos[1];
        cursorButton.setMode((byte) 0);
        int moves = pegDirections(selectedPos[0], selectedPos[1]);

        if ((moves & 1) > 0) {
            int[] pos = toScreen(cursorPos[0], cursorPos[1] - 2);
            // The + 12 moves the arrow half a 24-pixel cell in from the landing cell's corner.
            hintButtons[0] = new Button(pos[0] + 12, pos[1] + 12, upArrow);
            hintButtons[0].setMode((byte) 4);
            boardGroup.add(hintButtons[0]);
        }

        if ((moves & 2) > 0) {
            int[] pos = toScreen(cursorPos[0], cursorPos[1] + 2);
            hintButtons[1] = new Button(pos[0] + 12, pos[1] + 12, downArrow);
            hintButtons[1].setMode((byte) 4);
            boardGroup.add(hintButtons[1]);
        }

        if ((moves & 4) > 0) {
            int[] pos = toScreen(cursorPos[0] - 2, cursorPos[1]);
            hintButtons[2] = new Button(pos[0] + 12, pos[1] + 12, leftArrow);
            hintButtons[2].setMode((byte) 4);
            boardGroup.add(hintButtons[2]);
        }

        if ((moves & 8) > 0) {
            int[] pos = toScreen(cursorPos[0] + 2, cursorPos[1]);
            hintButtons[3] = new Button(pos[0] + 12, pos[1] + 12, rightArrow);
            hintButtons[3].setMode((byte) 4);
            boardGroup.add(hintButtons[3]);
        }

        super.pendingAction = 2;
        placeCursor();
    }

    /**
     * Removes any hints and the old cursor before making a new one, so repeated calls leave a
     * single cursor; state 1 then lets the keys move it.
     */
    private void resetCursor() {
        if (hintButtonA != null) {
            hintButtonA.remove();
        }

        if (cursorButton != null) {
            cursorButton.remove();
        }

        for (int index = 0; index < 4; index++) {
            if (hintButtons[index] != null) {
                hintButtons[index].remove();
                hintButtons[index] = null;
            }
        }

        super.pendingAction = 1;
        cursorButton = new Button(cursorSprite);
        cursorButton.depth = 100;
        cursorButton.setMode((byte) 4);
        placeCursor();
        boardGroup.add(cursorButton);
    }

    private void placeCursor() {
        int[] pos = toScreen(cursorPos[0], cursorPos[1]);
        cursorButton.setX(pos[0]);
        cursorButton.setY(pos[1]);
    }

    // Converts a board cell to screen coordinates
    private int[] toScreen(int x, int y) {
        int[] pos = new int[2];
        // Example: cell (3,3) lies 72 pixels right of and 72 below the board sprite's origin.
        pos[0] = x * 24 + boardSprite.getBounds()[0];
        pos[1] = y * 24 + boardSprite.getBounds()[1];
        return pos;
    }

    private void showNoPeg() {
        shakeBoard((byte) 7);
    }

    private void showNoMove() {
        shakeBoard((byte) 5);
    }

    /**
     * Plays the fail sound, jiggles boardGroup one pixel to either side of its x and schedules the
     * given event. pendingAction takes the same value, so cursor keys do nothing until onTimeout
     * sets 1 again.
     */
    private void shakeBoard(byte state) {
        GameMenuScreen.playSound(soundIdFa, 1);
        Animation shake = new FlashAnimation(boardGroup, 15);
        shake.setParam(3, 2);
        shake.setParam(1, boardGroup.position[0] - 1);
        shake.setParam(0, boardGroup.position[0] + 1);
        shake.setParam(10220222, 127);
        boardGroup.setAnimation(shake);
        scheduleEvent((short) 12, state);
        super.pendingAction = state;
    }

    /**
     * Puts boardGroup at the screen centre; onItemEvent calls it to undo the shake's offset.
     */
    private void centerBoard() {
        boardGroup.position[0] = super.centerX;
        boardGroup.position[1] = super.centerY;
    }

    public void onTimeout(Button button) {
        switch (button.getTag()) {
            // Tags are the ones onItemEvent passes to showMessage: 6 and 8 follow the failure
            // shakes and return to cursor play.
            case 6:
            case 8:
                super.pendingAction = 1;
                break;
            case 9:
                // The bonus is given only when the last peg ends on the cell of the first jump. It
                // is startPegs * 50, so 1600 for 32 pegs.
                if ((cursorPos[0] == startPos[0]) && (cursorPos[1] == startPos[1])) {
                    addScore(startPegs * 50);
                    showMessage("Starting position bonus!", (short) 11, 36);
                } else {
                    // Without the bonus the game ends here; with it, the message tagged 11 ends
                    // the game when it times out.
                    endGame();
                }
                break;
            case 10:
                endGame();
                break;
            case 11:
                endGame();
                break;
            default:
                super.onTimeout(button);
        }
    }

    public void onItemEvent(Button button, int eventId) {
        // Handles the events scheduled by onWin and shakeBoard, each showing a message whose tag
        // later reaches onTimeout.
        switch (eventId) {
            case 5:
                showMessage("This peg can't move!", (short) 6, 24);
                break;
            case 7:
                showMessage("No peg to move!", (short) 8, 24);
                break;
            case 9:
                showMessage("Board cleared!", (short) 9, 36);
                break;
            case 10:
                showMessage(pegsLeft + " pegs remaining", (short) 10, 36);
                break;
        }

        // Every event resets the board's position and stops any shake animation.
        centerBoard();
        boardGroup.setAnimation(null);
    }

    public void onKeyPress(int keyCode) {
        // Game action values 1, 6, 2, 5, 8 match MIDP Canvas UP, DOWN, LEFT, RIGHT and FIRE, and
        // 50, 56, 52, 54, 53 match KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 and KEY_NUM5, so the
        // keypad works like the arrow keys.
        int gameAction = owner.getGameAction(keyCode);
        // newX and newY start at the cursor, so any state that does not change them leaves it in
        // place.
        int newX = cursorPos[0];
        int newY = cursorPos[1];

        switch (super.pendingAction) {
            case 1:
                switch (gameAction) {
                    case 2:
                    case 52:
                        // Cursor moves wrap around the grid; for example, left from x 0 goes to x
                        // 6.
                        if (cursorPos[0] > 0) {
                            newX = cursorPos[0] - 1;
                        } else {
                            newX = 6;
                        }
                        break;
                    case 5:
                    case 54:
                        if (cursorPos[0] < 6) {
                            newX = cursorPos[0] + 1;
                        } else {
                            newX = 0;
                        }
                        break;
                    case 6:
                    case 56:
                        if (cursorPos[1] < 6) {
                            newY = cursorPos[1] + 1;
                        } else {
                            newY = 0;
                        }
                        break;
                    case 8:
                    case 53:
                        int moves = pegDirections(cursorPos[0], cursorPos[1]);

                        // A press with no peg shakes with event 7, and a peg that cannot jump
                        // shakes with event 5.
                        if (moves == -1) {
                            showNoPeg();
                            return;
                        }

                        if (moves == 0) {
                            showNoMove();
                            return;
                        }

                        // a single possible jump is made at once
                        if (moves == 1 || moves == 2 || moves == 4 || moves == 8) {
                            selectedPos[0] = cursorPos[0];
                            selectedPos[1] = cursorPos[1];
                            movePeg(cursorPos[0], cursorPos[1], moves);
                            return;
                        }

                        // Two or more bits, such as 10 for down and right, make the player pick a
                        // direction.
                        showMoves();
                        return;
                    case 1:
                    case 50:
                        if (cursorPos[1] > 0) {
                            newY = cursorPos[1] - 1;
                        } else {
                            newY = 6;
                        }
                        break;
                }
                break;
            case 2:
                // Recomputed on each key press; a key with no matching jump keeps state 2 and only
                // re-places the cursor, so fire or an unavailable direction does nothing.
                int selectedMoves = pegDirections(selectedPos[0], selectedPos[1]);

                switch (gameAction) {
                    case 2:
                    case 52:
                        if ((selectedMoves & 4) > 0) {
                            movePeg(selectedPos[0], selectedPos[1], 4);
                            return;
                        }
                        break;
                    case 5:
                    case 54:
                        if ((selectedMoves & 8) > 0) {
                            movePeg(selectedPos[0], selectedPos[1], 8);
                            return;
                        }
                        break;
                    case 6:
                    case 56:
                        if ((selectedMoves & 2) > 0) {
                            movePeg(selectedPos[0], selectedPos[1], 2);
                            return;
                        }
                        break;
                    case 1:
                    case 50:
                        if ((selectedMoves & 1) > 0) {
                            movePeg(selectedPos[0], selectedPos[1], 1);
                            return;
                        }
                        break;
                }

                placeCursor();
                return;
            case 4:
                switch (gameAction) {
                    case 2:
                    case 52:
                        // Layouts cycle through 0..6 with wrap, and each change reloads cells and
                        // redraws at once.
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = 6;
                        }

                        loadLayout(menuIndex);
                        drawBoard();
                        break;
                    case 5:
                    case 54:
                        if (menuIndex < 6) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }

                        loadLayout(menuIndex);
                        drawBoard();
                        break;
                    case 8:
                    case 53:
                        // Fire removes the layout arrows and starts play with a new cursor.
                        if (hintGroup != null) {
                            hintGroup.remove();
                        }

                        resetCursor();
                        break;
                }

                // State 4 never moves the cursor.
                return;
        }

        // A target outside the board (value 2) is refused, so pressing left from (2,0) on layout 0
        // leaves the cursor in place. States other than 1, 2 and 4 reach this point with newX and
        // newY unchanged.
        if (cells[newX][newY] != 2) {
            cursorPos[0] = newX;
            cursorPos[1] = newY;
        }

        placeCursor();
    }

    /**
     * Record format: 49 cell bytes (y outer, x inner), then four ints: the value loadGame restores
     * as score, start x, start y and startPegs. That is 65 bytes in total, and loadGame must read them
     * in the same order.
     */
    public void saveState() throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                dataOutputStream.writeByte(cells[x][y]);
            }
        }

        dataOutputStream.writeInt(getScore());
        dataOutputStream.writeInt(startPos[0]);
        dataOutputStream.writeInt(startPos[1]);
        dataOutputStream.writeInt(startPegs);
        dataOutputStream.close();
        saveRecord(byteArrayOutputStream.toByteArray());
    }

    public void loadGame() throws Exception {
        // Reads the record that saveState writes, field for field, then rebuilds the display with
        // initBoard; the cells come back already in [x][y] form, so no transpose is needed.
        DataInputStream dataInputStream = loadRecord();
        cells = new byte[7][7];

        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                cells[x][y] = dataInputStream.readByte();
            }
        }

        setScore(dataInputStream.readInt());
        startPos[0] = dataInputStream.readInt();
        startPos[1] = dataInputStream.readInt();
        // startPegs is restored, not recounted, so the bonus keeps the layout's original size.
        startPegs = dataInputStream.readInt();
        dataInputStream.close();
        initBoard();
    }
}
