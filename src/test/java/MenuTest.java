/*
 * Drives MainCanvas with key presses, as a player would. Game.menu() brings up the main menu
 * (screen 2), pick(i) chooses entry i, key() sends a key, and screen() reads the current screen
 * number. The tests cover each main-menu entry and back, option toggles and how they persist
 * through saveParams and loadParams, help paging, code entry with its payout, and opening the web
 * link.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The menu screens, driven by keys as a player would. */
public class MenuTest {
    @Test
    public void mainMenuOpensEachScreenAndBackReturnsToIt() throws Exception {
        Game.menu();
        assertEquals(2, Game.screen());
        // Main-menu entries 0 to 4 are expected to open these screens, in order.
        int[] opens = {6, 9, 10, 11, 22};
        for (int i = 0; i < opens.length; i++) {
            Game.pick(i);
            assertEquals("entry " + i, opens[i], Game.screen());
            Game.key(Game.BACK);
            assertEquals("back from entry " + i, 2, Game.screen());
        }
    }

    @Test
    public void optionsToggleMusicHintsDifficultyAndAreSaved() throws Exception {
        Game.menu();
        // Entry 2 opens the options screen. After the picks, music is on, hints are off and
        // difficulty has gone 0 → 1 → 2.
        Game.pick(2);
        Game.key(Game.FIRE);
        Game.pick(1);
        Game.pick(2);
        Game.pick(2);
        assertTrue(MainCanvas.musicOn);
        assertFalse(MainCanvas.hintsOn);
        assertEquals(2, MainCanvas.difficulty);
        // The difficulty row's label is built from two strings and checked against those strings,
        // not against literal text.
        assertEquals(Game.s(12) + Game.s(15), MainCanvas.settingLabels[1]);
        // A third pick wraps difficulty from 2 back to 0.
        Game.pick(2);
        assertEquals(0, MainCanvas.difficulty);
        Game.key(Game.BACK);
        assertEquals(2, Game.screen());
        // hintsOn is set to true and the saved parameters are then reloaded. Getting false back
        // shows that leaving options stored the setting.
        MainCanvas.hintsOn = true;
        Game.call(MainCanvas.class, "loadParams");
        assertFalse("hints setting saved", MainCanvas.hintsOn);
    }

    @Test
    public void helpTextPagesForwardAndBack() throws Exception {
        Game.menu();
        Game.pick(3);
        Game.pick(0);
        assertEquals(12, Game.screen());
        // pageStarts holds where each page starts plus an end entry equal to the wrapped text's
        // length, so the last page's index is length - 2.
        int last = MainCanvas.pageStarts.length - 2;
        assertTrue("help text longer than a page", last >= 1);
        assertEquals(MainCanvas.wrappedText.length, MainCanvas.pageStarts[last + 1]);
        // DOWN is pressed one time more than needed, and scrollPos must stop at the last page.
        for (int i = 0; i <= last + 1; i++) Game.key(Game.DOWN);
        assertEquals(last, MainCanvas.scrollPos);
        Game.key(Game.UP);
        assertEquals(last - 1, MainCanvas.scrollPos);
        Game.key(Game.BACK);
        assertEquals(11, Game.screen());
    }

    @Test
    public void codeEntryPaysOnceForTheCode() throws Exception {
        Game.menu();
        Game.pick(4);
        assertEquals(22, Game.screen());
        int before = Game.money();
        // A wrong first digit must leave the code locked. The code typed twice afterwards is then
        // expected to unlock it.
        for (char d : ("9" + Game.s(58)).toCharArray()) Game.key(d);
        assertFalse("a wrong first digit spoils the code", MainCanvas.codeUnlocked);
        for (char d : (Game.s(58) + Game.s(58)).toCharArray()) Game.key(d);
        assertTrue(MainCanvas.codeUnlocked);
        // Unlocking adds 11111 to the money exactly once.
        assertEquals(before + 11111, Game.money());
        Game.key(Game.BACK);
        // This starts a race and checks that doing so does not take back the code's money.
        Game.pick(0);
        Game.key(Game.FIRE);
        Game.frame();
        Game.key(Game.FIRE);
        Game.frames(3, 600);
        assertEquals(3, Game.stage());
        assertEquals("a race start keeps the code's money", before + 11111, Game.money());
    }

    @Test
    public void webLinkOpensTheSiteOrSaysItCannot() throws Exception {
        Game.menu();
        Game.pick(5);
        // Game.url records the link that was handed to the platform.
        assertEquals(GMidlet.siteUrl, Game.url);
        assertEquals("the platform took the link", 2, Game.screen());
        // With urlFails set, choosing the link instead shows screen 33 with a first message; BACK
        // then shows a second message that ends with the site address.
        Game.urlFails = true;
        Game.pick(5);
        Game.frame();
        assertEquals(33, Game.screen());
        assertEquals(Game.s(44), Game.msg());
        Game.key(Game.BACK);
        Game.frame();
        assertEquals(Game.s(45) + GMidlet.siteUrl, Game.msg());
        Game.key(Game.BACK);
        assertEquals(2, Game.screen());
    }
}
