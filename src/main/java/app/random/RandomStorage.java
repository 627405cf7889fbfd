package app.random;

import java.util.Random;

/** Holds one {@link Random} per thread, made on the thread's first use. */
final class RandomStorage extends ThreadLocal<Random> {

    @Override
    protected Random initialValue() {
        return new Random();
    }
}
