package game;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

/**
 * A story battle of chapter 0 in headless MicroEmulator, reached from the hub's "start", with the
 * moves the tests repeat and the battle state they read.
 */
final class Battle
{
    static final String SCENE = "game.BattleScene", HERO = "game.BattleScreen";
    /** HUD colours: the bottom panel, the HP bar and the rage gauge (placeholder art). */
    static final int PANEL = 0x2A1D0A, HP = 0xC80000, RAGE = 0xFFA000;

    final Emulator e;

    private Battle(Emulator e)
    {
        this.e = e;
    }

    /**
     * Starts STA on an empty save, sets save bytes (key, value pairs) and starts chapter 0, its
     * tutorial taken as done.
     */
    static Battle start(int... saved) throws Exception
    {
        return start(false, saved);
    }

    /** The same, with the tutorial of the first story battle. */
    static Battle start(boolean tutorial, int... saved) throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        // Set on the menu, before any select leads into the chapter.
        e.set("game.UiHelper", "tutorialDone", !tutorial);
        for (int i = 0; i < saved.length; i += 2) {
            // Keys step by 16 per save byte: 1204 >> 4 is byte 75 and 1220 >> 4 is byte 76. Values
            // are cut to one byte, so -46 stores 0xD2. An odd count of arguments throws on the
            // missing value.
            e.saveData()[saved[i] >> 4] = (byte) saved[i + 1];
        }
        // Each select waits for the screen it leads to, so no press is taken by the screen before.
        e.press(Emulator.SELECT);
        e.toScreen(5);
        e.press(Emulator.SELECT);
        e.toScreen(6);
        e.press(Emulator.SELECT);
        e.toScreen(7);
        e.press(Emulator.SELECT);
        e.toScreen(8);
        e.press(Emulator.SELECT);
        Battle b = new Battle(e);
        // The scene's battleField stays null until the area is built, so the screen number alone
        // is not enough.
        e.waitUntil("the first area", () -> e.getInt("game.MainScreen", "currentScreen") == 5 && b.hero() != null);
        Thread.sleep(300);
        return b;
    }

    /** Starts STA on an empty save and the challenge of the mode (0..3) with the first hero. */
    static Battle challenge(int mode) throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        e.press(Emulator.RIGHT, Emulator.SELECT);
        e.toScreen(13);
        // One right per mode from the first, so mode 3 takes three presses.
        for (int i = 0; i < mode; i++) {
            e.press(Emulator.RIGHT);
        }
        e.press(Emulator.SELECT);
        e.toScreen(15);
        e.press(Emulator.SELECT);
        Battle b = new Battle(e);
        e.waitUntil("the arena", () -> e.getInt("game.MainScreen", "currentScreen") == 6 && b.hero() != null);
        Thread.sleep(300);
        return b;
    }

    Object hero() throws Exception
    {
        return e.get(SCENE, "battleField");
    }

    int hero(String name) throws Exception
    {
        return of(hero(), name);
    }

    /** An int field of a game object, declared in its class or a superclass. */
    static int of(Object o, String name) throws Exception
    {
        // Read through Number, so byte, short and int fields all work. A boolean field throws
        // ClassCastException.
        return ((Number) field(o, name).get(o)).intValue();
    }

    static boolean flag(Object o, String name) throws Exception
    {
        return ((Boolean) field(o, name).get(o)).booleanValue();
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws Exception
    {
        // Walks up from the object's own class, so a subclass field hides one of the same name
        // above it. It throws only after Object has no such field either.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ex) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    int column() throws Exception
    {
        // posX is in pixels and a column is 8 pixels wide: posX 48..55 is column 6.
        return hero("posX") >> 3;
    }

    int row() throws Exception
    {
        return hero("row");
    }

    boolean facingRight() throws Exception
    {
        return flag(hero(), "facingRight");
    }

    int stage() throws Exception
    {
        return e.getInt(SCENE, "stageIndex");
    }

    int exits(int area) throws Exception
    {
        // One bit per exit of the area. The tests use 1 << 1 for the way forward and 1 << 3 for
        // the way back.
        return ((byte[]) e.get(SCENE, "openExits"))[area];
    }

    Object[] units() throws Exception
    {
        return (Object[]) e.get(SCENE, "units");
    }

    Object[] targets(int area) throws Exception
    {
        return ((Object[][]) e.get(SCENE, "tileObjects"))[area];
    }

    Object[] items(int area) throws Exception
    {
        return ((Object[][]) e.get(SCENE, "gates"))[area];
    }

    /** The first target of the kind in the current area. */
    Object target(int kind) throws Exception
    {
        for (Object t : targets(stage())) {
            if (of(t, "targetType") == kind) {
                return t;
            }
        }
        throw new AssertionError("no target of kind " + kind);
    }

    int activeUnits() throws Exception
    {
        int n = 0;
        for (Object u : units()) {
            n += flag(u, "active") ? 1 : 0;
        }
        return n;
    }

    int activeItems() throws Exception
    {
        int n = 0;
        for (Object o : items(stage())) {
            n += flag(o, "active") ? 1 : 0;
        }
        return n;
    }

    /** A pixel of the screen buffer the game draws into. */
    int pixel(int x, int y) throws Exception
    {
        Object canvas = field(e.get("game.STA", "instance"), "gameCanvas").get(e.get("game.STA", "instance"));
        Object image = field(canvas, "buffer").get(canvas);
        int[] rgb = new int[1];
        // MIDP getRGB takes (rgbData, offset, scanlength, x, y, width, height); this reads the one
        // pixel at x, y.
        image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(image, rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so the result compares with the 0xRRGGBB HUD colours.
        return rgb[0] & 0xFFFFFF;
    }

    /** Waits until some pixel of the area has the colour. */
    void waitForColour(String what, int colour, int x0, int y0, int x1, int y1) throws Exception
    {
        e.waitUntil(what, () -> {
            // Steps of 2 check one pixel in four. With x0 == x1 and y0 == y1 it checks exactly
            // that pixel.
            for (int y = y0; y <= y1; y += 2) {
                for (int x = x0; x <= x1; x += 2) {
                    if (pixel(x, y) == colour) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    void down(int key)
    {
        // Unlike e.hold, the key stays down until up is called, so it can stay held across a wait.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    void up(int key)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** From the start, walks right to the gate and strikes it until it breaks. */
    void breakGate() throws Exception
    {
        e.hold(Emulator.RIGHT, 2500);
        // Kind 0 is the gate, reached after the walk right stops at its wall.
        Object gate = target(0);
        for (int i = 0; i < 20 && flag(gate, "active"); i++) {
            e.hold('5', 600);
        }
        // The last strike may break the gate after the loop has stopped striking.
        e.waitUntil("the gate to break", () -> !flag(gate, "active"));
    }

    /** The nearest active unit, or null. */
    Object nearest() throws Exception
    {
        Object best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Object u : units()) {
            // A row counts as 8 pixels, the width of a column. Ties keep the earlier slot.
            int d = Math.abs(of(u, "posX") - hero("posX")) + 8 * Math.abs(of(u, "row") - row());
            if (flag(u, "active") && d < bestDistance) {
                best = u;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Goes to the row and near the column, then stands still. */
    void goTo(int column, int row) throws Exception
    {
        // Rows first, then columns, and within 2 columns counts as there. After 40 steps it gives
        // up without failing, so callers check the position themselves.
        for (int i = 0; i < 40 && (row() != row || Math.abs(column() - column) > 2); i++) {
            if (row() != row) {
                e.hold(row() > row ? Emulator.UP : Emulator.DOWN, 100);
            } else {
                e.hold(column() > column ? Emulator.LEFT : Emulator.RIGHT, 120);
            }
        }
    }

    /** One step toward the unit (or right when there is none); false once it is in reach. */
    boolean approach(Object u) throws Exception
    {
        if (u == null) {
            e.hold(Emulator.RIGHT, 300);
        } else if (Math.abs(of(u, "row") - row()) > 1) {
            e.hold(of(u, "row") < row() ? Emulator.UP : Emulator.DOWN, 100);
        } else if (Math.abs(of(u, "posX") - hero("posX")) > 40) {
            e.hold(of(u, "posX") > hero("posX") ? Emulator.RIGHT : Emulator.LEFT, 200);
        } else {
            return false;
        }
        return true;
    }

    /** Fights the nearest units until the check holds. */
    void fight(Emulator.Check done) throws Exception
    {
        // 150 s for the whole fight.
        long end = System.currentTimeMillis() + 150000;
        while (!done.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the fight did not end");
            }
            // A null field counts as no dialog.
            if (e.get(SCENE, "waitingInput") == Boolean.TRUE) {
                e.press('5'); // a general's dialog
            } else if (!approach(nearest())) {
                e.hold('5', 500);
            }
        }
    }
}
