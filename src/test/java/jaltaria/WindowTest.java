/*
 * Base for window tests: each test gets a fresh Main built on one shared Display and a temporary
 * folder, and the window is disposed afterwards. The helpers build files and a valid project under
 * that folder, send Selection events the way SWT does for real clicks and ticks, and find tree
 * items by the start of their label. Each step that sends an event or opens or closes the window
 * then calls flush, so work posted to the UI thread finishes before the test looks at the widgets.
 */
package jaltaria;

import jaltaria.model.project.ProjectConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Opens the main window for each test and closes it after. */
abstract class WindowTest {
    /**
     * Static and created lazily on the first open, so every test reuses one Display.
     */
    static Display display;
    Main main;
    @TempDir
    File dir;

    @BeforeEach
    void open() {
        if (display == null)
            display = new Display();
        main = new Main(display);
        // Lets work posted while the window was being built run before the test starts.
        flush();
    }

    @AfterEach
    void close() {
        main.shell.dispose();
        flush();
    }

    /** Runs what the pages posted to the UI thread. */
    static void flush() {
        // readAndDispatch returns false once the queue is empty, so the loop ends without waiting
        // for new events.
        while (display.readAndDispatch()) {
        }
    }

    /** A valid local Java project whose app root is dir/app. */
    ProjectConfig project() {
        ProjectConfig config = new ProjectConfig();
        config.setName("Shop");
        config.setType("Java");
        config.setConnectionType("Local");
        config.setMode(1);
        config.setAppRoot(folder("app").getPath());
        config.setMainRoot(folder("app").getPath());
        // One main mapping, so the project's main-files list is not empty.
        config.getMainMappings().put("WEB-INF/web.xml", "WEB-INF/web.xml");
        config.setVersion("1.8");
        config.setRuntime("1.8");
        return config;
    }

    File folder(String path) {
        File folder = new File(dir, path);
        // The result of mkdirs is not checked; a folder that already exists is simply returned.
        folder.mkdirs();
        return folder;
    }

    File write(String path, String text, long time) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        // Times are milliseconds since the epoch; the tests use them only for ordering, with
        // 1,000,000 older than 2,000,000.
        file.setLastModified(time);
        return file;
    }

    static void click(Widget widget) {
        // The event carries no detail or item, so listeners see SWT's default values.
        widget.notifyListeners(SWT.Selection, new Event());
    }

    /** Ticks or unticks item as the user would, in its tree or table. */
    static void check(Widget parent, Widget item, boolean checked) {
        // Only TreeItem and TableItem are handled; any other widget fails the cast.
        if (item instanceof TreeItem)
            ((TreeItem) item).setChecked(checked);
        else
            ((org.eclipse.swt.widgets.TableItem) item).setChecked(checked);
        Event event = new Event();
        // SWT.CHECK as the detail tells the listener that the tick box changed, not the selection.
        event.detail = SWT.CHECK;
        event.item = item;
        parent.notifyListeners(SWT.Selection, event);
        flush();
    }

    /**
     * Searches depth first, item by item, and returns the first item whose label starts with text,
     * or null if none does.
     */
    static TreeItem item(Tree tree, String text) {
        for (TreeItem root : tree.getItems()) {
            TreeItem found = find(root, text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static TreeItem find(TreeItem item, String text) {
        if (item.getText().startsWith(text))
            return item;
        for (TreeItem child : item.getItems()) {
            TreeItem found = find(child, text);
            if (found != null)
                return found;
        }
        return null;
    }
}
