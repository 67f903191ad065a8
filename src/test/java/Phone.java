/*
 * Drives the game under test from JUnit. start() boots or restarts the MIDlet and keeps it and its
 * canvas in static fields, which every other method reads. Input goes straight to the canvas's
 * keyPressed and keyReleased. Progress is checked by polling the canvas's screen fields until a
 * condition holds; after a minute the test fails. start() must run before press, await or choose,
 * because they dereference canvas.
 */
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The phone for the tests: the real GameMIDlet started by MicroEmulator's windowless runner (its
 * record store in memory, kept across restarts), played through the key codes a phone sends.
 */
final class Phone {

    /**
     * Negative key codes, passed as they are to keyPressed and keyReleased; digits go through
     * type() as their character codes instead.
     */
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /**
     * Set by start() and shared by every test in the run, so the screen one test leaves is where
     * the next one begins.
     */
    static GameMIDlet midlet;
    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /**
     * Starts the MIDlet once per test run; a later call after quit() starts it again.
     */
    static GameCanvas start() {
        // A MIDlet that is still running is reused as it stands, without going back to the
        // language menu.
        if (midlet != null && midlet.running) {
            return canvas;
        }

        // Only the first call boots the emulator; later calls ask the existing emulator to start
        // the MIDlet again.
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }

        final MIDlet started = MIDletBridge.getCurrentMIDlet();

        // Polled, because the canvas may not be current yet when the runner returns.
        waitFor("the canvas", () -> Display.getDisplay(started).getCurrent() instanceof GameCanvas);
        midlet = (GameMIDlet) started;
        canvas = (GameCanvas) Display.getDisplay(started).getCurrent();
        waitFor("the language menu", () -> canvas.currentScreen == 7);

        return canvas;
    }

    /**
     * From a fresh start, the language menu or the sound question to the main menu (screen 8),
     * after the splash screens have timed out.
     */
    static GameCanvas optionsMenu() {
        start();

        // Each step is skipped if the game is already past it, so a start that lands on the sound
        // question still ends on screen 8.
        if (canvas.currentScreen == 7) {
            press(FIRE);
            await(43);
        }

        if (canvas.currentScreen == 43) {
            press(FIRE);
        }

        await(8);

        return canvas;
    }

    /**
     * Presses and releases each key, a loop of the game (50 ms) apart.
     */
    static void press(final int... keys) {
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            canvas.keyReleased(keys[i]);
            sleep(120);
        }
    }

    /**
     * Chooses the main menu's entries by id, one level after another, from wherever its mark is.
     */
    static void choose(final int... path) {
        await(8);
        for (int i = 0; i < path.length; i++) {
            // Backs out with the right soft key until the wanted id is a sibling of the marked
            // entry; the id must exist in the menu for this loop to end.
            while (canvas.mainMenu.current.parent.getChild(path[i]) == null) {
                press(RIGHT_SOFT);
            }
            // Then steps down until the mark is on the entry, and selects it with FIRE.
            while (canvas.mainMenu.current.id != path[i]) {
                press(DOWN);
            }
            press(FIRE);
        }
    }

    /**
     * Presses the key, a fifth of a second apart, until the condition holds.
     */
    static void pressUntil(final int key, final String what, final Condition condition) {
        // Each round is one press (120 ms) plus 80 ms, so the key goes about every 200 ms, for at
        // most a minute.
        final long end = System.currentTimeMillis() + 60000;

        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out pressing " + key + " for " + what);
            }
            press(key);
            sleep(80);
        }
    }

    static void type(final String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // The char widens to its code, so '5' is sent as key code 53.
            press(digits.charAt(i));
        }
    }

    static void await(final int screen) {
        // Also waits for repaintNeeded to clear, so a pending repaint has been handled before the
        // test reads or presses.
        waitFor("screen " + screen, () -> canvas.currentScreen == screen && !canvas.repaintNeeded);
    }

    static void waitFor(final String what, final Condition condition) {
        final long end = System.currentTimeMillis() + 60000;

        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // Once a canvas exists, the message adds the screen and sub-screen it was stuck
                // on.
                fail("timed out waiting for " + what + (canvas == null ? "" : " on screen " + canvas.currentScreen + "/" + canvas.subScreen));
            }
            sleep(20);
        }
    }

    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Rethrown unchecked so the helpers need no throws clause.
            throw new IllegalStateException(ex);
        }
    }
}
