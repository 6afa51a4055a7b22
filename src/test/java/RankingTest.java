/*
 * Covers the ranking screen (9) with its seven rows, and the reset on confirmation screen 34 that
 * restores the defaults and saves them. applyStatDelta and applyStats are called by reflection
 * through Game.call to check sorting and the move records. saveParams writes record 1 of the store
 * "gazil2". A frame at stage 0 reads that record back, and readSaved returns its bytes as a
 * stream.
 */
import static org.junit.Assert.*;
import java.io.*;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ranking table, its reset, and the progress kept in record store "gazil2". */
public class RankingTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    @Test
    public void rankingShowsTheTableAndResetRestoresDefaults() throws Exception {
        Game.menu();
        // Non-default values are set first, so the reset has something to undo.
        MainCanvas.statValues[0] = 60000;
        MainCanvas.unlockedLevel = 4;
        MainCanvas.categoryProgress[2] = 1;
        Game.pick(1);
        assertEquals(9, Game.screen());
        assertEquals(7, MainCanvas.statNameLabels.length);
        Game.key(Game.FIRE);
        Game.frame();
        assertEquals(34, Game.screen());
        Game.key(Game.FIRE);
        assertEquals(9, Game.screen());
        assertArrayEquals(MainCanvas.statDefaults, MainCanvas.statValues);
        assertArrayEquals(MainCanvas.statOrder, MainCanvas.sortedStats);
        assertEquals(0, MainCanvas.unlockedLevel);
        assertEquals(0, MainCanvas.categoryProgress[2]);
        // After the reset, the saved record begins with money 0.
        assertEquals(0, readSaved().readInt());
        Game.key(Game.BACK);
        assertEquals(2, Game.screen());
    }

    @Test
    public void applyStatsSortsDescendingAndRecordsMoves() {
        reset();
        // Adding 60000 to entry 0 leaves stat 1 first and stat 0 second in sortedStats, and the
        // test expects statMoves[0] to become 5.
        Game.call(MainCanvas.class, "applyStatDelta", 60000);
        assertArrayEquals(new byte[] {1, 0, 2, 3, 4, 5, 6}, MainCanvas.sortedStats);
        assertArrayEquals(new byte[] {5, 0, -1, -1, -1, -1, -1}, MainCanvas.statMoves);
        // Taking off 58750 leaves entry 0 at 1250. It falls behind the entries equal to one
        // another, which keep their relative order.
        Game.call(MainCanvas.class, "applyStats", new int[] {-58750, 0, 0, 0, 0, 0, 0});
        assertArrayEquals("equal values keep their order", new byte[] {1, 2, 3, 4, 5, 0, 6}, MainCanvas.sortedStats);
        assertEquals(-4, MainCanvas.statMoves[0]);
        // A delta array of length 1 is ignored, so money stays 1250.
        Game.call(MainCanvas.class, "applyStats", new int[] {5});
        assertEquals("deltas of the wrong length are ignored", 1250, Game.money());
    }

    @Test
    public void progressIsReadBackFromTheRecordStoreAtStart() throws Exception {
        // The values are set, saved, then overwritten. Setting stage 0 makes the next frame load
        // them from the store again.
        Game.fresh();
        MainCanvas.unlockedLevel = 5;
        MainCanvas.categoryProgress[0] = 3;
        MainCanvas.hintsOn = false;
        MainCanvas.difficulty = 2;
        Game.call(MainCanvas.class, "applyStatDelta", 70000);
        Game.call(MainCanvas.class, "saveParams");
        byte[] order = MainCanvas.sortedStats.clone();
        int[] values = MainCanvas.statValues.clone();
        MainCanvas.unlockedLevel = 0;
        MainCanvas.categoryProgress[0] = 0;
        MainCanvas.hintsOn = true;
        MainCanvas.difficulty = 0;
        Game.set(MainCanvas.class, "stage", 0);
        Game.frame();
        assertEquals(5, MainCanvas.unlockedLevel);
        assertEquals(3, MainCanvas.categoryProgress[0]);
        assertFalse(MainCanvas.hintsOn);
        assertEquals(2, MainCanvas.difficulty);
        assertArrayEquals(values, MainCanvas.statValues);
        assertArrayEquals(order, MainCanvas.sortedStats);
        assertEquals(5, MainCanvas.statMoves[0]);
        // With categoryProgress[0] = 3, totals[0] is 5 and baseScore is 50 + 5 * 3 / 3 = 55, the
        // same rule that starsAndScoreFollowTheOwnedItems checks.
        assertEquals("derived stars rebuilt", 5, MainCanvas.totals[0]);
        assertEquals(55, MainCanvas.baseScore);
    }

    static void reset() {
        // Copies all seven defaults back, into both the values and the order.
        System.arraycopy(MainCanvas.statDefaults, 0, MainCanvas.statValues, 0, 7);
        System.arraycopy(MainCanvas.statOrder, 0, MainCanvas.sortedStats, 0, 7);
    }

    static DataInputStream readSaved() throws Exception {
        // With false the store is not created, so this expects saveParams to have written it
        // already; record 1 holds the progress.
        RecordStore rs = RecordStore.openRecordStore("gazil2", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(b));
    }
}
