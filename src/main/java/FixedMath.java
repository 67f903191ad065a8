/**
 * 16.16 fixed-point arithmetic: 65536 is 1.0. Products and quotients go through long, where an
 * int would overflow.
 */
final class FixedMath {

    private FixedMath() {
    }

    static int mul(final int a, final int b) {
        // Example: 1.5 (98304) times 2.0 (131072) is 12884901888, and shifting right by 16 gives
        // 196608, which is 3.0.
        return (int) ((long) a * b >> 16);
    }

    static int div(final int a, final int b) {
        // Example: 1.0 / 4.0 is 4294967296 / 262144 = 16384, which is 0.25; a b of 0 throws
        // ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    /**
     * The root of a 16.16 value is the integer root of the value shifted up by 16 more bits.
     */
    static int sqrt(final int a) {
        // Example: 4.0 is 262144, and shifted up it becomes 2^34, whose root 131072 is 2.0.
        return (int) Math.sqrt((double) ((long) a << 16));
    }
}
