package game;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts STA in headless MicroEmulator on the 240x320 device, presses its keys and reads the
 * game's static state through the MIDlet's own class loader.
 */
final class Emulator
{
    /**
     * Negative codes for the soft keys, select and arrows; digit keys are passed as their chars,
     * e.g. '5'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** What was printed to System.err since the last start: the game prints the exceptions it catches. */
    private static final StringBuffer log = new StringBuffer();
    /** An exception's first line, other than the sound system's (no audio line here). */
    private static final Pattern FAULT = Pattern.compile("(?m)^(?!javax\\.sound)[\\w.$]+(Exception|Error)\\b.*");

    static {
        // The old stream is kept so output still reaches the console.
        PrintStream err = System.err;
        // Installed once per JVM, so every start writes into the one log; autoflush is on.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b)
            {
                // Single bytes take the array path, so both the console and the log get them.
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len)
            {
                err.write(b, off, len);
                log.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true));
    }

    private final Object midlet;
    private DisplayAccess display;
    /** The URLs the game passed to platformRequest, and "quit" for each notifyDestroyed, in order. */
    final List<String> requests = new Vector<>();

    private Emulator(Object midlet)
    {
        this.midlet = midlet;
        // The current device is wrapped in a proxy that records these two calls and forwards every
        // call unchanged, so the game still opens URLs and quits.
        MicroEmulator device = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest") || method.getName().equals("notifyDestroyed")) {
                        requests.add(method.getName().equals("platformRequest") ? (String) args[0] : "quit");
                    }
                    // A null args array is taken as no arguments by Method.invoke.
                    return method.invoke(device, args);
                }));
    }

    /** Starts the MIDlet; with keepRecords false its record store starts empty. */
    static Emulator start(boolean keepRecords) throws Exception
    {
        // Deleting MicroEmulator's folder under the user's home empties the file-based record
        // store chosen by --rms file.
        if (!keepRecords) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // The log is cleared on each start, so assertNoException sees only this run's output.
        log.setLength(0);
        // The previous MIDlet is remembered so the wait below does not return it when a new one
        // starts in the same JVM.
        Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/large/device.xml", "game.STA"});
        // Waits up to 20 s, polling every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == previous) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("STA did not start");
            }
            Thread.sleep(50);
        }
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    private static void delete(File file)
    {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        // Children go first, since File.delete fails on a non-empty directory; a failed delete is
        // ignored.
        file.delete();
    }

    private Field field(String className, String name) throws Exception
    {
        // The MIDlet's loader is used so the statics read are the running game's, not those of a
        // second copy loaded by the test's loader.
        Class c = Class.forName(className, true, midlet.getClass().getClassLoader());
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class. */
    Object get(String className, String name) throws Exception
    {
        return field(className, name).get(null);
    }

    /** A field of the given object. */
    Object get(Object target, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Calls a static method of a game class, as the game's own code does. */
    Object call(String className, String name, Object... args) throws Exception
    {
        // The first method with the name is called, whatever its parameters; overloads are not
        // told apart.
        for (Method m : Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int getInt(String className, String name) throws Exception
    {
        // Through Number this works for byte, short and int fields alike.
        return ((Number) get(className, name)).intValue();
    }

    void set(String className, String name, Object value) throws Exception
    {
        // The value must match the field's type or widen to it: a short field takes (short) or
        // (byte), not a plain int.
        field(className, name).set(null, value);
    }

    /** The save buffer, as GameCanvas writes it to the record store. */
    byte[] saveData() throws Exception
    {
        return (byte[]) get("app.engine.core.GameCanvas", "saveData");
    }

    /** Stored byte at a save key. */
    int saved(int key) throws Exception
    {
        // key >> 4 is the byte offset; only that one byte is read, signed. Key 81, for example,
        // reads byte 5.
        return saveData()[key >> 4];
    }

    /** The value at a save key (key & 15 bytes, big-endian) as the record store holds it. */
    int stored(int key) throws Exception
    {
        // This reads record 1 from the store itself, so the value must already have been written,
        // not only set in saveData.
        RecordStore store = RecordStore.openRecordStore("sta", false);
        try {
            byte[] data = store.getRecord(1);
            // The first byte is sign-extended, so -1 comes back as -1. key & 15 of 0 or 1 reads
            // one byte; key 2116 reads 4 bytes from offset 132.
            int value = data[key >> 4];
            for (int i = 1; i < (key & 15); i++) {
                value = value << 8 | data[(key >> 4) + i] & 0xFF;
            }
            return value;
        } finally {
            store.closeRecordStore();
        }
    }

    /** The position of a UiHelper list cursor. */
    int cursor(int slot) throws Exception
    {
        return ((int[]) get("game.UiHelper", "animPos"))[slot];
    }

    /** Waits for a menu screen (MainMenuScreen.currentScreen). */
    void toScreen(int screen) throws Exception
    {
        waitFor("game.MainMenuScreen", "currentScreen", screen);
    }

    /** This MIDlet's display, kept for when it has quit or another MIDlet is current. */
    private DisplayAccess display()
    {
        if (display == null) {
            display = MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess();
        }
        return display;
    }

    /** Presses and releases a key; the game sees it on its next frame. */
    void press(int key) throws Exception
    {
        hold(key, 40);
    }

    /** Holds a key down for the given time, and at least until the game has taken it (up to 2 s). */
    void hold(int key, long millis) throws Exception
    {
        display().keyPressed(key);
        Thread.sleep(millis);
        // pendingKey still equal to the key means the game has not taken it yet, so the release
        // waits, 50 × 40 ms at most.
        for (int i = 0; i < 50 && getInt("app.engine.core.GameCanvas", "pendingKey") == key; i++) {
            Thread.sleep(40);
        }
        display().keyReleased(key);
        // This leaves a gap before the next key, so the game has frames for the release.
        Thread.sleep(200);
    }

    /** Fails if the game has printed an exception since the start. */
    void assertNoException()
    {
        // The whole log since the start is scanned, so an exception from an earlier step fails
        // every later check too.
        Matcher fault = FAULT.matcher(log);
        if (fault.find()) {
            throw new AssertionError("the game caught " + fault.group());
        }
    }

    /** Presses the keys one after another. */
    void press(int... keys) throws Exception
    {
        for (int key : keys) {
            press(key);
        }
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    /** Waits up to two minutes for the check to hold. */
    void waitUntil(String what, Check check) throws Exception
    {
        // A check that throws ends the wait with that exception.
        long end = System.currentTimeMillis() + 120000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(40);
        }
    }

    /** Waits until a static int field of a game class has the value. */
    void waitFor(String className, String name, int value) throws Exception
    {
        waitUntil(className + "." + name + " == " + value, () -> getInt(className, name) == value);
    }

    /** The intro state of MainScreen. */
    int introState() throws Exception
    {
        return ((Integer) get(get("app.engine.core.GameCanvas", "mainScreen"), "introState")).intValue();
    }

    /** Answers the sound question and waits for the title, then presses a key for the main menu. */
    void toMainMenu(int soundKey) throws Exception
    {
        waitUntil("the sound question", () -> introState() == 0);
        press(soundKey);
        passTitle(SELECT);
        waitFor("game.MainMenuScreen", "currentScreen", 0);
    }

    /**
     * Waits for the title's "press a key" and presses the key until the menus are requested: the
     * title screen can show before its frame count is reset, and a key taken then is lost.
     */
    void passTitle(int key) throws Exception
    {
        // currentScreen 3 on both classes, with counts[1] at 16 or more, is taken as the prompt
        // being up.
        waitUntil("the title", () -> getInt("game.MainScreen", "currentScreen") == 3
                && getInt("game.MainMenuScreen", "currentScreen") == 3 && ((int[]) get("game.UiHelper", "counts"))[1] >= 16);
        // At most five presses, a second apart.
        for (int i = 0; i < 5 && getInt("game.MainScreen", "currentScreen") != 4; i++) {
            press(key);
            Thread.sleep(1000);
        }
        waitFor("game.MainScreen", "currentScreen", 4);
    }

    void pause()
    {
        // This acts on the current MIDlet, which after a later start need not be this one.
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** Ends the MIDlet, as the device does. */
    void stop() throws Exception
    {
        // destroyApp, then notifyDestroyed, in that order, again on the current MIDlet.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.notifyDestroyed();
    }
}
