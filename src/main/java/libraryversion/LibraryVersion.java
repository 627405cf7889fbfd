/*
 * Abstract library name and version pair; create always returns a LibraryVersionValue.
 */
package libraryversion;

import javax.annotation.Nonnull;

abstract class LibraryVersion {

  static LibraryVersion create(String libraryName, String version) {
    return new LibraryVersionValue(libraryName, version);
  }

  @Nonnull
  public abstract String getLibraryName();

  @Nonnull
  public abstract String getVersion();
}
