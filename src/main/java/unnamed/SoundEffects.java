package unnamed;

/**
 * The speaker: plays, loops, stops, pauses and resumes sounds; silent while disabled or where the
 * machine has no audio.
 */
public final class SoundEffects {
    public static void setEnabled(boolean enabled) { }
    public final void play(Sound sound) { }
    public final void playLoop(Sound sound) { }
    public final void stop(Sound sound) { }
    public final void stopAll() { }
    public final void pause() { }
    public final void resume() { }
}
