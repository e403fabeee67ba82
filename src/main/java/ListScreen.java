import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A font of the menus: the MIDP system font whose face, style and size are the font resource's three bytes.
public class ListScreen {
    public Font font;
    public int height;

    public static ListScreen create(byte[] data) {
        ListScreen f = new ListScreen();
        f.font = Font.getFont(data[0], data[1], data[2]);
        f.height = f.font.getHeight();
        return f;
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    // The text in a colour that runs from top to bottom, on a transparent background
    public Image render(String s, int top, int bottom) {
        int w = Math.max(1, stringWidth(s));
        Image im = Image.createImage(w, height);
        Graphics g = im.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, height);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(s, 0, 0, Graphics.LEFT | Graphics.TOP);
        int[] px = new int[w * height];
        im.getRGB(px, 0, w, 0, 0, w, height);
        for (int y = -1; ++y < height;) {
            int c = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int from = top >> shift & 0xff;
                c |= from + ((bottom >> shift & 0xff) - from) * y / Math.max(1, height - 1) << shift;
            }
            for (int i = y * w - 1; ++i < (y + 1) * w;)
                px[i] = (px[i] & 0xff) == 0 ? 0 : (px[i] & 0xff) << 24 | c;
        }
        return Image.createRGBImage(px, w, height, true);
    }

    // A cell of the score table: figures end at x, words start there
    public void drawString(Graphics g, String s, int x, int y, boolean highlight) {
        int anchor = Graphics.RIGHT;
        for (int i = s.length(); --i >= 0;)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                anchor = Graphics.LEFT;
        g.setFont(font);
        g.setColor(highlight ? 0xffffff : 0xffbf32);
        g.drawString(s, x, y, anchor | Graphics.TOP);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(App.textFont.font);
        g.setColor(0xffed6a);
        g.drawString(s, x, y, (anchor == 0 ? Graphics.LEFT : anchor) | Graphics.TOP);
    }
}
