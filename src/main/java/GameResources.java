/*
 * Runs one race level. The constructor resets the shared counters, builds the player car and the
 * opponents, places the creatures and loads the HUD images. Each frame, update reads keys, steps
 * the cars from one earliest collision to the next, and applies cell events, hazards, heat, chases
 * and route-zone progress. Outcomes are reported by writing MainCanvas.event, and paint draws the
 * scene and the HUD from the same static fields. Because nearly all state is static, release() must
 * drop the images and objects and reset zone counters before another level is built. Level 8 runs a
 * different mode: no creatures or hazards, a fuel gauge, an upward clock and tile checkpoints.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources
{
    static Random random = new Random();
    static int screenWidth = 128;
    static int screenHeight = 149;
    static int centerX = 64;
    static int centerY = 74;
    /**
     * Heat per HUD lane. addHeat fills lanes in order and caps each at 45, so the eight lanes
     * together never exceed 360.
     */
    public static int[] laneHeat = new int[8];
    public static int totalHeat = 0;
    /**
     * Set only by addHeat to 49 * totalHeat / 360, kept within 0..49; drawStatus turns it into a
     * frame of heatImage.
     */
    public static int heatLevel = 0;
    /**
     * One heat-bar rectangle per lane; barTop is measured from the top of the 17-pixel HUD strip
     * at the screen bottom.
     */
    public static final int[] barLeft = {21, 21, 31, 31, 37, 37, 51, 51};
    public static final int[] barTop = {1, 9, 1, 10, 1, 7, 1, 7};
    public static final int[] barWidth = {10, 10, 6, 6, 14, 14, 7, 7};
    public static final int[] barHeight = {8, 7, 9, 6, 6, 9, 6, 9};
    /**
     * Position of a 2x2 dot for each fuel slot, drawn black when that slot of playerCar.slots
     * is null; the ten entries must cover every slot.
     */
    public static final int[] dotLeft = {40, 40, 47, 47, 53, 53, 53, 47, 33, 33};
    public static final int[] dotTop = {12, 8, 12, 8, 12, 8, 3, 3, 4, 7};
    /**
     * Start x of each glyph in the small digit strip. Glyph n spans offsets[n] to offsets[n+1], so
     * twelve entries describe eleven glyphs, with index 10 the time separator.
     */
    static final int[] smallDigitOffsets = {
            0, 4, 5, 9, 13, 17, 21, 25, 29, 33, 37, 40
    };
    static final int[] largeDigitOffsets = {
            0, 7, 10, 17, 23, 30, 37, 44, 50, 57, 64, 67
    };
    public static int fareTotal = 0;
    /**
     * Grows by the coins paid when a chase is settled with the pay key.
     */
    public static int finesPaid = 0;
    /**
     * pickupBonus and penaltyTotal each grow by 10 per matching cell event in update.
     */
    public static int pickupBonus = 0;
    public static int penaltyTotal = 0;
    public static int timeBonus = 0;
    /**
     * Holds playerCar.coins as last seen by updateTimer.
     */
    public static int lastCoins = -1;
    /**
     * Sized by Entity.slotLimits[0]. update lowers every label's y by dt >> 3, and paint draws only
     * entries still above zero.
     */
    public static final int[] fareLabelX = new int[Entity.slotLimits[0]];
    public static final int[] fareLabelY = new int[Entity.slotLimits[0]];
    public static TextRenderer[] icons;
    /**
     * Sign picks which half of alertImage drawHud shows; zero hides it. Set through setIndicator.
     */
    static int alertOffset = 0;
    static int minutes = 0;
    static int seconds = 0;
    public static long startTime = 0;
    /**
     * Round time in milliseconds, indexed [difficulty][level]. updateTimer divides it by 4 unless
     * GMidlet.isFull is set, and ignores it on level 8.
     */
    static final long[][] timeLimits = {
            {600000L, 200000L, 300000L, 360000L, 320000L, 270000L, 300000L, 350000L, 600000L},
            {600000L, 150000L, 250000L, 310000L, 260000L, 220000L, 250000L, 300000L, 600000L},
            {600000L, 75000L, 145000L, 135000L, 180000L, 120000L, 120000L, 175000L, 600000L}
    };
    /**
     * Six ints per zone. scatter centres on fields 0,1 plus half of the extents 4,5;
     * drawTargetArrow, indexAt and advanceRouteZone use fields 2,3 as origin with the same signed
     * extents 4,5.
     */
    public static int[] zoneRects;
    public static int zoneCount = 0;
    /**
     * Per level, zone ids in visiting order; each id selects a six-int record in zoneRects, and
     * routeIndex walks the current level's row.
     */
    public static final int[][] routeZones = {
            {2, 1, 0}, {4, 0, 1, 2, 3, 5}, {2, 1, 6, 5, 0, 3, 7, 4},
            {0, 5, 7, 4, 6, 2, 1, 3}, {2, 0, 1, 3, 7, 5, 6, 4}, {3, 2, 0, 1, 5, 9, 10, 8, 7, 6, 4},
            {3, 0, 2, 8, 9, 7, 5, 6, 1, 4}, {6, 1, 2, 4, 9, 5, 0, 3, 7, 8}
    };
    /**
     * For each route position, an offset added to 108 to pick the zone's name in StringLoader.strings;
     * built by the shuffle at the end of the constructor.
     */
    public static short[] zoneNameOrder;
    /**
     * Route position the player must reach next. The constructor starts it at 1, so a lap closes
     * on reaching position 0.
     */
    public static int routeIndex = 0;
    /**
     * Player start per level as tile x, tile y and heading.
     */
    public static final int[][] startPositions = {{29, 8, 308829}, {18, 38, 308829}, {6, 18, 308829}, {2, 36, 0}, {22, 5, 0}, {1, 24, 308829}, {29, 6, 308829}, {16, 25, 0}, {12, 52, 308829}};
    /**
     * Opponents per car slot, indexed [difficulty][level][slot]. The slot goes to Entity as its first
     * argument. Difficulty 0, level 1 sums to 6, so 7 cars exist with the player.
     */
    static final byte[][][] carLayouts = {{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0}, {2, 0, 1, 0, 0, 2, 0, 2, 1, 0}, {2, 2, 0, 2, 0, 2, 0, 2, 2, 0}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0}, {2, 0, 1, 0, 0, 2, 0, 2, 1, 0}, {2, 2, 0, 2, 0, 2, 0, 2, 2, 0}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 0, 2, 0, 2, 0, 1, 0, 1, 0}, {2, 0, 2, 0, 0, 2, 0, 2, 2, 0}, {3, 2, 0, 2, 0, 2, 0, 1, 2, 0}, {3, 0, 2, 0, 2, 0, 1, 0, 1, 0}, {2, 0, 2, 0, 0, 2, 0, 2, 2, 0}, {3, 2, 0, 2, 0, 2, 0, 1, 2, 0}, {3, 0, 2, 0, 2, 0, 1, 0, 1, 0}, {2, 0, 0, 0, 0, 0, 0, 0, 0, 0}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 3, 0, 2, 0, 1, 0, 0, 0}, {6, 0, 3, 0, 0, 1, 0, 1, 2, 0}, {4, 3, 0, 2, 0, 3, 0, 2, 3, 0}, {4, 0, 3, 0, 2, 0, 1, 0, 3, 0}, {5, 1, 2, 1, 1, 2, 1, 1, 3, 0}, {4, 3, 0, 2, 0, 3, 0, 2, 3, 0}, {4, 0, 3, 0, 2, 0, 1, 0, 3, 0}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 0}}};
    /**
     * Milliseconds summed from update's dt; paint uses it as the clock for the spinner and the
     * blinking target arrow.
     */
    static int raceTimeMs = 0;
    /**
     * Kept within 0..12. Raised when the player hits a hazard, lowered by cell event 1, cleared
     * when a chase is paid off; while nonzero it enables chases and the spinner.
     */
    static int streak = 0;
    static boolean chasing = false;
    /**
     * Milliseconds since the chase began. At 1500 the payment message appears, the panel is drawn
     * and the pay key starts to work.
     */
    static long chaseTime = 0;
    static int chaserIndex = -1;
    static int indicatorDir;
    static int arrowWidth;
    static int arrowHeight;
    /**
     * One row per cell event 1..7, each with three alternatives; update picks a column at random.
     */
    public static final String[][] messages = {{StringLoader.strings[133], StringLoader.strings[140], StringLoader.strings[147]}, {StringLoader.strings[134], StringLoader.strings[141], StringLoader.strings[148]}, {StringLoader.strings[135], StringLoader.strings[142], StringLoader.strings[149]}, {StringLoader.strings[136], StringLoader.strings[143], StringLoader.strings[150]}, {StringLoader.strings[137], StringLoader.strings[144], StringLoader.strings[151]}, {StringLoader.strings[138], StringLoader.strings[145], StringLoader.strings[152]}, {StringLoader.strings[139], StringLoader.strings[146], StringLoader.strings[153]}};
    /**
     * Milliseconds since the last hint. Below 6000 the top bar shows, and a new hint may start
     * only at 21000 or more, which leaves a 15-second gap after a 6-second hint.
     */
    public static int hintTimer = 0;
    static int topBarHeight;
    /**
     * Colour of the one-pixel line under the top bar, chosen by the kind of hint shown.
     */
    public static int barColor = 16776960;
    static TextRenderer hudIcon;
    static int iconOffset;
    public static int level = 0;
    /**
     * Set by MainCanvas when the whole scene must be drawn again; paint redraws everything each
     * frame, so nothing here needs to read it.
     */
    static boolean fullRedraw = false;
    boolean paused = false;
    static Image panelBackground;
    static Image hudBackground;
    static Image fuelBar;
    static Image fuelCap;
    static Image wheelImage;
    static Image heatImage;
    static Image alertImage;
    static Image smallDigitImage;
    static Image largeDigitImage;
    static Image heatIcon;
    static Image spinnerImage;
    static Image arrowImage;
    public static GameResources instance;
    public static Camera camera;
    public static Entity playerCar;
    static Entity[] cars;
    static Creature[] creatures;
    static Indicator[] hazards;
    /**
     * 16.16 offset of the view from the player car, eased by update toward a lead that depends on
     * the car's velocity.
     */
    int leadX = 0;
    int leadY = 0;
    /**
     * Pixel point handed to Camera.setView; left unchanged while MainCanvas.event is 4.
     */
    static int viewX;
    static int viewY;
    static boolean hardMode = false;

    /**
     * Resets the counters update and paint read, builds the cars in the order player first and
     * opponents by slot, then creatures, images, view and the zone-name shuffle; the order matters
     * because creatures and the view need placed cars and zones.
     */
    public GameResources(MainCanvas canvas, int levelIndex)
    {
        instance = this;
        level = levelIndex;
        raceTimeMs = 0;
        chaseTime = 0;
        chasing = false;
        chaserIndex = -1;
        routeIndex = 1;
        fareTotal = 0;
        finesPaid = 0;
        pickupBonus = 0;
        penaltyTotal = 0;
        timeBonus = 0;
        MainCanvas.clearOptionLabels();
        // Starting at 21000 lets the first hint appear at once.
        hintTimer = 21000;
        for (int i = 0; i < Entity.slotLimits[0]; ++i) {
            fareLabelX[i] = 0;
            fareLabelY[i] = 0;
        }
        streak = 0;
        totalHeat = 0;
        heatLevel = 0;
        for (int i = 0; i < 8; ++i) laneHeat[i] = 0;
        MainCanvas.freeImages();
        // Random hard-mode flag, handed to Camera and to every Creature.
        hardMode = Math.abs(random.nextInt()) % 2 == 0;
        camera = new Camera(hardMode);
        // One for the player plus the sum of this level's layout row.
        int carCount = 1;
        byte[] layout = carLayouts[MainCanvas.difficulty][levelIndex];
        for (int i = 0; i < layout.length; ++i) {
            carCount += layout[i];
        }
        cars = new Entity[carCount];
        playerCar = new Entity(0, 0);
        // positions are 16.16 fixed point, tiles are 16 pixels wide
        playerCar.posX = startPositions[level][0] * 16 + 8 << 16;
        playerCar.posY = startPositions[level][1] * 16 + 8 << 16;
        playerCar.prevHeading = startPositions[level][2];
        playerCar.prevFacing = startPositions[level][2];
        // Whatever slowDown() sets on the car, velocity is zeroed right after, so the player
        // starts at rest.
        playerCar.slowDown();
        playerCar.velX = 0;
        playerCar.velY = 0;
        leadX = 0;
        leadY = 0;
        int idx = 0;
        cars[idx++] = playerCar;
        for (int i = 0; i < layout.length; ++i) {
            for (int j = 0; j < layout[i]; ++j) {
                cars[idx] = new Entity(i, idx);
                // On level 8 every opponent starts at route step 0, with no overlap check.
                if (level == 8) {
                    cars[idx].setWaypoint(0);
                } else {
                    // Random step within the route cells of this car's layout.
                    int step = cars[idx].setWaypoint(Math.abs(random.nextInt()) % Camera.trackData[cars[idx].trackIndex].length);
                    int firstStep = step;
                    // move the car along its route until it overlaps no other car
                    for (int k = 0; k < idx; ++k) {
                       // A car clashes with an earlier one if it shares its route or the two boxes
                       // overlap on both axes; it is then moved one step on, and k = -1 restarts
                       // the scan so the new step is checked against all earlier cars.
                       if (cars[idx].waypoint == cars[k].waypoint || (Math.abs(cars[idx].posX - cars[k].posX) < cars[idx].mass + cars[k].mass && Math.abs(cars[idx].posY - cars[k].posY) < cars[idx].mass + cars[k].mass)) {
                            step = cars[idx].setWaypoint(++step);
                            // Reaching the first step tried again means no free place exists; the
                            // constructor prints and returns, so creatures, images, the view and
                            // the timer stay unset.
                            if (firstStep == step) {
                                System.out.println("\n\n\nERROR: decrease cars on level! \n\n\n\n");
                                return;
                            }
                            k = -1;
                        }
                    }
                }
                ++idx;
            }
        }
        if (zoneCount > 0) {
            // Creatures per zone grow with difficulty; difficulty 1 on an eight-zone route gives
            // 8 * 7 = 56 creatures.
            int perZone = 5 + MainCanvas.difficulty * 2;
            creatures = new Creature[routeZones[level].length * perZone];
            for (int i = 0; i < creatures.length; ++i) {
                creatures[i] = new Creature(i, hardMode);
            }
            // Creatures must be placed before update(0), which then runs with real positions.
            placeCreatures();
            for (int i = 0; i < creatures.length; ++i) {
                creatures[i].update(0);
            }
        }
        hudBackground = MainCanvas.loadImage(156, 683, 3);
        panelBackground = MainCanvas.loadImage(0, 156, 3);
        fuelBar = MainCanvas.loadImage(984, 138, 3);
        fuelCap = MainCanvas.loadImage(839, 145, 3);
        wheelImage = MainCanvas.loadImage(1360, 266, 3);
        heatImage = MainCanvas.loadImage(1122, 238, 3);
        largeDigitImage = MainCanvas.loadImage(1626, 224, 3);
        smallDigitImage = MainCanvas.loadImage(1850, 140, 3);
        spinnerImage = MainCanvas.loadImage(1990, 171, 3);
        alertImage = MainCanvas.loadImage(2309, 121, 3);
        heatIcon = MainCanvas.loadImage(2161, 148, 3);
        arrowImage = MainCanvas.loadImage(2430, 205, 3);
        // arrowImage holds nine equal frames side by side, selected by indicatorDir in
        // drawTargetArrow.
        arrowWidth = arrowImage.getWidth() / 9;
        arrowHeight = arrowImage.getHeight();
        indicatorDir = 0;
        // Every car gets advance(0) and then commitState() before the first frame, the same pair
        // update runs around each collision step.
        for (int i = 0; i < cars.length; ++i) cars[i].advance(0);
        for (int i = 0; i < cars.length; ++i) cars[i].commitState();
        viewX = playerCar.posX >> 16;
        viewY = playerCar.posY >> 16;
        Camera.setView(viewX, viewY);
        // Base for updateTimer; the clock starts at the end of setup, not when the constructor is
        // entered.
        startTime = System.currentTimeMillis();
        zoneNameOrder = new short[zoneCount];
        // shuffle the zone name order depending on the level
        byte[] temp = new byte[25];
        // temp starts as 0..24 rotated by level; level 2 gives 2, 3, ..., 24, 0, 1.
        for (byte i = 0; i < temp.length; ++i) temp[i] = (byte)((i + level) % temp.length);
        for (byte i = 0; i < zoneNameOrder.length; ++i) {
            byte swap;
            // Swap partner is i * 19 * level mod 25, moved one on if it equals i. On level 1, i =
            // 1 swaps with 19; on level 0 every partner is 0, except i = 0, which is moved to 1.
            if ((swap = (byte)(i * 19 * level % temp.length)) == i) swap = (byte)((swap + 1) % temp.length);
            byte t = temp[i];
            temp[i] = temp[swap];
            temp[swap] = t;
        }
        // Only the first zoneCount shuffled entries are kept.
        for (int i = 0; i < zoneNameOrder.length; ++i) zoneNameOrder[i] = temp[i];
        System.gc();
        Thread.yield();
    }

    /**
     * Drops every static image and object, calls release on Camera, Entity, Creature, Indicator and
     * clears the GameObject list, and zeroes zoneCount so the next level starts empty.
     */
    static void release()
    {
        icons = null;
        zoneRects = null;
        zoneNameOrder = null;

        panelBackground = null;
        hudBackground = null;
        fuelBar = null;
        fuelCap = null;
        wheelImage = null;
        heatImage = null;
        alertImage = null;
        smallDigitImage = null;
        largeDigitImage = null;
        heatIcon = null;
        spinnerImage = null;
        arrowImage = null;

        Camera.release();
        camera = null;
        playerCar = null;
        if (cars != null) {
            for (int i = 0; i < cars.length; ++i) cars[i] = null;
            cars = null;
            Entity.releaseImages();
        }
        if (creatures != null) {
            for (int i = 0; i < creatures.length; ++i) creatures[i] = null;
            creatures = null;
            Creature.releaseFrames();
        }
        if (hazards != null) {
            for (int i = 0; i < hazards.length; ++i) hazards[i] = null;
            hazards = null;
            Indicator.releaseImages();
        }
        GameObject.clearAll();
        zoneCount = 0;
    }

    /**
     * Draws back to front: level, then cars, creatures and hazards, map overlay, HUD strip, fuel
     * gauge on level 8, status icons, fare labels, top bar, target arrow, and last the chase panel.
     */
    public final void paint(Graphics g)
    {
        camera.draw(g);
        // Clip excludes the 17-pixel HUD strip at the bottom, so world objects never draw over it.
        g.setClip(0, 0, screenWidth, screenHeight - 17);
        if (level != 8) {
            Entity.drawTrail(g);
            for (int i1 = 0; i1 < creatures.length; ++i1) {
                creatures[i1].paintFront(g);
            }
            for (int i1 = 0; i1 < hazards.length; ++i1) {
                hazards[i1].paintFront(g);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight - 17);
        GameObject.renderAll(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawHud(g);
        if (level == 8) {
            drawFuelBar(g);
        }
        drawStatus(g);
        g.setClip(0, 0, screenWidth, screenHeight - 17);
        int tensDigit = MainCanvas.baseScore / 10;
        int unitsDigit = MainCanvas.baseScore % 10;
        for (int idx = 0; idx < Entity.slotLimits[0]; ++idx) {
            if (fareLabelY[idx] > 0) {
                int nextX = drawDigit(g, fareLabelX[idx], fareLabelY[idx], tensDigit, true);
                nextX = drawDigit(g, nextX, fareLabelY[idx], unitsDigit, true);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (MainCanvas.hintsOn) {
            drawTopBar(g);
        }
        if (level != 8) {
            drawTargetArrow(g, true);
        }
        // The panel waits for the same 1500 ms that enables the pay key.
        if (chasing && chaseTime >= 1500) {
            drawPanel(g);
        }
    }

    /**
     * dt is the frame time in milliseconds; heldKeys (keys down now), pressedKeys (keys that went
     * down this frame) and releasedKeys are key bitmasks tested against fixed masks below.
     */
    public final void update(int dt, int heldKeys, int pressedKeys, int releasedKeys)
    {
        raceTimeMs += dt;
        for (int i = 0; i < Entity.slotLimits[0]; ++i) {
            // Labels rise one pixel per 8 ms; with dt 40 each moves up 5.
            fareLabelY[i] -= dt >> 3;
        }
        if (MainCanvas.hintsOn) {
            // While a hint is up (hintTimer below 6000), keys in mask 144 skip it by jumping to
            // 6000; crossing 6000 hides the banner.
            if (hintTimer < 6000) {
                if ((pressedKeys & 144) != 0 && !paused) hintTimer = 6000;
                hintTimer += dt;
                if (hintTimer >= 6000) {
                    MainCanvas.showMessage = false;
                    MainCanvas.showPanel = true;
                }
            } else hintTimer += dt;
        }
        try {
            // Steering and throttle input is ignored once MainCanvas.event is 4, and while it has
            // locked the player's controls, but for event 5: the player may still reach the line.
            if (MainCanvas.event != 4 && (MainCanvas.event == 5 || !playerCar.controlsLocked)) {
                // A held key only records steerDir; the matching release calls cancelSteer with the
                // same direction.
                if ((heldKeys & 2052) != 0) {
                    playerCar.steerDir = 1;
                } else if ((heldKeys & 8200) != 0) {
                    playerCar.steerDir = 2;
                }

                // Throttle and brake are ignored during a chase.
                if ((pressedKeys & 32770) != 0 && !chasing) playerCar.slowDown();
                else if ((pressedKeys & 513) != 0 && !chasing) playerCar.accelerate();

                if ((releasedKeys & 513) != 0) playerCar.releaseThrottle();
                if ((releasedKeys & 2052) != 0) playerCar.cancelSteer(1);
                else if ((releasedKeys & 8200) != 0) playerCar.cancelSteer(2);
            }
            if ((pressedKeys & 32) != 0 && !paused) pause();
            else if ((pressedKeys & 144) != 0 && !paused && chasing && chaseTime >= 1500) {
                if (playerCar.coins >= streak * 100) {
                    playerCar.coins -= streak * 100;
                    finesPaid += streak * 100;
                } else {
                    finesPaid += playerCar.coins;
                    playerCar.coins = 0;
                }
                if (playerCar.coins < 0) playerCar.coins = 0;
                streak = 0;
                chasing = false;
                MainCanvas.clearOptionLabels();
                MainCanvas.showMessage = false;
                MainCanvas.showPanel = true;
                cars[chaserIndex].accelerate();
            }
            // Only opponents get updateAi; index 0 is the player, driven by the input above.
            for (int i = 1; i < cars.length; ++i) {
                cars[i].updateAi(dt);
            }
            // step all cars to the earliest collision, resolve it and repeat
            int remaining = dt;
            while (remaining > 0) {
                for (int i1 = 0; i1 < cars.length; ++i1) {
                    cars[i1].advance(remaining);
                }
                // Starts one past remaining. If no event is found, mover stays null and remaining
                // -= shortest goes below zero, ending the loop; remaining 40 gives shortest 41 and
                // then -1.
                int shortest = remaining + 1;
                Entity mover = null;
                Entity other = null;
                for (int i1 = 0; i1 < cars.length; ++i1) {
                    int collisionTime;
                    // A non-negative wallHitTime counts as an event with no partner, later handled
                    // by resolveWallHit.
                    if ((collisionTime = cars[i1].wallHitTime(remaining)) >= 0 && collisionTime < shortest) {
                        shortest = collisionTime;
                        mover = cars[i1];
                        other = null;
                    }
                    for (int i2 = 0; i2 < cars.length; ++i2) {
                        if (i1 != i2 && (collisionTime = cars[i1].hitTime(cars[i2], remaining)) >= 0 && collisionTime < shortest) {
                            shortest = collisionTime;
                            mover = cars[i1];
                            other = cars[i2];
                        }
                    }
                }
                // The event time is backed off by up to two, each time only while above 1 and
                // below remaining, so cars stop short of contact. 10 becomes 8, 2 becomes 1, and
                // an event exactly at remaining is left as is.
                if (shortest > 1 && shortest < remaining) {
                    --shortest;
                }
                if (shortest > 1 && shortest < remaining) {
                    --shortest;
                }
                if (mover != null) {
                    for (int i1 = 0; i1 < cars.length; ++i1) {
                        cars[i1].advance(shortest);
                    }
                    if (other != null) {
                        mover.resolveCollision(other);
                    } else {
                        mover.resolveWallHit();
                    }
                    // Collisions with the player play a sound. Only car-to-car hits off level 8
                    // add heat, with direction as lane and impact as amount, and show a hint when
                    // hintTimer allows.
                    if (mover == playerCar || other == playerCar) {
                        if (level != 8 && other != null) {
                            addHeat(playerCar.direction, playerCar.impact, false);
                            if (MainCanvas.hintsOn && !chasing && hintTimer >= 21000) {
                                barColor = 16711680;
                                MainCanvas.showMessage = true;
                                MainCanvas.showPanel = true;
                                hintTimer = 0;
                                MainCanvas.clearOptionLabels();
                                MainCanvas.setMessage(null, StringLoader.strings[158 + Math.abs(random.nextInt() % 4)]);
                            }
                        }
                        SoundManager.play(6);
                    }
                }
                remaining -= shortest;
                // Every car is settled after each step, so the next pass starts from resolved
                // positions.
                for (int j = 0; j < cars.length; ++j) cars[j].commitState();
            }
            for (int i = 0; i < cars.length; ++i) cars[i].tickEffects(dt);
            for (int i = 0; i < cars.length; ++i) {
                // Only skidding cars run updateSkid.
                if (cars[i].skidding) cars[i].updateSkid(dt);
            }
            GameObject.updateVisible();
            for (int i = 0; i < cars.length; ++i) cars[i].updateStill(dt);
            if (level != 8) {
                for (int i1 = 0; i1 < creatures.length; ++i1) {
                    creatures[i1].update(dt);
                }
                Indicator.tick(dt);
                // Each unused hazard is triggered by every car touching it, but only index 0, the
                // player, raises streak, capped at 12.
                for (int i1 = 0; i1 < hazards.length; ++i1) {
                    if (!hazards[i1].knockedDown) {
                        for (int i2 = 0; i2 < cars.length; ++i2) {
                            if (cars[i2].containsPoint(hazards[i1].posX, hazards[i1].posY)) {
                                hazards[i1].activate();
                                if (i2 == 0) {
                                    streak = streak < 12 ? streak + 1 : 12;
                                }
                            }
                        }
                    }
                }
            }
            // The 1500 ms delay ends with one of three messages: no coins, enough for streak *
            // 100, or all the coins held.
            if (chasing && chaseTime < 1500) {
                chaseTime += dt;
                if (chaseTime >= 1500) {
                    if (playerCar.coins == 0) {
                        MainCanvas.setMessage(null, StringLoader.strings[102]);
                    } else if (playerCar.coins >= streak * 100) {
                        MainCanvas.setMessage(null, StringLoader.strings[103] + (streak * 100) + StringLoader.strings[104]);
                    } else {
                        MainCanvas.setMessage(null, StringLoader.strings[103] + playerCar.coins + StringLoader.strings[105]);
                    }
                    MainCanvas.showMessage = true;
                    MainCanvas.showPanel = true;
                }
            }
            int event;
            // checkCell returns 0 when nothing happens; events 1..7 map onto the rows of messages.
            if ((event = Camera.checkCell(playerCar)) != 0) {
                switch (event) {
                    case 1:
                        barColor = 255;
                        // Event 1 lowers streak but not below 0.
                        if (--streak < 0) streak = 0;
                        break;
                    case 2:
                        playerCar.coins += 10;
                        pickupBonus += 10;
                        barColor = 255;
                        break;
                    case 3:
                        // Event 3 takes 10 coins, floored at 0.
                        if ((playerCar.coins -= 10) < 0) playerCar.coins = 0;
                        penaltyTotal += 10;
                        barColor = 16711680;
                        break;
                    case 4:
                        // Event 4 cools every lane by a quarter through addHeat's decay mode.
                        addHeat(-1, 0, true);
                        barColor = 255;
                        break;
                    case 5:
                        barColor = 255;
                        playerCar.applyPowerUp(event);
                        break;
                    case 6:
                    case 7:
                        barColor = 16711680;
                        playerCar.applyPowerUp(event);
                        break;
                    default:
                }
                // The event hint needs hints on, no chase, a 21000 ms gap and event 0.
                if (MainCanvas.hintsOn && !chasing && hintTimer >= 21000 && MainCanvas.event == 0) {
                    MainCanvas.showMessage = true;
                    MainCanvas.showPanel = true;
                    hintTimer = 0;
                    MainCanvas.clearOptionLabels();
                    MainCanvas.setMessage(null, messages[event - 1][Math.abs(random.nextInt() % messages[0].length)]);
                    SoundManager.play(4);
                }
            }
            // The clock updates only while MainCanvas.event is 0.
            if (MainCanvas.event == 0) {
                updateTimer();
            }
            int shiftX = 0;
            int shiftY = 0;
            // When the player is stopped and the offset is within 2 pixels on both axes, it snaps
            // to 0. Otherwise each whole pixel of gap moves it by dt * dt / 2 raw units, 800 with
            // dt 40.
            if (cars[0].velX == 0 && cars[0].velY == 0 && Math.abs(leadX >> 16) <= 2 && Math.abs(leadY >> 16) <= 2) {
                leadY = 0;
                leadX = 0;
            } else {
                int quadScale = dt * dt >> 1;
                shiftX = (leadX - (cars[0].velX << 10) >> 16) * quadScale;
                shiftY = (leadY - (cars[0].velY << 10) >> 16) * quadScale;
                leadX -= shiftX;
                leadY -= shiftY;
            }
            // The view freezes once MainCanvas.event is 4.
            if (MainCanvas.event != 4) {
                viewX = cars[0].posX + leadX >> 16;
                viewY = cars[0].posY + leadY >> 16;
            }
            Camera.setView(viewX, viewY);
            // With a streak and no chase, the first opponent of kind 8 within 40 pixels on both
            // axes starts a chase; slowDown is skipped for a car whose slowingDown is already set.
            if (streak > 0 && !chasing) {
                for (int i1 = 1; i1 < cars.length; ++i1) {
                    if (cars[i1].kind == 8 && 
                        (Math.abs((cars[i1].posX >> 16) - (playerCar.posX >> 16)) <= 40) && 
                        (Math.abs((cars[i1].posY >> 16) - (playerCar.posY >> 16)) <= 40)) {
                            if (!cars[i1].slowingDown) cars[i1].slowDown();
                            if (!playerCar.slowingDown) playerCar.slowDown();
                            chasing = true;
                            chaseTime = 0;
                            chaserIndex = i1;
                            MainCanvas.showMessage = false;
                            MainCanvas.showPanel = true;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("############# EXCEPTION in GAME ! ##################");
            e.printStackTrace();
        }
        // Other levels progress by route zones; the checkpoint logic below is only for level 8.
        if (level != 8) {
            advanceRouteZone();
            return;
        }
        // Checkpoints are in 16-pixel tiles: posX >> 16 gives pixels, >> 4 gives the tile, so
        // pixel 380 is tile 23.
        switch (playerCar.waypoint) {
            case 0:
                if ((playerCar.posX >> 16 >> 4) >= 23 && ((playerCar.posY >> 16 >> 4) <= 7))
                    ++playerCar.waypoint;
                break;
            case 1:
                if ((playerCar.posX >> 16 >> 4) <= 7 && ((playerCar.posY >> 16 >> 4) >= 56))
                    ++playerCar.waypoint;
                break;
            case 2:
                if (((playerCar.posX >> 16 >> 4) >= 11) && ((playerCar.posY >> 16 >> 4) == 52))
                    ++playerCar.waypoint;
                break;
            case 3:
                // At route 3 the level ends with event 4 unless an opponent already set 5;
                // the result is recorded once, when the race ends.
                if (MainCanvas.event != 5 && MainCanvas.event != 4) {
                    MainCanvas.event = 4;
                    recordResult();
                }
                break;
            default:
                break;
        }
        // An opponent within two steps of the end of Camera.trackData[0] sets event 5 unless
        // the player already set 4; the result is recorded once, when the race ends.
        for (int i = 1; i < cars.length; ++i) {
            if (cars[i].waypoint >= Camera.trackData[0].length - 2) {
                if (MainCanvas.event != 4 && MainCanvas.event != 5) {
                    MainCanvas.event = 5;
                    recordResult();
                }
            }
        }
    }

    /**
     * The paused flag blocks the pause key, hint skipping and chase payment in update.
     */
    public final void pause()
    {
        paused = true;
    }

    public final void resume()
    {
        paused = false;
    }

    private void drawHud(Graphics g)
    {
        // Everything below draws inside the 17-pixel strip at the screen bottom.
        g.setClip(0, screenHeight - 17, screenWidth, 17);
        if (level != 8) {
            for (int idx = 0; idx < 8; ++idx) {
                // Heat as a percentage of the 45 cap picks green, yellow or red; 30 gives 66 and
                // so yellow.
                int heatPct = 100 * laneHeat[idx] / 45;
                if (heatPct < 50) {
                    g.setColor(65280);
                } else if (heatPct < 100) {
                    g.setColor(16776960);
                } else
                    g.setColor(16711680);
                g.fillRect(barLeft[idx], screenHeight - 17 + barTop[idx], barWidth[idx], barHeight[idx]);
            }
        }
        // Bottom-left anchor puts the HUD frame flush with the screen bottom, over the lane bars
        // drawn just before.
        g.drawImage(hudBackground, 0, screenHeight, 0x24);
        if (level != 8) {
            g.setColor(0);
            for (int d = 0; d < playerCar.slots.length; ++d) {
                if (playerCar.slots[d] == null) {
                    g.fillRect(dotLeft[d], screenHeight - 17 + dotTop[d], 2, 2);
                }
            }
            if (alertOffset != 0) {
                g.setClip(39, 3 + screenHeight - 17, alertImage.getWidth() >> 1, alertImage.getHeight());
                // A negative offset shows the left half of alertImage; a positive one shifts the
                // strip left by half its width to show the right half.
                int shift = alertOffset < 0 ? 0 : alertImage.getWidth() >> 1;
                g.drawImage(alertImage, 39 - shift, 3 + screenHeight - 17, 20);
            }
        }
        // Time as mm:ss from x 87, five pixels per glyph, with glyph 10 as the separator.
        int timeY = 2 + screenHeight - 17;
        int xPos = 87;
        xPos = drawDigit(g, xPos, timeY, minutes / 10, false);
        xPos = drawDigit(g, xPos, timeY, minutes % 10, false);
        xPos = drawDigit(g, xPos, timeY, 10, false);
        xPos = drawDigit(g, xPos, timeY, seconds / 10, false);
        xPos = drawDigit(g, xPos, timeY, seconds % 10, false);
        // Coins are right-aligned: units at x 110, each higher digit five pixels further left,
        // drawn only once coins reach that power of ten. For 345, 3 goes at 100, 4 at 105 and 5 at
        // 110.
        int nextX = drawDigit(g, 110, 10 + screenHeight - 17, playerCar.coins % 10, false);
        if (playerCar.coins >= 10) {
            nextX = drawDigit(g, 105, 10 + screenHeight - 17, playerCar.coins % 100 / 10, false);
            if (playerCar.coins >= 100) {
                nextX = drawDigit(g, 100, 10 + screenHeight - 17, playerCar.coins % 1000 / 100, false);
                if (playerCar.coins >= 1000) {
                    nextX = drawDigit(g, 95, 10 + screenHeight - 17, playerCar.coins % 10000 / 1000, false);
                    if (playerCar.coins >= 10000) {
                        nextX = drawDigit(g, 90, 10 + screenHeight - 17, playerCar.coins % 100000 / 10000, false);
                        if (playerCar.coins >= 100000) {
                            nextX = drawDigit(g, 85, 10 + screenHeight - 17, playerCar.coins / 100000, false);
                        }
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight - 17);
    }

    // Draws one glyph cut from a digit strip (index 10 is the time separator) and returns the next x.
    private static int drawDigit(Graphics gfx, int x, int y, int glyph, boolean large)
    {
        // Negative indices become 0 and others wrap modulo 11, so 12 draws glyph 1.
        if (glyph < 0)
            glyph = 0;
        else glyph %= 11;
        int drawWidth;
        int drawHeight;
        int advance;
        if (large) {
            // Width comes from adjacent offsets (large glyph 1 is 10 - 7 = 3 pixels), but the pen
            // always advances a fixed 7, or 5 for small glyphs.
            drawWidth = largeDigitOffsets[glyph + 1] - largeDigitOffsets[glyph];
            drawHeight = 11;
            advance = 7;
        } else {
            drawWidth = smallDigitOffsets[glyph + 1] - smallDigitOffsets[glyph];
            drawHeight = 5;
            advance = 5;
        }
        // The clip limits drawing to one glyph cell, and the strip is shifted left by the glyph's
        // offset so only that glyph lands inside it.
        gfx.setClip(x, y, drawWidth, drawHeight);
        if (large)
            gfx.drawImage(largeDigitImage, x - largeDigitOffsets[glyph], y, 20);
        else
            gfx.drawImage(smallDigitImage, x - smallDigitOffsets[glyph], y, 20);
        return x + advance;
    }

    /**
     * Level 8 gauge: a black box, a fuel bar cut to the speed fraction, a cap image, and the
     * speed as three large digits.
     */
    private void drawFuelBar(Graphics gfx)
    {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(0);
        gfx.fillRect(20, screenHeight - 17, 39, 16);
        // The visible bar width is 39 * getSpeed() / cruiseSpeed, so half of cruiseSpeed shows 19
        // pixels.
        gfx.setClip(20, screenHeight - 17, 39 * playerCar.getSpeed() / playerCar.cruiseSpeed, fuelBar.getHeight());
        gfx.drawImage(fuelBar, 20, screenHeight - 17, 20);
        gfx.setClip(50, screenHeight - 17, 9, 16);
        gfx.drawImage(fuelCap, 59, screenHeight - 17 + 16, 40);
        int labelX = 29;
        int labelY = screenHeight - 17 + 16 - 11;
        // Speed divided by 50 is drawn as hundreds, tens and units from x 29, seven pixels
        // apart.
        int shownSpeed = playerCar.speed / 50;
        labelX = drawDigit(gfx, labelX, labelY, shownSpeed / 100, true);
        labelX = drawDigit(gfx, labelX, labelY, shownSpeed % 100 / 10, true);
        labelX = drawDigit(gfx, labelX, labelY, shownSpeed % 10, true);
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * With decay set, every lane cools and laneIdx and amount are unused. Otherwise amount is
     * poured into lanes from laneIdx upward. Either way totalHeat and heatLevel are recomputed.
     */
    private static void addHeat(int laneIdx, int amount, boolean decay)
    {
        if (decay) {
            for (int i = 0; i < 8; ++i) {
                // Keeps 75% rounded down, so 45 becomes 33.
                laneHeat[i] = 75 * laneHeat[i] / 100;
            }
        } else {
            // More than 360 could never fit in the lanes, so larger amounts are cut to 360.
            if (amount > 360) amount = 360;
            int i = amount;
            // fill the lanes one after another, each up to 45
            for (int j = laneIdx; i > 0 && j < 8; ++j) {
                // Lane 2 at 30 with 60 to add: 15 fits, so lane 2 becomes 45 with 45 left; lane 3
                // has exactly 45 free, so it takes all and fills to 45.
                if (45 - laneHeat[j] > i) {
                    laneHeat[j] += i;
                    i = 0;
                } else {
                    i -= 45 - laneHeat[j];
                    laneHeat[j] = 45;
                }
            }
        }
        totalHeat = 0;
        for (int i = 0; i < 8; ++i) {
            totalHeat += laneHeat[i];
        }
        // Full heat outside a chase sets event 1.
        if (!chasing && totalHeat >= 360) {
            MainCanvas.event = 1;
        }
        // 180 total heat gives 49 * 180 / 360 = 24.
        heatLevel = 49 * totalHeat / 360;
        if (heatLevel > 48)
            heatLevel = 49;
    }

    private static void drawStatus(Graphics gfx)
    {
        gfx.drawImage(panelBackground, 20, screenHeight - 17, 0x24);
        gfx.drawImage(wheelImage, centerX, 0, 17);
        if (heatLevel > 12) {
            // heatImage holds four frames stacked vertically. heatLevel / 12 - 1 picks one: 30
            // gives frame 1 and 49 gives frame 3, while 12 or less draws none.
            gfx.setClip(centerX - (heatImage.getWidth() >> 1), 2, heatImage.getWidth(), heatImage.getHeight() / 4);
            gfx.drawImage(heatImage, centerX, 2 - heatImage.getHeight() / 4 * (heatLevel / 12 - 1), 17);
        }
        gfx.setClip(0, 0, screenWidth, screenHeight);
        // heatIcon shows for any nonzero runOverCount; hudIcon is added once it exceeds 1.
        if (playerCar.runOverCount != 0) {
            gfx.drawImage(heatIcon, screenWidth - iconOffset, 2, 24);
            if (playerCar.runOverCount > 1) {
                hudIcon.draw(gfx, screenWidth - iconOffset, 2, 20);
            }
        }
        if (streak != 0) {
            drawSpinner(gfx, 0, 2, raceTimeMs);
        }
    }

    private static void drawSpinner(Graphics gfx, int x, int y, int timeSlice)
    {
        // The spinner strip has two frames side by side. It flips every interval / 2 ms, where
        // interval is 100 * (13 - streak): 600 ms per flip at streak 1, 50 ms at streak 12.
        int halfWidth = spinnerImage.getWidth() >> 1;
        int height = spinnerImage.getHeight();
        int interval = 100 * (12 - streak + 1);
        int halfInterval = interval >> 1;
        int offset = -halfWidth * (timeSlice % interval / halfInterval);
        gfx.setClip(x, y, halfWidth, height);
        gfx.drawImage(spinnerImage, x + offset, y, 20);
    }

    private static void drawPanel(Graphics g)
    {
        int halfWidth = spinnerImage.getWidth() >> 1;
        int height = spinnerImage.getHeight();
        // Pinning hintTimer at 21000 while the panel shows keeps the top bar hidden.
        hintTimer = 21000;
        // Height is the rows' height plus one, plus a band twice the spinner height above them.
        int panelHeight = MainCanvas.optionLabels.length * (TextRenderer.getLineHeightOf(1) + 1) + 1 + (height << 1);
        g.setColor(1376513);
        g.fillRect(centerX - 64, centerY - (panelHeight >> 1), 127, panelHeight);
        g.setColor(16711680);
        g.drawRect(centerX - 64, centerY - (panelHeight >> 1), 127, panelHeight);
        // Rows start below the spinner band and end at the panel's bottom edge.
        MainCanvas.drawOptionsList(g, centerX, centerY - (panelHeight >> 1) + (height << 1), centerY + (panelHeight >> 1), 1);
        drawSpinner(g, centerX - halfWidth + (halfWidth >> 1), centerY - (panelHeight >> 1) + (height >> 1), raceTimeMs);
    }

    public static void setIndicator(int state)
    {
        // The sign selects the half of alertImage drawHud shows, and zero hides it.
        alertOffset = state;
    }

    private void placeCreatures()
    {
        // Creatures are handed out round-robin over the route's zones until every one is placed; 15
        // creatures on a 3-zone route give 5 per zone.
        int idx = 0;
        while (true) {
            for (int routePos = 0; routePos < routeZones[level].length; ++routePos) {
                scatter(creatures[idx], routePos);
                if (++idx >= creatures.length) return;
            }
        }
    }

   static void scatter(Creature creature, int routePos)
   {
       // Centre of the zone plus a random jitter within a third of each extent either way, because
       // % keeps the sign of nextInt(); a 30-wide zone gets up to 9 pixels either way.
       int base = routeZones[level][routePos] * 6;
       int spawnX = (zoneRects[base + 0] + (zoneRects[base + 4] >> 1) + random.nextInt() % (zoneRects[base + 4] / 3)) << 16;
       int spawnY = (zoneRects[base + 1] + (zoneRects[base + 5] >> 1) + random.nextInt() % (zoneRects[base + 5] / 3)) << 16;
       // A creature counts as horizontal when the zone is wider than tall, by absolute extent.
       boolean horizontal = Math.abs(zoneRects[base + 4]) > Math.abs(zoneRects[base + 5]);
       creature.spawn(spawnX, spawnY, routePos, horizontal);
   }

    private void updateTimer()
    {
        long clockMs;
        // Level 8 counts up from startTime; other levels count down from their limit.
        if (level == 8) {
            clockMs = System.currentTimeMillis() - startTime;
        } else {
            long limit;
            if (GMidlet.isFull)
                limit = timeLimits[MainCanvas.difficulty][level]  / 1;
            else
                limit = timeLimits[MainCanvas.difficulty][level] / 4;
            clockMs = limit - (System.currentTimeMillis() - startTime);
        }

        if (clockMs > 0) {
            // The cast applies to clockMs before dividing, giving whole minutes.
            int m = (int)clockMs / 60 / 1000;
            int s = (int)(clockMs / 1000) % 60;
            // The shown values change only when minutes, seconds or the coin count differ from
            // last time.
            if (seconds != s || minutes != m || lastCoins != playerCar.coins) {
                minutes = m;
                seconds = s;
                lastCoins = playerCar.coins;
            }
        } else if (!chasing && level != 8) {
            recordResult();
            MainCanvas.event = 2;
        }
    }

    private static void recordResult()
    {
        // Each call adds the player's runOverCount to the tally for the current difficulty again.
        MainCanvas.hitCounts[MainCanvas.difficulty] += playerCar.runOverCount;
    }

    private void advanceRouteZone()
    {
        boolean xInside = false;
        boolean yInside = false;
        // The target zone is tested with strict bounds on origin fields 2,3 and signed extents
        // 4,5, so a negative extent reaches left or up from the origin.
        int base = routeZones[level][routeIndex] * 6;
        int widthSign = zoneRects[base + 4] == 0 ? 0 : zoneRects[base + 4] < 0 ? -1 : 1;
        if (widthSign == -1) {
            if ((playerCar.posX >> 16 < zoneRects[base + 2] && playerCar.posX >> 16 > zoneRects[base + 2] + zoneRects[base + 4]))
                xInside = true;
        } else if ((playerCar.posX >> 16 > zoneRects[base + 2] && playerCar.posX >> 16 < zoneRects[base + 2] + zoneRects[base + 4]))
            xInside = true;

        int heightSign = zoneRects[base + 5] == 0 ? 0 : zoneRects[base + 5] < 0 ? -1 : 1;
        if (heightSign == -1) {
            if ((playerCar.posY >> 16 < zoneRects[base + 3] && playerCar.posY >> 16 > zoneRects[base + 3] + zoneRects[base + 5]))
                yInside = true;
        } else if ((playerCar.posY >> 16 > zoneRects[base + 3] && playerCar.posY >> 16 < zoneRects[base + 3] + zoneRects[base + 5]))
            yInside = true;
        // On level 0 entering the zone counts only while playerCar.speed is 0.
        if ((xInside && yInside) && (level != 0 || (level == 0 && playerCar.speed == 0))) {
            if (MainCanvas.hintsOn && !chasing && level != 0 && MainCanvas.event == 0 && hintTimer >= 21000) {
                barColor = 16776960;
                MainCanvas.showMessage = true;
                MainCanvas.showPanel = true;
                hintTimer = 0;
                MainCanvas.clearOptionLabels();
                int nextIdx;
                // The next position wraps to 0 after the last one.
                if (routeIndex == routeZones[level].length - 1) {
                    nextIdx = 0;
                } else {
                    nextIdx = routeIndex + 1;
                }
                // The message is built before routeIndex moves, so it names the zone just reached
                // and the one after it.
                MainCanvas.setMessage(null, StringLoader.strings[106] + " " + StringLoader.strings[108 + zoneNameOrder[routeIndex]] + ".\n" + StringLoader.strings[107] + " " + StringLoader.strings[108 + zoneNameOrder[nextIdx]] + ".");
            }
            ++routeIndex;
            if (routeIndex >= routeZones[level].length) {
                routeIndex = 0;
            }
            // Wrapping back to position 1 closes a lap: outside a chase the result is recorded and
            // MainCanvas.event becomes 3.
            if (!chasing && routeIndex == 1) {
                recordResult();
                MainCanvas.event = 3;
            }
        }
    }

    private static void drawTopBar(Graphics g)
    {
        if (level != 0)
            topBarHeight = 0;
        // The top bar draws only while a hint is in its first 6000 ms and no event is pending;
        // otherwise its height is 0, which drawTargetArrow uses as the top limit.
        if (hintTimer >= 6000) {
            topBarHeight = 0;
            return;
        } else if (MainCanvas.event != 0) {
            topBarHeight = 0;
            return;
        }
        // Full height is the row count times (TextRenderer.getLineHeightOf(1) + 1), plus one.
        int maxHeight = MainCanvas.optionLabels.length * (TextRenderer.getLineHeightOf(1) + 1) + 1;
        // slide in during the first 500 ms and out during the last 500 ms
        if (hintTimer < 500) {
            // At hintTimer 250 the bar is half height; at 5750 it is half height again on the way
            // out.
            topBarHeight = hintTimer % 500 * maxHeight / 500;
        } else if (hintTimer > 5500) {
            topBarHeight = (500 - (hintTimer - 5500) % 500) * maxHeight / 500;
        } else {
            topBarHeight = maxHeight;
        }
        g.setColor(1376513);
        g.fillRect(0, 0, screenWidth, topBarHeight);
        g.setColor(barColor);
        g.fillRect(0, topBarHeight, screenWidth, 1);
        // Rows are drawn only at full height and only when a first row label exists.
        if (hintTimer >= 500 && hintTimer <= 5500 && MainCanvas.optionLabels != null && MainCanvas.optionLabels[0] != null) {
            MainCanvas.drawOptionsList(g, centerX, 0, maxHeight, 1);
        }
    }

    static void drawTargetArrow(Graphics gfx, boolean blink)
    {
        // phase toggles every 150 ms of raceTimeMs, making the arrow blink; passing blink
        // as false forces it to draw.
        int phase = (raceTimeMs % 300) / 150;
        if (!blink)
            phase = 1;
        int base = routeZones[level][routeIndex] * 6;
        if (phase == 1) {
            // Target zone centre in screen coordinates, less half an arrow so the arrow is centred
            // on it.
            int drawX = zoneRects[base + 2] + (zoneRects[base + 4] >> 1) - Camera.cameraX - (arrowWidth >> 1);
            int drawY = zoneRects[base + 3] + (zoneRects[base + 5] >> 1) - Camera.cameraY - (arrowHeight >> 1);
            // clamp to the screen edge and pick the matching arrow frame
            indicatorDir = 0;
            // Clamped edges pick the frame: 1 top, 2 right, 3 bottom, 4 left, 5 top-left, 6
            // top-right, 7 bottom-right, 8 bottom-left, and 0 when the zone is on screen. The
            // bottom limit screenHeight - 17 is the top of the HUD strip.
            if (drawY < topBarHeight) {
                drawY = topBarHeight;
                if (drawX < 0) {
                    drawX = 0;
                    indicatorDir = 5;
                } else if (drawX > screenWidth - arrowWidth) {
                    drawX = screenWidth - arrowWidth;
                    indicatorDir = 6;
                } else {
                    indicatorDir = 1;
                }
            } else if (drawY > screenHeight - 17 - arrowHeight) {
                drawY = screenHeight - 17 - arrowHeight;
                if (drawX < 0) {
                    drawX = 0;
                    indicatorDir = 8;
                } else if (drawX > screenWidth - arrowWidth) {
                    drawX = screenWidth - arrowWidth;
                    indicatorDir = 7;
                } else {
                    indicatorDir = 3;
                }
            } else if (drawX < 0) {
                drawX = 0;
                indicatorDir = 4;
            } else if (drawX > screenWidth - arrowWidth) {
                drawX = screenWidth - arrowWidth;
                indicatorDir = 2;
            }
            gfx.setClip(drawX, drawY, arrowWidth, arrowHeight);
            // The strip is shifted left by indicatorDir frame widths, so only that frame falls
            // inside the clip.
            gfx.drawImage(arrowImage, drawX - arrowWidth * indicatorDir, drawY, 20);
            gfx.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Returns the route position, not the zone id, of the first zone containing the point, with
     * inclusive bounds, or -1 outside the level or any zone. With origin x 100 and extent -20, x
     * from 80 to 100 matches.
     */
    static int indexAt(int px, int py)
    {
        if (!Camera.inBounds(px, py))
            return -1;
        for (int i = 0; i < zoneCount; ++i) {
            int off = routeZones[level][i] * 6;
            int rw = zoneRects[off + 4];
            if (rw > 0) {
                if (px < zoneRects[off + 2] || px > zoneRects[off + 2] + rw)
                    continue;
            } else {
                if (px < zoneRects[off + 2] + rw || px > zoneRects[off + 2])
                    continue;
            }
            int rh = zoneRects[off + 5];
            if (rh > 0) {
                if (py < zoneRects[off + 3] || py > zoneRects[off + 3] + rh)
                    continue;
                return i;
            }
            if (py < zoneRects[off + 3] + rh || py > zoneRects[off + 3])
                continue;
            return i;
        }
        return -1;
    }

    /**
     * Draws the results panel, at least 110 wide and wider if the subtitle needs it, with rows one
     * Camera.cellHeight apart. icons must hold at least eight entries before this is called.
     */
    public static void drawResults(Graphics g, int timeSlice)
    {
        int topY = centerY - 46;
        int leftX = centerX - 55;
        int fontHeight = TextRenderer.getLineHeightOf(1);
        int panelWidth = 110;
        if (MainCanvas.headerLabel.getWidth() > 110) panelWidth = MainCanvas.headerLabel.getWidth();
        g.setColor(0);
        g.fillRect(centerX - (panelWidth >> 1) - 1, topY - 1, panelWidth + 2, 94);
        g.setColor(16711680);
        g.drawRect(centerX - (panelWidth >> 1) - 1, topY - 1, panelWidth + 2, 94);
        MainCanvas.headerLabel.draw(g, centerX, topY, 17);
        int lineY = topY + (MainCanvas.headerLabel.getLineHeight() + 2);
        g.setColor(16711680);
        g.drawLine(leftX + 5, lineY, screenWidth - 10 - leftX, lineY);
        // The first row is centred half a cell below the divider; its white square covers the
        // bar's inner area before paintPreview draws inside it.
        int row1Y = lineY + 2 + (Camera.cellHeight >> 1);
        icons[2].draw(g, screenWidth - leftX - 5, row1Y - (fontHeight >> 1), 24);
        g.setColor(16776960);
        Camera.drawCellMarker(g, leftX + 37, row1Y, 2);
        g.setColor(0xFFFFFF);
        g.fillRect(leftX + 37 - (Camera.cellWidth >> 1) + 2, row1Y - (Camera.cellHeight >> 1) + 2, Camera.cellWidth - 4, Camera.cellHeight - 4);
        Creature.paintPreview(g, leftX + 37, row1Y, timeSlice);
        g.setClip(0, 0, screenWidth, screenHeight);
        int row2Y = row1Y + Camera.cellHeight;
        icons[3].draw(g, screenWidth - leftX - 5, row2Y - (fontHeight >> 1), 24);
        Camera.drawCellMarker(g, leftX + 37, row2Y, 2);
        g.setClip(0, 0, screenWidth, screenHeight);
        int row3Y = row2Y + Camera.cellHeight;
        icons[4].draw(g, screenWidth - leftX - 5, row3Y - (fontHeight >> 1), 24);
        Camera.drawCellMarker(g, leftX + 37, row3Y, 3);
        g.setClip(0, 0, screenWidth, screenHeight);
        int row4Y = row3Y + Camera.cellHeight;
        g.setColor(16776960);
        icons[5].draw(g, screenWidth - leftX - 5, row4Y - (fontHeight >> 1), 24);
        Camera.drawCellMarker(g, leftX + 37, row4Y, 3);
        g.setColor(0xFFFFFF);
        g.fillRect(leftX + 37 - (Camera.cellWidth >> 1) + 2, row4Y - (Camera.cellHeight >> 1) + 2, Camera.cellWidth - 4, Camera.cellHeight - 4);
        // The spinner is centred on the bar; its visible width is half the strip, so shifting by a
        // quarter of the strip centres it.
        drawSpinner(g, leftX + 37 - (spinnerImage.getWidth() >> 2), row4Y - (spinnerImage.getHeight() >> 1), timeSlice);
        g.setClip(0, 0, screenWidth, screenHeight);
        int finalY = row4Y + (Camera.cellHeight - (fontHeight >> 1));
        icons[0].draw(g, leftX + 37, finalY, 17);
        icons[6].draw(g, screenWidth - leftX - 5, finalY, 24);
        // Second divider sits two pixels plus one row height below the last icon row.
        int afterY = finalY + (2 + fontHeight);
        g.setColor(16711680);
        g.drawLine(leftX + 5, afterY, screenWidth - 10 - leftX, afterY);
        afterY += 2;
        icons[1].draw(g, leftX + 37, afterY, 17);
        icons[7].draw(g, screenWidth - leftX - 5, afterY, 24);
    }
}
