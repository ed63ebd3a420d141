/*
 * Tests the leaderboard screens against a Python HTTP stub started once for the class on a free
 * port, with the game's HTTP requests routed to it by the proxy properties. The tests make a
 * profile on the keypad and submit its score, meet a name the stub already has, view and delete a
 * profile with its saves, and see the error screen when nothing answers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The leaderboard, against the stand-in for the high-score server (stubs/highscores.py). */
public class LeaderboardTest extends GameHarness
{
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // script can bind it.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/highscores.py", "" + port).inheritIO().start();
        // Polls up to 100 times, 50 ms apart, until the script accepts a connection; if it never
        // does, the loop just ends and the tests go on.
        for (int n = 0; n < 100; n++)
            try
            {
                new java.net.Socket("127.0.0.1", port).close();
                break;
            }
            catch (java.io.IOException e)
            {
                Thread.sleep(50);
            }
    }

    @AfterClass
    public static void stopServer()
    {
        server.destroy();
    }

    @Before
    public void throughTheStandIn()
    {
        // Set before every test, because standInDownLeadsToNetErr points http.proxyPort at a port
        // nobody listens on.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
    }

    private void toLeaderboard() throws Exception
    {
        toMainMenu();
        choose(202);
        waitForScreen(5);
    }

    /** Creates a profile: Submit score without one opens Create profile, the name is typed. */
    private void createProfile(String keys, int resultScreen) throws Exception
    {
        // With no profile yet, item 255 opens the name entry on screen 6.
        choose(255);
        waitForScreen(6);
        typeDigits(keys);
        ok();
        // resultScreen is 5 when the stub accepts the name and 7 when it already knows it.
        waitForScreen(resultScreen);
    }

    @Test
    public void profileTypedOnTheKeypadSubmitsItsScoreToTheHighScores() throws Exception
    {
        toLeaderboard();
        assertEquals(string(210), text(0xff));
        // B is 2 twice, O is 6 three times, # a space
        createProfile("22666#22", 5);
        assertEquals("BO B", get("IceCream", "playerName"));
        choose(255);
        // With a profile, item 255 submits the score and shows screen 41.
        waitForScreen(41);
        back();
        waitForScreen(5);
        choose(254);
        waitForScreen(10);
        // The new profile is listed with 0 specials and the starting $100, in the
        // name-then-"specials / $dollars" form that parseHighScores builds.
        assertTrue(text(0xed).contains("BO B\n0 / $100\n"));
    }

    @Test
    public void takenNameLeadsToCreateDup() throws Exception
    {
        // Registers AL with the stub directly, reading the reply to its end, so that the game's
        // later request for the same name finds it taken.
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/?cmd=cu&playername=AL").openStream())
        {
            while (-1 != in.read())
                ;
        }
        toLeaderboard();
        // 2 is A and 555 is L, so the game asks for AL and lands on screen 7.
        createProfile("2555", 7);
    }

    @Test
    public void profileIsViewedThenDeletedWithTheSaves() throws Exception
    {
        toLeaderboard();
        choose(255);
        waitForScreen(6);
        // T and O, then back before the O, where I (4 thrice) and A go in; Back takes the A
        key('8');
        action(RIGHT);
        typeDigits("666");
        action(RIGHT);
        action(LEFT);
        typeDigits("4442");
        // Back removes the A just typed, leaving TIO.
        back();
        ok();
        waitForScreen(5);
        choose(256);
        waitForScreen(9);
        assertEquals("TIO", text(0xed));
        back();
        waitForScreen(5);
        // A save is written first so that deleting the profile can be seen removing it too.
        call("IceCream", null, "saveProgress", false);
        choose(257);
        waitForScreen(40);
        choose(269);
        waitForScreen(5);
        assertNull(get("IceCream", "playerName"));
        assertFalse((Boolean) call("IceCream", null, "saveExists"));
    }

    @Test
    public void standInDownLeadsToNetErr() throws Exception
    {
        try (ServerSocket free = new ServerSocket(0))
        {
            // The port is freed again before the game connects, so the request fails and screen 38
            // follows.
            System.setProperty("http.proxyPort", "" + free.getLocalPort());
        }
        toLeaderboard();
        choose(254);
        waitForScreen(38);
    }
}
