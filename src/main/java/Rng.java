import java.util.Random;

public final class Rng {
    /**
     * Unseeded, so the sequence differs between runs and tests can only bound random results.
     */
    private static final Random random = new Random();

    // a random int over the whole int range, negative values included
    public static int next() {
        return random.nextInt();
    }
}
