/*
 * Screen for playing private spot audio files. It binds the shared MusicPlayer singleton to a name
 * label, a counter, a seek bar and a play/pause button, and it lists files through
 * SpotListAdapter. It also deletes files in the PrivateSpot folder that no stored entry names.
 * onCreateView wires the views, prunes files, then installs the listeners, and the player's
 * callbacks keep the labels current. updateProgress polls the position once a second while
 * playback runs and the seek bar isn't being dragged, and isSelected and selectSong let callers
 * test and toggle tracks in the player's playlist.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import app.player.MusicPlayer;
import app.player.MusicPlayerListener;

import app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.settings.LongLog;

import app.spot.SpotListAdapter;

import model.Category;
import data.CategoryRepository;
import model.SpotEntry;

import spot.SportFileItem;
import spot.PrivateSpotStore;

public class SportPrivateFragment extends Fragment {
    /**
     * Bound to the main looper, so the delayed progress updates run on the UI thread, where the
     * views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView nameText, timeText, countText;
    private SeekBar progressBar;
    private Button playPauseButton;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MusicPlayer musicPlayer;
    /**
     * Cleared while the user drags the seek bar so polling stops overwriting the thumb, and set
     * again when the drag ends.
     */
    private boolean autoRefresh  = true;

    /**
     * Shows the remaining time as duration minus position; for example, 200000 and 65000 ms give
     * 135000 ms, which is formatted as 02:15.
     */
    private String buildTimeLabel() {
        return "เวลา: " + formatDuration(musicPlayer.getDuration() - musicPlayer.getCurrentPosition()) + " น.";
    }


    private void updateProgress() {
        // Returns early once the seek bar or activity is gone, which also ends the polling chain.
        if (progressBar == null || getActivity() == null) {
            return;
        }
        progressBar.setProgress(musicPlayer.getCurrentPosition());
        progressBar.setMax(musicPlayer.getDuration());
        timeText.setText(buildTimeLabel());

        // Reschedules itself every 1000 ms. The chain stops when playback stops or a drag starts,
        // and onStopTrackingTouch or onTrackStarted restart it.
        if (autoRefresh && musicPlayer.isPlaying()) {
            handler.postDelayed(this::updateProgress, 1000);
        }
    }

    private void setupListeners() {
        playPauseButton.setOnClickListener(this::onPlayPauseClick);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            public void onStopTrackingTouch(SeekBar seekBar) {
                autoRefresh = true;
                // The dragged progress is taken as a position in milliseconds, the same unit as
                // the duration used for the max.
                progressBar.setMax(musicPlayer.getDuration());
                musicPlayer.seekTo(seekBar.getProgress());
                timeText.setText(buildTimeLabel());
                // Restarts the polling loop that onStartTrackingTouch paused.
                updateProgress();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                autoRefresh = false;
            }
        });

        musicPlayer.setListener(new MusicPlayerListener() {
            @Override
            public void onStateChanged() {
                nameText.setText(musicPlayer.getCurrentName());
                // The counter shows the player's current index over its track count.
                countText.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", musicPlayer.getCurrentIndex(), musicPlayer.getTrackCount()));
                playPauseButton.setBackgroundResource(musicPlayer.isPlaying() ? R.drawable.music_pause : R.drawable.music_play);
            }

            @Override
            public void onStopped() {
                nameText.setText("");
                playPauseButton.setBackgroundResource(R.drawable.music_play);
                countText.setText(String.format(Locale.getDefault(), "เพลงที่เล่นจำนวน %d สปอต", musicPlayer.getTrackCount()));
                progressBar.setProgress(0);
                timeText.setText("");
                // A fresh adapter rebinds every row after playback stops.
                recyclerView.setAdapter(new SpotListAdapter(SportPrivateFragment.this));
            }

            @Override
            public void onTrackChanged(String name) {
                countText.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", musicPlayer.getCurrentIndex(), musicPlayer.getTrackCount()));
                nameText.setText(name);
            }

            @Override
            public void onTrackStarted() {
                countText.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", musicPlayer.getCurrentIndex(), musicPlayer.getTrackCount()));
                playPauseButton.setBackgroundResource(musicPlayer.isPlaying() ? R.drawable.music_pause : R.drawable.music_play);
                nameText.setText(musicPlayer.getCurrentName());
                // The text view must be selected for the marquee set up in onCreateView to scroll.
                nameText.setSelected(true);
                progressBar.setMax(musicPlayer.getDuration());
                // Starts the once-a-second progress loop for the new track.
                updateProgress();
            }
        });
    }

    private void onPlayPauseClick(View view) {
        // With an empty playlist nothing is played, and a warning toast is shown instead.
        if (musicPlayer.getTrackCount() > 0) {
            if (musicPlayer.isPlaying()) musicPlayer.pause();
            else musicPlayer.play();
        } else {
            ToastUtil.showWarning(view, "กรุณาเพิ่มไฟล์สปอตก่อน ลงในเครื่องเล่นก่อนค่ะ!", 3, true);
        }
    }

    private void onBackClick(View view) {
        // Switching to the menu needs an attached MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).switchFragment(new MenuFragment());
        }
    }

    private void onStopClick(View view) {
        musicPlayer.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_sprot_private, container, false);

        // The player is a shared singleton, so the playing state checked below can come from an
        // earlier visit to this screen.
        musicPlayer = MusicPlayer.getInstance();

        countText = root.findViewById(R.id.count_music);
        nameText = root.findViewById(R.id.name_music);
        timeText = root.findViewById(R.id.time_music);
        progressBar = root.findViewById(R.id.progress_music_ui);
        playPauseButton = root.findViewById(R.id.btn_play_pause);

        View back = root.findViewById(R.id.back_home_private);
        back.setOnClickListener(this::onBackClick);

        nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameText.setSingleLine(true);
        // -1 repeats the marquee without end.
        nameText.setMarqueeRepeatLimit(-1);

        progressBar.setMax(musicPlayer.getDuration());

        // If playback is already running, the labels and button are restored from the player and
        // polling restarts.
        if (musicPlayer.isPlaying()) {
            countText.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d",
                    musicPlayer.getCurrentIndex(), musicPlayer.getTrackCount()));
            nameText.setText(musicPlayer.getCurrentName());
            nameText.setSelected(true);
            playPauseButton.setBackgroundResource(R.drawable.music_pause);
            updateProgress();
        }

        View stop = root.findViewById(R.id.btn_stop);
        stop.setOnClickListener(this::onStopClick);

        refreshLayout = root.findViewById(R.id.refresh_private);
        // Pull-to-refresh runs the file cleanup, which also hides the spinner.
        refreshLayout.setOnRefreshListener(this::deleteUnlistedFiles);

        recyclerView = root.findViewById(R.id.list_sport);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new SpotListAdapter(this));
        refreshLayout.setRefreshing(false);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(root, View.ALPHA, 0f, 1f);
        fadeIn.setDuration(600);
        fadeIn.start();

        // The cleanup reads only the stores and the folder, so it doesn't depend on the listeners
        // being set.
        deleteUnlistedFiles();
        setupListeners();

        return root;
    }

    // Removes files in the private folder that no sport or category entry refers to.
    private void deleteUnlistedFiles() {
        // Without a context the files folder can't be reached, so nothing is deleted and the
        // spinner is left as it is.
        if (getContext() == null) return;
        refreshLayout.setRefreshing(false);
        ArrayList<String> listedNames = new ArrayList<>();
        // Every file name in the private spot store is kept.
        for (SportFileItem item : PrivateSpotStore.getInstance().getSpots().items) {
            listedNames.add(item.fileName);
        }

        if (CategoryRepository.getInstance().getData().categories != null) {
            // Categories are walked over a copy of the list, and the names of each category's own
            // files and each device's files are added once each.
            for (Category category : new ArrayList<>(CategoryRepository.getInstance().getData().categories)) {
                for (SportFileItem item : category.files) {
                    if (!listedNames.contains(item.fileName)) listedNames.add(item.fileName);
                }
                for (SpotEntry spot : category.devices) {
                    for (SportFileItem item : spot.files) {
                        if (!listedNames.contains(item.fileName)) listedNames.add(item.fileName);
                    }
                }
            }
        }

        File folder = getContext().getExternalFilesDir("PrivateSpot");
        File[] files = folder.listFiles();
        // listFiles returns null when the folder can't be listed, and then nothing is deleted.
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Files are matched by bare name, not path, and a file is logged only if it is
                // unlisted and its deletion succeeded.
                if (!listedNames.contains(file.getName()) && file.delete()) {
                    LongLog.logLong("Del FOLDER_PRIVATE: " + file.getName());
                }
            }
        }
    }

    /**
     * Reports whether the path is in the player's playlist.
     */
    public boolean isSelected(String filePath) {
        return musicPlayer.containsTrack(filePath);
    }

    public void selectSong(View v, String filePath) {
        // The playlist can change only while nothing is playing.
        if (musicPlayer.isPlaying()) {
            ToastUtil.showWarning(getView(), "หยุดเเล่นก่อนถึงเพิ่มเพลงได้ค่ะ!", 5, true);
        } else {
            musicPlayer.toggleTrack(filePath);

            // When the toggle just removed the path, the name and time labels are cleared.
            if (!musicPlayer.containsTrack(filePath)) nameText.setText("");
            if (!musicPlayer.containsTrack(filePath)) timeText.setText("");

            // Tracks now in the playlist get a translucent red background (alpha 50 of 255), and
            // removed ones get a transparent one.
            v.setBackgroundColor(musicPlayer.containsTrack(filePath) ? Color.argb(50, 255, 0, 0) : Color.TRANSPARENT);
            countText.setText(String.format(Locale.getDefault(), "เพลงที่เล่นจำนวน %d สปอต", musicPlayer.getTrackCount()));
        }
    }

    /**
     * Splits milliseconds into zero-padded parts. For example, 3725000 ms gives 1 hour, 62 minus
     * 60 = 02 minutes and 3725 minus 3720 = 05 seconds, so the result is 01:02:05.
     */
    public String formatDuration(Integer duration) {
        String hours = String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toHours(duration));
        String minutes = String.format(Locale.getDefault(), "%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)));
        String seconds = String.format(Locale.getDefault(), "%02d",
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        // The hours are compared as text, so "00" means under one hour and the hours part is
        // dropped.
        return hours.equals("00") ? minutes + ":" + seconds : hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Defers the reload to the list's message queue, and does nothing while the list has no
     * adapter.
     */
    public void refresh() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.post(this::reloadList);
        }
    }

    private void reloadList() {
        // The spinner is shown here, and deleteUnlistedFiles turns it off again unless the
        // fragment has no context.
        refreshLayout.setRefreshing(true);
        deleteUnlistedFiles();
        recyclerView.setAdapter(new SpotListAdapter(SportPrivateFragment.this));
        ToastUtil.showMessage(recyclerView, "มีอัปเดทสปอต สำเร็จ!", 1, false);
    }
}
