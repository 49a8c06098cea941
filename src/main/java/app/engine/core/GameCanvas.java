package app.engine.core;

import game.MainScreen;
import game.STA;

import engine.base.core.SoundClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen 240x320 canvas and the game loop. Every frame is drawn into a persistent back
 * buffer (graphics), latches the keys, then runs the pause screen, the activation screens, the
 * intro or the current screen of MainScreen. It also keeps the save buffer and the music.
 */
public class GameCanvas extends Canvas implements Runnable
{
    /** No key. */
    public static final int NONE = 0x0FFFFFFF;

    /**
     * The back buffer's Graphics. Every draw helper below writes to it, and paint only copies the
     * buffer to the screen.
     */
    public static Graphics graphics;
    public static Font gameFont;
    /** Key pressed this frame, for one frame only. */
    public static int pressedKey = NONE;
    /** Key held down. */
    public static int heldKey = NONE;
    /** Key handed on as pressedKey next frame. */
    public static int pendingKey = NONE;
    /**
     * Set on press and cleared only by the release of that same key. It is copied to heldKey once
     * per frame, so a frame always sees one stable value.
     */
    private static int downKey = NONE;

    /** Intro while it is not -1. */
    public static int sceneId;
    public static MainScreen mainScreen;

    /** Output level 0..80. */
    public static int soundVolume;
    /** The music that plays now, and whether it must play again on resume. */
    public static SoundClip currentMusic;
    public static boolean musicOn;
    private static boolean musicLoops;

    /** Save buffer: key = offset << 4 | element size. */
    private static final byte[] saveData = new byte[173];

    private static boolean alive = true;
    private static boolean paused;
    private static boolean dirty;
    private static boolean answered;

    private final Image buffer;

    public GameCanvas()
    {
        setFullScreenMode(true);
        buffer = Image.createImage(240, 320);
        graphics = buffer.getGraphics();
        gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        try {
            // Only record 1 is used. A shorter record leaves the rest of the buffer at zero, and a
            // longer one is cut to 173 bytes.
            RecordStore store = RecordStore.openRecordStore("sta", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                System.arraycopy(data, 0, saveData, 0, Math.min(data.length, saveData.length));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            logException();
        }
        mainScreen = new MainScreen(this);
        mainScreen.loadImages();
    }

    public final void run()
    {
        while (alive) {
            long start = System.currentTimeMillis();
            // A key pressed during a frame counts as pressedKey for exactly the next frame. A
            // second press before then overwrites the first.
            pressedKey = pendingKey;
            pendingKey = NONE;
            heldKey = downKey;
            if (currentMusic != null) {
                // Applied every frame, so a change of soundVolume reaches the music that is
                // already playing.
                currentMusic.setVolume(soundVolume);
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(gameFont);
            try {
                // The pause screen comes first so nothing else runs while paused. The activation
                // screens come before the intro and the game screens.
                if (paused) {
                    MainScreen.paintPause();
                    if (pressedKey == -7) {
                        paused = false;
                        // Clears the key that ended the pause so the resumed screen does not act
                        // on it.
                        resetInput();
                        MainScreen.resumeMusic();
                    }
                } else if (dirty) {
                    mainScreen.paintScreen();
                } else if (sceneId != -1) {
                    mainScreen.paintIntro(graphics);
                } else {
                    mainScreen.switchScreen();
                    mainScreen.paintCurrentScreen(graphics);
                }
            } catch (Exception e) {
                // A failing frame is printed and the loop goes on; the screen shows whatever was
                // drawn before the failure.
                e.printStackTrace();
            }
            repaint();
            // Blocks until paint has copied the buffer, so the next frame's drawing cannot appear
            // half done.
            serviceRepaints();
            try {
                // Aims at 80 ms per frame. An overrunning frame still sleeps 10 ms, leaving time
                // for key events.
                Thread.sleep(Math.max(10, 80 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int keyCode)
    {
        pendingKey = keyCode;
        downKey = keyCode;
    }

    protected final void keyReleased(int keyCode)
    {
        if (downKey == keyCode) {
            downKey = NONE;
        }
    }

    public final void showNotify()
    {
        repaint();
    }

    public final void hideNotify()
    {
        // Showing the canvas again does not unpause it; only the pause screen's key does.
        paused = true;
    }

    public static void resetInput()
    {
        pressedKey = NONE;
        heldKey = NONE;
        pendingKey = NONE;
        downKey = NONE;
    }

    public static void exit()
    {
        // The loop ends after the frame that is running.
        alive = false;
        stopMusic();
        STA.instance.notifyDestroyed();
    }

    /** Leaves (false) or enters (true) the activation screens. */
    public static void setDirty(boolean on)
    {
        dirty = on;
    }

    /** Marks the activation as answered. */
    public static void setFlag(boolean on)
    {
        answered = on;
    }

    public static void logException()
    {
        System.out.println("GameCanvas: resource data could not be read");
    }

    // ---- save buffer ----

    public static byte readByte(int key)
    {
        // Uses only the offset; the element size in the key is ignored.
        return saveData[key >> 4];
    }

    public static void writeByte(byte value, int key)
    {
        saveData[key >> 4] = value;
    }

    /**
     * Big-endian, with the first byte sign-extended. Example: key 0x52 (offset 5, size 2) with
     * index 1 reads bytes 7 and 8; bytes 0xFF, 0x10 give -240.
     */
    public static synchronized int readValue(int key, int index)
    {
        int size = key & 15;
        int at = (key >> 4) + index * size;
        int value = saveData[at];
        for (int i = 1; i < size; i++) {
            value = (value << 8) | (saveData[at + i] & 0xFF);
        }
        return value;
    }

    /**
     * Stores the low size bytes, most significant first, and drops the higher bits. For example,
     * 300 written with size 1 reads back as 44.
     */
    public static synchronized void writeValue(int value, int key, int index)
    {
        int size = key & 15;
        int at = (key >> 4) + index * size;
        for (int i = size - 1; i >= 0; i--) {
            saveData[at + i] = (byte) value;
            value >>= 8;
        }
    }

    /** Writes the save buffer to the record store. */
    public static synchronized void commitSave()
    {
        try {
            RecordStore store = RecordStore.openRecordStore("sta", true);
            // The first commit adds the record, which a fresh store numbers 1. Later commits
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            logException();
        }
    }

    // ---- drawing ----

    public static void fillScreen(int color)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /** Horizontal blinds, 80 pixels apart and size pixels high, over the given area. */
    public static void drawShutter(int x, int y, int w, int h, int color, int size)
    {
        graphics.setColor(color);
        // Example: y 0, h 170, size 20 fills strips at 0 and 80 of height 20, and one at 160 of
        // height 10 so the last strip stays inside the area.
        for (int top = y; top < y + h; top += 80) {
            graphics.fillRect(x, top, w, Math.min(size, y + h - top));
        }
    }

    public static void drawImageFlipped(Image image, int x, int y, int anchor)
    {
        // Mirror plus a 180-degree rotation turns the image upside down.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
    }

    public static void drawImageMirrored(Image image, int x, int y, int anchor)
    {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    public static void drawImageTransformed(Image image, int x, int y, int transform)
    {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- sound ----

    /** Plays clip as the music, looping or once. */
    public static void playMusic(SoundClip clip, boolean loop)
    {
        stopMusic();
        // With volume 0 nothing plays and currentMusic stays null, so a later startMusic with the
        // same clip still plays it.
        if (clip == null || soundVolume == 0) {
            return;
        }
        currentMusic = clip;
        musicOn = true;
        musicLoops = loop;
        clip.play(loop ? -1 : 1, soundVolume);
    }

    /** Plays clip as looping music unless it already plays. */
    public static void startMusic(SoundClip clip)
    {
        // Compared by identity, so the same clip is not restarted from the beginning.
        if (clip != currentMusic) {
            playMusic(clip, true);
        }
    }

    /** Plays clip once as an effect. */
    public static void playSound(SoundClip clip)
    {
        if (clip != null && soundVolume > 0) {
            clip.play(1, soundVolume);
        }
    }

    /** Plays the music again that was stopped by a pause. */
    public static void replayMusic(SoundClip clip)
    {
        // Loops only if the last playMusic call asked for looping.
        playMusic(clip, musicLoops);
    }

    /** Stops the music. */
    public static void stopMusic()
    {
        if (currentMusic != null) {
            currentMusic.stop();
        }
        currentMusic = null;
        musicOn = false;
    }
}
