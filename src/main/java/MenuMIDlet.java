/*
 * Runs the game as a MIDlet: startApp first sets the static screen settings on GameCanvas. On the
 * first call it creates a GameMenu, makes it current and starts it; on later calls it pauses and
 * then resumes that same board. pauseApp marks the board paused and pauses it, and destroyApp
 * shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet {

  private GameCanvas board;

  public void startApp() {
    GameCanvas.resourcePath = "/";
    GameCanvas.configFlag = false;
    GameCanvas.displayHeight = 320;
    GameCanvas.displayWidth = 240;
    GameCanvas.leftSoftKey = -6;
    GameCanvas.rightSoftKey = -7;

    if (board == null) {
      board = new GameMenu(this, -1, -1);
      Display.getDisplay(this).setCurrent(board);
      board.start();
    } else {
      if (!board.paused) {
        // The switch value is the constant 1, which matches no listed case, so pauseGame runs
        // before resumeGame.
        switch (1) {
          case 9:
          case 10:
          case 12:
          case 16:
          case 21:
          case 25:
            break;
          default:
            board.pauseGame();
        }
      }

      board.resumeGame();
      board.paused = false;
      System.gc();
    }
  }

  public void pauseApp() {
    System.gc();
    board.paused = true;

    if (board != null) {
      switch (1) {
        case 6:
        case 15:
        case 16:
        case 17:
        case 21:
        case 25:
          ((GameMenuScreen) board).saveProgress();
          break;
        default:
          board.pauseGame();
      }
    }
  }

  public void destroyApp(boolean unconditional) {
    board.shutdown();
  }
}
