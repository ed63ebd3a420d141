package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The jobs of the menus: start, help and credits, settings, exit. */
public class MenuTest extends GameHarness
{
    @Test
    public void splashScreensHandOnToTheMainMenu() throws Exception
    {
        assertEquals(0, screen());
        for (int splash = 1; splash <= 4; splash++)
        {
            action(FIRE);
            waitForScreen(splash);
        }
        assertEquals(201, focusedTag());
        assertNotNull(member(member(get("IceCream", "stage"), "activeChild"), "text"));
    }
}
