package app.core.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.battle.GameState;
import app.battle.MenuScreen;
import app.sprite.Game2;

/**
 * The MIDlet: creates the canvas once, shows it and hands the title screen to the game loop.
 */
public final class AppCore extends MIDlet {
    /**
     * Set by the constructor, which the phone runs before startApp.
     */
    public static AppCore instance;
    /**
     * startApp runs again each time the phone resumes the MIDlet, and this keeps the setup to the
     * first run.
     */
    private boolean started;

    public AppCore() {
        instance = this;
    }

    protected void startApp() {
        // The canvas comes first: Component's images and GameStrings' version text are read
        // through it when those classes initialise.
        Game2 game = Game2.getInstance(this);
        // Only on the first start: on a later one the phone has kept the canvas current, and
        // setting it again would show and then hide it, leaving the loop paused.
        if (!started) {
            started = true;
            Display.getDisplay(this).setCurrent(game);
            GameState.loadSettings();
            GameState.loadSlotNames();
            // MenuScreen sets itself up in update(), which the loop runs for a deferred screen.
            game.setScreen(new MenuScreen());
        }
    }

    /**
     * Nothing is stopped or released here.
     */
    protected void pauseApp() {
    }

    // The loop ends and then calls notifyDestroyed.
    protected void destroyApp(boolean unconditional) {
        Game2.canvas.exit();
    }
}
