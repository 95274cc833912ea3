/*
 * The 31 listeners of the connection page, each built with the page and attached in its attach
 * method: typed values go to the controller, whose settings come back through updateFields.
 */
package jaltaria.ui.connection;

import jaltaria.model.core.HierarchyNode;
import jaltaria.model.project.ConnectionModes;

import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/** What the listeners of both trees share. */
final class TreeActions {
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private TreeActions() {
	}

	/** Asks for a folder, starting at path; null when cancelled. */
	static String chooseFolder(ConnectionPage page, String path) {
		// The dialog opens on the shell of the view's container, starting at path, and open()
		// returns once the user picks a folder or cancels.
		DirectoryDialog dialog = new DirectoryDialog(page.view.getContainer().getShell());
		dialog.setFilterPath(path);
		return dialog.open();
	}

	/** A ticked or unticked item ticks its subtree, maps or unmaps its files, and grays its parents. */
	static void check(ConnectionPage page, SelectionEvent event, LinkedHashMap<String, String> selections) {
		// Tree selection events also fire for plain clicks, so only checkbox toggles on tree items
		// go further.
		if (event.detail != SWT.CHECK || !(event.item instanceof TreeItem))
			return;
		TreeItem item = (TreeItem) event.item;
		// The item itself is now fully checked or unchecked, so grayed is cleared. Its subtree
		// then takes the same state and the selections follow. The parent is updated last, after
		// the subtree has its new state.
		item.setGrayed(false);
		page.setCheckedRecursive(item, item.getChecked());
		select(page, item, item.getChecked(), selections);
		if (item.getParentItem() != null)
			page.updateCheckState(item.getParentItem());
	}

	/**
	 * Walks every descendant. Only file nodes join or leave the selections map. A checked file is
	 * relabelled as name and target, for example "a.txt -> out/a.txt", and unchecking it restores
	 * the bare name. Folders and items without a HierarchyNode only recurse.
	 */
	private static void select(ConnectionPage page, TreeItem item, boolean state, LinkedHashMap<String, String> selections) {
		if (item.getData() instanceof HierarchyNode && ((HierarchyNode) item.getData()).isFile()) {
			HierarchyNode node = (HierarchyNode) item.getData();
			if (state) {
				page.controller.addSelection(selections, node);
				item.setText(node.getName() + " -> " + node.getTarget());
			} else {
				page.controller.removeSelection(selections, node);
				item.setText(node.getName());
			}
		}
		for (TreeItem child : item.getItems())
			select(page, child, state, selections);
	}

	/** Offers to check or uncheck the changed files of the selected folder. */
	static void menu(ConnectionPage page, Tree tree, LinkedHashMap<String, String> selections) {
		// A fresh menu replaces the old one on every request, so its entries match the current
		// selection. When the checks fail, the new menu is left empty rather than keeping old
		// entries.
		if (tree.getMenu() != null)
			tree.getMenu().dispose();
		Menu menu = new Menu(tree);
		tree.setMenu(menu);
		TreeItem[] items = tree.getSelection();
		// Needs exactly one selected item that holds a HierarchyNode with changed files below it.
		if (items.length != 1 || !(items[0].getData() instanceof HierarchyNode)
				|| !page.hasChangedFiles((HierarchyNode) items[0].getData()))
			return;
		// Two entries, check then uncheck. Each lambda captures its own state and the items array
		// from the moment the menu was built.
		for (boolean state : new boolean[]{true, false}) {
			MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
			menuItem.setText(state ? "Check changed files" : "Uncheck changed files");
			menuItem.addListener(SWT.Selection, event -> {
				page.checkChangedFiles(items[0], state, selections);
				page.updateCheckState(items[0]);
			});
		}
	}
}

/** A listener of the connection page; typed and menu listeners implement their own interface too. */
abstract class PageAction extends SelectionAdapter {
	/**
	 * Every listener reads widgets from page.view and current values from page.settings, and sends
	 * changes to page.controller.
	 */
	final ConnectionPage page;

	PageAction(ConnectionPage page) {
		this.page = page;
	}
}

/** The project name typed in the label text. */
class JavaPathModifyListener extends PageAction implements Listener {
	JavaPathModifyListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void handleEvent(Event event) {
		// Sends the whole text on every modify event, so the controller sees each keystroke.
		page.controller.setLabel(page.view.getLabelText().getText());
	}
}

/** The backend chosen in its combo; the first, placeholder item means none. */
class JavaPathSelectListener extends PageAction {
	JavaPathSelectListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		Combo combo = page.view.getBackendCombo();
		// Index 0, or no selection, sends null; any later index sends that entry's text.
		page.controller.setBackend(combo.getSelectionIndex() > 0 ? combo.getText() : null);
	}
}

/** The instrument path typed in the home text. */
class JavaModifyListener extends PageAction implements Listener {
	JavaModifyListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void handleEvent(Event event) {
		page.controller.setHome(page.view.getHomeText().getText());
	}
}

/** The home Browse button: the chosen folder becomes the instrument path. */
class LocalButtonListener extends PageAction {
	LocalButtonListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		String folder = TreeActions.chooseFolder(page, page.view.getHomeText().getText());
		if (folder != null)
			page.controller.setHome(folder);
	}
}

/** The Local radio button. */
class RemoteButtonListener extends PageAction {
	RemoteButtonListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Radio buttons also fire when they lose their selection, so the mode changes only when
		// this button is now the selected one.
		if (page.view.getLocalButton().getSelection())
			page.controller.setMode("Local");
	}
}

/** The Remote radio button. */
class ModeButtonListener extends PageAction {
	ModeButtonListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		if (page.view.getRemoteButton().getSelection())
			page.controller.setMode("Remote");
	}
}

/** The connection mode chosen among those the runtime type offers. */
class ModeComboListener extends PageAction {
	ModeComboListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		int index = page.view.getModeCombo().getSelectionIndex();
		// The combo's entries line up with the modes offered for the current settings mode. The
		// index picks from that array, and -1 or an index past its end is ignored.
		int[] modes = ConnectionModes.getModes(page.settings.getMode());
		if (index >= 0 && index < modes.length)
			page.controller.setConnectionMode(modes[index]);
	}
}

class AddressModifyListener extends PageAction implements Listener {
	AddressModifyListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void handleEvent(Event event) {
		// Sends the address text on every modify event.
		page.controller.setAddress(page.view.getAddressText().getText());
	}
}

class UsernameModifyListener extends PageAction implements Listener {
	UsernameModifyListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void handleEvent(Event event) {
		page.controller.setUsername(page.view.getUsernameText().getText());
	}
}

class PasswordModifyListener extends PageAction implements Listener {
	PasswordModifyListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void handleEvent(Event event) {
		// Sends the password text on every modify event.
		page.controller.setPassword(page.view.getPasswordText().getText());
	}
}

class AppBrowseListener extends PageAction {
	AppBrowseListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Starts at the stored app path, not at a text field; a cancelled dialog leaves the path
		// unchanged.
		String folder = TreeActions.chooseFolder(page, page.settings.getAppPath());
		if (folder != null)
			page.controller.setAppPath(folder);
	}
}

class AppFilterListener extends PageAction {
	AppFilterListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Sends the filter check's new state.
		page.controller.setAppFilterEnabled(page.view.getAppFilterButton().getSelection());
	}
}

class AppRefreshListener extends PageAction {
	AppRefreshListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Both refresh buttons call the same controller refresh.
		page.controller.refresh();
	}
}

class AppTreeSelectListener extends PageAction {
	AppTreeSelectListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Checks in the app tree update the app selections map; the server tree uses its own map.
		TreeActions.check(page, event, page.settings.getAppSelections());
	}
}

class ServerBrowseListener extends PageAction {
	ServerBrowseListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		String folder = TreeActions.chooseFolder(page, page.settings.getServerPath());
		if (folder != null)
			page.controller.setServerPath(folder);
	}
}

class ServerFilterListener extends PageAction {
	ServerFilterListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		page.controller.setServerFilterEnabled(page.view.getServerFilterButton().getSelection());
	}
}

class ServerRefreshListener extends PageAction {
	ServerRefreshListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		page.controller.refresh();
	}
}

class ServerTreeSelectListener extends PageAction {
	ServerTreeSelectListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		TreeActions.check(page, event, page.settings.getServerSelections());
	}
}

class AppTreeMenuListener extends PageAction implements MenuDetectListener {
	AppTreeMenuListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void menuDetected(MenuDetectEvent event) {
		TreeActions.menu(page, page.view.getAppTree(), page.settings.getAppSelections());
	}
}

class ServerTreeMenuListener extends PageAction implements MenuDetectListener {
	ServerTreeMenuListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void menuDetected(MenuDetectEvent event) {
		TreeActions.menu(page, page.view.getServerTree(), page.settings.getServerSelections());
	}
}

/** The page type to mark; Mark pages is enabled once one is chosen. */
class PrecompileListener extends PageAction {
	PrecompileListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Mark pages is enabled exactly when a page type is selected.
		page.view.getPrecompileButton().setEnabled(page.view.getPrecompileWidget().getSelectionIndex() >= 0);
	}
}

/** "Changed only" for precompilation shows only the changed entries of the app tree. */
class PrecompileOptionListener extends PageAction {
	PrecompileOptionListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Changes the same app filter setting as the app filter button, driven by a different
		// widget.
		page.controller.setAppFilterEnabled(page.view.getPrecompileOptionWidget().getSelection());
	}
}

/** Ticks every app file of the chosen page type, only the changed ones with "Changed only". */
class PrecompileButtonListener extends PageAction {
	PrecompileButtonListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		String type = page.view.getPrecompileWidget().getText();
		// With no type chosen or no app root, nothing happens. After marking, the current filter
		// value is passed back to the controller unchanged.
		if (!type.isEmpty() && page.settings.getAppRoot() != null) {
			mark(page.settings.getAppRoot(), type, page.view.getPrecompileOptionWidget().getSelection());
			page.controller.setAppFilterEnabled(page.settings.isAppFilterEnabled());
		}
	}

	private void mark(HierarchyNode node, String type, boolean changedOnly) {
		// Matches by name suffix: with type "page", a file named "a.page" is added. With
		// changedOnly, only changed or new files qualify. Every node is visited, but folders are
		// never added, and earlier selections are never removed.
		if (node.isFile() && node.getName().endsWith(type) && (!changedOnly || node.isChanged() || node.isNew()))
			page.controller.addSelection(page.settings.getAppSelections(), node);
		for (HierarchyNode child : node.getChildren())
			mark(child, type, changedOnly);
	}
}

/** "Changed only" for the server tree. */
class ServerOptionListener extends PageAction {
	ServerOptionListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Sends the server option check's state.
		page.controller.setServerFilterEnabled(page.view.getServerOptionWidget().getSelection());
	}
}

/** Clears the server folder. */
class ServerButtonListener extends PageAction {
	ServerButtonListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Clears the server path by sending null.
		page.controller.setServerPath(null);
	}
}

/** Adds a folder to the server list and uses it. */
class ServerAddListener extends PageAction {
	ServerAddListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		String folder = TreeActions.chooseFolder(page, page.settings.getServerPath());
		Combo list = page.view.getServerSelectWidget();
		// A folder already in the list is ignored completely, without even selecting it. A new one
		// is appended, selected and used.
		if (folder != null && list.indexOf(folder) < 0) {
			list.add(folder);
			list.select(list.indexOf(folder));
			page.controller.setServerPath(folder);
		}
	}
}

class ServerRemoveListener extends PageAction {
	ServerRemoveListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		Combo list = page.view.getServerSelectWidget();
		// Removes the selected entry only; the controller's server path is left as it was.
		if (list.getSelectionIndex() >= 0)
			list.remove(list.getSelectionIndex());
	}
}

/** Replaces the selected folder of the server list with another and uses it. */
class ServerEditListener extends PageAction {
	ServerEditListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		Combo list = page.view.getServerSelectWidget();
		int index = list.getSelectionIndex();
		// With nothing selected, no dialog opens.
		if (index < 0)
			return;
		String folder = TreeActions.chooseFolder(page, list.getItem(index));
		if (folder != null) {
			// The chosen folder replaces the entry at the same position, which is then selected
			// and used.
			list.setItem(index, folder);
			list.select(index);
			page.controller.setServerPath(folder);
		}
	}
}

class PrecompileCheckListener extends PageAction {
	PrecompileCheckListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// The checkbox state shows or hides the type combo and the composite holding the option
		// check, then goes to the controller.
		boolean precompile = ((Button) event.widget).getSelection();
		page.view.getPrecompileWidget().setVisible(precompile);
		page.view.getPrecompileOptionWidget().getParent().setVisible(precompile);
		page.controller.setPrecompile(precompile);
	}
}

class ServerCheckListener extends PageAction {
	ServerCheckListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Sends the checkbox state as the server flag.
		page.controller.setServer(((Button) event.widget).getSelection());
	}
}

/** Uses the folder chosen in the server list. */
class ServerSelectListener extends PageAction {
	ServerSelectListener(ConnectionPage page) {
		super(page);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Uses the list's current text as the server path.
		page.controller.setServerPath(page.view.getServerSelectWidget().getText());
	}
}
