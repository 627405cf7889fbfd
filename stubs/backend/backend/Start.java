package backend;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README, "Start"): runs {@link StartScreen} in Robolectric, the app's host
 * here, and exits with its outcome. Run by `mvn -B test-compile exec:exec@start`, which gives this
 * JVM the hosts file and trust store of the backend stub.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
