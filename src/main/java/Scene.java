/*
 * Defines what a screen provides to be hosted by SceneCanvas: key events with the raw key and its
 * game action, show and hide notices, three paint layers drawn in order, and repaint requests.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {

    void onKeyPressed(int key, int keyCode);

    void onKeyReleased(int key, int keyCode);

    void onKeyRepeated(int key, int keyCode);

    void show();

    void hide();

    void paintBackground(Graphics gfx);

    void paintForeground(Graphics gfx);

    void paintOverlay(Graphics gfx);

    void requestRepaint();

    void flushRepaints();

    boolean isShown();

    int getWidth();

    int getHeight();
}
