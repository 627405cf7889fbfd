package setup;

import android.app.Application;

/**
 * Process-wide setup hook that AkoApplication runs first, before Firebase and the singletons.
 * Nothing in the app says what it set up, so it does nothing here.
 */
public class AppSetup {

    public static void apply(Application application) {
    }
}
