/*
 * Base for a launch contract: createIntent builds the Intent that starts another activity for an
 * input I, and parseResult turns that activity's result code and data into an output O.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);

    public Result<O> getSynchronousResult(Context context, I input) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null return means no immediate answer is available, so the caller must launch;
        // subclasses override this to skip the launch.
        return null;
    }

    public static final class Result<T> {
        private final T value;

        public Result(T value) {
            this.value = value;
        }

        public final T getValue() {
            return value;
        }
    }
}
