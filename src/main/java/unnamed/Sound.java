package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One sound from the jar through an MMAPI Player. state: 0 not prepared, 1 prepared, 2 playing.
 * Where no player can be made (no audio device) the sound stays silent but its state still follows
 * play and stop, so the game runs the same.
 */
public final class Sound implements PlayerListener {
    public String name;
    public int state;
    private final String path;
    private Player player;
    /** A looping player reports each end of the media: it still plays on. */
    private boolean looping;

    public Sound(String path, String name) {
        this.path = path;
        this.name = name;
    }

    /** Realizes and prefetches the player; state becomes 1. */
    public final void prepare() {
        if (state != 0) {
            return;
        }
        // state is set before the attempt. A player that cannot be made leaves state 1 with no
        // player, and it is never tried again.
        state = 1;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path + name),
                    name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            player = null;
        }
    }

    public final void play() {
        prepare();
        // state follows play even with no player, so the game sees the sound as playing.
        state = 2;
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
                // Silent
            }
        }
    }

    /** Sets the play count (-1 endless) and the position back to the start. */
    final void rewind(int count) {
        prepare();
        // While looping, playerUpdate ignores each end of media, so state stays 2.
        looping = count < 0;
        if (player != null) {
            try {
                // A started player rejects setLoopCount with IllegalStateException, so it is
                // stopped first.
                player.stop();
                player.setLoopCount(count);
                player.setMediaTime(0);
            } catch (Exception e) {
                // Silent
            }
        }
    }

    final void stop() {
        if (state == 2) {
            state = 1;
        }
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // Silent
            }
        }
    }

    final void close() {
        stop();
        if (player != null) {
            player.close();
            player = null;
        }
        state = 0;
    }

    /** Length in seconds, 0 when unknown. */
    public final float getDuration() {
        prepare();
        long micros = player != null ? player.getDuration() : Player.TIME_UNKNOWN;
        // Player.TIME_UNKNOWN is negative and gives 0. 2,500,000 microseconds gives 2.5.
        return micros > 0 ? micros / 1e6f : 0;
    }

    public final void playerUpdate(Player p, String event, Object data) {
        // A sound played once goes back to prepared at its end, so pause leaves it out.
        if (!looping && PlayerListener.END_OF_MEDIA.equals(event)) {
            state = 1;
        }
    }
}
