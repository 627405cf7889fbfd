package libraryversion;

import java.util.Iterator;
import java.util.Set;

import app.inject.r_2;

/** Joins the registered library versions into one space separated string. */
public class LibraryVersionComponent implements VersionInfoProvider {

  private final String libraryInfo;
  private final LibraryVersionRegistry sdkInfo;

  /**
   * The library set is formatted once here, so later changes to it never show up. The registry is
   * read again on every getVersionInfo call.
   */
  LibraryVersionComponent(Set<LibraryVersion> libraryVersions, LibraryVersionRegistry sdkInfo) {
    this.libraryInfo = formatLibraries(libraryVersions);
    this.sdkInfo = sdkInfo;
  }

  public static r4.d_2<VersionInfoProvider> getComponent() {
    return r4.d_2.c(VersionInfoProvider.class)
            .b(r_2.k(LibraryVersion.class))
            .f(LibraryVersionComponent::createComponent)
            .d();
  }

  /**
   * Pairs the LibraryVersion set from the container with the registry singleton.
   */
  private static VersionInfoProvider createComponent(r4.e_2 container) {
    return new LibraryVersionComponent(
        container.b(LibraryVersion.class), LibraryVersionRegistry.getInstance());
  }

  /**
   * Writes name/version pairs separated by single spaces in the set's iteration order. For
   * example, a/1 and b/2 give "a/1 b/2", and an empty set gives "".
   */
  private static String formatLibraries(Set<LibraryVersion> libraries) {
    StringBuilder str = new StringBuilder();
    Iterator<LibraryVersion> iterator = libraries.iterator();
    while (iterator.hasNext()) {
      final LibraryVersion version = iterator.next();
      str.append(version.getLibraryName()).append('/').append(version.getVersion());
      if (iterator.hasNext()) {
        str.append(' ');
      }
    }
    return str.toString();
  }

  @Override
  public String getVersionInfo() {
    Set<LibraryVersion> sdkMetas = this.sdkInfo.getRegisteredVersions();
    // Skipping the separator here avoids a trailing space. When libraryInfo is empty but the
    // registry is not, the result starts with a space.
    if (sdkMetas.isEmpty()) {
      return this.libraryInfo;
    }
    return this.libraryInfo + ' ' + formatLibraries(this.sdkInfo.getRegisteredVersions());
  }
}
