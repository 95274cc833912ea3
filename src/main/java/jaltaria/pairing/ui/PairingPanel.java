/*
 * Drives a pairing page built from SWT widgets that view classes supply, and keeps it in step with
 * a PairingModel. bind casts the generic model, controller and view to their pairing types and
 * attaches one listener object per widget; unbind detaches the same instances and clears every
 * reference, so bind must run before any event or model notification reaches the page. Model
 * changes arrive in onModelChanged as a bit mask, and each set bit queues one widget refresh on
 * the UI thread. The row helpers keep the left and right tables and their per-row checkbox editors
 * aligned by index. The tree helpers check or uncheck tree items by matching Node2 names and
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
import jaltaria.model.data.Node2;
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
    private ControlAdapter         leftPanelResizeListener;
    private ControlAdapter         rightPanelResizeListener;
    private SelectionListener      getUniqueListener;
    private SelectionListener      firstCheckListener;
    private SelectionListener      secondCheckListener;
    private SelectionListener      leftAddListener;
    private SelectionListener      rightAddListener;
    private SelectionListener      leftRemoveListener;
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
    private SelectionListener      firstComboListener;
    private SelectionListener      secondComboListener;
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
        PairingPanel self = this;
        leftTableResizeListener       = new LeftTableResizeAdapter(self);        this.view.leftTable().addControlListener(leftTableResizeListener);
        rightTableResizeListener      = new RightTableResizeAdapter(self);       this.view.rightTable().addControlListener(rightTableResizeListener);
        leftPanelResizeListener       = new LeftPanelResizeAdapter(self);        this.view.folderTable().addControlListener(leftPanelResizeListener);
        rightPanelResizeListener      = new RightPanelResizeAdapter(self);       this.view.fileTable().addControlListener(rightPanelResizeListener);
        getUniqueListener             = new GetUniqueListener(self);             this.view.getUniqueButton().addSelectionListener(getUniqueListener);
        firstCheckListener            = new FirstCheckListener(self);            this.view.firstCheckBox().addSelectionListener(firstCheckListener);
        secondCheckListener           = new SecondCheckListener(self);           this.view.secondCheckBox().addSelectionListener(secondCheckListener);
        leftAddListener               = new LeftAddListener(self);               this.view.leftTree().addSelectionListener(leftAddListener);
        rightAddListener              = new RightAddListener(self);              this.view.rightTree().addSelectionListener(rightAddListener);
        leftRemoveListener            = new LeftRemoveListener(self);            this.view.targetTree().addSelectionListener(leftRemoveListener);
        // Double clicks use an untyped Listener for SWT.MouseDoubleClick, so unbind must remove
        // them with the same event type.
        leftTableDoubleClickListener  = new LeftTableDoubleClickListener(self);  this.view.leftTable().addListener(SWT.MouseDoubleClick, leftTableDoubleClickListener);
        rightTableDoubleClickListener = new RightTableDoubleClickListener(self); this.view.rightTable().addListener(SWT.MouseDoubleClick, rightTableDoubleClickListener);
        leftDirFilterListener         = new LeftDirFilterListener(self);         this.view.leftDirFilterButton().addSelectionListener(leftDirFilterListener);
        refreshListener               = new RefreshListener(self);               this.view.refreshButton().addSelectionListener(refreshListener);
        leftSelectAllListener         = new LeftSelectAllListener(self);         this.view.leftSelectAllButton().addSelectionListener(leftSelectAllListener);
        rightSelectAllListener        = new RightSelectAllListener(self);        this.view.rightSelectAllButton().addSelectionListener(rightSelectAllListener);
        leftDragListener              = new LeftDragSource(self);                this.view.leftDragSource().addDragListener(leftDragListener);
        rightDragListener             = new RightDragSource(self);               this.view.rightDragSource().addDragListener(rightDragListener);
        leftDropListener              = new LeftDropTarget(self);                this.view.leftDropTarget().addDropListener(leftDropListener);
        rightDropListener             = new RightDropTarget(self);               this.view.rightDropTarget().addDropListener(rightDropListener);
        firstComboListener            = new ComboFirstListener(self);            this.view.firstCombo().addSelectionListener(firstComboListener);
        secondComboListener           = new ComboSecondListener(self);           this.view.secondCombo().addSelectionListener(secondComboListener);
        folderTableListener           = new ItemsTableListener(self);            this.view.folderTable().addSelectionListener(folderTableListener);
        treeFilterListener            = new TreeFilterListener(self);            this.view.treeFilterButton().addSelectionListener(treeFilterListener);
        fileDragListener              = new TreeDragSource(self);                this.view.fileDragSource().addDragListener(fileDragListener);
        fileDropListener              = new TreeDropTarget(self);                this.view.fileDropTarget().addDropListener(fileDropListener);
    }

    @Override
    public final void unbind() {
        PairingPanel self = this;
        // Each removal mirrors an addition in bind, and view is read here before it is cleared at
        // the end.
        view.leftTable().removeControlListener(leftTableResizeListener);         leftTableResizeListener  = null;
        self.view.rightTable().removeControlListener(rightTableResizeListener);  rightTableResizeListener = null;
        self.view.folderTable().removeControlListener(leftPanelResizeListener);  leftPanelResizeListener  = null;
        self.view.fileTable().removeControlListener(rightPanelResizeListener);   rightPanelResizeListener = null;
        self.view.getUniqueButton().removeSelectionListener(getUniqueListener);  getUniqueListener = null;
        self.view.firstCheckBox().removeSelectionListener(firstCheckListener);   firstCheckListener = null;
        self.view.secondCheckBox().removeSelectionListener(secondCheckListener); secondCheckListener = null;
        self.view.leftTree().removeSelectionListener(leftAddListener);           leftAddListener = null;
        self.view.rightTree().removeSelectionListener(rightAddListener);         rightAddListener = null;
        self.view.targetTree().removeSelectionListener(leftRemoveListener);      leftRemoveListener = null;
        self.view.leftTable().removeListener(SWT.MouseDoubleClick, leftTableDoubleClickListener);   leftTableDoubleClickListener = null;
        self.view.rightTable().removeListener(SWT.MouseDoubleClick, rightTableDoubleClickListener); rightTableDoubleClickListener = null;
        self.view.leftDirFilterButton().removeSelectionListener(leftDirFilterListener);   leftDirFilterListener = null;
        self.view.refreshButton().removeSelectionListener(refreshListener);               refreshListener = null;
        self.view.leftSelectAllButton().removeSelectionListener(leftSelectAllListener);   leftSelectAllListener = null;
        self.view.rightSelectAllButton().removeSelectionListener(rightSelectAllListener); rightSelectAllListener = null;
        self.view.leftDragSource().removeDragListener(leftDragListener);         leftDragListener = null;
        self.view.rightDragSource().removeDragListener(rightDragListener);       rightDragListener = null;
        self.view.leftDropTarget().removeDropListener(leftDropListener);         leftDropListener = null;
        self.view.rightDropTarget().removeDropListener(rightDropListener);       rightDropListener = null;
        self.view.firstCombo().removeSelectionListener(firstComboListener);      firstComboListener = null;
        self.view.secondCombo().removeSelectionListener(secondComboListener);    secondComboListener = null;
        self.view.folderTable().removeSelectionListener(folderTableListener);    folderTableListener = null;
        self.view.treeFilterButton().removeSelectionListener(treeFilterListener); treeFilterListener = null;
        self.view.fileDragSource().removeDragListener(fileDragListener);         fileDragListener = null;
        self.view.fileDropTarget().removeDropListener(fileDropListener);         fileDropListener = null;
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
        // what = 0x3 refreshes the combo items and then the first combo's value. Model values and
        // widget references are read now, on the calling thread, and the widget work runs later on
        // the UI thread through asyncExec. Runnables posted that way run in the order they were
        // posted, so the order of these blocks is the order the widgets change.
        if ((what & 0x1)  != 0) {
            String[] items = model.getComboItems();
            Combo versionCombo = view.firstCombo(); Combo runtimeCombo = view.secondCombo();
            Display.getDefault().asyncExec(new UpdateCombosTask(this, versionCombo, runtimeCombo, items));
        }
        if ((what & 0x2)  != 0) {
            String val = model.getFirstComboValue();
            Combo c = view.firstCombo();
            Display.getDefault().asyncExec(new UpdateComboTask(this, c, val));
        }
        if ((what & 0x4) != 0) {
            String val = model.getSecondComboValue();
            Combo c = view.secondCombo();
            Display.getDefault().asyncExec(new UpdateCombo2Task(this, c, val));
        }
        if ((what & 0x8)  != 0) {
            String status = model.getStatusText(); String detail = model.getStatusDetail();
            Text t = view.statusText();
            Display.getDefault().asyncExec(new UpdateTextTask(this, t, status, detail));
        }
        if ((what & 0x10)  != 0) {
            boolean sel = model.isFirstChecked();
            Button b = view.firstCheckBox();
            Display.getDefault().asyncExec(new UpdateButtonTask(this, b, sel));
        }
        if ((what & 0x20) != 0) {
            boolean sel = model.isSecondChecked();
            Button b = view.secondCheckBox();
            Display.getDefault().asyncExec(new UpdateButton2Task(this, b, sel));
        }
        if ((what & 0x40) != 0) {
            boolean sel = model.isLeftSelectAll();
            Button b = view.leftSelectAllButton();
            Display.getDefault().asyncExec(new UpdateButton3Task(this, b, sel));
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
            Display.getDefault().asyncExec(new UpdateTable2Task(this, t, rows));
        }
        if ((what & 0x80)   != 0) {
            Node2 root = model.getLeftTreeRoot();
            Tree t = view.leftTree();
            Display.getDefault().asyncExec(new UpdateTreeTask(this, t, root));
        }
        if ((what & 0x100)  != 0) {
            Node2 root = model.getRightTreeRoot();
            Tree t = view.rightTree();
            Display.getDefault().asyncExec(new UpdateTree2Task(this, t, root));
        }
        if ((what & 0x200) != 0) {
            Node2 root = model.getTargetTreeRoot();
            Tree t = view.targetTree();
            Display.getDefault().asyncExec(new UpdateTree3Task(this, t, root));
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
            Display.getDefault().asyncExec(new UpdateTable3Task(this, t, rows));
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

        item.setText(new String[] { candidate.getDisplayName(), candidate.getDetail() });
        item.setData(candidate);
        item.setText(new String[] { candidate.getDisplayName(), candidate.getDetail() });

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
        // The checkbox starts selected only for candidate states 8, 16 and 32.
        if (candidate.getState() == 8 || candidate.getState() == 16 || candidate.getState() == 32)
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
        // both the first and third groups ends up dark green.
        if (model.getFirstGroup().contains(candidate))
            item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_YELLOW));
        if (model.getSecondGroup().contains(candidate))
            item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
        if (model.getThirdGroup().contains(candidate))
            item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
        if (candidate.isHighlighted())
            item.setBackground(ConnectionModes.getColor(2));
    }

    /**
     * Builds the subtree under item depth first, one TreeItem per Node2 child, with the node
     * stored as the item's data so collectChecked can read it back later. A null node adds
     * nothing, but a non-null node must not return null children.
     */
    private void addTreeItems(TreeItem item, Node2 node, int color) {
        if(node != null) {
            for(Node2 child: node.getChildren()) {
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
    private boolean checkTreeItems(TreeItem treeItem, Candidate candidate, Node2 node, boolean check) {
        boolean match = false;
        if(!check)
            match = true;
        for(Node2 child: node.getChildren()) {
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
    private boolean hasMatchingRow(LinkedList<Candidate> rows, Node2 node) {
        for(Candidate candidate: rows) {
            if(candidate.getTree() == null)
                continue;
            LinkedList<Node2> nodes = new LinkedList<>();
            collectMatches(candidate.getTree(), node.getName(), nodes);
            if(nodes.size() > 0) {
                for(Node2 other: nodes) {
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
    private void collectMatches(Node2 parent, String text, LinkedList<Node2> nodes) {
        if(parent != null) {
            for(Node2 node: parent.getChildren()) {
                if(node.getName().equals(text))
                    nodes.add(node);
                collectMatches(node, text, nodes);
            }
        }
    }

    // Compares the names along both parent chains, excluding the roots
    private static boolean pathsMatch(Node2 node1, Node2 node2) {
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
     * Gathers, in pre-order, the Node2 of item and of each item in its subtree whose checked state
     * equals value. Example: a checked parent with one checked child and one unchecked child, with
     * value true, gives the parent's node and then the checked child's node.
     */
    private LinkedList<Node2> collectChecked(TreeItem item, boolean value) {
        LinkedList<Node2> nodes = new LinkedList<>();
        if(item.getChecked() == value)
            if(item.getData() instanceof Node2)
                nodes.add((Node2)item.getData());
        for(TreeItem child: item.getItems()) {
            nodes.addAll(collectChecked(child, value));
        }
        return nodes;
    }

    /**
     * Moves candidate to the other table. With isLeft true it leaves the left table for the right
     * one and is looked up among the model's right rows. Otherwise it goes from right to left and
     * is looked up among the left rows. The state it receives depends on the direction and on its
     * current state: 1 or 8 going right, 2 or 16 going left.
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
            if(candidate.getState() == 16) {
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
            if(candidate.getState() == 8)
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
        // By default the row is appended. With the second checkbox selected, it goes before the
        // first target row whose order is larger. Example: target orders 1, 3 and 5 with candidate
        // at order 4 give index 2. Every target item must hold a Candidate for the cast to succeed.
        int indexPosition = targetTable.getItemCount();
        // Keep the target table ordered when sorting is enabled
        if(view.secondCheckBox().getSelection()) {
            int order = candidate.getOrder();
            for(TableItem item: targetTable.getItems()) {
                Candidate other = (Candidate)item.getData();
                if(other.getOrder() > order) {
                    indexPosition = targetTable.indexOf(item);
                    break;
                }
            }
        }

        String extension = Languages.getExtension(model.getLanguage());
        // The row is added only if its name ends with the current language's extension and no row
        // of that name already exists on the target side. Only then are its state and the
        // presenter updated.
        if (candidate.getDisplayName().endsWith(extension)) {
            existing = presenter.findByName(targetRows, candidate.getDisplayName());
            if (existing == null) {
                addRow(targetTable, indexPosition, candidate, targetComposites, targetButtons);
                presenter.setState(candidate, kind);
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
    private boolean anyChecked(TreeItem[] items, Node2 node) {
        boolean any = false;
        if(node != null) {
            for(Node2 child: node.getChildren()) {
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
     * Runs only when enabled is true and the item holds a Node2. It collects the nodes in the
     * item's subtree whose checked state matches the item's, then finds the rows whose trees
     * contain a node with the same path. If the item is checked, each of those rows moves from
     * left to right. If it is unchecked, a row moves back only when no leaf of the whole tree is
     * still checked for any node of that row's tree.
     */
    private void syncRowsForTreeItem(TreeItem item, LinkedList<Candidate> rows, boolean enabled) {
        if(item != null && item.getData() instanceof Node2 && enabled) {
            LinkedList<Node2> nodes = collectChecked(item, item.getChecked());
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
    private LinkedList<Candidate> rowsMatchingNodes(LinkedList<Node2> nodes, LinkedList<Candidate> rows) {
        // Each row is added once even if several nodes match it, in the order in which nodes first
        // match. The work grows with nodes times rows times tree size.
        LinkedList<Candidate> matching = new LinkedList<>();
        for(Node2 node: nodes) {
            for(Candidate candidate: rows) {
                if(candidate.getTree() == null)
                    continue;
                LinkedList<Node2> found = new LinkedList<>();
                collectMatches(candidate.getTree(), node.getName(), found);
                if(found.size() > 0) {
                    for(Node2 other: found) {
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
    private void checkTreeNodes(Tree tree, Candidate candidate, Node2 root, boolean check) {
        if(root != null) {
            for(Node2 child: root.getChildren()) {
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
                String extension = Languages.getExtension(model.getLanguage());
                File folder = (File)item.getData();
                if(folder.exists() && folder.listFiles() != null) {
                    for(File file: folder.listFiles()) {
                        boolean accepted = false;
                        // For "Java", only files with the language's extension are taken. For
                        // "Net", only subdirectories that contain at least one entry are taken.
                        // Any other language adds no rows. Each new row starts in state 4.
                        if(model.getLanguage().equals("Java")) {
                            if(file.isFile() && file.getName().endsWith(extension))
                                accepted = true;
                        }
                        else if(model.getLanguage().equals("Net") && file.isDirectory() && file.listFiles() != null
                                && file.listFiles().length > 0) {
                            accepted = true;
                        }
                        if(accepted) {
                            Candidate candidate = new Candidate();
                            candidate.setFileName(file.getName());
                            candidate.setPath(file.getPath());
                            candidate.setFolderName(folder.getName());
                            candidate.setState(4);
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
            // Rows in state 1 or 8 go to the right table and rows in state 2 or 16 go to the left
            // one. A row in any other state is not shown, and each shown row is appended at the
            // end.
            if(candidate.getState() != 1 && candidate.getState() != 8) {
                if(candidate.getState() == 2 || candidate.getState() == 16) {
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
    private void fillTree(Tree tree, Node2 root, int color) {
        if(root != null) {
            for(Node2 node: root.getChildren()) {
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
        // have exactly three. Example: if only the first and third groups have entries, the sizes
        // are 80, 0 and 20. When all three groups are empty, no branch matches and the weights
        // stay as they were.
        SashForm form = view.sashForm();
        LinkedList<Candidate> first = model.getFirstGroup();
        LinkedList<Candidate> second = model.getSecondGroup();
        LinkedList<Candidate> third = model.getThirdGroup();
        if(first.size() == 0 && second.size() == 0 && third.size() != 0) {
            form.setWeights(new int[] { 0, 0, 100 });
            return;
        }
        if(first.size() == 0 && second.size() != 0 && third.size() == 0) {
            form.setWeights(new int[] { 0, 100, 0 });
            return;
        }
        if(first.size() == 0 && second.size() != 0 && third.size() != 0) {
            form.setWeights(new int[] { 0, 80, 20 });
            return;
        }
        if(first.size() != 0 && second.size() == 0 && third.size() == 0) {
            form.setWeights(new int[] { 100, 0, 0 });
            return;
        }
        if(first.size() != 0 && second.size() == 0 && third.size() != 0) {
            form.setWeights(new int[] { 80, 0, 20 });
            return;
        }
        if(first.size() != 0 && second.size() != 0 && third.size() == 0) {
            form.setWeights(new int[] { 50, 50, 0 });
            return;
        }
        if(first.size() != 0 && second.size() != 0 && third.size() != 0)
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
        final PairingPanel self;

        PanelAction(PairingPanel self) {
            this.self = self;
        }

        /** Moves rows of one table to the other: left to right when isLeft. */
        void moveRows(LinkedList<Candidate> rows, boolean isLeft) {
            for (Candidate candidate : new LinkedList<>(rows))
                self.syncRow(candidate, isLeft);
            self.storeTableRows();
        }
    }

    /** Gives each column of a table its share of the width. */
    abstract static class TableResizeAdapter extends ControlAdapter {
        final PairingPanel self;

        TableResizeAdapter(PairingPanel self) {
            this.self = self;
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
        LeftTableResizeAdapter(PairingPanel self) {
            super(self);
        }
    }

    static class RightTableResizeAdapter extends TableResizeAdapter {
        RightTableResizeAdapter(PairingPanel self) {
            super(self);
        }
    }

    static class LeftPanelResizeAdapter extends TableResizeAdapter {
        LeftPanelResizeAdapter(PairingPanel self) {
            super(self);
        }
    }

    static class RightPanelResizeAdapter extends TableResizeAdapter {
        RightPanelResizeAdapter(PairingPanel self) {
            super(self);
        }
    }

    static class GetUniqueListener extends PanelAction {
        GetUniqueListener(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            self.storeTableRows();
            self.presenter.getUnique();
        }
    }

    static class FirstCheckListener extends PanelAction {
        FirstCheckListener(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            self.presenter.setFirstChecked(self.view.firstCheckBox().getSelection());
        }
    }

    static class SecondCheckListener extends PanelAction {
        SecondCheckListener(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            self.presenter.setSecondChecked(self.view.secondCheckBox().getSelection());
        }
    }

    /** A ticked or unticked tree node ticks its subtree and moves the rows holding that content. */
    abstract static class TreeCheckAction extends PanelAction {
        TreeCheckAction(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            if (e.detail != SWT.CHECK)
                return;
            TreeItem item = (TreeItem) e.item;
            self.checkDescendants(item);
            self.updateParentChecks(item);
            self.syncRowsForTreeItem(item, rows(item.getChecked()), enabled(item.getChecked()));
            self.storeTableRows();
        }

        abstract LinkedList<Candidate> rows(boolean checked);

        boolean enabled(boolean checked) {
            return true;
        }
    }

    /** Ticking content of the reference libraries moves them to the application, unticking back. */
    static class LeftAddListener extends TreeCheckAction {
        LeftAddListener(PairingPanel self) {
            super(self);
        }

        @Override
        LinkedList<Candidate> rows(boolean checked) {
            return checked ? self.model.getLeftRows() : self.model.getRightRows();
        }
    }

    /** Ticking content of the system libraries adds them to the application. */
    static class RightAddListener extends TreeCheckAction {
        RightAddListener(PairingPanel self) {
            super(self);
        }

        @Override
        LinkedList<Candidate> rows(boolean checked) {
            return self.model.getFileRows();
        }

        @Override
        boolean enabled(boolean checked) {
            return checked;
        }
    }

    /** Unticking content of the application libraries moves them back to the references. */
    static class LeftRemoveListener extends TreeCheckAction {
        LeftRemoveListener(PairingPanel self) {
            super(self);
        }

        @Override
        LinkedList<Candidate> rows(boolean checked) {
            return self.model.getRightRows();
        }

        @Override
        boolean enabled(boolean checked) {
            return !checked;
        }
    }

    /** A double-clicked row moves to the other table. */
    abstract static class TableDoubleClickListener implements Listener {
        final PairingPanel self;
        private final boolean isLeft;

        TableDoubleClickListener(PairingPanel self, boolean isLeft) {
            this.self = self;
            this.isLeft = isLeft;
        }

        @Override
        public void handleEvent(Event event) {
            Table table = isLeft ? self.view.leftTable() : self.view.rightTable();
            if (table.getSelectionCount() != 1 || !(table.getSelection()[0].getData() instanceof Candidate))
                return;
            Candidate candidate = (Candidate) table.getSelection()[0].getData();
            self.syncRow(candidate, isLeft);
            self.checkTreeNodes(self.view.leftTree(), candidate, candidate.getTree(), isLeft);
            self.storeTableRows();
        }
    }

    static class LeftTableDoubleClickListener extends TableDoubleClickListener {
        LeftTableDoubleClickListener(PairingPanel self) {
            super(self, true);
        }
    }

    static class RightTableDoubleClickListener extends TableDoubleClickListener {
        RightTableDoubleClickListener(PairingPanel self) {
            super(self, false);
        }
    }

    static class LeftDirFilterListener extends PanelAction {
        LeftDirFilterListener(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            self.presenter.setLeftDirFilter(self.view.leftDirFilterButton().getSelection());
        }
    }

    static class TreeFilterListener extends PanelAction {
        TreeFilterListener(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            self.presenter.setTreeFilter(self.view.treeFilterButton().getSelection());
        }
    }

    static class RefreshListener extends PanelAction {
        RefreshListener(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            self.loadFileRows();
            self.presenter.refresh();
        }
    }

    /** Moves every reference library to the application, or back when released. */
    static class LeftSelectAllListener extends PanelAction {
        LeftSelectAllListener(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            boolean selected = self.view.leftSelectAllButton().getSelection();
            moveRows(selected ? self.model.getLeftRows() : self.model.getRightRows(), selected);
            self.presenter.setLeftSelectAll(selected);
        }
    }

    /** Adds every system library to the application. */
    static class RightSelectAllListener extends PanelAction {
        RightSelectAllListener(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            moveRows(self.model.getFileRows(), true);
        }
    }

    /** Drags the selected rows of a table as "left:0, 3" or "right:1". */
    abstract static class TableDragSource extends DragSourceAdapter {
        final PairingPanel self;
        private final boolean isLeft;

        TableDragSource(PairingPanel self, boolean isLeft) {
            this.self = self;
            this.isLeft = isLeft;
        }

        @Override
        public void dragSetData(DragSourceEvent event) {
            Table table = isLeft ? self.view.leftTable() : self.view.rightTable();
            event.data = (isLeft ? "left:" : "right:") + self.selectionIndices(table);
        }
    }

    static class LeftDragSource extends TableDragSource {
        LeftDragSource(PairingPanel self) {
            super(self, true);
        }
    }

    static class RightDragSource extends TableDragSource {
        RightDragSource(PairingPanel self) {
            super(self, false);
        }
    }

    /** Takes rows dragged from the other table. */
    abstract static class TableDropTarget extends DropTargetAdapter {
        final PairingPanel self;
        private final boolean isLeft;

        TableDropTarget(PairingPanel self, boolean isLeft) {
            this.self = self;
            this.isLeft = isLeft;
        }

        @Override
        public void drop(DropTargetEvent event) {
            String prefix = isLeft ? "right:" : "left:";
            if (!(event.data instanceof String) || !((String) event.data).startsWith(prefix))
                return;
            Table source = isLeft ? self.view.rightTable() : self.view.leftTable();
            LinkedList<Candidate> rows = new LinkedList<>();
            for (String index : ((String) event.data).substring(prefix.length()).split(", ")) {
                if (!index.isEmpty())
                    rows.add((Candidate) source.getItem(Integer.parseInt(index)).getData());
            }
            for (Candidate candidate : rows)
                self.syncRow(candidate, !isLeft);
            self.storeTableRows();
        }
    }

    static class LeftDropTarget extends TableDropTarget {
        LeftDropTarget(PairingPanel self) {
            super(self, true);
        }
    }

    static class RightDropTarget extends TableDropTarget {
        RightDropTarget(PairingPanel self) {
            super(self, false);
        }
    }

    static class ComboFirstListener extends PanelAction {
        ComboFirstListener(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            self.presenter.setFirstComboValue(self.view.firstCombo().getText());
        }
    }

    static class ComboSecondListener extends PanelAction {
        ComboSecondListener(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            self.presenter.setSecondComboValue(self.view.secondCombo().getText());
        }
    }

    /** A ticked or unticked folder lists its system libraries again. */
    static class ItemsTableListener extends PanelAction {
        ItemsTableListener(PairingPanel self) {
            super(self);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            if (e.detail == SWT.CHECK) {
                self.loadFileRows();
                self.presenter.updateFiles();
            }
        }
    }

    /** Drags the selected system libraries out as files. */
    static class TreeDragSource extends DragSourceAdapter {
        final PairingPanel self;

        TreeDragSource(PairingPanel self) {
            this.self = self;
        }

        @Override
        public void dragSetData(DragSourceEvent event) {
            LinkedList<String> paths = new LinkedList<>();
            for (TableItem item : self.view.fileTable().getSelection())
                paths.add(((Candidate) item.getData()).getPath());
            event.data = paths.toArray(new String[0]);
        }
    }

    /** Dropped folders, or the folders of dropped files, are ticked and listed. */
    static class TreeDropTarget extends DropTargetAdapter {
        final PairingPanel self;

        TreeDropTarget(PairingPanel self) {
            this.self = self;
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
                if (self.findFileRow(file) == null)
                    self.checkFolderItem(file.isDirectory() ? file.getName() : file.getParentFile().getName());
            }
            self.loadFileRows();
            self.presenter.updateFiles();
        }
    }

    /** The Exclude box of a row sets the row's state. */
    static class ButtonSelectionListener extends PanelAction {
        private final Button button;

        ButtonSelectionListener(PairingPanel self, Button button) {
            super(self);
            this.button = button;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            boolean left = self.leftButtons.contains(button);
            Table table = left ? self.view.leftTable() : self.view.rightTable();
            int index = (left ? self.leftButtons : self.rightButtons).indexOf(button);
            Candidate candidate = (Candidate) table.getItem(index).getData();
            int state = left ? 2 : 1;
            self.presenter.setState(candidate, button.getSelection() ? state * 8 : state);
            self.presenter.update();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  UI tasks: each does nothing once the panel is unbound or its widget is gone
    // ─────────────────────────────────────────────────────────────────────────

    abstract static class PanelTask implements Runnable {
        final PairingPanel self;
        private final Widget widget;

        PanelTask(PairingPanel self, Widget widget) {
            this.self = self;
            this.widget = widget;
        }

        @Override
        public void run() {
            if (self.view != null && widget != null && !widget.isDisposed())
                update();
        }

        abstract void update();
    }

    static class UpdateCombosTask extends PanelTask {
        private final Combo first;
        private final Combo second;
        private final String[] items;

        UpdateCombosTask(PairingPanel self, Combo first, Combo second, String[] items) {
            super(self, first);
            this.first = first;
            this.second = second;
            this.items = items;
        }

        @Override
        void update() {
            first.setItems(items);
            second.setItems(items);
        }
    }

    static class UpdateComboTask extends PanelTask {
        private final Combo combo;
        private final String value;

        UpdateComboTask(PairingPanel self, Combo combo, String value) {
            super(self, combo);
            this.combo = combo;
            this.value = value;
        }

        @Override
        void update() {
            combo.select(value == null ? -1 : combo.indexOf(value));
        }
    }

    static class UpdateCombo2Task extends UpdateComboTask {
        UpdateCombo2Task(PairingPanel self, Combo combo, String value) {
            super(self, combo, value);
        }
    }

    static class UpdateTextTask extends PanelTask {
        private final Text text;
        private final String first;
        private final String second;

        UpdateTextTask(PairingPanel self, Text text, String first, String second) {
            super(self, text);
            this.text = text;
            this.first = first;
            this.second = second;
        }

        @Override
        void update() {
            text.setText(first + ", " + second);
        }
    }

    static class UpdateButtonTask extends PanelTask {
        private final Button button;
        private final boolean selected;

        UpdateButtonTask(PairingPanel self, Button button, boolean selected) {
            super(self, button);
            this.button = button;
            this.selected = selected;
        }

        @Override
        void update() {
            button.setSelection(selected);
        }
    }

    static class UpdateButton2Task extends UpdateButtonTask {
        UpdateButton2Task(PairingPanel self, Button button, boolean selected) {
            super(self, button, selected);
        }
    }

    static class UpdateButton3Task extends UpdateButtonTask {
        UpdateButton3Task(PairingPanel self, Button button, boolean selected) {
            super(self, button, selected);
        }
    }

    /** Rebuilds the right table, each application library ticked. */
    static class UpdateTableTask extends PanelTask {
        final Table table;
        final LinkedList<Candidate> rows;

        UpdateTableTask(PairingPanel self, Table table, LinkedList<Candidate> rows) {
            super(self, table);
            this.table = table;
            this.rows = rows;
        }

        @Override
        void update() {
            self.disposeButtons(self.rightButtons);
            self.disposeComposites(self.rightComposites);
            table.removeAll();
            self.addRows(rows);
            for (TableItem item : table.getItems())
                item.setChecked(true);
            self.updateSashWeights();
        }
    }

    /** Rebuilds the left table. */
    static class UpdateTable2Task extends UpdateTableTask {
        UpdateTable2Task(PairingPanel self, Table table, LinkedList<Candidate> rows) {
            super(self, table, rows);
        }

        @Override
        void update() {
            self.disposeButtons(self.leftButtons);
            self.disposeComposites(self.leftComposites);
            table.removeAll();
            self.addRows(rows);
            self.updateSashWeights();
        }
    }

    /** Lists the system libraries. */
    static class UpdateTable3Task extends UpdateTableTask {
        UpdateTable3Task(PairingPanel self, Table table, LinkedList<Candidate> rows) {
            super(self, table, rows);
        }

        @Override
        void update() {
            table.removeAll();
            for (Candidate candidate : rows) {
                TableItem item = new TableItem(table, SWT.NONE);
                item.setText(new String[] { candidate.getDisplayName(), candidate.getDetail() });
                item.setData(candidate);
            }
        }
    }

    /** Fills a tree, ticking what the application libraries hold. */
    static class UpdateTreeTask extends PanelTask {
        final Tree tree;
        final Node2 root;

        UpdateTreeTask(PairingPanel self, Tree tree, Node2 root) {
            super(self, tree);
            this.tree = tree;
            this.root = root;
        }

        @Override
        void update() {
            tree.removeAll();
            self.fillTree(tree, root, color());
            for (Candidate candidate : self.model.getRightRows())
                self.checkTreeNodes(tree, candidate, candidate.getTree(), true);
        }

        int color() {
            return SWT.COLOR_DARK_BLUE;
        }
    }

    static class UpdateTree2Task extends UpdateTreeTask {
        UpdateTree2Task(PairingPanel self, Tree tree, Node2 root) {
            super(self, tree, root);
        }

        @Override
        int color() {
            return SWT.COLOR_DARK_MAGENTA;
        }
    }

    static class UpdateTree3Task extends UpdateTreeTask {
        UpdateTree3Task(PairingPanel self, Tree tree, Node2 root) {
            super(self, tree, root);
        }

        @Override
        int color() {
            return SWT.COLOR_DARK_GREEN;
        }
    }

    /** Lists the library folders again, ticking those the system libraries come from. */
    static class ClearTableTask extends PanelTask {
        private final Table table;

        ClearTableTask(PairingPanel self, Table table) {
            super(self, table);
            this.table = table;
        }

        @Override
        void update() {
            table.removeAll();
            for (File folder : self.model.getFolders()) {
                TableItem item = new TableItem(table, SWT.NONE);
                item.setText(folder.getName());
                item.setData(folder);
                for (Candidate candidate : self.model.getFileRows())
                    item.setChecked(item.getChecked() || folder.equals(new File(candidate.getPath()).getParentFile()));
            }
        }
    }

    static class SetTextTask extends PanelTask {
        private final Control control;
        private final String value;

        SetTextTask(PairingPanel self, Control control, String value) {
            super(self, control);
            this.control = control;
            this.value = value;
        }

        @Override
        void update() {
            ((Button) control).setText(value);
        }
    }
}
