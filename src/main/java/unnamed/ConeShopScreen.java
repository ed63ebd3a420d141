package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen for the cone shop. Nearly all state is static so that save, load, newGame and
 * nextDay can reach it without an instance. IceCream.shopMode is used as the screen's mode value
 * (511, 512, 513, 514, 515, 700), and most input and drawing branches on it.
 */
public final class ConeShopScreen extends Component
{
  /**
   * Source rectangles {x, y, w, h} inside IceCream.characterImage. Each index pairs with the same
   * index in spriteAnchors, so both tables must keep the same length and order.
   */
  private static final int[][] spriteRects = {
    { 0, 0, 20, 24 }, { 20, 0, 20, 25 }, { 40, 0, 20, 25 },
    { 60, 0, 23, 25 }, { 83, 0, 23, 25 }, { 106, 0, 23, 25 }, { 129, 0, 23, 25 }, { 152, 0, 23, 25 },
    { 175, 0, 23, 26 }, { 198, 0, 23, 26 }, { 221, 0, 23, 26 },
    { 221, 26, 23, 26 }, { 198, 26, 23, 26 },
    { 169, 26, 29, 26 }, { 140, 25, 29, 26 }, { 111, 25, 29, 26 }, { 82, 25, 29, 26 },
    { 43, 25, 39, 26 }, { 4, 25, 39, 26 },
    { 0, 51, 43, 26 },
    { 43, 51, 25, 27 }, { 68, 51, 25, 27 }, { 93, 51, 25, 27 }, { 118, 51, 27, 27 }, { 145, 52, 29, 27 }, { 174, 52, 29, 27 }, { 203, 52, 29, 27 },
    { 213, 79, 31, 27 }, { 182, 79, 31, 27 }, { 151, 79, 31, 27 }, { 118, 79, 33, 27 }, { 85, 78, 33, 27 }, { 52, 78, 33, 27 }, { 17, 78, 35, 27 },
    { 0, 105, 35, 27 }, { 35, 105, 35, 27 }, { 70, 105, 44, 27 }, { 114, 106, 44, 27 }, { 158, 106, 44, 27 }
  };
  /**
   * Offset {x, y} from a sprite's top-left to its foot point. drawOrders subtracts it from the
   * slot's column centre and from one pixel above the cart top, so every customer stands on the
   * same line whatever the frame size.
   */
  private static final int[][] spriteAnchors = {
    { 9, 23 }, { 9, 24 }, { 9, 24 }, { 10, 24 }, { 10, 24 }, { 10, 24 }, { 10, 24 }, { 10, 24 },
    { 10, 25 }, { 10, 25 }, { 10, 25 }, { 10, 25 }, { 10, 25 }, { 13, 25 }, { 13, 25 }, { 13, 25 }, { 13, 25 }, { 18, 25 }, { 18, 25 }, { 20, 25 },
    { 11, 26 }, { 11, 26 }, { 11, 26 }, { 12, 26 }, { 14, 26 }, { 14, 26 }, { 14, 26 }, { 15, 26 }, { 15, 26 }, { 15, 26 },
    { 18, 26 }, { 18, 26 }, { 18, 26 }, { 16, 26 }, { 16, 26 }, { 16, 26 }, { 21, 26 }, { 21, 26 }, { 21, 26 }
  };
  /**
   * One row per slotFlavor, one column per slotPhase, each holding an index into spriteRects. Rows
   * 12 and 13 hold a single frame, and these are the tasting flavors that startTasting sets up.
   * They stay usable because startTasting sets phase 0 and advanceOrders skips flavors above 11,
   * so their phase never changes.
   */
  private static final int[][] customerFrames = {
    { 2, 1, 0 }, { 20, 21, 22 }, { 15, 16, 13 }, { 10, 9, 8 }, { 7, 6, 5 }, { 12, 11, 3 }, { 18, 17, 19 }, { 37, 38, 36 },
    { 32, 31, 30 }, { 33, 35, 34 }, { 28, 27, 29 }, { 24, 25, 26 }, { 23 }, { 14 }, { 4 }
  };
  /**
   * Source rectangles {x, y, w, h} inside IceCream.toppingImage. Each index pairs with the same
   * index in toppingAnchors.
   */
  private static final int[][] toppingRects = {
    { 0, 0, 16, 8 }, { 16, 0, 16, 8 }, { 32, 0, 17, 8 }, { 38, 8, 14, 9 }, { 22, 8, 16, 9 }, { 6, 8, 16, 9 }, { 0, 17, 16, 9 },
    { 16, 17, 9, 10 }, { 25, 17, 11, 11 }, { 28, 28, 24, 19 }, { 3, 28, 25, 19 }, { 0, 47, 25, 19 }, { 25, 47, 25, 19 },
    { 27, 66, 25, 19 }, { 2, 66, 25, 19 }, { 0, 85, 24, 29 }, { 24, 85, 24, 29 }, { 28, 114, 24, 29 }, { 4, 114, 24, 29 }
  };
  /**
   * Anchor {x, y} of each topping sprite. drawToppingPanel places a sprite so that its anchor x
   * falls on column 87 and its anchor y on the current stack height.
   */
  private static final int[][] toppingAnchors = {
    { 9, 18 }, { 9, 18 }, { 9, 18 }, { 8, 18 }, { 8, 18 }, { 8, 18 }, { 9, 18 }, { 5, 24 }, { 6, 25 },
    { 12, 21 }, { 12, 21 }, { 12, 21 }, { 12, 21 }, { 12, 21 }, { 12, 21 }, { 11, 31 }, { 11, 31 }, { 11, 31 }, { 11, 31 }
  };
  /**
   * Maps item values to toppingRects rows. Cone values 1..6 read entries 0..5 (value minus one),
   * sauces 7..10 read entries 6..9 (value minus one), and mix-ins 1..7 read entries 10..16 (value
   * minus one plus 10).
   */
  private static final int[] toppingOrder = { 14, 11, 9, 10, 13, 12, 16, 15, 17, 18, 6, 7, 2, 4, 0, 1, 8 };
  /**
   * Cloud shapes {x, y, w, h} inside IceCream.cloudImage, chosen per layer through layerIndex.
   */
  private static final int[][] cloudRects = {
    { 0, 44, 71, 32 }, { 0, 108, 84, 39 }, { 20, 20, 76, 24 }, { 3, 76, 93, 32 }, { 40, 0, 47, 20 }, { 0, 0, 40, 18 }
  };
  /**
   * Holds the last four digits typed, because handleEvent keeps only the last three before
   * appending a new one.
   */
  public int cheatCode;
  /**
   * When true, paintSelf and tick return at once.
   */
  private static boolean paused;
  /**
   * Tutorial text box. paintSelf creates it only while it is null, and every dismissal in
   * handleEvent hides it and sets it back to null so the next step can build its own.
   */
  public Component dialog;
  /**
   * Message box for the tasting game, built on first use by getChoiceBox.
   */
  public Component choiceBox;
  /**
   * Index 0 is a placeholder so months 1..12 index directly. February always has 28 days.
   */
  public static final int[] daysInMonth = { -1, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
  /**
   * Base patience for flavors 0..11, counted in advanceOrders steps. Mix-ins, a second cone, the
   * day, the level and the location then adjust it when a customer spawns.
   */
  public static final int[] orderPatience = { 40, 30, 35, 45, 40, 50, 50, 50, 60, 60, 30, 60 };
  /**
   * Per flavor: {gain at rating 3, gain at rating 2, loss}. serveCone reads column 3 - rating, so
   * rating 1 takes the loss column, and advanceOrders takes the same loss column when a customer
   * in state 2 runs out of patience.
   */
  public static final int[][] reputationTable = {
    { 10, 5, -30 }, { 5, 0, -45 }, { 0, 0, -30 }, { 20, 10, -45 }, { 20, 10, -60 }, { 10, 0, -30 },
    { 30, 15, -90 }, { 20, 10, -45 }, { 0, 0, -15 }, { 5, 0, -30 }, { 20, 15, -45 }, { 30, 30, -60 }
  };
  /**
   * String ids per flavor. serveCone stores column 0 in slotSauce when a mismatched order ends
   * with rating 1, and drawOrders then prints that string in the bubble.
   */
  public static final int[][] complaintIds = {
    { 500, 501 }, { 500, 501 }, { 500, 501 }, { 500, 501 }, { 500, 501 }, { 500, 501 }, { 502, 503 }, { 504, 505 }, { 506, 506 }, { 507, 508 }, { 509, 510 }, { 500, 501 }
  };
  /**
   * Speech-bubble pieces in IceCream.iceCreamImage: 0 is the left cap, 1 the pointer, 2 the plain
   * middle, 3 the right cap.
   */
  public static final int[][] bubbleRects = {
    { 68, 40, 11, 20 }, { 68, 60, 14, 24 }, { 68, 0, 14, 20 }, { 68, 20, 11, 20 }
  };
  /**
   * 17x17 tile origins in IceCream.iceCreamImage for cone values 1..6, indexed by value minus one.
   */
  public static final int[][] coneRects = {
    { 0, 0 }, { 17, 0 }, { 34, 0 }, { 51, 0 }, { 0, 17 }, { 17, 17 }
  };
  /**
   * 17x17 tile origins in IceCream.iceCreamImage for sauce values 7..10, indexed by value minus
   * seven.
   */
  public static final int[][] sauceRects = {
    { 34, 17 }, { 51, 17 }, { 0, 34 }, { 17, 34 }
  };
  /**
   * 17x17 tile origins for mix-in values 1..7, indexed by value minus one.
   */
  public static final int[][] mixInRects = {
    { 0, 51 }, { 17, 51 }, { 34, 51 }, { 51, 51 }, { 0, 68 }, { 17, 68 }, { 34, 68 }
  };
  /**
   * Accumulates time steps. advanceOrders runs one step per full 1000 and keeps the remainder, so
   * a step of 125 gives one order step every 8 ticks.
   */
  private static int frameMs;
  public static boolean eventApplied;
  /**
   * Tutorial progress: 0..10, plus 98 and 99 as side branches off step 8. Steps 1, 2, 3, 5, 6, 7
   * and 9 show a dialog.
   */
  public static int tutorialStep;
  /**
   * Tasting round, starting at 1. updateTasting raises it once per guess, and at 5 the next key
   * ends the game.
   */
  private static int tastingStep;
  private static int tastePrize;
  /**
   * Net misses: a hit subtracts one and a miss adds one, so two hits give -2. updateTasting turns
   * this into a multiplier or divisor on the prize.
   */
  private static int tasteMisses;
  private static int tasteTarget;
  private static int tasteHit;
  /**
   * Tab of the cone panel: 0 cones, 1 mix-ins, 2 sauces. The tab name string id is 202 plus this
   * value.
   */
  private static int tabIndex;
  private static int prevTab;
  private static int cursorIndex;
  private static int prevCursorIndex;
  /**
   * Horizontal slide of the item strip in pixels, set to plus or minus 18 on a cursor move and
   * brought back to 0 by tick in steps of 12.
   */
  private static int slideOffset;
  /**
   * Positive (18) while a new tab slides in after moveTab, negative (-44) while a chosen item
   * drops onto the cone. tick brings it toward 0 by 6 per tick.
   */
  private static int animOffset;
  /**
   * Non-zero ends the day on the next tick: 1 when the day's time and queue run out, 3 when
   * nextDay cannot pay the location price.
   */
  private static int dayOver;
  /**
   * 0, 1 or 2. Any non-zero value shows the far cloud layers, and 2 also moves and draws rain.
   */
  public static int weather;
  public static int dayCount;
  public static int dayOfMonth;
  /**
   * Kept within 6..10 by nextDay.
   */
  public static int month;
  /**
   * Index 0..4 into locationImages and into the GameScreen location tables for rent, exposure,
   * tasting steps and patience loss.
   */
  public static int location;
  /**
   * Index into awningImages and cartImages when loadSceneImages is given it. 2 also draws the two
   * store-top images.
   */
  public static int shopLevel;
  public static int playerLevel;
  public static int specialCount;
  private static int totalEarnings;
  private static int dayTimer;
  /**
   * Bit 0x1 marks a month change. Bits 0x2, 0x4, 0x8 and 0x10 mark that flavors 8, 9, 10 and 11
   * already appeared, so each spawns at most once while its bit is set. Bit 0x80 shows the extra
   * image and halves the tasting countdown steps.
   */
  public static int gameFlags;
  /**
   * 1 lets the sauce tab open and lets orders ask for a sauce.
   */
  public static int unlockFlag;
  /**
   * Number of cone types on offer. Cone orders draw values from 1 to this, and the cone tab wraps
   * at it.
   */
  public static int coneLimit;
  public static int bonusDays;
  public static int longBonusDays;
  /**
   * Index 1..6 holds cone counts and 7..10 sauce counts. Index 0 is not used by the panel.
   */
  public static int[] stock;
  /**
   * Mix-in counts at indexes 1..7. Index 0 is not used by the panel.
   */
  public static int[] pantry;
  /**
   * Chosen cone values, 0 for none. They cannot be combined with a sauce, because selectItem
   * refuses the one when the other is set.
   */
  private static int[] selectedCones;
  private static int selectedSauce;
  /**
   * Up to three chosen mix-in values 1..7, filled in order. Duplicates are allowed.
   */
  private static int[] selectedMixIns;
  public static int money;
  public static int dailyEarnings;
  public static int reputation;
  /**
   * Slot the player is serving, or -1 when none is picked yet. The first spawned customer of a day
   * claims it.
   */
  private static int activeSlot;
  /**
   * Starts each day equal to dayQuota and drops by one each time a customer leaves, so dayQuota
   * minus quota counts customers who have already left.
   */
  private static int quota;
  private static int dayQuota;
  private static int servedCount;
  public static int totalServed;
  public static int satisfaction;
  /**
   * Number of occupied slots, kept between 0 and 4.
   */
  private static int queueLength;
  private static int newSlot;
  /**
   * Per slot: 0 free, 1 waiting, 2 waiting with patience at or below patienceLow, 3 served and
   * showing the result, 4 leaving.
   */
  private static int[] slotStates;
  /**
   * Per slot, counted down once per order step. A customer spawns with patienceLow or more, and
   * served or leaving slots are set to 2 so their result stays on screen for two steps.
   */
  private static int[] slotPatience;
  private static int[] slotMaxPatience;
  private static int[] slotAge;
  /**
   * Patience thresholds for the rating, the bar colour and the bar's visibility. Mid and high are
   * always 2 and 3 times low.
   */
  private static int patienceLow;
  private static int patienceMid;
  private static int patienceHigh;
  /**
   * Column of customerFrames: 0 neutral, 1 after a rating of 3 or more, 2 after rating 1 or once
   * patience falls to patienceLow.
   */
  private static int[] slotPhase;
  /**
   * Requested cone values per slot. Once the slot is served, index 0 holds the tip and index 1 the
   * streak, which drawOrders prints.
   */
  private static int[][] slotCones;
  /**
   * Sauce value 7..10 while ordering. In state 3 it holds a string id from complaintIds, or 0.
   */
  private static int[] slotSauce;
  private static int[][] slotMixIns;
  /**
   * -1 for a free slot, 0..11 for ordinary customers, and 12 or 13 for a tasting customer.
   */
  private static int[] slotFlavor;
  /**
   * Count of serves rated 3 in a row. Any lower rating and any customer who runs out of patience
   * in state 2 reset it.
   */
  private static int streak;
  /**
   * Sum of streak bonuses only, not of the tips.
   */
  public static int tipsTotal;
  public static int maxStreak;
  /**
   * Rating of the last serve, 1..4, read by tutorial step 8. advanceOrders sets 0 when a served
   * customer leaves.
   */
  private static int rating;
  /**
   * Lowered as customers leave. A tasting customer appears at 0, and the countdown then restarts
   * at 500.
   */
  private static int tastingCountdown;
  public static int eventTextId;
  /**
   * Alternates between 1 and 2, so tasting customers take flavor 12 and 13 in turn.
   */
  private static int flavorToggle;
  /**
   * Sky scroll counter, 0..2815.
   */
  private static int skyOffset;
  /**
   * These hold the 20 raindrop positions that updateRain moves and drawRain draws.
   */
  private static short[] cloudX;
  private static short[] cloudY;
  /**
   * Height of the band between awning and cart that raindrops fall through.
   */
  private static int cloudRange;
  private static int cloudTimer;
  /**
   * String ids of the soft keys now shown, compared by setSoftKeys.
   */
  public int leftCommand;
  public int rightCommand;
  /**
   * Indexed by shopLevel.
   */
  public static final String[] awningImages = {
    "/awning.png", "/trucktop.png", "/stortop1.png"
  };
  public static final String[] cartImages = {
    "/cart.png", "/cart.png", "/cart.png"
  };
  /**
   * Indexed by location.
   */
  public static final String[] locationImages = {
    "/rural_g.png", "/suburb.png", "/beach.png", "/park.png", "/city.png"
  };
  /**
   * Parallax factor per cloud layer. A layer moves depth * skyOffset / 16 pixels and wraps every
   * depth * 176, and depths above 2 are skipped in clear weather.
   */
  public static final int[] layerDepth = {
    2, 2, 2, 2,
    2, 2, 2,
    3, 3, 3, 3,
    3, 3, 3,
    4, 4, 4, 4,
    4, 4, 4, 4,
    4
  };
  /**
   * Shape per cloud layer, an index into cloudRects.
   */
  public static final int[] layerIndex = {
    4, 4, 4,
    2, 2, 2, 2,
    3, 3, 3, 3,
    5, 5, 5,
    0, 0, 0, 0,
    0, 1, 1, 1,
    0
  };
  /**
   * Start x of each cloud layer before scrolling.
   */
  public static final int[] layerX = {
    12, 36, 214,
    50, 115, 252, 114,
    4, 31, 196, 348,
    472, 334, 146,
    74, 44, 288, 362,
    549, 579, 447, 190,
    633
  };
  /**
   * Offset of each cloud layer from the top of the sky band.
   */
  public static final int[] layerY = {
    7, 12, 39,
    43, 34, 5, -13,
    4, 16, 34, -2,
    -1, 7, 45,
    7, 15, 32, -2,
    7, 17, 13, -16,
    7
  };
  /**
   * Order in which drawCrowd reads customerFrames rows: the first four go on the front row and
   * entries 4..6 on the back row.
   */
  private static final int[] slotOrder = { 0, 7, 1, 6, 2, 3, 4 };
  /**
   * drawn from with randomInRange(0, n): indexes 0..7 give 0, 8..15 give 1, 16..18 give 2 and 19
   * gives 3. A range of 0..9 yields 0 or 1, 0..17 can reach 2, and only 0..19 can give 3, with
   * odds of 8, 8, 3 and 1 in 20.
   */
  private static final int[] mixInCounts = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3 };

  /**
   * attachTo runs first so the component exists before the font, soft keys and choice box are
   * attached. setFocused comes last so nothing is painted half built.
   */
  public ConeShopScreen()
  {
    // 176 by 182 is the area that every setClip in the class restores.
    attachTo(null, 0, 0, 0, 176, 182, 0);

    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // String ids 153 and 154 for the left and right soft keys, the pair used in mode 511.
    setSoftKeys(153, 154);
    // Created before painting so that a screen reopened in mode 514 or 515 shows
    // IceCream.lastMessage at once.
    getChoiceBox();
    // Clears the cheat digits and the pause, asks for a repaint and registers for delayed events.
    startGame();

    setFocused(this);
    GameCanvas.setRepaintEnabled(true);
    visible = true;
  }

  private void setSoftKeys(int left, int right)
  {
    // paintSelf calls this every frame, so the canvas is updated only when the pair actually
    // changes.
    if ((left != this.leftCommand) || (right != this.rightCommand)) {
      IceCream.canvas.setCommands(IceCream.stringTable.lookupString(left), IceCream.stringTable.lookupString(right));
      this.leftCommand = left;
      this.rightCommand = right;
    }
  }

  /**
   * Writes 38 ints in a fixed order: 15 single fields, stock[0..10], pantry[0..7], then 4 more.
   * load reads them back in exactly this order, so the two methods must change together. Any
   * exception returns false, and what was already written stays in the stream.
   */
  public static final boolean save(DataOutputStream dataOutputStream)
  {
    try
    {
      dataOutputStream.writeInt(tutorialStep);
      dataOutputStream.writeInt(dayCount);
      dataOutputStream.writeInt(dayOfMonth);
      dataOutputStream.writeInt(month);
      dataOutputStream.writeInt(location);
      dataOutputStream.writeInt(shopLevel);
      dataOutputStream.writeInt(playerLevel);
      dataOutputStream.writeInt(totalEarnings);
      dataOutputStream.writeInt(unlockFlag);
      dataOutputStream.writeInt(coneLimit);
      dataOutputStream.writeInt(gameFlags);
      dataOutputStream.writeInt(money);
      dataOutputStream.writeInt(reputation);
      dataOutputStream.writeInt(dayQuota);
      dataOutputStream.writeInt(quota);

      for (int i = 0; i < 11; i++) {
        dataOutputStream.writeInt(stock[i]);
      }

      for (int i = 0; i < 8; i++) {
        dataOutputStream.writeInt(pantry[i]);
      }

      dataOutputStream.writeInt(weather);
      dataOutputStream.writeInt(specialCount);
      dataOutputStream.writeInt(bonusDays);
      dataOutputStream.writeInt(longBonusDays);
    }
    catch (Exception ex)
    {
      return false;
    }
    return true;
  }

  /**
   * Reads the fields in save's order. On an exception it returns false, and the fields read so far
   * keep their new values. Slot, queue and selection state are not stored and are not touched
   * here.
   */
  public static final boolean load(DataInputStream dataInputStream)
  {
    try
    {
      tutorialStep = dataInputStream.readInt();
      dayCount = dataInputStream.readInt();
      dayOfMonth = dataInputStream.readInt();
      month = dataInputStream.readInt();
      location = dataInputStream.readInt();
      shopLevel = dataInputStream.readInt();
      playerLevel = dataInputStream.readInt();
      totalEarnings = dataInputStream.readInt();
      unlockFlag = dataInputStream.readInt();
      coneLimit = dataInputStream.readInt();
      gameFlags = dataInputStream.readInt();
      money = dataInputStream.readInt();
      reputation = dataInputStream.readInt();
      dayQuota = dataInputStream.readInt();
      quota = dataInputStream.readInt();

      for (int i = 0; i < 11; i++) {
        stock[i] = dataInputStream.readInt();
      }

      for (int i = 0; i < 8; i++) {
        pantry[i] = dataInputStream.readInt();
      }

      weather = dataInputStream.readInt();
      specialCount = dataInputStream.readInt();
      bonusDays = dataInputStream.readInt();
      longBonusDays = dataInputStream.readInt();
    }
    catch (Exception ex)
    {
      return false;
    }
    return true;
  }

  private void startGame()
  {
    IceCream.canvas.repaint();

    // tick caps its time step at the same 125.
    GameCanvas.addDelayedListener(this, 125);
    this.cheatCode = 0;
    paused = false;
  }

  private Component getChoiceBox()
  {
    if (null == this.choiceBox) {
      // Placed near the top by default. In mode 514 or 515 it is moved to y 36 or 82 and refilled
      // from IceCream.lastMessage.
      this.choiceBox = new Component(this, 99, 8, 8, 160, 36, 0, 16776960, 16711935, null);
      if (514 == IceCream.shopMode) {
        this.choiceBox.anchorY = 36;
        this.choiceBox.setText(IceCream.lastMessage);
      }
      else if (515 == IceCream.shopMode) {
        this.choiceBox.anchorY = 82;
        this.choiceBox.setText(IceCream.lastMessage);
      }
    }
    else {
      // Clears the 4096 flag that handleEvent sets when the tasting game ends, so the box is used
      // again.
      this.choiceBox.flags &= -4097;
    }
    return this.choiceBox;
  }

  /**
   * Returns 1 when the key was consumed. Codes 517, 518 and 8 are first folded onto 273 and 513.
   * In the 518 and 8 case gameAction becomes Canvas.FIRE, so they act as the fire key.
   */
  public final int handleEvent(int type, int gameAction, int keyCode)
  {
    // After this folding only 273, 274, 275, 516 and 513 are handled, and other types return 0.
    if (type == 517) {
      type = 273;
    }
    else if ((type == 518) || (type == 8)) {
      type = 513;
      gameAction = Canvas.FIRE;
    }

    switch (type)
    {
    case 273:
      // Outside dialog steps 2, 3, 6 and 7, or with tutorialEnabled 0, this key leaves the screen.
      // Mode 512 only backs out to 511. Inside those dialogs it closes the dialog and steps the
      // tutorial back.
      if (((tutorialStep != 2) && (tutorialStep != 3) && (tutorialStep != 6) && (tutorialStep != 7)) || (0 == IceCream.tutorialEnabled))
      {
        if (512 == IceCream.shopMode) {
          IceCream.shopMode = 511;
        }
        else {
          hide();
          IceCream.shopScreen = null;
          IceCream.menuScreen = new GameScreen(18);
          if (IceCream.musicVolume != 0) {
            IceCream.playTrack(5, false);
          }
        }
      }
      else {
        // Stepping back makes paintSelf open the previous step's dialog (1, 2, 5 or 6), so this
        // key works as Back through the chained dialogs. Mode stays 513.
        this.dialog.hide();
        this.dialog = null;
        tutorialStep -= 1;
      }
      return 1;
    // These leave the screen like 273 but play no track.
    case 274:
    case 275:
      hide();
      IceCream.shopScreen = null;
      IceCream.menuScreen = new GameScreen(18);
      return 1;
    case 516:
      // For this type gameAction carries the time step and keyCode a delay, and tick takes them in
      // that order.
      tick(gameAction, keyCode);
      return 1;
    case 513:
      int i;
      if (keyCode == Canvas.KEY_POUND)
      {
        // Flips between 0 and 1 when the volume is one of those values, and every playTrack call
        // here checks it.
        IceCream.musicVolume = (1 - IceCream.musicVolume);
      }

      // digit keys build up a four-digit cheat code
      if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9))
      {
        // Keeps the last three digits before appending, e.g. 9, 0, 0, 1 gives 9001.
        this.cheatCode %= 1000;
        this.cheatCode = (this.cheatCode * 10 + (keyCode - Canvas.KEY_NUM0));
        switch (this.cheatCode)
        {
        // Moves the date forward one day, wrapping the month and year like nextDay, but without
        // rent, weather, quota or a reset.
        case 1003:
          dayOfMonth++;
          dayCount++;

          if (dayOfMonth > daysInMonth[month]) {
            dayOfMonth = 1;

            if (12 == month)
              month = 1;
            else {
              month++;
            }
          }
          if (IceCream.musicVolume != 0)
            IceCream.playTrack(5, false);
          break;
        case 9001:
          money += 1000000;
          if (IceCream.musicVolume != 0)
            IceCream.playTrack(5, false);
          break;
        // Fills the day timer, so once the queue empties advanceOrders ends the day.
        case 7001:
          dayTimer = 1920;
          if (IceCream.musicVolume != 0)
            IceCream.playTrack(5, false);
          break;
        // Zeroing the countdown makes the next customer who leaves in mode 511 start the tasting
        // game.
        case 3009:
          tastingCountdown = 0;
          if (IceCream.musicVolume != 0) {
            IceCream.playTrack(5, false);
          }

        }

      }

      // With no game action the raw key code is switched on, so digit keys reach the KEY_NUM cases
      // below.
      if (0 == gameAction)
      {
        gameAction = keyCode;
      }

      if (514 == IceCream.shopMode)
      {
        // At step 5 the round is over: the next key subtracts tastePrize, which updateTasting set
        // to the final payout, then returns to mode 511 and sets tasting customers to state 0.
        if (tastingStep >= 5)
        {
          money -= tastePrize;

          if (money < 0) {
            money = 0;
          }
          IceCream.shopMode = 511;
          this.choiceBox.flags |= 4096;

          for (i = 0; i < 4; i++) {
            if (slotFlavor[i] > 11) {
              slotStates[i] = 0;
              slotPatience[i] = 2;
            }

          }

          return 1;
        }

        // Up answers 0 and down answers 1, compared with tasteTarget in updateTasting.
        switch (gameAction)
        {
        case Canvas.UP:
        case Canvas.KEY_NUM2:
          updateTasting(0);
          return 1;
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
          updateTasting(1);
          return 1;
        }
      }
      else if (513 == IceCream.shopMode)
      {
        switch (gameAction)
        {
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
          // Steps 3, 9, 98 and 99 return to mode 511 and step 7 opens the cone panel. Every other
          // step stays in mode 513, so paintSelf opens the next step's dialog right away.
          switch (tutorialStep)
          {
          case 3:
          case 9:
          case 98:
          case 99:
            IceCream.shopMode = 511;
            setSoftKeys(153, 154);
            this.dialog.hide();
            this.dialog = null;
            // Steps 98 and 99 are side branches off step 8 and always return to step 4. Steps
            // 3 and 9 just advance.
            if (tutorialStep >= 98)
              tutorialStep = 4;
            else {
              tutorialStep += 1;
            }
            break;
          case 7:
            IceCream.shopMode = 512;
            setSoftKeys(153, 154);
            this.dialog.hide();
            this.dialog = null;
            tutorialStep += 1;
            break;
          default:
            this.dialog.hide();
            this.dialog = null;
            tutorialStep += 1;
          }

          return 1;
        }
      }
      else if (511 == IceCream.shopMode)
      {
        switch (gameAction)
        {
        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
          // Searches left for the nearest occupied slot and keeps the current one if none is
          // found. For example, from slot 3 with slot 2 free and slot 1 waiting, it moves to 1.
          if (activeSlot > 0) {
            for (i = activeSlot - 1; (i >= 0) && (slotStates[i] == 0); i--);
            if (i >= 0) {
              activeSlot = i;
            }

          }

          break;
        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
          if (activeSlot < 3) {
            for (i = activeSlot + 1; (i <= 3) && (slotStates[i] == 0); i++);
            if (i <= 3) {
              activeSlot = i;
            }

          }

          break;
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
          // Only waiting customers (state 1 or 2) open the panel, each time with an empty
          // selection on the cone tab.
          if ((activeSlot >= 0) && ((slotStates[activeSlot] == 1) || (slotStates[activeSlot] == 2)))
          {
            clearSelection();
            IceCream.shopMode = 512;
            if (tutorialStep == 4) {
              tutorialStep += 1;
            }

          }

          break;
        }
      }
      else if (512 == IceCream.shopMode)
      {
        // i holds the cursor direction for left and right, and stays 0 for the keys that return
        // early.
        i = 0;
        switch (gameAction)
        {
        // Commits any item still dropping before the tab changes, so the choice is not lost.
        case Canvas.UP:
        case Canvas.KEY_NUM2:
          selectItem();
          moveTab();
          break;
        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
          i = -1;
          break;
        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
          i = 1;
          break;
        // Takes one of the item under the cursor from stock or pantry (cones at stock[cursor+1],
        // sauces at stock[cursor+7], mix-ins at pantry[cursor+1]) and starts the drop animation.
        // With a count of 0 nothing happens. selectItem adds the item to the order when the drop
        // ends.
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
          if (selectItem())
          {
            moveTab();
          }
          else
          {
            if (0 == tabIndex) {
              if (stock[(cursorIndex + 1)] <= 0)
                return 1;
              stock[(cursorIndex + 1)]--;
            }
            else if (2 == tabIndex) {
              if (stock[(cursorIndex + 1 + 6)] <= 0)
                return 1;
              stock[(cursorIndex + 1 + 6)]--;
            }
            else {
              if (1 != tabIndex)
                return 1;
              if (pantry[(cursorIndex + 1)] <= 0)
                return 1;
              pantry[(cursorIndex + 1)]--;
            }

            animOffset = (-44);
          }
          return 1;
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
          // Commits any pending drop so it counts toward the serve. serveCone returns without
          // serving when no cone or sauce was chosen, but the panel still closes.
          selectItem();
          if ((slotStates[activeSlot] == 1) || (slotStates[activeSlot] == 2))
          {
            serveCone();
          }
          IceCream.shopMode = 511;
          if (tutorialStep == 8)
          {
            // In step 8 a poor rating branches to step 98 if nothing was picked and 99
            // otherwise, instead of the next step.
            if (rating <= 1)
            {
              if ((0 == selectedCones[0]) && (0 == selectedSauce))
                tutorialStep = 98;
              else
                tutorialStep = 99;
            }
            else {
              tutorialStep += 1;
            }
          }
          return 1;
        }

        // As with the up key, selectItem runs first so a pending drop is committed before the
        // strip moves.
        if (0 != i) {
          if (selectItem())
          {
            moveTab();
            return 1;
          }

          // Cursor moves wrap inside the tab's item count: coneLimit for cones, 7 mix-ins, 4
          // sauces. For example, cursor 0 minus 1 with coneLimit 3 gives 2. slideOffset ±18
          // starts the slide that tick eases back to 0.
          int newCursor = cursorIndex + i;

          switch (tabIndex)
          {
          case 0:
            if (newCursor < 0) {
              newCursor += coneLimit;
            }
            if (newCursor >= coneLimit) {
              newCursor -= coneLimit;
            }

            break;
          case 1:
            if (newCursor < 0) {
              newCursor += 7;
            }
            if (newCursor >= 7) {
              newCursor -= 7;
            }

            break;
          case 2:
            if (newCursor < 0) {
              newCursor += 4;
            }
            if (newCursor >= 4) {
              newCursor -= 4;
            }

          }

          cursorIndex = newCursor;
          slideOffset = (i * 18);
        }

      }

      break;
    }

    return 0;
  }

  public final void paintSelf(Graphics graphics)
  {
    if (paused) {
      return;
    }

    graphics.setFont(this.font);
    graphics.setColor(16776960);

    // Drawing order sets layering: background, then customers, then the cone panel, then the money
    // box and the bars on top.
    drawBackground(graphics);

    // Bit 0x80 of gameFlags shows an extra image at the top right. It is loaded lazily on first
    // use.
    if (128 == (0x80 & gameFlags)) {
      // Loaded once and kept in IceCream.cameraImage for later frames.
      if (null == IceCream.cameraImage) {
        IceCream.cameraImage = IceCream.loadImage("/camera.png");
      }

      graphics.setClip(0, 0, 176, 182);
      graphics.drawImage(IceCream.cameraImage, 176 - IceCream.cameraImage.getWidth(), 29, 0);
    }

    // Mode 515 shows the crowd instead of the order slots and bubbles.
    if (515 == IceCream.shopMode)
      drawCrowd(graphics);
    else {
      drawOrders(graphics);
    }
    // The panel also shows during tutorial steps 5 to 7 so their dialogs can refer to it.
    if ((515 == IceCream.shopMode) || (512 == IceCream.shopMode) || ((tutorialStep >= 5) && (tutorialStep <= 7) && (IceCream.tutorialEnabled == 1)))
    {
      drawToppingPanel(graphics);
    }

    graphics.setClip(0, 0, 176, 182);
    drawFramedBox(graphics, 10, 3, 91, 21, 41926, 0);

    // Each label is drawn in black one pixel offset and then in yellow, which gives it a shadow.
    String str = GameScreen.formatMoney(money);
    graphics.setColor(0);
    graphics.drawString(str, 98, 6, Graphics.TOP | Graphics.RIGHT);
    graphics.setColor(16776960);
    graphics.drawString(str, 97, 5, Graphics.TOP | Graphics.RIGHT);

    graphics.setClip(0, 0, 176, 182);

    str = IceCream.stringTable.lookupString(201);
    graphics.setColor(0);
    graphics.drawString(str, 9, 30, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(16776960);
    graphics.drawString(str, 8, 29, Graphics.TOP | Graphics.LEFT);
    // Reputation is capped at 3000, so dividing by 30 gives a percentage. For example 900 fills
    // 30%.
    drawProgressBar(graphics, 41, 35, 7, reputation / 30);

    graphics.setClip(0, 0, 176, 182);

    str = IceCream.stringTable.lookupString(200);
    graphics.setColor(0);
    graphics.drawString(str, 77, 30, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(16776960);
    graphics.drawString(str, 77, 29, Graphics.TOP | Graphics.LEFT);
    // 25 * dayTimer / 480 equals dayTimer * 100 / 1920, so a timer of 960 shows 50%.
    drawProgressBar(graphics, 107, 35, 7, 25 * dayTimer / 480);

    if (514 == IceCream.shopMode)
    {
      // The tasting game frames the top of the screen and returns early, so no tutorial dialog
      // opens while it runs.
      GameScreen.paintFrame(graphics, 0, 0, 176, 100);

      if (tastingStep < 5) {
        graphics.setColor(16776960);
        graphics.drawString(IceCream.stringTable.lookupString(442), 30, 50, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(IceCream.stringTable.lookupString(443), 30, 68, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(16, 56, 12, 7);
        graphics.drawImage(IceCream.arrowsImage, 2, 56, 0);

        graphics.setClip(16, 72, 12, 7);
        graphics.drawImage(IceCream.arrowsImage, -10, 72, 0);
      }

      // Soft key ids 153 and 150 are the pair used during tasting.
      setSoftKeys(153, 150);

      return;
    }

    // The dialog frame is drawn only for steps other than 0, 4, 8 and 10, and only when
    // tutorialEnabled is 1. Otherwise this just sets the soft keys for the mode.
    if ((tutorialStep == 0) || (tutorialStep == 4) || (tutorialStep == 8) || (tutorialStep == 10) || (IceCream.tutorialEnabled != 1))
    {
      if (512 == IceCream.shopMode)
        setSoftKeys(152, 154);
      else
        setSoftKeys(153, 154);
    }
    else
    {
      GameScreen.paintFrame(graphics, 4, 43, 168, 96);

      switch (tutorialStep)
      {
      case 1:
      case 5:
      case 9:
        if (null == this.dialog) {
          IceCream.shopMode = 513;

          // Setting mode 513 freezes tick until the dialog is dismissed. The text id is 358 +
          // tutorialStep - 1, so steps 1..9 use ids 358..366.
          this.dialog = new Component(this, 99, 12, 47, 152, 88, 0, 16776960, 16711935, IceCream.stringTable.lookupString(358 + tutorialStep - 1));

          setSoftKeys(153, 155);
        }

        break;
      case 2:
      case 3:
      case 6:
      case 7:
        if (null == this.dialog) {
          IceCream.shopMode = 513;

          this.dialog = new Component(this, 99, 12, 47, 152, 88, 0, 16776960, 16711935, IceCream.stringTable.lookupString(358 + tutorialStep - 1));

          setSoftKeys(152, 155);
        }

        break;
      case 98:
      case 99:
        if (null == this.dialog) {
          IceCream.shopMode = 513;

          // Steps 98 and 99 map to ids 368 and 369.
          this.dialog = new Component(this, 99, 12, 47, 152, 88, 0, 16776960, 16711935, IceCream.stringTable.lookupString(368 + tutorialStep - 98));

          setSoftKeys(150, 155);
        }

        break;
      }
    }
  }

  private void tick(int timeStep, int delay)
  {
    if (paused) {
      return;
    }

    // Caps the time step at 125, so after a long stall advanceOrders still gains at most 125 per
    // tick.
    if (timeStep > 125) {
      timeStep = 125;
    }
    // In mode 513 nothing moves: the day timer, sky, rain and orders all stop until the dialog
    // closes.
    if (513 == IceCream.shopMode) {
      return;
    }
    // The timer grows by 3 per tick whatever the time step, so a day lasts 640 ticks before the
    // 1920 cap.
    dayTimer += 3;

    if (dayTimer > 1920) {
      dayTimer = 1920;
    }
    cloudTimer -= timeStep;

    // The sky and rain move every tick, including during the tasting game and in mode 515.
    advanceSky();
    if (2 == weather) {
      updateRain();
    }
    // Customers are not updated while the crowd is shown.
    if (515 != IceCream.shopMode) {
      advanceOrders(timeStep);
    }

    // These exit checks come after advanceOrders, because that is where mode 700 and dayOver are
    // set.
    if (700 == IceCream.shopMode) {
      hide();

      IceCream.shopScreen = null;

      IceCream.menuScreen = new GameScreen(29);

      if (IceCream.musicVolume != 0) {
        IceCream.playTrack(5, false);
      }
      return;
    }

    if (dayOver != 0) {
      hide();

      IceCream.shopScreen = null;

      IceCream.menuScreen = new GameScreen(23);

      if (IceCream.musicVolume != 0) {
        IceCream.playTrack(6, false);
      }
      return;
    }

    // An 18-pixel slide takes two ticks: 18 to 6, then 0.
    if (slideOffset >= 12)
      slideOffset -= 12;
    else if (slideOffset <= -12)
      slideOffset += 12;
    else {
      slideOffset = 0;
    }

    // A tab slide-in goes 18, 12, 6, then the track plays and the offset becomes 0.
    if (animOffset > 0)
    {
      if (animOffset > 6) {
        animOffset -= 6;
        return;
      }

      if (IceCream.musicVolume != 0) {
        IceCream.playTrack(5, false);
      }
      animOffset = 0;
    }
    else if (animOffset < 0) {
      // A drop goes -44, -38, ... -8, -2 in eight ticks. At -2 selectItem resets the offset and
      // adds the item to the selection.
      if (animOffset < -6) {
        animOffset += 6;
        return;
      }

      if (selectItem())
        moveTab();
    }
  }

  /**
   * Inclusive on both ends. Masking the sign bit keeps the remainder non-negative. For example,
   * randomInRange(7, 10) yields 7..10. max must not be below min.
   */
  private static int randomInRange(int min, int max)
  {
    int value = IceCream.random.nextInt();

    return (value & 0x7FFFFFFF) % (1 + max - min) + min;
  }

  /**
   * Fills the inside and draws a one-pixel border with its corners cut back two pixels, plus one
   * diagonal pixel at each corner, which rounds the box. The clip is set to the box first, so
   * nothing is drawn outside it.
   */
  private void drawFramedBox(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor)
  {
    graphics.setClip(x, y, width, height);

    graphics.setColor(fillColor);
    graphics.fillRect(x + 1, y + 1, width - 2, height - 2);

    graphics.setColor(borderColor);

    graphics.fillRect(x, y + 2, 1, height - 4);
    graphics.fillRect(x + width - 1, y + 2, 1, height - 4);
    graphics.fillRect(x + 2, y, width - 4, 1);
    graphics.fillRect(x + 2, y + height - 1, width - 4, 1);

    graphics.fillRect(x + 1, y + 1, 1, 1);
    graphics.fillRect(x + width - 2, y + 1, 1, 1);
    graphics.fillRect(x + 1, y + height - 2, 1, 1);
    graphics.fillRect(x + width - 2, y + height - 2, 1, 1);
  }

  private void drawProgressBar(Graphics graphics, int x, int y, int width, int percent)
  {
    if (percent > 100) {
      percent = 100;
    }

    // width counts 4-pixel cells. With width 7 and 50%, length is 29 and filled is 15: the full
    // strip of barsImage is drawn for 15 pixels and the empty strip, the image row 7 pixels above,
    // for the remaining 14.
    int length = 1 + 4 * width;
    int filled = 1 + percent * 4 * width / 100;

    graphics.setClip(0, 0, 176, 182);
    graphics.clipRect(x, y, filled, 7);
    graphics.drawImage(IceCream.barsImage, x, y, 0);
    graphics.setClip(0, 0, 176, 182);
    graphics.clipRect(x + filled, y, length - filled, 7);
    graphics.drawImage(IceCream.barsImage, x, y - 7, 0);
  }

  /**
   * Draws a 25-pixel bar whose filled part is 1 + patience * 24 / patienceHigh. The image offset
   * picks the colour strip: one strip below patienceLow, another below patienceMid and a third
   * above that. For example, with thresholds 8, 16 and 24, a patience of 12 fills 13 pixels from
   * the strip at offset (0, 0).
   */
  public final void drawPatienceBar(Graphics graphics, int x, int y, int currentPatience)
  {
    int filled = 1 + currentPatience * 24 / patienceHigh;
    int sourceX;
    int sourceY;
    if (currentPatience < patienceLow) {
      sourceX = -24;
      sourceY = -14;
    }
    else {
      if (currentPatience < patienceMid) {
        sourceX = 0;
        sourceY = 0;
      }
      else {
        sourceX = 0;
        sourceY = -14;
      }
    }

    graphics.setClip(0, 0, 176, 182);
    graphics.clipRect(x, y, filled, 7);
    graphics.drawImage(IceCream.barsImage, x + sourceX, y + sourceY, 0);
    graphics.setClip(0, 0, 176, 182);
    graphics.clipRect(x + filled, y, 25 - filled, 7);
    graphics.drawImage(IceCream.barsImage, x, y - 7, 0);
  }

  public static final boolean loadSceneImages(int newShopLevel, int newLocation)
  {
    // -1 for either argument leaves that half unchanged. shopLevel is stored before any image
    // loads, so a false result can leave it set with images missing.
    if (-1 != newShopLevel) {
      shopLevel = newShopLevel;

      IceCream.awningImage = null;
      IceCream.storeTop3Image = null;
      IceCream.storeTop2Image = null;

      // The cart is loaded only while IceCream.cartImage is null, so a later level keeps the first
      // cart image loaded.
      if (null == IceCream.cartImage) {
        IceCream.cartImage = IceCream.loadImage(cartImages[newShopLevel]);
        if (null == IceCream.cartImage) {
          return false;
        }
      }

      // The fields were cleared above, so a failed load leaves them null and not stale from the
      // previous level.
      IceCream.awningImage = IceCream.loadImage(awningImages[newShopLevel]);
      if (null == IceCream.awningImage) {
        return false;
      }
      // Only level 2 uses the store-top images, and their loads are not checked before
      // drawBackground uses them.
      if (2 == shopLevel)
      {
        IceCream.storeTop3Image = IceCream.loadImage("/stortop3.png");
        IceCream.storeTop2Image = IceCream.loadImage("/stortop2.png");
      }
      else {
        IceCream.storeTop3Image = null;
        IceCream.storeTop2Image = null;
      }
    }

    if (-1 != newLocation)
    {
      IceCream.locationImage = null;
      IceCream.locationImage = IceCream.loadImage(locationImages[newLocation]);

      if (null == IceCream.locationImage) {
        return false;
      }
    }
    return true;
  }

  private void drawBackground(Graphics graphics)
  {
    graphics.setClip(0, 0, 176, 182);

    // Everything here is placed relative to the cart and awning heights, so those images must
    // already be loaded.
    int cartHeight = IceCream.cartImage.getHeight();

    graphics.setColor(7138301);
    // The sky colour starts 18 pixels above the awning's bottom edge and runs 80 pixels down
    // behind the scenery.
    graphics.fillRect(0, IceCream.awningImage.getHeight() - 18, 176, 80);

    drawClouds(graphics);

    graphics.setClip(0, 0, 176, 182);
    // The location picture sits directly on top of the cart.
    graphics.drawImage(IceCream.locationImage, 0, 182 - cartHeight - IceCream.locationImage.getHeight(), 0);

    // Rain is drawn after the scenery and before the awning and cart, which cover the drops at the
    // edges.
    if (2 == weather) {
      drawRain(graphics);
      graphics.setClip(0, 0, 176, 182);
    }

    graphics.drawImage(IceCream.awningImage, 0, 0, 0);
    graphics.drawImage(IceCream.cartImage, 0, 182 - cartHeight, 0);

    if (2 == shopLevel) {
      graphics.drawImage(IceCream.storeTop3Image, 0, 182 - cartHeight - IceCream.storeTop3Image.getHeight(), 0);

      graphics.drawImage(IceCream.storeTop2Image, 0, IceCream.awningImage.getHeight(), 0);
    }
  }

  private static boolean initClouds()
  {
    // Needs awningImage and cartImage to be loaded, because the rain band height comes from both.
    // It returns true even when the cloud image fails to load.
    IceCream.cloudImage = IceCream.loadImage("/clouds.png");

    skyOffset = randomInRange(0, 2815);

    int awningHeight = IceCream.awningImage.getHeight();
    cloudRange = 182 - IceCream.cartImage.getHeight() - awningHeight;

    for (int j = 0; j < 20; j++) {
      // Drops start as far left as half the band height, because drawRain shifts each drop right
      // by half its y, so drops that start off-screen slant into view.
      cloudX[j] = (short)randomInRange(-(cloudRange / 2), 176);
      cloudY[j] = (short)randomInRange(0, cloudRange);
    }

    cloudTimer = randomInRange(2000, 5000);

    return true;
  }

  private void advanceSky()
  {
    skyOffset += 1;

    // 2816 is 16 * 176, so at the wrap a layer of depth d has moved exactly d * 176, one full
    // span, and the jump back cannot be seen.
    if (skyOffset >= 2816)
      skyOffset -= 2816;
  }

  private void drawClouds(Graphics graphics)
  {
    // The sky band is the 80 pixels above the cart.
    int skyTop = 182 - (IceCream.cartImage.getHeight() + 80);

    for (int j = 0; j < 23; j++) {
      int depth = layerDepth[j];
      // far layers only show when the weather is not clear
      if ((depth > 2) && (0 == weather))
      {
        continue;
      }
      int shape = layerIndex[j];
      int startX = layerX[j] * 176 / 176;
      int shapeWidth = cloudRects[shape][2];
      int span = depth * 176;
      int left;
      // Positions past half a span wrap back a full span. For example, depth 2 at x 214 with
      // skyOffset 1000 gives 214 + 125 = 339, past 176, so it becomes 339 - 352 = -13, and the
      // 47-pixel shape still shows from 0 to 34.
      if ((left = startX + (depth * skyOffset >> 4)) > span >> 1)
        left -= span;
      if ((left + shapeWidth <= 0) || (left >= 176))
      {
        continue;
      }
      int top = skyTop + layerY[j] * 176 / 176;
      int shapeHeight = cloudRects[shape][3];

      graphics.setClip(0, 0, 176, 182);
      graphics.clipRect(left, top, shapeWidth, shapeHeight);
      graphics.drawImage(IceCream.cloudImage, left - cloudRects[shape][0], top - cloudRects[shape][1], 0);
    }
  }

  private void updateRain()
  {
    for (int i = 0; i < 20; i++) {
      // Drops fall 20 pixels per tick. Once past the band they reappear just above its top at a
      // new x.
      cloudY[i] = (short)(cloudY[i] + 20);

      if (cloudY[i] > cloudRange) {
        cloudX[i] = (short)randomInRange(-(cloudRange / 2), 176);
        cloudY[i] = (short)randomInRange(-20, 0);
      }
    }
  }

  private void drawRain(Graphics graphics)
  {
    int awningHeight = IceCream.awningImage.getHeight();

    for (int j = 0; j < 20; j++) {
      short dropY = cloudY[j];
      short dropX = cloudX[j];
      // Odd and even x pick two different 5x8 drop sprites from column 62 of
      // IceCream.iceCreamImage.
      int spriteY = 1 == (dropX & 0x1) ? 68 : 76;
      // Adding half the y makes drops slant right as they fall.
      int left = dropX + (dropY >> 1);
      int top = dropY + awningHeight;

      graphics.setClip(0, 0, 176, 182);
      graphics.clipRect(left, top, 5, 8);
      graphics.drawImage(IceCream.iceCreamImage, left - 62, top - spriteY, 0);
    }
  }

  public static final boolean loadAllImages()
  {
    // Only a missing character image fails the load. The other images are not checked here.
    if (null == IceCream.characterImage) {
      IceCream.characterImage = IceCream.loadImage("/character.png");
      if (null == IceCream.characterImage) {
        return false;
      }
    }
    if (null == IceCream.iceCreamImage) {
      IceCream.iceCreamImage = IceCream.loadImage("/icecream.png");
    }
    if (null == IceCream.toppingImage) {
      IceCream.toppingImage = IceCream.loadImage("/topping.png");
    }
    // Clouds are set up once, the first time the cloud image is missing, and need the scene images
    // already loaded.
    if ((null == IceCream.cloudImage) && (!initClouds())) {
      return false;
    }
    if (null == IceCream.arrowsImage) {
      IceCream.arrowsImage = IceCream.loadImage("/arrows.png");
    }
    if (null == IceCream.coneImage) {
      IceCream.coneImage = IceCream.loadImage("/cone.png");
    }
    if (null == IceCream.barsImage) {
      IceCream.barsImage = IceCream.loadImage("/bars.png");
    }

    return true;
  }

  /**
   * Draws seven fixed figures in phase-1 frames: three on a back row at quarter columns, raised
   * and moved left by a fifth of their height, then four on a front row at the order columns. The
   * back row is drawn first so the front row covers it.
   */
  private void drawCrowd(Graphics graphics)
  {
    for (int i = 0; i < 3; i++) {
      int frame = customerFrames[slotOrder[(i + 4)]][1];
      int left = (i + 1) * 176 >> 2;
      int top = 182 - IceCream.cartImage.getHeight();

      left -= spriteAnchors[frame][0];
      top -= spriteAnchors[frame][1] + 1;

      int frameWidth = spriteRects[frame][2];
      int frameHeight = spriteRects[frame][3];

      int shiftedTop = top - frameHeight / 5;
      int shiftedLeft = left - frameHeight / 5;

      graphics.setClip(0, 0, 176, 182);
      graphics.clipRect(shiftedLeft, shiftedTop, frameWidth, frameHeight);
      graphics.drawImage(IceCream.characterImage, shiftedLeft - spriteRects[frame][0], shiftedTop - spriteRects[frame][1], 0);
    }

    for (int i = 0; i < 4; i++)
    {
      int frame = customerFrames[slotOrder[i]][1];
      int left = (i * 2 + 1) * 176 >> 3;
      int top = 182 - IceCream.cartImage.getHeight();

      left -= spriteAnchors[frame][0];
      top -= spriteAnchors[frame][1] + 1;

      int frameWidth = spriteRects[frame][2];
      int frameHeight = spriteRects[frame][3];

      graphics.setClip(0, 0, 176, 182);
      graphics.clipRect(left, top, frameWidth, frameHeight);
      graphics.drawImage(IceCream.characterImage, left - spriteRects[frame][0], top - spriteRects[frame][1], 0);
    }
  }

  private void drawOrders(Graphics graphics) {
    for (int i = 0; i < 4; i++) {
      // Free slots and leaving customers are not drawn.
      if ((slotStates[i] == 0) || (slotStates[i] == 4))
      {
        continue;
      }
      // The slot's column centre is (2i+1)/8 of the width (11, 33, 55 ... pixels, e.g. 154 for
      // slot 3). The per-slot nudges below then adjust each figure.
      int frame = customerFrames[slotFlavor[i]][slotPhase[i]];
      int left = (2 * i + 1) * 176 >> 3;
      left -= spriteAnchors[frame][0];

      if (i == 0) {
        left += 2; } else {
        if (i == 1) {
          left++;
        }
        else if (i == 2)
          left -= 2;
        else {
          left -= 4;
        }
      }
      int top = 182 - IceCream.cartImage.getHeight();
      top -= spriteAnchors[frame][1] + 1;
      int frameWidth = spriteRects[frame][2];
      int frameHeight = spriteRects[frame][3];
      graphics.setClip(0, 0, 176, 182);
      graphics.clipRect(left, top, frameWidth, frameHeight);
      graphics.drawImage(IceCream.characterImage, left - spriteRects[frame][0], top - spriteRects[frame][1], 0);

      // A served slot shows its tip, plus "Combo" when its streak is above 1. When slotSauce holds
      // a result id, nothing is drawn here: the bubble below shows the text instead.
      if (3 == slotStates[i])
      {
        if (0 != slotSauce[i])
          continue;
        graphics.setClip(0, 0, 176, 182);
        top -= 4;
        left += (frameWidth >> 1);

        String text = GameScreen.formatMoney(slotCones[i][0]);
        graphics.setColor(0);
        graphics.drawString(text, left + 1, top - 15, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16776960);
        graphics.drawString(text, left, top - 14, Graphics.TOP | Graphics.HCENTER);

        // slotCones[i][1] holds the streak here, so the label appears from the second perfect
        // serve in a row.
        if (slotCones[i][1] > 1) {
          top -= 14;

          graphics.setColor(0);
          graphics.drawString("Combo", left + 1, top - 16, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(16776960);
          graphics.drawString("Combo", left, top - 17, Graphics.TOP | Graphics.HCENTER);
        }

      }
      else if (slotPatience[i] <= patienceHigh) {
        // The patience bar shows only once patience is down to patienceHigh, centred 13 pixels
        // left of the figure's middle.
        top -= 10;
        drawPatienceBar(graphics, left + (frameWidth >> 1) - 13, top, slotPatience[i]);
      }
    }

    // The bubble below is drawn only in mode 511 and only for a customer who is waiting or just
    // served.
    if (activeSlot >= 0) {
      int i = activeSlot;

      if ((511 == IceCream.shopMode) && ((1 == slotStates[i]) || (2 == slotStates[i]) || (3 == slotStates[i])))
      {
        // icons is the number the bubble needs: each requested cone, sauce and mix-in. A served
        // slot with a result id reserves 8 cells for the text.
        int icons = 0;

        if (3 == slotStates[i])
        {
          if (0 != slotSauce[i])
            icons = 8;
        }
        else
        {
          for (int k = 0; k < 2; k++) {
            if (slotCones[i][k] != 0)
              icons++;
            if (slotMixIns[i][k] != 0)
              icons++;
          }
          if (slotMixIns[i][2] != 0)
            icons++;
          if (slotSauce[i] != 0) {
            icons++;
          }
        }
        if (icons > 0) {
          int frame = customerFrames[slotFlavor[i]][slotPhase[i]];
          // Starts the bubble so the pointer piece, placed first, is centred on the customer's
          // column.
          int left = ((2 * i + 1) * 176 >> 3) - (bubbleRects[1][2] >> 1) - bubbleRects[0][2];

          // The bubble sits above the figure's head, and 10 pixels higher when a patience bar is
          // showing.
          int top = 182 - IceCream.cartImage.getHeight() - spriteAnchors[frame][1] - bubbleRects[1][3] - 5;

          if ((slotPatience[i] <= patienceHigh) && (3 != slotStates[i])) {
            top -= 10;
          }
          int pointer = 1;
          int shifts = icons - 1;
          int middleWidth = bubbleRects[2][2];

          // With 3 icons the width is 11 + 14 + 11 + 2 * 14 = 64 pixels.
          int bubbleWidth = bubbleRects[0][2] + bubbleRects[1][2] + bubbleRects[3][2] + (icons - 1) * middleWidth;

          // shift the bubble left so it stays on screen
          while ((shifts > 0) && (left + bubbleWidth > 176) && ((left >= middleWidth) || (left + bubbleWidth - 176 >= (middleWidth >> 1)))) {
            shifts--;
            left -= middleWidth;
            pointer++;
          }
          // Shifting the bubble left by one middle width and the pointer one piece right keeps the
          // pointer over the customer. For slot 3 with 3 icons: left 136 and width 64 reach 200,
          // so the bubble moves to 122 and then 108, pointer piece 3, and ends at 172.
          int iconX = left + bubbleRects[0][2];
          // Centres the 13-pixel icon in the 20-pixel piece, 3 pixels down.
          int iconY = top + ((bubbleRects[2][3] - 13) / 2);

          int pieces = 2 + icons;

          int request = 0;

          // Pieces are laid out left cap, then middles (one of them the pointer), then right cap.
          // Each middle draws the next non-zero request: request 0..1 are cones, 2 is the sauce,
          // 3..5 are mix-ins.
          for (int piece = 0; piece < pieces; piece++) {
            int pieceWidth = 0;

            graphics.setClip(0, 0, 176, 182);

            if (piece == 0) {
              pieceWidth = bubbleRects[0][2];
              graphics.clipRect(left, top, pieceWidth, bubbleRects[0][3]);
              graphics.drawImage(IceCream.iceCreamImage, left - bubbleRects[0][0], top - bubbleRects[0][1], 0);
            }
            else if (piece + 1 == pieces) {
              pieceWidth = bubbleRects[3][2];
              graphics.clipRect(left, top, pieceWidth, bubbleRects[3][3]);
              graphics.drawImage(IceCream.iceCreamImage, left - bubbleRects[3][0], top - bubbleRects[3][1], 0);
            }
            else {
              if (pointer == piece) {
                pieceWidth = bubbleRects[1][2];
                graphics.clipRect(left, top, pieceWidth, bubbleRects[1][3]);
                graphics.drawImage(IceCream.iceCreamImage, left - bubbleRects[1][0], top - bubbleRects[1][1], 0);
              }
              else {
                pieceWidth = bubbleRects[2][2];
                graphics.clipRect(left, top, pieceWidth, bubbleRects[2][3]);
                graphics.drawImage(IceCream.iceCreamImage, left - bubbleRects[2][0], top - bubbleRects[2][1], 0);
              }
              // Served slots draw no icons. The pointer piece carries an icon like any middle
              // piece.
              if (3 != slotStates[i])
              {
                boolean drawn = false;
                graphics.setClip(0, 0, 176, 182);
                graphics.clipRect(iconX, iconY, 13, 13);

                // draw the next requested item of the order
                while (request <= 5) {
                  if (request < 2) {
                    if (slotCones[i][request] != 0) {
                      int tile = slotCones[i][request] - 1;

                      graphics.drawImage(IceCream.iceCreamImage, iconX - coneRects[tile][0] - 2, iconY - coneRects[tile][1] - 2, 0);

                      iconX += pieceWidth;
                      drawn = true;
                    }
                  } else if (request == 2) {
                    if (slotSauce[i] != 0) {
                      int tile = slotSauce[i] - 7;
                      graphics.drawImage(IceCream.iceCreamImage, iconX - sauceRects[tile][0] - 2, iconY - sauceRects[tile][1] - 2, 0);

                      iconX += pieceWidth;
                      drawn = true;
                    }
                  } else {
                    if (request > 5) {
                      break;
                    }
                    if (slotMixIns[i][(request - 3)] != 0) {
                      int tile = slotMixIns[i][(request - 3)] - 1;

                      graphics.drawImage(IceCream.iceCreamImage, iconX - mixInRects[tile][0] - 2, iconY - mixInRects[tile][1] - 2, 0);

                      iconX += pieceWidth;
                      drawn = true;
                    }

                  }

                  request++;

                  if (drawn)
                    break;
                }
              }
            }
            left += pieceWidth;
          }
          // With no icons drawn, iconX is still the left edge plus the left cap, so taking the cap
          // away and adding half the width centres the text on the bubble.
          if (3 == slotStates[i]) {
            String text = IceCream.stringTable.lookupString(slotSauce[i]);
            graphics.setClip(0, 0, 176, 182);

            iconX -= bubbleRects[0][2];
            iconX += (bubbleWidth >> 1);
            iconY += 8;

            graphics.setColor(0);
            graphics.drawString(text, iconX + 1, iconY - 7 - 2, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16776960);
            graphics.drawString(text, iconX, iconY - 8 - 2, Graphics.TOP | Graphics.HCENTER);
          }
        }
      }
      // The 11x14 marker from column 51 of IceCream.iceCreamImage sits just below the active
      // customer's column centre.
      int left = ((2 * activeSlot + 1) * 176 >> 3) - 4;
      int top = 182 - IceCream.cartImage.getHeight();

      graphics.setClip(0, 0, 176, 182);
      graphics.clipRect(left, top, 11, 14);
      graphics.drawImage(IceCream.iceCreamImage, left - 51, top - 68, 0);
    }
  }

  /**
   * Builds the cone on the counter from the bottom up. The sauce, or up to two cones, go first,
   * then at most one mix-in from each of four groups. stackTop carries the top of the stack
   * between layers.
   */
  private void drawToppingPanel(Graphics graphics)
  {
    int i = 0;
    int j = 0;
    int k = 0;
    int l = 0;
    int firstLayer = 0;

    graphics.setClip(0, 0, 176, 182);

    drawFramedBox(graphics, 68, 108, 40, 44, 41926, 0);

    // The cone image is centred horizontally with its bottom at y 151.
    int coneX = (176 - IceCream.coneImage.getWidth()) / 2;
    int stackTop = 151 - IceCream.coneImage.getHeight();

    graphics.drawImage(IceCream.coneImage, coneX, stackTop, 0);

    firstLayer = -1;
    int secondLayer = -1;

    // A sauce takes the first layer alone. Otherwise up to two cones stack, the first with its
    // foot at y 149.
    if (selectedSauce != 0) {
      firstLayer = toppingOrder[(selectedSauce - 1)];
    }
    else if (selectedCones[0] != 0) {
      firstLayer = toppingOrder[(selectedCones[0] - 1)];

      if (selectedCones[1] != 0) {
        secondLayer = toppingOrder[(selectedCones[1] - 1)];
      }
    }
    if (-1 != firstLayer) {
      j = 88 - toppingAnchors[firstLayer][0] - 1;
      k = 149 - toppingAnchors[firstLayer][1];
      i = toppingRects[firstLayer][2];
      l = toppingRects[firstLayer][3];

      graphics.setClip(j, k, i, l);
      graphics.drawImage(IceCream.toppingImage, j - toppingRects[firstLayer][0], k - toppingRects[firstLayer][1], 0);

      // stackTop tracks where the next layer of the stack sits
      stackTop = k + toppingAnchors[firstLayer][1];

      if (-1 != secondLayer) {
        j = 88 - toppingAnchors[secondLayer][0] - 1;
        // The second cone's foot sits half the first cone's height above the first cone's anchor,
        // so the two overlap.
        k = stackTop - (l / 2 + toppingAnchors[secondLayer][1]);
        i = toppingRects[secondLayer][2];
        l = toppingRects[secondLayer][3];

        graphics.setClip(j, k, i, l);
        graphics.drawImage(IceCream.toppingImage, j - toppingRects[secondLayer][0], k - toppingRects[secondLayer][1], 0);

        stackTop = k + toppingAnchors[secondLayer][1];
      }

    }

    // Groups are drawn bottom to top: mix-in 1, then 3, 5 or 6, then 4, then 2 or 7. Each drawn
    // piece moves stackTop up to its own anchor for the next one.
    for (int group = 0; group < 4; group++) {
      int entry = -1;

      switch (group)
      {
      case 0:
        entry = 2;
        // Each group takes the last matching entry in selectedMixIns, searching from index 2 down.
        // -1 and -2 are tested here but never stored by selectItem.
        while ((entry >= 0) && (selectedMixIns[entry] != -1) && (selectedMixIns[entry] != 1))
        {
          entry--;
        }

        break;
      case 1:
        entry = 2;
        while ((entry >= 0) && (selectedMixIns[entry] != 3) && (selectedMixIns[entry] != 6) && (selectedMixIns[entry] != 5))
        {
          entry--;
        }

        break;
      case 2:
        entry = 2;
        while ((entry >= 0) && (selectedMixIns[entry] != 4) && (selectedMixIns[entry] != -2))
        {
          entry--;
        }

        break;
      case 3:
        entry = 2;
        while ((entry >= 0) && (selectedMixIns[entry] != 2) && (selectedMixIns[entry] != 7))
        {
          entry--;
        }

      }

      if (entry >= 0)
      {
        // Mix-in value v maps to toppingOrder entry v + 9.
        int layer = toppingOrder[(selectedMixIns[entry] - 1 + 6 + 4)];
        j = 88 - toppingAnchors[layer][0] - 1;
        k = stackTop - toppingAnchors[layer][1];
        i = toppingRects[layer][2];
        l = toppingRects[layer][3];

        graphics.setClip(j, k, i, l);
        graphics.drawImage(IceCream.toppingImage, j - toppingRects[layer][0], k - toppingRects[layer][1], 0);

        stackTop = k + toppingAnchors[layer][1];
      }
    }

    graphics.setClip(0, 0, 176, 182);

    drawFramedBox(graphics, 50, 49, 76, 21, 41926, 0);

    // Tab names use string ids 202, 203 and 204.
    String name = IceCream.stringTable.lookupString(202 + tabIndex);

    graphics.setColor(0);
    graphics.drawString(name, 89, 51, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(16776960);
    graphics.drawString(name, 88, 50, Graphics.TOP | Graphics.HCENTER);

    // Items 0..2 appear at x 61, 80 and 99, with item 1 under the selector at 79. A slide adds
    // item -1 or 3 so the strip has no gap while it moves.
    if (tabIndex != 3)
    {
      int first = 0;
      int last = 3;
      int passes = 1;

      if (slideOffset > 0)
        first--;
      else if (slideOffset < 0) {
        last++;
      }
      // While a tab slides in, a second pass draws the previous tab 18 pixels above, moving out of
      // the 17-pixel clip.
      if (animOffset > 0)
        passes++;
      // the second pass draws the previous tab while it slides out
      for (int pass = 0; pass < passes; pass++)
      {
        int savedTab = tabIndex;
        int savedCursor = cursorIndex;

        if (pass != 0)
        {
          tabIndex = prevTab;
          cursorIndex = prevCursorIndex;
        }
        // Each item shows the entry at cursor + item - 1, wrapped within the tab's item count, and
        // its stock or pantry count.
        for (int item = first; item < last; item++) {
          int itemX = 61 + item * 19;
          int itemY = 74;
          int index;
          switch (tabIndex)
          {
          case 0:
            if ((index = cursorIndex + item - 1) < 0) {
              index += coneLimit;
            }
            if (index >= coneLimit) {
              index -= coneLimit;
            }
            i = coneRects[index][0];
            j = coneRects[index][1];
            k = stock[(index + 1)];

            break;
          case 1:
            if ((index = cursorIndex + item - 1) < 0) {
              index += 7;
            }
            if (index >= 7) {
              index -= 7;
            }
            i = mixInRects[index][0];
            j = mixInRects[index][1];
            k = pantry[(index + 1)];

            break;
          case 2:
            if ((index = cursorIndex + item - 1) < 0) {
              index += 4;
            }
            if (index >= 4) {
              index -= 4;
            }
            i = sauceRects[index][0];
            j = sauceRects[index][1];
            k = stock[(index + 1 + 6)];

          }

          // During a drop the middle item is drawn from y 118 + animOffset in a taller clip that
          // reaches the cone, so it falls from the strip toward the cone. Counts are not drawn
          // while it falls.
          if ((item == 1) && (animOffset < 0)) {
            k = 1;
            itemY = 74 + (44 + animOffset);
            graphics.setClip(61, 74, 55, 61);
          }
          else {
            if (animOffset > 0) {
              itemY = 74 + animOffset;

              if (pass != 0) {
                itemY -= 18;
              }
            }
            graphics.setClip(61, 74, 55, 17);
          }
          // Only the current tab slides sideways. The previous tab in pass 1 stays put.
          if (0 == pass) {
            itemX += slideOffset;
          }

          graphics.clipRect(itemX, itemY, 17, 17);
          graphics.drawImage(IceCream.iceCreamImage, itemX - i, itemY - j, 0);

          name = new StringBuffer().append("").append(k).toString();

          if ((0 != pass) || (0 > animOffset))
          {
            continue;
          }
          graphics.setClip(0, 0, 176, 182);
          itemX += 17; itemY += 17;
          itemX -= 2; itemY += 2;

          graphics.setColor(0);
          graphics.drawString(name, itemX, itemY + 3 - 3, Graphics.TOP | Graphics.RIGHT);
          graphics.setColor(16776960);
          graphics.drawString(name, itemX - 1, itemY - 1 + 3 - 3, Graphics.TOP | Graphics.RIGHT);
        }

        // The previous tab's values were swapped in only for this pass and are put back here, so
        // input and the next frame see the live tab.
        if (pass != 0)
        {
          tabIndex = savedTab;
          cursorIndex = savedCursor;
        }
      }
      graphics.setClip(0, 0, 176, 182);
      drawSelector(graphics, 79, 73);
      graphics.setClip(52, 76, 7, 12);
      graphics.drawImage(IceCream.arrowsImage, 45, 76, 0);
      graphics.setClip(118, 76, 7, 12);
      graphics.drawImage(IceCream.arrowsImage, 118, 76, 0);
    }
  }

  /**
   * Runs only while a drop is pending (animOffset negative). It clears the drop and puts the
   * cursor item into the first free place: cone values 1..coneLimit only without a sauce, mix-ins
   * 1..7 only once a cone or sauce is chosen, sauce values 7..10 only when no cone is chosen and
   * no sauce yet. When no place is free the item is simply not added.
   */
  private boolean selectItem()
  {
    if (animOffset < 0)
    {
      animOffset = 0;

      switch (tabIndex)
      {
      case 0:
        if (0 != selectedSauce)
          break;
        if (0 == selectedCones[0]) {
          selectedCones[0] = (1 + cursorIndex);
          break;
        }if (0 != selectedCones[1])
          break;
        selectedCones[1] = (1 + cursorIndex);

        break;
      case 1:
        if ((0 == selectedSauce) && (0 == selectedCones[0])) {
          break;
        }
        if (0 == selectedMixIns[0]) {
          selectedMixIns[0] = (1 + cursorIndex);
          break;
        }
        if (0 == selectedMixIns[1]) {
          selectedMixIns[1] = (1 + cursorIndex);
          break;
        }if (0 != selectedMixIns[2])
          break;
        selectedMixIns[2] = (1 + cursorIndex);

        break;
      case 2:
        if (0 != selectedCones[0])
          break;
        if (0 == selectedSauce)
          selectedSauce = (7 + cursorIndex);
      }
    }
    return false;
  }

  /**
   * Cycles tabs 0, 1, 2 and back to 0, skipping the sauce tab while unlockFlag is 0. The old tab
   * and cursor are kept for the slide-out pass, and the new tab opens at cursor 0.
   */
  private void moveTab()
  {
    int oldTab = tabIndex;

    tabIndex += 1;

    if (3 <= tabIndex) {
      tabIndex = 0;
    }
    if ((2 == tabIndex) && (0 == unlockFlag)) {
      tabIndex = 0;
    }
    if (oldTab != tabIndex) {
      prevTab = oldTab;
      prevCursorIndex = cursorIndex;
      cursorIndex = 0;
      animOffset = 18;
    }
  }

  private static void resetSlot(int slot)
  {
    slotCones[slot][0] = 0;
    slotCones[slot][1] = 0;
    slotSauce[slot] = 0;
    slotMixIns[slot][0] = 0;
    slotMixIns[slot][1] = 0;
    slotMixIns[slot][2] = 0;
    slotPatience[slot] = 0;
    slotMaxPatience[slot] = 0;
    slotPhase[slot] = 0;
    // -1 marks the slot free, so the spawn check in advanceOrders does not count a flavor here as
    // taken.
    slotFlavor[slot] = -1;
    slotStates[slot] = 0;
    slotAge[slot] = 0;
  }

  /**
   * Resets per-day counters and all four slots and sets the patience thresholds for the level. For
   * example, level 3 gives 8, 16 and 24, and level 7 or more gives 4, 8 and 12.
   */
  private static void resetDay()
  {
    IceCream.shopMode = 511;

    dayTimer = 0;
    activeSlot = -1;
    slideOffset = 0;
    animOffset = 0;
    totalServed = 0;
    satisfaction = 0;
    dayOver = 0;
    tipsTotal = 0;
    dailyEarnings = 0;
    streak = 0;
    maxStreak = 0;

    for (int i = 0; i < 4; i++) {
      resetSlot(i);
    }

    eventTextId = 0;

    if (playerLevel < 7)
      patienceLow = (11 - playerLevel);
    else {
      patienceLow = 4;
    }
    patienceMid = (2 * patienceLow);
    patienceHigh = (3 * patienceLow);

    // -15 clears bits 0x2, 0x4 and 0x8, so flavors 8, 9 and 10 can return each day. Bit 0x1 and
    // 0x80 stay.
    gameFlags &= -15;

    // Flavor 11's bit 0x10 clears only on days that are a multiple of 7, so it can appear at most
    // once in that span.
    if (0 == dayCount % 7)
      gameFlags &= -17;
  }

  public static final void nextDay()
  {
    eventApplied = false;
    dayOfMonth += 1;

    // Bit 1 of gameFlags records a month change.
    if (dayOfMonth > daysInMonth[month]) {
      dayOfMonth = 1;

      if (12 == month)
        month = 1;
      else {
        month += 1;
      }
      gameFlags |= 1;
    }

    // Any month outside 6..10 becomes 6, so the day after October 31 is June 1.
    if ((month >= 11) || (month < 6)) {
      month = 6;
    }
    int roll;
    // A roll of 0..7 gives weather 0 five times in eight, 1 twice and rain (2) once.
    if ((roll = randomInRange(0, 7)) < 5)
      weather = 0;
    else if (roll < 7) {
      weather = 1;
    }
    else {
      weather = 2;
    }
    // quota is the day's customer quota. It starts from reputation / 90 (33 at the 3000 cap),
    // then adds shop, bonus-day and location terms before the weather scaling.
    quota = (reputation / 90);

    // Example: reputation 900 gives 10, shop level 2 adds 2 and location 1 adds 5, making 17. A
    // weather scale of 8000 then gives 17 * 8000 / 10000 = 13.
    if (shopLevel == 2)
      quota += 2;
    else if (shopLevel == 3)
      quota += 4;
    else if (shopLevel == 4) {
      quota += 7;
    }
    // Each bonus counter adds to the quota and is used up one day at a time.
    if (bonusDays > 0) {
      quota += 2;
      bonusDays -= 1;
    }

    if (longBonusDays > 0) {
      quota += 5;
      longBonusDays -= 1;
    }

    int rent;
    // If money cannot cover the day's price, it drops to 0, and Next day then ends the game.
    if (money < (rent = GameScreen.LOCATION_RENTS[location])) {
      money = 0;
      dayOver = 3;
    }
    else {
      money -= rent;

      if (location == 1)
        quota += 5;
      else if (location == 2)
        quota += 7;
      else if (location == 3)
        quota += 10;
      else if (location == 4) {
        quota += 15;
      }
    }

    // The scale is in hundredths of a percent. For example, scale = 8000 turns a quota of 20
    // into 16.
    int scale = 10000 - GameScreen.WEATHER_LOSS[weather] * GameScreen.LOCATION_EXPOSURE[location];
    quota = quota * scale / 10000;

    // dayQuota is fixed for the day, while quota then counts down as customers leave.
    dayCount += 1;
    dayQuota = quota;

    // Progress is saved only while money and reputation are positive and days remain or the goal
    // is met. A met goal saves a second time with true.
    if ((money > 0) && (reputation > 0) && ((!GameScreen.daysRunOut()) || (GameScreen.isGoalMet())))
    {
      IceCream.saveProgress(false);

      if (GameScreen.isGoalMet()) {
        IceCream.saveProgress(true);
      }
    }

    // Runs after the save, so per-day counters are reset for the new day.
    resetDay();
  }

  public static final void newGame()
  {
    frameMs = 0;
    weather = 0;
    gameFlags = 0;
    money = 10000;
    reputation = 900;
    quota = 10;
    dayQuota = quota;
    tastingCountdown = 240;
    clearSelection();
    queueLength = 0;
    tutorialStep = 0;
    dayCount = 0;
    dayOfMonth = 1;
    month = 6;
    playerLevel = 0;
    specialCount = 0;
    totalEarnings = 0;
    unlockFlag = 0;
    coneLimit = 3;
    cursorIndex = 0;
    servedCount = 0;
    eventApplied = false;

    // Images are reloaded only when the previous game changed level or location.
    if ((0 != shopLevel) || (0 != location))
    {
      // Reloads images for level 0 and location 0 only when they differ. Otherwise the images
      // already loaded are kept.
      shopLevel = 0;
      location = 0;
      loadSceneImages(shopLevel, location);
    }

    // Cones 1..3 start at 20, the other cones and all sauces at 0, and mix-ins 1..7 at 10.
    for (int i = 1; i <= 10; i++) {
      if (i <= 3) {
        stock[i] = 20;
      }
      else {
        stock[i] = 0;
      }
      if (i <= 7) {
        pantry[i] = 10;
      }
    }
    resetDay();
  }

  /**
   * The id is the flavor index. 2 charges 3000, floored at 0. 8 removes half the unmet quota from
   * today's quota and dayQuota. 9 takes 20 from pantry[7], floored at 0.
   */
  private static void applyPenalty(int flavor)
  {
    if (2 == flavor)
    {
      if (money < 3000)
        money = 0;
      else
        money -= 3000;
    }
    else if (8 == flavor) {
      // For example, quota 12 with 2 customers queued takes 5 off both quota and dayQuota.
      flavor = (quota - queueLength) >> 1;
      quota -= flavor;
      dayQuota -= flavor;
    }
    else if (9 == flavor) {
      if (pantry[7] > 20)
        pantry[7] -= 20;
      else
        pantry[7] = 0;
    }
  }

  /**
   * Turns a freshly reset slot into a tasting customer and switches to mode 514. The patience of
   * 100000 and a flavor above 11 keep advanceOrders from changing the slot. The prize is a tenth
   * of money but at least 5000, and message 401 or 402 follows the first target, with prize / 100
   * in place of "%d".
   */
  private static void startTasting(int slot)
  {
    IceCream.shopMode = 514;

    tastingStep = 1;
    tastePrize = money / 10;
    tasteMisses = 0;
    tasteTarget = randomInRange(0, 1);
    tasteHit = 0;

    slotStates[slot] = 1;
    slotPhase[slot] = 0;
    slotPatience[slot] = 100000;
    slotFlavor[slot] = (11 + flavorToggle);

    if (tastePrize < 5000) {
      tastePrize = 5000;
    }
    Component component = IceCream.shopScreen.getChoiceBox();

    if (null != component) {
      component.anchorY = 46;

      IceCream.lastMessage = IceCream.stringTable.lookupString(401 + tasteTarget);
      IceCream.lastMessage = replaceText(IceCream.lastMessage, "%d", String.valueOf(tastePrize / 100));

      component.setText(IceCream.lastMessage);
    }
  }

  private void updateTasting(int guess)
  {
    // A hit lowers tasteMisses and a miss raises it, and a new target is drawn for the next round.
    if (guess == tasteTarget) {
      tasteMisses -= 1;
      tasteHit = 1;
    } else {
      tasteMisses += 1;
      tasteHit = 0;
    }

    tasteTarget = randomInRange(0, 1);
    tastingStep += 1;

    int payout = tastePrize;

    // Example with prize 5000: two hits give misses -2 and payout 5000 * 3 = 15000, and one miss
    // gives 5000 / 2 = 2500. Either is capped at current money.
    if (tasteMisses < 0)
      payout *= (1 - tasteMisses);
    else {
      payout /= (1 + tasteMisses);
    }
    if (payout > money) {
      payout = money;
    }

    int messageId = 0;

    switch (tastingStep)
    {
    case 2:
      // The message id encodes the choice, the hit and the next target: 4 * guess + hit + 2 *
      // target, within 4 ids per step.
      messageId = 411 + 4 * guess + tasteHit + 2 * tasteTarget;
      break;
    case 3:
      messageId = 421 + 4 * guess + tasteHit + 2 * tasteTarget;
      break;
    case 4:
      messageId = 431 + 4 * guess + tasteHit + 2 * tasteTarget;
      break;
    // The last round shows message 441 and stores the payout in tastePrize, which handleEvent then
    // subtracts.
    case 5:
      messageId = 441;
      tastePrize = payout;
      break;
    }

    Component component = IceCream.shopScreen.getChoiceBox();

    if (null != component) {
      IceCream.lastMessage = IceCream.stringTable.lookupString(messageId);
      IceCream.lastMessage = replaceText(IceCream.lastMessage, "%d", String.valueOf(payout / 100));

      component.setText(IceCream.lastMessage);
    }
  }

  /**
   * Runs at most one order step per call, once the accumulated time reaches 1000, moving each slot
   * along states 1, 2, 3 and 4 to free. It then ends the game or the day, or may spawn one
   * customer. Tasting customers (flavor above 11) are skipped.
   */
  private static boolean advanceOrders(int deltaMs)
  {
    frameMs += deltaMs;

    if (frameMs < 1000) {
      return false;
    }

    frameMs -= 1000;

    for (int slot = 0; slot < 4; slot++) {
      if (slotFlavor[slot] <= 11) {
        // A waiting customer turns to state 2 and phase 2 once patience is at patienceLow, and
        // leaves with no reputation change when patience reaches 0.
        if (1 == slotStates[slot])
        {
          if (slotPatience[slot] > 0) {
            if (slotPatience[slot] <= patienceLow) {
              slotStates[slot] = 2;
              slotPhase[slot] = 2;
            }

            slotPatience[slot] -= 1;
          }
          else {
            slotStates[slot] = 4;

            if (--quota < 0) {
              quota = 0;
            }
          }
          slotAge[slot] += 1;
        }
        else if (2 == slotStates[slot])
        {
          if (slotPatience[slot] > 0) {
            slotPatience[slot] -= 1;
          }
          else
          {
            // A customer in state 2 who runs out of patience costs reputation from the loss
            // column, ends the streak and triggers the flavor's penalty.
            slotStates[slot] = 4;

            if (--quota < 0) {
              quota = 0;
            }
            reputation += reputationTable[slotFlavor[slot]][2];

            if (reputation < 0) {
              reputation = 0;
            }
            servedCount += 1;
            totalServed += 1;
            streak = 0;

            applyPenalty(slotFlavor[slot]);
          }
        }
        else if (3 == slotStates[slot])
        {
          if (slotPatience[slot] > 0) {
            slotPatience[slot] -= 1;
          }
          else
          {
            // A served customer leaves after the two steps set by serveCone, and this clears
            // rating.
            slotStates[slot] = 4;
            rating = 0;

            if (--quota < 0) {
              quota = 0;
            }
          }
        }
        else if (slotStates[slot] == 4)
        {
          if (slotPatience[slot] > 0) {
            slotPatience[slot] -= 1;
          }
          else
          {
            // The slot is freed only after the leaving state's own countdown ends.
            resetSlot(slot);

            if (--queueLength < 0) {
              queueLength = 0;
            }
            // Each customer who leaves pays down tastingCountdown, half as fast while flag 0x80 is
            // set. When it reaches 0 in mode 511, the freed slot becomes a tasting customer,
            // alternating flavor 12 and 13, and tastingCountdown restarts at 500.
            if (128 == (0x80 & gameFlags))
              tastingCountdown -= GameScreen.LOCATION_TASTING_STEPS[location] / 2;
            else {
              tastingCountdown -= GameScreen.LOCATION_TASTING_STEPS[location];
            }
            if (tastingCountdown < 0) {
              tastingCountdown = 0;
            }
            if ((tastingCountdown == 0) && (IceCream.shopMode == 511))
            {
              if (flavorToggle == 1)
                flavorToggle = 2;
              else {
                flavorToggle = 1;
              }
              startTasting(slot);

              eventTextId = 3;
              tastingCountdown = 500;
            }
          }
        }
      }
    }

    // With no reputation left, the game ends once the queue is empty, and tick leaves to the end
    // screen.
    if ((reputation <= 0) && (queueLength == 0)) {
      IceCream.shopMode = 700;
      return false;
    }

    // The day ends once the timer is full and the queue empty. The cone panel is closed if it was
    // open. During tasting the day waits.
    if ((514 != IceCream.shopMode) && (queueLength == 0) && (dayTimer >= 1920)) {
      if (IceCream.shopMode == 511)
        dayOver = 1;
      else if (IceCream.shopMode == 512) {
        dayOver = 1;
        IceCream.shopMode = 511;
      }

      return false;
    }

    // only spawn a customer when the day's quota is not yet met
    if ((queueLength >= 4) || (dayTimer >= 1920) || (reputation <= 0) || (514 == IceCream.shopMode) || (dayTimer * dayQuota / 1920 + (quota - queueLength) < dayQuota))
    {
      return true;
    }

    // Reaching here means a spawn is due: dayQuota - quota + queueLength counts customers who have
    // left or are queued, and a spawn happens only while that is no more than dayTimer * dayQuota
    // / 1920. For example dayQuota 16 at timer 960 allows 8, so with 5 gone and 2 queued a third
    // spawns.
    int maxFlavor = 7;

    if (playerLevel > 5)
      maxFlavor = 11;
    else if (playerLevel >= 2) {
      maxFlavor = 7 + (playerLevel - 2);
    }
    // maxFlavor is 7 up to level 1, 7 + level - 2 from level 2 to 5, and 11 above 5.
    while (true)
    {
      int flavor;
      int taken;
      do
      {
        taken = 0;
        // Flavors already in a slot are drawn again, and so are flavors 8..11 once their gameFlags
        // bit is set. The bit is set below when one is picked.
        flavor = randomInRange(0, maxFlavor);

        for (int other = 0; other < 4; other++) {
          if (slotFlavor[other] == flavor) {
            taken = 1;
          }
        }
        if (8 == flavor) {
          if (2 == (gameFlags & 0x2))
            taken = 1;
        }
        else if (9 == flavor) {
          if (4 == (gameFlags & 0x4))
            taken = 1;
        }
        else if (10 == flavor) {
          if (8 == (gameFlags & 0x8))
            taken = 1;
        }
        else if ((11 == flavor) && (16 == (gameFlags & 0x10)))
          taken = 1;
      }
      while (0 != taken);

      if (8 == flavor)
        gameFlags |= 2;
      else if (9 == flavor)
        gameFlags |= 4;
      else if (10 == flavor)
        gameFlags |= 8;
      else if (11 == flavor) {
        gameFlags |= 16;
      }

      // Picks a random free slot, redrawing until it finds one in state 0.
      do
      {
        newSlot = randomInRange(0, 3);
      }
      while (slotStates[newSlot] != 0);

      slotFlavor[newSlot] = flavor;
      int mixInCount = 0;
      int roll;
      // Sauce orders need unlockFlag 1: 2 in 10 at first, 3 in 10 after day 30 and 4 in 10 after
      // day 45. They get a sauce 7..10 and a mix-in count from the full table.
      if ((1 == unlockFlag) && (((roll = randomInRange(0, 9)) < 2) || ((dayCount > 30) && (roll < 3)) || ((dayCount > 45) && (roll < 4))))
      {
        slotSauce[newSlot] = randomInRange(7, 10);

        mixInCount = mixInCounts[randomInRange(0, 19)];
      }

      if (0 == slotSauce[newSlot])
      {
        slotCones[newSlot][0] = randomInRange(1, coneLimit);

        // Cone orders get harder with the day: before day 4 one cone and no mix-ins, days 4..6 a 1
        // in 6 chance of a second cone, and later bands widen the mix-in table range and raise the
        // second-cone odds.
        if (dayCount < 4) {
          mixInCount = 0;
        }
        else {
          if (dayCount < 7) {
            mixInCount = 0;

            if (0 == randomInRange(0, 5)) {
              slotCones[newSlot][1] = randomInRange(1, coneLimit);
            }
          }
          else
          {
            if (dayCount < 11) {
              if (0 == randomInRange(0, 3))
                slotCones[newSlot][1] = randomInRange(1, coneLimit);
              else
                mixInCount = mixInCounts[randomInRange(0, 9)];
            }
            else if (dayCount < 18) {
              mixInCount = mixInCounts[randomInRange(0, 11)];

              if (0 == randomInRange(0, 2)) {
                slotCones[newSlot][1] = randomInRange(1, coneLimit);
              }

            }
            else if (dayCount < 23) {
              if (0 == randomInRange(0, 2)) {
                slotCones[newSlot][1] = randomInRange(1, coneLimit);

                mixInCount = mixInCounts[randomInRange(0, 11)];
              }
              else {
                mixInCount = mixInCounts[randomInRange(0, 17)];
              }
            }
            else
            {
              if (dayCount < 31) {
                if (0 == randomInRange(0, 2)) {
                  slotCones[newSlot][1] = randomInRange(1, coneLimit);
                }

                mixInCount = mixInCounts[randomInRange(0, 17)];
              }
              else
              {
                if (0 == randomInRange(0, 2)) {
                  slotCones[newSlot][1] = randomInRange(1, coneLimit);
                }
                mixInCount = mixInCounts[randomInRange(0, 19)];
              }
            }
          }
        }
      }
      int sauceCount = 0;
      // Flavor 9 always orders exactly mix-in 7 when it orders mix-ins at all.
      if ((9 == flavor) && (mixInCount > 1)) {
        mixInCount = 1;
      }
      int t = 0;

      while (t < mixInCount)
      {
        boolean duplicate;
        do
        {
          // Draws again until the mix-in is not already in the order and, for 2 and 7, until at
          // most one of them appears.
          duplicate = false;

          int mixIn;
          if (9 == flavor)
            mixIn = 7;
          else {
            mixIn = randomInRange(1, 7);
          }
          for (int s = 0; s < t; s++) {
            if (slotMixIns[newSlot][s] == mixIn) {
              duplicate = true;
            }
          }
          // at most one of the two sauces per order
          if ((mixIn == 2) || (mixIn == 7)) {
            if (sauceCount >= 1)
              duplicate = true;
            else {
              sauceCount++;
            }
          }
          if (!duplicate)
          {
            slotMixIns[newSlot][t] = mixIn;
          }
        }
        while (duplicate);
        t++;
      }

      // Patience example: flavor 0 with 1 mix-in on day 30 at level 3 gives 45 s, times (100 - 10
      // - 1)% = 40, minus the location term. The day factor never drops below 50%.
      slotPatience[newSlot] = (orderPatience[flavor] + mixInCount * 5);

      if (0 != slotCones[newSlot][1]) {
        slotPatience[newSlot] += 5;
      }
      int percent;
      if ((percent = 100 - dayCount / 3) < 50) {
        percent = 50;
      }
      int adjPercent = percent - playerLevel / 3;

      slotPatience[newSlot] = (slotPatience[newSlot] * adjPercent / 100);
      slotPatience[newSlot] -= GameScreen.LOCATION_PATIENCE_LOSS[location];

      // The starting patience is kept as slotMaxPatience.
      slotMaxPatience[newSlot] = slotPatience[newSlot];
      slotStates[newSlot] = 1;

      queueLength += 1;

      if (queueLength > 4) {
        queueLength = 4;
      }
      // The first customer of the day becomes the active slot, so the player can press fire
      // without moving first.
      if (-1 == activeSlot) {
        activeSlot = newSlot;
      }
      return true;
    }
  }

  /**
   * Scores the chosen cone against the active slot's order, then turns the slot to state 3 showing
   * tip and streak or a complaint. Nothing happens when no cone or sauce is chosen.
   */
  private static void serveCone()
  {
    if ((0 == selectedSauce) && (0 == selectedCones[0])) {
      return;
    }
    int points = 0;
    int tip = 0;
    int bonus = 0;
    int rep = 0;

    // The starting rating comes from remaining patience: above patienceMid gives 3, above
    // patienceLow gives 2, otherwise 1.
    if (slotPatience[activeSlot] > patienceMid)
      rating = 3;
    else if (slotPatience[activeSlot] > patienceLow)
      rating = 2;
    else {
      rating = 1;
    }
    int coneCount = 0;

    // Cones earn points only when the order asked for them: 500 for values 1..3 and 600 for 4..6.
    if (slotCones[activeSlot][0] != 0)
    {
      coneCount = 1;

      if (0 != selectedCones[0])
      {
        if (selectedCones[0] < 4)
          points = 500;
        else {
          points = 600;
        }
      }

      if (slotCones[activeSlot][1] != 0)
      {
        coneCount = 2;

        if (0 != selectedCones[1])
        {
          if (selectedCones[1] < 4)
            points += 500;
          else {
            points += 600;
          }
        }

      }

    }

    boolean mismatch = false;

    // A two-cone order loses one rating point for each requested cone missing from the selection,
    // in either order.
    if (2 == coneCount)
    {
      if ((slotCones[activeSlot][0] != selectedCones[0]) && (slotCones[activeSlot][0] != selectedCones[1]))
      {
        rating -= 1;
        mismatch = true;
      }

      if ((slotCones[activeSlot][1] != selectedCones[0]) && (slotCones[activeSlot][1] != selectedCones[1]))
      {
        rating -= 1;
        mismatch = true;
      }
    }
    else if (1 == coneCount)
    {
      // A one-cone order loses a point for an extra cone and drops straight to 1 when the first
      // cone is wrong.
      if (selectedCones[1] != 0)
      {
        rating -= 1;
        mismatch = true;
      }

      if (slotCones[activeSlot][0] != selectedCones[0])
      {
        rating = 1;
        mismatch = true;
      }
    }
    else if (slotSauce[activeSlot] != 0)
    {
      // A wrong sauce drops the rating to 1, but the sauce order still earns its 600 points.
      if (slotSauce[activeSlot] != selectedSauce)
      {
        rating = 1;
        mismatch = true;
      }

      points += 600;
    }

    // Each requested mix-in missing from all three chosen places costs a rating point.
    if ((slotMixIns[activeSlot][0] != 0) && (slotMixIns[activeSlot][0] != selectedMixIns[0]) && (slotMixIns[activeSlot][0] != selectedMixIns[1]) && (slotMixIns[activeSlot][0] != selectedMixIns[2]))
    {
      rating -= 1;
      mismatch = true;
    }

    if ((slotMixIns[activeSlot][1] != 0) && (slotMixIns[activeSlot][1] != selectedMixIns[0]) && (slotMixIns[activeSlot][1] != selectedMixIns[1]) && (slotMixIns[activeSlot][1] != selectedMixIns[2]))
    {
      rating -= 1;
      mismatch = true;
    }

    if ((slotMixIns[activeSlot][2] != 0) && (slotMixIns[activeSlot][2] != selectedMixIns[0]) && (slotMixIns[activeSlot][2] != selectedMixIns[1]) && (slotMixIns[activeSlot][2] != selectedMixIns[2]))
    {
      rating -= 1;
      mismatch = true;
    }

    if (rating < 1) {
      rating = 1;
    }
    // A chosen mix-in at position i earns its value's points when the order has any mix-in at that
    // position, and costs a rating point when it has none.
    for (int i = 0; i < 3; i++)
    {
      if (0 != selectedMixIns[i])
      {
        if (0 == slotMixIns[activeSlot][i])
        {
          rating -= 1;
          mismatch = true;
        }
        else
        {
          switch (selectedMixIns[i])
          {
          case 1:
            points += 200;
            break;
          case 2:
            points += 350;
            break;
          case 3:
            points += 250;
            break;
          case 4:
          case 6:
            points += 150;
            break;
          case 5:
            points += 300;
            break;
          case 7:
            points += 400;
          }
        }
      }
    }

    if (rating < 1) {
      rating = 1;
    }

    // Column 3 - rating of reputationTable. Reputation then stays within 0..3000.
    if ((rating >= 1) && (rating <= 3)) {
      reputation += reputationTable[slotFlavor[activeSlot]][(3 - rating)];
    }

    if (reputation <= 0) {
      reputation = 0;
    }

    if (reputation > 3000) {
      reputation = 3000;
    }

    // Flavor 10 raises rating 1 to 2 after reputation is applied, so it changes only the tip,
    // streak, face and complaint.
    if ((10 == slotFlavor[activeSlot]) && (rating <= 1)) {
      rating = 2;
    }
    // Location and shop level add points, so even a sparse order is worth something.
    if (location == 1)
      points += 500;
    else if (location == 2)
      points += 700;
    else if (location == 3)
      points += 1000;
    else if (location == 4) {
      points += 1000;
    }
    if (shopLevel == 1)
      points += 400;
    else if (shopLevel == 2) {
      points += 800;
    }
    if (rating <= 1)
    {
      applyPenalty(slotFlavor[activeSlot]);

      // Ratings 1 and 2 pay half the points rounded down to 100, and rating 3 pays all of them
      // rounded down to 100. For example 1200 points pay 600 or 1200.
      tip = points / 200 * 100;

      streak = 0;

      if (IceCream.musicVolume != 0)
        IceCream.playTrack(4, false);
    }
    else if (rating == 2)
    {
      tip = points / 200 * 100;

      streak = 0;

      if (IceCream.musicVolume != 0)
        IceCream.playTrack(2, false);
    }
    else if (rating > 2) {
      tip = points / 100 * 100;

      if (7 == slotFlavor[activeSlot])
        tip += 300;
      else if (11 == slotFlavor[activeSlot]) {
        // Flavor 11 restocks items 1..9 by 10 each, capped at 99.
        for (int i = 1; i < 10; i++) {
          stock[i] += 10;

          if (stock[i] > 99) {
            stock[i] = 99;
          }
        }
      }
      if (rating == 3)
      {
        streak += 1;
      }

      if (IceCream.musicVolume != 0) {
        IceCream.playTrack(2, false);
      }
    }
    int cappedStreak = streak;
    if (cappedStreak > 10) {
      cappedStreak = 10;
    }

    // A rating-3 serve with a streak above 1 becomes rating 4 and pays 100 per streak step, capped
    // at 10. A streak of 3 adds 300.
    if ((rating == 3) && (streak > 1)) {
      rating = 4;
    }

    if (rating == 4)
    {
      bonus += cappedStreak * 100;
    }

    money += tip + bonus;
    totalEarnings += tip + bonus;
    dailyEarnings += tip + bonus;
    tipsTotal += bonus;

    // State 3 with patience 2 shows the result for two order steps before the customer leaves.
    slotStates[activeSlot] = 3;
    slotPatience[activeSlot] = 2;
    slotCones[activeSlot][0] = tip;
    slotCones[activeSlot][1] = streak;

    // A complaint id is stored only when something was wrong and the final rating is 1. Otherwise
    // drawOrders shows the tip.
    if (mismatch && (rating <= 1))
    {
      slotSauce[activeSlot] = complaintIds[slotFlavor[activeSlot]][0];
    }
    else {
      slotSauce[activeSlot] = 0;
    }

    // Rating 4 shares phase 1 and the satisfaction bonus with rating 3.
    if (rating >= 3) {
      slotPhase[activeSlot] = 1;
      satisfaction += 2;
    }
    else if (rating == 1) {
      slotPhase[activeSlot] = 2;
    }
    else if (rating == 2) {
      slotPhase[activeSlot] = 0;
      satisfaction += 1;
    }

    servedCount += 1;
    totalServed += 1;

    if (streak > maxStreak)
      maxStreak = streak;
  }

  /**
   * Also sends the panel back to the cone tab at cursor 0.
   */
  private static void clearSelection()
  {
    selectedCones[0] = 0;
    selectedCones[1] = 0;
    selectedMixIns[0] = 0;
    selectedMixIns[1] = 0;
    selectedMixIns[2] = 0;
    selectedSauce = 0;
    cursorIndex = 0;
    tabIndex = 0;
  }

  /**
   * Replaces only the first occurrence. The target must be present, because an indexOf of -1 makes
   * substring throw a StringIndexOutOfBoundsException.
   */
  private static String replaceText(String text, String target, String value)
  {
    int i = text.indexOf(target);
    return new StringBuffer().append(text.substring(0, i)).append(value).append(text.substring(i + target.length())).toString();
  }

  /**
   * Draws a 19x19 frame of four rings: black outermost and innermost, with two red rings between.
   */
  public static final void drawSelector(Graphics graphics, int x, int y)
  {
    graphics.setColor(0);
    graphics.drawRect(x, y, 18, 18);
    graphics.drawRect(x + 3, y + 3, 12, 12);
    graphics.setColor(16711680);
    graphics.drawRect(x + 1, y + 1, 16, 16);
    graphics.drawRect(x + 2, y + 2, 14, 14);
  }

  /**
   * Sizes every per-slot array for the four queue slots. stock and pantry get one extra element so
   * item values index them directly.
   */
  static
  {
    stock = new int[11];
    pantry = new int[8];
    selectedCones = new int[2];
    selectedMixIns = new int[3];
    slotStates = new int[4];
    slotPatience = new int[4];
    slotMaxPatience = new int[4];
    slotAge = new int[4];
    slotPhase = new int[4];
    slotCones = new int[4][2];
    slotSauce = new int[4];
    slotMixIns = new int[4][3];
    slotFlavor = new int[4];
    cloudX = new short[20];
    cloudY = new short[20];
    skyOffset = 0;
    cloudTimer = 0;
  }
}
