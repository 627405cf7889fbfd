/*
 * Asks for a set of runtime permissions and reports, for each permission, whether it was granted.
 * getSynchronousResult runs first and answers without any dialog in two cases: an empty request
 * gives an empty map, and a request whose permissions are all already granted gives a map of all
 * true. Otherwise it returns null, and the caller falls back to createIntent. parseResult then
 * pairs the permission names that come back with their grant codes. The static Factory builds the
 * request Intent, and createIntent uses it, so the extras the Intent carries match what
 * parseResult reads back.
 */
package app.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class PermissionContract extends ResultContract<String[], Map<String, Boolean>> {
    public static final PermissionIntentFactory Factory = new PermissionIntentFactory(null);

    public static final class PermissionIntentFactory {
        private PermissionIntentFactory() {
        }

        public PermissionIntentFactory(DefaultConstructorMarker marker) {
            this();
        }

        public final Intent createIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            // The permission names go out in the same string-array extra key that parseResult
            // later reads, so the request and the reply use matching keys.
            Intent putExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            Intrinsics.checkNotNullExpressionValue(putExtra, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
            return putExtra;
        }
    }

    @Override
    public ResultContract.Result<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        if (input.length == 0) {
            return new ResultContract.Result<>(MapsKt.emptyMap());
        }
        boolean allGranted = true;
        // Stops at the first permission that is not yet granted, because one missing grant is
        // enough to need the dialog.
        for (String permission : input) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        // Only answer synchronously when every permission is already granted
        if (!allGranted) {
            return null;
        }
        // The capacity is the Kotlin map capacity for the input size, but never below 16; for
        // example, three permissions give a capacity of 4, which is raised to 16.
        Map grantedMap = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16));
        // The LinkedHashMap keeps the input order, and a duplicate name ends up as a single entry.
        for (String permission : input) {
            Pair pair = TuplesKt.to(permission, Boolean.TRUE);
            grantedMap.put(pair.getFirst(), pair.getSecond());
        }
        return new ResultContract.Result<>(grantedMap);
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A cancelled or failed return gives an empty map rather than entries marked false, so it
        // looks the same as an empty request.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (intArrayExtra == null || stringArrayExtra == null) {
            return MapsKt.emptyMap();
        }
        ArrayList grantedList = new ArrayList(intArrayExtra.length);
        for (int grantResult : intArrayExtra) {
            grantedList.add(grantResult == PackageManager.PERMISSION_GRANTED);
        }
        // Null names are dropped before pairing, and zip stops at the shorter of the two lists, so
        // any name or code without a partner is ignored. toMap keeps the last value for a repeated
        // name. For example, names [A, B] with codes [0, -1] give A→true and B→false.
        return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(stringArrayExtra), grantedList));
    }

    @Override
    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return Factory.createIntent(input);
    }
}
