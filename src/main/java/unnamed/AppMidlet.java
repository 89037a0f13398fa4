package unnamed;

import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts; every other class reaches it through instance.
public final class AppMidlet extends MIDlet {
    /**
     * Set in the constructor, so the MIDlet is reachable before startApp runs.
     */
    public static AppMidlet instance;

    private boolean started;

    public AppMidlet() {
        instance = this;
    }

    protected final void startApp() {
        // The game is started once; later calls come after pauseApp and resume it.
        if (started) {
            GameLoop.resume();
            return;
        }

        // Set first, so a later startApp only resumes the loop.
        started = true;
        GameLoop.start(this);
        GameController.readAppProperties();
        GameController.init();
    }

    protected final void pauseApp() {
        GameLoop.pause();
    }

    protected final void destroyApp(boolean unconditional) {
        GameController.shutdown();
    }
}
