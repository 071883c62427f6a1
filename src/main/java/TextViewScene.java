/*
 * Shows a scrollable page of help text over a tiled grass background with framed corners. The
 * constructor loads a 127x127 ARGB corner image and wraps a text resource into lines no wider than
 * maxWidth pixels. paintBackground then draws twelve of those lines from scrollOffset, with a
 * title and a scrollbar. Up and down move scrollOffset one line at a time. The exit key frees the
 * text and returns to the help menu.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextViewScene implements Scene {

    /**
     * Wrap width in pixels for loadText, measured with font.
     */
    private final int maxWidth = 620;
    private MainMidlet game;
    /**
     * MIDP system face, bold, small size; field initializers run before the constructor body, so
     * font exists when loadText measures with it.
     */
    private Font font = Font.getFont(0, 1, 8);
    private Vector lines;
    /**
     * Corner image as 16-bit 4444 ARGB values, 127 per row.
     */
    private short[] pixels;
    private int scrollOffset;
    private final int linesPerPage = 12;
    private SceneCanvas canvas;
    private boolean shown;

    public TextViewScene(MainMidlet game, SceneCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
        pixels = new short[127 * 127];
        try {
            // A failed image load is ignored, and drawing still goes ahead with whatever the
            // buffer holds.
            MastermindScreen.loadPixels(pixels, "/26", 127, 127, 0, false);
        } catch (Exception e) {
        }
        scrollOffset = 0;
        lines = new Vector();
        loadText();
    }

    public void releaseResources() {
        pixels = null;
        lines = null;
        font = null;
    }

    public void paintBackground(Graphics g) {
        try {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setColor(0x88bb22);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x000000);
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 3; j++) {
                    // Each 128-pixel cell of a 5 by 3 grid is clipped and the grass image is drawn
                    // one cell to the left, so the cell shows the image's band from x 128 to 255;
                    // anchor 20 is TOP | LEFT.
                    g.setClip(i * 128, j * 128, 128, 128);
                    g.drawImage(MainMidlet.IMAGE_GRASS, i * 128 - 128, j * 128, 20);
                }
            }
            // The clip is widened back to the whole screen before the corners and text are drawn.
            g.setClip(0, 0, getWidth(), getHeight());
            // the same 127x127 corner image, flipped for each screen corner
            dg.drawPixels(pixels, false, 0, 127, 0, 0, 127, 127, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.drawPixels(pixels, false, 0, 127, this.getWidth() - 127, 0, 127, 127, 0x2000, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.drawPixels(pixels, false, 0, 127, 0, this.getHeight() - 127, 127, 127, 0x4000, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.drawPixels(pixels, false, 0, 127, this.getWidth() - 127, this.getHeight() - 127, 127, 127, 0x6000, DirectGraphics.TYPE_USHORT_4444_ARGB);

            g.setFont(MainMidlet.FONT_LARGE);
            g.drawString(MainMidlet.getText(11), getWidth() >> 1, 2, Graphics.HCENTER | Graphics.TOP);
            g.setFont(font);
            // Line i sits at y = 33 + i * (font height + 3); with fewer than linesPerPage lines,
            // elementAt throws and the catch paints only the green fill.
            for (int i = 0; i < linesPerPage; i++) {
                g.drawString((String) lines.elementAt(scrollOffset + i), 6, 33 + i * (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
            }
            // endPos is the largest scrollOffset, so the thumb reaches the end of the track on the
            // last page.
            drawScrollbar(g, lines.size() - linesPerPage, scrollOffset);
        } catch (Exception e) {
            g.setColor(0x88bb22);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public void drawScrollbar(Graphics g, int endPos, int currPos) {
        g.setColor(0x000000);
        // Example: 40 lines give endPos 28 and barLen 280 / 28 = 10, so the track is 10 * 29 = 290
        // pixels and the thumb moves 10 pixels per line. A single page (endPos 0) gets the whole
        // 280-pixel bar.
        int barLen = 280 / Math.max(endPos, 1);
        // The thumb starts one pixel below the top of the track and moves barLen pixels per line.
        int barPos = 15 + currPos * barLen;
        // The two-pixel track spans barLen * (endPos + 1) pixels, one thumb length past the last
        // thumb position.
        g.drawLine(getWidth() - 6, 14, getWidth() - 6, 14 + barLen + barLen * endPos);
        g.drawLine(getWidth() - 7, 14, getWidth() - 7, 14 + barLen + barLen * endPos);
        g.drawRect(getWidth() - 7, barPos, 2, barLen);
        g.drawRect(getWidth() - 8, barPos - 1, 4, barLen + 2);
        g.setColor(0xffffff);
        g.drawLine(getWidth() - 6, barPos, getWidth() - 6, barPos + barLen);
    }

    public void onKeyPressed(int key, int keyCode) {
        if (keyCode == Canvas.DOWN) {
            scrollOffset++;
            if (scrollOffset > lines.size() - linesPerPage) {
                scrollOffset = lines.size() - linesPerPage;
            }
        } else if (keyCode == Canvas.UP) {
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if (key == -7 || keyCode == Canvas.GAME_A) {
            // The text and font are dropped before leaving, so this instance cannot display text
            // again and a new TextViewScene is needed.
            lines.removeAllElements();
            lines = null;
            font = null;
            Runtime.getRuntime().gc();
            game.showHelpMenu();
        }
        // Runs for every key, including ignored keys and the exit key.
        requestRepaint();
    }

    public void onKeyReleased(int key, int keyCode) {
    }

    public void onKeyRepeated(int key, int keyCode) {
    }

    public void paintForeground(Graphics gfx) {
    }

    public void paintOverlay(Graphics gfx) {
    }

    public void show() {
        shown = true;
    }

    public void hide() {
        shown = false;
    }

    public void requestRepaint() {
        canvas.repaint();
    }

    public void flushRepaints() {
        canvas.serviceRepaints();
    }

    public int getWidth() {
        return canvas.getWidth();
    }

    public int getHeight() {
        return canvas.getHeight();
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Reads the resource one byte at a time, taking each byte as one character, and gathers a word
     * until a space or newline. The word then joins the current line if line, space and word fit
     * maxWidth. Otherwise the line is stored and the word starts a new one, and a newline also
     * stores the line at once.
     */
    private void loadText() {
        InputStream is;
        int i = 0;
        boolean moreBytes = true;
        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();

        try {
            is = getClass().getResourceAsStream("/11");
            while (moreBytes) {
                i = is.read();
                if (i != -1) {
                    char ch = (char) i;
                    if (ch == ' ' || ch == '\n') {
                        if (font.stringWidth(line.toString() + " " + word.toString()) > maxWidth) {
                            lines.addElement(line.toString());
                            line = new StringBuffer();
                            line.append(word.toString());
                            word = new StringBuffer();
                            if (ch == '\n') {
                                String l = line.toString();
                                // Drops the last character of the line, which for CRLF text is the
                                // carriage return gathered into the final word.
                                l = l.substring(0, l.length() - 1);
                                lines.addElement(l);
                                line = new StringBuffer();
                                word = new StringBuffer();
                            }
                        } else {
                            // The first word of a line gets no leading space, though the width
                            // test above always counts one.
                            line.append((line.length() == 0 ? "" : " ") + word.toString());
                            word = new StringBuffer();
                            if (ch == '\n') {
                                String l = line.toString();
                                l = l.substring(0, l.length() - 1);
                                lines.addElement(l);
                                line = new StringBuffer();
                                word = new StringBuffer();
                            }
                        }
                    } else {
                        word.append(ch);
                    }
                } else {
                    moreBytes = false;
                    // At end of stream, the pending word joins the pending line or goes on its own
                    // line if it would overflow or the line is empty; nothing is added when both are
                    // empty.
                    if (line.length() > 0) {
                        if (font.stringWidth(line.toString() + " " + word.toString()) > maxWidth) {
                            lines.addElement(line.toString());
                            lines.addElement(word.toString());
                        } else {
                            lines.addElement(line.toString() + " " + word.toString());
                        }
                    } else if (word.length() > 0) {
                        lines.addElement(word.toString());
                    }
                }
            }
            is.close();
            is = null;
            line = null;
            word = null;
            // The stream and buffers are dropped and a collection is requested once wrapping ends.
            Runtime.getRuntime().gc();
        } catch (IOException ioe) {
        }
    }
}
