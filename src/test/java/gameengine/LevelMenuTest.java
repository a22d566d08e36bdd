package gameengine;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The level's menus and panels (issue 6): pause menu, tutorial hints, the dialog stages after them,
 * the one-time purchase offer and the # / * refills. Levels are entered from the title menu as the
 * player does; later levels through GameScreen.enterMap, as the game does at a level's end.
 */
public class LevelMenuTest extends GameTestBase {

    /**
     * Name of the record store the game writes when the offer is bought.
     */
    private static final String PAY_RECORD = "ONCEPAY";

    private PrintStream originalOut;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** The billing stand-in reports each request on System.out; keep a copy to count them. */
    @Before
    public void captureBillingAndSpeedUp() throws Exception {
        setFrameDelay(20); // frames are counted, not timed, by the game: a faster loop only saves time
        originalOut = System.out;
        final PrintStream original = originalOut;
        // A tee: output still reaches the console while a copy is kept for counting.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                original.write(b);
                // The game's threads print while the test reads the copy, so both sides lock on
                // printed.
                synchronized (printed) {
                    printed.write(b);
                }
            }

            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                synchronized (printed) {
                    printed.write(b, off, len);
                }
            }
        }, true));
    }

    @After
    public void restore() throws Exception {
        System.setOut(originalOut);
        // The delay is static: it goes back to 90 so later tests in this JVM do not inherit 20.
        setFrameDelay(90);
    }

    // ------------------------------------------------------------------ tests, one per job

    /** Job 1: pause menu over the level, its wrapping selection, resume, help pages, back to the title. */
    @Test
    public void pauseMenuResumesShowsHelpAndLeaves() {
        startGame();
        enterFirstLevel();
        playIntroDeclining();

        key(SOFT_LEFT);
        assertEquals("left soft key pauses", 21, g.screenState);
        assertEquals("the state to resume to is kept", 20, g.previousState);
        // Three entries: 0 resume, 1 help, 2 leave. The selection wraps at both ends.
        assertEquals(0, getInt(g, "menuIndex"));
        frames(2); // the labels are drawn over the level

        int[] downs = {1, 2, 0};
        for (int expected : downs) {
            key(DOWN);
            assertEquals("down moves and wraps", expected, getInt(g, "menuIndex"));
        }
        int[] ups = {2, 1, 0};
        for (int expected : ups) {
            key(UP);
            assertEquals("up moves and wraps", expected, getInt(g, "menuIndex"));
        }

        key(FIRE); // entry 0: resume
        assertEquals(20, g.screenState);

        key(SOFT_LEFT);
        key(DOWN);
        // In the pause menu the left soft key selects as fire does.
        key(SOFT_LEFT); // entry 1: help
        assertEquals(22, g.screenState);
        HelpScene help = screen.helpScene;
        assertEquals(0, help.subMode);
        key(SOFT_LEFT);
        assertEquals("left soft key turns to the controls page", 1, help.subMode);
        key(SOFT_LEFT);
        assertEquals("and back", 0, help.subMode);

        press(DOWN);
        assertTrue(help.scrollDown);
        frames(3);
        int scrolled = getInt(help, "scrollOffset");
        // The offset goes negative as the text moves up.
        assertTrue("help text scrolls while down is held (render draws the help page): " + scrolled, scrolled < 0);
        release(DOWN);
        assertFalse(help.scrollDown);
        press(UP);
        assertTrue(help.scrollUp);
        frames(2);
        assertTrue("help text scrolls back while up is held", getInt(help, "scrollOffset") > scrolled);
        release(UP);
        assertFalse(help.scrollUp);

        key(SOFT_RIGHT);
        assertEquals("right soft key returns to the pause menu", 21, g.screenState);
        // The selection survives the help screen, so one step down reaches entry 2.
        key(DOWN); // entry 2 (selection was still on 1)
        key(FIRE);
        // 100 is leaving: a transition follows to the title scene at state 0.
        assertEquals(100, g.screenState);
        waitFor("title menu", () -> screen.scene == screen.helpScene && screen.helpScene.state == 0, 20000);
    }

    /**
     * Job 2: the confirm keys page through each hint three lines a page, then on to the next hint;
     * the last page of the level's first hints opens the dialog at its first stage.
     */
    @Test
    public void hintsPageThreeLinesAtATimeThenOpenTheDialog() throws Exception {
        startGame();
        enterFirstLevel();
        waitForHints();
        setFrameDelay(90); // a three-line page takes over 20 frames to type: keys land while it types
        String[][] dialogs = (String[][]) get(g, "dialogs");
        // Row 0 holds level 0's first and last hint index.
        int[] checkpoints = ((int[][]) get(g, "checkpoints"))[0];
        List<String> expected = new ArrayList<String>();
        for (int d = checkpoints[0]; d <= checkpoints[1]; d++) {
            // At most three pages of three lines per hint. A 5-line hint gives pages 0 and 1; an
            // 11-line hint gives 0, 1 and 2.
            for (int page = 0; page * 3 < dialogs[d].length && page < 3; page++) { // the third page holds line 6 onward
                expected.add(d + "/" + page);
            }
        }

        List<String> shown = new ArrayList<String>();
        shown.add(page());
        int pressesOnHint1 = 0;
        int[] confirmKeys = {FIRE, SOFT_LEFT};
        // Alternates fire and the left soft key so both are checked as confirm keys.
        for (int i = 0; i < 200 && g.talkState == 1 && getInt(g, "dialogIndex") <= checkpoints[1]; i++) {
            if ("1/0".equals(page())) {
                pressesOnHint1++;
            }
            key(confirmKeys[i % 2]);
            String now = page();
            // A press that only completes the typing leaves the page unchanged, so only a new page
            // is recorded.
            if (g.talkState == 1 && !now.equals(shown.get(shown.size() - 1))) {
                shown.add(now);
            }
        }
        assertEquals("keys on hint 1's first page: the first, while it still types, only completes it", 2,
                pressesOnHint1);
        assertEquals("the last hint page opens the dialog", 2, g.talkState);
        assertEquals(1, stage());
        // The dialog starts with its timer at 1.
        assertEquals(1, getInt(g, "dialogTimer"));
        assertEquals("hint pages shown (hint/page) for hints of " + lengths(dialogs, checkpoints), expected, shown);
    }

    /** Job 3: the dialog stages, moved on by the soft keys / fire, until the panel closes. */
    @Test
    public void dialogStagesAdvanceToTheEnd() {
        startGame();
        // static: a test run earlier in this JVM may have set it
        onEventThread(() -> set(GameScreen.class, "extraLifePending", false));
        enterFirstLevel();
        waitForHints();
        pageThroughHints();
        assertEquals(1, stage());

        key(SOFT_LEFT);
        assertEquals(2, stage());
        key(FIRE);
        assertEquals(3, stage());
        key(SOFT_RIGHT);
        key(UP);
        // Declining with the right soft key is handled at stage 1 only.
        assertEquals("only the left soft key and fire move stage 3 on", 3, stage());
        key(SOFT_LEFT);
        assertEquals(4, stage());
        key(FIRE);
        assertEquals(5, stage());
        key(SOFT_LEFT);
        assertEquals(6, stage());
        // Stage 6 sets the static flag that this test cleared at its start.
        assertEquals(true, get(GameScreen.class, "extraLifePending"));
        key(FIRE);
        assertEquals(7, stage());
        waitFor("the dialog panel to close", () -> !(Boolean) get(g, "dialogOpen"), 10000);
        assertEquals(20, g.screenState);
    }

    /**
     * Job 4: the one-time purchase offer at dialog stage 1. Declining (right soft key) skips to stage
     * 3 and records nothing, so the next level offers again; buying asks billing and records ONCEPAY,
     * and a later level's dialog then starts past the offer.
     */
    @Test
    public void purchaseIsRecordedAndLaterDialogsSkipTheOffer() throws Exception {
        startGame();
        enterFirstLevel();
        waitForHints();
        pageThroughHints();
        assertEquals(1, stage());
        key(SOFT_RIGHT);
        assertEquals("right soft key declines: on to stage 3", 3, stage());
        // Counted from the printed billing reports.
        assertEquals(0, billing("fee 10, item 1"));
        // Declining writes no record store at all.
        assertFalse(GameScreen2.recordStoreExists(PAY_RECORD));
        finishDialog();

        enterMap(1);
        waitForHints();
        pageThroughHints();
        assertEquals("nothing bought: the next level offers again", 1, stage());
        key(FIRE);
        assertEquals(2, stage());
        assertEquals("billing asked once", 1, billing("fee 10, item 1"));
        // The purchase stores the int 1 as the only record.
        assertEquals(1, payRecord());
        finishDialog();

        // Level 3 directly: the purchase must carry across levels, not only to the next one.
        enterMap(3);
        waitForHints();
        pageThroughHints();
        assertEquals("bought: the dialog starts past the offer", 3, stage());
        assertEquals(1, billing("fee 10, item 1"));
    }

    /** Job 5: # refills health and * the charge, each asking billing, and only when not already full. */
    @Test
    public void refillsHealthAndChargeOnlyWhenNotFull() throws Exception {
        startGame();
        enterFirstLevel();
        playIntroDeclining();
        // Hold the world still (enemies hit the player between frames) while the keys are checked.
        setFrameDelay(3000);
        frames(1);
        onEventThread(() -> {
            // Both below full, so both refills have work to do.
            g.health = 30;
            set(g, "charge", 60);
        });
        // A full refill sets health to baseY.
        int full = getInt(g, "baseY");

        key(POUND);
        assertEquals(full, g.health);
        assertEquals(1, billing("fee 2, item 3"));
        key(STAR);
        // 128 is full charge.
        assertEquals(128, getInt(g, "charge"));
        assertEquals(1, billing("fee 2, item 2"));

        // Both are full now, so no billing request may follow.
        key(POUND);
        key(STAR);
        assertEquals(full, g.health);
        assertEquals(128, getInt(g, "charge"));
        assertEquals("nothing asked when already full", 1, billing("fee 2, item 3"));
        assertEquals(1, billing("fee 2, item 2"));
    }

    // ------------------------------------------------------------------ branches the jobs rest on

    /**
     * The last hint of a level's first hints ends them on its last page even when it has more than
     * nine lines (level 2: hint 3). Found: it never ends; the pages run on into later hints and past
     * the end of the hint array (ArrayIndexOutOfBoundsException at GameScreen.java:1321).
     */
    @Test
    public void longLastHintEndsTheHints() {
        startGame();
        enterFirstLevel();
        enterMap(2);
        waitForHints();
        // Row 2 belongs to level 2; its second value is the last hint of the first hints.
        int last = ((int[][]) get(g, "checkpoints"))[2][1];
        String[][] dialogs = (String[][]) get(g, "dialogs");
        // More than nine lines means more than three pages of three.
        assertTrue("precondition: the last hint is longer than three pages", dialogs[last].length > 9);
        // Bounded at 100 presses. The loop stops once the hints end or the index passes the last
        // hint.
        for (int i = 0; i < 100 && g.talkState == 1 && getInt(g, "dialogIndex") <= last; i++) {
            key(FIRE);
        }
        assertEquals("hint index when the hints stopped", last, getInt(g, "dialogIndex"));
        assertEquals("the hints end and the dialog opens", 2, g.talkState);
        assertEquals(1, stage());
    }

    // ------------------------------------------------------------------ helpers

    /** Until the hint panel has opened and shows text. */
    private void waitForHints() {
        waitFor("the hint panel", () -> g.talkState == 1 && (Boolean) get(g, "dialogOpen"), 20000);
    }

    /** Confirms hint pages until the dialog (talkState 2) opens. */
    private void pageThroughHints() {
        for (int i = 0; i < 200 && g.talkState == 1; i++) {
            key(FIRE);
        }
        assertEquals("the hints ended", 2, g.talkState);
    }

    /** Confirms the dialog stages until the panel has closed. */
    private void finishDialog() {
        // Stage 7 closes the panel. Ten presses bound the loop.
        for (int i = 0; i < 10 && stage() <= 6; i++) {
            key(FIRE);
        }
        waitFor("the dialog panel to close", () -> !(Boolean) get(g, "dialogOpen"), 10000);
    }

    /** Level start to free play: the hints, the offer declined, the remaining dialog stages. */
    private void playIntroDeclining() {
        waitForHints();
        pageThroughHints();
        // Declines the offer at stage 1.
        key(SOFT_RIGHT);
        finishDialog();
        assertEquals(20, g.screenState);
    }

    private int stage() {
        // dialogStage is static on GameScreen, not per level.
        return getInt(GameScreen.class, "dialogStage");
    }

    private String page() {
        // A key such as "1/0": hint 1, first page.
        return getInt(g, "dialogIndex") + "/" + getInt(g, "lineGroup");
    }

    private static String lengths(String[][] dialogs, int[] checkpoints) {
        StringBuilder sb = new StringBuilder();
        for (int d = checkpoints[0]; d <= checkpoints[1]; d++) {
            sb.append(sb.length() == 0 ? "" : ", ").append(d).append(": ").append(dialogs[d].length).append(" lines");
        }
        return sb.toString();
    }

    /** How many billing requests with this fee and item the stand-in has reported. */
    private int billing(String feeAndItem) {
        String all;
        synchronized (printed) {
            all = new String(printed.toByteArray());
        }
        String needle = "billing request " + feeAndItem;
        int n = 0;
        // Searching from i + 1 also counts overlapping matches.
        for (int i = all.indexOf(needle); i >= 0; i = all.indexOf(needle, i + 1)) {
            n++;
        }
        return n;
    }

    /** The int stored as the first ONCEPAY record. */
    private static int payRecord() throws Exception {
        // false: opening a store that does not exist throws RecordStoreNotFoundException.
        RecordStore rs = RecordStore.openRecordStore(PAY_RECORD, false);
        try {
            assertEquals(1, rs.getNumRecords());
            // MIDP record ids start at 1. The int is read big-endian.
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
        } finally {
            rs.closeRecordStore();
        }
    }
}
