/*
 * Loads each level map by building a Camera for the level set in GameResources, then checks what a
 * race needs. A breadth-first fill over free tiles, starting from the level's start position,
 * marks which tiles of the 32 by 64 tile grid a car can reach. Each track row and each zone centre
 * must land on a marked tile. Other tests write tile bytes directly to check the tile-kind
 * queries, and move a car in and out of an event cell. Game.boot runs once per class, and the
 * @After hook releases the level after every test.
 */
import static org.junit.Assert.*;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Camera: the level maps m0..m8 as their callers need them, and the map queries. */
public class MapTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    @After
    public void release() {
        // Runs after every test, failing ones included, so the next load starts with no level
        // held; difficulty is reset because theLargestFieldOfCarsFitsEveryLevel changes it.
        GameResources.release();
        MainCanvas.difficulty = 0;
    }

    /**
     * The level is set before the Camera is constructed, and the instance is not kept: later
     * queries read Camera's static fields.
     */
    static void load(int level) {
        GameResources.level = level;
        new Camera(false);
    }

    /** Tiles a car can reach from the level's start: those Camera.shapeAt calls free (-1). */
    static boolean[] reach(int level) {
        // Tile index is y * 32 + x, for a grid 32 tiles wide and 64 high. A tile joins the queue
        // only when it is first marked seen, so 2048 queue slots always suffice.
        boolean[] seen = new boolean[32 * 64];
        int[] queue = new int[32 * 64];
        int n = 0;
        // The start position holds tile x in [0] and tile y in [1]; for (14, 3) the first queued
        // index is 3 * 32 + 14 = 110.
        queue[n++] = GameResources.startPositions[level][1] * 32 + GameResources.startPositions[level][0];
        seen[queue[0]] = true;
        // n grows as tiles are queued, so the loop ends once no new free tile is found.
        for (int i = 0; i < n; i++) {
            int x = queue[i] % 32, y = queue[i] / 32;
            int[][] next = {{x + 1, y}, {x - 1, y}, {x, y + 1}, {x, y - 1}};
            // inBounds takes pixel coordinates, hence the * 16. It is tested first, so shapeAt and
            // seen are never asked about a tile outside the grid.
            for (int[] t : next)
                if (Camera.inBounds(t[0] * 16, t[1] * 16) && Camera.shapeAt(t[0], t[1]) < 0 && !seen[t[1] * 32 + t[0]]) {
                    seen[t[1] * 32 + t[0]] = true;
                    queue[n++] = t[1] * 32 + t[0];
                }
        }
        return seen;
    }

    /**
     * Pixel coordinates become tile coordinates by shifting right 4, which divides by 16; pixel
     * (232, 56) is tile (14, 3), index 110.
     */
    static boolean reached(boolean[] seen, int px, int py) {
        return seen[(py >> 4) * 32 + (px >> 4)];
    }

    @Test
    public void everyMapGivesRoadsTracksAndZonesTheRaceCanUse() {
        for (int l = 0; l <= 8; l++) {
            load(l);
            int[] sp = GameResources.startPositions[l];
            // sp[2] == 0 makes the tile to the right the second tile; any other value makes it the
            // tile above. The start tile and that tile must both be free.
            int dx = sp[2] == 0 ? 1 : 0, dy = sp[2] == 0 ? 0 : -1;
            assertTrue("start on a road, level " + l, Camera.shapeAt(sp[0], sp[1]) < 0 && Camera.shapeAt(sp[0] + dx, sp[1] + dy) < 0);
            // Level 8 is expected to have three tracks; every other level has two.
            assertEquals("tracks, level " + l, l == 8 ? 3 : 2, Camera.trackCount);
            boolean[] seen = reach(l);
            for (int t = 0; t < Camera.trackCount; t++) {
                int[][] rows = Camera.trackData[t];
                // Row fields: [0] and [1] are pixel x and y, [2] is the row kind (3 is reported as
                // a turn), and [3] is the heading. Row 0 and the lap-start row must not be turns.
                assertNotEquals("row 0 turns, level " + l, 3, rows[0][2]);
                assertNotEquals("lapStart turns, level " + l, 3, rows[Camera.lapStart[t]][2]);
                for (int[] r : rows) assertTrue("track " + t + " row off the roads, level " + l, reached(seen, r[0], r[1]));
            }
            // Level 8 has no zones; on the other levels the zone count equals the length of the
            // route.
            assertEquals(l == 8 ? 0 : GameResources.routeZones[l].length, GameResources.zoneCount);
            // zoneRects holds six ints per zone: [2] and [3] are a corner in pixels, and [4] and
            // [5] are a size that may be negative, hence the abs. The centre is the corner plus
            // half the size.
            int[] z = GameResources.zoneRects;
            for (int i = 0; i < GameResources.zoneCount; i++) {
                assertTrue("zone " + i + " too small, level " + l, Math.abs(z[i * 6 + 4]) >= 3 && Math.abs(z[i * 6 + 5]) >= 3);
                assertTrue("zone " + i + " out of reach, level " + l, reached(seen, z[i * 6 + 2] + z[i * 6 + 4] / 2, z[i * 6 + 3] + z[i * 6 + 5] / 2));
            }
            GameResources.release();
        }
    }

    @Test
    public void tutorialAndCheckpointAreasCanBeReached() {
        load(0);
        boolean[] seen = reach(0);
        // Three tile rectangles, bounds inclusive, must each contain at least one reachable tile.
        assertTrue(any(seen, 0, 19, 2, 5) && any(seen, 0, 15, 2, 5) && any(seen, 8, 10, 13, 63));
        GameResources.release();
        load(8);
        seen = reach(8);
        assertTrue(any(seen, 23, 31, 0, 7) && any(seen, 0, 7, 56, 63) && any(seen, 11, 31, 52, 52));
        // On level 8, rows with the same index on neighbouring tracks must lie 16 px apart, turns
        // excepted. Even headings move along y, so x is compared; odd headings compare y. Every
        // track is read with the row count of track 0.
        for (int t = 1; t < 3; t++)
            for (int r = 0; r < Camera.trackData[0].length; r++) {
                int[] a = Camera.trackData[t - 1][r], b = Camera.trackData[t][r];
                if (a[2] != 3)
                    assertEquals("lanes 16 px apart, row " + r, 16, a[3] % 2 == 0 ? Math.abs(a[0] - b[0]) : Math.abs(a[1] - b[1]));
            }
    }

    @Test
    public void eachStraightTrackRowLeadsOnToTheNextOne() {
        StringBuilder bad = new StringBuilder();
        for (int l = 0; l <= 8; l++) {
            load(l);
            for (int t = 0; t < Camera.trackCount; t++) {
                int[][] rows = Camera.trackData[t];
                for (int r = 0; r < rows.length; r++) {
                    // After the last row, the next row is row 0.
                    int[] a = rows[r], b = rows[r + 1 < rows.length ? r + 1 : 0];
                    // Heading 0 means up (y must not grow), 1 left, 2 down and 3 right. An equal
                    // coordinate counts as ahead.
                    boolean ahead = a[3] == 0 ? b[1] <= a[1] : a[3] == 1 ? b[0] <= a[0] : a[3] == 2 ? b[1] >= a[1] : b[0] >= a[0];
                    // Turn rows and each track's lapEnd row are exempt from the check.
                    if (a[2] != 3 && r != Camera.lapEnd[t] && !ahead)
                        bad.append(" m" + l + " track " + t + " row " + r);
                }
            }
            GameResources.release();
        }
        // Failures are collected into one string, so a single run lists every bad row.
        assertEquals("rows whose next row lies behind them (passed at once)", "", bad.toString());
    }

    /**
     * The tile rectangle is inclusive on both axes and is read as y * 32 + x.
     */
    static boolean any(boolean[] seen, int x0, int x1, int y0, int y1) {
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                if (seen[y * 32 + x]) return true;
        return false;
    }

    @Test
    public void theLargestFieldOfCarsFitsEveryLevel() {
        // Covers difficulties 0 to 2 on levels 1 to 8. A non-null hudBackground is taken as a sign
        // that the constructor finished placing the cars.
        for (int d = 0; d < 3; d++)
            for (int l = 1; l <= 8; l++) {
                MainCanvas.difficulty = d;
                new GameResources(Game.mc, l);
                assertNotNull("cars did not fit: difficulty " + d + ", level " + l, GameResources.hudBackground);
                GameResources.release();
            }
    }

    @Test
    public void queriesReadTheTileKinds() {
        load(1);
        // A zeroed tile array replaces the loaded map. Only the first eight tiles of row 0 get the
        // ids below; every other tile is id 0.
        Camera.tiles = new byte[32 * 64];
        byte[] ids = {0, 3, 9, 10, 11, 14, 15, 22};
        for (int i = 0; i < ids.length; i++) Camera.tiles[i] = ids[i];
        // Pixel x 512 is tile 32, one column past the 32-wide grid, so surfaceAt is expected to
        // return -1.
        assertEquals(-1, Camera.surfaceAt(512, 0));
        // Tile 1 holds id 3 and reports shape 3; tile 2 holds id 9 and reports no shape (-1).
        assertEquals(3, Camera.shapeAt(1, 0));
        assertEquals(-1, Camera.shapeAt(2, 0));
        boolean[] stand = {false, false, true, true, false, false, false, false};
        boolean[] crossH = {false, false, false, false, false, true, false, false};
        boolean[] crossV = {false, false, false, false, false, false, true, false};
        boolean[] stop = {false, false, false, false, false, true, true, true};
        for (int i = 0; i < ids.length; i++) {
            // This is the pixel centre of tile i in row 0; for i = 5 that is 88.
            int x = i * 16 + 8;
            assertEquals("stand on " + ids[i], stand[i], Camera.isSidewalk(x, 8));
            assertEquals("cross left-right on " + ids[i], crossH[i], Camera.isCrossing(x, 8, (byte) 0));
            assertEquals("cross up-down on " + ids[i], crossV[i], Camera.isCrossing(x, 8, (byte) 1));
            assertEquals("cars stop before " + ids[i], stop[i], Camera.isBlocked(x, 8));
        }
    }

    @Test
    public void anEventCellFiresOncePerEntryAndThenRests() {
        load(1);
        Entity car = new Entity(0, 0);
        // The car is put at the centre of cell 0. Entity positions are 16.16 fixed point, hence
        // the << 16.
        int x = Camera.cellX[0] * 16 + 8, y = Camera.cellY[0] * 16 + 8;
        car.posX = x << 16;
        car.posY = y << 16;
        assertEquals(Camera.cellType[0], Camera.checkCell(car));
        // Taking CELL_REST off cellUsed makes the rest time count as already passed. The car has
        // not left the cell, so the next check still returns 0.
        Camera.cellUsed[0] -= Camera.CELL_REST;
        assertEquals("once per entry", 0, Camera.checkCell(car));
        // Moving three tiles right takes the car out of the cell, so coming back counts as a fresh
        // entry.
        car.posX = (x + 16 * 3) << 16;
        Camera.checkCell(car);
        car.posX = x << 16;
        assertEquals("entered again", Camera.cellType[0], Camera.checkCell(car));
        // This second exit and return happens with no rest time passed, so the cell stays quiet.
        car.posX = (x + 16 * 3) << 16;
        Camera.checkCell(car);
        car.posX = x << 16;
        assertEquals("resting", 0, Camera.checkCell(car));
    }
}
