/*
 * Builds the connection page's controls inside the container that the View superclass provides, on
 * a four-column grid, and hands every control out through a getter. The view keeps no state beyond
 * these widget references, so reading values and reacting to clicks is up to whoever holds the
 * view. The server folder controls sit in a nested panel; the tests show the server-root tick
 * governing its visibility. The precompile type combo and its buttons start hidden.
 */
package jaltaria.ui.connection;

import jaltaria.ui.View;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * The widgets of the connection page: the project's name, backend and instrument path, Local or
 * Remote with mode, address and login, the app and server folders as check trees, and the
 * precompile and server parts.
 */
public class ConnectionView extends View {
	/**
	 * Project name field; MainTest saves the text typed here as the project's name.
	 */
	private final Text labelText;
	/**
	 * Editable drop-down whose only built-in item is a prompt. MainTest selects index 1 and reads
	 * Java, so further backends are added from outside this view.
	 */
	private final Combo backendCombo;
	private final Text homeText;
	private final Button homeBrowseButton;
	private final Button localButton;
	private final Button remoteButton;
	/**
	 * The mode, address, username and password labels are kept as fields, unlike the anonymous
	 * labels, so callers can reach them through getters.
	 */
	private final Label modeLabel;
	private final Combo modeCombo;
	private final Label addressLabel;
	private final Text addressText;
	private final Label usernameLabel;
	private final Text usernameText;
	private final Label passwordLabel;
	private final Text passwordText;
	private final Text appPathText;
	private final Button appBrowseButton;
	private final Button appFilterButton;
	private final Button appRefreshButton;
	private final Tree appTree;
	private final Label precompileLabel;
	private final Button precompileCheckButton;
	/**
	 * Page type choice; the items are set below as .jsp at index 0 and .aspx at index 1.
	 */
	private final Combo precompileWidget;
	private final Button precompileOptionWidget;
	private final Button precompileButton;
	private final Label serverLabel;
	private final Button serverCheckButton;
	private final Composite serverPanel;
	private final Text serverPathText;
	private final Button serverBrowseButton;
	private final Button serverFilterButton;
	private final Button serverRefreshButton;
	private final Combo serverSelectWidget;
	private final Button serverAddButton;
	private final Button serverRemoveButton;
	private final Button serverEditButton;
	private final Button serverOptionWidget;
	/**
	 * Labeled Clear; ConnectionPageTest shows a click emptying the server tree.
	 */
	private final Button serverButton;
	private final Tree serverTree;

	/**
	 * Controls are added in grid order, left to right and top to bottom, so the statement order is
	 * the layout: moving one line moves its control to another cell. With four columns, a label
	 * followed by span(3) fills exactly one row.
	 */
	public ConnectionView(Composite parent) {
		super(parent);
		Composite c = getContainer();
		c.setLayout(new GridLayout(4, false));
		new Label(c, SWT.NONE).setText("Name:");
		labelText = text(c, SWT.BORDER, 3);
		new Label(c, SWT.NONE).setText("Backend:");
		// DROP_DOWN without READ_ONLY lets the user type a backend as well as pick one.
		backendCombo = new Combo(c, SWT.DROP_DOWN);
		backendCombo.add("Select a backend");
		backendCombo.setLayoutData(span(3));
		new Label(c, SWT.NONE).setText("Instrument path:");
		homeText = text(c, SWT.BORDER, 2);
		homeBrowseButton = button(c, SWT.PUSH, "Browse...");
		new Label(c, SWT.NONE).setText("Runtime:");
		localButton = button(c, SWT.RADIO, "Local");
		remoteButton = button(c, SWT.RADIO, "Remote");
		// Empty filler label that occupies a cell of the Runtime row in the four-column grid,
		// after the two radios.
		new Label(c, SWT.NONE);
		modeLabel = label(c, "Mode:");
		modeCombo = new Combo(c, SWT.READ_ONLY);
		modeCombo.setLayoutData(span(3));
		addressLabel = label(c, "IP:");
		addressText = text(c, SWT.BORDER, 3);
		usernameLabel = label(c, "Username:");
		usernameText = text(c, SWT.BORDER, 3);
		passwordLabel = label(c, "Password:");
		// SWT.PASSWORD masks the characters on screen, but getText still returns what was typed,
		// as ConnectionPageTest reads it back as the project password.
		passwordText = text(c, SWT.BORDER | SWT.PASSWORD, 3);
		new Label(c, SWT.NONE).setText("App root:");
		// Read-only, so the path is set by code. ConnectionPageTest shows it holding the full
		// folder path until a save makes it relative to the project file.
		appPathText = text(c, SWT.BORDER | SWT.READ_ONLY, 1);
		appBrowseButton = button(c, SWT.PUSH, "Browse...");
		Composite appButtons = row(c, 1);
		appFilterButton = button(appButtons, SWT.CHECK, "Changed only");
		appRefreshButton = button(appButtons, SWT.PUSH, "Refresh");
		appTree = tree(c, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL, 120);
		precompileLabel = label(c, "Precompile:");
		precompileCheckButton = button(c, SWT.CHECK, "Precompile pages");
		precompileWidget = new Combo(c, SWT.READ_ONLY);
		// Callers depend on this order: ConnectionPageTest's select(0) picks .jsp.
		precompileWidget.setItems(".jsp", ".aspx");
		Composite precompileButtons = row(c, 1);
		precompileOptionWidget = button(precompileButtons, SWT.CHECK, "Changed only");
		precompileButton = button(precompileButtons, SWT.PUSH, "Mark pages");
		// In a GridLayout a hidden control still keeps its cell unless its GridData excludes it,
		// so hiding these does not shift the rows below.
		precompileWidget.setVisible(false);
		precompileButtons.setVisible(false);
		serverLabel = label(c, "Server:");
		serverCheckButton = button(c, SWT.CHECK, "Server root");
		serverCheckButton.setLayoutData(span(3));
		// Spans all four outer columns and grabs spare space both ways, so its tree can grow. Its
		// own four-column grid lays out the server path, list and buttons independently of the
		// outer grid.
		serverPanel = new Composite(c, SWT.NONE);
		serverPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		serverPanel.setLayout(new GridLayout(4, false));
		serverPathText = text(serverPanel, SWT.BORDER | SWT.READ_ONLY, 1);
		serverBrowseButton = button(serverPanel, SWT.PUSH, "Browse...");
		Composite serverButtons = row(serverPanel, 2);
		serverFilterButton = button(serverButtons, SWT.CHECK, "Changed only");
		serverRefreshButton = button(serverButtons, SWT.PUSH, "Refresh");
		serverSelectWidget = new Combo(serverPanel, SWT.READ_ONLY);
		serverSelectWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Add, Remove, Edit, Changed only and Clear flow side by side in one RowLayout strip
		// spanning three columns beside the server list combo.
		Composite listButtons = row(serverPanel, 3);
		serverAddButton = button(listButtons, SWT.PUSH, "Add...");
		serverRemoveButton = button(listButtons, SWT.PUSH, "Remove");
		serverEditButton = button(listButtons, SWT.PUSH, "Edit...");
		serverOptionWidget = button(listButtons, SWT.CHECK, "Changed only");
		serverButton = button(listButtons, SWT.PUSH, "Clear");
		serverTree = tree(serverPanel, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL, 120);
	}

	/**
	 * Fills and grabs horizontal space across the given number of columns on one row. For example,
	 * span(3) next to a one-cell label completes a four-column row.
	 */
	private static GridData span(int columns) {
		return new GridData(SWT.FILL, SWT.CENTER, true, false, columns, 1);
	}

	private static Label label(Composite parent, String title) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(title);
		return label;
	}

	/**
	 * A left-aligned RowLayout strip that spans the given number of grid columns without grabbing
	 * extra space, so its buttons sit together. For example, row(c, 1) puts Changed only and
	 * Refresh in the cell after App root, its path field and Browse.
	 */
	private static Composite row(Composite parent, int columns) {
		Composite row = new Composite(parent, SWT.NONE);
		row.setLayout(new RowLayout());
		row.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, columns, 1));
		return row;
	}

	/**
	 * The getters return the live widgets, not copies of their values, so callers read and change
	 * the page through them directly, as the tests do.
	 */
	public Text getLabelText() {
		return labelText;
	}

	public Combo getBackendCombo() {
		return backendCombo;
	}

	public Text getHomeText() {
		return homeText;
	}

	public Button getHomeBrowseButton() {
		return homeBrowseButton;
	}

	public Button getLocalButton() {
		return localButton;
	}

	public Button getRemoteButton() {
		return remoteButton;
	}

	public Label getModeLabel() {
		return modeLabel;
	}

	public Combo getModeCombo() {
		return modeCombo;
	}

	public Label getAddressLabel() {
		return addressLabel;
	}

	public Text getAddressText() {
		return addressText;
	}

	public Label getUsernameLabel() {
		return usernameLabel;
	}

	public Text getUsernameText() {
		return usernameText;
	}

	public Label getPasswordLabel() {
		return passwordLabel;
	}

	public Text getPasswordText() {
		return passwordText;
	}

	public Text getAppPathText() {
		return appPathText;
	}

	public Button getAppBrowseButton() {
		return appBrowseButton;
	}

	public Button getAppFilterButton() {
		return appFilterButton;
	}

	public Button getAppRefreshButton() {
		return appRefreshButton;
	}

	public Tree getAppTree() {
		return appTree;
	}

	public Label getPrecompileLabel() {
		return precompileLabel;
	}

	public Button getPrecompileCheckButton() {
		return precompileCheckButton;
	}

	public Combo getPrecompileWidget() {
		return precompileWidget;
	}

	public Button getPrecompileOptionWidget() {
		return precompileOptionWidget;
	}

	public Button getPrecompileButton() {
		return precompileButton;
	}

	public Label getServerLabel() {
		return serverLabel;
	}

	public Button getServerCheckButton() {
		return serverCheckButton;
	}

	public Composite getServerPanel() {
		return serverPanel;
	}

	public Text getServerPathText() {
		return serverPathText;
	}

	public Button getServerBrowseButton() {
		return serverBrowseButton;
	}

	public Button getServerFilterButton() {
		return serverFilterButton;
	}

	public Button getServerRefreshButton() {
		return serverRefreshButton;
	}

	public Combo getServerSelectWidget() {
		return serverSelectWidget;
	}

	public Button getServerAddButton() {
		return serverAddButton;
	}

	public Button getServerRemoveButton() {
		return serverRemoveButton;
	}

	public Button getServerEditButton() {
		return serverEditButton;
	}

	public Button getServerOptionWidget() {
		return serverOptionWidget;
	}

	public Button getServerButton() {
		return serverButton;
	}

	public Tree getServerTree() {
		return serverTree;
	}
}
