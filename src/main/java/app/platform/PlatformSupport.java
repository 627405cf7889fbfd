package app.platform;

import app.random.Random2;
import app.random.RandomImpl;

/** Platform services, such as the default random source; one shared instance. */
public class PlatformSupport {
    public static final PlatformSupport instance = new PlatformSupport();

    /** The random source behind {@link Random2#getDefault()}: a per-thread {@link java.util.Random}. */
    public Random2 defaultRandom() {
        return new RandomImpl();
    }
}
