/*
 * Covers level select (screen 6), the shop (screen 28) and their confirmation (screen 29), with
 * money kept in statValues[0]. levels() sets the money and opens level select. shop() also opens
 * the shop and steps RIGHT c times to category c. The tests check prices, selling at half price,
 * when a purchase is refused, and how owned items set totals and baseScore through recalcCosts.
 */
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** Level select, buying levels and shop items, and the money rules behind them. */
public class ShopTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    /** Main menu -> level select with the given money. */
    static void levels(int money) throws Exception {
        Game.menu();
        MainCanvas.statValues[0] = money;
        Game.pick(0);
        assertEquals(6, Game.screen());
    }

    /** Level select -> shop, category c. */
    static void shop(int money, int c) throws Exception {
        levels(money);
        Game.pick(1);
        assertEquals(28, Game.screen());
        for (int i = 0; i < c; i++) Game.key(Game.RIGHT);
    }

    @Test
    public void levelSelectBuysTheNextLevelAndStartsOpenOnes() throws Exception {
        // Level 1 costs 2000: 2500 leaves 500, and bottomLabel shows the buy prompt only while the
        // price can be paid.
        levels(2500);
        Game.key(Game.RIGHT);
        assertEquals(1, MainCanvas.levelIndex);
        assertEquals(Game.s(29), Game.text(MainCanvas.bottomLabel));
        Game.key(Game.FIRE);
        Game.frame();
        assertEquals(29, Game.screen());
        Game.key(Game.FIRE);
        assertEquals(6, Game.screen());
        assertEquals(1, MainCanvas.unlockedLevel);
        assertEquals(500, Game.money());
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals("the next level costs more than is left", 6, Game.screen());
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        assertEquals("an open level starts the race", 3, Game.screen());
    }

    @Test
    public void levelCannotBeBoughtWithoutMoney() throws Exception {
        // 1999 is one short of 2000, so there is no prompt and no confirmation screen.
        levels(1999);
        Game.key(Game.RIGHT);
        assertNull(MainCanvas.bottomLabel);
        Game.key(Game.FIRE);
        Game.frame();
        assertEquals(6, Game.screen());
        assertEquals(0, MainCanvas.unlockedLevel);
        // Level index 7 (level 8) opens the confirmation, but FIRE stays on screen 29 and money
        // stays 1999.
        for (int i = 0; i < 6; i++) Game.key(Game.RIGHT);
        assertEquals(7, MainCanvas.levelIndex);
        Game.key(Game.FIRE);
        Game.frame();
        assertEquals(29, Game.screen());
        Game.key(Game.FIRE);
        assertEquals("level 8 costs 5000 a run", 29, Game.screen());
        assertEquals(1999, Game.money());
    }

    @Test
    public void shopBuysAndSellsForHalfThePrice() throws Exception {
        // The first item of category 1 costs 500: buying it from 1000 leaves 500 and adds one
        // star. Selling it pays half, 250, bringing money to 750.
        shop(1000, 1);
        Game.key(Game.FIRE);
        Game.frame();
        assertEquals(29, Game.screen());
        Game.key(Game.FIRE);
        assertEquals(28, Game.screen());
        assertEquals(1, MainCanvas.categoryProgress[1]);
        assertEquals(500, Game.money());
        assertEquals(1, MainCanvas.totals[2]);
        // Owning one item in category 1 raises baseScore from 50 to 51, and selling it drops it
        // back to 50.
        assertEquals(51, MainCanvas.baseScore);
        assertEquals(Game.s(33), Game.text(MainCanvas.bottomLabel));
        Game.key(Game.FIRE);
        Game.frame();
        Game.key(Game.FIRE);
        assertEquals(0, MainCanvas.categoryProgress[1]);
        assertEquals(750, Game.money());
        assertEquals(50, MainCanvas.baseScore);
        Game.key(Game.BACK);
        assertEquals(6, Game.screen());
    }

    @Test
    public void buyingAnotherItemSellsTheOwnedOneFirst() throws Exception {
        // After the first item (500), two DOWNs select the third item, priced 5000. The owned item
        // is sold for 250 first, leaving 8000 - 500 + 250 - 5000 = 2750.
        shop(8000, 1);
        Game.key(Game.FIRE);
        Game.frame();
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.frame();
        Game.key(Game.FIRE);
        assertEquals(3, MainCanvas.categoryProgress[1]);
        assertEquals(8000 - 500 + 250 - 5000, Game.money());
        assertEquals(2, MainCanvas.totals[2]);
    }

    @Test
    public void shopCannotBuyWithoutMoney() throws Exception {
        // 499 is one short of the 500 price, so FIRE opens no confirmation.
        shop(499, 1);
        Game.key(Game.FIRE);
        Game.frame();
        assertEquals(28, Game.screen());
        assertEquals(0, MainCanvas.categoryProgress[1]);
        assertEquals(499, Game.money());
    }

    @Test
    public void starsAndScoreFollowTheOwnedItems() {
        // Owning item 3 in category 0 and item 2 in category 4 gives totals {5, 1, 1} and
        // baseScore 50 + 5 + 6 = 61; integer division turns 20 / 3 into 6.
        int[] owned = {3, 0, 0, 0, 2};
        System.arraycopy(owned, 0, MainCanvas.categoryProgress, 0, 5);
        Game.call(MainCanvas.class, "recalcCosts");
        assertArrayEquals(new int[] {5, 1, 1}, MainCanvas.totals);
        assertEquals(50 + 5 * 3 / 3 + 10 * 2 / 3, MainCanvas.baseScore);
        java.util.Arrays.fill(MainCanvas.categoryProgress, 0);
        Game.call(MainCanvas.class, "recalcCosts");
        assertEquals(50, MainCanvas.baseScore);
    }
}
