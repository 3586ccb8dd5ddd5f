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

        if (gameScreen == null) {
            this.gameScreen = new GameScreen(this, Display.getDisplay(this));
            ((GameCanvas) gameScreen).start2();
        }
        ((GameCanvas)gameScreen).resume();
    }
    protected void pauseApp() {
        GameCanvas.pause();
    }
    protected void destroyApp(boolean b) {
        if (gameScreen != null) {
            GameCanvas.stopLoop();
        }
    }
}
