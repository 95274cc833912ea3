/*
 * Runs the main window end to end: saving, reopening and instrumenting a project, reporting a file
 * that cannot be written, starting a new project from a backend choice, and the order in which
 * save validates. save returns null on success, or the first problem as text, and the assertions
 * rely on that return value.
 */
package jaltaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jaltaria.model.project.ProjectConfig;
import jaltaria.ui.connection.ConnectionView;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

class MainTest extends WindowTest {
    @Test
    void savesReopensAndInstrumentsAProject() {
        // save(null) reuses the path of the last save. Loading a blank config in between shows
        // that the name and settings come back from the file.
        main.load(project());
        main.connectionView.getLabelText().setText("Store");
        String path = new File(folder("projects"), "shop.iflp").getPath();
        assertNull(main.save(path));
        assertEquals("Store", main.processor.loadProject(path).getName());

        main.connectionView.getLabelText().setText("Outlet");
        assertNull(main.save(null));
        main.load(new ProjectConfig());
        main.load(main.processor.loadProject(path));
        assertEquals("Outlet", main.connectionSettings.getLabel());
        assertEquals("1.8", main.pairingModel.getApplicationVersion());
        assertEquals(folder("app").getPath(), main.project.getAppRoot());

        // instrument writes shop-Instrument.ifla beside the project file, and its returned text
        // serves as the assertion's failure message.
        String written = main.instrument(true);
        assertTrue(new File(dir, "projects/shop-Instrument.ifla").isFile(), written);
    }

    @Test
    void aFileThatCannotBeWrittenIsReportedAndNotTakenAsSaved() {
        main.load(project());
        // The missing folder is not created, so the write fails with a message starting with
        // Cannot write, and the project keeps no file name.
        String problem = main.save(new File(dir, "missing/shop.iflp").getPath());
        assertTrue(problem != null && problem.startsWith("Cannot write "), problem);
        assertNull(main.project.getFileName());
    }

    @Test
    void aNewProjectTakesTheChosenBackendToTheRunAndBuildPagesAndSaves() throws Exception {
        ConnectionView view = main.connectionView;
        // Index 1 of the backend combo reads Java and leaves the backup pages button hidden. The
        // saved file holds the library and rule folders as backslash paths relative to the project
        // file, ending in the backend name.
        view.getBackendCombo().select(1);
        click(view.getBackendCombo());
        assertEquals("Java", view.getBackendCombo().getText());
        assertFalse(main.controls.getBackupPagesButton().getVisible());
        view.getLabelText().setText("Shop");
        view.getHomeText().setText(folder("app").getPath());
        view.getLocalButton().setSelection(true);
        click(view.getLocalButton());
        main.connectionController.setAppPath(folder("app").getPath());
        flush();
        assertEquals(folder("app").getPath(), main.pageModel.getAppLocation());
        for (Combo combo : new Combo[] { main.pairingView.versionCombo(), main.pairingView.runtimeCombo() }) {
            combo.select(0);
            click(combo);
        }
        String path = new File(dir, "shop.iflp").getPath();
        assertNull(main.save(path));
        String text = Files.readString(new File(path).toPath());
        assertTrue(text.contains("<System>..\\Libraries\\Java</System>") && text.contains("<Rule>..\\Rules\\Java</Rule>"), text);
    }

    @Test
    void saveStopsAtTheFirstProblemAndPaintsLibraryCollisions() throws Exception {
        ProjectConfig config = project();
        // A missing version stops save before any file is written.
        config.setVersion(null);
        main.load(config);
        String path = new File(dir, "shop.iflp").getPath();
        assertEquals("Application Version is required.", main.save(path));
        assertTrue(!new File(path).exists());

        config = project();
        // App and server each map a library to lib.jar and a page to index.jsp, yet only lib.jar
        // is highlighted, so only library names count as collisions.
        write("app/a/lib.jar", "a", 1_000_000L);
        config.getAppMappings().put("a/lib.jar", "lib.jar");
        config.getAppMappings().put("a/index.jsp", "index.jsp");
        config.setServerRoot(folder("server").getPath());
        config.getServerMappings().put("b/lib.jar", "lib.jar");
        config.getServerMappings().put("b/index.jsp", "index.jsp");
        main.load(config);
        assertEquals("Please correct collisions in library names.", main.save(path));
        assertEquals("[lib.jar]", main.connectionSettings.getHighlights().toString());
        Tree tree = main.connectionView.getAppTree();
        assertEquals(display.getSystemColor(SWT.COLOR_RED), item(tree, "lib.jar").getBackground());
    }
}
