/*
 * Checks that IntRange holds both its bounds, that every empty range equals any other empty range
 * with the same hash, and that IntProgressionIterator yields each stepped value up to its last one
 * and then throws.
 */
package util.ranges;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class IntRangeTest {

    @Test
    public void rangeHoldsItsBoundsAndAllEmptyRangesAreEqual() {
        IntRange range = new IntRange(2, 5);
        assertTrue(range.contains(2) && range.contains(5));
        assertFalse(range.contains(1) || range.contains(6));
        assertEquals(new IntRange(2, 5), range);
        assertNotEquals(new IntRange(2, 6), range);
        // A first bound above the last makes the range empty, so 3..2 and 5..1 must compare equal.
        IntRange empty = new IntRange(3, 2);
        assertTrue(empty.isEmpty());
        assertFalse(empty.contains(3));
        assertEquals(new IntRange(5, 1), empty);
        assertEquals(new IntRange(5, 1).hashCode(), empty.hashCode());
    }

    @Test
    public void iteratorStopsAtLastThenThrows() {
        // Stepping by -2 from 5 reaches 3 and then 1.
        IntProgressionIterator down = new IntProgressionIterator(5, 1, -2);
        List<Integer> seen = new ArrayList<>();
        while (down.hasNext()) {
            seen.add(down.nextInt());
        }
        assertEquals(Arrays.asList(5, 3, 1), seen);
        assertThrows(NoSuchElementException.class, down::nextInt);
        // Start 3 already lies past end 1 for step +1.
        IntProgressionIterator empty = new IntProgressionIterator(3, 1, 1);
        assertFalse(empty.hasNext());
        assertThrows(NoSuchElementException.class, empty::nextInt);
    }
}
