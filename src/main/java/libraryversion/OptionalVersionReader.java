/*
 * Returns the Kotlin runtime version string, or null when Kotlin classes are missing at runtime.
 */
package libraryversion;

public final class OptionalVersionReader {
  public static String readSdkVersion() {
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
