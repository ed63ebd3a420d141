/*
 * Plays a day in the shop of a fresh MIDlet, using GameHarness to press keys and to read or set
 * the game's statics on its timer thread. Most tests turn the tutorial off, go through newGame and
 * openShop, then check money, reputation, tutorial steps, the tasting customer, pausing and
 * closing time against the game's fields and the texts of the current screen. Money fields count
 * cents: 10000 is shown as "$100".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of a day in the shop: new game, serving, pause, the day's end. */
public class DayTest extends GameHarness
{
    @Test
    public void newGameOpensTheNewLevelScreenThenTheShop() throws Exception
    {
        tutorialOff();
        choose(201);
        waitForScreen(19);
        // The starting money of 10000 is shown in whole dollars on screen 19.
        assertEquals("$100", text(0xf0));
        assertEquals("30", text(0xee));
        assertEquals(string(324), text(0xf6));
        ok();
        waitForScreen(22);
        openShop();
        // The day has begun once some slot reaches state 1, which is what waiting() looks for.
        waitFor(() -> waiting() >= 0);
    }

    @Test
    public void servingTheOrderPaysTipStreakBonusAndReputation() throws Exception
    {
        tutorialOff();
        newGame();
        openShop();
        int slot = pickAndBuild();
        int flavor = ints("ConeShopScreen", "slotFlavor")[slot];
        int cone = ints("ConeShopScreen", "selectedCones")[0];
        // Building the order has already taken its cone from stock before the serve, so the chosen
        // cone's count reads 19 here.
        assertEquals(19, ints("ConeShopScreen", "stock")[cone]);
        action(FIRE);
        // FIRE serves the built cone, and the served slot moves to state 3.
        assertEquals(3, ints("ConeShopScreen", "slotStates")[slot]);
        // a cone pays $5, and customer 7 tips $3 more
        int money = 10000 + 500 + (7 == flavor ? 300 : 0);
        assertEquals(money, num("ConeShopScreen", "money"));
        // Reputation starts at 900, and a rating-3 serve adds column 0 of the flavour's row.
        assertEquals(900 + ((int[][]) get("ConeShopScreen", "reputationTable"))[flavor][0], num("ConeShopScreen", "reputation"));
        slot = pickAndBuild();
        flavor = ints("ConeShopScreen", "slotFlavor")[slot];
        action(FIRE);
        // the second rating 3 in a row adds 100 per streak step
        assertEquals(money + 500 + (7 == flavor ? 300 : 0) + 200, num("ConeShopScreen", "money"));
        // tipsTotal is 200 whatever the flavour, so only the streak bonus of the second serve
        // counts towards it; the first serve and customer 7's $3 add nothing to it.
        assertEquals(200, num("ConeShopScreen", "tipsTotal"));
    }

    private String dialogText()
    {
        Object dialog = member(get("IceCream", "shopScreen"), "dialog");
        // A null dialog gives null, so the equals check in tutorial stays false until a dialog is
        // open.
        return null == dialog ? null : (String) member(dialog, "text");
    }

    /** Waits for the tutorial dialog of a step and answers it with a soft key. */
    private void tutorial(int step, boolean ok) throws Exception
    {
        // Steps up to 90 use string 357 + step, so step 1 is 358 and step 7 is 364; higher steps
        // use 270 + step, so side branch 98 is 368.
        String text = string((step > 90 ? 368 - 98 : 358 - 1) + step);
        // The step must be reached and the shop must be in mode 513 before the dialog's text is
        // compared.
        waitFor(() -> num("ConeShopScreen", "tutorialStep") == step && 513 == mode());
        waitFor(() -> text.equals(dialogText()));
        if (ok)
            ok();
        else
            back();
    }

    @Test
    public void tutorialDialogsStepTheFirstDayThrough() throws Exception
    {
        newGame();
        openShop();
        tutorial(1, true);
        tutorial(2, false);
        // Back on step 2 returns the tutorial to step 1, so step 1 is answered again before going
        // on.
        tutorial(1, true);
        tutorial(2, true);
        tutorial(3, true);
        assertEquals(4, num("ConeShopScreen", "tutorialStep"));
        // After step 3 the tutorial rests at step 4 with no dialog until a customer is picked with
        // FIRE.
        waitFor(() -> waiting() >= 0);
        action(FIRE);
        tutorial(5, true);
        tutorial(6, true);
        tutorial(7, true);
        // After step 7 the shop is in mode 512, the mode pickAndBuild also expects once a customer
        // is picked.
        assertEquals(512, mode());
        // serving nothing is the tutorial's side branch 98, which leads back to step 4
        action(FIRE);
        tutorial(98, true);
        assertEquals(4, num("ConeShopScreen", "tutorialStep"));
        assertEquals(511, mode());
    }

    @Test
    public void tastingCustomerComesOnceTheCountdownEndsAndChargesThePrize() throws Exception
    {
        tutorialOff();
        newGame();
        openShop();
        // The keys 3009 leave tastingCountdown at 0, so the next serve brings the tasting customer
        // and mode 514.
        typeDigits("3009");
        assertEquals(0, num("ConeShopScreen", "tastingCountdown"));
        pickAndBuild();
        action(FIRE);
        waitFor(() -> 514 == mode());
        int money = num("ConeShopScreen", "money");
        // Example: 10500 after a $5 serve gives 1050, below 5000, so the prize starts at 5000.
        assertEquals(money / 10 < 5000 ? 5000 : money / 10, num("ConeShopScreen", "tastePrize"));
        assertEquals(500, num("ConeShopScreen", "tastingCountdown"));
        // UP when tasteTarget is 0 and DOWN otherwise makes each of the four guesses a hit.
        for (int guess = 0; guess < 4; guess++)
            action(0 == num("ConeShopScreen", "tasteTarget") ? UP : DOWN);
        // four hits: the prize times five, capped at the money
        int prize = Math.min(money, 5 * (money / 10 < 5000 ? 5000 : money / 10));
        // With 10500, five times 5000 is 25000, capped to 10500.
        assertEquals(prize, num("ConeShopScreen", "tastePrize"));
        action(FIRE);
        assertEquals(511, mode());
        // FIRE pays the prize out of the money, which in that example leaves 0.
        assertEquals(money - prize, num("ConeShopScreen", "money"));
    }

    @Test
    public void backInTheShopPausesAndPauseResumesSettingsAndQuits() throws Exception
    {
        tutorialOff();
        newGame();
        openShop();
        // A dayTimer above 0 shows the day is running before Back pauses it.
        waitFor(() -> num("ConeShopScreen", "dayTimer") > 0);
        back();
        waitForScreen(18);
        assertNull(get("IceCream", "shopScreen"));
        // Kept to show, after resuming, that the timer runs on again.
        int dayTimer = num("ConeShopScreen", "dayTimer");
        // Item 248 opens screen 14, the screen tutorialOff uses for settings; Back returns to the
        // pause screen 18.
        choose(248);
        waitForScreen(14);
        back();
        waitForScreen(18);
        choose(230);
        waitFor(() -> null != get("IceCream", "shopScreen"));
        waitFor(() -> num("ConeShopScreen", "dayTimer") > dayTimer);
        back();
        waitForScreen(18);
        choose(249);
        waitForScreen(33);
        choose(221);
        waitForScreen(18);
    }

    @Test
    public void hidingTheShopPausesTheGame() throws Exception
    {
        tutorialOff();
        newGame();
        openShop();
        // hideNotify, which MIDP calls on a Canvas that leaves the display, pauses the day just as
        // Back does.
        call("GameCanvas", canvas, "hideNotify");
        waitForScreen(18);
        assertNull(get("IceCream", "shopScreen"));
        call("GameCanvas", canvas, "showNotify");
    }

    @Test
    public void closingTimeShowsResultsAndNextDayChargesRentAndSaves() throws Exception
    {
        tutorialOff();
        newGame();
        openShop();
        // The keys 7001 bring closing time and the results screen 23.
        typeDigits("7001");
        waitForScreen(23);
        assertEquals("0", text(0xed));
        assertEquals("$-25", text(0xf6));
        // The results show $25 taken from $100, leaving $75.
        assertEquals("$75", text(0xf0));
        // Nothing has been saved before Next day is chosen.
        assertTrue(!(Boolean) call("IceCream", null, "saveExists"));
        choose(267);
        waitForScreen(22);
        // 7500 is the $75 shown on the results, so Next day takes nothing more.
        assertEquals(7500, num("ConeShopScreen", "money"));
        assertEquals(1, num("ConeShopScreen", "dayCount"));
        assertEquals(2, num("ConeShopScreen", "dayOfMonth"));
        assertTrue((Boolean) call("IceCream", null, "saveExists"));
        // 0xea shows string 209 followed by the new day of the month.
        assertEquals(string(209) + "2", text(0xea));
    }
}
