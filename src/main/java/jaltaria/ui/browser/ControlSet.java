/*
 * Builds every widget of the Run tab in the constructor and hands each one out through a getter,
 * so the code that reacts to events lives elsewhere and this class adds no listeners. The
 * container from the superclass gets a three-column grid. The URL bar fills the first row, and the
 * pages, work-folder and browser columns sit side by side in the second row. After construction,
 * only the visibility of the net controls changes, through the hide and show methods, which keep
 * the layout exclude flag in step.
 */
package jaltaria.ui.browser;

import jaltaria.model.tree.PrecompilationPages;
import jaltaria.ui.ViewContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * The widgets of the run page, on its own tab: the URL bar and browser, the application's pages
 * with the precompilation buttons, its binaries (Net only), and the work folder as a check tree
 * with a context menu.
 */
public class ControlSet extends ViewContext
{
	/**
	 * Tab item that shows the container supplied by the superclass; it can only be created after
	 * super(folder) has run.
	 */
	private final CTabItem pageTab;
	private final Text urlText;
	private final Button goButton;
	private final Button appUrlButton;
	private final Button appUrlEditButton;
	private final Button appUrlSelectionButton;
	private final Text addressText;
	private final Browser browser;
	private final ProgressBar progressBar;
	private final Text appPagesLocationText;
	private final Button appPagesRefreshButton;
	private final Combo precompilationTypeCombo;
	private final Button uploadPageButton;
	private final Button runPageButton;
	private final Button deletePageButton;
	private final Button backupPagesButton;
	private final Button updatePagesButton;
	private final Button rollbackPagesButton;
	private final Tree appPagesTree;
	private final Composite netControls;
	private final Text appBinariesLocationText;
	private final Button appRefreshButton;
	private final Button downloadBinariesButton;
	private final Tree appBinariesTree;
	private final Button workButton;
	private final Button workTreeButton;
	private final Text workPathText;
	private final Button workPathButton;
	private final Button workBrowseButton;
	private final Button workFilterButton;
	private final Button workRefreshButton;
	private final Button checkAllButton;
	private final Button uncheckAllButton;
	private final Button expandButton;
	private final Tree workTree;
	private final MenuItem treeItemControl;
	private final MenuItem treeCheckControl;
	private final MenuItem treeActionControl;
	private final MenuItem treeExpandControl;
	private final MenuItem treeCollapseControl;
	private final MenuItem workBrowseControl;
	private final MenuItem workRefreshControl;

	/**
	 * Creation order is layout order: each GridLayout fills its cells left to right and wraps
	 * after its column count, so moving a creation call moves the widget to another cell. For
	 * example, the URL bar's seven widgets (label, text, Go, three base-URL buttons, progress bar)
	 * fill its seven columns in one row.
	 */
	public ControlSet(CTabFolder folder)
	{
		super(folder);
		Composite c = getContainer();
		pageTab = new CTabItem(folder, SWT.NONE);
		pageTab.setText("Run");
		pageTab.setControl(c);
		c.setLayout(new GridLayout(3, false));

		// A span of 3 makes the bar take the whole first row of the three-column container, and
		// column() then leaves vertical grabbing off, so the bar keeps its preferred height.
		Composite bar = column(c, 7, 3);
		new Label(bar, SWT.NONE).setText("URL:");
		urlText = text(bar, SWT.BORDER, 1);
		goButton = button(bar, SWT.PUSH, "Go");
		appUrlButton = button(bar, SWT.PUSH, "Open Base URL");
		appUrlSelectionButton = button(bar, SWT.PUSH, "Use Page as Base URL");
		appUrlEditButton = button(bar, SWT.PUSH, "Set Base URL");
		progressBar = new ProgressBar(bar, SWT.HORIZONTAL);

		// Four columns give three rows of four cells: label, location, Refresh and the type combo;
		// then Upload, Run, Delete and Backup; then Update, Rollback and the two blank labels.
		Composite app = column(c, 4, 1);
		new Label(app, SWT.NONE).setText("Pages:");
		appPagesLocationText = text(app, SWT.BORDER | SWT.READ_ONLY, 1);
		appPagesRefreshButton = button(app, SWT.PUSH, "Refresh");
		precompilationTypeCombo = new Combo(app, SWT.READ_ONLY);
		// The combo starts on its first entry but is disabled just below, like the three page
		// buttons.
		precompilationTypeCombo.setItems(PrecompilationPages.SINGLE_REQUESTS, PrecompilationPages.PRECOMPILATION_PAGE);
		precompilationTypeCombo.select(0);
		uploadPageButton = button(app, SWT.PUSH, "Upload Page");
		runPageButton = button(app, SWT.PUSH, "Run");
		deletePageButton = button(app, SWT.PUSH, "Delete Page");
		// Disabled until a page type resets them.
		for(Control control : new Control[] { precompilationTypeCombo, uploadPageButton, runPageButton, deletePageButton })
			control.setEnabled(false);
		backupPagesButton = button(app, SWT.PUSH, "Backup");
		updatePagesButton = button(app, SWT.PUSH, "Update");
		rollbackPagesButton = button(app, SWT.PUSH, "Rollback");
		// The two blank labels fill the third row, so the pages tree starts on a fresh row.
		new Label(app, SWT.NONE);
		new Label(app, SWT.NONE);
		appPagesTree = tree(app, SWT.BORDER, 150);
		// Spanning all four columns of the pages grid puts the binaries section on its own
		// full-width row under the pages tree, with the binaries tree below its own four-cell
		// header row.
		netControls = column(app, 4, 4);
		new Label(netControls, SWT.NONE).setText("Binaries:");
		appBinariesLocationText = text(netControls, SWT.BORDER | SWT.READ_ONLY, 1);
		appRefreshButton = button(netControls, SWT.PUSH, "Refresh");
		downloadBinariesButton = button(netControls, SWT.PUSH, "Download");
		appBinariesTree = tree(netControls, SWT.BORDER, 150);

		// Five columns give two rows: the two radios, the "Changed only" check and the two check
		// buttons; then the path text and the Set, Browse, Refresh and Expand buttons. The tree
		// comes below them.
		Composite work = column(c, 5, 1);
		// The All and Selected radios share a parent, so SWT lets only one of them be selected;
		// All starts selected.
		workButton = button(work, SWT.RADIO, "All");
		workButton.setSelection(true);
		workTreeButton = button(work, SWT.RADIO, "Selected");
		workFilterButton = button(work, SWT.CHECK, "Changed only");
		checkAllButton = button(work, SWT.PUSH, "Check All");
		uncheckAllButton = button(work, SWT.PUSH, "Uncheck All");
		workPathText = text(work, SWT.BORDER, 1);
		workPathButton = button(work, SWT.PUSH, "Set");
		workBrowseButton = button(work, SWT.PUSH, "Browse...");
		workRefreshButton = button(work, SWT.PUSH, "Refresh");
		expandButton = button(work, SWT.PUSH, "Expand");
		workTree = tree(work, SWT.BORDER | SWT.CHECK, 150);
		// The context menu is fixed at build time; the separator splits the item actions from the
		// folder actions.
		Menu menu = new Menu(workTree);
		treeItemControl = item(menu, "Open");
		treeActionControl = item(menu, "Run");
		treeCheckControl = item(menu, "Check Changed");
		treeExpandControl = item(menu, "Expand");
		treeCollapseControl = item(menu, "Collapse");
		new MenuItem(menu, SWT.SEPARATOR);
		workBrowseControl = item(menu, "Browse...");
		workRefreshControl = item(menu, "Refresh");
		workTree.setMenu(menu);

		((GridData) app.getLayoutData()).grabExcessHorizontalSpace = false;
		((GridData) work.getLayoutData()).grabExcessHorizontalSpace = false;
		// Created last, this column lands in the third cell of the second row. The two lines above
		// stop the pages and work columns from grabbing width, so spare width goes to this browser
		// column.
		Composite page = column(c, 1, 1);
		addressText = text(page, SWT.BORDER | SWT.READ_ONLY, 1);
		browser = new Browser(page, SWT.NONE);
		// The browser fills and grabs both ways inside the one-column page composite, below the
		// read-only address text.
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * Makes a composite with an unequal-width grid of the given column count, which fills its cell
	 * and grabs horizontal space. It grabs vertical space only when span is below 3. So the span-3
	 * URL bar stays short, while the span-1 columns stretch down; the span-4 binaries section does
	 * not grab vertically either.
	 */
	private static Composite column(Composite parent, int columns, int span)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(columns, false));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, span < 3, span, 1);
		composite.setLayoutData(data);
		return composite;
	}

	/**
	 * Plain push item; callers attach selection listeners through the getters.
	 */
	private static MenuItem item(Menu menu, String title)
	{
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(title);
		return item;
	}

	/**
	 * Hiding alone would leave an empty gap. Setting exclude drops the section from the grid, and
	 * layout() on the pages composite recomputes the cells so the space is given back.
	 */
	public void hideNetControls()
	{
		netControls.setVisible(false);
		((GridData) netControls.getLayoutData()).exclude = true;
		netControls.getParent().layout();
	}

	/**
	 * Undoes the hide: visibility and exclude must both be reset and the parent laid out again
	 * before the section reappears.
	 */
	public void showNetControls()
	{
		netControls.setVisible(true);
		((GridData) netControls.getLayoutData()).exclude = false;
		netControls.getParent().layout();
	}

	/**
	 * Reads visibility alone; hide and show change it together with the exclude flag.
	 */
	public boolean areNetControlsHidden()
	{
		return !netControls.getVisible();
	}

	public CTabItem getPageTab()
	{
		return pageTab;
	}

	public Text getUrlText()
	{
		return urlText;
	}

	public Button getGoButton()
	{
		return goButton;
	}

	public Button getAppUrlButton()
	{
		return appUrlButton;
	}

	/**
	 * The "Set Base URL" button.
	 */
	public Button getAppUrlEditButton()
	{
		return appUrlEditButton;
	}

	/**
	 * The "Use Page as Base URL" button.
	 */
	public Button getAppUrlSelectionButton()
	{
		return appUrlSelectionButton;
	}

	/**
	 * The read-only text above the browser, distinct from the editable URL text in the bar.
	 */
	public Text getAddressText()
	{
		return addressText;
	}

	public Browser getBrowser()
	{
		return browser;
	}

	public ProgressBar getProgressBar()
	{
		return progressBar;
	}

	public Text getAppPagesLocationText()
	{
		return appPagesLocationText;
	}

	public Button getAppPagesRefreshButton()
	{
		return appPagesRefreshButton;
	}

	public Combo getPrecompilationTypeCombo()
	{
		return precompilationTypeCombo;
	}

	public Button getUploadPageButton()
	{
		return uploadPageButton;
	}

	public Button getRunPageButton()
	{
		return runPageButton;
	}

	public Button getDeletePageButton()
	{
		return deletePageButton;
	}

	public Button getBackupPagesButton()
	{
		return backupPagesButton;
	}

	public Button getUpdatePagesButton()
	{
		return updatePagesButton;
	}

	public Button getRollbackPagesButton()
	{
		return rollbackPagesButton;
	}

	public Tree getAppPagesTree()
	{
		return appPagesTree;
	}

	public Text getAppBinariesLocationText()
	{
		return appBinariesLocationText;
	}

	/**
	 * Refresh of the binaries row; the pages row has its own refresh button.
	 */
	public Button getAppRefreshButton()
	{
		return appRefreshButton;
	}

	public Button getDownloadBinariesButton()
	{
		return downloadBinariesButton;
	}

	public Tree getAppBinariesTree()
	{
		return appBinariesTree;
	}

	/**
	 * The "All" radio of the work section.
	 */
	public Button getWorkButton()
	{
		return workButton;
	}

	/**
	 * The "Selected" radio of the work section.
	 */
	public Button getWorkTreeButton()
	{
		return workTreeButton;
	}

	public Text getWorkPathText()
	{
		return workPathText;
	}

	public Button getWorkPathButton()
	{
		return workPathButton;
	}

	public Button getWorkBrowseButton()
	{
		return workBrowseButton;
	}

	public Button getWorkFilterButton()
	{
		return workFilterButton;
	}

	public Button getWorkRefreshButton()
	{
		return workRefreshButton;
	}

	public Button getCheckAllButton()
	{
		return checkAllButton;
	}

	public Button getUncheckAllButton()
	{
		return uncheckAllButton;
	}

	public Button getExpandButton()
	{
		return expandButton;
	}

	public Tree getWorkTree()
	{
		return workTree;
	}

	/**
	 * The "Open" entry of the work tree's context menu.
	 */
	public MenuItem getTreeItemControl()
	{
		return treeItemControl;
	}

	/**
	 * The "Check Changed" entry.
	 */
	public MenuItem getTreeCheckControl()
	{
		return treeCheckControl;
	}

	/**
	 * The "Run" entry.
	 */
	public MenuItem getTreeActionControl()
	{
		return treeActionControl;
	}

	public MenuItem getTreeExpandControl()
	{
		return treeExpandControl;
	}

	public MenuItem getTreeCollapseControl()
	{
		return treeCollapseControl;
	}

	public MenuItem getWorkBrowseControl()
	{
		return workBrowseControl;
	}

	public MenuItem getWorkRefreshControl()
	{
		return workRefreshControl;
	}
}
