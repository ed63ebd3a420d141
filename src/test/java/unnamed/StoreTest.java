/*
 * Drives the running game through its between-day screens and checks the ConeShopScreen fields
 * each step leaves behind. Each test starts a fresh game, moves by menu choices and key actions,
 * and waits for the expected screen id before asserting. The checked fields are money, stock,
 * pantry, upgrade levels, location and saved-game values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs between the days: the shops, the location, the saved game. */
public class StoreTest extends GameHarness
{
    @Test
    public void creamShopSellsTensChargedOnConfirmAndKeepsLockedItemsShut() throws Exception
    {
        newGame();
        choose(231);
        waitForScreen(25);
        choose(241);
        waitForScreen(26);
        action(UP);
        action(UP);
        assertEquals("20 -> 40", text(0xf5));
        assertEquals("$4", text(0xec));
        assertEquals(10000, num("ConeShopScreen", "money"));
        action(DOWN);
        // Money is still 10000 after the two UP presses above. Only this FIRE charges the 200
        // difference, which leaves 9800.
        action(FIRE);
        assertEquals(9800, num("ConeShopScreen", "money"));
        assertEquals(30, ints("ConeShopScreen", "stock")[1]);
        // the fourth cream needs an upgrade: up buys nothing
        for (int n = 0; n < 3; n++)
            action(RIGHT);
        assertEquals(string(280), text(0xf5));
        // The cursor is now on an item whose label reads string(280). The unchanged money and zero
        // stock[4] below show this UP and FIRE buy nothing.
        action(UP);
        action(FIRE);
        assertEquals(9800, num("ConeShopScreen", "money"));
        assertEquals(0, ints("ConeShopScreen", "stock")[4]);
        back();
        waitForScreen(25);
        choose(242);
        waitForScreen(27);
        action(UP);
        action(FIRE);
        // The second shop charges from the same money field, 9800 - 200 = 9600.
        assertEquals(9600, num("ConeShopScreen", "money"));
        assertEquals(20, ints("ConeShopScreen", "pantry")[1]);
    }

    @Test
    public void upgradeShopRefusesWhatTheMoneyCannotPayAndSellsTheTruck() throws Exception
    {
        newGame();
        choose(231);
        waitForScreen(25);
        choose(243);
        waitForScreen(28);
        assertEquals(string(282), text(0xf5));
        // With 10000 this purchase is refused: coneLimit stays 3 and money is untouched.
        action(FIRE);
        assertEquals(3, num("ConeShopScreen", "coneLimit"));
        assertEquals(10000, num("ConeShopScreen", "money"));
        set("ConeShopScreen", "money", 400000);
        for (int n = 0; n < 5; n++)
            action(RIGHT);
        action(FIRE);
        assertEquals(1, num("ConeShopScreen", "shopLevel"));
        assertEquals(100000, num("ConeShopScreen", "money"));
    }

    @Test
    public void truckPicksOneOfFiveLocationsWithItsRentAndBackground() throws Exception
    {
        tutorialOff();
        newGame();
        // The reference is kept so that assertNotSame can show a new image object was loaded for
        // the new location.
        Object firstBackground = get("IceCream", "locationImage");
        set("ConeShopScreen", "shopLevel", 1);
        back();
        waitForScreen(33);
        choose(221);
        waitForScreen(22);
        choose(233);
        waitForScreen(24);
        assertEquals(string(315), text(0xf4));
        action(LEFT);
        assertEquals(string(319), text(0xf4));
        // The rent shown for the chosen location returns as "$-50" at the end of the day played
        // below.
        assertEquals("$50", text(0xf6));
        action(FIRE);
        waitForScreen(22);
        assertEquals(4, num("ConeShopScreen", "location"));
        assertNotSame(firstBackground, get("IceCream", "locationImage"));
        choose(230);
        // Typing starts only after shopScreen is non-null.
        waitFor(() -> null != get("IceCream", "shopScreen"));
        typeDigits("7001");
        waitForScreen(23);
        assertEquals("$-50", text(0xf6));
    }

    /** From the game menu: Back, Quit, then Play on the main menu, which asks LoadSave. */
    private void quitAndPlay() throws Exception
    {
        back();
        waitForScreen(33);
        choose(222);
        waitForScreen(4);
        choose(201);
        waitForScreen(16);
    }

    @Test
    public void playWithASaveAsksToContinueOrStartOver() throws Exception
    {
        tutorialOff();
        newGame();
        choose(230);
        waitFor(() -> null != get("IceCream", "shopScreen"));
        typeDigits("7001");
        waitForScreen(23);
        choose(267);
        waitForScreen(22);
        // quitAndPlay ends on the screen that offers the two save choices, so one call is needed
        // before each choice.
        quitAndPlay();
        choose(226);
        waitForScreen(22);
        assertEquals(1, num("ConeShopScreen", "dayCount"));
        // Continuing restores the state saved after the played day: day 1 and 7500, not the fresh
        // 10000.
        assertEquals(7500, num("ConeShopScreen", "money"));
        quitAndPlay();
        choose(225);
        waitForScreen(19);
        assertEquals(0, num("ConeShopScreen", "dayCount"));
        assertEquals(10000, num("ConeShopScreen", "money"));
    }

    @Test
    public void daysRunningOutLeadToRestartLevelFromTheLevelSave() throws Exception
    {
        tutorialOff();
        newGame();
        // a level whose goal is met at the day's end saves the level too
        set("ConeShopScreen", "money", 30000);
        // nextDay runs with 30000 in hand. The fields set afterwards differ, so the 27500 restored
        // below can only come from the level save, not from live values.
        call("ConeShopScreen", null, "nextDay");
        set("ConeShopScreen", "playerLevel", 2);
        set("ConeShopScreen", "dayCount", 6);
        set("ConeShopScreen", "money", 5000);
        openShop();
        typeDigits("7001");
        waitForScreen(23);
        choose(267);
        waitForScreen(31);
        choose(274);
        waitForScreen(17);
        choose(273);
        waitForScreen(19);
        assertEquals(2, num("ConeShopScreen", "playerLevel"));
        assertEquals(27500, num("ConeShopScreen", "money"));
    }
}
