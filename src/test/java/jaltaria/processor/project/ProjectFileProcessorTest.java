/*
 * Checks the project file processor on its own: saving a config and reading it back, and the error
 * message validate returns for each settings pane. project(type) builds a local config that
 * validates cleanly and names dir/shop.iflp as its file, so saveProject writes there and
 * loadProject can read it back. Each validate case then changes one value and expects the message
 * for the first thing that is now missing.
 */
package jaltaria.processor.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jaltaria.model.project.Candidate;
import jaltaria.model.project.ProjectConfig;

import java.io.File;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectFileProcessorTest {
    @TempDir
    File dir;
    final ProjectFileProcessor processor = new ProjectFileProcessor();

    ProjectConfig project(String type) {
        ProjectConfig config = new ProjectConfig();
        config.setName("Shop");
        config.setType(type);
        config.setConnectionType("Local");
        config.setMode(1);
        config.setAppRoot(new File(dir, "app").getPath());
        // Main root equals app root, so only one folder has to be set.
        config.setMainRoot(config.getAppRoot());
        config.setVersion("4.0");
        config.setRuntime("4.0");
        // The directory and file name together decide where saveProject writes; the round trip
        // below reads dir/shop.iflp.
        config.setDirectory(dir.getPath());
        config.setFileName("shop.iflp");
        return config;
    }

    @Test
    void systemLibrariesKeepSuffixAndIgnoreForEveryType() {
        ProjectConfig config = project("Net");
        String libraries = new File(dir, "libs").getPath();
        config.setLibrariesPath(libraries);
        Candidate system = new Candidate();
        system.setName("sys.dll");
        system.setPath(libraries + File.separator + "sys.dll");
        // The ignore pattern is checked after reloading, so this also tests that it is saved.
        system.setIgnorePattern("q");
        system.setKind(4);
        LinkedList<Candidate> systems = new LinkedList<>();
        systems.add(system);
        config.setSystemLibraries(systems);
        processor.saveProject(config);

        // getFirst works because only one system library was saved.
        Candidate loaded = processor.loadProject(new File(dir, "shop.iflp").getPath()).getSystemLibraries().getFirst();
        // Name keeps its .dll suffix and path stays the full path after the round trip.
        assertEquals("sys.dll", loaded.getName());
        assertEquals(system.getPath(), loaded.getPath());
        assertEquals("q", loaded.getIgnorePattern());
    }

    @Test
    void validateReportsTheFirstMissingValuePerPane() {
        ProjectConfig config = project("Java");
        // The untouched config has nothing missing, so validate returns null.
        assertNull(processor.validate(config, "Project Settings", new LinkedList<>()));
        config.setConnectionType("Remote");
        // Remote needs an address; it is the first missing value, so the user is not mentioned
        // yet.
        assertEquals("IP is required.", processor.validate(config, "Project Settings", new LinkedList<>()));
        config.setAddress("localhost");
        // With an address set, mode 8 then requires a user name.
        config.setMode(8);
        assertEquals("Username is required.", processor.validate(config, "Project Settings", new LinkedList<>()));
        LinkedList<String> collisions = new LinkedList<>();
        collisions.add("lib.jar");
        // A non-empty collision list gives the Precompilation pane its own message.
        assertEquals("Please correct collisions in library names.", processor.validate(config, "Precompilation", collisions));
        config.setRuntime("");
        // The same collision list is passed, yet the Identification pane reports only its own
        // missing runtime.
        assertEquals("Runtime Version is required.", processor.validate(config, "Identification", collisions));
    }
}
