/*
 * Holds the build pane's state in package-private fields that PairingController writes directly
 * before it fires change bits, while views read them through the getters. The row and group lists
 * are final and are only cleared and refilled, so a view holding one keeps seeing current
 * contents. The three tree getters build a fresh ContentNode tree on every call by copying the
 * rows' content trees under one empty root, so each result follows the rows and filter flags at
 * that moment.
 */
package jaltaria.model.pairing;

import jaltaria.model.Model;
import jaltaria.model.data.ContentNode;
import jaltaria.model.project.Candidate;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * The build pane's state: the language and versions, the application (right), reference (left)
 * and system (file) libraries, their merged content trees, and the groups Get Unique found.
 */
public class PairingModel extends Model {
    String language;
    /**
     * Starts as an empty array so getVersions returns an array even before a project is loaded.
     */
    String[] versions = new String[0];
    String applicationVersion;
    String runtimeVersion;
    /**
     * Both status strings start empty; PairingController.count and getUnique replace them with
     * counts such as "3 application libraries".
     */
    String statusText = "";
    String statusDetail = "";
    boolean autoChecked;
    boolean orderChecked;
    boolean leftSelectAll;
    boolean leftDirFilter;
    boolean treeFilter;
    String librariesPath;
    final LinkedList<Candidate> rightRows = new LinkedList<>();
    final LinkedList<Candidate> leftRows = new LinkedList<>();
    final LinkedList<Candidate> fileRows = new LinkedList<>();
    final LinkedList<Candidate> sharingGroup = new LinkedList<>();
    final LinkedList<Candidate> duplicateGroup = new LinkedList<>();
    final LinkedList<Candidate> uniqueGroup = new LinkedList<>();

    public String getLanguage() {
        return language;
    }

    public String[] getVersions() {
        return versions;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getStatusDetail() {
        return statusDetail;
    }

    public boolean isAutoChecked() {
        return autoChecked;
    }

    public boolean isOrderChecked() {
        return orderChecked;
    }

    public boolean isLeftSelectAll() {
        return leftSelectAll;
    }

    /** The application libraries; the list stays the same object. */
    public LinkedList<Candidate> getRightRows() {
        return rightRows;
    }

    public void setRightRows(LinkedList<Candidate> rows) {
        replace(rightRows, rows);
    }

    /** The reference libraries; the list stays the same object. */
    public LinkedList<Candidate> getLeftRows() {
        return leftRows;
    }

    public void setLeftRows(LinkedList<Candidate> rows) {
        replace(leftRows, rows);
    }

    private static void replace(LinkedList<Candidate> list, LinkedList<Candidate> rows) {
        // Copies rows first because rows may be list itself, and clearing list before reading rows
        // would then leave it empty.
        LinkedList<Candidate> copy = new LinkedList<>(rows);
        list.clear();
        list.addAll(copy);
    }

    /** The system libraries found in the ticked folders. */
    public LinkedList<Candidate> getFileRows() {
        return fileRows;
    }

    public LinkedList<Candidate> getSharingGroup() {
        return sharingGroup;
    }

    public LinkedList<Candidate> getDuplicateGroup() {
        return duplicateGroup;
    }

    public LinkedList<Candidate> getUniqueGroup() {
        return uniqueGroup;
    }

    /** The contents of every reference and application library, folders only when filtered. */
    public ContentNode getLeftTreeRoot() {
        LinkedList<Candidate> rows = new LinkedList<>(leftRows);
        rows.addAll(rightRows);
        // Reference libraries are copied before application libraries, and with leftDirFilter on
        // every leaf is dropped so only folders remain.
        return merge(rows, leftDirFilter, null);
    }

    /** The contents of the system libraries, only what the application lacks when filtered. */
    public ContentNode getRightTreeRoot() {
        // With treeFilter on, a leaf that also sits at the same path in the application tree is
        // dropped: if the application holds /a/x and the system libraries hold /a/x and /a/y, only
        // /a/y is copied.
        return merge(fileRows, false, treeFilter ? getTargetTreeRoot() : null);
    }

    /** The contents of the application libraries. */
    public ContentNode getTargetTreeRoot() {
        return merge(rightRows, false, null);
    }

    /** The library folder and its sub-folders, which the folder table lists. */
    public LinkedList<File> getFolders() {
        LinkedList<File> folders = new LinkedList<>();
        // A null or empty librariesPath, or one that is not a directory, gives an empty list.
        File root = librariesPath == null || librariesPath.isEmpty() ? null : new File(librariesPath);
        if (root != null && root.isDirectory()) {
            folders.add(root);
            // Only direct sub-folders are added, sorted by File's natural order, after the root
            // itself.
            File[] files = root.listFiles(File::isDirectory);
            Arrays.sort(files);
            folders.addAll(Arrays.asList(files));
        }
        return folders;
    }

    private static ContentNode merge(LinkedList<Candidate> rows, boolean foldersOnly, ContentNode without) {
        ContentNode root = new ContentNode("", null);
        for (Candidate row : rows) {
            if (row.getTree() != null)
                copy(row.getTree(), root, foldersOnly, without);
        }
        return root;
    }

    private static void copy(ContentNode from, ContentNode to, boolean foldersOnly, ContentNode without) {
        for (ContentNode child : from.getChildren()) {
            // A node with no children counts as a leaf, so an empty folder is dropped here too.
            if (foldersOnly && child.getChildren().length == 0)
                continue;
            // Walks without in step with from: other is the node at the same path in the excluded
            // tree, or null once that tree has no such path.
            ContentNode other = without == null ? null : find(without, child.getName());
            // Only leaves are excluded; a folder found in without is still descended into, so the
            // leaves it lacks are still copied.
            if (other != null && child.getChildren().length == 0)
                continue;
            copy(child, to.child(child.getName()), foldersOnly, other);
        }
    }

    private static ContentNode find(ContentNode parent, String name) {
        for (ContentNode child : parent.getChildren()) {
            if (child.getName().equals(name))
                return child;
        }
        return null;
    }
}
