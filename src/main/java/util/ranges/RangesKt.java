/*
 * Static int and long min/max helpers plus a builder for descending progressions.
 */
package util.ranges;

import kotlin.ranges.IntProgression;

class RangesKt {
    public static int maxInt(int a, int b) {
        return a >= b ? a : b;
    }

    public static long maxLong(long a, long b) {
        return a >= b ? a : b;
    }

    public static int minInt(int a, int b) {
        return a <= b ? a : b;
    }

    public static long minLong(long a, long b) {
        return a <= b ? a : b;
    }

    /**
     * Uses step -1, so downTo(5, 2) describes 5, 4, 3, 2.
     */
    public static IntProgression downTo(int a, int b) {
        return IntProgression.Companion.fromClosedRange(a, b, -1);
    }
}
