/*
 * Iterates an int progression from first to last by step, yielding primitive ints. Emptiness is
 * decided once in the constructor. nextInt returns the stored value and adds step until that value
 * equals last, then clears the flag so a further call throws.
 */
package util.ranges;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    private final int end;
    private boolean hasNextFlag;
    private int nextValue;
    private final int step;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean z = true;
        if (step > 0) {
            if (first > last) {
                z = false;
            }
        } else if (first < last) {
            z = false;
        }
        this.hasNextFlag = z;
        // An empty progression parks nextValue on end, so the first nextInt takes the end branch
        // and throws.
        this.nextValue = !z ? this.end : first;
    }

    @Override
    public boolean hasNext() {
        return this.hasNextFlag;
    }

    @Override
    public int nextInt() {
        int value = this.nextValue;
        if (value == this.end) {
            if (hasNextFlag) {
                this.hasNextFlag = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.nextValue = this.step + value;
        }
        return value;
    }
}
