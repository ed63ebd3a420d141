/*
 * Checks the rules of the game by setting its statics and calling its methods directly instead of
 * playing through the screens: money formatting, parsing the high-score reply, order rating, level
 * goals and day limits, the outcomes of Next day, the month roll, saving and loading, and dated
 * events. Most tests call newGame first so that the shop's state exists, and jump to a screen with
 * navigate where one is needed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the jobs rest on, checked in the running game. */
public class RulesTest extends GameHarness
{
    @Test
    public void moneyIsShownInWholeDollars() throws Exception
    {
        newGame();
        // Cents are dropped toward zero: 10099 gives $100, and -1299 gives $-12, not $-13.
        assertEquals("$100", call("GameScreen", null, "formatMoney", 10099));
        assertEquals("$-12", call("GameScreen", null, "formatMoney", -1299));
    }

    @Test
    public void highScoreReplyGivesNamesThenSpecialsAndDollars() throws Exception
    {
        newGame();
        // The second number packs specials in its top byte and dollars in its low bytes:
        // 2130706532 is 0x7F000064, 127 specials shown as 99 and $100.
        StringBuffer reply = new StringBuffer("AL|83889280|\nBO|2130706532|\nCY|7|\nno bar here\nDI|1|\n");
        set("GameScreen", "responseBuffer", reply);
        // parseHighScores reads the static responseBuffer and writes highScoreList; DI comes after
        // the line without '|' and is left out.
        call("GameScreen", get("IceCream", "menuScreen"), "parseHighScores");
        // 0x05000C80 is 5 specials and $3200; the count is capped at 99; a line without '|' ends it
        assertEquals("AL\n5 / $3200\nBO\n99 / $100\nCY\n0 / $7\n", get("IceCream", "highScoreList"));
        StringBuffer many = new StringBuffer();
        for (int n = 0; n < 12; n++)
            many.append("P").append(n).append("|1|\n");
        set("GameScreen", "responseBuffer", many);
        call("GameScreen", get("IceCream", "menuScreen"), "parseHighScores");
        // Twelve entries of two lines each are cut to 20 lines, so only ten are kept.
        assertEquals(20, ((String) get("IceCream", "highScoreList")).split("\n").length);
    }

    /** Puts one order in slot 0, picks the given items and serves it; returns the rating. */
    private int serve(int flavor, int patience, int[] cones, int[] mixIns, int[] picked, int[] pickedMixIns)
            throws Exception
    {
        // set up and served in one step of the game's thread
        return onGameThread(() -> {
            set("ConeShopScreen", "activeSlot", 0);
            ((int[]) get("ConeShopScreen", "slotStates"))[0] = 1;
            ((int[]) get("ConeShopScreen", "slotFlavor"))[0] = flavor;
            ((int[]) get("ConeShopScreen", "slotPatience"))[0] = patience;
            ((int[]) get("ConeShopScreen", "slotSauce"))[0] = 0;
            // Inside the action, set, get and call see they are already on the game's thread and
            // run at once. Only two cones and three mix-ins are copied, so each array passed needs
            // at least that many.
            System.arraycopy(cones, 0, ((int[][]) get("ConeShopScreen", "slotCones"))[0], 0, 2);
            System.arraycopy(mixIns, 0, ((int[][]) get("ConeShopScreen", "slotMixIns"))[0], 0, 3);
            System.arraycopy(picked, 0, (int[]) get("ConeShopScreen", "selectedCones"), 0, 2);
            System.arraycopy(pickedMixIns, 0, (int[]) get("ConeShopScreen", "selectedMixIns"), 0, 3);
            // serveCone rates the order in activeSlot against selectedCones and selectedMixIns.
            call("ConeShopScreen", null, "serveCone");
            return num("ConeShopScreen", "rating");
        });
    }

    @Test
    public void ratingFollowsPatienceAndHowWellTheOrderIsMatched() throws Exception
    {
        newGame();
        // Rows are flavours; below, rating 3 adds column 0 and rating 1 adds column 2.
        int[][] scoreTable = (int[][]) get("ConeShopScreen", "reputationTable");
        int[] none = { 0, 0, 0 };
        // plenty of patience and the right cone: rating 3, a tip of $5 and the reputation of column 0
        assertEquals(3, serve(0, 30, new int[] { 2, 0 }, none, new int[] { 2, 0 }, none));
        // 10000 plus the $5 of a rating-3 serve.
        assertEquals(10500, num("ConeShopScreen", "money"));
        assertEquals(900 + scoreTable[0][0], num("ConeShopScreen", "reputation"));
        assertEquals(1, num("ConeShopScreen", "streak"));
        // two cones match in either order
        assertEquals(4, serve(1, 30, new int[] { 2, 3 }, none, new int[] { 3, 2 }, none));
        // less patience: rating 2 pays half and breaks the streak
        int money = num("ConeShopScreen", "money");
        // Patience 15 instead of 30 drops the same match to rating 2.
        assertEquals(2, serve(0, 15, new int[] { 1, 0 }, none, new int[] { 1, 0 }, none));
        // Rating 2 adds 200, against 500 for rating 3.
        assertEquals(money + 200, num("ConeShopScreen", "money"));
        assertEquals(0, num("ConeShopScreen", "streak"));
        // a mix-in that was not asked for costs a point
        assertEquals(2, serve(0, 30, new int[] { 1, 0 }, none, new int[] { 1, 0 }, new int[] { 3, 0, 0 }));
        // the wrong cone: rating 1, the reputation of column 2 and the customer's complaint
        int reputation = num("ConeShopScreen", "reputation");
        // The order wants cone 1 and cone 2 is picked.
        assertEquals(1, serve(3, 30, new int[] { 1, 0 }, none, new int[] { 2, 0 }, none));
        assertEquals(reputation + scoreTable[3][2], num("ConeShopScreen", "reputation"));
        // serve reset slotSauce[0] to 0, so the 500 comes from this complaint.
        assertEquals(500, ints("ConeShopScreen", "slotSauce")[0]);
        // nothing picked: nothing is served
        money = num("ConeShopScreen", "money");
        serve(0, 30, new int[] { 1, 0 }, none, new int[] { 0, 0 }, none);
        // The slot stays at state 1, still waiting, and no money changes.
        assertEquals(1, ints("ConeShopScreen", "slotStates")[0]);
        assertEquals(money, num("ConeShopScreen", "money"));
    }

    @Test
    public void goalsPerLevel() throws Exception
    {
        newGame();
        // The array is the game's own, so the writes below change its live stock.
        int[] stock = (int[]) get("ConeShopScreen", "stock");
        Object[][] goals = {
            { 1, "money", 20000 }, { 5, "shopLevel", 1 }, { 6, "money", 500000 }, { 7, "shopLevel", 2 },
            { 9, "specialCount", 3 },
        };
        // Each goal is checked just below and at its value: false at value - 1 and true at value,
        // so level 1 needs money 20000, that is $200.
        for (Object[] goal : goals)
        {
            set("ConeShopScreen", "playerLevel", goal[0]);
            set("ConeShopScreen", (String) goal[1], (Integer) goal[2] - 1);
            assertFalse("level " + goal[0], (Boolean) call("GameScreen", null, "isGoalMet"));
            set("ConeShopScreen", (String) goal[1], goal[2]);
            assertTrue("level " + goal[0], (Boolean) call("GameScreen", null, "isGoalMet"));
        }
        set("ConeShopScreen", "playerLevel", 4);
        onGameThread(() -> stock[7] = stock[8] = stock[9] = 10);
        // Level 4 needs stock too: 10 each of items 7, 8 and 9 is not enough, item 10 must also
        // reach 10.
        assertFalse((Boolean) call("GameScreen", null, "isGoalMet"));
        onGameThread(() -> stock[10] = 10);
        assertTrue((Boolean) call("GameScreen", null, "isGoalMet"));
        // the days allowed: level 2 runs out on day 7, and no level past 7 runs out
        set("ConeShopScreen", "playerLevel", 2);
        set("ConeShopScreen", "dayCount", 6);
        assertFalse((Boolean) call("GameScreen", null, "daysRunOut"));
        set("ConeShopScreen", "dayCount", 7);
        // Level 2 runs out when dayCount reaches 7, and level 8 never does, even at day 1000.
        assertTrue((Boolean) call("GameScreen", null, "daysRunOut"));
        set("ConeShopScreen", "playerLevel", 8);
        set("ConeShopScreen", "dayCount", 1000);
        assertFalse((Boolean) call("GameScreen", null, "daysRunOut"));
    }

    /** From the results of a day set up by the test, Next day leads to the screen of its outcome. */
    private void nextDayLeadsTo(String field, int value, int outcome) throws Exception
    {
        tutorialOff();
        newGame();
        set("ConeShopScreen", field, value);
        // navigate(23) jumps straight to the results screen that closing time shows.
        call("GameScreen", get("IceCream", "menuScreen"), "navigate", 23);
        choose(267);
        waitForScreen(outcome);
    }

    @Test
    public void nextDayLeadsToLoseFame() throws Exception
    {
        // Reputation 0 leads Next day to screen 29.
        nextDayLeadsTo("reputation", 0, 29);
    }

    @Test
    public void nextDayThatCannotPayTheRentLeadsToLoseMoney() throws Exception
    {
        nextDayLeadsTo("money", 2000, 30);
        // 2000 is less than the $25 taken at closing time, so money ends at 0 and screen 30
        // follows.
        assertEquals(0, num("ConeShopScreen", "money"));
    }

    @Test
    public void nextDayWithTheGoalMetLeadsToVictoryThenTheNextLevel() throws Exception
    {
        // 30000 is at least the 20000 goal of level 1, so Next day leads to screen 32.
        nextDayLeadsTo("money", 30000, 32);
        choose(262);
        waitForScreen(19);
        assertEquals(2, num("ConeShopScreen", "playerLevel"));
        // Item 262 moves to level 2, and screen 19 shows string 323 followed by the new level.
        assertEquals(string(323) + "2", text(0xed));
    }

    @Test
    public void nextDayRollsTheMonthAndKeepsItInTheSummer() throws Exception
    {
        newGame();
        set("ConeShopScreen", "month", 7);
        set("ConeShopScreen", "dayOfMonth", 31);
        call("ConeShopScreen", null, "nextDay");
        assertEquals(8, num("ConeShopScreen", "month"));
        assertEquals(1, num("ConeShopScreen", "dayOfMonth"));
        // Passing from July 31 into August sets bit 0 of gameFlags.
        assertEquals(1, 1 & num("ConeShopScreen", "gameFlags"));
        set("ConeShopScreen", "month", 10);
        set("ConeShopScreen", "dayOfMonth", 31);
        call("ConeShopScreen", null, "nextDay");
        // After October 31 the month wraps back to 6, and weather is rolled anew within 0 to 2.
        assertEquals(6, num("ConeShopScreen", "month"));
        assertTrue(num("ConeShopScreen", "weather") >= 0 && num("ConeShopScreen", "weather") <= 2);
    }

    @Test
    public void saveAndLoadRestoreTheGameAndPreferTheDaySave() throws Exception
    {
        newGame();
        set("ConeShopScreen", "money", 12345);
        onGameThread(() -> ((int[]) get("ConeShopScreen", "pantry"))[7] = 42);
        // The first save holds 12345 and pantry 42; the second below holds 777 and the same
        // pantry.
        assertTrue((Boolean) call("IceCream", null, "saveProgress", true));
        set("ConeShopScreen", "money", 777);
        assertTrue((Boolean) call("IceCream", null, "saveProgress", false));
        call("ConeShopScreen", null, "newGame");
        assertTrue((Boolean) call("IceCream", null, "loadProgress"));
        // loadProgress takes the save written with false while it exists.
        assertEquals(777, num("ConeShopScreen", "money"));
        assertEquals(42, ints("ConeShopScreen", "pantry")[7]);
        assertTrue((Boolean) call("IceCream", null, "deleteSave"));
        assertTrue((Boolean) call("IceCream", null, "loadProgress"));
        // After deleteSave removes that save, loadProgress falls back to the one written with
        // true.
        assertEquals(12345, num("ConeShopScreen", "money"));
        // Ten zero bytes do not make a valid save, and load returns false on them.
        assertFalse((Boolean) call("ConeShopScreen", null, "load", new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(new byte[10]))));
    }

    /** The start of a day of the month, level one: its event, if any, then the game menu. */
    private void eventOn(int month, int day) throws Exception
    {
        set("ConeShopScreen", "month", month);
        set("ConeShopScreen", "dayOfMonth", day);
        set("ConeShopScreen", "eventApplied", false);
        set("ConeShopScreen", "money", 10000);
        // navigate(19) starts the day: screen 20 when the date has an event, otherwise the game
        // menu 22.
        call("GameScreen", get("IceCream", "menuScreen"), "navigate", 19);
    }

    @Test
    public void monthEventsApplyOnceOnTheirDays() throws Exception
    {
        newGame();
        eventOn(6, 27);
        waitForScreen(20);
        assertEquals(string(339), text(0xed));
        // The June 27 event adds 20000 to the 10000 that eventOn sets.
        assertEquals(30000, num("ConeShopScreen", "money"));
        back();
        waitForScreen(22);
        back();
        waitForScreen(20);
        // Going back to screen 20 leaves the money at 30000, so the event is not applied a second
        // time.
        assertEquals(30000, num("ConeShopScreen", "money"));
        eventOn(7, 4);
        waitForScreen(20);
        // July 4 sets stock[1] to 25 and pantry[7] to 15.
        assertEquals(25, ints("ConeShopScreen", "stock")[1]);
        assertEquals(15, ints("ConeShopScreen", "pantry")[7]);
        eventOn(8, 28);
        waitForScreen(20);
        // August 28 lowers stock[1] from 25 to 15 and empties stock[4].
        assertEquals(15, ints("ConeShopScreen", "stock")[1]);
        assertEquals(0, ints("ConeShopScreen", "stock")[4]);
        eventOn(10, 25);
        waitForScreen(20);
        // October 25 leaves 5000 of the 10000 that eventOn sets.
        assertEquals(5000, num("ConeShopScreen", "money"));
        eventOn(9, 25);
        // September 25 has no event, so the day goes straight to the game menu.
        waitForScreen(22);
    }
}
