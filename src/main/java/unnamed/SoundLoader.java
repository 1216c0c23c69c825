package unnamed;

import java.util.Vector;

/**
 * Loads sounds of a scene and releases them together.
 */
public final class SoundLoader {
    private final Vector sounds = new Vector();

    /**
     * Every sound made here is kept until clear, whether or not prepare readied it at once.
     */
    public final Sound load(String path, String name, boolean prepare) {
        Sound sound = new Sound(path, name);
        if (prepare) {
            sound.prepare();
        }
        sounds.addElement(sound);
        return sound;
    }

    /** Stops and closes every sound loaded. */
    public final void clear() {
        for (int i = 0; i < sounds.size(); i++) {
            Sound sound = (Sound) sounds.elementAt(i);
            sound.close();
            SoundEffects.forget(sound);
        }
        // Emptied only after the loop, so the indexes stay valid while each sound is closed.
        sounds.removeAllElements();
    }
}
