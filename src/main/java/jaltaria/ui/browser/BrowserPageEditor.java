/*
 * Binds a page model, its controller and a control set into one SWT editor. attach casts the three
 * collaborators and registers a listener object for each widget event, and detach removes those
 * same instances and drops every reference. onModelChanged is where model updates arrive; it
 * decodes a bit mask so that each flagged aspect refreshes only its own widgets: page URL, page
 * type, application location, work path, binaries highlighting and filter state. The work tree is
 * rebuilt from the TreeNodeModel hierarchy by refreshTree and addChildItems, and check and gray
 * states are pushed up to ancestors by updateParentCheckState. Helper methods build browser URLs
 * from the base URL and a queue of paths, and adjust the page buttons to match the pages found on
 * the application side.
 */
package jaltaria.ui.browser;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import jaltaria.model.Controller;
import jaltaria.model.Model;
import jaltaria.model.page.AppHolder;
import jaltaria.model.page.ConnectionListener;
import jaltaria.model.page.PageModel;
import jaltaria.model.tree.PrecompilationPages;
import jaltaria.model.tree.TreeNodeModel;
import jaltaria.processor.cache.CacheManager;
import jaltaria.processor.image.ImageRegistry;
import jaltaria.ui.BasePage;
import jaltaria.ui.ViewContext;

public final class BrowserPageEditor extends BasePage implements ViewListener, ConnectionListener
{

	// #MVC engine
	 PageModel appModel;
	 /**
	  * Controller half of the attached trio; attach also keeps its processor in cacheManager.
	  */
	 AppHolder appHolder;
	/**
	 * Every widget access in this class goes through this set. It is null after detach, so no
	 * method here may run between detach and the next attach.
	 */
	ControlSet controls;

	// #Listeners
	private Listener urlTraverseListener;
	/**
	 * Each listener is kept in a field so detach can hand the exact registered instance back to
	 * the matching remove call; a newly built instance would not match, and the old one would stay
	 * attached.
	 */
	private FocusListener urlFocusListener;
	private SelectionListener goButtonListener;
	private ProgressListener progressListener;
	private StatusTextListener statusTextListener;
	
	private SelectionListener comboPrecompilationListener;
	
	private SelectionListener uploadPageListener;
	private SelectionListener runPageListener;
	private SelectionListener deletePageListener;
	
	private SelectionListener appPagesRefreshListener;
	private SelectionListener backupPagesListener;
	private SelectionListener updatePagesListener;
	private SelectionListener rollbackPagesListener;
	
	private SelectionListener appRefreshListener;
	private SelectionListener appUrlListener;
	private SelectionListener appUrlSelectionListener;
	private SelectionListener appUrlEditListener;
	
	private SelectionListener workListener;
	private SelectionListener workBrowseListener;
	private SelectionListener workRefreshListener;
	private SelectionListener workPathListener;
	private SelectionListener workTreeListener;
	
	private SelectionListener browseListener;
	private SelectionListener filterListener;
	private SelectionListener refreshListener;
	private SelectionListener checkAllListener;
	private SelectionListener uncheckAllListener;
	private SelectionListener expandListener;
	private SelectionListener downloadBinariesListener;
	
	private SelectionListener treeSelectionListener;
	private MenuDetectListener treeMenuListener;
	private SelectionListener treeItemListener;
	private SelectionListener treeCheckListener;
	private SelectionListener treeExpandListener;
	private SelectionListener treeCollapseListener;
	private SelectionListener treeActionListener;
	
	 /**
	  * Queue of pending paths or resource names. Both open methods take the entry at index 0, so
	  * despite the Stack type the oldest entry is used first. When this field is null, both open
	  * methods do nothing.
	  */
	 Stack<String> navigationStack;
	 /**
	  * The same object as the controller's processor, set in attach; setModifiedFilesChecked uses it
	  * to add resources to, or drop them from, a selection map.
	  */
	 CacheManager cacheManager;



	/**
	 * Order matters here. The base class is attached first, then the typed fields are set, and
	 * listeners are registered last because registerListeners reads controls. Each cast throws
	 * ClassCastException if a collaborator is not the page-specific type.
	 */
	@Override
	public final void attach(Model model, Controller controller, ViewContext view)
	{
		super.attach(model, controller, view);
		appModel = (PageModel)model;
		appHolder = (AppHolder) controller;
		controls = (ControlSet) view;
		cacheManager = appHolder.getProcessor();
		registerListeners();
	}



	/**
	 * Undoes attach. Every listener is removed from the same widget it was added to and its field
	 * is cleared; then the control set, controller and model references are dropped, and the base
	 * class detaches last. Listeners must be removed before controls is nulled, because every
	 * widget getter is reached through controls.
	 */
	@Override
	public final void detach()
	{
		// remove listeners
		controls.getUrlText().removeListener(SWT.Traverse, urlTraverseListener);
		urlTraverseListener = null;
		controls.getUrlText().removeFocusListener(urlFocusListener);
		urlFocusListener = null;
		controls.getGoButton().removeSelectionListener(goButtonListener);
		goButtonListener = null;
		controls.getBrowser().removeProgressListener(progressListener);
		progressListener = null;
		controls.getBrowser().removeStatusTextListener(statusTextListener);
		statusTextListener = null;
		controls.getPrecompilationTypeCombo().removeSelectionListener(comboPrecompilationListener);
		comboPrecompilationListener = null;
		controls.getUploadPageButton().removeSelectionListener(uploadPageListener);
		uploadPageListener = null;
		controls.getRunPageButton().removeSelectionListener(runPageListener);
		runPageListener = null;
		controls.getDeletePageButton().removeSelectionListener(deletePageListener);
		deletePageListener = null;
		controls.getAppPagesRefreshButton().removeSelectionListener(appPagesRefreshListener);
		appPagesRefreshListener = null;
		controls.getBackupPagesButton().removeSelectionListener(backupPagesListener);
		backupPagesListener = null;
		controls.getUpdatePagesButton().removeSelectionListener(updatePagesListener);
		updatePagesListener = null;
		controls.getRollbackPagesButton().removeSelectionListener(rollbackPagesListener);
		rollbackPagesListener = null;

		controls.getAppRefreshButton().removeSelectionListener(appRefreshListener);
		appRefreshListener = null;
		controls.getAppUrlButton().removeSelectionListener(appUrlListener);
		appUrlListener = null;
		controls.getAppUrlEditButton().removeSelectionListener(appUrlEditListener);
		appUrlEditListener = null;
		controls.getWorkTreeButton().removeSelectionListener(workTreeListener);
		workTreeListener = null;
		controls.getWorkButton().removeSelectionListener(workListener);
		workListener = null;
		controls.getWorkBrowseControl().removeSelectionListener(workBrowseListener);
		workBrowseListener = null;
		controls.getWorkRefreshControl().removeSelectionListener(workRefreshListener);
		workRefreshListener = null;
		controls.getWorkPathButton().removeSelectionListener(workPathListener);
		workPathListener = null;

		controls.getAppUrlSelectionButton().removeSelectionListener(appUrlSelectionListener);
		appUrlSelectionListener = null;
		controls.getWorkBrowseButton().removeSelectionListener(browseListener);
		browseListener = null;
		controls.getWorkFilterButton().removeSelectionListener(filterListener);
		filterListener = null;
		controls.getWorkRefreshButton().removeSelectionListener(refreshListener);
		refreshListener = null;
		controls.getCheckAllButton().removeSelectionListener(checkAllListener);
		checkAllListener = null;
		controls.getUncheckAllButton().removeSelectionListener(uncheckAllListener);
		uncheckAllListener = null;
		controls.getExpandButton().removeSelectionListener(expandListener);
		expandListener = null;
		controls.getDownloadBinariesButton().removeSelectionListener(downloadBinariesListener);
		downloadBinariesListener = null;
		
		// The work tree carries two listeners, for selection and menu detect, and each must be
		// removed with its own matching remove method.
		controls.getWorkTree().removeSelectionListener(treeSelectionListener);
		treeSelectionListener = null;
		controls.getWorkTree().removeMenuDetectListener(treeMenuListener);
		treeMenuListener = null;
		controls.getTreeItemControl().removeSelectionListener(treeItemListener);
		treeItemListener = null;		
		controls.getTreeCheckControl().removeSelectionListener(treeCheckListener);
		treeCheckListener = null;
		controls.getTreeActionControl().removeSelectionListener(treeActionListener);
		treeActionListener = null;
		controls.getTreeExpandControl().removeSelectionListener(treeExpandListener);
		treeExpandListener = null;
		controls.getTreeCollapseControl().removeSelectionListener(treeCollapseListener);
		treeCollapseListener = null;

		// detach controls
		controls = null;

		// detach models and controllers
		appHolder = null;
		appModel = null;

		super.detach();
	}



	/**
	 * Registers the listeners when none are registered yet, so activating an attached editor
	 * does not add a second set that detach could not remove. It reads controls, so it may only
	 * be called while the editor is attached.
	 */
	@Override
	public final void activate()
	{
		if(urlTraverseListener == null)
			registerListeners();
	}



	/**
	 * Creates one handler per widget event, passes this editor to each one, and records each in
	 * its field. The URL text listener is added for the SWT.Traverse event type, so detach has to
	 * remove it with that same type.
	 */
	private void registerListeners()
	{
		urlTraverseListener = new UrlTraverseListener(this);
		controls.getUrlText().addListener(SWT.Traverse, urlTraverseListener);
		urlFocusListener = new UrlFocusListener(this);
		controls.getUrlText().addFocusListener(urlFocusListener);
		goButtonListener = new GoButtonListener(this);
		controls.getGoButton().addSelectionListener(goButtonListener);
		progressListener = new BrowserProgressListener(this);
		controls.getBrowser().addProgressListener(progressListener);
		statusTextListener = new BrowserStatusListener(this);
		controls.getBrowser().addStatusTextListener(statusTextListener);
		comboPrecompilationListener = new PrecompilationTypeListener(this);
		controls.getPrecompilationTypeCombo().addSelectionListener(comboPrecompilationListener);
		uploadPageListener = new UploadPageListener(this);
		controls.getUploadPageButton().addSelectionListener(uploadPageListener);
		runPageListener = new RunPageListener(this);
		controls.getRunPageButton().addSelectionListener(runPageListener);
		deletePageListener = new DeletePageListener(this);
		controls.getDeletePageButton().addSelectionListener(deletePageListener);
		appPagesRefreshListener = new AppPagesRefreshListener(this);
		controls.getAppPagesRefreshButton().addSelectionListener(appPagesRefreshListener);
		backupPagesListener = new BackupPagesListener(this);
		controls.getBackupPagesButton().addSelectionListener(backupPagesListener);
		updatePagesListener = new UpdatePagesListener(this);
		controls.getUpdatePagesButton().addSelectionListener(updatePagesListener);
		rollbackPagesListener = new RollbackPagesListener(this);
		controls.getRollbackPagesButton().addSelectionListener(rollbackPagesListener);
		appRefreshListener = new AppRefreshListener(this);
		controls.getAppRefreshButton().addSelectionListener(appRefreshListener);
		appUrlListener = new AppUrlButtonListener(this);
		controls.getAppUrlButton().addSelectionListener(appUrlListener);
		appUrlSelectionListener = new AppUrlSelectionButtonListener(this);
		controls.getAppUrlSelectionButton().addSelectionListener(appUrlSelectionListener);
		appUrlEditListener = new AppUrlEditButtonListener(this);
		controls.getAppUrlEditButton().addSelectionListener(appUrlEditListener);
		workListener = new WorkButtonListener(this);
		controls.getWorkButton().addSelectionListener(workListener);
		workBrowseListener = new WorkBrowseControlListener(this);
		controls.getWorkBrowseControl().addSelectionListener(workBrowseListener);
		workRefreshListener = new WorkRefreshControlListener(this);
		controls.getWorkRefreshControl().addSelectionListener(workRefreshListener);
		workTreeListener = new WorkTreeButtonListener(this);
		controls.getWorkTreeButton().addSelectionListener(workTreeListener);
		workPathListener = new WorkPathButtonListener(this);
		controls.getWorkPathButton().addSelectionListener(workPathListener);
		browseListener = new WorkBrowseButtonListener(this);
		controls.getWorkBrowseButton().addSelectionListener(browseListener);
		filterListener = new WorkFilterButtonListener(this);
		controls.getWorkFilterButton().addSelectionListener(filterListener);
		refreshListener = new WorkRefreshButtonListener(this);
		controls.getWorkRefreshButton().addSelectionListener(refreshListener);
		checkAllListener = new CheckAllButtonListener(this);
		controls.getCheckAllButton().addSelectionListener(checkAllListener);
		uncheckAllListener = new UncheckAllButtonListener(this);
		controls.getUncheckAllButton().addSelectionListener(uncheckAllListener);
		expandListener = new ExpandButtonListener(this);
		controls.getExpandButton().addSelectionListener(expandListener);
		downloadBinariesListener = new DownloadBinariesButtonListener(this);
		controls.getDownloadBinariesButton().addSelectionListener(downloadBinariesListener);
		treeSelectionListener = new WorkTreeSelectionListener(this);
		controls.getWorkTree().addSelectionListener(treeSelectionListener);
		treeMenuListener = new WorkTreeMenuListener(this);
		controls.getWorkTree().addMenuDetectListener(treeMenuListener);
		treeItemListener = new TreeItemControlListener(this);
		controls.getTreeItemControl().addSelectionListener(treeItemListener);
		treeCheckListener = new TreeCheckControlListener(this);
		controls.getTreeCheckControl().addSelectionListener(treeCheckListener);
		treeActionListener = new TreeActionControlListener(this);
		controls.getTreeActionControl().addSelectionListener(treeActionListener);
		treeExpandListener = new TreeExpandControlListener(this);
		controls.getTreeExpandControl().addSelectionListener(treeExpandListener);
		treeCollapseListener = new TreeCollapseControlListener(this);
		controls.getTreeCollapseControl().addSelectionListener(treeCollapseListener);
	}



	/**
	 * Reacts only to notifications from this editor's own model. detailedInfo is a bit mask; each
	 * set bit selects an independent update, and updates run in ascending bit order within one
	 * call. For example, 5 (1 | 4) refreshes the page URL and then the application location, and
	 * leaves the page type and the trees alone. Widgets are checked with isDisposed first, so a
	 * notification arriving after disposal does not throw.
	 */
	@Override
	public final void onModelChanged(Model model, int detailedInfo)
	{
		if(model == this.appModel)
		{
			// page url
			if((detailedInfo & 1) != 0)
			{
				String pageUrl = appModel.getPageUrl();
				Text txtUrl = controls.getUrlText();
				Text txtAddress = controls.getAddressText();
				Browser browser = controls.getBrowser();
				// A null URL leaves all three widgets unchanged. Otherwise both text fields show
				// the URL, and the browser is reset to a blank page instead of loading that URL.
				if(pageUrl != null)
				{
					if(!txtUrl.isDisposed())
					{
						txtUrl.setText(pageUrl);
					}
					if(!txtAddress.isDisposed())
					{
						txtAddress.setText(pageUrl);
					}
					if(!browser.isDisposed())
					{
						browser.setUrl("about:blank");
					}
				}
			}

			// page type
			if((detailedInfo & 2) != 0)
			{
				String pageType = appModel.getPageType();

				CTabItem tabPage = controls.getPageTab();
				// Every page type starts from the same state: combo enabled, upload, run and
				// delete disabled, progress hidden. "Java" then hides the net controls and the
				// four backup, update, rollback and download buttons, while "Net" shows them. Any
				// other type gets only the reset.
				if(pageType != null && !tabPage.isDisposed())
				{
					enableControl("comboPrecompilationType");
					disableControl("butUploadPage");
					disableControl("butRunPage");
					disableControl("butDeletePage");
					hideControl("progressBar");
					if(pageType.equals("Java"))
					{
						controls.hideNetControls();
						hideControl("backupPages");
						hideControl("updatePages");
						hideControl("rollbackPages");
						hideControl("downloadBinaries");
					}
					else if(pageType.equals("Net"))
					{
						if(controls.areNetControlsHidden())
						{
							controls.showNetControls();
						}
						showControl("backupPages");
						showControl("updatePages");
						showControl("rollbackPages");
						showControl("downloadBinaries");
					}
				}
			}

			// application location
			if((detailedInfo & 4) != 0)
			{
				String appLocation = appModel.getAppLocation();
				Text txtPagesLocation = controls.getAppPagesLocationText();
				Text txtBinariesLocation = controls.getAppBinariesLocationText();
				Tree treePages = controls.getAppPagesTree();
				Tree treeBinaries =  controls.getAppBinariesTree();
				// Nothing is updated unless both location fields are alive. A tree is emptied only
				// when its field's text actually changes, so repeating the same location keeps the
				// loaded tree contents; an empty or null location clears both fields and both
				// trees.
				if(!txtPagesLocation.isDisposed() && !txtBinariesLocation.isDisposed())
				{
					if(appLocation != null && appLocation.length() > 0)
					{
						if(!txtPagesLocation.getText().equals(appLocation))
						{
							txtPagesLocation.setText(appLocation);
							if(!treePages.isDisposed())
								treePages.removeAll();
						}
						if(!txtBinariesLocation.getText().equals(appLocation))
						{
							txtBinariesLocation.setText(appLocation);	
							if(!treeBinaries.isDisposed())
								treeBinaries.removeAll();
						}
					}
					else
					{
						txtPagesLocation.setText("");
						txtBinariesLocation.setText("");
						if(!treePages.isDisposed())
							treePages.removeAll();
						if(!treeBinaries.isDisposed())
							treeBinaries.removeAll();
					}
				}
			}

			// work path
			if((detailedInfo & 8) != 0)
			{
				String workPath = appModel.getWorkPath();
				Text txtWorkPath = controls.getWorkPathText();
				Tree treeWork = controls.getWorkTree();
				if(!txtWorkPath.isDisposed() && !treeWork.isDisposed())
				{
					// The field and the tree are cleared first, so an empty or null work path
					// leaves both blank and leaves the filter and refresh buttons untouched. After
					// this reset, the text comparison below is always true for a non-empty path.
					txtWorkPath.setText("");
					treeWork.removeAll();
					if(workPath != null && workPath.length() > 0)
					{
						enableControl("butWorkFilter");
						enableControl("butWorkRefresh");
						if(!txtWorkPath.getText().equals(workPath))
						{
							// shown relative to the workspace path
							if(workPath.startsWith(appModel.getWorkspacePath()))
							{
								// Example with "/" as separator: workspace "/ws" and work path
								// "/ws/proj/src" display "proj/src". A work path equal to "/ws"
								// itself passes startsWith but contains no "/ws/", so it is shown
								// in full.
								txtWorkPath.setText(workPath.replace(appModel.getWorkspacePath()
										+ File.separator, ""));
							}
							else
							{
								txtWorkPath.setText(workPath);
							}
						}
					}
				}
			}
			
			// Empties both application trees, but only when the location is null or empty; a
			// non-empty location leaves them as they are.
			if((detailedInfo & 0x10) != 0)
			{
				Tree treePages = controls.getAppPagesTree();
				Tree treeBinaries = controls.getAppBinariesTree();
				if(appModel.getAppLocation() == null
						|| (appModel.getAppLocation() != null && appModel.getAppLocation().length() == 0))
				{
					if(!treePages.isDisposed())
						treePages.removeAll();
					if(!treeBinaries.isDisposed())
						treeBinaries.removeAll();
				}
			}
			
			// Empties the work tree without rebuilding it.
			if((detailedInfo & 0x20) != 0)
			{
				Tree treeWork = controls.getWorkTree();
				if(!treeWork.isDisposed())
				{
					treeWork.removeAll();
				}
			}
			
			// highlight the binaries
			if((detailedInfo & 0x40) != 0)
			{
				// Old highlights are cleared in both trees before any path is matched, so a
				// shorter binaries list also removes stale red backgrounds. A null list still
				// clears both trees but skips the deselect and layout.
				Tree treeBinaries = controls.getAppBinariesTree();
				Tree treeWork = controls.getWorkTree();
				LinkedList<String> binariesItems = appModel.getBinaries();
				
				if(!treeBinaries.isDisposed() && !treeWork.isDisposed())
				{
	
					clearBackgrounds(treeBinaries.getItems());
					clearBackgrounds(treeWork.getItems());
	
					if(binariesItems != null)
					{
						// Null entries are skipped; each remaining path is matched against every
						// item, at every depth, of both trees.
						for(String path : binariesItems)
						{
							if(path != null)
							{
								highlightItems(path, treeBinaries.getItems());
								highlightItems(path, treeWork.getItems());
							}
						}
						treeBinaries.deselectAll();
						treeBinaries.layout();
						treeWork.deselectAll();
						treeWork.layout();
					}
				}
			}

			// filter state
			if((detailedInfo & 0x80) != 0)
			{
				// Syncs the filter button with the model and rebuilds the work tree from the work
				// root, marked or not, with filtering on when the filter is enabled.
				boolean isSelected = appModel.isFilterEnabled();
				Button filter = controls.getWorkFilterButton();
				Tree treeWork = controls.getWorkTree();
				if(!filter.isDisposed())
				{
					filter.setSelection(isSelected);
				}
				if(!treeWork.isDisposed())
				{
					refreshTree(treeWork, appModel.getWorkRoot(),
							false, isSelected);
				}
			}
		}
	}



	/**
	 * Rebuilds the tree under one root item for the given node. isMarkedOnly limits the view to
	 * marked nodes. isFiltered keeps only nodes that are added, modified, marked or inherited,
	 * plus the node that was selected. The tree is left empty when the root itself fails these
	 * tests.
	 */
	final void refreshTree(Tree tree, TreeNodeModel root,
			boolean isMarkedOnly, boolean isFiltered)
	{
		// The single selected node's model is read before removeAll, because removeAll disposes
		// the old items. With zero or several items selected, nothing is remembered.
		TreeNodeModel chosenNode = null;
		if(tree.getSelectionCount() == 1
				&& tree.getSelection()[0].getData() instanceof TreeNodeModel)
		{
			chosenNode = (TreeNodeModel) tree.getSelection()[0]
					.getData();
		}

		tree.removeAll();

		if(root != null)
		{
			// isMarkedOnly - the root node is shown only when it is marked
			if(isMarkedOnly && !root.isMarked())
				return;

			// filtered - without a chosen item the root needs a state
			if(chosenNode == null && isFiltered && !root.isAdded()
					&& !root.isModified()
					&& !root.isMarked()
					&& !root.isInherited())
				return;

			// The root item takes the folder icon and the check and gray states of its model.
			// Colours are applied in sequence, so the last matching rule wins: added or modified
			// (blue) overrides marked or inherited (dark green), which overrides excluded (dark
			// gray).
			String title = root.getName();
			TreeItem rootItem = new TreeItem(tree, SWT.NONE);
			rootItem.setText(title);
			rootItem.setData(root);
			rootItem.setImage(ImageRegistry.getImage("icons/folder.png"));
			rootItem.setChecked(root.isChecked());
			rootItem.setGrayed(root.isGrayed());

			if(root.isExcluded())
				rootItem.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
			if(root.isMarked())
				rootItem.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
			if(root.isInherited())
				rootItem.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
			if(root.isAdded() || root.isModified())
				rootItem.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
			
			addChildItems(rootItem, root, chosenNode,
					isMarkedOnly, isFiltered);
			// rootItem is top-level, so its parent item is null and this call does nothing; the
			// subtree's check states were already propagated inside addChildItems.
			updateParentCheckState(rootItem.getParentItem());
			rootItem.setExpanded(true);
		}
	}



	/**
	 * Adds the children of model under parent in two passes, folders first and then files, each
	 * pass in TreeNodeComparator order. Folders recurse and then push their check state up to
	 * their ancestors; files do not recurse. A null children array adds nothing.
	 */
	private void addChildItems(TreeItem parent, TreeNodeModel model, TreeNodeModel chosenNode,
			boolean isMarkedOnly, boolean isFiltered)
	{
		TreeNodeModel[] childItems = model.getChildren();
		if(childItems != null)
		{
			List<TreeNodeModel> childList = Arrays.asList(childItems);
			// Arrays.asList is backed by the array, so this sort also reorders the array that
			// getChildren returned.
			Collections.sort(childList, new TreeNodeComparator(this));

			// folders first
			for(TreeNodeModel node : childList)
			{
				// A folder is skipped when isMarkedOnly is set and the folder is unmarked. It is
				// also skipped when filtering is on, it is not the remembered selected node
				// (compared by location), and it has none of the added, modified, marked or
				// inherited flags.
				if(!node.isDirectory())
					continue;

				if(isMarkedOnly && !node.isMarked())
					continue;

				// shown when it is the chosen item, when not filtered or when it has a state
				if(!(chosenNode != null && (chosenNode == null ? true : chosenNode
						.getLocation().equals(node.getLocation())))
						&& isFiltered && !node.isAdded() && !node.isModified()
						&& !node.isMarked()
						&& !node.isInherited())
					continue;

				// Label, data, icon and check state mirror the model. When both target and source
				// are set, the "name <- source" form replaces the "name -> target" form.
				String title = node.getName();
				TreeItem item = new TreeItem(parent, SWT.NONE);
				item.setText(title);
				item.setData(node);
				item.setImage(ImageRegistry.getImage("icons/folder.png"));
				item.setChecked(node.isChecked());
				item.setGrayed(node.isGrayed());
				
				if(node.getTarget() != null)
				{
					item.setText(title + " -> " + node.getTarget());
				}
				if(node.getSource() != null)
				{
					item.setText(title + " <- " + node.getSource());
				}

				if(node.isExcluded())
					item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
				if(node.isMarked())
					item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
				if(node.isInherited())
					item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
				if(node.isAdded() || node.isModified())
					item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));

				// Children are built first, so the check and gray flags of this folder and its
				// ancestors can be recomputed from them.
				addChildItems(item, node, chosenNode,
						isMarkedOnly, isFiltered);
				updateParentCheckState(item);
				// A folder that ends up fully checked (checked and not grayed) is expanded along
				// with its parent, so checked content is visible.
				if(item.getChecked() && !item.getGrayed())
				{
					item.setExpanded(true);
					parent.setExpanded(true);
				}
			}

			// files after the folders
			for(TreeNodeModel node : childList)
			{
				// Files use the same skip rules as folders.
				if(!node.isFile())
					continue;

				if(isMarkedOnly && !node.isMarked())
					continue;

				// shown when it is the chosen item, when not filtered or when it has a state
				if(!(chosenNode != null && (chosenNode == null ? true : chosenNode
						.getLocation().equals(node.getLocation())))
						&& isFiltered && !node.isAdded() && !node.isModified()
						&& !node.isMarked()
						&& !node.isInherited())
					continue;

				// Files get no icon; otherwise their labels and colours follow the folder pass,
				// and a fully checked file only expands its parent.
				String title = node.getName();
				TreeItem item = new TreeItem(parent, SWT.NONE);
				item.setText(title);
				item.setData(node);
				item.setChecked(node.isChecked());
				item.setGrayed(node.isGrayed());

				if(node.getTarget() != null)
				{
					item.setText(title + " -> " + node.getTarget());
				}
				if(node.getSource() != null)
				{
					item.setText(title + " <- " + node.getSource());
				}
				
				if(node.isExcluded())
					item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
				if(node.isMarked())
					item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
				if(node.isInherited())
					item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
				if(node.isAdded() || node.isModified())
					item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));

				if(node.isChecked() && !node.isGrayed())
				{
					parent.setExpanded(true);
				}
			}
		}
	}



	/**
	 * Sets every descendant of item, at every depth, to the given check state. Checking also grays
	 * each descendant and unchecking clears the gray; item itself is not changed.
	 */
	void setCheckedRecursive(TreeItem item, boolean checked)
	{
		for(TreeItem child : item.getItems())
		{
			child.setChecked(checked);
			if(checked)
				child.setGrayed(true);
			else
				child.setGrayed(false);
			setCheckedRecursive(child, checked);
		}
	}



	/**
	 * Walks from parentItem up through its ancestors, recomputing each item's check and gray state
	 * from its direct children. The walk stops at the top-level item at index 0 or at an item
	 * without TreeNodeModel data. Tree.indexOf searches only top-level items, so it returns -1 for
	 * nested items, and only that first root ends the walk early.
	 */
	void updateParentCheckState(TreeItem parentItem)
	{
		while(parentItem != null)
		{
			if(parentItem.getParent().indexOf(parentItem) == 0
					|| !(parentItem.getData() instanceof TreeNodeModel))
				break;
			TreeNodeModel parentModel = (TreeNodeModel) parentItem.getData();
			int checkedCount = 0;
			for(TreeItem child : parentItem.getItems())
			{
				if(child.getChecked())
					checkedCount++;
			}

			if(parentItem != null)
			{
				// Example with three children: none checked gives unchecked; two checked gives
				// checked and grayed; all three checked gives checked, and then grayed only if
				// some child is grayed. An item with no children counts as none checked.
				if(checkedCount == 0)
				{
					parentItem.setChecked(false);
					parentItem.setGrayed(false);
				}
				else if(checkedCount == parentItem.getItemCount())
				{
					parentItem.setChecked(true);
					parentItem.setGrayed(false);
					int grayedCount = 0;
					for(TreeItem child : parentItem.getItems())
					{
						if(child.getChecked() && child.getGrayed())
							grayedCount++;
					}
					// If every child is checked and grayed and the parent model is added, the
					// parent shows fully checked only when its location is a key in the model's
					// selected resources. In every other case with at least one grayed child, the
					// parent stays grayed.
					if(grayedCount > 0)
					{
						if(parentModel.isAdded()
								&& grayedCount == parentItem.getItemCount())
						{
							String loc = parentModel.getLocation().toString();
							if(appModel.getSelectedResources().containsKey(loc))
							{
								parentItem.setGrayed(false);
							}
							else
							{
								parentItem.setGrayed(true);
							}
						}
						else
						{
							parentItem.setGrayed(true);
						}
					}
				}
				else if(checkedCount < parentItem.getItemCount())
				{
					parentItem.setChecked(true);
					parentItem.setGrayed(true);
				}
			}

			parentItem = parentItem.getParentItem();
		}
	}



	/**
	 * Depth-first search over items and all their descendants, painting red the background of each
	 * item whose model path equals targetPath exactly; several items may match. Items without
	 * TreeNodeModel data are not painted, but their children are still searched.
	 */
	private void highlightItems(String targetPath, TreeItem[] items)
	{
		if(items != null)
		{
			for(TreeItem item : items)
			{
				if(item.getData() instanceof TreeNodeModel)
				{
					TreeNodeModel node = (TreeNodeModel) item.getData();
					String path = node.getPath();

					if(path.equals(targetPath))
					{
						item.setBackground(Display.getDefault().getSystemColor(
								SWT.COLOR_RED));
					}
				}
				highlightItems(targetPath, item.getItems());
			}
		}
	}



	/**
	 * Resets the background of every item, at every depth, to the default by passing null.
	 */
	private void clearBackgrounds(TreeItem[] items)
	{
		for(TreeItem item : items)
		{
			item.setBackground(null);
			clearBackgrounds(item.getItems());
		}
	}



	/**
	 * Gathers the location strings of marked files under item, descending through directories in
	 * child order. Unmarked files, and nodes that are neither file nor directory, add nothing. A
	 * null item or a null children array gives an empty stack, never null, and each call returns a
	 * new stack.
	 */
	Stack<String> collectResourcePaths(TreeNodeModel item)
	{
		Stack<String> paths = new Stack<String> (); // local stack to return
		if(item == null || item.getChildren() == null)
			return paths;

		for(TreeNodeModel node : item.getChildren())
		{
			if(node.isDirectory())
			{
				paths.addAll(collectResourcePaths(node));
			}
			else if(node.isFile())
			{
				if(node.isMarked())
				{
					paths.add(node.getLocation().toString());
				}
			}
		}
		return paths;
	}



	/**
	 * Resolves string ids to widgets for the base class; any other id returns null. Each id this
	 * class passes to enableControl, disableControl, showControl or hideControl has a case here.
	 */
	@Override
	protected final Control findControl(String id)
	{
		if(id.equals("comboPrecompilationType"))
		{
			return controls.getPrecompilationTypeCombo();
		}
		if(id.equals("butUploadPage"))
		{
			return controls.getUploadPageButton();
		}
		if(id.equals("butRunPage"))
		{
			return controls.getRunPageButton();
		}
		if(id.equals("butDeletePage"))
		{
			return controls.getDeletePageButton();
		}
		if(id.equals("progressBar"))
		{
			return controls.getProgressBar();
		}
		if(id.equals("backupPages"))
		{
			return controls.getBackupPagesButton();
		}
		if(id.equals("updatePages"))
		{
			return controls.getUpdatePagesButton();
		}
		if(id.equals("rollbackPages"))
		{
			return controls.getRollbackPagesButton();
		}
		if(id.equals("butAppPagesRefresh"))
		{
			return controls.getAppPagesRefreshButton();
		}
		if(id.equals("butAppRefresh"))
		{
			return controls.getAppRefreshButton();
		}
		if(id.equals("butWorkBrowse"))
		{
			return controls.getWorkBrowseButton();
		}
		if(id.equals("butWorkFilter"))
		{
			return controls.getWorkFilterButton();
		}
		if(id.equals("butWorkRefresh"))
		{
			return controls.getWorkRefreshButton();
		}
		if(id.equals("downloadBinaries"))
		{
			return controls.getDownloadBinariesButton();
		}

		return null;
	}



	// opens the given page for the next resource of the navigation stack
	void openResourcePage(String pageName)
	{
		String baseUrl = appModel.getBaseUrl();
		if(baseUrl.length() > 0 && !baseUrl.equals("about:blank"))
		{
			String pageUrl;
			if(baseUrl.endsWith("/"))
			{
				pageUrl = baseUrl + pageName;
			}
			else
			{
				pageUrl = baseUrl + "/" + pageName;
			}
			if(navigationStack != null)
			{
				String resource = navigationStack.remove(0);
				String url = pageUrl + "?resource=" + URLEncoder.encode(resource, StandardCharsets.UTF_8).replace("%2F", "/");
				controls.getAddressText().setText(url);
				controls.getBrowser().setUrl(url);
			}
		}
	}



	// opens the next page of the navigation stack
	void openNextPage()
	{
		if(navigationStack != null)
		{
			String baseUrl = appModel.getBaseUrl();
			if(baseUrl.length() > 0 && !baseUrl.equals("about:blank"))
			{
				String path = navigationStack.remove(0);
				if(!baseUrl.endsWith("/"))
				{
					baseUrl = baseUrl + "/";
				}
				String url = baseUrl + path.replace(File.separator, "/");
				if(appModel.getPageType().equals("Java"))
				{
					url = url + "?jsp_precompile";
				}
				controls.getAddressText().setText(url);
				controls.getBrowser().setUrl(url);
			}
		}
	}



	// when the page of the chosen precompilation type exists it can be run or deleted
	void updatePageButtons()
	{
		// Acts only when the pages tree has exactly one root and that root has children.
		// PrecompilationPages gives a page name for the current page type and combo choice; a
		// child whose label matches it disables upload and enables run and delete. With no match,
		// the buttons keep their current state. The combo must have a selection, because
		// getItem(-1) throws.
		Tree tree = controls.getAppPagesTree();
		if(tree.getItemCount() == 1 && tree.getItem(0).getItemCount() > 0)
		{
			Combo combo = controls.getPrecompilationTypeCombo();
			int selectionIndex = combo.getSelectionIndex();
			String precompilationType = combo.getItem(selectionIndex);
			String pageName = PrecompilationPages.getPageName(appModel.getPageType(), precompilationType);
			if(pageName != null)
			{
				for(TreeItem page : tree.getItem(0).getItems())
				{
					if(page.getText().equals(pageName))
					{
						disableControl("butUploadPage");
						enableControl("butRunPage");
						enableControl("butDeletePage");
					}
				}
			}
		}
	}



	/**
	 * Blocks until the user closes the box, then returns the id of the pressed button, SWT.OK or
	 * SWT.CANCEL.
	 */
	int showStartApplicationMessage()
	{
		MessageBox box = new MessageBox(controls.getContainer().getShell(),
				SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
		box.setMessage("Please ensure that the application has been started. Change the Base URL after visiting or logging in to the application.");
		box.setText("Message");
		return box.open();
	}



	/**
	 * Applies checked only to the direct children of item, and only to files that are modified and
	 * not excluded. Checking adds the node to resources through the cache manager and, if the node
	 * then has a target, shows it in the label. Unchecking clears the target, restores the plain
	 * name and removes the node from resources.
	 */
	void setModifiedFilesChecked(TreeItem item, boolean checked, LinkedHashMap resources)
	{
		for(TreeItem child : item.getItems())
		{
			if(child.getData() instanceof TreeNodeModel)
			{
				TreeNodeModel node = (TreeNodeModel) child.getData();
				if(node.isFile() && node.isModified() && !node.isExcluded())
				{
					child.setChecked(checked);
					String title = node.getName();
					if(checked)
					{
						cacheManager.addResource(resources, node);
						if(node.getTarget() != null)
						{
							child.setText(title + " -> " + node.getTarget());
						}
					}
					else
					{
						node.setTarget(null);
						child.setText(title);
						cacheManager.removeResource(resources, node);
					}
				}
			}
		}
	}

}
