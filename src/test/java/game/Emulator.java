package game;

import java.io.File;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts STA in headless MicroEmulator on the 240x320 device, presses its keys and reads the
 * game's static state through the MIDlet's own class loader.
 */
final class Emulator
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private final Object midlet;

    private Emulator(Object midlet)
    {
        this.midlet = midlet;
    }

    /** Starts the MIDlet; with keepRecords false its record store starts empty. */
    static Emulator start(boolean keepRecords) throws Exception
    {
        if (!keepRecords) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/large/device.xml", "game.STA"});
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
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        file.delete();
    }

    private Field field(String className, String name) throws Exception
    {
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
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    int getInt(String className, String name) throws Exception
    {
        return ((Number) get(className, name)).intValue();
    }

    void set(String className, String name, Object value) throws Exception
    {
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
        return saveData()[key >> 4];
    }

    private DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key; the game sees it on its next frame. */
    void press(int key) throws Exception
    {
        display().keyPressed(key);
        Thread.sleep(40);
        display().keyReleased(key);
        Thread.sleep(200);
    }

    /** Holds a key down for the given time. */
    void hold(int key, long millis) throws Exception
    {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(200);
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    /** Waits up to a minute for the check to hold. */
    void waitUntil(String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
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
        return ((Integer) get(get("app.engine.core.GameCanvas", "overlay"), "introState")).intValue();
    }

    /** Answers the sound question and waits for the title, then presses a key for the main menu. */
    void toMainMenu(int soundKey) throws Exception
    {
        waitUntil("the sound question", () -> introState() == 0);
        press(soundKey);
        waitUntil("the title", () -> getInt("game.MainScreen", "currentScreen") == 3
                && getInt("game.MainMenuScreen", "currentScreen") == 3 && ((int[]) get("game.UiHelper", "counts"))[1] >= 16);
        press(SELECT);
        waitFor("game.MainScreen", "currentScreen", 4);
        waitFor("game.MainMenuScreen", "currentScreen", 0);
    }

    void pause()
    {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** Ends the MIDlet, as the device does. */
    void stop() throws Exception
    {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.notifyDestroyed();
    }
}
