/*
 * Runs the whole game interface on a fixed 132×176 drawing area as a single-threaded state
 * machine. run() ticks about every 75 ms, turns the raw key callbacks into per-frame pressed and
 * released bit masks, calls the update routine for the current screen id, and repaints when a
 * routine sets needsRepaint. Each screen has an update method that builds its labels when step is
 * 0 and then reacts to keys, plus a draw method chosen by the same id. setScreen switches the id
 * and resets step, so the next tick initialises the new screen. Almost all state is static and
 * shared: the ranking values (entry 0 doubling as the player's balance), upgrade levels, settings
 * and launch count. These are written to one record-store record by writeParams and read back by
 * readParams. Gameplay and the tutorial delegate to a GameScreen instance and pause into an
 * options screen that can resume the saved screen and step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GazilCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * Stage picked in stage select, cycled 0..7; gameplay builds GameScreen with stage + 1, and
     * stage 7 is priced from the budget instead of being unlocked.
     */
    static int stage = 0;
    /**
     * Unlock price per stage, indexed by stage; stage 0 is free, and the last entry is not charged
     * directly but multiplied by budget to give the stage 7 price.
     */
    static final int[] stagePrices = {0, 2000, 3000, 4000, 5000, 6000, 7000, 100};
    /**
     * Highest playable stage; only stage maxUnlocked + 1 is offered for purchase, and buying it
     * increments this by one.
     */
    static int maxUnlocked = 0;
    /**
     * Entry cost and payout of stage 7, computed in stage select and shown by the buy screen;
     * reward is credited when eventType 4 is confirmed.
     */
    static int price;
    static int reward;
    static Rand countdownLabel = null;
    /**
     * Countdown position 0..3 selecting the label strings[191 + countdownPhase]; countdownTimer
     * accumulates milliseconds towards the next step.
     */
    static int countdownPhase = 0;
    static int countdownTimer = 0;
    /**
     * Chooses which link the link screen opens and makes it skip its second message; set after a
     * demo game ends.
     */
    static boolean bonusEnabled = false;
    /**
     * Exact byte size of each packed image resource "d0".."d3"; loadImage allocates this many
     * bytes for set n.
     */
    private static final int[] imageLengths = {23750, 4011, 22535, 2635};
    /**
     * Bits newly pressed this frame: set in keyState now but not in the previous frame.
     */
    private static int pressedKeys = 0;
    /**
     * Bits newly released this frame: set last frame, clear now.
     */
    private static int releasedKeys = 0;
    /**
     * Bit of the key currently held, written by the key callbacks; keyPressed assigns rather than
     * ORs, so it holds one key at a time.
     */
    private static int keyState = 0;
    /**
     * keyState as of the previous frame's edge computation.
     */
    private static int prevKeyState = 0;
    /**
     * Keys released before any frame saw them pressed; after those bits have been reported once,
     * keyState is cleared.
     */
    private static int keyReleaseFlags = 0;
    /**
     * While positive, presses and repeats are ignored; the frame loop decrements it once per tick.
     */
    private static int keyLockTimer = 0;
    /**
     * Current screen id, selecting both the updateScreen and drawScreen cases; −1 ends the run
     * loop.
     */
    private static int screen = 0;
    /**
     * Per-screen phase; 0 makes the screen run its set-up branch on its next update.
     */
    private static int step = 0;
    boolean paused = false;
    /**
     * Set by any code that changed something visible; the frame loop repaints once and clears it.
     */
    static boolean needsRepaint = false;
    /**
     * Left (title) and right (subtitle) soft-key texts for screens other than the two game
     * screens.
     */
    private static String pendingTitle = null;
    private static String pendingSubtitle = null;
    /**
     * Set by hideNotify; while true, music stays off and an overlay waits for any key press.
     */
    static boolean hidden = false;
    /**
     * Bytes of the single image resource currently cached, and which set they came from (−1 for
     * none).
     */
    private static byte[] imageData;
    private static int loadedImageSet = -1;
    static String nameInput = "";
    static boolean cheatActivated = false;
    /**
     * Screen id the buy screen returns to: 6 for a stage purchase, 28 for an upgrade.
     */
    public static byte gameMode = 2;
    public static boolean fullGame = false;
    public static boolean linkFailed = false;
    /**
     * Height kept free for the soft-key row at the bottom of the screen.
     */
    static int bottomOffset = Rand.fontSizes[1];
    private static int timer;
    /**
     * First visible row of a row list, or page number of paged text; shared by every screen, so
     * each resets it on entry.
     */
    public static int scrollIndex = 0;
    private static Image titleImage;
    private static Image arrowImage;
    private static Image barImage;
    private static Image itemImage;
    static Image footerImage;
    static Image coinImage;
    static Image sliderImage;
    static Image cornerImage;
    static Image iconsImage;
    private static GameScreen game;
    /**
     * The five upgradable stats; statCount sizes statLevels and levelImages and is the first
     * dimension of statCosts, statBonuses and statLabels.
     */
    static String[] statNames = {Strings.strings[74], Strings.strings[78], Strings.strings[82], Strings.strings[86], Strings.strings[90]};
    public static final int statCount = statNames.length;
    static Image[] levelImages = new Image[statCount];
    /**
     * Owned level per stat: 0 for none, else 1–3, so table lookups use statLevels[m] − 1.
     */
    public static int[] statLevels = new int[statCount];
    /**
     * Per bonus row, the summed bonuses of all owned stat levels, drawn as up to five pips.
     */
    public static int[] scoreTotals = new int[3];
    /**
     * Base 50 plus the stat contributions computed by recalcBudget; also multiplies the stage 7
     * price.
     */
    public static int budget = 50;
    public static Rand budgetLabel;
    public static Rand budgetCaption;
    /**
     * Per-stat weight in the budget formula.
     */
    static int[] statWeights = {5, 5, 5, 5, 10};
    /**
     * Cost of each level of each stat, indexed [stat][level − 1]; selling refunds half.
     */
    static final int[][] statCosts = {{40000, 45000, 50000}, {500, 1000, 5000}, {20000, 30000, 35000}, {5000, 10000, 15000}, {100000, 150000, 200000}};
    static Rand[] costLabels;
    /**
     * Bonus added to scoreTotals, indexed [stat][bonus row][level − 1]; e.g. stat 1 at level 3
     * adds 2 to row 2 only.
     */
    static final int[][][] statBonuses = {
        {{1, 2, 5}, {0, 1, 1}, {0, 0, 0}},
        {{0, 0, 0}, {0, 0, 0}, {1, 1, 2}},
        {{0, 0, 0}, {1, 2, 3}, {0, 0, 0}},
        {{0, 0, 0}, {0, 0, 1}, {1, 1, 1}},
        {{0, 0, 0}, {0, 0, 0}, {1, 1, 2}}
    };
    static String[][] statLabels = {
        {Strings.strings[75], Strings.strings[76], Strings.strings[77]},
        {Strings.strings[79], Strings.strings[80], Strings.strings[81]},
        {Strings.strings[83], Strings.strings[84], Strings.strings[85]},
        {Strings.strings[87], Strings.strings[88], Strings.strings[89]},
        {Strings.strings[91], Strings.strings[92], Strings.strings[93]}
    };
    static int selectedStat = 0;
    static int selectedLevel = 0;
    static Rand statTitle;
    static Rand costLabel;
    static Rand balanceLabel;
    static Rand balanceValueLabel;
    static Rand[] bonusLabels;
    int menuIndex = 0;
    static String[] menuItems;
    int stageMenuIndex = 0;
    static String[] stageMenu = {Strings.strings[163], Strings.strings[18]};
    int categoryIndex = 0;
    static final String[] categoryItems = {Strings.strings[4], Strings.strings[20]};
    static String[] wrappedText = null;
    static int[] textPageStarts = null;
    int lastIndex = 0;
    static String[] settingsItems = {null, null, null};
    static Rand[] labelKeys;
    static Rand[] labelValues;
    /**
     * Starting ranking: entries 1–6 hold positions 0–5 and entry 0 is last.
     */
    static final byte[] defaultOrder = {1, 2, 3, 4, 5, 6, 0};
    /**
     * order[position] is the entry at that position, highest value first.
     */
    static byte[] order = new byte[defaultOrder.length];
    /**
     * Per entry, the positions gained (positive) or lost (negative) by the most recent
     * applyScores.
     */
    static byte[] rankChanges = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Start value per ranking entry; entry 0 starts at 0 and is also the balance spent on stages
     * and upgrades.
     */
    static final int[] startValues = {0, 99250, 54300, 12725, 5750, 5645, 1250};
    static int[] values = new int[startValues.length];
    public static int difficulty = 0;
    public static boolean musicOn;
    public static boolean hintsOn = true;
    /**
     * Return target: the paused screen and step (from saveGameState), or the screen that opened
     * the ranking; −1 when unset.
     */
    int savedScreen = -1;
    int savedStep = -1;
    /**
     * Soft-key texts of the paused screen, restored on resume.
     */
    String savedTitle = null;
    String savedSubtitle = null;
    int pauseIndex = 0;
    static String[] pauseItems = {Strings.strings[17], Strings.strings[3], Strings.strings[12], Strings.strings[6]};
    /**
     * Header height; the header rule is drawn at y = 4 + headerHeight.
     */
    static final int headerHeight = Rand.fontSizes[0] - 2;
    /**
     * Row count shared by all scrolling text; 0 makes drawRowsWithOffset recompute it from its
     * area on the next draw.
     */
    static int visibleRows = 1;
    /**
     * Pause-menu panel height: one font-0 line per option plus two.
     */
    static final int panelHeight = Rand.fontHeight(0) * (pauseItems.length + 2);
    static Rand[] listLabels;
    static int listIndex;
    static Rand headerLabel;
    static Rand infoLabel;
    static Rand subtitleLabel;
    static Rand[] rowLabels;
    static Rand pendingTitleLabel;
    static Rand pendingSubtitleLabel;
    /**
     * Game-screen footer icons drawn by drawTitles in place of text labels; setTitles clears both.
     */
    static boolean showLeftIcon = false;
    static boolean showRightIcon = false;
    /**
     * Wall-clock time of the last pause-time adjustment of GameScreen.startTime.
     */
    static long lastTick = 0L;
    public static int[] tempCounts = new int[3];
    /**
     * Outcome raised during play: 0 means none, any other value selects the delay and message in
     * updateGameplay; eventTimer counts milliseconds within it.
     */
    public static int eventType = -1;
    public static int eventTimer = 0;
    /**
     * True while a tutorial message is shown; the tutorial game does not advance then.
     */
    public static boolean eventActive = false;

    GazilCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased; initGame derives
        // the bonus totals before any saved data has been read.
        super(false);
        setFullScreenMode(true);
        paused = false;
        initGame();
    }

  protected final void hideNotify() {
    // pause runs before hidden is set because pause does nothing while hidden is true.
    pause();
    hidden = true;
  }

  protected final void showNotify() {
    resume();
  }

  public final void resume() {
    // Clears paused but not hidden, so after a hide the loop runs again while music stays silent
    // until resumeIfPressed sees a key.
    if (this.paused) {
      this.paused = false;
      needsRepaint = true;
    }
    // Music belongs only to screens past the splash, other than screens 3 and 23.
    if (SoundPlayer.isEnabled() && screen >= 1 && screen != 3 && screen != 23) {
      if (hidden) return; // no sounds while minimized
      SoundPlayer.resumeMusic();
    }
    // Resumes the GameScreen only when a game screen is current.
    resumeGame();
  }

  public final void pause() {
    // Skipped entirely while hidden; otherwise music pauses and a running game drops into the
    // pause menu.
    if (!this.paused) {
      if (hidden) return;
      SoundPlayer.pauseMusic();
      this.paused = true;
      saveIfInGame();
    }
  }

  public static void clearRepaint() {
    needsRepaint = false;
  }

  // maps a device key code to an internal key bit
  private static int keyCodeToMask(int keyCode) {
    // Codes 48–57, 35 and 42 are the standard MIDP digit, pound and star key codes, and each key
    // gets its own bit: '1' → 256 up to '9' → 65536, '0' → 131072. Unknown codes give 0 and never
    // match any mask test.
    switch (keyCode) {
      case 57: return 65536;
      case 56: return 32768;
      case 55: return 16384;
      case 54: return 8192;
      case 53: return 4096;
      case 52: return 2048;
      case 51: return 1024;
      case 50: return 512;
      case 49: return 256;
      case 48: return 131072;
      case 35: return 524288;
      case 42: return 262144;
      case -59: return 1;
      case -60: return 2;
      case -61: return 4;
      case -62: return 8;
      case -1: return 32;
      case -10: return 64;
      case -26: return 128;
      case -4: return 16;
    }
    return 0;
  }

  protected final void keyPressed(int keyCode) {
    // While the lock timer runs, the press is dropped completely.
    if (keyLockTimer > 0) {
      return;
    }
    keyState = keyCodeToMask(keyCode);
    // If the new key is bit 16 or 32 and that bit was already down last frame, forgetting
    // prevKeyState makes the next frame see a fresh press, so quick repeats of those two keys
    // still register.
    if ((keyState & (prevKeyState & 48)) != 0) {
      pressedKeys = 0;
      prevKeyState = 0;
    }
  }

  protected final void keyRepeated(int keyCode) {
    if (keyLockTimer > 0) {
      return;
    }
    // Repeats only refresh keyState and leave prevKeyState alone, so a held key produces no new
    // pressedKeys edge.
    keyState = keyCodeToMask(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    // If the loop already saw the key down, its bit is cleared now. Otherwise press and release
    // both fell between frames, so the bit stays in keyState for one edge computation and is
    // flagged to be wiped after it.
    if ((prevKeyState & keyCodeToMask(keyCode)) != 0) {
      keyState &= ~keyCodeToMask(keyCode);
    } else {
      keyReleaseFlags |= keyCodeToMask(keyCode);
    }
  }

  /**
   * Dismisses the hidden overlay on any key: it resumes, yields 50 times to let other threads run,
   * restarts track 0 on music screens and clears all key state, so the waking key does not also
   * act on the screen.
   */
  private void resumeIfPressed() {
    if (hidden) {
      if (pressedKeys != 0) {
        hidden = false;
        resume();
        for (int i = 0; i < 50; i++) {
          Thread.yield();
        }
        if (SoundPlayer.isEnabled() && screen >= 1 && screen != 3 && screen != 23) {
            SoundPlayer.playTrack(0);
        }
        keyState = 0;
        releasedKeys = 0;
        pressedKeys = 0;
      }
      // Keeps repainting while hidden so the overlay stays visible.
      needsRepaint = true;
    }
  }

  private static void drawHiddenOverlay(Graphics graphics) {
    if (hidden) {
      graphics.setClip(0, 0, 132, 176);
      // Small bold proportional font; the box height h * 2 + 16 fits its two lines. Anchors 33
      // (BOTTOM|HCENTER) and 17 (TOP|HCENTER) put the first string ending at y 88 and the second
      // starting at y 90.
      Font font = Font.getFont(64, 1, 8);
      int h = font.getHeight();
      graphics.setColor(16777215);
      int rectHeight = h * 2 + 16;
      graphics.fillRoundRect(4, 68, 124, rectHeight, 8, 8);
      graphics.setColor(8066);
      graphics.drawRoundRect(4, 68, 124, rectHeight, 8, 8);
      graphics.setFont(font);
      graphics.setColor(16569093);
      graphics.drawString(Strings.strings[26], 66, 88, 33);
      graphics.setColor(8066);
      graphics.drawString(Strings.strings[0], 66, 90, 17);
    }
  }

  public final void run() {
    // The loop runs until screen becomes −1, which comes from the exit confirmation or a demo
    // build's launch limit; it then saves the persistent data and asks the midlet to destroy
    // itself.
    screen = 0;
    step = 0;
    long l = System.currentTimeMillis();
    long l1 = 0L;
    while (screen != -1) {
      if (keyLockTimer > 0) {
        keyLockTimer--;
      }
      // l1 is the time since the previous iteration began and is passed to the screen update as
      // deltaT.
      l1 = System.currentTimeMillis() - l;
      l = System.currentTimeMillis();
      if (!paused) {
        needsRepaint = false;
        resumeIfPressed();
        updateScreen((int) l1);
        // When a repaint happens, paint() derives the key edges; otherwise they are derived here,
        // so each frame computes pressedKeys and releasedKeys exactly once.
        if (needsRepaint) {
          needsRepaint = false;
          repaint();
          serviceRepaints();
        } else {
          pressedKeys = ~prevKeyState & keyState;
          releasedKeys = prevKeyState & ~keyState;
          prevKeyState = keyState;
          if (keyReleaseFlags != 0) {
            keyState = 0;
          }
          keyReleaseFlags = 0;
        }
        Thread.yield();
        // Sleeps the rest of a 75 ms budget measured from this frame's start, e.g. 20 ms of work →
        // 55 ms sleep; a slower frame starts the next one immediately.
        if ((l1 = System.currentTimeMillis() - l) < 75L) {
          try {
            Thread.sleep(75L - l1);
          } catch (Exception e) {
          }
        }
      } else {
        // While paused it only yields, with no updates and no frame delay.
        Thread.yield();
      }
    }
    saveParams();
    Thread.yield();
    GMidlet.midlet.destroyApp(true);
  }

  /**
   * Greedy word wrap of s into lines narrower than width pixels, using the character widths of
   * font fontIndex; returns null for null input.
   */
  private static String[] wrapText(String s, int width, int fontIndex) {
    if (s == null) {
      return null;
    }
    // The initial capacity estimates the line count from the width of '0', e.g. 200 characters,
    // width 127 and a 6 px '0' → 200 / 21 = 9.
    Vector v = new Vector(s.length() / (width / Rand.charWidth('0', fontIndex)), 10);

    int lineWidth = 0;
    int lineStartIndex = 0;
    int lastSpaceIndex = 0;
    int i = 0;

    char[] charArray = s.toCharArray();
    byte[] charWidths = new byte[charArray.length];

    // cache of character widths, one page per high byte
    byte[][] widthsPage = new byte[256][];
    // A cached width of 0 means not yet measured, so a character whose measured width is 0 is
    // measured again each time.
    for (int j = 0; j < charArray.length; j++) {
      char ch = charArray[j];
      int pageIndex = ch >> 8;
      int lo = ch & 0xFF;

      if (widthsPage[pageIndex] == null) {
        widthsPage[pageIndex] = new byte[256];
      }
      if (widthsPage[pageIndex][lo] == 0) {
        widthsPage[pageIndex][lo] = (byte) Rand.charWidth(ch, fontIndex);
      }
      charWidths[j] = widthsPage[pageIndex][lo];
    }

    // Tracks lineStartIndex (first character of the current line), lastSpaceIndex (last space in
    // it, or lineStartIndex if none) and the running lineWidth.
    while (i < charArray.length) {
      char c = charArray[i];
      // A newline ends the line and belongs to neither line.
      if (c == '\n') {
        v.addElement(new String(charArray, lineStartIndex, i - lineStartIndex));
        i++;
        lastSpaceIndex = i;
        lineStartIndex = i;
        lineWidth = 0;
      } else {
        if (c == ' ') {
          lastSpaceIndex = i;
        }
        lineWidth += charWidths[i];
        // When the width is reached and the line has a space, it breaks there and drops the space.
        // Example with 3 px characters and width 10: in "ab cd" the sum reaches 12 at 'c', so "ab"
        // is emitted and the next line starts at 'c'.
        if (lineWidth >= width) {
          if (lastSpaceIndex != lineStartIndex) {
            v.addElement(new String(charArray, lineStartIndex, lastSpaceIndex - lineStartIndex));
            lastSpaceIndex = lineStartIndex = lastSpaceIndex + 1;
          } else {
            // With no space on the line, a punctuation mark may overhang instead of starting a new
            // line, unless it is the final character.
            if (i + 1 < charArray.length) {
              if (charArray[i] == '.') {
                i++;
                continue;
              }
              if (charArray[i] == ',') {
                i++;
                continue;
              }
              if (charArray[i] == '!') {
                i++;
                continue;
              }
              if (charArray[i] == '?') {
                i++;
                continue;
              }
              if (charArray[i] == ')') {
                i++;
                continue;
              }
              if (charArray[i] == ';') {
                i++;
                continue;
              }
              if (charArray[i] == ':') {
                i++;
                continue;
              }
            }
            // Otherwise the break goes before the current character, which starts the next line.
            v.addElement(new String(charArray, lineStartIndex, i - lineStartIndex));
            lineStartIndex = i;
            lastSpaceIndex = i;
          }
          // Recounts the new line's width from its start through the current character, because
          // characters past the break point already belong to it.
          lineWidth = 0;
          for (int j = lineStartIndex; j <= i; j++) {
            lineWidth += charWidths[j];
          }

          i++;
          continue;
        }
        i++;
      }
    }
    // Flushes the remainder; text ending in a newline adds no empty last line.
    if (lineStartIndex < s.length()) {
      v.addElement(new String(charArray, lineStartIndex, charArray.length - lineStartIndex));
    }
    String[] strArray = new String[v.size()];
    for (int j = 0; j < strArray.length; j++) {
      strArray[j] = (String) v.elementAt(j);
    }
    v.removeAllElements();
    return strArray;
  }

  public final void paint(Graphics graphics) {
    // Key edges are derived here for frames that repaint, in step with the frame being drawn.
    pressedKeys = ~prevKeyState & keyState;
    releasedKeys = prevKeyState & ~keyState;
    prevKeyState = keyState;
    if (graphics != null) {
      // Everything assumes a 132×176 area whatever the real canvas size; nothing is drawn while
      // paused, and the hidden overlay is drawn last so it covers the screen.
      graphics.setClip(0, 0, 132, 176);
      graphics.clipRect(0, 0, 132, 176);
      if (!paused) {
        drawScreen(graphics);
        drawHiddenOverlay(graphics);
      }
    }
    // Completes a press and release that fell between frames: the bit was reported as pressed
    // above, so keyState is now cleared.
    if (keyReleaseFlags != 0) {
      keyState = 0;
    }
    keyReleaseFlags = 0;
  }

  /**
   * Reads record 1 of the "gazil2" store into the static state, then always rewrites it through
   * saveParams, which also creates the store on the first launch. Any failure, such as a short
   * record, is only logged, keeping whatever readParams had set by then.
   */
  private static final void loadParams() {
    System.out.println("loadParams");
    try {
        RecordStore store;
        if ((store = RecordStore.openRecordStore("gazil2", true)).getNumRecords() > 0) {
          DataInputStream is = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
          store.closeRecordStore();
          readParams(is);
          is.close();
        } else {
          store.closeRecordStore();
        }
        saveParams();
    } catch (Exception excep) {
      System.out.println("E:loadParams" + excep.getMessage());
    }
  }

  private static void saveParams() {
    System.out.println("saveParams");
    // Serialises with writeParams, then deletes and recreates the store so it holds exactly one
    // record; in a fresh store addRecord gives it id 1, which loadParams reads back.
    ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(bOutputStream);
    try {
        writeParams(dataStream);
        byte[] data = bOutputStream.toByteArray();
        dataStream.close();
        try {
          RecordStore.deleteRecordStore("gazil2");
        } catch (Exception exep1) {
        }
        RecordStore store;

        if ((store = RecordStore.openRecordStore("gazil2", true)) != null) {
          if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
          } else {
            store.addRecord(data, 0, data.length);
          }
          store.closeRecordStore();
        }
    } catch (Exception excep) {
        System.out.println("E:saveParams" + excep.getMessage());
    }
  }

  /**
   * Fills buffer from the named resource and reports whether that worked; the byte count is
   * discarded.
   */
  private static boolean loadResource(byte[] buffer, String name) {
    return readResource(buffer, name, 0) >= 0;
  }

  /**
   * Opens "/" + name through the String class's getResourceAsStream, skips skipBytes bytes and
   * reads into buffer from its start. Returns the number of bytes read, or −1 when anything
   * throws, including the null stream of a missing resource.
   */
  private static int readResource(byte[] buffer, String name, int skipBytes) {
    try {
      InputStream is = name.getClass().getResourceAsStream("/" + name);
      while (skipBytes > 0) {
        skipBytes -= (int) is.skip(skipBytes);
      }

      int total, count;
      total = count = 0;

      // Each read appends at offset total until end of stream.
      while (total < buffer.length && (count = is.read(buffer, total, buffer.length - total)) >= 0 && count < buffer.length) {
        total += count;
      }

      is.close();
      return total;
    } catch (Exception e) {
    }
    return -1;
  }

  /**
   * Cuts one resource into consecutive chunks sized by sizes, e.g. sizes {100, 50} give bytes
   * 0–99 and 100–149; returns null if anything throws.
   */
  public static byte[][] readResourceChunks(String name, short[] sizes) {
    try {
        InputStream is = name.getClass().getResourceAsStream("/" + name);
        byte[][] chunks = new byte[sizes.length][];

        for (int i = 0; i < chunks.length; i++) {
            byte[] chunk = new byte[sizes[i]];
            int total, count;
            total = count = 0;

            while (total < chunk.length && (count = is.read(chunk, total, chunk.length - total)) >= 0 && count < chunk.length) {
                total += count;
            }
            chunks[i] = chunk;
        }

        is.close();
        return chunks;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Decodes one image stored at offset/length inside resource "d" + set. Only one set's bytes are
   * cached, so switching between sets re-reads the whole resource each time.
   */
  public static final Image loadImage(int offset, int length, int set) {
    if (loadedImageSet != set) {
      // Dropping the old buffer before allocating the new one lets it be collected first, lowering
      // peak memory.
      imageData = null;
      imageData = new byte[imageLengths[set]];

      loadResource(imageData, "d" + set);
      loadedImageSet = set;
    }
    // Returns null when the bytes in that range do not decode, so callers may hold a null image.
    try {
      return Image.createImage(imageData, offset, length);
    } catch (Exception e) {
      System.out.println("E loadImage2: " + offset + "|" + length);
      return null;
    }
  }

  public final void commandAction(Command command, Displayable displayable) {
  }

  private final void initGame() {
    // Derives scoreTotals and budget from the still-default statLevels and fills the main menu
    // texts; saved data is loaded later by the splash screen.
    lastTick = 0L;
    recalcScores();
    initMenuItems();
  }

  private static void initMenuItems() {
    // Index order matches the cases of updateMenu; entry 5 leads to the link screen in a full game
    // and to the exit confirmation otherwise.
    menuItems = new String[6];
    menuItems[5] = Strings.strings[5];
    menuItems[0] = Strings.strings[1];
    menuItems[1] = Strings.strings[2];
    menuItems[2] = Strings.strings[3];
    menuItems[3] = Strings.strings[4];
    menuItems[4] = Strings.strings[11];
  }

  private void saveIfInGame() {
    // Only the two game screens with a live game have state worth freezing.
    if ((screen == 3 || screen == 13) && game != null) {
      saveGameState();
    }
  }

  private static void resumeGame() {
    if ((screen == 3 || screen == 13) && game != null) {
      game.resume();
    }
  }

  private static void setTitles(String sub, String ttl) {
    // Replaces both soft-key labels: ttl is drawn bottom-left and sub bottom-right, and a null
    // text leaves that side empty.
    if (pendingTitleLabel != null) {
      pendingTitleLabel.dispose();
    }
    pendingTitleLabel = null;
    if (pendingSubtitleLabel != null) {
      pendingSubtitleLabel.dispose();
    }
    pendingSubtitleLabel = null;
    pendingTitle = ttl;
    pendingSubtitle = sub;
    if (pendingTitle != null) {
      pendingTitleLabel = new Rand(pendingTitle, 1);
    }
    if (pendingSubtitle != null) {
      pendingSubtitleLabel = new Rand(pendingSubtitle, 1);
    }

    // Clearing the footer flags means callers that want them set must do so after any setTitles or
    // setScreen call.
    showLeftIcon = false;
    showRightIcon = false;
    needsRepaint = true;
  }

  private static void drawTitles(Graphics graphics) {
    graphics.setClip(0, 0, 132, 176);
    // On the game screens, icons from footerImage replace the text: a two-frame strip whose right
    // frame sits bottom-right while hints and showRightIcon are on or an event runs, and whose
    // left frame sits bottom-left while showLeftIcon is set.
    if (screen == 3 || screen == 13) {
      int w, h;
      w = footerImage.getWidth() >> 1;

      h = footerImage.getHeight();
      int y = 176 - h - 1;
      if (hintsOn && showRightIcon || eventType != 0) {
        int x = 132 - w - 1;
        graphics.setClip(x, y, w, h);

        graphics.drawImage(footerImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
      if (showLeftIcon) {
        graphics.setClip(1, y, w, h);

        graphics.drawImage(footerImage, 1 - w, y, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      // Elsewhere the labels use BOTTOM anchors at y 178, 2 px below the bottom edge.
      if (pendingTitle != null && pendingTitleLabel != null) {
        pendingTitleLabel.draw(graphics, 1, 178, 36);
      }
      if (pendingSubtitle != null && pendingSubtitleLabel != null) {
        pendingSubtitleLabel.draw(graphics, (132 - 1), 178, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }

  private static void setScreen(int nextId, String sub, String title) {
    // Resetting step to 0 makes the new screen run its set-up branch on the next tick; id −1 ends
    // the run loop.
    screen = nextId;
    step = 0;
    needsRepaint = true;
    setTitles(sub, title);
  }

  private final void updateScreen(int deltaT) {
    try {
        // Screens with no case, e.g. −1 while exiting, do nothing; exceptions from any screen are
        // printed and swallowed so the loop keeps running.
        switch (screen) {
            case 0: {
                updateSplash();
                break;
            }
            case 1: {
                updateLoadScreen(deltaT);
                break;
            }
            case 2: {
                updateMenu();
                break;
            }
            case 3: {
                // The game screen redraws every frame.
                needsRepaint = true;
                updateGameplay(deltaT);
                break;
            }
            case 6: {
                updateStageSelect();
                break;
            }
            case 9: {
                updateRanking();
                break;
            }
            case 10: {
                updateSettings();
                break;
            }
            case 11: {
                updateCategory();
                break;
            }
            case 12: {
                updateHelpText();
                break;
            }
            case 13: {
                updateTutorial(deltaT);
                break;
            }
            case 22: {
                updateName();
                break;
            }
            case 23: {
                updatePauseMenu();
                break;
            }
            case 24: {
                updateQuitConfirm();
                break;
            }
            case 25: {
                updateExitConfirm();
                break;
            }
            case 28: {
                updateUpgrades();
                break;
            }
            case 29: {
                updateBuy();
                break;
            }
            case 33: {
                updateLinkScreen();
                break;
            }
            case 34: {
                updateReset();
                break;
            }
            default: {
                break;
            }
        }
    } catch (Exception excep) {
        excep.printStackTrace();
    }
  }

  private final void drawScreen(Graphics graphics) {
    // Step 0 means the screen has not set itself up yet; the game screens show a plain background
    // with headerLabel centred, and other screens draw nothing that frame.
    if (step == 0) {
      if (screen == 3 || screen == 13) {
        graphics.setColor(1376513);
        graphics.fillRect(0, 0, 132, 176);
        if (headerLabel != null) {
          headerLabel.draw(graphics, 66, 88 - (headerLabel.getHeight() >> 1), 17);
        }
      }
      return;
    }

    switch (screen) {
      case 0: {
        drawSplash(graphics);
        break;
      }
      case 1: {
        drawLoadScreen(graphics);
        break;
      }
      case 2: {
        drawMenu(graphics);
        break;
      }
      case 3: {
        drawGameplay(graphics);
        break;
      }
      case 6: {
        drawStageSelect(graphics);
        break;
      }
      case 9: {
        drawRanking(graphics);
        break;
      }
      case 10: {
        drawSettings(graphics);
        break;
      }
      case 11: {
        drawCategoryMenu(graphics);
        break;
      }
      case 12: {
        drawHelpText(graphics);
        break;
      }
      case 13: {
        drawTutorial(graphics);
        break;
      }
      case 22: {
        drawCheatScreen(graphics);
        break;
      }
      case 23: {
        drawPauseMenu(graphics);
        break;
      }
      case 24: {
        drawQuitConfirm(graphics);
        break;
      }
      case 25: {
        drawExitConfirm(graphics);
        break;
      }
      case 28: {
        drawUpgrades(graphics);
        break;
      }
      case 29: {
        drawBuy(graphics);
        break;
      }
      case 33: {
        drawLinkScreen(graphics);
        break;
      }
      case 34: {
        drawReset(graphics);
        break;
      }
      default: {
        break;
      }
    }
    // Soft-key labels or footer icons go over every initialised screen.
    if (step != 0) {
        drawTitles(graphics);
    }
  }

  private static void updateSplash() {
    // Resets the ranking to its start values before loadParams, so a missing or unreadable record
    // leaves a fresh table; the launch count is bumped and saved at once.
    if (step == 0) {
      step++;

      setMessage(null, Strings.strings[48]);
      setTitles(Strings.strings[24], Strings.strings[25]);
      for (int l = 0; l < startValues.length; l++) {
        values[l] = startValues[l];
        order[l] = defaultOrder[l];
      }
      loadParams();
      GMidlet.launchCount++;
      saveParams();
      // On a demo build the fourth and later launches end the run loop immediately.
      if (!GMidlet.fullVersion && GMidlet.launchCount > 3) {
        setScreen(-1, null, null);
      }
    } else if ((pressedKeys & 176) != 0) {
      musicOn = (pressedKeys & 144) != 0;
      setScreen(1, null, null);

      subtitleLabel = null;
      titleImage = null;

      needsRepaint = true;
    }
  }

  private final void drawSplash(Graphics graphics) {
    drawFrame(graphics);
  }

  private static void drawHeader(Graphics graphics) {
    graphics.setColor(16711680);
    graphics.drawLine(5, 4 + headerHeight - 2, 127, 4 + headerHeight - 2);

    graphics.drawLine(5, 4 + headerHeight + 2, 127, 4 + headerHeight + 2);

    graphics.setColor(16777215);

    graphics.drawLine(5, 4 + headerHeight, 127, 4 + headerHeight);

    if (subtitleLabel != null) {
      subtitleLabel.draw(graphics, 132 / 2, 0, 17);
    }
  }

  private static void drawBackground(Graphics graphics, boolean withTitle) {
    clearScreen(graphics);
    if (cornerImage != null) {
      // cornerImage is anchored bottom-right and lifted by bottomOffset to clear the soft-key row.
      graphics.drawImage(cornerImage, 132, 176 - bottomOffset, Graphics.RIGHT | Graphics.BOTTOM);
    }
    if (withTitle && titleImage != null) {
      graphics.drawImage(titleImage, 132 / 2, 8, 17);
    }
  }

  private static void clearScreen(Graphics graphics) {
    graphics.setColor(1376513);

    graphics.fillRect(0, 0, 132, 176);
  }

  private static void readParams(DataInputStream is) throws IOException {
    // Field order must match writeParams exactly: maxUnlocked, five stat levels, hintsOn,
    // difficulty, then per ranking entry its order byte, rank-change byte and value, then the
    // launch count.
    maxUnlocked = is.readInt();
    for (int l = 0; l < statCount; l++) {
      statLevels[l] = is.readInt();
    }
    hintsOn = is.readBoolean();
    difficulty = is.readInt();
    for (int l = 0; l < values.length; l++) {
      order[l] = is.readByte();
      rankChanges[l] = is.readByte();
      values[l] = is.readInt();
    }
    // scoreTotals and budget are rebuilt from the loaded levels rather than stored.
    recalcScores();
    GMidlet.launchCount = is.readInt();
  }

  private static void writeParams(DataOutputStream out) throws IOException {
    // musicOn is not stored; it is chosen again on every launch at the splash screen.
    out.writeInt(maxUnlocked);
    for (int l = 0; l < statCount; l++) {
      out.writeInt(statLevels[l]);
    }
    out.writeBoolean(hintsOn);
    out.writeInt(difficulty);
    for (int l = 0; l < values.length; l++) {
      out.writeByte(order[l]);
      out.writeByte(rankChanges[l]);
      out.writeInt(values[l]);
    }
    out.writeInt(GMidlet.launchCount);
  }

  private static void drawLoadScreen(Graphics graphics) {
    clearScreen(graphics);

    if (titleImage != null) {
      graphics.drawImage(titleImage, 132 / 2, 176 / 2, 3);
    }
    if (subtitleLabel != null) {
      subtitleLabel.draw(graphics, 132 / 2, 0, 17);
    }
  }

  private static void updateLoadScreen(int deltaT) {
    // Step 0 loads the fonts and every set-0 image in one pass, so resource "d0" is read once,
    // then arms a 3000 ms delay that later ticks count down by deltaT, about 40 ticks at 75 ms.
    if (step == 0) {
      int[] bodyRects;
      Rand.loadFont(0);
      Rand.loadFont(1);
      Level.images[1] = loadImage(6060, 4269, 0);

      // Offset/length pairs inside set 0 for the eight car body frames; shadowRects holds the
      // eight matching shadow frames.
      bodyRects = new int[]{1325, 419, 1744, 427, 2171, 442, 2613, 441, 3054, 422, 3476, 447, 3923, 447, 4370, 415};
      int[] shadowRects = new int[]{4785, 132, 4917, 149, 5066, 168, 5234, 171, 5405, 173, 5578, 170, 5748, 165, 5913, 147};
      for (int l = 0; l < 8; l++) {
        Car.bodyFrames[0][l] = loadImage(bodyRects[l * 2], bodyRects[l * 2 + 1], 0);
        Car.shadowFrames[0][l] = loadImage(shadowRects[l * 2], shadowRects[l * 2 + 1], 0);
      }
      subtitleLabel = new Rand(Strings.strings[51], 1);

      iconsImage = loadImage(10329, 277, 0);
      sliderImage = loadImage(10606, 136, 0);
      footerImage = loadImage(10742, 169, 0);
      coinImage = loadImage(10911, 113, 0);
      cornerImage = loadImage(11024, 145, 0);
      titleImage = loadImage(11169, 12581, 0);
      timer = 3000;

      needsRepaint = true;
      step++;
      return;
    }
    timer -= deltaT;

    if (timer > 0) {
      return;
    }
    // Music starts here according to the splash choice; titleImage is dropped because the main
    // menu loads its own from set 1.
    needsRepaint = true;
    SoundPlayer.reset();
    if (musicOn) {
      SoundPlayer.startMusic();
    } else {
      SoundPlayer.stopMusic();
    }
    titleImage = null;

    setScreen(2, Strings.strings[21], null);
    timer = 0;
  }

  private static void setListItems(String[] items, int selectedIndex) {
    // Builds one font-0 label per item and sets the selection index directly.
    if (listLabels != null) {
      for (int l = 0; l < listLabels.length; l++) {
        listLabels[l] = null;
      }
      listLabels = null;
    }
    listLabels = new Rand[items.length];
    for (int l = 0; l < listLabels.length; l++) {
      listLabels[l] = new Rand(items[l], 0);
    }
    listIndex = selectedIndex;
  }

  private static void updateListSelection() {
    // Moves listIndex by one without wrapping: mask 513 (bits 512 and 1) steps back, 32770 (bits
    // 32768 and 2) steps forward.
    if (listLabels == null) {
      return;
    }
    // An index left out of range by a previous, longer list falls back to 0.
    if (listIndex < 0 || listIndex >= listLabels.length) {
      listIndex = 0;
    }
    if ((pressedKeys & 513) != 0) {
      if (listIndex > 0) {
        listIndex--;
        needsRepaint = true;
      }
    } else if ((pressedKeys & 32770) != 0) {
      if (listIndex < listLabels.length - 1) {
        listIndex++;
        needsRepaint = true;
      }
    }
  }

  private static void drawList(Graphics graphics, int topY, int bottomY) {
    drawListItems(graphics, topY, bottomY);
  }

  /**
   * Shows a window of visibleCount items centred on the selection, clamped so the window stays
   * full at the end. Example: 6 items, 4 fit, listIndex 5 → first = 5 − 2 = 3, but 3 + 4 ≥ 6, so
   * first becomes 2 and items 2–5 show.
   */
  private static void drawListItems(Graphics graphics, int topY, int bottomY) {
    if (listLabels == null) {
      return;
    }
    int spacing = 0;
    int itemHeight = listLabels[0].getHeight() + spacing;
    int visibleCount;
    if ((visibleCount = (bottomY - topY + spacing) / itemHeight) > listLabels.length) {
      visibleCount = listLabels.length;
    }
    // Centres the visible block vertically between topY and bottomY.
    int startY = topY + (bottomY - topY - (itemHeight * visibleCount - spacing) >> 1);
    int firstVisibleIndex;
    if ((firstVisibleIndex = Math.max(0, listIndex - (visibleCount >> 1))) + visibleCount >= listLabels.length) {
      firstVisibleIndex = listLabels.length - visibleCount;
    }
    int selectedY = startY + (listIndex - firstVisibleIndex) * itemHeight;
    graphics.setColor(1376513);
    // The stage row of stage select gets the padded marker frames, 4 px further apart.
    if (screen == 6 && listIndex == 0) {
      drawSlider(graphics, listLabels[listIndex].getWidth() + 4, selectedY + (Rand.fontSizes[0] >> 1), true);
    } else {
      drawSlider(graphics, listLabels[listIndex].getWidth(), selectedY + (Rand.fontSizes[0] >> 1), false);
    }
    for (int l = 0; l < visibleCount; l++) {
      listLabels[firstVisibleIndex + l].draw(graphics, 132 / 2, startY, 17);
      startY += itemHeight;
    }
    drawScrollArrows(graphics, firstVisibleIndex > 0, firstVisibleIndex >= 0 && firstVisibleIndex < listLabels.length - visibleCount);
  }

  private static void drawSlider(Graphics graphics, int itemWidth, int itemY, boolean paddingLeft) {
    // sliderImage holds four frames side by side, each w px wide; the markers sit 2 px outside the
    // item text, centred on x 66. Without padding the left marker shows frame 1 and the right
    // frame 0; with padding they swap.
    int w = sliderImage.getWidth() / 4;
    int h = sliderImage.getHeight();
    int y = itemY - (h >> 1);
    int x = 66 - (itemWidth >> 1) - 2 - w;
    int rightX = 66 + (itemWidth >> 1) + 2;
    graphics.setClip(x, y, w, h);
    graphics.drawImage(sliderImage, x - (paddingLeft ? 0 : w), y, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(rightX, y, w, h);
    graphics.drawImage(sliderImage, rightX - (paddingLeft ? w : 0), y, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, 132, 176);
  }

  private static void drawScrollArrows(Graphics graphics, boolean hasPrevious, boolean hasNext) {
    // arrowImage stacks two halves of height h and is drawn with its bottom on the screen edge.
    // The clip exposes the upper half when only earlier content exists, the lower half when only
    // later content exists, and both when both do.
    if (!hasPrevious && !hasNext || arrowImage == null) {
      return;
    }
    int w = arrowImage.getWidth();

    int h = arrowImage.getHeight() >> 1;
    graphics.setClip(66 - (w >> 1), 176 - (hasPrevious ? h << 1 : h), w, hasPrevious && hasNext ? h << 1 : h);

    graphics.drawImage(arrowImage, 132 / 2, 176 - (h << 1), 17);
  }

  private static void loadImages() {
    // Each set-1 image loads only while null, so re-entering screens costs nothing until
    // releaseImages clears them.
    if (titleImage == null) {
      titleImage = loadImage(0, 1453, 1);
    }
    if (levelImages[0] == null) {
      levelImages[0] = loadImage(1453, 338, 1);
      levelImages[1] = loadImage(1791, 306, 1);
      levelImages[2] = loadImage(2097, 226, 1);
      levelImages[3] = loadImage(2323, 249, 1);
      levelImages[4] = loadImage(2572, 183, 1);
    }
    if (itemImage == null) {
      itemImage = loadImage(2755, 979, 1);
    }
    if (arrowImage == null) {
      arrowImage = loadImage(3734, 140, 1);
    }
    if (barImage == null) {
      barImage = loadImage(3874, 137, 1);
    }
  }

  static void releaseImages() {
    // Drops the set-1 images and asks for a collection; the next loadImages reloads them.
    barImage = null;
    arrowImage = null;
    itemImage = null;
    for (int l = 0; l < levelImages.length; l++) {
      levelImages[l] = null;
    }
    titleImage = null;

    System.gc();
    Thread.yield();
  }

  private final void updateMenu() {
    if (step == 0) {
      loadImages();
      SoundPlayer.playTrack(0);
      setListItems(menuItems, menuIndex);

      needsRepaint = true;
      step++;
      return;
    }
    updateListSelection();
    if ((pressedKeys & 144) != 0) {

      // Storing the position keeps the same item selected when the menu is entered again.
      menuIndex = listIndex;
      switch (menuIndex) {
        case 0: {
          setScreen(6, Strings.strings[21], Strings.strings[22]);
          listIndex = 0;
          stage = 0;
          break;
        }
        case 1: {
          setScreen(9, null, Strings.strings[22]);
          // savedScreen 2 tells the ranking screen to come back here and to offer its reset
          // action.
          savedScreen = 2;
          break;
        }
        case 2: {
          setScreen(10, Strings.strings[23], Strings.strings[22]);
          break;
        }
        case 3: {
          setScreen(11, null, null);
          break;
        }
        case 4: {
          setScreen(22, null, Strings.strings[22]);
          break;
        }
        case 5: {
          if (fullGame) {
            bonusEnabled = false;
            setScreen(33, null, null);
          } else {
            setScreen(25, Strings.strings[24], Strings.strings[25]);
          }
          break;
        }
        case 6: {
          setScreen(25, Strings.strings[24], Strings.strings[25]);
          break;
        }
        default: {
          break;
        }
      }
      needsRepaint = true;
    }
  }

  private final void updateSettings() {
    if (step == 0) {
      step++;

      needsRepaint = true;
      SoundPlayer.playTrack(0);
      lastIndex = 0;
      subtitleLabel = new Rand(Strings.strings[3], 0);

      refreshSettingsLabels();
      return;
    }
    updateListSelection();
    // 33283 is the four movement bits (32768, 512, 2, 1); rebuilding the labels records the new
    // position in lastIndex.
    if ((pressedKeys & 33283) != 0) {
      lastIndex = listIndex;

      refreshSettingsLabels();
    }
    if ((pressedKeys & 144) != 0) {
      lastIndex = listIndex;

      switch (listIndex) {
        case 0: {
          musicOn = !musicOn;

          if (musicOn) {
            SoundPlayer.startMusic();
            SoundPlayer.playTrack(0);
          } else {
            SoundPlayer.pauseMusic();
            SoundPlayer.stopMusic();
          }
          break;
        }
        case 1: {
          hintsOn = !hintsOn;
          break;
        }
        case 2: {
          difficulty++;

          // Difficulty cycles 0, 1, 2, 0.
          if (difficulty >= 3) {
            difficulty = 0;
          }
          break;
        }
        default: {
          break;
        }
      }
      refreshSettingsLabels();
    }
    if ((pressedKeys & 32) != 0) {
      // Leaving always saves the settings; a non-negative savedScreen sends the player to the
      // pause menu with music paused instead of the main menu.
      saveParams();

      if (savedScreen < 0) {
        setScreen(2, Strings.strings[21], null);
      } else {
        SoundPlayer.pauseMusic();
        setScreen(23, Strings.strings[21], null);
      }
    }
  }

  private void refreshSettingsLabels() {
    // strings 14/15 give the on/off suffix and 8 + difficulty the difficulty name.
    settingsItems[0] = Strings.strings[13] + Strings.strings[(musicOn ? 14 : 15)];
    settingsItems[1] = Strings.strings[12] + Strings.strings[(hintsOn ? 14 : 15)];
    settingsItems[2] = Strings.strings[7] + Strings.strings[8 + difficulty];
    setListItems(settingsItems, lastIndex);
    needsRepaint = true;
  }

  private final void updateRanking() {
    if (step == 0) {
      disposeRowLabels();

      loadImages();
      // Name and value labels are indexed by entry, not by position; rowLabels hold the position
      // numbers 1–7.
      labelKeys = new Rand[values.length];
      labelValues = new Rand[values.length];
      for (int l = 0; l < labelKeys.length; l++) {
        labelKeys[l] = new Rand(Strings.strings[211 + l], 1);
        labelValues[l] = new Rand("" + values[l], 1);
      }

      subtitleLabel = new Rand(Strings.strings[2], 0);
      rowLabels = new Rand[labelValues.length];
      for (int l = 0; l < rowLabels.length; l++) {
        rowLabels[l] = new Rand("" + (l + 1), 1);
      }
      scrollIndex = 0;

      int minimum = 8 + Rand.fontHeight(0);
      int maximum = 176 - bottomOffset - 2;
      int gap = 1;
      // A row is the icon height plus 4 px padding and a 1 px gap; e.g. 140 px usable with a 16 px
      // icon → 141 / 21 = 6 rows.
      visibleRows = (maximum - minimum + gap) / (itemImage.getHeight() + 4 + gap);

      // The right soft key is offered only when opened from the main menu, where confirm leads to
      // the reset screen.
      setTitles(savedScreen == 2 ? Strings.strings[30] : null, Strings.strings[22]);
      step++;
      return;
    }
    scrollList(rowLabels, visibleRows);

    // Back returns to whichever screen opened the ranking and clears savedScreen.
    if ((pressedKeys & 32) != 0) {
      System.out.println("saveState = " + savedScreen);

      disposeRowLabels();
      setScreen(savedScreen, null, null);
      savedScreen = -1;
    }
    if (savedScreen == 2) {
      if ((pressedKeys & 144) != 0) {
        disposeRowLabels();
        setScreen(34, Strings.strings[24], Strings.strings[25]);
      }
    }
  }

  private void drawRanking(Graphics graphics) {
    drawHeaderBackground(graphics);

    int minimum = 8 + Rand.fontHeight(0);
    int maximum = 176 - bottomOffset - 2;

    int gap = 1;
    int row = itemImage.getHeight() + 4 + gap;
    visibleRows = (maximum - minimum + gap) / row;

    int cellHeight = itemImage.getHeight();
    int halfBarWidth = barImage.getWidth() / 2;
    int barHeight = barImage.getHeight();

    int rowY = minimum;
    // Row l is position l; order[l] names the entry placed there, so icon, rank change and texts
    // are all looked up through it.
    for (int l = scrollIndex, m = 0; l < rowLabels.length && m < visibleRows; l++, m++) {

      graphics.setClip(0, 0, 132, 176);
      // The first three positions get a different fill.
      graphics.setColor((l < 3 ? 16711680 : 11468800));
      graphics.fillRect(5, rowY, 132 - 5 - 5, row - 1);
      byte entry = order[l];
      int textY = rowY + (row - Rand.fontHeight(1)) / 2;
      rowLabels[l].draw(graphics, 10, textY, Graphics.TOP | Graphics.LEFT);

      int imageX = 5 + 5 + cellHeight / 2;
      int imageY = rowY + (row - cellHeight) / 2;
      graphics.setColor(16777215);
      graphics.drawRect(imageX - 1, imageY - 1, cellHeight + 1, cellHeight + 1);
      // itemImage is a strip of square frames: entry n > 0 shows frame n − 1, and entry 0 gets
      // only the empty box.
      if (entry > 0) {
        graphics.setClip(imageX, imageY, cellHeight, cellHeight);
        graphics.drawImage(itemImage, imageX - cellHeight * (entry - 1), imageY, Graphics.TOP | Graphics.LEFT);
      }
      int barX = imageX + cellHeight + 5;
      int barY = imageY + (cellHeight - barHeight) / 2;
      // A positive rank change shows the left half of barImage, a negative one the right half,
      // zero shows nothing.
      if (rankChanges[order[l]] != 0) {
        graphics.setClip(barX, barY, halfBarWidth, barHeight);
        graphics.drawImage(barImage, barX - (rankChanges[order[l]] < 0 ? halfBarWidth : 0), barY, Graphics.TOP | Graphics.LEFT);
      }
      graphics.setClip(0, 0, 132, 176);
      labelKeys[order[l]].draw(graphics, barX + 10, textY, Graphics.TOP | Graphics.LEFT);

      labelValues[order[l]].draw(graphics, 122, textY, Graphics.TOP | Graphics.RIGHT);

      rowY += row;
    }

    drawScrollArrows(graphics, scrollIndex > 0, scrollIndex >= 0 && scrollIndex < rowLabels.length - visibleRows);

    graphics.setClip(0, 0, 132, 176);
  }

  private static void updateReset() {
    // Confirm restores start values, the default order, zero rank changes and zero stat levels,
    // locks every stage but the first, and saves; back changes nothing. Both return to the ranking
    // at step 0, so it is rebuilt from the current values.
    if (step == 0) {
      setMessage(Strings.strings[52], Strings.strings[50]);
      needsRepaint = true;
      step++;
      return;
    }

    scrollList(rowLabels, visibleRows);
    if ((pressedKeys & 32) != 0) {
      disposeRowLabels();
      setScreen(9, null, Strings.strings[22]);
    }
    if ((pressedKeys & 144) != 0) {
      disposeRowLabels();
      for (int l = 0; l < startValues.length; l++) {
        values[l] = startValues[l];
        order[l] = defaultOrder[l];
        rankChanges[l] = 0;
      }
      for (int l = 0; l < statCount; l++) {
        statLevels[l] = 0;
      }
      recalcScores();
      maxUnlocked = 0;
      saveParams();
      setScreen(9, null, Strings.strings[22]);
    }
  }

  private void drawReset(Graphics graphics) {
      drawFrame(graphics);
  }

  private void drawCheatScreen(Graphics graphics) {
    drawFrame(graphics);
    if (cheatActivated) {
      graphics.setColor(16711680);
      graphics.drawRect(5, 5, 132 - 5 - 5, 176 - 5 - 5);

      graphics.drawString(Strings.strings[58], 0, 0, Graphics.LEFT | Graphics.TOP);
    }
  }

  private static void updateName() {
    if (step == 0) {
      // Info text screen that also collects digit presses into nameInput.
      String message = Strings.strings[54] + "\n" + Strings.strings[55] + GMidlet.versionName + "\n" + Strings.strings[57];
      setMessage(Strings.strings[11], message);
      setTitles(null, Strings.strings[22]);
      step++;
      nameInput = "";
      return;
    }
    scrollList(rowLabels, visibleRows);
    if ((pressedKeys & 32) != 0) {
      disposeRowLabels();
      setScreen(2, Strings.strings[21], null);
    }
    if (!cheatActivated) {
      // 261888 is the OR of all ten digit bits, 256 through 131072.
      if ((pressedKeys & 261888) != 0) {

        // One digit is appended per frame, the first match in this order winning when several are
        // down.
        if ((pressedKeys & 131072) != 0) {
          nameInput = nameInput + "0";
        } else if ((pressedKeys & 256) != 0) {
            nameInput = nameInput + "1";
        } else if ((pressedKeys & 512) != 0) {
            nameInput = nameInput + "2";
        } else if ((pressedKeys & 1024) != 0) {
            nameInput = nameInput + "3";
        } else if ((pressedKeys & 2048) != 0) {
            nameInput = nameInput + "4";
        } else if ((pressedKeys & 4096) != 0) {
            nameInput = nameInput + "5";
        } else if ((pressedKeys & 8192) != 0) {
            nameInput = nameInput + "6";
        } else if ((pressedKeys & 16384) != 0) {
            nameInput = nameInput + "7";
        } else if ((pressedKeys & 32768) != 0) {
            nameInput = nameInput + "8";
        } else if ((pressedKeys & 65536) != 0) {
            nameInput = nameInput + "9";
        }
        // Input is kept until it grows longer than strings[59], then cleared; an exact match sets
        // the flag once and credits 11111 to entry 0, which also reorders the ranking.
        if (nameInput.length() > Strings.strings[59].length()) {
            nameInput = "";
        } else if (nameInput.equals(Strings.strings[59])) {
            cheatActivated = true;

            applyScoreDelta(11111);
        }
        needsRepaint = true;
      }
    }
  }

  private static void createBonusLabels() {
    bonusLabels = new Rand[3];
    bonusLabels[0] = new Rand(Strings.strings[95], 1);
    bonusLabels[1] = new Rand(Strings.strings[96], 1);
    bonusLabels[2] = new Rand(Strings.strings[97], 1);
  }

  private static void releaseLabels() {
    // subtitleLabel and headerLabel are only dropped; the other labels are disposed before the
    // collection request.
    subtitleLabel = null;
    headerLabel = null;
    budgetCaption = disposeLabel(budgetCaption);
    budgetLabel = disposeLabel(budgetLabel);
    balanceLabel = disposeLabel(balanceLabel);
    balanceValueLabel = disposeLabel(balanceValueLabel);
    bonusLabels = disposeLabels(bonusLabels);
    disposeRowLabels();
    System.gc();
    Thread.yield();
  }

  private final void updateStageSelect() {

    // listIndex as it was before this tick, used to detect a selection move.
    int previousIndex = listIndex;

    if (step == 0) {
      createBonusLabels();
      recalcBudget();
      budgetCaption = new Rand(Strings.strings[72], 1);
      budgetLabel = new Rand("" + budget, 1);
      balanceLabel = new Rand(Strings.strings[73], 1);
      balanceValueLabel = new Rand("" + values[0], 1);
      stageMenu[0] = Strings.strings[163 + stage];

      // setListItems resets listIndex, so the previous selection is put back afterwards.
      setListItems(stageMenu, stageMenuIndex);

      listIndex = previousIndex;

      setStageTitle();

      step++;
      needsRepaint = true;
      if (musicOn && !SoundPlayer.isPlaying(0)) {
        SoundPlayer.playTrack(0);
      }
      return;
    }
    updateListSelection();
    // On the stage row, 8200 (bits 8192 and 8) moves to the next stage and 2052 (bits 2048 and 4)
    // to the previous, wrapping within 0–7; the row text is rebuilt from strings[163 + stage].
    if (listIndex == 0) {
      if ((pressedKeys & 8200) != 0) {
        stage++;

        if (stage >= 8) {
          stage = 0;
        }

        stageMenu[0] = Strings.strings[163 + stage];
        setListItems(stageMenu, stageMenuIndex);
        needsRepaint = true;
      }
      if ((pressedKeys & 2052) != 0) {
        stage--;

        if (stage < 0) {
          stage = 7;
        }
        stageMenu[0] = Strings.strings[163 + stage];
        setListItems(stageMenu, stageMenuIndex);
        needsRepaint = true;
      }
    } else if (previousIndex != listIndex) {
      needsRepaint = true;
    }

    // Any visible change recomputes the message and soft keys.
    if (needsRepaint) {
      setStageTitle();
    }
    if ((pressedKeys & 32) != 0) {
      releaseLabels();
      setScreen(2, Strings.strings[21], null);
    }
    if ((pressedKeys & 144) != 0) {
      switch (listIndex) {
        case 0: {
          // Stage 7 costs budget × 100 and pays price × (GameScreen.carLayouts entry + 1); e.g.
          // budget 61 → price 6100, and an entry of 3 → reward 24400. The buy screen's right label
          // is left out when the price exceeds the balance.
          if (stage == 7) {
            price = budget * stagePrices[stage];
            reward = budget * stagePrices[stage] * (GameScreen.carLayouts[difficulty][stage + 1][0] + 1);
            setScreen(29, (price > values[0] ? null : Strings.strings[32]), Strings.strings[22]);

            gameMode = 6;
          } else if (stage <= maxUnlocked) {
            releaseLabels();
            setScreen(3, Strings.strings[21], null);
            headerLabel = null;
            // headerLabel is the loading text shown while the game screen is still at step 0.
            headerLabel = new Rand(Strings.strings[51], 1);
          } else if (stage <= maxUnlocked + 1) {
            if (values[0] >= stagePrices[stage]) {
              gameMode = 6;
              setScreen(29, Strings.strings[29], Strings.strings[22]);
            }
          }
          break;
        }
        case 1: {
          setScreen(28, null, Strings.strings[22]);
          break;
        }
        default: {
          break;
        }
      }
      needsRepaint = true;
    }
  }

  private static void setStageTitle() {
    // Mirrors the confirm branches of updateStageSelect so the soft keys offer only actions that
    // work: stages beyond the next locked one get no right label, and the next one shows its price
    // with the buy label only when affordable.
    if (listIndex == 1) {
      setMessage(Strings.strings[1], Strings.strings[179]);
      setTitles(Strings.strings[21], Strings.strings[22]);
      return;
    }
    if (stage == 7) {
      setMessage(Strings.strings[1], Strings.strings[171 + stage]);
      setTitles(Strings.strings[21], Strings.strings[22]);
    } else if (stage > maxUnlocked + 1) {
      setMessage(Strings.strings[1], Strings.strings[98]);
      setTitles(null, Strings.strings[22]);
    } else if (stage > maxUnlocked) {
      setMessage(Strings.strings[1], Strings.strings[98] + Strings.strings[99] + stagePrices[stage]);
      if (values[0] >= stagePrices[stage]) {
        setTitles(Strings.strings[29], Strings.strings[22]);
      } else {
        setTitles(null, Strings.strings[22]);
      }
    } else {
      setMessage(Strings.strings[1], Strings.strings[171 + stage]);
      setTitles(Strings.strings[21], Strings.strings[22]);
    }
  }

  private static void updateHelpText() {
    if (step == 0) {
        setTitles(null, Strings.strings[22]);

        // Wraps strings[53] to 127 px and splits it into pages around its embedded icon markers.
        wrappedText = wrapText(Strings.strings[53], 132 - 4 - 1, 1);
        subtitleLabel = new Rand(Strings.strings[4], 0);
        int gap = 1;
        // Lines that fit between header and soft keys, e.g. bottomOffset 13 and 12 px fonts → (176
        // − 13 − 2 − 20 + 1) / 13 = 10.
        visibleRows = (176 - bottomOffset - 2 - (8 + Rand.fontHeight(0)) + gap) / (Rand.fontHeight(1) + gap);

        textPageStarts = computePages(wrappedText, iconsImage, 7, 1, visibleRows);
        step++;
        scrollIndex = 0;

        needsRepaint = true;
        return;
    }
    scrollPages(wrappedText, visibleRows, textPageStarts);
    if ((pressedKeys & 32) != 0) {
        // Dropping the text and page table makes the next visit rebuild them.
        wrappedText = null;
        textPageStarts = null;
        setScreen(11, null, null);
    }
  }

  // splits text rows (with '#n' image markers) into pages; returns the first row index of each page
  private static int[] computePages(String[] textRows, Image image, int imageSlots, int fontIndex, int availableHeight) {
    // Returns null without an image or text.
    if (image == null || textRows == null) {
      return null;
    }
    int[] pageStarts = new int[textRows.length];
    for (int i = 0; i < pageStarts.length; i++) {
      pageStarts[i] = -1;
    }
    int pageIndex = 0;
    pageStarts[0] = 0;

    int lineCount = 0;
    int currentImageHeight = 0;
    int currentImageOffset = 0;
    int imageSlotCount = 0;
    int rowIndex = 0;

    while (rowIndex < textRows.length) {
      String row = textRows[rowIndex];
      if (row != null && row.length() > 0) {
        // A "#d" row whose single digit is below imageSlots stands for an icon and counts as
        // ceil(image height / line height) lines, e.g. 30 px over 12 px lines → 3; other rows
        // count one line and empty rows count none.
        if (row.charAt(0) == '#') {
          int imageSlot = Integer.parseInt(row.substring(1, 2));

          if (imageSlot >= 0 && imageSlot < imageSlots) {
            if (image != null) {
              int rowHeight = image.getHeight() / Rand.fontHeight(fontIndex);

              if (image.getHeight() % Rand.fontHeight(fontIndex) > 0) {
                rowHeight++;
              }
              currentImageHeight = rowHeight;
              imageSlotCount++;
            } else {
              lineCount++;
            }
          } else {
              lineCount++;
          }
        } else {
          lineCount++;
        }
      }
      // currentImageOffset sums the icon lines already on this page, so lineCount minus icon lines
      // gives the text rows, and adding imageSlotCount gives the rows consumed.
      lineCount += currentImageHeight;

      // Page exactly full: the next page starts right after this row.
      if (lineCount == availableHeight) {
        pageStarts[pageIndex + 1] = (lineCount - currentImageHeight - currentImageOffset) + pageStarts[pageIndex] + imageSlotCount;

        pageIndex++;
        lineCount = 0;
        currentImageOffset = 0;
        currentImageHeight = 0;
        imageSlotCount = 0;
      }
      // When an icon pushes the count past the page, that icon opens the next page, which starts
      // with its lines already counted.
      if (lineCount > availableHeight) {

        pageStarts[pageIndex + 1] = (lineCount - currentImageHeight - currentImageOffset) + pageStarts[pageIndex] + (imageSlotCount - 1);

        pageIndex++;
        currentImageOffset = currentImageHeight;
        lineCount = currentImageOffset;
        currentImageHeight = 0;
        imageSlotCount = 1;
      }

      // At the last row the end index is stored as a sentinel, so the result has one more entry
      // than there are pages.
      if (lineCount < availableHeight && rowIndex == textRows.length - 1) {
        if (pageStarts[pageIndex] < textRows.length) {
            pageStarts[pageIndex + 1] = textRows.length;
        }
        lineCount = 0;
        imageSlotCount = 0;
      }
      currentImageOffset += currentImageHeight;
      currentImageHeight = 0;
      rowIndex++;
    }
    // Trims at the first unused slot; e.g. {0, 9, 17, 25, −1, …} → {0, 9, 17, 25}, three pages.
    int pageCount = 0;
    for (int l = 0; l < pageStarts.length; l++) {
      if (pageStarts[l] == -1) {
          pageCount = l;
          break;
      }
    }
    int[] trimmedPages = new int[pageCount];
    for (int l = 0; l < trimmedPages.length; l++) {
      trimmedPages[l] = pageStarts[l];
    }
    return trimmedPages;
  }

  private final void drawHelpText(Graphics graphics) {
      if (step == 0) {
          return;
      }
      drawBackground(graphics, false);
      drawHeader(graphics);
      int y = 8 + Rand.fontHeight(0);
      drawPagedText(graphics, wrappedText, 132 / 2, y, 17, 1, textPageStarts, 7);

      // The last page index is textPageStarts.length − 2 because the array ends with the sentinel.
      drawScrollArrows(graphics, scrollIndex > 0, scrollIndex < textPageStarts.length - 2);
  }

  private static void drawPagedText(Graphics graphics, String[] items, int x, int y, int anchor, int fontIndex, int[] ranges, int imageSlots) {
      Image iconStrip = iconsImage;
      graphics.setClip(0, 0, 132, 176);
      Rand label = new Rand("", fontIndex);
      if (ranges == null) {
        if (rowLabels != null) {
          for (int l = 0; l < rowLabels.length; l++) {
            rowLabels[l] = null;
          }
          rowLabels = null;
        }
        rowLabels = new Rand[items.length];
        for (int l = 0; l < items.length; l++) {
          rowLabels[l] = new Rand(items[l], Rand.fontHeight(fontIndex));
        }
        drawRows(graphics, x, y, 163, anchor);
      } else {
        // Draws rows from this page's start up to the next page's start.
        int firstRow = ranges[scrollIndex];

        int endRow = ranges[scrollIndex + 1];
        for (int row = firstRow; row < endRow; row++) {
          if (row >= 0 && row < items.length && items[row] != null && items[row].length() > 0) {
            if (items[row].charAt(0) == '#') {
              int imageSlot = Integer.parseInt(items[row].substring(1, 2));
              // An icon row draws one frame of iconsImage (width / imageSlots each) centred on x
              // 66, then advances by its line count minus one; the shared advance below adds the
              // last line, matching the count computePages used.
              if (iconStrip != null && imageSlot >= 0 && imageSlot < imageSlots) {
                int slotW = iconStrip.getWidth() / imageSlots;
                graphics.setClip(66 - (slotW >> 1), y, slotW, iconStrip.getHeight());
                graphics.drawImage(iconStrip, 66 - (slotW >> 1) - slotW * imageSlot, y, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 132, 176);

                int rowHeight = iconStrip.getHeight() / Rand.fontHeight(fontIndex);
                if (iconStrip.getHeight() % Rand.fontHeight(fontIndex) > 0) {
                    rowHeight++;
                }
                if (rowHeight > 0) {
                    rowHeight--;
                }
                y += rowHeight * Rand.fontHeight(fontIndex);
              }
            } else {
              label.setText(items[row], fontIndex);
              label.draw(graphics, x, y, anchor);
            }
          }
          y += Rand.fontHeight(fontIndex);
          // One label object is reused for every text row, given new text each time.
          label.dispose();
        }
      }
      graphics.setClip(0, 0, 132, 176);
  }

  private final void drawStageSelect(Graphics graphics) {
    drawBackground(graphics, false);
    drawHeader(graphics);

    int y = 4 + headerHeight + 4;
    for (int l = 0; l < 3; l++) {

      bonusLabels[l].draw(graphics, 5, y, Graphics.TOP | Graphics.LEFT);
      // Five pip boxes per bonus row, filled from the leftmost; e.g. a total of 2 fills the two
      // left pips, and totals above 5 fill all.
      for (int m = 0; m < 5; m++) {
        graphics.setColor(16711680);

        graphics.drawRect(127 - (m + 1) * 8, y + 2, 6, 5);
        graphics.setColor(16777215);

        graphics.drawRect(127 - (m + 1) * 8 + 1, y + 2 + 1, 4, 3);
        if (scoreTotals[l] - 1 >= m) {
          graphics.setColor(16777215);

          graphics.fillRect(127 - (5 - m) * 8 + 1, y + 2 + 1, 4, 3);
        }
      }
      y += Rand.fontSizes[1];
    }
    budgetCaption.draw(graphics, 5, y, Graphics.TOP | Graphics.LEFT);

    budgetLabel.draw(graphics, 127, y, Graphics.TOP | Graphics.RIGHT);

    y += Rand.fontSizes[1];
    graphics.setColor(16711680);
    graphics.drawLine(5, y + 2, 127, y + 2);
    y += 4;
    balanceLabel.draw(graphics, 5, y, Graphics.TOP | Graphics.LEFT);
    balanceValueLabel.draw(graphics, 127, y, Graphics.TOP | Graphics.RIGHT);
    y += Rand.fontSizes[1];
    graphics.setColor(16711680);
    graphics.drawLine(5, y + 2, 127, y + 2);
    y += 4;
    int top = y;
    // The list area is exactly as tall as its items, leaving the rest above the soft keys for the
    // stage description.
    int listHeight = listLabels.length * listLabels[0].getHeight();
    int bottom = top + listHeight;

    drawList(graphics, top, bottom);
    int focusHeight = 178 - Rand.fontSizes[1] - bottom;

    graphics.setClip(0, 0, 132, 176);

    graphics.setColor(16711680);
    // The description box is outlined normally and filled when the stage row shows a locked stage
    // other than stage 7.
    if (listIndex != 0 || (stage <= maxUnlocked) || (stage == 7)) {
      graphics.drawRect(0, bottom, 132 - 1, focusHeight);
    } else {
      graphics.fillRect(0, bottom, 132 - 1, focusHeight);
    }
    if (rowLabels != null) {
      // The wrapped description rows are centred vertically in that box.
      drawRows(graphics, 132 / 2, bottom + (focusHeight >> 1) - rowLabels.length * (Rand.fontHeight(1) + 1) / 2, bottom + (focusHeight >> 1) + rowLabels.length * (Rand.fontHeight(1) + 1) / 2, Graphics.HCENTER);
    }
  }

  private final void updateCategory() {
    // Two-item menu: item 0 opens the paged text, item 1 starts the tutorial at stage 0.
    if (step == 0) {
      SoundPlayer.playTrack(0);
      setTitles(Strings.strings[21], Strings.strings[22]);

      setListItems(categoryItems, categoryIndex);
      subtitleLabel = new Rand(Strings.strings[4], 0);

      needsRepaint = true;
      step++;
      return;
    }
    updateListSelection();
    if ((pressedKeys & 144) != 0) {
      categoryIndex = listIndex;

      switch (categoryIndex) {
        case 0: {
          setScreen(12, Strings.strings[21], Strings.strings[22]);
          break;
        }
        case 1: {
          stage = 0;
          setScreen(13, Strings.strings[28], null);
          headerLabel = null;
          headerLabel = new Rand(Strings.strings[51], 1);
          break;
        }
        default: {
          break;
        }
      }
      needsRepaint = true;
    }
    if ((pressedKeys & 32) != 0) {
      setScreen(2, Strings.strings[21], null);
    }
  }

  private final void drawGameplay(Graphics graphics) {

      if (game != null) {
        game.paint(graphics);
      }
      switch (step) {
        // Step 1 shows the opening hint rows in the top bar.
        case 1:
          if (rowLabels == null || rowLabels[0] == null) {
            break;
          } else {
            drawTopBar(graphics);
          }
          break;
        case 2: {
          // countdown header
          int headHeight = 3 * Rand.fontHeight(0) / 2;
          int drawY = 4;
          graphics.setClip(0, 0, 132, 176);
          graphics.setColor(11468800);
          graphics.fillRect(0, drawY, 132, headHeight);
          graphics.setColor(1376513);
          graphics.fillRect(0, drawY, 132, 1);
          graphics.fillRect(0, drawY + headHeight - 1, 132, 1);
          if (countdownLabel != null) {
                countdownLabel.draw(graphics, 132 / 2, drawY + headHeight / 6, 17);
            }
          break;
        }
        // Step 4: event 3 uses its own result drawing; otherwise a centred message box is sized to
        // its title and rows.
        case 4: {
          if (eventType == 3) {
            GameScreen.drawResults(graphics, eventTimer);
            break;
          }
          if (rowLabels == null || subtitleLabel == null) {
            break;
          }
          int areaWidth = 132;
          int areaHeight = 176;
          // Width is at least 127 px, growing by a quarter of the spare width for a wide title;
          // e.g. a 130 px title → 130 + 0 = 130.
          int boxWidth = Math.max(127, subtitleLabel.getWidth() + (areaWidth - subtitleLabel.getWidth() >> 2));
          int titleAreaHeight = subtitleLabel.getHeight();
          titleAreaHeight <<= 1;
          int boxHeight = titleAreaHeight + (rowLabels.length + 1) * (rowLabels[0].getHeight() + 1);
          int boxLeftX = areaWidth - boxWidth >> 1;
          int boxTopY = areaHeight - boxHeight >> 1;

          graphics.setColor(1376513);
          graphics.fillRect(boxLeftX, boxTopY, boxWidth, boxHeight);
          graphics.setColor(11468800);
          graphics.drawRect(boxLeftX, boxTopY, boxWidth, boxHeight);
          subtitleLabel.draw(graphics, 132 / 2, boxTopY + (subtitleLabel.getHeight() >> 1), 17);
          drawRows(graphics, 132 / 2, boxTopY + (subtitleLabel.getHeight() << 1) + (rowLabels[0].getHeight() >> 1), boxTopY + boxHeight - (rowLabels[0].getHeight() >> 1), 17);

          break;
        }
        default:
          break;
      }
  }

  private final void drawTutorial(Graphics graphics) {
    // The tutorial redraws the game each frame, with the message bar and GameScreen.drawPlayer on
    // top while a message is shown.
    if (game != null) {
        game.paint(graphics);
    }
    if (eventActive) {
      drawTopBar(graphics);
      GameScreen.drawPlayer(graphics, true);
    }
  }

  private final void drawFrame(Graphics graphics) {
      // Shared text screen: background, header, and the wrapped rows between the header and y =
      // 163 − headerHeight.
      if (step == 0) {
          return;
      }
      drawHeaderBackground(graphics);

      int y = 4 + 2 * headerHeight;

      int maxY = 163 - headerHeight;
      drawRows(graphics, 132 / 2, y, maxY, 1);
  }

  private final void drawLogo(Graphics graphics) {
      drawBackground(graphics, true);
      drawList(graphics, 8 + titleImage.getHeight(), 163);
  }

  private final void drawListScreen(Graphics graphics) {
      drawBackground(graphics, false);
      drawHeader(graphics);

      drawList(graphics, 4 + 2 * headerHeight, 150);
  }

  private static void drawTopBar(Graphics graphics) {
    // Sizes the bar to its rows and publishes the height in GameScreen.topBarHeight, e.g. two 12
    // px rows → 2 × 13 + 3 = 29; code that hides the bar sets it back to 0.
    GameScreen.topBarHeight = rowLabels.length * (rowLabels[0].getHeight() + 1) + 1 + 2;
    graphics.setClip(0, 0, 132, 176);
    graphics.setColor(1376513);
    graphics.fillRect(0, 0, 132, GameScreen.topBarHeight);
    graphics.setColor(11468800);
    graphics.fillRect(0, GameScreen.topBarHeight, 132, 1);
    drawRows(graphics, 132 / 2, 2, GameScreen.topBarHeight, 1);
  }

  private final void drawMenu(Graphics graphics) {
      drawLogo(graphics);
  }

  private final void drawSettings(Graphics graphics) {
      drawListScreen(graphics);
  }

  private final void drawCategoryMenu(Graphics graphics) {
      drawListScreen(graphics);
  }

  private void drawHeaderBackground(Graphics graphics) {
      clearScreen(graphics);
      if (screen != 0) {
          drawHeader(graphics);
      }
  }

  private final void drawPauseMenu(Graphics graphics) {
    graphics.setClip(0, 0, 132, 176);
    graphics.setColor(1376513);
    graphics.fillRect(0, 0, 132, 176);
    // The header briefly shows infoLabel in place of subtitleLabel; the options are then centred
    // in a panel of panelHeight.
    Rand tmpsub = subtitleLabel;

    subtitleLabel = infoLabel;
    drawHeader(graphics);
    subtitleLabel = tmpsub;
    if (game != null) {
        int itemsY = 176 - panelHeight >> 1;
        drawListItems(graphics, itemsY, 176 - itemsY);
    }
  }

  private final void drawQuitConfirm(Graphics graphics) {
      drawFrame(graphics);
  }

  private final void drawExitConfirm(Graphics graphics) {
     drawFrame(graphics);
  }

  public static void drawRows(Graphics graphics, int x, int y, int maxY, int anchor) {
    drawRowsWithOffset(graphics, x, y, maxY, anchor, 0);
  }

  public static void setMessage(String sub, String msg) {
    // Replaces subtitleLabel and the rows with a font-0 title and msg wrapped to 127 px in font 1;
    // msg must not be null, because the wrapped array is used directly.
    disposeRowLabels();
    subtitleLabel = null;
    subtitleLabel = new Rand(sub, 0);

    String[] lines;
    rowLabels = new Rand[(lines = wrapText(msg, 127, 1)).length];
    for (int l = 0; l < lines.length; l++) {
      rowLabels[l] = new Rand(lines[l], 1);
      lines[l] = null;
    }
    scrollIndex = 0;

    // Zeroing visibleRows lets the next draw compute it from its own area; scrolling then uses the
    // stored value.
    visibleRows = 0;
  }

  private static void drawRowsWithOffset(Graphics graphics, int rowsX, int currentY, int maxY, int anchor, int extraSpacing) {
    if (rowLabels == null || rowLabels[0] == null) {
      return;
    }
    int itemHeight = rowLabels[0].getHeight() + 1;
    if (extraSpacing > itemHeight) {
      itemHeight = extraSpacing;
    }
    // Computed only after a screen reset it to 0, e.g. maxY − y = 129 with 13 px lines → 130 / 13
    // = 10 rows.
    if (visibleRows == 0) {
      visibleRows = (maxY - currentY + 1) / itemHeight;
    }
    int startY = currentY;
    // Short texts are centred: each missing row adds half a line, e.g. 3 rows in 10 slots with 13
    // px lines move down 7 × 6 = 42 px.
    if (rowLabels.length < visibleRows) {
      startY += (visibleRows - rowLabels.length) * (itemHeight >> 1);
    }
    for (int l = scrollIndex, m = 0; l < rowLabels.length && m < visibleRows; l++, m++) {
      if (rowLabels[l] != null) {
        // always top-aligned, keeping only the horizontal part of the anchor
        rowLabels[l].draw(graphics, rowsX, startY, Graphics.TOP | 0xd & anchor);
      }
      startY += itemHeight;
    }
    drawScrollArrows(graphics, scrollIndex > 0, scrollIndex >= 0 && scrollIndex < rowLabels.length - visibleRows);
  }

  private final void drawLinkScreen(Graphics graphics) {
    drawFrame(graphics);
  }

  /**
   * Scrolls a row list a whole page of step rows at a time; does nothing when everything fits on
   * the first page.
   */
  private static void scrollList(Rand[] items, int step) {
    if (items == null) {
      return;
    }
    if (scrollIndex == 0 && scrollIndex + step >= items.length) {
      return;
    }
    if ((pressedKeys & 513) != 0) {
      // Moving back past the start clamps to 0.
      scrollIndex -= step;
      if (scrollIndex < 0) {
        scrollIndex = 0;
        return;
      }

      needsRepaint = true;
      return;
    }
    // Moving forward is allowed only while the next page starts before the end, e.g. 15 rows, 6
    // per page: 0 → 6 → 12, then stops.
    if ((pressedKeys & 32770) != 0 && scrollIndex + step < items.length) {
      scrollIndex += step;
      needsRepaint = true;
    }
  }

  private final void drawUpgrades(Graphics graphics) {
    graphics.setClip(0, 0, 132, 176);
    graphics.setColor(1376513);

    graphics.fillRect(0, 0, 132, 176);
    drawHeader(graphics);
    int itemY = Rand.fontSizes[0] >> 1;
    // The header marker is widened to frame the stat name.
    drawSlider(graphics, subtitleLabel.getWidth() + 4, itemY, true);
    int y = 4 + headerHeight + 4;
    graphics.drawImage(levelImages[selectedStat], 127, y, Graphics.TOP | Graphics.RIGHT);

    int boxHeight = 44;
    int rowY = y + (boxHeight - 3 * (Rand.fontSizes[1] + 3) >> 1);
    for (int l = 0; l < 3; l++) {
      rowLabels[l].draw(graphics, 5, rowY, Graphics.TOP | Graphics.LEFT);

      // A coin marks the owned level (statLevels is 1-based) and a frame marks the level being
      // browsed.
      if (l == statLevels[selectedStat] - 1) {
        graphics.drawImage(coinImage, 5 + rowLabels[l].getWidth() + 10, rowY + (Rand.fontSizes[1] >> 1), Graphics.VCENTER | Graphics.RIGHT);
      }
      if (l == selectedLevel) {
        graphics.setColor(16711680);

        graphics.drawRect(5 - 2, rowY - 1, rowLabels[selectedLevel].getWidth() + 2 * 2, rowLabels[selectedLevel].getHeight() + 2 * 1);
      }
      rowY += Rand.fontSizes[1] + 3;
    }
    y += boxHeight;
    graphics.setColor(16711680);

    graphics.drawLine(5, y + 1, 127, y + 1);
    y += 2;
    statTitle.draw(graphics, 5, y, Graphics.TOP | Graphics.LEFT);

    costLabel.draw(graphics, 127, y, Graphics.TOP | Graphics.RIGHT);

    y += Rand.fontSizes[1];
    balanceLabel.draw(graphics, 5, y, Graphics.TOP | Graphics.LEFT);

    balanceValueLabel.draw(graphics, 127, y, Graphics.TOP | Graphics.RIGHT);

    y += Rand.fontSizes[1];
    graphics.setColor(16711680);

    graphics.drawLine(5, y + 2, 127, y + 2);
    y += 2;
    // The pips preview the result of buying: the browsed level replaces the selected stat's owned
    // level, and other stats count their owned level.
    for (int l = 0; l < 3; l++) {
      bonusLabels[l].draw(graphics, 5, y, Graphics.TOP | Graphics.LEFT);
      int total = 0;
      for (int m = 0; m < statCount; m++) {
        if (m == selectedStat) {
          total += statBonuses[m][l][selectedLevel];
        } else if (statLevels[m] > 0) {
          total += statBonuses[m][l][statLevels[m] - 1];
        }
      }
      for (int m = 0; m < 5; m++) {
        graphics.setColor(16711680);

        graphics.drawRect(127 - (m + 1) * 8, y + 2, 6, 5);
        graphics.setColor(16777215);

        graphics.drawRect(127 - (m + 1) * 8 + 1, y + 2 + 1, 4, 3);
        if (total - 1 >= m) {
          graphics.setColor(16777215);

          graphics.fillRect(127 - (5 - m) * 8 + 1, y + 2 + 1, 4, 3);
        }
      }
      y += Rand.fontSizes[1];
    }
    y += 2;
    graphics.setColor(16711680);

    graphics.drawLine(5, y + 2, 127, y + 2);
    y += 2;
    budgetCaption.draw(graphics, 5, y, Graphics.TOP | Graphics.LEFT);

    budgetLabel.draw(graphics, 127, y, Graphics.TOP | Graphics.RIGHT);
  }

  private final void updateQuitConfirm() {
      // Quit confirmation from the pause menu: confirm saves, discards the game and returns to the
      // help text if the paused screen was the tutorial, else to the main menu; back returns to
      // the pause menu.
      if (step == 0) {
        setMessage(Strings.strings[52], Strings.strings[47]);
        setTitles(Strings.strings[24], Strings.strings[25]);
        step++;
        needsRepaint = true;
        return;
      }
    scrollList(rowLabels, visibleRows);
    if ((pressedKeys & 144) != 0) {
      saveParams();
      endGame();
      if (savedScreen == 13) {
        setScreen(12, Strings.strings[21], null);
      } else {
        setScreen(2, Strings.strings[21], null);
      }
      clearSavedScreen();
    }
    if ((pressedKeys & 32) != 0) {
      needsRepaint = true;
      setScreen(23, Strings.strings[21], null);
    }
  }

  private static void updateExitConfirm() {
    // Exit confirmation: confirm pauses music and sets screen −1, after which the run loop saves
    // and destroys the midlet.
    if (step == 0) {
      setMessage(Strings.strings[5], Strings.strings[49]);
      setTitles(Strings.strings[24], Strings.strings[25]);
      step++;
      return;
    }

    scrollList(rowLabels, visibleRows);
    if ((pressedKeys & 144) != 0) {
      SoundPlayer.pauseMusic();
      disposeRowLabels();
      setScreen(-1, null, null);
    }
    if ((pressedKeys & 32) != 0) {
      disposeRowLabels();
      setScreen(2, Strings.strings[21], null);
    }
  }

  private static void updateLinkScreen() {
    switch (step) {
      case 0: {
        // linkFailed must become true during openUrl, otherwise the screen returns straight to the
        // main menu.
        linkFailed = false;
        GMidlet.midlet.openUrl(bonusEnabled ? "http://wap.store.example/pr/game/,desc" : GMidlet.siteUrl);

        if (!linkFailed) {
          setScreen(2, Strings.strings[21], null);
          return;
        }
        step++;
        return;
      }
      case 1: {
        setMessage(null, Strings.strings[45]);
        setTitles(null, Strings.strings[27]);

        // bonusEnabled jumps to step 4 after this tick, skipping the second message; with no
        // break, this tick also runs the case 2 scroll and back check.
        step += (bonusEnabled ? 3 : 1);
        needsRepaint = true;
      }
      case 2: {
        scrollList(rowLabels, visibleRows);
        if ((pressedKeys & 32) != 0) {
          disposeRowLabels();
          step++;
          return;
        }
        break;
      }
      case 3: {
        setMessage(Strings.strings[19], Strings.strings[46] + GMidlet.siteUrl);
        setTitles(null, Strings.strings[22]);

        step++;
        needsRepaint = true;
        return;
      }
      case 4: {
        scrollList(rowLabels, visibleRows);
        if ((pressedKeys & 32) != 0) {
          disposeRowLabels();
          setScreen(2, null, null);
        }
        break;
      }
      default:
        break;
    }
  }

  private final void drawBuy(Graphics graphics) {
    // Buy confirmation screen: header plus the wrapped message rows.
    graphics.setClip(0, 0, 132, 176);
    graphics.setColor(1376513);
    graphics.fillRect(0, 0, 132, 176);
    drawHeader(graphics);
    int minY = 4 + 2 * headerHeight;
    int maxY = 163 - headerHeight;
    drawRows(graphics, 132 / 2, minY, maxY, Graphics.HCENTER);
  }

  private final void updateTutorial(int deltaT) {

    int playerCol = 0, playerRow = 0;
    if (step > 0) {
        // Player position as a coarse grid cell: each coordinate is shifted right by 20 bits (16,
        // then 4).
        playerCol = GameScreen.playerCar.posX >> 16 >> 4;
        playerRow = GameScreen.playerCar.posY >> 16 >> 4;
    }
    try {
        switch (step) {
            case 0: {
                // Creates the tutorial game once, reloads saved data, runs one update so the scene
                // is built, and shows the first message with both footer icons.
                SoundPlayer.pauseMusic();
                if (game == null) {
                    game = new GameScreen(this, stage);
                }
                loadParams();
                game.update(deltaT, keyState, pressedKeys, releasedKeys);
                needsRepaint = true;
                eventActive = true;
                setMessage(null, Strings.strings[187]);
                showRightIcon = true;
                showLeftIcon = true;
                eventType = 0;
                step++;
                break;
            }

            case 1: {
                if ((pressedKeys & 144) != 0) {
                    setMessage(null, Strings.strings[188]);
                    showRightIcon = true;
                    step++;
                }
                break;
            }

            case 2: {
                // Advances on confirm or once the player is in columns ≤ 19 of rows 2–5.
                if ((pressedKeys & 144) != 0 || playerCol <= 19 && playerRow >= 2 && playerRow <= 5) {
                    eventActive = false;
                    GameScreen.topBarHeight = 0;
                    showRightIcon = false;
                    step++;
                }
                break;
            }

            case 3: {
                if (playerCol <= 15 && playerRow >= 2 && playerRow <= 5) {
                    setMessage(null, Strings.strings[189]);
                    eventActive = true;

                    showRightIcon = true;
                    step++;
                }
                break;
            }

            case 4: {
                if ((pressedKeys & 144) != 0) {
                    eventActive = false;

                    GameScreen.topBarHeight = 0;

                    showRightIcon = false;
                    step++;
                }
                break;
            }

            case 5: {
                // Waits for the player to reach columns 8–10 at row 13 or beyond.
                if (playerCol < 8 || playerCol > 10 || playerRow < 13) {
                    break;
                }
                step++;
                break;
            }

            case 6: {
                // Resets the player car every tick until its status reads 0, then shows the last
                // message.
                GameScreen.playerCar.reset();
                GameScreen.playerCar.prepare();
                GameScreen.playerCar.active = true;
                if (GameScreen.playerCar.status == 0) {
                    setMessage(null, Strings.strings[190]);
                    eventActive = true;
                    showRightIcon = true;
                    step++;
                }
                break;
            }

            case 7: {
                if ((pressedKeys & 144) != 0) {
                    GameScreen.topBarHeight = 0;
                    disposeRowLabels();
                    endGame();
                    setScreen(11, null, null);
                    return;
                }
                break;
            }

            default: {
                break;
            }
        }
        // The game advances only while no message is showing; with a message up, the back bit
        // pauses into the options screen.
        if (!eventActive) {
            if (game.paused) {
                saveGameState();
            } else {
                game.update(deltaT, keyState, pressedKeys, releasedKeys);
            }
        } else if ((pressedKeys & 32) != 0 && !game.paused) {
            game.paused = true;
            saveGameState();
        }
    } catch (Exception excep) {
        excep.printStackTrace();
    }
    needsRepaint = true;
  }

  private static void endGame() {
    // Releases GameScreen's static data and drops the instance, so the next game screen builds a
    // new one.
    GameScreen.release();
    game = null;
    needsRepaint = true;

    System.gc();
    Thread.yield();
  }

  /**
   * Returns null so callers can dispose and clear a field in one assignment.
   */
  private static Rand disposeLabel(Rand label) {
    if (label != null) {
        label.dispose();
    }
    return null;
  }

  private static Rand[] disposeLabels(Rand[] labels) {
    if (labels != null) {
      for (int l = 0; l < labels.length; l++) {
        if (labels[l] != null) {
            labels[l].dispose();
        }
        labels[l] = null;
      }
    }
    return null;
  }

  public static void disposeRowLabels() {
    rowLabels = disposeLabels(rowLabels);
  }

  private static void scrollPages(String[] items, int pageSize, int[] ranges) {
      if (items == null) {
          return;
      }
      if (ranges == null) {
        Rand[] labels = new Rand[items.length];
        for (int l = 0; l < labels.length; l++) {
          labels[l] = new Rand(items[l], 1);
        }
        scrollList(labels, pageSize);
        return;
      }
      // In paged mode each press moves one page; the last page index is ranges.length − 2 because
      // of the end sentinel.
      if ((pressedKeys & 513) != 0) {
        scrollIndex--;
        if (scrollIndex < 0) {
          scrollIndex = 0;
          return;
        }
        needsRepaint = true;
        return;
      }
      if ((pressedKeys & 32770) != 0) {
        scrollIndex++;
        if (scrollIndex >= ranges.length - 1) {
          scrollIndex = ranges.length - 2;
          return;
        }
        needsRepaint = true;
      }
  }

  private static String pickLocalized(String base) {
    // Demo builds show strings[64] in place of the given text.
    if (GMidlet.fullVersion) {
      return base;
    } else {
      return Strings.strings[64];
    }
  }

  private final void updateGameplay(int deltaT) {
    try {
        // Step 3 is live play: the game runs, and once eventType becomes non-zero a per-type delay
        // plays out before the result message and step 4.
        if (step == 3) {
            if (game.paused) {
                saveGameState();
            } else {
                game.update(deltaT, keyState, pressedKeys, releasedKeys);
            }
            if (eventType != 0) {
                // On the first tick of an event the player car is reset and made active again.
                if (eventTimer == 0) {
                    GameScreen.playerCar.reset();
                    GameScreen.playerCar.prepare();
                    GameScreen.playerCar.active = true;
                    showLeftIcon = false;
                }
                // Type 5 waits up to 20 s, cut short when the player car reaches phase 3.
                if (eventType == 5 && eventTimer < 20000) {
                    eventTimer += deltaT;
                    if (GameScreen.playerCar.phase == 3) {
                        eventTimer = 20000;
                    }
                    return;
                }
                if (eventType == 4 && eventTimer < 5000) {
                    eventTimer += deltaT;
                    return;
                }
                // Type 3 holds its timer at 0 while GameScreen.alertOffset is −1 or the player
                // car's status is non-zero, so its 1 s delay starts only once both clear.
                if (eventType == 3 && (GameScreen.alertOffset == -1 || GameScreen.playerCar.status != 0)) {
                    eventTimer = 0;
                    return;
                }
                // Other types wait 1 s.
                if (eventType != 5 && eventType != 4 && eventTimer < 1000) {
                    eventTimer += deltaT;
                    return;
                }
                showRightIcon = true;
                showLeftIcon = false;
                eventTimer = 0;
                switch (eventType) {
                    case 1: {
                        setMessage(Strings.strings[65], pickLocalized(Strings.strings[71]));
                        SoundPlayer.playTrack(2);
                        break;
                    }
                    case 2: {
                        setMessage(Strings.strings[66], pickLocalized(Strings.strings[70]));
                        SoundPlayer.playTrack(2);
                        break;
                    }
                    case 3: {
                        // Seconds left on the stage time limit; GameScreen.collisions is
                        // overwritten with 2 × (difficulty + 1) × that, e.g. difficulty 1 with 12
                        // s left → 48.
                        int timeLeft = (int) ((GameScreen.timeLimits[difficulty][GameScreen.level] - (System.currentTimeMillis() - GameScreen.startTime)) / 1000L);
                        GameScreen.collisions = 2 * (difficulty + 1) * timeLeft;
                        // Clamped at 0, e.g. 30 + 10 − 5 − 8 + 48 = 75; the same sum is recomputed
                        // at step 4 for crediting.
                        int total = GameScreen.speedUps + GameScreen.boostCount - GameScreen.brakeCount - GameScreen.bonusTotal + GameScreen.collisions;
                        if (total < 0) {
                            total = 0;
                        }
                        GameScreen.icons = new Rand[8];
                        GameScreen.icons[0] = new Rand(Strings.strings[209], 1);
                        GameScreen.icons[1] = new Rand(Strings.strings[210], 1);
                        GameScreen.icons[2] = new Rand("" + GameScreen.speedUps, 1);
                        GameScreen.icons[3] = new Rand("" + GameScreen.boostCount, 1);
                        GameScreen.icons[4] = new Rand("-" + GameScreen.brakeCount, 1);
                        GameScreen.icons[5] = new Rand("-" + GameScreen.bonusTotal, 1);
                        GameScreen.icons[6] = new Rand("" + GameScreen.collisions, 1);
                        GameScreen.icons[7] = new Rand("" + total, 1);

                        subtitleLabel = new Rand(Strings.strings[67], 0);

                        SoundPlayer.playTrack(1);
                        break;
                    }
                    case 4: {
                        applyScoreDelta(reward);
                        setMessage(Strings.strings[68], Strings.strings[205] + reward + Strings.strings[203]);
                        SoundPlayer.playTrack(1);
                        break;
                    }
                    case 5: {
                        int total = 0;
                        for (int l = 0; l < 3; l++) {
                            total += scoreTotals[l];
                        }
                        // 15 is all three bonus rows at five pips.
                        if (total < 15) {
                            setMessage(Strings.strings[69], pickLocalized(Strings.strings[70]));
                        } else {
                            setMessage(Strings.strings[69], pickLocalized(Strings.strings[71]));
                        }
                        SoundPlayer.playTrack(2);
                        break;
                    }
                    default:
                        break;
                }
                ++step;
                return;
            }
            // No event yet: the left icon stays on.
            showLeftIcon = true;
            return;
        } else {
            if (step != 4) {
                // Step 0 builds the game for stage + 1; the first stage shows a random one of
                // strings 180–185 and waits at step 1 for confirm, while later stages skip step 1.
                if (step == 0) {
                    needsRepaint = true;
                    SoundPlayer.pauseMusic();

                    if (game == null) {
                        game = new GameScreen(this, stage + 1);

                        if (stage + 1 == 1) {
                            int rand = Math.abs(GameScreen.random.nextInt() % 6);
                            setMessage(null, Strings.strings[180 + rand]);
                            showRightIcon = true;
                            showLeftIcon = false;
                        } else {
                            showLeftIcon = false;
                            showRightIcon = false;
                            ++step;
                        }
                    }
                    loadParams();
                    // Stage 7 starts the countdown at 0 and shows strings 191–194 for a second
                    // each; other stages start at 3 and show only 194 for one second.
                    countdownPhase = (stage == 7 ? 0 : 3);
                    countdownLabel = disposeLabel(countdownLabel);
                    countdownLabel = new Rand(Strings.strings[191 + countdownPhase], 0);

                    game.update(deltaT, keyState, pressedKeys, releasedKeys);
                    ++step;
                    needsRepaint = true;
                    return;
                }
                if (step == 1) {
                    if ((pressedKeys & 144) != 0) {
                        disposeRowLabels();

                        showLeftIcon = false;
                        showRightIcon = false;
                        // Play time is measured from startTime; it is set again when the countdown
                        // ends.
                        GameScreen.startTime = System.currentTimeMillis();
                        GameScreen.topBarHeight = 0;
                        ++step;
                        return;
                    }
                    return;
                }
                if (step == 2) {
                    // Each full second advances the label; countdownTimer gains deltaT only on
                    // ticks without a change, so time beyond 1000 ms is dropped.
                    if (countdownTimer >= 1000) {
                        countdownTimer = 0;
                        if (++countdownPhase >= 4) {
                            countdownLabel = disposeLabel(countdownLabel);
                            countdownPhase = 0;

                            showRightIcon = false;
                            showLeftIcon = true;
                            GameScreen.startTime = System.currentTimeMillis();
                            eventType = 0;
                            eventTimer = 0;
                            ++step;
                            return;
                        }
                        countdownLabel = disposeLabel(countdownLabel);
                        countdownLabel = new Rand(Strings.strings[191 + countdownPhase], 0);

                        return;
                    }
                    countdownTimer += deltaT;
                }
                return;
            }
            // Step 4 waits for confirm on the result message, then turns the outcome into ranking
            // changes.
            eventTimer += deltaT;
            if ((pressedKeys & 144) == 0) {
                return;
            }
            disposeRowLabels();

            // Delta per ranking entry: entry 0 gets the race total only for event 3, clamped at 0.
            int[] counts = new int[values.length];
            if (eventType == 3) {
                counts[0] = GameScreen.speedUps + GameScreen.boostCount - GameScreen.brakeCount - GameScreen.bonusTotal + GameScreen.collisions;
            }
            if (counts[0] < 0) {
                counts[0] = 0;
            }
            // Event 4 has already credited reward, so it adds nothing more here.
            if (eventType != 4) {
                // spread the opponents' scores over free slots, skipping the player's slot 0
                for (int i = 0; i < GameScreen.carLayouts[difficulty][stage + 1][0]; ++i) {
                    // Picks slot 1–6 at random; taken slots are probed forward, wrapping and
                    // skipping slot 0, e.g. 6 taken → tries 1.
                    int pos = Math.abs(GameScreen.random.nextInt() % (values.length - 1)) + 1;

                    int offset = 0;
                    if (counts[pos] != 0) {
                        for (offset = 1; offset < values.length && ((pos + offset) % values.length == 0 || counts[(pos + offset) % values.length] != 0); ++offset) {
                        }
                    }
                    counts[(pos + offset) % values.length] = GameScreen.cars[i + 1].score + 200;
                }
                applyScores(counts);
            }
            endGame();
            saveParams();
            // Demo builds go to the link screen with bonusEnabled; full builds show the ranking,
            // whose back key returns to stage select.
            if (!GMidlet.fullVersion) {
                bonusEnabled = true;
                setScreen(33, null, null);
                return;
            }
            savedScreen = 6;
            setScreen(9, null, Strings.strings[22]);
            return;
        }
    } catch (Exception excep) {
        excep.printStackTrace();
    }
  }

  private static void applyLevel(int statIndex, int levelIndex, boolean apply) {
    // Buying sets the 1-based level and charges its full cost; selling clears the level and
    // refunds half that level's cost (integer division, e.g. 5000 → 2500).
    if (apply) {
      statLevels[statIndex] = levelIndex + 1;
      applyScoreDelta(-statCosts[statIndex][levelIndex]);
    } else {
      statLevels[statIndex] = 0;
      applyScoreDelta(statCosts[statIndex][levelIndex] / 2);
    }
    // Both paths pass through applyScoreDelta, so the ranking order may change.
    recalcScores();
  }

  // adds a delta to the player's score
  private static void applyScoreDelta(int delta) {
    // Only entry 0 changes, so the ranking is re-sorted around the new balance.
    int[] deltas = new int[values.length];
    deltas[0] = delta;
    applyScores(deltas);
  }

  // apply scores and update the ranking order and rank changes
  private static void applyScores(int[] deltas) {
    // Arrays of the wrong size are ignored.
    if (deltas == null || deltas.length != values.length) {
      return;
    }
    // First pass adds the deltas and records each entry's current position in rankChanges.
    for (byte b = 0; b < values.length; b++) {
      values[b] += deltas[b];
      rankChanges[order[b]] = b;
    }
    // Insertion sort by descending value; the strict < keeps tied entries in their previous order.
    for (int i = 1; i < order.length; i++) {
      byte entry = order[i];
      int j = i - 1;
      while (j >= 0 && values[order[j]] < values[entry]) {
        order[j + 1] = order[j];
        j--;
      }
      order[j + 1] = entry;
    }
    // Old position minus new position: positive means the entry moved up, e.g. from 6 to 4 gives
    // 2; entries that did not move get 0, so every call replaces the previous changes.
    for (byte b = 0; b < values.length; b++) {
      rankChanges[order[b]] = (byte) (rankChanges[order[b]] - b);
    }
  }

  private final void updateBuy() {

    // In upgrade mode the owned level means selling it; any other level means buying and replacing
    // the owned one.
    boolean upgrading = true;
    switch (gameMode) {
      case 28: {
        upgrading = statLevels[selectedStat] - 1 != selectedLevel;
        break;
      }
      default:
        break;
    }
    if (step == 0) {

      if (gameMode == 28) {
        if (upgrading) {
            // The message previews the balance after buying: balance + half the owned level's cost
            // − the new cost.
            setMessage(Strings.strings[35], Strings.strings[195] + statNames[selectedStat] + " " + statLabels[selectedStat][selectedLevel] + ". " + Strings.strings[196] + statCosts[selectedStat][selectedLevel] + Strings.strings[203] + (statLevels[selectedStat] > 0 ? "\n" + Strings.strings[197] + statNames[selectedStat] + " " + statLabels[selectedStat][statLevels[selectedStat] - 1] + Strings.strings[198] + (statCosts[selectedStat][statLevels[selectedStat] - 1] >> 1) + Strings.strings[203] : "") + " " + Strings.strings[199] + (values[0] + (statLevels[selectedStat] > 0 ? (statCosts[selectedStat][statLevels[selectedStat] - 1] >> 1) : 0) - statCosts[selectedStat][selectedLevel]) + Strings.strings[203] + " " + Strings.strings[200]);
        } else {
            setMessage(Strings.strings[36], Strings.strings[197] + statNames[selectedStat] + " " + statLabels[selectedStat][selectedLevel] + Strings.strings[198] + (statCosts[selectedStat][selectedLevel] >> 1) + Strings.strings[203] + " " + Strings.strings[199] + (values[0] + (statCosts[selectedStat][selectedLevel] >> 1)) + Strings.strings[203] + Strings.strings[200]);
        }
      } else if (stage == 7) {
        setMessage(Strings.strings[170], Strings.strings[204] + price + Strings.strings[203] + "\n" + Strings.strings[205] + reward + Strings.strings[203] + "\n" + Strings.strings[206] + values[0] + Strings.strings[203]
              + "\n"
              + "\n" + (price <= values[0] ? Strings.strings[207] : Strings.strings[208]));
      } else {
        setMessage(Strings.strings[37], Strings.strings[201] + stagePrices[stage] + Strings.strings[203] + "\n" + Strings.strings[202]);
      }

      needsRepaint = true;
      step++;
    }
    scrollList(rowLabels, visibleRows);
    // gameMode also names the screen that opened this one.
    if ((pressedKeys & 144) != 0) {
      switch (gameMode) {
        case 6: {
            if (stage == 7) {
              if (price <= values[0]) {
                applyScoreDelta(-price);
                releaseLabels();
                setScreen(3, Strings.strings[21], null);
                headerLabel = null;
                headerLabel = new Rand(Strings.strings[51], 1);
                saveParams();
              }
            } else if (values[0] >= stagePrices[stage]) {
              // Stage select opens this only for stage maxUnlocked + 1, so the increment unlocks
              // exactly that stage.
              maxUnlocked++;
              applyScoreDelta(-stagePrices[stage]);
              balanceValueLabel = new Rand("" + values[0], 1);
              setTitles(Strings.strings[21], Strings.strings[22]);
              setMessage(Strings.strings[1], Strings.strings[171 + stage]);
              // Returning by assigning screen keeps step non-zero, so stage select does not rerun
              // its set-up; its labels are refreshed here by hand.
              screen = gameMode;
              saveParams();
            }
            break;
        }
        case 28: {
                // Buying over an owned level first refunds half of it, then charges the new one;
                // e.g. owning level 1 (1000) of stat 1 and buying level 2 (5000) nets 500 − 5000 =
                // −4500.
                if (upgrading && statLevels[selectedStat] > 0) {
                  applyLevel(selectedStat, statLevels[selectedStat] - 1, false);
                }
                applyLevel(selectedStat, selectedLevel, upgrading);
                setTitles(upgrading ? Strings.strings[34] : Strings.strings[33], Strings.strings[22]);
                refreshUpgradeLabels();
                balanceValueLabel = new Rand("" + values[0], 1);
                subtitleLabel = new Rand(statNames[selectedStat], 0);
                screen = gameMode;
                saveParams();
                break;
        }
        default:
            break;
      }
      needsRepaint = true;
      return;
    }
    // Back restores the opener's message and soft keys, which this screen overwrote, then switches
    // back directly.
    if ((pressedKeys & 32) != 0) {
      switch (gameMode) {
        case 6: {
          if (stage == 7) {
            setMessage(Strings.strings[1], Strings.strings[171 + stage]);
            setTitles(Strings.strings[21], Strings.strings[22]);
          } else {
            setTitles(Strings.strings[29], Strings.strings[22]);
            setMessage(Strings.strings[1], Strings.strings[98] + Strings.strings[99] + stagePrices[stage]);
          }
          break;
        }
        case 28: {
          setTitles(upgrading ? Strings.strings[33] : Strings.strings[34], Strings.strings[22]);
          subtitleLabel = new Rand(statNames[selectedStat], 0);
          refreshUpgradeLabels();
          break;
        }
        default:
          break;
      }
      screen = gameMode;
      needsRepaint = true;
    }
  }

  private final void updateUpgrades() {
    try {
        if (step == 0) {
            selectedLevel = 0;
            selectedStat = 0;

            setTitles(Strings.strings[33], Strings.strings[22]);
            costLabels = new Rand[3];
            subtitleLabel = new Rand(statNames[selectedStat], 0);
            statTitle = new Rand(Strings.strings[94], 1);

            balanceLabel = new Rand(Strings.strings[73], 1);
            budgetCaption = new Rand(Strings.strings[72], 1);
            costLabel = new Rand("" + statCosts[selectedStat][selectedLevel], 1);
            balanceValueLabel = new Rand("" + values[0], 1);

            createBonusLabels();

            if (levelImages[0] == null) {
              loadImages();
            }
            refreshUpgradeLabels();
            step++;
            needsRepaint = true;
            return;
        }
        scrollList(rowLabels, visibleRows);
        // Back frees the upgrade labels, returns to stage select and saves.
        if ((pressedKeys & 32) != 0) {
            subtitleLabel = null;
            statTitle = null;
            balanceLabel = null;
            budgetCaption = null;
            budgetLabel = null;
            costLabel = null;
            balanceValueLabel = null;
            bonusLabels = disposeLabels(bonusLabels);
            costLabels = null;
            disposeRowLabels();
            setScreen(6, Strings.strings[21], null);
            saveParams();
        }
        // Stat changes (2052 / 8200) wrap over the five stats and restart at level 1; level
        // changes (513 / 32770) wrap over the three levels.
        if ((pressedKeys & 2052) != 0) {
            --selectedStat;
            if (selectedStat < 0) {
              selectedStat = statCount - 1;
            }
            selectedLevel = 0;
            refreshUpgradeLabels();
            subtitleLabel = new Rand(statNames[selectedStat], 0);
            needsRepaint = true;
        }
        if ((pressedKeys & 8200) != 0) {
            ++selectedStat;
            if (selectedStat >= statCount) {
              selectedStat = 0;
            }
            selectedLevel = 0;
            refreshUpgradeLabels();
            subtitleLabel = new Rand(statNames[selectedStat], 0);
            needsRepaint = true;
        }
        if ((pressedKeys & 513) != 0) {
            --selectedLevel;
            if (selectedLevel < 0) {
              selectedLevel = 2;
            }
            refreshUpgradeLabels();
            needsRepaint = true;
        }
        if ((pressedKeys & 32770) != 0) {
            ++selectedLevel;
            if (selectedLevel >= 3) {
              selectedLevel = 0;
            }
            refreshUpgradeLabels();
            needsRepaint = true;
        }
        if ((pressedKeys & 144) != 0) {
            if (pendingSubtitleLabel != null) {
              // gameMode 28 makes the buy screen come back here.
              gameMode = 28;
              setScreen(29, Strings.strings[24], Strings.strings[25]);
            }
        }
    } catch (Exception excep) {
        excep.printStackTrace();
    }
  }

  private static void refreshUpgradeLabels() {
    costLabel = new Rand("" + statCosts[selectedStat][selectedLevel], 1);
    if (selectedLevel < 0) {
      selectedLevel = 2;
    }
    if (selectedLevel >= 3) {
      selectedLevel = 0;
    }
    disposeRowLabels();
    rowLabels = new Rand[3];
    for (int l = 0; l < 3; l++) {
      rowLabels[l] = new Rand(statLabels[selectedStat][l], 1);
    }
    for (int l = 0; l < 3; l++) {
      costLabels[l] = new Rand("" + statCosts[selectedStat][l], 1);
    }
    scrollIndex = 0;
    visibleRows = 0;

    // Right soft key: strings[34] for the owned level, none when the browsed level costs more than
    // the balance, strings[33] otherwise.
    if (statLevels[selectedStat] - 1 == selectedLevel) {
        setTitles(Strings.strings[34], Strings.strings[22]);
    } else if (statCosts[selectedStat][selectedLevel] > values[0]) {
        setTitles(null, Strings.strings[22]);
    } else {
        setTitles(Strings.strings[33], Strings.strings[22]);
    }
    // Budget preview using the browsed level in place of the selected stat's owned one, with the
    // same formula as recalcBudget.
    int total = 50;
    for (int m = 0; m < statCount; m++) {
      if (m == selectedStat) {
        total += statWeights[m] * (selectedLevel + 1) / 3;
      } else if (statLevels[m] > 0) {
        total += statWeights[m] * statLevels[m] / 3;
      }
    }
    budgetLabel = new Rand("" + total, 1);
  }

  private static void recalcScores() {
    // For each bonus row, sums statBonuses[stat][row][level − 1] over owned stats; e.g. stat 0 at
    // level 3 and stat 2 at level 2 give rows 5, 1 + 2 = 3 and 0.
    for (int l = 0; l < 3; l++) {
      scoreTotals[l] = 0;
      for (int m = 0; m < statCount; m++) {
        if (statLevels[m] > 0) {
            scoreTotals[l] += statBonuses[m][l][statLevels[m] - 1];
        }
      }
    }
    recalcBudget();
    budgetLabel = new Rand("" + budget, 1);
  }

  private static void recalcBudget() {
    // 50 plus weight × level / 3 per owned stat, dividing per stat; e.g. stat 4 (weight 10) at
    // level 2 adds 6 and stat 0 (weight 5) at level 3 adds 5 → 61.
    budget = 50;
    for (int l = 0; l < statCount; l++) {
      if (statLevels[l] > 0) {
        budget += statWeights[l] * statLevels[l] / 3;
      }
    }
  }

  private void clearSavedScreen() {
    // Clears the return target so settings and the ranking no longer treat a game as paused.
    savedScreen = -1;
    savedStep = -1;
  }

  private void saveGameState() {
    // Freezes the game into the pause menu: stores screen, step and both soft-key texts, pauses
    // the GameScreen and stamps lastTick for the pause-time adjustment.
    lastTick = System.currentTimeMillis();
    savedScreen = screen;
    savedStep = step;
    // The two texts are stored crosswise, and updatePauseMenu passes them back to setTitles in
    // the matching order, so each returns to its own side.
    savedTitle = pendingSubtitle;
    savedSubtitle = pendingTitle;
    pauseIndex = 0;

    game.pause();
    setScreen(23, Strings.strings[21], null);
  }

  private final void updatePauseMenu() {
    if (step == 0) {
      step++;

      needsRepaint = true;
      pauseItems[1] = Strings.strings[13] + (musicOn ? Strings.strings[14] : Strings.strings[15]);
      pauseItems[2] = Strings.strings[12] + (hintsOn ? Strings.strings[14] : Strings.strings[15]);

      pauseItems[3] = Strings.strings[6];
      setListItems(pauseItems, pauseIndex);
      infoLabel = new Rand(Strings.strings[16], 0);
      return;
    }
    // While paused, each tick moves GameScreen.startTime forward by the time since lastTick, so
    // time spent here does not count against the stage limit; e.g. 5 s paused → startTime + 5000.
    if (game.paused) {
      long stamp = System.currentTimeMillis();
      GameScreen.startTime += stamp - lastTick;
      lastTick = stamp;
    }
    updateListSelection();
    if ((pressedKeys & 144) != 0) {
      pauseIndex = listIndex;

      switch (pauseIndex) {
        case 0: {
          // Resume assigns screen and step directly instead of using setScreen, so the paused
          // screen continues from its saved step without re-initialising.
          screen = savedScreen;
          step = savedStep;
          clearSavedScreen();

          needsRepaint = true;
          game.resume();
          setTitles(savedTitle, savedSubtitle);
          return;
        }
        case 1: {
          musicOn = !musicOn;

          pauseItems[1] = Strings.strings[13] + (musicOn ? Strings.strings[14] : Strings.strings[15]);

          setListItems(pauseItems, pauseIndex);

          needsRepaint = true;
          return;
        }
        case 2: {
          hintsOn = !hintsOn;

          pauseItems[2] = Strings.strings[12] + (hintsOn ? Strings.strings[14] : Strings.strings[15]);

          // Turning hints off also collapses the top bar.
          if (!hintsOn) {
            GameScreen.topBarHeight = 0;
          }
          setListItems(pauseItems, pauseIndex);
          needsRepaint = true;
          return;
        }
        default:
            break;
      }

      // The last option quits: the tutorial ends at once, while a stage goes through the
      // confirmation on screen 24.
      if (savedScreen == 13) {
        disposeRowLabels();
        endGame();
        clearSavedScreen();
        setScreen(11, null, null);
      } else {
        setScreen(24, Strings.strings[21], Strings.strings[22]);
      }
    }
  }
}
