/*
 * Builds a TextViewScene directly and inspects both its wrapped lines and its painted scrollbar.
 * The first test compares the wrapped lines with resource /11 read raw. The second cuts the text
 * to one page and checks a single scrollbar pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** TextViewScene's wrapping of the CRLF help text at 620 pixels. */
public class HelpTextTest {

    @Test
    public void everyWordIsKeptAndEveryLineFits() throws Exception {
        Phone.running();
        TextViewScene help = new TextViewScene(Phone.midlet, Phone.canvas);
        Vector lines = (Vector) Phone.field(help, "lines");
        Font font = (Font) Phone.field(help, "font");
        StringBuffer wrapped = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Every line must fit within 620 pixels in the scene's own font.
            assertTrue(line, font.stringWidth(line) <= 620);
            wrapped.append(line).append(' ');
        }
        // Bytes are read one per char, so the comparison works on exactly the characters the file
        // holds, CRLF included.
        InputStream in = getClass().getResourceAsStream("/11");
        StringBuffer text = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            text.append((char) c);
        }
        // The word count must match, and so must the text once every whitespace run is collapsed
        // to one space. That means no word was lost, added or split.
        assertEquals(text.toString().trim().split("\\s+").length, wrapped.toString().trim().split("\\s+").length);
        assertEquals(text.toString().replaceAll("\\s+", " ").trim(), wrapped.toString().replaceAll("\\s+", " ").trim());
    }

    @Test
    public void aSinglePageIsDrawnWithAFullScrollbar() throws Exception {
        Phone.running();
        TextViewScene help = new TextViewScene(Phone.midlet, Phone.canvas);
        ((Vector) Phone.field(help, "lines")).setSize(12);
        Image page = Image.createImage(640, 320);
        help.paintBackground(page.getGraphics());
        int[] thumb = new int[1];
        // Pixel 634,160 lies in the scrollbar column at mid height. With one page the thumb covers
        // the whole track, so the pixel must be white. The mask drops the alpha byte.
        page.getRGB(thumb, 0, 1, 634, 160, 1, 1);
        assertEquals(0xffffff, thumb[0] & 0xffffff);
    }
}
