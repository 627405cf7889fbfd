/*
 * Builds components that add LibraryVersion entries to the set collected by
 * LibraryVersionComponent. The version is either a fixed string or one computed from the Android
 * Context.
 */
package libraryversion;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryVersionRegistrar {

  public interface VersionExtractor<T> {
    String extract(T instance);
  }

  /**
   * The extractor runs inside the factory, so it is called only when the container creates this
   * component, and it receives the required Context.
   */
  public static Component<?> contextComponent(
      String libraryName, VersionExtractor<Context> versionExtractor) {
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(c -> LibraryVersionRegistrar
            .createVersion(libraryName, versionExtractor, c))
        .build();
  }

  /**
   * The version value is created immediately and placed into the set as is.
   */
  public static Component<?> versionComponent(String libraryName, String version) {
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  private static LibraryVersion createVersion(
      String libraryName,
      VersionExtractor versionExtractor,
      ComponentContainer container) {
    return LibraryVersion.create(libraryName, versionExtractor.extract(container.get(Context.class)));
  }
}
