package unnamed;

/**
 * Angle helpers for angles of 2^24 per radian, where a full turn is 105414357.
 */
public final class FixedPointMath {
    /**
     * 2 * pi * 2^24 rounded down: 6.2831853 * 16777216 = 105414357.4.
     */
    private static final int FULL_TURN = 105414357;

    /**
     * Entry i is sin(i / 256) scaled by 32768 and kept within short, for a full turn of 1609 entries.
     */
    public static final short[] sineTable = new short[1609];

    static {
        for (int i = 0; i < sineTable.length; ++i) {
            // sin(pi / 2) * 32768 rounds to 32768, one past short's maximum, so it is clamped to
            // 32767.
            sineTable[i] = (short) Math.min(32767, Math.round(Math.sin(i / 256.0) * 32768.0));
        }
    }

    public static int normalizeAngle(int angle) {
        // Java's % keeps the dividend's sign, so a negative remainder needs one full turn added
        // back.
        angle %= FULL_TURN;
        return angle < 0 ? angle + FULL_TURN : angle;
    }

    /**
     * b - a brought into (-pi, pi].
     */
    public static int angleDifference(int a, int b) {
        int difference = normalizeAngle(b - a);
        // A normalized difference of 60000000 is over half a turn and comes back as -45414357.
        return difference > FULL_TURN / 2 ? difference - FULL_TURN : difference;
    }

    public static int fixedDivide(int a, int b) {
        // The shift is done in long so a << 12 cannot overflow; b of zero throws
        // ArithmeticException. With a = 8192 and b = 4096 the result is 8192, which is 2.0.
        return (int) (((long) a << 12) / b);
    }
}
