/*
 * Builds the build page's widgets in a single ten-column grid and hands each one out through an
 * accessor of the same name, adding no listeners of its own. GridLayout places children in the
 * order they are created, so the constructor's order is the screen layout. The first row holds the
 * version and runtime choices and the option buttons, the second the four tables, the third the
 * filter toggles and status text, and the last a sash with the three trees. Drag and drop is only
 * declared here: the reference and application tables move text between them, and the
 * system-library table copies files onto the folder table.
 */
package jaltaria.pairing.ui;

import jaltaria.pairing.ViewContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * The widgets of the build page: versions and options, the library folders and the system
 * libraries in them, the reference (left) and application (right) tables with an Exclude box
 * per row, and the contents of all, system and application libraries as three check trees.
 */
public class PairingView extends ViewContext {
    private final Combo versionCombo;
    private final Combo runtimeCombo;
    private final Button autoCheckBox;
    private final Button orderCheckBox;
    private final Button getUniqueButton;
    private final Button refreshButton;
    private final Table folderTable;
    private final Table fileTable;
    private final Table leftTable;
    private final Table rightTable;
    private final Button leftSelectAllButton;
    private final Button rightSelectAllButton;
    private final Button leftDirFilterButton;
    private final Button treeFilterButton;
    private final SashForm sashForm;
    private final Tree leftTree;
    private final Tree rightTree;
    private final Tree targetTree;
    private final Text statusText;
    private final DragSource leftDragSource;
    private final DragSource rightDragSource;
    private final DragSource fileDragSource;
    private final DropTarget leftDropTarget;
    private final DropTarget rightDropTarget;
    private final DropTarget fileDropTarget;

    public PairingView(Composite parent) {
        super(parent);
        Composite c = getContainer();
        // Ten columns fit the first row exactly: two labels, two combos and six buttons make ten
        // cells, so the tables begin on a new row.
        c.setLayout(new GridLayout(10, false));
        new Label(c, SWT.NONE).setText("Version:");
        versionCombo = new Combo(c, SWT.READ_ONLY);
        // Each combo is hinted 80 pixels wide and keeps its natural height.
        versionCombo.setLayoutData(new GridData(80, SWT.DEFAULT));
        new Label(c, SWT.NONE).setText("Runtime:");
        runtimeCombo = new Combo(c, SWT.READ_ONLY);
        runtimeCombo.setLayoutData(new GridData(80, SWT.DEFAULT));
        autoCheckBox = button(c, SWT.CHECK, "Auto");
        orderCheckBox = button(c, SWT.CHECK, "Keep order");
        getUniqueButton = button(c, SWT.PUSH, "Get Unique");
        refreshButton = button(c, SWT.PUSH, "Refresh");
        leftSelectAllButton = button(c, SWT.TOGGLE, "Select All References");
        rightSelectAllButton = button(c, SWT.PUSH, "Add All System");

        // The spans 2, 2, 3 and 3 add up to the ten columns, so the four tables share one row.
        // Adding a column or changing a span shifts every later widget.
        folderTable = table(c, SWT.CHECK, 2, "Folder");
        fileTable = table(c, SWT.MULTI, 2, "System library", "Folder");
        leftTable = table(c, SWT.MULTI, 3, "Reference library", "Path", "Exclude");
        rightTable = table(c, SWT.MULTI | SWT.CHECK, 3, "Application library", "Path", "Exclude");

        // The two toggles take two cells and the status text spans the remaining eight, which
        // completes the third row.
        leftDirFilterButton = button(c, SWT.TOGGLE, "Folders only");
        treeFilterButton = button(c, SWT.TOGGLE, "Missing only");
        statusText = new Text(c, SWT.BORDER | SWT.READ_ONLY);
        statusText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 8, 1));
        // The sash spans all ten columns and grabs the spare room on both axes. The three trees
        // become its panes from left to right in the order they are created.
        sashForm = new SashForm(c, SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 10, 1));
        leftTree = new Tree(sashForm, SWT.BORDER | SWT.CHECK);
        rightTree = new Tree(sashForm, SWT.BORDER | SWT.CHECK);
        targetTree = new Tree(sashForm, SWT.BORDER | SWT.CHECK);

        // Table rows travel as text and system libraries travel as files. What a drop actually
        // does is decided by the page's listeners.
        Transfer[] text = { TextTransfer.getInstance() };
        Transfer[] files = { FileTransfer.getInstance() };
        // Each reference and application table is both a drag source and a drop target for moves,
        // so rows can be dragged between the two tables.
        leftDragSource = new DragSource(leftTable, DND.DROP_MOVE);
        leftDragSource.setTransfer(text);
        rightDragSource = new DragSource(rightTable, DND.DROP_MOVE);
        rightDragSource.setTransfer(text);
        leftDropTarget = new DropTarget(leftTable, DND.DROP_MOVE);
        leftDropTarget.setTransfer(text);
        rightDropTarget = new DropTarget(rightTable, DND.DROP_MOVE);
        rightDropTarget.setTransfer(text);
        // System libraries are dragged as a copy. The folder table accepts a copy or the
        // platform's default operation.
        fileDragSource = new DragSource(fileTable, DND.DROP_COPY);
        fileDragSource.setTransfer(files);
        fileDropTarget = new DropTarget(folderTable, DND.DROP_COPY | DND.DROP_DEFAULT);
        fileDropTarget.setTransfer(files);
    }

    /**
     * Adds a border and full-row selection to the given style and creates one header column per
     * name. It spans span grid columns, takes the spare room, and asks for a height of 150 pixels.
     */
    private static Table table(Composite parent, int style, int span, String... columns) {
        Table table = new Table(parent, style | SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        for (String column : columns)
            new TableColumn(table, SWT.NONE).setText(column);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, span, 1);
        data.heightHint = 150;
        table.setLayoutData(data);
        return table;
    }

    /**
     * The accessors hand out the widgets themselves, so the page can wire listeners and fill the
     * widgets with data.
     */
    public Combo versionCombo() {
        return versionCombo;
    }

    public Combo runtimeCombo() {
        return runtimeCombo;
    }

    public Button autoCheckBox() {
        return autoCheckBox;
    }

    public Button orderCheckBox() {
        return orderCheckBox;
    }

    public Button getUniqueButton() {
        return getUniqueButton;
    }

    public Button refreshButton() {
        return refreshButton;
    }

    public Table folderTable() {
        return folderTable;
    }

    public Table fileTable() {
        return fileTable;
    }

    public Table leftTable() {
        return leftTable;
    }

    public Table rightTable() {
        return rightTable;
    }

    public Button leftSelectAllButton() {
        return leftSelectAllButton;
    }

    public Button rightSelectAllButton() {
        return rightSelectAllButton;
    }

    public Button leftDirFilterButton() {
        return leftDirFilterButton;
    }

    public Button treeFilterButton() {
        return treeFilterButton;
    }

    public SashForm sashForm() {
        return sashForm;
    }

    public Tree leftTree() {
        return leftTree;
    }

    public Tree rightTree() {
        return rightTree;
    }

    public Tree targetTree() {
        return targetTree;
    }

    public Text statusText() {
        return statusText;
    }

    public DragSource leftDragSource() {
        return leftDragSource;
    }

    public DragSource rightDragSource() {
        return rightDragSource;
    }

    public DragSource fileDragSource() {
        return fileDragSource;
    }

    public DropTarget leftDropTarget() {
        return leftDropTarget;
    }

    public DropTarget rightDropTarget() {
        return rightDropTarget;
    }

    public DropTarget fileDropTarget() {
        return fileDropTarget;
    }
}
