/*
 * Builds the main SWT window and keeps one ProjectConfig together with three views of it made by
 * ProjectFileProcessor: the connection info, the run settings and the build settings. load derives
 * the three views and hands each to its controller. apply collects what the pages hold and writes
 * it back into the project. A change of backend or app folder on the connection page re-derives
 * the run and build views through follow. save validates every pane before writing, and instrument
 * saves before writing the instrumented project.
 */
package jaltaria;

import jaltaria.model.build.BuildSettings;
import jaltaria.model.connection.ConnectionController;
import jaltaria.model.connection.ConnectionSettings;
import jaltaria.model.event.ModelListener;
import jaltaria.model.info.ProjectInfo;
import jaltaria.model.page.AppHolder;
import jaltaria.model.page.PageModel;
import jaltaria.model.pairing.PairingController;
import jaltaria.model.pairing.PairingModel;
import jaltaria.model.project.Languages;
import jaltaria.model.project.ProjectConfig;
import jaltaria.model.run.RunSettings;
import jaltaria.pairing.ui.PairingPanel;
import jaltaria.pairing.ui.PairingView;
import jaltaria.processor.project.ProjectFileProcessor;
import jaltaria.ui.browser.BrowserPageEditor;
import jaltaria.ui.browser.ControlSet;
import jaltaria.ui.connection.ConnectionPage;
import jaltaria.ui.connection.ConnectionView;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The main window: the connection, run and build pages on tabs, each joined to its own model and
 * controller, and a File menu that creates, opens, saves and instruments project files.
 */
public class Main {
    /**
     * Parent of the tabs, the menu and every dialog and message box; main keeps dispatching events
     * until it is disposed.
     */
    final Shell shell;
    final ProjectFileProcessor processor = new ProjectFileProcessor();
    final ConnectionSettings connectionSettings = new ConnectionSettings();
    final ConnectionController connectionController = new ConnectionController(connectionSettings);
    final ConnectionView connectionView;
    final ConnectionPage connectionPage = new ConnectionPage();
    final PageModel pageModel = new PageModel();
    final AppHolder appHolder = new AppHolder(pageModel);
    final ControlSet controls;
    final BrowserPageEditor browserEditor = new BrowserPageEditor();
    final PairingModel pairingModel = new PairingModel();
    final PairingController pairingController = new PairingController(pairingModel);
    final PairingView pairingView;
    final PairingPanel pairingPanel = new PairingPanel();
    /**
     * The project being edited; load replaces it, and apply writes the pages back into it.
     */
    ProjectConfig project;
    /**
     * Views derived from project; load makes new ones, and follow makes new run and build ones, so
     * the controllers always store into the objects they were loaded with.
     */
    ProjectInfo info;
    RunSettings run;
    BuildSettings build;

    /**
     * Each view is made on the folder before its page is attached or bound to it, and the first
     * tab is selected once the tabs exist.
     */
    public Main(Display display) {
        shell = new Shell(display);
        shell.setSize(1200, 850);
        shell.setLayout(new FillLayout());
        CTabFolder folder = new CTabFolder(shell, SWT.BORDER);
        connectionView = new ConnectionView(folder);
        tab(folder, "Connection").setControl(connectionView.getContainer());
        controls = new ControlSet(folder);
        pairingView = new PairingView(folder);
        tab(folder, "Build").setControl(pairingView.getContainer());
        folder.setSelection(0);
        connectionPage.attach(connectionSettings, connectionController, connectionView);
        browserEditor.attach(pageModel, appHolder, controls);
        pairingPanel.bind(pairingModel, pairingController, pairingView);
        // Reacts only to the backend bit 0x2 and the app path bit 0x100; setMode fires a mask that
        // includes 0x100, so a Local/Remote switch also reaches follow, which returns early when
        // nothing it depends on changed.
        connectionSettings.addListener((ModelListener) (model, what) -> {
            if ((what & (0x2 | 0x100)) != 0)
                follow();
        });
        // Detaches every page from its model when the window goes away.
        shell.addListener(SWT.Dispose, event -> {
            connectionPage.detach();
            browserEditor.detach();
            pairingPanel.unbind();
        });

        Menu bar = new Menu(shell, SWT.BAR);
        MenuItem file = new MenuItem(bar, SWT.CASCADE);
        file.setText("&File");
        Menu menu = new Menu(shell, SWT.DROP_DOWN);
        file.setMenu(menu);
        item(menu, "&New", () -> load(new ProjectConfig()));
        item(menu, "&Open...", () -> {
            String path = dialog(SWT.OPEN);
            if (path != null)
                load(processor.loadProject(path));
        });
        // A path is asked for only while the project has no file; a cancelled dialog gives null,
        // so save writes nothing and report shows nothing.
        item(menu, "&Save", () -> report(save(project.getFileName() == null ? dialog(SWT.SAVE) : null)));
        item(menu, "&Instrument", () -> report(instrument(false)));
        item(menu, "Instrument with &Libraries", () -> report(instrument(true)));
        item(menu, "E&xit", shell::close);
        shell.setMenuBar(bar);
        // Starts with an empty, untitled project once the menu exists.
        load(new ProjectConfig());
    }

    private static CTabItem tab(CTabFolder folder, String title) {
        CTabItem tab = new CTabItem(folder, SWT.NONE);
        tab.setText(title);
        return tab;
    }

    private static void item(Menu menu, String title, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(title);
        item.addListener(SWT.Selection, event -> action.run());
    }

    /**
     * Returns the chosen path, or null when the dialog is cancelled, showing only .iflp files.
     */
    private String dialog(int style) {
        FileDialog dialog = new FileDialog(shell, style);
        dialog.setFilterExtensions(new String[] { "*.iflp" });
        return dialog.open();
    }

    /**
     * Null means success or a cancelled save, so nothing is shown.
     */
    private void report(String message) {
        if (message == null)
            return;
        MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
        box.setText("Message");
        box.setMessage(message);
        box.open();
    }

    /** Shows a project on all pages. */
    void load(ProjectConfig config) {
        // project must already be the new config before connectionController.load, whose 0x1ffff
        // event calls follow, and follow reads project.
        project = config;
        info = processor.toProjectInfo(config);
        run = processor.toRunSettings(config);
        build = processor.toBuildSettings(config);
        connectionController.load(info);
        appHolder.load(run);
        pairingController.load(build);
        // An unsaved project is titled Untitled.
        shell.setText(config.getFileName() == null ? "Untitled" : config.getFileName());
    }

    /**
     * Takes what the pages show back into the project; the run page holds the base URL. The build
     * page goes first, so the libraries and rules folders of a changed type are kept.
     */
    void apply() {
        pairingController.store(build);
        processor.applyBuildSettings(project, build);
        // Writes into info, which applyProjectInfo then copies into project together with the run
        // page's URL.
        connectionController.store(info);
        appHolder.store(run);
        info.setUrl(run.getUrl());
        processor.applyProjectInfo(project, info);
        processor.applyRunSettings(project, run);
    }

    /** A backend or application folder chosen on the connection page reaches the run and build pages. */
    private void follow() {
        // Backend and app folder equal to the project's type and app root leave nothing to
        // re-derive; setAppPath fires even for an unchanged path, so this check makes that a
        // no-op.
        if (Objects.equals(connectionSettings.getBackend(), project.getType())
                && Objects.equals(connectionSettings.getAppPath(), project.getAppRoot()))
            return;
        // The new backend and folder must reach project first, or toRunSettings and
        // toBuildSettings would read the old type and root; edits on the run and build pages are
        // kept the same way.
        apply();
        // The fields are replaced so that a later apply stores into the objects these pages now
        // show.
        appHolder.load(run = processor.toRunSettings(project));
        pairingController.load(build = processor.toBuildSettings(project));
    }

    /**
     * Checks every pane and writes the project, as a new file at path, or over its own file when
     * path is null. Returns the first problem, after painting the colliding names, or null.
     */
    String save(String path) {
        // An untitled project with no path, as after a cancelled dialog, is left unwritten and
        // reports nothing.
        if (project.getFileName() == null && path == null)
            return null;
        apply();
        // Collisions are taken from the project after apply and handed to the connection page
        // before any check, so they are painted even when a pane fails.
        LinkedList<String> collisions = collisions(project);
        connectionController.setHighlights(collisions);
        // Panes are checked in this order; the first problem stops the save and nothing is
        // written.
        for (String pane : new String[] { "Project Settings", "Precompilation", "Identification" }) {
            String problem = processor.validate(project, pane, collisions);
            if (problem != null)
                return problem;
        }
        try {
            if (path != null) {
                File file = new File(path);
                // The directory is set before writing, and the connection page is given it, so its
                // relative paths are read against the new file's folder.
                project.setDirectory(file.getAbsoluteFile().getParent());
                project.setFileName(file.getName());
                connectionController.setBaseDirectory(project.getDirectory());
                processor.saveProject(project);
                shell.setText(project.getFileName());
            } else {
                processor.updateProject(project);
            }
        } catch (IllegalStateException e) {
            // A new file that could not be written is not the project's file: Save asks again.
            if (path != null)
                project.setFileName(null);
            // The processor's message goes to report as the problem.
            return e.getMessage();
        }
        return null;
    }

    /** Saves the project and writes its instrumentation file; returns a problem or the file's path. */
    String instrument(boolean libraries) {
        // An untitled project is refused instead of opening a save dialog.
        if (project.getFileName() == null)
            return "Please save the project first.";
        // Overwrites the project's own file after validating; any problem from that ends
        // instrumentation and is returned instead.
        String problem = save(null);
        try {
            // On success the message names whatever writeInstrumentedProject returns.
            return problem != null ? problem : "Written " + processor.writeInstrumentedProject(project, libraries);
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
    }

    /** The library names (of the project type's suffix) that more than one app or server mapping targets. */
    static LinkedList<String> collisions(ProjectConfig config) {
        // names holds every file name seen; collisions gets a name at its first repeat and only
        // once. For a type whose suffix is .jar, targets a/x.jar, b/x.jar and c/x.jar give
        // [x.jar].
        LinkedList<String> collisions = new LinkedList<>();
        Set<String> names = new HashSet<>();
        LinkedList<Map.Entry<String, String>> entries = new LinkedList<>(config.getAppMappings().entrySet());
        entries.addAll(config.getServerMappings().entrySet());
        for (Map.Entry<String, String> entry : entries) {
            // The target is used when a mapping has one, otherwise its source path; only the last
            // path element counts, so files from different folders can collide.
            String name = new File(entry.getValue() == null ? entry.getKey() : entry.getValue()).getName();
            if (name.endsWith(Languages.getLibrarySuffix(config.getType())) && !names.add(name) && !collisions.contains(name))
                collisions.add(name);
        }
        return collisions;
    }

    public static void main(String[] args) {
        Display display = new Display();
        Main main = new Main(display);
        main.shell.open();
        // The SWT event loop: handle pending events, otherwise sleep until the next one arrives.
        while (!main.shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        // Runs once the window is gone and the loop has ended.
        display.dispose();
    }
}
