package jaltaria.model.core;

import java.io.File;
import java.util.Arrays;

/**
 * A file or folder under an app or server root, read from the file system. It is new when the
 * other root has no entry at the same relative path and changed when that entry differs in size
 * or is older; a newer entry there becomes its source. Its path, relative to the root, keys the
 * selections; its key is the name that collisions name.
 */
public class HierarchyNode {
    private final File file;
    private final String path;
    private HierarchyNode[] children;
    private boolean checked;
    private boolean grayed;
    private boolean changed;
    private boolean added;
    private String target;
    private String source;

    /** Reads file and everything under it; counterpart is the same entry under the other root, or null. */
    public HierarchyNode(File file, String path, File counterpart) {
        this.file = file;
        this.path = path;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null)
                files = new File[0];
            Arrays.sort(files);
            children = new HierarchyNode[files.length];
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                children[i] = new HierarchyNode(files[i], path.isEmpty() ? name : path + "/" + name,
                        counterpart == null ? null : new File(counterpart, name));
            }
        } else {
            children = new HierarchyNode[0];
        }
        if (counterpart != null && !path.isEmpty()) {
            added = !counterpart.exists();
            changed = file.isFile() && counterpart.isFile()
                    && (file.length() != counterpart.length() || file.lastModified() > counterpart.lastModified());
            if (file.isFile() && counterpart.isFile() && counterpart.lastModified() > file.lastModified())
                source = counterpart.getPath();
        }
    }

    public String getName() {
        return file.getName();
    }

    public HierarchyNode[] getChildren() {
        return children;
    }

    public boolean isFolder() {
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean isReadOnly() {
        return !file.canWrite();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isGrayed() {
        return grayed;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isNew() {
        return added;
    }

    public boolean containsChanges() {
        for (HierarchyNode child : children) {
            if (child.isChanged() || child.containsChanges())
                return true;
        }
        return false;
    }

    public boolean containsNew() {
        for (HierarchyNode child : children) {
            if (child.isNew() || child.containsNew())
                return true;
        }
        return false;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    /** The path relative to the root, "/"-separated; "" for the root. */
    public String getPath() {
        return path;
    }

    public String getKey() {
        return file.getName();
    }
}
