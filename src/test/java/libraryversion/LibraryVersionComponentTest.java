/*
 * Checks how library versions are combined into one version string: each entry is written as
 * name/version, and entries are separated by single spaces. The first test runs the component
 * inside a Firebase ComponentRuntime. The second test builds LibraryVersionComponent directly with
 * a fixed set and a LibraryVersionRegistry, and shows that versions registered later appear on the
 * next call.
 */
package libraryversion;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.ComponentRuntime;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Test;

public class LibraryVersionComponentTest {

    @Test
    public void containerJoinsRegisteredVersions() {
        // Runnable::run runs the runtime's work on the calling thread, and no registrars are
        // passed, so only the two components given here are present.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                LibraryVersionComponent.getComponent(),
                LibraryVersionRegistrar.versionComponent("fire-core", "20.0.0"));
        assertEquals("fire-core/20.0.0", runtime.get(VersionInfoProvider.class).getVersionInfo());
    }

    @Test
    public void registryVersionsFollowLibrariesOnEveryCall() {
        LibraryVersionRegistry registry = new LibraryVersionRegistry();
        LibraryVersionComponent component = new LibraryVersionComponent(new LinkedHashSet<>(Arrays.asList(
                LibraryVersion.create("a", "1"), LibraryVersion.create("b", "2"))), registry);
        assertEquals("a/1 b/2", component.getVersionInfo());
        registry.registerVersion("c", "3");
        // Registering c/3 a second time still yields one c/3 in the output.
        registry.registerVersion("c", "3");
        assertEquals("a/1 b/2 c/3", component.getVersionInfo());
    }
}
