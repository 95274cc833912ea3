/*
 * Drives a pairing page built from SWT widgets that view classes supply, and keeps it in step with
 * a PairingModel. bind casts the generic model, controller and view to their pairing types and
 * attaches one listener object per widget; unbind detaches the same instances and clears every
 * reference, so bind must run before any event or model notification reaches the page. Model
 * changes arrive in onModelChanged as a bit mask, and each set bit queues one widget refresh on
 * the UI thread. The row helpers keep the left and right tables and their per-row checkbox editors
 * aligned by index. The tree helpers check or uncheck tree items by matching ContentNode names and
 * parent paths, and move candidate rows between the two tables.
 */
package jaltaria.pairing.ui;

import jaltaria.pairing.BasePage;
import jaltaria.pairing.ViewContext;
import jaltaria.model.Controller;
import jaltaria.model.Model;
import jaltaria.model.project.Candidate;
import jaltaria.model.project.ConnectionModes;
import jaltaria.model.project.Languages;
import jaltaria.model.data.ContentNode;
import jaltaria.model.pairing.PairingController;
import jaltaria.model.pairing.PairingListener;
import jaltaria.model.pairing.PairingModel;

import java.io.File;
import java.util.LinkedList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Extends BasePage for the bind and unbind lifecycle, and implements PairingListener so the model
 * can push change masks into onModelChanged.
 */
public final class PairingPanel extends BasePage implements PairingListener {
    /**
     * Set by bind and cleared by unbind, so the row and tree helpers assume bind has run.
     */
    PairingModel model;
    PairingController presenter;
    PairingView view;

    /**
     * Index i in each of these lists belongs to row i of the matching table: addRow inserts at the
     * row's index and removeRow deletes at it, so any other change to a table must keep these
     * lists in step.
     */
    LinkedList<Composite> leftComposites  = new LinkedList<>();
    LinkedList<Composite> rightComposites = new LinkedList<>();
    LinkedList<Composite> spareComposites = new LinkedList<>();
    LinkedList<Button>    leftButtons     = new LinkedList<>();
    LinkedList<Button>    rightButtons    = new LinkedList<>();
    LinkedList<Button>    spareButtons    = new LinkedList<>();

    // ── Listener field declarations ───────────────────────────────────────────
    private ControlAdapter         leftTableResizeListener;
    private ControlAdapter         rightTableResizeListener;
    private ControlAdapter         folderTableResizeListener;
    private ControlAdapter         fileTableResizeListener;
    private SelectionListener      getUniqueListener;
    private SelectionListener      autoCheckListener;
    private SelectionListener      orderCheckListener;
    private SelectionListener      leftTreeListener;
    private SelectionListener      rightTreeListener;
    private SelectionListener      targetTreeListener;
    private Listener               leftTableDoubleClickListener;
    private Listener               rightTableDoubleClickListener;
    private SelectionListener      leftDirFilterListener;
    private SelectionListener      refreshListener;
    private SelectionListener      leftSelectAllListener;
    private SelectionListener      rightSelectAllListener;
    private DragSourceAdapter      leftDragListener;
    private DragSourceAdapter      rightDragListener;
    private DropTargetAdapter      leftDropListener;
    private DropTargetAdapter      rightDropListener;
    private SelectionListener      versionComboListener;
    private SelectionListener      runtimeComboListener;
    private SelectionListener      folderTableListener;
    private SelectionListener      treeFilterListener;
    private DragSourceAdapter      fileDragListener;
    private DropTargetAdapter      fileDropListener;

    // ─────────────────────────────────────────────────────────────────────────
    //  BasePage overrides
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public final void bind(Model model, Controller presenter, ViewContext view) {
        // The base class binds first, and the casts that follow throw ClassCastException if this
        // page is bound to a model, controller or view of another type.
        super.bind(model, presenter, view);
        this.model     = (PairingModel)      model;
        this.presenter = (PairingController) presenter;
        this.view      = (PairingView)       view;

        // Every listener gets this panel so its callbacks can reach the model, presenter and view
        // fields set above.
        leftTableResizeListener       = new LeftTableResizeAdapter(this);        this.view.leftTable().addControlListener(leftTableResizeListener);
        rightTableResizeListener      = new RightTableResizeAdapter(this);       this.view.rightTable().addControlListener(rightTableResizeListener);
        folderTableResizeListener     = new LeftPanelResizeAdapter(this);        this.view.folderTable().addControlListener(folderTableResizeListener);
        fileTableResizeListener       = new RightPanelResizeAdapter(this);       this.view.fileTable().addControlListener(fileTableResizeListener);
        getUniqueListener             = new GetUniqueListener(this);             this.view.getUniqueButton().addSelectionListener(getUniqueListener);
        autoCheckListener             = new FirstCheckListener(this);            this.view.autoCheckBox().addSelectionListener(autoCheckListener);
        orderCheckListener            = new SecondCheckListener(this);           this.view.orderCheckBox().addSelectionListener(orderCheckListener);
        leftTreeListener              = new LeftAddListener(this);               this.view.leftTree().addSelectionListener(leftTreeListener);
        rightTreeListener             = new RightAddListener(this);              this.view.rightTree().addSelectionListener(rightTreeListener);
        targetTreeListener            = new LeftRemoveListener(this);            this.view.targetTree().addSelectionListener(targetTreeListener);
        // Double clicks use an untyped Listener for SWT.MouseDoubleClick, so unbind must remove
        // them with the same event type.
        leftTableDoubleClickListener  = new LeftTableDoubleClickListener(this);  this.view.leftTable().addListener(SWT.MouseDoubleClick, leftTableDoubleClickListener);
        rightTableDoubleClickListener = new RightTableDoubleClickListener(this); this.view.rightTable().addListener(SWT.MouseDoubleClick, rightTableDoubleClickListener);
        leftDirFilterListener         = new LeftDirFilterListener(this);         this.view.leftDirFilterButton().addSelectionListener(leftDirFilterListener);
        refreshListener               = new RefreshListener(this);               this.view.refreshButton().addSelectionListener(refreshListener);
        leftSelectAllListener         = new LeftSelectAllListener(this);         this.view.leftSelectAllButton().addSelectionListener(leftSelectAllListener);
        rightSelectAllListener        = new RightSelectAllListener(this);        this.view.rightSelectAllButton().addSelectionListener(rightSelectAllListener);
        leftDragListener              = new LeftDragSource(this);                this.view.leftDragSource().addDragListener(leftDragListener);
        rightDragListener             = new RightDragSource(this);               this.view.rightDragSource().addDragListener(rightDragListener);
        leftDropListener              = new LeftDropTarget(this);                this.view.leftDropTarget().addDropListener(leftDropListener);
        rightDropListener             = new RightDropTarget(this);               this.view.rightDropTarget().addDropListener(rightDropListener);
        versionComboListener          = new ComboFirstListener(this);            this.view.versionCombo().addSelectionListener(versionComboListener);
        runtimeComboListener          = new ComboSecondListener(this);           this.view.runtimeCombo().addSelectionListener(runtimeComboListener);
        folderTableListener           = new ItemsTableListener(this);            this.view.folderTable().addSelectionListener(folderTableListener);
        treeFilterListener            = new TreeFilterListener(this);            this.view.treeFilterButton().addSelectionListener(treeFilterListener);
        fileDragListener              = new TreeDragSource(this);                this.view.fileDragSource().addDragListener(fileDragListener);
        fileDropListener              = new TreeDropTarget(this);                this.view.fileDropTarget().addDropListener(fileDropListener);
    }

    @Override
    public final void unbind() {
        // Each removal mirrors an addition in bind, and view is read here before it is cleared at
        // the end.
        view.leftTable().removeControlListener(leftTableResizeListener);         leftTableResizeListener = null;
        view.rightTable().removeControlListener(rightTableResizeListener);       rightTableResizeListener = null;
        view.folderTable().removeControlListener(folderTableResizeListener);     folderTableResizeListener = null;
        view.fileTable().removeControlListener(fileTableResizeListener);         fileTableResizeListener = null;
        view.getUniqueButton().removeSelectionListener(getUniqueListener);       getUniqueListener = null;
        view.autoCheckBox().removeSelectionListener(autoCheckListener);          autoCheckListener = null;
        view.orderCheckBox().removeSelectionListener(orderCheckListener);        orderCheckListener = null;
        view.leftTree().removeSelectionListener(leftTreeListener);               leftTreeListener = null;
        view.rightTree().removeSelectionListener(rightTreeListener);             rightTreeListener = null;
        view.targetTree().removeSelectionListener(targetTreeListener);           targetTreeListener = null;
        view.leftTable().removeListener(SWT.MouseDoubleClick, leftTableDoubleClickListener);   leftTableDoubleClickListener = null;
        view.rightTable().removeListener(SWT.MouseDoubleClick, rightTableDoubleClickListener); rightTableDoubleClickListener = null;
        view.leftDirFilterButton().removeSelectionListener(leftDirFilterListener);   leftDirFilterListener = null;
        view.refreshButton().removeSelectionListener(refreshListener);               refreshListener = null;
        view.leftSelectAllButton().removeSelectionListener(leftSelectAllListener);   leftSelectAllListener = null;
        view.rightSelectAllButton().removeSelectionListener(rightSelectAllListener); rightSelectAllListener = null;
        view.leftDragSource().removeDragListener(leftDragListener);              leftDragListener = null;
        view.rightDragSource().removeDragListener(rightDragListener);            rightDragListener = null;
        view.leftDropTarget().removeDropListener(leftDropListener);              leftDropListener = null;
        view.rightDropTarget().removeDropListener(rightDropListener);            rightDropListener = null;
        view.versionCombo().removeSelectionListener(versionComboListener);       versionComboListener = null;
        view.runtimeCombo().removeSelectionListener(runtimeComboListener);       runtimeComboListener = null;
        view.folderTable().removeSelectionListener(folderTableListener);         folderTableListener = null;
        view.treeFilterButton().removeSelectionListener(treeFilterListener);     treeFilterListener = null;
        view.fileDragSource().removeDragListener(fileDragListener);              fileDragListener = null;
        view.fileDropTarget().removeDropListener(fileDropListener);              fileDropListener = null;
        // The page's references are dropped before super.unbind, the reverse of bind, where the
        // base class ran before the casts.
        view = null; presenter = null; model = null;
        super.unbind();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  PairingListener
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public final void onModelChanged(Model source, int what) {
        // Notifications from any model other than the bound one are ignored.
        if (source != model) return;
        // Each bit of what selects one refresh, and several bits may be set together. For example,
        // what = 0x3 refreshes the combo items and then the version combo's value. Model values and
        // widget references are read now, on the calling thread, and the widget work runs later on
        // the UI thread through asyncExec. Runnables posted that way run in the order they were
        // posted, so the order of these blocks is the order the widgets change.
        if ((what & 0x1)  != 0) {
            String[] items = model.getVersions();
            Combo versionCombo = view.versionCombo(); Combo runtimeCombo = view.runtimeCombo();
            Display.getDefault().asyncExec(new UpdateCombosTask(this, versionCombo, runtimeCombo, items));
        }
        if ((what & 0x2)  != 0) {
            String val = model.getApplicationVersion();
            Combo c = view.versionCombo();
            Display.getDefault().asyncExec(new UpdateComboTask(this, c, val));
        }
        if ((what & 0x4) != 0) {
            String val = model.getRuntimeVersion();
            Combo c = view.runtimeCombo();
            Display.getDefault().asyncExec(new UpdateRuntimeComboTask(this, c, val));
        }
        if ((what & 0x8)  != 0) {
            String status = model.getStatusText(); String detail = model.getStatusDetail();
            Text t = view.statusText();
            Display.getDefault().asyncExec(new UpdateTextTask(this, t, status, detail));
        }
        if ((what & 0x10)  != 0) {
            boolean sel = model.isAutoChecked();
            Button b = view.autoCheckBox();
            Display.getDefault().asyncExec(new UpdateButtonTask(this, b, sel));
        }
        if ((what & 0x20) != 0) {
            boolean sel = model.isOrderChecked();
            Button b = view.orderCheckBox();
            Display.getDefault().asyncExec(new UpdateOrderButtonTask(this, b, sel));
        }
        if ((what & 0x40) != 0) {
            boolean sel = model.isLeftSelectAll();
            Button b = view.leftSelectAllButton();
            Display.getDefault().asyncExec(new UpdateSelectAllButtonTask(this, b, sel));
        }
        // The right and left tables are queued before the three trees, so tree tasks run after the
        // table tasks from the same call.
        if ((what & 0x400)  != 0) {
            LinkedList<Candidate> rows = model.getRightRows();
            Table t = view.rightTable();
            Display.getDefault().asyncExec(new UpdateTableTask(this, t, rows));
        }
        if ((what & 0x800) != 0) {
            LinkedList<Candidate> rows = model.getLeftRows();
            Table t = view.leftTable();
            Display.getDefault().asyncExec(new UpdateLeftTableTask(this, t, rows));
        }
        if ((what & 0x80)   != 0) {
            ContentNode root = model.getLeftTreeRoot();
            Tree t = view.leftTree();
            Display.getDefault().asyncExec(new UpdateTreeTask(this, t, root));
        }
        if ((what & 0x100)  != 0) {
            ContentNode root = model.getRightTreeRoot();
            Tree t = view.rightTree();
            Display.getDefault().asyncExec(new UpdateRightTreeTask(this, t, root));
        }
        if ((what & 0x200) != 0) {
            ContentNode root = model.getTargetTreeRoot();
            Tree t = view.targetTree();
            Display.getDefault().asyncExec(new UpdateTargetTreeTask(this, t, root));
        }
        // With what = 0x3000, the folder table is cleared before the file table is refilled,
        // because this block comes first.
        if ((what & 0x2000) != 0) {
            Table t = view.folderTable();
            Display.getDefault().asyncExec(new ClearTableTask(this, t));
        }
        if ((what & 0x1000) != 0) {
            LinkedList<Candidate> rows = model.getFileRows();
            Table t = view.fileTable();
            Display.getDefault().asyncExec(new UpdateFileTableTask(this, t, rows));
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Row-level helpers
    // ─────────────────────────────────────────────────────────────────────────

    final void addRow(Table table, int rowNum, Candidate candidate, LinkedList<Composite> composites, LinkedList<Button> buttons) {
        // A rowNum of -1 appends the item; any other value inserts it at that index, which must
        // lie between 0 and the current item count.
        TableItem item;
        if (rowNum == -1)
            item = new TableItem(table, SWT.NONE);
        else
            item = new TableItem(table, SWT.NONE, rowNum);

        item.setText(new String[] { candidate.getName(), candidate.getDetail() });
        item.setData(candidate);
        item.setText(new String[] { candidate.getName(), candidate.getDetail() });

        // The composite fills the table cell and holds only the checkbox, using a one-column grid
        // with no margins so the box can sit centered in the cell.
        Composite composite = new Composite(table, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        composite.setLayout(gridLayout);
        composite.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

        Button button = new Button(composite, SWT.CHECK);
        button.setToolTipText("Exclude");
        button.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false, 1, 1));
        // The checkbox starts selected only for candidate kinds 8, 16 and 32.
        if (candidate.getKind() == 8 || candidate.getKind() == 16 || candidate.getKind() == 32)
            button.setSelection(true);

        // The editor places the composite in column 2, so the table needs at least three columns:
        // the name and detail texts fill columns 0 and 1. Grabbing both directions sizes the
        // editor to the whole cell, and layout positions it at once.
        TableEditor editor = new TableEditor(table);
        editor.grabHorizontal = true;
        editor.grabVertical = true;
        editor.setEditor(composite, item, 2);
        editor.layout();
        // The editor's listeners on the table go with the row, when it is removed.
        item.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                editor.dispose();
            }
        });

        // The button and composite go in at the same index as the new item. For example, appending
        // to a table that had 3 items puts the item at index 3, getItemCount() - 1 is 3, and both
        // lists gain an entry at index 3.
        if (rowNum == -1) {
            buttons.add(table.getItemCount() - 1, button);
            composites.add(table.getItemCount() - 1, composite);
        }
        else {
            buttons.add(rowNum, button);
            composites.add(rowNum, composite);
        }

        button.addSelectionListener(new ButtonSelectionListener(this, button));

        // The group checks run in order, so the last matching group sets the color. A candidate in
        // both the sharing and unique groups ends up dark green.
        if (model.getSharingGroup().contains(candidate))
            item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_YELLOW));
        if (model.getDuplicateGroup().contains(candidate))
            item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
        if (model.getUniqueGroup().contains(candidate))
            item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
        if (candidate.isHighlighted())
            item.setBackground(ConnectionModes.getColor(2));
    }

    /**
     * Builds the subtree under item depth first, one TreeItem per ContentNode child, with the node
     * stored as the item's data so collectChecked can read it back later. A null node adds
     * nothing, but a non-null node must not return null children.
     */
    private void addTreeItems(TreeItem item, ContentNode node, int color) {
        if(node != null) {
            for(ContentNode child: node.getChildren()) {
                TreeItem childItem = new TreeItem(item, SWT.NONE);
                childItem.setText(child.getName());
                childItem.setData(child);
                childItem.setForeground(Display.getDefault().getSystemColor(color));
                addTreeItems(childItem, child, color);
            }
        }
    }

    /**
     * Sets every item under treeItem whose text names a child of node to check, and recurses where
     * that child has children of its own. When checking, the result is true only if at least one
     * child was found by name. When unchecking, the result starts true. After an uncheck, an item
     * is set back to checked if another checked right-table row has a node on the same path, or if
     * one of its direct children is still checked.
     */
    private boolean checkTreeItems(TreeItem treeItem, Candidate candidate, ContentNode node, boolean check) {
        boolean match = false;
        if(!check)
            match = true;
        for(ContentNode child: node.getChildren()) {
            if(child == null)
                continue;
            TreeItem item = null;
            if((item = findItem(treeItem.getItems(), child.getName())) != null) {
                item.setChecked(check);
                if(check)
                    match = true;
                if(child.getChildren() != null && child.getChildren().length > 0)
                    match |= checkTreeItems(item, candidate, child, check);

                if(!check) {
                    LinkedList<Candidate> checked = checkedRowsExcept(candidate);
                    if(hasMatchingRow(checked, child))
                        item.setChecked(!check);
                    else if(hasCheckedChild(item))
                        item.setChecked(!check);
                }
            }
        }
        return match;
    }

    /**
     * Returns the candidates of the checked right-table rows, in table order. Rows whose data is
     * not a Candidate and rows equal to exclude are left out.
     */
    private LinkedList<Candidate> checkedRowsExcept(Candidate exclude) {
        LinkedList<Candidate> rows = new LinkedList<>();
        for(TableItem item: view.rightTable().getItems()) {
            if(item.getChecked()) {
                if(item.getData() instanceof Candidate) {
                    Candidate candidate = (Candidate)item.getData();
                    if(candidate.equals(exclude))
                        continue;
                    rows.add(candidate);
                }
            }
        }
        return rows;
    }

    /**
     * For each row that has a tree, this finds every node there with the same name as node, at any
     * depth. It returns true on the first node whose parent path matches, and rows without a tree
     * are skipped.
     */
    private boolean hasMatchingRow(LinkedList<Candidate> rows, ContentNode node) {
        for(Candidate candidate: rows) {
            if(candidate.getTree() == null)
                continue;
            LinkedList<ContentNode> nodes = new LinkedList<>();
            collectMatches(candidate.getTree(), node.getName(), nodes);
            if(nodes.size() > 0) {
                for(ContentNode other: nodes) {
                    if(pathsMatch(other, node)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Appends each descendant of parent whose name equals text, in pre-order. The parent itself is
     * never tested, and a null parent adds nothing.
     */
    private void collectMatches(ContentNode parent, String text, LinkedList<ContentNode> nodes) {
        if(parent != null) {
            for(ContentNode node: parent.getChildren()) {
                if(node.getName().equals(text))
                    nodes.add(node);
                collectMatches(node, text, nodes);
            }
        }
    }

    // Compares the names along both parent chains, excluding the roots
    private static boolean pathsMatch(ContentNode node1, ContentNode node2) {
        // The loop runs while both nodes still have a grandparent, comparing each node's name and
        // its parent's name, then moving both nodes up one level. The final test covers the level
        // just below the root. Example: two nodes on the path root/a/b. The loop compares b with b
        // and a with a, then moves up to the a nodes, whose parents are roots. The final test
        // compares a with a, matches is 2, and the result is true. If either node is itself a
        // root, nothing is compared, matches stays 0, and the result is false. Nodes at different
        // depths, such as root/x/a/b and root/a/b, miss the final test and do not match.
        int matches = 0;
        boolean match = true;
        while(node1.getParent() != null && node1.getParent().getParent() != null && node2.getParent() != null && node2.getParent().getParent() != null) {
            match &= node1.getName().equals(node2.getName()) && node1.getParent().getName().equals(node2.getParent().getName());
            node1 = node1.getParent();
            node2 = node2.getParent();
            matches++;
        }
        if(node1.getParent() != null && node1.getParent().getParent() == null && node2.getParent() != null && node2.getParent().getParent() == null) {
            match &= node1.getName().equals(node2.getName());
            matches++;
        }
        else
            match = false;
        if(matches == 0)
            return false;
        return match;
    }

    /**
     * Only direct children are tested, not deeper descendants.
     */
    private static boolean hasCheckedChild(TreeItem parent) {
        for(TreeItem item: parent.getItems()) {
            if(item.getChecked())
                return true;
        }
        return false;
    }

    /**
     * A linear search that returns the first item with exactly this text, or null. If a level
     * holds two items with the same name, only the first can ever be found.
     */
    private static TreeItem findItem(TreeItem[] items, String text) {
        for(TreeItem item: items) {
            if(item.getText().equals(text))
                return item;
        }
        return null;
    }

    /**
     * Copies item's checked state to every descendant, depth first.
     */
    private void checkDescendants(TreeItem item) {
        for (TreeItem child : item.getItems()) {
            child.setChecked(item.getChecked());
            checkDescendants(child);
        }
    }

    /**
     * Gathers, in pre-order, the ContentNode of item and of each item in its subtree whose checked
     * state equals value. Example: a checked parent with one checked child and one unchecked
     * child, with value true, gives the parent's node and then the checked child's node.
     */
    private LinkedList<ContentNode> collectChecked(TreeItem item, boolean value) {
        LinkedList<ContentNode> nodes = new LinkedList<>();
        if(item.getChecked() == value)
            if(item.getData() instanceof ContentNode)
                nodes.add((ContentNode)item.getData());
        for(TreeItem child: item.getItems()) {
            nodes.addAll(collectChecked(child, value));
        }
        return nodes;
    }

    /**
     * Moves candidate to the other table. With isLeft true it leaves the left table for the right
     * one and is looked up among the model's right rows. Otherwise it goes from right to left and
     * is looked up among the left rows. The kind it receives depends on the direction and on its
     * current kind: 1 or 8 going right, 2 or 16 going left.
     */
    private void syncRow(Candidate candidate, boolean isLeft) {
        if(candidate == null)
            return;

        Table sourceTable, targetTable;
        if (isLeft) {
            sourceTable = view.leftTable();
            targetTable = view.rightTable();
        }
        else {
            sourceTable = view.rightTable();
            targetTable = view.leftTable();
        }

        LinkedList<Candidate> targetRows;
        int kind;
        LinkedList<Composite> sourceComposites, targetComposites;
        LinkedList<Button> sourceButtons, targetButtons;
        if(isLeft) {
            targetRows = model.getRightRows();
            kind = 1;
            if(candidate.getKind() == 16) {
                kind = 8;
            }
            sourceComposites = leftComposites;
            targetComposites = rightComposites;
            sourceButtons = leftButtons;
            targetButtons = rightButtons;
        }
        else {
            targetRows = model.getLeftRows();
            kind = 2;
            if(candidate.getKind() == 8)
                kind = 16;
            sourceComposites = rightComposites;
            targetComposites = leftComposites;
            sourceButtons = rightButtons;
            targetButtons = leftButtons;
        }

        // Returns early if a table or the model's row list for the target side is missing.
        if(sourceTable == null || targetTable == null || targetRows == null || sourceComposites == null || sourceButtons == null || targetComposites == null || targetButtons == null)
            return;

        if(sourceTable.getItemCount() > 0) {
            // Every source item equal to candidate is removed along with its editor. getItems
            // returns a copy of the array, so disposing items during the loop does not disturb it.
            for(TableItem item: sourceTable.getItems()) {
                removeRow(item, candidate, sourceComposites, sourceButtons);
            }
            // Relayout after the disposals so the remaining checkbox editors move to the rows now
            // below them.
            sourceTable.getShell().layout(true, true);
        }

        Candidate existing;
        // By default the row is appended. With the order checkbox selected, it goes before the
        // first target row whose order is larger. Example: target orders 1, 3 and 5 with candidate
        // at order 4 give index 2. Every target item must hold a Candidate for the cast to succeed.
        int indexPosition = targetTable.getItemCount();
        // Keep the target table ordered when sorting is enabled
        if(view.orderCheckBox().getSelection()) {
            int order = candidate.getOrder();
            for(TableItem item: targetTable.getItems()) {
                Candidate other = (Candidate)item.getData();
                if(other.getOrder() > order) {
                    indexPosition = targetTable.indexOf(item);
                    break;
                }
            }
        }

        String suffix = Languages.getLibrarySuffix(model.getLanguage());
        // The row is added only if its name ends with the current language's extension and no row
        // of that name already exists on the target side. Only then are its kind and the
        // presenter updated.
        if (candidate.getName().endsWith(suffix)) {
            existing = presenter.findByName(targetRows, candidate.getName());
            if (existing == null) {
                addRow(targetTable, indexPosition, candidate, targetComposites, targetButtons);
                presenter.setKind(candidate, kind);
                presenter.update();
            }
        }
        // Both shells are laid out again so the editors follow the rows that were added and
        // removed.
        view.rightTable().getShell().layout(true, true);
        view.leftTable().getShell().layout(true, true);
    }

    /**
     * Walks node's children alongside the given items, pairing them by name. An item with no
     * children adds its own checked state; an item with children counts only through its
     * descendants. The result is true if any such leaf item is checked.
     */
    private boolean anyChecked(TreeItem[] items, ContentNode node) {
        boolean any = false;
        if(node != null) {
            for(ContentNode child: node.getChildren()) {
                TreeItem item = null;
                if((item = findItem(items, child.getName())) != null) {
                    if(item.getItemCount() == 0)
                        any |= item.getChecked();
                    any |= anyChecked(item.getItems(), child);
                }
            }
        }
        return any;
    }

    /**
     * The row's index in its table is read before the item is disposed, and the button and
     * composite at that index are disposed and removed first. This keeps the parallel lists
     * aligned with the items that remain.
     */
    private static void removeRow(TableItem item, Candidate candidate, LinkedList<Composite> composites, LinkedList<Button> buttons) {
        if(item != null && item.getData() instanceof Candidate) {
            Candidate other = (Candidate)item.getData();
            if(other.equals(candidate)) {
                int index = item.getParent().indexOf(item);
                buttons.get(index).dispose();
                buttons.remove(index);
                composites.get(index).dispose();
                composites.remove(index);
                item.dispose();
            }
        }
    }

    /**
     * The candidates of a table in row order; items whose data is not a Candidate are skipped.
     */
    private static LinkedList<Candidate> tableRows(Table table) {
        LinkedList<Candidate> rows = new LinkedList<>();
        for(TableItem item: table.getItems()) {
            if(item.getData() instanceof Candidate)
                rows.add((Candidate)item.getData());
        }
        return rows;
    }

    @Override
    public final void setControlText(String name, String value) {
        Control control = findControl(name);
        Display.getDefault().asyncExec(new SetTextTask(this, control, value));
    }

    @Override
    protected final Control findControl(String name) {
        if(name.equals("butGetUnique"))
            return view.getUniqueButton();
        else
            return null;
    }

    /**
     * Runs only when enabled is true and the item holds a ContentNode. It collects the nodes in the
     * item's subtree whose checked state matches the item's, then finds the rows whose trees
     * contain a node with the same path. If the item is checked, each of those rows moves from
     * left to right. If it is unchecked, a row moves back only when no leaf of the whole tree is
     * still checked for any node of that row's tree.
     */
    private void syncRowsForTreeItem(TreeItem item, LinkedList<Candidate> rows, boolean enabled) {
        if(item != null && item.getData() instanceof ContentNode && enabled) {
            LinkedList<ContentNode> nodes = collectChecked(item, item.getChecked());
            LinkedList<Candidate> matching = rowsMatchingNodes(nodes, rows);
            if(item.getChecked()) {
                for(Candidate candidate: matching)
                    syncRow(candidate, true);
                return;
            }
            for(Candidate candidate: matching) {
                if(candidate.getTree() != null && !anyChecked(item.getParent().getItems(), candidate.getTree()))
                    syncRow(candidate, false);
            }
        }
    }

    // Rows whose tree contains a node with the same path as one of the given nodes
    private LinkedList<Candidate> rowsMatchingNodes(LinkedList<ContentNode> nodes, LinkedList<Candidate> rows) {
        // Each row is added once even if several nodes match it, in the order in which nodes first
        // match. The work grows with nodes times rows times tree size.
        LinkedList<Candidate> matching = new LinkedList<>();
        for(ContentNode node: nodes) {
            for(Candidate candidate: rows) {
                if(candidate.getTree() == null)
                    continue;
                LinkedList<ContentNode> found = new LinkedList<>();
                collectMatches(candidate.getTree(), node.getName(), found);
                if(found.size() > 0) {
                    for(ContentNode other: found) {
                        if(pathsMatch(other, node) && !matching.contains(candidate))
                            matching.add(candidate);
                    }
                }
            }
        }
        return matching;
    }

    private void storeTableRows() {
        // Writes the tables' current row order back to the model, right side first, so later reads
        // of the model's rows reflect any moves.
        model.setRightRows(tableRows(view.rightTable()));
        model.setLeftRows(tableRows(view.leftTable()));
    }

    // A parent stays checked only while one of its children is checked
    private void updateParentChecks(TreeItem item) {
        // Works bottom up, so each ancestor is set from its direct children after the level below
        // has already been updated. Example: unchecking the last checked leaf unchecks its parent,
        // and then the grandparent too unless it has another checked child.
        for(TreeItem parent = item.getParentItem(); parent != null; parent = parent.getParentItem()) {
            parent.setChecked(false);
            if(hasCheckedChild(parent))
                parent.setChecked(true);
        }
    }

    // Comma separated indices of the selected rows
    private String selectionIndices(Table table) {
        // Example: with rows 0 and 3 selected the result is "0, 3", and with no selection it is
        // the empty string. Indices follow the order of the table's getSelection.
        String indices = "";
        for(TableItem item: table.getSelection()) {
            indices = indices + table.indexOf(item) + ", ";
        }
        if(indices.endsWith(", "))
            indices = indices.substring(0, indices.length() - 2);
        return indices;
    }

    /**
     * Does for the tree's top-level items what checkTreeItems does one level down. If checking a
     * child that has its own children finds none of them by name, the top item is unchecked again.
     * On an uncheck, the same re-check rules apply against the other checked right-table rows and
     * the item's direct children.
     */
    private void checkTreeNodes(Tree tree, Candidate candidate, ContentNode root, boolean check) {
        if(root != null) {
            for(ContentNode child: root.getChildren()) {
                if(child == null)
                    continue;
                TreeItem item = null;
                if((item = findItem(tree.getItems(), child.getName())) != null) {
                    item.setChecked(check);
                    if(child.getChildren() != null && child.getChildren().length > 0 && !checkTreeItems(item, candidate, child, check))
                        item.setChecked(!check);

                    if(!check) {
                        if(hasMatchingRow(checkedRowsExcept(candidate), child))
                            item.setChecked(!check);
                        else if(hasCheckedChild(item))
                            item.setChecked(!check);
                    }
                }
            }
        }
    }

    /**
     * Returns the first file row whose stored path equals file.getPath(), or null if none does.
     */
    private Candidate findFileRow(File file) {
        for(Candidate candidate: model.getFileRows()) {
            if(candidate.getPath().equals(file.getPath()))
                return candidate;
        }
        return null;
    }

    // Rebuilds the file rows from the checked folders
    private void loadFileRows() {
        // The list is cleared first, so the rows are replaced rather than appended. File.listFiles
        // returns null for something that is not a readable directory, and such folders are
        // skipped.
        model.getFileRows().clear();
        for(TableItem item: view.folderTable().getItems()) {
            if(item.getChecked() && item.getData() instanceof File) {
                String suffix = Languages.getLibrarySuffix(model.getLanguage());
                File folder = (File)item.getData();
                if(folder.exists() && folder.listFiles() != null) {
                    for(File file: folder.listFiles()) {
                        boolean accepted = false;
                        // For "Java", only files with the language's extension are taken. For
                        // "Net", only subdirectories that contain at least one entry are taken.
                        // Any other language adds no rows. Each new row starts as kind 4.
                        if(model.getLanguage().equals("Java")) {
                            if(file.isFile() && file.getName().endsWith(suffix))
                                accepted = true;
                        }
                        else if(model.getLanguage().equals("Net") && file.isDirectory() && file.listFiles() != null
                                && file.listFiles().length > 0) {
                            accepted = true;
                        }
                        if(accepted) {
                            Candidate candidate = new Candidate();
                            candidate.setName(file.getName());
                            candidate.setPath(file.getPath());
                            candidate.setDirectory(folder.getName());
                            candidate.setKind(4);
                            model.getFileRows().add(candidate);
                        }
                    }
                }
            }
        }
    }

    /**
     * Disposes each non-null button, then empties the list so it can be rebuilt in step with a
     * freshly filled table.
     */
    private void disposeButtons(LinkedList<Button> buttons) {
        for(Button button: buttons) {
            if(button != null)
                button.dispose();
        }
        buttons.clear();
    }

    /**
     * Disposes each non-null composite, then empties the list, as disposeButtons does for the
     * buttons.
     */
    private void disposeComposites(LinkedList<Composite> composites) {
        for(Composite composite: composites) {
            if(composite != null)
                composite.dispose();
        }
        composites.clear();
    }

    private void addRows(LinkedList<Candidate> rows) {
        for(Candidate candidate: rows) {
            Table table = null;
            LinkedList<Composite> composites = null;
            LinkedList<Button> buttons = null;
            // Rows of kind 1 or 8 go to the right table and rows of kind 2 or 16 go to the left
            // one. A row of any other kind is not shown, and each shown row is appended at the
            // end.
            if(candidate.getKind() != 1 && candidate.getKind() != 8) {
                if(candidate.getKind() == 2 || candidate.getKind() == 16) {
                    table = view.leftTable();
                    composites = leftComposites;
                    buttons = leftButtons;
                }
            }
            else {
                table = view.rightTable();
                composites = rightComposites;
                buttons = rightButtons;
            }
            if(table != null)
                addRow(table, -1, candidate, composites, buttons);
        }
    }

    /**
     * Adds one top-level item per child of root, then their subtrees, all drawn in the same system
     * color. A null root leaves the tree unchanged.
     */
    private void fillTree(Tree tree, ContentNode root, int color) {
        if(root != null) {
            for(ContentNode node: root.getChildren()) {
                TreeItem item = new TreeItem(tree, SWT.NONE);
                item.setText(node.getName());
                item.setData(node);
                item.setForeground(Display.getDefault().getSystemColor(color));
                addTreeItems(item, node, color);
            }
        }
    }

    // Sizes the three sash parts by which of the groups have entries
    private void updateSashWeights() {
        // The three weights are relative sizes for the sash's three children, so the form must
        // have exactly three. Example: if only the sharing and unique groups have entries, the
        // sizes are 80, 0 and 20. When all three groups are empty, no branch matches and the
        // weights stay as they were.
        SashForm form = view.sashForm();
        LinkedList<Candidate> sharing = model.getSharingGroup();
        LinkedList<Candidate> duplicate = model.getDuplicateGroup();
        LinkedList<Candidate> unique = model.getUniqueGroup();
        if(sharing.size() == 0 && duplicate.size() == 0 && unique.size() != 0) {
            form.setWeights(new int[] { 0, 0, 100 });
            return;
        }
        if(sharing.size() == 0 && duplicate.size() != 0 && unique.size() == 0) {
            form.setWeights(new int[] { 0, 100, 0 });
            return;
        }
        if(sharing.size() == 0 && duplicate.size() != 0 && unique.size() != 0) {
            form.setWeights(new int[] { 0, 80, 20 });
            return;
        }
        if(sharing.size() != 0 && duplicate.size() == 0 && unique.size() == 0) {
            form.setWeights(new int[] { 100, 0, 0 });
            return;
        }
        if(sharing.size() != 0 && duplicate.size() == 0 && unique.size() != 0) {
            form.setWeights(new int[] { 80, 0, 20 });
            return;
        }
        if(sharing.size() != 0 && duplicate.size() != 0 && unique.size() == 0) {
            form.setWeights(new int[] { 50, 50, 0 });
            return;
        }
        if(sharing.size() != 0 && duplicate.size() != 0 && unique.size() != 0)
            form.setWeights(new int[] { 40, 40, 20 });
    }

    /**
     * Checks every folder row whose first-column text equals name, including duplicates. It never
     * unchecks a row.
     */
    private void checkFolderItem(String name) {
        for(TableItem item: view.folderTable().getItems()) {
            if(item.getText().equals(name))
                item.setChecked(true);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Listeners
    // ─────────────────────────────────────────────────────────────────────────

    /** A selection handler with what the handlers share. */
    abstract static class PanelAction extends SelectionAdapter {
        final PairingPanel panel;

        PanelAction(PairingPanel panel) {
            this.panel = panel;
        }

        /** Moves rows of one table to the other: left to right when isLeft. */
        void moveRows(LinkedList<Candidate> rows, boolean isLeft) {
            for (Candidate candidate : new LinkedList<>(rows))
                panel.syncRow(candidate, isLeft);
            panel.storeTableRows();
        }
    }

    /** Gives each column of a table its share of the width. */
    abstract static class TableResizeAdapter extends ControlAdapter {
        final PairingPanel panel;

        TableResizeAdapter(PairingPanel panel) {
            this.panel = panel;
        }

        @Override
        public void controlResized(ControlEvent e) {
            Table table = (Table) e.widget;
            int width = table.getClientArea().width;
            int columns = table.getColumnCount();
            for (int i = 0; i < columns; i++)
                table.getColumn(i).setWidth(columns == 3 ? width * (i == 2 ? 2 : 4) / 10 : width / columns);
        }
    }

    static class LeftTableResizeAdapter extends TableResizeAdapter {
        LeftTableResizeAdapter(PairingPanel panel) {
            super(panel);
        }
    }

    static class RightTableResizeAdapter extends TableResizeAdapter {
        RightTableResizeAdapter(PairingPanel panel) {
            super(panel);
        }
    }

    static class LeftPanelResizeAdapter extends TableResizeAdapter {
        LeftPanelResizeAdapter(PairingPanel panel) {
            super(panel);
        }
    }

    static class RightPanelResizeAdapter extends TableResizeAdapter {
        RightPanelResizeAdapter(PairingPanel panel) {
            super(panel);
        }
    }

    static class GetUniqueListener extends PanelAction {
        GetUniqueListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            panel.storeTableRows();
            panel.presenter.getUnique();
        }
    }

    static class FirstCheckListener extends PanelAction {
        FirstCheckListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            panel.presenter.setAutoChecked(panel.view.autoCheckBox().getSelection());
        }
    }

    static class SecondCheckListener extends PanelAction {
        SecondCheckListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            panel.presenter.setOrderChecked(panel.view.orderCheckBox().getSelection());
        }
    }

    /** A ticked or unticked tree node ticks its subtree and moves the rows holding that content. */
    abstract static class TreeCheckAction extends PanelAction {
        TreeCheckAction(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            if (e.detail != SWT.CHECK)
                return;
            TreeItem item = (TreeItem) e.item;
            panel.checkDescendants(item);
            panel.updateParentChecks(item);
            panel.syncRowsForTreeItem(item, rows(item.getChecked()), enabled(item.getChecked()));
            panel.storeTableRows();
        }

        abstract LinkedList<Candidate> rows(boolean checked);

        boolean enabled(boolean checked) {
            return true;
        }
    }

    /** Ticking content of the reference libraries moves them to the application, unticking back. */
    static class LeftAddListener extends TreeCheckAction {
        LeftAddListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        LinkedList<Candidate> rows(boolean checked) {
            return checked ? panel.model.getLeftRows() : panel.model.getRightRows();
        }
    }

    /** Ticking content of the system libraries adds them to the application. */
    static class RightAddListener extends TreeCheckAction {
        RightAddListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        LinkedList<Candidate> rows(boolean checked) {
            return panel.model.getFileRows();
        }

        @Override
        boolean enabled(boolean checked) {
            return checked;
        }
    }

    /** Unticking content of the application libraries moves them back to the references. */
    static class LeftRemoveListener extends TreeCheckAction {
        LeftRemoveListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        LinkedList<Candidate> rows(boolean checked) {
            return panel.model.getRightRows();
        }

        @Override
        boolean enabled(boolean checked) {
            return !checked;
        }
    }

    /** A double-clicked row moves to the other table. */
    abstract static class TableDoubleClickListener implements Listener {
        final PairingPanel panel;
        private final boolean isLeft;

        TableDoubleClickListener(PairingPanel panel, boolean isLeft) {
            this.panel = panel;
            this.isLeft = isLeft;
        }

        @Override
        public void handleEvent(Event event) {
            Table table = isLeft ? panel.view.leftTable() : panel.view.rightTable();
            if (table.getSelectionCount() != 1 || !(table.getSelection()[0].getData() instanceof Candidate))
                return;
            Candidate candidate = (Candidate) table.getSelection()[0].getData();
            panel.syncRow(candidate, isLeft);
            panel.checkTreeNodes(panel.view.leftTree(), candidate, candidate.getTree(), isLeft);
            panel.storeTableRows();
        }
    }

    static class LeftTableDoubleClickListener extends TableDoubleClickListener {
        LeftTableDoubleClickListener(PairingPanel panel) {
            super(panel, true);
        }
    }

    static class RightTableDoubleClickListener extends TableDoubleClickListener {
        RightTableDoubleClickListener(PairingPanel panel) {
            super(panel, false);
        }
    }

    static class LeftDirFilterListener extends PanelAction {
        LeftDirFilterListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            panel.presenter.setLeftDirFilter(panel.view.leftDirFilterButton().getSelection());
        }
    }

    static class TreeFilterListener extends PanelAction {
        TreeFilterListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            panel.presenter.setTreeFilter(panel.view.treeFilterButton().getSelection());
        }
    }

    static class RefreshListener extends PanelAction {
        RefreshListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            panel.loadFileRows();
            panel.presenter.refresh();
        }
    }

    /** Moves every reference library to the application, or back when released. */
    static class LeftSelectAllListener extends PanelAction {
        LeftSelectAllListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            boolean selected = panel.view.leftSelectAllButton().getSelection();
            moveRows(selected ? panel.model.getLeftRows() : panel.model.getRightRows(), selected);
            panel.presenter.setLeftSelectAll(selected);
        }
    }

    /** Adds every system library to the application. */
    static class RightSelectAllListener extends PanelAction {
        RightSelectAllListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            moveRows(panel.model.getFileRows(), true);
        }
    }

    /** Drags the selected rows of a table as "left:0, 3" or "right:1". */
    abstract static class TableDragSource extends DragSourceAdapter {
        final PairingPanel panel;
        private final boolean isLeft;

        TableDragSource(PairingPanel panel, boolean isLeft) {
            this.panel = panel;
            this.isLeft = isLeft;
        }

        @Override
        public void dragSetData(DragSourceEvent event) {
            Table table = isLeft ? panel.view.leftTable() : panel.view.rightTable();
            event.data = (isLeft ? "left:" : "right:") + panel.selectionIndices(table);
        }
    }

    static class LeftDragSource extends TableDragSource {
        LeftDragSource(PairingPanel panel) {
            super(panel, true);
        }
    }

    static class RightDragSource extends TableDragSource {
        RightDragSource(PairingPanel panel) {
            super(panel, false);
        }
    }

    /** Takes rows dragged from the other table. */
    abstract static class TableDropTarget extends DropTargetAdapter {
        final PairingPanel panel;
        private final boolean isLeft;

        TableDropTarget(PairingPanel panel, boolean isLeft) {
            this.panel = panel;
            this.isLeft = isLeft;
        }

        @Override
        public void drop(DropTargetEvent event) {
            String prefix = isLeft ? "right:" : "left:";
            if (!(event.data instanceof String) || !((String) event.data).startsWith(prefix))
                return;
            Table source = isLeft ? panel.view.rightTable() : panel.view.leftTable();
            LinkedList<Candidate> rows = new LinkedList<>();
            for (String index : ((String) event.data).substring(prefix.length()).split(", ")) {
                if (!index.isEmpty())
                    rows.add((Candidate) source.getItem(Integer.parseInt(index)).getData());
            }
            for (Candidate candidate : rows)
                panel.syncRow(candidate, !isLeft);
            panel.storeTableRows();
        }
    }

    static class LeftDropTarget extends TableDropTarget {
        LeftDropTarget(PairingPanel panel) {
            super(panel, true);
        }
    }

    static class RightDropTarget extends TableDropTarget {
        RightDropTarget(PairingPanel panel) {
            super(panel, false);
        }
    }

    static class ComboFirstListener extends PanelAction {
        ComboFirstListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            panel.presenter.setApplicationVersion(panel.view.versionCombo().getText());
        }
    }

    static class ComboSecondListener extends PanelAction {
        ComboSecondListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            panel.presenter.setRuntimeVersion(panel.view.runtimeCombo().getText());
        }
    }

    /** A ticked or unticked folder lists its system libraries again. */
    static class ItemsTableListener extends PanelAction {
        ItemsTableListener(PairingPanel panel) {
            super(panel);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            if (e.detail == SWT.CHECK) {
                panel.loadFileRows();
                panel.presenter.updateFiles();
            }
        }
    }

    /** Drags the selected system libraries out as files. */
    static class TreeDragSource extends DragSourceAdapter {
        final PairingPanel panel;

        TreeDragSource(PairingPanel panel) {
            this.panel = panel;
        }

        @Override
        public void dragSetData(DragSourceEvent event) {
            LinkedList<String> paths = new LinkedList<>();
            for (TableItem item : panel.view.fileTable().getSelection())
                paths.add(((Candidate) item.getData()).getPath());
            event.data = paths.toArray(new String[0]);
        }
    }

    /** Dropped folders, or the folders of dropped files, are ticked and listed. */
    static class TreeDropTarget extends DropTargetAdapter {
        final PairingPanel panel;

        TreeDropTarget(PairingPanel panel) {
            this.panel = panel;
        }

        /** A plain drag, which GTK makes a move, copies. */
        @Override
        public void dragEnter(DropTargetEvent event) {
            if (event.detail == DND.DROP_DEFAULT)
                event.detail = DND.DROP_COPY;
        }

        @Override
        public void dragOperationChanged(DropTargetEvent event) {
            dragEnter(event);
        }

        @Override
        public void drop(DropTargetEvent event) {
            if (!(event.data instanceof String[]))
                return;
            for (String path : (String[]) event.data) {
                File file = new File(path);
                if (panel.findFileRow(file) == null)
                    panel.checkFolderItem(file.isDirectory() ? file.getName() : file.getParentFile().getName());
            }
            panel.loadFileRows();
            panel.presenter.updateFiles();
        }
    }

    /** The Exclude box of a row sets the row's kind. */
    static class ButtonSelectionListener extends PanelAction {
        private final Button button;

        ButtonSelectionListener(PairingPanel panel, Button button) {
            super(panel);
            this.button = button;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            boolean left = panel.leftButtons.contains(button);
            Table table = left ? panel.view.leftTable() : panel.view.rightTable();
            int index = (left ? panel.leftButtons : panel.rightButtons).indexOf(button);
            Candidate candidate = (Candidate) table.getItem(index).getData();
            int kind = left ? 2 : 1;
            panel.presenter.setKind(candidate, button.getSelection() ? kind * 8 : kind);
            panel.presenter.update();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  UI tasks: each does nothing once the panel is unbound or its widget is gone
    // ─────────────────────────────────────────────────────────────────────────

    abstract static class PanelTask implements Runnable {
        final PairingPanel panel;
        private final Widget widget;

        PanelTask(PairingPanel panel, Widget widget) {
            this.panel = panel;
            this.widget = widget;
        }

        @Override
        public void run() {
            if (panel.view != null && widget != null && !widget.isDisposed())
                update();
        }

        abstract void update();
    }

    static class UpdateCombosTask extends PanelTask {
        private final Combo versionCombo;
        private final Combo runtimeCombo;
        private final String[] items;

        UpdateCombosTask(PairingPanel panel, Combo versionCombo, Combo runtimeCombo, String[] items) {
            super(panel, versionCombo);
            this.versionCombo = versionCombo;
            this.runtimeCombo = runtimeCombo;
            this.items = items;
        }

        @Override
        void update() {
            versionCombo.setItems(items);
            runtimeCombo.setItems(items);
        }
    }

    static class UpdateComboTask extends PanelTask {
        private final Combo combo;
        private final String value;

        UpdateComboTask(PairingPanel panel, Combo combo, String value) {
            super(panel, combo);
            this.combo = combo;
            this.value = value;
        }

        @Override
        void update() {
            combo.select(value == null ? -1 : combo.indexOf(value));
        }
    }

    static class UpdateRuntimeComboTask extends UpdateComboTask {
        UpdateRuntimeComboTask(PairingPanel panel, Combo combo, String value) {
            super(panel, combo, value);
        }
    }

    static class UpdateTextTask extends PanelTask {
        private final Text text;
        private final String status;
        private final String detail;

        UpdateTextTask(PairingPanel panel, Text text, String status, String detail) {
            super(panel, text);
            this.text = text;
            this.status = status;
            this.detail = detail;
        }

        @Override
        void update() {
            text.setText(status + ", " + detail);
        }
    }

    static class UpdateButtonTask extends PanelTask {
        private final Button button;
        private final boolean selected;

        UpdateButtonTask(PairingPanel panel, Button button, boolean selected) {
            super(panel, button);
            this.button = button;
            this.selected = selected;
        }

        @Override
        void update() {
            button.setSelection(selected);
        }
    }

    static class UpdateOrderButtonTask extends UpdateButtonTask {
        UpdateOrderButtonTask(PairingPanel panel, Button button, boolean selected) {
            super(panel, button, selected);
        }
    }

    static class UpdateSelectAllButtonTask extends UpdateButtonTask {
        UpdateSelectAllButtonTask(PairingPanel panel, Button button, boolean selected) {
            super(panel, button, selected);
        }
    }

    /** Rebuilds the right table, each application library ticked. */
    static class UpdateTableTask extends PanelTask {
        final Table table;
        final LinkedList<Candidate> rows;

        UpdateTableTask(PairingPanel panel, Table table, LinkedList<Candidate> rows) {
            super(panel, table);
            this.table = table;
            this.rows = rows;
        }

        @Override
        void update() {
            panel.disposeButtons(panel.rightButtons);
            panel.disposeComposites(panel.rightComposites);
            table.removeAll();
            panel.addRows(rows);
            for (TableItem item : table.getItems())
                item.setChecked(true);
            panel.updateSashWeights();
        }
    }

    /** Rebuilds the left table. */
    static class UpdateLeftTableTask extends UpdateTableTask {
        UpdateLeftTableTask(PairingPanel panel, Table table, LinkedList<Candidate> rows) {
            super(panel, table, rows);
        }

        @Override
        void update() {
            panel.disposeButtons(panel.leftButtons);
            panel.disposeComposites(panel.leftComposites);
            table.removeAll();
            panel.addRows(rows);
            panel.updateSashWeights();
        }
    }

    /** Lists the system libraries. */
    static class UpdateFileTableTask extends UpdateTableTask {
        UpdateFileTableTask(PairingPanel panel, Table table, LinkedList<Candidate> rows) {
            super(panel, table, rows);
        }

        @Override
        void update() {
            table.removeAll();
            for (Candidate candidate : rows) {
                TableItem item = new TableItem(table, SWT.NONE);
                item.setText(new String[] { candidate.getName(), candidate.getDetail() });
                item.setData(candidate);
            }
        }
    }

    /** Fills a tree, ticking what the application libraries hold. */
    static class UpdateTreeTask extends PanelTask {
        final Tree tree;
        final ContentNode root;

        UpdateTreeTask(PairingPanel panel, Tree tree, ContentNode root) {
            super(panel, tree);
            this.tree = tree;
            this.root = root;
        }

        @Override
        void update() {
            tree.removeAll();
            panel.fillTree(tree, root, color());
            for (Candidate candidate : panel.model.getRightRows())
                panel.checkTreeNodes(tree, candidate, candidate.getTree(), true);
        }

        int color() {
            return SWT.COLOR_DARK_BLUE;
        }
    }

    static class UpdateRightTreeTask extends UpdateTreeTask {
        UpdateRightTreeTask(PairingPanel panel, Tree tree, ContentNode root) {
            super(panel, tree, root);
        }

        @Override
        int color() {
            return SWT.COLOR_DARK_MAGENTA;
        }
    }

    static class UpdateTargetTreeTask extends UpdateTreeTask {
        UpdateTargetTreeTask(PairingPanel panel, Tree tree, ContentNode root) {
            super(panel, tree, root);
        }

        @Override
        int color() {
            return SWT.COLOR_DARK_GREEN;
        }
    }

    /** Lists the library folders again, ticking those the system libraries come from. */
    static class ClearTableTask extends PanelTask {
        private final Table table;

        ClearTableTask(PairingPanel panel, Table table) {
            super(panel, table);
            this.table = table;
        }

        @Override
        void update() {
            table.removeAll();
            for (File folder : panel.model.getFolders()) {
                TableItem item = new TableItem(table, SWT.NONE);
                item.setText(folder.getName());
                item.setData(folder);
                for (Candidate candidate : panel.model.getFileRows())
                    item.setChecked(item.getChecked() || folder.equals(new File(candidate.getPath()).getParentFile()));
            }
        }
    }

    static class SetTextTask extends PanelTask {
        private final Control control;
        private final String value;

        SetTextTask(PairingPanel panel, Control control, String value) {
            super(panel, control);
            this.control = control;
            this.value = value;
        }

        @Override
        void update() {
            ((Button) control).setText(value);
        }
    }
}
