package app;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the packaged game once in MicroEmulator, headless, as the phone would, and lets a test
 * press keys and read the game's state by reflection through the MIDlet's own class loader.
 */
public final class Phone {
    /**
     * Key codes handed unchanged to keyPressed and keyReleased; the game reads them as these keys
     * only if they match the device's own mapping.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Stays null until the first start; restart replaces it with the new MIDlet's loader.
     */
    private static ClassLoader loader;
    /**
     * The emulator's logging threads write here while the test reads, so both lock it.
     */
    private static final StringBuffer log = new StringBuffer();

    /**
     * Boots the emulator only on the first call; later calls return the cached loader. It is
     * synchronized so two callers cannot both boot it.
     */
    public static synchronized ClassLoader start() {
        if (loader == null) {
            // Added before the boot so messages logged during start are captured too.
            Logger.addAppender(new LoggerAppender() {
                public void append(LoggingEvent event) {
                    synchronized (log) {
                        log.append(event.getMessage()).append('\n');
                    }
                }
            });
            // Record stores live in memory, so they last through restart but not past the JVM. The
            // jad and jar paths can be overridden with the game.jad and game.jar system
            // properties.
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                    "--propertiesjad", System.getProperty("game.jad", "target/game.jad"),
                    "--appclasspath", System.getProperty("game.jar", "target/game.jar"), "app.core.game.AppCore"});
            // type() resolves names through this loader, so the statics a test reads are the
            // running game's.
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return loader;
    }

    /** Ends the MIDlet and starts it again in the same phone: the record stores stay. */
    public static synchronized void restart() {
        // Finds the thread running Game2.run by its stack frames; if none is found, no join is
        // done.
        Thread loop = null;
        Map threads = Thread.getAllStackTraces();
        for (Iterator i = threads.keySet().iterator(); i.hasNext();) {
            Thread t = (Thread) i.next();
            StackTraceElement[] frames = (StackTraceElement[]) threads.get(t);
            for (int f = 0; f < frames.length; f++) {
                if (frames[f].getClassName().equals("app.sprite.Game2") && frames[f].getMethodName().equals("run")) {
                    loop = t;
                }
            }
        }
        try {
            // The old loop ends with notifyDestroyed, which must come before the new start.
            MIDletBridge.getMIDletAccess().destroyApp(true);
            if (loop != null) {
                // Waits at most 5 s and then goes on even if the loop is still running.
                loop.join(5000);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** What the phone has logged so far (e.g. a URL the MIDlet asked it to open). */
    public static String log() {
        synchronized (log) {
            return log.toString();
        }
    }

    /** Holds the key for a few frames of the game loop, releases it, then lets the game settle. */
    public static void press(int code) {
        // The 100 ms hold spans several frames so the loop sees the key down, and 350 ms after
        // release lets it react: about 450 ms per press.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        sleep(100);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(350);
    }

    /**
     * Presses the keys in order, each taking the full hold and settle time.
     */
    public static void press(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
        }
    }

    public static Class type(String name) {
        try {
            // Goes through start(), so naming a class boots the emulator if needed; true runs
            // static initializers if they have not run yet.
            return Class.forName(name, true, start());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of a class ("app.battle.GameState.party") or of an object. */
    public static Object get(Object target, String name) {
        try {
            // A String target means a class name and a static field, so a String's own fields
            // cannot be reached this way.
            Class c = target instanceof String ? type((String) target) : target.getClass();
            Object on = target instanceof String ? null : target;
            return field(c, name).get(on);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            Class c = target instanceof String ? type((String) target) : target.getClass();
            field(c, name).set(target instanceof String ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matches on name and argument count only; the first match from the class upward wins. Any
     * exception, including one thrown by the method, comes back as IllegalStateException.
     */
    public static Object call(Object target, String name, Object... args) {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    try {
                        ms[i].setAccessible(true);
                        return ms[i].invoke(target instanceof String ? null : target, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Walks up the superclasses so inherited private fields are found; a field in a subclass
     * shadows one of the same name higher up.
     */
    private static Field field(Class c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** True once the loop has pushed and set up the last screen handed to it with setScreen. */
    public static boolean ready() {
        // The canvas is null until the game loop has created it.
        Object canvas = get("app.sprite.Game2", "canvas");
        return canvas != null && get(canvas, "pendingScreen") == null;
    }

    /** The screen the game shows on top (the deepest one in its chain). */
    public static Object top() {
        Object canvas = get("app.sprite.Game2", "canvas");
        return canvas == null ? null : call(canvas, "getTopScreen");
    }

    public static String topName() {
        Object t = top();
        return t == null ? null : t.getClass().getName();
    }

    /** Waits until the screen on top is of the named class (simple name). */
    public static void waitTop(final String simpleName) {
        waitFor(simpleName, new Check() {
            public boolean ok() {
                String name = topName();
                // Matching ".Name" keeps "FooName" from passing; nested class names use '$' and
                // never match.
                return name != null && name.endsWith("." + simpleName);
            }
        }, 10000);
    }

    public static int num(Object target, String name) {
        Object v = get(target, name);
        // Booleans read as 1 or 0 and any Number as its intValue; null or another type throws.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** From the title: leaves its prompt, picks "Chơi mới" and reads the intro to the map. */
    public static void newGame() {
        waitFor("the title", new Check() {
            public boolean ok() {
                return "app.battle.MenuScreen".equals(topName()) && ready();
            }
        }, 10000);
        Object title = top();
        // Each FIRE is another try to leave the prompt, until introShown reads 0.
        while (num(title, "introShown") == 1) {
            press(FIRE);
        }
        // Row 0 is the new game.
        while (num(title, "selectedIndex") != 0) {
            press(UP);
        }
        press(FIRE);
        waitTop("PagedText");
        while ("app.ui.PagedText".equals(topName())) {
            press(FIRE);
        }
        waitFor("the village after the intro", new Check() {
            public boolean ok() {
                // All three must hold at once before the map counts as ready.
                return ((byte[]) get("app.battle.GameState", "scriptFlags"))[3] == 1
                        && "app.battle.BattleScreen".equals(topName()) && num("app.battle.MapScript", "state") == 2;
            }
        }, 10000);
    }

    public interface Check {
        boolean ok();
    }

    /**
     * The check runs at least once even with 0 millis and is polled every 20 ms. It fails with an
     * AssertionError naming what was awaited only after the deadline has passed.
     */
    public static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /**
     * Turns an interrupt into an unchecked exception so callers need not declare it.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
