/*
 * Drives the main window's run page through its widgets, the way a user would, and checks the
 * results: the address shown, files written or removed under the temporary folder, and the page
 * model's state. runProject writes an app folder and a work folder whose files differ in content
 * and time, then returns a config that each test passes to main.load. After loading, a test ticks
 * work-tree items, clicks buttons and checks the outcome. The controls field is shared by the
 * helpers and must be set before any widget is read, either by runProject or by the test itself.
 */
package jaltaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jaltaria.model.project.ProjectConfig;
import jaltaria.ui.browser.ControlSet;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

class RunPageTest extends WindowTest {
    /**
     * Taken from main.controls by runProject, or set directly by tests that never call it;
     * uploadShowsAMessage reads it too.
     */
    ControlSet controls;

    /**
     * Only prepares files and a config; the caller must load it. app/index.jsp (time 1,000,000)
     * differs from and is older than work/index.jsp (2,000,000), and shop/cart.jsp exists only
     * under work.
     */
    ProjectConfig runProject(String type) throws Exception {
        write("app/index.jsp", "old", 1_000_000L);
        write("work/index.jsp", "newer", 2_000_000L);
        write("work/shop/cart.jsp", "cart", 2_000_000L);
        ProjectConfig config = project();
        config.setType(type);
        config.setUrl("http://localhost:9/shop");
        config.setWorkRoot(folder("work").getPath());
        // Captured before the caller loads, so the tests read widgets through this reference after
        // main.load.
        controls = main.controls;
        return config;
    }

    @Test
    void runsTheTickedPagesDirectlyOrThroughTheUploadedPage() throws Exception {
        main.load(runProject("Java"));
        // A Java project hides the backup button; the Net test below expects it to be visible.
        assertTrue(controls.getBackupPagesButton().getVisible() == false);
        check(controls.getWorkTree(), item(controls.getWorkTree(), "cart.jsp"), true);
        // Selected resources are keyed by their path relative to the work root, joined with the
        // platform separator.
        assertTrue(main.pageModel.getSelectedResources().containsKey("shop" + File.separator + "cart.jsp"));

        click(controls.getRunPageButton());
        assertEquals("http://localhost:9/shop/shop/cart.jsp?jsp_precompile", controls.getAddressText().getText());

        // Calling select alone raises no Selection event in SWT, so click sends one for the page's
        // listeners.
        controls.getPrecompilationTypeCombo().select(1);
        click(controls.getPrecompilationTypeCombo());
        click(controls.getUploadPageButton());
        assertTrue(new File(dir, "app/precompile.jsp").isFile());
        // Once the page is uploaded, Run is enabled and Upload is disabled.
        assertTrue(controls.getRunPageButton().getEnabled() && !controls.getUploadPageButton().getEnabled());
        click(controls.getRunPageButton());
        // Run through the uploaded page: the resource goes in the query unencoded, with the
        // platform separator.
        assertEquals("http://localhost:9/shop/precompile.jsp?resource=shop" + File.separator + "cart.jsp",
                controls.getAddressText().getText());
        click(controls.getDeletePageButton());
        assertFalse(new File(dir, "app/precompile.jsp").exists());
    }

    @Test
    void workTreeShowsChangesTicksParentsAndFilters() throws Exception {
        // A dot file; the assertion below checks that ticking the whole work root leaves it out of
        // the selection.
        write("work/.hidden", "x", 2_000_000L);
        // Same text and time in both folders, so the changes-only filter below must hide same.jsp.
        write("app/same.jsp", "same", 1_000_000L);
        write("work/same.jsp", "same", 1_000_000L);
        main.load(runProject("Java"));
        Tree tree = controls.getWorkTree();
        TreeItem shop = item(tree, "shop");
        check(tree, item(tree, "cart.jsp"), true);
        // Every file under shop is ticked, so the folder is fully checked rather than grayed.
        assertTrue(shop.getChecked() && !shop.getGrayed());
        check(tree, item(tree, "work"), true);
        assertFalse(main.pageModel.getSelectedResources().containsKey(".hidden"));

        click(controls.getUncheckAllButton());
        assertTrue(main.pageModel.getSelectedResources().isEmpty());
        // As with the combo, set the state first and then send the event the listener reacts to.
        controls.getWorkFilterButton().setSelection(true);
        click(controls.getWorkFilterButton());
        assertEquals(null, item(tree, "same.jsp"));
        // index.jsp stays visible because its work copy differs from the app copy.
        assertTrue(item(tree, "index.jsp") != null);
    }

    @Test
    void netBacksUpUpdatesRollsBackAndDownloadsBinaries() throws Exception {
        // Exists only in the app folder, so it is the binary that the download must bring into
        // work/bin.
        write("app/bin/shop.dll", "binary", 3_000_000L);
        main.load(runProject("Net"));
        assertTrue(controls.getBackupPagesButton().getVisible());
        check(controls.getWorkTree(), item(controls.getWorkTree(), "index.jsp"), true);

        // Order matters: the rollback below restores "old" from the backup taken before the update
        // overwrote it.
        click(controls.getBackupPagesButton());
        click(controls.getUpdatePagesButton());
        assertEquals("newer", Files.readString(new File(dir, "app/index.jsp").toPath()));
        click(controls.getRollbackPagesButton());
        assertEquals("old", Files.readString(new File(dir, "app/index.jsp").toPath()));

        click(controls.getDownloadBinariesButton());
        assertEquals("binary", Files.readString(new File(dir, "work/bin/shop.dll").toPath()));
        // Binary paths are listed with "/" whatever the platform.
        assertEquals("[bin/shop.dll]", main.pageModel.getBinaries().toString());
        assertTrue(item(controls.getAppBinariesTree(), "shop.dll").getBackground()
                .equals(display.getSystemColor(SWT.COLOR_RED)));
    }

    @Test
    void enterOpensTheTypedUrlAndItCanBecomeTheBaseUrl() throws Exception {
        main.load(runProject("Java"));
        controls.getUrlText().setText("http://localhost:9/cart");
        // A Traverse event with TRAVERSE_RETURN stands for pressing Enter in the URL field.
        Event enter = new Event();
        enter.detail = SWT.TRAVERSE_RETURN;
        controls.getUrlText().notifyListeners(SWT.Traverse, enter);
        assertEquals("http://localhost:9/cart", controls.getAddressText().getText());
        // The edit button makes the opened address the page model's base URL; apply then copies it
        // into the project.
        click(controls.getAppUrlEditButton());
        assertEquals("http://localhost:9/cart", main.pageModel.getBaseUrl());
        main.apply();
        assertEquals("http://localhost:9/cart", main.project.getUrl());
    }

    @Test
    void aNewProjectKeepsThePageButtonsDisabledAndUploadOrDeleteDoNothing() {
        // No project is loaded here, so runProject is not called and controls must be set by hand.
        controls = main.controls;
        for (Control control : new Control[] { controls.getPrecompilationTypeCombo(), controls.getUploadPageButton(),
                controls.getRunPageButton(), controls.getDeletePageButton() })
            assertFalse(control.getEnabled());
        // Nothing is asserted after these clicks; the test passes as long as neither throws.
        click(controls.getUploadPageButton());
        click(controls.getDeletePageButton());
    }

    /** Chooses the precompilation page, clicks Upload and tells whether a message box had to be closed. */
    boolean uploadShowsAMessage() {
        // Index 1 selects the uploaded precompilation page, as in the first test.
        controls.getPrecompilationTypeCombo().select(1);
        click(controls.getPrecompilationTypeCombo());
        // An array so the timer lambda can write a flag the method returns.
        boolean[] closed = { false };
        // The click below blocks while a modal message box runs its own event loop, so this timer
        // can fire during it. The posted Escape closes the box and sets the flag. With no box, the
        // click returns before the 500 ms pass and the method returns false.
        display.timerExec(500, () -> {
            Event escape = new Event();
            escape.type = SWT.KeyDown;
            escape.keyCode = SWT.ESC;
            display.post(escape);
            // The same Event object is posted again as the matching key release.
            escape.type = SWT.KeyUp;
            display.post(escape);
            closed[0] = true;
        });
        click(controls.getUploadPageButton());
        return closed[0];
    }

    @Test
    void uploadIntoAMissingApplicationFolderShowsAMessage() throws Exception {
        ProjectConfig config = runProject("Java");
        // The app root names a folder that does not exist; the last assertion checks that the
        // upload did not create it.
        config.setAppRoot(new File(dir, "missing").getPath());
        main.load(config);
        assertTrue(uploadShowsAMessage());
        assertFalse(new File(dir, "missing").exists());
    }

    @Test
    void uploadWithoutAnApplicationFolderShowsAMessageAndWritesNothing() {
        controls = main.controls;
        // Choosing another backend with no project loaded leaves no application folder to upload
        // into.
        main.connectionView.getBackendCombo().select(1);
        click(main.connectionView.getBackendCombo());
        assertTrue(uploadShowsAMessage());
        // A relative path, checked against the process's working directory.
        assertFalse(new File("precompile.jsp").exists());
    }

    @Test
    void aRemoteProjectSavedInPlaceAndReopenedShowsItsPagesAndWorkTree() throws Exception {
        ProjectConfig config = runProject("Net");
        // Remote with mode 8 needs an address and a user; the validation test shows that each
        // missing one yields an error.
        config.setConnectionType("Remote");
        config.setMode(8);
        config.setAddress("localhost");
        config.setUser("deploy");
        config.setPassword("secret");
        // This mapping is what ticks index.jsp in the work tree once the saved file is reopened.
        config.getWorkMappings().put("index.jsp", "index.jsp");
        main.load(config);
        String path = new File(dir, "shop.iflp").getPath();
        assertNull(main.save(path));
        // A null path saves again to the file chosen just before; both saves are expected to
        // return null.
        assertNull(main.save(null));
        // An empty config clears the window, so the checks below can come only from the reloaded
        // file.
        main.load(new ProjectConfig());
        main.load(main.processor.loadProject(path));
        assertEquals(folder("app").getPath(), controls.getAppPagesLocationText().getText());
        assertTrue(item(controls.getWorkTree(), "index.jsp").getChecked());
    }

    @Test
    void tickingAWorkFileShowsItsTargetAndUntickingDropsIt() throws Exception {
        main.load(runProject("Java"));
        Tree tree = controls.getWorkTree();
        check(tree, item(tree, "cart.jsp"), true);
        // A ticked file's label gains " -> " and its target path; item still finds it, because it
        // matches on the start of the text.
        assertEquals("cart.jsp -> shop" + File.separator + "cart.jsp", item(tree, "cart.jsp").getText());
        check(tree, item(tree, "cart.jsp"), false);
        assertEquals("cart.jsp", item(tree, "cart.jsp").getText());
    }

    @Test
    void aRefreshedFolderHoldingATickedSubfolderBesideUntickedFilesIsGrayed() throws Exception {
        // shop now holds the unticked cart.jsp beside the subfolder sub, which is ticked below.
        write("work/shop/sub/a.jsp", "a", 2_000_000L);
        main.load(runProject("Java"));
        Tree tree = controls.getWorkTree();
        check(tree, item(tree, "sub"), true);
        click(controls.getWorkRefreshButton());
        // The refresh rebuilds the tree; flush runs what it posted before the check reads the
        // states.
        flush();
        assertTrue(item(tree, "shop").getChecked() && item(tree, "shop").getGrayed());
    }
}
