/*
 * Supplies a VersionInfoProvider through the Firebase component framework. getComponent declares a
 * dependency on the set of all LibraryVersion entries, and the factory passes that set plus the
 * registry singleton to the constructor. The component set is formatted once at construction,
 * while the registry's versions are read again on every getVersionInfo call.
 */
package libraryversion;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/** Joins the registered library versions into one space separated string. */
public class LibraryVersionComponent implements VersionInfoProvider {

  private final String libraryInfo;
  private final LibraryVersionRegistry sdkInfo;

  LibraryVersionComponent(Set<LibraryVersion> libraryVersions, LibraryVersionRegistry sdkInfo) {
    // Formatted once, so LibraryVersion entries contributed after construction never appear in the
    // result.
    this.libraryInfo = formatLibraries(libraryVersions);
    this.sdkInfo = sdkInfo;
  }

  public static Component<VersionInfoProvider> getComponent() {
    return Component.builder(VersionInfoProvider.class)
            .add(Dependency.setOf(LibraryVersion.class))
            .factory(LibraryVersionComponent::createComponent)
            .build();
  }

  private static VersionInfoProvider createComponent(ComponentContainer container) {
    return new LibraryVersionComponent(
        container.setOf(LibraryVersion.class), LibraryVersionRegistry.getInstance());
  }

  /**
   * Each entry becomes name/version, with single spaces between entries and none at the end. For
   * example, entries a 1 and b 2 give "a/1 b/2" in set iteration order, and an empty set gives an
   * empty string.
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
    // The registry part is appended after one space only when it is non-empty, so the result never
    // ends with a space.
    if (sdkMetas.isEmpty()) {
      return this.libraryInfo;
    }
    return this.libraryInfo + ' ' + formatLibraries(this.sdkInfo.getRegisteredVersions());
  }
}
