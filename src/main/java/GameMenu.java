/*
 * Serves as the game menu. It maps a menu index of 0, 1 or 2 to a new game screen and to the
 * record-store name that game saves under. It also paints the menu background as colour stripes.
 */
import javax.microedition.midlet.MIDlet;

public class GameMenu extends GameMenuScreen
	{
	public static final int stripeColor[] = {12, 32, 141}, stripeStep[] = {30,30,60};
		
	public GameMenu(MIDlet owner, int width, int height) { super(owner, width, height); }

	public GameScreen createGame(int index)
		{
		switch(index)
			{
			case 0: return new PegBoard(this);
			case 1: return new WordSearchCanvas(this);
			case 2: return new HangmanCanvas(this);
			}
		return null;
		}

	public void prepareGame()
		{
		// Copied into a fresh array so that advancing the colour never writes into the shared
		// stripeColor table.
		int[] color = {stripeColor[0], stripeColor[1], stripeColor[2]};

		// Each of the five stripes is GameCanvas.height/5+1 tall, so the extra pixel covers what
		// integer division drops: a height of 202 gives 41-pixel stripes at y 0, 41, 82, 123 and
		// 164.
		for(int i=0; i<5; i++)
			{
			RectShape rect = new RectShape(0, i*(GameCanvas.height/5+1), GameCanvas.width, GameCanvas.height/5+1);
			rect.setColor(color);
			
			currentLayer.add(new Button(new Drawable(rect)));
			color = GameCanvas.advance(color, stripeStep);
			}
		}

	public String getSaveKey(int index)
		{
		switch(index)
			{
			case 0: return "Solitaire";
			case 1: return "WordSearch";
			case 2: return "Hangman";
			}	
		return "Unknown";
		}

	public boolean hasSave(int index) { return true; }
	}
