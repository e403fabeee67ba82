import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

// The phone of the tests: App started in MicroEmulator's Headless mode in this JVM, driven through
// GameScreen's key events, as a user's keys reach it. Each test class runs in a JVM of its own.
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // Starts App as a phone does: the intro, then the language and sound choices, up to the main menu
    public static void start(int language, boolean sound) throws Exception {
        launch();
        choose(language, sound);
    }

    // Starts App and waits for the intro to end in the language menu
    public static void launch() throws Exception {
        // Runs on its own thread so launch can go on to poll. "--appclassloader system" loads App
        // through the test's class loader, so the tests see the same static fields the MIDlet
        // sets.
        new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "--device",
            "org/microemu/device/large/device.xml", "App"})).start();
        waitFor("the language menu", () -> on(0));
    }

    public static void choose(int language, boolean sound) throws Exception {
        // The language is the row's index from the top, so 0 takes the first row.
        for (int i = 0; i < language; i++)
            key(DOWN);
        key(FIRE);
        waitFor("the sound prompt", () -> BaseScreen.currentScreen == BaseScreen.screens[1]);
        // One DOWN moves from the first answer, sound on, to sound off.
        if (!sound)
            key(DOWN);
        key(FIRE);
        waitFor("the main menu", () -> App.menuReady && BaseScreen.currentScreen == BaseScreen.screens[2]);
    }

    // Presses and lets go of a key, then waits until the game thread has handled both
    public static void key(int code) throws Exception {
        GameScreen.instance.keyPressed(code);
        // Two frames after each edge, so the press is handled before the release arrives.
        frames(2);
        GameScreen.instance.keyReleased(code);
        frames(2);
    }

    // The last key of a MIDlet, which handles no more of them
    public static void lastKey(int code) throws Exception {
        GameScreen.instance.keyPressed(code);
        // There is no frames wait, because a MIDlet that handles no more keys would never clear
        // the pending flags, and the wait would time out.
        Thread.sleep(100);
        GameScreen.instance.keyReleased(code);
    }

    public static void frames(int n) throws Exception {
        // 40 ms per frame first, so frames(2) sleeps 80 ms. Then it waits until all four pending
        // flags are clear.
        Thread.sleep(40L * n);
        waitFor("a frame", () -> !GameScreen.hasPendingPress && !GameScreen.hasPendingKey && !GameScreen.hasPendingReleaseAck && !GameScreen.hasPendingRelease);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Fails after 20 s, polling every 20 ms. The AssertionError names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public static boolean on(int screen) {
        // The null checks let launch poll from the start, before App has built its screens.
        return BaseScreen.screens != null && BaseScreen.currentScreen != null && BaseScreen.currentScreen == BaseScreen.screens[screen];
    }

    // Moves down a menu's rows to an item, as a user does
    public static void moveTo(int item) throws Exception {
        // Only moves down, and fails after 8 presses without reaching the item.
        for (int i = 0; BaseScreen.selectedIndex != item; i++) {
            if (i == 8)
                throw new AssertionError("no row " + item + " here");
            key(DOWN);
        }
    }

    public static void open(int item) throws Exception {
        moveTo(item);
        key(FIRE);
    }

    // What the phone's display shows
    public static BufferedImage screen() throws Exception {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        // getDeclaredField finds "context" only if the display's own class declares it, not a
        // superclass.
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        J2SEMutableImage image = (J2SEMutableImage) ((EmulatorContext) context.get(display)).getDisplayComponent().getDisplayImage();
        return (BufferedImage) image.getImage();
    }

    public static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Static fields only. An instance field throws NullPointerException with a null target.
        return f.get(null);
    }
}
