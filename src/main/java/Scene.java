/*
 * Calls each scene provides: update, painting, reset, press handling and byte reading.
 */
import javax.microedition.lcdui.Canvas;

public interface Scene {
    void update();

    int read(byte[] bytes, int offset);

    void pressAt(int x, int y);

    void reset();

    void paint(Canvas canvas, boolean forced);
}
