/*
 * Simulates one car on a tiled track in 16.16 fixed point, where shifting right by 16 gives
 * pixels, and draws it from shared sprite sheets that are loaded on first use. Each tick, advance
 * predicts the next centre, heading, corners and velocity into the posX2/nextCorners group of
 * fields. hitTime with resolveCollision, and wallHitTime with wallHit and resolveWallHit, read
 * that prediction and correct it, and commitState then copies it into the committed fields and
 * picks the sprite frame. Cars with a non-zero playerId are steered by updateAi along
 * Camera.trackData and slowed or resumed by checkObstacles, using the look-ahead box built in
 * updateHitBox. updateStill lets a stopped car collect creatures into slots and a moving car run
 * them over, which lays skid marks into a shared trail ring.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static sprite and trail data are shared by every car. Each instance keeps a committed state
 * (speed, prevHeading, prevFacing, prevAngVel, prevVelX/Y, corners) and a predicted state
 * (posX2/posY2, heading, facing, angVel, velX/Y, targetSpeed, nextCorners), and only commitState
 * moves the second into the first.
 */
public final class Entity extends GameObject {

    /**
     * Vehicle kind 0 to 9 selects the sprite sheet, the slot capacity and the shadow row. Kind 0
     * has 8 frames and 32 heading steps, the other kinds have 4 frames and 16 steps, and kind 9
     * starts at half topSpeed.
     */
    int kind;


    /**
     * Slot capacity per kind, so only kind 0 can hold creatures: 10 for playerId 0, and 5 for
     * other cars because the constructor halves the value.
     */
    static final int[] slotLimits = new int[] {
            10, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Count of filled entries in slots; checkCollisions lowers it on release and compares it with
     * slots.length before letting a creature board or lock on.
     */
    public int           occupied         = 0;


    /**
     * Creatures held by this car. Released entries are set to null, so the array can have gaps and
     * is always scanned in full.
     */
    public Creature[]    slots            = null;


    /**
     * Per-kind x boundaries of each frame in its sheet: frame i spans from entry i to entry i + 1.
     * Kind 0 has nine values and so eight frames, the others have five values and four frames.
     * Example: kind 1 frame 2 is 52 - 29 = 23 px wide. Entry 1 also sets the car's base width in
     * the constructor.
     */
    static final int[][] frameOffsets     = {
            { 0, 14, 30, 50, 73, 100, 129, 159, 189 },
            { 0, 12, 29, 52, 78 },
            { 0, 11, 27, 48, 72 },
            { 0, 12, 28, 50, 75 },
            { 0, 12, 27, 48, 72 },
            { 0, 12, 27, 49, 73 },
            { 0, 12, 27, 50, 75 },
            { 0, 12, 28, 50, 75 },
            { 0, 12, 28, 51, 76 },
            { 0, 16, 42, 80, 123 }
    };

    /**
     * Same boundary layout for the three shadow rows: row 0 serves kind 0, row 2 serves kind 9 and
     * row 1 serves every other kind.
     */
    static final int[][] shadowFrameOffsets = {
            { 0, 14, 30, 50, 73, 100, 129, 159, 189 },
            { 0, 11, 26, 48, 73 },
            { 0, 16, 42, 80, 123 }
    };

    /**
     * Maps a heading step of 1/32 turn to {frame, transform} for kind 0. Eight drawn frames are
     * each reused under the MIDP Sprite transforms 5, 3, 6 and 0 (rotate 90, 180, 270, none). The
     * 33rd entry repeats the first, so a heading of exactly one full turn still finds an entry.
     */
    static final int[][] spriteTableA     = {
            { 0, 5 }, { 1, 5 }, { 2, 5 }, { 3, 5 }, { 4, 5 }, { 5, 5 }, { 6, 5 }, { 7, 5 }, { 0, 3 },
            { 1, 3 }, { 2, 3 }, { 3, 3 }, { 4, 3 }, { 5, 3 }, { 6, 3 }, { 7, 3 }, { 0, 6 }, { 1, 6 },
            { 2, 6 }, { 3, 6 }, { 4, 6 }, { 5, 6 }, { 6, 6 }, { 7, 6 }, { 0, 0 }, { 1, 0 }, { 2, 0 },
            { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 0, 5 }
    };
    /**
     * Same mapping for the four-frame kinds at 1/16 turn per step, with 17 entries for the same
     * wrap reason.
     */
    static final int[][] spriteTableB     = {
            { 0, 5 }, { 1, 5 }, { 2, 5 }, { 3, 5 }, { 0, 3 }, { 1, 3 }, { 2, 3 }, { 3, 3 }, { 0, 6 },
            { 1, 6 }, { 2, 6 }, { 3, 6 }, { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 0, 5 }
    };

    /**
     * While set, advance lowers speed by brakeRate toward zero instead of accelerating. slowDown
     * sets it, and accelerate or the switch into reverse clears it.
     */
    boolean              slowingDown      = false;

    /**
     * Set only for playerId 0, by accelerate; it lets speed climb to cruiseSpeed instead of
     * topSpeed in advance.
     */
    boolean              throttle         = false;

    /**
     * Set when slowDown is called at a standstill; the car then runs in reverse.
     */
    boolean              reversed         = false;


    /**
     * Time left on each timed effect, in dt units. tickEffects counts these down and clears the
     * matching flag at zero or below; applyPowerUp and the collision resolvers set them.
     */
    int                  turboTime        = 0;
    int                  boostTime        = 0;
    int                  stunTime         = 0;
    boolean              turbo            = false;
    boolean              boosted          = false;
    boolean              stunned          = false;


    //------------------------------------------------------------------
    // Static sprite system
    //------------------------------------------------------------------

    static Image[]       sheets           = new Image[10];
    /**
     * Loaded once per index and shared by all cars; releaseImages keeps index 0 of each array and
     * drops the rest.
     */
    static Image[]       shadowSheets     = new Image[3];
    /**
     * Per kind and frame, {x, y, width, height} within the sheet, filled by loadFrames from
     * frameOffsets and the sheet height; shadowRegions holds the same per shadow row.
     */
    static final int[][][] spriteRegions     = new int[10][8][4];
    static final int[][][] shadowRegions     = new int[3][8][4];

    /**
     * Set by checkCollisions when a creature locks on; while it stays set, updateAi keeps
     * resetting holdTime at a type 4 waypoint.
     */
    public boolean       lockedOn         = false;

    /**
     * Loads the sheet for kind k on first use and fills its frame regions, then does the same for
     * the shadow row that kind uses. Both range tables hold pairs that are passed as the first two
     * arguments of MainCanvas.loadImage, read at k * 2 and k * 2 + 1. The regions are rewritten on
     * every call with the same values, because they depend only on fixed tables and the image
     * height.
     */
    private static void loadFrames(int k) {
        int[] sheetRanges = { 0, 0, 6915, 916, 7831, 767, 8598, 869, 9467, 803,
                              10270, 721, 10991, 700, 11691, 682, 12373, 822, 13424, 1700 };
        int[] shadowRanges = { 0, 0, 13195, 229, 15124, 401 };

        if (sheets[k] == null) {
            sheets[k] = MainCanvas.loadImage(sheetRanges[k * 2], sheetRanges[k * 2 + 1], 2);
        }
        // Kind 0 has eight frames; the loop reads frameCount + 1 boundaries.
        int frameCount = (k == 0) ? 8 : 4;
        for (int i = 0; i < frameCount; i++) {
            spriteRegions[k][i][0] = frameOffsets[k][i];
            spriteRegions[k][i][1] = 0;
            spriteRegions[k][i][2] = frameOffsets[k][i + 1] - frameOffsets[k][i];
            spriteRegions[k][i][3] = sheets[k].getHeight();
        }
        // Shadow row: 0 for kind 0, 2 for kind 9, 1 for every other kind.
        int shadowRow = (k == 0) ? 0 : ((k == 9) ? 2 : 1);
        if (shadowSheets[shadowRow] == null) {
            shadowSheets[shadowRow] = MainCanvas.loadImage(shadowRanges[shadowRow * 2], shadowRanges[shadowRow * 2 + 1], 2);
        }
        frameCount = (shadowRow == 0) ? 8 : 4;
        for (int i = 0; i < frameCount; i++) {
            shadowRegions[shadowRow][i][0] = shadowFrameOffsets[shadowRow][i];
            shadowRegions[shadowRow][i][1] = 0;
            shadowRegions[shadowRow][i][2] = shadowFrameOffsets[shadowRow][i + 1] - shadowFrameOffsets[shadowRow][i];
            shadowRegions[shadowRow][i][3] = shadowSheets[shadowRow].getHeight();
        }
    }

    /**
     * Drops the sheets for kinds 1 to 9 and shadow rows 1 and 2, keeping index 0 of both arrays;
     * loadFrames reloads any dropped sheet when a car of that kind is built again. Also drops the
     * trail image and restarts the trail write position.
     */
    static void releaseImages() {
        for (int i = 1; i < sheets.length; i++) {
            sheets[i] = null;
        }
        for (int i = 1; i < shadowSheets.length; i++) {
            shadowSheets[i] = null;
        }
        trailImage = null;
        trailIndex = 0;
    }

    /**
     * Builds a car of the given kind. It loads the images, clears collision, lane and effect
     * state, derives size and mass terms from the sprite, picks the track, allocates creature
     * slots, and sets speed, acceleration, braking and turning from MainCanvas.totals. Position
     * and heading are not set here; setWaypoint does that.
     */
    public Entity(int carKind, int carId) {
        kind = carKind;
        playerId = carId;
        loadFrames(carKind);

        // Reset collision state
        minY = -1;
        minX = -1;
        boxWidth = -1;
        boxHeight = -1;
        nextPending = false;
        prevPending = false;
        switchedTrack = false;
        spare = 0;
        turbo = false;
        boosted = false;
        stunned = false;
        turboTime = 0;
        boostTime = 0;
        stunTime = 0;
        blocked = false;

        // Only playerId 0 resets the label counter and rebuilds GameResources.hudIcon as "x0";
        // startSkid raises the counter for the leader.
        if (playerId == 0) {
            runOverCount = 0;
            GameResources.hudIcon = new TextRenderer("x" + runOverCount, 1);
            GameResources.iconOffset = GameResources.hudIcon.getWidth();
        }
        // Every new car points the shared trailImage at MainCanvas.checkMark; releaseImages clears
        // it.
        trailImage = MainCanvas.checkMark;

        // Set up dimensions
        image = sheets[carKind];
        // bodyLength starts as the sheet height and bodyWidth as the first frame width, and they
        // are then scaled by 6225920/6553600 = 0.95 and 4915200/6553600 = 0.75. For kind 0, whose
        // first frame is 14 px wide, bodyWidth becomes 10.5 px. extentX and extentY are half of
        // these and are the box half-sizes used for the corners and for every collision test.
        bodyLength = image.getHeight() << 16;
        bodyWidth = frameOffsets[carKind][1] << 16;
        bodyLength = FixedMath.mul(bodyLength, FixedMath.div(6225920, 6553600));
        bodyWidth = FixedMath.mul(bodyWidth, FixedMath.div(4915200, 6553600));
        extentX = bodyWidth / 2;
        extentY = bodyLength / 2;
        // mass is the car area times massPerArea (1/300), and invMass is its reciprocal. inertiaB
        // is mass times (w² + h²) / 12, where 786432 is 12 in fixed point; this is the rectangle
        // moment formula.
        mass = FixedMath.mul(FixedMath.mul(bodyWidth, bodyLength), massPerArea);
        invMass = FixedMath.div(FixedMath.ONE, mass);
        inertiaB = FixedMath.mul(mass,
                FixedMath.div(FixedMath.mul(bodyWidth, bodyWidth) + FixedMath.mul(bodyLength, bodyLength), 786432));

        // In mode 8 each non-player car takes lane playerId - 1; otherwise kind 0 uses track 0 and
        // the other kinds track 1. checkObstacles and updateHitBox index trackData through
        // trackIndex and run only for non-zero ids.
        if (this.playerId != 0) {
            if (GameResources.level == 8) {
                trackIndex = carId - 1;
            } else {
                trackIndex = (carKind == 0) ? 0 : 1;
            }
        } else {
            waypoint = 0;
            trackIndex = -1;
        }

        // Allocate slot array based on vehicle type and player
        if (playerId != 0) {
            // Non-player cars get half the kind's capacity by integer division, so 10 gives 5 and
            // 0 gives 0. The loop below leaves every entry null.
            slots = new Creature[slotLimits[carKind] / 2];
        } else {
            slots = new Creature[slotLimits[carKind]];
        }
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }

        // Compute stats from stat totals
        int speedLevel = MainCanvas.totals[0];
        // The three levels feed topSpeed, accelRate and brakeRate below. Other cars roll each
        // level uniformly in 0..total (Math.abs of nextInt() % (n + 1)). In mode 8 they instead
        // take speed 5 and roll the other two in 0..5.
        int accelLevel = MainCanvas.totals[1];
        int brakeLevel = MainCanvas.totals[2];

        if (playerId != 0) {
            if (GameResources.level == 8) {
                speedLevel = 5;
                accelLevel = Math.abs(GameResources.random.nextInt() % 6);
                brakeLevel = Math.abs(GameResources.random.nextInt() % 6);
            } else {
                speedLevel = Math.abs(GameResources.random.nextInt() % (speedLevel + 1));
                accelLevel = Math.abs(GameResources.random.nextInt() % (accelLevel + 1));
                brakeLevel = Math.abs(GameResources.random.nextInt() % (brakeLevel + 1));
            }
        }

        // Each level 0..5 maps linearly: topSpeed runs from 3/4 of maxSpeed to all of it,
        // accelRate from 5 to 10, brakeRate from 10 to 20. maxTurn reads totals[2] directly for
        // every car, giving 153 to 204. Example: levels 5, 2 and 0 give maxSpeed, 7 and 10.
        topSpeed = 3 * maxSpeed / 4 + maxSpeed / 4 * speedLevel / 5;
        accelRate = 10 - 1 * (5 - accelLevel);
        brakeRate = 20 - 2 * (5 - brakeLevel);
        maxTurn = 153 + 51 * MainCanvas.totals[2] / 5;

        // Mode 8 retunes the stats. Other cars get 1.5x speed and acceleration and half the
        // turning rate; playerId 0 gets 1.25x speed, 1.5x acceleration and a fixed maxTurn of 205.
        if (GameResources.level == 8) {
            if (playerId != 0) {
                topSpeed += topSpeed / 2;
                accelRate += accelRate / 2;
                maxTurn -= maxTurn / 2;
            } else {
                topSpeed += topSpeed / 4;
                accelRate += accelRate / 2;
                maxTurn = 205;
            }
        }

        // Hard mode cuts turning and acceleration to 3/4 for every car, applied after the mode 8
        // changes.
        if (GameResources.hardMode) {
            maxTurn = maxTurn * 3 / 4;
            accelRate = accelRate * 3 / 4;
        }

        // Speed tiers: cruiseSpeed is 1.5x topSpeed and is the limit while throttle or boosted is
        // set, slowSpeed is half of topSpeed, and fastSpeed and fullSpeed equal it.
        // advanceWaypoint, slowDown and accelerate reassign topSpeed from these tiers.
        cruiseSpeed = topSpeed + topSpeed / 2;
        slowSpeed = topSpeed / 2;
        fastSpeed = topSpeed;
        fullSpeed = topSpeed;

        // Only topSpeed is halved, after the tiers were copied, so the first switch to fastSpeed
        // or fullSpeed restores the unhalved value.
        if (carKind == 9) {
            topSpeed >>= 1;
        }
    }

    /**
     * Counts each active effect down by dt and clears it once its time reaches zero; an inactive
     * effect keeps its leftover time untouched.
     */
    final void tickEffects(int dt) {
        if (turbo) {
            turboTime -= dt;
            if (turboTime <= 0) {
                turbo = false;
            }
        }
        if (stunned) {
            stunTime -= dt;
            if (stunTime <= 0) {
                stunned = false;
            }
        }
        if (boosted) {
            boostTime -= dt;
            if (boostTime <= 0) {
                boosted = false;
            }
        }
    }

    /**
     * Moves steerAngle according to steerDir and returns the angular velocity it produces.
     * Direction 1 lowers the angle and 2 raises it, by steerStep per dt unit up to ±steerLimit;
     * direction 0 returns it to zero four times as fast and is clamped so it never overshoots.
     * With steerStep 51 and steerLimit 25735, full lock takes about 500 dt units and recentring
     * about 125.
     */
    private int computeSteer(int dt) {
        switch (steerDir) {
            case 0:
                if (steerAngle < 0) {
                    steerAngle += (steerStep << 2) * dt;
                    if (steerAngle > 0) {
                        steerAngle = 0;
                    }
                } else if (steerAngle > 0) {
                    steerAngle -= (steerStep << 2) * dt;
                    if (steerAngle < 0) {
                        steerAngle = 0;
                    }
                }
                break;
            case 1:
                steerAngle -= steerStep * dt;
                if (steerAngle < -steerLimit) {
                    steerAngle = -steerLimit;
                }
                break;
            case 2:
                steerAngle += steerStep * dt;
                if (steerAngle > steerLimit) {
                    steerAngle = steerLimit;
                }
                break;
        }
        // The result is speed * sin(steerAngle) / 8, so a stopped car does not turn however far it
        // is steered.
        return (steerAngle != 0) ? FixedMath.mul(speed, FixedMath.sin(steerAngle)) / 8 : 0;
    }

    /**
     * Predicts the next state from the committed one. The heading wraps into 0..411774, which is
     * one full turn (205887 is half a turn). targetSpeed follows the acceleration rules, facing
     * (the direction of travel) turns toward heading by up to maxTurn per dt unit, and velX/velY
     * are rebuilt from targetSpeed along facing. hitLimit is cleared so this tick's hit tests
     * start with no earlier hit.
     */
    final void advance(int dt) {
        hitLimit = -1;
        if (playerId != 0) {
            // checkObstacles may call slowDown or accelerate, which changes the flags read below in
            // this same tick.
            checkObstacles(dt);
        }

        // Position and heading integrate the last committed rates, not this tick's steering; the
        // new angVel only takes effect after commitState.
        posX2 = posX + prevVelX * dt;
        posY2 = posY + prevVelY * dt;
        heading = prevHeading + prevAngVel * dt;
        while (heading < 0) {
            heading += 411774;
        }
        while (heading > 411774) {
            heading -= 411774;
        }
        angVel = computeSteer(dt);

        // Corners 0 and 1 lie extentY ahead along heading and corners 2 and 3 extentY behind; 0
        // and 3 share one side and 1 and 2 the other. hitTime, resolveCollision, frontX and
        // checkCollisions rely on this order.
        int sin = FixedMath.sin(heading);
        int cos = FixedMath.cos(heading);
        int ySpanCos = FixedMath.mul(extentY, cos);
        int xSpanSin = FixedMath.mul(extentX, sin);
        int ySpanSin = FixedMath.mul(extentY, sin);
        int xSpanCos = -FixedMath.mul(extentX, cos);

        nextCorners[0][0] = posX2 + (ySpanCos + xSpanSin);
        nextCorners[0][1] = posY2 + (ySpanSin + xSpanCos);
        nextCorners[1][0] = posX2 + (ySpanCos - xSpanSin);
        nextCorners[1][1] = posY2 + (ySpanSin - xSpanCos);
        nextCorners[2][0] = posX2 + (-ySpanCos - xSpanSin);
        nextCorners[2][1] = posY2 + (-ySpanSin - xSpanCos);
        nextCorners[3][0] = posX2 + (-ySpanCos + xSpanSin);
        nextCorners[3][1] = posY2 + (-ySpanSin + xSpanCos);

        // Deceleration is brakeRate * dt / 8 and stops at zero. Example: brakeRate 20 and dt 40
        // take 100 off the speed per tick.
        if (slowingDown) {
            int decel = brakeRate * dt >> 3;
            targetSpeed = speed - decel;
            if (targetSpeed < 0) {
                targetSpeed = 0;
            }
        } else {
            // Acceleration is accelRate * dt / 8, with one extra accelRate while boosted and half
            // of it taken off while stunned. Example: accelRate 10 and dt 40 give 50, or 100 when
            // boosted and 25 when stunned.
            int accel = (accelRate + (boosted ? accelRate : 0) - (stunned ? accelRate / 2 : 0)) * dt >> 3;
            if ((throttle || boosted) && !stunned) {
                // Throttle or boost allows the full cruise speed (beyond the normal top-speed cap)
                if (speed < cruiseSpeed) {
                    targetSpeed = speed + accel;
                }
                if (targetSpeed > cruiseSpeed) {
                    targetSpeed = cruiseSpeed;
                }
            } else {
                // Otherwise speed moves toward limit from either side without crossing it, and a
                // stunned car's limit is half of topSpeed. When speed already equals limit neither
                // branch runs, and targetSpeed keeps the value that commitState stored into speed.
                int limit = stunned ? (topSpeed / 2) : topSpeed;
                if (speed < limit) {
                    targetSpeed = speed + accel;
                    if (targetSpeed > limit) {
                        targetSpeed = limit;
                    }
                }
                if (speed > limit) {
                    targetSpeed = speed - accel;
                    if (targetSpeed < limit) {
                        targetSpeed = limit;
                    }
                }
            }
        }

        // Reverse flips the turn and the sign of the speed, so the velocity below points backwards
        // along facing; commitState flips both back.
        if (reversed) {
            angVel = -angVel;
            targetSpeed = -targetSpeed;
        }

        // Turbo cuts the facing turn rate to a quarter of maxTurn per dt unit, so facing takes
        // longer to follow heading.
        facing = turnTowards(prevFacing, heading, (turbo ? (maxTurn / 4) : maxTurn) * dt);
        while (facing < 0) {
            facing += 411774;
        }
        while (facing > 411774) {
            facing -= 411774;
        }

        // Velocity is rebuilt only when direction or speed changed; otherwise velX/velY keep their
        // previous values, including any set by a collision resolver.
        if (facing != prevFacing || targetSpeed != speed) {
            velX = FixedMath.mul(targetSpeed, FixedMath.cos(facing));
            velY = FixedMath.mul(targetSpeed, FixedMath.sin(facing));
        }

        // The look-ahead box reuses this tick's sin and cos of heading.
        if (playerId != 0) {
            updateHitBox(sin, cos);
        }
    }

    /**
     * Builds the axis-aligned look-ahead box that checkObstacles tests on the next tick. The box
     * covers a band ahead of the car. The band starts at extentY + speedTerm (only extentY when
     * timedOut) and reaches 22 px further (1441792), or 44 px in mode 8. Sideways it spans
     * (bodyWidth + 10 px) / 2 each way. When a lane change is pending, it also builds a box for
     * the neighbouring lane.
     */
    private void updateHitBox(int sin, int cos) {
        int brakeStep = brakeRate >> 3;
        // speedTerm is the stopping distance v² / (2a), with a = brakeRate / 8 per dt unit, so the
        // band starts further ahead at higher speed.
        int speedTerm = Math.abs(FixedMath.div(FixedMath.mul(speed, speed), brakeStep + brakeStep));
        int offX = FixedMath.mul(bodyWidth + 655360, sin) >> 1;
        int offY = -FixedMath.mul(bodyWidth + 655360, cos) >> 1;
        int extraX = 0;
        int extraY = 0;

        int farX;
        int farY;
        if (GameResources.level == 8) {
            farX = FixedMath.mul(extentY + speedTerm + 1441792 + 1441792, cos);
            farY = FixedMath.mul(extentY + speedTerm + 1441792 + 1441792, sin);
        } else {
            // For a kind 0 car on a type 2 waypoint, one side's offset is counted twice, which
            // widens the box toward that side.
            if (this.kind == 0 && playerId != 0 && Camera.trackData[trackIndex][waypoint][2] == 2) {
                extraX = offX;
                extraY = offY;
            }
            farX = FixedMath.mul(extentY + speedTerm + 1441792, cos);
            farY = FixedMath.mul(extentY + speedTerm + 1441792, sin);
        }

        int nearX;
        int nearY;
        if (timedOut) {
            nearX = FixedMath.mul(extentY, cos);
            nearY = FixedMath.mul(extentY, sin);
        } else {
            nearX = FixedMath.mul(extentY + speedTerm, cos);
            nearY = FixedMath.mul(extentY + speedTerm, sin);
        }

        // Merge 4 AABB bounds: farX, nearX, farY, nearY with offX/offY and extraX/extraY
        minX = Math.min(Math.min(farX + offX, farX - offX - extraX), Math.min(nearX + offX, nearX - offX - extraX));
        // The box is the bounds of the four points at both reaches on both sides, taken relative
        // to the car and then moved to the predicted centre.
        boxWidth = Math.max(Math.max(farX + offX, farX - offX - extraX), Math.max(nearX + offX, nearX - offX - extraX)) - minX;

        minY = Math.min(Math.min(farY + offY, farY - offY - extraY), Math.min(nearY - offY - extraY, nearY + offY));
        boxHeight = Math.max(Math.max(farY + offY, farY - offY - extraY), Math.max(nearY - offY - extraY, nearY + offY)) - minY;

        minX += posX2;
        minY += posY2;

        // For a pending lane change, a box reaching from the car centre to the far reach is
        // shifted 16 px (1048576) sideways. The shift goes toward +perpendicular into
        // nextLaneX/nextLaneY for the next lane, and toward -perpendicular into
        // prevLaneX/prevLaneY for the previous lane; both boxes share laneBoxWidth and
        // laneBoxHeight.
        if (nextPending || prevPending) {
            int reachX = FixedMath.mul(extentY + speedTerm + 1441792, cos);
            int reachY = FixedMath.mul(extentY + speedTerm + 1441792, sin);

            prevLaneX = Math.min(Math.min(reachX + offX, reachX - offX), Math.min(0 + offX, 0 - offX));
            laneBoxWidth = Math.max(Math.max(reachX + offX, reachX - offX), Math.max(0 + offX, 0 - offX)) - prevLaneX;

            prevLaneY = Math.min(Math.min(reachY + offY, reachY - offY), Math.min(0 - offY, 0 + offY));
            laneBoxHeight = Math.max(Math.max(reachY + offY, reachY - offY), Math.max(0 - offY, 0 + offY)) - prevLaneY;

            int dx = FixedMath.mul(1048576, sin);
            int dy = -FixedMath.mul(1048576, cos);

            if (nextPending) {
                nextLaneX = prevLaneX + posX2 + dx;
                nextLaneY = prevLaneY + posY2 + dy;
            }
            if (prevPending) {
                prevLaneX += posX2 - dx;
                prevLaneY += posY2 - dy;
            }
        }
    }

    /**
     * Promotes the predicted state and chooses the sprite. Each position axis is accepted only
     * while its pixel value stays within 16..496 for x or 16..1008 for y; otherwise that
     * coordinate stays put while the rest still update. The sprite step is the heading rounded to
     * the nearest 1/32 turn (12867, with 6433 as the half step) for kind 0, or to 1/16 turn
     * (25735) for other kinds. Example: heading 102943 gives step 8 for kind 0, which is frame 0
     * with transform 3.
     */
    final void commitState() {
        // Undoes the reverse negation from advance, so speed and prevAngVel are stored in the
        // forward sense.
        if (reversed) {
            angVel = -angVel;
            targetSpeed = -targetSpeed;
        }
        if (posX2 >> 16 <= 496 && posX2 >> 16 >= 16) {
            posX = posX2;
        }
        if (posY2 >> 16 <= 1008 && posY2 >> 16 >= 16) {
            posY = posY2;
        }
        prevHeading = heading;
        prevAngVel = angVel;
        speed = targetSpeed;
        prevVelX = velX;
        prevVelY = velY;
        prevFacing = facing;
        for (int i = 0; i < 4; i++) {
            corners[i][0] = nextCorners[i][0];
            corners[i][1] = nextCorners[i][1];
        }
        if (kind == 0) {
            int idx = (prevHeading + 6433) / 12867;
            frameIndex = spriteTableA[idx][0];
            frameRotation = spriteTableA[idx][1];
        } else {
            int idx = (prevHeading + 12867) / 25735;
            frameIndex = spriteTableB[idx][0];
            frameRotation = spriteTableB[idx][1];
        }
    }

    /**
     * Draws the current frame centred on the committed position relative to
     * Camera.cameraX/cameraY. drawRegion is given anchor 20 (TOP|LEFT), so the half sizes are
     * subtracted by hand. Also clears hitLimit.
     */
    protected final void render(Graphics g) {
        hitLimit = -1;
        int width = spriteRegions[kind][frameIndex][2];
        int height = spriteRegions[kind][frameIndex][3];
        int halfW;
        int halfH;
        // Rotated frames swap width and height
        if (frameRotation != 5 && frameRotation != 6) {
            halfW = width >> 1;
            halfH = height >> 1;
        } else {
            halfW = height >> 1;
            halfH = width >> 1;
        }
        g.drawRegion(sheets[kind], spriteRegions[kind][frameIndex][0], spriteRegions[kind][frameIndex][1], width, height,
                frameRotation, (posX >> 16) - Camera.cameraX - halfW, (posY >> 16) - Camera.cameraY - halfH, 20);
    }

    /**
     * Same centring as render, but from this kind's shadow row and offset 3 px right and 2 px down;
     * it reuses frameIndex and frameRotation from the car.
     */
    final void renderOverlay(Graphics g) {
        int shadowRow = kind == 0 ? 0 : kind == 9 ? 2 : 1;
        int width = shadowRegions[shadowRow][frameIndex][2];
        int height = shadowRegions[shadowRow][frameIndex][3];
        int halfW;
        int halfH;
        if (frameRotation != 5 && frameRotation != 6) {
            halfW = width >> 1;
            halfH = height >> 1;
        } else {
            halfW = height >> 1;
            halfH = width >> 1;
        }
        g.drawRegion(shadowSheets[shadowRow], shadowRegions[shadowRow][frameIndex][0], shadowRegions[shadowRow][frameIndex][1], width, height,
                frameRotation, (posX >> 16) - Camera.cameraX + 3 - halfW, (posY >> 16) - Camera.cameraY + 2 - halfH, 20);
    }

    /**
     * Recentres the steering only if dir is still the active direction, so releasing one side does
     * not cancel a turn that has already switched to the other side.
     */
    final void cancelSteer(int dir) {
        if (steerDir == dir) {
            steerDir = 0;
        }
    }

    /**
     * Works in two steps. The first call clears throttle and sets slowingDown, which makes advance
     * shed speed. A further call once speed has reached zero switches to reverse, clears
     * slowingDown and restores topSpeed from fullSpeed. Only playerId 0 plays sound 5, and only on
     * the first step.
     */
    final void slowDown() {
        if (slowingDown && speed == 0) {
            slowingDown = false;
            reversed = true;
            topSpeed = fullSpeed;
            return;
        }
        throttle = false;
        slowingDown = true;
        if (playerId == 0) {
            SoundManager.play(5);
        }
    }

    /**
     * Mirror of slowDown. In reverse it sets slowingDown to slow the backward motion, and once
     * stopped it clears reverse and slowingDown and restores topSpeed from fastSpeed. Going forward
     * it first ends an active slow-down the same way, and otherwise sets throttle for playerId 0
     * only. For other cars it only ends a slow-down, which is how checkObstacles and updateAi use
     * it.
     */
    final void accelerate() {
        if (reversed) {
            slowingDown = true;
            if (speed == 0) {
                reversed = false;
                slowingDown = false;
                topSpeed = fastSpeed;
                return;
            }
        } else {
            if (slowingDown) {
                slowingDown = false;
                topSpeed = fastSpeed;
                return;
            }
            if (playerId == 0) {
                throttle = true;
            }
        }
    }

    final void releaseThrottle() {
        throttle = false;
    }

    /**
     * Sheds speed down to a standstill, as the first step of slowDown does, without its sound and
     * without going on into reverse.
     */
    final void stop() {
        throttle = false;
        slowingDown = true;
    }

    /**
     * Drops the held throttle and steering, as releasing every key would.
     */
    final void clearInput() {
        throttle = false;
        steerDir = 0;
    }

    /**
     * Returns the time within this tick, 0..dt, at which one of this car's corners first enters
     * the other car's predicted box, or -1 if none does. Each corner's start (corners, against the
     * other car's committed pose) and end (nextCorners, against its predicted pose) are turned
     * into the other car's frame. In that frame u runs along its heading and is compared with
     * extentY, and v runs across it and is compared with extentX. A hit records the contact point,
     * the struck edge and this corner, and lowers hitLimit so later tests this tick only accept
     * earlier hits.
     */
    final int hitTime(Entity other, int dt) {
        // Cars further apart in Manhattan distance than the sum of their size values cannot touch.
        if ((other.posX - posX < 0 ? -(other.posX - posX) : other.posX - posX)
                + (other.posY - posY < 0 ? -(other.posY - posY) : other.posY - posY)
                > bodyWidth + bodyLength + other.bodyWidth + other.bodyLength) {
            return -1;
        }
        // At least one of the next corners must lie inside the other car
        for (int i = 0; !FixedMath.insideQuad(other.nextCorners, nextCorners[i][0], nextCorners[i][1]); i++) {
            if (i == 3) {
                return -1;
            }
        }
        boolean hit = false;
        // best starts at dt + 1 so any hit inside the tick wins, or at an earlier hit already
        // found this tick.
        int best = hitLimit == -1 ? dt + 1 : hitLimit;
        int cosPrev = FixedMath.cos(other.prevHeading);
        int sinPrev = FixedMath.sin(other.prevHeading);
        int cosNext = FixedMath.cos(other.heading);
        int sinNext = FixedMath.sin(other.heading);
        for (int i = 0; i < 4; i++) {
            int x0 = corners[i][0];
            int y0 = corners[i][1];
            int dx0 = x0 - other.posX;
            int dy0 = y0 - other.posY;
            int u0 = FixedMath.mul(dx0, cosPrev) + FixedMath.mul(dy0, sinPrev);
            int v0 = FixedMath.mul(dx0, sinPrev) - FixedMath.mul(dy0, cosPrev);
            if (Math.abs(u0) < other.extentY && Math.abs(v0) < other.extentX) {
                System.out.println("!!!CONFUZ!!!!  corner=" + i);
            }
            int x1 = nextCorners[i][0];
            int y1 = nextCorners[i][1];
            int dx1 = x1 - other.posX2;
            int dy1 = y1 - other.posY2;
            int u1 = FixedMath.mul(dx1, cosNext) + FixedMath.mul(dy1, sinNext);
            int v1 = FixedMath.mul(dx1, sinNext) - FixedMath.mul(dy1, cosNext);
            if (Math.abs(u1) <= other.extentY && Math.abs(v1) <= other.extentX) {
                if (Math.abs(u0) >= other.extentY && u0 != u1) {
                    // The entry time through an end face comes from linear interpolation along u.
                    // Example in pixels: u0 = 12, extentY = 10 and u1 = 8 give (12 - 10) / (12 -
                    // 8) = 0.5, so t = dt / 2; v at that time must be within extentX for the hit
                    // to count.
                    int t = dt * FixedMath.div(u0 - (u0 >= other.extentY ? other.extentY : -other.extentY), u0 - u1) >> 16;
                    int v = v0 + (v1 - v0) * t / dt;
                    if (t < best && Math.abs(v) <= other.extentX) {
                        best = t;
                        hitLimit = best;
                        hit = true;
                        hitX = x0 + (x1 - x0) * t / dt;
                        hitY = y0 + (y1 - y0) * t / dt;
                        // Edge numbers on the other car: 0 is the face at +extentY (its corners 0
                        // to 1), 2 the face at -extentY, 3 the side at +extentX and 1 the side at
                        // -extentX. resolveCollision reads corners hitEdge and hitEdge + 1.
                        other.hitEdge = u0 >= other.extentY ? 0 : 2;
                        hitCorner = i;
                    }
                }
                if ((v0 >= other.extentX || v0 <= -other.extentX) && v0 != v1) {
                    // Same test through a side face along v, run as well so that the earlier of
                    // the two crossings wins.
                    int t = dt * FixedMath.div(v0 - (v0 >= other.extentX ? other.extentX : -other.extentX), v0 - v1) >> 16;
                    int u = u0 + (u1 - u0) * t / dt;
                    if (t < best && Math.abs(u) <= other.extentY) {
                        best = t;
                        hitLimit = best;
                        hit = true;
                        hitX = x0 + (x1 - x0) * t / dt;
                        hitY = y0 + (y1 - y0) * t / dt;
                        other.hitEdge = v0 >= other.extentX ? 3 : 1;
                        hitCorner = i;
                    }
                }
            }
        }
        if (hit) {
            return best;
        }
        return -1;
    }

    /**
     * Responds to a hit: sets direction codes and applies an equal and opposite impulse to both
     * cars along the normal of the struck edge. It then halves both velocities, recomputes their
     * speeds and facings, nudges both predicted centres apart and stuns both cars. It reads hitX,
     * hitY, hitEdge and hitCorner, so it needs a hit found by hitTime this tick.
     */
    final void resolveCollision(Entity other) {
        steerDir = 0;
        int ax = other.nextCorners[hitEdge][0];
        int ay = other.nextCorners[hitEdge][1];
        int bx = other.nextCorners[hitEdge + 1 & 3][0];
        int by = other.nextCorners[hitEdge + 1 & 3][1];
        // For playerId 0 the code follows which of its own corners struck. For another car hit by
        // playerId 0, it follows which end of the struck edge the contact is nearer to, with a 2x
        // distance ratio separating an end from the middle. Example on edge 1: distA 4 and distB
        // 10 give 0, since 2 * 4 < 10; distA 6 and distB 10 give 2.
        if (playerId == 0) {
            switch (hitCorner) {
                case 0:
                    direction = 1;
                    break;
                case 1:
                    direction = 0;
                    break;
                case 2:
                    direction = 6;
                    break;
                case 3:
                    direction = 7;
                    break;
                default:
                    break;
            }
        } else if (other.playerId == 0) {
            int dax = hitX - ax >> 16;
            int day = hitY - ay >> 16;
            int dbx = hitX - bx >> 16;
            int dby = hitY - by >> 16;
            int distA = dax * dax + day * day;
            int distB = dbx * dbx + dby * dby;
            switch (hitEdge) {
                case 0:
                    direction = distA < distB ? 1 : 0;
                    break;
                case 1:
                    direction = distA < distB ? 2 * distA < distB ? 0 : 2 : 2 * distB < distA ? 6 : 4;
                    break;
                case 2:
                    direction = distA < distB ? 6 : 7;
                    break;
                case 3:
                    direction = distA < distB ? 2 * distA < distB ? 7 : 5 : 2 * distB < distA ? 1 : 3;
                    break;
                default:
                    break;
            }
        }
        // Edge normal and contact offsets from both centres
        int nx = -ay + by;
        // The normal is the edge vector turned a quarter turn and is not normalised. Its length
        // cancels, because the denominator scales with |n|² and the result is multiplied by n
        // again.
        int ny = -bx + ax;
        int rx = -posX2 + hitX;
        int ry = -posY2 + hitY;
        int orx = -other.posX2 + hitX;
        int ory = -other.posY2 + hitY;
        int px = ry;
        int py = -rx;
        int opx = ory;
        int opy = -orx;
        // The velocity at the contact point is each car's linear velocity plus its angular
        // velocity crossed with the offset from its centre.
        int vx = velX - FixedMath.mul(angVel, ry);
        int vy = velY + FixedMath.mul(angVel, rx);
        int ovx = other.velX - FixedMath.mul(other.angVel, ory);
        int ovy = other.velY + FixedMath.mul(other.angVel, orx);
        int relX = vx - ovx;
        int relY = vy - ovy;
        if (playerId == 0) {
            // Impact is 16 times the squared relative speed over topSpeed squared, as an integer,
            // so a relative speed equal to topSpeed gives 16.
            impact = FixedMath.div(FixedMath.mul(relX, relX) + FixedMath.mul(relY, relY), FixedMath.mul(topSpeed, topSpeed)) << 4 >> 16;
        }
        int perp = FixedMath.mul(px, nx) + FixedMath.mul(py, ny);
        int otherPerp = FixedMath.mul(opx, nx) + FixedMath.mul(opy, ny);
        // Impulse magnitude: twice the closing speed along the normal, divided by the combined
        // inverse masses plus each car's rotational term scaled by inertiaB.
        int impulse = 2 * FixedMath.div(FixedMath.mul(relX, nx) + FixedMath.mul(relY, ny),
                FixedMath.mul(FixedMath.mul(nx, nx) + FixedMath.mul(ny, ny), other.invMass + invMass)
                + FixedMath.mul(perp, FixedMath.mul(inertiaB, perp))
                + FixedMath.mul(otherPerp, FixedMath.mul(other.inertiaB, otherPerp)));
        velX -= FixedMath.mul(FixedMath.mul(impulse, invMass), nx);
        velY -= FixedMath.mul(FixedMath.mul(impulse, invMass), ny);
        // After the impulse each car keeps half its velocity, and both new speeds are clamped to
        // this car's topSpeed.
        velX >>= 1;
        velY >>= 1;
        targetSpeed = FixedMath.sqrt(FixedMath.mul(velX, velX) + FixedMath.mul(velY, velY));
        if (targetSpeed > topSpeed) {
            targetSpeed = topSpeed;
        }
        angVel += FixedMath.mul(FixedMath.mul(px, nx) + FixedMath.mul(py, ny), FixedMath.mul(inertiaB, impulse));
        // The remainder keeps the spin strictly inside ±2 * maxTurn while keeping its sign.
        angVel %= 2 * maxTurn;
        other.velX += FixedMath.mul(FixedMath.mul(impulse, other.invMass), nx);
        other.velY += FixedMath.mul(FixedMath.mul(impulse, other.invMass), ny);
        other.velX >>= 1;
        other.velY >>= 1;
        other.targetSpeed = FixedMath.sqrt(FixedMath.mul(other.velX, other.velX) + FixedMath.mul(other.velY, other.velY));
        if (other.targetSpeed > topSpeed) {
            other.targetSpeed = topSpeed;
        }
        other.angVel -= FixedMath.mul(FixedMath.mul(opx, nx) + FixedMath.mul(opy, ny), FixedMath.mul(other.inertiaB, impulse));
        other.angVel %= 2 * maxTurn;

        // Facing from the new velocity
        int absX = velX < 0 ? -velX : velX;
        // Facing is rebuilt from the new velocity. atan of the smaller component over the larger
        // gives up to 1/8 turn, subtracted from a quarter turn (102943) when the y part is larger,
        // then moved into the right quadrant. Example: velX = -1 and velY = 1 give a quarter turn
        // minus atan(1) = 1/8 turn, then 205887 minus that = 3/8 turn. A zero velocity leaves
        // facing unchanged.
        int absY = velY < 0 ? -velY : velY;
        if (absX > absY) {
            facing = FixedMath.atan(FixedMath.div(absY, absX));
        } else if (absY != 0) {
            facing = 102943 - FixedMath.atan(FixedMath.div(absX, absY));
        }
        if (velX < 0 && velY > 0) {
            facing = 205887 - facing;
        } else if (velX < 0 && velY < 0) {
            facing += 205887;
        } else if (velX > 0 && velY < 0) {
            facing = 411774 - facing;
        }
        int otherAbsX = other.velX < 0 ? -other.velX : other.velX;
        int otherAbsY = other.velY < 0 ? -other.velY : other.velY;
        if (otherAbsX > otherAbsY) {
            other.facing = FixedMath.atan(FixedMath.div(otherAbsY, otherAbsX));
        } else if (otherAbsY != 0) {
            other.facing = 102943 - FixedMath.atan(FixedMath.div(otherAbsX, otherAbsY));
        }
        if (other.velX < 0 && other.velY > 0) {
            other.facing = 205887 - other.facing;
        } else if (other.velX < 0 && other.velY < 0) {
            other.facing += 205887;
        } else if (other.velX > 0 && other.velY < 0) {
            other.facing = 411774 - other.facing;
        }

        // Push both cars apart
        posX2 -= rx >> 5;
        // Each predicted centre moves 1/32 of its offset to the contact point and 1/32 of the gap
        // between centres away from the other car. The other car's push reads this car's already
        // moved posX2/posY2.
        posX2 -= other.posX2 - posX2 >> 5;
        posY2 -= ry >> 5;
        posY2 -= other.posY2 - posY2 >> 5;
        other.posX2 -= orx >> 5;
        other.posX2 -= posX2 - other.posX2 >> 5;
        other.posY2 -= ory >> 5;
        other.posY2 -= posY2 - other.posY2 >> 5;
        // This car is stunned for 1000 dt units and the other for 500, which halves their speed
        // limit and acceleration in advance.
        stunned = true;
        stunTime = 1000;
        other.stunned = true;
        other.stunTime = 500;
    }

    /**
     * playerId 0 gets the sound, throttle, event reports and the name label. Any other id runs the
     * obstacle, lane and hit-box logic and gets half the slots and rolled stats.
     */
    public int           playerId         = -1;
    public static Image  trailImage;

    /**
     * Shared ring of 50 skid points in fixed-point world coordinates, with x and y interleaved.
     */
    private static int[] trailPoints      = new int[100];
    private static boolean trailWrapped   = false;
    private static int  trailIndex        = 0;

    /**
     * Skid state: the corner the marks come from, the fixed-point travel left before the next
     * mark, and the time left.
     */
    public boolean       skidding         = false;
    int                  nearestCorner    = 0;
    int                  skidDistance     = 0;


    int                  skidTime         = 0;
    /**
     * Counter shown in GameResources.hudIcon as "x" plus its value.
     */
    public int           runOverCount     = 0;
    /**
     * Fare money the car holds: each boarding passenger adds MainCanvas.baseScore, cell events
     * and chase payments take it away.
     */
    public int           coins            = 0;
    /**
     * Set by MainCanvas once an event ends the race; GameResources.update then ignores the keys,
     * but for event 5, whose wait ends early if the player still finishes.
     */
    boolean              controlsLocked   = false;

    public Image         image;
    public int           trackIndex       = -1;

    /**
     * Look-ahead box from updateHitBox in fixed-point world coordinates; -1 until it is first
     * built.
     */
    int                  minY;
    int                  minX;
    int                  boxWidth;
    int                  boxHeight;


    /**
     * Mode 8 lane-change state. The pending flags make updateHitBox build side boxes: nextLaneX/Y
     * is the origin of the next-lane box and prevLaneX/Y that of the previous-lane box, both sized
     * laneBoxWidth x laneBoxHeight. switchedTrack blocks another switch until the road ahead
     * clears.
     */
    boolean              nextPending      = false;
    int                  nextLaneY        = -1;
    int                  nextLaneX        = -1;
    boolean              prevPending      = false;
    int                  prevLaneY        = -1;
    int                  prevLaneX        = -1;
    int                  laneBoxWidth     = -1;
    int                  laneBoxHeight    = -1;
    boolean              switchedTrack    = false;
    boolean              blocked          = false;


    boolean              waiting          = false;
    boolean              timedOut         = false;
    long                 waitTime         = 0L;
    /**
     * Wait state for a blocked car. waitLimit is Indicator.phaseDurations[0] plus twice
     * phaseDurations[1] plus 1000.
     */
    static final long    waitLimit        = Indicator.phaseDurations[0] + 2 * Indicator.phaseDurations[1] + 1000;

    /**
     * Heading that a type 3 turn aims for, set by advanceWaypoint.
     */
    int                  angleTarget      = 0;


    /**
     * waypoint is the current row of Camera.trackData[trackIndex]. turnState is the steer direction
     * updateAi last set (0 for none), lateralOffset the sideways offset from the line at the last
     * check, and holdTime the wait at a type 4 waypoint.
     */
    int                  waypoint         = -1;
    int                  turnState        = 0;
    int                  lateralOffset    = 0;
    int                  holdTime         = 0;

    /**
     * 16 << 16 divided by 500 << 16: 16 px per 500 dt units, about 2097 in fixed point, and the
     * base for every speed tier.
     */
    public static final int maxSpeed = FixedMath.div(1048576, 32768000);
    public int           topSpeed;
    public int           fastSpeed;
    public int           slowSpeed;
    public int           cruiseSpeed;
    public int           fullSpeed;
    public int           maxTurn;
    public int           accelRate;
    public int           brakeRate;
    int                  steerAngle       = 0;

    /**
     * steerLimit is about 1/16 turn, and steerStep of 51 reaches it in 500 dt units.
     */
    int                  steerLimit       = 25735;
    int                  steerStep        = steerLimit / 500;
    int                  steerDir;					// 0 recentres the steering


    /**
     * Results of hitTime: contact point, struck edge, this car's corner, and the earliest hit time
     * this tick (-1 for none). direction and impact are set for playerId 0 and for the cars it
     * hits.
     */
    int                  hitX;
    int                  hitY;
    int                  hitEdge;
    int                  hitCorner;
    int                  hitLimit         = -1;
    int                  direction;
    int                  impact;
    int                  spare            = 0;
    int                  frameIndex;
    int                  frameRotation;

    /**
     * 1/300 in fixed point (65536 over 300 << 16), which turns the car area into mass.
     */
    static final int     massPerArea      = FixedMath.div(65536, 19660800);
    int                  bodyWidth;
    int                  bodyLength;
    int                  extentX;
    int                  extentY;
    int                  mass;
    int                  invMass;
    int                  inertiaB;
    /**
     * Committed state, written by commitState and, for heading and facing, by setWaypoint;
     * posX/posY are inherited from GameObject.
     */
    int                  prevVelX;
    int                  prevVelY;
    int                  speed;
    int                  prevHeading;
    int                  prevFacing;
    int                  prevAngVel;
    int[][]              corners          = new int[4][2];
    /**
     * Predicted state written by advance and adjusted by the collision resolvers before
     * commitState; velX/velY can carry the reverse sign here.
     */
    int                  posX2;
    int                  posY2;
    int                  velX;
    int                  velY;
    int                  targetSpeed;
    int                  heading;
    int                  facing;
    int                  angVel;
    int[][]              nextCorners      = new int[4][2];

    /**
     * Scratch rectangle of the tile under test, shared by all cars: corner 0 is top-right, 1
     * bottom-right, 2 bottom-left and 3 top-left. So edge 0 is the right side, 1 the bottom, 2 the
     * left and 3 the top.
     */
    static int[][]       wallCorners      = new int[4][2];

    /**
     * Copy of wallCorners taken at the earliest hit, because later tiles overwrite wallCorners
     * before resolveWallHit reads it.
     */
    static int[][]       savedCorners     = new int[4][2];
    /**
     * Earliest wall hit: contact point, edge, corner index, and whether a car corner entered the
     * wall (true) or a wall corner entered the car (false).
     */
    int                  hitPx;
    int                  hitPy;
    int                  wallEdge;
    int                  wallIndex;
    boolean              carCornerHit     = false;
    /**
     * Progress marker in resolveWallHit, printed if that method throws.
     */
    static int           debugStage       = 0;
    /**
     * How long the car has stood still without turning; updateStill resets it on any motion, and
     * checkCollisions waits 500 before collecting.
     */
    int                  stillTime        = 0;

    private static void saveWallCorners() {
        for (int i = 0; i < 4; i++) {
            savedCorners[i][0] = wallCorners[i][0];
            savedCorners[i][1] = wallCorners[i][1];
        }
    }

    /**
     * Writes the rectangle of a 16 px tile into wallCorners. Types 3 to 8 pull sides in by 4 px: 3
     * both x sides, 4 both y sides, and 5 to 8 one x side and one y side each. Any other type uses
     * the full tile.
     */
    private static void setCorners(int tileX, int tileY, byte tileType) {
        int left = 16 * tileX;
        int right = left + 16;
        int top = 16 * tileY;
        int bottom = top + 16;

        switch (tileType) {
            default:
                break;
            case 3:
                left += 4;
                right -= 4;
                break;
            case 4:
                top += 4;
                bottom -= 4;
                break;
            case 5:
                left += 4;
                top += 4;
                break;
            case 6:
                right -= 4;
                top += 4;
                break;
            case 7:
                left += 4;
                bottom -= 4;
                break;
            case 8:
                right -= 4;
                bottom -= 4;
                break;
        }

        wallCorners[0][0] = (wallCorners[1][0] = right << 16);
        wallCorners[2][0] = (wallCorners[3][0] = left << 16);
        wallCorners[0][1] = (wallCorners[3][1] = top << 16);
        wallCorners[1][1] = (wallCorners[2][1] = bottom << 16);
    }

    /**
     * Finds the earliest time in this tick at which the car meets a wall tile. It takes the bounds
     * of nextCorners and visits each tile under them for which Camera.shapeAt is non-negative.
     * Tiles whose rectangle misses the bounds are skipped, and wallHit runs on the rest with the
     * best time so far, so each new hit must be earlier. With no hit it returns its starting
     * value, dt + 1 or the hitLimit left by hitTime, rather than -1.
     */
    final int wallHitTime(int dt) {
        int best = hitLimit == -1 ? dt + 1 : hitLimit;
        int lowX;
        int highX = lowX = nextCorners[0][0];
        int lowY;
        int highY = lowY = nextCorners[0][1];
        for (int i = 1; i < 4; i++) {
            if (lowX > nextCorners[i][0]) {
                lowX = nextCorners[i][0];
            } else if (highX < nextCorners[i][0]) {
                highX = nextCorners[i][0];
            }
            if (lowY > nextCorners[i][1]) {
                lowY = nextCorners[i][1];
            } else if (highY < nextCorners[i][1]) {
                highY = nextCorners[i][1];
            }
        }
        // Tiles covered by the bounding box
        int tileX0 = lowX >> 16 >> 4;
        // Fixed point to pixels, then pixels to 16 px tiles.
        int tileX1 = highX >> 16 >> 4;
        int tileY0 = lowY >> 16 >> 4;
        int tileY1 = highY >> 16 >> 4;
        for (int tx = tileX0; tx <= tileX1; tx++) {
            for (int ty = tileY0; ty <= tileY1; ty++) {
                byte tile;
                if ((tile = Camera.shapeAt(tx, ty)) >= 0) {
                    setCorners(tx, ty, tile);
                    int t;
                    if (highX >= wallCorners[3][0] && lowX <= wallCorners[0][0] && highY >= wallCorners[0][1]
                            && lowY <= wallCorners[1][1] && (t = wallHit(dt, best)) >= 0 && t < best) {
                        best = t;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Tests the tile in wallCorners against the car in two passes and returns the earliest entry
     * time not after dt, or -1. Each hit earlier than the current best stores the contact point,
     * edge, corner index and pass type, and snapshots the tile corners. The contact point is read
     * from FixedMath.intersectX/intersectY as left there by FixedMath.segmentIntersect.
     */
    private int wallHit(int dt, int limit) {
        int best = limit;
        int left = wallCorners[3][0];
        int right = wallCorners[0][0];
        int top = wallCorners[0][1];
        int bottom = wallCorners[1][1];
        // Car corners entering the wall box
        for (int i = 0; i < 4; i++) {
            // A car corner that ends inside the tile is traced from its committed position. The
            // first tile edge its path crosses gives the time, interpolated along x for the
            // vertical edges 0 and 2 and along y for the horizontal edges 1 and 3.
            int x1 = nextCorners[i][0];
            int y1 = nextCorners[i][1];
            if (x1 >= left && x1 <= right && y1 >= top && y1 <= bottom) {
                int x0 = corners[i][0];
                int y0 = corners[i][1];
                for (int edge = 0; edge < 4; edge++) {
                    if (FixedMath.segmentIntersect(x0, y0, x1, y1, wallCorners[edge][0], wallCorners[edge][1],
                            wallCorners[edge + 1 & 3][0], wallCorners[edge + 1 & 3][1])) {
                        int t = limit;
                        if (edge != 0 && edge != 2) {
                            if (y0 != y1) {
                                t = dt * FixedMath.div(y0 - FixedMath.intersectY, y0 - y1) >> 16;
                            }
                        } else if (x0 != x1) {
                            t = dt * FixedMath.div(x0 - FixedMath.intersectX, x0 - x1) >> 16;
                        }
                        if (t < best) {
                            best = t;
                            wallEdge = edge;
                            wallIndex = i;
                            carCornerHit = true;
                            hitPx = FixedMath.intersectX;
                            hitPy = FixedMath.intersectY;
                            saveWallCorners();
                        }
                        break;
                    }
                }
            }
        }
        // Wall corners entering the car
        for (int i = 0; i < 4; i++) {
            // A wall corner inside the predicted car is traced along the car's motion reversed.
            // Its start x0/y0 is the corner shifted by the car's displacement, so the segment is
            // the corner's path relative to the car. The first car edge crossed gives the time,
            // interpolated along whichever axis moved more.
            int x1 = wallCorners[i][0];
            int y1 = wallCorners[i][1];
            if (FixedMath.insideQuad(nextCorners, x1, y1)) {
                int x0 = x1 + (posX2 - posX);
                int y0 = y1 + (posY2 - posY);
                for (int edge = 0; edge < 4; edge++) {
                    if (FixedMath.segmentIntersect(x0, y0, x1, y1, nextCorners[edge][0], nextCorners[edge][1],
                            nextCorners[edge + 1 & 3][0], nextCorners[edge + 1 & 3][1])) {
                        int t = limit;
                        if (Math.abs(x0 - x1) > Math.abs(y0 - y1)) {
                            if (x0 != x1) {
                                t = dt * FixedMath.div(x0 - FixedMath.intersectX, x0 - x1) >> 16;
                            }
                        } else if (y0 != y1) {
                            t = dt * FixedMath.div(y0 - FixedMath.intersectY, y0 - y1) >> 16;
                        }
                        if (t < best) {
                            best = t;
                            wallEdge = edge;
                            wallIndex = i;
                            carCornerHit = false;
                            hitPx = FixedMath.intersectX;
                            hitPy = FixedMath.intersectY;
                            saveWallCorners();
                        }
                        break;
                    }
                }
            }
        }
        // A hit exactly at dt still counts; a best left above dt means no hit.
        if (best <= dt) {
            return best;
        }
        return -1;
    }

    /**
     * Bounces the car off the hit stored by wallHit. The wall does not move, so only the car's own
     * inverse mass and spin term enter the impulse, and only this car's velocity, spin, speed and
     * facing change. The normal comes from the tile edge when a car corner hit the wall, or from
     * the car's own edge when a wall corner hit the car. Any exception inside is caught and
     * printed with debugStage, and the car is stunned for 1000 either way.
     */
    final void resolveWallHit() {
        try {
            debugStage = 0;
            steerDir = 0;
            if (carCornerHit) {
                // As in resolveCollision, playerId 0 takes a direction code from the corner that
                // struck.
                if (playerId == 0) {
                    debugStage = 100;
                    switch (wallIndex) {
                        case 0:
                            direction = 1;
                            break;
                        case 1:
                            direction = 0;
                            break;
                        case 2:
                            direction = 6;
                            break;
                        case 3:
                            direction = 7;
                            break;
                        default:
                            break;
                    }
                }
                int ax = savedCorners[wallEdge][0];
                int ay = savedCorners[wallEdge][1];
                int bx = savedCorners[wallEdge + 1 & 3][0];
                int nx = -ay + savedCorners[wallEdge + 1 & 3][1];
                int ny = -bx + ax;
                int rx = -posX2 + hitPx;
                int ry = -posY2 + hitPy;
                int px = ry;
                int py = -rx;
                int vx = velX - FixedMath.mul(angVel, ry);
                int vy = velY + FixedMath.mul(angVel, rx);
                if (playerId == 0) {
                    impact = FixedMath.div(FixedMath.mul(vx, vx) + FixedMath.mul(vy, vy), FixedMath.mul(topSpeed, topSpeed)) << 4 >> 16;
                }
                int perp = FixedMath.mul(px, nx) + FixedMath.mul(py, ny);
                int impulse = 2 * FixedMath.div(FixedMath.mul(vx, nx) + FixedMath.mul(vy, ny),
                        FixedMath.mul(FixedMath.mul(nx, nx) + FixedMath.mul(ny, ny), invMass)
                        + FixedMath.mul(perp, FixedMath.mul(inertiaB, perp)));
                velX -= FixedMath.mul(FixedMath.mul(impulse, invMass), nx);
                velY -= FixedMath.mul(FixedMath.mul(impulse, invMass), ny);
                velX >>= 1;
                velY >>= 1;
                targetSpeed = FixedMath.sqrt(FixedMath.mul(velX, velX) + FixedMath.mul(velY, velY));
                if (targetSpeed > topSpeed) {
                    targetSpeed = topSpeed;
                }
                angVel += FixedMath.mul(FixedMath.mul(px, nx) + FixedMath.mul(py, ny), FixedMath.mul(inertiaB, impulse));
                angVel %= 2 * maxTurn;
                int absX = velX < 0 ? -velX : velX;
                int absY = velY < 0 ? -velY : velY;
                if (absX > absY) {
                    facing = FixedMath.atan(FixedMath.div(absY, absX));
                } else if (absY != 0) {
                    facing = 102943 - FixedMath.atan(FixedMath.div(absX, absY));
                }
                if (velX < 0 && velY > 0) {
                    facing = 205887 - facing;
                } else if (velX < 0 && velY < 0) {
                    facing += 205887;
                } else if (velX > 0 && velY < 0) {
                    facing = 411774 - facing;
                }
                // The centre moves 1/16 of the contact offset and 1/16 of the gap from the tile
                // centre, which is the midpoint of opposite corners 0 and 2; the branch below uses
                // 1/32 instead.
                posX2 -= rx >> 4;
                posX2 -= (savedCorners[0][0] + savedCorners[2][0] >> 1) - posX2 >> 4;
                posY2 -= ry >> 4;
                posY2 -= (savedCorners[0][1] + savedCorners[2][1] >> 1) - posY2 >> 4;
            } else {
                debugStage = 200;
                int ax = nextCorners[wallEdge][0];
                int ay = nextCorners[wallEdge][1];
                int bx = nextCorners[wallEdge + 1 & 3][0];
                int by = nextCorners[wallEdge + 1 & 3][1];
                // Direction follows which end of the car's own struck edge the contact is nearer
                // to, with the same 2x ratio rule as resolveCollision.
                if (playerId == 0) {
                    int dax = hitPx - ax >> 16;
                    int day = hitPy - ay >> 16;
                    int dbx = hitPx - bx >> 16;
                    int dby = hitPy - by >> 16;
                    int distA = dax * dax + day * day;
                    int distB = dbx * dbx + dby * dby;
                    switch (wallEdge) {
                        case 0:
                            direction = distA < distB ? 1 : 0;
                            break;
                        case 1:
                            direction = distA < distB ? 2 * distA < distB ? 0 : 2 : 2 * distB < distA ? 6 : 4;
                            break;
                        case 2:
                            direction = distA < distB ? 6 : 7;
                            break;
                        case 3:
                            direction = distA < distB ? 2 * distA < distB ? 7 : 5 : 2 * distB < distA ? 1 : 3;
                            break;
                        default:
                            break;
                    }
                }
                debugStage = 300;
                int nx = -ay + by;
                int ny = -bx + ax;
                int rx = -posX2 + hitPx;
                int ry = -posY2 + hitPy;
                int px = ry;
                int py = -rx;
                int vx = velX - FixedMath.mul(angVel, ry);
                int vy = velY + FixedMath.mul(angVel, rx);
                if (playerId == 0) {
                    impact = FixedMath.div(FixedMath.mul(vx, vx) + FixedMath.mul(vy, vy), FixedMath.mul(topSpeed, topSpeed)) << 4 >> 16;
                }
                int perp = FixedMath.mul(px, nx) + FixedMath.mul(py, ny);
                int impulse = 2 * FixedMath.div(FixedMath.mul(vx, nx) + FixedMath.mul(vy, ny),
                        FixedMath.mul(FixedMath.mul(nx, nx) + FixedMath.mul(ny, ny), invMass)
                        + FixedMath.mul(perp, FixedMath.mul(inertiaB, perp)));
                velX -= FixedMath.mul(FixedMath.mul(impulse, invMass), nx);
                velY -= FixedMath.mul(FixedMath.mul(impulse, invMass), ny);
                velX >>= 1;
                velY >>= 1;
                targetSpeed = FixedMath.sqrt(FixedMath.mul(velX, velX) + FixedMath.mul(velY, velY));
                if (targetSpeed > topSpeed) {
                    targetSpeed = topSpeed;
                }
                angVel += FixedMath.mul(FixedMath.mul(px, nx) + FixedMath.mul(py, ny), FixedMath.mul(inertiaB, impulse));
                angVel %= 2 * maxTurn;
                int absX = velX < 0 ? -velX : velX;
                int absY = velY < 0 ? -velY : velY;
                if (absX > absY) {
                    facing = FixedMath.atan(FixedMath.div(absY, absX));
                } else if (absY != 0) {
                    facing = 102943 - FixedMath.atan(FixedMath.div(absX, absY));
                }
                if (velX < 0 && velY > 0) {
                    facing = 205887 - facing;
                } else if (velX < 0 && velY < 0) {
                    facing += 205887;
                } else if (velX > 0 && velY < 0) {
                    facing = 411774 - facing;
                }
                posX2 -= rx >> 5;
                posX2 -= (savedCorners[0][0] + savedCorners[2][0] >> 1) - posX2 >> 5;
                posY2 -= ry >> 5;
                posY2 -= (savedCorners[0][1] + savedCorners[2][1] >> 1) - posY2 >> 5;
            }
        } catch (Exception e) {
            System.out.println("##### DBG=" + debugStage);
        }
        stunned = true;
        stunTime = 1000;
    }

    /**
     * Rotates angle ra toward rb by at most maxStep the short way round and wraps the result into
     * 0..411774. diff is first brought into ±205887, half a turn each way. Example: ra 400000, rb
     * 1000 and maxStep 5000 give diff -399000 + 411774 = 12774, so the result is 405000.
     */
    private static int turnTowards(int ra, int rb, int maxStep) {
        int diff;
        for (diff = rb - ra; diff > 205887; diff -= 411774) {
        }
        for (; diff < -205887; diff += 411774) {
        }

        int res = ra;
        if (diff > 0) {
            res = ra + Math.min(maxStep, diff);
            if (res >= 411774) {
                res -= 411774;
            }
        } else if (diff < 0) {
            res = ra + Math.max(-maxStep, diff);
            if (res < 0) {
                res += 411774;
            }
        }
        return res;
    }

    /**
     * Starts skid marks from the corner nearest world pixel (worldX, worldY) by squared distance,
     * lasting 2000 dt units with one mark every 4 px of travel (262144). If this car is
     * GameResources.playerCar, its label counter rises and hudIcon is rebuilt as "x" plus the new
     * count.
     */
    private void startSkid(int worldX, int worldY) {
        nearestCorner = 0;
        int best = ((corners[0][0] >> 16) - worldX) * ((corners[0][0] >> 16) - worldX) + ((corners[0][1] >> 16) - worldY) * ((corners[0][1] >> 16) - worldY);
        for (int i = 1; i < 4; i++) {
            int dist = ((corners[i][0] >> 16) - worldX) * ((corners[i][0] >> 16) - worldX) + ((corners[i][1] >> 16) - worldY) * ((corners[i][1] >> 16) - worldY);
            if (best > dist) {
                best = dist;
                nearestCorner = i;
            }
        }

        skidding = true;
        skidDistance = 262144;
        skidTime = 2000;

        if (this == GameResources.playerCar) {
            runOverCount++;
            GameResources.hudIcon = new TextRenderer("x" + runOverCount, 1);
            GameResources.iconOffset = GameResources.hudIcon.getWidth();
        }
    }

    /**
     * While skidding, uses up the 4 px budget at speed * dt per tick. Each time the budget runs
     * out, it stores a point a quarter of the way from the chosen corner toward the car centre
     * into the shared ring, wrapping to the start when the ring is full. Skidding ends when
     * skidTime runs out, whatever the distance travelled.
     */
    public final void updateSkid(int dt) {
        if (skidding) {
            skidDistance -= speed * dt;
            if (skidDistance <= 0) {
                skidDistance = 262144;
                trailPoints[trailIndex] = corners[nearestCorner][0] - (corners[nearestCorner][0] - posX >> 2);
                trailPoints[trailIndex + 1] = corners[nearestCorner][1] - (corners[nearestCorner][1] - posY >> 2);
                trailIndex += 2;

                if (trailIndex >= trailPoints.length) {
                    trailIndex = 0;
                    trailWrapped = true;
                }
            }

            skidTime -= dt;
            if (skidTime <= 0) {
                skidding = false;
            }
        }
    }

    /**
     * Draws each stored point with trailImage centred (anchor 3, HCENTER|VCENTER) relative to the
     * camera, inside a 128 x 132 clip. Once the ring has wrapped all 50 points are drawn; before
     * that, only those written so far.
     */
    public static void drawTrail(Graphics g) {
        g.setClip(0, 0, Camera.VIEW_WIDTH, Camera.VIEW_HEIGHT);
        int count = trailWrapped ? 100 : trailIndex;
        for (int i = 0; i < count; i += 2) {
            g.drawImage(trailImage,
                    (trailPoints[i] >> 16) - Camera.cameraX,
                    (trailPoints[i + 1] >> 16) - Camera.cameraY, 3);
        }
    }

    /**
     * Midpoint of corners 0 and 1, the front edge along heading; updateAi steers by this point
     * rather than by the centre.
     */
    private int frontX() {
        return corners[0][0] + corners[1][0] >> 1;
    }

    private int frontY() {
        return corners[0][1] + corners[1][1] >> 1;
    }

    public final int getSpeed() {
        return speed;
    }

    /**
     * Decides each tick whether a non-player car should slow down or resume. It reads
     * GameObject.collisionMask for the look-ahead box built at the end of the previous advance. In
     * mode 8 it also runs the lane-change state machine. slowDown starts a slow-down to a stop, and
     * accelerate ends it by restoring topSpeed.
     */
    private void checkObstacles(int dt) {
        if (GameResources.chaserIndex == playerId && GameResources.chasing) {
            return;
        }
        // A car already stopped at a type 4 waypoint stays stopped; updateAi releases it after its
        // hold time.
        if (Camera.trackData[trackIndex][waypoint][2] == 4 && speed == 0) {
            return;
        }

        // While waiting, the timer grows until it reaches waitLimit and timedOut is set. timedOut
        // shortens the look-ahead box so the car can move on.
        if (waiting) {
            if (waitTime >= waitLimit) {
                timedOut = true;
            } else {
                waitTime += dt;
            }
        }

        int limit = throttle ? cruiseSpeed : topSpeed;
        int maxBrakeDist = Math.abs(FixedMath.div(FixedMath.mul(speed, speed), limit + limit));
        int mask = GameObject.collisionMask(minX, minY, minX + boxWidth, minY + boxHeight, this);
        boolean carAhead = (mask & 1) != 0;
        boolean creatureAhead = (mask & 2) != 0;

        // Once timed out with a clear box, all wait state resets and the car goes on without
        // calling accelerate.
        if (timedOut && !carAhead && !creatureAhead) {
            timedOut = false;
            waitTime = 0L;
            waiting = false;
            return;
        }

        boolean atCrossing = false;
        boolean redLight = false;

        // Outside mode 8, redLight comes from Indicator.mustStop for the waypoint's dir, unless the
        // centre or corner 0 is on surface 22. atCrossing tests Camera.isBlocked at the box centre
        // in pixels.
        if (GameResources.level != 8) {
            if (Camera.surfaceAt(posX >> 16, posY >> 16) != Camera.JUNCTION && Camera.surfaceAt(corners[0][0] >> 16, corners[0][1] >> 16) != Camera.JUNCTION) {
                redLight = Indicator.mustStop(Camera.trackData[trackIndex][waypoint][3]);
            }
            atCrossing = Camera.isBlocked(minX + (boxWidth >> 1) >> 16, minY + (boxHeight >> 1) >> 16);
        }

        // The first blocked tick arms prevPending and/or nextPending for the lanes that exist, so
        // the next advance builds the side boxes. A later blocked tick moves to the next lane if
        // its box is clear, else to the previous one, then sets switchedTrack and calls accelerate.
        // A clear look-ahead box resets all three flags.
        if (GameResources.level == 8) {
            if (carAhead) {
                if (switchedTrack || nextPending || prevPending) {
                    if (nextPending && (GameObject.collisionMask(nextLaneX, nextLaneY, nextLaneX + laneBoxWidth, nextLaneY + laneBoxHeight, this) & 1) == 0) {
                        switchedTrack = true;
                        nextPending = false;
                        prevPending = false;
                        trackIndex++;
                        accelerate();
                        return;
                    }
                    if (prevPending && (GameObject.collisionMask(prevLaneX, prevLaneY, prevLaneX + laneBoxWidth, prevLaneY + laneBoxHeight, this) & 1) == 0) {
                        switchedTrack = true;
                        nextPending = false;
                        prevPending = false;
                        trackIndex--;
                        accelerate();
                        return;
                    }
                } else {
                    if (trackIndex > 0) {
                        prevPending = true;
                    }
                    if (trackIndex < Camera.trackCount - 1) {
                        nextPending = true;
                    }
                }
            } else {
                nextPending = false;
                prevPending = false;
                switchedTrack = false;
            }
        }

        // If not timed out, a new obstruction starts the wait timer and calls slowDown to slow
        // down. While the obstruction lasts the method returns early; once it clears the state
        // resets and control falls through to accelerate, which ends the slow-down. A timed-out car
        // that is still blocked also reaches accelerate.
        if (!timedOut) {
            if (!blocked && (carAhead || creatureAhead && atCrossing || redLight && atCrossing)) {
                waitTime = 0L;
                waiting = true;
                blocked = true;
                slowDown();
            }
            if (blocked && !(carAhead || creatureAhead && atCrossing) && (!redLight || !atCrossing)) {
                waitTime = 0L;
                waiting = false;
                blocked = false;
            } else {
                return;
            }
        }

        accelerate();
    }

    /**
     * Steers along Camera.trackData[trackIndex], whose rows are read as {x, y, type, dir}, using
     * the front-edge midpoint in pixels. Types 0, 1, 2 and 4 are straight runs: dir 0 moves up, 1
     * left, 2 down and 3 right. A waypoint is passed once the front crosses the next waypoint's y
     * for dir 0 and 2, or its x for dir 1 and 3; until then steerCheck holds the line. Type 3
     * turns at full lock toward angleTarget.
     */
    public final void updateAi(int dt) {
        int cx = frontX() >> 16;
        int cy = frontY() >> 16;
        int type = Camera.trackData[trackIndex][waypoint][2];
        int dir = Camera.trackData[trackIndex][waypoint][3];
        int next = waypoint + 1 < Camera.trackData[trackIndex].length ? waypoint + 1 : 0;
        int nx = Camera.trackData[trackIndex][next][0];
        int ny = Camera.trackData[trackIndex][next][1];

        // At a type 4 waypoint the car waits: holdTime grows on each tick without a creature
        // lock-on, and after 5000 accelerate ends the stop; a lock-on resets it.
        if (type == 4) {
            if (lockedOn) {
                holdTime = 0;
            } else {
                holdTime += dt;
                if (holdTime >= 5000) {
                    accelerate();
                }
            }
        }

        if (type == 1 || type == 2 || type == 4 || type == 0) {
            switch (dir) {
                case 0:
                    if (cy <= ny) {
                        advanceWaypoint();
                    } else {
                        steerCheck(cx, nx, -1);
                    }
                    // Stores the lateral offset from the line for steerCheck to compare against
                    // next tick.
                    lateralOffset = (cx - nx < 0 ? -(cx - nx) : cx - nx);
                    return;
                case 1:
                    if (cx <= nx) {
                        advanceWaypoint();
                    } else {
                        steerCheck(cy, ny, 1);
                    }
                    lateralOffset = (cy - ny < 0 ? -(cy - ny) : cy - ny);
                    return;
                case 2:
                    if (cy >= ny) {
                        advanceWaypoint();
                    } else {
                        steerCheck(cx, nx, 1);
                    }
                    lateralOffset = (cx - nx < 0 ? -(cx - nx) : cx - nx);
                    return;
                case 3:
                    if (cx >= nx) {
                        advanceWaypoint();
                    } else {
                        steerCheck(cy, ny, -1);
                    }
                    lateralOffset = (cy - ny < 0 ? -(cy - ny) : cy - ny);
                    break;
                default:
                    break;
            }
            return;
        }

        if (type == 3) {
            if (dir == 0) {
                // Being within 6433 (1/64 turn) of the target ends the turn. A target of 0 also
                // accepts headings at or above 405341, just below a full turn, because the heading
                // wraps there.
                if (Math.abs(prevHeading - angleTarget) <= 6433 || angleTarget == 0 && prevHeading >= 405341) {
                    cancelSteer(turnState);
                    turnState = 0;
                    advanceWaypoint();
                    return;
                }
                turnState = 1;
                steerDir = turnState;
            } else {
                if (Math.abs(prevHeading - angleTarget) <= 6433 || angleTarget == 0 && prevHeading >= 405341) {
                    cancelSteer(turnState);
                    turnState = 0;
                    advanceWaypoint();
                    return;
                }
                turnState = 2;
                steerDir = turnState;
            }
        }
    }

    /**
     * Moves to the next waypoint, jumping from lapEnd back to lapStart and from the last row to 0.
     * It then sets speed and turn state from the new waypoint's type: 1 gives fastSpeed, 2
     * slowSpeed, 3 a turn, and 4 fastSpeed plus slowDown and a fresh hold timer.
     */
    private void advanceWaypoint() {
        if (waypoint == Camera.lapEnd[trackIndex]) {
            waypoint = Camera.lapStart[trackIndex];
        } else if (waypoint < Camera.trackData[trackIndex].length - 1) {
            waypoint++;
        } else {
            waypoint = 0;
        }
        lateralOffset = 0;

        switch (Camera.trackData[trackIndex][waypoint][2]) {
            case 1:
                topSpeed = fastSpeed;
                return;
            case 2:
                topSpeed = slowSpeed;
                return;
            case 3:
                // Outside mode 8, a turn clears throttle and caps topSpeed at 85% of maxSpeed.
                if (GameResources.level != 8) {
                    throttle = false;
                    if (topSpeed >= 85 * maxSpeed / 100) {
                        topSpeed = 85 * maxSpeed / 100;
                    }
                }
                // angleTarget is the heading for the previous waypoint's dir, plus or minus a
                // quarter turn: dir 0 on the turn waypoint subtracts, any other dir adds. Example:
                // previous dir 1 (205886) and turn dir 0 give 102943; previous dir 3 (0) and turn
                // dir 0 give -102943, wrapped to 308831.
                switch (Camera.trackData[trackIndex][waypoint - 1][3]) {
                    case 0:
                        angleTarget = 308829;
                        break;
                    case 1:
                        angleTarget = 205886;
                        break;
                    case 2:
                        angleTarget = 102943;
                        break;
                    case 3:
                        angleTarget = 0;
                        break;
                    default:
                        break;
                }
                angleTarget %= 411774;
                angleTarget += Camera.trackData[trackIndex][waypoint][3] == 0 ? -102943 : 102943;
                if (angleTarget < 0) {
                    angleTarget = 411774 + angleTarget;
                } else if (angleTarget > 411774) {
                    angleTarget -= 411774;
                }
                // A target within 2287 of a full turn is snapped to 0, so the wrap test in
                // updateAi can match it.
                if ((angleTarget - 411774 < 0 ? -(angleTarget - 411774) : angleTarget - 411774) <= 2287) {
                    angleTarget = 0;
                    return;
                }
                break;
            case 4:
                topSpeed = fastSpeed;
                slowDown();
                holdTime = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Holds the car on a straight line. If the offset from the line shrank since the last check,
     * steering is released so the gap keeps closing; a switched lane skips that test. Otherwise an
     * offset of 2 px or more starts a turn, with dir choosing which steer direction corrects which
     * side. Example for dir 0 of updateAi (dir argument -1): cx 100 and nx 104 give -1 * (100 -
     * 104) = 4, so steerDir becomes 2.
     */
    private void steerCheck(int pos, int target, int dir) {
        if (!switchedTrack && lateralOffset > (pos - target < 0 ? -(pos - target) : pos - target)) {
            cancelSteer(turnState);
            turnState = 0;
            return;
        }
        if (dir * (pos - target) >= 2) {
            turnState = 2;
            steerDir = turnState;
        } else if (dir * (target - pos) >= 2) {
            turnState = 1;
            steerDir = turnState;
        }
    }

    /**
     * Places the car on waypoint index of its track and returns the index used. An index out of
     * range restarts at 0, and type 3 waypoints are skipped forward, also wrapping to 0. The car
     * is set on that row's pixel position with heading and facing both taken from its dir.
     */
    public final int setWaypoint(int index) {
        boolean valid;
        if (index < Camera.trackData[trackIndex].length && index >= 0) {
            waypoint = index;
            valid = true;
        } else {
            valid = false;
        }

        while (true) {
            if (valid) {
                if (Camera.trackData[trackIndex][waypoint][2] == 3) {
                    if (++waypoint >= Camera.trackData[trackIndex].length) {
                        valid = false;
                    } else {
                        valid = true;
                    }
                    continue;
                }
                switch (Camera.trackData[trackIndex][waypoint][3]) {
                    case 0:
                        prevHeading = 308830;
                        break;
                    case 1:
                        prevHeading = 205887;
                        break;
                    case 2:
                        prevHeading = 102943;
                        break;
                    case 3:
                        prevHeading = 0;
                        break;
                    default:
                        break;
                }
                prevFacing = prevHeading;
                posX = Camera.trackData[trackIndex][waypoint][0] << 16;
                posY = Camera.trackData[trackIndex][waypoint][1] << 16;
                return waypoint;
            }
            waypoint = 0;
            valid = true;
        }
    }


    /**
     * Tests a world point against the committed corners. The Manhattan distance check against
     * bodyWidth + bodyLength rejects far points before FixedMath.insideQuad runs.
     */
    final boolean containsPoint(int worldX, int worldY) {
        if ((worldX - posX < 0 ? -(worldX - posX) : worldX - posX) + (worldY - posY < 0 ? -(worldY - posY) : worldY - posY) > bodyWidth + bodyLength) {
            return false;
        }
        return FixedMath.insideQuad(corners, worldX, worldY);
    }

    /**
     * Type 5 boosts, which doubles acceleration and allows cruiseSpeed. Type 6 stuns, which
     * halves the speed limit and acceleration, and type 7 gives turbo, which slows facing turns.
     * Each lasts 10000 dt units; 5 and 6 cancel each other, turbo stacks with either, and other
     * types do nothing.
     */
    public final void applyPowerUp(int type) {
        switch (type) {
            case 5:
                boosted = true;
                stunned = false;
                boostTime = 10000;
                return;
            case 6:
                stunned = true;
                boosted = false;
                stunTime = 10000;
                break;
            case 7:
                turbo = true;
                turboTime = 10000;
                return;
            default:
                break;
        }
    }

    /**
     * A car with zero speed and no spin counts its still time and meets nearby creatures through
     * checkCollisions. Any motion resets the counter and runs creatures over through bumpNearby.
     * playerId 0 also reports event 1 or 0 to GameResources.
     */
    final void updateStill(int dt) {
        if (speed == 0 && prevAngVel == 0) {
            if (playerId == 0) {
                GameResources.setIndicator(1);
            }
            stillTime += dt;
            checkCollisions();
        } else {
            stillTime = 0;
            bumpNearby();
            if (playerId == 0) {
                GameResources.setIndicator(0);
            }
        }
    }

    /**
     * Handles creatures near a stopped car, within a square of bodyLength + 1 px around its centre,
     * walked with findCreatureIndex and findCreatureIndexFrom. For the first 500 of stillness every
     * creature not aboard is turned away. After that, standing on a slot tile releases the first
     * held creature whose destZone matches the tile. Then each creature inside the car boards it if
     * a slot is free and nothing was released, and those beside it may lock on.
     */
    private void checkCollisions() {
        int top = posY - bodyLength - 65536;
        int bottom = posY + bodyLength + 65536;
        int left = posX - bodyLength - 65536;
        int right = posX + bodyLength + 65536;

        int idx = GameObject.findCreatureIndex(top, bottom);
        if (stillTime < 500) {
            Creature c;
            while (idx >= 0) {
                if (!(c = (Creature) GameObject.objects[idx]).isAboard()) {
                    c.turnFrom(this);
                }
                idx = GameObject.findCreatureIndexFrom(bottom, idx + 1);
            }
            if (playerId == 0) {
                GameResources.setIndicator(0);
            }
            return;
        }

        int matched = 0;
        int tile;
        // matched counts every held creature that matches the tile, but only the first is
        // released; any non-zero count also blocks new boardings in the loop below.
        if ((tile = GameResources.indexAt(posX >> 16, posY >> 16)) >= 0) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null && slots[i].destZone == GameResources.routeZones[GameResources.level][tile]) {
                    if (matched == 0) {
                        if (playerId == 0) {
                            GameResources.setIndicator(-1);
                            GameResources.fareLabelY[i] = 0;
                        }
                        slots[i].retreat(tile);
                        slots[i] = null;
                        occupied--;
                    }
                    matched++;
                }
            }
        }

        Creature c;
        lockedOn = false;
        while (idx >= 0) {
            if (!(c = (Creature) GameObject.objects[idx]).isAboard()) {
                if (containsPoint(c.posX, c.posY)) {
                    if (occupied < slots.length && matched == 0) {
                        c.board(this);
                    } else {
                        c.turnFrom(this);
                        if (playerId == 0) {
                            GameResources.setIndicator(0);
                        }
                    }
                } else if (left < c.posX && c.posX < right) {
                    if (occupied < slots.length) {
                        if (c.isReturning() || c.isIdle()) {
                            // Only creatures on one side of the long side from corner 1 to corner
                            // 2 (orientation at most 0) lock on and set lockedOn; the rest
                            // are turned away.
                            if (FixedMath.orientation(corners[1][0], corners[1][1], corners[2][0], corners[2][1], c.posX, c.posY) <= 0) {
                                c.lockOn(this);
                                lockedOn = true;
                            } else {
                                c.turnFrom(this);
                            }
                        } else if (!c.isHunting()) {
                            c.turnFrom(this);
                        }
                    } else {
                        c.turnFrom(this);
                        if (playerId == 0) {
                            GameResources.setIndicator(0);
                        }
                    }
                }
            }
            idx = GameObject.findCreatureIndexFrom(bottom, idx + 1);
        }
    }

    /**
     * Runs over creatures while the car moves. Each creature not aboard inside the committed
     * corners, searched within the car's y span plus 1 px, is killed and removed and starts a
     * skid. For playerId 0 it also raises GameResources.streak, capped at 12, and plays sound 3.
     */
    private void bumpNearby() {
        int lo = corners[0][1];
        int hi = corners[0][1];
        for (int i = 1; i < 4; i++) {
            if (lo > corners[i][1]) {
                lo = corners[i][1];
            } else if (hi < corners[i][1]) {
                hi = corners[i][1];
            }
        }

        int yLo = lo - 65536;
        int yHi = hi + 65536;
        int idx = GameObject.findCreatureIndex(yLo, yHi);
        while (idx >= 0) {
            Creature c = (Creature) GameObject.objects[idx];
            if (!c.isAboard() && containsPoint(c.posX, c.posY)) {
                c.startDeath();
                GameObject.remove(c);
                // idx steps back one before the search restarts from idx + 1, so the next search
                // begins at the index the removed creature held.
                idx--;
                startSkid(c.nextX >> 16, (c.nextY >> 16) + Creature.deadFrames[c.variant].getHeight() / 4);
                if (playerId == 0) {
                    GameResources.streak = GameResources.streak < 12 ? GameResources.streak + 1 : 12;
                    SoundManager.play(3);
                }
            }
            idx = GameObject.findCreatureIndexFrom(yHi, idx + 1);
        }
    }

}
