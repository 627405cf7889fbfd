/*
 * Lists the downloaded online spot categories, lets the user queue their files into the shared
 * MusicPlayer, and mirrors playback in a media bar with a seek bar. onCreateView wires the views,
 * registers player callbacks and prunes the OnlineSpot folder of files the category repository no
 * longer references. The list swaps between a CategoryListAdapter for the overview and a
 * DownloadListAdapter for one category, and both adapters call back into showCategory, isQueued
 * and playItem. A main-thread Handler drives a once-a-second progress loop that pauses while the
 * seek bar is dragged. When a started track's data has more than four ";;" fields, the activity
 * moves on to OnlinePlayingFragment.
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

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import app.settings.AppFlags;
import app.settings.LongLog;
import app.settings.UserPrefs;
import app.spot.DownloadListAdapter;
import app.spot.CategoryListAdapter;
import app.tracking.ProjectInfo;

import account.LoginResponse;
import app.player.MusicPlayer;
import app.player.MusicPlayerListener;
import app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import json.JsonParser;

import model.Category;
import data.CategoryRepository;
import model.SpotEntry;
import spot.SportFileItem;

public class OnlineFragment extends Fragment {

    private TextView sportTitle, countText, nameText, timeText;
    private Button playPauseButton;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listView;
    private SeekBar seekBar;
    /**
     * Bound to the main looper, so the delayed updateProgress calls run on the UI thread and may
     * touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MusicPlayer player;
    private LinearLayout mediaLayout;
    /**
     * Cleared while the user drags the seek bar, so updateProgress stops rescheduling and does not
     * move the thumb under the finger.
     */
    private boolean autoUpdate = true;
    /**
     * Index into the reversed category list last shown; onStopped re-shows this category so its
     * rows are rebuilt.
     */
    private int selectedIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_online_data, container, false);

        // The player is a singleton that outlives this fragment, so it may already be playing when
        // the view is created again.
        player = MusicPlayer.getInstance();

        mediaLayout = view.findViewById(R.id.media_layout);
        countText = view.findViewById(R.id.count_music);
        nameText = view.findViewById(R.id.name_music);
        timeText = view.findViewById(R.id.time_music);
        seekBar = view.findViewById(R.id.progress_music_ui);
        playPauseButton = view.findViewById(R.id.btn_play_pause);
        View backHomeOnline = view.findViewById(R.id.back_home_online);
        backHomeOnline.setOnClickListener(this::onBackHomeClick);
        nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameText.setSingleLine(true);
        nameText.setMarqueeRepeatLimit(-1);

        // Seek bar units are the player's position and duration values, so progress and seekTo
        // share one scale.
        if (player != null) seekBar.setMax(player.getDuration());

        // Restores the media bar for playback that began before this view existed, and
        // updateProgress starts the one-second loop.
        if (player != null && player.isPlaying()) {
            countText.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", player.getCurrentIndex(), player.getTrackCount()));
            nameText.setText(player.getCurrentName());
            nameText.setSelected(true);
            playPauseButton.setBackgroundResource(R.drawable.music_pause);
            updateProgress();
        }

        View btnStop = view.findViewById(R.id.btn_stop);

        btnStop.setOnClickListener(this::onStopClick);

        sportTitle = view.findViewById(R.id.title_sport);
        refreshLayout = view.findViewById(R.id.refresh_private);
        // Pull-to-refresh only prunes unreferenced files; deleteStaleFiles switches the spinner
        // off itself.
        refreshLayout.setOnRefreshListener(this::deleteStaleFiles);
        listView = view.findViewById(R.id.list_sport);
        listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(new CategoryListAdapter(this));
        refreshLayout.setRefreshing(false);

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        alphaAnim.setDuration(600);
        alphaAnim.start();

        playPauseButton.setOnClickListener(this::onPlayPauseClick);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                autoUpdate = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Inside this listener the parameter is named bar, so seekBar here is the
                // fragment's field; the thumb position is applied to the player before the loop
                // restarts.
                autoUpdate = true;
                int duration = player.getDuration();
                seekBar.setMax(duration);
                player.seekTo(bar.getProgress());
                timeText.setText(formatRemaining());
                updateProgress();
            }
        });

        player.setListener(new MusicPlayerListener() {
            @Override
            public void onStateChanged() {
                nameText.setText(player.getCurrentName());
                countText.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", player.getCurrentIndex(), player.getTrackCount()));
                playPauseButton.setBackgroundResource(player.isPlaying() ? R.drawable.music_pause : R.drawable.music_play);
            }

            @Override
            public void onStopped() {
                // After a stop the counter shows how many tracks are still queued, and the current
                // category is re-shown so its row highlights are redrawn.
                nameText.setText("");
                playPauseButton.setBackgroundResource(R.drawable.music_play);
                countText.setText(String.format(Locale.getDefault(), "เพลงที่เล่นจำนวน %d สปอต", player.getTrackCount()));
                showCategory(selectedIndex);
                seekBar.setProgress(0);
                timeText.setText("");
            }

            @Override
            public void onTrackChanged(String cateSpot) {
                countText.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", player.getCurrentIndex(), player.getTrackCount()));
                nameText.setText(cateSpot);
            }

            @Override
            public void onTrackStarted() {
                countText.setText(String.format(Locale.getDefault(), "ลำดับสปอต %d / %d", player.getCurrentIndex(), player.getTrackCount()));
                playPauseButton.setBackgroundResource(player.isPlaying() ? R.drawable.music_pause : R.drawable.music_play);
                nameText.setText(player.getCurrentName());
                nameText.setSelected(true);
                seekBar.setMax(player.getDuration());
                updateProgress();

                AppFlags.enabled = true;
                if (getView() != null && getActivity() != null) {
                    // Online spot tracks carry more than four ";;"-separated fields
                    String[] parts = player.getCurrentTrackData().split(";;");
                    if (parts.length > 4) {
                        ((MainActivity) getActivity()).switchFragment(new OnlinePlayingFragment());
                    } else {
                        ToastUtil.showWarning(getView(), "ไฟล์นี้ไม่ใช่สปอตออนไลน์! กดหยุดแล้วเลือกไฟล์ใหม่ค่ะ", 1, true);
                    }
                }
            }
        });

        deleteStaleFiles();
        return view;
    }

    /**
     * For example, a duration of 200000 ms and a position of 65000 ms leave 135000 ms, shown as
     * "เวลา: 02:15 น.".
     */
    private String formatRemaining() {
        int duration = player.getDuration();
        int current = player.getCurrentPosition();
        String remainingTime = formatTime(duration - current);
        return "เวลา: " + remainingTime + " น.";
    }

    private void onBackHomeClick(View view) {
        // Back from the category overview leaves for the menu, while back from inside a category
        // returns to the overview.
        if (getActivity() == null) return;
        if (listView.getAdapter() instanceof CategoryListAdapter) {
            ((MainActivity) getActivity()).switchFragment(new MenuFragment());
        } else {
            resetList();
        }
    }

    private void onPlayPauseClick(View view) {
        // With an empty queue there is nothing to toggle, so a warning is shown instead.
        if (player.getTrackCount() > 0) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        } else {
            ToastUtil.showWarning(view, "กรุณาเพิ่มไฟล์สปอตก่อน ลงในเครื่องเล่นก่อนค่ะ!", 3, true);
        }
    }

    private void onStopClick(View view) {
        player.stop();
    }

    /**
     * Runs the prune first, and that prune clears the spinner set just before; the list is then
     * rebuilt from the repository and a toast is shown.
     */
    private void refreshAll() {
        refreshLayout.setRefreshing(true);
        deleteStaleFiles();
        resetList();
        ToastUtil.show(listView, "มีอัปเดทโปรเจคการแห่ใหม่ สำเร็จ!", 1, false);
    }

    // Deletes downloaded spot files that no category or entry of the current user still references
    private void deleteStaleFiles() {
        // Returns when the fragment is detached, because the folder lookup below needs a Context.
        if (getContext() == null) return;
        refreshLayout.setRefreshing(false);
        // The stored login JSON supplies the user id that decides which device entries count as
        // this user's files.
        LoginResponse login = new JsonParser().fromJson(UserPrefs.getInstance().getMobileUserData(), LoginResponse.class);
        List<String> localFiles = new ArrayList<>();
        // Keeps every shared category file, plus only those entry files whose userKey matches the
        // logged-in user's id.
        List<Category> sortedData = CategoryRepository.getInstance().getData().categories;
        for (Category category : sortedData) {
            for (SportFileItem file : category.files) {
                localFiles.add(file.fileName);
            }
            for (SpotEntry entry : category.devices) {
                // Comparing from entry.userKey makes entries with no user id never match.
                if (entry.userKey != null && entry.userKey.equals(login.user.userId)) {
                    for (SportFileItem file : entry.files) {
                        localFiles.add(file.fileName);
                    }
                }
            }
        }
        File folder = getContext().getExternalFilesDir("OnlineSpot");
        // listFiles returns null when the folder is missing or unreadable, which skips the loop.
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Only names absent from the kept list are deleted; a failed delete is skipped and
                // only successful deletions are logged.
                if (!localFiles.contains(file.getName())) {
                    boolean isDeleted = file.delete();
                    if (isDeleted) {
                        LongLog.logLong("Del FOLDER_ONLINE: " + file.getName());
                    }
                }
            }
        }
    }

    /**
     * Adapters use this to decide which rows to draw as queued.
     */
    public boolean isQueued(String filePath) {
        return player.containsTrack(filePath);
    }

    /**
     * Queueing is allowed only while stopped. toggleTrack adds or removes the path, so
     * containsTrack afterwards tells which happened: a queued row gets a faint red tint (alpha 50)
     * and the counter shows the new queue size.
     */
    public void playItem(View holderView, String filePath, ProjectInfo projectInfo) {
        if (!player.isPlaying()) {
            player.toggleTrack(filePath, projectInfo);
            if (!player.containsTrack(filePath)) nameText.setText("");
            if (!player.containsTrack(filePath)) timeText.setText("");
            holderView.setBackgroundColor(player.containsTrack(filePath) ? Color.argb(50, 255, 0, 0) : Color.TRANSPARENT);
            countText.setText(String.format(Locale.getDefault(), "เพลงที่เล่นจำนวน %d สปอต", player.getTrackCount()));
        } else {
            ToastUtil.showWarning(getView(), "\u0e2b\u0e22\u0e38\u0e14\u0e40\u0e40\u0e25\u0e48\u0e19\u0e01\u0e48\u0e2d\u0e19\u0e16\u0e36\u0e07\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e40\u0e1e\u0e25\u0e07\u0e44\u0e14\u0e49\u0e04\u0e48\u0e30!", 5, true);
        }
    }

    /**
     * Each run reschedules itself after 1000 ms only while autoUpdate is set and the player is
     * playing; a detached fragment or a missing seek bar ends the loop.
     */
    private void updateProgress() {
        if (seekBar == null || getActivity() == null) return;
        int currentPosition = player.getCurrentPosition();
        seekBar.setProgress(currentPosition);
        seekBar.setMax(player.getDuration());
        timeText.setText(formatRemaining());
        if (autoUpdate && player.isPlaying()) {
            handler.postDelayed(this::updateProgress, 1000);
        }
    }

    /**
     * Hours are dropped when zero. For example, 3725000 ms gives 1 h, 62 − 60 = 2 min and 3725 −
     * 3720 = 5 s, so "01:02:05", while 135000 ms gives "02:15".
     */
    public String formatTime(Integer timeMs) {
        int timeInMs = timeMs;
        String h = String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toHours(timeInMs));
        String m = String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toMinutes(timeInMs) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMs)));
        String s = String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toSeconds(timeInMs) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMs)));
        return h.equals("00") ? m + ":" + s : h + ":" + m + ":" + s;
    }

    /**
     * Does nothing before the list has an adapter; otherwise refreshAll is posted to run on the
     * list's message queue.
     */
    public void scheduleRefresh() {
        if (listView == null || listView.getAdapter() == null) return;
        listView.post(this::refreshAll);
    }

    private void slideInMediaLayout() {
        // Slides up from one full height below to its resting place; it is posted so getHeight
        // returns a measured height after the bar turns visible.
        ObjectAnimator slideUp = ObjectAnimator.ofFloat(mediaLayout, View.TRANSLATION_Y, mediaLayout.getHeight(), 0f);
        slideUp.setDuration(600);
        slideUp.start();
    }

    /**
     * The index counts over the reversed repository list, so 0 names the last stored category; the
     * same index goes to DownloadListAdapter, and an index out of range falls back to the
     * overview.
     */
    public void showCategory(int index) {
        if (CategoryRepository.getInstance().getData().categories.size() > index) {
            selectedIndex = index;
            sportTitle.setVisibility(View.VISIBLE);
            List<Category> reversedList = new ArrayList<>(CategoryRepository.getInstance().getData().categories);
            Collections.reverse(reversedList);
            sportTitle.setText(reversedList.get(index).name);
            listView.setAdapter(new DownloadListAdapter(this, index));
            // The slide-in plays only when the bar turns visible, not on every category change.
            if (mediaLayout.getVisibility() == View.VISIBLE) return;
            mediaLayout.setVisibility(View.VISIBLE);
            mediaLayout.post(this::slideInMediaLayout);
        } else {
            resetList();
        }
    }

    /**
     * Hides the category title and media bar and shows the overview with a fresh
     * CategoryListAdapter.
     */
    public void resetList() {
        sportTitle.setVisibility(View.GONE);
        mediaLayout.setVisibility(View.GONE);
        listView.setAdapter(new CategoryListAdapter(this));
    }
}
