package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletTimerTask;

/**
 * Starts a fresh IceCream MIDlet in headless MicroEmulator for each test, through the emulator's
 * MIDlet class loader (so the game's own copies of its classes and statics are the ones reached),
 * and drives it with keys through the game's GameCanvas.
 */
public abstract class GameHarness
{
    /**
     * These are the MIDP Canvas game-action codes; action() turns them into the device's key
     * codes.
     */
    protected static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 8;
    protected ClassLoader game;
    protected Object canvas;
    private MIDlet midlet;
    private Timer timer;
    private Thread gameThread;
    /**
     * This is set once the MIDlet's context is gone. From then on, actions run on the test's
     * thread, because the timer no longer runs.
     */
    private boolean ended;

    @Before
    public void startGame() throws Exception
    {
        // Headless.main runs the MIDlet's startApp on this thread, so what it made is seen here
        Headless.main(new String[] { "unnamed.IceCream" });
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader();
        // These are read through the game's loader, because the test's own copies of these classes
        // hold other, unstarted statics.
        canvas = field(type("IceCream"), "canvas").get(null);
        timer = (Timer) field(canvas.getClass(), "timer").get(canvas);
    }

    @After
    public void stopTimer() throws Exception
    {
        // When cancel runs inside a task of the timer, that task is the timer's last, so no tick
        // can follow the test.
        onGameThread(() -> {
            timer.cancel();
            return null;
        });
    }

    /**
     * Runs an action on the game's timer thread between two ticks, so that the test's events,
     * reads and writes and the game's ticks are ordered: each sees the game's state as the
     * game's thread left it. Once the MIDlet has ended in such a step, its timer runs no more,
     * and what follows runs on the test's thread.
     */
    @SuppressWarnings("unchecked")
    protected <T> T onGameThread(Callable<T> action) throws Exception
    {
        // Nested calls from inside an action run directly, because scheduling on the busy timer
        // and waiting would deadlock.
        if (Thread.currentThread() == gameThread || ended)
            return action.call();
        // The first element is the action's value and the second anything it threw.
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        timer.schedule(new MIDletTimerTask()
        {
            public void run()
            {
                gameThread = Thread.currentThread();
                try
                {
                    result[0] = action.call();
                }
                catch (Throwable e)
                {
                    result[1] = e;
                }
                // This is checked after every step, because an action that ended the MIDlet leaves
                // a timer that would never run the next one.
                ended = null == MIDletBridge.getMIDletContext(midlet);
                // This counts down only after both results are written, so the waiting thread sees
                // them.
                done.countDown();
            }
        }, 0);
        assertTrue("the game's timer is stuck", done.await(20, TimeUnit.SECONDS));
        // Method.invoke wraps what the game threw, so it is unwrapped to report the game's own
        // exception.
        if (result[1] instanceof InvocationTargetException)
            result[1] = ((InvocationTargetException) result[1]).getCause();
        if (null != result[1])
            throw new AssertionError(result[1]);
        return (T) result[0];
    }

    protected Class<?> type(String name) throws Exception
    {
        // Short names are taken from package unnamed. Initializing in the game's loader runs its
        // static initializers there, not in the test's.
        return Class.forName(name.contains(".") ? name : "unnamed." + name, true, game);
    }

    private Field field(Class<?> c, String name) throws Exception
    {
        for (; ; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                // The search stops at the last class below Object, and the field's absence is
                // reported then.
                if (Object.class == c.getSuperclass())
                    throw e;
            }
    }

    /** Reads on the game's thread; usable in a condition. */
    private <T> T read(Callable<T> action)
    {
        try
        {
            // Checked exceptions become AssertionError so that this can run inside lambdas and
            // BooleanSupplier conditions.
            return onGameThread(action);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** A static field of a game class. */
    protected Object get(String cls, String name)
    {
        return read(() -> field(type(cls), name).get(null));
    }

    protected int num(String cls, String name)
    {
        return ((Number) get(cls, name)).intValue();
    }

    protected void set(String cls, String name, Object value) throws Exception
    {
        // Only the lookup happens on the test's thread, while the write waits for the game's
        // thread.
        Field f = field(type(cls), name);
        onGameThread(() -> {
            f.set(null, value);
            return null;
        });
    }

    /** A field of a game object. */
    protected Object member(Object target, String name)
    {
        return read(() -> field(target.getClass(), name).get(target));
    }

    /** Calls a game method on the game's timer thread, a static one when target is null. */
    protected Object call(String cls, Object target, String name, Object... args) throws Exception
    {
        // This takes the first method found with the name and argument count, searching subclass
        // first. Overloads with the same count are not told apart.
        for (Class<?> c = type(cls); null != c; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return onGameThread(() -> m.invoke(target, args));
                }
        throw new NoSuchMethodException(name);
    }

    /** A text of the game's string table. */
    protected String string(int id) throws Exception
    {
        return (String) call("Component", get("IceCream", "stringTable"), "lookupString", id);
    }

    protected int screen()
    {
        return num("GameScreen", "currentScreen");
    }

    /** Presses and releases a phone key (a key code, as the host sends it). */
    protected void key(int keyCode) throws Exception
    {
        call("GameCanvas", canvas, "keyPressed", keyCode);
        call("GameCanvas", canvas, "keyReleased", keyCode);
    }

    /** Presses the key that the device maps to a game action. */
    protected void action(int gameAction) throws Exception
    {
        key((Integer) call("javax.microedition.lcdui.Canvas", canvas, "getKeyCode", gameAction));
    }

    protected void softKey(String command) throws Exception
    {
        Object c = get("GameCanvas", command);
        // This passes the canvas as the displayable, as the host does for a soft key.
        call("GameCanvas", canvas, "commandAction", c, canvas);
    }

    protected void ok() throws Exception
    {
        softKey("okCommand");
    }

    protected void back() throws Exception
    {
        softKey("backCommand");
    }

    /** Waits until the condition holds, checked on the game's thread between two ticks. */
    protected void waitFor(BooleanSupplier condition) throws Exception
    {
        // The wait gets 20 seconds in all, with 20 ms sleeps between polls so that ticks can run.
        long end = System.currentTimeMillis() + 20000;
        while (!onGameThread(condition::getAsBoolean))
        {
            assertTrue("timed out on screen " + screen(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected void waitForScreen(int screen) throws Exception
    {
        waitFor(() -> screen() == screen);
    }

    /** Skips the splash screens with a key each, as a player may. */
    protected void toMainMenu() throws Exception
    {
        // the check and the key are one step, so that no splash times out to the menu between them
        while (onGameThread(() -> {
            // Screen 4 is the main menu, where the loop stops.
            if (4 == screen())
                return false;
            action(FIRE);
            return true;
        }))
            Thread.sleep(50);
    }

    /** The tag of the focused item of the current screen. */
    protected int focusedTag() throws Exception
    {
        return onGameThread(() -> {
            Object active = member(get("IceCream", "menuScreen"), "activeChild");
            // -1 stands for nothing focused and never matches a tag.
            return null == active ? -1 : (Integer) member(active, "tag");
        });
    }

    /** Moves the focus down the current menu to the item with the tag and activates it. */
    protected void choose(int tag) throws Exception
    {
        // At most 12 presses. An item further down, or one not on the screen, fails the check
        // below.
        for (int n = 0; n < 12 && focusedTag() != tag; n++)
            action(DOWN);
        assertTrue("no item " + tag + " on screen " + screen(), focusedTag() == tag);
        action(FIRE);
    }

    /** The text of a field of the current screen. */
    protected String text(int tag) throws Exception
    {
        return onGameThread(() -> {
            Object c = call("Component", get("IceCream", "menuScreen"), "findChild", tag);
            return null == c ? null : (String) member(c, "text");
        });
    }

    /** Main menu, Play with no save, the new-level screen, Continue, and the game menu. */
    protected void newGame() throws Exception
    {
        toMainMenu();
        choose(201);
        waitForScreen(19);
        ok();
        waitForScreen(22);
    }

    /** Turns the tutorial setting off through the Settings screen. */
    protected void tutorialOff() throws Exception
    {
        toMainMenu();
        choose(203);
        waitForScreen(14);
        choose(263);
        back();
        waitForScreen(4);
    }

    /** Open shop from the game menu: the day starts. */
    protected void openShop() throws Exception
    {
        choose(230);
        waitFor(() -> null != get("IceCream", "shopScreen"));
    }

    /** Types digits on the keypad. */
    protected void typeDigits(String digits) throws Exception
    {
        for (char c : digits.toCharArray())
            key(c);
    }

    /** A copy of an int array of a game class, as the game's thread has it. */
    protected int[] ints(String cls, String name)
    {
        // The copy is made on the game's thread, so later ticks cannot change it.
        return read(() -> ((int[]) get(cls, name)).clone());
    }

    protected int mode()
    {
        return num("IceCream", "shopMode");
    }

    /** The first slot whose customer waits, or -1. */
    protected int waiting()
    {
        // Each of the 4 slots counts as waiting while its state is 1.
        for (int slot = 0; slot < 4; slot++)
            if (1 == ints("ConeShopScreen", "slotStates")[slot])
                return slot;
        return -1;
    }

    /** Waits for a customer, picks it and builds its one-cone order; returns the slot. */
    protected int pickAndBuild() throws Exception
    {
        waitFor(() -> waiting() >= 0);
        int waiting = waiting();
        while (num("ConeShopScreen", "activeSlot") != waiting)
            action(num("ConeShopScreen", "activeSlot") < waiting ? RIGHT : LEFT);
        action(FIRE);
        assertEquals(512, mode());
        int slot = num("ConeShopScreen", "activeSlot");
        int cone = onGameThread(() -> ((int[][]) get("ConeShopScreen", "slotCones"))[slot][0]);
        // Cones count from 1 and the selection starts on the first, so cone 3 takes two RIGHT
        // presses.
        for (int n = 1; n < cone; n++)
            action(RIGHT);
        action(DOWN);
        // This waits until selectedCones[0] holds the cone rather than checking it once.
        waitFor(() -> cone == ints("ConeShopScreen", "selectedCones")[0]);
        return slot;
    }
}
