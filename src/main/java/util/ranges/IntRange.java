/*
 * Closed int range with step 1, built on IntProgression, that adds membership tests and value
 * equality in which every empty range counts as equal.
 */
package util.ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

final public class IntRange extends IntProgression {
    public static final Companion Companion = new Companion(null);
    /**
     * 1..0 is empty because first exceeds last.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public boolean contains(int value) {
        return getFirst() <= value && value <= getLast();
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Bounds are compared only when at least one side is non-empty, so 3..2 equals 5..1.
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                if (!(getFirst() == ((IntRange) other).getFirst() && getLast() == ((IntRange) other).getLast())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // All empty ranges hash to -1, which matches equals; otherwise 2..5 gives 2*31+5 = 67.
        if (isEmpty()) {
            return -1;
        }
        return (getFirst() * 31) + getLast();
    }

    @Override
    public String toString() {
        return getFirst() + ".." + getLast();
    }
}
