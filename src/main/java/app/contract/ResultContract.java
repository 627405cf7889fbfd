package app.contract;

import android.content.Context;
import android.content.Intent;

import m6.g_2;

public abstract class ResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);

    public Result<O> getSynchronousResult(Context context, I input) {
        g_2.e(context, "context");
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
