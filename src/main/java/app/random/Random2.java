package app.random;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Base type for random number sources.
 */
public abstract class Random2 {

    public abstract int nextBits();

    /**
     * Default instance, delegating to the platform implementation.
     */
    public static final DefaultRandom DEFAULT = new DefaultRandom(null);

    /**
     * Resolved once, during class initialization, from the platform support instance.
     */
    private static final Random2 defaultImpl = app.platform.PlatformSupport.instance.defaultRandom();

    /**
     * Returns the default implementation of Random.
     */
    public static final Random2 getDefault() {
        return defaultImpl;
    }

    /**
     * Every call delegates to getDefault(), so all instances share the single platform source.
     */
    public static final class DefaultRandom extends Random2 implements Serializable {
        private DefaultRandom(){}

        /**
         * The marker is never read; this constructor only delegates to the private one.
         */
        public DefaultRandom(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public int nextBits() {
            return getDefault().nextBits();
        }
    }
}
