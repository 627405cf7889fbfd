package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

/** Supplies its {@link Random} from {@code implStorage}. */
public final class RandomImpl extends BaseRandom {
    private final RandomStorage implStorage = new RandomStorage();

    @Override
    public Random getRandom() {
        Object obj = implStorage.get();
        // Fails with the expression text if storage returns null, before the cast is attempted.
        Intrinsics.checkNotNullExpressionValue(obj, "implStorage.get()");
        return (java.util.Random) obj;
    }
}
