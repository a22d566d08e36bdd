package gameengine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Reads every resource the game opens back through the game's own readers (GameScreen2.loadByteTable,
 * GameScreen.readImages, Layer.loadFrames/loadData, Image.createImage, Manager.createPlayer) and
 * draws every frame index the callers use. Each test collects all problems and fails once with the
 * full list, so one run names every broken file.
 */
public class ResourcesTest extends GameTestBase {

    /**
     * Map tile containers must hold images of exactly 24x24.
     */
    private static final int TILE = 24;

    // ------------------------------------------------------------------ data

    /**
     * Byte tables and their tile containers: {table, container, stageRows mode (gives the rows), cols}.
     * The rows come from GameScreen.stageRows; the columns are what the drawing code reaches.
     */
    private static final Object[][] MAPS = {
        {"/image/map0.txt", "/image/map0.rar", 0, 56},
        {"/image/map01.txt", "/image/map01.rar", 0, 56},
        {"/image/map1.txt", "/image/map1.rar", 1, 115},
        {"/image/map2.txt", "/image/map2.rar", 2, 17},
        {"/image/map3.txt", "/image/map3.rar", 3, 100},
    };

    /** Image-only layers drawn with drawRaw(image index): {container, where the index count comes from}. */
    private static final String[][] RAW_LAYERS = {
        {"/image/npcright1.rar", "Enemy.runFrames/4"},   // Enemy kind 0, frames 0..8
        {"/image/pright.rar", "GameScreen.frameTable/4"}, // player state 0..52
        {"/image/lightright.rar", "GameScreen.sheetData"}, // attackType 0..10
    };

    /**
     * Layers drawn with drawFrame(frame): {images, frame data, frames the callers draw}. No table in
     * the code holds these counts; they are the highest frame index the callers compute, plus one.
     */
    private static final Object[][] FRAME_LAYERS = {
        {"/image/gunmanleft.rar", "/image/gunmandata.rar", 131}, // Enemy kinds 1-3, up to frame 130
        {"/image/bomb.rar", "/image/bombdata.rar", 48},          // effects (effectLayer)
        {"/image/boss00.rar", "/image/boss0.rar", 99},           // boss kind 0 (bossLayer)
        {"/image/boss10.rar", "/image/boss1.rar", 99},
        {"/image/boss20.rar", "/image/boss2.rar", 99},
        {"/image/boss30.rar", "/image/boss3.rar", 99},
        {"/image/mapaction.rar", "/image/map0actiondata.rar", 26}, // mode 0 decor, torch up to 25
        {"/image/stab.rar", "/image/stabdata.rar", 3},          // mode 3 spikes/pistons 0..2
    };

    /**
     * Every plain PNG the code opens: {path, minWidth, minHeight, exactWidth, exactHeight}; 0 = no
     * constraint. Constraints are where the drawing code clips cells out of the image.
     */
    private static final Object[][] PNGS = {
        // GameScreen2 splash
        {"/image/bbox.png", 0, 0, 0, 0},
        {"/image/sp.png", 0, 0, 0, 0},
        // HelpScene
        {"/image/story.png", 0, 0, 0, 0},
        {"/image/menu.png", 1, 5 * 21, 0, 0},   // 5 entries at a 21 px pitch
        {"/image/arr.png", 19, 14, 0, 0},       // 9x14 cells at x 0 and x 10
        {"/image/updown.png", 0, 0, 0, 0},
        {"/image/bg.png", 0, 0, 240, 320},
        // GameScreen imagePaths
        {"/image/gameover.png", 0, 0, 0, 0},
        {"/image/pass.png", 48, 24, 0, 0},      // two 24x24 cells
        {"/image/blash1.png", 0, 0, 0, 0},
        {"/image/blash2.png", 0, 0, 0, 0},
        {"/image/blash3.png", 0, 0, 0, 0},
        {"/image/blash4.png", 0, 0, 0, 0},
        {"/image/blash5.png", 0, 0, 0, 0},
        {"/image/blash6.png", 0, 0, 0, 0},
        {"/image/blash7.png", 0, 0, 0, 0},
        {"/image/bloodbg.png", 0, 0, 0, 0},
        {"/image/blood.png", 0, 0, 0, 0},
        {"/image/power.png", 128, 1, 0, 0},     // gauge width up to 128
        {"/image/hurtlight1.png", 0, 0, 0, 0},
        {"/image/hurtlight2.png", 0, 0, 0, 0},
        {"/image/hp.png", 0, 0, 0, 0},
        {"/image/bossbloodbg.png", 0, 0, 0, 0},
        {"/image/bossblood.png", 0, 0, 0, 0},
        {"/image/surelight.png", 35, 56, 0, 0}, // two 35x28 cells
        // per-mode images (GameScreen.initLevel)
        {"/image/1.png", 0, 0, 0, 0},
        {"/image/2.png", 0, 0, 0, 0},
        {"/image/3.png", 0, 0, 0, 0},
        {"/image/4.png", 0, 0, 0, 0},
        {"/image/5.png", 0, 0, 0, 0},
        {"/image/6.png", 0, 0, 0, 0},
        {"/image/light1.png", 0, 0, 0, 0},
        {"/image/light2.png", 0, 0, 0, 0},
        {"/image/light3.png", 0, 0, 0, 0},
        {"/image/railroad.png", 0, 0, 0, 0},
        {"/image/sky.png", 0, 0, 0, 0},
        {"/image/gogogo.png", 0, 0, 0, 0},
        {"/image/net1.png", 0, 0, 0, 0},
        {"/image/net2.png", 0, 0, 0, 0},
        {"/image/lift1.png", 0, 0, 0, 0},
        {"/image/lift2.png", 0, 0, 0, 0},
        {"/image/bg2.png", 0, 0, 0, 0},
        {"/image/door.png", 0, 0, 0, 0},
        {"/image/cross1.png", 0, 0, 0, 0},
        {"/image/cross2.png", 0, 0, 0, 0},
        {"/image/flash1.png", 0, 0, 0, 0},
        {"/image/flash2.png", 0, 0, 0, 0},
        // Enemy kind 0 projectile
        {"/image/bulletright.png", 0, 0, 0, 0},
        {"/image/bulletleft.png", 0, 0, 0, 0},
    };

    private static final String MIDI = "/midi/sound.mid";

    // ------------------------------------------------------------------ setup

    private int savedFrameDelay;
    /**
     * problem() is also called from the event thread, so all access to this list locks it.
     */
    private final List<String> problems = new ArrayList<String>();

    @Before
    public void fastSplash() throws Exception {
        // Saved before starting the game, so that @After can restore the value for the tests that
        // follow.
        savedFrameDelay = getInt(GameScreen2.class, "frameDelay");
        setFrameDelay(10); // the splash counts frames; this only shortens the start-up
        // Started after the delay is set, so the splash already runs with the shorter delay.
        startGame();
    }

    @After
    public void restoreFrameDelay() throws Exception {
        setFrameDelay(savedFrameDelay);
    }

    // ------------------------------------------------------------------ tests

    /**
     * map*.txt through GameScreen2.loadByteTable and map*.rar through GameScreen.readImages: table
     * size stageRows[mode] x cols and complete on disk, every container entry non-null and 24x24,
     * every cell -1 or below the image count of the matching container.
     */
    @Test
    public void mapTablesAndTileContainers() throws Exception {
        byte[] stageRows = (byte[]) get(GameScreen.class, "stageRows");
        for (Object[] m : MAPS) {
            String table = (String) m[0];
            String container = (String) m[1];
            // The third MAPS column is a mode index into stageRows, not a row count.
            int rows = stageRows[(Integer) m[2]];
            int cols = (Integer) m[3];

            Image[] tiles = null;
            try {
                tiles = readContainer(container);
                checkImages(container, tiles, TILE, TILE);
            } catch (Throwable t) {
                problem(container, "readImages threw " + t);
                // With no container, the cell check below only flags negative values other than
                // -1.
                tiles = null;
            }

            byte[][] cells;
            try {
                cells = screen.loadByteTable(table);
            } catch (Throwable t) {
                // "(file missing)" separates an absent file from one with bad content.
                problem(table, "loadByteTable threw " + t + (exists(table) ? "" : " (file missing)"));
                continue;
            }
            if (cells == null) {
                problem(table, "loadByteTable returned null");
                continue;
            }
            // loadByteTable swallows EOF and leaves the rest zero, so check the length on disk too
            byte[] raw = bytes(table);
            // The table needs 4 bytes ahead of one byte per cell. For example, 10 rows of 56
            // columns need 4 + 560 = 564 bytes.
            if (raw != null && raw.length < 4 + rows * cols) {
                problem(table, "truncated: " + raw.length + " bytes, need " + (4 + rows * cols));
            }
            if (cells.length != rows) {
                problem(table, "rows " + cells.length + ", stageRows says " + rows);
            }
            // MAX_VALUE turns off the upper bound when the container could not be read.
            int imageCount = tiles == null ? Integer.MAX_VALUE : tiles.length;
            int bad = 0;
            String firstBad = null;
            for (int r = 0; r < cells.length; r++) {
                // Stops at the first bad row: one problem per table, and no cell count for the
                // rows after it.
                if (cells[r].length != cols) {
                    problem(table, "row " + r + " has " + cells[r].length + " cols, need " + cols);
                    break;
                }
                for (int c = 0; c < cells[r].length; c++) {
                    // Bytes are signed, so file values 128..255 read as negative. Every negative
                    // value except -1 is flagged.
                    int v = cells[r][c];
                    if (v != -1 && (v < 0 || v >= imageCount)) {
                        // Only the first bad cell's position is kept; the rest are only counted.
                        if (bad++ == 0) {
                            firstBad = "[" + r + "][" + c + "]=" + v;
                        }
                    }
                }
            }
            if (bad > 0) {
                problem(table, bad + " cell(s) neither -1 nor below the " + imageCount + " images of "
                        + container + ", first " + firstBad);
            }
        }
        assertNoProblems();
    }

    /**
     * Every Layer file through new Layer(screen).loadFrames/loadData, then every frame index the
     * callers use drawn with the Layer's own drawRaw/drawFrame (both orientations) on a 240x320
     * mutable image, on the event thread. Frames the data file holds beyond that are drawn too.
     */
    @Test
    public void layerSheetsDrawEveryFrameTheCallersUse() throws Exception {
        GameScreen level = screen.levelScene;
        assertNotNull("GameScreen (levelScene) not built", level);
        // Built only to read its runFrames.
        Enemy enemy = new Enemy(level, screen);
        // The order must match the rows of RAW_LAYERS; entry i is the count for RAW_LAYERS[i].
        final int[] rawCounts = {
            ((byte[]) get(enemy, "runFrames")).length / 4,
            level.frameTable.length / 4,
            ((byte[][]) get(GameScreen.class, "sheetData")).length,
        };

        final List<Layer> rawLayers = new ArrayList<Layer>();
        for (String[] spec : RAW_LAYERS) {
            Layer layer = new Layer(screen);
            try {
                layer.loadFrames(spec[0]);
                checkImages(spec[0], layerImages(layer), 0, 0);
            } catch (Throwable t) {
                problem(spec[0], "loadFrames threw " + t + (exists(spec[0]) ? "" : " (file missing)"));
                layer = null;
            }
            // A null is added too, so that list indexes stay aligned with RAW_LAYERS. Null layers
            // are skipped when drawing.
            rawLayers.add(layer);
        }
        final List<Layer> frameLayers = new ArrayList<Layer>();
        for (Object[] spec : FRAME_LAYERS) {
            String images = (String) spec[0], data = (String) spec[1];
            Layer layer = new Layer(screen);
            try {
                layer.loadFrames(images);
                checkImages(images, layerImages(layer), 0, 0);
            } catch (Throwable t) {
                problem(images, "loadFrames threw " + t + (exists(images) ? "" : " (file missing)"));
                layer = null;
            }
            if (layer != null) {
                try {
                    layer.loadData(data);
                    // loadData swallows nothing, but check the frame records are all there
                    byte[] raw = bytes(data);
                    int n = layer.frameBounds.length;
                    // Each frame needs 5 bytes after 2 leading bytes. For example, 131 frames need
                    // 2 + 655 = 657 bytes.
                    if (raw != null && raw.length < 2 + 5 * n) {
                        problem(data, "truncated: " + raw.length + " bytes for " + n + " frames");
                    }
                } catch (Throwable t) {
                    problem(data, "loadData threw " + t + (exists(data) ? "" : " (file missing)"));
                    layer = null;
                }
            }
            // Kept aligned with FRAME_LAYERS, as for rawLayers.
            frameLayers.add(layer);
        }

        // Drawn on the event thread, where the game itself draws.
        onEventThread(() -> {
            Graphics g = Image.createImage(240, 320).getGraphics();
            Graphics saved = screen.graphics;
            // Restored in finally, so a failing draw does not leave the game drawing into this
            // image.
            screen.graphics = g; // drawRaw(..., false) draws through GameScreen2.drawMirrored
            try {
                for (int i = 0; i < RAW_LAYERS.length; i++) {
                    Layer layer = rawLayers.get(i);
                    if (layer == null) {
                        continue;
                    }
                    String file = RAW_LAYERS[i][0];
                    int need = rawCounts[i];
                    Image[] images = layerImages(layer);
                    // Drawing still goes on when too few images exist, and the first index that
                    // throws is reported too.
                    if (images != null && images.length < need) {
                        problem(file, images.length + " images, " + RAW_LAYERS[i][1] + " needs " + need);
                    }
                    for (int f = 0; f < need; f++) {
                        try {
                            layer.drawRaw(g, f, 120, 160, true);
                            layer.drawRaw(g, f, 120, 160, false);
                        } catch (Throwable t) {
                            problem(file, "drawRaw(" + f + ") threw " + t);
                            // Only the first failing index per file is reported.
                            break;
                        }
                    }
                }
                for (int i = 0; i < FRAME_LAYERS.length; i++) {
                    Layer layer = frameLayers.get(i);
                    if (layer == null) {
                        continue;
                    }
                    String file = FRAME_LAYERS[i][0] + " + " + FRAME_LAYERS[i][1];
                    int need = (Integer) FRAME_LAYERS[i][2];
                    int have = layer.frameBounds.length;
                    if (have < need) {
                        problem(file, have + " frames, callers draw up to frame " + (need - 1));
                    }
                    // Covers the frames the callers need and the extra frames the data holds. When
                    // have < need, the missing frames are attempted as well.
                    for (int f = 0; f < Math.max(need, have); f++) {
                        try {
                            layer.drawFrame(g, f, 120, 200, true);
                            layer.drawFrame(g, f, 120, 200, false);
                        } catch (Throwable t) {
                            problem(file, "drawFrame(" + f + ") threw " + t);
                            break;
                        }
                    }
                }
            } finally {
                screen.graphics = saved;
            }
        });
        assertNoProblems();
    }

    /**
     * Every plain PNG through Image.createImage, with the sizes the drawing code clips cells from;
     * the PNG list covers both scenes' imagePaths; /midi/sound.mid creates an audio/midi Player
     * that realizes.
     */
    @Test
    public void plainPngsLoadWithTheirCellSizesAndMidiRealizes() throws Exception {
        List<String> listed = new ArrayList<String>();
        for (Object[] p : PNGS) {
            String path = (String) p[0];
            listed.add(path);
            // A minimum of 0 never fails. The exact size is checked only when the exact width is
            // non-zero, and then the height is compared too.
            int minW = (Integer) p[1], minH = (Integer) p[2], w = (Integer) p[3], h = (Integer) p[4];
            Image image;
            try {
                image = Image.createImage(path);
            } catch (Throwable t) {
                problem(path, "createImage threw " + t + (exists(path) ? "" : " (file missing)"));
                continue;
            }
            String size = image.getWidth() + "x" + image.getHeight();
            if (image.getWidth() < minW || image.getHeight() < minH) {
                problem(path, size + ", need at least " + minW + "x" + minH);
            }
            if (w != 0 && (image.getWidth() != w || image.getHeight() != h)) {
                problem(path, size + ", need " + w + "x" + h);
            }
        }
        // Every image path a scene loads must also be in PNGS. Otherwise a new PNG would go
        // untested.
        for (Scene s : new Scene[] {screen.helpScene, screen.levelScene}) {
            Vector<?> paths = s.imagePaths;
            // A scene without imagePaths is skipped.
            for (int i = 0; paths != null && i < paths.size(); i++) {
                if (!listed.contains(paths.elementAt(i))) {
                    problem(String.valueOf(paths.elementAt(i)), "in " + s.getClass().getSimpleName()
                            + ".imagePaths but not in this test's PNG list");
                }
            }
        }

        InputStream in = getClass().getResourceAsStream(MIDI);
        if (in == null) {
            problem(MIDI, "file missing");
        } else {
            Player player = null;
            try {
                player = Manager.createPlayer(in, "audio/midi");
                player.realize();
                // Any state at or past REALIZED passes.
                if (player.getState() < Player.REALIZED) {
                    problem(MIDI, "player state " + player.getState() + " after realize()");
                }
            } catch (Throwable t) {
                problem(MIDI, "createPlayer/realize threw " + t);
            } finally {
                // The player and the stream are closed whether or not realize succeeded.
                if (player != null) {
                    player.close();
                }
                in.close();
            }
        }
        assertNoProblems();
    }

    // ------------------------------------------------------------------ helpers

    private void problem(String file, String what) {
        // May be called from the event thread during the drawing test.
        synchronized (problems) {
            problems.add(file + ": " + what);
        }
    }

    private void assertNoProblems() {
        synchronized (problems) {
            if (!problems.isEmpty()) {
                StringBuilder sb = new StringBuilder(problems.size() + " resource problem(s):");
                for (String p : problems) {
                    sb.append("\n  ").append(p);
                }
                fail(sb.toString());
            }
        }
    }

    /** GameScreen.readImages on the file, as loadStage does it. */
    private Image[] readContainer(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("file missing");
        }
        DataInputStream dis = new DataInputStream(in);
        try {
            return GameScreen.readImages(dis);
        } finally {
            dis.close();
        }
    }

    /** Fails the file if readImages gave null/empty/null entries or (when given) not w x h. */
    private void checkImages(String file, Image[] images, int w, int h) {
        if (images == null) {
            problem(file, "readImages returned null (bad count or missing file)");
            return;
        }
        if (images.length == 0) {
            problem(file, "no images");
        }
        for (int i = 0; i < images.length; i++) {
            if (images[i] == null) {
                problem(file, "image " + i + " of " + images.length + " is null (truncated or bad PNG body)");
                // Entries after the first null are not checked.
                return; // readImages stops at the first failure
            }
            if (w != 0 && (images[i].getWidth() != w || images[i].getHeight() != h)) {
                problem(file, "image " + i + " is " + images[i].getWidth() + "x" + images[i].getHeight()
                        + ", tiles must be " + w + "x" + h);
            }
        }
    }

    private static Image[] layerImages(Layer layer) {
        // Reads the Layer's private images field by reflection.
        return (Image[]) get(layer, "images");
    }

    private boolean exists(String path) {
        // Only used to label a failure as "(file missing)".
        return getClass().getResource(path) != null;
    }

    /**
     * Returns null when the file is absent, so the truncation checks are skipped and the reader's
     * own failure reports it.
     */
    private byte[] bytes(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
