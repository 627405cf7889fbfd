package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

/** Supplies its {@link Random} from {@code implStorage}. */
public final class RandomImpl extends BaseRandom {
    private final RandomStorage implStorage = new RandomStorage();

    @Override
    public Random getRandom() {
        Random obj = implStorage.get();
        // Fails with the expression text if storage returns null.
        Intrinsics.checkNotNullExpressionValue(obj, "implStorage.get()");
        return obj;
    }
}
