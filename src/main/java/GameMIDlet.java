/*
 * Starts the game on the phone's first startApp call and ends it through the running flag, which
 * GameCanvas's loop checks. quit clears the flag before telling the phone that the MIDlet is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. It makes the one GameCanvas current and runs its loop on a thread of
 * its own while running is set.
 */
public final class GameMIDlet extends MIDlet {

    boolean running;
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause, and the null check keeps a second canvas and a
        // second thread from starting.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.running = true;
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
        this.running = false;
    }

    final void quit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
