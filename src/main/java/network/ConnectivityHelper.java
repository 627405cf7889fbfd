/*
 * Answers network questions for the app through one shared, lazily created instance. init stores
 * the context weakly, and each check gets the ConnectivityManager from it on demand, then reads
 * the capabilities of the active network. isReady needs both link speeds above 100 kbps, while
 * isConnected needs one of four transport types. Both return false once the context has been
 * collected or no capabilities are reported.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.lang.ref.WeakReference;

public class ConnectivityHelper {
    /**
     * Held weakly so the helper does not keep the context alive. init must be called before
     * either check.
     */
    private WeakReference<Context> contextRef;
    /**
     * Created on the first getInstance call and then reused.
     */
    private static ConnectivityHelper instance;

    public static ConnectivityHelper getInstance() {
        if (instance == null) {
            instance = new ConnectivityHelper();
        }
        return instance;
    }

    public boolean isReady() {
        // False once the stored context has been garbage collected.
        if (contextRef.get() == null) return false;
        ConnectivityManager connectivityManager = ((ConnectivityManager) contextRef.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (capabilities == null) return false;
        // Strictly above 100 kbps each way: a downstream of exactly 100 makes this false.
        return capabilities.getLinkDownstreamBandwidthKbps() > 100
                && capabilities.getLinkUpstreamBandwidthKbps() > 100;
    }

    public boolean isConnected() {
        if (contextRef.get() == null) return false;
        ConnectivityManager connectivityManager = ((ConnectivityManager) contextRef.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null) {
                // Any one of cellular, Wi-Fi, Ethernet or VPN is enough.
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
        }
        return false;
    }

    public void init(Context context) {
        // Each call replaces the stored context.
        this.contextRef = new WeakReference<>(context);
    }
}
