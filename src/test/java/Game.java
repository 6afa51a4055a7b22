import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness. MicroEmulator runs headless (no window) with an in-memory record store and the
 * system class loader, so tests in the default package reach the game's members directly (private
 * ones through get/set/call). The game reads its resources with "x".getClass(), the boot loader's
 * module java.base: surefire patches that module with target/classes (pom.xml argLine).
 *
 * boot() starts GMidlet as the emulator does and plays one session on the canvas's own thread in
 * real time: title, no sound, loading, main menu, exit, confirm. liveRace() starts it again the
 * same way and plays to a race. Every other test drives a fresh MainCanvas frame by frame with a
 * fixed dt as MainCanvas.run does: update, then paint, which also turns the key events into the
 * per-frame pressed and released masks.
 */
final class Game {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, BACK = -21;
    static GMidlet midlet;
    private static Common emu;
    static MainCanvas mc;
    static Graphics g;
    /** Last URL the game handed to the platform; platformRequest throws while urlFails is set. */
    static String url;
    static boolean urlFails;
    /** What the real session reached, in order, and the first int of the record it saved. */
    static final List<String> session = new ArrayList<>();
    static int savedLevel = -1;

    static synchronized void boot() throws Exception {
        if (midlet != null) return;
        Headless h = new Headless();
        EmulatorContext ctx = (EmulatorContext) get(h, "context");
        EmulatorContext proxy = (EmulatorContext) Proxy.newProxyInstance(Game.class.getClassLoader(),
                new Class<?>[] {EmulatorContext.class}, (p, m, a) -> {
                    if (!m.getName().equals("platformRequest")) return m.invoke(ctx, a);
                    url = (String) a[0];
                    if (urlFails) throw new IllegalStateException("no browser");
                    return false;
                });
        emu = new Common(proxy);
        emu.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--device", "device/device.xml", "--propertiesjad", "src/main/jad/gazil.jad", "GMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emu.initMIDlet(true);
        midlet = GMidlet.app;
        try {
            realSession();
        } finally {
            if (GMidlet.app != null) {
                set(MainCanvas.class, "screen", -1); // ends the canvas's thread if the session stopped early
                waitFor(() -> GMidlet.app == null);
            }
            GMidlet.app = midlet;
            g = Image.createImage(128, 149).getGraphics();
        }
    }

    private static void realSession() throws Exception {
        MainCanvas c = GMidlet.canvas;
        if (c == null || !waitFor(() -> Display.getDisplay(midlet).getCurrent() == c)) return;
        session.add("canvas");
        if (!waitFor(() -> screen() == 0 && stage() == 1) || !s(47).equals(msg())) return;
        session.add("title");
        if (!toMenu(c)) return;
        session.add("menu");
        for (int i = 0; i < 20 && MainCanvas.cursor < MainCanvas.menuItems.length - 1; i++) tap(c, DOWN);
        tap(c, FIRE);
        if (!waitFor(() -> screen() == 25 && stage() == 1)) return;
        session.add("exit");
        MainCanvas.unlockedLevel = 3;
        tap(c, FIRE);
        if (!waitFor(() -> GMidlet.app == null)) return;
        session.add("destroyed");
        RecordStore rs = RecordStore.openRecordStore("gazil2", false);
        savedLevel = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
        rs.closeRecordStore();
    }

    /**
     * After fresh(): GMidlet started again as the emulator does, played on the canvas's own thread
     * to a race on level 1. stopLive() ends it.
     */
    static MainCanvas liveRace() throws Exception {
        GMidlet.app = null;
        emu.initMIDlet(true);
        MainCanvas c = GMidlet.canvas;
        toMenu(c);
        for (int i = 0; i < 5 && !(screen() == 3 && stage() >= 2); i++) tap(c, FIRE);
        waitFor(() -> screen() == 3 && stage() == 3);
        return c;
    }

    /**
     * No sound on the title, then the loading splash, to the main menu. The tap is repeated while
     * the title stays, since one made before the canvas's thread has reset the screen is lost.
     */
    private static boolean toMenu(MainCanvas c) throws InterruptedException {
        for (int i = 0; i < 5 && screen() == 0; i++) tap(c, BACK);
        return waitFor(() -> screen() == 2 && stage() == 1);
    }

    static void stopLive() throws InterruptedException {
        set(MainCanvas.class, "screen", -1);
        waitFor(() -> GMidlet.app == null);
        GMidlet.app = midlet;
    }

    /** Runs r on the host's event thread, then waits until what r queued there has run too. */
    static void onHost(Runnable r) throws InterruptedException {
        Display d = Display.getDisplay(GMidlet.app);
        for (Runnable x : new Runnable[] {r, null, null}) {
            CountDownLatch done = new CountDownLatch(1);
            d.callSerially(() -> {
                if (x != null) x.run();
                done.countDown();
            });
            done.await(5, TimeUnit.SECONDS);
        }
    }

    static void tap(MainCanvas c, int key) throws InterruptedException {
        c.keyPressed(key);
        Thread.sleep(200);
        c.keyReleased(key);
        Thread.sleep(200);
    }

    private static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) Thread.sleep(100);
        return cond.getAsBoolean();
    }

    /** A new canvas on the title screen with default progress and an empty record store. */
    static void fresh() throws Exception {
        boot();
        if (get(MainCanvas.class, "game") != null) {
            GameResources.release();
            set(MainCanvas.class, "game", null);
        }
        try {
            RecordStore.deleteRecordStore("gazil2");
        } catch (Exception e) {
            // none yet
        }
        for (String f : new String[] {"heldKeys", "prevKeys", "pressedKeys", "releasedKeys", "pendingKeys", "inputLock"})
            set(MainCanvas.class, f, 0);
        MainCanvas.unlockedLevel = 0;
        Arrays.fill(MainCanvas.categoryProgress, 0);
        MainCanvas.difficulty = 0;
        MainCanvas.levelIndex = 0;
        MainCanvas.hintsOn = true;
        MainCanvas.musicOn = false;
        MainCanvas.codeUnlocked = false;
        MainCanvas.suspended = false;
        MainCanvas.event = -1;
        GMidlet.isFull = false;
        GMidlet.app = midlet;
        url = null;
        urlFails = false;
        mc = new MainCanvas();
        set(MainCanvas.class, "screen", 0);
        set(MainCanvas.class, "stage", 0);
        frame();
    }

    /** fresh(), then no sound on the title and the loading splash: the main menu. */
    static void menu() throws Exception {
        fresh();
        key(BACK);
        frame();
        frame(3000);
        frame();
    }

    static void frame() {
        frame(75);
    }

    static void frame(int dt) {
        MainCanvas.needRepaint = false;
        call(mc, "updateScreen", dt);
        mc.paint(g);
    }

    static void frames(int n, int dt) {
        for (int i = 0; i < n; i++) frame(dt);
    }

    /** Runs frames until the condition holds, at most n of them. */
    static void until(BooleanSupplier cond, int n) {
        for (int i = 0; i < n && !cond.getAsBoolean(); i++) frame();
    }

    static void key(int code) {
        mc.keyPressed(code);
        frame();
        mc.keyReleased(code);
        frame();
    }

    /** Moves the menu cursor to entry n with the arrow keys, confirms it and runs a frame. */
    static void pick(int n) {
        frame();
        while (MainCanvas.cursor < n) key(DOWN);
        while (MainCanvas.cursor > n) key(UP);
        key(FIRE);
        frame();
    }

    static int screen() {
        return (Integer) get(MainCanvas.class, "screen");
    }

    static int stage() {
        return (Integer) get(MainCanvas.class, "stage");
    }

    static String text(TextRenderer t) {
        return t == null ? null : t.toString();
    }

    /** The message now shown (MainCanvas.optionLabels), lines joined by spaces. */
    static String msg() {
        StringBuilder b = new StringBuilder();
        if (MainCanvas.optionLabels != null)
            for (TextRenderer t : MainCanvas.optionLabels) b.append(b.length() > 0 ? " " : "").append(text(t));
        return b.toString();
    }

    static String s(int i) {
        return StringLoader.strings[i];
    }

    static int money() {
        return MainCanvas.statValues[0];
    }

    static Object get(Object o, String f) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field x = c.getDeclaredField(f);
            x.setAccessible(true);
            return x.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String f, Object v) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field x = c.getDeclaredField(f);
            x.setAccessible(true);
            x.set(o instanceof Class ? null : o, v);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a (private) method by name; o is the instance, or the class for a static one. */
    static Object call(Object o, String m, Object... a) {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (Method x : c.getDeclaredMethods()) {
            if (x.getName().equals(m) && x.getParameterCount() == a.length) {
                x.setAccessible(true);
                try {
                    return x.invoke(o instanceof Class ? null : o, a);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) throw (RuntimeException) t;
                    if (t instanceof Error) throw (Error) t;
                    throw new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + m);
    }
}
