/*
 * Drives Effect through Main's shared static pool. Each test spawns effects, advances them with
 * Main.tick, either directly or through runWhile with real sleeps, and then checks the active
 * count, the entry types and positions, or one pixel of a frame painted off screen. Main's state
 * is static and shared by all tests, so reset restores the pool and display flags before each one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Main's world: the unit and the camera at (45056, 53248), on screen at (176, 208), the ground at
// world y 28672.
class EffectTest {
    /**
     * Same size as Main's screen; draw fills it black first, so any non-black pixel was painted
     * this frame.
     */
    private final BufferedImage screen = new BufferedImage(352, 416, BufferedImage.TYPE_INT_RGB);

    @BeforeEach
    void reset() {
        // Zeroing the count idles every entry without touching their index bits.
        Main.effectCount = 0;
        Main.showFollower = Main.showAim = true;
        Main.aimHidden = false;
        Main.columnTypes[5] = 0;
    }

    private static int count(int type) {
        var count = 0;
        for (var slot = 0; slot < Main.effectCount; slot++) {
            // The low 8 bits of state hold the type; bits 8-15 hold the slot index.
            if ((Main.effects[slot].state & 255) == type) {
                count++;
            }
        }
        return count;
    }

    // frames as the program runs them, ms apart, while an entry of the type is active
    private static void runWhile(int type, int ms) throws InterruptedException {
        // The 200-frame cap stops a test from looping forever on an entry that never ends.
        // Sleeping before each tick lets real time pass along with the ticked time, as it does in
        // the running program.
        for (var frame = 0; frame < 200 && count(type) > 0; frame++) {
            Thread.sleep(ms);
            Main.tick(ms);
        }
    }

    private boolean drawnAt(int x, int y) {
        Main.draw(screen.createGraphics());
        // The mask drops the alpha byte that getRGB returns, so black compares equal to 0.
        return (screen.getRGB(x, y) & 0xFFFFFF) != 0;
    }

    @Test
    void timedEmitterLaysItsBurstsWithinItsRadiusOnePerIntervalThenEnds() throws InterruptedException {
        final var start = Main.currentTime();
        Effect.spawnTimed(45056, 53248, 20, 10, 100, 20);
        runWhile(2, 5);
        // Ten bursts 20 ms apart, with the first at once, need nine gaps: at least 180 ms.
        assertTrue(Main.currentTime() - start >= 9 * 20);
        assertEquals(0, count(2));
        assertEquals(10, count(1));
        for (var slot = 0; slot < Main.effectCount; slot++) {
            final var burst = Main.effects[slot];
            // 101.5 * 256 = 25984 world units, which is the 100-pixel radius plus 1.5 pixels of
            // slack.
            assertTrue(Math.hypot(burst.posX - 45056, burst.posY - 53248) <= 101.5 * 256);
        }
    }

    @Test
    void burstLastsItsSpeedAndIsDrawnUntilThen() throws InterruptedException {
        Effect.spawnTimed(45056, 53248, 1, 1, 0, 0);
        runWhile(2, 2);
        final var burst = Main.effects[0];
        assertEquals(1, Main.effectCount);
        assertTrue(drawnAt(176, 208));
        // Advancing by the burst's speed less the time already counted in state's upper bits
        // brings progress to exactly 255 with the burst still active; one more millisecond ends
        // it.
        Main.tick(burst.speed - (burst.state >> 16));
        assertEquals(255, burst.getProgress());
        assertEquals(1, Main.effectCount);
        Main.tick(1);
        assertEquals(0, Main.effectCount);
    }

    @Test
    void packedEmitterSpreadsAroundItsBaseAngleAndMovesOnByItsDistance() throws InterruptedException {
        // base angle 128 is along +x; a spread of 1 keeps every burst on it
        Effect.spawnPacked(45056, 53248, 20, 2, 128, 1, 16, 0);
        runWhile(3, 2);
        assertEquals(2, count(1));
        // The two bursts are sorted by x; the second should sit 16 pixels (4096 units) further
        // along +x, and each must be within 16 units of its expected place.
        final var first = Math.min(Main.effects[0].posX, Main.effects[1].posX) - 45056;
        final var second = Math.max(Main.effects[0].posX, Main.effects[1].posX) - 45056 - 16 * 256;
        assertTrue(first >= 0 && first < 16 && second >= 0 && second < 16);
        assertEquals(53248, Main.effects[0].posY);
        assertEquals(53248, Main.effects[1].posY);
    }

    @Test
    void debrisFliesAtItsAngleBendsDownAndEndsWhenSlow() throws InterruptedException {
        // spread 1 gives the angle -1, just left of straight up
        Effect.spawnScattered(45056, 53248, 0, 0, 1, 0);
        final var debris = Main.effects[0];
        Main.tick(30);
        assertEquals(2500, debris.speed);
        // In 30 ms the debris rose more than 2400 units, about 9.4 pixels.
        assertTrue(debris.posY > 53248 + 2400);
        assertEquals(19, debris.angle);
        // With the camera unmoved, Main.fill maps world (x, y) to screen (x / 256, 416 - y / 256),
        // and the probe repeats that mapping.
        assertTrue(drawnAt((debris.posX >> 8), 416 - (debris.posY >> 8)));
        runWhile(8, 1);
        assertEquals(0, Main.effectCount);
    }

    @Test
    void debrisUnderTheGroundBounces() {
        Effect.spawnScattered(45056, 20480, 0, 0, 1, 0);
        Main.tick(30);
        // World y 20480 is under the ground at 28672, so one tick scales the speed by 220/256:
        // 2500 * 220 >> 8 = 2148.
        assertEquals(2500 * 220 >> 8, Main.effects[0].speed);
        assertEquals(90, Main.effects[0].angle);
    }

    @Test
    void markerLastsTwoHundredOrThreeHundredMilliseconds() {
        Effect.spawnMarker(45056, 53248, false);
        Effect.spawnMarker(45056, 53248, true);
        assertTrue(drawnAt(176, 208));
        Main.tick(200);
        assertEquals(2, Main.effectCount);
        // At 201 ms the small marker (timer 200) ends and the large one (timer 300) remains.
        Main.tick(1);
        assertEquals(1, Main.effectCount);
        assertEquals(300, Main.effects[0].timer);
        Main.tick(100);
        assertEquals(0, Main.effectCount);
    }

    @Test
    void followerKeepsToTheUnitsXAndShowsOnlyWhenOn() {
        Effect.spawnFollower(0, 53248);
        // A follower spawned at x 0 is at the unit's x 45056 after one tick.
        Main.tick(1);
        assertEquals(45056, Main.effects[0].posX);
        assertTrue(drawnAt(176, 208));
        Main.showFollower = false;
        assertFalse(drawnAt(176, 208));
        Main.tick(400);
        assertEquals(0, Main.effectCount);
    }

    @Test
    void waitSpriteShowsForFiveHundredMilliseconds() {
        Effect.spawnWait(45056, 53248);
        assertTrue(drawnAt(176, 208));
        Main.tick(250);
        // Halfway through its 500 ms, the wait sprite's progress is 128 of 255.
        assertEquals(128, Main.effects[0].getProgress());
        Main.tick(251);
        assertEquals(0, Main.effectCount);
    }

    @Test
    void aimMarkShowsOnlyWhenShownNotHiddenAndNotCovered() {
        // 40 pixels out from the unit along 90 degrees, the mark drawn 32 pixels back from there
        Effect.spawnAimed(90, 40);
        // A 30-second tick shows that the aim mark does not expire.
        Main.tick(30000);
        assertTrue(drawnAt(200, 207));
        assertEquals(215, Main.effects[0].posX);
        assertEquals(1, Main.effectCount);
        Main.aimHidden = true;
        assertFalse(drawnAt(200, 207));
        Main.aimHidden = false;
        Main.showAim = false;
        assertFalse(drawnAt(200, 207));
        Main.showAim = true;
        // Column 5 spans screen x 160-191 and so holds the unit at 176; type 7 there covers the
        // unit.
        Main.columnTypes[5] = 7;
        assertFalse(drawnAt(200, 207));
    }

    @Test
    void fullPoolDropsIdleTypesAndHandsOthersTheHighestIdleEntry() {
        for (var slot = 0; slot < 28; slot++) {
            Effect.spawnMarker(0, 0, false);
        }
        // Slots 28 and 29 take two waits; the third wait finds the pool full and is dropped.
        Effect.spawnWait(0, 0);
        Effect.spawnWait(0, 0);
        Effect.spawnWait(0, 0);
        assertEquals(2, count(7));
        // The follower takes slot 29 from a wait and keeps that slot's index bits.
        Effect.spawnFollower(0, 0);
        assertEquals(6, Main.effects[29].state & 255);
        assertEquals(29, Main.effects[29].state >> 8 & 255);
        assertEquals(7, Main.effects[28].state & 255);
        Effect.spawnFollower(0, 0);
        Effect.spawnFollower(0, 0);
        assertEquals(2, count(6));
        assertEquals(28, count(5));
    }

    @Test
    void everyEntryKeepsItsIndexAfterReleases() {
        for (var slot = 0; slot < 12; slot++) {
            // Slots 0, 3, 6 and 9 hold large markers; at 250 ms only those four remain, after the
            // eight small ones were released.
            Effect.spawnMarker(0, 0, slot % 3 == 0);
        }
        Main.tick(250);
        assertEquals(4, Main.effectCount);
        assertEquals(4, count(5));
        for (var slot = 0; slot < 30; slot++) {
            assertEquals(slot, Main.effects[slot].state >> 8 & 255);
        }
    }
}
