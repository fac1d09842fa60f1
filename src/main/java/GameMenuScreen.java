/*
 * Runs the front end of a MIDP game as a state machine on top of GameCanvas: two timed splash
 * layers, a mode picker that slides through three mode images, a horizontally sliding options
 * menu, a scrolling info screen, and the hand-off to and from the GameScreen that createGame
 * supplies. changeState tears down the current layer and builds the next one, and its byte
 * argument becomes both the state and the tag of the new layer. handleKey starts FlashAnimation
 * slides, onTick changes their speed each frame, onAnimationEvent moves the selection on event 7,
 * and onItemEvent acts on a confirmed option. Per-mode best scores and the sound setting persist
 * in one RMS record that loadProgress reads and saveProgress rewrites.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply the games, the save check and the info text keys; this class holds all menu
 * state and drives every transition.
 */
public abstract class GameMenuScreen extends GameCanvas implements KeyHandler {

    /**
     * Maps a sound name to the id from sound.load; only successful loads are stored, so a name
     * that failed to load is tried again on the next loadSound call.
     */
    private Hashtable soundIds = new Hashtable();
    /**
     * Clip rectangle in effect when the game was paused; changeState puts it back when the paused
     * game resumes.
     */
    private int[] savedClip;
    /**
     * Stays -1 until buildMenu first places the menu; later builds reuse that y so the menu keeps
     * its place across rebuilds.
     */
    private int menuY = -1;
    /**
     * Layer of the current state; changeState replaces it and, except when a game is being paused,
     * releases and removes the old one.
     */
    public Container currentLayer;
    /**
     * The game layer kept alive while the pause menu shows. Non-null turns the menu into a pause
     * menu, which changes which frames buildMenu adds and what menu frames 1, 4 and 5 do.
     */
    private Container pausedLayer;
    /**
     * Stays -1 until init loads it; loadSound also returns -1 when loading fails.
     */
    public static int soundPi = -1;
    public static int soundPo = -1;
    public String label = "";
    public static final int[] darkBlue = new int[]{0, 0, 24};
    public static final int[] navyBlue = new int[]{0, 0, 64};
    public static final int[] textColor = new int[]{132, 152, 255};
    public Font font;
    public static final int rowHeight = toFixed(18);
    /**
     * Slide speeds are scaled from rowHeight with toFixed and fixedMul: scrollStep is a slide's
     * starting speed and the lowest magnitude onTick lets it fall to, and dragStep is the amount
     * added to or taken from the speed per tick.
     */
    public static final int scrollStep = fixedMul(rowHeight, speedBase + speedExtra);
    public static final int dragStep = fixedMul(rowHeight, toFixed(4));
    public static final int pressStep = fixedMul(rowHeight, toFixed(8));
    /**
     * Index into menuList's frames; it wraps within 0 to buttonCount - 1 as the options menu
     * slides.
     */
    public int selectedButton;
    public int buttonCount;
    /**
     * Selected game mode, 0 to 2; it indexes savedScores and picks the frame shown by buttonList
     * and scoreList.
     */
    public int selectedIndex;
    public int selectedRow;
    public int selectedColumn;
    /**
     * Y of the title button; onAnimationEvent uses it as the end point of the vertical subtitle
     * slide.
     */
    public int itemTop;
    public int centerX;
    public int menuCenterX;
    public int offsetY;
    public int offsetX;
    /**
     * Per-tick speed change for the active slide. handleKey sets it to plus or minus dragStep, and
     * onAnimationEvent flips its sign on event 7, so the slide that was speeding up starts slowing
     * down.
     */
    public int scrollDelta;
    /**
     * Best score of each of the three modes, filled by loadProgress and raised only by
     * updateScore.
     */
    public int[] savedScores;
    /**
     * Null until getProperty first reads the properties resource.
     */
    public Hashtable textCache;
    public Drawable menuList;
    public Drawable buttonList;
    public Drawable scoreList;
    public Image[] scoreImages;
    public Drawable scoreDigits;
    public Drawable scoreIcon;
    public Drawable[] menuIcons;
    /**
     * The seven option images cut from options.png; onItemEvent identifies a choice by which of
     * these objects is the current frame, not by its position in menuList.
     */
    public ActionHandler[] menuFrames;
    public Button menuItem;
    /**
     * titleItem shows the mode image from buttonList with tag 14; subtitleItem shows the matching
     * score strip with tag 19.
     */
    public Button titleItem;
    public Button subtitleItem;
    /**
     * Holds the arrows beside the title; it is created only when the picker is built without a
     * paused game.
     */
    public Container titleLayer;
    public Container menuLayer;
    public Animation menuAnimator;
    public Animation titleAnimator;
    public Animation subtitleAnimator;
    /**
     * Current menu state: 1 and 2 are the splashes, 3 and 10 the idle mode picker, 12 a picker
     * slide, 13 a confirmed mode, 11 the idle options menu, 17 a menu slide, 18 a confirmed
     * option, 4 the info screen, and 7 or 20 a running game.
     */
    public int state;
    public static int frameRate = 1024;

    /**
     * Font.getFont(64, 1, 16) asks MIDP for a proportional, bold, large font. Both centre x values
     * start at half the screen width, and the text cache stays empty until first use.
     */
    public GameMenuScreen(MIDlet midlet, int canvasWidth, int canvasHeight) {
        super(midlet, canvasWidth, canvasHeight);
        this.font = Font.getFont(64, 1, 16);
        this.selectedButton = 0;
        this.buttonCount = 0;
        this.selectedIndex = 0;
        this.selectedRow = 0;
        this.selectedColumn = 0;
        this.itemTop = 0;
        this.centerX = screenWidth / 2;
        this.menuCenterX = screenWidth / 2;
        this.savedScores = new int[3];
        this.textCache = null;
    }

    /**
     * Internal writes to state while a layer is built are overwritten by newState at the end, so
     * entering the picker leaves state at 3, which handleKey treats the same as 10.
     */
    public void changeState(byte newState) {
        // State 0 means nothing is shown yet. When state is 7 and a paused game exists, the
        // current layer is that game, so it is kept instead of being released.
        if (this.state > 0 && (this.state != 7 || this.pausedLayer == null)) {
            this.currentLayer.listener = null;
            this.currentLayer.release();
            this.removeLayer(this.currentLayer);
        }

        // Leaving the mode picker or confirming a menu option calls the onEnter hook, which is
        // empty in this class.
        if (this.state == 3 || this.state == 18) {
            this.onEnter();
        }

        // Tag 3 marks the mode-picker layer. Its button sheets and ticker drawables are released
        // here when the picker goes away. drawScores draws into scoreImages, so that array is
        // dropped together with scoreList.
        if (this.currentLayer != null && this.currentLayer.getTag() == 3) {
            if (this.buttonList != null) {
                this.buttonList.release();
                this.buttonList = null;
            }

            if (this.scoreList != null) {
                this.scoreList.release();
                this.scoreList = null;
                this.scoreImages = null;
                this.scoreDigits.release();
                this.scoreIcon.release();
            }
        }

        Button item;
        switch (newState) {
            // Splash layers: a missing image leaves an empty layer, setTimeout(60) lets onTimeout
            // move on, and any key in handleKey moves on sooner.
            case 1:
                this.currentLayer = new Container(0, 0, screenWidth, screenHeight);
                this.currentLayer.setBackground(new int[]{0, 0, 0});

                try {
                    item = new Button(new Drawable(loadImage("splash_1.png")));
                    item.position[0] = screenWidth / 2;
                    // Places the image a third of the way down the free space: screen height 320
                    // and image height 80 give y 80.
                    item.setY((screenHeight - item.getBounds()[3]) / 3);
                    this.currentLayer.add(item);
                } catch (Exception ignored) {
                }

                this.currentLayer.setTimeout((short) 60);
                break;
            case 2:
                this.currentLayer = new Container(0, 0, screenWidth, screenHeight);
                this.currentLayer.setBackground(new int[]{255, 255, 255});

                try {
                    item = new Button(new Drawable(loadImage("splash_2.png")));
                    item.position[0] = screenWidth / 2;
                    item.setY((screenHeight - item.getBounds()[3]) / 3);
                    this.currentLayer.add(item);
                } catch (Exception ignored) {
                }

                this.currentLayer.setTimeout((short) 60);
                break;
            // Mode picker, or pause menu when pausedLayer is set. The title, the subtitle and
            // their slide animations are built only while buttonList is null, which holds again
            // after the tag-3 cleanup above has released it.
            case 3:
                this.currentLayer = new Container();
                if (this.pausedLayer == null) {
                    this.setBackground(darkBlue);
                    this.prepareGame();
                }

                if (this.buttonList == null && this.pausedLayer == null) {
                    this.loadButtons();
                    this.titleItem = new Button(this.buttonList);
                    // 198 is the height of one buttons.png cell; a 320-pixel screen gives (320 -
                    // 198) / 3 = 40.
                    this.titleItem.setY((screenHeight - 198) / 3);
                    this.titleItem.position[0] = this.centerX;
                    this.itemTop = this.titleItem.position[1];
                    this.titleItem.setTag((short) 14);
                    this.titleItem.listener = this;
                    this.currentLayer.add(this.titleItem);
                    this.subtitleItem = new Button(this.scoreList);
                    this.subtitleItem.setBottom(this.titleItem.getBottom() - 6);
                    this.subtitleItem.setX(this.titleItem.getLeft());
                    this.subtitleItem.setTag((short) 19);
                    this.subtitleItem.listener = this;
                    this.currentLayer.add(this.subtitleItem);
                    // These offsets record where the subtitle sits relative to the title. Tag 19 in
                    // onTick reapplies them each frame, so the subtitle follows the title as
                    // it slides.
                    this.offsetX = this.subtitleItem.position[0] - this.titleItem.position[0];
                    this.offsetY = this.subtitleItem.position[1] - this.titleItem.position[1];
                    this.scoreList.setFrame(this.selectedIndex);
                    if (this.pausedLayer != null) {
                        this.titleItem.hide();
                        this.subtitleItem.hide();
                    }

                    // The title slide is animation 15 with bounds -72 and screenWidth + 72; the
                    // subtitle slide is animation 16 with bounds -99 and screenHeight + 99,
                    // attached to the title as a secondary animation so both report through the
                    // title's listener.
                    this.titleAnimator = new FlashAnimation(this.titleItem, 15);
                    this.titleAnimator.setParam(4, 7);
                    this.titleAnimator.setParam(1, -72);
                    this.titleAnimator.setParam(0, screenWidth + 72);
                    this.titleAnimator.setParam(10220222, 0);
                    this.titleAnimator.setParam(3, 0);
                    this.titleItem.setAnimation(this.titleAnimator);
                    this.titleItem.listener = this;
                    this.subtitleAnimator = new FlashAnimation(this.titleItem, 16);
                    this.subtitleAnimator.setParam(4, 7);
                    this.subtitleAnimator.setParam(1, -99);
                    this.subtitleAnimator.setParam(0, screenHeight + 99);
                    this.subtitleAnimator.setParam(10220222, 0);
                    this.subtitleAnimator.setParam(3, 0);
                    this.titleItem.setSecondaryAnimation(this.subtitleAnimator);
                    this.titleItem.listener = this;
                }

                // These run on every entry, so the options menu matches the current save and sound
                // state; the menu built here starts hidden, and resetMenu builds a fresh one when
                // the menu is shown.
                this.loadMenuIcons();
                this.buildMenu();
                this.menuItem.hide();
                this.state = 3;
                // Arrow icons sit 9 pixels beyond the title's edges inside titleLayer, which
                // handleKey hides during a slide and onAnimationEvent shows again when it ends.
                if (this.pausedLayer == null) {
                    this.titleLayer = new Container();
                    this.currentLayer.add(this.titleLayer);
                    this.titleLayer.setMode((byte) 6);
                    item = new Button(this.menuIcons[0]);
                    item.position[0] = this.titleItem.position[0];
                    item.setBottom(this.titleItem.getTop() - 9);
                    Button downArrow = new Button(this.menuIcons[2]);
                    downArrow.position[0] = this.titleItem.position[0];
                    downArrow.setY(this.titleItem.getBottom() + 9);
                    Button leftArrow = new Button(this.menuIcons[1]);
                    leftArrow.position[1] = this.titleItem.position[1];
                    leftArrow.setRight(this.titleItem.getLeft() - 9);
                    this.titleLayer.add(leftArrow);
                    Button rightArrow = new Button(this.menuIcons[3]);
                    rightArrow.position[1] = this.titleItem.position[1];
                    rightArrow.setX(this.titleItem.getRight() + 9);
                    this.titleLayer.add(rightArrow);
                }

                // menuLayer holds the two side arrows of the options menu, placed 9 pixels beyond
                // menuItem's edges; it starts hidden and resetMenu shows it.
                this.menuLayer = new Container();
                this.currentLayer.add(this.menuLayer);
                this.menuLayer.hide();
                item = new Button(this.menuIcons[1]);
                item.position[1] = this.menuItem.position[1];
                item.setRight(this.menuItem.getLeft() - 9);
                this.menuLayer.add(item);
                item = new Button(this.menuIcons[3]);
                item.position[1] = this.menuItem.position[1];
                item.setX(this.menuItem.getRight() + 9);
                this.menuLayer.add(item);
                this.state = 10;
                break;
            // Info screen: a navy full-screen rectangle, the selected mode's text lines, and a
            // ticker strip along the bottom.
            case 4:
                this.currentLayer = new Container();
                RectShape background = new RectShape(0, 0, screenWidth, screenHeight);
                background.setColor(navyBlue);
                this.currentLayer.add(new Button(new Drawable(background)));
                Container textLayer = new Container();
                textLayer.setTag((short) 8);
                // Lines come from the property keys getSaveKey(mode) + 0, + 1 and so on, stopping
                // at the first key with no value; each line starts 18 pixels below the bottom of
                // the one before.
                String keyPrefix = this.getSaveKey(this.selectedIndex);
                int textTop = 18;
                int line = 0;

                String text;
                while ((text = this.getProperty(keyPrefix + line)) != null) {
                    textTop = this.addCenteredText(textLayer, text, textTop, 18);
                    ++line;
                }

                this.currentLayer.add(textLayer);
                // If ticker.png fails to load, this empty Drawable is kept and its bounds are used
                // below.
                Drawable ticker = new Drawable();

                try {
                    ticker = new Drawable(getImage("ticker.png"));
                } catch (Exception ignored) {
                }

                // The ticker travels from half its width off the left edge to half its width past
                // the wider of screen and image. Example: width 100 on a 240-pixel screen gives
                // startX -50 and endX 290; width 300 gives endX 450.
                int tickerWidth = ticker.getBounds()[2];
                int startX = -tickerWidth / 2;
                int endX;
                if (tickerWidth > screenWidth) {
                    endX = tickerWidth + tickerWidth / 2;
                } else {
                    endX = screenWidth + tickerWidth / 2;
                }

                Container tickerLayer = new Container();
                RectShape tickerBackground = new RectShape(0, screenHeight - ticker.getBounds()[3], screenWidth, ticker.getBounds()[3]);
                tickerBackground.setColor(new int[]{0, 0, 64});
                tickerLayer.add(new Button(new Drawable(tickerBackground)));
                // Two buttons share one ticker image and the same animation settings; their
                // different starting x values below keep them apart.
                Button[] tickers = new Button[]{new Button(ticker), new Button(ticker)};

                Animation scroll;
                for (int index = 0; index < 2; ++index) {
                    scroll = new FlashAnimation(tickers[index], 15);
                    scroll.setParam(1, startX);
                    scroll.setParam(0, endX);
                    scroll.setParam(3, -1);
                    scroll.setParam(4, 7);
                    scroll.setParam(10220222, 0);
                    tickers[index].setAnimation(scroll);
                    tickers[index].setBottom(screenHeight);
                    tickerLayer.add(tickers[index]);
                }

                // Spaces the copies half the travel range apart: with startX -50 and endX 290 the
                // first starts at 120 and the second at 290.
                tickers[0].position[0] = (endX + startX) / 2;
                tickers[1].position[0] = endX;
                this.currentLayer.add(tickerLayer);
                // The text layer gets a listener, and so can be scrolled through onTick tag
                // 8, only when it is taller than the space above the ticker minus the 18-pixel top
                // margin.
                if (textLayer.getBounds()[3] > screenHeight - 18 - tickerLayer.getBounds()[3]) {
                    textLayer.listener = this;
                }
                break;
            // Start or resume a game. With no paused game, createGame builds a new one; state 20
            // tries loadGame and calls startGame if that throws, and in both cases the recorded
            // state becomes 7.
            case 7:
            case 20:
                if (this.pausedLayer == null) {
                    this.setBackground(null);
                    sound.stopAll();
                    GameScreen game = this.createGame(this.selectedIndex);
                    if (newState == 20) {
                        try {
                            game.loadGame();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            game.startGame();
                        }

                        newState = 7;
                    } else {
                        game.startGame();
                    }

                    this.currentLayer = game;
                } else {
                    // Resume: restore the clip saved by pauseGame, set flag 1024 that pauseGame
                    // cleared, and lay the screen out again through saveState. The layer is
                    // removed here and added again by the addLayer call at the end of this method.
                    clipRect = this.savedClip;
                    instance.needsRedraw = false;
                    this.currentLayer = this.pausedLayer;
                    this.currentLayer.setFlag(1024, true);
                    this.saveState();
                    this.removeLayer(this.currentLayer);
                    this.pausedLayer = null;
                    this.paused = false;
                }
                break;
        }

        // The new state doubles as the layer tag, which onTimeout reads. A listener already set
        // while the layer was built is kept.
        this.state = newState;
        this.currentLayer.elapsed = 0;
        this.currentLayer.setTag((short) newState);
        if (this.currentLayer.listener == null) {
            this.currentLayer.listener = this;
        }

        this.addLayer(this.currentLayer);
    }

    /**
     * Hook called when the picker opens without a paused game; empty in this class.
     */
    public void prepareGame() {
    }

    /**
     * Resets the shared viewport to the full screen and, when the current layer is a GameScreen,
     * has it lay out its panel; changeState calls it when a paused game resumes.
     */
    public void saveState() {
        instance.viewport = new int[]{0, 0, screenWidth, screenHeight};
        if (this.currentLayer instanceof GameScreen) {
            ((GameScreen) this.currentLayer).layoutPanel();
        }

    }

    /**
     * Releases the current layer; handleKey calls it before leaving the info screen.
     */
    private void disposeLayer() {
        this.currentLayer.release();
    }

    public void onEnter() {
    }

    /**
     * Cuts four 10x10 arrow icons from menu_items.png at x 144 or 154 and y 0 or 10; if the image
     * fails to load, the frames are built with a null image.
     */
    public void loadMenuIcons() {
        Image image = null;

        try {
            image = getImage("menu_items.png");
        } catch (Exception ignored) {
        }

        this.menuIcons = new Drawable[4];
        this.menuIcons[0] = new Drawable(new FrameImage(0, 0, image, new int[]{144, 0, 10, 10}, null));
        this.menuIcons[1] = new Drawable(new FrameImage(0, 0, image, new int[]{154, 0, 10, 10}, null));
        this.menuIcons[2] = new Drawable(new FrameImage(0, 0, image, new int[]{144, 10, 10, 10}, null));
        this.menuIcons[3] = new Drawable(new FrameImage(0, 0, image, new int[]{154, 10, 10, 10}, null));
    }

    /**
     * The seven frames are cut once from options.png, stacked 24 pixels apart so frame 3 starts at
     * y 72, and reused; the strip itself is rebuilt on each call and lists only the options that
     * apply.
     */
    public void buildMenu() {
        if (this.menuFrames == null) {
            Image image = null;
            int frameX = 0;
            int frameY = 0;
            this.menuFrames = new ActionHandler[7];

            try {
                image = this.loadImage("options.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            for (int index = 0; index < 7; ++index) {
                this.menuFrames[index] = new FrameImage(0, 0, image, new int[]{frameX, frameY, 144, 24}, null);
                frameY += 24;
            }
        }

        this.menuList = new Drawable(false);
        // Frame 0 is added only outside a pause, frame 1 only when the mode has a save or a game
        // is paused, and the sound entry uses frame 3 while sound is on and frame 6 while it is
        // off.
        if (this.pausedLayer == null) {
            this.menuList.addFrame(this.menuFrames[0]);
        }

        if (this.hasSave(this.selectedIndex) || this.pausedLayer != null) {
            this.menuList.addFrame(this.menuFrames[1]);
        }

        this.menuList.addFrame(this.menuFrames[2]);
        if (soundEnabled) {
            this.menuList.addFrame(this.menuFrames[3]);
        } else {
            this.menuList.addFrame(this.menuFrames[6]);
        }

        this.menuList.addFrame(this.menuFrames[4]);
        this.menuList.addFrame(this.menuFrames[5]);
        this.menuList.setFrame(this.selectedButton);
        this.menuList.pack();
        // buttonCount is the number of frames actually added: 6 outside a pause with a save,
        // otherwise 5, since a pause always adds frame 1 and never frame 0.
        this.buttonCount = this.menuList.getFrames().length;
        this.menuItem = new Button(this.menuList);
        this.menuItem.position[0] = this.menuCenterX;
        // The first build fixes menuY: 6 pixels under the title when a title exists, otherwise 36
        // pixels above the bottom of the screen.
        if (this.menuY == -1) {
            if (this.titleItem != null) {
                this.menuItem.setY(this.titleItem.getBottom() + 6);
            } else {
                this.menuItem.setBottom(screenHeight - 36);
            }

            this.menuY = this.menuItem.position[1];
        } else {
            this.menuItem.position[1] = this.menuY;
        }

        this.menuItem.listener = this;
        this.menuItem.setTag((short) 16);
        this.currentLayer.add(this.menuItem);
        // Sets state 11; when buildMenu runs from changeState this is overwritten at the end of
        // that method.
        this.state = 11;
        // The menu slides as animation 15 with the same bounds as the title slide.
        this.menuAnimator = new FlashAnimation(this.menuItem, 15);
        this.menuAnimator.setParam(4, 7);
        this.menuAnimator.setParam(1, -72);
        this.menuAnimator.setParam(0, screenWidth + 72);
        this.menuAnimator.setParam(10220222, 0);
        this.menuAnimator.setParam(3, 0);
        this.menuItem.setAnimation(this.menuAnimator);
        this.menuItem.listener = this;
    }

    /**
     * Builds the picker's mode images and score strips. buttons.png is read as a grid of 144x198
     * cells, row by row, taking the first three: a 288-pixel-wide image gives two cells from row
     * one and one from row two.
     */
    public void loadButtons() {
        Image image = null;
        int frameX = 0;
        int frameY = 0;
        int count = 0;
        ActionHandler[] frames = new ActionHandler[3];
        this.buttonList = new Drawable(false);

        try {
            image = this.loadImage("buttons.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for (; frameY < image.getHeight() && count < 3; frameY += 198) {
            for (; frameX < image.getWidth() && count < 3; ++count) {
                frames[count] = new FrameImage(0, 0, image, new int[]{frameX, frameY, 144, 198}, null);
                frameX += 144;
            }

            frameX = 0;
        }

        try {
            this.buttonList.setFrames(frames);
        } catch (Exception ex) {
            System.out.println("ERROR: check size of buttons.png");
            ex.printStackTrace();
        }

        // Both strips show the current mode's frame, so the picker reopens on it.
        this.buttonList.setFrame(this.selectedIndex);
        this.buttonList.pack();
        this.scoreList = new Drawable(false);
        this.scoreImages = new Image[3];

        for (int index = 0; index < 3; ++index) {
            // Each mode gets a 138x18 image that drawScores paints with that mode's stored score.
            // These images become the frames of scoreList.
            Image scoreImage = createImage(138, 18, 0);
            this.scoreImages[index] = scoreImage;
            this.scoreList.addFrame(new FrameImage(0, 0, scoreImage, null, null));
        }

        this.scoreList.pack();

        try {
            image = getImage("menu_items.png");
        } catch (Exception ignored) {
        }

        this.scoreDigits = new Drawable(image, 54, 0, 9, 18, 10);
        this.scoreIcon = new Drawable(image, 0, 0, 54, 18, 1);
        this.drawScores();
    }

    /**
     * The icon and the number are centred together across the 138-pixel width, with the number
     * directly right of the icon. Example: an icon 54 wide and a number 63 wide give a total of
     * 117 and icon x (138 - 117) / 2 = 10.
     */
    public void drawScores() {
        NumberSprite digits = new NumberSprite(0, 0, 7, this.scoreDigits);
        digits.setWidth(1);
        Button icon = new Button(this.scoreIcon);
        int totalWidth = digits.getBounds()[2] + icon.getBounds()[2];
        icon.setY(0);
        digits.setY(0);
        icon.setX((138 - totalWidth) / 2);
        digits.setX(icon.getRight());

        // Draw the stored score of each mode onto its button image
        for (int index = 0; index < 3; ++index) {
            digits.setValue(this.savedScores[index]);
            Graphics graphics = this.scoreImages[index].getGraphics();
            // Clears the image with the background colour before drawing, so only the current
            // number shows.
            graphics.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
            graphics.fillRect(0, 0, 144, 18);
            icon.drawAt(0, 0, graphics);
            digits.drawAt(0, 0, graphics);
        }

    }

    /**
     * Renders the text wrapped to 20 pixels under the screen width, snapshots it into an image
     * button, centres that at top, and returns where the next line should start: its bottom plus
     * spacing.
     */
    public int addCenteredText(Container layer, String text, int top, int spacing) {
        TextRenderer renderer = new TextRenderer(text);
        renderer.setColor(textColor);
        renderer.setFont(this.font);
        renderer.setBackground(navyBlue);
        renderer.setWrapWidth(screenWidth - 20);
        Drawable drawable = new Drawable(renderer);
        drawable.prepare();
        Button item = new Button(new Drawable(new FrameImage((new Button(drawable)).snapshot())));
        item.setY(top);
        item.setX((screenWidth - item.getBounds()[2]) / 2);
        layer.add(item);
        return item.getBottom() + spacing;
    }

    /**
     * Looks the name up in /audio.dat with findArchiveEntry and hands the bytes to sound.load; any
     * exception leaves the result at -1.
     */
    public int loadSound(String name) {
        if (this.soundIds.containsKey(name)) {
            return ((Integer) this.soundIds.get(name)).intValue();
        } else {
            int soundId = -1;

            try {
                InputStream stream = this.getClass().getResourceAsStream("/audio.dat");
                byte[] data = findArchiveEntry(stream, name);
                soundId = sound.load(data, 1);
                this.soundIds.put(name, new Integer(soundId));
            } catch (Exception ignored) {
            }

            return soundId;
        }
    }

    /**
     * Order matters: sound defaults to on, the two sounds are loaded, then loadProgress may
     * replace the sound flag and the scores before the first splash is shown.
     */
    public void init() {
        this.setFps(24);
        soundEnabled = true;
        soundPi = this.loadSound("g_pi");
        soundPo = this.loadSound("g_po");
        this.loadProgress();
        this.changeState((byte) 1);
    }

    public void onResume() {
    }

    public void quit() {
        getMidlet().notifyDestroyed();
    }

    public void paint(Graphics graphics) {
        super.paint(graphics);
    }

    /**
     * Turns a running game into a pause menu: the game is kept as pausedLayer with its clip saved,
     * the clip widens to the full screen, and flag 1024 is cleared. changeState(3) then builds the
     * menu without releasing the game, and resetMenu shows the options strip directly instead of
     * the mode picker. Nothing happens outside a game state or when already paused.
     */
    public void pauseGame() {
        if (this.pausedLayer == null && (this.state == 7 || this.state == 20)) {
            System.gc();
            this.savedClip = clipRect;
            clipRect = new int[]{0, 0, screenWidth, screenHeight};
            instance.needsRedraw = false;
            this.currentLayer.setFlag(1024, false);
            this.pausedLayer = this.currentLayer;
            ((GameScreen) this.currentLayer).panel.flags = 804003;
            this.changeState((byte) 3);
            this.resetMenu();
        }
    }

    /**
     * Held keys reach only a running game; menu states ignore them.
     */
    public void onKeyHeld(int keyCode) {
        switch (this.state) {
            case 7:
            case 20:
                this.currentLayer.onKeyRepeat(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Outside games, step and scrollDelta start at their rightward values and the left keys negate
     * them, so one branch serves both directions. States 12, 13, 17 and 18 have no case, so keys
     * are ignored while a slide or confirmation is in progress.
     */
    public void handleKey(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        int step = scrollStep;
        this.scrollDelta = dragStep;
        switch (this.state) {
            case 1:
                this.changeState((byte) 2);
                break;
            case 2:
                this.changeState((byte) 3);
                break;
            case 3:
            case 10:

                // Game action LEFT (2) or RIGHT (5), or the values 52 and 54, start a picker
                // slide; FIRE (8) or 53 confirms the mode.
                switch (gameAction) {
                    case 2:
                    case 52:
                        step = -scrollStep;
                        this.scrollDelta = -dragStep;
                        // fall through: left scrolls the same way in the opposite direction
                    case 5:
                    case 54:
                        this.titleAnimator.setParam(1, -72);
                        this.titleAnimator.setParam(0, screenWidth + 72);
                        // Gives the slide its starting signed speed, which onTick then changes by
                        // scrollDelta each tick.
                        this.titleAnimator.setParam(10220220, step);
                        this.state = 12;
                        break;
                    case 8:
                    case 53:
                        // Confirming sets mode 1 on both images and schedules event 15 on the
                        // title; onItemEvent answers that event with resetMenu, which opens the
                        // options menu.
                        this.titleItem.setMode((byte) 1);
                        this.subtitleItem.setMode((byte) 1);
                        this.titleItem.scheduleEvent((short) 24, (byte) 15);
                        playSound(soundPo, 1);
                        this.state = 13;
                }

                if (this.state == 12 || this.state == 13) {
                    this.titleLayer.hide();
                }
                break;
            default:
                switch (this.state) {
                    case 4:
                        // Key code 53, the 5 key, or FIRE closes the info screen, returns to the
                        // picker and opens the options menu at once.
                        if (keyCode == 53 || gameAction == 8) {
                            this.disposeLayer();
                            this.changeState((byte) 3);
                            this.resetMenu();
                        }
                        break;
                    case 7:
                    case 20:
                        // Key code 48, the 0 key, or game action 17 pauses; every other key goes
                        // to the game.
                        if (keyCode != 48 && gameAction != 17) {
                            this.currentLayer.onKeyPress(keyCode);
                        } else {
                            this.pauseGame();
                        }
                        break;
                    // The options menu follows the picker's pattern with menuAnimator, states 17
                    // and 18, and event 18 scheduled on menuItem.
                    case 11:
                        switch (gameAction) {
                            case 2:
                            case 52:
                                step = -scrollStep;
                                this.scrollDelta = -dragStep;
                                // fall through: left scrolls the same way in the opposite direction
                            case 5:
                            case 54:
                                this.menuAnimator.setParam(1, -72);
                                this.menuAnimator.setParam(0, screenWidth + 72);
                                this.menuAnimator.setParam(10220220, step);
                                this.state = 17;
                                break;
                            case 8:
                            case 53:
                                this.menuItem.setMode((byte) 1);
                                this.menuItem.scheduleEvent((short) 24, (byte) 18);
                                playSound(soundPo, 1);
                                this.state = 18;
                        }

                        // Any accepted key hides the menu arrows until the slide or the chosen
                        // action ends.
                        if (this.state != 11) {
                            this.menuLayer.hide();
                        }
                }
        }

    }

    /**
     * Splash timeouts advance just as a key press does, splash one to two and two to the picker;
     * this depends on changeState tagging each layer with its state.
     */
    public void onTimeout(Button item) {
        switch (item.getTag()) {
            case 1:
                this.changeState((byte) 2);
                break;
            case 2:
                this.changeState((byte) 3);
        }

    }

    public void onLayerReady(Button item, Drawable drawable) {
    }

    /**
     * Per-frame hook for tagged buttons; it returns true for every tag.
     */
    public boolean onTick(Button item) {
        boolean handled = true;
        switch (item.getTag()) {
            case 8:
                // Tag 8 is the info text. While either of the first two keys is held it moves down
                // 4 pixels a tick with its top capped at 18; otherwise, while either of the other
                // two is held, it moves up with its bottom stopped 36 pixels above the view's
                // bottom.
                if (!this.isKeyDown(1) && !this.isKeyDown(50)) {
                    if (this.isKeyDown(6) || this.isKeyDown(56)) {
                        item.position[1] -= 4;
                        if (item.getBottom() < this.getViewHeight() - 36) {
                            item.setBottom(this.getViewHeight() - 36);
                        }
                    }
                } else {
                    item.position[1] += 4;
                    if (item.position[1] > 18) {
                        item.position[1] = 18;
                    }
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 17:
            case 18:
            default:
                break;
            case 14:
                // During a picker slide the speed changes by scrollDelta each tick, but only if
                // the result keeps a magnitude of at least scrollStep; the title animator is
                // changed first, the subtitle only when the title's speed is zero. Example: speed
                // scrollStep + dragStep with delta -dragStep gives exactly scrollStep and is
                // applied, while the next step, scrollStep - dragStep, is rejected whenever it
                // lies strictly between -scrollStep and scrollStep.
                if (this.state == 12) {
                    int titleSpeed = this.titleAnimator.getParam(10220220);
                    int subtitleSpeed = this.subtitleAnimator.getParam(10220220);
                    if (titleSpeed != 0) {
                        if (titleSpeed + this.scrollDelta >= scrollStep || titleSpeed + this.scrollDelta <= -scrollStep) {
                            this.titleAnimator.setParam(10220220, titleSpeed + this.scrollDelta);
                        }
                    } else if (subtitleSpeed != 0 && (subtitleSpeed + this.scrollDelta >= scrollStep || subtitleSpeed + this.scrollDelta <= -scrollStep)) {
                        this.subtitleAnimator.setParam(10220220, subtitleSpeed + this.scrollDelta);
                    }
                }
                break;
            case 16:
                // Same speed rule for the options menu slide.
                if (this.state == 17) {
                    int menuSpeed = this.menuAnimator.getParam(10220220);
                    if (menuSpeed != 0 && (menuSpeed + this.scrollDelta >= scrollStep || menuSpeed + this.scrollDelta <= -scrollStep)) {
                        this.menuAnimator.setParam(10220220, menuSpeed + this.scrollDelta);
                    }
                }
                break;
            case 19:
                item.position[0] = this.titleItem.position[0] + this.offsetX;
                item.position[1] = this.titleItem.position[1] + this.offsetY;
        }

        return handled;
    }

    public boolean onItemAllowed(Button item) {
        return true;
    }

    /**
     * Only states 12 and 17 react. Event 7 flips scrollDelta, moves the selection one step in the
     * direction of travel, sets one bound to the centre and switches parameter 4 to 9; event 9
     * restores the parameters set at construction and returns to the idle state with the arrows
     * shown.
     */
    public boolean onAnimationEvent(Button item, int animationId, int event) {
        switch (this.state) {
            case 12:
                switch (event) {
                    case 7:
                        this.scrollDelta = -this.scrollDelta;
                        switch (animationId) {
                            case 15:
                                // The sign of parameter 3 gives the direction of travel. It
                                // decides whether the column index goes up or down.
                                // selectedColumn wraps within 0 to 2.
                                if (this.titleAnimator.getParam(3) < 0) {
                                    this.titleAnimator.setParam(1, this.centerX);
                                    ++this.selectedColumn;
                                    if (this.selectedColumn == 3) {
                                        this.selectedColumn = 0;
                                    }
                                } else {
                                    this.titleAnimator.setParam(0, this.centerX);
                                    --this.selectedColumn;
                                    if (this.selectedColumn < 0) {
                                        this.selectedColumn = 2;
                                    }
                                }

                                this.titleAnimator.setParam(4, 9);
                                break;
                            case 16:
                                if (this.subtitleAnimator.getParam(3) < 0) {
                                    this.subtitleAnimator.setParam(1, this.itemTop);
                                    ++this.selectedRow;
                                    // selectedRow is reset to 0 on both paths, so it always
                                    // stays 0.
                                    if (this.selectedRow == 1) {
                                        this.selectedRow = 0;
                                    }
                                } else {
                                    this.subtitleAnimator.setParam(0, this.itemTop);
                                    --this.selectedRow;
                                    if (this.selectedRow < 0) {
                                        this.selectedRow = 0;
                                    }
                                }

                                this.subtitleAnimator.setParam(4, 9);
                                break;
                            default:
                                break;
                        }

                        // With the row fixed at 0, selectedIndex equals selectedColumn and stays
                        // within the 3 modes. Example: column 2 and row 0 give index 2.
                        this.selectedIndex = this.selectedColumn + this.selectedRow * 3;
                        this.buttonList.setFrame(this.selectedIndex);
                        this.scoreList.setFrame(this.selectedIndex);
                        break;
                    case 9:
                        this.state = 10;
                        this.titleAnimator.setParam(3, 0);
                        this.titleAnimator.setParam(1, -72);
                        this.titleAnimator.setParam(0, screenWidth + 72);
                        this.titleAnimator.setParam(4, 7);
                        this.subtitleAnimator.setParam(3, 0);
                        this.subtitleAnimator.setParam(1, -99);
                        this.subtitleAnimator.setParam(0, screenHeight + 99);
                        this.subtitleAnimator.setParam(4, 7);
                        this.titleLayer.show();
                        this.titleLayer.setMode((byte) 6);
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (event) {
                    case 7:
                        this.scrollDelta = -this.scrollDelta;
                        switch (animationId) {
                            case 15:
                                // The sign of parameter 3 picks the next or previous option,
                                // wrapping at buttonCount: with 6 options, 5 goes to 0 and 0 goes
                                // back to 5.
                                if (this.menuAnimator.getParam(3) < 0) {
                                    this.menuAnimator.setParam(1, this.menuCenterX);
                                    ++this.selectedButton;
                                    if (this.selectedButton == this.buttonCount) {
                                        this.selectedButton = 0;
                                    }
                                } else {
                                    this.menuAnimator.setParam(0, this.menuCenterX);
                                    --this.selectedButton;
                                    if (this.selectedButton < 0) {
                                        this.selectedButton = this.buttonCount - 1;
                                    }
                                }

                                this.menuAnimator.setParam(4, 9);
                                break;
                            default:
                                break;
                        }

                        // The strip switches to the newly selected option's frame.
                        this.menuList.setFrame(this.selectedButton);
                        break;
                    case 9:
                        this.state = 11;
                        this.menuAnimator.setParam(3, 0);
                        this.menuAnimator.setParam(1, -72);
                        this.menuAnimator.setParam(0, screenWidth + 72);
                        this.menuAnimator.setParam(4, 7);
                        this.menuLayer.show();
                        this.menuLayer.setMode((byte) 6);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Event 15 on the title opens the options menu; event 18 on the menu runs the chosen option.
     * Matching the option by object identity against menuFrames keeps this correct whichever
     * frames buildMenu left out.
     */
    public void onItemEvent(Button item, int event) {
        switch (item.getTag()) {
            case 14:
                switch (event) {
                    case 15:
                        this.resetMenu();
                    default:
                }
            default:
                break;
            case 16:
                switch (event) {
                    case 18:
                        ActionHandler selected = this.menuList.getCurrentFrame();

                        int frameIndex;
                        // Finds the current frame's index in menuFrames; if none matches, the loop
                        // ends at 7 and no case runs.
                        for (frameIndex = 0; frameIndex < this.menuFrames.length && this.menuFrames[frameIndex] != selected; ++frameIndex) {
                        }

                        switch (frameIndex) {
                            case 0:
                                this.changeState((byte) 7);
                                break;
                            case 1:
                                if (this.pausedLayer == null) {
                                    // Outside a pause, frame 1 loads the saved game through state
                                    // 20; during a pause it resumes the kept game.
                                    this.changeState((byte) 20);
                                } else {
                                    this.changeState((byte) 7);
                                }
                                break;
                            case 2:
                                this.changeState((byte) 4);
                                break;
                            case 3:
                                // Sound toggles swap the frame at the current strip position, so
                                // selectedButton stays valid, then save the setting and return to
                                // the idle menu.
                                soundEnabled = false;
                                this.menuList.getFrames()[this.menuList.getFrameIndex()] = this.menuFrames[6];
                                this.menuItem.setMode((byte) 0);
                                this.state = 11;
                                this.menuLayer.show();
                                this.menuLayer.setMode((byte) 6);
                                this.saveProgress();
                                playSound(soundPo, 1);
                                break;
                            case 4:
                                // During a pause, frames 4 and 5 end the game: its score goes to
                                // updateScore, the board is reset, the layer released and the
                                // picker rebuilt, and frame 5 also reopens the options menu.
                                // Outside a pause, frame 4 returns to the mode picker and frame 5
                                // calls exit.
                                if (this.pausedLayer != null) {
                                    this.updateScore(((GameScreen) this.pausedLayer).getScore());
                                    ((GameScreen) this.pausedLayer).resetBoard();
                                    this.pausedLayer.release();
                                    this.pausedLayer = null;
                                    this.changeState((byte) 3);
                                } else {
                                    this.selectedButton = 0;
                                    this.menuItem.release();
                                    this.state = 10;
                                    this.titleLayer.show();
                                    this.titleLayer.setMode((byte) 6);
                                }
                                break;
                            case 5:
                                if (this.pausedLayer != null) {
                                    this.updateScore(((GameScreen) this.pausedLayer).getScore());
                                    ((GameScreen) this.pausedLayer).resetBoard();
                                    this.pausedLayer.release();
                                    this.pausedLayer = null;
                                    this.changeState((byte) 3);
                                    this.resetMenu();
                                } else {
                                    this.exit();
                                }
                                break;
                            case 6:
                                soundEnabled = true;
                                this.menuList.getFrames()[this.menuList.getFrameIndex()] = this.menuFrames[3];
                                this.menuItem.setMode((byte) 0);
                                this.state = 11;
                                this.menuLayer.show();
                                this.menuLayer.setMode((byte) 6);
                                this.saveProgress();
                        }
                    default:
                }
        }

    }

    /**
     * Rebuilds the strip starting at the first option, sets both picker images back to mode 0,
     * hides the title arrows, shows the menu arrows and leaves state 11.
     */
    public void resetMenu() {
        this.selectedButton = 0;
        this.buildMenu();
        if (this.titleItem != null) {
            this.titleItem.setMode((byte) 0);
            this.titleLayer.hide();
        }

        if (this.subtitleItem != null) {
            this.subtitleItem.setMode((byte) 0);
        }

        this.menuLayer.show();
        this.menuLayer.setMode((byte) 6);
        this.state = 11;
    }

    /**
     * Reads resources through the class of instance, so static code can use it.
     */
    public static InputStream openResource(String path) {
        return instance.getClass().getResourceAsStream(path);
    }

    public static Image loadImage(String path) throws Exception {
        return getImage(path);
    }

    // Each entry: short name length, name bytes, then a skip count and a data length
    public static byte[] findArchiveEntry(InputStream stream, String name) throws IOException {
        DataInputStream dataStream = new DataInputStream(stream);

        while (true) {
            short nameLength = dataStream.readShort();
            byte[] nameBytes = new byte[nameLength];
            readFully(stream, nameBytes, nameBytes.length);
            if (name.equals(new String(nameBytes))) {
                int skip = dataStream.readInt();
                int length = dataStream.readInt();
                stream.skip(skip);
                byte[] data = new byte[length];
                readFully(stream, data, data.length);
                stream.close();
                return data;
            }

            stream.skip(8L);
        }
    }

    /**
     * Returns the number of bytes actually read, which is less than length when the stream ends or
     * a read throws.
     */
    public static int readFully(InputStream stream, byte[] buffer, int length) {
        int total = 0;

        try {
            while (total < length) {
                int read = stream.read(buffer, total, length - total);
                if (read >= 0) {
                    total += read;
                } else if (read < 0) {
                    break;
                }
            }

            return total;
        } catch (Exception ex) {
            return total;
        }
    }

    /**
     * The first call reads /properties.txt as pairs of readUTF strings ended by an empty key and
     * caches them. If reading throws, null is returned and the cache keeps the pairs read so far,
     * so later calls look only in that partial map and never reread the file.
     */
    public String getProperty(String name) {
        String path = "/properties.txt";
        if (this.textCache == null) {
            this.textCache = new Hashtable();
            DataInputStream stream = new DataInputStream(openResource(path));

            try {
                while (true) {
                    String key = stream.readUTF();
                    if (key.length() == 0) {
                        stream.close();
                        break;
                    }

                    String value = stream.readUTF();
                    this.textCache.put(key, value);
                }
            } catch (Exception ex) {
                return null;
            }

            return (String) this.textCache.get(name);
        } else {
            return (String) this.textCache.get(name);
        }
    }

    public int getId() {
        return 38;
    }

    public static void playSound(int soundId, int count) {
        sound.play(soundId, count);
    }

    public Scene createLoadingScreen() {
        LoadingScreen loading = new LoadingScreen(this);
        loading.setStyle(1);
        return loading;
    }

    public void onPointerEvent(int x, int y) {
    }

    public int getSelected() {
        return this.selectedIndex;
    }

    /**
     * Supplies the game for mode 0 to 2; changeState then calls startGame or loadGame on it.
     */
    public abstract GameScreen createGame(int mode);

    /**
     * Prefix of the property keys whose numbered values form a mode's info screen text.
     */
    public abstract String getSaveKey(int mode);

    /**
     * Decides whether frame 1 is offered outside a pause.
     */
    public abstract boolean hasSave(int mode);

    /**
     * Keeps only a higher score for the selected mode and saves it at once. Example: with 500
     * stored, 500 returns false and changes nothing, while 501 is stored and returns true.
     */
    public boolean updateScore(int score) {
        if (this.savedScores[this.selectedIndex] >= score) {
            return false;
        } else {
            this.savedScores[this.selectedIndex] = score;
            this.saveProgress();
            return true;
        }
    }

    /**
     * Reads the first record of save_game as three big-endian ints and a boolean, the layout
     * saveProgress writes. When the store does not exist, openRecordStore throws, so the scores
     * stay 0 and soundEnabled keeps its value.
     */
    public void loadProgress() {
        RecordStore store = null;
        this.savedScores = new int[3];

        try {
            store = RecordStore.openRecordStore("save_game", false);
            byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));

            for (int index = 0; index < 3; ++index) {
                this.savedScores[index] = stream.readInt();
            }

            soundEnabled = stream.readBoolean();
            store.closeRecordStore();
            stream.close();
            store = null;
            stream = null;
            System.gc();
        } catch (Exception ignored) {
        }

        // Reached with a non-null store only when the try failed after opening it; the success
        // path sets store to null after closing.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Writes the scores and the sound flag as one record, deleting every existing record first so
     * the store holds only the newest; if any step throws, it closes the store and returns false.
     */
    public boolean saveProgress() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("save_game", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(byteStream);

            for (int index = 0; index < 3; ++index) {
                stream.writeInt(this.savedScores[index]);
            }

            stream.writeBoolean(soundEnabled);
            stream.close();
            byte[] data = byteStream.toByteArray();
            RecordEnumeration records = store.enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }

            store.addRecord(data, 0, data.length);
            byteStream.close();
            store.closeRecordStore();
            store = null;
            return true;
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }

            return false;
        }
    }
}
