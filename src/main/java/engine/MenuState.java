package engine;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player: one track at a time, read from /track.mid. Where the host plays no sound the
 * calls do nothing.
 */
public class MenuState {
    private Player player;

    /** Plays the named track ("menu" or "gate") in place of the current one; n is always 1. */
    public void open(String track, boolean loop, int n) {
        close();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
            if (loop)
                player.setLoopCount(-1);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    /** Stops and releases the current track. */
    public void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}
