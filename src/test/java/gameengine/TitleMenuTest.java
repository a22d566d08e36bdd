package gameengine;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Issue 4: start, the title menu (HelpScene) and its entries, the info box, pause and music. */
public class TitleMenuTest extends GameTestBase {

    @Before
    public void fastFrames() {
        setFrameDelay(20); // static: every test sets the speed it needs
    }

    /** Threads running GameScreen2.run (earlier tests' loops included: a destroyed MIDlet's loop keeps running). */
    static Set<Thread> loopThreads() {
        // A thread is added once for each matching stack frame, and the set keeps each thread only
        // once. Any thread with GameScreen2.run anywhere on its stack counts.
        Set<Thread> loops = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().equals(GameScreen2.class.getName()) && f.getMethodName().equals("run")) {
                    loops.add(e.getKey());
                }
            }
        }
        return loops;
    }

    int menuIndex() {
        return getInt(screen.helpScene, "menuIndex");
    }

    int scrollOffset() {
        return getInt(screen.helpScene, "scrollOffset");
    }

    boolean showInfo() {
        return (Boolean) get(screen, "showInfo");
    }

    void keys(int... codes) {
        // The keys are sent one after another, in the order given.
        for (int c : codes) {
            key(c);
        }
    }

    // ---------------------------------------------------------------- job 1

    @Test
    public void startShowsSplashThenLoadsTitleMenuAndResumeKeepsCanvas() throws Exception {
        GameScreen2.connectReady = false; // static: may be left set by an earlier test in this JVM
        GameScreen2.connectStatus = false;
        setFrameDelay(90); // the game's own frame speed
        startToSplash();
        assertNull("splash first", screen.scene);
        // A one-element array lets the lambda record the paint count from its last poll, which is
        // the count when the scene first became non-null.
        final int[] paintsAtLoad = new int[1];
        waitFor("transition", () -> {
            paintsAtLoad[0] = h.paints();
            return screen.scene != null;
        }, 10000);
        // The first scene after the splash must be the transition.
        assertSame(screen.transition, screen.scene);
        assertTrue("splash frames: " + paintsAtLoad[0], paintsAtLoad[0] >= 21);
        waitFor("title menu", () -> screen.scene == screen.helpScene, 20000);
        assertTrue(GameScreen2.connectReady);
        assertTrue(GameScreen2.connectStatus);
        assertEquals(0, screen.helpScene.state);

        // Pausing and restarting the MIDlet must keep the same canvas on the display.
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        assertSame(screen, h.current());
    }

    // ---------------------------------------------------------------- job 2

    @Test
    public void leftRightSlideThroughFiveEntriesAndWrap() {
        startGame();
        assertEquals(0, menuIndex());
        // There are five entries, 0 to 4. RIGHT from 4 wraps to 0 and LEFT from 0 wraps to 4.
        keys(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(4, menuIndex());
        key(RIGHT);
        assertEquals(0, menuIndex());
        key(LEFT);
        assertEquals(4, menuIndex());
        key(LEFT);
        assertEquals(3, menuIndex());
        // Sliding through the entries never leaves the menu state.
        assertEquals(0, screen.helpScene.state);
    }

    // ---------------------------------------------------------------- job 3

    @Test
    public void storyPageScrollsGoesBackAndStartsLevelZero() {
        startGame();
        key(FIRE);
        assertEquals(3, screen.helpScene.state);
        final int startY = getInt(screen.helpScene, "textStartY");
        // textStartY falls as the backstory scrolls up.
        waitFor("backstory scrolling up", () -> getInt(screen.helpScene, "textStartY") < startY, 5000);
        key(SOFT_RIGHT);
        assertEquals(0, screen.helpScene.state);
        key(SOFT_LEFT); // selects too
        assertEquals(3, screen.helpScene.state);
        key(SOFT_LEFT); // starts the game
        waitForLevel(0);
        assertEquals(0, screen.levelScene.levelIndex);
    }

    // ---------------------------------------------------------------- job 4

    @Test
    public void helpPageScrollsWhileHeldTogglesControlsAndGoesBack() {
        startGame();
        keys(RIGHT, FIRE);
        assertEquals(1, screen.helpScene.state);
        assertEquals(0, screen.helpScene.subMode);
        // This is the lowest scroll offset, and it runs from 0 down to here. For example, 25 intro
        // lines give -16 * 15 = -240.
        final int bottom = -16 * (((String[]) get(screen.helpScene, "introLines")).length - 10);

        press(DOWN);
        waitFor("scrolling down", () -> scrollOffset() < 0, 5000);
        release(DOWN);
        int stopped = scrollOffset();
        // Three unchanged frames show that scrolling stops with the key.
        frames(3);
        assertEquals("no scrolling once released", stopped, scrollOffset());

        press(DOWN);
        waitFor("bottom end", () -> scrollOffset() == bottom, 10000);
        // Holding past the end must not scroll beyond it.
        frames(3);
        assertEquals(bottom, scrollOffset());
        release(DOWN);

        press(UP);
        waitFor("top end", () -> scrollOffset() == 0, 10000);
        frames(3);
        assertEquals(0, scrollOffset());
        release(UP);

        // Each SOFT_LEFT toggles subMode between 0 and 1.
        key(SOFT_LEFT);
        assertEquals(1, screen.helpScene.subMode);
        key(SOFT_LEFT);
        assertEquals(0, screen.helpScene.subMode);
        key(SOFT_RIGHT);
        assertEquals(0, screen.helpScene.state);
    }

    // ---------------------------------------------------------------- job 5

    @Test
    public void moreGamesRequestsUrlWithAppIdAndContentId() {
        startGame();
        keys(RIGHT, RIGHT, FIRE);
        assertEquals(Arrays.asList("http://203.0.113.10/ota/aa.jsp?appid=11&cid=22"), h.platformRequests());
        assertEquals(0, screen.helpScene.state);
    }

    // ---------------------------------------------------------------- job 6

    @Test
    public void creditsOpenAndRightSoftKeyGoesBack() {
        startGame();
        // LEFT twice from entry 0 wraps to 4 and then lands on entry 3.
        keys(LEFT, LEFT, FIRE);
        assertEquals(2, screen.helpScene.state);
        key(SOFT_RIGHT);
        assertEquals(0, screen.helpScene.state);
    }

    // ---------------------------------------------------------------- job 7

    @Test
    public void exitShowsClosingScreenThenDestroysMidlet() throws Exception {
        // These are taken before start, because earlier tests' loops keep running. Only this
        // test's new loop is left after removeAll.
        Set<Thread> others = loopThreads();
        startGame();
        Set<Thread> loop = loopThreads();
        loop.removeAll(others);
        assertEquals(1, loop.size());
        // LEFT from entry 0 wraps to entry 4.
        key(LEFT);
        // Frames painted from here on count as the closing screen.
        int before = h.paints();
        key(FIRE);
        assertEquals(4, screen.helpScene.state);
        // Exit does not set exiting at once. The closing screen runs first.
        assertFalse(screen.exiting);
        Thread gameLoop = loop.iterator().next();
        gameLoop.join(10000);
        assertFalse("frame loop ended", gameLoop.isAlive());
        assertTrue(screen.exiting);
        assertTrue("MIDlet destroyed", h.isDestroyed());
        assertTrue("closing screen frames: " + (h.paints() - before), h.paints() - before > 30);
    }

    // ---------------------------------------------------------------- job 9

    @Test
    public void keySequenceOpensInfoBoxAnyKeyClosesItWrongKeyResets() {
        startGame();
        // wrong key (7) after "* soft 9": the rest of the sequence no longer opens the box
        keys(STAR, DOWN, Canvas.KEY_NUM9, Canvas.KEY_NUM7, DOWN, Canvas.KEY_NUM4, UP, Canvas.KEY_NUM2, POUND);
        assertFalse(showInfo());

        keys(STAR, DOWN, Canvas.KEY_NUM9, DOWN, Canvas.KEY_NUM4, UP, Canvas.KEY_NUM2, POUND);
        assertTrue(showInfo());
        assertEquals(3, menuIndex()); // each 4 moved the menu one entry left, onto "credits"

        key(FIRE); // closes the box and is not passed on: credits do not open
        assertFalse(showInfo());
        assertEquals(0, screen.helpScene.state);
    }

    // ---------------------------------------------------------------- job 10

    @Test
    public void hideAndShowNotifyPauseTheLevelAndStopTheMusic() {
        startGame();
        enterFirstLevel();
        assertEquals(Player.STARTED, musicState());
        // Called on the event thread, as the platform does.
        onEventThread(() -> screen.hideNotify());
        // Hiding puts the level into 21, the pause menu, and keeps the state it left.
        assertEquals(21, screen.levelScene.screenState);
        assertEquals(20, screen.levelScene.previousState);
        onEventThread(() -> screen.showNotify());
        // Showing again does not resume. The level stays paused and the music stays off.
        assertEquals(21, screen.levelScene.screenState);
        assertTrue(musicState() != Player.STARTED);
    }

    /** Error path of jobs 1 and 10: the platform may hide the canvas at any time, also during the splash. */
    @Test
    public void hideAndShowNotifyDuringSplashAreHarmless() {
        setFrameDelay(90); // the game's own frame speed
        startToSplash();
        // Whatever the event-thread block throws is kept here and rethrown on the test thread.
        final Throwable[] thrown = new Throwable[1];
        onEventThread(() -> {
            try {
                assertNull("still on the splash", screen.scene);
                screen.hideNotify();
                screen.showNotify();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        // Assertion failures are rethrown unchanged so their message shows. Anything else is
        // wrapped.
        if (thrown[0] instanceof AssertionError) {
            throw (AssertionError) thrown[0];
        }
        if (thrown[0] != null) {
            throw new AssertionError("hide/showNotify during the splash threw " + thrown[0], thrown[0]);
        }
        // The game must still reach the title menu after being hidden during the splash.
        waitFor("title menu", () -> screen.scene == screen.helpScene, 20000);
    }

    // ---------------------------------------------------------------- job 11

    @Test
    public void musicStartsWithLevelAndStopsWhenLeavingForMenu() {
        startGame();
        // On the menu the music is only prefetched. It starts with the level.
        assertEquals(Player.PREFETCHED, musicState());
        enterFirstLevel();
        assertEquals(Player.STARTED, musicState());
        // through the level's opening dialog until the left soft key opens the pause menu
        long end = System.currentTimeMillis() + 20000;
        // SOFT_LEFT is pressed once per frame until state 21 appears, for at most 20 seconds.
        while (screen.levelScene.screenState != 21) {
            assertTrue("pause menu not reached", System.currentTimeMillis() < end);
            key(SOFT_LEFT);
            frames(1);
        }
        // Two DOWNs from the first pause entry reach entry 2.
        keys(DOWN, DOWN, SOFT_LEFT); // entry 2: back to the title menu
        // The music is stopped as soon as the entry is chosen, before the title menu is shown.
        assertTrue(musicState() != Player.STARTED);
        waitFor("title menu", () -> screen.scene == screen.helpScene, 20000);
        assertEquals(0, screen.helpScene.state);
    }
}
