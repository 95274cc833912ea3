package jaltaria.model.data;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A node of a library's content tree: the folders and files of a library folder, or the entries
 * of a .jar or other zip archive. The root stands for the library itself.
 */
public class ContentNode {
    private final String name;
    private final ContentNode parent;
    private final LinkedList<ContentNode> children = new LinkedList<>();

    public ContentNode(String name, ContentNode parent) {
        this.name = name;
        this.parent = parent;
        if (parent != null)
            parent.children.add(this);
    }

    /** The content tree of a library file or folder; a file that is no archive has no children. */
    public static ContentNode read(File file) {
        ContentNode root = new ContentNode(file.getName(), null);
        if (file.isDirectory()) {
            addFolder(root, file);
        } else if (file.isFile()) {
            try (ZipFile zip = new ZipFile(file)) {
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                    ContentNode node = root;
                    for (String part : entries.nextElement().getName().split("/")) {
                        if (!part.isEmpty())
                            node = node.child(part);
                    }
                }
            } catch (Exception exception) {
                // not an archive: the library is a single leaf
            }
        }
        return root;
    }

    private static void addFolder(ContentNode node, File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                ContentNode child = new ContentNode(file.getName(), node);
                if (file.isDirectory())
                    addFolder(child, file);
            }
        }
    }

    /** The child of that name, added when there is none. */
    public ContentNode child(String childName) {
        for (ContentNode child : children) {
            if (child.name.equals(childName))
                return child;
        }
        return new ContentNode(childName, this);
    }

    public String getName() {
        return name;
    }

    public ContentNode getParent() {
        return parent;
    }

    public ContentNode[] getChildren() {
        return children.toArray(new ContentNode[0]);
    }
}
