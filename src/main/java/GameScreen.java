/*
 * Forms the shared base of each game screen. It puts an 18-pixel HUD panel for score and lives
 * into the owner's layers and places the play area beneath it. It keeps one saved record per game,
 * in a record store named by the owner's save key for the selected menu item. Short messages are
 * buttons carrying a tag code, and when one times out, onTimeout switches on that tag to return to
 * the menu, lose a life, check the high score or retry. Subclasses supply the abstract hooks, and
 * initGame is called from this constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends Container implements KeyHandler
	{
	private int score = 0;
	public Container panel;
	public NumberSprite scoreDisplay, livesDisplay;
	public int lives = 3, bonusCounter = 0, countdown, screenWidth, screenHeight, centerX, centerY, pendingAction;
	public Button scoreLabel, livesLabel, pendingMessage;
	public static Drawable hudDigits = new Drawable(loadHudImage(), 0, 0, 12, 18, 10);
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public long startTime;
	private Drawable hudBar;
	public static final int[] highlightColor = {132,152,255}, shadowColor = { 0, 0, 64};
	public static int[] backgroundColor = null, padding = {2,10,2,10};
	public static Image hudImage;
	public GameMenuScreen owner;

	public GameScreen(GameMenuScreen owner) 
		{
		// The play area is the canvas minus the 18-pixel HUD strip; setY(panel.getHeight()) at the
		// end moves it below that strip.
		super(0,0, GameCanvas.width, GameCanvas.height-18); 
		screenWidth = GameCanvas.width;
		screenHeight = GameCanvas.height-18;
		centerX = GameCanvas.width/2;
		centerY = (GameCanvas.height-18)/2;

		this.owner = owner;
		// initGame runs before panel and the HUD sprites are created, so an override must not
		// touch them.
		initGame();
		if(backgroundColor == null) backgroundColor = GameCanvas.rgb(0,0,51);
		setY(0);
		hudBar = new Drawable(loadHudImage(), 75, 0, 8, 6, 1);

		panel = new Container(0,0, GameCanvas.width, 18);
		panel.setBackground(GameCanvas.panelColor);
		scoreDisplay = new NumberSprite(0,0,6, hudDigits);
		livesDisplay = new NumberSprite(0,0,2, hudDigits);
		// HUD items are placed right to left: the score at the right edge, its label to its left,
		// the lives digits 6 pixels further left, then their label.
		scoreDisplay.setRight(owner.getWidth()-1);
		scoreDisplay.setY(0);
		scoreDisplay.setWidth(-1);
		panel.add(scoreDisplay);
		
		scoreLabel = new Button(new Drawable(loadHudImage(), 18, 18, 58, 18, 1));
		scoreLabel.setY(scoreDisplay.getTop());
		scoreLabel.setRight(scoreDisplay.getLeft());
		panel.add(scoreLabel);
		livesDisplay.setRight(scoreLabel.getLeft()-6);
		livesDisplay.setY(0);
		livesDisplay.setWidth(-1);
		panel.add(livesDisplay);
		livesLabel = new Button(new Drawable(loadHudImage(), 81, 18, 27, 18, 1));
		livesLabel.setY(livesDisplay.getTop());
		livesLabel.setRight(livesDisplay.getLeft());
		panel.add(livesLabel);
		
		owner.addLayer(panel);
		panel.setY(0);
		panel.setX(0);
		setLives(lives);
		panel.flags = 804003;
		setY(panel.getHeight());
		}

	public void refreshHud()
		{
		super.refreshHud();
		hudBar.release();
		}

	public void setLives(int value)
		{
		lives = value;
		panel.flags = 804003;
		livesDisplay.setValue(value);
		}

	public void setScore(int value)
		{
		score = value;
		panel.flags = 804003;
		scoreDisplay.setValue(value);
		}

	/**
	 * Removes every record of the selected game's store, ignoring any error, and closes the store
	 * in all cases.
	 */
	public void clearRecords()
		{
		RecordStore rs = null;
		try
			{
			RecordEnumeration e;
			rs = RecordStore.openRecordStore(owner.getSaveKey(owner.getSelected()), true);
			e = rs.enumerateRecords(null, null, false);
			while(e.hasNextElement()) rs.deleteRecord(e.nextRecordId());
			e.destroy();
			}
		catch(Exception e) {}
		finally
			{
			try { if(rs != null) rs.closeRecordStore(); } catch(Exception e) {}
			}
		}

	/**
	 * Deleting the existing records first keeps at most one record in the store, which loadRecord
	 * relies on by reading the first one; errors reach the caller, and the store is closed either
	 * way.
	 */
	public void saveRecord(byte[] record) throws Exception
		{
		RecordStore rs = null;
		RecordEnumeration e;
		rs = RecordStore.openRecordStore(owner.getSaveKey(owner.getSelected()), true);
		try
			{
			e = rs.enumerateRecords(null, null, false);
			while(e.hasNextElement()) 
				rs.deleteRecord(e.nextRecordId());

			rs.addRecord(record, 0, record.length);
			}
		finally
			{
			rs.closeRecordStore();
			}
		}

	public abstract void startGame();
	public abstract void layoutPanel();
	public abstract void loadGame() throws Exception;
	public abstract void resetBoard();
	public abstract void initGame();

	/**
	 * The image is loaded once and cached in hudImage; if loading fails, the error is dropped,
	 * null is returned and the next call tries again.
	 */
	public static Image loadHudImage()
		{
		if(hudImage == null)
			{
			try { hudImage = GameMenuScreen.loadImage("hud.png"); }
			catch(Exception e) {}
			}
		return hudImage;
		}

	public void onRetry() {}
	
	public void onLifeLost() { }

	/**
	 * Builds a centred text button on the given container; the code becomes its tag, which
	 * onTimeout later switches on, and a positive delay sets its timeout.
	 */
	public static Button createMessage(Container screen, String text, short code, int delay)
		{
		TextRenderer renderer = new TextRenderer(text);
		renderer.setPadding(padding);
		renderer.setColor(highlightColor);
		renderer.setShadow(shadowColor);
		renderer.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		Button button = new Button(new Drawable(renderer));
		button.position[0] = screen.getBounds()[2]/2;
		// Text wider than the screen, whose left edge falls below 0, is wrapped to the screen width.
		if(button.getLeft() < 0) renderer.setWrapWidth(screen.getBounds()[2]);
		// Centres the button vertically: a container 300 high and a button 40 high give y of 130.
		button.position[1] = (screen.getBounds()[3]-button.getBounds()[3])/2;
		if(delay > 0) button.setTimeout((short)delay);
		button.setTag(code);
		if(screen instanceof KeyHandler) button.listener = (KeyHandler)screen;
		screen.add(button);
		return button;
		}

	public Button showMessage(String text, short code, int delay) { return createMessage(this, text, code, delay); }

	/**
	 * pendingMessage is cleared before the callback so that onMessageDismissed can show a new
	 * message; calling this with no pending message fails.
	 */
	public void dismissMessage() 
		{ 
		pendingMessage.release(); 
		Button released = pendingMessage;
		pendingMessage = null;
		onMessageDismissed(released.getTag());
		}

	public void onMessageDismissed(int action) {}

	public void loseLife()
		{
		// Pre-decrement: a player with 0 lives ends the game here, while one with 3 drops to 2 and
		// sees a message tagged -3.
		if(--lives < 0) endGame();
		else
			{
			setLives(lives);
			showMessage(owner.getProperty("M_LOST_LIFE"), (short)-3, 24);
			pendingAction = -3;
			}
		}

	public void endGame() 
		{ 
		// Clearing the save means a finished game cannot be resumed.
		clearRecords();
		showMessage("Game Over", (short)-4, 48); 
		pendingAction = -4;
		}
	
	public void returnToMenu()
		{
		refreshHud();
		resetBoard();
		owner.changeState((byte)3);
		if(owner.titleItem != null)
			{
			owner.titleItem.reset();
			owner.titleLayer.refresh();
			}
		owner.resetMenu();
		}

	public void onTimeout(Button b)
		{
		switch(b.getTag())
			{
			case -1: returnToMenu(); break;
			case -3: onLifeLost(); break;
			case -4: 
				// A false result from updateScore returns to the menu at once; otherwise the
				// high-score message is tagged -1, which returns to the menu when it times out.
				if(!owner.updateScore(score)) returnToMenu(); 
				else showMessage("New High Score", (short)-1, 48);
				break;
			case -5: onRetry(); break;
			case -6: loseLife(); break;
			}
		}

	public boolean onTick(Button b) { return true; }
	public boolean canFocus(Button b) { return true; }
	public void onItemEvent(Button b, int what) {}
	public boolean onAnimationEvent(Button b, int animationId, int event) { return true; }
	public void onItemPaint(Button b, Drawable d) {}
	public void release()
		{
		super.release();
		panel.release();
		}

	public void addScore(int value) 
		{ 
		score += value; 
		// setLives is called as well, so both HUD numbers are refreshed together.
		setLives(lives);
		setScore(score);
		}

	public boolean update()
		{
		if(countdown > 0)
			{
			// Counts 2000 ms down from startTime, clamped at 0, so 1500 ms after startTime it is
			// 500. This only runs while countdown is positive, so a caller starts it by setting
			// both fields.
			countdown = (int)Math.max(0, 2000-(System.currentTimeMillis()-startTime));
			if(countdown == 0) dismissMessage();
			}
		return true;
		}

	public int getScore() { return score; }
	public int getLives() { return lives; }
	/**
	 * Opens the store without creating it, so a game that was never saved throws here; the first
	 * enumerated record is read and the store closed before the bytes are wrapped.
	 */
	public DataInputStream loadRecord() throws Exception
		{
		RecordStore rs = null;
		RecordEnumeration e;
		byte[] record;
		rs = RecordStore.openRecordStore(owner.getSaveKey(owner.getSelected()), false);
		try
			{
			e = rs.enumerateRecords(null, null, false);
			record = rs.getRecord(e.nextRecordId());
			}
		finally
			{
			rs.closeRecordStore();
			}
		return new DataInputStream(new ByteArrayInputStream(record));
		}
	}
