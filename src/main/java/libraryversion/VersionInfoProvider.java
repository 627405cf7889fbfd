/*
 * Single-method interface that LibraryVersionComponent implements to expose its joined version
 * string.
 */
package libraryversion;

public interface VersionInfoProvider {
  String getVersionInfo();
}
