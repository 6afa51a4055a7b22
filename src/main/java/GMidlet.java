import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMidlet extends MIDlet {

    static GMidlet app = null;
    static MainCanvas canvas = null;
    public static String version = "0.0.0";
    static String siteUrl;

    static boolean ready = false;
    /**
     * Full version rather than demo; nothing sets it, so the demo limits stay in force.
     */
    static boolean isFull = false;

    /**
     * Loads the string table before anything else, so a missing or malformed resource only prints
     * a trace and leaves the table unfilled.
     */
    public GMidlet() {
        // loading language
        try {
            StringLoader.load("/lng");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // check some restrictions (flags)
        ready = checkFlags();

        // loading some settings
        version = getAppProperty("MIDlet-Version");
        // getAppProperty returns null when the descriptor lacks the key; this keeps version
        // non-null for later string use.
        if (null == version) {
            version = "1.0.0";
        }
        siteUrl = getAppProperty("SiteURL");

    } // end of the constructor

    /**
     * Once the platform accepts the request (returns true) the MIDlet destroys itself;
     * MainCanvas.linkFailed is cleared on any non-throwing call, even one that returned false.
     */
    public final void openUrl(String url) {
        boolean accepted = false;
        if (null != url) {
            try {
                accepted = platformRequest(url);
                Thread.sleep(100);
                MainCanvas.linkFailed = false;
            } catch (Exception e) {
                MainCanvas.linkFailed = true;
                System.out.println("error: toBrowser ()");
            }
            if (accepted) {
                this.destroyApp(true);
            }
        }
    }

    /**
     * The first start builds the canvas and its thread; later starts after a pause only reshow the
     * canvas and resume it.
     */
    public final void startApp() {
        if (null == app) {
            app = this;
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.resume();
        }
    }

    /**
     * Relies on startApp having run first, since canvas is null before that and again after
     * destroyApp.
     *
     * Like hideNotify, it marks the canvas suspended unless a link is being opened, so after a
     * restore a key resumes it in handleResume.
     */
    public final void pauseApp() {
        if (!canvas.paused) {
            canvas.pause();
        }
        if (!MainCanvas.connecting) {
            MainCanvas.suspended = true;
        }
    }

    /**
     * Statics are cleared so that a fresh startApp would rebuild the canvas instead of resuming a
     * released one.
     */
    public final void destroyApp(boolean unconditional) {
        MainCanvas.freeImages();
        app = null;
        canvas = null;
        notifyDestroyed();
    }

    private static boolean alwaysOk() {
        return true;
    }

    /**
     * Every branch returns true, so ready is always true.
     */
    private boolean checkFlags() {
        boolean result = false;
        if (alwaysOk() || alwaysOk() || alwaysOk()) {
            result = true;
        }
        return result;
    }

} // end of class
