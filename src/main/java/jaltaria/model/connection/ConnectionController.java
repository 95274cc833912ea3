/*
 * Copies a project's connection pane into ConnectionSettings and back, and makes each change the
 * page asks for. After writing a field, each change fires the bits of ConnectionSettings that name
 * the fields it touched. When an app or server path changes, both folder trees are read again. The
 * selection methods keep the ticks and targets of tree nodes in step with the maps of relative
 * paths to targets. Changes made here stay out of the project until store copies them into a
 * ProjectInfo.
 */
package jaltaria.model.connection;

import jaltaria.model.Controller;
import jaltaria.model.project.ConnectionModes;
import jaltaria.model.core.HierarchyNode;
import jaltaria.model.info.ProjectInfo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Objects;

/**
 * Changes the connection settings for the connection page. A setter given the value already held
 * does nothing, so a field that echoes the value back through Modify does not loop.
 */
public class ConnectionController implements Controller {
    private final ConnectionSettings settings;

    public ConnectionController(ConnectionSettings settings) {
        this.settings = settings;
    }

    /** Shows the connection pane of a project. */
    public void load(ProjectInfo info) {
        // An unsaved project has no directory, so relative paths are read against the working
        // directory.
        settings.baseDirectory = Objects.requireNonNullElse(info.getDirectory(), new File("").getAbsolutePath());
        settings.label = info.getName();
        settings.backend = info.getType();
        settings.home = info.getMainRoot();
        settings.mode = info.getConnectionType();
        settings.connectionMode = info.getMode();
        settings.address = info.getAddress();
        settings.username = info.getUser();
        settings.password = info.getPassword();
        settings.appPath = info.getAppRoot();
        settings.serverPath = info.getServerRoot();
        settings.server = info.isServerEnabled();
        // Copies, so ticks on the page do not change the ProjectInfo until store.
        settings.appSelections = new LinkedHashMap<>(info.getAppMappings());
        settings.serverSelections = new LinkedHashMap<>(info.getServerMappings());
        // Highlights from an earlier project are cleared; save sets new ones.
        settings.highlights = new LinkedList<>();
        // The trees are rebuilt before the event, so listeners see the new folders.
        rescan();
        // 0x1ffff covers every bit from 0x1 to 0x10000, so the whole page is drawn again.
        settings.fire(0x1ffff);
    }

    /** Writes the settings back into the connection pane of a project. */
    public void store(ProjectInfo info) {
        info.setName(settings.label);
        info.setType(settings.backend);
        info.setMainRoot(settings.home);
        info.setConnectionType(settings.mode);
        info.setMode(settings.connectionMode);
        info.setAddress(settings.address);
        info.setUser(settings.username);
        info.setPassword(settings.password);
        info.setAppRoot(settings.appPath);
        info.setServerRoot(settings.serverPath);
        info.setServerEnabled(settings.server);
        // Copied again, so later ticks do not change the stored ProjectInfo.
        info.setAppMappings(new LinkedHashMap<>(settings.appSelections));
        info.setServerMappings(new LinkedHashMap<>(settings.serverSelections));
    }

    public void setLabel(String label) {
        if (!Objects.equals(label, settings.label)) {
            settings.label = label;
            settings.fire(0x1);
        }
    }

    public void setBackend(String backend) {
        if (!Objects.equals(backend, settings.backend)) {
            settings.backend = backend;
            settings.fire(0x2);
        }
    }

    public void setHome(String home) {
        if (!Objects.equals(home, settings.home)) {
            settings.home = home;
            settings.fire(0x4);
        }
    }

    /** "Local" or "Remote"; a connection mode the new type does not offer becomes its first one. */
    public void setMode(String mode) {
        if (!Objects.equals(mode, settings.mode)) {
            settings.mode = mode;
            // Example: with modes [1, 3] a held mode of 2 becomes 1, while 3 is kept; an empty
            // list gives -1, the unset value.
            int[] modes = ConnectionModes.getModes(mode);
            boolean offered = false;
            for (int m : modes)
                offered |= m == settings.connectionMode;
            if (!offered)
                settings.connectionMode = modes.length > 0 ? modes[0] : -1;
            // Marks both Local/Remote and the connection mode as changed, along with both paths
            // and both trees.
            settings.fire(0x8 | 0x20 | 0x100 | 0x200 | 0x8000 | 0x10000);
        }
    }

    public void setConnectionMode(int connectionMode) {
        if (connectionMode != settings.connectionMode) {
            settings.connectionMode = connectionMode;
            settings.fire(0x8 | 0x20 | 0x100 | 0x200 | 0x8000 | 0x10000);
        }
    }

    public void setAddress(String address) {
        if (!Objects.equals(address, settings.address)) {
            settings.address = address;
            settings.fire(0x10);
        }
    }

    public void setUsername(String username) {
        if (!Objects.equals(username, settings.username)) {
            settings.username = username;
            settings.fire(0x40);
        }
    }

    public void setPassword(String password) {
        if (!Objects.equals(password, settings.password)) {
            settings.password = password;
            settings.fire(0x80);
        }
    }

    /**
     * Unlike the setters above there is no equality check: the tree is read again and the event
     * fires every time, which is how Main's listener sees 0x100.
     */
    public void setAppPath(String appPath) {
        settings.appPath = appPath;
        rescan();
        settings.fire(0x100 | 0x8000 | 0x10000);
    }

    public void setServerPath(String serverPath) {
        settings.serverPath = serverPath;
        rescan();
        settings.fire(0x200 | 0x8000 | 0x10000);
    }

    /** The folder that relative paths are read against and shown from, once Save gives the project one. */
    public void setBaseDirectory(String directory) {
        // Only fires; the trees are not read again here.
        settings.baseDirectory = directory;
        settings.fire(0x100 | 0x200 | 0x8000 | 0x10000);
    }

    /** Reads both folders again. */
    public void refresh() {
        rescan();
        settings.fire(0x400 | 0x800 | 0x8000 | 0x10000);
    }

    public void setAppFilterEnabled(boolean enabled) {
        settings.appFilterEnabled = enabled;
        settings.fire(0x8000);
    }

    public void setServerFilterEnabled(boolean enabled) {
        settings.serverFilterEnabled = enabled;
        settings.fire(0x10000);
    }

    public void setPrecompile(boolean precompile) {
        settings.precompile = precompile;
        settings.fire(0x2000);
    }

    public void setServer(boolean server) {
        settings.server = server;
        settings.fire(0x4000);
    }

    /** Names to paint red, as validate's collisions, in trees rebuilt first so files ticked through a folder count. */
    public void setHighlights(LinkedList<String> highlights) {
        // The caller's list is copied, so it can still change later without affecting the page.
        settings.highlights = new LinkedList<>(highlights);
        settings.fire(0x8000 | 0x10000);
        settings.fire(0x1000);
    }

    /** Ticks the nodes under root whose path is a key of selections and gives them its target. */
    public void applySelections(HierarchyNode root, LinkedHashMap<String, String> selections, String path) {
        if (root == null)
            return;
        // The map returns null for a missing path, so a node is ticked only when its path is a
        // key. Example: with {"lib/a.jar": "out/a.jar"} that node gets the target out/a.jar, and
        // every other node is unticked with a null target.
        String target = selections.get(root.getPath());
        root.setChecked(target != null);
        root.setTarget(target);
        for (HierarchyNode child : root.getChildren())
            applySelections(child, selections, path);
    }

    /** Maps the node to its target, by default the same relative path. */
    public void addSelection(LinkedHashMap<String, String> selections, HierarchyNode node) {
        // A node keeps a target it already has; otherwise it maps to itself, for example lib/a.jar
        // to lib/a.jar.
        String target = node.getTarget() != null ? node.getTarget() : node.getPath();
        selections.put(node.getPath(), target);
        node.setTarget(target);
        node.setChecked(true);
    }

    public void removeSelection(LinkedHashMap<String, String> selections, HierarchyNode node) {
        selections.remove(node.getPath());
        node.setTarget(null);
        node.setChecked(false);
    }

    /**
     * Empty or null gives null; a relative path is taken under baseDirectory, so "app" with base
     * /p becomes /p/app.
     */
    File resolve(String path) {
        if (path == null || path.isEmpty())
            return null;
        File file = new File(path);
        return file.isAbsolute() ? file : new File(settings.baseDirectory, path);
    }

    private void rescan() {
        File app = resolve(settings.appPath);
        File server = resolve(settings.serverPath);
        // Each tree is read with the other root as its counterpart, so new and changed marks
        // compare app with server; a path that is not a folder gives no tree.
        settings.appRoot = app != null && app.isDirectory() ? new HierarchyNode(app, "", server) : null;
        settings.serverRoot = server != null && server.isDirectory() ? new HierarchyNode(server, "", app) : null;
    }
}
