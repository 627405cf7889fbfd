package logging;

import android.util.Log;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * The tag is stored as given. TagLoggerFactory passes it already truncated to 23 characters.
 */
class AndroidLogger extends MarkerIgnoringBase {

  AndroidLogger(String tag) {
    super();
    name = tag;
  }

  /**
   * Checks if logging is enabled and then formats the message using
   * {@link MessageFormatter}.
   */
  private void logFormatted(int level, String format, Object... args) {
    // Formatting is skipped entirely when the level is off for this tag.
    if (isLoggable(level)) {
      FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
      printLog(level, ft.getMessage(), ft.getThrowable());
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
    Log.println(level, name, message);
  }

  /**
   * Returns true if the message at the specified level is loggable.
   */
  private boolean isLoggable(int level) {
    // Enablement is checked per tag, so each tag can be switched on or off on its own.
    return Log.isLoggable(name, level);
  }

  /**
   * Logs a message at the error level.
   */
  @Override
  public void error(String message) {
    // Error level, with no throwable.
    logThrowable(Log.ERROR, message, null);
  }

  /**
   * Logs a message at the verbose level with stacktrace.
   */
  @Override
  public void trace(String message, Throwable throwable) {
    // Verbose level, and the throwable is appended.
    logThrowable(Log.VERBOSE, message, throwable);
  }

  /**
   * Logs a message at the verbose level.
   */
  @Override
  public void trace(String format, Object arg) {
    logFormatted(Log.VERBOSE, format, arg);
  }

  /**
   * Logs a message at the error level with stacktrace.
   */
  @Override
  public void error(String message, Throwable throwable) {
    logThrowable(Log.ERROR, message, throwable);
  }

  /**
   * Logs a message at the verbose level.
   */
  @Override
  public void trace(String format,
                Object arg1, Object arg2) {
    logFormatted(Log.VERBOSE, format, arg1, arg2);
  }

  /**
   * Logs a message at the verbose level.
   */
  @Override
  public void trace(String message) {
    logThrowable(Log.VERBOSE, message, null);
  }

  /**
   * Returns true if the verbose loggable is enabled.
   */
  @Override
  public boolean isTraceEnabled() {
    // Lets callers skip building verbose messages.
    return isLoggable(Log.VERBOSE);
  }

  /*
   * The remaining levels follow the same pattern: debug, info and warn map to the Android levels of
   * the same name, and every formatted variant goes through logFormatted.
   */
  @Override
  public void trace(String format, Object... arguments) { logFormatted(Log.VERBOSE, format, arguments); }

  @Override
  public boolean isDebugEnabled() { return isLoggable(Log.DEBUG); }

  @Override
  public void debug(String message) { logThrowable(Log.DEBUG, message, null); }

  @Override
  public void debug(String format, Object arg) { logFormatted(Log.DEBUG, format, arg); }

  @Override
  public void debug(String format, Object arg1, Object arg2) { logFormatted(Log.DEBUG, format, arg1, arg2); }

  @Override
  public void debug(String format, Object... arguments) { logFormatted(Log.DEBUG, format, arguments); }

  @Override
  public void debug(String message, Throwable throwable) { logThrowable(Log.DEBUG, message, throwable); }

  @Override
  public boolean isInfoEnabled() { return isLoggable(Log.INFO); }

  @Override
  public void info(String message) { logThrowable(Log.INFO, message, null); }

  @Override
  public void info(String format, Object arg) { logFormatted(Log.INFO, format, arg); }

  @Override
  public void info(String format, Object arg1, Object arg2) { logFormatted(Log.INFO, format, arg1, arg2); }

  @Override
  public void info(String format, Object... arguments) { logFormatted(Log.INFO, format, arguments); }

  @Override
  public void info(String message, Throwable throwable) { logThrowable(Log.INFO, message, throwable); }

  @Override
  public boolean isWarnEnabled() { return isLoggable(Log.WARN); }

  @Override
  public void warn(String message) { logThrowable(Log.WARN, message, null); }

  @Override
  public void warn(String format, Object arg) { logFormatted(Log.WARN, format, arg); }

  @Override
  public void warn(String format, Object arg1, Object arg2) { logFormatted(Log.WARN, format, arg1, arg2); }

  @Override
  public void warn(String format, Object... arguments) { logFormatted(Log.WARN, format, arguments); }

  @Override
  public void warn(String message, Throwable throwable) { logThrowable(Log.WARN, message, throwable); }

  @Override
  public boolean isErrorEnabled() { return isLoggable(Log.ERROR); }

  @Override
  public void error(String format, Object arg) { logFormatted(Log.ERROR, format, arg); }

  @Override
  public void error(String format, Object arg1, Object arg2) { logFormatted(Log.ERROR, format, arg1, arg2); }

  @Override
  public void error(String format, Object... arguments) { logFormatted(Log.ERROR, format, arguments); }
}
