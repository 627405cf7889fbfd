package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import m6.e_2;
import m6.g_2;

public final class IntentResultContract extends ResultContract<Intent, ActivityResult> {
    public static final IntentResultFactory Factory = new IntentResultFactory(null);

    public static final class IntentResultFactory {
        private IntentResultFactory() {
        }

        public IntentResultFactory(e_2 marker) {
            this();
        }
    }

    @Override
    public Intent createIntent(Context context, Intent input) {
        g_2.e(context, "context");
        g_2.e(input, "input");
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }
}
