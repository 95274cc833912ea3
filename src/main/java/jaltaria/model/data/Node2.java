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
public class Node2 {
    private final String name;
    private final Node2 parent;
    private final LinkedList<Node2> children = new LinkedList<>();

    public Node2(String name, Node2 parent) {
        this.name = name;
        this.parent = parent;
        if (parent != null)
            parent.children.add(this);
    }

    /** The content tree of a library file or folder; a file that is no archive has no children. */
    public static Node2 read(File file) {
        Node2 root = new Node2(file.getName(), null);
        if (file.isDirectory()) {
            addFolder(root, file);
        } else if (file.isFile()) {
            try (ZipFile zip = new ZipFile(file)) {
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                    Node2 node = root;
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

    private static void addFolder(Node2 node, File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                Node2 child = new Node2(file.getName(), node);
                if (file.isDirectory())
                    addFolder(child, file);
            }
        }
    }

    /** The child of that name, added when there is none. */
    public Node2 child(String childName) {
        for (Node2 child : children) {
            if (child.name.equals(childName))
                return child;
        }
        return new Node2(childName, this);
    }

    public String getName() {
        return name;
    }

    public Node2 getParent() {
        return parent;
    }

    public Node2[] getChildren() {
        return children.toArray(new Node2[0]);
    }
}
