/*
 * Passes the host's key, paint and hide events to GameUtils.instance and runs the frame loop on
 * the thread that startApp creates. ensureInstance makes at most one canvas, and active is the
 * only signal that stops run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The full-screen canvas: hands the host's calls to GameUtils.instance and runs the game loop.
public final class GameCanvas extends Canvas implements Runnable {
    static GameCanvas instance;
    static boolean active = true;
    static int deviceId = 0;

    private GameCanvas() {
        setFullScreenMode(true);
    }

    static void ensureInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
    }

    static Display getDisplay() {
        return Display.getDisplay(BoxALMidlet.midlet);
    }

    protected void keyPressed(int keyCode) {
        int action = GameUtils.getGameAction(keyCode);
        // Game actions 3 and 4 go to softKeyPressed, with true meaning 4; every other key code
        // reaches keyPressed unchanged.
        if (action == 3 || action == 4) {
            GameUtils.instance.softKeyPressed(action == 4);
        } else {
            GameUtils.instance.keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        GameUtils.instance.keyReleased(keyCode);
    }

    protected void paint(Graphics g) {
        GameUtils.instance.paint(g);
    }

    protected void hideNotify() {
        GameUtils.instance.hideNotify();
    }

    public void run() {
        while (active) {
            GameUtils.instance.update();
            repaint();
            // Waits until the repaint has been painted, so the next update never runs while a
            // frame is still being drawn.
            serviceRepaints();
            try {
                Thread.sleep(GameUtils.getFrameDelay());
            } catch (InterruptedException e) {
            }
        }
    }
}
