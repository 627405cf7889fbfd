package app.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.tracking.ProjectInfo;

/**
 * The one player shared by the public, private and online spot screens. The queue holds track
 * strings "name;;/abs/path" (online tracks add ";;categoryId;;spotId;;spotKey"); field 0 is shown,
 * field 1 is played. Tracks play in queue order through android.media.MediaPlayer, and stop()
 * keeps the queue. Online tracks keep their ProjectInfo, which refreshPlaylist reloads.
 */
public class MusicPlayer {
    private static MusicPlayer instance;

    private final ArrayList<String> tracks = new ArrayList<>();
    private final HashMap<String, ProjectInfo> projects = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    /**
     * Queue position of the loaded track, -1 while nothing is loaded.
     */
    private int index = -1;
    private String current;
    private MusicPlayerListener listener;

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            notifyListener(() -> listener.onStateChanged());
        }
    }

    /**
     * Starts the queue from its first track, or resumes the paused track.
     */
    public void play() {
        if (mediaPlayer == null) {
            if (!tracks.isEmpty() && startTrack(0)) {
                notifyListener(() -> listener.onTrackStarted());
            }
        } else if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            notifyListener(() -> listener.onTrackStarted());
        }
    }

    public void stop() {
        release();
        notifyListener(() -> listener.onStopped());
    }

    public void seekTo(int position) {
        if (mediaPlayer != null) mediaPlayer.seekTo(position);
    }

    /**
     * 1-based, 0 while nothing is loaded.
     */
    public int getCurrentIndex() {
        return index + 1;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public String getCurrentName() {
        return current != null ? current.split(";;")[0] : "";
    }

    public String getCurrentTrackData() {
        return current != null ? current : "";
    }

    /**
     * Adds the track to the end of the queue, or removes it when it is queued already.
     */
    public synchronized void toggleTrack(String track) {
        if (!tracks.remove(track)) {
            tracks.add(track);
        }
        projects.remove(track);
    }

    /**
     * As toggleTrack(String), keeping the online track's project while it is queued.
     */
    public synchronized void toggleTrack(String track, ProjectInfo info) {
        toggleTrack(track);
        if (tracks.contains(track)) {
            projects.put(track, info);
        }
    }

    public boolean containsTrack(String track) {
        return tracks.contains(track);
    }

    public void setListener(MusicPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Reloads the projects of queued online tracks from the category store. Called on the socket
     * thread after a project update, so the listener is left alone.
     */
    public synchronized void refreshPlaylist() {
        for (ProjectInfo info : projects.values()) {
            if (info != null) info.refresh();
        }
    }

    /**
     * A track is loaded, playing or paused.
     */
    public boolean hasMusic() {
        return mediaPlayer != null;
    }

    private boolean startTrack(int position) {
        release();
        String track = tracks.get(position);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(track.split(";;")[1]);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            return false;
        }
        player.setOnCompletionListener(mp -> playNext());
        mediaPlayer = player;
        index = position;
        current = track;
        player.start();
        return true;
    }

    private void playNext() {
        if (index + 1 < tracks.size() && startTrack(index + 1)) {
            String name = getCurrentName();
            notifyListener(() -> listener.onTrackChanged(name));
        } else {
            stop();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        index = -1;
        current = null;
    }

    private void notifyListener(Runnable callback) {
        handler.post(() -> {
            if (listener != null) callback.run();
        });
    }
}
