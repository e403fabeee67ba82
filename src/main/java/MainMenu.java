/*
 * Runs a menu system on a 240x320 canvas. It loads assets, builds a table of screen trees, paints
 * custom widgets by type number, handles menu events and plays a cell-by-cell dissolve during the
 * intro. startMenu builds only screens[8] with the dissolve widget. Event 5 on that screen calls
 * buildMainMenu, which adds the language screen (0), the sound screen (1) and screen 7. reset
 * later clears the screens, and loadResources then rebuilds every menu screen through
 * buildMenuScreens. All state is static and shared: the carousel index and slide fields, the two
 * sub-panel flags, the off-screen panel and header images, and the loader state. drawItem,
 * drawScreen and handleAction all read and change this state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so one shared menu state exists per class loader. Names used unqualified
 * but not declared here, such as screens, currentScreen, selectedIndex and the upper-case asset
 * keys, come from BaseScreen or ErrorCodes.
 */
public abstract class MainMenu extends BaseScreen implements ErrorCodes {

    /**
     * startMenu resets any value outside 0..5 to 0 before it is used as a selection index on the
     * language screen.
     */
    public static int savedLanguage = 0;
    /**
     * Set when option 0 is picked on the sound screen. Before the menu is ready, reset uses it to
     * turn both music and effects on or off.
     */
    public static boolean soundOnChosen = false;
    /**
     * Grows by 17 on every drawFooter call. Its low 8 bits index byte asset 76 to make the
     * carousel arrows bob.
     */
    public static int scrollX = 0;
    /**
     * Turned on when the main menu (screens[2]) is shown. After that, drawFooter paints image 1 in
     * the bottom-right corner.
     */
    public static boolean showFooter = false;

    /**
     * A 220x195 off-screen image. drawScreen paints it and widget type 11 draws it at (10,90). The
     * open* methods create it lazily, and releaseResources drops it.
     */
    public static Image panelImage;
    /**
     * A 230x35 image holding a dimmed copy of the carousel row. It is shown at (5,45) while a
     * sub-panel is open.
     */
    public static Image headerImage;
    /**
     * The first caption line shown by widget type 18. The second line (subtitleImage) is null
     * unless the text contains '#'.
     */
    public static Image titleImage;
    public static Image subtitleImage;
    /**
     * The text id whose caption is currently rendered. A value of -1 makes the next type-18 draw
     * render the caption again.
     */
    public static int lastTextIndex = -1;
    public static int titleX;
    public static int subtitleX;

    /**
     * One remembered carousel position per screen: slot 0 for screens[11], 1 for screens[9] and 2
     * for screens[12]. saveSelection writes these slots, and openGameView, openHelp and openScores
     * read them back.
     */
    public static int[] savedSelections = new int[3];

    /**
     * Carousel index, always reduced modulo itemCount by moveSelection. It also picks the help
     * page, the score table and the preview layout.
     */
    public static int selectedItem;
    /**
     * Direction of the running carousel slide: +1 or -1, or 0 when idle. While it is non-zero,
     * onKeyAction ignores every key.
     */
    public static int slideOffset;
    /**
     * Pixels of the slide still to go. It starts at 42, the carousel pitch, and drops by 5 per
     * painted frame.
     */
    public static int slideCounter;
    /**
     * While true, each finished slide starts the next one in the same direction.
     */
    public static boolean isSliding = false;
    /**
     * The number of carousel entries, recalculated on every type-11 draw: 6 on the help screen, 5
     * elsewhere.
     */
    public static int itemCount;

    /**
     * The difficulty sub-panel is made of sliderGroup together with leftGroup, centerItems and
     * rightItems (toggles 34 to 36). setDetailFlags and syncFlags switch their flag 1 together.
     */
    public static Vector sliderGroup;
    public static Vector leftGroup;
    public static Vector centerItems;
    public static Vector rightItems;
    /**
     * These three groups belong to the options sub-panel. They hold toggles 39, 37 and 38, and
     * setSettingFlags and syncFlags switch them together.
     */
    public static Vector firstRowItems;
    public static Vector secondRowItems;
    public static Vector thirdRowItems;
    /**
     * The cursor inside an open sub-panel: 0..2 in the difficulty panel, 0..3 in the options
     * panel.
     */
    public static int focusIndex;
    /**
     * Code throughout treats inDetailView != optionFlag as "a sub-panel is open". Equal values
     * mean the plain carousel is active.
     */
    public static boolean inDetailView;
    public static boolean optionFlag;
    public static boolean needsRedraw = false;
    /**
     * When true, the previews ignore GameData.progress and draw their fixed default layouts.
     */
    public static boolean hideProgress = false;
    /**
     * Set when a toggle on screens[11] no longer matches the stored GameData value. onKeyAction
     * uses it to decide whether closing needs a confirmation.
     */
    public static boolean dirty = false;
    /**
     * Set after a confirmed save on screens[4]. The next event 6 on screens[11] clears it and
     * leaves the menu through exitGame.
     */
    public static boolean pendingSave = false;
    /**
     * Pixel widths of the difficulty label and of the value strings "1", "2" and "4". They share
     * indices 0..3 with DIFFICULTY_LABELS+0..3.
     */
    public static int[] textWidths = new int[4];
    public static Thread loaderThread;
    /**
     * Loader progress. -1 means the thread is not started and 0 means loading. 1 changes to 2,
     * which shows a message page, and 3 changes to 4, which shows the score table. Both changes
     * happen on the next type-21 draw.
     */
    public static int loadState;

    /**
     * Grid size of the dissolve effect. The cell size is rounded up so that the cells cover the
     * whole area.
     */
    public static int gridCols;
    public static int gridRows;
    public static int cellWidth;
    public static int cellHeight;
    /**
     * The animFrame value after which the intro dissolve stops animating. On screens[8] it also
     * triggers event 8.
     */
    public static int revealFrame;
    public static Image screenBuffer;
    public static Graphics screenGraphics;
    /**
     * The start delay of each dissolve cell, normalised by createDissolveMap to the range -12..0.
     */
    public static int[][] dissolveMap;
    /**
     * The dissolve frame counter. It is -1 until createDissolveMap paints the buffer.
     */
    public static int animFrame;
    /**
     * When true, the dissolve is drawn offset to (66,89) on a 10x10 grid, and createDissolveMap
     * does not repaint the buffer.
     */
    public static boolean isIntro;

    /**
     * Width and height pairs of the help page images, used to centre page n in the 220x195 panel.
     * For page 0, (220-158)/2=31 and (195-86)/2=54.
     */
    public static final int[] helpPageSizes = {158, 86, 134, 175, 185, 175, 205, 168, 178, 177};

    public static boolean menuEnabled;
    /**
     * With the value 3 this sizes sliderValues at 3*20+1=61 ints. drawSliderGroup uses index 0 and
     * 20 triplets after it.
     */
    public static int columnCount;
    /**
     * Index 0 holds the current amplitude limit. Each later triplet holds a strand's sample step,
     * its x start and its decaying height.
     */
    public static int[] sliderValues;

    /**
     * Incremented once per frame by onFrame. It drives the blinking and pulsing effects and the
     * scanline position.
     */
    public static int tickCounter;

    /**
     * Holds 11 bar heights, then 11 peak heights, then 11 peak hold timers, in that order.
     */
    public static int[] bars;

    static {
        // 10 plus MathUtil.random() % 10. For a non-negative random value this gives 10 to 19
        // cells per side.
        gridCols = 10 + MathUtil.random() % 10;
        gridRows = 10 + MathUtil.random() % 10;
        // The +1 offsets integer division so the cells cover the full screen. For example, 13
        // columns give 240/13+1=19 pixels, and 13*19=247 ≥ 240.
        cellWidth = 240 / gridCols + 1;
        cellHeight = 320 / gridRows + 1;
        revealFrame = 72;
        // The buffer exists from class load, so startMenu's createDissolveMap can paint into it
        // immediately.
        screenBuffer = Image.createImage(240, 320);
        screenGraphics = screenBuffer.getGraphics();
        dissolveMap = new int[gridRows][gridCols];
        animFrame = -1;
        isIntro = false;
        menuEnabled = true;
        columnCount = 3;
    }

    public static boolean loading;

    /**
     * Gives each grid cell a delay from its distance to the grid centre. It then, outside intro
     * mode, paints the white screen with centred image 0 that the dissolve reveals.
     */
    public static void createDissolveMap() {
        // i and j are the larger halves of each grid side, and k is twice the larger of them. Any
        // squared distance from the centre cell therefore stays below k*k. For example, 13x10
        // gives i=7, j=5, k=14 and a table of 196 entries.
        int i = gridCols - gridCols / 2;
        int j = gridRows - gridRows / 2;
        int k = (i > j ? i : j) * 2;
        int ai[];
        int j1 = (ai = new int[k * k]).length;
        int k1;
        // lookup table from squared distance to ring index
        for (k1 = k + 1; --k1 >= 0;) {
            int l1 = k1 * k1;
            while (--j1 >= l1) {
                ai[j1] = k1;
            }
        }

        // j2 keeps the largest ring value found. The next pass divides by it, so the outermost
        // ring maps to exactly 0.
        int j2 = 0;
        for (k1 = gridRows; --k1 >= 0;) {
            for (int i2 = gridCols; --i2 >= 0;) {
                int k2 = ai[(gridCols / 2 - i2) * (gridCols / 2 - i2) + (gridRows / 2 - k1) * (gridRows / 2 - k1)];
                if (j2 < k2) {
                    j2 = k2;
                }
                dissolveMap[k1][i2] = k2;
            }

        }

        for (k1 = gridRows; --k1 >= 0;) {
            for (int j3 = gridCols; --j3 >= 0;) {
                // Maps ring r to r*12/j2-12. The centre cell gets -12 and the outermost ring 0, so
                // edge cells appear first and the centre appears 12 frames later.
                dissolveMap[k1][j3] = (dissolveMap[k1][j3] * 12) / j2 - 12;
            }

        }

        // In intro mode the buffer is left as it is and animFrame is not advanced here.
        if (isIntro) {
            return;
        }
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.drawImage(Assets.getImage(0), 120 - Assets.getImage(0).getWidth() / 2, 160 - Assets.getImage(0).getHeight() / 2, 0);
        // Moves animFrame from -1 to 0, the first frame the dissolve can draw.
        animFrame++;
    }

    /**
     * Draws one dissolve frame and advances animFrame by one. Each cell shows a scaled slice of
     * screenBuffer sized by its delay plus the current frame.
     */
    public static void drawDissolve(Graphics g) {
        // In intro mode the effect is drawn at (66,89), inside the 108x142 area that reset
        // configures.
        int i = isIntro ? 66 : 0;
        int j = isIntro ? 89 : 0;
        g.setClip(0, 0, 240, 320);
        // After frame 22 the whole buffer is drawn underneath the cells. In intro mode, once
        // revealFrame is passed, the method returns early and no longer advances animFrame, so the
        // picture stays still.
        if (animFrame > 22) {
            g.drawImage(screenBuffer, i, j, 0);
            if (isIntro && animFrame > revealFrame) {
                return;
            }
        } else
            if (!isIntro) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
        }
        for (int k = gridRows; --k >= 0;) {
            for (int l = gridCols; --l >= 0;) {
                int i1 = l * cellWidth;
                int j1 = k * cellHeight;
                int k1;
                // Cell size k1 rises from 1 to 12 and then falls as 24-k1. Cells with k1 ≤ 0,
                // either not started or already finished, are skipped.
                if ((k1 = dissolveMap[k][l] + animFrame) > 12) {
                    k1 = 24 - k1;
                }
                if (k1 > 0) {
                    // The clip is k1/12 of a cell, centred on the cell's top-left corner. For a
                    // 19-pixel cell at k1=6 it starts 4 pixels left of the corner and is 9 pixels
                    // wide.
                    g.setClip(i + i1 - (k1 * (cellWidth / 2)) / 12, j + j1 - (k1 * (cellHeight / 2)) / 12, (k1 * cellWidth) / 12, (k1 * cellHeight) / 12);
                    // The buffer is shifted by the column's distance from the centre times
                    // (12-k1), so the slices converge to their true position at k1=12. With 13
                    // columns, column 2 at k1=6 is shifted by (2-6)*6=-24 pixels.
                    g.drawImage(screenBuffer, i + (l - gridCols / 2) * (12 - k1), j + (k - gridRows / 2) * (12 - k1), 0);
                }
            }

        }

        animFrame++;
    }

    /**
     * Sets up the first screen the user sees: it loads the intro assets and both fonts,
     * pre-renders the six language names, and shows screens[8] running the dissolve.
     */
    public static void startMenu() throws Exception {
        Assets.init();
        Assets.loadImages(new int[]{
            0, 1, 4, 2, 6, 7, 76, 5, 3}, 2);
        Assets.loadImages(new int[]{
            8, 9, 76}, 1);
        Assets.loadFrames(10, 0, 2);
        Assets.loadFrames(77, 0, 2);
        // Clamped before any use as a selection index.
        if (savedLanguage < 0 || savedLanguage > 5) {
            savedLanguage = 0;
        }
        Assets.loadPack(327758, 2);
        Assets.finishLoading();
        // Both fonts are built from byte assets 8 and 9, and those bytes are released straight
        // afterwards.
        App.titleFont = ListScreen.create(Assets.getBytes(8));
        App.textFont = ListScreen.create(Assets.getBytes(9));
        Assets.release(8, 3);
        Assets.release(9, 3);
        // Renders each language's name in its own language by switching languages in turn. The
        // loop leaves language 5 active until a choice on screens[0] sets the real one.
        for (int i = -1; ++i < 6;) {
            Assets.setLanguage(0, i);
            Assets.put(LANGUAGE_NAMES + i, App.titleFont.render(Assets.getRawText(10), 0xffed6a, 0xffbf32));
        }

        // 19 slots, indexed by the screen numbers compared against throughout the class.
        screens = new Vector[19];
        screens[8] = newScreen();
        Vector vector = newItem();
        // Called before the widget is added, so the first paint finds a filled map and a painted
        // buffer.
        createDissolveMap();
        // Widget type 13 covers the whole screen. drawItem routes it to drawDissolve.
        addWidget(vector, 13, 0, 0, 240, 320, 0);
        addChild(screens[8], vector);
        setScreen(screens[8]);
    }

    /**
     * Loads the language-dependent pack once a language is chosen on screens[0].
     */
    public static void showLoadingAssets() throws Exception {
        Assets.loadPack(4390920, 2);
        Assets.finishLoading();
    }

    /**
     * Pre-renders the main menu and online menu labels. The dialog titles and difficulty strings
     * are rendered only once, guarded by DIFFICULTY_LABELS being missing.
     */
    public static void loadButtons() throws Exception {
        // Main menu labels use texts 8 to 14. The three online labels below use texts 20 to 22.
        for (int i = -1; ++i < 7;) {
            Assets.put(MENU_LABELS + i, App.titleFont.render(Assets.getText(i + 8), 0xffed6a, 0xffbf32));
        }

        for (int i = -1; ++i < 3;) {
            Assets.put(ONLINE_LABELS + i, App.titleFont.render(Assets.getText(i + 20), 0xffed6a, 0xffbf32));
        }

        if (Assets.isMissing(DIFFICULTY_LABELS)) {
            Assets.put(NEW_GAME_TITLE, processIcon(App.titleFont.render(Assets.getText(24), 0xffed6a, 0xffbf32)));
            Assets.put(NAME_TITLE, processIcon(App.titleFont.render(Assets.getText(23), 0xffed6a, 0xffbf32)));
            Assets.put(DIFFICULTY_LABELS, App.textFont.render(Assets.getText(19), 0xffed6a, 0xffbf32));
            Assets.put(DIFFICULTY_LABELS + 1, App.textFont.render("1", 0xffed6a, 0xffbf32));
            Assets.put(DIFFICULTY_LABELS + 2, App.textFont.render("2", 0xffed6a, 0xffbf32));
            Assets.put(DIFFICULTY_LABELS + 3, App.textFont.render("4", 0xffed6a, 0xffbf32));
            // The widths are stored in the same order as DIFFICULTY_LABELS+0..3, so widget type 16
            // can index both with one value.
            textWidths[0] = App.textFont.stringWidth(Assets.getText(19));
            textWidths[1] = App.textFont.stringWidth("1");
            textWidths[2] = App.textFont.stringWidth("2");
            textWidths[3] = App.textFont.stringWidth("4");
            Assets.put(LOADING_TEXT, App.textFont.render(Assets.getText(51), 0xffed6a, 0xffbf32));
        }
    }

    /**
     * Builds the language list (screens[0]), the sound choice (screens[1]) and screen 7, which
     * shows image 78 with the loading icons.
     */
    public static void buildMainMenu() throws Exception {
        // Creates the grid and gradient images that the bar widgets draw on the sound screen.
        createIconImages();
        Vector vector;
        addImage(4, vector = newItem(), 234, 0, 10);
        Vector vector1 = newCursor(vector, 3);
        Vector vector2 = newItem();
        addImage(2, vector2, 0, 0, 0);
        screens[0] = newMenu(36, 41);
        addChild(screens[0], vector2);
        addChild(screens[0], vector1);
        // One option per language, with a frame of asset 77 and the pre-rendered name.
        for (int i = -1; ++i < 6;) {
            addOption(screens[0], i, Assets.getFrame(77, 0, i), LANGUAGE_NAMES + i);
        }

        setSelection(screens[0], savedLanguage);
        allocSliderValues();
        allocBars();
        screens[1] = newMenu(110, 90);
        Vector vector4 = newItem();
        addWidget(vector4, 18, 0, 297, 0, 0, 0);
        addChild(screens[1], vector2);
        addChild(screens[1], vector4);
        addChild(screens[1], vector1);
        // Two sound options. Button j uses image 6+j, and its preview widget is type j*3: type 0
        // is the active equalizer bars and type 3 is the calm slider waves.
        for (int j = -1; ++j < 2;) {
            Vector playButtonGroup = newItem();
            addImage(6 + j, playButtonGroup, 6, -10, 2);
            Vector spacingSpan = newItem();
            addImage(5, spacingSpan, 5, 0, 2);
            addWidget(spacingSpan, j * 3, 234, 0, 188, 27, 10);
            addChild(screens[1], newMenuItem(j, playButtonGroup, new Vector[]{
                spacingSpan}));
        }

        // Preselects option 0 when either music or effects is already enabled.
        setSelection(screens[1], App.musicEnabled || App.effectsEnabled ? 0 : 1);
        screens[7] = newScreen();
        Vector vector9 = newItem();
        addImage(78, vector9, 0, 0, 0);
        // Widget type 6 draws the four loading icons driven by App.loadProgress.
        addWidget(vector9, 6, 63, 115, 23, 33, 0);
        addChild(screens[7], vector9);
    }

    /**
     * Halves the brightness of a diagonal stripe pattern inside a margin of k columns and l rows.
     * In each row, 2 of every 5 columns are hit, and the pattern shifts by one per row. Masking
     * with 0xfefefe before the shift stops each channel's low bit spilling into the next channel,
     * and the alpha is forced to opaque.
     */
    public static void addBlur(int ai[], int i, int j, int k, int l) {
        for (int i1 = l; i1 < j - l; i1++) {
            for (int j1 = k; j1 < i - k; j1++) {
                if ((i1 + j1 % 5) % 5 == 0 || (i1 + j1 % 5) % 5 == 2) {
                    ai[i1 * i + j1] = ((ai[i1 * i + j1] & 0xfefefe) >> 1) | 0xff000000;
                }
            }

        }

    }

    /**
     * Draws the 220x195 panel background pixel by pixel. Pixel (row, column) lives at index
     * row*220+column. The result is a green radial gradient, border lines, dotted edges, corner
     * marks and a stripe blur.
     */
    public static void createPanelImage() {
        int ai[] = new int[42900];
        int l = 0;
        int k = 0xff000000;
        int i1 = 0xff004400;
        int j1 = 0xffe9e07c;
        // Only rows 4 to 190 and the left half (columns 4 to 109) are computed. The loop below
        // mirrors the right half.
        for (int i = 4; i < 191; i++) {
            int j;
            for (j = 4; j < 110; j++) {
                int d;
                // d is the squared distance from the point at row 214, column 110, just below the
                // panel's centre. Values 0 and 1 are already their own square root, so the root is
                // skipped for them.
                if ((d = (i - 214) * (i - 214) + (j - 110) * (j - 110)) > 1) {
                    // integer square root by Newton iteration
                    long a = d;
                    long root = a;
                    // Starts from 63 when bits 8 to 15 are set and 7 otherwise for a > 4. Each
                    // step takes the rounded-up average of guess and a/guess. For a=12996 the
                    // guesses go 63, 135, 116, 114, and the loop stops at root 114.
                    long guess = (a & 0xff00L) != 0L ? 63L : a > 4L ? 7L : a;
                    boolean more = true;
                    while (more) {
                        long sum = a / guess + guess;
                        guess = (sum >> 1) + (sum & 1L);
                        if (root > guess) {
                            root = guess;
                            continue;
                        }
                        if (a / root == root - 1L && a % root == 0L) {
                            root -= 1L;
                        }
                        more = false;
                    }
                    d = (int) root;
                }
                // Green is 0x7700 scaled by (235-d)/235, keeping only bits 8 to 15. For d=114,
                // 30464*121/235=15685, which masks to 0x3d00, giving green 0x3d.
                ai[i * 220 + j] = 30464 * (235 - d) / 235 & 0xff00 | k;
            }

            // Column j copies column 219-j, so the right half mirrors the left around the centre.
            for (; j < 216; j++) {
                ai[i * 220 + j] = ai[i * 220 + 220 - j - 1];
            }

        }

        // left + right edge
        for (int j2 = 3; ++j2 < 191;) {
            // Dark green vertical lines at columns 3 and 216 for rows 4 to 190.
            ai[(j2 + 1) * 220 - 4] = i1;
            ai[j2 * 220 + 3] = i1;
        }

        // top border rows
        int j3 = 42900;
        for (int j2 = -1; ++j2 < 220;) {
            // Row 3 is dark green, rows 0 and 1 are black, and row 2 keeps its initial zero.
            ai[j2 + 660] = i1;
            ai[220 + j2] = k;
            ai[j2] = k;
        }

        // horizontal grid marks
        for (int j2 = 3; j2 < 218; j2 += 2) {
            ai[j2 + 220] = j1;
        }

        // vertical grid marks
        for (int j2 = 3; j2 < 195; j2 += 2) {
            ai[(j2 + 1) * 220 - 2] = j1;
            ai[j2 * 220 + 1] = j1;
        }

        // corner dots
        ai[877] = k;
        ai[879] = k;
        ai[662] = k;
        ai[660] = k;
        // bottom rows mirror the top rows
        System.arraycopy(ai, 0, ai, j3 - 220, 220);
        System.arraycopy(ai, 220, ai, j3 - 440, 220);
        System.arraycopy(ai, 440, ai, j3 - 660, 220);
        System.arraycopy(ai, 660, ai, j3 - 880, 220);
        // Marks the four outermost corner pixels: row 194 at columns 219 and 0, then row 0 at
        // columns 219 and 0.
        ai[42899] = j1;
        ai[42680] = j1;
        ai[219] = j1;
        ai[0] = j1;
        // corner anti aliasing
        ai[42678] = -1;
        ai[42677] = -1;
        ai[42458] = -1;
        ai[42457] = -1;

        ai[42462] = -1;
        ai[42461] = -1;
        ai[42242] = -1;
        ai[42241] = -1;

        ai[658] = -1;
        ai[657] = -1;
        ai[438] = -1;
        ai[437] = -1;

        ai[442] = -1;
        ai[441] = -1;
        ai[222] = -1;
        ai[221] = -1;

        addBlur(ai, 220, 195, 4, 4);
        // processAlpha is false, so the alpha byte of every pixel is ignored.
        Assets.put(PANEL_BACKGROUND, Image.createRGBImage(ai, 220, 195, false));
    }

    /**
     * Loads the full menu assets, renders the labels and their highlight frames, and builds the
     * menu screens when none exist. advanceFrame between the steps moves the loading icons forward
     * during the first start.
     */
    public static void loadResources() throws Exception {
        Assets.loadPack(1769556, 2);
        Assets.loadPack(1245296, 2);
        Assets.loadImages(new int[]{
            4, 6, 7, 3, 5, 2}, 2);
        Assets.load(76, 1);
        Assets.loadPack(262303, 1);
        Assets.finishLoading();
        App.initPlayers();
        advanceFrame();
        loadButtons();
        advanceFrame();
        if (Assets.isMissing(MENU_LABEL_FRAMES)) {
            for (int i = -1; ++i < 7;) {
                Object icon = Assets.get(MENU_LABELS + i);
                // With one blend step, blendFrames returns three entries: the plain label, a
                // rebuilt copy at the processed size and colours, and the processed array. Entries
                // 1 and 2 are stored at i*2 and i*2+1 past MENU_LABEL_FRAMES, so label 3 uses keys
                // +6 and +7.
                Object[] obj = blendFrames(icon, processIcon(icon), 1);
                for (int l = 0; ++l <= 2;) {
                    Assets.put(i * 2 + l - 1 + MENU_LABEL_FRAMES, obj[l]);
                }
            }

            for (int j = -1; ++j < 3;) {
                Object icon = Assets.get(ONLINE_LABELS + j);
                Object[] obj = blendFrames(icon, processIcon(icon), 1);
                for (int i1 = 0; ++i1 <= 2;) {
                    Assets.put(j * 2 + i1 - 1 + ONLINE_LABEL_FRAMES, obj[i1]);
                }
            }

        }
        // reset sets screens to null, so this rebuilds every menu screen after a reset.
        if (screens == null) {
            advanceFrame();
            screens = new Vector[19];
            buildMenuScreens();
        }
    }

    /**
     * Drops the menu's images and packs. Resetting lastTextIndex to -1 makes the caption render
     * again when the menu returns.
     */
    public static void releaseResources() {
        headerImage = null;
        panelImage = null;
        screenBuffer = null;
        lastTextIndex = -1;
        Assets.releasePack(1769556, 3);
        Assets.releasePack(MENU_LABEL_FRAMES, 3);
        Assets.releasePack(ONLINE_LABEL_FRAMES, 3);
        Assets.releasePack(1245296, 3);
        Assets.releasePack(262303, 3);
        Assets.releaseImages(new int[]{
            6, 7, 2, 5}, 3);
    }

    /**
     * Builds every screen after the intro. Screen 13 is empty. 2 is the main menu, 11 the game
     * carousel, 3 the sound options, 9 help and 10 about. 12 and 14 are online screens, and 4, 5,
     * 6, 15, 16, 17 and 18 are dialogs. Several item vectors are shared as children of more than
     * one screen.
     */
    public static void buildMenuScreens() {
        screens[13] = newScreen();
        Vector vector;
        addImage(4, vector = newItem(), 235, 0, 10);
        Vector vector1 = newCursor(vector, 3);
        Vector vector2 = newItem();
        addImage(2, vector2, 0, 0, 0);
        // vector2 holds the background and the caption bar (widget 18 at y 297). It is added to
        // most screens.
        addWidget(vector2, 18, 0, 297, 0, 0, 0);
        screens[2] = newMenu(33, 36);
        addChild(screens[2], vector2);
        addChild(screens[2], vector1);
        for (int i = -1; ++i < 7;) {
            Vector vector5 = newItem();
            addImage(104, vector5, 24, 0, 3);
            addImage(86 + i, vector5, 24, 0, 3);
            Vector vectors[] = new Vector[3];
            // Three visual states per item. State 0 is the plain label and states 1 and 2 are the
            // blend frames. The x position moves left by (k*10)/3, giving 225, 222 and 219.
            for (int k = 3; --k >= 0;) {
                Vector vector9 = newItem();
                addImage(k == 0 ? MENU_LABELS + i : MENU_LABEL_FRAMES + i * 2 + k - 1, vector9, 225 - (k * 10) / 3, 0, 10);
                vectors[k] = vector9;
            }

            addChild(screens[2], newMenuItem(i, vector5, vectors));
        }

        // screens[11] is the game selection carousel, with a difficulty sub-panel and an options
        // sub-panel.
        screens[11] = newPanel(false);
        addChild(screens[11], vector2);
        addHeaderLabel(screens[11], 0);
        Vector vector5 = newItem();
        addImage(4, vector5, 5, 45, 0);
        addImage(100, vector5, 120, 48, 17);
        addChild(screens[11], vector5);
        Vector vector9;
        // Widget 11 at (120,48) is the sliding carousel strip.
        addWidget(vector9 = newItem(), 11, 120, 48, 0, 0, 3);
        addImage(104, vector9, 120, 45, 17);
        addChild(screens[11], vector9);
        Vector vector11;
        // Widget 16 draws the difficulty line for the selected game near the bottom.
        addWidget(vector11 = newItem(), 16, 120, 270, 0, 0, 17);
        addChild(screens[11], vector11);
        Vector vector12 = newItem();
        addImage(100, vector12, 96, 118, 17);
        addImage(100, vector12, 144, 118, 17);
        addImage(104, vector12, 71, 115, 17);
        addImage(104, vector12, 169, 115, 17);
        addImage(104, vector12, 120, 115, 17);
        addImage(112, vector12, 71, 118, 17);
        addImage(113, vector12, 120, 118, 17);
        addImage(114, vector12, 169, 118, 17);
        sliderGroup = newOffsetGroup(vector12, 0, 0);
        addChild(screens[11], sliderGroup);
        Vector vector8 = newItem();
        Vector vector10 = newItem();
        Vector vector13 = newItem();
        Vector vector14 = newItem();
        addImage(130, vector10, 81, 135, 17);
        addImage(130, vector13, 130, 135, 17);
        // Toggles 34, 35 and 36 are the three difficulty choices. vector8 is an empty item used
        // for states that show nothing, and the marker image 130 sits at x 81, 130 and 179.
        leftGroup = newToggleItem(34, vector8, vector8, vector10, vector8);
        addImage(130, vector14, 179, 135, 17);
        centerItems = newToggleItem(35, vector8, vector8, vector13, vector8);
        rightItems = newToggleItem(36, vector8, vector8, vector14, vector8);
        addChild(screens[11], leftGroup);
        addChild(screens[11], centerItems);
        addChild(screens[11], rightItems);
        Vector vector15 = null;
        Vector vector16 = null;
        Vector vector17 = null;
        Vector vector18 = null;
        // Builds four option states. k=0 and 1 belong to the first option around x 69, and k=2 and
        // 3 to the second around x 171. Even k puts the marker 24 pixels left of the centre and
        // odd k 24 pixels right, each shifted a further 10.
        for (int k = 0; k < 4; k++) {
            Vector vector21 = newItem();
            int i1 = k < 2 ? 69 : 171;
            addImage(100, vector21, i1, 118, 17);
            if (k > 1) {
                addImage(100, vector21, 147, 118, 17);
                addImage(100, vector21, 195, 118, 17);
            }
            addImage(104, vector21, i1 - 24, 115, 17);
            addImage(104, vector21, i1 + 24, 115, 17);
            addImage(k < 2 ? 115 : 119, vector21, i1 - 24, 118, 17);
            addImage(k < 2 ? 116 : 118, vector21, i1 + 24, 118, 17);
            addImage(130, vector21, i1 + ((k & 1) == 0 ? -24 : 24) + 10, 135, 17);
            if (k == 0) {
                vector15 = vector21;
            } else if (k == 1) {
                vector16 = vector21;
            } else if (k == 2) {
                vector17 = vector21;
            } else {
                vector18 = vector21;
            }
        }

        Vector vector22 = newItem();
        addImage(117, vector22, 120, 115, 17);
        // Toggles 37 and 38 switch between the even and odd states. Toggle 39 shows vector22 in
        // both states.
        secondRowItems = newToggleItem(37, vector8, vector8, vector15, vector16);
        thirdRowItems = newToggleItem(38, vector8, vector8, vector17, vector18);
        firstRowItems = newToggleItem(39, vector8, vector8, vector22, vector22);
        addChild(screens[11], secondRowItems);
        addChild(screens[11], thirdRowItems);
        addChild(screens[11], firstRowItems);
        // Starts with both sub-panels closed, then sets every toggle from the stored GameData
        // values. Those values match, so dirty stays unchanged.
        setDetailFlags(false);
        setSettingFlags(false);
        setDifficultyToggle(GameData.difficulty);
        setToggle(GameData.firstSetting ? 1 : 0);
        setToggle(GameData.secondSetting ? 3 : 2);
        Vector vector23;
        // Widget 12 is added last so that the header overlay and focus frame paint over everything
        // else.
        addWidget(vector23 = newItem(), 12, 0, 0, 0, 0, 0);
        addChild(screens[11], vector23);
        screens[3] = newMenu(110, 90);
        addChild(screens[3], vector2);
        addHeaderLabel(screens[3], 1);
        addChild(screens[3], vector1);
        // Row 0 (music) uses captions 6 and 7 with bar widgets of types 0 and 1. Row 1 (effects)
        // uses captions 109 and 110 with slider types 2 and 3.
        addPanelRow(0, 6, -10, 0);
        addPanelRow(1, 109, 1, 2);
        // The help screen reuses the same carousel and frame items as screens[11].
        screens[9] = newScreen();
        addChild(screens[9], vector2);
        addChild(screens[9], vector5);
        addChild(screens[9], vector9);
        addHeaderLabel(screens[9], 3);
        screens[10] = newScreen();
        Vector vector24 = newItem();
        addImage(111, vector24, 120, 160, 3);
        addChild(screens[10], vector2);
        addChild(screens[10], vector24);
        addHeaderLabel(screens[10], 5);
        if (NetworkLoader.enabled) {
            screens[12] = newScreen();
            addChild(screens[12], vector2);
            addChild(screens[12], vector5);
            addChild(screens[12], vector9);
            Vector vector25 = newItem();
            String text = Assets.getText(51);
            int j;
            // l is a third of the width of the text's last three characters. Widget 21 uses it to
            // hide 3, 2, 1 or 0 trailing characters in turn. If those characters are each 4 pixels
            // wide, the visible width cycles j-12, j-8, j-4, j.
            int l = ((j = App.textFont.stringWidth(text)) - App.textFont.stringWidth(text.substring(0, text.length() - 3))) / 3;
            addWidget(vector25, 21, (240 - j) / 2, 155, j, l, 0);
            addChild(screens[12], vector25);
            addHeaderLabel(screens[12], 2);
            Vector vector26 = newItem();
            addImage(2, vector26, 0, 0, 0);
            Vector vector27;
            addImage(4, vector27 = newItem(), 235, 0, 10);
            Vector vector28 = newCursor(vector27, 3);
            addWidget(vector26, 18, 0, 297, 0, 0, 0);
            screens[14] = newMenu(69, 36);
            addChild(screens[14], vector26);
            addChild(screens[14], vector28);
            addHeaderLabel(screens[14], 2);
            for (int i1 = -1; ++i1 < 3;) {
                Vector vector30 = newItem();
                addImage(104, vector30, 24, 0, 3);
                addImage(95 - i1, vector30, 24, 0, 3);
                Vector vector32[] = new Vector[3];
                for (int j2 = 3; --j2 >= 0;) {
                    Vector vector34 = newItem();
                    addImage(j2 == 0 ? ONLINE_LABELS + i1 : ONLINE_LABEL_FRAMES + i1 * 2 + j2 - 1, vector34, 225 - (j2 * 10) / 3, 0, 10);
                    vector32[j2] = vector34;
                }

                addChild(screens[14], newMenuItem(i1, vector30, vector32));
            }

            // The panel ids 666, 667 and 668 select the online titles and, for 668, the name entry
            // layout in buildPanel.
            screens[15] = buildPanel(666);
            screens[16] = buildPanel(667);
            screens[18] = buildPanel(668);
        }
        screens[4] = buildPanel(0);
        screens[5] = buildPanel(4);
        screens[6] = buildPanel(6);
        screens[17] = buildPanel(333);
        // Main menu item 4 is disabled unless App.decoded is set, and item 2 (online) is disabled
        // when networking is off.
        if (!App.decoded) {
            setItemEnabled(screens[2], 4, false);
        }
        if (!NetworkLoader.enabled) {
            setItemEnabled(screens[2], 2, false);
        }
        advanceFrame();
        // Builds seven-entry pulse sequences for the yes and no buttons that widget types 9 and 10
        // cycle through.
        Assets.put(YES_FRAMES, blendFrames(Assets.get(105), Assets.get(106), 5));
        advanceFrame();
        Assets.put(NO_FRAMES, blendFrames(Assets.get(107), Assets.get(108), 5));
        advanceFrame();
        createPanelImage();
        advanceFrame();
    }

    /**
     * Opens or closes the difficulty sub-panel by switching flag 1 on its four groups.
     */
    public static void setDetailFlags(boolean flag) {
        inDetailView = flag;
        setGroupFlag(sliderGroup, 1, flag);
        setGroupFlag(leftGroup, 1, inDetailView);
        setGroupFlag(centerItems, 1, inDetailView);
        setGroupFlag(rightItems, 1, inDetailView);
    }

    /**
     * Opens or closes the options sub-panel by switching flag 1 on its three toggle groups.
     */
    public static void setSettingFlags(boolean flag) {
        optionFlag = flag;
        setGroupFlag(secondRowItems, 1, flag);
        setGroupFlag(thirdRowItems, 1, optionFlag);
        setGroupFlag(firstRowItems, 1, optionFlag);
    }

    /**
     * Shows the options rows only when i is 1 and the difficulty rows only when i is 4, and in
     * both cases only while screens[11] is current. inDetailView and optionFlag are left
     * unchanged.
     */
    public static void syncFlags(int i) {
        boolean flag = i == 1 && currentScreen == screens[11];
        boolean flag2 = i == 4 && currentScreen == screens[11];
        setGroupFlag(secondRowItems, 1, flag);
        setGroupFlag(thirdRowItems, 1, flag);
        setGroupFlag(firstRowItems, 1, flag);
        setGroupFlag(sliderGroup, 1, flag2);
        setGroupFlag(leftGroup, 1, flag2);
        setGroupFlag(centerItems, 1, flag2);
        setGroupFlag(rightItems, 1, flag2);
    }

    /**
     * Checks exactly the toggle for i (0 to 34, 1 to 35, 2 to 36) and clears the other two. A
     * value other than the stored difficulty marks the settings dirty.
     */
    public static void setDifficultyToggle(int i) {
        setItemChecked(screens[11], 34, i == 0);
        setItemChecked(screens[11], 35, i == 1);
        setItemChecked(screens[11], 36, i == 2);
        if (i != GameData.difficulty) {
            dirty = true;
        }
    }

    /**
     * i=0 or 1 drives toggle 37 and i=2 or 3 drives toggle 38, which is checked for even i. A
     * setting stored as true therefore shows unchecked. For example, with firstSetting false,
     * calling setToggle(1) marks dirty.
     */
    public static void setToggle(int i) {
        setItemChecked(screens[11], i < 2 ? 37 : 38, (i & 1) == 0);
        if (i < 2) {
            if ((i == 1) != GameData.firstSetting) {
                dirty = true;
            }
        } else if ((i == 3) != GameData.secondSetting) {
            dirty = true;
        }
    }

    /**
     * Adds one sound row to screens[3]. Image caption shows the on state and caption+1 the off
     * state. Widget types toggle and toggle+1 draw the two previews.
     */
    private static void addPanelRow(int signal, int caption, int content, int toggle) {
        Vector vector = newItem();
        addImage(caption++, vector, 6, content, 2);
        Vector vector2 = newItem();
        addImage(caption, vector2, 6, content, 2);
        Vector vector3 = newItem();
        addImage(5, vector3, 5, 0, 2);
        addWidget(vector3, toggle++, 234, 0, 188, 27, 10);
        Vector vector4 = newItem();
        addImage(5, vector4, 5, 0, 2);
        addWidget(vector4, toggle, 234, 0, 188, 27, 10);
        addChild(screens[3], newToggleItem(signal, vector, vector2, vector3, vector4));
    }

    /**
     * Adds the header backdrop (image 84) with title image 86+i.
     */
    private static void addHeaderLabel(Vector vector, int i) {
        Vector vector1 = newItem();
        addImage(84, vector1, 93, 3, 0);
        addImage(86 + i, vector1, 105, 5, 0);
        addChild(vector, vector1);
    }

    /**
     * Adds a menu item with image j and a label k that has blended highlight frames. The highlight
     * frames are stored at ROW_LABEL_FRAMES+i*2+l-1, and state 0 keeps the original key k.
     */
    private static void addRowLabel(Vector vector, int i, int j, int k) {
        Vector vector2 = newItem();
        addImage(j, vector2, 10, 0, 2);
        Object animatedGlyph[];
        Vector vector3[] = new Vector[(animatedGlyph = blendFrames(Assets.get(k), processIcon(Assets.get(k)), 1)).length];
        for (int l = animatedGlyph.length; --l >= 0;) {
            int l1;
            if (l <= 0) {
                l1 = k;
            } else {
                Assets.put(l1 = ROW_LABEL_FRAMES + i * 2 + l - 1, animatedGlyph[l]);
            }
            Vector vector4 = newItem();
            addImage(l1, vector4, 229 - (l * 10) / animatedGlyph.length, 0, 10);
            vector3[l] = vector4;
        }

        addChild(vector, newMenuItem(i, vector2, vector3));
    }

    /**
     * Accepts an Image or a packed int array whose last element is the row width. An array of 401
     * ints ending in 20 draws as 20x20.
     */
    public static void drawIcon(Graphics g, int i, int j, Object data) {
        if (data instanceof Image) {
            g.drawImage((Image) data, i, j, 0);
            return;
        }
        int img[];
        int w = (img = (int[]) data)[img.length - 1];
        g.drawRGB(img, 0, w, i, j, w, (img.length - 1) / w, true);
    }

    /**
     * Paints custom widgets by type. Some types only change the clip, some run effects, and type
     * 21 also advances the loader state. Types 4 and 5 draw nothing.
     */
    public static void drawItem(Graphics g, int type, int x, int y, int width, int height) {
        boolean flag = false;
        switch (type) {
            case 0:
                flag = true;
                drawBarGroup(g, x, y, bars, flag);
                return;

            case 1:
                drawBarGroup(g, x, y, bars, flag);
                return;

            case 2:
                flag = true;
                drawSliderGroup(g, x, y, sliderValues, flag);
                return;

            case 3:
                drawSliderGroup(g, x, y, sliderValues, flag);
                return;

            case 4:
                return;

            case 5:
                return;

            // While element 1 of getKeyState() is 1, the frame index cycles 4,3,2,1,0,1,2,3 every
            // three ticks. Otherwise the plain frame 0 is drawn.
            case 9: {
                int ai[] = getKeyState();
                drawIcon(g, x, y, ((Object[]) Assets.get(YES_FRAMES))[ai[1] == 1 ? Math.abs(tickCounter / 3 % 8 - 4) : 0]);
                return;
            }

            case 10: {
                int ai[] = getKeyState();
                drawIcon(g, x, y, ((Object[]) Assets.get(NO_FRAMES))[ai[1] == 0 ? Math.abs(tickCounter / 3 % 8 - 4) : 0]);
                return;
            }

            case 12:
                // Draws only while a sub-panel is open.
                if (inDetailView != optionFlag) {
                    g.drawImage(headerImage, 5, 45, 0);
                    // Focus frame x. In the difficulty panel it is 52, 101 or 150. In the options
                    // panel, focus 0 to 3 gives 26, 74, 128 and 176, from 120 ± the option offset
                    // - 17 ± 24.
                    int k1 = inDetailView ? 53 + focusIndex * 49 - 1 : 120 + (focusIndex < 2 ? -53 : 49) - 15 - 2 + ((focusIndex & 1) == 0 ? -24 : 24);
                    g.setClip(k1, 114, 39, 37);
                    // Image 131 holds two 39-pixel frames side by side. The clip shows one of
                    // them, switching every four ticks.
                    g.drawImage(Assets.getImage(131), k1 - ((tickCounter & 4) == 0 ? 39 : 0), 114, 0);
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                break;

            case 13:
                drawDissolve(g);
                return;

            case 14:
                // Clips dialog contents to x 14..225. Type 15 later restores the full screen.
                g.setClip(14, 0, 212, 320);
                return;

            case 15:
                g.setClip(0, 0, 240, 320);
                return;

            case 6: {
                // lvl is loadProgress*2. Icon n is empty below lvl 3n and full above 3n+1. For
                // loadProgress 2, lvl is 4: icon 0 is full, icon 1 is partial and icon 2 is empty.
                int lvl = App.loadProgress * 12 / 6;
                for (int icon = -1; ++icon < 4;) {
                    if (lvl < icon * 3) {
                        g.drawImage(Assets.getImage(79), x + icon * 30, y, 0);
                    } else if (lvl > icon * 3 + 1) {
                        g.drawImage(Assets.getImage(80 + icon), x + icon * 30, y, 0);
                    } else {
                        // partially revealed icon drawn column by column
                        Image graphic = Assets.getImage(lvl % 3 == 0 ? 79 : 80 + icon);
                        int left = x + icon * 30 + 5;
                        for (int column = 0; column < 12; column++) {
                            // Screen column c shows source column 2c, squeezing 24 source columns
                            // into 12 for the half-revealed look.
                            int fraction = 22 * column / 11;
                            g.setClip(left + column, y, 1, 33);
                            g.drawImage(graphic, left + column - fraction, y, 0);
                        }
                        g.setClip(0, 0, 240, 320);
                    }
                }

                break;
            }

            case 11: {
                // The help screen has six entries. The other carousel screens have five.
                itemCount = currentScreen == screens[9] ? 6 : 5;
                if (needsRedraw) {
                    drawScreen(selectedItem);
                    needsRedraw = false;
                }

                int i3 = 0;
                // The counter falls 5 pixels per frame from 42, so a slide takes 9 frames. When it
                // ends, the offset clears, the panel is marked for redraw, and, while isSliding
                // holds, the next move starts through onKeyAction.
                if (slideOffset != 0) {
                    slideCounter = slideCounter - 5;
                    if (slideCounter <= 0) {
                        int direction = slideOffset;
                        slideCounter = 0;
                        slideOffset = 0;
                        if (isSliding) {
                            onKeyAction(direction > 0 ? 2 : 5);
                        }
                        needsRedraw = true;
                    }
                    // i3 is the signed pixel shift applied to every icon this frame.
                    i3 = slideOffset > 0 ? slideCounter : -slideCounter;
                }

                g.setClip(16, y, 210, 29);
                for (int i4 = -1; ++i4 < itemCount;) {
                    // The five-item carousel skips image 127, using 124, 125, 126, 128 and 129.
                    // Six items use 124 to 129.
                    int i5 = 124 + i4 + (itemCount == 5 && i4 > 2 ? 1 : 0);
                    // For 5 items with selectedItem 2 and i4=0, x=16+5+2*42-i3=105-i3.
                    int i6 = 16 + (5 + (selectedItem + i4) % itemCount * 42 - i3);
                    // Icons pushed left of x 5 wrap 210 pixels right, the width of five 42-pixel
                    // slots.
                    if (i6 < 5 && itemCount == 5) {
                        i6 += 210;
                    }
                    g.drawImage(Assets.getImage(i5), i6, y, 0);
                }

                // During a slide, one extra icon enters from the left edge. Its index wraps with
                // the slide direction.
                int i = ((i3 > 0 ? itemCount : itemCount - 1) - selectedItem) % itemCount;
                int i6 = 124 + i + (itemCount == 5 && i > 2 ? 1 : 0);
                if (5 < Math.abs(i3)) {
                    g.drawImage(Assets.getImage(i6), 21 - (i3 > 0 ? i3 : 42 + i3), y, 0);
                }
                g.setClip(0, 0, 240, 320);
                g.drawImage(panelImage, 10, 90, 0);
                if (slideOffset == 0) {
                    byte[] wave = Assets.getBytes(76);
                    // A wave byte of 127 gives a 2-pixel bob and -64 gives -1.
                    int i8 = wave[scrollX & 0xff] * 2 / 127;
                    if (inDetailView == optionFlag) {
                        g.drawImage(Assets.getImage(96), x - 18 - 8 - 2 - i8, y + 7, 0);
                        g.drawImage(Assets.getImage(98), x + 18 + 3 + i8, y + 7, 0);
                    }
                    if (inDetailView != optionFlag) {
                        g.drawImage(Assets.getImage(97), x - 7, 104 + i8, 0);
                        return;
                    }
                    if (currentScreen == screens[11] && (selectedItem == 1 || selectedItem == 4) && inDetailView == optionFlag) {
                        g.drawImage(Assets.getImage(99), x - 7, 82 + i8, 0);
                        return;
                    }
                }
                break;
            }

            case 16: {
                int difficulty;
                // Shown value: difficulty toggles 34, 35 and 36 give 1, 2 and 4. For options, one
                // checked toggle gives 2, both unchecked 4 and both checked 1. Other items show 1.
                if (selectedItem == 4) {
                    difficulty = isItemChecked(currentScreen, 34) ? 1 : isItemChecked(currentScreen, 35) ? 2 : 4;
                } else
                if (selectedItem == 1) {
                    difficulty = isItemChecked(currentScreen, 37) ^ isItemChecked(currentScreen, 38) ? 2 : !isItemChecked(currentScreen, 37) ? 4 : 1;
                } else {
                    difficulty = 1;
                }
                if (difficulty == 4) {
                    // "4" sits at index 3 of textWidths and DIFFICULTY_LABELS, so 4 becomes 3.
                    difficulty--;
                }
                // Centres label and value together: x=(240-labelWidth-valueWidth)/2.
                int j1 = (240 - textWidths[0] - textWidths[difficulty]) / 2;
                g.drawImage(Assets.getImage(DIFFICULTY_LABELS), j1, y, 0);
                g.drawImage(Assets.getImage(DIFFICULTY_LABELS + difficulty), j1 + textWidths[0], y, 0);
                return;
            }

            case 17: {
                int ai1[] = getKeyState();
                // The text input pulses while element 1 of getKeyState() is 2.
                App.textInput.pulse = ai1[1] == 2 ? Math.abs(tickCounter / 3 % 8 - 4) : 0;
                App.textInput.paint(g);
                return;
            }

            case 21:
                switch (loadState) {
                    case -1:
                        // The first draw starts App.instance on a new thread and resets animFrame
                        // for the text animation.
                        loaderThread = new Thread(App.instance);
                        loaderThread.start();
                        animFrame = -1;
                        return;

                    case 0: {
                        // Reveals the loading text by one more trailing character every 16 frames,
                        // cycling through four widths.
                        int k1 = width - height * (3 - (++animFrame >> 4) % 4);
                        // Centres the text vertically inside the panel, which starts at y 90 and
                        // is 195 pixels tall.
                        int l1 = 90 + (195 - App.textFont.height) / 2;
                        g.setClip(x, l1, k1, App.textFont.height);
                        g.drawImage(Assets.getImage(LOADING_TEXT), x, l1, 0);
                        g.setClip(0, 0, 240, 320);
                        return;
                    }

                    // The drawing thread moves state 1 to 2 and state 3 to 4 and repaints the
                    // panel, so drawScreen shows the message or the table.
                    case 1:
                        loadState = 2;
                        GameScreen.wake();
                        drawScreen(selectedItem);
                        return;

                    case 3:
                        loadState = 4;
                        GameScreen.wake();
                        drawScreen(selectedItem);
                        break;

                    default:
                        break;
                }
                return;

            // Picks a caption text id for the current screen and state, renders it when it
            // changes, and draws the caption bar.
            case 18: {
                int j2 = -1;
                String s = null;
                if (App.inGameMenu) {
                    j2 = 15 + GameData.mode;
                } else if (currentScreen == screens[1]) {
                    j2 = 34 + selectedIndex;
                } else if (currentScreen == screens[2]) {
                    j2 = 25 + selectedIndex;
                } else {
                    if (currentScreen == screens[11] || currentScreen == screens[9] || currentScreen == screens[12]) {
                        if (inDetailView != optionFlag) {
                            // An open sub-panel names the focused choice. Difficulty uses texts 45
                            // to 47 and options 41 to 44, prefixed by the selected item's name.
                            j2 = 41 + (inDetailView ? 4 : 0) + focusIndex;
                            s = Assets.getText(2 + selectedItem) + ": " + Assets.getText(j2);
                        } else {
                            j2 = 2 + selectedItem;
                        }
                    } else
                    if (currentScreen == screens[3]) {
                        switch (selectedIndex) {
                            case 0:
                                j2 = 32 + (App.musicEnabled ? 0 : 1);
                                break;

                            case 1:
                                j2 = 32 + (App.effectsEnabled ? 2 : 3);
                                break;

                            case 2:
                                j2 = 36;
                                break;

                            default:
                                break;
                        }
                    } else
                    if (currentScreen == screens[14]) {
                        j2 = 37 + selectedIndex;
                    } else
                    if (currentScreen == screens[10]) {
                        j2 = 40;
                        s = Assets.getText(40) + "1.0.0";
                    } else
                    if (currentScreen == screens[6] || currentScreen == screens[5] || currentScreen == screens[15] || currentScreen == screens[16] || currentScreen == screens[4] || currentScreen == screens[17] || currentScreen == screens[18]) {
                        int i5;
                        // With key state 0 or 2 the dialog caption is text 48 or 50. Otherwise
                        // each dialog screen has its own text.
                        if ((i5 = getKeyState()[1]) == 0 || i5 == 2) {
                            j2 = 48 + i5;
                        } else
                        if (currentScreen == screens[6]) {
                            j2 = 31;
                        } else
                        if (currentScreen == screens[5]) {
                            j2 = 29;
                        } else
                        if (currentScreen == screens[15]) {
                            j2 = 38;
                        } else
                        if (currentScreen == screens[16]) {
                            j2 = 39;
                        } else
                        if (currentScreen == screens[4] || currentScreen == screens[17]) {
                            j2 = 49;
                        }
                    }
                }
                // Rendering is skipped while the text id is unchanged. A '#' splits the text into
                // a title and a subtitle.
                if (lastTextIndex != j2 && j2 != -1) {
                    lastTextIndex = j2;
                    if (s == null) {
                        s = Assets.getText(lastTextIndex);
                    }
                    // '#' splits the caption into two lines
                    String s1 = null;
                    int k3;
                    // A '#' at index 0 does not split the text.
                    if ((k3 = s.indexOf('#')) > 0) {
                        s1 = s.substring(k3 + 1);
                        s = s.substring(0, k3);
                    } else {
                        subtitleImage = null;
                    }
                    titleImage = App.textFont.render(s, 0xffed6a, 0xffbf32);
                    titleX = (240 - App.textFont.stringWidth(s)) / 2;
                    if (s1 != null) {
                        subtitleImage = App.textFont.render(s1, 0xffed6a, 0xffbf32);
                        subtitleX = (240 - App.textFont.stringWidth(s1)) / 2;
                    }
                }
                // The bar of the promo dialog sits at y 287.
                if (currentScreen == screens[17]) {
                    y = 287;
                }
                boolean flag2;
                // The tall 33-pixel bar is used in-game and on screens 13 and 17. It draws image 3
                // a second time, clipped to 15 rows, to extend 10 pixels upward and fit two
                // stacked lines.
                int l2 = ((flag2 = App.inGameMenu || currentScreen == screens[13] || currentScreen == screens[17]) ? 33 : 23);
                int i3;
                int i4 = 0;
                if (flag2) {
                    g.drawImage(Assets.getImage(3), x, y + 10, 0);
                    g.setClip(0, y, 240, 15);
                    g.drawImage(Assets.getImage(3), x, y, 0);
                    g.setClip(0, 0, 240, 320);
                    i3 = subtitleImage != null ? (l2 - App.textFont.height * 2) / 2 : (l2 - App.textFont.height) / 2;
                    i4 = i3 + App.textFont.height;
                } else {
                    g.drawImage(Assets.getImage(3), x, 297, 0);
                    i3 = (l2 - App.textFont.height) / 2;
                }
                if (titleImage != null) {
                    g.drawImage(titleImage, titleX, y + i3, 0);
                }
                if (subtitleImage != null) {
                    g.drawImage(subtitleImage, subtitleX, y + i4, 0);
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Draws the 5-item carousel into headerImage, then halves every pixel's brightness so the row
     * looks dimmed behind an open sub-panel.
     */
    public static void drawHeaderStrip() {
        Graphics g = headerImage.getGraphics();
        g.drawImage(Assets.getImage(4), 0, 0, 0);
        g.drawImage(Assets.getImage(100), 100, 3, 0);
        for (int i = -1; ++i < 5;) {
            g.drawImage(
                Assets.getImage(124 + i + ((i > 2) ? 1 : 0)),
                16 + ((selectedItem + i) % 5) * 42,
                3, 0);
        }
        g.drawImage(Assets.getImage(104), 97, 0, 0);

        int ai[] = new int[230 * 35];
        headerImage.getRGB(ai, 0, 230, 0, 0, 230, 35);
        int j1;
        for (j1 = ai.length; --j1 >= 0;) {
            ai[j1] = (ai[j1] & 0xfefefe) >> 1;
        }
        g.drawRGB(ai, 0, 230, 0, 0, 230, 35, false);
    }

    /**
     * Dims the panel interior (columns 4 to 215, rows 4 to 190) in 11 bands of 17 rows, each
     * halved with the same per-channel mask.
     */
    public static void fadeHeaderArea() {
        int ai[] = new int[212 * 17];
        for (int i = -1; ++i < 11;) {
            panelImage.getRGB(
                ai,
                0,
                212,
                4,
                4 + i * 17,
                212,
                17);
            int j1;
            for (j1 = ai.length; --j1 >= 0;) {
                ai[j1] = (ai[j1] & 0xfefefe) >> 1;
            }
            panelImage.getGraphics().drawRGB(
                ai,
                0,
                212,
                4,
                4 + i * 17,
                212,
                17,
                false);
        }

    }

    /**
     * Repaints panelImage for the current screen. It shows loader results on the online screen, a
     * help page on the help screen, and otherwise the game preview with its two best scores.
     */
    public static void drawScreen(int i) {
        // Panel visibility follows i, the item being drawn.
        syncFlags(i);
        Graphics g = panelImage.getGraphics();
        g.drawImage(Assets.getImage(PANEL_BACKGROUND), 0, 0, 0);
        if (currentScreen == screens[12]) {
            if (loadState == 4) {
                drawScoreTable(g);

            } else
            if (loadState == 2) {
                Vector vector = new Vector();
                vector.addElement(Assets.getText(52));
                vector.addElement("");
                String s = Assets.getText(53);
                int i1;
                // Every '#' in text 53 starts a new line.
                while ((i1 = s.indexOf('#')) != -1) {
                    vector.addElement(s.substring(0, i1));
                    s = s.substring(i1 + 1);
                }
                vector.addElement(s);

                // Centres the block vertically: lines*(height+2)-2 pixels tall. Five 12-pixel
                // lines give 68, so the first line is at (195-68)/2=63.
                i1 = (195 - (vector.size() * (App.textFont.height + 2) - 2)) / 2;
                for (int j1 = -1; ++j1 < vector.size();) {
                    ListScreen.drawText(g, ((String) vector.elementAt(j1)), 110, i1, 1);
                    i1 += App.textFont.height + 2;
                }

            }

        } else
        if (currentScreen == screens[9]) {
            // Pages 0 to 4 are images 159 to 163. Page 5 is text 65 as a centred title, followed
            // by texts 66 to 75 left-aligned at a common x.
            if (selectedItem != 5) {
                g.drawImage(
                    Assets.getImage(159 + selectedItem),
                    (220 - helpPageSizes[selectedItem * 2]) / 2,
                    (195 - helpPageSizes[selectedItem * 2 + 1]) / 2,
                    0);
                // The page pixels now live in panelImage, so the image asset can be released
                // straight away.
                Assets.release(159 + selectedItem, 2);
            } else {
                int i1 = 0;
                Vector vector1 = new Vector();
                vector1.addElement(Assets.getRawText(65));
                vector1.addElement("");

                for (int j1 = 65; ++j1 <= 75;) {
                    vector1.addElement(Assets.getRawText(j1));
                    if (i1 < App.textFont.stringWidth(Assets.getRawText(j1))) {
                        i1 = App.textFont.stringWidth(Assets.getRawText(j1));
                    }
                }

                int j3 = (220 - i1) / 2;
                int j1 = (195 - (vector1.size() * (App.textFont.height + 2) - 2)) / 2;
                for (int k1 = -1; ++k1 < vector1.size();) {
                    ListScreen.drawText(g, ((String) vector1.elementAt(k1)), k1 == 0 ? 110 : j3, j1, k1 == 0 ? 1 : 0);
                    j1 += App.textFont.height + 2;
                }

            }

        } else {
            drawPreview(g);
            // recordSlot turns the carousel index into a pair index into bestScores.
            int j = recordSlot(selectedItem) * 2;
            String s = Assets.getText(1) + ": " + GameData.bestScores[j + 1];
            ListScreen.drawText(g, s, 190 - App.textFont.stringWidth(s), 7, 0);
            ListScreen.drawText(g, Assets.getText(0) + ": " + GameData.bestScores[j], 30, 7, 0);
            g.setClip(0, 0, 220, 195);
        }
    }

    /**
     * Draws the selected game's preview from GameData.progress. The data blocks start at 0, 100,
     * 200, 300 and 400, matching recordSlot's mapping for items 1, 2, 0, 3 and 4. A positive first
     * word means the block holds data. Records from base+4 are length-prefixed, and k +=
     * progress[k]+1 skips one.
     */
    private static void drawPreview(Graphics g) {
        g.setClip(4, 4, 212, 187);
        switch (selectedItem) {
            case 1:
                // The default layout is a staircase of 7 columns, 18 pixels apart.
                if (hideProgress || GameData.progress[0] <= 0) {
                    g.drawImage(Assets.getImage(121), 47, 70, 0);
                    g.drawImage(Assets.getImage(123), 65, 70, 0);
                    for (int i = 0; i < 7; i++) {
                        if (i > 2) {
                            g.drawImage(Assets.getImage(122), 47 + i * 18, 70, 0);
                        }
                        for (int j = 0; j <= i; j++) {
                            g.drawImage(Assets.getImage(j < i ? 121 : 120), 47 + i * 18, 96 + j * 4, 0);
                        }

                    }

                } else {
                    g.drawImage(Assets.getImage(GameData.progress[4] > 0 ? 121 : 122), 47, 70, 0);
                    int k = 4 + GameData.progress[4] + 1;
                    if (GameData.progress[k] == 0) {
                        g.drawImage(Assets.getImage(123), 65, 70, 0);
                        k += 3;
                    } else {
                        for (int i1 = 0; i1 < 3; i1++) {
                            if (GameData.progress[k] > 0) {
                                g.drawImage(Assets.getImage(120), 65 + (i1 * 17) / 3, 70, 0);
                            }
                            k += GameData.progress[k] + 1;
                        }

                    }
                    for (int j1 = 0; j1 < 4; j1++) {
                        g.drawImage(Assets.getImage(GameData.progress[k] <= 0 ? 122 : 120), 47 + ((j1 + 3) * 18), 70, 0);
                        k += GameData.progress[k] + 1;
                    }

                    for (int k1 = 0; k1 < 7; k1++) {
                        for (int l1 = 0; l1 < GameData.progress[k]; l1++) {
                            // The high bits of the word after the count give how many of the
                            // stacked marks use image 121 instead of 120.
                            g.drawImage(Assets.getImage(l1 >= (GameData.progress[k + 1] >> 8) ? 120 : 121), 47 + k1 * 18, 96 + (l1 * 4), 0);
                        }

                        // These records carry an extra word, so the step skips the count word and
                        // count+1 words.
                        k += GameData.progress[k] + 2;
                    }

                }
                break;

            case 2:
                int l = 100;
                if (hideProgress || GameData.progress[100] <= 0) {
                    for (int j1 = 0; j1 < 8; j1++) {
                        g.drawImage(Assets.getImage(122), 38 + j1 * 18, 70, 0);
                        for (int i2 = 0; i2 <= (j1 >= 4 ? 5 : 6); i2++) {
                            g.drawImage(Assets.getImage(120), 38 + 18 * j1, 96 + i2 * 4, 0);
                        }

                    }

                } else {
                    l += 4;
                    for (int j2 = 0; j2 < 8; j2++) {
                        g.drawImage(Assets.getImage(GameData.progress[l] <= 0 ? 122 : 120), 38 + j2 * 18, 70, 0);
                        l += GameData.progress[l] + 1;
                    }

                    for (int k2 = 0; k2 < 8; k2++) {
                        for (int j3 = 0; j3 < GameData.progress[l]; j3++) {
                            g.drawImage(Assets.getImage(120), 38 + 18 * k2, 96 + j3 * 4, 0);
                        }

                        l += GameData.progress[l] + 1;
                    }

                }
                break;

            case 3:
                int i3 = 50;
                boolean flag = !hideProgress && GameData.progress[300] > 0;
                g.drawImage(Assets.getImage((flag && GameData.progress[304] == 0) ? 122 : 121), 50, 60, 0);
                l = 304 + (flag ? (GameData.progress[304] + 1) : 0);
                g.drawImage(Assets.getImage((flag && GameData.progress[l] > 0) ? 120 : 122), 68, 60, 0);
                l += flag ? (GameData.progress[l] + 1) : 0;
                g.drawImage(Assets.getImage((flag && GameData.progress[l] > 0) ? 120 : 122), 86, 60, 0);
                for (int l3 = 0; l3 < 7; l3++) {
                    // Row l3 holds l3+1 marks, 17 pixels apart, centred on x 110. For l3=6 the row
                    // starts at 50.
                    i3 = 110 - (((l3 + 1) * 17) + 1) / 2;
                    for (int k3 = 0; k3 <= l3; k3++) {
                        l += flag ? (GameData.progress[l] + 1) : 0;
                        if (!flag || GameData.progress[l] > 0) {
                            g.drawImage(Assets.getImage(120), i3 + 17 * k3, 86 + l3 * 11, 0);
                        }
                    }

                }

                l += flag ? (GameData.progress[l] + 1) : 0;
                // After the loop i3 is 50, so this last mark sits at 152.
                g.drawImage(Assets.getImage((flag && GameData.progress[l] > 0) ? 120 : 122), i3 + (6 * 17), 60, 0);
                break;

            case 4:
                int k3 = 400;
                boolean flag1 = !hideProgress && GameData.progress[400] > 0;
                k3 += 4;
                g.drawImage(
                    Assets.getImage(flag1 && GameData.progress[404] == 0 ? 122 : 121),
                    20, 70, 0);
                for (int l3 = 2; l3 < 10; l3++) {
                    k3 += flag1 ? (GameData.progress[k3] + 1) : 0;
                    g.drawImage(
                        Assets.getImage(flag1 && GameData.progress[k3] > 0 ? 120 : 122),
                        20 + 18 * l3, 70, 0);
                }

                k3 += flag1 ? (GameData.progress[k3] + 1) : 0;
                for (int j4 = 0; j4 < 10; j4++) {
                    for (int j5 = 0; j5 < (flag1 ? GameData.progress[k3] : (j4 < 4 ? 6 : 5)); j5++) {
                        g.drawImage(Assets.getImage(j5 < (flag1 ? (GameData.progress[k3 + 1] >> 8) : (j4 < 4 ? 5 : 4)) ? 121 : 120), 20 + 18 * j4, 96 + j5 * 4, 0);
                    }

                    k3 += flag1 ? (GameData.progress[k3] + 2) : 0;
                }

                break;

            case 0:
                if (hideProgress || GameData.progress[200] <= 0) {
                    g.drawImage(Assets.getImage(121), 47, 70, 0);
                    g.drawImage(Assets.getImage(122), 65, 70, 0);
                    for (int k = 0; k < 7; k++) {
                        for (int i1 = 0; i1 < 5; i1++) {
                            g.drawImage(Assets.getImage(120), 47 + k * 18, 96 + i1 * 4, 0);
                        }

                    }

                } else {
                    g.drawImage(Assets.getImage(GameData.progress[204] <= 0 ? 122 : 121), 47, 70, 0);
                    int k = 204 + GameData.progress[204] + 1;
                    g.drawImage(Assets.getImage(GameData.progress[k] <= 0 ? 122 : 120), 65, 70, 0);
                    int k1 = -1;
                    while (++k1 < 7) {
                        k += GameData.progress[k] + 1;
                        if (GameData.progress[k] > 0) {
                            for (int i5 = 0; i5 < GameData.progress[k]; i5++) {
                                g.drawImage(Assets.getImage(120), 47 + k1 * 18, 96 + i5 * 4, 0);
                            }

                        }
                    }

                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the header and up to the stored number of rows, 13 pixels apart. Entry [3]==1 marks
     * the highlighted row. If that row's rank exceeds 11, a dotted gap line is drawn first and the
     * row moves 12 pixels down. Any other row ranked 11 or more ends the list.
     */
    private static void drawScoreTable(Graphics gr) {
        ListScreen.drawText(gr, Assets.getText(23), 35, 16, 0);
        ListScreen.drawText(gr, Assets.getText(1), 160, 16, 8);
        ListScreen.drawText(gr, Assets.getText(0), 205, 16, 8);
        gr.setColor(0xffbf32);
        gr.drawLine(10, (16 + App.textFont.height + 3), 205, (16 + App.textFont.height + 3));

        String s = "...";
        for (int j = -1; ++j < GameData.scoreCounts[selectedItem];) {
            int k = GameData.scoreTable[selectedItem][j][3];
            int i = 35 + j * 13;
            if (k == 1 && GameData.scoreTable[selectedItem][j][0] > 11) {
                i -= 2;
                String s1 = ".  .  .  .  .  .";
                ListScreen.drawText(gr, s1, (220 - App.textFont.stringWidth(s1)) / 2, i, 0);
                i += (2 + 12);
            } else if (!(k == 1) && GameData.scoreTable[selectedItem][j][0] >= 11) {
                break;
            }
            int l = GameData.scoreTable[selectedItem][j][0];
            String s2 = "" + GameData.scoreTable[selectedItem][j][2];
            String s1 = GameData.scoreNames[selectedItem][j];
            // shorten long names so they end with "..."
            if (App.textFont.stringWidth(s1) >= 125 - App.textFont.stringWidth(s2)) {
                do {
                    s1 = s1.substring(0, s1.length() - 1);
                } while (App.textFont.stringWidth(s1 + s) >= 125 - App.textFont.stringWidth(s2));
                s1 += s;
            }
            // The highlighted entry's rank shows at most four digits.
            if (k == 1 && l > 9999) {
                l = 9999;
            }
            App.textFont.drawString(gr, "" + l, 27, i, k == 1);
            App.textFont.drawString(gr, s1, 35, i, k == 1);
            App.textFont.drawString(gr, s2, 160, i, k == 1);
            App.textFont.drawString(gr, "" + GameData.scoreTable[selectedItem][j][1], 205, i, k == 1);
            // The first three rows get images 101 to 103 beside them.
            if (j < 3) {
                gr.drawImage(Assets.getImage(101 + j), 10, i, 0);
            }

        }

    }

    /**
     * Maps carousel items 0 to 4 to storage slots 2, 0, 1, 3 and 4. Any other index falls back to
     * 0.
     */
    public static int recordSlot(int i) {
        int slot = 0;
        switch (i) {
            case 0:
                slot = 2;
                break;

            case 1:
                slot = 0;
                break;

            case 2:
                slot = 1;
                break;

            case 3:
                slot = 3;
                break;

            case 4:
                slot = 4;
                break;

            default:
                break;
        }
        return slot;
    }

    /**
     * Reacts to screen events. Event 5 finishes a transition, 6 leaves after a save, 4 applies
     * sound checkboxes, 0 handles a selection, 2 moves forward from the intro and 3 goes back.
     * Paths that do not return end in showMenu, with a transition when flag is set.
     */
    public static void handleAction(int event, Vector screen, int i) throws Exception {
        boolean flag = false;
        // The intro advances to the language screen, screen 7 starts the game thread in state 0,
        // and screen 13 switches GameScreen to state -3 as the in-game menu.
        if (event == 5) {
            if (screen == screens[8]) {
                buildMainMenu();

            } else if (screen == screens[7]) {
                GameScreen.startThread(0);

            } else if (screen == screens[13]) {
                GameScreen.targetState = -3;
                GameScreen.state = -3;
                App.inGameMenu = true;
            }
            return;

        } else
        if (event == 6) {
            // Runs only once per confirmed save, because pendingSave is cleared before leaving.
            if (screen == screens[11] && pendingSave) {
                pendingSave = false;
                GameData.practice = false;
                exitGame();
            }
            return;

        } else
        if (event == 4) {
            if (screen == screens[11]) {
                return;
            }
            // On any screen other than screens[11], copies both checkboxes of screens[3] into the
            // sound flags, starting or stopping music as well.
            App.musicEnabled = isItemChecked(screens[3], 0);
            if (App.musicEnabled) {
                App.requestTrack(0);

            } else {
                App.stopPlayback();
            }
            App.effectsEnabled = isItemChecked(screens[3], 1);
            return;

        } else
        if (event == 0) {
            if (screen == screens[4]) {
                // Choice 1 saves the open sub-panel: difficulty 0, 1 or 2 from toggles 34, 35 and
                // 36, or the inverted option toggles. Any other choice restores the toggles from
                // the stored values. Both paths return to the carousel without resetting the
                // selection.
                if (i == 1) {
                    if (inDetailView) {
                        GameData.difficulty = isItemChecked(screens[11], 34) ? 0 : isItemChecked(screens[11], 35) ? 1 : 2;
                        GameData.save(4);
                    } else {
                        GameData.firstSetting = !isItemChecked(screens[11], 37);
                        GameData.secondSetting = !isItemChecked(screens[11], 38);
                        GameData.save(0);
                    }
                    pendingSave = true;
                } else {
                    setDifficultyToggle(GameData.difficulty);
                    setToggle(GameData.firstSetting ? 1 : 0);
                    setToggle(GameData.secondSetting ? 3 : 2);
                }
                openGameView(true);
                return;

            } else
            if (screen == screens[6]) {
                // Choice 1 exits the application. Otherwise flag makes the final showMenu use its
                // transition.
                if (i == 1) {
                    App.exitApp();
                    return;
                }
                flag = true;

            } else
            if (screen == screens[15]) {
                switch (i) {
                    case 0:
                        // Choice 0 goes back to the online menu through the back event, and choice
                        // 1 opens the scores.
                        handleAction(3, screen, i);
                        return;

                    case 1:
                        openScores(false);
                        break;

                    default:
                        break;
                }
                return;
            } else if (screen == screens[18]) {
                // An empty entry falls back to the stored name or "PLAYER". The +256 then makes
                // openScreen use the alternative transition.
                String newName = App.textInput.getText();

                if (newName.length() > 0) {
                    GameData.playerName = newName;
                } else {
                    // nothing typed: fall back to the stored name or the default
                    App.textInput.setText(GameData.playerName.length() > 0 ? GameData.playerName : "PLAYER");
                    GameData.playerName = App.textInput.getText();
                }

                openScreen(15 + (newName.length() > 0 ? 0 : 256));
                return;
            } else if (screen == screens[16]) {
                switch (i) {
                    case 0:
                        handleAction(3, screen, i);
                        return;

                    case 1:
                        // Scores are cleared before going back to the online menu.
                        GameData.clearScores();
                        handleAction(3, screen, i);
                        break;

                    default:
                        break;
                }
                return;
            } else if (screen == screens[17]) {
                switch (i) {
                    case 1:
                        // Accepting stores the promo as accepted and seen, with its timer reset.
                        // Either choice then moves to screen 13.
                        GameData.promoAccepted = true;
                        GameData.promoSeen = true;
                        GameData.promoTimer = 0;
                        break;

                    default:
                        break;
                }
                showScreen(screens[13], 0);
                return;

            } else if (screen == screens[5]) {
                if (i == 1) {
                    // Choice 1 sets the web page flag before exiting.
                    App.openWebPage = true;
                    App.exitApp();
                    return;
                }
                flag = true;

            } else {
                if (screen == screens[11]) {
                    return;
                } else if (screen == screens[0]) {
                    // Picking a language stores it, switches the texts, loads the language pack
                    // and moves to the sound choice.
                    savedLanguage = i;
                    Assets.setLanguage(0, i);
                    showLoadingAssets();
                    setScreen(screens[1]);

                } else if (screen == screens[1]) {
                    // Option 0 means sound on. Event 2 is blocked from here on, and the two setup
                    // screens are dropped because they are never shown again.
                    soundOnChosen = i == 0;
                    menuEnabled = false;
                    setScreen(screens[7]);
                    screens[0] = null;
                    screens[1] = null;

                } else if (screen == screens[2]) {
                    switch (i) {
                        // Main menu items: 0 carousel, 1 sound options with checkboxes synced
                        // first, 2 online menu, 3 help, 4 dialog 5, 5 about and 6 the exit dialog.
                        case 0:
                            openGameView(false);
                            break;

                        case 1:
                            setItemChecked(screens[3], 0, App.musicEnabled);
                            setItemChecked(screens[3], 1, App.effectsEnabled);
                            setSelection(screens[3], 0);
                            showScreen(screens[3], 0);
                            break;

                        case 2:
                            showScreen(screens[14], 0);
                            break;

                        case 3:
                            openHelp();
                            break;

                        case 4:
                            openScreen(5);
                            break;

                        case 5:
                            showScreen(screens[10], 0);
                            break;

                        case 6:
                            openScreen(6);
                            break;

                        default:
                            break;
                    }

                } else if (screen == screens[14]) {
                    switch (i) {
                        case 0:
                            openScores(false);
                            break;

                        case 1:
                            openScreen(18);
                            break;

                        case 2:
                            openScreen(16);
                            break;

                        default:
                            break;
                    }
                }
                return;
            }

        } else if (event == 2) {
            // Ignored while menus are disabled or on the empty screen 13. On the intro it opens
            // the language screen once that screen exists.
            if (!menuEnabled || screen == screens[13]) {
                return;
            }
            if (screen == screens[8]) {
                if (screens[0] != null) {
                    showScreen(screens[0], 0);
                }
                return;
            }
            flag = false;

        } else if (event == 3) {
            // Back is ignored until the full menu is ready.
            if (!App.menuReady) {
                return;
            }
            if (screen == screens[13]) {
                return;
            }
            // With a sub-panel open, back closes it through onKeyAction(1), which may ask to
            // confirm unsaved changes.
            if (screen == screens[11] && (inDetailView != optionFlag)) {
                onKeyAction(1);
                return;
            }
            if (screen == screens[12]) {
                slideOffset = 0;
                showScreen(screens[14], 0);
                return;
            }
            if (screen == screens[18]) {
                showScreen(screens[14], 0);
                return;
            }
            if (screen == screens[15] || screen == screens[16]) {
                showScreen(screens[14], 0);
                return;
            }
            // Back on dialogs 4 and 17 acts as choice 0, and back on the main menu opens the exit
            // dialog.
            if (screen == screens[4]) {
                handleAction(0, screen, 0);
                return;
            } else if (screen == screens[17]) {
                handleAction(0, screen, 0);
                return;
            } else if (screen == screens[2]) {
                openScreen(6);
                return;
            } else if (screen == screens[3]) {
                syncSoundFlags();
            }
            // Leaving dialogs 5 or 6 returns to the main menu with the transition.
            flag = screen == screens[5] || screen == screens[6];
        } else {
            return;
        }
        showMenu(flag);
    }

    /**
     * Moves from the intro to the full menu. It releases intro assets, reloads everything, sets
     * the sound flags, and switches the dissolve to intro mode on a 10x10 grid over a 108x142
     * area. Timed waits are off while loading.
     */
    public static void reset() throws Exception {
        Assets.releaseFrames(77, 3);
        Assets.releasePack(ROW_LABEL_FRAMES, 3);
        Assets.releasePack(LANGUAGE_NAMES, 3);
        Assets.releaseFrames(0, 3);
        Assets.loadPack(655524, 1);
        GameScreen.setTimedWait(false);
        screens = null;
        screenBuffer = null;
        screenGraphics = null;
        Assets.cleanUp();
        // Before the menu is ready, both flags become soundOnChosen unless sound was chosen on and
        // at least one flag is already set. Choosing off turns both off, and choosing on with both
        // off turns both on.
        if (!App.menuReady && (!soundOnChosen || !App.musicEnabled && !App.effectsEnabled)) {
            App.musicEnabled = App.effectsEnabled = soundOnChosen;
        }
        loadResources();
        App.menuReady = true;
        menuEnabled = true;
        isIntro = true;
        gridRows = 10;
        gridCols = 10;
        // The map is only allocated here and stays zero until createDissolveMap fills it.
        dissolveMap = new int[10][10];
        // 108/10+1 gives 11-pixel cells and 142/10+1 gives 15-pixel cells.
        cellWidth = 108 / gridCols + 1;
        cellHeight = 142 / gridRows + 1;
        GameScreen.setTimedWait(true);
        showMenu(false);
        // The intro pack is released only after the menu is shown.
        Assets.releasePack(327758, 3);
    }

    /**
     * Advances the loading icons and wakes the game thread, but only during the first load.
     */
    public static void advanceFrame() {
        if (!App.menuReady) {
            App.loadProgress++;
            GameScreen.wake();
        }
    }

    private static void syncSoundFlags() {
        App.musicEnabled = isItemChecked(screens[3], 0);
        App.effectsEnabled = isItemChecked(screens[3], 1);
    }

    /**
     * Opens screen i&0xff. Values above 255 select transition 3. The yes and no pulse frames are
     * built on first use if missing. The name screen preselects item 2 and prefills the text input
     * with the stored name.
     */
    public static void openScreen(int i) {
        // values above 255 select the alternative transition
        int k = i > 255 ? 3 : 0;
        int j = i & 0xff;
        if (Assets.isMissing(YES_FRAMES)) {
            Assets.put(YES_FRAMES, blendFrames(Assets.get(105), Assets.get(106), 5));
            Assets.put(NO_FRAMES, blendFrames(Assets.get(107), Assets.get(108), 5));
        }
        setSelection(screens[j], j == 18 ? 2 : 0);
        // Tick 20 makes the pulse start at frame |20/3%8-4|=2.
        tickCounter = 20;
        if (j == 18) {
            if (App.textInput == null) {
                // The text input is created once and reused on later visits.
                App.textInput = new GlobalFlags(45, 255);
            }
            App.textInput.clear();
            App.textInput.setText(GameData.playerName);
            App.textInput.focused = true;
            GlobalFlags.upperCase = false;
            App.textInput.activate();
        }
        showScreen(screens[j], k);
        repaintNeeded = true;
    }

    /**
     * Returns to the main menu. It frees the dissolve buffer, stops any slide, requests track 0,
     * and uses transition 2 when flag is set.
     */
    public synchronized static void showMenu(boolean flag) {
        App.menuActive = true;
        App.requestTrack(0);
        screenBuffer = null;
        screenGraphics = null;
        slideOffset = 0;
        showScreen(screens[2], flag ? 2 : 0);
    }

    /**
     * Opens the carousel. With flag false it restores the saved item, closes both sub-panels and
     * requests a redraw. With flag true the current state is kept. Panel and header images are
     * created on first use.
     */
    public static void openGameView(boolean flag) {
        if (!flag) {
            selectedItem = savedSelections[0];
            optionFlag = false;
            inDetailView = false;
            focusIndex = 0;
            needsRedraw = true;
        }
        dirty = false;
        isSliding = false;
        if (panelImage == null) {
            panelImage = Image.createImage(220, 195);
        }
        if (headerImage == null) {
            headerImage = Image.createImage(230, 35);
        }
        showScreen(screens[11], flag ? 2 : 0);
    }

    public static void openHelp() {
        selectedItem = savedSelections[1];
        focusIndex = 0;
        dirty = false;
        isSliding = false;
        if (panelImage == null) {
            panelImage = Image.createImage(220, 195);
        }
        if (headerImage == null) {
            headerImage = Image.createImage(230, 35);
        }
        needsRedraw = true;
        showScreen(screens[9], 0);
    }

    /**
     * loadState -1 makes the first type-21 draw start the loader thread.
     */
    public static void openScores(boolean flag) {
        selectedItem = savedSelections[2];
        focusIndex = 0;
        dirty = false;
        isSliding = false;
        if (panelImage == null) {
            panelImage = Image.createImage(220, 195);
        }
        if (headerImage == null) {
            headerImage = Image.createImage(230, 35);
        }
        loadState = -1;
        needsRedraw = true;
        showScreen(screens[12], flag ? 2 : 0);
    }

    /**
     * Stores the carousel item of the current carousel screen in its savedSelections slot and in
     * GameData.lastMode. Other screens change nothing.
     */
    public static void saveSelection() {
        int i;
        if (currentScreen == null || screens == null) {
            return;
        }
        if (currentScreen == screens[11]) {
            i = 0;
        } else if (currentScreen == screens[9]) {
            i = 1;
        } else if (currentScreen == screens[12]) {
            i = 2;
        } else {
            i = -1;
        }
        if (i != -1) {
            GameData.lastMode = (savedSelections[i] = selectedItem);
        }
    }

    public static void exitGame() {
        App.menuActive = false;
        App.stopPlayback();
        showScreen(screens[13], 0);
    }

    /**
     * Runs once per frame. The sound checkboxes are mirrored from the flags every frame. The intro
     * sends event 8 once the dissolve reaches revealFrame.
     */
    public static void onFrame(Vector vector) throws Exception {
        if (screens == null) {
            return;
        }
        tickCounter++;
        if (vector == screens[3]) {
            setItemChecked(screens[3], 0, App.musicEnabled);
            setItemChecked(screens[3], 1, App.effectsEnabled);
            return;
        }
        if (vector == screens[8] && animFrame >= revealFrame) {
            dispatchEvent(8, 8);
        }
    }

    /**
     * Builds a dialog screen. Type 0 is taller with clip widgets around its contents, 333 sits 10
     * pixels higher, and 668 shows the text input instead of yes and no buttons.
     */
    public static Vector buildPanel(int panelType) {
        Vector vr = newPanel(false);
        int x = 198;
        int height;
        // For type 0, height is 114 and top is -(114-39+54)/2-4=-68, so the buttons sit at
        // 164+114-68=210. Other types give top -59, so the buttons sit at 234, or 224 for type
        // 333.
        int top = -((height = panelType == 0 ? 114 : 95) - 39 + 54) / 2 - 4;
        if (panelType == 0) {
            x = 164;
            Vector overlay = newItem();
            addWidget(overlay, 14, 0, 0, 240, 320, 0);
            addChild(vr, overlay);
        } else if (panelType == 333) {
            x -= 10;
        }
        Vector frame = newItem();
        addImage(4, frame, 5, x + height - 31, 0);
        addFrame(frame, 5, x, 230, height, 0);
        addImage(4, frame, 5, x - 3, 0);
        addChild(vr, frame);
        Vector label = newItem();
        int nameId;
        switch (panelType) {
            case 0:
            case 333:
                nameId = NEW_GAME_TITLE;
                break;

            case 666:
            case 667:
                // 666 and 667 use ONLINE_LABEL_FRAMES+2 and +4. Other types use
                // MENU_LABEL_FRAMES+type*2, so type 4 uses +8, the first highlight frame of label
                // 4.
                nameId = ONLINE_LABEL_FRAMES + (panelType - 666 + 1) * 2;
                break;

            case 668:
                nameId = NAME_TITLE;
                break;

            default:
                nameId = MENU_LABEL_FRAMES + panelType * 2;
                break;
        }
        addImage(nameId, label, 120, 0, 3);
        addChild(vr, newOffsetGroup(label, 0, x + 14));
        int buttonY = x + (height + top);
        if (panelType == 668) {
            addWidget(frame, 17, 0, 0, 0, 0, 0);
            addChild(vr, newSoftKey(newItem(), 2));
        } else {
            addWidget(frame, 9, 105, buttonY, 40, 54, 8);
            addWidget(frame, 10, 135, buttonY, 40, 54, 0);
            addChild(vr, newSoftKey(newItem(), 1));
            addChild(vr, newSoftKey(newItem(), 0));
        }
        if (panelType == 0) {
            Vector scoreLayer = newItem();
            addWidget(scoreLayer, 15, 0, 0, 240, 320, 0);
            addChild(vr, scoreLayer);
        }
        Vector soft = newItem();
        addWidget(soft, 18, 0, 297, 0, 0, 0);
        addChild(vr, soft);
        return vr;
    }

    /**
     * Turns rendered text into an outlined, packed int array. Glyph pixels become white, each run
     * of empty columns widens the gap between glyphs by 2 pixels, dark green outlines surround the
     * glyphs, and a lighter green shadow sits below. The last element holds the row width, as
     * drawIcon expects.
     */
    public static int[] processIcon(Object o) {
        int w, h;
        int data[];
        if (o instanceof Image) {
            Image im = (Image) o;
            w = im.getWidth();
            h = im.getHeight();
            im.getRGB(data = new int[w * h + 1], 0, w, 0, 0, w, h);
        } else
            h = ((data = (int[]) o).length - 1) / (w = data[data.length - 1]);
        // Fully transparent pixels become 0 so the column scans treat them as empty.
        for (int i = data.length - 1; --i >= 0;)
            if ((data[i] & 0xff000000) == 0)
                data[i] = 0;
        clearKeyColor(data);
        // count the empty column runs between glyphs
        int k = 0;
        int m = 0;
        // k counts runs of empty columns. Each run adds 2 pixels of width, plus 2 pixels of margin
        // on each side: stride = w + 2k + 4 and rows = h + 4.
        for (int j = w; --j >= 0;) {
            int p = w * h + j;
            while ((p -= w) >= 0 && (data[p] & 0xffffff) == 0) {
            }
            if (p < 0) {
                if (m == 0) {
                    ++k;
                }
                m = 1;
                continue;
            }
            m = 0;
        }
        int stride = w + 2 * k + 4;
        int rows = h + 4;
        int out[] = new int[stride * rows + 1];
        int x = 0, y = 0;
        for (int l = -1; ++l < w;) {
            int p = w * h + l;
            // The last column counts as empty, so the final glyph is always copied out.
            while ((p -= w) >= 0 && ((data[p] & 0xffffff) == 0 || l == w - 1)) {
            }
            if (p < 0) {
                if (m == 0) {
                    for (int j = x - 1; ++j <= l;) {
                        // The source column moves right by 2 pixels per gap copied so far, plus
                        // the 2-pixel top and left margin.
                        int i1 = j + y * 2 + stride * 2 + 2;
                        for (int k1 = -1; ++k1 < h;) {
                            if ((data[j + k1 * w] & 0xffffff) != 0) {
                                out[i1] = -1;
                            }
                            i1 += stride;
                        }

                    }
                    ++y;
                    x = l;
                }
                m = 1;
                continue;
            }
            m = 0;
        }

        int aa[] = new int[out.length];
        for (int i1 = out.length; --i1 >= 0;) {
            if (out[i1] != 0) {
                // Marks the four diagonal neighbours. The 2-pixel margin keeps these indices
                // inside the array.
                aa[i1]++;
                aa[i1 - 1 - stride]++;
                aa[i1 + 1 - stride]++;
                aa[i1 - 1 + stride]++;
                aa[i1 + 1 + stride]++;
            }
        }

        for (int i1 = out.length; --i1 >= 0;) {
            if (aa[i1] != 0) {
                aa[i1] = 0xff084005;
            }
        }

        // shadow below the outline
        for (int l = -1; ++l < stride;) {
            int j1 = 0;
            for (int k1 = -1; ++k1 < rows;) {
                if (aa[k1 * stride + l] == 0) {
                    if (j1 != 0) {
                        aa[k1 * stride + l] = 0xff648e63;
                        j1 = 0;
                    }
                } else {
                    j1 = 1;
                }
            }

        }

        // Glyph pixels overwrite the outline.
        for (int i1 = out.length; --i1 >= 0;) {
            if (out[i1] != 0) {
                aa[i1] = out[i1];
            }
        }

        aa[aa.length - 1] = stride;
        return aa;
    }

    // the first pixel's colour is treated as transparent
    public static void clearKeyColor(int k[]) {
        int k1 = k[0];
        int i = k.length;
        for (int j = 0; j < i; j++) {
            if (k[j] == k1) {
                k[j] = 0;
            }
        }

    }

    /**
     * Returns i1+2 frames. Entries 0 and i1+1 are the inputs unchanged. Frame j in between
     * interpolates size and each ARGB channel by j/i1, sampling nearest pixels. With i1=5 and j=2
     * the weight is 102/256. With i1=1 the single middle frame equals obj2 rebuilt at its own
     * size.
     */
    public static Object[] blendFrames(Object obj1, Object obj2, int i1) {
        int w1, h1;
        int k[];
        if (obj1 instanceof Image) {
            Image ima = (Image) obj1;
            k = new int[(w1 = ima.getWidth()) * (h1 = ima.getHeight())];
            ima.getRGB(k, 0, w1, 0, 0, w1, h1);
        } else
            h1 = ((k = (int[]) obj1).length - 1) / (w1 = k[k.length - 1]);
        int w2, h2;
        int k1[];
        if (obj2 instanceof Image) {
            Image ima = (Image) obj2;
            k1 = new int[(w2 = ima.getWidth()) * (h2 = ima.getHeight())];
            ima.getRGB(k1, 0, w2, 0, 0, w2, h2);
        } else
            h2 = ((k1 = (int[]) obj2).length - 1) / (w2 = k1[k1.length - 1]);
        clearKeyColor(k);
        clearKeyColor(k1);
        Object aobj[] = new Object[i1 + 2];
        aobj[0] = obj1;
        aobj[i1 + 1] = obj2;
        for (int j = i1 + 1; --j > 0;) {
            int k2 = w1 + (w2 - w1) * j / i1;
            int l2 = h1 + (h2 - h1) * j / i1;
            int data[] = new int[k2 * l2 + 1];
            for (int i = -1; ++i < l2;) {
                for (int l = -1; ++l < k2;) {
                    // Nearest-pixel sampling: row i*h1/l2 and column l*w1/k2 of the source.
                    int c1 = k[i * h1 / l2 * w1 + l * w1 / k2];
                    int c2 = k1[i * h2 / l2 * w2 + l * w2 / k2];
                    int i2 = (j << 8) / i1;
                    int a1 = c1 >>> 24;
                    int a2 = c2 >>> 24;
                    int r1 = c1 >>> 16 & 0xff;
                    int r2 = c2 >>> 16 & 0xff;
                    int g1 = c1 >>> 8 & 0xff;
                    int g2 = c2 >>> 8 & 0xff;
                    int b1 = c1 & 0xff;
                    data[i * k2 + l] = a1 + ((a2 - a1) * i2 >> 8) << 24 | r1 + ((r2 - r1) * i2 >> 8) << 16
                        | g1 + ((g2 - g1) * i2 >> 8) << 8 | b1 + (((c2 & 0xff) - b1) * i2 >> 8);
                }

            }

            // The width is appended before encoding. The array entry is then replaced by an Image
            // decoded from MathUtil.encodeImage's bytes.
            data[data.length - 1] = k2;
            aobj[j] = data;
            byte[] sl = MathUtil.encodeImage(data, k2, true);
            aobj[j] = Image.createImage(sl, 0, sl.length);
        }

        return aobj;
    }

    /**
     * Returns j1+1 frames growing from the original size to i1 times its size. Scaling uses 4-bit
     * fixed point: i runs from 16 to 16*i1. With i1=2, j1=4 and j=2, the width is 1.5w and source
     * row r is (r*16)/24.
     */
    public static Object[] scaleFrames(Object obj, int i1, int j1) {
        int w, h;
        int k[];
        if (obj instanceof Image) {
            Image im = (Image) obj;
            k = new int[(w = im.getWidth()) * (h = im.getHeight())];
            im.getRGB(k, 0, w, 0, 0, w, h);
        } else
            h = ((k = (int[]) obj).length - 1) / (w = k[k.length - 1]);
        clearKeyColor(k);
        Object aobj[] = new Object[j1 + 1];
        // GameData.sprites[0] is returned as it is in frame 0. Other inputs are rebuilt after
        // key-colour clearing.
        if (obj == GameData.sprites[0]) {
            aobj[0] = GameData.sprites[0];
        } else {
            byte[] sl = MathUtil.encodeImage(k, w, true);
            aobj[0] = Image.createImage(sl, 0, sl.length);
        }
        for (int j = j1 + 1; --j > 0;) {
            int k1 = w + (i1 - 1) * w * j / j1;
            int l2 = h + (i1 - 1) * h * j / j1;
            int i = 16 + (i1 - 1) * (j << 4) / j1;
            int data[] = new int[k1 * l2 + 1];
            for (int row = -1; ++row < l2;) {
                for (int l1 = -1; ++l1 < k1;) {
                    data[row * k1 + l1] = k[(row << 4) / i * w + (l1 << 4) / i];
                }

            }

            data[data.length - 1] = k1;
            // The trailing width element lies beyond k1*l2, so createRGBImage ignores it.
            aobj[j] = Image.createRGBImage(data, k1, l2, true);
        }

        return aobj;
    }

    public static void drawFooter(Graphics g) {
        // scrollX advances on every call, even while the footer is hidden.
        scrollX += 17;
        if (showFooter) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(Assets.getImage(1), 216, 306, 0);
        }
    }

    /**
     * Creates the two images used by the bar widgets once: a 188x27 grid over image 5 with lines
     * every 6 pixels, and a 16x27 green gradient bar.
     */
    public static void createIconImages() {
        if (Assets.isMissing(BAR_GRID)) {
            Image grid;
            Graphics g = (grid = Image.createImage(188, 27)).getGraphics();
            g.drawImage(Assets.getImage(5), 0, 0, 0);
            g.setColor(0x5500);
            // Lines start at -2 and repeat every 6 pixels: 4, 10, 16 and 22 horizontally, and up
            // to 184 vertically.
            for (int i = -8; (i += 6) < 27;) {
                g.drawLine(0, i, 188, i);
            }

            for (int j = -8; (j += 6) < 188;) {
                g.drawLine(j, 0, j, 27);
            }
            Assets.put(BAR_GRID, grid);
        }
        if (Assets.isMissing(EQUALIZER_BAR)) {
            Image bar;
            Graphics img = (bar = Image.createImage(16, 27)).getGraphics();
            // Green rises toward the bottom: row 1 gets 10 and row 26 gets 245.
            for (int i = 27; --i >= 0;) {
                img.setColor(0, 255 - i * 255 / 27, 0);
                img.drawLine(0, 27 - i, 16, 27 - i);
            }

            Assets.put(EQUALIZER_BAR, bar);
        }
    }

    /**
     * Draws the grid and a three-row scanline that climbs from y+27 to y-9 over 37 steps, one step
     * every two ticks. The clip hides the off-grid steps.
     */
    public static void drawSelectionBar(Graphics g, int x, int y) {
        g.setClip(x, y, 188, 27);
        g.drawImage(Assets.getImage(BAR_GRID), x, y, 0);
        g.setColor(0x3300);
        int line;
        g.drawLine(x, line = y + (27 - (tickCounter >> 1) % 37), x + 187, line);
        g.setColor(0x5500);
        ++line;
        g.drawLine(x, line, x + 187, line);
        g.setColor(0x7700);
        ++line;
        g.drawLine(x, line, x + 187, line);
    }

    /**
     * Unless bool is set, blinks a 2x2 red dot near the bar's top right, toggling every four
     * ticks.
     */
    public static void drawCursor(Graphics g, int x, int y, boolean bool) {
        g.setClip(0, 0, 240, 320);
        if (!bool) {
            if ((tickCounter >> 2 & 1) == 0) {
                g.setColor(0xff0000);
                g.fillRect(x + 184, y + 2, 2, 2);
            }
        }
    }

    public static final void allocSliderValues() {
        sliderValues = new int[columnCount * 20 + 1];
    }

    /**
     * Draws 20 mirrored wave strands over the grid. Each strand samples byte asset 76 every step+1
     * entries, and its height falls by 10 per frame down to 1. Below 2 it is re-rolled with a new
     * step of 15 to 34, an x start of 0 to 93 and a height under the amplitude limit.
     */
    public static void drawSliderGroup(Graphics g, int x, int y, int iarr[], boolean flag) {
        drawSelectionBar(g, x, y);
        byte[] wave = Assets.getBytes(76);
        int k = 1;
        int dist = iarr[0];
        for (int j = 20; --j >= 0;) {
            int rng = iarr[k++];
            int zero = iarr[k++];
            int h;
            if ((h = iarr[k]) < 2) {
                k -= 2;
                iarr[k++] = MathUtil.nextInt(20) + 15;
                iarr[k++] = MathUtil.nextInt(94);
                h = iarr[k] = dist > 0 ? MathUtil.nextInt(dist) : 0;
            }
            iarr[k++] = Math.max(h - 10, 1);
            for (int i = -1; ++i < 128; i += rng) {
                int f;
                int r;
                // f = wave*h*17/16129, and 16129 is 127 squared. A wave byte of 127 with h=84
                // gives f=11, so red is 11*255/13=215 and green 40, drawn from y+2 to y+24.
                if ((r = Math.abs(f = wave[i] * h * 17 / 16129) * 255 / 13) > 255) {
                    r = 255;
                }
                if (f > 0) {
                    g.setColor(r, 255 - r, 0);
                    g.drawLine(x + zero, y + 13 - f, x + zero++, y + 13 + f);
                    g.drawLine(x + 188 - zero, y + 13 - f, x + 188 - zero, y + 13 + f);
                }
            }

        }

        g.setColor(0x9900);
        g.drawLine(x, y + 13, x + 188, y + 13);
        int l;
        // The limit moves 20 up when flag is set and 20 down otherwise, kept within 1..84. Before
        // the menu is ready the cap is 0, so new strands get height 0.
        if ((l = dist + (flag ? 20 : -20)) <= 0) {
            l = 1;
        }
        if (App.menuReady) {
            updateScreen(screens[3], 2);
        }
        int cap = App.menuReady ? 84 : 0;
        if (l > cap) {
            l = cap;
        }
        iarr[0] = l;
        drawCursor(g, x, y, flag);
    }

    public static void allocBars() {
        bars = new int[11 * 3];
    }

    /**
     * Animates 11 equalizer bars, 17 pixels apart. When nextInt(5) returns more than 2 and a
     * random target up to j1 exceeds a bar, the bar jumps to the target and its peak holds for 5
     * frames. Otherwise the bar drops by 1. With j1 at 0 the target is -5, so the bars only fall.
     */
    public static void drawBarGroup(Graphics g, int k, int l, int ai[], boolean flag) {
        drawSelectionBar(g, k, l);
        if (App.menuReady) {
            updateScreen(screens[3], 2);
        }
        int j1 = App.menuReady && !flag ? 0 : 18;
        Image bar = Assets.getImage(EQUALIZER_BAR);
        for (int i = -1; ++i < 11;) {
            int r = j1 > 0 ? MathUtil.nextInt(j1 + 1) : -5;
            if (ai[i] < r && MathUtil.nextInt(5) > 2) {
                ai[i] = r;
                if (ai[i + 11] < r) {
                    ai[i + 11] = r;
                }
                ai[i + 22] = 5;
            } else {
                r = --ai[i];
            }
            int left = k + i * 17;
            g.setClip(left, l + 27 - r, 16, 27);
            g.drawImage(bar, left, l, 0);

            // peak marker fades out after its hold time
            int a = ai[i + 22];
            ai[i + 22] = a - 1;
            int b;
            if (a > 0) {
                b = ai[i + 11];
            } else {
                b = --ai[i + 11];
            }
            if (a < 0) {
                a = 0;
            }
            g.setClip(k, l, 188, 27);
            a = a * 128 / 5;
            g.setColor(a, a + 127, a);
            g.drawLine(left, l + 27 - b, left + 15, l + 27 - b);

        }
        drawCursor(g, k, l, flag);
    }

    /**
     * The about screen loads image 111 on demand. The main menu releases it and turns on the
     * footer.
     */
    public static void onScreenShown(Vector vector) throws Exception {
        if (screens == null || vector == null) {
            return;
        }
        if (vector == screens[10]) {
            if (Assets.isMissing(111)) {
                Assets.load(111, 2);
                Assets.finishLoading();
            }
        } else if (vector == screens[2]) {
            showFooter = true;
            Assets.release(111, 2);
        }
    }

    /**
     * Handles carousel keys: 1 closes a sub-panel, 2 and 5 move, 6 opens a sub-panel and 8
     * activates. All keys are ignored while a slide runs.
     */
    public static void onKeyAction(int i) {
        if (slideOffset != 0) {
            return;
        }
        switch (i) {
            case 1:
                if (inDetailView != optionFlag) {
                    // In the difficulty panel with dirty set, confirmation is needed when the
                    // stored difficulty's toggle is unchecked. Otherwise it is needed when either
                    // option toggle equals its stored setting, because checked means false. For
                    // example, firstSetting true with 37 checked counts as changed.
                    boolean b = dirty && inDetailView
                                 ? !isItemChecked(currentScreen, 34 + GameData.difficulty)
                                 : isItemChecked(currentScreen, 37) == GameData.firstSetting || isItemChecked(currentScreen, 38) == GameData.secondSetting;
                    // The assignment stores the result in dirty. Changes open confirmation dialog
                    // 4, and no changes close the open panel and repaint.
                    if (dirty = b) {
                        openScreen(4);

                    } else {
                        if (selectedItem == 4) {
                            setDetailFlags(false);
                        } else if (selectedItem == 1) {
                            setSettingFlags(false);
                        }
                        drawScreen(selectedItem);
                    }
                    return;
                }
                break;

            case 2:
            case 5:
                moveSelection(i);
                return;

            case 6:
                // Only items 4 (difficulty) and 1 (options) on screens[11] have sub-panels.
                // Opening one resets the focus, syncs the toggles and dims the background.
                if (currentScreen == screens[11] && inDetailView == optionFlag && (selectedItem == 4 || selectedItem == 1)) {
                    if (selectedItem == 4) {
                        focusIndex = 0;
                        setDetailFlags(true);
                        setDifficultyToggle(GameData.difficulty);
                    } else {
                        focusIndex = 0;
                        setSettingFlags(true);
                        setToggle(GameData.firstSetting ? 1 : 0);
                        setToggle(GameData.secondSetting ? 3 : 2);
                    }
                    fadeHeaderArea();
                    drawHeaderStrip();
                    return;
                }
                break;

            case 8:
                if (inDetailView) {
                    // In a sub-panel the focused choice is applied when it differs from the
                    // current toggle. Even focus means checked. Elsewhere, items 0 to 4 start a
                    // game, in practice mode on the help screen.
                    if (!isItemChecked(currentScreen, 34 + focusIndex)) {
                        setDifficultyToggle(focusIndex);
                        return;
                    }

                } else if (optionFlag) {
                    if (((focusIndex & 1) == 0) != isItemChecked(currentScreen, focusIndex < 2 ? 37 : 38)) {
                        setToggle(focusIndex);
                        return;
                    }

                } else if (!(currentScreen == screens[12]) && selectedItem < 5) {
                    GameData.resuming = false;
                    GameData.practice = currentScreen == screens[9];
                    GameData.level = -1;

                    exitGame();

                }
                break;

            default:
                break;
        }
    }

    /**
     * In the carousel, code 2 selects the next item and 5 the previous one, wrapping: 4 goes to 0
     * with 5 items. In sub-panels, code 2 moves the focus backward, so focus 0 goes to 2 in the
     * difficulty panel.
     */
    private static void moveSelection(int el) {
        boolean flag = el == 2;
        if (inDetailView == optionFlag) {
            if (slideOffset == 0) {
                slideOffset = (flag ? 1 : -1);
                isSliding = true;
                slideCounter = 42;
                selectedItem = flag
                               ? (((++selectedItem) % itemCount))
                               : (((--selectedItem) + itemCount) % itemCount);
                GameData.lastMode = (selectedItem);

            }

        } else if (inDetailView) {
            focusIndex = (flag
                          ? (((--focusIndex) + 3) % 3)
                          : (((++focusIndex) % 3)));

        } else {
            focusIndex = (flag
                          ? (((--focusIndex) + 4) % 4)
                          : (((++focusIndex) % 4)));

        }
    }

    /**
     * Sends the back event for any dialog screen. An exception from that path ends the call with
     * no further action.
     */
    public static void closePanel() {
        if (currentScreen == screens[5] || currentScreen == screens[6] || currentScreen == screens[4] || currentScreen == screens[15] || currentScreen == screens[18] || currentScreen == screens[16] || currentScreen == screens[17]) {
            try {
                handleAction(3, currentScreen, 0);

            } catch (Exception e) {
                return;

            }
        }
    }

    /**
     * Runs the network exchange on the loader thread. A second call while loading only sets state
     * 1. After the connection, a score is submitted when selectedIndex is not 0, and scores are
     * downloaded. If loadState is still 0 at the end, it becomes 3. A change to loadState during
     * these calls skips the remaining steps.
     */
    public static void startLoader() {
        if (!loading) {
            loading = true;
            // loaderThread is the thread started by widget type 21 when loadState was -1.
            loaderThread.setPriority(Thread.MIN_PRIORITY);
            loadState = 0;
            if (NetworkLoader.url != null && !NetworkLoader.url.equals("")) {
                NetworkLoader.openUrl(NetworkLoader.url);
            } else {
                NetworkLoader.openDefault("www");
            }

            if (loadState == 0) {
                if (selectedIndex != 0) {
                    NetworkLoader.submitScore();
                }
                NetworkLoader.downloadScores();
            }
            if (loadState == 0) {
                loadState = 3;
            }
            loading = false;
        } else {
            loadState = 1;
        }
    }
}
