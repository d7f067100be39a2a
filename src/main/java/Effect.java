/**
 * Runs a pool of short-lived visual effects in Main.effects, where the first Main.effectCount
 * entries are active. Each effect packs its elapsed time, its own pool index and its type into
 * state. The static spawn methods go through allocate. tick advances the elapsed time, releases
 * timed types and runs one step for the type; update draws the effect. Types 2, 3, 4, 8 and 9
 * spawn more effects from tick. release keeps the active range contiguous by swapping a finished
 * entry with the last active one.
 */
public final class Effect {
    public int state;        // bit 31-16: elapsed time, bit 8-15: slot in Main.effects, bit 0-7: their category (or so called 'type')
    public int param;        // general parameter; set in many ways

    public int angle;        // flying angle or the maximum value of something
    public int speed;        // various types of its meaning, such as moving speed, its timer, etc.
    public int timer;        // dead when it reaches a certain point
    public int posX, posY;   // its 2d position on the screen

    /**
     * Types 2–4 hand this to each burst they spawn and decrement it per burst; types 10–13
     * decrement it on every tick.
     */
    public int life;

    public Effect () {
        this.angle = -1;
        this.life = 0;
        this.posX = this.posY = 0;
        this.state = 0;
        this.setFlag(false);
        this.speed = -1;
        this.timer = -1;
    }

    /**
     * Sets only the slot bits; every other field keeps Java's zero default. allocate and init
     * never write the slot, and release reads it to choose which entries to swap, so an entry in
     * Main.effects must carry its own index here.
     */
    public Effect (int slot) {
        this.setSlot(slot);
    }

    /**
     * Type 1 with a random param and a speed of 800–1055. getDuration returns speed for type 1, so
     * that is also how long the burst lives before tick releases it.
     */
    private static void spawnBurst(int x, int y, int life, int angle) {
        allocate(1, x, y, life, Rng.next(), angle, (Rng.next() & 255) + 800, 0);
    }


    /**
     * Type-2 emitter that fires param bursts at random points on a circle of radius angle, at
     * least speed apart in currentTime(). Because timer starts at 0, the immediate tick(1) emits a
     * burst at once whenever currentTime() is already past speed.
     */
    public static final void spawnTimed(int x, int y, int life, int param, int angle, int speed) {
        final var slot = allocate(2, x, y, life, param, angle, speed, 0);
        if (slot != -1) {
            Main.effects[slot].tick(1);
        }
    }

    public static final void spawnPacked(int x, int y, int life, int param, int baseAngle, int angleSpread, int distance, int speed) {
        // The base angle and spread must each fit in 9 bits or they overlap. Example: base 64,
        // spread 32 and distance 100 pack to 64 | 16384 | 26214400 = 26230848.
        final var slot = allocate(3, x, y, life, param, baseAngle | angleSpread << 9 | distance << 18, speed, 0);
        if (slot != -1) {
            Main.effects[slot].tick(1);
        }
    }

    private static void spawnDelayed(int type, int x, int y, int life, int param, int angle, int speed, int timer) {
        // For types 10–14 the duration is timer, so clamping it to at least 1 keeps getProgress
        // from dividing by zero for effects created here.
        allocate(type, x, y, life, param, angle, speed, Main.max(1, timer));
    }

    public static final void spawnScattered(final int x, int y, int life, int baseAngle, int spread, int timer) {
        // pseudo-random offset in [-spread, spread), seeded by the x position
        final var offset = ((x ^ 0xDEECE66D) * 0xDEECE66D + 11 & 0x7FFFFFFF) % spread;
        // spread must be positive, because the modulo above divides by it. 10 << 12 >> 4 is 2560,
        // the starting speed that type 8 decays in tick.
        allocate(8, x, y, life, 0, baseAngle + ((offset << 1) - spread), 10 << 12 >> 4, timer);
    }

    public static final void spawnMarker(int x, int y, boolean large) {
        // Type-5 markers end once their elapsed time passes timer, so a large one lasts 300 and a
        // small one 200.
        allocate(5, x, y, 0, 0, 0, large ? 255 : 150, large ? 300 : 200);
    }

    public static final void spawnFollower(int x, int y) {
        // While alive, a type-6 effect has its posX set to the current unit's x on every tick, and
        // it ends after 400.
        allocate(6, x, y, 100, 0, 0, 0, 0);
    }

    public static final void spawnWait(int x, int y) {
        // Type 7 has no tick step, draws sprite 51 and ends after 500. isIdleType lists it, so it
        // is refused or overwritten when the pool is full.
        allocate(7, x, y, 0, 0, 0, 0, 0);
    }

    public static final void spawnAimed(int angle, int length) {
        // Converts the current unit's world position to screen coordinates, (x - cameraX + 45056)
        // / 256 and (53248 + cameraY - y) / 256 with y flipped, and scales length up by 256.
        // Example: with unitX equal to cameraX, the screen x is 176.
        allocate(16, Main.unitX[Main.currentUnit] - Main.cameraX + 45056 << 4 >> 12, 53248 + Main.cameraY - Main.unitY[Main.currentUnit] << 4 >> 12, 40, 0, angle, length << 12 >> 4, 0);
    }

    /**
     * Walks from the start point to the end point in 8.8 fixed point, one step per 256 units of
     * the larger axis distance, and spawns on every fourth counter value. Example: a distance of
     * 8192 gives 32 steps and 33 passes. Effects spawn at counter 0, 4, …, 32 (nine of them) with
     * timer 900 / ((4 + 8) >> 1) = 150, and 33 is returned.
     */
    private static int spawnAlongLine(final int type, final int fromX, final int fromY, final int toX, final int toY, final int life, final int param, final int angle, final int angleMask, final int speed, int counter) {
        final var distance = Main.max(toX - fromX < 0 ? fromX - toX : toX - fromX, toY - fromY < 0 ? fromY - toY : toY - fromY);
        int steps = distance << 4 >> 12;
        // A distance under 256 shifts down to 0 steps, which would divide by zero in the step
        // sizes below.
        if (steps == 0) {
            steps = 1;
        }
        // Shifting up by 8 lets each step carry a fractional part.
        int x = fromX << 8;
        int y = fromY << 8;
        final int stepX = (toX - fromX << 8) / steps;
        final int stepY = (toY - fromY << 8) / steps;
        // Longer lines get shorter timers; any distance under 2048 yields the maximum of 900.
        final int timer = 900 / Main.max(1, (distance >> 11) + (distance >> 10) >> 1);

        // runs steps + 1 times, spawning on every fourth counter value
        while (steps-- >= 0) {
            if ((counter++ & 3) == 0) {
                final int random = Rng.next();
                // random % 3 moves each position by less than three units, and random & angleMask
                // keeps the angle's added spread within the mask's bits.
                spawnDelayed(type, (x >> 8) + random % 3, (y >> 8) + random % 3, life, param, angle + (random & angleMask), speed, timer);
            }

            x += stepX;
            y += stepY;
        }

        return counter;
    }

    /**
     * Returns the index used, or -1 when nothing was created. Below 30 active it appends. At 30 or
     * more it refuses a new idle-type request, and any other request replaces an active idle-type
     * entry, so the count stays at 30.
     */
    private static int allocate(int type, int x, int y, int life, int param, int angle, int speed, int timer) {
        if (Main.effectCount >= 30) {
            if (isIdleType(type)) {
                return -1;
            }

            // Scans down from the top, so the highest-indexed idle entry is overwritten.
            for (var slot = Main.effectCount; --slot >= 0; ) {
                if (Main.effects[slot].isIdle()) {
                    Main.effects[slot].init(type, x, y, life, param, angle, speed, timer);

                    return slot;
                }
            }

            return -1;
        }

        Main.effects[Main.effectCount++].init(type, x, y, life, param, angle, speed, timer);

        return Main.effectCount - 1;
    }

    /**
     * Resets elapsed time and type but leaves the slot bits, so a reused entry keeps its pool
     * index.
     */
    private void init(int type, int x, int y, int life, int param, int angle, int speed, int timer) {
        this.setElapsed(0);
        this.setType(type);
        this.posX = x;
        this.posY = y;
        this.life = life;
        this.param = param;
        this.angle = angle;
        this.speed = speed;
        this.timer = timer;
    }

    private void setElapsed(int value) {
        // Keeps the low 16 bits, slot and type; bits of value above 16 are shifted out.
        this.state = value << 16 | this.state & 0xFFFF;
    }

    private int getElapsed() {
        return this.state >> 16;
    }

    public final void setSlot(int slot) {
        // The mask clears only bits 8-15. slot must be 0-255.
        this.state = slot << 8 | 0xFFFF00FF & this.state;
    }

    private int getSlot() {
        // Masking with 255 keeps the result within 0–255.
        return this.state >> 8 & 255;
    }

    private void setType(int type) {
        // type must be 0–255, or it spills into the slot bits.
        this.state = type | 0xFFFFFF00 & this.state;
    }

    private int getType() {
        return this.state & 255;
    }

    /**
     * Adds delta to the elapsed time, releases timed types that pass getDuration, then runs one
     * step for the type. spawnTimed and spawnPacked run the first tick of types 2 and 3
     * themselves.
     */
    public final void tick(int delta) {
        // getElapsed() shifts arithmetically, so a total above 32767 reads back negative.
        delta += this.getElapsed();
        if (this.hasTimeout() && delta > this.getDuration()) {
            // release does not return, so the elapsed time is still stored and the type's step
            // below still runs once for a released effect.
            this.release();
        }
        this.setElapsed(delta);

        switch (this.getType()) {
            case 1:

                return;

            case 2:
            case 3:
            case 4:

                // param counts the bursts left. An emitter is released on the tick after its last
                // burst, or at once if it was created with param 0 or less.
                if (0 >= this.param) {
                    this.release();
                    return;
                }
                // speed is the minimum gap in currentTime() between bursts, and timer stamps the
                // last burst.
                if (this.timer + this.speed < Main.currentTime()) {
                    this.timer = Main.currentTime();
                    --this.param;
                    if (this.getType() == 2) {
                        // Angles run 0–511 here, and sin(a + 128) gives the other axis. The
                        // product is shifted down 16 and then up a net 8, placing the burst at
                        // distance angle from posX/posY.
                        final int burstAngle = Rng.next() & 511;
                        spawnBurst(this.posX + (Main.sin(burstAngle) * this.angle >> 16 << 12 >> 4), this.posY + (Main.sin(burstAngle + 128) * this.angle >> 16 << 12 >> 4), --this.life, 3);
                    } else if (this.getType() == 3) {
                        // Unpacks spawnPacked's fields: base angle from bits 0–8, spread from bits
                        // 9–17 and distance from bit 18 up. A zero spread or distance makes these
                        // modulo operations throw ArithmeticException.
                        final var spreadAngle = (this.angle & 511) + (Rng.next() % (this.angle >> 9 & 511));
                        final var distance = Math.abs(Rng.next() % (this.angle >> 18));
                        spawnBurst(this.posX + (Main.sin(spreadAngle) * distance >> 16), this.posY + (Main.sin(spreadAngle + 128) * distance >> 16), --this.life, 3);
                        // After each burst the emitter itself moves by distance along the base
                        // angle, so its bursts trail along a line.
                        this.posX += Main.sin(this.angle & 511) * (this.angle >> 18) >> 16 << 12 >> 4;
                        this.posY += Main.sin((this.angle & 511) + 128) * (this.angle >> 18) >> 16 << 12 >> 4;
                    } else {
                        // Same circle of radius angle as type 2, but centred behind the current
                        // unit instead of on posX/posY.
                        final int burstAngle = Rng.next() & 511;
                        final int offsetX = Main.sin(burstAngle) * this.angle >> 16 << 12 >> 4;
                        final int offsetY = Main.sin(burstAngle + 128) * this.angle >> 16 << 12 >> 4;

                        // point just behind the current unit, rotated by its heading
                        final int unit = Main.currentUnit;
                        final int along = Main.fixedFraction(-3, 10);
                        // The terms multiplied by 0 add nothing, so only along moves the origin,
                        // rotated by heading.
                        final int heading = (Main.unitAngle[unit] * 57) >> 12;
                        final int originX = Main.unitX[unit]
                                + (int) ((long) Main.sin((heading + 90) * 5825 >> 12) * along >> 16)
                                - (int) ((long) Main.sin(heading * 5825 >> 12) * 0 >> 16);

                        final int originY = Main.unitY[unit]
                                + (int) ((long) Main.sin((heading + 90) * 5825 >> 12) * 0 >> 16)
                                + (int) ((long) Main.sin(heading * 5825 >> 12) * along >> 16);

                        spawnBurst(
                                offsetX + originX,
                                offsetY + originY,
                                --this.life,
                                3
                        );

                    }
                }

                return;

            case 5:

                return;

            case 6:

                this.posX = Main.unitX[Main.currentUnit];
                return;

            case 7:

                return;

            case 8: {

                // Speed keeps 250/256 each tick, so 2560 becomes 2500. Below 1000 the debris is
                // released, which is its only end because type 8 has no timeout.
                this.speed = this.speed * 250 >> 8;
                if (this.speed < 1000) {
                    this.release();
                    return;
                }

                // Moves angle 20/256 of the way toward driftAngle(speed) << 8 on each tick.
                this.angle += ((Main.driftAngle(this.speed) << 8) - this.angle) * 20 >> 8;
                // Horizontal motion is scaled to 150/256.
                this.posX += (Main.sin(this.angle) * this.speed >> 16) * 150 >> 8;
                this.posY += Main.sin(this.angle + 128) * this.speed >> 16;

                // ground height below posX, interpolated between terrain points
                final int segment = Main.findTerrainSegment(this.posX);
                final int groundY;
                if (segment == -1) {
                    // When findTerrainSegment returns -1, the height of the last terrain point is
                    // used.
                    groundY = Main.terrainPointY[Main.terrainPointCount - 1];
                } else {
                    final int fraction = Main.fixedDiv(this.posX - Main.terrainPointX[segment], Main.terrainPointX[segment + 1] - Main.terrainPointX[segment]);
                    // Linear interpolation with a 12-bit fraction: a fraction of 1024 takes three
                    // quarters of the left height and a quarter of the right. The long casts keep
                    // the products from overflowing.
                    groundY = (int) ((long) Main.terrainPointY[segment] * (4096 - fraction) + (long) Main.terrainPointY[segment + 1] * fraction >> 12);
                }
                // Below the ground, a positive angle becomes 90, any other angle becomes 90 -
                // angle, and speed drops to 220/256.
                if (this.posY < groundY) {
                    if (this.angle > 0) {
                        this.angle += 90 - this.angle;
                    } else {
                        this.angle = 90 - this.angle;
                    }

                    this.speed = this.speed * 220 >> 8;
                }

                // This case never changes timer, so bit 3 of the spawn-time value decides whether
                // fast debris leaves type-10 trail effects.
                if ((this.timer & 8) != 0 && this.speed > 4000) {
                    spawnDelayed(10, this.posX, this.posY, this.life, 0, -120, 15, 200);
                }

                return;
            }

            case 9: {

                // param holds the tracked unit in its low 4 bits and, above them, the type spawned
                // along the path.
                final int unit = this.param & 0xf;
                // The target is the unit's position advanced by its velocity times
                // fixedFraction(60, 1000), with 40960 first taken off the vertical velocity.
                final int targetX = Main.unitX[unit] + Main.fixedMul(Main.unitVelocityX[unit], Main.fixedFraction(60, 1000));
                final int targetY = Main.unitY[unit]
                        + Main.fixedMul(Main.unitVelocityY[unit] - Main.fixedMul(40960, Main.fixedFraction(60, 1000)), Main.fixedFraction(60, 1000));

                // column of type 7 that covers the focused unit, or -1
                final int focus = Main.focusUnit;
                // Column index: the unit's x shifted down by 8, then by 5 more, clamped to a valid
                // column.
                final int column = Main.clamp((Main.unitX[focus] << 4) >> 12 >> 5, 0, Main.columnCount - 1);
                int coveringColumn;
                if (Main.columnTypes[column] == 7) {
                    final int along = Main.fixedFraction(-3, 10);
                    final int heading = (Main.unitAngle[focus] * 57) >> 12;
                    final int bodyY = Main.unitY[focus]
                            + (int) ((long) Main.sin((heading + 90) * 5825 >> 12) * 0 >> 16)
                            + (int) ((long) Main.sin(heading * 5825 >> 12) * along >> 16);
                    // Covered when the body's screen y, converted as in spawnAimed, is greater
                    // than the column height plus the screen y of world height 106496.
                    if ((53248 + Main.cameraY - bodyY << 4) >> 12
                            > Main.columnHeights[column] + ((53248 + Main.cameraY - 106496 << 4) >> 12)) {
                        coveringColumn = column;
                    } else {
                        coveringColumn = -1;
                    }
                } else {
                    coveringColumn = -1;
                }

                if (coveringColumn == -1) {
                    // angle, speed and timer become the base angle, angle mask and speed of the
                    // spawned effects.
                    spawnAlongLine(this.param >> 4, this.posX, this.posY, targetX, targetY, this.life, 0, this.angle, this.speed, this.timer, 0);
                }

                // The position moves to the target even while covered, so covered frames leave a
                // gap in the trail.
                this.posX = targetX;
                this.posY = targetY;
                return;
            }

            case 10:
            case 11:
            case 12:
            case 13:

                // Types 10–13 only count life down; they end by timeout once the elapsed time
                // passes timer.
                this.life--;
                return;

            case 15: {

                // column of type 7 that covers the unit in param, or -1
                final int unit = this.param;
                final int column = Main.clamp((Main.unitX[unit] << 4) >> 12 >> 5, 0, Main.columnCount - 1);
                int coveringColumn;
                if (Main.columnTypes[column] == 7) {
                    final int along = Main.fixedFraction(-3, 10);
                    final int heading = (Main.unitAngle[unit] * 57) >> 12;
                    final int bodyY = Main.unitY[unit]
                            + (int) ((long) Main.sin((heading + 90) * 5825 >> 12) * 0 >> 16)
                            + (int) ((long) Main.sin(heading * 5825 >> 12) * along >> 16);
                    if ((53248 + Main.cameraY - bodyY << 4) >> 12
                            > Main.columnHeights[column] + ((53248 + Main.cameraY - 106496 << 4) >> 12)) {
                        coveringColumn = column;
                    } else {
                        coveringColumn = -1;
                    }
                } else {
                    coveringColumn = -1;
                }

                // Type 15 has no timeout, so in tick it ends only when its unit is covered.
                if (coveringColumn != -1) {
                    this.release();
                }

                return;
            }

            default:

                return;
        }
    }


    /**
     * Draws the effect by type. Types 15 and 16 also rewrite posX and posY here, so update changes
     * state.
     */
    public final void update() {
        switch (this.getType()) {
            case 1:

                Main.drawBurst(this);
                return;

            case 5:

                Main.drawMarker(this);
                return;

            case 6:

                if (Main.showFollower) {
                    Main.drawFollower(this);
                    return;
                }

                return;

            case 7:

                Main.drawSprite(this, 51);
                return;

            case 8:

                Main.drawDebris(this);
                return;

            case 10:

                Main.drawSprite(this, 52);
                return;

            case 11:
            case 12:
            case 13:

                return;

            case 14:

                return;

            case 15:

            {
                final int unit = this.param & 0xf;
                // The aim direction is the unit's heading negated plus angle, and speed is the
                // reach from the unit.
                final int aimAngle = -((Main.unitAngle[unit] * 57) >> 12) + this.angle;
                final int tipX = Main.unitX[unit] + (int) ((long) Main.sin(aimAngle * 5825 >> 12) * this.speed >> 16);
                final int tipY = Main.unitY[unit] + (int) ((long) Main.sin((aimAngle + 90) * 5825 >> 12) * this.speed >> 16);

                // A posX or posY of -1 means there is no earlier tip. Otherwise the line joins the
                // previous tip, stored below in world coordinates, to the new one.
                if (this.posX != -1 && this.posY != -1) {
                    Main.drawLine((tipX - Main.cameraX + 45056 << 4) >> 12, (53248 + Main.cameraY - tipY << 4) >> 12, ((this.posX - Main.cameraX + 45056 << 4) >> 12) - 2, ((53248 + Main.cameraY - this.posY << 4) >> 12) - 2, 32, 0xFF9900);
                }

                this.posX = tipX;
                this.posY = tipY;

                return;
            }

            case 16:

            {
                final int unit = this.param & 0xf;
                final int aimAngle = -((Main.unitAngle[unit] * 57) >> 12) + this.angle;
                final int tipX = Main.unitX[unit] + (int) ((long) Main.sin(aimAngle * 5825 >> 12) * this.speed >> 16);
                // Unlike type 15, type 16 stores its tip in screen coordinates.
                this.posX = (tipX - Main.cameraX + 45056 << 4) >> 12;
                final int tipY = Main.unitY[unit] + (int) ((long) Main.sin((aimAngle + 90) * 5825 >> 12) * this.speed >> 16);
                this.posY = (53248 + Main.cameraY - tipY << 4) >> 12;

                if (this.posX != -1 && this.posY != -1 && Main.showAim) {
                    // column of type 7 that covers the focused unit, or -1
                    final int focus = Main.focusUnit;
                    final int column = Main.clamp((Main.unitX[focus] << 4) >> 12 >> 5, 0, Main.columnCount - 1);
                    int coveringColumn;
                    if (Main.columnTypes[column] == 7) {
                        final int along = Main.fixedFraction(-3, 10);
                        final int heading = (Main.unitAngle[focus] * 57) >> 12;
                        final int bodyY = Main.unitY[focus]
                                + (int) ((long) Main.sin((heading + 90) * 5825 >> 12) * 0 >> 16)
                                + (int) ((long) Main.sin(heading * 5825 >> 12) * along >> 16);
                        if ((53248 + Main.cameraY - bodyY << 4) >> 12
                                > Main.columnHeights[column] + ((53248 + Main.cameraY - 106496 << 4) >> 12)) {
                            coveringColumn = column;
                        } else {
                            coveringColumn = -1;
                        }
                    } else {
                        coveringColumn = -1;
                    }

                    if (coveringColumn == -1 && !Main.aimHidden) {
                        // A 32-long mark in direction heading + 270 is drawn only when aim is
                        // shown and not hidden and the focused unit is uncovered.
                        final int markAngle = ((Main.unitAngle[unit] * 57) >> 12) + 270;
                        Main.drawLine(this.posX, this.posY, this.posX + (int) ((long) Main.sin(markAngle * 5825 >> 12) * 32 >> 16), this.posY + (int) ((long) Main.sin((markAngle + 90) * 5825 >> 12) * 32 >> 16), 20, 0xFF4400);
                    }
                }

                return;
            }

            default:

                return;
        }
    }


    // whether the effect is released once its elapsed time exceeds getDuration()
    private boolean hasTimeout() {
        return switch (this.getType()) {
            case 2, 3, 4, 8, 9, 15, 16 -> false;
            default -> true;
        };
    }

    // the maximum lifetime of one
    private int getDuration() {
        return switch (this.getType()) {
            case 1 -> this.speed;
            case 5 -> this.timer;
            case 6 -> 400;
            case 7 -> 500;
            case 10, 11, 12, 13, 14 -> this.timer;
            default -> 1;
        };
    }


    private boolean isIdle() {
        return isIdleType(this.getType());
    }


    // swaps this effect with the last active one and shrinks the active count
    private void release() {
        if (this.getSlot() >= 0) {
            // Moves the last active entry into this slot and this entry to the end, then fixes
            // both slot fields. If this is already last, both writes hit the same index and only
            // the count drops.
            Main.effects[this.getSlot()] = Main.effects[Main.effectCount - 1];
            Main.effects[Main.effectCount - 1] = this;
            Main.effects[this.getSlot()].setSlot(this.getSlot());
            this.setSlot(Main.effectCount - 1);
            --Main.effectCount;
        }
    }

    private static boolean isIdleType(int type) {
        switch (type) {
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:

                return true;

            default:

                return false;
        }
    }

    public final int getProgress() {
        // Maps the elapsed time to 0–255 of getDuration: 200 of 400 gives 51200 / 400 = 128.
        return Main.min(255, (this.state >> 16 << 8) / this.getDuration());
    }

    public final void setFlag(boolean b) {
        // param is shared with the emitter counts and unit fields, so this flag is lost whenever
        // init rewrites param.
        this.param = b ? 1 : 0;
    }
}
