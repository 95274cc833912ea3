/*
 * Drives the connection page of a loaded project through its widgets and checks the results in the
 * connection settings, the widgets, and the project after apply or save. Files are written under
 * the test folder before loading so the app and server trees have content. Each widget change is
 * followed by click so the page reacts, and flush runs before results that depend on loading or
 * tree updates are read.
 */
package jaltaria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jaltaria.model.project.ProjectConfig;
import jaltaria.ui.connection.ConnectionView;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

class ConnectionPageTest extends WindowTest {
    @Test
    void typedSettingsAndRemoteModeReachTheProject() {
        main.load(project());
        ConnectionView view = main.connectionView;
        // SWT does not clear the other radio of a group when setSelection is called from code, so
        // Local is unticked by hand before the click.
        view.getRemoteButton().setSelection(true);
        view.getLocalButton().setSelection(false);
        click(view.getRemoteButton());
        flush();
        assertEquals("Remote", main.connectionSettings.getMode());
        // Remote mode fills the mode combo with three choices; choosing index 2 reaches the
        // project as mode 8.
        assertEquals(3, view.getModeCombo().getItemCount());
        view.getModeCombo().select(2);
        click(view.getModeCombo());
        view.getAddressText().setText("localhost");
        view.getUsernameText().setText("admin");
        view.getPasswordText().setText("secret");
        main.apply();
        assertEquals(8, main.project.getMode());
        assertEquals("localhost", main.project.getAddress());
        assertEquals("admin", main.project.getUser());
        assertEquals("secret", main.project.getPassword());
    }

    @Test
    void tickedAppFilesAreMappedAndSaved() throws Exception {
        write("app/index.jsp", "page", 1_000_000L);
        write("app/lib/shop.jar", "jar", 1_000_000L);
        main.load(project());
        flush();
        Tree tree = main.connectionView.getAppTree();
        check(tree, item(tree, "shop.jar"), true);
        assertTrue(item(tree, "lib").getChecked());
        String path = new File(dir, "shop.iflp").getPath();
        assertEquals(null, main.save(path));
        ProjectConfig saved = main.processor.loadProject(path);
        assertTrue(saved.getAppMappings().containsKey("lib/shop.jar"), saved.getAppMappings().toString());

        check(tree, item(tree, "shop.jar"), false);
        main.apply();
        assertTrue(main.project.getAppMappings().isEmpty());
    }

    @Test
    void precompilationTicksEveryPageOfTheChosenType() throws Exception {
        write("app/index.jsp", "page", 1_000_000L);
        write("app/shop/cart.jsp", "page", 1_000_000L);
        write("app/readme.txt", "text", 1_000_000L);
        main.load(project());
        ConnectionView view = main.connectionView;
        view.getPrecompileCheckButton().setSelection(true);
        click(view.getPrecompileCheckButton());
        view.getPrecompileWidget().select(0);
        click(view.getPrecompileWidget());
        click(view.getPrecompileButton());
        flush();
        assertEquals("[index.jsp, shop/cart.jsp]", main.connectionSettings.getAppSelections().keySet().toString());
    }

    @Test
    void pathFieldsShowTheFullPathUntilSaveGivesTheProjectAFolder() {
        main.load(project());
        assertEquals(folder("app").getPath(), main.connectionView.getAppPathText().getText());
        assertEquals(null, main.save(new File(dir, "shop.iflp").getPath()));
        assertEquals("app", main.connectionView.getAppPathText().getText());
    }

    @Test
    void filterAndRefreshStayUsableAfterAModeChange() {
        ProjectConfig config = project();
        config.setServerRoot(folder("server").getPath());
        main.load(config);
        ConnectionView view = main.connectionView;
        view.getRemoteButton().setSelection(true);
        click(view.getRemoteButton());
        view.getModeCombo().select(2);
        click(view.getModeCombo());
        flush();
        assertTrue(view.getAppFilterButton().getEnabled() && view.getAppRefreshButton().getEnabled());
        assertTrue(view.getServerFilterButton().getEnabled() && view.getServerRefreshButton().getEnabled());
    }

    @Test
    void aCollisionTickedThroughItsFolderIsPaintedRed() throws Exception {
        write("app/ext/lib.jar", "a", 1_000_000L);
        write("server/opt/lib.jar", "b", 1_000_000L);
        ProjectConfig config = project();
        config.setServerRoot(folder("server").getPath());
        main.load(config);
        ConnectionView view = main.connectionView;
        check(view.getAppTree(), item(view.getAppTree(), "ext"), true);
        check(view.getServerTree(), item(view.getServerTree(), "opt"), true);
        assertEquals("Please correct collisions in library names.", main.save(new File(dir, "shop.iflp").getPath()));
        for (Tree tree : new Tree[] { view.getAppTree(), view.getServerTree() }) {
            TreeItem lib = item(tree, "lib.jar");
            assertEquals(display.getSystemColor(SWT.COLOR_RED), lib.getBackground());
            for (TreeItem folder = lib.getParentItem(); folder != null; folder = folder.getParentItem())
                assertTrue(folder.getExpanded(), folder.getText());
        }
    }

    @Test
    void serverFoldersAreChosenFromTheListRemovedAndCleared() throws Exception {
        write("one/a.jar", "a", 1_000_000L);
        write("two/b.jar", "b", 1_000_000L);
        main.load(project());
        ConnectionView view = main.connectionView;
        // Ticking Server root makes the server panel visible.
        view.getServerCheckButton().setSelection(true);
        click(view.getServerCheckButton());
        assertTrue(view.getServerPanel().getVisible());
        // Add puts the folder its dialog returns into the list.
        Combo list = view.getServerSelectWidget();
        list.add(folder("one").getPath());
        list.add(folder("two").getPath());
        // Selecting the second entry makes it the server root, and the path field and tree follow
        // it. Remove then drops that entry from the list, yet apply keeps it as the project's
        // root, and Clear empties the tree.
        list.select(1);
        click(list);
        assertEquals(folder("two").getPath(), view.getServerPathText().getText());
        assertNotNull(item(view.getServerTree(), "b.jar"));
        click(view.getServerRemoveButton());
        assertArrayEquals(new String[] { folder("one").getPath() }, list.getItems());
        main.apply();
        assertEquals(folder("two").getPath(), main.project.getServerRoot());

        click(view.getServerButton());
        assertEquals(0, view.getServerTree().getItemCount());
    }

    @Test
    void aNewerCounterpartIsShownAsTheSource() throws Exception {
        write("app/web.jsp", "a", 1_000_000L);
        File newer = write("server/web.jsp", "b", 2_000_000L);
        ProjectConfig config = project();
        config.setServerRoot(folder("server").getPath());
        main.load(config);
        assertEquals("web.jsp <- " + newer.getPath(), item(main.connectionView.getAppTree(), "web.jsp").getText());
    }
}
