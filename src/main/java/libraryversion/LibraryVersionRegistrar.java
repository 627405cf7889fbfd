package libraryversion;

import android.content.Context;

import app.inject.r_2;

public class LibraryVersionRegistrar {

  public interface VersionExtractor<T> {
    String extract(T instance);
  }

  /**
   * Version extraction waits until a Context comes from the container.
   */
  public static r4.d_2<?> contextComponent(
      String libraryName, VersionExtractor<Context> versionExtractor) {
    return r4.d_2.k(LibraryVersion.class)
        .b(r_2.i(Context.class))
        .f(c -> LibraryVersionRegistrar
            .createVersion(libraryName, versionExtractor, c))
        .d();
  }

  /**
   * The value is built now, so a null argument throws at this call.
   */
  public static r4.d_2<?> versionComponent(String libraryName, String version) {
    return r4.d_2.j(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * A null result from the extractor throws "Null version".
   */
  private static LibraryVersion createVersion(
      String libraryName,
      VersionExtractor versionExtractor,
      r4.e_2 container) {
    return LibraryVersion.create(libraryName, versionExtractor.extract(container.a(Context.class)));
  }
}
