package app.player;

/**
 * Screen callbacks of the shared MusicPlayer, always called on the main thread.
 */
public interface MusicPlayerListener {
    /** Paused. */
    void onStateChanged();

    /** The queue ended or stop() was called; nothing is loaded any more. */
    void onStopped();

    /** The previous track finished and the next one, named here, started. */
    void onTrackChanged(String name);

    /** play() started the first track of the queue or resumed the paused one. */
    void onTrackStarted();
}
