/*
 * Checks that the default random source keeps one Random per thread: repeated calls on a thread
 * return the same object and another thread gets its own. Also checks that eight draws are not all
 * equal.
 */
package app.random;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class Random2Test {

    @Test
    public void defaultDrawsFromOneRandomPerThread() throws Exception {
        BaseRandom source = (BaseRandom) Random2.getDefault();
        assertSame(source.getRandom(), source.getRandom());
        Random[] other = new Random[1];
        Thread thread = new Thread(() -> other[0] = source.getRandom());
        thread.start();
        thread.join();
        assertNotSame(source.getRandom(), other[0]);
        Set<Integer> draws = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            draws.add(Random2.DEFAULT.nextBits());
        }
        assertTrue(draws.size() > 1);
    }
}
