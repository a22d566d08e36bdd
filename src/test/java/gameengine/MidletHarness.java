package gameengine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs one MIDlet inside MicroEmulator 2.0.4 without any window (works with -Djava.awt.headless=true).
 *
 * <pre>
 * MidletHarness h = MidletHarness.forMidlet(MyMidlet.class).appProperty("appid", "1").start();
 * try { h.tapKey(-5); MyMidlet m = h.midlet(MyMidlet.class); ... } finally { h.close(); }
 * </pre>
 *
 * The MIDlet is loaded by the test's own class loader (MicroEmulator's "system" delegation), so the
 * test can cast it and call its methods. Consequence: no byte-code instrumentation, i.e. System.exit
 * in MIDlet code really exits, and System.getProperty is the JVM's (MicroEmulator copies the
 * microedition.* keys into it).
 */
public final class MidletHarness {

    /**
     * How long waitForIdle lets the event thread stay busy before it fails. The wait is checked
     * every 20 ms.
     */
    private static final long TIMEOUT_MS = 5000;

    /**
     * The harness that the JVM-global hooks below report into. There is at most one at a time,
     * because doStart closes the previous one first. It is volatile because the hooks run on
     * emulator and event threads.
     */
    private static volatile MidletHarness active;

    static {
        // MicroEmulator only prints what paint() throws, and the game prints what its loaders
        // catch: a stack trace through the game's code counts as an error of the active harness.
        final java.io.PrintStream err = System.err;
        // Every byte still reaches the original stderr. The copy kept here is only used to
        // classify lines.
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            private final StringBuilder line = new StringBuilder();
            private String header = "";

            public void write(int b) {
                err.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String s = line.toString();
                line.setLength(0);
                // Any line that is not a stack frame becomes the header of the trace that may
                // follow. Only the latest one is kept.
                if (!s.trim().startsWith("at ")) {
                    header = s;
                } else if (s.contains("at gameengine.") && !s.contains("at gameengine.MidletHarness") && !header.contains("Midi") && !header.contains("Line")) {
                    MidletHarness h = active;
                    // An empty header means this trace was already reported, so each trace adds at
                    // most one error.
                    if (h != null && !header.isEmpty()) {
                        h.errors.add(new AssertionError("printed by the game: " + header + " " + s.trim()));
                    }
                    // Cleared so that the later game frames of the same trace add nothing.
                    header = "";
                }
            }
        }, true));
        // Message and the uncaught-exception handler are JVM-global; forward to the active harness.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                MidletHarness h = active;
                // Only ERROR-level messages are recorded. Warnings and info are ignored.
                if (h != null && level == Message.ERROR) {
                    h.errors.add(new AssertionError("MicroEmulator error: " + title + ": " + text, throwable));
                }
            }
        });
        // The earlier default handler is still called afterwards, so uncaught exceptions keep
        // being printed.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                MidletHarness h = active;
                if (h != null && thrownByTheGame(e)) {
                    h.errors.add(new AssertionError("uncaught in thread " + t.getName(), e));
                }
                if (previous != null) {
                    previous.uncaughtException(t, e);
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /** True when the game's own code is on the stack, not only the emulator's or this harness's. */
    private static boolean thrownByTheGame(Throwable e) {
        // This is a prefix match. Test classes in package gameengine count as game code too; only
        // this harness is excluded.
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().startsWith("gameengine.") && !frame.getClassName().startsWith("gameengine.MidletHarness")) {
                return true;
            }
        }
        return false;
    }

    /** Start configuration. */
    public static final class Builder {
        private final Class<? extends MIDlet> midletClass;
        /**
         * Keeps the order given. Repeating a key replaces its value.
         */
        private final Map<String, String> appProperties = new LinkedHashMap<String, String>();

        Builder(Class<? extends MIDlet> midletClass) {
            this.midletClass = midletClass;
        }

        /** Value returned by MIDlet.getAppProperty(key) (like a JAD/manifest attribute). */
        public Builder appProperty(String key, String value) {
            appProperties.put(key, value);
            return this;
        }

        public MidletHarness start() {
            return new MidletHarness(this).doStart();
        }
    }

    public static Builder forMidlet(Class<? extends MIDlet> midletClass) {
        return new Builder(midletClass);
    }

    private final Builder config;
    /**
     * Synchronized because the hooks add from other threads while the test reads.
     */
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
    private final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    private final CountDownLatch destroyedLatch = new CountDownLatch(1);
    private volatile int paints;
    /** Counts the frames the emulator paints. */
    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent() {
        public void repaintRequest(int x, int y, int width, int height) {
            super.repaintRequest(x, y, width, height);
            paints++;
        }
    };
    private final RecordStoreManager recordStores;
    private HarnessCommon common;
    private MIDlet midlet;
    private volatile boolean destroyed;
    private boolean closed;

    private MidletHarness(Builder config) {
        this.config = config;
        // A new in-memory store per harness, so no records carry over from one test to the next.
        this.recordStores = new MemoryRecordStoreManager();
    }

    /** Same as org.microemu.app.Headless's context, but platformRequest is recorded. */
    private final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            // A path with a leading "/" resolves from the root of the test classpath.
            return config.midletClass.getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            platformRequests.add(url);
            return false; // what MicroEmulator returns too; nothing is opened or connected
        }
    };

    private final class HarnessCommon extends Common {
        HarnessCommon() {
            super(context);
        }

        void putAppProperty(String key, String value) {
            jad.getMainAttributes().putValue(key, value);
        }

        public void notifyDestroyed(MIDletContext midletContext) {
            // Set before the latch opens and before super destroys the Display. Once
            // awaitDestroyed returns, isDestroyed, displayAccess and waitForIdle already see the
            // exit.
            destroyed = true;
            destroyedLatch.countDown();
            super.notifyDestroyed(midletContext); // destroys the MIDlet's Display, shows the Launcher
        }
    }

    private MidletHarness doStart() {
        // MIDletBridge and the hooks are global, so an unclosed earlier harness is shut down here.
        // Its errors are dropped, not thrown.
        MidletHarness previous = active;
        if (previous != null) {
            previous.closeQuietly();
        }
        // Set before the MIDlet is constructed, so errors raised during construction and startApp
        // are recorded.
        active = this;
        common = new HarnessCommon();
        common.setRecordStoreManager(recordStores);
        // App properties must be in place before initMIDlet, so that getAppProperty sees them from
        // startApp on.
        for (Map.Entry<String, String> e : config.appProperties.entrySet()) {
            common.putAppProperty(e.getKey(), e.getValue());
        }
        List<String> params = new ArrayList<String>();
        params.add("--usesystemclassloader");
        params.add("--resizableDevice");
        // The screen is 240x320, so pixel() coordinates must lie within it.
        params.add("240");
        params.add("320");
        params.add(config.midletClass.getName());
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, device, J2SEDevice.class);
        common.initMIDlet(true); // constructs the MIDlet and calls startApp() on this thread

        MIDlet current = MIDletBridge.getCurrentMIDlet();
        // Any other result means start-up failed. The first recorded error, if any, becomes the
        // cause.
        if (!config.midletClass.isInstance(current)) {
            AssertionError e = new AssertionError("MIDlet " + config.midletClass.getName() + " did not start");
            if (!errors.isEmpty()) {
                e.initCause(errors.get(0));
            }
            // Clears active and disposes the emulator, so the next test starts from nothing.
            closeQuietly();
            throw e;
        }
        midlet = current;
        // Lets the events queued by startApp run before the test acts.
        waitForIdle();
        return this;
    }

    // ------------------------------------------------------------------ access

    public MIDlet midlet() {
        return midlet;
    }

    public <T extends MIDlet> T midlet(Class<T> type) {
        // Throws ClassCastException if the MIDlet is not of that type.
        return type.cast(midlet);
    }

    public Display display() {
        return Display.getDisplay(midlet);
    }

    /** Current Displayable after all queued events (setCurrent is asynchronous) have run. */
    public Displayable current() {
        waitForIdle();
        return destroyed ? null : display().getCurrent();
    }

    /** RGB of a pixel of what the emulator's screen shows now. */
    public int pixel(int x, int y) {
        org.microemu.device.j2se.J2SEMutableImage screen = (org.microemu.device.j2se.J2SEMutableImage) displayComponent.getDisplayImage();
        // The mask drops alpha, giving 0xRRGGBB. Coordinates outside the image throw.
        return ((java.awt.image.BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    public int paints() {
        return paints;
    }

    public RecordStoreManager recordStores() {
        return recordStores;
    }

    public List<String> platformRequests() {
        // Returns a copy, so the caller can iterate while the hooks keep adding.
        return new ArrayList<String>(platformRequests);
    }

    public List<Throwable> errors() {
        return new ArrayList<Throwable>(errors);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean awaitDestroyed(long timeoutMs) throws InterruptedException {
        // Returns false if the MIDlet has not exited within the timeout.
        return destroyedLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ input

    /** null once the MIDlet has called notifyDestroyed() (its Display is gone). */
    private DisplayAccess displayAccess() {
        if (destroyed) {
            return null;
        }
        MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
        DisplayAccess da = ma.getDisplayAccess();
        if (da == null) {
            display(); // creates it
            da = ma.getDisplayAccess();
        }
        return da;
    }

    private DisplayAccess requireDisplayAccess() {
        DisplayAccess da = displayAccess();
        if (da == null) {
            throw new IllegalStateException("MIDlet already called notifyDestroyed()");
        }
        return da;
    }

    /**
     * Queues Canvas.keyPressed(keyCode) (GameCanvas key states are updated too), like the real device.
     * Ignored once the MIDlet has exited (it may exit while handling the previous key).
     */
    public void pressKey(int keyCode) {
        DisplayAccess da = displayAccess();
        if (da != null) {
            da.keyPressed(keyCode);
        }
    }

    public void releaseKey(int keyCode) {
        DisplayAccess da = displayAccess();
        if (da != null) {
            da.keyReleased(keyCode);
        }
    }

    /** press + release, then wait until the event thread has processed both. */
    public void tapKey(int keyCode) {
        pressKey(keyCode);
        releaseKey(keyCode);
        waitForIdle();
    }

    // ------------------------------------------------------------------ sync + painting

    /** Blocks until every event queued so far (keys, setCurrent, repaints, callSerially) has run. */
    public void waitForIdle() {
        if (destroyed) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        display().callSerially(new Runnable() {
            public void run() {
                latch.countDown();
            }
        });
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            // the MIDlet may exit meanwhile: notifyDestroyed() cancels its event thread for good
            while (!latch.await(20, TimeUnit.MILLISECONDS)) {
                if (destroyed) {
                    return;
                }
                // Fails fast on any recorded error, including one recorded before this call,
                // rather than waiting out the deadline.
                if (!errors.isEmpty() || System.currentTimeMillis() > deadline) {
                    AssertionError e = new AssertionError("MIDP event thread did not become idle (blocked, or died)");
                    if (!errors.isEmpty()) {
                        e.initCause(errors.get(0));
                    }
                    throw e;
                }
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag and returns without having waited.
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ shutdown

    /** destroyApp(true) unless the MIDlet already exited; fails if errors were recorded while running. */
    public void close() {
        // Shuts down first, so the emulator is disposed even when close then throws.
        closeQuietly();
        if (!errors.isEmpty()) {
            AssertionError e = new AssertionError(errors.size() + " error(s) while the MIDlet ran; first: "
                    + errors.get(0));
            e.initCause(errors.get(0));
            throw e;
        }
    }

    private void closeQuietly() {
        // Makes shutdown run only once. close() called again still throws while errors exist.
        if (closed) {
            return;
        }
        closed = true;
        try {
            Common.dispose(); // destroyApp(true) on the current MIDlet (ours, or the Launcher after exit)
        } catch (RuntimeException e) {
            // Recorded so that close() reports it.
            errors.add(e);
        }
        MIDletBridge.clear();
        // A newer harness may already be registered; it is left in place.
        if (active == this) {
            active = null;
        }
    }
}
