/*
 * Launches an activity from an Intent the caller has already built and hands back its result code
 * and data as an ActivityResult, without interpreting either. It keeps the base class's null
 * synchronous result, so every use goes through a real launch.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IntentResultContract extends ResultContract<Intent, ActivityResult> {
    public static final IntentResultFactory Factory = new IntentResultFactory(null);

    public static final class IntentResultFactory {
        private IntentResultFactory() {
        }

        public IntentResultFactory(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public Intent createIntent(Context context, Intent input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // The input is returned unchanged, so every extra and flag the caller set reaches the
        // launched activity.
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }
}
