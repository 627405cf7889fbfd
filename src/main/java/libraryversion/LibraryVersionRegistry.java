package libraryversion;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Process-wide list of library versions registered at run time, read by LibraryVersionComponent
 * next to the versions the component container supplies.
 */
public class LibraryVersionRegistry {
  private static final LibraryVersionRegistry INSTANCE = new LibraryVersionRegistry();

  private final Set<LibraryVersion> versions = new LinkedHashSet<>();

  public static LibraryVersionRegistry getInstance() {
    return INSTANCE;
  }

  /** Adds one library; a name and version pair registered twice is kept once, in first order. */
  public synchronized void registerVersion(String libraryName, String version) {
    versions.add(LibraryVersion.create(libraryName, version));
  }

  /** A snapshot: later registrations do not show up in a set already returned. */
  synchronized Set<LibraryVersion> getRegisteredVersions() {
    return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
  }
}
