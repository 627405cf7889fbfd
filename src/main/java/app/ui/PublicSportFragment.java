/*
 * Shows the list of spot files and the controls of the shared MusicPlayer singleton. onCreateView
 * binds the views, restores the labels if the player is already playing, then deletes files in the
 * PublicSpot folder that AppDataStore no longer lists, and finally calls setupListeners. Tracks
 * can be added to or removed from the player only while it is not playing. The player listener
 * keeps the count, name and play button in step with the player, and onStopped rebuilds the list.
 * refreshProgress polls the player once a second on the main thread, while the autoUpdate flag is
 * true and the player is playing.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.data.AppDataStore;
import spot.SportFileItem;
import app.player.MusicPlayer;
import app.player.MusicPlayerListener;
import app.settings.LongLog;
import app.spot.SpotAdapter;
import app.util.ToastUtil;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PublicSportFragment extends Fragment {

    private LinearLayout mediaLayout;
    private MusicPlayer player;
    /**
     * Bound to the main looper, so each delayed refreshProgress runs on the UI thread and may
     * touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView countView, nameView, timeView;
    private SeekBar seekBar;
    private Button playPauseButton;

    private RecyclerView recyclerView;
    /**
     * Cleared while the user drags the seek bar so the one-second poll does not overwrite the
     * drag, and set again on release.
     */
    private boolean autoUpdate = true;
    private SwipeRefreshLayout swipeRefreshLayout;

    // Deletes files in the public spot folder that are no longer listed in the data store.
    private void deleteUnlistedFiles() {
        if (getContext() == null) return;
        List<String> fileNames = new ArrayList<>();
        // Only file names are kept; a file on disk survives when its bare name matches any listed
        // item, whatever its path.
        for (SportFileItem item : AppDataStore.getInstance().getSpots().items) {
            fileNames.add(item.fileName);
        }
        File dir = getContext().getExternalFilesDir("PublicSpot");
        // listFiles returns null when the directory cannot be read, so that case and an empty
        // folder both skip deletion.
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!fileNames.contains(file.getName())) {
                    if (file.delete()) {
                        LongLog.logLong("Del FOLDER_PUBLIC: " + file.getName());
                    }
                }
            }
        }
        // Clearing the spinner here is also what ends a swipe refresh, since the swipe listener
        // calls this method directly.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Turns the spinner on, prunes the folder (which turns it off again), then swaps in a fresh
     * SpotAdapter so the rows reflect the current data.
     */
    private void loadList() {
        swipeRefreshLayout.setRefreshing(true);
        deleteUnlistedFiles();
        recyclerView.setAdapter(new SpotAdapter(this));
        ToastUtil.showMessage(recyclerView, "มีอัปเดทสปอต สำเร็จ!", 1, false);
    }

    private void onPlayPauseClick(View v) {
        // With no tracks added, play and pause do nothing and a warning is shown instead.
        if (player.getTrackCount() > 0) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        } else {
            ToastUtil.showWarning(v, "กรุณาเพิ่มไฟล์สปอตก่อน ลงในเครื่องเล่นก่อนค่ะ!", 3, true);
        }
    }

    private void setupListeners() {
        playPauseButton.setOnClickListener(this::onPlayPauseClick);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean f) {}
            @Override public void onStartTrackingTouch(SeekBar s) { autoUpdate = false; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                autoUpdate = true;
                // The maximum is read again before seeking, because the duration may have changed
                // since the bar was last set up.
                seekBar.setMax(player.getDuration());
                player.seekTo(s.getProgress());
                timeView.setText(getRemainingTimeText());
                // autoUpdate is true again at this point, so this call restarts the one-second
                // poll that stopped during the drag.
                refreshProgress();
            }
        });

        player.setListener(new MusicPlayerListener() {
            @Override public void onTrackChanged(String name) {
                countView.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", player.getCurrentIndex(), player.getTrackCount()));
                nameView.setText(name);
            }

            @Override public void onTrackStarted() {
                countView.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", player.getCurrentIndex(), player.getTrackCount()));
                playPauseButton.setBackgroundResource(player.isPlaying() ? R.drawable.music_pause : R.drawable.music_play);
                nameView.setText(player.getCurrentName());
                nameView.setSelected(true);
                seekBar.setMax(player.getDuration());
                refreshProgress();
            }

            @Override public void onStopped() {
                nameView.setText("");
                playPauseButton.setBackgroundResource(R.drawable.music_play);
                countView.setText(String.format(Locale.getDefault(), "เพลงที่เล่นจำนวน %d สปอต", player.getTrackCount()));
                // Rebuilding the adapter here redraws every row after playback ends.
                showList();
                seekBar.setProgress(0);
                timeView.setText("");
            }

            @Override public void onStateChanged() {
                nameView.setText(player.getCurrentName());
                countView.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", player.getCurrentIndex(), player.getTrackCount()));
                playPauseButton.setBackgroundResource(player.isPlaying() ? R.drawable.music_pause : R.drawable.music_play);
            }
        });

        mediaLayout.setVisibility(View.VISIBLE);
        // Posting defers the slide until after layout, when getHeight returns the measured height,
        // so the panel starts one full height down and moves to 0.
        mediaLayout.post(this::animateMediaLayoutInDelayed);
    }

    // Updates the seek bar and remaining time, repeating every second while playing.
    private void refreshProgress() {
        // A delayed run can fire after the view or activity is gone, so it stops quietly instead
        // of touching views.
        if (seekBar == null || getActivity() == null) return;
        int position = player.getCurrentPosition();
        seekBar.setProgress(position);
        seekBar.setMax(player.getDuration());
        timeView.setText(getRemainingTimeText());

        // Each run posts at most one follow-up, so the loop ends on its own once the player pauses
        // or the user starts dragging.
        if (autoUpdate && player.isPlaying()) {
            handler.postDelayed(this::refreshProgress, 1000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_sprot_public, container, false);
        view.findViewById(R.id.back_home_private).setOnClickListener(this::openHome);
        player = MusicPlayer.getInstance();
        mediaLayout = view.findViewById(R.id.media_layout);
        countView = view.findViewById(R.id.count_music);
        nameView = view.findViewById(R.id.name_music);
        timeView = view.findViewById(R.id.time_music);
        seekBar = view.findViewById(R.id.progress_music_ui);
        playPauseButton = view.findViewById(R.id.btn_play_pause);
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameView.setSingleLine(true);
        nameView.setMarqueeRepeatLimit(-1);
        // The maximum is set before any restored progress, so a progress value is not clamped
        // against a stale max.
        seekBar.setMax(player.getDuration());
        if (player.isPlaying()) {
            countView.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", player.getCurrentIndex(), player.getTrackCount()));
            nameView.setText(player.getCurrentName());
            nameView.setSelected(true);
            playPauseButton.setBackgroundResource(R.drawable.music_pause);
            refreshProgress();
        }
        view.findViewById(R.id.btn_stop).setOnClickListener(this::stopPlayback);
        swipeRefreshLayout = view.findViewById(R.id.refresh_private);
        // A swipe only prunes files and clears the spinner; it does not rebuild the adapter.
        swipeRefreshLayout.setOnRefreshListener(this::deleteUnlistedFiles);
        recyclerView = view.findViewById(R.id.list_sport);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new SpotAdapter(this));
        swipeRefreshLayout.setRefreshing(false);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(600);
        animator.start();
        // Must run after swipeRefreshLayout is assigned, because the method ends by clearing its
        // spinner.
        deleteUnlistedFiles();
        setupListeners();
        return view;
    }

    /**
     * Toggles a track only while stopped. For an item not yet added, the item is added and the row
     * gets a translucent red tint (alpha 50 of 255); selecting it again removes it, clears the
     * name and time labels, and makes the row transparent. The count label shows the new total
     * either way.
     */
    public void onSongSelected(View v, String item) {
        if (!player.isPlaying()) {
            player.toggleTrack(item);
            if(!player.containsTrack(item)) {
                nameView.setText("");
            }
            if (!player.containsTrack(item)) {
                timeView.setText("");
            }
            v.setBackgroundColor(player.containsTrack(item) ? Color.argb(50, 255, 0, 0) : Color.TRANSPARENT);
            countView.setText(String.format(Locale.getDefault(), "เพลงที่เล่นจำนวน %d สปอต", player.getTrackCount()));
            return;
        }
        ToastUtil.showWarning(getView(), "หยุดเเล่นก่อนถึงเพิ่มเพลงได้ค่ะ!", 5, true);
    }

    public boolean isSongSelected(String item) {
        return player.containsTrack(item);
    }

    /**
     * Splits milliseconds into hours and the leftover minutes and seconds, dropping the hour part
     * when it is zero. For 3,725,000 ms: 1 hour, 62 − 60 = 2 minutes, 3725 − 3720 = 5 seconds,
     * giving "01:02:05". For 95,000 ms the result is "01:35".
     */
    public String formatTime(int millis) {
        String hours = String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toHours(millis));
        String minutes = String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)));
        String seconds = String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        return hours.equals("00") ? minutes + ":" + seconds : hours + ":" + minutes + ":" + seconds;
    }

    private String getRemainingTimeText() {
        // Shows the time left, not the time played: with a duration of 180,000 and a position of
        // 45,000, the label gets 135,000 ms, shown as "02:15".
        return "เวลา: " + formatTime(player.getDuration() - player.getCurrentPosition()) + " น.";
    }

    private void openHome(View v) {
        if (getActivity() != null) ((MainActivity) getActivity()).switchFragment(new MenuFragment());
    }

    private void stopPlayback(View v) {
        player.stop();
    }

    private void animateMediaLayoutIn() {
        ObjectAnimator.ofFloat(mediaLayout, "translationY", mediaLayout.getHeight(), 0f).setDuration(600).start();
    }

    private void animateMediaLayoutInDelayed() {
        ObjectAnimator.ofFloat(mediaLayout, "translationY", mediaLayout.getHeight(), 0f).setDuration(600).start();
    }

    /**
     * Acts only once onCreateView has set an adapter. Posting defers loadList to the UI queue
     * instead of running it inside the caller.
     */
    public void scheduleListReload() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.post(this::loadList);
        }
    }

    public void showList() {
        recyclerView.setAdapter(new SpotAdapter(this));
        // When the panel is already visible, the list is still rebuilt, but the slide-in is
        // skipped so it does not replay.
        if (mediaLayout.getVisibility() == View.VISIBLE) return;
        mediaLayout.setVisibility(View.VISIBLE);
        mediaLayout.post(this::animateMediaLayoutIn);
    }
}
