/*
 * Builds and drives the game's splash, menu, shop and information screens; the screen index, kept
 * in the static currentScreen, picks each screen's layout name, soft-key labels, setup and
 * drawing. handleEvent maps soft keys, menu selections, back, key presses and timer ticks to
 * actions, most ending in navigate, which hides this screen and either builds the next GameScreen
 * into IceCream.menuScreen or starts play with a new ConeShopScreen. State lives in statics of
 * IceCream and ConeShopScreen, with menuFlags bits carrying context between screens. Screen 8
 * fetches the URL in IceCream.lastMessage from a timer callback into a static buffer that screen
 * 10 parses.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Menu and information screens of the game. Each instance loads its layout
 * by name from /IceCream.rsg; screens chain via navigation commands.
 */
public final class GameScreen extends Component {

    // --- Current screen ID (used by event handler) ---
    public static int currentScreen;

    // --- Screen identifiers ---
    private static final int SCREEN_SPLASH_MO = 1;
    /**
     * Indices into SCREEN_NAMES and SCREEN_LAYOUTS. Most other screens are named by bare index in
     * the code; the names array gives their meaning, for example 8 is "Wait", 22 is "GameMenu" and
     * 38 is "NetErr".
     */
    private static final int SCREEN_SPLASH_DM = 3;
    private static final int SCREEN_MAIN_MENU = 4;
    private static final int SCREEN_LEADERBOARD = 5;
    private static final int SCREEN_HELP = 11;
    private static final int SCREEN_SETTINGS = 14;

    // Screen names for loading .rsg data
    private static final String[] SCREEN_NAMES = {
        "SplashSK", "SplashMO", "SplashBH", "SplashDM", "Main",
        "Leader", "CreatePrf", "CreateDup", "Wait", "ViewPrf",
        "HighScore", "Help", "Credits", "Legal", "Settings",
        "AboutMenu", "LoadSave", "LoadSaveAlt", "Pause", "NewLevel",
        "Event", "Goal", "GameMenu", "Results", "Location",
        "BuyMenu", "BuyCream", "BuyCream", "BuyUpgrade", "LoseFame",
        "LoseMoney", "LoseGoal", "Victory", "QuitOK", "ExitOK",
        "LoadErr", "SaveErr", "FileErr", "NetErr", "SaveExit",
    	"DeleteOK", "SubmitOK", "MemLeak"
    };

    // Layout: {leftCommand, rightCommand, color}
    private static final int[][] SCREEN_LAYOUTS = {
        {150,150,0x000000}, {150,150,0x000000}, {150,150,0x000000}, {150,150,0x000000},
        {151,154,0x00ff00}, {152,154,0x00ff00}, {152,154,0x00ff00}, {152,154,0x00ff00},
        {152,150,0x00ff00}, {152,150,0x00ff00}, {152,150,0x00ff00}, {152,150,0x00ff00}, 
        {152,150,0x00ff00}, {152,150,0x00ff00}, {152,154,0x00ff00}, {152,154,0x00ff00}, 
        {152,154,0x00ff00}, {150,154,0x00ff00}, {152,154,0x00ff00}, {152,155,0x00ff00}, 
        {152,155,0x00ff00}, {155,150,0x00ff00}, {152,154,0x00ff00}, {157,155,0x00ff00}, 
        {152,154,0x00ff00}, {152,154,0x00ff00}, {152,156,0x00ff00}, {152,156,0x00ff00}, 
        {152,156,0x00ff00}, {157,150,0x00ff00}, {157,150,0x00ff00}, {157,150,0x00ff00}, 
        {157,155,0x00ff00}, {152,154,0x00ff00}, {152,154,0x00ff00}, {152,154,0x00ff00}, 
        {155,150,0x00ff00}, {152,150,0x00ff00}, {152,150,0x00ff00}, {152,154,0x00ff00},
        {152,154,0x00ff00},{152,150,0x00ff00}, {150,151,0x00ff00}
 
    };

    // Sprite regions {x, y, w, h} and their order; not used by this class
    static {
        int[][] spriteRegions = {{0, 0, 28, 21}, {28, 0, 78, 31}, {106, 0, 53, 37}, {108, 37, 52, 39},
                {43, 37, 65, 40}, {9, 31, 34, 47}, {0, 78, 45, 48}, {45, 77, 45, 48}, {90, 77, 45, 48},
                {107, 125, 53, 48}, {37, 126, 70, 48}};
        int[] spriteOrder = {10, 7, 8, 6, 9, 0, 3, 5, 1, 4, 2};
    }

    // --- Upgrade/cost data ---
    public static final int[] CREAM_COSTS = {200, 200, 200, 300, 300, 300, 400, 400, 400, 500};
    /**
     * Mix-in price per 10-unit step, in cents as formatMoney reads them, so 200 shows as $2. The
     * mix-in picker wraps selectedIndex at 7.
     */
    public static final int[] MIX_IN_COSTS = {200, 200, 200, 300, 200, 100, 200, 200, 300};
    /**
     * Rent per location in cents, indexed by ConeShopScreen.location or the picker's
     * selectedIndex, 0 to 4. The results screen shows it negated and subtracts it from money for
     * the balance line, so location 1 shows "$-35".
     */
    public static final int[] LOCATION_RENTS = {2500, 3500, 4000, 3000, 5000};
    /**
     * Five entries each, one per location index, in the same order as LOCATION_RENTS.
     */
    public static final int[] LOCATION_EXPOSURE = {3, 5, 10, 15, 10};
    public static final int[] LOCATION_TASTING_STEPS = {30, 25, 75, 50, 10};
    public static final int[] LOCATION_PATIENCE_LOSS = {0, 1, 3, 1, 3};
    public static final int[] WEATHER_LOSS = {0, 50, 100};

    // Temporary data set during shopping
    public int selectedIndex;
    /**
     * Set by the update*Fields methods for the selected item. It gates the UP key in the cream and
     * mix-in shops, the FIRE key in the upgrade shop, and the drawing of the picker's up and down
     * arrows.
     */
    public boolean canBuy;
    /**
     * Working copy of the amounts on sale: shopData[i] mirrors ConeShopScreen.stock[i + 1] in the
     * cream shop or pantry[i + 1] in the mix-in shop. Changes stay here until FIRE copies them
     * back; leaving the shop any other way drops them, since the next visit builds a new screen.
     */
    public int[] shopData = new int[10];
    /**
     * In the cream and mix-in shops, the cost of the steps added since the last purchase; in the
     * upgrade shop, the price of the selected upgrade. Both are in cents.
     */
    public int shopTotal;
    /**
     * Pixel offset of the picker's slide animation: set to 19, one slot width, in the cream and
     * mix-in shops or 88 in the upgrade shop, with the sign of the move, then moved 12 toward zero
     * per 40 tick in handleTimer, e.g. 19, 7, 0.
     */
    public int scrollOffset;
    /**
     * Set when back is pressed on screen 8. handleTimer then drops the reply it is reading and
     * returns without navigating; navigate clears it on the way to the leaderboard.
     */
    public boolean cancelled = false;

    // Name entry field
    private EditField nameInput = null;

    /**
     * Builds screen screenId, which must be a valid index into SCREEN_NAMES and SCREEN_LAYOUTS (0
     * to 42). Setup runs in a fixed order: currentScreen and colours, per-screen field filling,
     * soft-key labels, registration in Component.rootWidgets and show(), then the splash timer or
     * the main menu music.
     */
    public GameScreen(int screenId) {
    	 super(null, "/IceCream.rsg", SCREEN_NAMES[screenId], false);
        backgroundColor = 0xFFFFFF; // default white
        // currentScreen is static, so from here on every instance's handleEvent and paintSelf act
        // on this screen's index.
        currentScreen = screenId;
   
        // Only screen 1 turns black; paintSelf fills screens 0 to 2 with this colour, so screens 0
        // and 2 stay white.
        if (screenId == SCREEN_SPLASH_MO) {
            backgroundColor = 0x000000;
        }

        // Screens 0 to 3 are splash screens and need no setup.
        if (screenId >= SCREEN_MAIN_MENU) {
            switch (screenId) {
                case 6: // create profile
                case 7: // duplicate name, edit again
                    // Text field for the player name. On screen 7 it starts with the name last
                    // entered, which selection 258 stored in IceCream.playerName before the
                    // request that led here.
                    nameInput = new EditField(this, 0x0102, 20, 84, 136, 22,
                        0, 0xFFFF00, 0x566685, 12);
                    if (screenId == 7 && null != nameInput) {
                        if (null != IceCream.playerName) {
                            nameInput.setText(IceCream.playerName);
                        }
                    }
                    break;

                case 8: // waiting for the server
                    // On screen 8 selectedIndex is not a menu position but the elapsed time summed
                    // by the progress ticks, drawn as the red bar in paintSelf.
                    selectedIndex = 0;
                    // Schedules the callback that handleTimer reads as source 25, which starts the
                    // server request once this screen is shown.
                    GameCanvas.addDelayedListener(this, 25);
                    break;

                case 9: // view profile
                    updateProfileFields();
                    break;

                case 10: // high scores
                    // Reads the static responseBuffer, which still holds the reply of the last
                    // screen-8 request; screen 10 is reached from handleTimer after a non-empty
                    // high-score reply.
                    parseHighScores();
                    break;

                case 26: // cream shop
                case 27: // mix-in shop
                case 28: // upgrade shop
                	// Bit 0x100 of menuFlags is set by each committed purchase in handleEvent and
                	// cleared here when a shop or the location picker opens.
                	IceCream.menuFlags &= 0xfffffeff;
                    scrollOffset = 0;
                    selectedIndex = 0;
                    shopTotal = 0;
                    if (26 == screenId) {
                        // The shift by one is kept everywhere in the shops: stock[1..10] becomes
                        // shopData[0..9], so stock[0] is never shown or changed by the cream shop.
                        System.arraycopy(ConeShopScreen.stock, 1, shopData, 0, 10);
                        updateCreamFields();
                    } else if (27 == screenId) {
                        // pantry[1..7] fills shopData[0..6], with the same shift by one as the
                        // cream shop.
                        System.arraycopy(ConeShopScreen.pantry, 1, shopData, 0, 7);
                        updateMixInFields();
                    } else {
                        updateUpgradeFields();
                    }
                    // Starts the 40 tick that handleTimer uses to run the picker's slide
                    // animation.
                    GameCanvas.addDelayedListener(this, 40);
                    break;

                case 19: // new level
                    updateNewLevelFields();
                    break;

                case 20: // event
                    // eventTextId was set by applyMonthEvent, which navigate runs before it builds
                    // screen 20.
                    Component eventLabel = findChild(237);
                    if (eventLabel != null) {
                        eventLabel.setText(IceCream.stringTable.lookupString(ConeShopScreen.eventTextId));
                    }
                    break;

                case 23: // results
                    updateResultFields();
                    break;

                case 24: // location
                    // The picker starts on the current location; loadSceneImages is called with -1
                    // as the first argument, as the left and right keys do while browsing.
                    IceCream.menuFlags &= 0xfffffeff;
                    selectedIndex = ConeShopScreen.location;
                    ConeShopScreen.loadSceneImages(-1, ConeShopScreen.location);
                    updateLocationFields();
                    break;

                case 22: // game menu
                    ConeShopScreen.loadSceneImages(ConeShopScreen.shopLevel, ConeShopScreen.location);
                    // Item 233, whose selection opens the location picker, gets flag bits 0xd000
                    // unless shopLevel is 1; the leaderboard sets the same bits on its items when
                    // no player name exists.
                    if (1 != ConeShopScreen.shopLevel) {
                        Component c = findChild(233);
                        if (null != c) {
                            c.flags |= 0x0000d000;
                        }
                    }
                    break;

                case 5: // leaderboard menu
                    // The child ids match the selection codes in handleEvent: 0xff (255) submits a
                    // score or, with no name, opens profile creation, 0x100 (256) opens the
                    // profile and 0x101 (257) opens screen 40. With no name, entry 255 gets string
                    // 210 and the other two get flag bits 0xd000.
                    if (null == IceCream.playerName) {
                        Component nameItem = findChild(0xff);
                        if (null != nameItem) {
                            nameItem.setText(IceCream.stringTable.lookupString(210));
                        }
                        Component item = findChild(0x100);
                        if (null != item) {
                            item.flags |= 0x0000d000;
                        }
                        item = findChild(0x101);
                        if (null != item) {
                            item.flags |= 0x0000d000;
                        }
                    }
                    break;
            }
        }

        // Screen 22 is filled in two places: its scene images in the switch above, its status
        // labels here.
        if (screenId == SCREEN_SETTINGS) {
            refreshToggles();
        } else if (screenId == 22) {
            updateStatusFields();
        }

        // Determine which command labels to show
        int rightCommand = SCREEN_LAYOUTS[screenId][1];
        // Labels are string-table ids. Id 150 marks a soft key that handleEvent ignores, so on
        // screens 0 to 3, whose layouts hold {150, 150}, both soft keys do nothing. Screen 4 shows
        // labels 151 and 154.
        int leftCommand = SCREEN_LAYOUTS[screenId][0];
        // New level opened from the game menu uses label 150 on the right
        if (19 == screenId && 4 == (4 & IceCream.menuFlags)) {
            // Bit 4 is set by game-menu selection 232, which opens screen 19 for viewing; navigate
            // then skips the goal check and back returns to the game menu.
            rightCommand = 150;
        }
        IceCream.canvas.setCommands(IceCream.stringTable.lookupString(leftCommand),
            IceCream.stringTable.lookupString(rightCommand));

        Component.rootWidgets.addElement(this);
        show();

        // Auto-advance timer for splash screens 0-3
        if (screenId < 4) {
            // serviceRepaints returns once pending paints are done, so the splash is on screen
            // before its timer is queued. Screen 3 waits 500, the others 2500; any key press skips
            // the wait.
            IceCream.canvas.serviceRepaints();
            if (SCREEN_SPLASH_DM == screenId) {
                GameCanvas.addDelayedListener(this, 500);
                return;
            }
            GameCanvas.addDelayedListener(this, 2500);
            return;
        }
        // When sfxVolume is 1, navigate leaves the main menu's music to this line, so track 0 is
        // started once.
        if (SCREEN_MAIN_MENU == screenId && 1 == IceCream.sfxVolume) {
            IceCream.playTrack(0, false);
        }
    }

    /**
     * Navigate to another screen. -99 quits the game, 0 starts play.
     */
    private void navigate(int targetScreen) {
        // Resources go before the next screen is built. On quit they are released again after the
        // menu screen reference is dropped.
        hide();

        // -99 quits: the menu screen reference is dropped only when it is this screen, then
        // quitGame runs.
        if (-99 == targetScreen) {
            if (this == IceCream.menuScreen) {
                IceCream.menuScreen = null;
            }
            hide();
            IceCream.canvas.quitGame();
        } else if (0 == targetScreen) {
            // Start new game
            if (0 != IceCream.musicVolume) {
                // Play starts with track 5 when music is on.
                IceCream.playTrack(5, false);
            }
            // The tutorial starts at step 1 only on day 0 with no tutorial step begun; with the
            // tutorial off, shopMode 0x201 becomes 0x1ff.
            if (1 == IceCream.tutorialEnabled && 0 == ConeShopScreen.dayCount && 0 == ConeShopScreen.tutorialStep) {
                ConeShopScreen.tutorialStep = 1;
            } else if (0 == IceCream.tutorialEnabled && 0x201 == IceCream.shopMode) {
                IceCream.shopMode = 0x1ff;
            }
            // menuScreen is cleared before the shop screen is built, so the end of handleEvent
            // sees no menu screen and skips its repaint.
            IceCream.menuScreen = null;
            IceCream.shopScreen = new ConeShopScreen();
        } else {
            // Reset cancel flag when returning to the leaderboard menu
            if (SCREEN_LEADERBOARD == targetScreen && cancelled) {
                cancelled = false;
            }

            // New level: advance the goal unless opened from the game menu
            if (19 == targetScreen && 0 == (IceCream.menuFlags & 4)) {
                // tryAdvanceGoal raises playerLevel when the goal is met. Bit 1 records a level
                // reached, bit 2 an event shown. E.g. at level 1 with money 25000 the goal is met,
                // the level becomes 2 and screen 19 shows; with money 15000 the target becomes 20,
                // and then 22 if no event applies.
                if (!tryAdvanceGoal()) {
                    IceCream.menuFlags &= 0xfffffffe;
                    targetScreen = 20;
                } else {
                    IceCream.menuFlags |= 1;
                }
            }

            // Event screen is skipped when no event applies
            if (20 == targetScreen) {
                if (!applyMonthEvent()) {
                    IceCream.menuFlags &= 0xfffffffd;
                    targetScreen = 22;
                } else {
                    IceCream.menuFlags |= 2;
                }
            }

            // The new screen is built before the music below, so its constructor has already reset
            // currentScreen and, on the main menu, may have started track 0.
            IceCream.menuScreen = new GameScreen(targetScreen);

            // Play music for the new screen
            if ((0 == IceCream.sfxVolume || SCREEN_MAIN_MENU != targetScreen)
                    && 0 != IceCream.musicVolume) {
                // Screen 32 ("Victory") plays track 1, screens 19 and 9 track 3, screen 23
                // ("Results") track 6, others track 5; nothing plays when music is off or when the
                // main menu took its own track.
                if (32 == targetScreen) {
                    IceCream.playTrack(1, false);
                } else if (19 == targetScreen || 9 == targetScreen) {
                    IceCream.playTrack(3, false);
                } else if (23 == targetScreen) {
                    IceCream.playTrack(6, false);
                } else {
                    IceCream.playTrack(5, false);
                }
            }
        }
        // Clearing this stops the post-command repaint in handleEvent until refreshToggles sets
        // it again.
        IceCream.repaintToggles = false;
    }

    /**
     * Handle input for menus, pickers, steppers, and button interactions.
     */
    public final int handleEvent(int type, int gameAction, int keyCode) {
        // Handle soft-key as command
        if (type == 517) {
            // Types 517 and 518 are the left and right soft keys. The left one becomes the back
            // command 273 below unless its label is 150. SCREEN_LAYOUTS is read with the static
            // currentScreen, the index of the screen built last.
            if (SCREEN_LAYOUTS[currentScreen][0] == 150) {
                return 1; // consume but don't quit
            }
            type = 273;
        } else if (type == 518) {
            if (SCREEN_LAYOUTS[currentScreen][1] == 150) {
                return 1;
            }
            // The right soft key is first run as a select key press (513, Canvas.FIRE). The base
            // class sees the soft key once: here when that press is not consumed, else at the end,
            // where it completes the press.
            if (0 == handleEvent(513, Canvas.FIRE, 0)) {
                return super.handleEvent(type, gameAction, keyCode);
            }
        }

        // Cases that break to this label skip their return and reach the base-class call at the
        // end, so the base class also sees those events and the toggle repaint can run.
        commands:
        switch (type) {
            // gameAction carries the code of the chosen item. Codes that neither return nor break
            // to the label (201 without a save, and 225) leave the inner switch and start a fresh
            // game at screen 19.
            case 265: // menu selection
                switch (gameAction) {
                    // Codes 101, 268 and 270 act as the back command through a recursive call.
                    case 101: case 268: case 270:
                        handleEvent(273, 0, 0);
                        return 1;
                    case 201:
                        if (IceCream.saveExists()) {
                            navigate(16);
                            return 1;
                        }
                        break;
                    case 202:
                        navigate(5); return 1;
                    case 203:
                        navigate(14); return 1;
                    case 204:
                        navigate(11); return 1;
                    case 205:
                        navigate(12); return 1;
                    case 206:
                        navigate(34); break commands;
                    case 221:
                        // Bit 8 marks a detour from the pause screen, set by 248 (settings) and
                        // 249 (screen 33); resuming goes back to pause once and clears it.
                        if (8 == (8 & IceCream.menuFlags)) {
                            IceCream.menuFlags &= 0xfffffff7;
                            navigate(18);
                        } else {
                            navigate(22);
                        }
                        return 1;
                    case 222: case 272:
                        // 222 and 272 clear all menuFlags before the main menu; 223 and 271 keep
                        // them.
                        IceCream.menuFlags = 0;
                        navigate(4); return 1;
                    case 223: case 271:
                        navigate(4); return 1;
                    case 224:
                        navigate(-99); return 1;
                    case 225:
                        break;
                    case 226:
                        // menuFlags are cleared, so bit 4 is off and navigate checks the goal on
                        // the way into screen 19. A failed load shows screen 35 ("LoadErr").
                        ConeShopScreen.newGame();
                        IceCream.menuFlags = 0;
                        if (IceCream.loadProgress()) {
                            navigate(19);
                        } else {
                            navigate(35);
                        }
                        return 1;
                    case 230:
                        navigate(0); return 1;
                    case 231:
                        navigate(25); return 1;
                    case 232:
                        // Bit 4 shows screen 19 for viewing only: the goal is not checked and the
                        // right soft-key label becomes 150.
                        IceCream.menuFlags |= 4;
                        navigate(19); return 1;
                    case 233:
                        navigate(24); return 1;
                    case 241:
                        navigate(26); return 1;
                    case 242:
                        navigate(27); return 1;
                    case 243:
                        navigate(28); return 1;
                    case 247:
                        navigate(0); break commands;
                    case 248:
                        IceCream.menuFlags |= 8;
                        navigate(14); return 1;
                    case 249:
                        IceCream.menuFlags |= 8;
                        navigate(33); return 1;
                    case 252:
                        // Continues from screen 19 to the event screen; when it was opened for
                        // viewing (bit 4) the key does nothing.
                        if (4 != (4 & IceCream.menuFlags)) {
                            navigate(20);
                        }
                        return 1;
                    case 253:
                        navigate(22); return 1;
                    case 254:
                        // Bits 0x20, 0x40 and 0x80 of menuFlags choose the server request that
                        // screen 8 handles. Exactly one is set before moving there; 0x40 means
                        // fetch high scores.
                        IceCream.menuFlags &= 0xffffff5f;
                        // Mask 0xffffff5f clears bits 0x20 and 0x80 only; bit 0x40 is set here, so
                        // one request bit remains.
                        IceCream.menuFlags |= 0x00000040;
                        IceCream.lastMessage = "http://highscores.example/servlet/J2MEHSServlet?cmd=s&gamename=IceCream&version=1.0";
                        navigate(8);
                        return 1;
                    case 255:
                        // With no name the player must create one first. Otherwise mask 0xffffff3f
                        // clears bits 0x40 and 0x80 and bit 0x20 marks a score submit.
                        if (null == IceCream.playerName) {
                            navigate(6);
                        } else {
                            IceCream.menuFlags &= 0xffffff3f;
                            IceCream.menuFlags |= 0x00000020;
                            ConeShopScreen.newGame();
                            IceCream.loadProgress();
                            // The score packs whole dollars into the low 24 bits, capped at
                            // 0xffffff, and specialCount into the top byte, capped at 99. E.g.
                            // money 1234500 with specialCount 2 gives 12345 | (2 << 24) =
                            // 33566777; parseHighScores splits it back.
                            int score = ConeShopScreen.money / 100;
                            if (score > 16777215) {
                                score = 16777215;
                            }
                            int sc;
                            if (ConeShopScreen.specialCount >= 99) {
                                sc = score | 0x63000000;
                            } else {
                                sc = score | (ConeShopScreen.specialCount << 24);
                            }
                            IceCream.lastMessage = "http://highscores.example/servlet/J2MEHSServlet?cmd=ss&gamename=IceCream&version=1.0&score=" + sc + "&playername=" + encodeParameter(IceCream.playerName);
                            navigate(8);
                        }
                        return 1;
                    case 256:
                        ConeShopScreen.newGame();
                        IceCream.loadProgress();
                        navigate(9);
                        return 1;
                    case 257:
                        navigate(40); return 1;
                    case 258:
                        if (nameInput != null) {
                            // Stores the typed name, clears bits 0x20 and 0x40 with 0xffffff9f and
                            // sets 0x80 so screen 8 treats the reply as a name check. The name
                            // goes into the URL through encodeParameter.
                            IceCream.playerName = nameInput.getText();
                            IceCream.menuFlags &= 0xffffff9f;
                            IceCream.menuFlags |= 0x00000080;
                            IceCream.lastMessage = "http://highscores.example/servlet/J2MEHSServlet?cmd=cu&gamename=IceCream&version=1.0&playername=" + encodeParameter(IceCream.playerName);
                            navigate(8);
                        }
                        return 1;
                    case 262:
                        IceCream.menuFlags = 0;
                        navigate(19); return 1;
                    case 263:
                        // 1 - value flips 0 and 1; refreshToggles then picks the matching label.
                        // The same holds for the next two toggles.
                        IceCream.tutorialEnabled = 1 - IceCream.tutorialEnabled;
                        IceCream.savePreferences();
                        refreshToggles();
                        break commands;
                    case 264:
                        IceCream.musicVolume = 1 - IceCream.musicVolume;
                        IceCream.savePreferences();
                        refreshToggles();
                        break commands;
                    case 265:
                        // sfxVolume also drives the main menu's track 0: it stops when turned off
                        // and restarts when turned on.
                        IceCream.sfxVolume = 1 - IceCream.sfxVolume;
                        if (IceCream.sfxVolume == 0) {
                            IceCream.stopTrack();
                        } else {
                            IceCream.playTrack(0, false);
                        }
                        IceCream.savePreferences();
                        refreshToggles();
                        break commands;
                    case 267:
                        // Checks run in order after the day ends, and the first match wins:
                        // reputation at or below 0, then money at or below 0, then the goal, then
                        // the day limit. E.g. a player with no money who also met the goal sees
                        // screen 30.
                        ConeShopScreen.nextDay();
                        if (ConeShopScreen.reputation <= 0) {
                            navigate(29); return 1;
                        }
                        if (ConeShopScreen.money <= 0) {
                            navigate(30); return 1;
                        }
                        if (isGoalMet()) {
                            navigate(32); return 1;
                        }
                        if (daysRunOut()) {
                            navigate(31); return 1;
                        }
                        // isGoalMet was false above, so navigate(19) with cleared flags finds no
                        // goal to advance and moves on to the event screen or, with no event
                        // today, the game menu.
                        IceCream.menuFlags = 0;
                        navigate(19); return 1;
                    case 269:
                        // Forgets the profile: the name is cleared and saved, and both record
                        // stores are deleted, ignoring any exception such as a store that does not
                        // exist.
                        IceCream.playerName = null;
                        IceCream.savePreferences();
                        try {
                            RecordStore.deleteRecordStore("save.dat");
                        } catch (Exception ex) {}
                        try {
                            RecordStore.deleteRecordStore("level.dat");
                        } catch (Exception ex) {}
                        navigate(5); return 1;
                    case 273:
                        // When deleteSave returns true a fresh game is loaded and screen 19 shows;
                        // if it returns false or loading fails, screen 35 ("LoadErr") shows.
                        if (IceCream.deleteSave()) {
                            ConeShopScreen.newGame();
                            IceCream.menuFlags = 0;
                            if (IceCream.loadProgress()) {
                                navigate(19); return 1;
                            }
                        }
                        navigate(35); return 1;
                    case 274:
                        // Screen 17 ("LoadSaveAlt") is offered only past level 1.
                        if (ConeShopScreen.playerLevel > 1) {
                            navigate(17);
                        } else {
                            navigate(4);
                        }
                        return 1;
                    // Unknown codes are consumed here and never reach the base class.
                    default:
                        return 1;
                }
                // Reached by code 201 without a save and by 225: a new game starts with flags
                // cleared, so navigate checks the goal.
                ConeShopScreen.newGame();
                IceCream.menuFlags = 0;
                navigate(19);
                return 1;

            case 273: // back
                // Back on the splash screens, on 37 ("FileErr") or on 42 ("MemLeak") quits the
                // game.
                if (currentScreen != 42 && currentScreen != 37 && currentScreen >= 4) {
                    switch (currentScreen) {
                        case 4:
                            navigate(34);
                            break;
                        case 6:
                        case 7:
                            // Back goes first to the name field as a left soft-key event; if the
                            // field consumes it the screen stays, otherwise back falls through to
                            // the leaderboard.
                            if (nameInput != null && nameInput.handleEvent(517, gameAction, keyCode) == 1) {
                                return 1;
                            }
                            // fall through
                        case 9:
                        case 10:
                        case 38:
                        case 40:
                        case 41:
                            navigate(5);
                            return 1;
                        case 8:
                            // Cancelling a name check (bit 0x80) forgets the name being
                            // registered. The flag stops handleTimer's read loop and its
                            // navigation, and screen 38 ("NetErr") shows.
                            if (128 == (0x80 & IceCream.menuFlags)) {
                                IceCream.playerName = null;
                            }
                            cancelled = true;
                            navigate(38);
                            return 1;
                        case 18:
                            navigate(0);
                            break;
                        case 19:
                            if (4 == (4 & IceCream.menuFlags)) {
                                navigate(22);
                                break;
                            }
                            navigate(4);
                            break;
                        case 20:
                            navigate(22);
                            break;
                        case 22:
                            // Bit 2 means an event screen was shown today, so back from the game
                            // menu returns to it; otherwise screen 33 ("QuitOK") shows.
                            if (2 == (2 & IceCream.menuFlags)) {
                                navigate(20);
                                break;
                            }
                            navigate(33);
                            break;
                        case 23:
                            // Screens 23 and 39 lead back and forth between each other.
                            navigate(39);
                            return 1;
                        case 24:
                            // Assets loaded while browsing locations are reloaded for the location
                            // actually kept when leaving without choosing.
                            if (selectedIndex != ConeShopScreen.location) {
                                ConeShopScreen.loadSceneImages(-1, ConeShopScreen.location);
                            }
                            // fall through
                        case 25:
                            navigate(22);
                            break;
                        case 26:
                        case 27:
                        case 28:
                            navigate(25);
                            break;
                        case 31:
                            if (ConeShopScreen.playerLevel > 1) {
                                navigate(17);
                            } else {
                                navigate(4);
                            }
                            return 1;
                        case 33:
                            if (8 == (8 & IceCream.menuFlags)) {
                                IceCream.menuFlags &= 0xfffffff7;
                                navigate(18);
                                break;
                            }
                            navigate(22);
                            break;
                        case 39:
                            navigate(23);
                            return 1;
                        default:
                            // Other screens, such as help or settings, return to the pause screen
                            // when opened from it (bit 8), else to the main menu.
                            if (8 == (8 & IceCream.menuFlags)) {
                                IceCream.menuFlags &= 0xfffffff7;
                                navigate(18);
                                break;
                            }
                            navigate(4);
                            break;
                    }
                    return 1;
                }
                navigate(-99);
                return 1;

            case 513: // key pressed
                // A key on a splash screen calls handleTimer with source 1000, which is neither 40
                // nor 2399, so the screen advances at once, as when its timer fires.
                if (currentScreen < 4) {
                    handleTimer(0, 1000);
                    return 1;
                }
                if (24 == currentScreen) { // Location select (arrow keys to browse locations)
                    if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == keyCode) {
                        // The picker wraps around 5 locations in both directions.
                        selectedIndex--;
                        // E.g. pressing left at location 0 gives -1, then 4.
                        if (selectedIndex < 0) {
                            selectedIndex += 5;
                        }
                        ConeShopScreen.loadSceneImages(-1, selectedIndex);
                        updateLocationFields();
                        IceCream.canvas.repaint();
                    } else if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == keyCode) {
                        selectedIndex++;
                        if (selectedIndex >= 5) {
                            selectedIndex -= 5;
                        }
                        ConeShopScreen.loadSceneImages(-1, selectedIndex);
                        updateLocationFields();
                        IceCream.canvas.repaint();
                    } else if (Canvas.FIRE == gameAction || Canvas.KEY_NUM5 == keyCode) {
                        // FIRE keeps the browsed location; back without FIRE restores the scene of
                        // the old one.
                        ConeShopScreen.location = selectedIndex;
                        navigate(22);
                    }
                } else if (26 == currentScreen) { // Cream shop
                    if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == keyCode) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex += 10;
                        }
                        // The sign of scrollOffset follows the move, and drawItemPicker uses it to
                        // draw the extra slot that slides in.
                        scrollOffset = -19;
                        updateCreamFields();
                    } else if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == keyCode) {
                        selectedIndex++;
                        if (selectedIndex >= 10) {
                            selectedIndex -= 10;
                        }
                        scrollOffset = 19;
                        updateCreamFields();
                    } else if ((Canvas.UP == gameAction || Canvas.KEY_NUM2 == keyCode) && canBuy) {
                        // Each UP adds 10 units at CREAM_COSTS[i] if the running total stays
                        // within money and the amount is at most 89 before the step, so amounts
                        // cap at 99. E.g. item 0 at 25 raised three times gives 55 and shopTotal
                        // 600.
                        if (shopTotal + CREAM_COSTS[selectedIndex] <= ConeShopScreen.money
                                && shopData[selectedIndex] <= 89) {
                            shopData[selectedIndex] += 10;
                            shopTotal += CREAM_COSTS[selectedIndex];
                        }
                        updateCreamFields();
                    } else if (Canvas.DOWN == gameAction || Canvas.KEY_NUM8 == keyCode) {
                        // DOWN undoes only steps added since the last purchase: the amount never
                        // drops below the owned stock[i + 1]. E.g. 55 goes back to 25 in three
                        // presses, and a fourth is refused.
                        if (shopData[selectedIndex] > ConeShopScreen.stock[selectedIndex + 1]) {
                            shopData[selectedIndex] -= 10;
                            shopTotal -= CREAM_COSTS[selectedIndex];
                            updateCreamFields();
                        }
                    } else if (Canvas.FIRE == gameAction || Canvas.KEY_NUM5 == keyCode) {
                        // Commits: money drops by the total, the new amounts are copied into
                        // stock[1..10], and the total resets, so the bought amounts become the new
                        // floor for DOWN.
                        ConeShopScreen.money -= shopTotal;
                        shopTotal = 0;
                        System.arraycopy(shopData, 0, ConeShopScreen.stock, 1, 10);
                        IceCream.menuFlags |= 0x00000100;
                        updateCreamFields();
                        if (0 != IceCream.musicVolume) {
                            IceCream.playTrack(5, false);
                        }
                    }
                } else if (27 == currentScreen) { // Mix-in shop
                    // Same rules as the cream shop, over 7 mix-ins priced by MIX_IN_COSTS and
                    // stored in pantry[1..7].
                    if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == keyCode) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex += 7;
                        }
                        scrollOffset = -19;
                        updateMixInFields();
                    } else if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == keyCode) {
                        selectedIndex++;
                        if (selectedIndex >= 7) {
                            selectedIndex -= 7;
                        }
                        scrollOffset = 19;
                        updateMixInFields();
                    } else if ((Canvas.UP == gameAction || Canvas.KEY_NUM2 == keyCode) && canBuy) {
                        if (shopTotal + MIX_IN_COSTS[selectedIndex] <= ConeShopScreen.money
                                && shopData[selectedIndex] <= 89) {
                            shopData[selectedIndex] += 10;
                            shopTotal += MIX_IN_COSTS[selectedIndex];
                        }
                        updateMixInFields();
                    } else if (Canvas.DOWN == gameAction || Canvas.KEY_NUM8 == keyCode) {
                        if (shopData[selectedIndex] > ConeShopScreen.pantry[selectedIndex + 1]) {
                            shopData[selectedIndex] -= 10;
                            shopTotal -= MIX_IN_COSTS[selectedIndex];
                            updateMixInFields();
                        }
                    } else if (Canvas.FIRE == gameAction || Canvas.KEY_NUM5 == keyCode) {
                        ConeShopScreen.money -= shopTotal;
                        shopTotal = 0;
                        System.arraycopy(shopData, 0, ConeShopScreen.pantry, 1, 7);
                        IceCream.menuFlags |= 0x00000100;
                        updateMixInFields();
                        if (0 != IceCream.musicVolume) {
                            IceCream.playTrack(5, false);
                        }
                    }
                } else if (28 == currentScreen) { // Upgrade shop
                    // The upgrade shop slides by 88 pixels and buys with FIRE; it has no amounts
                    // to step.
                    if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == keyCode) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex += 7;
                        }
                        scrollOffset = -88;
                        updateUpgradeFields();
                    } else if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == keyCode) {
                        selectedIndex++;
                        if (selectedIndex >= 7) {
                            selectedIndex -= 7;
                        }
                        scrollOffset = 88;
                        updateUpgradeFields();
                    } else if ((Canvas.FIRE == gameAction || Canvas.KEY_NUM5 == keyCode) && canBuy) {
                        // shopTotal holds this item's price, set by updateUpgradeFields, so money
                        // drops by that price.
                        ConeShopScreen.money -= shopTotal;
                        shopTotal = 0;
                        // Effects: 0 raises coneLimit up to 6, opening cream items below that
                        // index; 1 sets unlockFlag, opening creams 6 to 9; 2 sets gameFlags bit
                        // 0x80; 3 and 4 add 7 and 30 days; 5 sets shopLevel 1; 6 moves to
                        // shopLevel 2 with specialCount 1, or adds one more on later buys.
                        // Shop-level changes reload the scene images with -1 as location.
                        switch (selectedIndex) {
                            case 0:
                                if (ConeShopScreen.coneLimit < 6) {
                                    ConeShopScreen.coneLimit++;
                                }
                                break;
                            case 1:
                                ConeShopScreen.unlockFlag = 1;
                                break;
                            case 2:
                                ConeShopScreen.gameFlags |= 0x00000080;
                                break;
                            case 3:
                                ConeShopScreen.bonusDays += 7;
                                break;
                            case 4:
                                ConeShopScreen.longBonusDays += 30;
                                break;
                            case 5:
                                ConeShopScreen.shopLevel = 1;
                                ConeShopScreen.loadSceneImages(ConeShopScreen.shopLevel, -1);
                                break;
                            case 6:
                                if (ConeShopScreen.shopLevel < 2) {
                                    ConeShopScreen.shopLevel = 2;
                                    ConeShopScreen.specialCount = 1;
                                } else {
                                    ConeShopScreen.specialCount++;
                                }
                                ConeShopScreen.loadSceneImages(ConeShopScreen.shopLevel, -1);
                                break;
                        }
                        updateUpgradeFields();
                        IceCream.menuFlags |= 0x00000100;
                        if (0 != IceCream.musicVolume) {
                            IceCream.playTrack(5, false);
                        }
                    }
                }
                // Key presses then also reach the base class.
                break;

            case 516: // timer callback
                // For timer events gameAction holds the elapsed time and keyCode the source of the
                // callback.
                handleTimer(gameAction, keyCode);
                return 1;
        }

        {
            // The repaint runs only while a menu screen is current and refreshToggles has run
            // since the last navigate.
            int result = super.handleEvent(type, gameAction, keyCode);
            if (null != IceCream.menuScreen) {
                if (IceCream.repaintToggles) {
                    IceCream.canvas.repaint();
                }
            }
            return result;
        }
    }

    /**
     * Show the current settings on the toggle labels.
     */
    private void refreshToggles() {
        Component label;
        if ((label = findChild(0x107)) != null) {
            // Each toggle value 0 or 1 selects one of two adjacent strings: 370 or 371, 101 or
            // 102, 103 or 104.
            label.setText(IceCream.stringTable.lookupString(370 + IceCream.tutorialEnabled));
        }
        if ((label = findChild(0x108)) != null) {
            label.setText(IceCream.stringTable.lookupString(101 + IceCream.musicVolume));
        }
        if ((label = findChild(0x109)) != null) {
            label.setText(IceCream.stringTable.lookupString(103 + IceCream.sfxVolume));
        }
        // Read at the end of handleEvent to repaint after the labels change.
        IceCream.repaintToggles = true;
    }

    /**
     * Handle timer callbacks: server requests, scrolling and splash advance.
     */
    private void handleTimer(int elapsed, int source) {
        // Every branch below that does not return ends with the repaint at the end of this method.
        if (8 == currentScreen) {
            // A source of 40 is the progress tick; the elapsed time it carries is added
            // to selectedIndex. A source of 25 starts the request, and any other source is the
            // 60-second timeout.
            if (40 == source) {
                // Advance the progress bar
                selectedIndex += elapsed;
            } else {
                // A timeout goes to screen 38 ("NetErr") directly, without navigate, so no music
                // changes and repaintToggles keeps its value.
                if (25 != source) {
                    // Request timed out
                    hide();
                    IceCream.menuScreen = new GameScreen(38);
                    return;
                }

                // Start the server request
            	GameCanvas.removeListener(this);
                // Pending callbacks are replaced by the progress tick and the timeout. The bar in
                // paintSelf is 156 * selectedIndex / 60000 pixels wide, so after 30000 of elapsed
                // time it is 78 pixels, and full at the timeout.
                GameCanvas.addDelayedListener(this, 40);
                // Set a timeout timer as well
                GameCanvas.addDelayedListener(this, 60000);

                Component statusLabel = findChild(0xed);
                StreamConnection conn = null;
                InputStream stream = null;

                // Status 350 is painted before Connector.open runs; serviceRepaints makes the
                // paint happen before the call.
                if (statusLabel != null) {
                    statusLabel.setText(IceCream.stringTable.lookupString(350));
                    IceCream.canvas.repaint();
                    IceCream.canvas.serviceRepaints();
                }

                try {
                    // The URL was stored by the menu action that led to screen 8, or by the name
                    // check below.
                    conn = (StreamConnection) Connector.open(IceCream.lastMessage);
                    if (statusLabel != null) {
                        statusLabel.setText(IceCream.stringTable.lookupString(355));
                        IceCream.canvas.repaint();
                        IceCream.canvas.serviceRepaints();
                    }
                    stream = conn.openInputStream();
                    // The buffer is emptied so it holds only this reply. Each byte read becomes
                    // one char.
                    responseBuffer.setLength(0);
                    int ch;
                    while ((ch = stream.read()) != -1) {
                        if (cancelled) {
                            responseBuffer.setLength(0);
                            break;
                        }
                        responseBuffer.append((char) ch);
                    }
                } catch (Exception e) {
                    // Any exception shows status 351 and empties the buffer, so the checks below
                    // treat it as an empty reply.
                    if (statusLabel != null) {
                        statusLabel.setText(IceCream.stringTable.lookupString(351));
                        IceCream.canvas.repaint();
                        IceCream.canvas.serviceRepaints();
                    }
                    responseBuffer.setLength(0);
                }

                try {
                    if (stream != null) stream.close();
                    if (conn != null) conn.close();
                } catch (Exception ex) {}
                // Back already navigated to screen 38, so nothing more is done.
                if (cancelled) {
                    return;
                }

                // Score submit (bit 0x20). When bit 0x80 is also set, this submit followed an
                // accepted new name: preferences are saved, keeping the name, and the leaderboard
                // shows. A plain submit shows screen 41 ("SubmitOK"). An empty reply gives screen
                // 38 and drops a new name.
                if (32 == (0x20 & IceCream.menuFlags)) {
                    if (responseBuffer.length() > 0) {
                        if (128 == (0x80 & IceCream.menuFlags)) {
                            IceCream.savePreferences();
                            navigate(5);
                        } else {
                            navigate(41); // SubmitOK
                        }
                    } else {
                        if (128 == (0x80 & IceCream.menuFlags)) {
                            IceCream.playerName = null;
                        }
                        navigate(38); // NetErr
                    }
                } else if (64 == (0x40 & IceCream.menuFlags)) {
                    // A high-score fetch (bit 0x40) with a reply goes to screen 10, which parses
                    // responseBuffer.
                    if (responseBuffer.length() > 0) {
                        navigate(10); // high scores
                    } else {
                        navigate(38); // NetErr
                    }
                } else if (128 == (0x80 & IceCream.menuFlags)) {
                    if (responseBuffer.length() > 0) {
                        String resp = responseBuffer.toString();
                        // The reply's first line is read as an integer: a reply starting with a
                        // line break counts as 0, one without a line break is used whole. E.g.
                        // "5\n" gives 5, while "0\n" or "abc" give 0 and so screen 7.
                        int pos = resp.indexOf('\n');
                        if (pos < 0) pos = resp.indexOf('\r');

                        String substr;
                        if (0 == pos) {
                            substr = "0";
                        } else if (pos < 1) {
                            substr = resp;
                        } else {
                            substr = resp.substring(0, pos);
                        }

                        int val;
                        try {
                            val = Integer.parseInt(substr);
                        } catch (Exception e) {
                            val = 0;
                        }

                        // A positive value keeps screen 8 open for a second request: bit 0x20 is
                        // added while 0x80 stays, the progress bar restarts at 0, and a new
                        // source-25 callback sends the initial score, whose reply is handled by
                        // the submit branch above.
                        if (0 < val) {
                            // Name accepted: submit an initial score for it
                            selectedIndex = 0;
                            IceCream.lastMessage = "http://highscores.example/servlet/J2MEHSServlet?cmd=ss&gamename=IceCream&version=1.0&score=1&playername=" + encodeParameter(IceCream.playerName);
                            IceCream.menuFlags |= 0x00000020;
                            GameCanvas.addDelayedListener(this, 25);
                            return;
                        }
                        navigate(7); // CreateDup
                        return;
                    }
                    IceCream.playerName = null;
                    navigate(38); // NetErr
                    return;
                }
                // With no request bit set, mask 0xffffff1f clears bits 0x20, 0x40 and 0x80.
                IceCream.menuFlags &= 0xffffff1f;
            }
        } else {
            // Source 2399 replaces the pending callbacks with the 40 tick.
            if (2399 == source) {
                findChild(2399);
                GameCanvas.removeListener(this);
                GameCanvas.addDelayedListener(this, 40);
            } else {
                if (40 == source) {
                    // Scroll animation timer
                    if (26 == currentScreen || 27 == currentScreen || 28 == currentScreen) {
                        // E.g. 88 steps through 76, 64 and on down to 4 and then 0, eight ticks;
                        // 19 takes two.
                        if (scrollOffset >= 12) {
                            scrollOffset -= 12;
                        } else if (scrollOffset <= -12) {
                            scrollOffset += 12;
                        } else {
                            scrollOffset = 0;
                        }
                    }
                } else {
                    // Handle: advance to next screen
                    switch (currentScreen) {
                        case 0: // SPLASH_SK
                        case 1: // SPLASH_MO
                        case 2: // SPLASH_BH
                        case 3: // SPLASH_DM
                            // Splash screens advance only while timing is not paused. Each one
                            // hands on to the next screen by index.
                            if (!GameCanvas.timingPaused) {
                                // Preload images while the splash screens are shown
                                if (1 == currentScreen) {
                                    loadFrameImage(1);
                                } else if (3 == currentScreen) {
                                    loadFrameImage(2);
                                    ConeShopScreen.loadAllImages();
                                }
                                // Screen 3 hands on to screen 4, the main menu.
                                int nextScreen = currentScreen + 1;
                                hide();
                                IceCream.menuScreen = new GameScreen(nextScreen);
                            }
                            return;
                    }
                }
            }
        }
        // Redraws after each progress or scroll tick so the bar and picker move.
        IceCream.canvas.repaint();
    }

    /**
     * Paint the base layer.
     */
    public final void paint(Graphics g) {
        super.paint(g);
    }

    private boolean loadFrameImage(int slot) {
        // Loads the shared frame image on first use and returns false only when loading fails;
        // once loaded it is reused.
        if (null == IceCream.frameImage) {
        	IceCream.frameImage = IceCream.loadImage("/iframe.png");
            if (IceCream.frameImage == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Render screen-specific visual elements: tiled backgrounds, bordered frames,
     * images, progress bars, and pickers.
     */
    public final void paintSelf(Graphics g) {
        // Screens 0 to 2 are a solid fill; screen 3 is drawn with the tiled background below.
        if (currentScreen < 4 && currentScreen != 3) {
            // Splash screens: solid fill
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
            return;
        }

        // Screens 29 to 31, the losing screens, are plain black.
        if (currentScreen == 29 || currentScreen == 30 || currentScreen == 31) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            return;
        }

        if (currentScreen == 12 || currentScreen == 13 || currentScreen == 10) {
            // These screens draw their frame with no check for a loaded image, so frameImage must
            // have been preloaded by the splash screens.
            paintFrame(g, 0, 0, 176, 166);
            // The bottom strip reuses the background image drawn from y 150, so clipped to rows
            // 166 to 181 it shows the image's rows 16 to 31. backgroundImage is read here before
            // the lazy load below, so it must already be loaded.
            g.setClip(0, 166, 176, 16);
            for (int x = 0; x < 176; x += IceCream.backgroundImage.getWidth()) {
                g.drawImage(IceCream.backgroundImage, anchorX + x, 150, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, 176, 182);
            return;
        }

        // Lazy-load background image
        if (IceCream.backgroundImage == null) {
        	// When the image cannot be loaded nothing else on the screen is drawn.
        	IceCream.backgroundImage = IceCream.loadImage("/backgrnd.png");
            if (IceCream.backgroundImage == null) {
                return;
            }
        }

        // Tile background image
        for (int x = 0; x < 176; x += IceCream.backgroundImage.getWidth()) {
            // Tiles cover 176 by 182 pixels, offset by anchorX and anchorY; e.g. a 16-pixel-wide
            // tile needs 11 columns.
            for (int y = 0; y < 182; y += IceCream.backgroundImage.getHeight()) {
                g.drawImage(IceCream.backgroundImage, anchorX + x, anchorY + y, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Screen-specific overlays
        if (currentScreen == 22) { // game menu
            // The window is 92 by 56 pixels at (42, 4); the location image sits with its bottom at
            // y 72, so its lowest 12 rows fall below the clip at y 60.
            g.setClip(42, 4, 92, 56);
            g.setColor(0x6cebfd);
            g.fillRect(0, -8, 176, 61);
            g.drawImage(IceCream.locationImage, 0, 72 - IceCream.locationImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (currentScreen == SCREEN_HELP) {
            paintFrame(g, 4, 4, 168, 156);
        } else if (currentScreen == 42 || currentScreen == 38 || currentScreen == 8
                || currentScreen == 9 || currentScreen == 23
                || currentScreen == 19 || currentScreen == 20
                || currentScreen == 21) {
            // Text screens get a 168 by 164 frame.
            paintFrame(g, 4, 4, 168, 164);
            if (currentScreen == 8) {
                // Request progress bar
                g.setColor(0xff0000);
                g.fillRect(10, 142, 156 * selectedIndex / 60000, 10);
            }
        } else if (currentScreen == 24) { // location picker
            if (null == IceCream.arrowsImage) {
            	// The arrows sheet is cut by clipping: at x 2 with the image at -5, the 7-pixel
            	// clip shows sheet columns 7 to 13, and at x 167 with the image at 167 it shows
            	// columns 0 to 6.
            	IceCream.arrowsImage = IceCream.loadImage("/arrows.png");
            }
            paintFrame(g, 2, 2, 172, 30);
            g.setClip(42, 35, 92, 56);
            g.setColor(0x6cebfd);
            g.fillRect(0, 23, 176, 65);
            // Same layout as the game menu moved 31 pixels down: image bottom at 103, clip ending
            // at 91.
            g.drawImage(IceCream.locationImage, 0, 103 - IceCream.locationImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.setClip(2, 57, 7, 12);
            g.drawImage(IceCream.arrowsImage, -5, 57, Graphics.TOP | Graphics.LEFT);
            g.setClip(167, 57, 7, 12);
            g.drawImage(IceCream.arrowsImage, 167, 57, Graphics.TOP | Graphics.LEFT);
        } else if (currentScreen == 25 || currentScreen == 18) {
            paintFrame(g, 10, 10, 156, 30);
        } else if (currentScreen == 26 || currentScreen == 27) { // shop pickers
        	drawItemPicker(g);
        } else if (currentScreen == 28) {
            if (null == IceCream.arrowsImage) {
            	IceCream.arrowsImage = IceCream.loadImage("/arrows.png");
            }
            g.setClip(1, 34, 7, 12);
            // As in the location picker, the left clip shows sheet columns 7 to 13 (image at -6,
            // clip at 1) and the right one columns 0 to 6.
            g.drawImage(IceCream.arrowsImage, -6, 34, Graphics.TOP | Graphics.LEFT);
            g.setClip(168, 34, 7, 12);
            g.drawImage(IceCream.arrowsImage, 168, 34, Graphics.TOP | Graphics.LEFT);
        } else {
            // Any other screen only needs the frame image present; no extra drawing is done.
            if (!loadFrameImage(3)) {
                return;
            }
        }
    }

    /**
     * Update day, weather and money display on the game menu.
     */
    private void updateStatusFields() {
        Component label;
        if ((label = findChild(0xea)) != null) {
            // The day is shown counting from 1, so dayCount 0 reads as day 1; the profile screen
            // shows the raw count.
            label.setText(new StringBuffer().append("").append(IceCream.stringTable.lookupString(209))
                .append(ConeShopScreen.dayCount + 1).toString());
        }
        if ((label = findChild(0xeb)) != null) {
            // weather selects one of consecutive strings starting at 206.
            label.setText(IceCream.stringTable.lookupString(206 + ConeShopScreen.weather));
        }
        if ((label = findChild(0xec)) != null) {
            label.setText(formatMoney(ConeShopScreen.money));
        }
    }

    /**
     * Update location name, rent, and description for the selected location.
     */
    private void updateLocationFields() {
        Component c;
        if ((c = findChild(0xf4)) != null) {
            // Strings 315 to 319 name the five locations and 511 to 515 describe them;
            // selectedIndex must be 0 to 4.
            c.setText(IceCream.stringTable.lookupString(315 + selectedIndex));
        }
        if ((c = findChild(0xf6)) != null) {
            c.setText(formatMoney(LOCATION_RENTS[selectedIndex]));
        }
        if ((c = findChild(0xf0)) != null) {
            c.setText(IceCream.stringTable.lookupString(511 + selectedIndex));
        }
    }

    /**
     * Update profile screen fields.
     */
    private void updateProfileFields() {
        Component c;
        if ((c = findChild(0xed)) != null) {
            c.setText(IceCream.playerName);
        }
        if ((c = findChild(0xfa)) != null) {
            // Shop level 0 to 2 selects strings 320 to 322. Child ids such as 0xf6 have a
            // different meaning on each screen's layout.
            c.setText(IceCream.stringTable.lookupString(320 + ConeShopScreen.shopLevel));
        }
        if ((c = findChild(0xfb)) != null) {
            c.setText(IceCream.stringTable.lookupString(315 + ConeShopScreen.location));
        }
        if ((c = findChild(0xf0)) != null) {
            c.setText(formatMoney(ConeShopScreen.money));
        }
        if ((c = findChild(0xee)) != null) {
            c.setText(new StringBuffer().append("").append(ConeShopScreen.dayCount).toString());
        }
        if ((c = findChild(0xf6)) != null) {
            c.setText(new StringBuffer().append("").append(ConeShopScreen.specialCount).toString());
        }
    }

    /**
     * Update new-level screen display (level, shop, location, money, reputation, title).
     */
    private void updateNewLevelFields() {
        Component c;
        if ((c = findChild(0xed)) != null) {
            c.setText(new StringBuffer().append("").append(IceCream.stringTable.lookupString(323))
                .append(ConeShopScreen.playerLevel).toString());
        }
        if ((c = findChild(0xfa)) != null) {
            // At shop level 2 the label adds the special count, e.g. string 322 followed by " x3".
            if (2 == ConeShopScreen.shopLevel) {
                c.setText(new StringBuffer().append(IceCream.stringTable.lookupString(322)).append(" x")
                    .append(ConeShopScreen.specialCount).toString());
            } else {
                c.setText(IceCream.stringTable.lookupString(320 + ConeShopScreen.shopLevel));
            }
        }
        if ((c = findChild(0xfb)) != null) {
            c.setText(IceCream.stringTable.lookupString(315 + ConeShopScreen.location));
        }
        if ((c = findChild(0xf0)) != null) {
            c.setText(formatMoney(ConeShopScreen.money));
        }
        if ((c = findChild(0xee)) != null) {
            // Reputation is shown divided by 30 with truncation, e.g. 95 shows 3.
            c.setText(new StringBuffer().append("").append(ConeShopScreen.reputation / 30).toString());
        }
        if ((c = findChild(0xf6)) != null) {
            // Levels 1 to 7 map to titles 324 to 330; higher levels all show 331.
            if (ConeShopScreen.playerLevel <= 7) {
                // Level title
                c.setText(IceCream.stringTable.lookupString(324 + ConeShopScreen.playerLevel - 1));
            } else {
                c.setText(IceCream.stringTable.lookupString(331));
            }
        }
    }

    /**
     * Update results screen statistics (servings, accuracy, streaks, tips, costs, balance).
     */
    private void updateResultFields() {
        Component c;
        if ((c = findChild(0xed)) != null) {
            c.setText(new StringBuffer().append("").append(ConeShopScreen.totalServed).toString());
        }
        if ((c = findChild(0xee)) != null) {
            String s;
            if (ConeShopScreen.totalServed > 0) {
                // Average satisfaction scaled by 50, e.g. 30 over 20 servings shows 75. With
                // nothing served "--" avoids a division by zero.
                s = new StringBuffer().append("").append(50 * ConeShopScreen.satisfaction / ConeShopScreen.totalServed).toString();
            } else {
                s = "--";
            }
            c.setText(s);
        }
        if ((c = findChild(0x104)) != null) {
            c.setText(new StringBuffer().append("").append(ConeShopScreen.maxStreak).toString());
        }
        if ((c = findChild(0x105)) != null) {
            c.setText(formatMoney(ConeShopScreen.tipsTotal));
        }
        if ((c = findChild(0xef)) != null) {
            // Earnings without tips; tips have their own line.
            c.setText(formatMoney(ConeShopScreen.dailyEarnings - ConeShopScreen.tipsTotal));
        }
        if ((c = findChild(0xf6)) != null) {
            c.setText(formatMoney(-LOCATION_RENTS[ConeShopScreen.location]));
        }
        if ((c = findChild(0xf0)) != null) {
            // Balance after rent: money minus the chosen location's rent.
            c.setText(formatMoney(ConeShopScreen.money - LOCATION_RENTS[ConeShopScreen.location]));
        }
    }

    // Buffer for the server response
    private static StringBuffer responseBuffer = new StringBuffer();

    // Days allowed to reach each level's goal
    private static final int[] LEVEL_DAYS = {1, 3, 7, 13, 22, 36, 57, 87};

    /**
     * Update cream shop fields (items 0-9).
     */
    private void updateCreamFields() {
        Component c;
        if ((c = findChild(0xf4)) != null) {
            c.setText(IceCream.stringTable.lookupString(250 + selectedIndex));
        }
        // canBuy stays false when the layout lacks child 0xf5, so nothing in the cream shop can be
        // bought without it.
        canBuy = false;
        if ((c = findChild(0xf5)) != null) {
            if (selectedIndex < 3) {
                canBuy = true;
            } else if (selectedIndex < 6) {
                // Items 3 to 5 need coneLimit above their index, and items 6 to 9 need
                // unlockFlag. Items 0 to 2 are always open.
                if (selectedIndex >= ConeShopScreen.coneLimit) {
                    // E.g. coneLimit 4 opens item 3 and keeps 4 and 5 locked with string 280.
                    c.setText(IceCream.stringTable.lookupString(280));
                } else {
                    canBuy = true;
                }
            } else {
                if (0 == ConeShopScreen.unlockFlag) {
                    c.setText(IceCream.stringTable.lookupString(281));
                } else {
                    canBuy = true;
                }
            }
            if (canBuy) {
                String s;
                // A pending change reads as owned amount, arrow, new amount, e.g. "25 -> 55".
                if (shopData[selectedIndex] != ConeShopScreen.stock[selectedIndex + 1]) {
                    s = new StringBuffer().append("").append(ConeShopScreen.stock[selectedIndex + 1])
                        .append(" -> ").append(shopData[selectedIndex]).toString();
                } else {
                    s = new StringBuffer().append("").append(shopData[selectedIndex]).toString();
                }
                c.setText(s);
            }
        }
        if ((c = findChild(0xf6)) != null) {
            c.setText(formatMoney(CREAM_COSTS[selectedIndex]));
        }
        if ((c = findChild(0xec)) != null) {
            c.setText(formatMoney(shopTotal));
        }
        if ((c = findChild(0xf0)) != null) {
            c.setText(formatMoney(ConeShopScreen.money));
        }
    }

    /**
     * Update mix-in shop fields (items 0-6).
     */
    private void updateMixInFields() {
        Component c;
        if ((c = findChild(0xf4)) != null) {
            c.setText(IceCream.stringTable.lookupString(261 + selectedIndex));
        }
        // Mix-ins have no lock; only money and the 99 cap limit buying.
        canBuy = true;
        if ((c = findChild(0xf5)) != null) {
            String s;
            if (shopData[selectedIndex] != ConeShopScreen.pantry[selectedIndex + 1]) {
                s = new StringBuffer().append("").append(ConeShopScreen.pantry[selectedIndex + 1])
                    .append(" -> ").append(shopData[selectedIndex]).toString();
            } else {
                s = new StringBuffer().append("").append(shopData[selectedIndex]).toString();
            }
            c.setText(s);
        }
        if ((c = findChild(0xf6)) != null) {
            c.setText(formatMoney(MIX_IN_COSTS[selectedIndex]));
        }
        if ((c = findChild(0xec)) != null) {
            c.setText(formatMoney(shopTotal));
        }
        if ((c = findChild(0xf0)) != null) {
            c.setText(formatMoney(ConeShopScreen.money));
        }
    }

    /**
     * Update upgrade shop fields (items 0-6).
     */
    private void updateUpgradeFields() {
        Component c = findChild(0xf4);
        int stringId = 0;

        // Each case sets the price in shopTotal, in cents, even when the item cannot be bought, so
        // the price label always shows it; e.g. 60000 shows "$600".
        switch (selectedIndex) {
            case 0:
                if (ConeShopScreen.coneLimit < 6) {
                    // Name and status strings step with coneLimit: at 4 they are 289 and 298. At 6
                    // no cone upgrade is left and status 308 shows.
                    if (c != null) c.setText(IceCream.stringTable.lookupString(288 + (ConeShopScreen.coneLimit - 3)));
                    stringId = 297 + (ConeShopScreen.coneLimit - 3);
                    canBuy = true;
                } else {
                    if (c != null) c.setText(IceCream.stringTable.lookupString(290));
                    stringId = 308;
                    canBuy = false;
                }
                shopTotal = 60000;
                break;
            case 1:
                if (0 == ConeShopScreen.unlockFlag) {
                    canBuy = true;
                } else {
                    canBuy = false;
                }
                shopTotal = 90000;
                break;
            case 2:
                if (0 == (ConeShopScreen.gameFlags & 0x80)) {
                    canBuy = true;
                } else {
                    canBuy = false;
                }
                shopTotal = 12500;
                break;
            case 3:
                if (0 == ConeShopScreen.bonusDays) {
                    canBuy = true;
                } else {
                    canBuy = false;
                }
                shopTotal = 10000;
                break;
            case 4:
                if (0 == ConeShopScreen.longBonusDays) {
                    canBuy = true;
                } else {
                    canBuy = false;
                }
                shopTotal = 100000;
                break;
            case 5:
                if (0 == ConeShopScreen.shopLevel) {
                    canBuy = true;
                } else {
                    canBuy = false;
                }
                shopTotal = 300000;
                break;
            case 6:
                canBuy = true;
                shopTotal = 1000000;
                break;
        }

        // Items 1 to 6 use name 290 + index and status 299 + index when buyable or 308 + index
        // when not, e.g. an owned item 3 shows 311, which the status label prefixes with
        // bonusDays.
        if (0 != selectedIndex) {
            if (c != null) {
                c.setText(IceCream.stringTable.lookupString(290 + selectedIndex));
            }
            if (canBuy) {
                stringId = 299 + selectedIndex;
            } else {
                stringId = 308 + selectedIndex;
            }
        }

        // Money and the shop-level rule override the status: 282 when the price exceeds money, 283
        // when item 6 is tried before shop level 1.
        if (canBuy) {
            if (ConeShopScreen.money < shopTotal) {
                stringId = 282;
                canBuy = false;
            } else if (6 == selectedIndex && ConeShopScreen.shopLevel < 1) {
                stringId = 283;
                canBuy = false;
            }
        }

        Component statusComp;
        if ((statusComp = findChild(0xf5)) != null) {
            // E.g. bonusDays 7 shows "7" followed by string 311.
            if (stringId == 311) {
                statusComp.setText(new StringBuffer().append("").append(ConeShopScreen.bonusDays)
                    .append(IceCream.stringTable.lookupString(stringId)).toString());
            } else if (stringId == 312) {
                statusComp.setText(new StringBuffer().append("").append(ConeShopScreen.longBonusDays)
                    .append(IceCream.stringTable.lookupString(stringId)).toString());
            } else {
                statusComp.setText(IceCream.stringTable.lookupString(stringId));
            }
        }

        Component item;
        if ((item = findChild(0xf6)) != null) {
            item.setText(formatMoney(shopTotal));
        }
        if ((item = findChild(0xf0)) != null) {
            item.setText(formatMoney(ConeShopScreen.money));
        }
    }

    /**
     * Parse high score response into the highScoreList string for the leaderboard.
     * Each line is "name|score|", at most 10 entries.
     */
    private void parseHighScores() {
        // Builds IceCream.highScoreList as two lines per entry: the name, then specialCount and
        // the dollar score. E.g. "ANN|33566777|\n" gives "ANN\n2 / $12345\n".
        String response = responseBuffer.toString();
        int count = 0;
        int len = responseBuffer.length();
        int pos = 0;
        IceCream.highScoreList = "";

        while (pos < len) {
            int nl = response.indexOf('\n', pos);
            if (-1 == nl) nl = len;

            // The name ends at the first '|' after pos.
            int sep = response.indexOf('|', pos);
            // A line without a '|' before its newline ends parsing; the entries read so far stay
            // in highScoreList.
            if (-1 == sep || sep > nl) break;

            IceCream.highScoreList = IceCream.highScoreList.concat(
                new StringBuffer().append(response.substring(pos, sep)).append("\n").toString());

            pos = sep + 1;
            sep = response.indexOf('|', pos);
            if (-1 == sep) break;

            // A score that is not a number makes Integer.parseInt throw NumberFormatException,
            // which is not caught here.
            int packed = Integer.parseInt(response.substring(pos, sep));
            int score = packed & 0x00ffffff;
            // The mask leaves out the sign bit, so the top field reads 0 to 127 and is capped at
            // 99, matching the packing in handleEvent.
            int flavorVal = (packed & 0x7f000000) >> 24;
            if (flavorVal > 99) flavorVal = 99;

            IceCream.highScoreList = IceCream.highScoreList.concat(
                new StringBuffer().append("").append(flavorVal).append(" / $")
                    .append(score).append("\n").toString());

            // Anything after the second '|' on the line is skipped.
            pos = nl + 1;
            if (++count >= 10) break;
        }

        Component c;
        if ((c = findChild(0xed)) != null) {
            c.setText(IceCream.highScoreList);
        }
    }

    /**
     * Format a monetary value in cents to display string.
     */
    public static final String formatMoney(int cents) {
        String s = "$";
        // Cents are truncated to whole dollars, with the sign placed after the '$': -250 gives
        // "$-2" and 19999 gives "$199".
        int absCents = cents;
        if (cents < 0) {
            s = new StringBuffer().append(s).append("-").toString();
            absCents = -cents;
        }
        int dollars = absCents / 100;
        return new StringBuffer().append(s).append("").append(dollars).toString();
    }

    /**
     * Percent-encode a value for a request's query string, from its UTF-8 bytes. For example
     * "BO B" gives "BO%20B".
     */
    private static String encodeParameter(String value) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // Letters, digits and "-._~" pass unchanged; every other byte is escaped, so a
            // non-ASCII letter such as "é" becomes "%C3%A9".
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '.' || b == '_' || b == '~') {
                out.append((char) b);
            } else {
                // OR-ing 0x100 forces three hex digits, and dropping the first leaves two with a
                // leading zero: byte 0x0a gives "10a", then "0A".
                out.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return out.toString();
    }

    /**
     * Draw the item picker for the cream and mix-in shops, with the
     * up/down arrows shown when the selected amount can change.
     */
    private void drawItemPicker(Graphics g) {
        if (null == IceCream.iceCreamImage) {
        	IceCream.iceCreamImage = IceCream.loadImage("/icecream.png");
        }
        if (null == IceCream.arrowsImage) {
        	IceCream.arrowsImage = IceCream.loadImage("/arrows.png");
        }

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0xffff00);

        // Slots 1 to 3 are drawn at rest. During a slide one more slot fills the gap it opens:
        // slot 0 when scrollOffset is positive, slot 4 when negative.
        int startIdx = 1;
        int endIdx = 4;
        if (scrollOffset > 0) {
            startIdx--;
        } else if (scrollOffset < 0) {
            endIdx++;
        }

        int sourceX = 0, sourceY = 0, baseX = 0;

        for (int i = startIdx; i < endIdx; i++) {
            int itemIdx = selectedIndex;
            int ly = 12;
            // Slots are 19 pixels apart from x 42, so slot 2, the selected item, rests at x 80
            // inside the selector drawn at 79.
            baseX = 42 + i * 19;

            switch (currentScreen) {
                case 26:
                    // Slot 2 is the selected item. Neighbours wrap around the 10 creams or the 7
                    // mix-ins.
                    itemIdx = itemIdx + i - 2;
                    // E.g. with cream 0 selected, slot 1 shows cream 9 and slot 3 cream 1.
                    if (itemIdx < 0) itemIdx += 10;
                    if (itemIdx >= 10) itemIdx -= 10;
                    // Creams 0 to 5 take their sprite position from coneRects and creams 6 to 9
                    // from sauceRects.
                    if (itemIdx < 6) {
                        sourceX = ConeShopScreen.coneRects[itemIdx][0];
                        sourceY = ConeShopScreen.coneRects[itemIdx][1];
                    } else {
                        sourceX = ConeShopScreen.sauceRects[itemIdx - 6][0];
                        sourceY = ConeShopScreen.sauceRects[itemIdx - 6][1];
                    }
                    break;

                case 27:
                    itemIdx = itemIdx + i - 2;
                    if (itemIdx < 0) itemIdx += 7;
                    if (itemIdx >= 7) itemIdx -= 7;
                    sourceX = ConeShopScreen.mixInRects[itemIdx][0];
                    sourceY = ConeShopScreen.mixInRects[itemIdx][1];
                    break;
            }

            // E.g. right after a move to the right, scrollOffset 19 draws the selected item at x
            // 99, one slot to the right, from where it slides back.
            int slotX = baseX + scrollOffset;
            g.setClip(61, 12, 55, 17);

            // Draw the item sprite clipped to its slot
            g.setClip(42, 12, 93, 17);
            // clipRect intersects the 17-pixel cell with the picker window, so slots partly
            // outside x 42 to 134 are cut at its edges.
            g.clipRect(slotX, ly, 17, 17);
            // Drawing the sheet offset by the source position puts that item's sprite into the
            // cell.
            g.drawImage(IceCream.iceCreamImage, slotX - sourceX, ly - sourceY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 176, 182);

        // Draw selector box around center item
        ConeShopScreen.drawSelector(g, 79, 11);

        // Draw left navigation arrow
        g.setClip(52, 14, 7, 12);
        g.drawImage(IceCream.arrowsImage, 45, 14, Graphics.TOP | Graphics.LEFT);

        // Draw right navigation arrow
        g.setClip(118, 14, 7, 12);
        g.drawImage(IceCream.arrowsImage, 118, 14, Graphics.TOP | Graphics.LEFT);

        // Draw increase arrow when more can be bought
        if (canBuy) {
            // The up arrow appears under the same conditions under which UP adds a step in
            // handleEvent.
            if ((26 == currentScreen
                    && shopTotal + CREAM_COSTS[selectedIndex] <= ConeShopScreen.money
                    && shopData[selectedIndex] <= 89)
                    || (27 == currentScreen
                    && shopTotal + MIX_IN_COSTS[selectedIndex] <= ConeShopScreen.money
                    && shopData[selectedIndex] <= 89)) {
                g.setClip(82, 1, 12, 7);
                g.drawImage(IceCream.arrowsImage, 68, 1, Graphics.TOP | Graphics.LEFT);
            }

            // Draw decrease arrow when the amount was raised
            if ((26 == currentScreen && shopData[selectedIndex] != ConeShopScreen.stock[selectedIndex + 1])
                    || (27 == currentScreen && shopData[selectedIndex] != ConeShopScreen.pantry[selectedIndex + 1])) {
                // The down arrow appears when the amount differs from the owned one, that is,
                // after steps were added that DOWN can undo.
                g.setClip(82, 33, 12, 7);
                g.drawImage(IceCream.arrowsImage, 56, 33, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draw a decorative bordered frame with 8x8 corner pieces and
     * tiled edges, filled inside.
     * @param g  graphics context
     * @param x  left edge X
     * @param y  top edge Y
     * @param w  total width including corners
     * @param h  total height including corners
     */
    public static final void paintFrame(Graphics g, int x, int y, int w, int h) {
        // frameImage is a sheet of 8-pixel tiles; each piece clips the destination cell and shifts
        // the sheet so the wanted tile lands there. From the offsets: top-left (0,0), top-right
        // (16,0), bottom-left (8,8), bottom-right (24,8), top edge (8,0), bottom edge (16,8), left
        // edge (24,0), right edge (0,8).
        g.setClip(x, y, 8, 8);
        g.drawImage(IceCream.frameImage, x, y, Graphics.TOP | Graphics.LEFT);
        int right = x + w - 8;
        g.setClip(right, y, 8, 8);
        g.drawImage(IceCream.frameImage, right - 16, y, Graphics.TOP | Graphics.LEFT);
        int bottom = y + h - 8;
        g.setClip(x, bottom, 8, 8);
        g.drawImage(IceCream.frameImage, x - 8, bottom - 8, Graphics.TOP | Graphics.LEFT);
        g.setClip(right, bottom, 8, 8);
        g.drawImage(IceCream.frameImage, right - 24, bottom - 8, Graphics.TOP | Graphics.LEFT);

        // Draw top/bottom edges
        for (int i = x + 8; i < right; i += 8) {
            int px = 8;
            // The last edge tile is narrowed to fit: with w 172, right is x + 164 and the tile at
            // x + 160 is 4 pixels wide.
            if (right - i < 8) {
                px = right - i;
            }

            g.setClip(i, y, px, 8);
            g.drawImage(IceCream.frameImage, i - 8, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(i, bottom, px, 8);
            g.drawImage(IceCream.frameImage, i - 16, bottom - 8, Graphics.TOP | Graphics.LEFT);
        }

        // Draw left/right edges
        for (int i = y + 8; i < bottom; i += 8) {
            int py = 8;
            if (bottom - i < 8) {
                py = bottom - i;
            }

            g.setClip(x, i, 8, py);
            g.drawImage(IceCream.frameImage, x - 24, i, Graphics.TOP | Graphics.LEFT);
            g.setClip(right, i, 8, py);
            g.drawImage(IceCream.frameImage, right, i - 8, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(0x2a61df);
        g.setClip(0, 0, 176, 182);
        // The clip is reset to the full 176 by 182 screen before the inside is filled, leaving the
        // 8-pixel border.
        g.fillRect(x + 8, y + 8, w - 16, h - 16);
    }

    /**
     * Check whether the days allowed for the current level have run out.
     */
    public static final boolean daysRunOut() {
        // LEVEL_DAYS holds eight entries, so levels above 7 are rejected first to keep the
        // index in range. At level 2 the check succeeds once dayCount reaches 7.
        if (ConeShopScreen.playerLevel > 7 || ConeShopScreen.dayCount < LEVEL_DAYS[ConeShopScreen.playerLevel]) {
            return false;
        }
        return true;
    }

    /**
     * Check if the current goal has been completed.
     */
    public static final boolean isGoalMet() {
        // Goals by level: 0 is always met; 1 needs money of 20000 cents; 2 owns cream 3
        // (stock[4]); 3 creams 4 and 5; 4 creams 6 to 9; 5 any shop level; 6 money of 500000; 7
        // shop level 2; above 7, specialCount of at least level - 6, e.g. 3 at level 9.
        switch (ConeShopScreen.playerLevel) {
            case 0:
                return true;
            case 1:
                if (ConeShopScreen.money >= 20000) return true;
                break;
            case 2:
                if (ConeShopScreen.stock[4] > 0) return true;
                break;
            case 3:
                if ((ConeShopScreen.stock[5] > 0) && (ConeShopScreen.stock[6] > 0)) return true;
                break;
            case 4:
                if ((ConeShopScreen.stock[7] > 0) &&
                    (ConeShopScreen.stock[8] > 0) &&
                    (ConeShopScreen.stock[9] > 0) &&
                    (ConeShopScreen.stock[10] > 0)) return true;
                break;
            case 5:
                if (ConeShopScreen.shopLevel > 0) return true;
                break;
            case 6:
                if (ConeShopScreen.money >= 500000) return true;
                break;
            case 7:
                if (2 == ConeShopScreen.shopLevel) return true;
                break;
            default:
                if (ConeShopScreen.playerLevel - 6 <= ConeShopScreen.specialCount) return true;
                break;
        }
        return false;
    }

    /**
     * Advance to next goal if current is met.
     */
    private boolean tryAdvanceGoal() {
        // Each met goal raises the level by one, so a later call checks the next goal.
        if (isGoalMet()) {
            ConeShopScreen.playerLevel++;
            return true;
        }
        return false;
    }

    /**
     * Apply the event for the current month, if any; each applies once.
     */
    private boolean applyMonthEvent() {
        // Each event sets eventTextId even when its effect was already applied, so the event
        // screen's text is right whenever it is shown.
        if (ConeShopScreen.month == 6) {
            if (ConeShopScreen.dayOfMonth == 27) {
                ConeShopScreen.eventTextId = 339;
                // eventApplied keeps the money or stock change to one application, though the event
                // screen may be shown again.
                if (!ConeShopScreen.eventApplied) {
                    ConeShopScreen.money += 20000;
                    ConeShopScreen.eventApplied = true;
                }
                return true;
            }
        } else if (ConeShopScreen.month == 7) {
            if (ConeShopScreen.dayOfMonth == 4) {
                ConeShopScreen.eventTextId = 343;
                if (!ConeShopScreen.eventApplied) {
                    // Adds 5 units to every cream stock[1..10] and mix-in pantry[1..7].
                    for (int i = 1; i <= 10; i++) ConeShopScreen.stock[i] += 5;
                    for (int i = 1; i <= 7; i++) ConeShopScreen.pantry[i] += 5;
                    ConeShopScreen.eventApplied = true;
                }
                return true;
            } else if (ConeShopScreen.dayOfMonth == 17) {
                ConeShopScreen.eventTextId = 342;
                if (!ConeShopScreen.eventApplied) {
                    ConeShopScreen.money -= 10000;
                    ConeShopScreen.eventApplied = true;
                }
                return true;
            }
        } else if (ConeShopScreen.month == 8) {
            if (ConeShopScreen.dayOfMonth == 28) {
                ConeShopScreen.eventTextId = 340;
                if (!ConeShopScreen.eventApplied) {
                    // Removes 10 units from each stock slot from index 0, clamped at zero: 25
                    // becomes 15 and 7 becomes 0.
                    for (int i = 0; i <= 10; i++) {
                        if (ConeShopScreen.stock[i] < 10) ConeShopScreen.stock[i] = 0;
                        else ConeShopScreen.stock[i] -= 10;
                    }
                    ConeShopScreen.eventApplied = true;
                }
                return true;
            }
        } else if (ConeShopScreen.month == 9) {
        } else if (ConeShopScreen.month == 10) {
            if (ConeShopScreen.dayOfMonth == 25) {
                ConeShopScreen.eventTextId = 341;
                if (!ConeShopScreen.eventApplied) {
                    ConeShopScreen.money -= 5000;
                    ConeShopScreen.eventApplied = true;
                }
                return true;
            }
        }
        return false;
    }

}
