/*
 * Exercises the library pairing page through PairingView. Each test starts from two generated
 * reference jars whose contents overlap, plus one system jar in a sub-folder of the libraries
 * path. It fires SWT events at the view's tables, trees, buttons and drop target, then checks the
 * pairing model's rows, the widgets, and the project after apply or after a save and reload. Rows
 * are compared as name plus kind number, so a change of kind shows up in the same string as a
 * move.
 */
package jaltaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jaltaria.model.project.Candidate;
import jaltaria.model.project.ProjectConfig;
import jaltaria.pairing.ui.PairingView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BuildPageTest extends WindowTest {
    /**
     * Set again by the setup before each test to the main window's pairing view.
     */
    PairingView view;

    /**
     * Writes a zip holding the given entry names with no entry data, creating parent folders
     * first. For example, jar("libs/ref/a.jar", "p/X.class") yields a one-entry archive at
     * dir/libs/ref/a.jar. Closing the stream in try-with-resources finishes the archive before
     * anything reads it.
     */
    File jar(String path, String... entries) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries)
                zip.putNextEntry(new ZipEntry(entry));
        }
        return file;
    }

    /**
     * Wraps a jar as a candidate named by its file name, so rows read a.jar rather than a full
     * path. Kind 2 is what every reference row shows in the assertions below.
     */
    Candidate library(File jar) {
        Candidate candidate = new Candidate();
        candidate.setName(jar.getName());
        candidate.setPath(jar.getPath());
        candidate.setKind(2);
        return candidate;
    }

    /**
     * Both reference jars hold p/X.class and only b.jar adds q/Y.class, so a.jar's content lies
     * wholly inside b.jar. sys.jar is not a reference; it is reached only through the libraries
     * path dir/libs.
     */
    @BeforeEach
    void loadLibraries() throws Exception {
        ProjectConfig config = project();
        LinkedList<Candidate> references = new LinkedList<>();
        references.add(library(jar("libs/ref/a.jar", "p/X.class")));
        references.add(library(jar("libs/ref/b.jar", "p/X.class", "q/Y.class")));
        config.setReferenceLibraries(references);
        jar("libs/ext/sys.jar", "s/Z.class");
        config.setLibrariesPath(new File(dir, "libs").getPath());
        main.load(config);
        flush();
        view = main.pairingView;
    }

    /**
     * Appends each name directly followed by its kind, separated by spaces, and trims the trailing
     * space. a.jar and b.jar of kind 2 give "a.jar2 b.jar2"; an empty list gives "".
     */
    static String names(LinkedList<Candidate> rows) {
        StringBuilder names = new StringBuilder();
        for (Candidate row : rows)
            names.append(row.getName()).append(row.getKind()).append(' ');
        return names.toString().trim();
    }

    /**
     * Returns the first item whose text matches exactly, or null when none does, in which case a
     * later call on the result throws.
     */
    static TableItem row(Table table, String text) {
        for (TableItem item : table.getItems()) {
            if (item.getText().equals(text))
                return item;
        }
        return null;
    }

    /**
     * A double-click moves the selected row across, and a.jar reads kind 1 on the right. Moving it
     * back without keep-order appends it, hence b.jar now comes before a.jar.
     */
    @Test
    void doubleClickMovesARowAndSaveKeepsIt() {
        assertEquals("a.jar2 b.jar2", names(main.pairingModel.getLeftRows()));
        view.leftTable().setSelection(0);
        view.leftTable().notifyListeners(SWT.MouseDoubleClick, new Event());
        flush();
        assertEquals("a.jar1", names(main.pairingModel.getRightRows()));
        assertEquals(1, view.rightTable().getItemCount());
        // apply copies the right-hand rows into the project's application libraries.
        main.apply();
        assertEquals("a.jar1", names(main.project.getApplicationLibraries()));

        view.rightTable().setSelection(0);
        view.rightTable().notifyListeners(SWT.MouseDoubleClick, new Event());
        flush();
        assertEquals("b.jar2 a.jar2", names(main.pairingModel.getLeftRows()));
    }

    @Test
    void versionsAndOrderReachTheProjectAndKeepOrderPutsARowBack() {
        // In SWT, select and setSelection fire no selection events, so click follows each one to
        // let the page react.
        view.versionCombo().select(2);
        click(view.versionCombo());
        view.orderCheckBox().setSelection(true);
        click(view.orderCheckBox());
        // Round trip of a.jar from left to right and back again; with keep-order ticked it returns
        // to its first place instead of the end.
        for (Table table : new Table[] { view.leftTable(), view.rightTable() }) {
            table.setSelection(0);
            table.notifyListeners(SWT.MouseDoubleClick, new Event());
            flush();
        }
        assertEquals("a.jar2 b.jar2", names(main.pairingModel.getLeftRows()));
        main.apply();
        // Index 2 of the version combo reaches the project as 1.7, and the ticked order box as the
        // string true.
        assertEquals("1.7", main.project.getVersion());
        assertEquals("true", main.project.getOrder());
    }

    @Test
    void tickingContentMovesTheLibrariesHoldingIt() {
        TreeItem q = null;
        for (TreeItem item : view.leftTree().getItems()) {
            if (item.getText().equals("q"))
                q = item;
        }
        check(view.leftTree(), q, true);
        assertEquals("b.jar1", names(main.pairingModel.getRightRows()));
        assertEquals(2, view.targetTree().getItemCount());

        check(view.targetTree(), view.targetTree().getItem(1), false);
        assertEquals("b.jar1", names(main.pairingModel.getRightRows()));
        check(view.targetTree(), view.targetTree().getItem(0), false);
        assertEquals("", names(main.pairingModel.getRightRows()));
    }

    @Test
    void getUniqueGroupsOverlappingLibraries() {
        // Since a.jar's content is contained in b.jar, both land in the sharing group, a.jar in
        // the duplicate group and b.jar in the unique group. The duplicate's row is painted dark
        // gray.
        click(view.getUniqueButton());
        flush();
        assertEquals("a.jar2 b.jar2", names(main.pairingModel.getSharingGroup()));
        assertEquals("a.jar2", names(main.pairingModel.getDuplicateGroup()));
        assertEquals("b.jar2", names(main.pairingModel.getUniqueGroup()));
        assertEquals(display.getSystemColor(SWT.COLOR_DARK_GRAY), row(view.leftTable(), "a.jar").getForeground());
    }

    @Test
    void excludeBoxSetsTheRowState() {
        Button exclude = null;
        // The first Composite child of the left table holds the exclude box as its first child;
        // the null check stops later composites from replacing it. Ticking the box changes a.jar's
        // kind from 2 to 16 without moving the row.
        for (Control child : view.leftTable().getChildren()) {
            if (child instanceof Composite && exclude == null)
                exclude = (Button) ((Composite) child).getChildren()[0];
        }
        exclude.setSelection(true);
        click(exclude);
        flush();
        assertEquals("a.jar16 b.jar2", names(main.pairingModel.getLeftRows()));
    }

    @Test
    void tickedFoldersListTheirSystemLibraries() {
        // Ticking the ext folder lists sys.jar with kind 4 among the file rows. Select All then
        // moves it to the right, where it reads kind 1 like any moved row.
        TableItem ext = row(view.folderTable(), "ext");
        check(view.folderTable(), ext, true);
        assertEquals("sys.jar4", names(main.pairingModel.getFileRows()));
        assertEquals("sys.jar", view.fileTable().getItem(0).getText());
        assertTrue(view.rightTree().getItemCount() == 1);

        click(view.rightSelectAllButton());
        flush();
        assertEquals("sys.jar1", names(main.pairingModel.getRightRows()));
    }

    @Test
    void aRowMovesBackWhileTheTreeShowsFoldersOnly() throws Exception {
        // With the tree filtered to folders only, the first row goes right and comes back; the
        // assertion expects c.jar alone on the left afterwards.
        ProjectConfig config = project();
        config.getReferenceLibraries().add(library(jar("libs/ref/c.jar", "R.class", "p/X.class")));
        main.load(config);
        view.leftDirFilterButton().setSelection(true);
        click(view.leftDirFilterButton());
        flush();
        for (Table table : new Table[] { view.leftTable(), view.rightTable() }) {
            table.setSelection(0);
            table.notifyListeners(SWT.MouseDoubleClick, new Event());
            flush();
        }
        assertEquals("c.jar2", names(main.pairingModel.getLeftRows()));
    }

    @Test
    void aRowMovedBackUnticksItsContentThatAnotherRowHoldsOnlyDeeper() throws Exception {
        ProjectConfig config = project();
        config.getReferenceLibraries().add(library(jar("libs/ref/c.jar", "x/a/b/C.class")));
        config.getReferenceLibraries().add(library(jar("libs/ref/d.jar", "a/b/D.class")));
        main.load(config);
        flush();
        // c.jar and d.jar go right and d.jar returns. c.jar still holds x/a/b, which shares the
        // a/b names with d.jar's folders only at a deeper level.
        Table[] tables = { view.leftTable(), view.leftTable(), view.rightTable() };
        String[] rows = { "c.jar", "d.jar", "d.jar" };
        for (int i = 0; i < tables.length; i++) {
            tables[i].setSelection(row(tables[i], rows[i]));
            tables[i].notifyListeners(SWT.MouseDoubleClick, new Event());
            if (i < 2)
                flush();
        }
        // Read before the tree is rebuilt: d.jar's a/b is unticked although c.jar holds x/a/b.
        TreeItem a = view.leftTree().getItem(1);
        assertEquals("a", a.getText());
        assertFalse(a.getItem(0).getChecked());
    }

    @Test
    void reopenedLibrariesShowTheirContents() {
        // save returns null when there is no problem. After reloading, the left tree must show two
        // top items, matching the fixture jars' top folders p and q.
        String path = new File(dir, "shop.iflp").getPath();
        assertNull(main.save(path));
        main.load(main.processor.loadProject(path));
        flush();
        assertEquals(2, view.leftTree().getItemCount());
    }

    @Test
    void aRootLevelSystemLibrarySurvivesReopeningAndAnotherFolderTick() throws Exception {
        // top.jar sits directly in the libraries root, not in a sub-folder, and is ticked through
        // the libs row. After save, reload and a tick on ext, apply must list it first, followed
        // by sys.jar.
        jar("libs/top.jar", "t/T.class");
        check(view.folderTable(), row(view.folderTable(), "libs"), true);
        String path = new File(dir, "shop.iflp").getPath();
        assertNull(main.save(path));
        main.load(main.processor.loadProject(path));
        flush();
        check(view.folderTable(), row(view.folderTable(), "ext"), true);
        main.apply();
        assertEquals("top.jar4 sys.jar4", names(main.project.getSystemLibraries()));
    }

    @Test
    void aPlainFolderDropCopiesAndListsTheFolder() throws Exception {
        // DNDEvent is not public in SWT, so it is built by reflection to serve as a drag event. A
        // DragEnter with DROP_DEFAULT must come back as DROP_COPY, and dropping a folder path
        // lists the jar found under it.
        Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
        dndEvent.setAccessible(true);
        Event enter = (Event) dndEvent.newInstance();
        enter.detail = DND.DROP_DEFAULT;
        view.fileDropTarget().notifyListeners(DND.DragEnter, enter);
        assertEquals(DND.DROP_COPY, enter.detail);
        Event drop = (Event) dndEvent.newInstance();
        drop.data = new String[] { new File(dir, "libs/ext").getPath() };
        view.fileDropTarget().notifyListeners(DND.Drop, drop);
        assertEquals("sys.jar4", names(main.pairingModel.getFileRows()));
    }
}
