package unnamed;

import java.util.Vector;

/**
 * The speaker: plays, loops, stops, pauses and resumes sounds; silent while disabled or where the
 * machine has no audio.
 */
public final class SoundEffects {
    private static boolean enabled = true;
    /** Every sound played and not closed since, for stopAll. */
    private static final Vector played = new Vector();
    /** The sounds pause stopped, for resume. */
    private final Vector paused = new Vector();

    public static void setEnabled(boolean enabled) {
        SoundEffects.enabled = enabled;
        if (!enabled) {
            stopPlayed();
        }
    }

    private static void stopPlayed() {
        for (int i = 0; i < played.size(); i++) {
            ((Sound) played.elementAt(i)).stop();
        }
    }

    public final void play(Sound sound) { start(sound, 1); }

    public final void playLoop(Sound sound) { start(sound, -1); }

    private void start(Sound sound, int count) {
        if (!enabled) {
            return;
        }
        // Rewinding first makes each start begin at time 0 with its own count.
        sound.rewind(count);
        sound.play();
        // played holds each sound once however often it starts.
        if (!played.contains(sound)) {
            played.addElement(sound);
        }
    }

    public final void stop(Sound sound) { sound.stop(); }

    public final void stopAll() {
        stopPlayed();
        paused.removeAllElements();
    }

    public final void pause() {
        for (int i = 0; i < played.size(); i++) {
            Sound sound = (Sound) played.elementAt(i);
            // Only sounds still playing are stopped and kept, so resume does not restart ones that
            // ended.
            if (sound.state == 2) {
                sound.stop();
                paused.addElement(sound);
            }
        }
    }

    public final void resume() {
        // While disabled, resume plays nothing, and the paused list is dropped all the same.
        for (int i = 0; enabled && i < paused.size(); i++) {
            ((Sound) paused.elementAt(i)).play();
        }
        paused.removeAllElements();
    }

    /** Forgets a closed sound. */
    static void forget(Sound sound) {
        played.removeElement(sound);
    }
}
