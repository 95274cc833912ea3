package jaltaria.model.tree;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * A file or folder of the work or app tree, read from the file system. Against its counterpart
 * under the other root it is added when that is missing and modified when this one is newer or of
 * another size, or, for a folder, when it holds such an entry; a newer counterpart becomes its
 * source. It is marked when its location is a key of
 * the selections, and inherited when an ancestor is marked. Hidden entries are excluded.
 */
public class TreeNodeModel {
    private final File file;
    private final File location;
    private final TreeNodeModel parent;
    private final Map<String, String> selections;
    private final TreeNodeModel[] children;
    private boolean added;
    private boolean modified;
    private String source;
    private String target;

    /** Reads root and everything under it; counterpart is the other root, or null. */
    public TreeNodeModel(File root, File counterpart, Map<String, String> selections) {
        this(root, new File(""), null, counterpart, selections);
    }

    private TreeNodeModel(File file, File location, TreeNodeModel parent, File counterpart,
            Map<String, String> selections) {
        this.file = file;
        this.location = location;
        this.parent = parent;
        this.selections = selections;
        if (counterpart != null && parent != null) {
            added = !counterpart.exists();
            modified = file.isFile() && counterpart.isFile() && (file.length() != counterpart.length()
                    || file.lastModified() > counterpart.lastModified());
            if (file.isFile() && counterpart.isFile() && counterpart.lastModified() > file.lastModified())
                source = counterpart.getPath();
        }
        target = selections == null ? null : selections.get(location.toString());
        File[] files = file.isDirectory() ? file.listFiles() : null;
        if (files == null)
            files = new File[0];
        Arrays.sort(files);
        children = new TreeNodeModel[files.length];
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            children[i] = new TreeNodeModel(files[i], parent == null ? new File(name) : new File(location, name),
                    this, counterpart == null ? null : new File(counterpart, name), selections);
            modified |= children[i].added || children[i].modified;
        }
    }

    public String getName() {
        return file.getName();
    }

    public TreeNodeModel[] getChildren() {
        return children;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean isAdded() {
        return added;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isExcluded() {
        return file.getName().startsWith(".");
    }

    public boolean isMarked() {
        return selections != null && selections.containsKey(location.toString());
    }

    public boolean isInherited() {
        return parent != null && (parent.isMarked() || parent.isInherited());
    }

    private boolean containsMarked() {
        for (TreeNodeModel child : children) {
            if (child.isMarked() || child.containsMarked())
                return true;
        }
        return false;
    }

    public boolean isChecked() {
        return isMarked() || isInherited() || containsMarked();
    }

    public boolean isGrayed() {
        return !isMarked() && (isInherited() || containsMarked());
    }

    /** The path relative to the root, with the system's separators; "" for the root. */
    public File getLocation() {
        return location;
    }

    /** The path relative to the root, "/"-separated. */
    public String getPath() {
        return location.getPath().replace(File.separatorChar, '/');
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
