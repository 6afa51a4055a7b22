/*
 * Drives the race's own update frame by frame through Game to check car speed limits, wall and
 * car-to-car collisions, the y-ordered object list and its collision masks, the light cycle, car
 * sprites, and passenger pickup, drop-off and run-overs. Each test first builds a race with
 * RaceTest.race(); arena() then strips the level and rebuilds GameResources.cars and the object
 * list with the player first. The test places the car with RaceTest.stopAt, then presses keys or
 * moves objects and runs frames at dt 75. Positions are 16.16 fixed point, so pixels are shifted
 * left by 16 and read back with >> 16.
 */
import static org.junit.Assert.*;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Cars (Entity), the object list (GameObject), lights (Indicator) and passengers (Creature), run
 * by the race's own update. arena() turns the first level into an open square of road.
 */
public class CarTest {
    /**
     * Read from GameResources on every call, so it returns whichever player car the latest race
     * setup stored.
     */
    static Entity car() {
        return GameResources.playerCar;
    }

    /** The first level as road everywhere, no cells, passengers, lights or zones; the player and one opponent per kind given. */
    static Entity[] arena(int... kinds) throws Exception {
        RaceTest.race();
        Entity[] others = new Entity[kinds.length];
        // Opponents are made before clearAll, so any object-list entry their constructors add is
        // wiped. The second argument matches the slot each gets in GameResources.cars, from 1
        // upward.
        for (int i = 0; i < kinds.length; i++) others[i] = new Entity(kinds[i], i + 1);
        // One tile value across the whole map, so no wall stands anywhere until a test overwrites
        // tiles.
        Arrays.fill(Camera.tiles, (byte) 11);
        // The three cell arrays share one zero-length array, so no cell is ever found in them.
        Camera.cellX = Camera.cellY = Camera.cellType = new int[0];
        Camera.cellUsed = new long[0];
        GameResources.creatures = new Creature[0];
        GameResources.hazards = new Indicator[0];
        // Zeroed but kept at its old length, so code that indexes zone rectangles still finds its
        // slots.
        GameResources.zoneRects = new int[GameResources.zoneRects.length];
        GameObject.clearAll();
        GameResources.cars = new Entity[others.length + 1];
        GameResources.cars[0] = car();
        System.arraycopy(others, 0, GameResources.cars, 1, others.length);
        // Refills the emptied list in cars order with count rising from zero, so the player is
        // objects[0].
        for (Entity e : GameResources.cars) GameObject.objects[GameObject.count++] = e;
        return others;
    }

    /**
     * Presses, runs frames at dt 75, releases, and runs one more frame so the release lands in
     * that frame's masks.
     */
    static void hold(int key, int frames) {
        Game.mc.keyPressed(key);
        Game.frames(frames, 75);
        Game.mc.keyReleased(key);
        Game.frame();
    }

    @Test
    public void throttleBrakeAndReverseKeepTheirSpeedLimits() throws Exception {
        arena();
        RaceTest.stopAt(256, 900);
        // Read before driving, to compare with the speed the car coasts to later.
        int top = car().topSpeed;
        Game.key(Game.UP); // the first press lifts the hold the race starts in
        Game.mc.keyPressed(Game.UP);
        for (int i = 0; i < 150; i++) {
            Game.frame();
            // Checked on every frame, so the speed must climb to cruiseSpeed without ever
            // overshooting it.
            assertTrue(car().speed <= car().cruiseSpeed);
        }
        assertEquals("throttle reaches cruise speed", car().cruiseSpeed, car().speed);
        Game.mc.keyReleased(Game.UP);
        Game.frames(100, 75);
        assertEquals("off the throttle the car settles to its top speed", top, car().speed);
        Game.key(Game.DOWN);
        Game.frames(60, 75);
        assertEquals("down brakes to a stop", 0, car().speed);
        int y = car().posY;
        // With the car at speed 0, a second down press drives it backward: y grows by more than 3
        // pixels (3 << 16) in 20 frames.
        Game.key(Game.DOWN);
        Game.frames(20, 75);
        assertTrue("down again reverses", car().posY > y + (3 << 16));
    }

    @Test
    public void aCarStopsAtAWallWithoutEnteringIt() throws Exception {
        arena();
        // Sets tile indices 1600 to 1631 to 0, which is one row if the map is 32 tiles wide. The
        // car starts below it at y 860, and forward motion lowers y, as the reverse test shows.
        Arrays.fill(Camera.tiles, 50 * 32, 51 * 32, (byte) 0);
        RaceTest.stopAt(256, 860);
        boolean hit = false;
        Game.mc.keyPressed(Game.UP);
        for (int i = 0; i < 200; i++) {
            Game.frame();
            hit |= car().stunned;
            // Checks every corner on every frame, not just at the end, so a corner above y 816 in
            // any frame fails.
            for (int[] c : car().corners) assertTrue("frame " + i + ": corner at y " + (c[1] >> 16), c[1] >> 16 >= 816);
        }
        assertTrue("the wall was hit", hit);
    }

    @Test
    public void carsBounceOffEachOtherWithoutOverlapping() throws Exception {
        Entity other = arena(1)[0];
        // Both waypoints lie on x 256, so the opponent's path runs along the same column where the
        // player starts at y 600.
        Camera.trackData[1] = new int[][] {{256, 500, 0, 2}, {256, 1000, 0, 2}};
        Camera.lapEnd[1] = -1;
        other.setWaypoint(0);
        RaceTest.stopAt(256, 600);
        boolean hit = false;
        Game.mc.keyPressed(Game.UP);
        for (int i = 0; i < 200; i++) {
            Game.frame();
            // Counts only a frame in which both cars are stunned at once.
            hit |= car().stunned && other.stunned;
            // Each player corner is probed one pixel lower (1 << 16 added to y) against the
            // opponent's quad.
            for (int[] c : car().corners)
                assertFalse("frame " + i + ": a corner inside the other car", FixedMath.insideQuad(other.corners, c[0], c[1] + (1 << 16)));
        }
        assertTrue("the cars met", hit);
    }

    @Test
    public void objectListKeepsYOrderShowsWhatIsInViewAndMasksCarsAndPassengers() throws Exception {
        Entity other = arena(2)[0];
        // Created after arena(); objects[2] below shows it is in the list too.
        Creature c = new Creature(0, false);
        Entity p = car();
        int x = 256 << 16, y = 600 << 16, r = 8 << 16;
        RaceTest.stopAt(256, 600);
        other.posX = x;
        other.posY = 100 << 16;
        c.posX = 10 << 16;
        c.posY = 610 << 16;
        Camera.setView(256, 600);
        GameObject.updateVisible();
        // updateVisible orders by y: the opponent at 100, the player at 600 and the passenger at
        // 610 land at indices 0, 1 and 2.
        assertSame(other, GameObject.objects[0]);
        assertSame(c, GameObject.objects[2]);
        // The opponent is 500 pixels above and the passenger 246 pixels left of the view centre at
        // (256, 600), so only the player counts.
        assertEquals("only the car is in view", 1, Game.get(GameObject.class, "visibleCount"));
        // A 16 by 16 pixel box around the player, with the player passed in so it is left out.
        assertEquals("nothing but the car itself", 0, GameObject.collisionMask(x - r, y - r, x + r, y + r, p));
        c.posX = x;
        c.posY = y + (2 << 16);
        other.posY = y - (2 << 16);
        GameObject.updateVisible();
        assertEquals(3, Game.get(GameObject.class, "visibleCount"));
        // The mask goes by kind, not by list index: 3 is car bit 1 plus passenger bit 2, and once
        // the opponent is removed only 2 is left.
        assertEquals(3, GameObject.collisionMask(x - r, y - r, x + r, y + r, p));
        // Removal shifts later entries down, so the passenger moves from index 2 to 1.
        GameObject.remove(other);
        assertEquals(2, GameObject.count);
        assertSame(c, GameObject.objects[1]);
        assertEquals(2, GameObject.collisionMask(x - r, y - r, x + r, y + r, p));
    }

    @Test
    public void lightsCycleGreenAmberRedAmber() throws Exception {
        RaceTest.race();
        new Indicator(0, 0, 0);
        // Takes the lamp just built back off the end of the object list; only the shared phase
        // state is tested.
        GameObject.remove(GameObject.objects[GameObject.count - 1]);
        int[] lengths = {15000, 5000, 15000, 5000};
        boolean[][] stop = {{true, false}, {true, true}, {false, true}, {true, true}};
        for (int p = 0; p < 8; p++) {
            assertEquals(p % 4, Indicator.phase);
            assertEquals("along, phase " + p, stop[p % 4][0], Indicator.mustStop(0) && Indicator.mustStop(2));
            assertEquals("across, phase " + p, stop[p % 4][1], Indicator.mustStop(1) && Indicator.mustStop(3));
            // One short of each length keeps the phase. On the first pass a tick of 1 then steps
            // it. On the second pass a tick of 100000, longer than the whole 40000 cycle, still
            // steps exactly one phase.
            Indicator.tick(lengths[p % 4] - 1);
            assertEquals(p % 4, Indicator.phase);
            Indicator.tick(p < 4 ? 1 : 100000);
        }
        Image screen = Image.createImage(128, 149);
        Camera.cameraX = Camera.cameraY = 0;
        new Indicator(64 << 16, 60 << 16, 0).render(screen.getGraphics());
        int[] px = new int[1];
        // A new mutable MIDP image starts white, so any other colour at (62, 62), just left of and
        // below the lamp at (64, 60), means drawing reached that pixel.
        screen.getRGB(px, 0, 1, 62, 62, 1, 1);
        assertNotEquals("the strip below the lamp is drawn", 0xffffffff, px[0]);
    }

    @Test
    public void everyKindOfCarHasItsSprites() throws Exception {
        RaceTest.race();
        // Every index of Entity.sheets is treated as a car kind, and each kind must load a
        // non-null image.
        for (int k = 0; k < Entity.sheets.length; k++)
            assertNotNull("kind " + k, new Entity(k, 1).image);
    }

    @Test
    public void aStoppedCarTakesAPassengerAndLetsHimOffAtHisStop() throws Exception {
        RaceTest.race();
        Entity p = car();
        RaceTest.stopAt(p.posX >> 16, p.posY >> 16);
        Game.frames(8, 75);
        Creature c = GameResources.creatures[0];
        c.posX = p.posX;
        c.posY = p.posY;
        // One frame with the passenger on the stopped car boards him and pays baseScore into both
        // the car's coins and fareTotal.
        Game.frame();
        assertTrue(c.isAboard());
        assertEquals(1, p.occupied);
        assertTrue(Arrays.asList(p.slots).contains(c));
        assertEquals(MainCanvas.baseScore, p.coins);
        assertEquals(MainCanvas.baseScore, GameResources.fareTotal);
        int r = 0;
        while (GameResources.routeZones[1][r] != c.destZone) r++;
        int[] z = GameResources.zoneRects;
        // zoneRects holds six ints per zone, and entries 2 to 5 are read here as x, y, width and
        // height. For zone 3, b is 18 and the stop is (z[20] + z[22] / 2, z[21] + z[23] / 2).
        int b = c.destZone * 6;
        RaceTest.stopAt(z[b + 2] + z[b + 4] / 2, z[b + 3] + z[b + 5] / 2);
        // indexAt at that centre must give the same index r found in routeZones[1].
        assertEquals(r, GameResources.indexAt(p.posX >> 16, p.posY >> 16));
        Game.frames(8, 75);
        assertFalse(c.isAboard());
        assertEquals(0, p.occupied);
        assertFalse(Arrays.asList(p.slots).contains(c));
    }

    @Test
    public void aMovingCarRunsPassengersOver() throws Exception {
        RaceTest.race();
        Entity p = car();
        // Twenty frames of throttle, so the car is moving when passengers are placed.
        hold(Game.UP, 20);
        for (int i = 0; i < 4; i++) {
            Creature c = GameResources.creatures[i];
            int[] k = p.corners[i];
            // A quarter of the way from corner i toward the car centre: with a corner 8 pixels
            // off, the passenger sits 2 pixels in. Current and next position are set to the same
            // point.
            c.posX = c.nextX = k[0] + (p.posX - k[0]) / 4;
            c.posY = c.nextY = k[1] + (p.posY - k[1]) / 4;
            Game.frame();
            assertEquals(5, Game.get(c, "state"));
            assertEquals(i + 1, GameResources.streak);
            assertEquals(i + 1, p.runOverCount);
            // Running over pays nothing, while streak and runOverCount rise by one per passenger.
            assertEquals(0, p.coins);
        }
    }
}
