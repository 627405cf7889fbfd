package testutil;

import androidx.core.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import app.sync.App;

/**
 * Robolectric keeps the app's statics between tests: each test starts from a closed socket, no
 * reconnect poller, empty singletons and a fresh FileProvider.
 */
public final class AppState {

    private AppState() {
    }

    public static void reset() {
        if (App.instance != null) App.instance.closeConnection();
        // a poller left by an earlier test's activity would act on this test's one
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getClass().getName().endsWith("PollingThread"))) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        for (String name : new String[]{"app.sync.App", "app.player.MusicPlayer", "data.CategoryRepository",
                "app.data.AppDataStore", "spot.PrivateSpotStore", "session.SessionManager"}) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppState.class.getClassLoader(), name), "instance", null);
        }
        // FileProvider keeps the roots of its first use, and each test has its own files dir
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
