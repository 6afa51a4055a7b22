/*
 * Plays races and the tutorial through the Game harness. race() goes from the main menu to racing
 * on the first level. paidLevel() pays for level 8 from 6000 and starts it with 1000 left. The
 * tests step frames and read state that MainCanvas and GameResources keep in static fields: stage,
 * screen, event, routeIndex and the player car. Outcomes are then checked: the finish, time
 * running out, an opponent winning, pause and quit, a restore by the platform, and the tutorial's
 * steps.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/**
 * Races and the tutorial through MainCanvas screens 3, 13, 23 and 24. Where a job needs the car
 * somewhere on the map, the test puts it there at rest (stopAt) instead of steering it.
 */
public class RaceTest {
    /**
     * The player car is a static field of GameResources and is only there while a race is loaded.
     */
    static Entity car() {
        return GameResources.playerCar;
    }

    /** Main menu -> the first level: tip, countdown, racing. */
    static void race() throws Exception {
        Game.menu();
        Game.pick(0);
        // FIRE starts the selected level; one frame later stage 1 shows a tip.
        Game.key(Game.FIRE);
        Game.frame();
        assertEquals(1, Game.stage());
        assertTrue("a tip before the first race", tip() >= 0);
        Game.key(Game.FIRE);
        Game.frames(3, 600);
        assertEquals(3, Game.stage());
        // Event 0 means the race is running. Other tests expect 2 when time runs out, 3 when the
        // race is finished, 4 when the paid level is won and 5 when an opponent wins.
        assertEquals(0, MainCanvas.event);
    }

    static int tip() {
        // The six tips are strings 179 to 184. The helper returns the index of the one on screen,
        // or -1 if none is.
        for (int i = 0; i < 6; i++) if (Game.msg().equals(Game.s(179 + i))) return i;
        return -1;
    }

    /** Puts the player car at rest on world pixel (x, y). */
    static void stopAt(int x, int y) {
        Entity c = car();
        // Positions are 16.16 fixed point, so a pixel is shifted left 16.
        c.posX = x << 16;
        c.posY = y << 16;
        // The previous-frame velocity terms are zeroed as well, so no momentum carries into the
        // next frame.
        c.speed = c.targetSpeed = c.velX = c.velY = c.prevVelX = c.prevVelY = c.prevAngVel = c.angVel = 0;
        c.steerDir = 0;
    }

    /** Puts the player car at rest in the middle of the zone the route asks for next. */
    static void stopAtTarget() {
        // routeZones gives the zone number of the current route step. It is multiplied by 6
        // because zoneRects holds six ints per zone.
        int b = GameResources.routeZones[GameResources.level][GameResources.routeIndex] * 6;
        int[] z = GameResources.zoneRects;
        stopAt(z[b + 2] + z[b + 4] / 2, z[b + 3] + z[b + 5] / 2);
    }

    @Test
    public void raceRunsToTheFinishWithResultsAndRewards() throws Exception {
        race();
        int y = car().posY;
        // UP is held over 40 frames. posY must drop by more than 10 pixels (10 << 16), which is up
        // the road.
        Game.mc.keyPressed(Game.UP);
        Game.frames(40, 75);
        Game.mc.keyReleased(Game.UP);
        assertTrue("throttle drives the car up the road", car().posY < y - (10 << 16));
        for (int i = 0; i < GameResources.routeZones[1].length; i++) {
            assertEquals("finished after " + i + " zones", 0, MainCanvas.event);
            int r = GameResources.routeIndex;
            // Up to five frames are tried at each stop, until routeIndex moves on.
            for (int t = 0; t < 5 && GameResources.routeIndex == r; t++) {
                stopAtTarget();
                Game.frame();
            }
        }
        assertEquals("all zones visited: finished", 3, MainCanvas.event);
        Game.until(() -> Game.stage() == 4, 400);
        assertEquals(4, Game.stage());
        assertEquals(Game.s(66), Game.text(MainCanvas.headerLabel));
        // The race's total earnings are read from the text of icon 7, and FIRE is expected to add
        // them to statValues[0], the money.
        int total = Integer.parseInt(Game.text(GameResources.icons[7]));
        int[] before = MainCanvas.statValues.clone();
        Game.key(Game.FIRE);
        assertEquals(before[0] + total, Game.money());
        int changed = 0;
        for (int i = 1; i < 7; i++) if (MainCanvas.statValues[i] != before[i]) changed++;
        // The number of ranking entries that changed must equal carLayouts[0][1][0].
        assertEquals("each opponent's points enter the ranking", GameResources.carLayouts[0][1][0], changed);
        assertNull("the race is released", Game.get(MainCanvas.class, "game"));
        Game.frame();
        assertTrue("the demo shows the link after a race", Game.url != null && !Game.url.equals(GMidlet.siteUrl));
        assertEquals(2, Game.screen());
        assertEquals(Game.money(), savedMoney());
    }

    /** The player's money in the saved record: after 29 bytes of progress, two bytes of rank. */
    static int savedMoney() throws Exception {
        java.io.DataInputStream in = RankingTest.readSaved();
        // Skips 31 bytes, then reads a four-byte big-endian int.
        in.skipBytes(29 + 2);
        return in.readInt();
    }

    @Test
    public void atEachStopUpTheRoadPassengersBoardFromTheCarsRight() throws Exception {
        race();
        Entity p = car();
        // The last stop finishes the race, so boarding is tried at the ones before it.
        for (int i = 0; i < GameResources.routeZones[1].length - 1; i++) {
            int y = p.posY, coins = p.coins;
            stopAtTarget();
            assertTrue("stop " + i + " lies ahead, up the road", p.posY < y);
            // Up to 80 frames, stopping once coins change or every slot is occupied.
            for (int t = 0; t < 80 && p.coins == coins && p.occupied < p.slots.length; t++) Game.frame();
            assertTrue("nobody boarded at stop " + i, p.coins > coins || p.occupied == p.slots.length);
        }
    }

    @Test
    public void raceEndsWhenTimeRunsOut() throws Exception {
        race();
        // Moving the start time back ten minutes (600000 ms) makes the time limit pass on the next
        // frames.
        GameResources.startTime -= 10 * 60 * 1000;
        Game.until(() -> Game.stage() == 4, 400);
        assertEquals(2, MainCanvas.event);
        assertEquals(4, Game.stage());
        assertEquals(Game.s(65), Game.text(MainCanvas.headerLabel));
        int money = Game.money();
        Game.key(Game.FIRE);
        assertEquals("no pay for a race not finished", money, Game.money());
    }

    @Test
    public void paidLevelPaysTheWinningsToTheFirstAtTheEnd() throws Exception {
        paidLevel();
        // hitCounts[0] must rise by exactly one, even though the end takes several frames.
        int tally = MainCanvas.hitCounts[0];
        car().runOverCount = 1;
        int[][] checkpoints = {{26, 4}, {4, 60}, {14, 52}};
        for (int[] c : checkpoints) {
            // Checkpoints are given in tiles; (26, 4) becomes pixel (424, 72), the tile centre.
            stopAt(c[0] * 16 + 8, c[1] * 16 + 8);
            Game.frame();
        }
        Game.frame();
        assertEquals(4, MainCanvas.event);
        Game.until(() -> Game.stage() == 4, 400);
        assertEquals(4, Game.stage());
        assertEquals(Game.s(67), Game.text(MainCanvas.headerLabel));
        // Money is the 1000 left after paying for the level, plus MainCanvas.bonus.
        assertEquals(1000 + MainCanvas.bonus, Game.money());
        assertEquals("the race's result is recorded once", tally + 1, MainCanvas.hitCounts[0]);
    }

    static void paidLevel() throws Exception {
        Game.menu();
        MainCanvas.statValues[0] = 6000;
        Game.pick(0);
        for (int i = 0; i < 7; i++) Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.frame();
        Game.key(Game.FIRE);
        assertEquals(3, Game.screen());
        assertEquals(1000, Game.money());
        Game.frames(16, 600);
        assertEquals(3, Game.stage());
    }

    @Test
    public void afterAnOpponentWinsThePlayerMayStillDriveToTheLine() throws Exception {
        paidLevel();
        int tally = MainCanvas.hitCounts[0];
        car().runOverCount = 1;
        // Opponent 1 is put two rows before the end of track 0, so a frame later event 5 is set.
        GameResources.cars[1].waypoint = Camera.trackData[0].length - 2;
        Game.frame();
        assertEquals(5, MainCanvas.event);
        Game.frame();
        assertTrue("the event stops the car", GameResources.playerCar.slowingDown);
        // UP must clear slowingDown, so the player can still drive on to the line.
        Game.key(Game.UP);
        assertFalse("throttle still works", GameResources.playerCar.slowingDown);
        int[][] checkpoints = {{26, 4}, {4, 60}, {14, 52}};
        for (int[] c : checkpoints) {
            stopAt(c[0] * 16 + 8, c[1] * 16 + 8);
            Game.frame();
        }
        Game.frames(3, 600);
        assertEquals("the wait ends once the player is through", 4, Game.stage());
        assertEquals("the race's result is recorded once", tally + 1, MainCanvas.hitCounts[0]);
    }

    @Test
    public void pauseMenuResumesTogglesAndQuits() throws Exception {
        race();
        // BACK takes a frame to open the pause menu (screen 23).
        Game.key(Game.BACK);
        Game.frame();
        assertEquals(23, Game.screen());
        Game.pick(0);
        assertEquals(3, Game.screen());
        assertEquals(3, Game.stage());
        Game.key(Game.BACK);
        Game.frame();
        boolean music = MainCanvas.musicOn;
        Game.pick(1);
        assertEquals(!music, MainCanvas.musicOn);
        // Entry 3 asks for confirmation on screen 24: BACK returns to the pause menu, and FIRE
        // quits to the main menu and releases the race.
        Game.pick(3);
        assertEquals(24, Game.screen());
        Game.key(Game.BACK);
        assertEquals("no: back to the pause menu", 23, Game.screen());
        Game.pick(3);
        Game.key(Game.FIRE);
        assertEquals(2, Game.screen());
        assertNull(Game.get(MainCanvas.class, "game"));
        // savedScreen is expected to be -1 after quitting.
        assertEquals(-1, Game.mc.savedScreen);
    }

    /**
     * Minimise and restore: the host calls pauseApp, later startApp, and then runs the showNotify
     * and hideNotify that startApp's setCurrent queued. startApp runs on the host's event thread, so
     * its own resume comes first, the order that most often happens.
     */
    @Test
    public void afterThePlatformRestoresTheRaceOneKeyResumesIt() throws Exception {
        Game.fresh();
        // liveRace runs the canvas's own loop. stopLive in finally ends it even when an assertion
        // fails.
        MainCanvas c = Game.liveRace();
        try {
            assertEquals(3, Game.stage());
            GMidlet.app.pauseApp();
            assertEquals(23, Game.screen());
            // onHost runs startApp on the host's event thread, as the platform would.
            Game.onHost(GMidlet.app::startApp);
            assertTrue("the PAUSE box shows", MainCanvas.suspended);
            assertFalse("the run loop goes on", c.paused);
            // tap sends one key to the live canvas. That key only wakes the game from the PAUSE
            // box and picks nothing from the pause menu.
            Game.tap(c, Game.FIRE);
            assertFalse(MainCanvas.suspended);
            assertEquals("the waking key does not pick from the pause menu", 23, Game.screen());
        } finally {
            Game.stopLive();
        }
    }

    @Test
    public void tutorialStepsFollowTheCar() throws Exception {
        Game.menu();
        Game.pick(3);
        Game.pick(1);
        assertEquals(13, Game.screen());
        assertEquals(Game.s(186), Game.msg());
        Game.key(Game.FIRE);
        assertEquals(Game.s(187), Game.msg());
        Game.key(Game.FIRE);
        assertEquals(3, Game.stage());
        // Tile (14, 3) triggers the tutorial's third text. Reaching tile (9, 14) later ends the
        // tutorial at stage 7.
        stopAt(14 * 16 + 8, 3 * 16 + 8);
        Game.frame();
        assertEquals(Game.s(188), Game.msg());
        Game.key(Game.FIRE);
        stopAt(9 * 16 + 8, 14 * 16 + 8);
        Game.frames(3, 75);
        assertEquals(7, Game.stage());
        assertEquals(Game.s(189), Game.msg());
        Game.key(Game.FIRE);
        assertEquals(11, Game.screen());
        assertNull(Game.get(MainCanvas.class, "game"));
    }

    @Test
    public void quittingTheTutorialFromPauseLeavesNoPauseBehind() throws Exception {
        Game.menu();
        Game.pick(3);
        Game.pick(1);
        // BACK and one frame open the pause menu from within the tutorial. Quitting from it
        // returns to screen 11, not to the main menu.
        Game.key(Game.BACK);
        Game.frame();
        assertEquals(23, Game.screen());
        Game.pick(3);
        assertEquals(11, Game.screen());
        Game.key(Game.BACK);
        Game.pick(2);
        Game.key(Game.BACK);
        assertEquals("options -> back after the tutorial", 2, Game.screen());
    }
}
