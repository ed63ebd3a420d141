/*
 * Turns platform input and timing into events for Component: key presses, releases and repeats,
 * the OK and BACK soft commands, and a 40 ms timer tick. Each tick serves a static queue of
 * delayed listeners and, while repaintEnabled is set, also repaints the canvas. The queue arrays
 * and the pause clock are static, so every caller shares one queue. hideNotify and showNotify
 * pause and resume that clock, so time spent in the background does not count toward any delay.
 * While progress is above zero, paint draws only a loading bar instead of the component tree.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener
{
    public IceCream midlet;
    public static boolean repaintEnabled = false;
    /**
     * Runs tick every 40 ms for as long as the canvas lives.
     */
    private Timer timer;
    public static boolean timingPaused = false;
    /**
     * Set by the first pauseTiming call, then read by resumeTiming to measure how long the pause
     * lasted.
     */
    private static long pauseStart;
    /**
     * Both commands are static, so setCommands on any canvas replaces the pair that every canvas
     * shares.
     */
    private static Command okCommand = null;
    private static Command backCommand = null;
    /**
     * Key code of the most recent press, kept so hideNotify can send a release for it; it is -1
     * before any key is pressed.
     */
    private int lastKey = -1;
    /**
     * drawProgressBar fills progress/progressMax of the bar, and any value above zero switches
     * paint over to the bar.
     */
    public int progress = 0;
    public int progressMax = 1;

    /**
     * Marks the time the app goes to the background. Calling it again while paused
     * keeps the first pause time.
     */
    public static final void pauseTiming()
    {
        if (false == timingPaused)
        {
            timingPaused = true;
            pauseStart = System.currentTimeMillis();
        }

        if ((GameScreen.currentScreen == 11) ||
                (GameScreen.currentScreen == 12))
        {
            // press and release key 8 on these screens
            Component.dispatchEvent(null, 513, 0, Canvas.KEY_NUM8);
            Component.dispatchEvent(null, 514, 0, Canvas.KEY_NUM8);
        }
    }

    public static final void resumeTiming()
    {
        if (true == timingPaused)
        {
            timingPaused = false;
            // Adding the pause length to each queued start time makes the delayed listeners skip
            // the pause; e.g. an entry started at T with 3000 ms paused acts as if it started at
            // T+3000.
            int elapsedTime = (int)(System.currentTimeMillis() - pauseStart);

            for (int n = 0; n < queueSize; n++)
                queueTimes[n] += elapsedTime;
        }
    }

    /**
     * Sends a release for the last key pressed, so a key held when the canvas was hidden is not
     * left down; when a shop screen exists it gets event 274 instead.
     */
    public final void hideNotify()
    {
        pauseTiming();

        if (null != IceCream.shopScreen)
        {
            IceCream.shopScreen.handleEvent(274, 0, 0);
        }
        else if (((lastKey >= Canvas.KEY_NUM0) &&
                      (lastKey <= Canvas.KEY_NUM9)) ||
                (Canvas.KEY_STAR == lastKey) ||
                (Canvas.KEY_POUND == lastKey))
        {
            // Digit, star and pound keys are released with game action 0, and other keys with
            // their game action.
            Component.dispatchEvent(null, 514, 0, lastKey);
        }
        else
        {
            Component.dispatchEvent(null, 514, getGameAction(lastKey), lastKey);
        }
    }

    public final void showNotify()
    {
        if (null != IceCream.shopScreen)
            IceCream.shopScreen.handleEvent(275, 0, 0);
        resumeTiming();
    }

    public final void setCommands(String backName, String okName)
    {
        // Both old commands are removed before the new ones are built; a null name leaves that
        // command off and its field null.
        removeCommand(okCommand);
        removeCommand(backCommand);

        if (null != okName)
        {
            okCommand = new Command(okName, Command.OK, 1);
            addCommand(okCommand);
        }
        else
            okCommand = null;

        if (null != backName)
        {
            backCommand = new Command(backName, Command.BACK, 1);
            addCommand(backCommand);
        }
        else
            backCommand = null;
    }

    public GameCanvas(IceCream midlet)
    {
        // Both soft commands start with a single-space label until setCommands gives them names.
        okCommand = new Command(" ", Command.OK, 1);
        addCommand(okCommand);
        backCommand = new Command(" ", Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
        this.midlet = midlet;
        this.timer = new Timer();

        TimerTask task =
                new TimerTask()
                {
                    public final void run()
                    {
                        // RuntimeExceptions are swallowed because an uncaught exception would end
                        // the Timer thread and stop all later ticks.
                        try
                        {
                            GameCanvas.tick(); // process timed listeners

                            if (GameCanvas.repaintEnabled)
                                GameCanvas.this.repaint(); // repaint
                        }
                        catch (RuntimeException e)
                        {
                        }
                    }
                };

        // The first run comes after 40 ms and then every 40 ms, about 25 ticks a second.
        this.timer.schedule(task, 40, 40);
    }

    public final void stepProgress()
    {
        progress++;

        repaint(0, 0, getWidth(), getHeight());

        // serviceRepaints makes the pending paint finish before this returns, so the bar advances
        // even while the caller keeps the thread busy loading.
        serviceRepaints();
    }

    private void drawProgressBar(Graphics g)
    {
        // The frame is a 10-pixel-high black box ending 4 pixels above the bottom, with a 2-pixel
        // border around the white track.
        int yPos = getHeight() - 4;
        g.setColor(0x000000);
        g.setClip(5, yPos - 10, getWidth() - 10, 10);
        g.fillRect(5, yPos - 10, getWidth() - 10, 10);
        g.setColor(0xffffff);
        g.fillRect(7, yPos - 8, getWidth() - 14, 6);
        // Example: on a 240-pixel-wide screen the track is 226 wide, so progress 3 of progressMax
        // 10 fills 678/10 = 67 pixels. The clamp below keeps progress past progressMax inside the
        // frame.
        int bar = ((getWidth() - 14) * progress) / progressMax;

        if (bar > (getWidth() - 14))
            bar = getWidth() - 14;

        g.setColor(0xff0000);
        g.fillRect(7, yPos - 8, bar, 6);
    }

    public final void paint(Graphics g)
    {
        if (progress > 0)
            drawProgressBar(g);
        else
            Component.paintAll(g);
    }

    public final void commandAction(Command c, Displayable d)
    {
        int type = c.getCommandType();

        // BACK and OK become events 517 and 518, with the command type as the first argument;
        // other command types are ignored.
        if (Command.BACK == type)
        {
            Component.dispatchEvent(null, 517, type, 0);

            return;
        }

        if (Command.OK == type)
            Component.dispatchEvent(null, 518, type, 0);
    }

    public final void keyPressed(int key)
    {
        lastKey = key;
        Component.dispatchEvent(null, 513, getGameAction(key), key);
    }

    public final void keyReleased(int key)
    {
        Component.dispatchEvent(null, 514, getGameAction(key), key);
    }

    public final void keyRepeated(int key)
    {
        Component.dispatchEvent(null, 515, getGameAction(key), key);
    }

    public static final void setRepaintEnabled(boolean b)
    {
        repaintEnabled = b;
    }

    public final void quitGame()
    {
        midlet.exitApp();
    }

    /**
     * Three parallel arrays indexed together, with queueSize live entries packed at the front.
     */
    private static final int QUEUE_SIZE = 8;
    private static int queueSize = 0;
    private static int[] queueDelays = new int[QUEUE_SIZE];
    private static long[] queueTimes = new long[QUEUE_SIZE];
    private static Component[] queueListeners = new Component[QUEUE_SIZE];

    public static final void addDelayedListener(Component listener, int delay)
    {
        // A full queue drops the new listener without notice; the same listener may be queued more
        // than once.
        if (QUEUE_SIZE == queueSize)
            return;

        queueTimes[queueSize] = System.currentTimeMillis();
        queueDelays[queueSize] = delay;
        queueListeners[queueSize] = listener;
        queueSize++;
    }

    private static void processDelayedListeners()
    {
        if (0 == queueSize)
            return;

        long now = System.currentTimeMillis();

        for (int n = 0; n < queueSize; n++)
        {
            long elapsedTime;

            // An entry fires only once elapsed time is strictly greater than its delay, then its
            // clock restarts, so it repeats until removed; e.g. with a delay of 100 and 40 ms
            // ticks it fires near 120 ms with elapsed 120.
            if (((elapsedTime = now - queueTimes[n]) > queueDelays[n]))
            {
                queueListeners[n].handleEvent(516, (int)elapsedTime, queueDelays[n]);
                queueTimes[n] = now;
            }
        }
    }

    public static final void removeListener(Component listener)
    {
        for (int n = 0; n < queueSize; n++)
            if (queueListeners[n] == listener)
            {
                int entriesAfter = queueSize - (n + 1);

                if (entriesAfter > 0)
                {
                    System.arraycopy(queueDelays, n + 1, queueDelays, n,
                            entriesAfter);
                    System.arraycopy(queueTimes, n + 1, queueTimes, n,
                            entriesAfter);
                    System.arraycopy(queueListeners, n + 1, queueListeners, n,
                            entriesAfter);
                }

                // Stepping n back re-checks the entry that was shifted into slot n, so every copy
                // is removed; e.g. [A,B,A] minus A becomes [B,A] and then [B].
                n--;
                queueSize--;
            }
    }

    /**
     * Called from the Timer thread, not from the UI thread.
     */
    public static final void tick()
    {
        processDelayedListeners();
    }
}
