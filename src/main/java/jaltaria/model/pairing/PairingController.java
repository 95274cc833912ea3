package jaltaria.model.pairing;

import jaltaria.model.Controller;
import jaltaria.model.build.BuildSettings;
import jaltaria.model.data.ContentNode;
import jaltaria.model.project.Candidate;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Changes the build pane: versions and options, the kind of each library, and the groups that
 * Get Unique finds among the libraries' contents.
 */
public class PairingController implements Controller {
    private final PairingModel model;

    public PairingController(PairingModel model) {
        this.model = model;
    }

    /** Shows the build pane of a project. */
    public void load(BuildSettings settings) {
        model.language = settings.getLanguage();
        model.versions = settings.getVersions();
        model.applicationVersion = settings.getApplicationVersion();
        model.runtimeVersion = settings.getRuntimeVersion();
        model.autoChecked = settings.getAuto();
        model.orderChecked = settings.getOrder();
        model.librariesPath = settings.getPaths().getLibrariesPath();
        model.setRightRows(settings.getApplicationLibraries());
        model.setLeftRows(settings.getReferenceLibraries());
        model.fileRows.clear();
        model.fileRows.addAll(settings.getSystemLibraries());
        model.sharingGroup.clear();
        model.duplicateGroup.clear();
        model.uniqueGroup.clear();
        // Keep order puts a moved row back at the place it has here.
        int order = 0;
        for (Candidate row : model.rightRows)
            row.setOrder(order++);
        for (Candidate row : model.leftRows)
            row.setOrder(order++);
        readTrees();
        count();
        model.fire(0x3fff);
    }

    /** Writes the build pane back into a project. */
    public void store(BuildSettings settings) {
        settings.setApplicationVersion(model.applicationVersion);
        settings.setRuntimeVersion(model.runtimeVersion);
        settings.setAuto(model.autoChecked);
        settings.setOrder(model.orderChecked);
        settings.setApplicationLibraries(new LinkedList<>(model.rightRows));
        settings.setReferenceLibraries(new LinkedList<>(model.leftRows));
        LinkedList<Candidate> system = new LinkedList<>();
        for (Candidate row : model.fileRows) {
            if (row.getKind() == 4 || row.getKind() == 32)
                system.add(row);
        }
        settings.setSystemLibraries(system);
    }

    private void readTrees() {
        LinkedList<Candidate> rows = new LinkedList<>(model.rightRows);
        rows.addAll(model.leftRows);
        rows.addAll(model.fileRows);
        for (Candidate row : rows) {
            if (row.getTree() == null && row.getPath() != null)
                row.setTree(ContentNode.read(file(row.getPath())));
        }
    }

    /** The library at path; a bare name, as a loaded project gives, is looked up in the library folders. */
    private File file(String path) {
        File file = new File(path);
        if (file.getParent() == null) {
            for (File folder : model.getFolders()) {
                if (new File(folder, path).exists())
                    return new File(folder, path);
            }
        }
        return file;
    }

    private void count() {
        model.statusText = model.rightRows.size() + " application libraries";
        model.statusDetail = model.leftRows.size() + " reference libraries";
    }

    /** The first row whose name is name, or null. */
    public Candidate findByName(LinkedList<Candidate> rows, String name) {
        for (Candidate row : rows) {
            if (name.equals(row.getName()))
                return row;
        }
        return null;
    }

    public void setKind(Candidate row, int kind) {
        row.setKind(kind);
    }

    /** Sorts the rows to the side their kind names, then shows the counts, tables and trees. */
    public void update() {
        LinkedList<Candidate> rows = new LinkedList<>(model.rightRows);
        rows.addAll(model.leftRows);
        for (Candidate row : model.fileRows) {
            if (!rows.contains(row))
                rows.add(row);
        }
        model.rightRows.clear();
        model.leftRows.clear();
        for (Candidate row : rows) {
            if (row.getKind() == 1 || row.getKind() == 8)
                model.rightRows.add(row);
            else if (row.getKind() == 2 || row.getKind() == 16)
                model.leftRows.add(row);
        }
        readTrees();
        count();
        model.fire(0x8 | 0x80 | 0x100 | 0x200 | 0x400 | 0x800);
    }

    /** Shows the system libraries found in the ticked folders. */
    public void updateFiles() {
        readTrees();
        model.fire(0x100 | 0x1000);
    }

    /** Reads the library folders again. */
    public void refresh() {
        model.fire(0x2000 | 0x1000);
        update();
    }

    public void setApplicationVersion(String value) {
        model.applicationVersion = value;
        model.fire(0x2);
    }

    public void setRuntimeVersion(String value) {
        model.runtimeVersion = value;
        model.fire(0x4);
    }

    public void setAutoChecked(boolean checked) {
        model.autoChecked = checked;
        model.fire(0x10);
    }

    public void setOrderChecked(boolean checked) {
        model.orderChecked = checked;
        model.fire(0x20);
    }

    public void setLeftSelectAll(boolean selected) {
        model.leftSelectAll = selected;
        model.fire(0x40);
    }

    public void setLeftDirFilter(boolean enabled) {
        model.leftDirFilter = enabled;
        model.fire(0x80);
    }

    public void setTreeFilter(boolean enabled) {
        model.treeFilter = enabled;
        model.fire(0x100);
    }

    /**
     * Groups the application and reference libraries by their leaf paths: the sharing group shares
     * some path with another library, the duplicate group shares every path, and the unique group
     * has a path no other library has.
     */
    public void getUnique() {
        LinkedList<Candidate> rows = new LinkedList<>(model.rightRows);
        rows.addAll(model.leftRows);
        Map<String, Integer> counts = new HashMap<>();
        Map<Candidate, LinkedList<String>> paths = new HashMap<>();
        for (Candidate row : rows) {
            LinkedList<String> leaves = new LinkedList<>();
            if (row.getTree() != null)
                leaves(row.getTree(), "", leaves);
            paths.put(row, leaves);
            for (String leaf : leaves)
                counts.merge(leaf, 1, Integer::sum);
        }
        model.sharingGroup.clear();
        model.duplicateGroup.clear();
        model.uniqueGroup.clear();
        for (Candidate row : rows) {
            int shared = 0;
            for (String leaf : paths.get(row)) {
                if (counts.get(leaf) > 1)
                    shared++;
            }
            if (shared > 0)
                model.sharingGroup.add(row);
            if (shared > 0 && shared == paths.get(row).size())
                model.duplicateGroup.add(row);
            if (shared < paths.get(row).size())
                model.uniqueGroup.add(row);
        }
        model.statusText = model.sharingGroup.size() + " sharing";
        model.statusDetail = model.uniqueGroup.size() + " unique";
        model.fire(0x8 | 0x400 | 0x800);
    }

    private static void leaves(ContentNode node, String path, LinkedList<String> leaves) {
        for (ContentNode child : node.getChildren()) {
            String childPath = path + "/" + child.getName();
            if (child.getChildren().length == 0)
                leaves.add(childPath);
            else
                leaves(child, childPath, leaves);
        }
    }
}
