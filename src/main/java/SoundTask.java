/**
 * Runs GameUtils.startSound with the stored sound index, loop count and background flag.
 */
public final class SoundTask implements Runnable {
    int soundIndex;
    int loops;
    boolean background;

    public final void run() {
        GameUtils.startSound(soundIndex, loops, background);
    }
}
