import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class Main {
    // the effect pool; the first effectCount entries are active
    public static final Effect[] effects = new Effect[30];
    public static int effectCount;

    // positions in world units (256 to a screen pixel); unitAngle is a heading in radians, 4096 = 1
    public static final int[] unitX = new int[16], unitY = new int[16], unitAngle = new int[16];
    // world units a second
    public static final int[] unitVelocityX = new int[16], unitVelocityY = new int[16];
    public static int currentUnit, focusUnit;
    // the world point shown at the screen's centre (176, 208) of a 352 x 416 screen
    public static int cameraX = 45056, cameraY = 53248;
    // columns 32 screen pixels wide along world x, heights in screen pixels; type 7 covers a unit
    public static int columnCount = 11;
    public static final int[] columnTypes = new int[11], columnHeights = new int[11];
    // the ground, a line through points in world units, x ascending
    public static final int[] terrainPointX = {0, 90112}, terrainPointY = {28672, 28672};
    public static int terrainPointCount = 2;
    public static boolean showFollower = true, showAim = true, aimHidden;

    // the Graphics being painted
    public static Graphics2D graphics;

    private static final long startTime = System.currentTimeMillis();
    private static int lastFrame;

    static {
        // bits 8-15 of entry i hold i
        for (var slot = 0; slot < effects.length; slot++) {
            effects[slot] = new Effect(slot);
        }
        // one unit, with the camera on it
        unitX[0] = cameraX;
        unitY[0] = cameraY;
    }

    public static void main(String[] args) {
        // Built on the event thread, where the Swing timer also fires, so tick and paint never
        // overlap.
        SwingUtilities.invokeLater(() -> {
            final var panel = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    draw((Graphics2D) g);
                }
            };
            panel.setPreferredSize(new Dimension(352, 416));
            final var frame = new JFrame("Effects");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(panel);
            frame.pack();
            frame.setVisible(true);

            // every kind once, around the unit
            Effect.spawnTimed(unitX[0] - 10240, unitY[0] + 10240, 8, 8, 24, 150);
            Effect.spawnPacked(unitX[0] + 2560, unitY[0] + 20480, 8, 8, 128, 64, 12, 120);
            Effect.spawnScattered(unitX[0], unitY[0], 0, 0, 64, 0);
            Effect.spawnMarker(unitX[0], unitY[0], true);
            Effect.spawnFollower(unitX[0], unitY[0] - 7680);
            Effect.spawnWait(unitX[0] + 10240, unitY[0]);
            Effect.spawnAimed(45, 60);

            lastFrame = currentTime();
            new Timer(30, event -> {
                final var now = currentTime();
                // The measured gap, not the nominal 30 ms, keeps lifetimes in real milliseconds
                // when a frame runs late.
                tick(now - lastFrame);
                lastFrame = now;
                panel.repaint();
            }).start();
        });
    }

    // one frame; from the last active entry down, since a release swaps the last active entry into
    // the slot that ends and a tick may append new entries
    static void tick(int delta) {
        // Counting down from effectCount - 1 also means entries appended during this pass wait for
        // the next frame.
        for (var slot = effectCount; --slot >= 0; ) {
            effects[slot].tick(delta);
        }
    }

    static void draw(Graphics2D g) {
        graphics = g;
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 352, 416);
        for (var slot = 0; slot < effectCount; slot++) {
            effects[slot].update();
        }
    }

    // 512 steps to a turn, 65536 = 1
    public static int sin(int angle) {
        // The mask keeps negative angles in range: sin(128) = 65536 and sin(-128) = sin(384) =
        // -65536.
        return (int) Math.round(Math.sin((angle & 511) * Math.PI / 256) * 65536);
    }

    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    public static int clamp(int value, int low, int high) {
        return max(low, min(high, value));
    }

    // 12-bit fixed point, 4096 = 1
    public static int fixedFraction(int numerator, int denominator) {
        // fixedFraction(1, 2) = 2048; the shift overflows once the numerator's magnitude reaches
        // 2^19, and a zero denominator throws ArithmeticException.
        return (numerator << 12) / denominator;
    }

    public static int fixedMul(int a, int b) {
        // The long product cannot overflow and the shift floors, so fixedMul(8192, 6144) = 12288
        // (2 x 1.5 = 3) and negative results round down.
        return (int) ((long) a * b >> 12);
    }

    public static int fixedDiv(int a, int b) {
        // fixedDiv(4096, 8192) = 2048; a zero b throws, and quotients beyond int range are
        // truncated by the cast.
        return (int) (((long) a << 12) / b);
    }

    // milliseconds since the program started
    public static int currentTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    // the index i with terrainPointX[i] <= x < terrainPointX[i + 1], or -1
    public static int findTerrainSegment(int x) {
        // Half-open on the right: with the starting points, x = 0 gives 0 and x = 90112 gives -1.
        for (var i = 0; i + 1 < terrainPointCount; i++) {
            if (terrainPointX[i] <= x && x < terrainPointX[i + 1]) {
                return i;
            }
        }
        return -1;
    }

    // Type 8 moves along sin(angle) * speed, so debris falls when its heading points down along
    // its speed: one half turn from straight up for a forward speed, none for a backward one.
    public static int driftAngle(int speed) {
        return speed < 0 ? 0 : 1;
    }

    // width is in tenths of a pixel: 3.2 for type 15's trail, 2 for type 16's aim mark
    public static void drawLine(int x1, int y1, int x2, int y2, int width, int rgb) {
        graphics.setColor(new Color(rgb));
        graphics.setStroke(new BasicStroke(width / 10f));
        graphics.drawLine(x1, y1, x2, y2);
    }

    // a disc of radius angle in the colour param, growing and fading over its life
    public static void drawBurst(Effect effect) {
        // OR-ing 0x808080 keeps every channel at least half bright, and the radius grows by
        // progress >> 5, at most 7 pixels.
        fill(effect, effect.angle + (effect.getProgress() >> 5), effect.param | 0x808080, 255 - effect.getProgress(), true);
    }

    // a disc of radius timer / 20 (10 small, 15 large), fading from the opacity speed
    public static void drawMarker(Effect effect) {
        fill(effect, effect.timer / 20, 0xFFFFFF, effect.speed * (255 - effect.getProgress()) / 255, true);
    }

    // a square of half side life / 10, fading
    public static void drawFollower(Effect effect) {
        fill(effect, effect.life / 10, 0xFFFF00, 255 - effect.getProgress(), false);
    }

    // a square that shrinks as the debris slows
    public static void drawDebris(Effect effect) {
        // A speed of 2500 gives half side 4, an 8 x 8 square; below 512 the size is 0 and nothing
        // shows.
        fill(effect, effect.speed >> 9, 0xA0A0A0, 255, false);
    }

    // The sprite art is missing: every index gets a blank 16 x 16 placeholder, fading.
    public static void drawSprite(Effect effect, int index) {
        fill(effect, 8, 0xC0C0C0, 255 - effect.getProgress(), false);
    }

    // a disc or a square around the effect's world position, turned to the screen
    private static void fill(Effect effect, int radius, int rgb, int alpha, boolean round) {
        // Alpha must lie in 0..255, since only its low byte survives the shift into bits 24-31.
        graphics.setColor(new Color(rgb & 0xFFFFFF | alpha << 24, true));
        // Shifting left 4 then right 12 divides by 256 with floor, and 45056 / 256 = 176 puts the
        // camera point at the centre; offsets of 2^27 or more overflow the shift.
        final var x = ((effect.posX - cameraX + 45056 << 4) >> 12) - radius;
        // World y grows upward, so it is flipped: posY = cameraY + 2560 lands at 208 - 10 = 198.
        final var y = ((53248 + cameraY - effect.posY << 4) >> 12) - radius;
        if (round) {
            graphics.fillOval(x, y, radius * 2, radius * 2);
        } else {
            graphics.fillRect(x, y, radius * 2, radius * 2);
        }
    }
}
