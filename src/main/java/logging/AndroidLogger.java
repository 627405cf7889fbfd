package logging;

import android.util.Log;

/**
 * The tag is stored as given. TagLoggerFactory passes it already truncated to 23 characters.
 */
class AndroidLogger extends j7.b_2 {

  AndroidLogger(String tag) {
    super();
    l = tag;
  }

  /**
   * Checks if logging is enabled and then formats the message using
   * {@link j7.c_2}.
   */
  private void logFormatted(int level, String messagePearl, Object... args) {
    // Formatting is skipped entirely when the level is off for this tag.
    if (isLoggable(level)) {
      j7.a_2 ft = j7.c_2.a(messagePearl, args);
      printLog(level, ft.a(), ft.b());
    }
  }

  /**
   * Checks if logging is enabled and then writes the exception stacktrace to the
   * android log.
   */
  private void logThrowable(int level, String message, Throwable throwable) {
    if (isLoggable(level)) {
      printLog(level, message, throwable);
    }
  }

  /**
   * Writes the message and, if present, the throwable stacktrace to the android log.
   */
  private void printLog(int level, String message, Throwable throwable) {
    if (throwable != null) {
      // The stack trace goes on a new line after the message.
      message += "\n" + Log.getStackTraceString(throwable);
    }
    Log.println(level, l, message);
  }

  /**
   * Returns true if the message at the specified level is loggable.
   */
  private boolean isLoggable(int level) {
    // Enablement is checked per tag, so each tag can be switched on or off on its own.
    return Log.isLoggable(l, level);
  }

  /**
   * Logs a message at the error level.
   */
  @Override
  public void a(String message) {
    // Error level, with no throwable.
    logThrowable(Log.ERROR, message, null);
  }

  /**
   * Logs a message at the verbose level with stacktrace.
   */
  @Override
  public void b(String message, Throwable throwable) {
    // Verbose level, and the throwable is appended.
    logThrowable(Log.VERBOSE, message, throwable);
  }

  /**
   * Logs a message at the verbose level.
   */
  @Override
  public void c(String messagePearl, Object objectPearl) {
    logFormatted(Log.VERBOSE, messagePearl, objectPearl);
  }

  /**
   * Logs a message at the error level with stacktrace.
   */
  @Override
  public void d(String message, Throwable throwable) {
    logThrowable(Log.ERROR, message, throwable);
  }

  /**
   * Logs a message at the verbose level.
   */
  @Override
  public void e(String messagePearl,
                Object object, Object object2) {
    logFormatted(Log.VERBOSE, messagePearl, object, object2);
  }

  /**
   * Logs a message at the verbose level.
   */
  @Override
  public void f(String message) {
    logThrowable(Log.VERBOSE, message, null);
  }

  /**
   * Returns true if the verbose loggable is enabled.
   */
  @Override
  public boolean g() {
    // Lets callers skip building verbose messages.
    return isLoggable(Log.VERBOSE);
  }
}
