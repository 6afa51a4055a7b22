/*
 * Runs the game's whole front end on one thread: a frame loop turns platform key events into
 * per-frame pressed and released bit masks, advances the current screen's state machine, and
 * repaints it. The static `screen` picks which update and draw pair runs, and `stage` counts steps
 * inside that screen. `setScreen` always resets `stage` to 0, so each screen builds its labels on
 * its first update and reads keys on later ones. Player progress, shop purchases, settings and the
 * ranking table live in static arrays that `readParams` and `writeParams` store in one record. The
 * race and tutorial screens hand the play itself to a `GameResources` instance, then move on to
 * the pause, result, ranking, shop and link screens.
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

/**
 * Nearly all state is static and shared by the update and draw methods. The instance fields hold
 * menu cursor memories and the snapshot that lets the pause menu return to a running screen.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
   static int levelIndex = 0;
   /**
    * Money needed to unlock each of the eight level indices. Index 7 is never unlocked with this
    * table. Instead its entry is multiplied by `baseScore` to give `cost`, so a baseScore of 60
    * makes that level cost 6000.
    */
   static final int[] levelCosts = new int[]{0, 2000, 3000, 4000, 5000, 6000, 7000, 100};
   /**
    * Highest level index the player may start directly. A level one above it can be bought, and
    * anything higher shows only the locked text.
    */
   static int unlockedLevel = 0;
   /**
    * Entry fee and winnings for level index 7. Both are computed in `updateLevelSelect` and used
    * by `updateUpgrade` and the event 4 message.
    */
   static int cost;
   static int bonus;
   static TextRenderer countdownLabel = null;
   /**
    * Countdown state for race stage 2: `phase` picks the countdown text, and `timer` collects
    * milliseconds until the next one-second tick.
    */
   static int phase = 0;
   static int timer = 0;
   static boolean adShown = false;
   /**
    * Byte sizes of the packed resources "d0" to "d3". `loadImage` allocates exactly this many
    * bytes for the resource it caches.
    */
   private static final int[] imageSizes = new int[]{19964, 4011, 19770, 2636};
   /**
    * Keys that went down since the previous frame, found by comparing `heldKeys` with `prevKeys`
    * once per frame.
    */
   private static int pressedKeys = 0;
   /**
    * Keys that went up since the previous frame, derived the same way as `pressedKeys`.
    */
   private static int releasedKeys = 0;
   /**
    * Keys currently down as reported by the platform. `keyPressed` replaces the whole mask, so
    * only the latest key counts as held.
    */
   private static int heldKeys = 0;
   /**
    * The held mask seen by the previous edge computation. It is the baseline for the next pressed
    * and released masks.
    */
   private static int prevKeys = 0;
   /**
    * Keys released before any frame had seen them held. A non-empty value clears `heldKeys` right
    * after the edges are computed, so a quick tap still counts as one press.
    */
   private static int pendingKeys = 0;
   /**
    * While positive, `keyPressed` and `keyRepeated` ignore input. The run loop lowers it by one
    * each iteration.
    */
   private static int inputLock = 0;
   /**
    * Current screen id. `updateScreen` and `render` switch on it, and -1 ends the run loop.
    */
   private static int screen = 0;
   /**
    * Step counter within the current screen. 0 always means the screen has not been set up yet.
    */
   private static int stage = 0;
   boolean paused = false;
   static boolean needRepaint = false;
   private static String leftCaption = null;
   private static String rightCaption = null;
   static boolean suspended = false;
   /**
    * Bytes of the one packed resource currently cached. `loadedImageIndex` names which resource
    * they hold.
    */
   private static byte[] imageBytes;
   private static int loadedImageIndex = -1;
   static String enteredCode = "";
   static boolean codeUnlocked = false;
   /**
    * Screen that purchase screen 29 returns to. It is 6 for level unlocks and level 7, and 28 for
    * shop items, and it also decides how 29 reads its keys.
    */
   public static byte nextScreen = 2;
   /**
    * Set when `GMidlet.siteUrl` exists. The main menu then has seven entries, and entry 5 opens
    * the link screen instead of exit.
    */
   public static boolean hasUrl = false;
   public static boolean linkFailed = false;
   /**
    * True only while `openUrl` runs, so a `hideNotify` during the call does not mark the canvas
    * suspended.
    */
   public static boolean connecting = false;
   static int lineHeight = TextRenderer.lineHeights[1];
   /**
    * Milliseconds left on the loading splash, counted down by frame time in `updateLoading`.
    */
   private static int delayMs;
   /**
    * First visible row of a scrolling list. For paged help text it is a page index into
    * `pageStarts` instead.
    */
   public static int scrollPos = 0;
   private static Image splash;
   private static Image scrollArrow;
   private static Image moveArrows;
   private static Image rankIcons;
   static Image sideTab;
   static Image checkMark;
   static Image sliderImage;
   static Image sideImage;
   static Image iconStrip;
   /**
    * Drawn under a passenger who was run over (Creature.paintFront).
    */
   static Image shadowImage;
   private static GameResources game;
   static String[] categoryNames = new String[]{StringLoader.strings[73], StringLoader.strings[77], StringLoader.strings[81], StringLoader.strings[85], StringLoader.strings[89]};
   public static final int categoryCount = categoryNames.length;
   static Image[] categoryImages = new Image[categoryCount];
   /**
    * Per shop category, 0 when nothing is owned, or the owned item's index plus one. Only one item
    * per category can be owned at a time.
    */
   public static int[] categoryProgress = new int[categoryCount];
   /**
    * Star totals for the three ratings, summed by `recalcCosts` from `effectTable` over the owned
    * items.
    */
   public static int[] totals = new int[3];
   /**
    * Fare per passenger, shown as the car score on level select: 50 plus each owned category's
    * weight times its progress divided by 3, in integer arithmetic.
    */
   public static int baseScore = 50;
   public static TextRenderer scoreValue;
   public static TextRenderer scoreLabel;
   static int[] categoryWeights = new int[]{5, 5, 5, 5, 10};
   /**
    * Item prices indexed [category][item]. Selling an item refunds half its price.
    */
   static final int[][] prices = new int[][]{{40000, 45000, 50000}, {500, 1000, 5000}, {20000, 30000, 35000}, {5000, 10000, 15000}, {100000, 150000, 200000}};
   static TextRenderer[] priceLabels;
   /**
    * Star contribution indexed [category][rating][item]. For example, owning category 0 item 2
    * adds 5, 1 and 0 to the three ratings.
    */
   static final int[][][] effectTable = new int[][][]{{{1, 2, 5}, {0, 1, 1}, {0, 0, 0}}, {{0, 0, 0}, {0, 0, 0}, {1, 1, 2}}, {{0, 0, 0}, {1, 2, 3}, {0, 0, 0}}, {{0, 0, 0}, {0, 0, 1}, {1, 1, 1}}, {{0, 0, 0}, {0, 0, 0}, {1, 1, 2}}};
   static String[][] itemNames = new String[][]{{StringLoader.strings[74], StringLoader.strings[75], StringLoader.strings[76]}, {StringLoader.strings[78], StringLoader.strings[79], StringLoader.strings[80]}, {StringLoader.strings[82], StringLoader.strings[83], StringLoader.strings[84]}, {StringLoader.strings[86], StringLoader.strings[87], StringLoader.strings[88]}, {StringLoader.strings[90], StringLoader.strings[91], StringLoader.strings[92]}};
   static int category = 0;
   static int item = 0;
   static TextRenderer priceCaption;
   static TextRenderer priceValue;
   static TextRenderer moneyLabel;
   static TextRenderer moneyValue;
   static TextRenderer[] starLabels;
   int menuChoice = 0;
   static String[] menuItems;
   int menuScroll = 0;
   static String[] levelMenu = new String[]{StringLoader.strings[162], StringLoader.strings[18]};
   int selectedOption = 0;
   static final String[] helpItems = new String[]{StringLoader.strings[4], StringLoader.strings[20]};
   static String[] wrappedText = null;
   static int[] pageStarts = null;
   int settingIndex = 0;
   static String[] settingLabels = new String[]{null, null, null};
   static TextRenderer[] statNameLabels;
   static TextRenderer[] statValueLabels;
   /**
    * Initial ranking order. Entry ids 1 to 6 come first, then id 0, which is the player's money
    * entry.
    */
   static final byte[] statOrder = new byte[]{1, 2, 3, 4, 5, 6, 0};
   /**
    * Entry ids in ranking order, highest value first. It is kept sorted by `applyStats`.
    */
   static byte[] sortedStats = new byte[statOrder.length];
   /**
    * Per entry id, the old position minus the new one after the last `applyStats`. A positive
    * value means the entry moved up the ranking.
    */
   static byte[] statMoves = new byte[]{0, 0, 0, 0, 0, 0, 0};
   /**
    * Starting values per entry id. Index 0 is the player's money, and every purchase or reward
    * goes through `applyStats` to change it.
    */
   static final int[] statDefaults = new int[]{0, 99250, 54300, 12725, 5750, 5645, 1250};
   static int[] statValues = new int[statDefaults.length];
   public static int difficulty = 0;
   public static boolean musicOn;
   public static boolean hintsOn = true;
   /**
    * Screen to return to, or -1. The pause snapshot sets it, and so do the main menu and race end
    * so the ranking knows where back leads.
    */
   int savedScreen = -1;
   int savedSub = -1;
   String savedRightCaption = null;
   String savedLeftCaption = null;
   int pauseIndex = 0;
   static String[] pauseItems = new String[]{StringLoader.strings[17], StringLoader.strings[3], StringLoader.strings[12], StringLoader.strings[6]};
   /**
    * Vertical offset of the header rule lines and of the content below them.
    */
   static final int topMargin = TextRenderer.lineHeights[0] - 2;
   static int visibleRows = 1;
   /**
    * Height of the pause menu panel: one line per `pauseItems` entry plus two. `drawPauseMenu`
    * centres the list in it.
    */
   static final int panelHeight = TextRenderer.getLineHeightOf(0) * (pauseItems.length + 2);
   static TextRenderer[] menuLabels;
   static int cursor;
   static TextRenderer centerLabel;
   static TextRenderer pauseTitle;
   static TextRenderer headerLabel;
   static TextRenderer[] optionLabels;
   static TextRenderer topLabel;
   static TextRenderer bottomLabel;
   static boolean showPanel = false;
   static boolean showMessage = false;
   /**
    * Time of the last pause snapshot. While the pause menu is open, the race start time is shifted
    * by the time spent paused.
    */
   static long stateTime = 0L;
   public static int[] hitCounts = new int[3];
   public static int event = -1;
   public static int eventTimer = 0;
   public static boolean overlayActive = false;

   /**
    * Sets up star totals, score and the main menu entries before the first frame runs.
    */
   private final void init() {
      stateTime = 0L;
      recalcCosts();
      initMenuItems();
   }

   private static void initMenuItems() {
      // With a site URL, entry 5 is the link item and exit moves to entry 6. `updateMainMenu`
      // branches on `hasUrl` to match.
      if (GMidlet.siteUrl != null) {
         hasUrl = true;
         menuItems = new String[7];
         menuItems[5] = StringLoader.strings[19];
         menuItems[6] = StringLoader.strings[5];
      } else {
         menuItems = new String[6];
         menuItems[5] = StringLoader.strings[5];
      }

      menuItems[0] = StringLoader.strings[1];
      menuItems[1] = StringLoader.strings[2];
      menuItems[2] = StringLoader.strings[3];
      menuItems[3] = StringLoader.strings[4];
      menuItems[4] = StringLoader.strings[11];
   }

   public static void clearRepaint() {
      needRepaint = false;
   }

   // Maps a device key code to the internal key bit mask.
   private static int keyToMask(int k) {
      int mask;
      // Each known key code maps to one bit. Key codes 48 to 57 are the characters '0' to '9'. '1'
      // to '9' get bits 8 to 16 and '0' gets bit 17, which is why 261888 covers every digit.
      // Unknown codes give 0, so they have no effect.
      switch(k) {
      case -22:
         mask = 16;
         break;
      case -21:
         mask = 32;
         break;
      case -20:
         mask = 128;
         break;
      case -10:
         mask = 64;
         break;
      case -6:
         mask = 2;
         break;
      case -5:
         mask = 8;
         break;
      case -2:
         mask = 4;
         break;
      case -1:
         mask = 1;
         break;
      case 35:
         mask = 524288;
         break;
      case 42:
         mask = 262144;
         break;
      case 48:
         mask = 131072;
         break;
      case 49:
         mask = 256;
         break;
      case 50:
         mask = 512;
         break;
      case 51:
         mask = 1024;
         break;
      case 52:
         mask = 2048;
         break;
      case 53:
         mask = 4096;
         break;
      case 54:
         mask = 8192;
         break;
      case 55:
         mask = 16384;
         break;
      case 56:
         mask = 32768;
         break;
      case 57:
         mask = 65536;
         break;
      default:
         mask = 0;
      }

      return mask;
   }

   MainCanvas() {
      super(false);
      this.setFullScreenMode(true);
      this.paused = false;
      this.init();
   }

   /**
    * The platform calls this when the canvas becomes visible again. Sound and gameplay come back
    * through `resume`.
    */
   protected final void showNotify() {
      this.resume();
   }

   protected final void hideNotify() {
      // The canvas is marked suspended unless a link is being opened. A suspended canvas waits for
      // a key in `handleResume` before sound restarts.
      this.pause();
      if (!connecting) {
         suspended = true;
      }

   }

   public final void resume() {
      if (this.paused) {
         this.paused = false;
         needRepaint = true;
      }

      // Music is only resumed on menu-type screens: not the title (0), not a race (3) and not the
      // pause menu (23). While suspended, resume waits for `handleResume`, and `resumeGameplay` is
      // skipped too.
      if (SoundManager.isEnabled() && screen >= 1 && screen != 3 && screen != 23) {
         if (suspended) {
            return;
         }

         SoundManager.resumeAll();
      }

      resumeGameplay();
   }

   public final void pause() {
      // Pausing while suspended is skipped so a second hide event does not pause twice. For a
      // running race or tutorial it also takes the pause menu snapshot.
      if (!this.paused && !suspended) {
         SoundManager.pauseAll();
         this.paused = true;
         this.saveIfPlaying();
      }

   }

   protected final void keyPressed(int key) {
      if (inputLock <= 0) {
         int mask = keyToMask(key);
         // The new key replaces the held mask instead of adding to it.
         heldKeys = mask;
         // If the new key shares bit 16 or 32 (key codes -22 and -21) with the previous frame's
         // keys, `prevKeys` is cleared. The next edge computation then treats the held key as
         // freshly pressed.
         if ((heldKeys & prevKeys & 48) != 0) {
            pressedKeys = 0;
            prevKeys = 0;
         }

      }
   }

   protected final void keyRepeated(int key) {
      if (inputLock <= 0) {
         heldKeys = keyToMask(key);
      }

   }

   protected final void keyReleased(int key) {
      // If the last frame already saw this key held, its bit is dropped now. Otherwise the press
      // would be lost, so the key is recorded as pending. The next frame then reports it pressed
      // once before clearing `heldKeys`.
      if ((prevKeys & keyToMask(key)) != 0) {
         heldKeys = heldKeys & ~keyToMask(key);
      } else {
         pendingKeys |= keyToMask(key);
      }

   }

   private void handleResume() {
      // Once suspended, any pressed key resumes. The keys are then cleared so the waking key does
      // not also act on the current screen.
      if (suspended) {
         if (pressedKeys != 0) {
            suspended = false;
            this.resume();

            // Yields repeatedly to let other threads settle before the menu music restarts.
            for(int i = 0; i < 50; ++i) {
               Thread.yield();
            }

            if (SoundManager.isEnabled() && screen >= 1 && screen != 3 && screen != 23) {
               SoundManager.play(0);
            }

            heldKeys = 0;
            releasedKeys = 0;
            pressedKeys = 0;
         }

         needRepaint = true;
      }

   }

   private static void drawPauseOverlay(Graphics g) {
      if (suspended) {
         // Draws a white rounded box with two strings across the middle of the 128x149 screen,
         // sized for two lines of the small bold font plus 16 pixels.
         g.setClip(0, 0, 128, 149);
         Font f = Font.getFont(64, 1, 8);
         int h = f.getHeight();
         g.setColor(16777215);
         h = h * 2 + 16;
         g.fillRoundRect(4, 54, 120, h, 8, 8);
         g.setColor(8066);
         g.drawRoundRect(4, 54, 120, h, 8, 8);
         g.setFont(f);
         g.setColor(16569093);
         g.drawString(StringLoader.strings[26], 64, 74, 33);
         g.setColor(8066);
         g.drawString(StringLoader.strings[0], 64, 76, 17);
      }

   }

   public final void run() {
      // The loop runs until a screen sets `screen` to -1. Only the exit screen does that after
      // confirmation.
      screen = 0;
      stage = 0;
      long lastTime = System.currentTimeMillis();

      while(screen != -1) {
         long now;
         if (inputLock > 0) {
            --inputLock;
         }

         // `dt` is the full time since the previous iteration, including the sleep. Screens use it
         // for countdowns and game updates.
         long dt = System.currentTimeMillis() - lastTime;
         now = System.currentTimeMillis();
         lastTime = now;
         if (!this.paused) {
            needRepaint = false;
            this.handleResume();
            this.updateScreen((int)dt);
            // When a repaint is needed, `paint` computes the key edges. Otherwise they are
            // computed here, so the edges are derived exactly once per frame either way.
            if (needRepaint) {
               needRepaint = false;
               this.repaint();
               this.serviceRepaints();
            } else {
               // Pressed means held now but not before, and released means held before but not
               // now.
               pressedKeys = ~prevKeys & heldKeys;
               releasedKeys = prevKeys & ~heldKeys;
               prevKeys = heldKeys;
               if (pendingKeys != 0) {
                  heldKeys = 0;
               }

               pendingKeys = 0;
            }

            Thread.yield();

            // Keeps each frame at least 75 ms long.
            try {
               // Measures from the start of this frame. For example, if the update took 20 ms, the
               // thread sleeps 55 ms.
               now = System.currentTimeMillis() - lastTime;
               if (now < 75L) {
                  Thread.sleep(75L - now);
               }
            } catch (Exception e) {
            }
         } else {
            Thread.yield();
         }
      }

      // Leaving the loop stores progress one last time before the application is destroyed.
      saveParams();
      Thread.yield();
      GMidlet.app.destroyApp(true);
   }

   /**
    * Breaks text into lines narrower than `width` pixels in the given font and returns null for
    * null text. It honours '\n', breaks at the last space, and drops the space it breaks on.
    */
   private static String[] wrapText(String text, int width, int font) {
      if (text == null) {
         return null;
      }

      // The initial capacity guesses the line count from the width of '0'. The Vector grows by 10
      // when the guess is short.
      Vector lines = new Vector(text.length() / (width / TextRenderer.charWidth('0', font)), 10);
      int lineWidth = 0;
      int lineStart = 0;
      int lastSpace = 0;
      int pos = 0;
      char[] chars = text.toCharArray();
      byte[] widths = new byte[chars.length];
      // Character widths cached by high and low byte of the character.
      byte[][] widthCache = new byte[256][];

      for(int i = 0; i < chars.length; ++i) {
         char ch = chars[i];
         int high = ch >> 8;
         int low = ch & 255;
         byte[] page;
         // A zero entry means the character has not been measured, so each distinct character is
         // measured only once per call.
         if ((page = widthCache[high]) == null) {
            widthCache[high] = page = new byte[256];
         }

         if (page[low] == 0) {
            page[low] = (byte)TextRenderer.charWidth(ch, font);
         }

         widths[i] = page[low];
      }

      // Greedy pass: widths add up until the line reaches `width`. The line then ends at the last
      // space, or at the current character when the line has no space.
      while(pos < chars.length) {
         char ch;
         // A newline ends the line without adding its own character. The next line starts right
         // after it with width 0.
         if ((ch = chars[pos]) == '\n') {
            lines.addElement(new String(chars, lineStart, pos - lineStart));
            ++pos;
            lastSpace = pos;
            lineStart = pos;
            lineWidth = 0;
            continue;
         }

         if (ch == ' ') {
            lastSpace = pos;
         }

         if ((lineWidth += widths[pos]) >= width) {
            // Breaking at a space: the line ends before the space, and the next one starts after
            // it. With width-6 characters and width 123, the 21st character reaches 126. If the
            // last space was at position 15, the line is characters 0 to 14 and the next starts at
            // 16.
            if (lastSpace != lineStart) {
               lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
               lastSpace = lineStart = lastSpace + 1;
            } else {
               // Punctuation is kept on the current line.
               if (pos + 1 < chars.length) {
                  if (chars[pos] == '.') {
                     ++pos;
                     continue;
                  }

                  if (chars[pos] == ',') {
                     ++pos;
                     continue;
                  }

                  if (chars[pos] == '!') {
                     ++pos;
                     continue;
                  }

                  if (chars[pos] == '?') {
                     ++pos;
                     continue;
                  }

                  if (chars[pos] == ')') {
                     ++pos;
                     continue;
                  }

                  if (chars[pos] == ';') {
                     ++pos;
                     continue;
                  }

                  if (chars[pos] == ':') {
                     ++pos;
                     continue;
                  }
               }

               // With no space to break at, the line ends before the current character, which
               // starts the next line.
               lines.addElement(new String(chars, lineStart, pos - lineStart));
               lineStart = pos;
               lastSpace = pos;
            }

            lineWidth = 0;

            // The new line's width is recounted from its start up to and including the current
            // character, so the overflowing characters are carried over.
            for(int i = lineStart; i <= pos; ++i) {
               lineWidth += widths[i];
            }

            ++pos;
            continue;
         }

         ++pos;
      }

      // Whatever remains after the last break becomes the final line. An empty text therefore
      // gives an empty array.
      if (lineStart < text.length()) {
         lines.addElement(new String(chars, lineStart, chars.length - lineStart));
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)lines.elementAt(i);
      }

      lines.removeAllElements();
      return result;
   }

   public final void paint(Graphics g) {
      // Edges are computed at paint time as well, so a screen that requested the repaint sees
      // fresh pressed and released masks on its next update.
      pressedKeys = ~prevKeys & heldKeys;
      releasedKeys = prevKeys & ~heldKeys;
      prevKeys = heldKeys;
      if (g != null) {
         // All drawing is confined to the 128x149 area that every layout constant assumes.
         g.setClip(0, 0, 128, 149);
         g.clipRect(0, 0, 128, 149);
         if (!this.paused) {
            this.render(g);
            // The suspended overlay is drawn over the screen so it shows until a key resumes.
            drawPauseOverlay(g);
         }
      }

      if (pendingKeys != 0) {
         heldKeys = 0;
      }

      pendingKeys = 0;
   }

   public final void commandAction(Command c, Displayable d) {
   }

   private void saveIfPlaying() {
      // Only the race (3) and the tutorial (13) have a game to snapshot. The snapshot also
      // switches to the pause menu.
      if ((screen == 3 || screen == 13) && game != null) {
         this.saveSnapshot();
      }

   }

   private static void resumeGameplay() {
      if ((screen == 3 || screen == 13) && game != null) {
         game.resume();
      }

   }

   /**
    * Replaces both soft-key captions. `leftCaption` is drawn at the bottom-left corner and
    * `rightCaption` at the bottom-right. A null argument hides that caption. It also clears the
    * in-game panel and message flags and requests a repaint.
    */
   private static void setLabels(String right, String left) {
      if (topLabel != null) {
         topLabel.clear();
      }

      topLabel = null;
      if (bottomLabel != null) {
         bottomLabel.clear();
      }

      bottomLabel = null;
      leftCaption = left;
      rightCaption = right;
      if (leftCaption != null) {
         topLabel = new TextRenderer(leftCaption, 1);
      }

      if (rightCaption != null) {
         bottomLabel = new TextRenderer(rightCaption, 1);
      }

      showPanel = false;
      showMessage = false;
      needRepaint = true;
   }

   private static void drawBottomBar(Graphics g) {
      g.setClip(0, 0, 128, 149);
      int halfW;
      int height;
      int y;
      // Menu screens show the two captions. During a race or the tutorial, halves of `sideTab` are
      // shown in the corners instead.
      if (screen != 3 && screen != 13) {
         if (leftCaption != null && topLabel != null) {
            topLabel.draw(g, 1, 151, 36);
         }

         if (rightCaption != null && bottomLabel != null) {
            bottomLabel.draw(g, 127, 151, 40);
         }
      } else {
         // `sideTab` holds two images side by side. Each corner shows one half by clipping to half
         // the width.
         halfW = sideTab.getWidth() >> 1;
         height = sideTab.getHeight();
         y = 149 - height - 1;
         // `&&` binds tighter than `||`, so this half shows when hints are on and a
         // message is up, or whenever an event is active.
         if (hintsOn && showMessage || event != 0) {
            int x = 128 - halfW - 1;
            g.setClip(x, y, halfW, height);
            g.drawImage(sideTab, x, y, 20);
         }

         if (showPanel) {
            g.setClip(1, y, halfW, height);
            g.drawImage(sideTab, 1 - halfW, y, 20);
         }
      }

   }

   /**
    * Switching screens always restarts at stage 0, so the target screen rebuilds its labels on its
    * next update.
    */
   private static void setScreen(int s, String right, String left) {
      screen = s;
      stage = 0;
      needRepaint = true;
      setLabels(right, left);
   }

   private final void updateScreen(int dt) {
      // Any exception from a screen is printed and swallowed, so the frame loop keeps running on
      // the same screen.
      try {
         switch(screen) {
         case 0:
            updateTitle();
            return;
         case 1:
            updateLoading(dt);
            return;
         case 2:
            this.updateMainMenu();
            return;
         case 3:
            // A running race repaints every frame whether or not its update asks for it.
            needRepaint = true;
            this.updateGameplay(dt);
            return;
         case 6:
            this.updateLevelSelect();
            return;
         case 9:
            this.updateRanking();
            return;
         case 10:
            this.updateOptions();
            return;
         case 11:
            this.updateHelpMenu();
            return;
         case 12:
            updateHelpText();
            return;
         case 13:
            this.updateTutorial(dt);
            return;
         case 22:
            updateCodeEntry();
            return;
         case 23:
            this.updatePauseMenu();
            return;
         case 24:
            this.updateQuit();
            return;
         case 25:
            updateExit();
            return;
         case 28:
            this.updateBuy();
            return;
         case 29:
            this.updateUpgrade();
            return;
         case 33:
            updateWebLink();
            return;
         case 34:
            updateResetConfirm();
            return;
         default:
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private final void render(Graphics g) {
      // At stage 0 a screen has not built its labels yet. Only the race and tutorial paint
      // anything then: a full fill with the centred loading label.
      if (stage == 0) {
         if (screen == 3 || screen == 13) {
            g.setColor(1376513);
            g.fillRect(0, 0, 128, 149);
            if (centerLabel != null) {
               centerLabel.draw(g, 64, 74 - (centerLabel.getLineHeight() >> 1), 17);
            }
         }

      } else {
         switch(screen) {
         case 0:
            this.drawTitle(g);
            break;
         case 1:
            drawSplash(g);
            break;
         case 2:
            this.drawMainMenu(g);
            break;
         case 3:
            this.drawGameplay(g);
            break;
         case 6:
            this.drawLevelSelect(g);
            break;
         case 9:
            this.drawRanking(g);
            break;
         case 10:
            this.drawOptions(g);
            break;
         case 11:
            this.drawHelpMenu(g);
            break;
         case 12:
            this.drawHelpText(g);
            break;
         case 13:
            this.drawTutorial(g);
            break;
         case 22:
            this.drawCodeEntry(g);
            break;
         case 23:
            this.drawPauseMenu(g);
            break;
         case 24:
            this.drawQuit(g);
            break;
         case 25:
            this.drawExit(g);
            break;
         case 28:
            this.drawShop(g);
            break;
         case 29:
            this.drawPurchase(g);
            break;
         case 33:
            this.drawWebLink(g);
            break;
         case 34:
            this.drawResetConfirm(g);
            break;
         default:
            break;
         }

         // Captions and side tabs are drawn last so they sit above the screen's content.
         if (stage != 0) {
            drawBottomBar(g);
         }

      }
   }

   private static void updateTitle() {
      // The first update resets the ranking to its defaults, then `loadParams` overwrites them
      // with any saved values.
      if (stage == 0) {
         ++stage;
         setMessage(null, StringLoader.strings[47]);
         setLabels(StringLoader.strings[24], StringLoader.strings[25]);

         for(int i = 0; i < statDefaults.length; ++i) {
            statValues[i] = statDefaults[i];
            sortedStats[i] = statOrder[i];
         }

         loadParams();
      } else if ((pressedKeys & 176) != 0) {
         if ((pressedKeys & 144) != 0) {
            musicOn = true;
         } else {
            musicOn = false;
         }

         setScreen(1, null, null);
         headerLabel = null;
         splash = null;
         needRepaint = true;
      }

   }

   private void drawBackground(Graphics g) {
      fillBackground(g);
      if (screen != 0) {
         drawTopLines(g);
      }

   }

   private static void drawTopLines(Graphics g) {
      int x1 = 5;
      int y = 4 + topMargin;
      int x2 = 123;
      g.setColor(16711680);
      g.drawLine(x1, y - 2, x2, y - 2);
      g.drawLine(x1, y + 2, x2, y + 2);
      g.setColor(16777215);
      g.drawLine(x1, y, x2, y);
      if (headerLabel != null) {
         headerLabel.draw(g, 64, 0, 17);
      }

   }

   private static void drawBackgroundImage(Graphics g, boolean withSplash) {
      fillBackground(g);
      if (sideImage != null) {
         // Anchor 40 is BOTTOM|RIGHT, so the side image sits in the bottom-right corner just above
         // the caption line.
         g.drawImage(sideImage, 128, 149 - lineHeight, 40);
      }

      if (withSplash && splash != null) {
         g.drawImage(splash, 64, 8, 17);
      }

   }

   private static void fillBackground(Graphics g) {
      g.setColor(1376513);
      g.fillRect(0, 0, 128, 149);
   }

   private final void drawTitle(Graphics g) {
      this.drawTextScreen(g);
   }

   private static void readParams(DataInputStream in) throws IOException {
      // Reads in exactly the order `writeParams` writes. Changing either method means changing
      // both, or older stored data will be misread.
      unlockedLevel = in.readInt();

      for(int i = 0; i < categoryCount; ++i) {
         categoryProgress[i] = in.readInt();
      }

      hintsOn = in.readBoolean();
      difficulty = in.readInt();

      // Each ranking entry is stored as a position byte, a movement byte and a value int, in index
      // order.
      for(int i = 0; i < statValues.length; ++i) {
         sortedStats[i] = in.readByte();
         statMoves[i] = in.readByte();
         statValues[i] = in.readInt();
      }

      // Star totals and score are derived data, so they are rebuilt from the loaded progress
      // rather than stored.
      recalcCosts();
   }

   private static void writeParams(DataOutputStream out) throws IOException {
      out.writeInt(unlockedLevel);

      for(int i = 0; i < categoryCount; ++i) {
         out.writeInt(categoryProgress[i]);
      }

      out.writeBoolean(hintsOn);
      out.writeInt(difficulty);

      for(int i = 0; i < statValues.length; ++i) {
         out.writeByte(sortedStats[i]);
         out.writeByte(statMoves[i]);
         out.writeInt(statValues[i]);
      }

   }

   /**
    * Reads record 1 of store "gazil2" if it exists, then always saves, so the store is rewritten
    * with the current format. Any failure is only logged, and fields read before it keep their new
    * values.
    */
   private static final void loadParams() {
      System.out.println("loadParams");

      try {
         RecordStore store = RecordStore.openRecordStore("gazil2", true);
         if (store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // The record bytes are already copied into the stream, so the store can be closed
            // before parsing.
            store.closeRecordStore();
            readParams(in);
            in.close();
         } else {
            store.closeRecordStore();
         }

         saveParams();
      } catch (Exception e) {
         System.out.println("E:loadParams" + e.getMessage());
      }

   }

   /**
    * Serialises the progress into memory first, so a failure while writing leaves the stored
    * record untouched.
    */
   private static void saveParams() {
      System.out.println("saveParams");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         writeParams(out);
         byte[] data = bytes.toByteArray();
         out.close();

         try {
            // Deleting the whole store first means the reopened store is empty, and `addRecord`
            // creates record 1 again. The `setRecord` branch only runs if the delete failed.
            RecordStore.deleteRecordStore("gazil2");
         } catch (Exception e) {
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
      } catch (Exception e) {
         System.out.println("E:saveParams" + e.getMessage());
      }

   }

   private static boolean readResource(byte[] buf, String name) {
      return readResourceInto(buf, name, 0) >= 0;
   }

   /**
    * Reads the named resource from the root of the application's resources into `buf` after
    * skipping `skip` bytes. It returns the byte count reached, or -1 on any exception.
    */
   private static int readResourceInto(byte[] buf, String name, int skip) {
      try {
         InputStream in = name.getClass().getResourceAsStream("/" + name);

         for(; skip > 0; skip = (int)(skip - in.skip(skip))) {
         }

         int off;
         int n;
         for(off = 0; off < buf.length && (n = in.read(buf, off, buf.length - off)) >= 0 && n < buf.length; off += n) {
         }

         in.close();
         return off;
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Splits one resource into consecutive chunks whose lengths come from `sizes`. It returns null
    * if anything throws.
    */
   public static byte[][] readResourceChunks(String name, short[] sizes) {
      try {
         InputStream in = name.getClass().getResourceAsStream("/" + name);
         byte[][] data = new byte[sizes.length][];

         for(int k = 0; k < data.length; ++k) {
            byte[] chunk = new byte[sizes[k]];

            int n;
            for(int off = 0; off < chunk.length && (n = in.read(chunk, off, chunk.length - off)) >= 0 && n < chunk.length; off += n) {
            }

            data[k] = chunk;
         }

         in.close();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Only one packed resource stays cached. Asking for another index discards the current bytes
    * and reads the new one in full. Callers therefore group their loads by index: `updateLoading`
    * uses only index 0 and `loadImages` only index 1.
    */
   public static final Image loadImage(int off, int count, int index) {
      if (loadedImageIndex != index) {
         imageBytes = null;
         imageBytes = new byte[imageSizes[index]];
         readResource(imageBytes, "d" + index);
         loadedImageIndex = index;
      }

      try {
         // Decodes the image stored in the slice starting at `off` with `count` bytes. For
         // example, (8020, 277, 0) uses bytes 8020 to 8296 of d0. It returns null when decoding
         // fails.
         return Image.createImage(imageBytes, off, count);
      } catch (Exception e) {
         return null;
      }
   }

   private static void drawSplash(Graphics g) {
      fillBackground(g);
      if (splash != null) {
         g.drawImage(splash, 64, 74, 3);
      }

      if (headerLabel != null) {
         headerLabel.draw(g, 64, 0, 17);
      }

   }

   private static void updateLoading(int dt) {
      // Stage 0 loads every shared image from resource 0 in one go, then shows the splash for 3000
      // ms of accumulated frame time.
      if (stage == 0) {
         TextRenderer.loadImages(0);
         TextRenderer.loadImages(1);
         Camera.frames[1] = loadImage(3751, 4269, 0);
         Entity.sheets[0] = loadImage(1325, 2022, 0);
         Entity.shadowSheets[0] = loadImage(3347, 404, 0);
         headerLabel = new TextRenderer(StringLoader.strings[50], 1);
         iconStrip = loadImage(8020, 277, 0);
         sliderImage = loadImage(8297, 136, 0);
         sideTab = loadImage(8433, 169, 0);
         checkMark = loadImage(8602, 113, 0);
         sideImage = loadImage(8715, 145, 0);
         splash = loadImage(8860, 11104, 0);
         shadowImage = loadImage(0, 160, 2);
         delayMs = 3000;
         needRepaint = true;
         ++stage;
      } else {
         delayMs -= dt;
         if (delayMs > 0) {
            return;
         }

         needRepaint = true;
         // Sound is enabled or disabled from the choice made on the title screen before the main
         // menu plays music.
         SoundManager.ensureInstance();
         if (musicOn) {
            SoundManager.enable();
         } else {
            SoundManager.disable();
         }

         splash = null;
         setScreen(2, StringLoader.strings[21], null);
         delayMs = 0;
      }

   }

   /**
    * Rebuilds the menu labels in the menu font and puts the cursor on `index`. The previous labels
    * are dropped first.
    */
   private static void setMenuItems(String[] items, int index) {
      int i;
      if (menuLabels != null) {
         for(i = 0; i < menuLabels.length; ++i) {
            menuLabels[i] = null;
         }

         menuLabels = null;
      }

      menuLabels = new TextRenderer[items.length];

      for(i = 0; i < menuLabels.length; ++i) {
         menuLabels[i] = new TextRenderer(items[i], 0);
      }

      cursor = index;
   }

   private static void scrollMenuItems() {
      if (menuLabels != null) {
         // A cursor left over from a longer list is reset to the first entry.
         if (cursor < 0 || cursor >= menuLabels.length) {
            cursor = 0;
         }

         // 513 covers bits 1 and 512 (key codes -1 and '2'), which move up. 32770 covers bits 2
         // and 32768 (key codes -6 and '8'), which move down. The cursor stops at either end
         // without wrapping.
         if ((pressedKeys & 513) != 0) {
            if (cursor > 0) {
               --cursor;
               needRepaint = true;
            }

         } else if ((pressedKeys & 32770) != 0 && cursor < menuLabels.length - 1) {
            ++cursor;
            needRepaint = true;
         }
      }
   }

   private static void drawMenuArea(Graphics g, int top, int bottom) {
      drawMenuItemsList(g, top, bottom);
   }

   /**
    * Shows as many labels as fit between `top` and `bottom`, centred vertically, with the window
    * placed to keep the cursor mid-list where possible.
    */
   private static void drawMenuItemsList(Graphics g, int top, int bottom) {
      if (menuLabels != null) {
         int lineH = menuLabels[0].getLineHeight();
         int visible = (bottom - top) / lineH;
         if (visible > menuLabels.length) {
            visible = menuLabels.length;
         }

         // `+` binds before `>>`, so half the spare height is added. With a 76-pixel area,
         // 12-pixel lines and 6 visible rows, `top` moves down 2.
         top += bottom - top - lineH * visible >> 1;
         int firstIndex;
         // The window starts half a page above the cursor and is pulled back so it never runs past
         // the end. With 7 labels, 6 visible and the cursor on 5, it starts at 1.
         if ((firstIndex = Math.max(0, cursor - (visible >> 1))) + visible >= menuLabels.length) {
            firstIndex = menuLabels.length - visible;
         }

         int menuTop = top + (cursor - firstIndex) * lineH;
         g.setColor(1376513);
         // The level row on level select (screen 6, cursor 0) gets the arrow style and 4 extra
         // pixels, because left and right change the level there.
         if (screen == 6 && cursor == 0) {
            drawItemFrame(g, menuLabels[cursor].getWidth() + 4, menuTop + (TextRenderer.lineHeights[0] >> 1), true);
         } else {
            drawItemFrame(g, menuLabels[cursor].getWidth(), menuTop + (TextRenderer.lineHeights[0] >> 1), false);
         }

         for(int i = 0; i < visible; ++i) {
            menuLabels[i + firstIndex].draw(g, 64, top, 17);
            top += lineH;
         }

         // The down arrow shows while rows remain below the window.
         drawScrollArrows(g, firstIndex > 0, firstIndex >= 0 && firstIndex < menuLabels.length - visible);
      }
   }

   /**
    * `sliderImage` is cut into four equal-width quarters. One quarter is drawn on each side of a
    * centred item `width` pixels wide. The arrow style shows quarter 0 on the left and quarter 1
    * on the right, and the plain style swaps the two.
    */
   private static void drawItemFrame(Graphics g, int width, int centerY, boolean arrows) {
      int w4 = sliderImage.getWidth() / 4;
      int h = sliderImage.getHeight();
      int y = centerY - (h >> 1);
      int x0 = 64 - (width >> 1) - 2 - w4;
      int x1 = 64 + (width >> 1) + 2;
      g.setClip(x0, y, w4, h);
      g.drawImage(sliderImage, x0 - (arrows?0:w4), y, 20);
      g.setClip(x1, y, w4, h);
      g.drawImage(sliderImage, x1 - (arrows?w4:0), y, 20);
      g.setClip(0, 0, 128, 149);
   }

   /**
    * `scrollArrow` stacks two halves vertically, with its bottom at the screen edge. The clip
    * shows the upper half for "up", the lower half for "down", or both.
    */
   private static void drawScrollArrows(Graphics g, boolean up, boolean down) {
      if ((up || down) && scrollArrow != null) {
         int w = scrollArrow.getWidth();
         int h = scrollArrow.getHeight() >> 1;
         g.setClip(64 - (w >> 1), 149 - (up?h << 1:h), w, up && down?h << 1:h);
         g.drawImage(scrollArrow, 64, 149 - (h << 1), 17);
      }

   }

   /**
    * Loads the menu images from resource 1 only when they are missing, so calling it on every menu
    * entry is cheap.
    */
   private static void loadImages() {
      if (splash == null) {
         splash = loadImage(0, 1453, 1);
      }

      if (categoryImages[0] == null) {
         categoryImages[0] = loadImage(1453, 338, 1);
         categoryImages[1] = loadImage(1791, 306, 1);
         categoryImages[2] = loadImage(2097, 226, 1);
         categoryImages[3] = loadImage(2323, 249, 1);
         categoryImages[4] = loadImage(2572, 183, 1);
      }

      if (rankIcons == null) {
         rankIcons = loadImage(2755, 979, 1);
      }

      if (scrollArrow == null) {
         scrollArrow = loadImage(3734, 140, 1);
      }

      if (moveArrows == null) {
         moveArrows = loadImage(3874, 137, 1);
      }

   }

   /**
    * Drops the menu images so the memory can be reclaimed. The next `loadImages` reads them again.
    */
   static void freeImages() {
      moveArrows = null;
      scrollArrow = null;
      rankIcons = null;

      for(int i = 0; i < categoryImages.length; ++i) {
         categoryImages[i] = null;
      }

      splash = null;
      System.gc();
      Thread.yield();
   }

   private final void updateMainMenu() {
      if (stage == 0) {
         loadImages();
         SoundManager.play(0);
         setMenuItems(menuItems, this.menuChoice);
         needRepaint = true;
         ++stage;
      } else {
         scrollMenuItems();
         if ((pressedKeys & 144) != 0) {
            this.menuChoice = cursor;
            // Entry indices follow `initMenuItems`: 5 is the link item when a URL exists and exit
            // otherwise, and 6 only exists with a URL.
            switch(this.menuChoice) {
            case 0:
               setScreen(6, StringLoader.strings[21], StringLoader.strings[22]);
               cursor = 0;
               levelIndex = 0;
               break;
            case 1:
               setScreen(9, null, StringLoader.strings[22]);
               // Coming from the main menu lets the ranking offer a reset and return here.
               this.savedScreen = 2;
               break;
            case 2:
               setScreen(10, StringLoader.strings[23], StringLoader.strings[22]);
               break;
            case 3:
               setScreen(11, null, null);
               break;
            case 4:
               setScreen(22, null, StringLoader.strings[22]);
               break;
            case 5:
               if (hasUrl) {
                  adShown = false;
                  setScreen(33, null, null);
               } else {
                  setScreen(25, StringLoader.strings[24], StringLoader.strings[25]);
               }
               break;
            case 6:
               setScreen(25, StringLoader.strings[24], StringLoader.strings[25]);
               break;
            default:
               break;
            }

            needRepaint = true;
         }

      }
   }

   private final void updateOptions() {
      if (stage == 0) {
         ++stage;
         needRepaint = true;
         SoundManager.play(0);
         this.settingIndex = 0;
         headerLabel = new TextRenderer(StringLoader.strings[3], 0);
         this.refreshSettingLabels();
         return;
      }

      scrollMenuItems();
      // 33283 covers the up and down bits of `scrollMenuItems`. Any cursor move rebuilds the
      // labels so `settingIndex` follows the cursor.
      if ((pressedKeys & 33283) != 0) {
         this.settingIndex = cursor;
         this.refreshSettingLabels();
      }

      if ((pressedKeys & 144) != 0) {
         this.settingIndex = cursor;
         switch(cursor) {
         case 0:
            musicOn = !musicOn;
            if (musicOn) {
               SoundManager.enable();
               SoundManager.play(0);
               break;
            }

            SoundManager.pauseAll();
            SoundManager.disable();
            break;
         case 1:
            hintsOn = !hintsOn;
            break;
         case 2:
            // Difficulty cycles 0, 1, 2 and then back to 0.
            if (++difficulty >= 3) {
               difficulty = 0;
            }
            break;
         default:
            break;
         }

         this.refreshSettingLabels();
      }

      if ((pressedKeys & 32) != 0) {
         // Leaving options always stores the settings. `savedScreen` decides between the main menu
         // and the pause menu.
         saveParams();
         if (this.savedScreen < 0) {
            setScreen(2, StringLoader.strings[21], null);
            return;
         }

         SoundManager.pauseAll();
         setScreen(23, StringLoader.strings[21], null);
      }

   }

   private void refreshSettingLabels() {
      settingLabels[0] = StringLoader.strings[13] + StringLoader.strings[musicOn ? 14 : 15];
      settingLabels[1] = StringLoader.strings[12] + StringLoader.strings[hintsOn ? 14 : 15];
      // The difficulty text is the string at 8 plus the difficulty, so levels 0 to 2 use strings 8
      // to 10.
      settingLabels[2] = StringLoader.strings[7] + StringLoader.strings[8 + difficulty];
      setMenuItems(settingLabels, this.settingIndex);
      needRepaint = true;
   }

   /**
    * Scrolls a list by `step` rows per key press. A list that fits in one page (scrollPos 0 and
    * step not smaller than its length) does not scroll. With 10 labels and step 4, positions go 0,
    * 4, 8 and stop there, because 12 is not below 10.
    */
   private static void scrollList(TextRenderer[] labels, int step) {
      if (labels == null) {
         return;
      }

      if (scrollPos == 0 && scrollPos + step >= labels.length) {
         return;
      }

      if ((pressedKeys & 513) != 0) {
         scrollPos -= step;
         // Scrolling above the top clamps to 0 without a repaint.
         if (scrollPos < 0) {
            scrollPos = 0;
         } else {
            needRepaint = true;
         }
      } else if ((pressedKeys & 32770) != 0 && scrollPos + step < labels.length) {
         scrollPos += step;
         needRepaint = true;
      }

   }

   private static void scrollText(String[] lines, int step, int[] starts) {
      if (lines == null) {
         return;
      }

      // Without page starts, the lines are scrolled as rows, using `step` as the page step.
      if (starts == null) {
         TextRenderer[] labels = new TextRenderer[lines.length];

         for(int i = 0; i < labels.length; ++i) {
            labels[i] = new TextRenderer(lines[i], 1);
         }

         scrollList(labels, step);
         return;
      }

      // With page starts, `scrollPos` is a page number. The last entry of `starts` is the end
      // marker, so the highest page is `starts.length - 2`. Starts {0, 5, 10, 12} give pages 0 to
      // 2.
      if ((pressedKeys & 513) != 0) {
         --scrollPos;
         if (scrollPos < 0) {
            scrollPos = 0;
         } else {
            needRepaint = true;
         }
      } else if ((pressedKeys & 32770) != 0) {
         ++scrollPos;
         if (scrollPos >= starts.length - 1) {
            scrollPos = starts.length - 2;
         } else {
            needRepaint = true;
         }
      }

   }

   /**
    * Changes only entry 0, the player's money, and re-sorts the ranking through `applyStats`.
    */
   private static void applyStatDelta(int delta) {
      int[] deltas;
      (deltas = new int[statValues.length])[0] = delta;
      applyStats(deltas);
   }

   // Adds the deltas, re-sorts the ranking and stores how far each entry moved.
   private static void applyStats(int[] deltas) {
      if (deltas != null && deltas.length == statValues.length) {
         int i;

         for(i = 0; i < statValues.length; ++i) {
            statValues[i] += deltas[i];
            // Before sorting, `statMoves` records each entry's old position.
            statMoves[sortedStats[i]] = (byte)i;
         }

         // Insertion sort into descending value order. The strict comparison keeps entries with
         // equal values in their current order.
         for(int k = 1; k < sortedStats.length; ++k) {
            byte j = sortedStats[k];

            for(i = k - 1; i >= 0 && statValues[sortedStats[i]] < statValues[j]; --i) {
               sortedStats[i + 1] = sortedStats[i];
            }

            sortedStats[i + 1] = j;
         }

         for(i = 0; i < statValues.length; ++i) {
            // Subtracting the new position leaves the movement. An entry moving from position 3 to
            // 1 gets 2, and one dropping from 1 to 3 gets -2.
            statMoves[sortedStats[i]] -= (byte)i;
         }

      }
   }

   private final void updateRanking() {
      if (stage == 0) {
         clearOptionLabels();
         loadImages();
         // Builds one row per ranking entry: a position number, a name from strings 210 onward,
         // and the value.
         int count = statValues.length;
         statNameLabels = new TextRenderer[count];
         statValueLabels = new TextRenderer[count];

         for(int i = 0; i < count; ++i) {
            statNameLabels[i] = new TextRenderer(StringLoader.strings[210 + i], 1);
            statValueLabels[i] = new TextRenderer("" + statValues[i], 1);
         }

         headerLabel = new TextRenderer(StringLoader.strings[2], 0);
         optionLabels = new TextRenderer[count];

         for(int i = 0; i < optionLabels.length; ++i) {
            optionLabels[i] = new TextRenderer("" + (i + 1), 1);
         }

         scrollPos = 0;
         int top = 8 + TextRenderer.getLineHeightOf(0);
         // Rows are the rank icon height plus 5 pixels, fitted between the header and the caption
         // line.
         visibleRows = (149 - lineHeight - 2 - top + 1) / (rankIcons.getHeight() + 4 + 1);
         setLabels(this.savedScreen == 2 ? StringLoader.strings[30] : null, StringLoader.strings[22]);
         ++stage;
         return;
      }

      scrollList(optionLabels, visibleRows);
      if ((pressedKeys & 32) != 0) {
         System.out.println("saveState = " + this.savedScreen);
         clearOptionLabels();
         setScreen(this.savedScreen, null, null);
         this.savedScreen = -1;
      }

      // The reset option is only offered when the ranking was opened from the main menu.
      if (this.savedScreen == 2 && (pressedKeys & 144) != 0) {
         clearOptionLabels();
         setScreen(34, StringLoader.strings[24], StringLoader.strings[25]);
      }

   }

   private void drawRanking(Graphics g) {
      this.drawBackground(g);
      int top = 8 + TextRenderer.getLineHeightOf(0);
      int bottom = 149 - lineHeight - 2;
      // `drawRanking` recomputes the row count on every paint from the same formula as
      // `updateRanking`.
      int rowHeight = rankIcons.getHeight() + 4 + 1;
      visibleRows = (bottom - top + 1) / rowHeight;
      int iconSize = rankIcons.getHeight();
      int arrowWidth = moveArrows.getWidth() / 2;
      int arrowHeight = moveArrows.getHeight();
      int index = scrollPos;

      for(int row = 0; index < optionLabels.length && row < visibleRows; ++row) {
         g.setClip(0, 0, 128, 149);
         int y = top + rowHeight * row;
         // The top three positions get a brighter red fill than the rest.
         g.setColor(index < 3 ? 16711680 : 11468800);
         g.fillRect(5, y, 118, rowHeight - 1);
         byte stat = sortedStats[index];
         int textY = y + (rowHeight - TextRenderer.getLineHeightOf(1)) / 2;
         optionLabels[index].draw(g, 10, textY, 20);
         int iconX = 5 + (5 + iconSize / 2);
         int iconY = y + (rowHeight - iconSize) / 2;
         g.setColor(16777215);
         g.drawRect(iconX - 1, iconY - 1, iconSize + 1, iconSize + 1);
         // `rankIcons` is a strip of square icons. Entry id n shows icon n - 1, and id 0, the
         // player, gets only the empty frame.
         if (stat > 0) {
            g.setClip(iconX, iconY, iconSize, iconSize);
            g.drawImage(rankIcons, iconX - (stat - 1) * iconSize, iconY, 20);
         }

         int arrowX = iconX + (iconSize + 5);
         int arrowY = iconY + (iconSize - arrowHeight) / 2;
         // `moveArrows` has two halves. A positive movement shows the left half, a negative one
         // the right half, and no movement shows nothing.
         if (statMoves[sortedStats[index]] != 0) {
            g.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
            g.drawImage(moveArrows, arrowX - (statMoves[sortedStats[index]] < 0 ? arrowWidth : 0), arrowY, 20);
         }

         g.setClip(0, 0, 128, 149);
         statNameLabels[sortedStats[index]].draw(g, arrowX + 10, textY, 20);
         statValueLabels[sortedStats[index]].draw(g, 118, textY, 24);
         ++index;
      }

      drawScrollArrows(g, scrollPos > 0, scrollPos >= 0 && scrollPos < optionLabels.length - visibleRows);
      g.setClip(0, 0, 128, 149);
   }

   private static void updateResetConfirm() {
      if (stage == 0) {
         setMessage(StringLoader.strings[51], StringLoader.strings[49]);
         needRepaint = true;
         ++stage;
         return;
      }

      scrollList(optionLabels, visibleRows);
      if ((pressedKeys & 32) != 0) {
         clearOptionLabels();
         setScreen(9, null, StringLoader.strings[22]);
      }

      // Confirming restores the default ranking, clears every purchase and locks all levels but
      // the first, then stores the result at once.
      if ((pressedKeys & 144) != 0) {
         clearOptionLabels();

         for(int i = 0; i < statDefaults.length; ++i) {
            statValues[i] = statDefaults[i];
            sortedStats[i] = statOrder[i];
            statMoves[i] = 0;
         }

         for(int i = 0; i < categoryCount; ++i) {
            categoryProgress[i] = 0;
         }

         recalcCosts();
         unlockedLevel = 0;
         saveParams();
         setScreen(9, null, StringLoader.strings[22]);
      }

   }

   private void drawResetConfirm(Graphics g) {
      this.drawTextScreen(g);
   }

   private void drawCodeEntry(Graphics g) {
      this.drawTextScreen(g);
      // Once unlocked, a red frame and a string are drawn over the text screen.
      if (codeUnlocked) {
         g.setColor(16711680);
         g.drawRect(5, 5, 118, 139);
         g.drawString(StringLoader.strings[57], 0, 0, 20);
      }

   }

   private static void updateCodeEntry() {
      if (stage == 0) {
         // The message includes the application version from `GMidlet.version`.
         String text = StringLoader.strings[53] + "\n" + StringLoader.strings[54] + GMidlet.version + "\n" + StringLoader.strings[56];
         setMessage(StringLoader.strings[11], text);
         setLabels(null, StringLoader.strings[22]);
         ++stage;
         enteredCode = "";
         return;
      }

      scrollList(optionLabels, visibleRows);
      if ((pressedKeys & 32) != 0) {
         clearOptionLabels();
         setScreen(2, StringLoader.strings[21], null);
      }

      // Digit keys append to the entered code.
      if (!codeUnlocked && (pressedKeys & 261888) != 0) {
         if ((pressedKeys & 131072) != 0) {
            enteredCode = enteredCode + "0";
         } else if ((pressedKeys & 256) != 0) {
            enteredCode = enteredCode + "1";
         } else if ((pressedKeys & 512) != 0) {
            enteredCode = enteredCode + "2";
         } else if ((pressedKeys & 1024) != 0) {
            enteredCode = enteredCode + "3";
         } else if ((pressedKeys & 2048) != 0) {
            enteredCode = enteredCode + "4";
         } else if ((pressedKeys & 4096) != 0) {
            enteredCode = enteredCode + "5";
         } else if ((pressedKeys & 8192) != 0) {
            enteredCode = enteredCode + "6";
         } else if ((pressedKeys & 16384) != 0) {
            enteredCode = enteredCode + "7";
         } else if ((pressedKeys & 32768) != 0) {
            enteredCode = enteredCode + "8";
         } else if ((pressedKeys & 65536) != 0) {
            enteredCode = enteredCode + "9";
         }

         // A code longer than the expected one starts over from empty. An exact match unlocks once
         // and adds 11111 money. After that, digits are ignored because of `codeUnlocked`.
         if (enteredCode.length() > StringLoader.strings[58].length()) {
            enteredCode = "";
         } else if (enteredCode.equals(StringLoader.strings[58])) {
            codeUnlocked = true;
            applyStatDelta(11111);
            saveParams();
         }

         needRepaint = true;
      }

   }

   /**
    * Creates captions for the three star ratings, shared by level select and the shop.
    */
   private static void initStarLabels() {
      starLabels = new TextRenderer[3];
      starLabels[0] = new TextRenderer(StringLoader.strings[94], 1);
      starLabels[1] = new TextRenderer(StringLoader.strings[95], 1);
      starLabels[2] = new TextRenderer(StringLoader.strings[96], 1);
   }

   private static void releaseLevelSelect() {
      headerLabel = null;
      centerLabel = null;
      scoreLabel = releaseLabel(scoreLabel);
      scoreValue = releaseLabel(scoreValue);
      moneyLabel = releaseLabel(moneyLabel);
      moneyValue = releaseLabel(moneyValue);
      starLabels = releaseLabelArray(starLabels);
      clearOptionLabels();
      System.gc();
      Thread.yield();
   }

   private final void updateLevelSelect() {
      // The cursor is remembered because `setMenuItems` below resets it to `menuScroll`.
      int previous = cursor;
      if (stage == 0) {
         initStarLabels();
         recalcScore();
         scoreLabel = new TextRenderer(StringLoader.strings[71], 1);
         scoreValue = new TextRenderer("" + baseScore, 1);
         moneyLabel = new TextRenderer(StringLoader.strings[72], 1);
         moneyValue = new TextRenderer("" + statValues[0], 1);
         levelMenu[0] = StringLoader.strings[162 + levelIndex];
         setMenuItems(levelMenu, this.menuScroll);
         cursor = previous;
         refreshLevelInfo();
         ++stage;
         needRepaint = true;
         if (musicOn && !SoundManager.isStarted(0)) {
            SoundManager.play(0);
         }

         return;
      }

      scrollMenuItems();
      if (cursor == 0) {
         // On the level row, 8200 (bits 8 and 8192) steps to the next level and 2052 (bits 4 and
         // 2048) to the previous one. Both wrap around the eight levels.
         if ((pressedKeys & 8200) != 0) {
            if (++levelIndex >= 8) {
               levelIndex = 0;
            }

            levelMenu[0] = StringLoader.strings[162 + levelIndex];
            setMenuItems(levelMenu, this.menuScroll);
            needRepaint = true;
         }

         if ((pressedKeys & 2052) != 0) {
            if (--levelIndex < 0) {
               levelIndex = 7;
            }

            levelMenu[0] = StringLoader.strings[162 + levelIndex];
            setMenuItems(levelMenu, this.menuScroll);
            needRepaint = true;
         }
      } else if (previous != cursor) {
         needRepaint = true;
      }

      // Any change this frame also refreshes the info text and captions below the menu.
      if (needRepaint) {
         refreshLevelInfo();
      }

      if ((pressedKeys & 32) != 0) {
         releaseLevelSelect();
         setScreen(2, StringLoader.strings[21], null);
      }

      if ((pressedKeys & 144) != 0) {
         switch(cursor) {
         case 0:
            if (levelIndex == 7) {
               // Level 7 is paid per run: cost is baseScore times 100, and the winnings multiply
               // that by the opponent count plus one. With baseScore 50 and three opponents, that
               // is 5000 and 20000. The confirm caption is hidden when the money is short.
               cost = baseScore * levelCosts[levelIndex];
               bonus = baseScore * levelCosts[levelIndex] * (GameResources.carLayouts[difficulty][levelIndex + 1][0] + 1);
               setScreen(29, cost > statValues[0] ? null : StringLoader.strings[31], StringLoader.strings[22]);
               nextScreen = 6;
               break;
            }

            // Unlocked levels start at once. The level select labels are released before the race
            // loads its resources.
            if (levelIndex <= unlockedLevel) {
               releaseLevelSelect();
               setScreen(3, StringLoader.strings[21], null);
               centerLabel = null;
               centerLabel = new TextRenderer(StringLoader.strings[50], 1);
               break;
            }

            // Only the next locked level can be bought, and only with enough money. Otherwise
            // confirming does nothing.
            if (levelIndex <= unlockedLevel + 1 && statValues[0] >= levelCosts[levelIndex]) {
               nextScreen = 6;
               setScreen(29, StringLoader.strings[29], StringLoader.strings[22]);
            }
            break;
         case 1:
            setScreen(28, null, StringLoader.strings[22]);
            break;
         default:
            break;
         }

         needRepaint = true;
      }

   }

   private static void refreshLevelInfo() {
      // Cursor 1 is the shop entry. For the level row, the text depends on whether the level is
      // locked, buyable or open.
      if (cursor == 1) {
         setMessage(StringLoader.strings[1], StringLoader.strings[178]);
         setLabels(StringLoader.strings[21], StringLoader.strings[22]);
         return;
      }

      if (levelIndex != 7) {
         if (levelIndex > unlockedLevel + 1) {
            setMessage(StringLoader.strings[1], StringLoader.strings[97]);
            setLabels(null, StringLoader.strings[22]);
            return;
         }

         // The level just above the unlocked one shows its price, and gets a confirm caption only
         // when money covers it.
         if (levelIndex > unlockedLevel) {
            setMessage(StringLoader.strings[1], StringLoader.strings[97] + StringLoader.strings[98] + levelCosts[levelIndex]);
            if (statValues[0] >= levelCosts[levelIndex]) {
               setLabels(StringLoader.strings[29], StringLoader.strings[22]);
               return;
            }

            setLabels(null, StringLoader.strings[22]);
            return;
         }
      }

      setMessage(StringLoader.strings[1], StringLoader.strings[170 + levelIndex]);
      setLabels(StringLoader.strings[21], StringLoader.strings[22]);
   }

   private static void updateHelpText() {
      if (stage == 0) {
         setLabels(null, StringLoader.strings[22]);
         // The help text is wrapped to 123 pixels and split into pages sized to the rows between
         // the header and the caption line.
         wrappedText = wrapText(StringLoader.strings[52], 123, 1);
         headerLabel = new TextRenderer(StringLoader.strings[4], 0);
         int top = 8 + TextRenderer.getLineHeightOf(0);
         visibleRows = (149 - lineHeight - 2 - top + 1) / (TextRenderer.getLineHeightOf(1) + 1);
         pageStarts = computePages(wrappedText, iconStrip, 7, 1, visibleRows);
         ++stage;
         scrollPos = 0;
         needRepaint = true;
         return;
      }

      scrollText(wrappedText, visibleRows, pageStarts);
      if ((pressedKeys & 32) != 0) {
         wrappedText = null;
         pageStarts = null;
         setScreen(11, null, null);
      }

   }

   // Splits the lines into pages; lines starting with '#' stand for an icon taking several rows.
   private static int[] computePages(String[] lines, Image icons, int iconCount, int font, int rowsPerPage) {
      // Each non-empty ordinary line counts one row. An "#n" line with n below `iconCount` counts
      // as many rows as the icon strip's height covers, rounded up. Null or empty lines count no
      // row. A page closes when its rows reach `rowsPerPage` exactly.
      if (icons != null && lines != null) {
         int[] starts = new int[lines.length];

         for(int i = 0; i < starts.length; ++i) {
            starts[i] = -1;
         }

         int page = 0;
         starts[0] = 0;
         int rows = 0;
         int iconRows = 0;
         int carried = 0;
         int iconLines = 0;

         for(int i = 0; i < lines.length; ++i) {
            if (lines[i] != null && lines[i].length() > 0) {
               if (lines[i].charAt(0) == '#') {
                  int iconIndex;
                  // The icon number is the single character after '#'. A non-digit there throws
                  // NumberFormatException.
                  if ((iconIndex = Integer.parseInt(lines[i].substring(1, 2))) >= 0 && iconIndex < iconCount) {
                     if (icons != null) {
                        iconRows = icons.getHeight() / TextRenderer.getLineHeightOf(font);
                        if (icons.getHeight() % TextRenderer.getLineHeightOf(font) > 0) {
                           ++iconRows;
                        }

                        ++iconLines;
                     } else {
                        ++rows;
                     }
                  } else {
                     ++rows;
                  }
               } else {
                  ++rows;
               }
            }

            // A page that fills exactly closes after this line, and the next page starts right
            // after it. With five rows per page and twelve plain lines, the starts become 0, 5 and
            // 10.
            if ((rows += iconRows) == rowsPerPage) {
               starts[page + 1] = rows - iconRows - carried + starts[page] + iconLines;
               ++page;
               rows = 0;
               carried = 0;
               iconRows = 0;
               iconLines = 0;
            }

            // An icon that overflows the page moves to the next page. That page starts with the
            // icon line, and its rows carry over.
            if (rows > rowsPerPage) {
               starts[page + 1] = rows - iconRows - carried + starts[page] + (iconLines - 1);
               ++page;
               carried = iconRows;
               rows = iconRows;
               iconRows = 0;
               iconLines = 1;
            }

            // The last line always closes the current page with the end marker, so the twelve-line
            // example ends with {0, 5, 10, 12}.
            if (rows < rowsPerPage && i == lines.length - 1) {
               if (starts[page] < lines.length) {
                  starts[page + 1] = lines.length;
               }

               rows = 0;
               iconLines = 0;
            }

            carried += iconRows;
            iconRows = 0;
         }

         int count = 0;

         // Unused entries are still -1. The result is cut at the first one so its last element is
         // the end marker.
         for(int i = 0; i < starts.length; ++i) {
            if (starts[i] == -1) {
               count = i;
               break;
            }
         }

         int[] result = new int[count];

         for(int i = 0; i < result.length; ++i) {
            result[i] = starts[i];
         }

         return result;
      } else {
         return null;
      }
   }

   private final void drawMainMenu(Graphics g) {
      this.drawMenuScreen(g);
   }

   private final void drawLevelSelect(Graphics g) {
      drawBackgroundImage(g, false);
      drawTopLines(g);
      int y = 4 + topMargin + 4;

      // Each rating is shown as five boxes from right to left, filled from the left. A total of 2
      // fills the two leftmost boxes.
      for(int i = 0; i < 3; ++i) {
         starLabels[i].draw(g, 5, y, 20);

         for(int j = 0; j < 5; ++j) {
            g.setColor(16711680);
            g.drawRect(123 - (j + 1) * 8, y + 2, 6, 5);
            g.setColor(16777215);
            g.drawRect(123 - (j + 1) * 8 + 1, y + 2 + 1, 4, 3);
            if (totals[i] - 1 >= j) {
               g.setColor(16777215);
               g.fillRect(123 - (5 - j) * 8 + 1, y + 2 + 1, 4, 3);
            }
         }

         y += TextRenderer.lineHeights[1];
      }

      scoreLabel.draw(g, 5, y, 20);
      scoreValue.draw(g, 123, y, 24);
      y += TextRenderer.lineHeights[1];
      g.setColor(16711680);
      g.drawLine(5, y + 2, 123, y + 2);
      y += 4;
      moneyLabel.draw(g, 5, y, 20);
      moneyValue.draw(g, 123, y, 24);
      y += TextRenderer.lineHeights[1];
      g.setColor(16711680);
      g.drawLine(5, y + 2, 123, y + 2);
      y += 4;
      // The menu area is exactly as tall as its labels, and the info box fills the space between
      // it and the caption line.
      int menuBottom = y + menuLabels.length * menuLabels[0].getLineHeight();
      drawMenuArea(g, y, menuBottom);
      int boxHeight = 151 - TextRenderer.lineHeights[1] - menuBottom;
      g.setClip(0, 0, 128, 149);
      g.setColor(16711680);
      // The info box is filled solid when the selected level is still locked (other than level 7),
      // and outlined otherwise.
      if (cursor == 0 && levelIndex > unlockedLevel && levelIndex != 7) {
         g.fillRect(0, menuBottom, 127, boxHeight);
      } else {
         g.drawRect(0, menuBottom, 127, boxHeight);
      }

      if (optionLabels != null) {
         drawOptionsList(g, 64, menuBottom + (boxHeight >> 1) - optionLabels.length * (TextRenderer.getLineHeightOf(1) + 1) / 2,
               menuBottom + (boxHeight >> 1) + optionLabels.length * (TextRenderer.getLineHeightOf(1) + 1) / 2, 1);
      }

   }

   private final void updateHelpMenu() {
      if (stage == 0) {
         SoundManager.play(0);
         setLabels(StringLoader.strings[21], StringLoader.strings[22]);
         setMenuItems(helpItems, this.selectedOption);
         headerLabel = new TextRenderer(StringLoader.strings[4], 0);
         needRepaint = true;
         ++stage;
         return;
      }

      scrollMenuItems();
      if ((pressedKeys & 144) != 0) {
         this.selectedOption = cursor;
         // Option 0 opens the help text. Option 1 starts the tutorial on level index 0.
         switch(this.selectedOption) {
         case 0:
            setScreen(12, StringLoader.strings[21], StringLoader.strings[22]);
            break;
         case 1:
            levelIndex = 0;
            setScreen(13, StringLoader.strings[28], null);
            centerLabel = null;
            centerLabel = new TextRenderer(StringLoader.strings[50], 1);
            break;
         default:
            break;
         }

         needRepaint = true;
      }

      if ((pressedKeys & 32) != 0) {
         setScreen(2, StringLoader.strings[21], null);
      }

   }

   private final void drawHelpMenu(Graphics g) {
      this.drawListScreen(g);
   }

   private final void drawHelpText(Graphics g) {
      if (stage == 0) {
         return;
      }

      drawBackgroundImage(g, false);
      drawTopLines(g);
      int top = 8 + TextRenderer.getLineHeightOf(0);
      drawPagedText(g, wrappedText, 64, top, 17, 1, pageStarts, 7);
      drawScrollArrows(g, scrollPos > 0, scrollPos < pageStarts.length - 2);
   }

   /**
    * Without page starts, it rebuilds `optionLabels` from the lines and draws them as a list.
    * Otherwise it draws only the lines of page `scrollPos`, from its start up to the next page's
    * start.
    */
   private static void drawPagedText(Graphics g, String[] lines, int x, int y, int anchor, int font, int[] starts, int iconCount) {
      Image icons = iconStrip;
      g.setClip(0, 0, 128, 149);
      TextRenderer line = new TextRenderer("", font);
      if (starts == null) {
         if (optionLabels != null) {
            for(int i = 0; i < optionLabels.length; ++i) {
               optionLabels[i] = null;
            }

            optionLabels = null;
         }

         optionLabels = new TextRenderer[lines.length];

         for(int i = 0; i < lines.length; ++i) {
            optionLabels[i] = new TextRenderer(lines[i], font);
         }

         drawOptionsList(g, x, y, 136, anchor);
      } else {
         for(int i = starts[scrollPos]; i < starts[scrollPos + 1]; ++i) {
            if (i >= 0 && i < lines.length && lines[i] != null && lines[i].length() > 0) {
               // An icon line draws one icon from `iconStrip`, centred, then moves down by the
               // icon's rows minus one. The loop step below adds the last row.
               if (lines[i].charAt(0) == '#') {
                  int iconIndex = Integer.parseInt(lines[i].substring(1, 2));
                  if (icons != null && iconIndex >= 0 && iconIndex < iconCount) {
                     int iconWidth = icons.getWidth() / iconCount;
                     g.setClip(64 - (iconWidth >> 1), y, iconWidth, icons.getHeight());
                     g.drawImage(icons, 64 - (iconWidth >> 1) - iconWidth * iconIndex, y, 20);
                     g.setClip(0, 0, 128, 149);
                     int rows = icons.getHeight() / TextRenderer.getLineHeightOf(font);
                     if (icons.getHeight() % TextRenderer.getLineHeightOf(font) > 0) {
                        ++rows;
                     }

                     if (rows > 0) {
                        --rows;
                     }

                     y += rows * TextRenderer.getLineHeightOf(font);
                  }
               } else {
                  line.setText(lines[i], font);
                  line.draw(g, x, y, anchor);
               }
            }

            y += TextRenderer.getLineHeightOf(font);
            line.clear();
         }
      }

      g.setClip(0, 0, 128, 149);
   }

   private final void drawOptions(Graphics g) {
      this.drawListScreen(g);
   }

   private void clearSaved() {
      this.savedScreen = -1;
      this.savedSub = -1;
   }

   // Remembers the running screen and opens the pause menu.
   private void saveSnapshot() {
      stateTime = System.currentTimeMillis();
      this.savedScreen = screen;
      this.savedSub = stage;
      this.savedRightCaption = rightCaption;
      this.savedLeftCaption = leftCaption;
      this.pauseIndex = 0;
      game.pause();
      setScreen(23, StringLoader.strings[21], null);
   }

   private final void updatePauseMenu() {
      if (stage == 0) {
         ++stage;
         needRepaint = true;
         // Entries 1 and 2 show the current music and hints settings, and entry 0 stays as built.
         pauseItems[1] = StringLoader.strings[13] + (musicOn ? StringLoader.strings[14] : StringLoader.strings[15]);
         pauseItems[2] = StringLoader.strings[12] + (hintsOn ? StringLoader.strings[14] : StringLoader.strings[15]);
         pauseItems[3] = StringLoader.strings[6];
         setMenuItems(pauseItems, this.pauseIndex);
         pauseTitle = new TextRenderer(StringLoader.strings[16], 0);
         return;
      }

      // Time spent paused does not count towards the race time.
      if (game.paused) {
         long now = System.currentTimeMillis();
         GameResources.startTime += now - stateTime;
         stateTime = now;
      }

      scrollMenuItems();
      if ((pressedKeys & 144) != 0) {
         this.pauseIndex = cursor;
         switch(this.pauseIndex) {
         // Resume restores screen and stage directly instead of calling `setScreen`, so the race
         // continues at its saved stage rather than restarting.
         case 0:
            screen = this.savedScreen;
            stage = this.savedSub;
            this.clearSaved();
            needRepaint = true;
            game.resume();
            setLabels(this.savedRightCaption, this.savedLeftCaption);
            return;
         case 1:
            musicOn = !musicOn;
            pauseItems[1] = StringLoader.strings[13] + (musicOn ? StringLoader.strings[14] : StringLoader.strings[15]);
            setMenuItems(pauseItems, this.pauseIndex);
            needRepaint = true;
            return;
         case 2:
            hintsOn = !hintsOn;
            pauseItems[2] = StringLoader.strings[12] + (hintsOn ? StringLoader.strings[14] : StringLoader.strings[15]);
            if (!hintsOn) {
               // With hints off, the in-game message area is closed.
               GameResources.topBarHeight = 0;
            }

            setMenuItems(pauseItems, this.pauseIndex);
            needRepaint = true;
            return;
         default:
            // Quitting the tutorial ends it at once without asking. Quitting a race asks on screen
            // 24 first.
            if (this.savedScreen == 13) {
               clearOptionLabels();
               endGame();
               this.clearSaved();
               setScreen(11, null, null);
               return;
            }

            setScreen(24, StringLoader.strings[21], StringLoader.strings[22]);
         }
      }

   }

   private final void drawPauseMenu(Graphics g) {
      g.setClip(0, 0, 128, 149);
      g.setColor(1376513);
      g.fillRect(0, 0, 128, 149);
      // The header is swapped for the pause title only while the rule lines are drawn, so the
      // saved header survives for the resumed screen.
      TextRenderer header = headerLabel;
      headerLabel = pauseTitle;
      drawTopLines(g);
      headerLabel = header;
      if (game != null) {
         // `-` binds before `>>`, so the panel is centred vertically on the 149-pixel screen.
         int top = 149 - panelHeight >> 1;
         drawMenuItemsList(g, top, 149 - top);
      }

   }

   private final void updateQuit() {
      if (stage == 0) {
         setMessage(StringLoader.strings[51], StringLoader.strings[46]);
         setLabels(StringLoader.strings[24], StringLoader.strings[25]);
         ++stage;
         needRepaint = true;
         return;
      }

      scrollList(optionLabels, visibleRows);
      // Confirming stores progress, frees the game, and returns to the help text after a tutorial
      // or to the main menu after a race.
      if ((pressedKeys & 144) != 0) {
         saveParams();
         endGame();
         if (this.savedScreen == 13) {
            setScreen(12, StringLoader.strings[21], null);
         } else {
            setScreen(2, StringLoader.strings[21], null);
         }

         this.clearSaved();
      }

      if ((pressedKeys & 32) != 0) {
         needRepaint = true;
         setScreen(23, StringLoader.strings[21], null);
      }

   }

   private final void drawQuit(Graphics g) {
      this.drawTextScreen(g);
   }

   /**
    * Clears the label and returns null, so callers can release and reset a field in one
    * assignment.
    */
   private static TextRenderer releaseLabel(TextRenderer label) {
      if (label != null) {
         label.clear();
      }

      return null;
   }

   private static TextRenderer[] releaseLabelArray(TextRenderer[] labels) {
      if (labels != null) {
         for(int i = 0; i < labels.length; ++i) {
            if (labels[i] != null) {
               labels[i].clear();
            }

            labels[i] = null;
         }
      }

      return null;
   }

   public static void clearOptionLabels() {
      optionLabels = releaseLabelArray(optionLabels);
   }

   /**
    * Shows `title` as the header and `text` wrapped to 123 pixels as the option lines, starting at
    * the first line. Resetting `visibleRows` to 0 makes the next list draw compute it from the
    * available height.
    */
   public static void setMessage(String title, String text) {
      clearOptionLabels();
      headerLabel = null;
      headerLabel = new TextRenderer(title, 0);
      String[] lines;
      optionLabels = new TextRenderer[(lines = wrapText(text, 123, 1)).length];

      for(int i = 0; i < lines.length; ++i) {
         optionLabels[i] = new TextRenderer(lines[i], 1);
         lines[i] = null;
      }

      scrollPos = 0;
      visibleRows = 0;
   }

   public static void drawOptionsList(Graphics g, int x, int top, int bottom, int anchor) {
      drawOptionsListAt(g, x, top, bottom, anchor, 0);
   }

   private static void drawOptionsListAt(Graphics g, int x, int top, int bottom, int anchor, int minLineHeight) {
      if (optionLabels != null && optionLabels[0] != null) {
         // Rows are one pixel taller than the label's line height.
         int lineH = optionLabels[0].getLineHeight() + 1;
         if (minLineHeight > lineH) {
            lineH = minLineHeight;
         }

         if (visibleRows == 0) {
            visibleRows = (bottom - top + 1) / lineH;
         }

         int y = top;
         // A short list is moved down by half its unused rows to centre it. With 8 rows, 3 labels
         // and 12-pixel rows, it moves down 30 pixels.
         if (optionLabels.length < visibleRows) {
            y += (visibleRows - optionLabels.length) * (lineH >> 1);
         }

         int index = scrollPos;

         for(int row = 0; index < optionLabels.length && row < visibleRows; ++row) {
            if (optionLabels[index] != null) {
               // `16 | (13 & anchor)` keeps the caller's horizontal anchor bits and forces TOP,
               // dropping any vertical bit.
               optionLabels[index].draw(g, x, y, 16 | (13 & anchor));
            }

            y += lineH;
            ++index;
         }

         drawScrollArrows(g, scrollPos > 0, scrollPos >= 0 && scrollPos < optionLabels.length - visibleRows);
      }
   }

   private static void updateExit() {
      if (stage == 0) {
         setMessage(StringLoader.strings[5], StringLoader.strings[48]);
         setLabels(StringLoader.strings[24], StringLoader.strings[25]);
         ++stage;
         return;
      }

      scrollList(optionLabels, visibleRows);
      if ((pressedKeys & 144) != 0) {
         SoundManager.pauseAll();
         clearOptionLabels();
         // Screen -1 ends the run loop, which saves and destroys the application.
         setScreen(-1, null, null);
      }

      if ((pressedKeys & 32) != 0) {
         clearOptionLabels();
         setScreen(2, StringLoader.strings[21], null);
      }

   }

   private static void updateWebLink() {
      switch(stage) {
      case 0:
         // Opening the link is synchronous. If `linkFailed` is still false after the call, the menu
         // is shown again.
         linkFailed = false;
         connecting = true;
         GMidlet.app.openUrl(adShown ? "http://portal.example/pr/0000000000/game/,desc,00000" : GMidlet.siteUrl);
         connecting = false;
         if (!linkFailed) {
            setScreen(2, StringLoader.strings[21], null);
            return;
         }

         ++stage;
         return;
      case 1:
         setMessage(null, StringLoader.strings[44]);
         setLabels(null, StringLoader.strings[27]);
         // Without the result link, stage 2 follows and waits for back. After a result link it
         // jumps to 4, skipping the site text. There is no break here, so the keys are read in the
         // same frame.
         stage += adShown ? 3 : 1;
         needRepaint = true;
      case 2:
         scrollList(optionLabels, visibleRows);
         if ((pressedKeys & 32) != 0) {
            clearOptionLabels();
            // After the first message, stage 3 shows the site address text.
            ++stage;
            return;
         }
         break;
      case 3:
         setMessage(StringLoader.strings[19], StringLoader.strings[45] + GMidlet.siteUrl);
         setLabels(null, StringLoader.strings[22]);
         ++stage;
         needRepaint = true;
         return;
      case 4:
         scrollList(optionLabels, visibleRows);
         if ((pressedKeys & 32) != 0) {
            clearOptionLabels();
            setScreen(2, null, null);
         }
         break;
      default:
         break;
      }

   }

   private final void drawExit(Graphics g) {
      this.drawTextScreen(g);
   }

   private final void drawWebLink(Graphics g) {
      this.drawTextScreen(g);
   }

   private final void drawTextScreen(Graphics g) {
      if (stage == 0) {
         return;
      }

      this.drawBackground(g);
      drawOptionsList(g, 64, 4 + 2 * topMargin, 136 - topMargin, 1);
   }

   private final void drawMenuScreen(Graphics g) {
      drawBackgroundImage(g, true);
      drawMenuArea(g, 8 + splash.getHeight(), 136);
   }

   private final void drawListScreen(Graphics g) {
      drawBackgroundImage(g, false);
      drawTopLines(g);
      drawMenuArea(g, 4 + 2 * topMargin, 123);
   }

   private static void drawMessageBox(Graphics g) {
      // Also publishes the message height through `GameResources.topBarHeight`: lines times (line
      // height + 1) plus 3 pixels.
      GameResources.topBarHeight = optionLabels.length * (optionLabels[0].getLineHeight() + 1) + 1 + 2;
      g.setClip(0, 0, 128, 149);
      g.setColor(1376513);
      g.fillRect(0, 0, 128, GameResources.topBarHeight);
      g.setColor(11468800);
      g.fillRect(0, GameResources.topBarHeight, 128, 1);
      drawOptionsList(g, 64, 2, GameResources.topBarHeight, 1);
   }

   private final void drawGameplay(Graphics g) {
      if (game != null) {
         game.paint(g);
      }

      // Stage 1 shows the level tip, stage 2 the countdown strip, and stage 4 either the race
      // results or the event message panel.
      switch(stage) {
      case 1:
         if (optionLabels != null && optionLabels[0] != null) {
            drawMessageBox(g);
            return;
         }
         break;
      case 2: {
         int height = 3 * TextRenderer.getLineHeightOf(0) / 2;
         g.setClip(0, 0, 128, 149);
         g.setColor(11468800);
         g.fillRect(0, 4, 128, height);
         g.setColor(1376513);
         g.fillRect(0, 4, 128, 1);
         g.fillRect(0, 4 + height - 1, 128, 1);
         if (countdownLabel != null) {
            countdownLabel.draw(g, 64, 4 + height / 6, 17);
            return;
         }
         break;
      }
      case 4:
         if (event == 3) {
            GameResources.drawResults(g, eventTimer);
            return;
         }

         if (optionLabels != null && headerLabel != null) {
            // The panel is at least 123 pixels wide, or the header width plus a quarter of the
            // spare screen width, and it is centred.
            int width = Math.max(123, headerLabel.getWidth() + (128 - headerLabel.getWidth() >> 2));
            int height = (headerLabel.getLineHeight() << 1) + (optionLabels.length + 1) * (optionLabels[0].getLineHeight() + 1);
            int x = 128 - width >> 1;
            int y = 149 - height >> 1;
            g.setColor(1376513);
            g.fillRect(x, y, width, height);
            g.setColor(11468800);
            g.drawRect(x, y, width, height);
            headerLabel.draw(g, 64, y + (headerLabel.getLineHeight() >> 1), 17);
            drawOptionsList(g, 64, y + (headerLabel.getLineHeight() << 1) + (optionLabels[0].getLineHeight() >> 1), y + height - (optionLabels[0].getLineHeight() >> 1), 17);
         }
         break;
      default:
         break;
      }

   }

   private final void updateGameplay(int dt) {
      try {
         // Stage 3 is the race itself. A pause request from the game opens the pause menu, and
         // otherwise the game advances with this frame's keys.
         if (stage == 3) {
            if (game.paused) {
               this.saveSnapshot();
            } else {
               game.update(dt, heldKeys, pressedKeys, releasedKeys);
            }

            if (event != 0) {
               // On the first frame of an event the player car is stopped and locked before the
               // delay runs.
               if (eventTimer == 0) {
                  GameResources.playerCar.stop();
                  GameResources.playerCar.clearInput();
                  GameResources.playerCar.controlsLocked = true;
                  showPanel = false;
                  GameResources.fullRedraw = true;
               }

               // Event 5 waits up to 20 seconds, and the wait ends early once the player's state
               // is 3.
               if (event == 5 && eventTimer < 20000) {
                  eventTimer += dt;
                  if (GameResources.playerCar.waypoint == 3) {
                     eventTimer = 20000;
                     return;
                  }

                  return;
               }

               if (event == 4 && eventTimer < 5000) {
                  eventTimer += dt;
                  return;
               }

               // Event 3 waits until a finish index is set and the player has stopped.
               if (event == 3 && (GameResources.alertOffset == -1 || GameResources.playerCar.speed != 0)) {
                  eventTimer = 0;
                  return;
               }

               // The remaining events wait one second before their message.
               if (event != 5 && event != 4 && eventTimer < 1000) {
                  eventTimer += dt;
                  return;
               }

               showMessage = true;
               showPanel = false;
               GameResources.fullRedraw = true;
               eventTimer = 0;
               switch(event) {
               case 1:
                  setMessage(StringLoader.strings[64], fullVersionText(StringLoader.strings[70]));
                  SoundManager.play(2);
                  break;
               case 2:
                  setMessage(StringLoader.strings[65], fullVersionText(StringLoader.strings[69]));
                  SoundManager.play(2);
                  break;
               case 3: {
                  // Seconds left under the level's time limit, after paused time has been shifted
                  // out of `startTime`. At difficulty 1 with 30 seconds left, the time bonus is
                  // 120. The total, but not the bonus, is floored at 0.
                  int secondsLeft = (int)((GameResources.timeLimits[difficulty][GameResources.level] - (System.currentTimeMillis() - GameResources.startTime)) / 1000L);
                  GameResources.timeBonus = 2 * (difficulty + 1) * secondsLeft;
                  int total;
                  if ((total = GameResources.fareTotal + GameResources.pickupBonus - GameResources.penaltyTotal - GameResources.finesPaid + GameResources.timeBonus) < 0) {
                     total = 0;
                  }

                  GameResources.icons = new TextRenderer[8];
                  GameResources.icons[0] = new TextRenderer(StringLoader.strings[208], 1);
                  GameResources.icons[1] = new TextRenderer(StringLoader.strings[209], 1);
                  GameResources.icons[2] = new TextRenderer("" + GameResources.fareTotal, 1);
                  GameResources.icons[3] = new TextRenderer("" + GameResources.pickupBonus, 1);
                  GameResources.icons[4] = new TextRenderer("-" + GameResources.penaltyTotal, 1);
                  GameResources.icons[5] = new TextRenderer("-" + GameResources.finesPaid, 1);
                  GameResources.icons[6] = new TextRenderer("" + GameResources.timeBonus, 1);
                  GameResources.icons[7] = new TextRenderer("" + total, 1);
                  headerLabel = new TextRenderer(StringLoader.strings[66], 0);
                  SoundManager.play(1);
                  break;
               }
               case 4:
                  // The level 7 winnings are paid when this message appears.
                  applyStatDelta(bonus);
                  setMessage(StringLoader.strings[67], StringLoader.strings[204] + bonus + StringLoader.strings[202]);
                  SoundManager.play(1);
                  break;
               case 5: {
                  int sum = 0;

                  for(int i = 0; i < 3; ++i) {
                     sum += totals[i];
                  }

                  // The message depends on whether the three star totals add up to at least 15.
                  if (sum < 15) {
                     setMessage(StringLoader.strings[68], fullVersionText(StringLoader.strings[69]));
                     SoundManager.play(2);
                     break;
                  }

                  setMessage(StringLoader.strings[68], fullVersionText(StringLoader.strings[70]));
                  SoundManager.play(2);
                  break;
               }
               default:
                  break;
               }

               ++stage;
               return;
            }

            showPanel = true;
            return;
         }

         // Stages 0 to 2 prepare the race. Stage 4 waits on the result screen.
         if (stage != 4) {
            if (stage == 0) {
               needRepaint = true;
               SoundManager.pauseAll();
               if (game == null) {
                  game = new GameResources(this, levelIndex + 1);
                  // Only the first level shows a random tip from strings 179 to 184 and waits in
                  // stage 1. Other levels advance twice, straight to the countdown.
                  if (levelIndex + 1 == 1) {
                     int tip = Math.abs(GameResources.random.nextInt() % 6);
                     setMessage(null, StringLoader.strings[179 + tip]);
                     showMessage = true;
                     showPanel = false;
                  } else {
                     showPanel = false;
                     showMessage = false;
                     ++stage;
                  }
               }

               loadParams();
               // Level 7 counts down through all four texts from string 190. Other levels start at
               // phase 3, so one second passes before the race starts.
               phase = levelIndex == 7 ? 0 : 3;
               countdownLabel = releaseLabel(countdownLabel);
               countdownLabel = new TextRenderer(StringLoader.strings[190 + phase], 0);
               game.update(dt, heldKeys, pressedKeys, releasedKeys);
               ++stage;
               needRepaint = true;
               return;
            }

            if (stage == 1) {
               if ((pressedKeys & 144) != 0) {
                  clearOptionLabels();
                  showPanel = false;
                  showMessage = false;
                  // The clock starts when the tip is dismissed and restarts when the countdown
                  // ends.
                  GameResources.startTime = System.currentTimeMillis();
                  GameResources.fullRedraw = true;
                  GameResources.topBarHeight = 0;
                  ++stage;
                  return;
               }

               return;
            }

            // Countdown before the race starts.
            if (stage == 2) {
               // Each full second advances the countdown text. When phase reaches 4, the race
               // starts with no event.
               if (timer >= 1000) {
                  timer = 0;
                  ++phase;
                  if (phase >= 4) {
                     countdownLabel = releaseLabel(countdownLabel);
                     phase = 0;
                     showMessage = false;
                     showPanel = true;
                     GameResources.startTime = System.currentTimeMillis();
                     GameResources.fullRedraw = true;
                     event = 0;
                     eventTimer = 0;
                     ++stage;
                     return;
                  }

                  countdownLabel = releaseLabel(countdownLabel);
                  countdownLabel = new TextRenderer(StringLoader.strings[190 + phase], 0);
                  return;
               }

               timer += dt;
            }

            return;
         }

         eventTimer += dt;
         // The result screen counts time while waiting for confirm (bits 16 and 128) to apply
         // rewards.
         if ((pressedKeys & 144) == 0) {
            return;
         }

         clearOptionLabels();
         int[] rewards = new int[statValues.length];
         if (event == 3) {
            // Only a finished race (event 3) credits the player. The total is recomputed the same
            // way as on the result panel and floored at 0.
            rewards[0] = GameResources.fareTotal + GameResources.pickupBonus - GameResources.penaltyTotal - GameResources.finesPaid + GameResources.timeBonus;
         }

         if (rewards[0] < 0) {
            rewards[0] = 0;
         }

         // Opponents' points go to random free ranking slots other than the player's.
         if (event != 4) {
            for(int i = 0; i < GameResources.carLayouts[difficulty][levelIndex + 1][0]; ++i) {
               // A slot is picked from 1 to 6. If it is taken, the search steps forward, wrapping
               // modulo the entry count and skipping slot 0. Each opponent gets its points plus
               // 200.
               int slot = Math.abs(GameResources.random.nextInt() % (statValues.length - 1)) + 1;
               int offset = 0;
               if (rewards[slot] != 0) {
                  for(offset = 1; offset < statValues.length && ((slot + offset) % statValues.length == 0 || rewards[(slot + offset) % statValues.length] != 0); ++offset) {
                  }
               }

               rewards[(slot + offset) % statValues.length] = GameResources.cars[i + 1].coins + 200;
            }

            applyStats(rewards);
         }

         endGame();
         saveParams();
         // A version that is not full goes to the link screen. The full version shows the ranking,
         // with back leading to level select.
         if (!GMidlet.isFull) {
            adShown = true;
            setScreen(33, null, null);
            return;
         }

         this.savedScreen = 6;
         setScreen(9, null, StringLoader.strings[22]);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static String fullVersionText(String text) {
      if (GMidlet.isFull) {
         return text;
      } else {
         return StringLoader.strings[63];
      }
   }

   private final void drawTutorial(Graphics g) {
      if (game != null) {
         game.paint(g);
      }

      if (overlayActive) {
         drawMessageBox(g);
         GameResources.drawTargetArrow(g, true);
      }

   }

   /**
    * The tutorial works in steps. Each message waits for confirm or for the player to reach an
    * area given in tiles. Positions drop 16 fraction bits and are then divided by 16 to give tile
    * coordinates.
    */
   private final void updateTutorial(int dt) {
      int tileX = 0;
      int tileY = 0;
      if (stage > 0) {
         tileX = GameResources.playerCar.posX >> 16 >> 4;
         tileY = GameResources.playerCar.posY >> 16 >> 4;
      }

      int previousStage = stage;

      try {
         switch(stage) {
         case 0:
            SoundManager.pauseAll();
            if (game == null) {
               game = new GameResources(this, levelIndex);
            }

            loadParams();
            game.update(dt, heldKeys, pressedKeys, releasedKeys);
            needRepaint = true;
            overlayActive = true;
            setMessage(null, StringLoader.strings[186]);
            showMessage = true;
            showPanel = true;
            event = 0;
            ++stage;
            break;
         case 1:
            if ((pressedKeys & 144) != 0) {
               setMessage(null, StringLoader.strings[187]);
               showMessage = true;
               ++stage;
            }
            break;
         case 2:
            // Stage 2 moves on when confirm is pressed or when the player is within tile columns 0
            // to 19 and rows 2 to 5.
            if ((pressedKeys & 144) == 0 && (tileX > 19 || tileY < 2 || tileY > 5)) {
               break;
            }

            overlayActive = false;
            GameResources.topBarHeight = 0;
            showMessage = false;
            ++stage;
            break;
         case 3:
            if (tileX <= 15 && tileY >= 2 && tileY <= 5) {
               setMessage(null, StringLoader.strings[188]);
               overlayActive = true;
               showMessage = true;
               ++stage;
            }
            break;
         case 4:
            if ((pressedKeys & 144) != 0) {
               overlayActive = false;
               GameResources.topBarHeight = 0;
               showMessage = false;
               ++stage;
            }
            break;
         case 5:
            // Stage 5 waits for the player to reach columns 8 to 10 at row 13 or below. Stage 6
            // then stops the car and shows the last message once its speed is 0.
            if (tileX >= 8 && tileX <= 10 && tileY >= 13) {
               ++stage;
            }
            break;
         case 6:
            GameResources.playerCar.stop();
            GameResources.playerCar.clearInput();
            GameResources.playerCar.controlsLocked = true;
            if (GameResources.playerCar.speed == 0) {
               setMessage(null, StringLoader.strings[189]);
               overlayActive = true;
               showMessage = true;
               ++stage;
            }
            break;
         case 7:
            if ((pressedKeys & 144) != 0) {
               GameResources.topBarHeight = 0;
               clearOptionLabels();
               endGame();
               setScreen(11, null, null);
               return;
            }
            break;
         default:
            break;
         }

         // Any step change forces the game to redraw fully, so messages appear and disappear
         // cleanly.
         if (previousStage != stage) {
            GameResources.fullRedraw = true;
         }

         // The game only advances while no message covers it. While one does, the key with bit 32
         // pauses instead.
         if (!overlayActive) {
            if (game.paused) {
               this.saveSnapshot();
            } else {
               game.update(dt, heldKeys, pressedKeys, releasedKeys);
            }
         } else if ((pressedKeys & 32) != 0 && !game.paused) {
            game.paused = true;
            this.saveSnapshot();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      needRepaint = true;
   }

   /**
    * Releases the game's static resources and drops the instance, so the next race or tutorial
    * builds a new one.
    */
   private static void endGame() {
      GameResources.release();
      game = null;
      needRepaint = true;
      System.gc();
      Thread.yield();
   }

   private final void drawPurchase(Graphics g) {
      g.setClip(0, 0, 128, 149);
      g.setColor(1376513);
      g.fillRect(0, 0, 128, 149);
      drawTopLines(g);
      drawOptionsList(g, 64, 4 + 2 * topMargin, 136 - topMargin, 1);
   }

   /**
    * `buying` is false only in the shop flow when the selected item is the one already owned,
    * which means selling it.
    */
   private final void updateUpgrade() {
      boolean buying = true;
      switch(nextScreen) {
      case 28:
         buying = categoryProgress[category] - 1 != item;
         break;
      default:
         break;
      }

      if (stage == 0) {
         if (nextScreen == 28) {
            if (buying) {
               // The buy text shows the price, the half-price refund for an item already owned,
               // and the money afterwards. Owning the 500 item and buying the 5000 one with 8000
               // money leaves 3250.
               setMessage(StringLoader.strings[34],
                     StringLoader.strings[194] + categoryNames[category] + " " + itemNames[category][item]
                     + ". " + StringLoader.strings[195] + prices[category][item] + StringLoader.strings[202]
                     + (categoryProgress[category] > 0
                     ? "\n" + StringLoader.strings[196] + categoryNames[category] + " "
                     + itemNames[category][categoryProgress[category] - 1] + StringLoader.strings[197] + (prices[category][categoryProgress[category] - 1] >> 1)
                     + StringLoader.strings[202] : "") + " " + StringLoader.strings[198]
                     + (statValues[0] + (categoryProgress[category] > 0 ? prices[category][categoryProgress[category] - 1] >> 1 : 0) - prices[category][item])
                     + StringLoader.strings[202] + " " + StringLoader.strings[199]);
            } else {
               setMessage(StringLoader.strings[35],
                     StringLoader.strings[196] + categoryNames[category] + " " + itemNames[category][item]
                     + StringLoader.strings[197] + (prices[category][item] >> 1) + StringLoader.strings[202] + " " + StringLoader.strings[198]
                     + (statValues[0] + (prices[category][item] >> 1)) + StringLoader.strings[202] + StringLoader.strings[199]);
            }
         } else if (levelIndex == 7) {
            setMessage(StringLoader.strings[169],
                  StringLoader.strings[203] + cost + StringLoader.strings[202] + "\n" + StringLoader.strings[204]
                  + bonus + StringLoader.strings[202] + "\n" + StringLoader.strings[205] + statValues[0] + StringLoader.strings[202]
                  + "\n" + "\n" + (cost <= statValues[0] ? StringLoader.strings[206] : StringLoader.strings[207]));
         } else {
            setMessage(StringLoader.strings[36],
                  StringLoader.strings[200] + levelCosts[levelIndex] + StringLoader.strings[202] + "\n"
                  + StringLoader.strings[201]);
         }

         needRepaint = true;
         ++stage;
      }

      scrollList(optionLabels, visibleRows);
      if ((pressedKeys & 144) != 0) {
         // For levels, confirming pays and starts level 7 when money covers the cost, or unlocks
         // the next level and deducts its price.
         switch(nextScreen) {
         case 6:
            if (levelIndex == 7) {
               if (cost <= statValues[0]) {
                  applyStatDelta(-cost);
                  releaseLevelSelect();
                  setScreen(3, StringLoader.strings[21], null);
                  centerLabel = null;
                  centerLabel = new TextRenderer(StringLoader.strings[50], 1);
                  saveParams();
               }
               break;
            }

            if (statValues[0] >= levelCosts[levelIndex]) {
               ++unlockedLevel;
               applyStatDelta(-levelCosts[levelIndex]);
               moneyValue = new TextRenderer("" + statValues[0], 1);
               setLabels(StringLoader.strings[21], StringLoader.strings[22]);
               setMessage(StringLoader.strings[1], StringLoader.strings[170 + levelIndex]);
               // Assigning `screen` directly skips `setScreen`, so the target keeps its stage and
               // the labels set here.
               screen = nextScreen;
               saveParams();
            }
            break;
         case 28:
            // Buying a different item first sells the owned one for half price, then charges the
            // full price of the new item.
            if (buying && categoryProgress[category] > 0) {
               setLevelStar(category, categoryProgress[category] - 1, false);
            }

            setLevelStar(category, item, buying);
            refreshShop();
            moneyValue = new TextRenderer("" + statValues[0], 1);
            headerLabel = new TextRenderer(categoryNames[category], 0);
            screen = nextScreen;
            saveParams();
            break;
         default:
            break;
         }

         needRepaint = true;
         return;
      }

      // Back returns to the caller's screen with its captions and info text restored. Again this
      // keeps the target's stage.
      if ((pressedKeys & 32) != 0) {
         switch(nextScreen) {
         case 6:
            if (levelIndex == 7) {
               setMessage(StringLoader.strings[1], StringLoader.strings[170 + levelIndex]);
               setLabels(StringLoader.strings[21], StringLoader.strings[22]);
               break;
            }

            setLabels(StringLoader.strings[29], StringLoader.strings[22]);
            setMessage(StringLoader.strings[1], StringLoader.strings[97] + StringLoader.strings[98] + levelCosts[levelIndex]);
            break;
         case 28:
            setLabels(buying ? StringLoader.strings[32] : StringLoader.strings[33], StringLoader.strings[22]);
            headerLabel = new TextRenderer(categoryNames[category], 0);
            refreshShop();
            break;
         default:
            break;
         }

         screen = nextScreen;
         needRepaint = true;
      }

   }

   private final void drawShop(Graphics g) {
      g.setClip(0, 0, 128, 149);
      g.setColor(1376513);
      g.fillRect(0, 0, 128, 149);
      drawTopLines(g);
      int frameY = TextRenderer.lineHeights[0] >> 1;
      drawItemFrame(g, headerLabel.getWidth() + 4, frameY, true);
      int y = 4 + topMargin + 4;
      // Anchor 24 is TOP|RIGHT, so the category picture sits at the right edge beside the three
      // item names.
      g.drawImage(categoryImages[category], 123, y, 24);
      int rowY = y + (44 - 3 * (TextRenderer.lineHeights[1] + 3) >> 1);

      for(int i = 0; i < 3; ++i) {
         optionLabels[i].draw(g, 5, rowY, 20);
         // A check mark marks the owned item, and a red frame marks the selected one.
         if (i == categoryProgress[category] - 1) {
            g.drawImage(checkMark, 5 + optionLabels[i].getWidth() + 10, rowY + (TextRenderer.lineHeights[1] >> 1), 10);
         }

         if (i == item) {
            g.setColor(16711680);
            g.drawRect(3, rowY - 1, optionLabels[item].getWidth() + 4, optionLabels[item].getLineHeight() + 2);
         }

         rowY += TextRenderer.lineHeights[1] + 3;
      }

      y += 44;
      g.setColor(16711680);
      g.drawLine(5, y + 1, 123, y + 1);
      y += 2;
      priceCaption.draw(g, 5, y, 20);
      priceValue.draw(g, 123, y, 24);
      y += TextRenderer.lineHeights[1];
      moneyLabel.draw(g, 5, y, 20);
      moneyValue.draw(g, 123, y, 24);
      y += TextRenderer.lineHeights[1];
      g.setColor(16711680);
      g.drawLine(5, y + 2, 123, y + 2);
      y += 2;

      for(int i = 0; i < 3; ++i) {
         starLabels[i].draw(g, 5, y, 20);
         int stars = 0;

         // The star preview assumes the selected item replaces the one owned in this category.
         // Other categories add their owned items.
         for(int c = 0; c < categoryCount; ++c) {
            if (c == category) {
               stars += effectTable[c][i][item];
            } else if (categoryProgress[c] > 0) {
               stars += effectTable[c][i][categoryProgress[c] - 1];
            }
         }

         for(int j = 0; j < 5; ++j) {
            g.setColor(16711680);
            g.drawRect(123 - (j + 1) * 8, y + 2, 6, 5);
            g.setColor(16777215);
            g.drawRect(123 - (j + 1) * 8 + 1, y + 2 + 1, 4, 3);
            if (stars - 1 >= j) {
               g.setColor(16777215);
               g.fillRect(123 - (5 - j) * 8 + 1, y + 2 + 1, 4, 3);
            }
         }

         y += TextRenderer.lineHeights[1];
      }

      y += 2;
      g.setColor(16711680);
      g.drawLine(5, y + 2, 123, y + 2);
      y += 2;
      scoreLabel.draw(g, 5, y, 20);
      scoreValue.draw(g, 123, y, 24);
   }

   private final void updateBuy() {
      try {
         // Stage 0 always opens the shop on the first item of the first category.
         if (stage == 0) {
            item = 0;
            category = 0;
            setLabels(StringLoader.strings[32], StringLoader.strings[22]);
            priceLabels = new TextRenderer[3];
            headerLabel = new TextRenderer(categoryNames[category], 0);
            priceCaption = new TextRenderer(StringLoader.strings[93], 1);
            moneyLabel = new TextRenderer(StringLoader.strings[72], 1);
            scoreLabel = new TextRenderer(StringLoader.strings[71], 1);
            priceValue = new TextRenderer("" + prices[category][item], 1);
            moneyValue = new TextRenderer("" + statValues[0], 1);
            initStarLabels();
            if (categoryImages[0] == null) {
               loadImages();
            }

            refreshShop();
            ++stage;
            needRepaint = true;
            return;
         }

         scrollList(optionLabels, visibleRows);
         // Back releases the shop labels and returns to a rebuilt level select, storing progress
         // on the way.
         if ((pressedKeys & 32) != 0) {
            headerLabel = null;
            priceCaption = null;
            moneyLabel = null;
            scoreLabel = null;
            scoreValue = null;
            priceValue = null;
            moneyValue = null;
            starLabels = releaseLabelArray(starLabels);
            priceLabels = null;
            clearOptionLabels();
            setScreen(6, StringLoader.strings[21], null);
            saveParams();
         }

         // 2052 and 8200 cycle the category with wrap-around, and the up and down keys cycle the
         // item between 0 and 2.
         if ((pressedKeys & 2052) != 0) {
            --category;
            if (category < 0) {
               category = categoryCount - 1;
            }

            item = 0;
            refreshShop();
            headerLabel = new TextRenderer(categoryNames[category], 0);
            needRepaint = true;
         }

         if ((pressedKeys & 8200) != 0) {
            ++category;
            if (category >= categoryCount) {
               category = 0;
            }

            item = 0;
            refreshShop();
            headerLabel = new TextRenderer(categoryNames[category], 0);
            needRepaint = true;
         }

         if ((pressedKeys & 513) != 0) {
            --item;
            if (item < 0) {
               item = 2;
            }

            refreshShop();
            needRepaint = true;
         }

         if ((pressedKeys & 32770) != 0) {
            ++item;
            if (item >= 3) {
               item = 0;
            }

            refreshShop();
            needRepaint = true;
         }

         // Confirm opens purchase screen 29 for the selected item.
         if ((pressedKeys & 144) != 0 && bottomLabel != null) {
            nextScreen = 28;
            setScreen(29, StringLoader.strings[24], StringLoader.strings[25]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void refreshShop() {
      // The price label is built from the current item before it is wrapped into range.
      priceValue = new TextRenderer("" + prices[category][item], 1);
      if (item < 0) {
         item = 2;
      }

      if (item >= 3) {
         item = 0;
      }

      clearOptionLabels();
      optionLabels = new TextRenderer[3];

      for(int i = 0; i < 3; ++i) {
         optionLabels[i] = new TextRenderer(itemNames[category][i], 1);
      }

      for(int i = 0; i < 3; ++i) {
         priceLabels[i] = new TextRenderer("" + prices[category][i], 1);
      }

      scrollPos = 0;
      visibleRows = 0;
      // The owned item gets the sell caption, an unaffordable item no confirm caption, and any
      // other item the buy caption.
      if (categoryProgress[category] - 1 == item) {
         setLabels(StringLoader.strings[33], StringLoader.strings[22]);
      } else if (prices[category][item] > statValues[0]) {
         setLabels(null, StringLoader.strings[22]);
      } else {
         setLabels(StringLoader.strings[32], StringLoader.strings[22]);
      }

      int score = 50;

      for(int i = 0; i < categoryCount; ++i) {
         if (i == category) {
            // Score preview with the selected item in place of this category's owned one. Integer
            // division makes weight 5 with item 0 add 1, and weight 10 with item 2 add 10.
            score += categoryWeights[i] * (item + 1) / 3;
         } else if (categoryProgress[i] > 0) {
            score += categoryWeights[i] * categoryProgress[i] / 3;
         }
      }

      scoreValue = new TextRenderer("" + score, 1);
   }

   /**
    * Each rating total sums the owned item's entry over all categories. Owning only category 0
    * item 2 gives {5, 1, 0}.
    */
   private static void recalcCosts() {
      for(int i = 0; i < 3; ++i) {
         totals[i] = 0;

         for(int c = 0; c < categoryCount; ++c) {
            if (categoryProgress[c] > 0) {
               totals[i] += effectTable[c][i][categoryProgress[c] - 1];
            }
         }
      }

      recalcScore();
      scoreValue = new TextRenderer("" + baseScore, 1);
   }

   private static void recalcScore() {
      // Progress {3, 0, 0, 0, 2} gives 50 + 5*3/3 + 10*2/3 = 50 + 5 + 6 = 61.
      baseScore = 50;

      for(int i = 0; i < categoryCount; ++i) {
         if (categoryProgress[i] > 0) {
            baseScore += categoryWeights[i] * categoryProgress[i] / 3;
         }
      }

   }

   private static void setLevelStar(int categoryIndex, int itemIndex, boolean buy) {
      // Buying records the item and pays its full price. Selling clears the category and refunds
      // half, rounded down. Both rebuild totals and score.
      if (buy) {
         categoryProgress[categoryIndex] = itemIndex + 1;
         applyStatDelta(-prices[categoryIndex][itemIndex]);
      } else {
         categoryProgress[categoryIndex] = 0;
         applyStatDelta(prices[categoryIndex][itemIndex] / 2);
      }

      recalcCosts();
   }
}
