package app.ui;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import java.util.Locale;

import app.player.MusicPlayer;
import app.player.MusicPlayerListener;

/**
 * Now-playing screen for online spots. OnlineFragment opens it once an online track starts, and
 * back returns there while the queue has tracks. It shows the playing spot, its place in the queue
 * and whether location is on. refresh() runs when the location prompt comes back OK, refreshList()
 * after a project update arrives over the socket.
 */
public class OnlinePlayingFragment extends Fragment {
    private TextView nameText, countText;
    private ImageView locationIcon;

    public OnlinePlayingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_online_playing, container, false);
        nameText = view.findViewById(R.id.online_playing_name);
        countText = view.findViewById(R.id.online_playing_count);
        locationIcon = view.findViewById(R.id.online_playing_location);

        // The player is a singleton, so this replaces OnlineFragment's listener until that screen
        // is built again.
        MusicPlayer.getInstance().setListener(new MusicPlayerListener() {
            @Override
            public void onStateChanged() {
                showTrack();
            }

            @Override
            public void onStopped() {
                showTrack();
            }

            @Override
            public void onTrackChanged(String name) {
                showTrack();
            }

            @Override
            public void onTrackStarted() {
                showTrack();
            }
        });
        showTrack();
        // With location off, the system prompt is opened; its OK result comes back as refresh().
        if (!showLocationState() && getActivity() != null) {
            ((MainActivity) getActivity()).requestLocationSettings();
        }
        return view;
    }

    public void refresh() {
        if (locationIcon == null) return;
        locationIcon.post(this::showLocationState);
    }

    /**
     * May be called from the socket thread, so the update is posted.
     */
    public void refreshList() {
        if (nameText == null) return;
        nameText.post(this::showTrack);
    }

    private void showTrack() {
        MusicPlayer player = MusicPlayer.getInstance();
        nameText.setText(player.getCurrentName());
        countText.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", player.getCurrentIndex(), player.getTrackCount()));
    }

    /**
     * Sets the icon and returns whether the GPS provider is on. Detached, it does nothing.
     */
    private boolean showLocationState() {
        if (getActivity() == null) return false;
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        locationIcon.setImageResource(enabled ? R.drawable.ic_baseline_share_location_24 : R.drawable.ic_baseline_gps_c);
        return enabled;
    }
}
