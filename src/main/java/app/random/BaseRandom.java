package app.random;

import java.util.Random;

/** A {@link Random2} whose bits come from the {@link Random} that {@link #getRandom()} supplies. */
public abstract class BaseRandom extends Random2 {

    public abstract Random getRandom();

    @Override
    public int nextBits() {
        return getRandom().nextInt();
    }
}
