package platform;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.IceCream;

/**
 * Ties the MIDlet to the phone: starts and resumes it, shows its canvas and ends it.
 */
public final class GameHost
{
    /**
     * Must be set before resume or quit is called, since both call through it.
     */
    public static IceCream midlet;
    public static final GameHost instance = new GameHost();

    /**
     * Builds the game on the first call; after a pause it only restarts the timing.
     */
    public void resume()
    {
        midlet.initialize();
    }

    public static void setDisplay(Display display, Displayable canvas)
    {
        display.setCurrent(canvas);
    }

    public static void quit(int reason)
    {
        midlet.notifyDestroyed();
    }
}
