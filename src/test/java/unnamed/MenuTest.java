/*
 * Checks the menus of a freshly started MIDlet: the splash screens lead to the main menu, help and
 * credits go back, the three settings toggle their texts and keep them through a reload, and exit
 * ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the menus: start, help and credits, settings, exit. */
public class MenuTest extends GameHarness
{
    @Test
    public void splashScreensHandOnToTheMainMenu() throws Exception
    {
        assertEquals(0, screen());
        for (int splash = 1; splash <= 4; splash++)
        {
            // Each FIRE skips one splash, from screen 0 up to the main menu 4.
            action(FIRE);
            waitForScreen(splash);
        }
        // The focus starts on item 201, the Play item that newGame chooses.
        assertEquals(201, focusedTag());
        assertNotNull(member(member(get("IceCream", "menuScreen"), "activeChild"), "text"));
    }

    @Test
    public void helpAndCreditsOpenAndGoBack() throws Exception
    {
        toMainMenu();
        choose(204);
        waitForScreen(11);
        back();
        waitForScreen(4);
        choose(205);
        waitForScreen(12);
        back();
        waitForScreen(4);
    }

    @Test
    public void settingsTogglesShowTheirStateAndPersist() throws Exception
    {
        toMainMenu();
        choose(203);
        waitForScreen(14);
        assertEquals(string(371), text(0x107));
        assertEquals(string(102), text(0x108));
        assertEquals(string(104), text(0x109));
        choose(263);
        choose(264);
        choose(265);
        // Each toggle switches its text to the other of a pair: 371 and 370, 102 and 101, 104 and
        // 103.
        assertEquals(string(370), text(0x107));
        assertEquals(string(101), text(0x108));
        assertEquals(string(103), text(0x109));
        set("IceCream", "tutorialEnabled", 1);
        set("IceCream", "musicVolume", 1);
        set("IceCream", "sfxVolume", 1);
        call("IceCream", MIDletBridge.getCurrentMIDlet(), "loadPreferences");
        // The fields were set to 1 just before, so a sum of 0 shows that loadPreferences read back
        // the toggled values that were stored.
        assertEquals(0, num("IceCream", "tutorialEnabled") + num("IceCream", "musicVolume") + num("IceCream", "sfxVolume"));
        // a track that failed to load leaves its player empty: title music still turns on
        onGameThread(() -> ((Object[]) get("IceCream", "players"))[0] = null);
        choose(265);
        // Toggling sound again shows string 104 once more.
        assertEquals(string(104), text(0x109));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        toMainMenu();
        choose(206);
        waitForScreen(34);
        choose(224);
        // Once the MIDlet has ended, onGameThread runs reads on the test's thread, so these checks
        // still work: stringTable is cleared and the bridge reports another MIDlet.
        assertNull(get("IceCream", "stringTable"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
