package engine.base.core;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A MIDI clip from the resources ("/" + name + ".mid") played through a MIDP media Player. A
 * player that can't be made or started leaves the game silent and running.
 */
public class SoundClip
{
    private final String name;
    private Player player;
    private boolean failed;

    public SoundClip(String name)
    {
        this.name = name;
    }

    /** Makes the player ready to start. */
    public final void load() throws Exception
    {
        if (player == null && !failed) {
            // Set before the steps and cleared only when all of them succeed. A clip whose loading
            // threw is not tried again.
            failed = true;
            player = Manager.createPlayer("".getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            player.realize();
            player.prefetch();
            failed = false;
        }
    }

    /** Plays from the start, loops times (-1: until stopped), at volume 0..100. */
    public final void play(int loops, int volume)
    {
        try {
            load();
            // Stop and rewind so every play starts from the beginning. Without a player the call
            // throws, the exception is dropped, and the clip stays silent.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            setVolume(volume);
            player.start();
        } catch (Exception e) {
        }
    }

    public final void setVolume(int volume)
    {
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            // The level is changed only when it differs, since the canvas calls this every frame.
            if (control != null && control.getLevel() != volume) {
                control.setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    public final void stop()
    {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public final void close()
    {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
