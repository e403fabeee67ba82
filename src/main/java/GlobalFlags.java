import javax.microedition.lcdui.Graphics;

// The keypad text field of the name entry (screen 18): multi-tap letters on 2-9, space and 0 on 0, '*' turns
// the case, left deletes, right ends the letter being tapped. Fire and back go on to the panel.
public class GlobalFlags {
    public static final String[] KEYS = {" 0", ".-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    public static final int MAX_LENGTH = 16;
    // A key of the field is held down; reset whenever keys are let go
    public static boolean pressed;
    public static boolean upperCase;
    public boolean focused;
    public int pulse;
    public int x, y;
    public StringBuffer text = new StringBuffer();
    // The key being tapped, its next letter, and when it was last tapped
    public int tapKey, tapIndex;
    public long tapTime;

    public GlobalFlags(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void clear() {
        text.setLength(0);
        tapKey = 0;
    }

    public void setText(String s) {
        clear();
        text.append(s);
    }

    public String getText() {
        return text.toString();
    }

    public void activate() {
        tapKey = 0;
        tapTime = System.currentTimeMillis();
    }

    public boolean keyPressed(int key, int action) {
        pressed = true;
        long now = System.currentTimeMillis();
        if (key >= '0' && key <= '9') {
            String letters = KEYS[key - '0'];
            if (key == tapKey && now - tapTime < 1000)
                text.setLength(text.length() - 1);
            else if (text.length() < MAX_LENGTH)
                tapIndex = 0;
            else
                return true;
            char c = letters.charAt(tapIndex++ % letters.length());
            text.append(upperCase ? Character.toUpperCase(c) : c);
            tapKey = key;
            tapTime = now;
        } else if (key == '*') {
            upperCase = !upperCase;
        } else if (action == 2 && text.length() > 0) {
            text.setLength(text.length() - 1);
            tapKey = 0;
        } else if (action == 5) {
            tapKey = 0;
        } else {
            return false;
        }
        return true;
    }

    public void paint(Graphics g) {
        ListScreen font = App.textFont;
        int w = 240 - 2 * x;
        int h = font.height + 6;
        g.setColor(0x002a00);
        g.fillRect(x, y, w, h);
        g.setColor(0x9f9f4f + pulse * 0x0c0c06);
        g.drawRect(x, y, w - 1, h - 1);
        String s = getText();
        int cx = x + 4 + font.stringWidth(s);
        ListScreen.drawText(g, s, x + 4, y + 3, 0);
        ListScreen.drawText(g, upperCase ? "ABC" : "abc", x + w - 4, y + 3, Graphics.RIGHT);
        if (focused && (pressed || System.currentTimeMillis() / 400 % 2 == 0))
            g.fillRect(cx, y + 3, 2, font.height);
    }
}
