/*
 * Keeps the MIDlet and the static settings that the rest of the game reads, and turns the host's
 * lifecycle calls into game calls. startApp creates the GameScreen, shows GameCanvas.instance and
 * starts its loop thread, but only while GameUtils.instance is null, so a resume after pauseApp
 * keeps the game that is already running. pauseApp sets paused and calls the game's hideNotify.
 * destroyApp only clears GameCanvas.active.
 */
import javax.microedition.midlet.MIDlet;

public class BoxALMidlet extends MIDlet {
    /**
     * Set in the constructor; GameCanvas.getDisplay finds the Display through it.
     */
    static BoxALMidlet midlet;

    // screen size: the canvas size unless forced
    static boolean bForceScreenSize = false;
    static int forcedWidth = 176;
    static int forcedHeight = 220;
    static boolean bFixedScreenSize = false;

    // how this phone plays sounds (GameUtils)
    static boolean bInfSoundReload = false;
    static boolean bInfSoundReloadAll = false;
    static boolean bInfSoundStopBefore = false;
    static boolean bInfSoundRealize = false;
    static boolean bInfSoundPrefetch = false;
    static boolean bInfSoundDeallocate = false;
    static boolean bInfSoundLoopfix = false;
    static boolean bInfSoundVolume = false;
    static boolean bInfSoundThreaded = false;
    static boolean bInfSoundBeeps = false;
    static boolean bInfSoundAlerts = false;
    static int infSoundMaxVolume = 100;
    static int toneMaxNote = 127;
    static int toneMinNote = 0;
    static int toneMinDuration = 0;
    static int toneMaxVolume = 100;

    static boolean paused = false;
    static boolean soundEnabled = false;
    static boolean vibrateEnabled = false;
    static boolean noVibration = false;

    public BoxALMidlet() {
        midlet = this;
    }

    protected void startApp() {
        paused = false;
        if (GameUtils.instance == null) {
            new GameScreen();
            GameCanvas.getDisplay().setCurrent(GameCanvas.instance);
            new Thread(GameCanvas.instance).start();
        }
    }

    // the phone hides the game: it pauses until a key is pressed
    protected void pauseApp() {
        paused = true;
        GameUtils.instance.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        // The loop in GameCanvas.run stops at its next check of active, so the frame under way
        // still finishes.
        GameCanvas.active = false;
    }
}
