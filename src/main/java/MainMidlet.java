/*
 * Drives the MIDlet lifecycle: the first startApp builds and starts one shared GameScreen, every
 * startApp resumes it, and pause and destroy forward to static GameCanvas calls.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet entry point.
 */
public class MainMidlet extends MIDlet {

    static GameScreen gameScreen = null;

    /** Set once initialize() has run for the first time */
    private boolean bDidInit = false;

    public void initialize() {
        if (bDidInit) {
            // Already done
            return;
        }
        bDidInit = true;
    }

    protected void startApp() {
        initialize();

        // startApp runs again after each pauseApp, so the screen is created and started only once.
        if (gameScreen == null) {
            gameScreen = new GameScreen(this, Display.getDisplay(this));
            gameScreen.start();
        }
        gameScreen.resume();
    }
    protected void pauseApp() {
        GameCanvas.pause();
    }
    protected void destroyApp(boolean b) {
        // The loop is stopped only if a screen was ever created.
        if (gameScreen != null) {
            GameCanvas.stopLoop();
        }
    }
}
