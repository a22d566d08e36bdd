package gameengine;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.After;

/**
 * Starts GameMidlet in the headless MicroEmulator and drives it as a player would: raw key codes
 * through the canvas, frames through the game's own loop thread.
 */
public abstract class GameTestBase {
    /**
     * Raw negative codes the canvas gets for the soft keys, the arrows and fire.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    MidletHarness h;
    GameMidlet midlet;
    GameScreen2 screen;
    /** The level scene (screen.levelScene), built with the canvas. */
    GameScreen g;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet with the JAD properties the game reads; returns while the splash is showing. */
    void startToSplash() {
        // appid and cid are the JAD properties the game reads at start.
        h = MidletHarness.forMidlet(GameMidlet.class).appProperty("appid", "11").appProperty("cid", "22").start();
        midlet = h.midlet(GameMidlet.class);
        screen = (GameScreen2) h.current();
        g = screen.levelScene;
    }

    /** Starts the MIDlet and waits for the title menu. */
    void startGame() {
        startToSplash();
        // Generous timeout: the first transition waits for the connection thread before the title
        // appears.
        waitFor("title menu", () -> screen.scene == screen.helpScene, 20000);
    }

    @After
    public void closeGame() {
        // h stays null when start failed before the harness existed.
        if (h != null) {
            h.close();
        }
    }

    /** Title menu, story page, left soft key: how a player starts level 0. */
    void enterFirstLevel() {
        key(FIRE);
        key(SOFT_LEFT);
        waitForLevel(0);
    }

    void waitForLevel(final int level) {
        // screenState 20 is play. Checking the scene also rules out the transition still showing.
        waitFor("level " + level + " running", () -> screen.scene == g && g.screenState == 20 && g.levelIndex == level, 30000);
    }

    /** The level's own way to load a level (next level, replay), as GameScreen.enterMap does it. */
    void enterMap(final int level) {
        // enterMap is private, hence reflection. Running it on the event thread keeps it from
        // interleaving with a frame.
        onEventThread(() -> {
            try {
                Method m = GameScreen.class.getDeclaredMethod("enterMap", int.class);
                m.setAccessible(true);
                m.invoke(g, level);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        waitForLevel(level);
    }

    /** Pages through the opening hints and dialog with the confirm key until play starts. */
    void playPastIntro() {
        // Bounded at 600 rounds of two frames each.
        for (int i = 0; i < 600; i++) {
            frames(2);
            final int[] what = new int[1];
            onEventThread(() -> {
                boolean panel = (Boolean) get(g, "dialogOpen");
                boolean pageShown = g.talkState == 1 && (Boolean) get(g, "confirmPending");
                // 2: no panel, no living boss and dialogTimer set, so play is free. 1: a page
                // waits for the confirm key. 0: keep waiting.
                what[0] = !panel && !(Boolean) get(g, "bossAlive") && getInt(g, "dialogTimer") > 0 ? 2 : panel && (pageShown || g.talkState == 2) ? 1 : 0;
            });
            if (what[0] == 2) {
                return;
            }
            if (what[0] == 1) {
                key(FIRE);
            }
        }
        throw new AssertionError("the opening hints did not end");
    }

    /** State of the game's music player (javax.microedition.media.Player). */
    int musicState() {
        return ((MidiPlayer) get(screen, "midi")).player.getState();
    }

    /** Sets the loop's pause between frames, so long plays take less time. */
    static void setFrameDelay(int ms) {
        set(GameScreen2.class, "frameDelay", Integer.valueOf(ms));
    }

    /** Reads a field of the game that has no other observable, private ones included; owner may be a class for statics. */
    static Object get(Object owner, String name) {
        try {
            // For a static field the Class is passed and the receiver is null.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    /** Puts the game into a precondition state that play would take long to reach. */
    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) {
        // Walks up the superclasses so inherited private fields are found. The subclass's field
        // wins when names repeat.
        for (Class c = owner instanceof Class ? (Class) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    void waitFor(String what, Condition c, long timeoutMs) {
        // Polls every 20 ms. The condition runs on the event thread, so it sees the state between
        // two frames.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            final boolean[] holds = new boolean[1];
            onEventThread(() -> holds[0] = c.holds());
            if (holds[0]) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs code on the event thread, between two frames, and waits for it. */
    void onEventThread(Runnable r) {
        // The runnable is queued behind pending events. Results written into arrays are ready once
        // this returns.
        h.display().callSerially(r);
        h.waitForIdle();
    }

    /** Waits until the game has drawn n more frames. */
    void frames(int n) {
        // Allowance grows with n: 20 frames give 64 seconds.
        long end = System.currentTimeMillis() + 60000 + n * 200L;
        // Counts paints, not time, so the game's frame delay does not matter here.
        int start = h.paints();
        while (h.paints() - start < n) {
            if (System.currentTimeMillis() > end) {
                fail("the frame loop stopped");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void key(int code) {
        h.tapKey(code);
    }

    void press(int code) {
        // Waits for idle so held-key flags can be asserted right after the call.
        h.pressKey(code);
        h.waitForIdle();
    }

    void release(int code) {
        h.releaseKey(code);
        h.waitForIdle();
    }
}
