package app.contract;

import android.content.Context;
import android.content.Intent;

import b6.j_2;
import b6.n_2;

import c6.w_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import m6.e_2;
import m6.g_2;

import p6.d_2;

public final class PermissionContract extends ResultContract<String[], Map<String, Boolean>> {
    public static final PermissionIntentFactory Factory = new PermissionIntentFactory(null);

    public static final class PermissionIntentFactory {
        private PermissionIntentFactory() {
        }

        public PermissionIntentFactory(e_2 marker) {
            this();
        }

        public final Intent createIntent(String[] input) {
            g_2.e(input, "input");
            Intent putExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            g_2.d(putExtra, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
            return putExtra;
        }
    }

    @Override
    public ResultContract.Result<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        g_2.e(context, "context");
        g_2.e(input, "input");
        if (input.length == 0) {
            return new ResultContract.Result<>(w_2.d());
        }
        boolean allGranted = true;
        for (String permission : input) {
            if (androidx.core.content.a_2.a(context, permission) != 0) {
                allGranted = false;
                break;
            }
        }
        // Only answer synchronously when every permission is already granted
        if (!allGranted) {
            return null;
        }
        Map grantedMap = new LinkedHashMap(d_2.a(w_2.a(input.length), 16));
        for (String permission : input) {
            j_2 pair = n_2.a(permission, Boolean.TRUE);
            grantedMap.put(pair.c(), pair.d());
        }
        return new ResultContract.Result<>(grantedMap);
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        if (resultCode != -1) {
            return w_2.d();
        }
        if (intent == null) {
            return w_2.d();
        }
        String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (intArrayExtra == null || stringArrayExtra == null) {
            return w_2.d();
        }
        ArrayList grantedList = new ArrayList(intArrayExtra.length);
        for (int grantResult : intArrayExtra) {
            grantedList.add(grantResult == 0);
        }
        return w_2.g(c6.g_2.m(c6.a_2.d(stringArrayExtra), grantedList));
    }

    @Override
    public Intent createIntent(Context context, String[] input) {
        g_2.e(context, "context");
        g_2.e(input, "input");
        return Factory.createIntent(input);
    }
}
