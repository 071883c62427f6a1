/*
 * Hosts one Scene at a time on a full-screen Nokia canvas. It passes on paint calls, key events
 * translated to game actions, and visibility changes, and hiding the canvas also pauses the game.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class SceneCanvas extends FullCanvas {

    private Scene currentScene;
    /**
     * Must be set through setGame before the canvas is hidden with a scene active, since
     * hideNotify calls pauseApp on it.
     */
    private MainMidlet game;

    public void setGame(MainMidlet game) {
        this.game = game;
    }

    public void paint(Graphics gfx) {
        if (currentScene != null) {
            currentScene.paintBackground(gfx);
            currentScene.paintForeground(gfx);
            currentScene.paintOverlay(gfx);
        }
    }

    public void setScene(Scene scene) {
        if (this.currentScene != null) {
            this.currentScene.hide();
        }
        this.currentScene = scene;
        // A scene set while the canvas is off screen is shown later by showNotify.
        if (this.currentScene != null && isShown()) {
            this.currentScene.show();
        }
        repaint();
    }

    public void keyPressed(int key) {
        if (currentScene != null) {
            currentScene.onKeyPressed(key, getGameAction(key));
        }
    }

    public void keyReleased(int key) {
        if (currentScene != null) {
            currentScene.onKeyReleased(key, getGameAction(key));
        }
    }

    public void keyRepeated(int key) {
        if (currentScene != null) {
            currentScene.onKeyRepeated(key, getGameAction(key));
        }
    }

    public Scene getScene() {
        return currentScene;
    }

    public void hideNotify() {
        if (currentScene != null) {
            currentScene.hide();
            game.pauseApp();
        }
    }

    public void showNotify() {
        if (currentScene != null) {
            // Skips a scene already shown, so show is not called on it twice.
            if (!currentScene.isShown()) {
                currentScene.show();
            }
        }
    }
}
