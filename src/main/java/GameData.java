/*
 * Plays five solitaire games (Golf, Klondike, FreeCell, Pyramid, Spider) on one table of up to 32
 * piles, each card an int with suit c / 13 and rank c % 13, 0 being the Ace. start() lays the
 * piles out from the game's KINDS, DEALS and TOPS strings, then resumes saved progress or deals.
 * Key presses go through handleKeyPressed to nav, fire and stock, and each of their moves ends in
 * done(), which turns up cards, clears Spider runs and scores a win or saves progress through
 * sync. start, draw and the key handler share the pile arrays under lock, and leave passes the way
 * out to the drawing side. writeState and readState carry the settings, best scores and progress
 * as 550 ints.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class GameData {
    public static boolean mainFlag, altFlag, useAltFlag, extraFlag;
    public static int mode, level, lastMode, difficulty;
    public static boolean firstSetting, secondSetting, practice, resuming, loaded;
    public static boolean promoAccepted, promoSeen;
    public static int promoTimer;
    public static Object session, listView;
    public static Object[] sprites;
    public static String inputText;
    public static String playerName = "";
    /**
     * Two ints per record slot, as done() writes them: bestScores[2 * slot] is the best score and
     * the next one counts the wins.
     */
    public static int[] bestScores = new int[10];
    /**
     * 100 ints per slot from slot * 100, laid out by sync; a nonzero first int marks a game in
     * progress.
     */
    public static int[] progress = new int[540];
    public static int[][][] scoreTable = new int[5][][];
    public static String[][] scoreNames = new String[5][];
    public static int[] scoreCounts = new int[5];

    /**
     * The pile kinds, the digits of KINDS.
     */
    static final int STOCK = 0, WASTE = 1, CELL = 2, FOUND = 3, TAB = 4, PLACE = 5, DISCARD = 6;
    // Per game (Golf, Klondike, FreeCell, Pyramid, Spider), one character a pile in saved order: its kind; the
    // cards a deal gives it (the stock takes the rest); and, for the piles of the top row, their column
    static final String[] KINDS = {"014444444", "011133334444444", "2222333344444444",
        "01155555555555555555555555555556", "0333333334444444444"};
    /**
     * Klondike's digits give its tableau 1 to 7 cards, 28 in all, leaving 24 for the stock;
     * Spider's give 54 of its 104, leaving 50.
     */
    static final String[] DEALS = {"015555555", "000000001234567", "0000000077776666",
        "00111111111111111111111111111110", "0000000006666555555"};
    /**
     * Read in pile order only for the piles that are neither tableau nor Pyramid place: Klondike's
     * stock sits in column 0, its three waste piles in 1 and its foundations in 3 to 6.
     */
    static final String[] TOPS = {"01", "01113456", "01234567", "0126", "023456789"};

    // Spade, heart, diamond and club, 7 rows of 7 dots each
    static final int[] SIGNS = {8, 28, 62, 127, 127, 8, 28, 54, 127, 127, 62, 28, 8, 0,
        8, 28, 62, 127, 62, 28, 8, 28, 28, 107, 127, 107, 8, 28};

    /**
     * Guards the piles, cursor and hold against draw and the key handler running at once.
     */
    static final Object lock = new Object();
    static String kinds = "";
    /**
     * held is the pile picked up (-1 for none) and heldAt the index of its lowest lifted card;
     * heldCur is the cursor pile it was taken at, which differs from held on Klondike's waste.
     */
    static int game, base, np, cw, ch, cur, held = -1, heldAt, heldCur, moves, passes, repKey, repTime;
    static boolean won;
    static volatile boolean leave;
    /**
     * hid[p] counts the face-down cards at the bottom of pile p; px and py are its top-left
     * corner.
     */
    static int[][] pile = new int[32][104];
    static int[] cnt = new int[32], hid = new int[32], px = new int[32], py = new int[32];

    /**
     * Clears the cursor, the hold and key repeat, but not the piles.
     */
    public static void reset() {
        cur = repKey = 0;
        held = -1;
        won = leave = false;
    }

    public static void start() {
        synchronized (lock) {
            App.gameRunning = true;
            game = MainMenu.selectedItem;
            base = MainMenu.recordSlot(game) * 100;
            np = (kinds = KINDS[game]).length();
            int cols = 0, t = 0, c = 0;
            for (int p = -1; ++p < np;)
                cols += kind(p) == TAB ? 1 : 0;
            // Klondike's 7 columns give sx = 34, x0 = 2, cw = 31 and ch = 41; Spider's 10 give sx
            // = 24.
            int sx = 240 / (cols = Math.max(7, cols)), x0 = (243 - cols * sx) / 2;
            ch = (cw = sx - 3) * 4 / 3;
            for (int p = -1; ++p < np;) {
                int k = kind(p), q = p - 3, r = row(q);
                if (k == TAB) {
                    px[p] = x0 + t++ * sx;
                    py[p] = ch + 10;
                } else if (k == PLACE) {
                    // row r of the pyramid, centred, each row half a card lower
                    px[p] = 120 - cw / 2 + (2 * (q - r * (r + 1) / 2) - r) * sx / 2;
                    // Example: q = 1 opens row 1, so it stands half a step left of the apex card
                    // and half a card lower.
                    py[p] = ch + 10 + r * ch / 2;
                } else {
                    // Klondike's second and third waste piles fan out to the right of the first
                    px[p] = x0 + (TOPS[game].charAt(c++) - '0') * sx + (game == 1 && p > 1 && p < 4 ? (p - 1) * sx * 2 / 5 : 0);
                    py[p] = 4;
                }
            }
            // A practice game neither resumes nor saves.
            if (resuming = !practice && progress[base] > 0)
                sync(false);
            else
                deal();
            mode = practice ? 3 : 0;
            loaded = true;
        }
    }

    static int kind(int p) {
        return kinds.charAt(p) - '0';
    }

    /**
     * Row r starts at place r(r+1)/2: q = 0 is row 0, 1 and 2 row 1, 3 to 5 row 2.
     */
    static int row(int q) {
        int r = 0;
        while ((r + 1) * (r + 2) / 2 <= q)
            r++;
        return r;
    }

    static boolean red(int c) {
        // Suits 1 and 2 give (2 & 2) and (3 & 2), nonzero; suit 0 gives 1 & 2 and suit 3 gives 4 &
        // 2, both 0.
        return (c / 13 + 1 & 2) != 0;
    }

    // b may lie on a in a run that moves together
    static boolean follows(int a, int b) {
        // Rank of a must be one above b's; Spider asks for the same suit, the others for alternate
        // colours.
        return a % 13 == b % 13 + 1 && (game == 4 ? a / 13 == b / 13 : red(a) != red(b));
    }

    // The pile that fire takes from at p: Klondike's waste is the last of its three piles holding cards
    static int top(int p) {
        return game == 1 && p == 1 ? (cnt[3] > 0 ? 3 : cnt[2] > 0 ? 2 : 1) : p;
    }

    // A Pyramid card is free when both places below it are empty
    static boolean avail(int p) {
        int r = row(p - 3);
        // Place q in row r lies on places q + r + 1 and q + r + 2, so the apex (q = 0) is freed by
        // places 1 and 2; row 6 is the bottom and always free once it holds a card.
        return cnt[p] > 0 && (kind(p) == WASTE || kind(p) == PLACE && (r == 6 || cnt[p + r + 1] + cnt[p + r + 2] == 0));
    }

    static boolean visit(int p) {
        int k = kind(p);
        // Where the cursor may stop: a Pyramid place only while it holds a card, never a discard
        // pile, Klondike's second or third waste pile or a Spider foundation.
        return k == PLACE ? cnt[p] > 0 : k != DISCARD && !(game == 1 && (p == 2 || p == 3)) && !(game == 4 && k == FOUND);
    }

    // Moves the cursor to the nearest pile in the arrow's direction, or to the nearest pile when a < 0
    static void nav(int a) {
        // Scores each pile by its distance along the arrow plus its sideways offset and takes the
        // lowest; with a < 0 every pile scores 1 + |dx| + |dy|.
        int best = -1, bc = 1 << 20;
        for (int p = -1; ++p < np;) {
            int dx = px[p] - px[cur], dy = py[p] - py[cur], h = a == 2 || a == 5 ? 1 : 0;
            // Actions 1 and 2 are up and left (negative direction), 5 and 6 right and down; only
            // piles strictly ahead (along > 0) count.
            int along = a < 0 ? 1 : a == 2 || a == 1 ? -dx * h - dy * (1 - h) : dx * h + dy * (1 - h);
            int c = along + Math.abs(h == 1 ? dy : dx) + (a < 0 ? Math.abs(dy) : 0);
            if (along > 0 && c < bc && visit(p)) {
                bc = c;
                best = p;
            }
        }
        if (best >= 0)
            cur = best;
    }

    static void move(int f, int s, int t) {
        // Moves the cards from index s up to the top of f onto t in the same order and cuts f down
        // to s cards.
        for (int i = s - 1; ++i < cnt[f];)
            pile[t][cnt[t]++] = pile[f][i];
        cnt[f] = s;
    }

    static boolean canPut(int t, int c, int count) {
        // free starts at 1 so that it holds the free cells plus one.
        int k = kind(t), n = cnt[t], b = n > 0 ? pile[t][n - 1] : -1, free = 1, e = 0;
        if (k == CELL)
            return n == 0 && count == 1;
        if (k == FOUND)
            return game != 4 && count == 1 && (n == 0 ? c % 13 == 0 : c == b + 1 && c % 13 > 0);
        for (int p = -1; ++p < np;) {
            free += kind(p) == CELL && cnt[p] == 0 ? 1 : 0;
            e += kind(p) == TAB && cnt[p] == 0 && p != t ? 1 : 0;
        }
        // FreeCell moves a run of up to (free cells + 1) * 2^(empty columns) cards
        return k == TAB && (game != 2 || count <= free << e)
            && (n == 0 ? game != 1 || c % 13 == 12 : b % 13 == c % 13 + 1 && (game == 4 || red(b) != red(c)));
    }

    static void fire() {
        // s is the pile that actually gives the card, and c is its top card or -1 when empty.
        int p = cur, k = kind(p), s = top(p), n = cnt[s], c = n > 0 ? pile[s][n - 1] : -1;
        if (held >= 0) {
            int h = cnt[held];
            if (p == heldCur)
                held = -1;
            else if (game == 3) {
                // Ranks count from 0, so a pair summing to 13 gives 11, for example Ace (0) with
                // Queen (11); both cards go to the discard pile np - 1.
                if (avail(p) && c % 13 + pile[held][h - 1] % 13 == 11) {
                    move(held, h - 1, np - 1);
                    move(p, n - 1, np - 1);
                    done();
                }
            } else
                for (int i = heldAt - 1; ++i < h;)
                    if (canPut(p, pile[held][i], h - i)) {
                        // Tries the longest lifted run first, from heldAt upward, and moves the
                        // first part that fits.
                        move(held, i, p);
                        done();
                        break;
                    }
        } else if (k == STOCK)
            stock();
        else if (game == 0) {
            // Golf plays a tableau card onto the waste when their ranks differ by exactly one,
            // with no wrap between Ace and King.
            if (k == TAB && n > 0 && cnt[1] > 0 && Math.abs(c % 13 - pile[1][cnt[1] - 1] % 13) == 1) {
                move(p, n - 1, 1);
                done();
            }
        } else if (game == 3 && avail(p) && c % 13 == 12) {
            move(p, n - 1, np - 1);
            done();
        } else if (game == 3 ? avail(p) : n > 0 && (k == WASTE || k == CELL || k == TAB || k == FOUND && game == 1)) {
            // Picks up; a Pyramid card is only ever held alone, to be paired on the next fire.
            held = s;
            heldCur = p;
            // Extends the hold down the run while each card follows the one below it, never into
            // the face-down cards.
            for (heldAt = n - 1; k == TAB && heldAt > hid[s] && follows(pile[s][heldAt - 1], pile[s][heldAt]);)
                heldAt--;
        }
    }

    static void stock() {
        int s = cnt[0];
        if (game == 1) {
            // With secondSetting the waste can be turned back twice: passes is checked before it
            // grows, so the third turn is refused.
            if (s == 0 && (cnt[1] == 0 || secondSetting && passes > 1))
                return;
            move(2, 0, 1);
            move(3, 0, 1);
            // Gathers the three waste piles into the first, then, with the stock empty, turns them
            // back one card at a time, reversing their order.
            for (passes += s == 0 ? 1 : 0; s == 0 && cnt[1] > 0;)
                move(1, cnt[1] - 1, 0);
            // Deals three cards (firstSetting) or one, one per waste pile; a press that turns the
            // waste back deals nothing.
            for (int i = -1; s > 0 && ++i < (firstSetting ? 3 : 1) && cnt[0] > 0;)
                move(0, cnt[0] - 1, 1 + i);
        } else {
            if (s == 0)
                return;
            // Spider deals only while no pile is empty
            for (int p = -1; ++p < np;)
                if (game == 4 && kind(p) == TAB && cnt[p] == 0)
                    return;
            if (game == 3)
                move(2, Math.max(0, cnt[2] - 1), 1);
            for (int p = 0; ++p < np;)
                if (cnt[0] > 0 && (game == 4 ? kind(p) == TAB : p == (game == 3 ? 2 : 1)))
                    move(0, cnt[0] - 1, p);
        }
        done();
    }

    // After a move: Spider's complete runs go to the foundations, uncovered cards turn up, the win is scored
    static void done() {
        // Every move through fire or stock, dealing from the stock included, counts toward the
        // score.
        moves++;
        held = -1;
        int left = 0;
        for (int p = -1; ++p < np;) {
            int n = cnt[p], k = kind(p), i = 0;
            // Counts from the top down while each card is one above the last; with an Ace on top
            // this gives Ace to King of one suit.
            while (game == 4 && k == TAB && n - hid[p] >= 13 && i < 13 && pile[p][n - 1 - i] == pile[p][n - 1] + i)
                i++;
            if (i == 13 && pile[p][n - 1] % 13 == 0) {
                int f = 1;
                // The run goes to the first empty foundation among piles 1 to 7, or else pile 8.
                while (f < 8 && cnt[f] > 0)
                    f++;
                move(p, n - 13, f);
            }
            // Turns up a new top card: 3 cards with hid 2 lose the top, leaving 2 cards and hid =
            // min(2, 1) = 1.
            hid[p] = Math.max(0, Math.min(hid[p], cnt[p] - 1));
        }
        for (int p = -1; ++p < np;)
            left += (game == 0 || game == 3 ? kind(p) == TAB || kind(p) == PLACE : kind(p) != FOUND) ? cnt[p] : 0;
        if (!visit(cur))
            nav(-1);
        if ((won = left == 0) && !practice) {
            // base / 50 is twice the slot, the best-score pair's index; 120 moves score 880, and
            // the score never falls below 1.
            int i = base / 50, score = Math.max(1, 1000 - moves);
            if (score > bestScores[i])
                bestScores[i] = score;
            bestScores[i + 1]++;
            progress[base] = 0;
            App.saveSettings();
        } else if (!practice)
            sync(true);
    }

    static void deal() {
        int total = game == 4 ? 104 : 52, d[] = new int[total], k = 0;
        // Spider's two decks narrowed to one, two or four suits
        for (int i = -1; ++i < total;)
            d[i] = game < 4 ? i : i % (difficulty == 0 ? 13 : difficulty == 1 ? 26 : 52);
        // A Fisher–Yates pass swaps position i with position MathUtil.nextInt(i + 1), from the end
        // down.
        for (int i = total; --i > 0;) {
            int j = MathUtil.nextInt(i + 1), t = d[i];
            d[i] = d[j];
            d[j] = t;
        }
        for (int p = -1; ++p < np;) {
            for (cnt[p] = 0; cnt[p] < DEALS[game].charAt(p) - '0';)
                pile[p][cnt[p]++] = d[k++];
            // Klondike and Spider tableaus turn up only their top card.
            hid[p] = (game == 1 || game == 4) && kind(p) == TAB ? cnt[p] - 1 : 0;
        }
        while (k < total)
            pile[0][cnt[0]++] = d[k++];
        moves = passes = 0;
        held = -1;
        won = false;
        if (!visit(cur))
            nav(-1);
        if (!practice)
            sync(true);
    }

    // The game to or from progress at base: {1, moves, passes, 0} then each pile as {n, [hidden << 8,] cards}
    static void sync(boolean save) {
        // Piles start after the four-int header; base + 3 is never written.
        int k = base + 4;
        if (save) {
            progress[base] = 1;
            progress[base + 1] = moves;
            progress[base + 2] = passes;
        } else {
            moves = progress[base + 1];
            passes = progress[base + 2];
        }
        for (int p = -1; ++p < np;) {
            boolean h = (game == 1 || game == 4) && kind(p) == TAB;
            if (save) {
                progress[k++] = cnt[p];
                if (h)
                    progress[k++] = hid[p] << 8;
            } else {
                cnt[p] = progress[k++];
                hid[p] = h ? progress[k++] >> 8 : 0;
            }
            for (int i = -1; ++i < cnt[p]; k++)
                if (save)
                    progress[k] = pile[p][i];
                else
                    pile[p][i] = progress[k];
        }
    }

    // A tableau fans down, hidden cards closer, the fan squeezed to end above the caption
    static int cardY(int p, int i) {
        int n = cnt[p] - 1, h = hid[p], dh = ch / 6, du = App.textFont.height + 2, a = 282 - py[p] - ch;
        // t is the offset of the top card, o that of card i; hidden cards step ch / 6, face-up
        // ones a text line. Klondike's a = 282 - 51 - 41 = 190, so a longer fan is scaled by a /
        // t.
        int t = Math.min(n, h) * dh + Math.max(0, n - h) * du, o = Math.min(i, h) * dh + Math.max(0, i - h) * du;
        return kind(p) != TAB ? py[p] : py[p] + (t > a ? o * a / t : o);
    }

    static void card(Graphics g, int c, int x, int y, boolean down, boolean big, int frame) {
        g.setColor(down ? 0x1c3f94 : 0xfafaf0);
        g.fillRect(x, y, cw, ch);
        if (down) {
            g.setColor(0x6688dd);
            for (int i = 2; (i += 4) < cw - 3;)
                g.drawLine(x + i, y + 3, x + i, y + ch - 4);
            g.drawRect(x + 2, y + 2, cw - 5, ch - 5);
        } else {
            int s = c / 13, r = c % 13, z = cw / 10;
            // Suits 1 and 2 (heart, diamond) are red; the rank text's blank index 9 is drawn as
            // "10".
            g.setColor(s == 1 || s == 2 ? 0xd01818 : 0x101010);
            g.drawString(r == 9 ? "10" : "A23456789 JQK".substring(r, r + 1), x + (r == 9 ? 1 : 2), y + 1, Graphics.TOP | Graphics.LEFT);
            suit(g, s, x + cw - 8, y + 4, 1);
            if (big)
                suit(g, s, x + (cw - z * 7) / 2, y + ch - z * 7 - 3, z);
        }
        g.setColor(frame);
        g.drawRect(x, y, cw - 1, ch - 1);
    }

    // A suit sign from its 7 x 7 picture, each dot a k x k square, a row's runs of dots drawn at once
    static void suit(Graphics g, int s, int x, int y, int k) {
        // Bit 6 of a row is its leftmost dot; column 7 is past the picture and closes the last
        // run.
        for (int r = -1; ++r < 7;)
            for (int c = -1, c0 = -1, bits = SIGNS[s * 7 + r]; ++c < 8;)
                if (c < 7 && (bits >> 6 - c & 1) != 0) {
                    if (c0 < 0)
                        c0 = c;
                } else if (c0 >= 0) {
                    g.fillRect(x + c0 * k, y + r * k, (c - c0) * k, k);
                    c0 = -1;
                }
    }

    public static void draw(Graphics g) {
        // The exit runs here, outside the lock, and draws nothing this frame.
        if (leave) {
            leave = false;
            App.gameRunning = false;
            App.inGameMenu = false;
            GameScreen.targetState = -2;
            try {
                GameScreen.applyStateChanges();
            } catch (Exception e) {
            }
            GameScreen.startThread(0);
            return;
        }
        synchronized (lock) {
            // a held arrow repeats after a moment
            if (repKey != 0 && ++repTime > 12 && repTime % 3 == 0)
                nav(repKey);
            g.setColor(0x0b5d2a);
            g.fillRect(0, 0, 240, 287);
            g.setFont(App.textFont.font);
            for (int p = -1; ++p < np;) {
                int k = kind(p), n = cnt[p];
                // Empty piles show an outline, except Pyramid places and Klondike's second and
                // third waste piles.
                if (n == 0 && k != PLACE && !(game == 1 && (p == 2 || p == 3))) {
                    g.setColor(0x5fa070);
                    g.drawRect(px[p], py[p], cw - 1, ch - 1);
                }
                // all of a tableau pile, the top card of others (a full Spider foundation shows its King);
                // a covered Pyramid card shows no big sign between the cards over it
                for (int i = (k == TAB ? 0 : Math.max(0, n - 1)) - 1; ++i < n;) {
                    // The held cards draw 5 pixels higher with a cyan frame.
                    boolean lift = p == held && i >= heldAt;
                    card(g, pile[p][game == 4 && k == FOUND ? 0 : i], px[p], cardY(p, i) - (lift ? 5 : 0), k == STOCK || i < hid[p], k != PLACE || avail(p), lift ? 0x00e0ff : 0x303030);
                }
            }
            // The yellow cursor frames the top card of the pile that fire would use.
            int c = top(cur), n = cnt[c], y = n > 0 ? cardY(c, n - 1) - (c == held ? 5 : 0) : py[c];
            g.setColor(0xffff00);
            g.drawRect(px[c] - 1, y - 1, cw + 1, ch + 1);
            g.drawRect(px[c] - 2, y - 2, cw + 3, ch + 3);
        }
        // The caption bar below the table is drawn outside the lock.
        MainMenu.drawItem(g, 18, 0, 287, 0, 0);
    }

    public static void handleKeyPressed(int key) {
        int a = GameScreen.instance.mapGameAction(key);
        synchronized (lock) {
            // '*' deals a new game at any time, even after a win.
            if (key == '*')
                deal();
            else if (a == 13) {
                // Back first drops a held card; only with nothing held does it leave the game.
                leave = held < 0;
                held = -1;
            } else if (!won && a == 8)
                fire();
            else if (!won && (a == 1 || a == 2 || a == 5 || a == 6)) {
                nav(a);
                repKey = a;
                repTime = 0;
            }
            // mode is 2 after a win, 1 while holding, else 3 in practice or 0.
            mode = won ? 2 : held >= 0 ? 1 : practice ? 3 : 0;
        }
    }

    public static void handleKeyReleased(int key) {
        // Stops the arrow repeat whatever key is released.
        repKey = 0;
    }

    public static void save(int slot) {
        // Clears the slot's in-progress mark, so the next start deals afresh.
        progress[slot * 100] = 0;
        App.saveSettings();
    }

    public static void clearScores() {
        for (int i = -1; ++i < 10;)
            bestScores[i] = 0;
        App.saveSettings();
    }

    public static void shutdown() {
        App.gameRunning = false;
    }

    public static void writeState(DataOutputStream dos) throws Exception {
        dos.writeByte(difficulty);
        dos.writeBoolean(firstSetting);
        dos.writeBoolean(secondSetting);
        // The first 10 ints are bestScores, the other 540 progress, in the order readState reads
        // them back.
        for (int i = -1; ++i < 550;)
            dos.writeInt(i < 10 ? bestScores[i] : progress[i - 10]);
    }

    // Takes nothing from a record that ends early
    public static void readState(DataInputStream dis) throws Exception {
        // Everything is read into locals first and assigned only after the last int arrives.
        int d = dis.readByte(), v[] = new int[550];
        boolean f = dis.readBoolean(), s = dis.readBoolean();
        for (int i = -1; ++i < 550;)
            v[i] = dis.readInt();
        difficulty = d;
        firstSetting = f;
        secondSetting = s;
        System.arraycopy(v, 0, bestScores, 0, 10);
        System.arraycopy(v, 10, progress, 0, 540);
    }
}
