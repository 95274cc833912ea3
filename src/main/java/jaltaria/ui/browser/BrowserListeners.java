/*
 * The 36 listeners of the run page, each built with the editor and attached in registerListeners:
 * file and URL changes go to the controller, whose model comes back through onModelChanged, and
 * the trees and the browser are driven through the editor's helpers.
 */
package jaltaria.ui.browser;

import jaltaria.model.tree.PrecompilationPages;
import jaltaria.model.tree.TreeNodeModel;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.Stack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/** A selection handler of the run page with what the handlers share. */
abstract class EditorAction extends SelectionAdapter
{
	/**
	 * Every handler reads and changes the page through this editor: its controls, app model,
	 * holder, cache manager and navigation queue.
	 */
	final BrowserPageEditor editor;

	EditorAction(BrowserPageEditor editor)
	{
		this.editor = editor;
	}

	/** Loads the URL typed in the URL field. */
	static void go(BrowserPageEditor editor)
	{
		// The address field is set before loading so it shows the requested URL. The typed text is
		// passed to the browser unchanged.
		String url = editor.controls.getUrlText().getText();
		editor.controls.getAddressText().setText(url);
		editor.controls.getBrowser().setUrl(url);
	}

	/** The precompilation page of the chosen type, or null when pages are requested one by one. */
	static String pageName(BrowserPageEditor editor)
	{
		Combo combo = editor.controls.getPrecompilationTypeCombo();
		// The result is non-null only when the combo shows "Precompilation page" and the page type
		// is Java or Net. The combo needs a selection, because getItem(-1) throws.
		return PrecompilationPages.getPageName(editor.appModel.getPageType(), combo.getItem(combo.getSelectionIndex()));
	}

	/** Requests the next queued resource, through the precompilation page when one is chosen. */
	static void runNext(BrowserPageEditor editor)
	{
		// Every completed page load calls back here, so a chain of requests goes on until the
		// queue is null or empty.
		if(editor.navigationStack == null || editor.navigationStack.isEmpty())
			return;
		String pageName = pageName(editor);
		// When a precompilation page is chosen, that page is opened to handle the queue. Otherwise
		// the next queued resource is opened directly.
		if(pageName != null)
			editor.openResourcePage(pageName);
		else
			editor.openNextPage();
	}

	/** Reads the application again into the pages tree and, from its bin folder, the binaries tree. */
	static void refreshApp(BrowserPageEditor editor)
	{
		// The holder is rescanned first so that getAppRoot returns the fresh tree.
		editor.appHolder.rescan();
		TreeNodeModel root = editor.appModel.getAppRoot();
		TreeNodeModel binaries = root;
		// If the root has a direct child folder named exactly "bin", that folder feeds the
		// binaries tree. Otherwise that tree shows the whole root, and with a null root both trees
		// get null.
		if(root != null)
		{
			for(TreeNodeModel child : root.getChildren())
			{
				if(child.isDirectory() && child.getName().equals("bin"))
					binaries = child;
			}
		}
		// Both flags are false, so each tree is shown whole and unfiltered.
		editor.refreshTree(editor.controls.getAppPagesTree(), root, false, false);
		editor.refreshTree(editor.controls.getAppBinariesTree(), binaries, false, false);
		editor.updatePageButtons();
	}

	/** The page buttons when no page has been found in the application yet. */
	static void resetPageButtons(BrowserPageEditor editor)
	{
		// Upload is enabled only when a precompilation page is chosen, and Run only when pages are
		// requested one by one. For example, Java with "Precompilation page" turns Upload on and
		// Run off. Delete starts disabled.
		boolean page = pageName(editor) != null;
		editor.controls.getUploadPageButton().setEnabled(page);
		editor.controls.getRunPageButton().setEnabled(!page);
		editor.controls.getDeletePageButton().setEnabled(false);
	}

	static TreeItem selectedItem(BrowserPageEditor editor)
	{
		Tree tree = editor.controls.getWorkTree();
		// Returns null when nothing or more than one item is selected.
		return tree.getSelectionCount() == 1 ? tree.getSelection()[0] : null;
	}

	static TreeNodeModel node(TreeItem item)
	{
		// Returns null for a null item or for an item whose data is not a TreeNodeModel.
		return item != null && item.getData() instanceof TreeNodeModel ? (TreeNodeModel) item.getData() : null;
	}

	/** Checks or unchecks item with everything under it, in the tree and in the selected resources. */
	static void setChecked(BrowserPageEditor editor, TreeItem item, boolean checked)
	{
		// The item is set to plainly checked, not grayed, before its subtree and ancestors are
		// updated, so the ancestors see its final state.
		item.setChecked(checked);
		item.setGrayed(false);
		editor.setCheckedRecursive(item, checked);
		editor.updateParentCheckState(item.getParentItem());
		TreeNodeModel node = node(item);
		// Items without a model change only in the tree.
		if(node == null)
			return;
		// Adding puts the location and path of each entry that does not start with a dot into the
		// selected resources and sets that path as the entry's target. Removing clears both.
		if(checked)
			editor.cacheManager.addResource(editor.appModel.getSelectedResources(), node);
		else
			editor.cacheManager.removeResource(editor.appModel.getSelectedResources(), node);
		// Relabeling comes after the targets change, so the arrows shown match the new targets.
		label(item);
	}

	/** Labels item and everything under it as the tree is built: name, then its source or target. */
	static void label(TreeItem item)
	{
		TreeNodeModel node = node(item);
		// A source wins over a target. A node with a newer counterpart reads "name <- source"; a
		// selected node reads, for example, "a.jsp -> web/a.jsp".
		if(node != null)
			item.setText(node.getSource() != null ? node.getName() + " <- " + node.getSource()
					: node.getTarget() != null ? node.getName() + " -> " + node.getTarget() : node.getName());
		for(TreeItem child : item.getItems())
			label(child);
	}

	static void expand(TreeItem item, boolean expanded)
	{
		item.setExpanded(expanded);
		for(TreeItem child : item.getItems())
			expand(child, expanded);
	}

	/** The marked files under node, or node itself when it is a file. */
	static Stack<String> resources(BrowserPageEditor editor, TreeNodeModel node)
	{
		// A file gives a one-element stack holding its location with system separators. A folder
		// or null is passed on to collectResourcePaths.
		if(node != null && node.isFile())
		{
			Stack<String> paths = new Stack<>();
			paths.add(node.getLocation().toString());
			return paths;
		}
		return editor.collectResourcePaths(node);
	}

	static void browseWork(BrowserPageEditor editor)
	{
		DirectoryDialog dialog = new DirectoryDialog(editor.controls.getContainer().getShell());
		dialog.setFilterPath(editor.appModel.getWorkPath());
		// Cancelling the dialog returns null, which leaves the work path unchanged.
		String path = dialog.open();
		if(path != null)
			editor.appHolder.setWorkPath(path);
	}
}

class UrlTraverseListener implements Listener
{
	private final BrowserPageEditor editor;

	UrlTraverseListener(BrowserPageEditor editor)
	{
		this.editor = editor;
	}

	@Override
	public void handleEvent(Event event)
	{
		// Only the Return key loads the URL; other traversals pass through.
		if(event.detail == SWT.TRAVERSE_RETURN)
			EditorAction.go(editor);
	}
}

class UrlFocusListener extends FocusAdapter
{
	private final BrowserPageEditor editor;

	UrlFocusListener(BrowserPageEditor editor)
	{
		this.editor = editor;
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		// Selecting all the text on focus lets typing replace the whole URL.
		editor.controls.getUrlText().selectAll();
	}
}

class BrowserProgressListener implements ProgressListener
{
	private final BrowserPageEditor editor;

	BrowserProgressListener(BrowserPageEditor editor)
	{
		this.editor = editor;
	}

	@Override
	public void changed(ProgressEvent event)
	{
		ProgressBar bar = editor.controls.getProgressBar();
		// When the total is not positive, the bar is left as it is.
		if(event.total > 0)
		{
			bar.setVisible(true);
			bar.setMaximum(event.total);
			bar.setSelection(event.current);
		}
	}

	/** A loaded page hands on to the next queued resource. */
	@Override
	public void completed(ProgressEvent event)
	{
		editor.controls.getProgressBar().setVisible(false);
		// Hiding the bar and then starting the next queued resource is what chains one page load
		// into the next.
		EditorAction.runNext(editor);
	}
}

class BrowserStatusListener implements StatusTextListener
{
	private final BrowserPageEditor editor;

	BrowserStatusListener(BrowserPageEditor editor)
	{
		this.editor = editor;
	}

	@Override
	public void changed(StatusTextEvent event)
	{
		// The browser's status text appears as the page tab's tooltip.
		editor.controls.getPageTab().setToolTipText(event.text);
	}
}

class GoButtonListener extends EditorAction
{
	GoButtonListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		go(editor);
	}
}

class PrecompilationTypeListener extends EditorAction
{
	PrecompilationTypeListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// The defaults are reset first so that updatePageButtons can override them from what is
		// found in the application.
		resetPageButtons(editor);
		editor.updatePageButtons();
	}
}

class UploadPageListener extends EditorAction
{
	UploadPageListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		String pageName = pageName(editor);
		// Upload does nothing when pages are requested one by one.
		if(pageName == null)
			return;
		try
		{
			editor.appHolder.uploadPage(pageName);
		}
		catch(UncheckedIOException ex)
		{
			MessageBox box = new MessageBox(editor.controls.getContainer().getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setText("Message");
			box.setMessage("Cannot upload " + pageName + " into " + editor.appModel.getAppLocation() + ": " + ex.getCause());
			box.open();
			return;
		}
		// The refresh shows the uploaded page and updates the page buttons.
		refreshApp(editor);
	}
}

class RunPageListener extends EditorAction
{
	RunPageListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// The selected files of the whole work tree are queued, and the first request starts the
		// chain.
		editor.navigationStack = editor.collectResourcePaths(editor.appModel.getWorkRoot());
		runNext(editor);
	}
}

class DeletePageListener extends EditorAction
{
	DeletePageListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Delete does nothing unless a precompilation page is chosen.
		if(pageName(editor) == null)
			return;
		editor.appHolder.deletePage(pageName(editor));
		// The buttons are reset before the refresh, so the updatePageButtons call inside the
		// refresh runs last.
		resetPageButtons(editor);
		refreshApp(editor);
	}
}

class AppPagesRefreshListener extends EditorAction
{
	AppPagesRefreshListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		refreshApp(editor);
	}
}

class BackupPagesListener extends EditorAction
{
	BackupPagesListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		editor.appHolder.backupPages();
	}
}

class UpdatePagesListener extends EditorAction
{
	UpdatePagesListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// The trees are refreshed after an update or rollback so they show the changed pages.
		editor.appHolder.updatePages();
		refreshApp(editor);
	}
}

class RollbackPagesListener extends EditorAction
{
	RollbackPagesListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		editor.appHolder.rollbackPages();
		refreshApp(editor);
	}
}

class AppRefreshListener extends EditorAction
{
	AppRefreshListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		refreshApp(editor);
	}
}

class AppUrlButtonListener extends EditorAction
{
	AppUrlButtonListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	/** Opens the base URL once the user confirms that the application runs. */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Only an answer of SWT.OK opens the base URL; any other answer does nothing.
		if(editor.showStartApplicationMessage() == SWT.OK)
		{
			editor.controls.getAddressText().setText(editor.appModel.getBaseUrl());
			editor.controls.getBrowser().setUrl(editor.appModel.getBaseUrl());
		}
	}
}

class AppUrlSelectionButtonListener extends EditorAction
{
	AppUrlSelectionButtonListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// The browser's current URL becomes the base URL.
		editor.appHolder.setBaseUrl(editor.controls.getBrowser().getUrl());
	}
}

class AppUrlEditButtonListener extends EditorAction
{
	AppUrlEditButtonListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// The typed text is stored as the base URL without any check.
		editor.appHolder.setBaseUrl(editor.controls.getUrlText().getText());
	}
}

/** Shows the whole work tree, or with isMarkedOnly only its selected part. */
abstract class WorkViewListener extends EditorAction
{
	/**
	 * This flag is passed to refreshTree as its marked-only argument, and the model's filter
	 * setting is passed next to it.
	 */
	private final boolean isMarkedOnly;

	WorkViewListener(BrowserPageEditor editor, boolean isMarkedOnly)
	{
		super(editor);
		this.isMarkedOnly = isMarkedOnly;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// A press that leaves the button unselected does nothing.
		if(((Button) e.widget).getSelection())
			editor.refreshTree(editor.controls.getWorkTree(), editor.appModel.getWorkRoot(), isMarkedOnly,
					editor.appModel.isFilterEnabled());
	}
}

/**
 * Shows the whole work tree.
 */
class WorkButtonListener extends WorkViewListener
{
	WorkButtonListener(BrowserPageEditor editor)
	{
		super(editor, false);
	}
}

/**
 * Shows only the selected part of the work tree.
 */
class WorkTreeButtonListener extends WorkViewListener
{
	WorkTreeButtonListener(BrowserPageEditor editor)
	{
		super(editor, true);
	}
}

class WorkPathButtonListener extends EditorAction
{
	WorkPathButtonListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	/** Takes the typed work path, relative to the workspace unless absolute. */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		File path = new File(editor.controls.getWorkPathText().getText());
		// A relative path is joined to the workspace: with workspace "/ws", "pages" becomes
		// "/ws/pages". An absolute path is kept as typed.
		if(!path.isAbsolute())
			path = new File(editor.appModel.getWorkspacePath(), path.getPath());
		editor.appHolder.setWorkPath(path.getPath());
	}
}

class WorkBrowseButtonListener extends EditorAction
{
	WorkBrowseButtonListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		browseWork(editor);
	}
}

/**
 * A second control that opens the same directory dialog.
 */
class WorkBrowseControlListener extends WorkBrowseButtonListener
{
	WorkBrowseControlListener(BrowserPageEditor editor)
	{
		super(editor);
	}
}

class WorkFilterButtonListener extends EditorAction
{
	WorkFilterButtonListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// The filter follows the button's current toggle state.
		editor.appHolder.setFilterEnabled(editor.controls.getWorkFilterButton().getSelection());
	}
}

class WorkRefreshButtonListener extends EditorAction
{
	WorkRefreshButtonListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		editor.appHolder.refresh();
	}
}

/**
 * A second control that triggers the same refresh.
 */
class WorkRefreshControlListener extends WorkRefreshButtonListener
{
	WorkRefreshControlListener(BrowserPageEditor editor)
	{
		super(editor);
	}
}

class CheckAllButtonListener extends EditorAction
{
	/**
	 * True checks every root; UncheckAllButtonListener passes false.
	 */
	private final boolean checked;

	CheckAllButtonListener(BrowserPageEditor editor)
	{
		this(editor, true);
	}

	CheckAllButtonListener(BrowserPageEditor editor, boolean checked)
	{
		super(editor);
		this.checked = checked;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// setChecked on each root covers its subtree and the selected resources as well.
		for(TreeItem root : editor.controls.getWorkTree().getItems())
			setChecked(editor, root, checked);
	}
}

class UncheckAllButtonListener extends CheckAllButtonListener
{
	UncheckAllButtonListener(BrowserPageEditor editor)
	{
		super(editor, false);
	}
}

class ExpandButtonListener extends EditorAction
{
	ExpandButtonListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		for(TreeItem root : editor.controls.getWorkTree().getItems())
			expand(root, true);
	}
}

class DownloadBinariesButtonListener extends EditorAction
{
	DownloadBinariesButtonListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// The trees are refreshed before the download, so they show the state as it was before the
		// download.
		refreshApp(editor);
		editor.appHolder.downloadBinaries();
	}
}

class WorkTreeSelectionListener extends EditorAction
{
	WorkTreeSelectionListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Only clicks on a check box change the selection of resources; a plain row selection is
		// ignored.
		if(e.detail == SWT.CHECK)
		{
			TreeItem item = (TreeItem) e.item;
			// By the time this runs, getChecked already holds the new state.
			setChecked(editor, item, item.getChecked());
		}
	}
}

class WorkTreeMenuListener implements MenuDetectListener
{
	private final BrowserPageEditor editor;

	WorkTreeMenuListener(BrowserPageEditor editor)
	{
		this.editor = editor;
	}

	/** Offers each item only for the kind of entry it applies to. */
	@Override
	public void menuDetected(MenuDetectEvent e)
	{
		// Open applies to files, Run to any node, and Check, Expand and Collapse to folders. With
		// no single selection, all five are disabled.
		TreeNodeModel node = EditorAction.node(EditorAction.selectedItem(editor));
		boolean folder = node != null && node.isDirectory();
		editor.controls.getTreeItemControl().setEnabled(node != null && node.isFile());
		editor.controls.getTreeActionControl().setEnabled(node != null);
		editor.controls.getTreeCheckControl().setEnabled(folder);
		editor.controls.getTreeExpandControl().setEnabled(folder);
		editor.controls.getTreeCollapseControl().setEnabled(folder);
	}
}

class TreeItemControlListener extends EditorAction
{
	TreeItemControlListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	/** Opens the chosen page in the browser. */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		TreeNodeModel node = node(selectedItem(editor));
		if(node != null && node.isFile())
		{
			// Unlike Run, this opens the file with openNextPage even when a precompilation page is
			// chosen.
			editor.navigationStack = resources(editor, node);
			editor.openNextPage();
		}
	}
}

class TreeCheckControlListener extends EditorAction
{
	TreeCheckControlListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	/** Checks the changed files directly in the chosen folder. */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		TreeItem item = selectedItem(editor);
		if(item != null)
		{
			// Ancestors are updated starting from the folder itself, because its own state can
			// change with its children.
			editor.setModifiedFilesChecked(item, true, editor.appModel.getSelectedResources());
			editor.updateParentCheckState(item);
		}
	}
}

class TreeActionControlListener extends EditorAction
{
	TreeActionControlListener(BrowserPageEditor editor)
	{
		super(editor);
	}

	/** Runs the chosen file, or the selected files of the chosen folder. */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// With no single selection, node is null and resources passes null on to
		// collectResourcePaths.
		editor.navigationStack = resources(editor, node(selectedItem(editor)));
		runNext(editor);
	}
}

class TreeExpandControlListener extends EditorAction
{
	private final boolean expanded;

	TreeExpandControlListener(BrowserPageEditor editor)
	{
		this(editor, true);
	}

	TreeExpandControlListener(BrowserPageEditor editor, boolean expanded)
	{
		super(editor);
		// True expands the whole subtree; TreeCollapseControlListener passes false.
		this.expanded = expanded;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		TreeItem item = selectedItem(editor);
		if(item != null)
			expand(item, expanded);
	}
}

class TreeCollapseControlListener extends TreeExpandControlListener
{
	TreeCollapseControlListener(BrowserPageEditor editor)
	{
		super(editor, false);
	}
}

/** Orders the entries of a tree by name, ignoring case. */
class TreeNodeComparator implements Comparator<TreeNodeModel>
{
	private final BrowserPageEditor editor;

	TreeNodeComparator(BrowserPageEditor editor)
	{
		this.editor = editor;
	}

	@Override
	public int compare(TreeNodeModel first, TreeNodeModel second)
	{
		// Comparison ignores case, so "alpha" sorts before "Beta", and names that differ only in
		// case compare as equal.
		return first.getName().compareToIgnoreCase(second.getName());
	}
}
