import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The menus' screen tree, made of Vectors. Element 0 of a node is its header {kind, signal, flags, a, b};
// the rest are child nodes and the drawing elements {IMAGE, id, x, y, anchor}, {WIDGET, type, x, y, w, h,
// anchor} (drawn by MainMenu.drawItem) and {FRAME, x, y, w, h, anchor}. A screen's signal is its selection.
public abstract class BaseScreen {
    public static final int SCREEN = 0, ITEM = 1, CURSOR = 2, MENU_ITEM = 3, TOGGLE = 4, OFFSET = 5, SOFT_KEY = 6, OPTION = 7;
    public static final int IMAGE = 0, WIDGET = 1, FRAME = 2;
    public static final int VISIBLE = 1, DISABLED = 2, CHECKED = 4;
    // The layouts of a screen (a): plain, a menu of rows from top b, step c apart, or a panel of choices
    // (c is 1 where they wrap around)
    public static final int PLAIN = 0, MENU = 1, PANEL = 2;

    public static Vector[] screens;
    public static Vector currentScreen;
    public static int selectedIndex;
    // Set where a screen must be drawn anew; draw() draws the whole current screen every frame anyway
    public static boolean repaintNeeded;
    // The event (5 shown, 6 shown by a back transition) that the next frame sends for the current screen
    public static int shownEvent;
    public static int[] keyState = new int[2];

    /**
     * A header holds six ints, so a, b and c sit at indices 3, 4 and 5, where draw and drawNode
     * read them.
     */
    private static Vector node(int kind, int signal, int a, int b, int c) {
        Vector v = new Vector();
        v.addElement(new int[]{kind, signal, VISIBLE, a, b, c});
        return v;
    }

    private static int[] header(Vector v) {
        return (int[]) v.elementAt(0);
    }

    public static Vector newScreen() {
        return node(SCREEN, 0, PLAIN, 0, 0);
    }

    public static Vector newMenu(int top, int step) {
        return node(SCREEN, 0, MENU, top, step);
    }

    public static Vector newPanel(boolean wrap) {
        return node(SCREEN, 0, PANEL, 0, wrap ? 1 : 0);
    }

    public static Vector newItem() {
        return node(ITEM, 0, 0, 0, 0);
    }

    // Draws item on the selected row, sliding there by 1/n of the way each frame
    public static Vector newCursor(Vector item, int n) {
        // b = -1 marks a cursor not yet placed, so its first frame puts it straight on the
        // selected row.
        Vector v = node(CURSOR, 0, n, -1, 0);
        v.addElement(item);
        return v;
    }

    // Draws normal, and over it frame 0 or, while selected, the frames in turn up to the last
    public static Vector newMenuItem(int signal, Vector normal, Vector[] frames) {
        Vector v = node(MENU_ITEM, signal, 0, 0, 0);
        v.addElement(normal);
        for (int i = -1; ++i < frames.length;)
            v.addElement(frames[i]);
        return v;
    }

    /**
     * Order matters: drawNode takes elements 1 and 3 while CHECKED, 2 and 4 otherwise.
     */
    public static Vector newToggleItem(int signal, Vector onLabel, Vector offLabel, Vector onView, Vector offView) {
        Vector v = node(TOGGLE, signal, 0, 0, 0);
        v.addElement(onLabel);
        v.addElement(offLabel);
        v.addElement(onView);
        v.addElement(offView);
        return v;
    }

    public static Vector newOffsetGroup(Vector item, int dx, int dy) {
        Vector v = node(OFFSET, 0, dx, dy, 0);
        v.addElement(item);
        return v;
    }

    public static Vector newSoftKey(Vector item, int choice) {
        Vector v = node(SOFT_KEY, choice, 0, 0, 0);
        v.addElement(item);
        return v;
    }

    // A menu row of a picture and the asset textId beside it
    public static void addOption(Vector menu, int signal, Image frame, int textId) {
        Vector v = node(OPTION, signal, textId, 0, 0);
        v.addElement(frame);
        menu.addElement(v);
    }

    public static void addImage(int id, Vector item, int x, int y, int anchor) {
        item.addElement(new int[]{IMAGE, id, x, y, anchor});
    }

    public static void addWidget(Vector item, int type, int x, int y, int w, int h, int anchor) {
        item.addElement(new int[]{WIDGET, type, x, y, w, h, anchor});
    }

    public static void addFrame(Vector item, int x, int y, int w, int h, int anchor) {
        // The 0 keeps x, y, w, h and anchor at indices 2 to 6, as in a widget, so drawNode reads
        // both alike.
        item.addElement(new int[]{FRAME, 0, x, y, w, h, anchor});
    }

    public static void addChild(Vector parent, Vector child) {
        parent.addElement(child);
    }

    public static void setScreen(Vector screen) {
        showScreen(screen, 0);
    }

    // Transition 2 is a way back: the screen then gets event 6 instead of 5
    public static void showScreen(Vector screen, int transition) {
        currentScreen = screen;
        // A stored signal that matches no selectable child leaves selectedIndex as it was.
        if (find(screen, header(screen)[1]) != null)
            selectedIndex = header(screen)[1];
        shownEvent = transition == 2 ? 6 : 5;
    }

    public static void setSelection(Vector screen, int signal) {
        header(screen)[1] = signal;
        if (screen == currentScreen)
            selectedIndex = signal;
    }

    private static boolean selectable(Vector v) {
        int kind = header(v)[0];
        return kind == MENU_ITEM || kind == TOGGLE || kind == SOFT_KEY || kind == OPTION;
    }

    // The selectable child of screen with this signal
    private static Vector find(Vector screen, int signal) {
        for (int i = 0; ++i < screen.size();) {
            Object o = screen.elementAt(i);
            if (o instanceof Vector && selectable((Vector) o) && header((Vector) o)[1] == signal)
                return (Vector) o;
        }
        return null;
    }

    private static void setFlag(Vector v, int flag, boolean on) {
        int[] h = header(v);
        h[2] = on ? h[2] | flag : h[2] & ~flag;
    }

    public static void setItemEnabled(Vector screen, int signal, boolean enabled) {
        // find returns null for a signal no selectable child carries, and setFlag then throws
        // NullPointerException.
        setFlag(find(screen, signal), DISABLED, !enabled);
    }

    public static void setItemChecked(Vector screen, int signal, boolean checked) {
        setFlag(find(screen, signal), CHECKED, checked);
    }

    public static boolean isItemChecked(Vector screen, int signal) {
        return (header(find(screen, signal))[2] & CHECKED) != 0;
    }

    public static void setGroupFlag(Vector group, int flag, boolean on) {
        setFlag(group, flag, on);
    }

    // {the last key, the selection: on a panel the highlighted choice, 1 yes, 0 no, 2 ok}
    public static int[] getKeyState() {
        keyState[1] = selectedIndex;
        return keyState;
    }

    // Screens 9, 11 and 12 take their arrows and fire in MainMenu.onKeyAction, screen 18's keypad types
    public static void handleKey(int key, int action) throws Exception {
        if (currentScreen == screens[18] && App.textInput.keyPressed(key, action))
            return;
        if (action != 13 && (currentScreen == screens[9] || currentScreen == screens[11] || currentScreen == screens[12])) {
            keyState[0] = key;
            MainMenu.onKeyAction(action);
            return;
        }
        dispatchEvent(key, action);
    }

    // Fire (8) fires the selection, or the screen when it has none (event 2); back (13) is event 3. Up and
    // down move over a menu's rows, left and right over a panel's choices, and left and right or fire turn
    // a toggle (event 4).
    public static void dispatchEvent(int key, int action) throws Exception {
        // Actions are MIDP Canvas game actions (1 up, 6 down, 2 left, 5 right, 8 fire), and 13 is
        // back.
        Vector screen = currentScreen;
        keyState[0] = key;
        Vector selected = find(screen, header(screen)[1]);
        if (action == 13) {
            MainMenu.handleAction(3, screen, selectedIndex);
        } else if (selected == null) {
            if (action == 8)
                MainMenu.handleAction(2, screen, 0);
        } else if (header(selected)[0] == TOGGLE && (action == 8 || action == 2 || action == 5)) {
            header(selected)[2] ^= CHECKED;
            MainMenu.handleAction(4, screen, selectedIndex);
        } else if (action == 8) {
            MainMenu.handleAction(0, screen, selectedIndex);
        } else if (header(screen)[3] == PANEL ? action == 2 || action == 5 : action == 1 || action == 6) {
            Vector rows = new Vector();
            for (int i = 0; ++i < screen.size();) {
                Object o = screen.elementAt(i);
                // Stops are the visible, enabled selectable children; hidden or DISABLED rows are
                // passed over.
                if (o instanceof Vector && selectable((Vector) o) && (header((Vector) o)[2] & (VISIBLE | DISABLED)) == VISIBLE)
                    rows.addElement(o);
            }
            int n = rows.size();
            // A selection that is not itself a stop gives indexOf -1, so down or right goes to the
            // first stop. With no stop at all n is 0 and the lines below throw.
            int i = rows.indexOf(selected) + (action == 2 || action == 1 ? -1 : 1);
            // Wrapping with n = 4: up from the first stop gives (-1 + 4) % 4 = 3, the last. A
            // panel with c = 0 stops at 0 and n - 1.
            i = header(screen)[3] == PANEL && header(screen)[5] == 0 ? Math.max(0, Math.min(n - 1, i)) : (i + n) % n;
            setSelection(screen, header((Vector) rows.elementAt(i))[1]);
        }
    }

    // draw() draws the whole current screen every frame, so a screen needs no update of its own
    public static void updateScreen(Vector screen, int n) {
    }

    public static void draw(Graphics g) throws Exception {
        Vector screen = currentScreen;
        int event = shownEvent;
        // Sent once, on the first frame after showScreen. It is cleared before the handlers run,
        // so a screen they show gets its own event next frame.
        if (event != 0) {
            shownEvent = 0;
            MainMenu.onScreenShown(screen);
            MainMenu.handleAction(event, screen, selectedIndex);
        }
        MainMenu.onFrame(screen);
        int[] h = header(screen);
        int row = 0;
        int selectedY = 0;
        // The first pass finds the selected row's y, so a cursor listed before the rows has its
        // target. On a MENU only selectable children count as rows: top 60, step 30, the third row
        // at 120.
        for (int i = 0; ++i < screen.size();) {
            Vector v = (Vector) screen.elementAt(i);
            if (h[3] == MENU && selectable(v) && header(v)[1] == h[1])
                selectedY = h[4] + row * h[5];
            row += h[3] == MENU && selectable(v) ? 1 : 0;
        }
        row = 0;
        for (int i = 0; ++i < screen.size();) {
            Vector v = (Vector) screen.elementAt(i);
            int[] c = header(v);
            int y = 0;
            if (h[3] == MENU && selectable(v))
                y = h[4] + row++ * h[5];
            else if (c[0] == CURSOR) {
                // Each frame closes 1/n of the gap: from 60 to 120 with n = 4 it goes 75, 86, 94.
                // Integer steps stall once the gap is below n, hence the snap below.
                c[4] = c[4] < 0 ? selectedY : c[4] + (selectedY - c[4]) / c[3];
                y = Math.abs(selectedY - c[4]) < c[3] ? (c[4] = selectedY) : c[4];
            }
            drawNode(g, v, 0, y, selectable(v) && c[1] == h[1]);
        }
    }

    private static void drawNode(Graphics g, Vector v, int x, int y, boolean selected) {
        int[] h = header(v);
        if ((h[2] & VISIBLE) == 0)
            return;
        switch (h[0]) {
            case MENU_ITEM:
                // Counts frames while selected, 0 otherwise; the index clamps at the last frame,
                // so three frames (size 5) show elements 2, 3, 4, 4 and on.
                h[4] = selected ? h[4] + 1 : 0;
                drawNode(g, (Vector) v.elementAt(1), x, y, false);
                drawNode(g, (Vector) v.elementAt(2 + Math.min(h[4], v.size() - 3)), x, y, false);
                return;
            case TOGGLE:
                drawNode(g, (Vector) v.elementAt((h[2] & CHECKED) != 0 ? 1 : 2), x, y, false);
                drawNode(g, (Vector) v.elementAt((h[2] & CHECKED) != 0 ? 3 : 4), x, y, false);
                return;
            case OFFSET:
                drawNode(g, (Vector) v.elementAt(1), x + h[3], y + h[4], false);
                return;
            case OPTION:
                // Options draw at fixed x 40 and 80, whatever x is passed; h[3] is the text's
                // asset id.
                drawImage(g, v.elementAt(1), 40, y, Graphics.HCENTER | Graphics.VCENTER);
                drawImage(g, Assets.get(h[3]), 80, y, Graphics.VCENTER);
                return;
        }
        for (int i = 0; ++i < v.size();) {
            Object o = v.elementAt(i);
            if (o instanceof Vector) {
                drawNode(g, (Vector) o, x, y, false);
                continue;
            }
            int[] e = (int[]) o;
            if (e[0] == IMAGE) {
                drawImage(g, Assets.get(e[1]), x + e[2], y + e[3], e[4]);
                continue;
            }
            // Anchor to top-left by hand: x 120, w 40, HCENTER gives 100. HCENTER wins over RIGHT
            // when both are set.
            int ex = x + e[2] - ((e[6] & Graphics.HCENTER) != 0 ? e[4] / 2 : (e[6] & Graphics.RIGHT) != 0 ? e[4] : 0);
            int ey = y + e[3] - ((e[6] & Graphics.VCENTER) != 0 ? e[5] / 2 : (e[6] & Graphics.BOTTOM) != 0 ? e[5] : 0);
            if (e[0] == WIDGET)
                MainMenu.drawItem(g, e[1], ex, ey, e[4], e[5]);
            else {
                g.setColor(0x002a00);
                g.fillRect(ex, ey, e[4], e[5]);
                g.setColor(0xe9e07c);
                // MIDP drawRect spans w + 1 pixels, so w - 1 keeps the border inside the fill.
                g.drawRect(ex, ey, e[4] - 1, e[5] - 1);
            }
        }
    }

    // An Image or MainMenu's pixel array (width last), placed by its anchor. The array becomes an Image, as
    // MicroEmulator's drawRGB copies pixels, alpha and all, without blending.
    private static void drawImage(Graphics g, Object o, int x, int y, int anchor) {
        if (o instanceof int[]) {
            int[] data = (int[]) o;
            int w = data[data.length - 1];
            // A 4 x 3 picture is 12 pixels plus the width, 13 ints, so the height is (13 - 1) / 4
            // = 3.
            o = Image.createRGBImage(data, w, (data.length - 1) / w, true);
        }
        Image im = (Image) o;
        x -= (anchor & Graphics.HCENTER) != 0 ? im.getWidth() / 2 : (anchor & Graphics.RIGHT) != 0 ? im.getWidth() : 0;
        y -= (anchor & Graphics.VCENTER) != 0 ? im.getHeight() / 2 : (anchor & Graphics.BOTTOM) != 0 ? im.getHeight() : 0;
        // The position is already top-left, and MIDP reads anchor 0 as TOP | LEFT.
        g.drawImage(im, x, y, 0);
    }
}
