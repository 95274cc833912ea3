package jaltaria.model.pairing;

import jaltaria.model.Model;
import jaltaria.model.data.Node2;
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
    String[] comboItems = new String[0];
    String firstComboValue;
    String secondComboValue;
    String statusText = "";
    String statusDetail = "";
    boolean firstChecked;
    boolean secondChecked;
    boolean leftSelectAll;
    boolean leftDirFilter;
    boolean treeFilter;
    String librariesPath;
    final LinkedList<Candidate> rightRows = new LinkedList<>();
    final LinkedList<Candidate> leftRows = new LinkedList<>();
    final LinkedList<Candidate> fileRows = new LinkedList<>();
    final LinkedList<Candidate> firstGroup = new LinkedList<>();
    final LinkedList<Candidate> secondGroup = new LinkedList<>();
    final LinkedList<Candidate> thirdGroup = new LinkedList<>();

    public String getLanguage() {
        return language;
    }

    public String[] getComboItems() {
        return comboItems;
    }

    public String getFirstComboValue() {
        return firstComboValue;
    }

    public String getSecondComboValue() {
        return secondComboValue;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getStatusDetail() {
        return statusDetail;
    }

    public boolean isFirstChecked() {
        return firstChecked;
    }

    public boolean isSecondChecked() {
        return secondChecked;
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
        LinkedList<Candidate> copy = new LinkedList<>(rows);
        list.clear();
        list.addAll(copy);
    }

    /** The system libraries found in the ticked folders. */
    public LinkedList<Candidate> getFileRows() {
        return fileRows;
    }

    public LinkedList<Candidate> getFirstGroup() {
        return firstGroup;
    }

    public LinkedList<Candidate> getSecondGroup() {
        return secondGroup;
    }

    public LinkedList<Candidate> getThirdGroup() {
        return thirdGroup;
    }

    /** The contents of every reference and application library, folders only when filtered. */
    public Node2 getLeftTreeRoot() {
        LinkedList<Candidate> rows = new LinkedList<>(leftRows);
        rows.addAll(rightRows);
        return merge(rows, leftDirFilter, null);
    }

    /** The contents of the system libraries, only what the application lacks when filtered. */
    public Node2 getRightTreeRoot() {
        return merge(fileRows, false, treeFilter ? getTargetTreeRoot() : null);
    }

    /** The contents of the application libraries. */
    public Node2 getTargetTreeRoot() {
        return merge(rightRows, false, null);
    }

    /** The library folder and its sub-folders, which the folder table lists. */
    public LinkedList<File> getFolders() {
        LinkedList<File> folders = new LinkedList<>();
        File root = librariesPath == null || librariesPath.isEmpty() ? null : new File(librariesPath);
        if (root != null && root.isDirectory()) {
            folders.add(root);
            File[] files = root.listFiles(File::isDirectory);
            Arrays.sort(files);
            folders.addAll(Arrays.asList(files));
        }
        return folders;
    }

    private static Node2 merge(LinkedList<Candidate> rows, boolean foldersOnly, Node2 without) {
        Node2 root = new Node2("", null);
        for (Candidate row : rows) {
            if (row.getTree() != null)
                copy(row.getTree(), root, foldersOnly, without);
        }
        return root;
    }

    private static void copy(Node2 from, Node2 to, boolean foldersOnly, Node2 without) {
        for (Node2 child : from.getChildren()) {
            if (foldersOnly && child.getChildren().length == 0)
                continue;
            Node2 other = without == null ? null : find(without, child.getName());
            if (other != null && child.getChildren().length == 0)
                continue;
            copy(child, to.child(child.getName()), foldersOnly, other);
        }
    }

    private static Node2 find(Node2 parent, String name) {
        for (Node2 child : parent.getChildren()) {
            if (child.getName().equals(name))
                return child;
        }
        return null;
    }
}
