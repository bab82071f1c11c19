/*
 * MIDlet that runs an App session before the game. The first startApp starts App with begin, and
 * later calls show the game logo only after restartApp or exitApp clears the shared running flag.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends GameApp {
    private static boolean running;
    private boolean started;

    /**
     * GameApp.quit calls this to start App again; any other MIDlet just ends.
     */
    public static void launchWrapper(MIDlet m) {
        if (m instanceof WRAPPER) {
            WRAPPER w = (WRAPPER)m;
            running = true;
            App a = new App(m);
            a.setKey("YOUR_APP_ID");
            a.attach(w);
            a.start();
        } else {
            m.notifyDestroyed();
        }
    }

    public final void exitApp() {
        running = false;
        this.notifyDestroyed();
    }

    public void startApp() {
        if (this.started) {
            if (!running) {
                try {
                    super.startApp();
                }
                catch (Exception ex) {
                }
            }
            return;
        }
        running = true;
        this.started = true;
        App a = new App(this);
        a.setKey("YOUR_APP_ID");
        a.attach(this);
        a.begin();
    }

    public final void restartApp() {
        running = false;
        try {
            // Reloading images also sets GameApp.midlet, which startApp needs to show the logo.
            this.loadImages();
        }
        catch (Exception ex) {
            throw new Error(ex.toString());
        }
        try {
            this.startApp();
        }
        catch (Exception ex2) {
            throw new Error(ex2.getMessage());
        }
    }
}
