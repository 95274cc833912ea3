/*
 * Binds a connection settings model to its SWT view. attach casts the model, controller and view
 * to their connection types and registers one listener object per widget; detach removes those
 * same instances. updateFields reads a bit mask of changed settings and refreshes only the
 * matching widgets, showing, hiding, enabling or disabling controls by name through findControl.
 * The app and server trees are rebuilt from HierarchyNode hierarchies by populateTree and
 * addChildItems, and updateCheckState derives parent check and grayed states from their children.
 * updateFields, updateCheckState and checkChangedFiles read the fields that attach stores, and
 * those fields are null again after detach.
 */
package jaltaria.ui.connection;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import jaltaria.model.Controller;
import jaltaria.model.Model;
import jaltaria.model.connection.ConnectionController;
import jaltaria.model.connection.ConnectionSettings;
import jaltaria.model.project.ConnectionModes;
import jaltaria.model.core.HierarchyNode;
import jaltaria.model.event.ModelListener;
import jaltaria.processor.image.ImageRegistry;
import jaltaria.ui.Page;
import jaltaria.ui.View;

public final class ConnectionPage extends Page implements ModelListener {
	
	/**
	 * Typed copies of the attach arguments, set by attach and cleared by detach. They are
	 * package-private so the listener classes of this package can reach the settings, controller
	 * and widgets through the page instance each one receives.
	 */
	ConnectionSettings settings;
	ConnectionController controller;
	ConnectionView view;
	
	@Override
	public final void attach(
		final Model model,
		final Controller controller,
		final View context
	) {
		// The superclass is attached first, before the casts. A model, controller or view of
		// another type makes the casts throw ClassCastException.
		super.attach(model, controller, context);
		this.settings = (ConnectionSettings) model;
		this.controller = (ConnectionController) controller;
		this.view = (ConnectionView) context;
		
		// Each listener is built with this page and stored in a field, so detach can later remove
		// exactly the instance that was registered here.
		this.labelModifyListener = new JavaPathModifyListener(this);
		this.view.getLabelText().addListener(
			SWT.Modify,
			this.labelModifyListener
		);
		
		this.backendSelectListener = new JavaPathSelectListener(this);
		this.view.getBackendCombo().addSelectionListener(
			this.backendSelectListener
		);
		
		this.homeModifyListener = new JavaModifyListener(this);
		this.view.getHomeText().addListener(
			SWT.Modify,
			this.homeModifyListener
		);
		
		this.homeBrowseListener = new LocalButtonListener(this);
		this.view.getHomeBrowseButton().addSelectionListener(
			this.homeBrowseListener
		);
		
		this.localRadioListener = new RemoteButtonListener(this);
		this.view.getLocalButton().addSelectionListener(
			this.localRadioListener
		);
		
		this.remoteRadioListener = new ModeButtonListener(this);
		this.view.getRemoteButton().addSelectionListener(
			this.remoteRadioListener
		);
		
		this.modeComboListener = new ModeComboListener(this);
		this.view.getModeCombo().addSelectionListener(
			this.modeComboListener
		);
		
		this.addressModifyListener = new AddressModifyListener(this);
		this.view.getAddressText().addListener(
			SWT.Modify,
			this.addressModifyListener
		);
		
		this.usernameModifyListener = new UsernameModifyListener(this);
		this.view.getUsernameText().addListener(
			SWT.Modify,
			this.usernameModifyListener
		);
		
		this.passwordModifyListener = new PasswordModifyListener(this);
		this.view.getPasswordText().addListener(
			SWT.Modify,
			this.passwordModifyListener
		);
		
		this.appBrowseListener = new AppBrowseListener(this);
		this.view.getAppBrowseButton().addSelectionListener(
			this.appBrowseListener
		);
		
		this.appFilterListener = new AppFilterListener(this);
		this.view.getAppFilterButton().addSelectionListener(
			this.appFilterListener
		);
		
		this.appRefreshListener = new AppRefreshListener(this);
		this.view.getAppRefreshButton().addSelectionListener(
			this.appRefreshListener
		);
		
		this.appTreeSelectListener = new AppTreeSelectListener(this);
		this.view.getAppTree().addSelectionListener(
			this.appTreeSelectListener
		);
		
		this.serverBrowseListener = new ServerBrowseListener(this);
		this.view.getServerBrowseButton().addSelectionListener(
			this.serverBrowseListener
		);
		
		this.serverFilterListener = new ServerFilterListener(this);
		this.view.getServerFilterButton().addSelectionListener(
			this.serverFilterListener
		);
		
		this.serverRefreshListener = new ServerRefreshListener(this);
		this.view.getServerRefreshButton().addSelectionListener(
			this.serverRefreshListener
		);
		
		this.serverTreeSelectListener = new ServerTreeSelectListener(this);
		this.view.getServerTree().addSelectionListener(
			this.serverTreeSelectListener
		);
		
		this.appTreeMenuListener = new AppTreeMenuListener(this);
		this.view.getAppTree().addMenuDetectListener(
			this.appTreeMenuListener
		);
		
		this.serverTreeMenuListener = new ServerTreeMenuListener(this);
		this.view.getServerTree().addMenuDetectListener(
			this.serverTreeMenuListener
		);
		
		this.precompileListener = new PrecompileListener(this);
		this.view.getPrecompileWidget().addSelectionListener(
			this.precompileListener
		);
		
		this.precompileOptionListener = new PrecompileOptionListener(this);
		this.view.getPrecompileOptionWidget().addSelectionListener(
			this.precompileOptionListener
		);
		
		this.precompileButtonListener = new PrecompileButtonListener(this);
		this.view.getPrecompileButton().addSelectionListener(
			this.precompileButtonListener
		);
		
		this.serverOptionListener = new ServerOptionListener(this);
		this.view.getServerOptionWidget().addSelectionListener(
			this.serverOptionListener
		);
		
		this.serverButtonListener = new ServerButtonListener(this);
		this.view.getServerButton().addSelectionListener(
			this.serverButtonListener
		);
		
		this.serverAddListener = new ServerAddListener(this);
		this.view.getServerAddButton().addSelectionListener(
			this.serverAddListener
		);
		
		this.serverRemoveListener = new ServerRemoveListener(this);
		this.view.getServerRemoveButton().addSelectionListener(
			this.serverRemoveListener
		);
		
		this.serverEditListener = new ServerEditListener(this);
		this.view.getServerEditButton().addSelectionListener(
			this.serverEditListener
		);
		
		this.precompileCheckListener = new PrecompileCheckListener(this);
		this.view.getPrecompileCheckButton().addSelectionListener(
			this.precompileCheckListener
		);
		
		this.serverCheckListener = new ServerCheckListener(this);
		this.view.getServerCheckButton().addSelectionListener(
			this.serverCheckListener
		);
		
		this.serverSelectListener = new ServerSelectListener(this);
		this.view.getServerSelectWidget().addSelectionListener(
			this.serverSelectListener
		);
	}
	
	@Override
	public final void detach() {
		// Each listener is removed from the same widget and with the same event type that attach
		// used. A different instance or type would leave the old listener registered.
		this.view.getLabelText().removeListener(
			SWT.Modify,
			this.labelModifyListener
		);
		this.labelModifyListener = null;
		
		this.view.getBackendCombo().removeSelectionListener(
			this.backendSelectListener
		);
		this.backendSelectListener = null;
		
		this.view.getHomeText().removeListener(
			SWT.Modify,
			this.homeModifyListener
		);
		this.homeModifyListener = null;
		
		this.view.getHomeBrowseButton().removeSelectionListener(
			this.homeBrowseListener
		);
		this.homeBrowseListener = null;
		
		this.view.getLocalButton().removeSelectionListener(
			this.localRadioListener
		);
		this.localRadioListener = null;
		
		this.view.getRemoteButton().removeSelectionListener(
			this.remoteRadioListener
		);
		this.remoteRadioListener = null;
		
		this.view.getModeCombo().removeSelectionListener(
			this.modeComboListener
		);
		this.modeComboListener = null;
		
		this.view.getAddressText().removeListener(
			SWT.Modify,
			this.addressModifyListener
		);
		this.addressModifyListener = null;
		
		this.view.getUsernameText().removeListener(
			SWT.Modify,
			this.usernameModifyListener
		);
		this.usernameModifyListener = null;
		
		this.view.getPasswordText().removeListener(
			SWT.Modify,
			this.passwordModifyListener
		);
		this.passwordModifyListener = null;
		
		this.view.getAppBrowseButton().removeSelectionListener(
			this.appBrowseListener
		);
		this.appBrowseListener = null;
		
		this.view.getAppFilterButton().removeSelectionListener(
			this.appFilterListener
		);
		this.appFilterListener = null;
		
		this.view.getAppRefreshButton().removeSelectionListener(
			this.appRefreshListener
		);
		this.appRefreshListener = null;
		
		this.view.getAppTree().removeSelectionListener(
			this.appTreeSelectListener
		);
		this.appTreeSelectListener = null;
		
		this.view.getServerBrowseButton().removeSelectionListener(
			this.serverBrowseListener
		);
		this.serverBrowseListener = null;
		
		this.view.getServerFilterButton().removeSelectionListener(
			this.serverFilterListener
		);
		this.serverFilterListener = null;
		
		this.view.getServerRefreshButton().removeSelectionListener(
			this.serverRefreshListener
		);
		this.serverRefreshListener = null;
		
		this.view.getServerTree().removeSelectionListener(
			this.serverTreeSelectListener
		);
		this.serverTreeSelectListener = null;
		
		this.view.getAppTree().removeMenuDetectListener(
			this.appTreeMenuListener
		);
		this.appTreeMenuListener = null;
		
		this.view.getServerTree().removeMenuDetectListener(
			this.serverTreeMenuListener
		);
		this.serverTreeMenuListener = null;
		
		this.view.getPrecompileWidget().removeSelectionListener(
			this.precompileListener
		);
		this.precompileListener = null;
		
		this.view.getPrecompileOptionWidget().removeSelectionListener(
			this.precompileOptionListener
		);
		this.precompileOptionListener = null;
		
		this.view.getPrecompileButton().removeSelectionListener(
			this.precompileButtonListener
		);
		this.precompileButtonListener = null;
		
		this.view.getServerOptionWidget().removeSelectionListener(
			this.serverOptionListener
		);
		this.serverOptionListener = null;
		
		this.view.getServerButton().removeSelectionListener(
			this.serverButtonListener
		);
		this.serverButtonListener = null;
		
		this.view.getServerAddButton().removeSelectionListener(
			this.serverAddListener
		);
		this.serverAddListener = null;
		
		this.view.getServerRemoveButton().removeSelectionListener(
			this.serverRemoveListener
		);
		this.serverRemoveListener = null;
		
		this.view.getServerEditButton().removeSelectionListener(
			this.serverEditListener
		);
		this.serverEditListener = null;
		
		this.view.getPrecompileCheckButton().removeSelectionListener(
			this.precompileCheckListener
		);
		this.precompileCheckListener = null;
		
		this.view.getServerCheckButton().removeSelectionListener(
			this.serverCheckListener
		);
		this.serverCheckListener = null;
		
		this.view.getServerSelectWidget().removeSelectionListener(
			this.serverSelectListener
		);
		this.serverSelectListener = null;
		
		// The view is cleared only after every listener has been removed, because each removal
		// above still needs its widget getter.
		this.view = null;
		this.controller = null;
		this.settings = null;
		
		super.detach();
	}
	
	// Each bit of flags marks a setting that has changed.
	@Override
	public final void updateFields(
		final Model model,
		final int flags
	) {
		// Notifications from any model other than the attached settings are ignored. Every widget
		// is checked with isDisposed before use, so a notification that arrives while the shell is
		// closing changes nothing.
		if (model == this.settings) {
			if ((flags & 0x1) != 0) {
				final String label = this.settings.getLabel();
				Text labelText;
				if (! (labelText = this.view.getLabelText()).isDisposed()) {
					// A null label shows as an empty field. The home, address, username and
					// password branches below use the same rule.
					if (label != null) {
						labelText.setText(label);
					} else {
						labelText.setText("");
					}
				}
			}
			if ((flags & 0x2) != 0) {
				final String backend = this.settings.getBackend();
				Combo backendCombo;
				if (! (backendCombo = this.view.getBackendCombo()).isDisposed()) {
					// The combo item equal to the backend name is selected by position. setText
					// then puts the name into the combo, whether or not it matched an item.
					if (backend != null) {
						int index = 0;
						for (String item : backendCombo.getItems()) {
							if (item.equals(backend)) {
								backendCombo.select(index);
								break;
							}
							index++;
						}
						backendCombo.setText(backend);
					} else {
						// With no backend set and the combo holding exactly one item, the two
						// backendOptions entries are appended. Index 0 is then selected, so the
						// combo falls back to its first item.
						if (backendCombo.getItemCount() == 1) {
							for (String opt : backendOptions) {
								backendCombo.add(opt);
							}
						}
						backendCombo.select(0);
					}
				}
			}
			if ((flags & 0x4) != 0) {
				final String home = this.settings.getHome();
				Text homeText;
				if (! (homeText = this.view.getHomeText()).isDisposed()) {
					if (home != null) {
						homeText.setText(home);
					} else {
						homeText.setText("");
					}
				}
			}
			if ((flags & 0x8) != 0) {
				final String mode = this.settings.getMode();
				Button btnLocal = this.view.getLocalButton();
				Button btnRemote = this.view.getRemoteButton();
				// The mode branch hides the address and credential rows and disables the browse,
				// filter and refresh buttons. The 0x20 branch runs after it and shows or enables
				// them again for the current connection mode, so when both bits are set the final
				// visibility is decided there.
				this.hideControl("lblAddress");
				this.hideControl("txtAddress");
				this.hideControl("lblUsername");
				this.hideControl("txtUsername");
				this.hideControl("lblPassword");
				this.hideControl("txtPassword");
				this.hideControl("butAppBrowse");
				this.disableControl("butAppFilter");
				this.disableControl("butAppRefresh");
				this.disableControl("butServerBrowse");
				this.disableControl("butServerFilter");
				this.disableControl("butServerRefresh");
				// Both radio buttons are cleared first. A mode other than "Local" or "Remote", or
				// a null mode, leaves neither selected.
				if (! (btnLocal.isDisposed() || btnRemote.isDisposed())) {
					btnLocal.setSelection(false);
					btnRemote.setSelection(false);
					if (mode != null) {
						if (mode.equals("Local")) {
							btnLocal.setSelection(true);
						} else if (mode.equals("Remote")) {
							btnRemote.setSelection(true);
						}
					}
				}
			}
			if ((flags & 0x20) != 0) {
				final int connectionMode = this.settings.getConnectionMode();
				final String mode = this.settings.getMode();
				Combo modeCombo;
				if (! (modeCombo = this.view.getModeCombo()).isDisposed()) {
					// The mode combo is rebuilt on every update. A connection mode of -1 or a null
					// mode leaves it empty and skips every show and enable call.
					modeCombo.removeAll();
					if (connectionMode != -1 && mode != null) {
						this.showControl("lblMode");
						this.showControl("cmbMode");
						this.enableControl("butServerBrowse");
						// The combo lists the modes that ConnectionModes returns for the current
						// mode string. The entry whose value equals the stored connection mode is
						// selected by position.
						int[] modeList = ConnectionModes.getModes(mode);
						for (int i = 0; i < modeList.length; i++) {
							modeCombo.add(ConnectionModes.getModeName(modeList[i]));
							if (connectionMode == modeList[i]) {
								modeCombo.select(i);
							}
						}
						// With connection mode 1, only a remote mode shows the address row, and
						// the app filter and refresh buttons are enabled. With any other mode the
						// app browse button is shown, and a remote mode also shows the username
						// and password rows.
						if (connectionMode == 1) {
							if (mode.equals("Remote")) {
								this.showControl("lblAddress");
								this.showControl("txtAddress");
							}
							this.enableControl("butAppFilter");
							this.enableControl("butAppRefresh");
						} else {
							this.showControl("butAppBrowse");
							if (mode.equals("Remote")) {
								this.showControl("lblAddress");
								this.showControl("txtAddress");
								this.showControl("lblUsername");
								this.showControl("txtUsername");
								this.showControl("lblPassword");
								this.showControl("txtPassword");
							}
						}
					}
				}
			}
			if ((flags & 0x10) != 0) {
				final String address = this.settings.getAddress();
				Text addressText;
				if (! (addressText = this.view.getAddressText()).isDisposed()) {
					if (address != null) {
						addressText.setText(address);
					} else {
						addressText.setText("");
					}
				}
			}
			if ((flags & 0x40) != 0) {
				final String username = this.settings.getUsername();
				Text usernameText;
				if (! (usernameText = this.view.getUsernameText()).isDisposed()) {
					if (username != null) {
						usernameText.setText(username);
					} else {
						usernameText.setText("");
					}
				}
			}
			if ((flags & 0x80) != 0) {
				final String password = this.settings.getPassword();
				Text passwordText;
				if (! (passwordText = this.view.getPasswordText()).isDisposed()) {
					if (password != null) {
						passwordText.setText(password);
					} else {
						passwordText.setText("");
					}
				}
			}
			if ((flags & 0x100) != 0) {
				String appPath = this.settings.getAppPath();
				Text appPathText = this.view.getAppPathText();
				Tree appTree = this.view.getAppTree();
				if (! (appPathText.isDisposed() || appTree.isDisposed())) {
					// The path field and the app tree are cleared first. An empty or null app path
					// therefore leaves both blank and the filter buttons as the mode branches set
					// them.
					appPathText.setText("");
					appTree.removeAll();
					if (appPath != null && appPath.length() > 0) {
						this.enableControl("butAppFilter");
						this.enableControl("butAppRefresh");
						if (! appPathText.getText().equals(appPath)) {
							// Show the path relative to the base directory
							if (appPath.startsWith(
								this.settings.getBaseDirectory()
							)) {
								appPathText.setText(
									appPath.replace(
										this.settings.getBaseDirectory() + File.separator, ""
									)
								);
							} else {
								appPathText.setText(appPath);
							}
						}
					}
				}
			}
			// The 0x400 bit only empties the app tree. Rebuilding it is left to the 0x8000 branch.
			if ((flags & 0x400) != 0) {
				Tree appTree;
				if (! (appTree = this.view.getAppTree()).isDisposed()) {
					appTree.removeAll();
				}
			}
			if ((flags & 0x200) != 0) {
				String serverPath = this.settings.getServerPath();
				Text serverPathText = this.view.getServerPathText();
				Tree serverTree = this.view.getServerTree();
				if (! (serverPathText.isDisposed() || serverTree.isDisposed())) {
					serverPathText.setText("");
					serverTree.removeAll();
					if (serverPath != null && serverPath.length() > 0) {
						this.enableControl("butServerFilter");
						this.enableControl("butServerRefresh");
						// Same rule as the app path: a path under the base directory loses its
						// base directory prefix and the separator that follows it.
						if (! serverPathText.getText().equals(serverPath)) {
							if (serverPath.startsWith(
								this.settings.getBaseDirectory()
							)) {
								serverPathText.setText(
									serverPath.replace(
										this.settings.getBaseDirectory() + File.separator, ""
									)
								);
							} else {
								serverPathText.setText(serverPath);
							}
						}
					}
				}
			}
			if ((flags & 0x800) != 0) {
				Tree serverTree;
				if (! (serverTree = this.view.getServerTree()).isDisposed()) {
					serverTree.removeAll();
				}
			}
			if ((flags & 0x1000) != 0) {
				Tree appTree = this.view.getAppTree();
				Tree serverTree = this.view.getServerTree();
				LinkedList<String> highlights = this.settings.getHighlights();
				// All old backgrounds in both trees are cleared before any new highlight is
				// applied, so a value removed from the list loses its red background. Selection
				// and layout are reset only when a list exists.
				if (! appTree.isDisposed() && ! serverTree.isDisposed()) {
					clearHighlights(appTree.getItems());
					clearHighlights(serverTree.getItems());
					if (highlights != null) {
						for (String value : highlights) {
							if (value != null) {
								highlightMatches(value, appTree.getItems());
								highlightMatches(value, serverTree.getItems());
							}
						}
						appTree.deselectAll();
						appTree.layout();
						serverTree.deselectAll();
						serverTree.layout();
					}
				}
			}
			if ((flags & 0x2000) != 0) {
				final boolean precompile = this.settings.isPrecompile();
				Button btnPrecompile;
				if (! (btnPrecompile = this.view.getPrecompileCheckButton()).isDisposed()) {
					btnPrecompile.setSelection(precompile);
					// A true flag shows the precompile label and check button. False only clears
					// the check and leaves their visibility unchanged.
					if (precompile) {
						this.showControl("lblPrecompile");
						this.showControl("butPrecompile");
					}
				}
			}
			if ((flags & 0x4000) != 0) {
				final boolean server = this.settings.isServer();
				Button btnServer;
				if (! (btnServer = this.view.getServerCheckButton()).isDisposed()) {
					btnServer.setSelection(server);
					if (server) {
						this.view.getServerPanel().setVisible(true);
					} else {
						this.view.getServerPanel().setVisible(false);
					}
					// The whole shell is laid out again with changed and all flags set, so the
					// space of the server panel is given or taken back when its visibility flips.
					this.view.getContainer().getShell().layout(true, true);
				}
			}
			if ((flags & 0x8000) != 0) {
				boolean filtered = this.settings.isAppFilterEnabled();
				Button btnAppFilter = this.view.getAppFilterButton();
				Tree appTree = this.view.getAppTree();
				if (! btnAppFilter.isDisposed()) {
					btnAppFilter.setSelection(filtered);
					// The saved app selections are applied to the app root before the tree is
					// built, so populateTree reads the node state after they are applied. This
					// runs only while the filter button exists, whereas the tree is rebuilt
					// whenever the tree itself exists.
					this.controller.applySelections(
						this.settings.getAppRoot(),
						this.settings.getAppSelections(),
						this.settings.getAppPath()
					);
				}
				if (! appTree.isDisposed()) {
					this.populateTree(appTree, this.settings.getAppRoot(), filtered);
				}
			}
			if ((flags & 0x10000) != 0) {
				boolean filtered = this.settings.isServerFilterEnabled();
				Button btnServerFilter = this.view.getServerFilterButton();
				Tree serverTree = this.view.getServerTree();
				if (! btnServerFilter.isDisposed()) {
					btnServerFilter.setSelection(filtered);
					// Same order as the app branch, using the server root, the server selections
					// and the server path.
					this.controller.applySelections(
						this.settings.getServerRoot(),
						this.settings.getServerSelections(),
						this.settings.getServerPath()
					);
				}
				if (! serverTree.isDisposed()) {
					this.populateTree(serverTree, this.settings.getServerRoot(), filtered);
				}
			}
		}
	}
	
	// When filtered is set, only nodes with changes or additions are shown.
	void populateTree(
		final Tree tree,
		final HierarchyNode node,
		final boolean filtered
	) {
		// The tree is always emptied first. When filtered is true and the root has no change or
		// addition anywhere, the tree stays empty.
		tree.removeAll();
		if (node != null) {
			if (! filtered
			|| node.containsChanges()
			|| node.isChanged()
			|| node.containsNew()
			|| node.isNew()) {
				String title = node.getName();
				TreeItem rootItem = new TreeItem(tree, SWT.NONE);
				rootItem.setText(title);
				rootItem.setData(node);
				rootItem.setImage(
					ImageRegistry.getImage("icons/folder.png")
				);
				rootItem.setChecked(node.isChecked());
				rootItem.setGrayed(node.isGrayed());
				// If a node has both a target and a source, the source text is set last and wins,
				// for example "lib <- origin".
				if (node.getTarget() != null) {
					rootItem.setText(title + " -> " + node.getTarget());
				}
				if (node.getSource() != null) {
					rootItem.setText(title + " <- " + node.getSource());
				}
				// The colours are set in sequence, so the last matching one stays: changes (blue)
				// override new entries (dark green), which override read-only (dark gray).
				if (node.isReadOnly()) {
					rootItem.setForeground(
						Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY)
					);
				}
				if (node.containsNew()) {
					rootItem.setForeground(
						Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN)
					);
				}
				if (node.isNew()) {
					rootItem.setForeground(
						Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN)
					);
				}
				if (node.containsChanges() || node.isChanged()) {
					rootItem.setForeground(
						Display.getDefault().getSystemColor(SWT.COLOR_BLUE)
					);
				}
				// Children are added before updateCheckState runs, because that method counts the
				// check marks of child items. The root is always expanded.
				this.addChildItems(rootItem, node, filtered);
				this.updateCheckState(rootItem);
				rootItem.setExpanded(true);
			}
		}
	}
	
	// Adds folders first (sorted), then files.
	private void addChildItems(
		final TreeItem parent,
		final HierarchyNode node,
		final boolean filtered
	) {
		HierarchyNode[] children;
		if ((children = node.getChildren()) != null) {
			// Arrays.asList writes through to the array, so sorting the list also reorders
			// children. The second loop below therefore visits files in the same sorted order.
			List<HierarchyNode> list = Arrays.asList(children);
			Collections.sort(list, new TreeNodeOrder(this));
			for (HierarchyNode child : list) {
				// The same filter as the root applies to each folder: with filtered set, a
				// folder is added only if it or something below it is changed or new.
				if (child.isFolder() && (! filtered
				|| child.containsChanges()
				|| child.isChanged()
				|| child.containsNew()
				|| child.isNew())) {
					String title = child.getName();
					TreeItem item = new TreeItem(parent, SWT.NONE);
					item.setText(title);
					item.setData(child);
					item.setImage(
						ImageRegistry.getImage("icons/folder.png")
					);
					item.setChecked(child.isChecked());
					item.setGrayed(child.isGrayed());
					if (child.getTarget() != null) {
						item.setText(title + " -> " + child.getTarget());
					}
					if (child.getSource() != null) {
						item.setText(title + " <- " + child.getSource());
					}
					if (child.isReadOnly()) {
						item.setForeground(
							Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY)
						);
					}
					if (child.containsNew()) {
						item.setForeground(
							Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN)
						);
					}
					if (child.isNew()) {
						item.setForeground(
							Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN)
						);
					}
					if (child.containsChanges() || child.isChanged()) {
						item.setForeground(
							Display.getDefault().getSystemColor(SWT.COLOR_BLUE)
						);
					}
					// The subtree is built first so updateCheckState can count the child check
					// marks. A folder that ends fully checked (checked and not grayed) is expanded
					// along with its parent.
					this.addChildItems(
						item,
						child,
						filtered
					);
					this.updateCheckState(item);
					if (item.getChecked() && ! item.getGrayed()) {
						item.setExpanded(true);
						parent.setExpanded(true);
					}
				}
			}
			for (HierarchyNode child : children) {
				if (child.isFile() && (! filtered
				|| child.containsChanges()
				|| child.isChanged()
				|| child.containsNew()
				|| child.isNew())) {
					String title = child.getName();
					TreeItem item = new TreeItem(parent, SWT.NONE);
					item.setText(title);
					item.setData(child);
					item.setChecked(child.isChecked());
					item.setGrayed(child.isGrayed());
					if (child.getTarget() != null) {
						item.setText(title + " -> " + child.getTarget());
					}
					if (child.getSource() != null) {
						item.setText(title + " <- " + child.getSource());
					}
					if (child.isReadOnly()) {
						item.setForeground(
							Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY)
						);
					}
					if (child.containsNew()) {
						item.setForeground(
							Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN)
						);
					}
					if (child.isNew()) {
						item.setForeground(
							Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN)
						);
					}
					if (child.containsChanges() || child.isChanged()) {
						item.setForeground(
							Display.getDefault().getSystemColor(SWT.COLOR_BLUE)
						);
					}
					// A file has no children, so its own node state decides the check. A fully
					// checked file expands its parent folder.
					if (child.isChecked() && ! child.isGrayed()) {
						parent.setExpanded(true);
					}
				}
			}
		}
	}
	
	/**
	 * Every descendant, not only the direct children, gets the same check state. Checked
	 * descendants are also grayed and unchecked ones are ungrayed.
	 */
	void setCheckedRecursive(
		final TreeItem parentItem,
		final boolean state
	) {
		for (TreeItem item : parentItem.getItems()) {
			item.setChecked(state);
			if (state) {
				item.setGrayed(true);
			} else {
				item.setGrayed(false);
			}
			this.setCheckedRecursive(item, state);
		}
	}
	
	// Derives each item's check state from its children, walking up towards the root.
	void updateCheckState(final TreeItem item) {
		TreeItem current = item;
		// Tree.indexOf searches only top-level items, so a nested item gives -1 and is processed.
		// The walk stops at the tree's first top-level item, at an item without HierarchyNode
		// data, or when getParentItem returns null above a root.
		while (current != null) {
			if (current.getParent().indexOf(current) != 0) {
				if (current.getData() instanceof HierarchyNode) {
					HierarchyNode node = (HierarchyNode) current.getData();
					int checkedCount = 0;
					if (current != null) {
						for (TreeItem child : current.getItems()) {
							if (child.getChecked()) {
								checkedCount++;
							}
						}
					}
					if (current != null) {
						// With 3 child items: none checked clears both flags; 2 checked gives
						// checked and grayed; all 3 checked gives checked, and the grayed-child
						// count below may gray it again.
						if (checkedCount == 0) {
							current.setChecked(false);
							current.setGrayed(false);
						} else if (checkedCount == current.getItemCount()) {
							current.setChecked(true);
							current.setGrayed(false);
							int grayedCount = 0;
							if (current != null) {
								for (TreeItem child : current.getItems()) {
									if (child.getChecked() && child.getGrayed()) {
										grayedCount++;
									}
								}
							}
							// If every child is checked and grayed, and the node contains changes
							// and its path is a key in the app or server selections, the item
							// stays ungrayed. For example, 3 grayed children out of 3 under a
							// selected path stay ungrayed, while 1 grayed child out of 3 always
							// grays the parent.
							if (grayedCount > 0) {
								if (node.containsChanges() && grayedCount == current.getItemCount()) {
									String path = node.getPath();
									if (this.settings.getAppSelections().containsKey(path)) {
										current.setGrayed(false);
									} else if (this.settings.getServerSelections().containsKey(path)) {
										current.setGrayed(false);
									} else {
										current.setGrayed(true);
									}
								} else {
									current.setGrayed(true);
								}
							}
						} else if (checkedCount < current.getItemCount()) {
							current.setChecked(true);
							current.setGrayed(true);
						}
					}
					current = current.getParentItem();
				} else {
					current = null;
				}
			} else {
				current = null;
			}
		}
	}
	
	// Checks or unchecks the changed, writable files directly below parentItem.
	void checkChangedFiles(
		final TreeItem parentItem,
		final boolean state,
		final LinkedHashMap selections
	) {
		// Only direct children are visited. Folders, unchanged files and read-only files keep
		// their check state, and items without HierarchyNode data are skipped.
		for (TreeItem item : parentItem.getItems()) {
			if (item.getData() instanceof HierarchyNode) {
				HierarchyNode data = (HierarchyNode) item.getData();
				if (data.isFile() && data.isChanged() && ! data.isReadOnly()) {
					item.setChecked(state);
					String title = data.getName();
					if (state) {
						// Checking registers the node with the controller in the given selection
						// map and shows its target if one is set. Unchecking clears the node's
						// target, restores the plain name and removes the selection.
						this.controller.addSelection(selections, data);
						if (data.getTarget() != null) {
							item.setText(title + " -> " + data.getTarget());
						}
					} else {
						data.setTarget(null);
						item.setText(title);
						this.controller.removeSelection(selections, data);
					}
				}
			}
		}
	}
	
	/**
	 * Looks only at direct children and is true when at least one is a changed, writable file. A
	 * null node, a null child array or an empty child array gives false.
	 */
	boolean hasChangedFiles(final HierarchyNode node) {
		if (node != null && node.getChildren() != null && node.getChildren().length > 0) {
			for (HierarchyNode child : node.getChildren()) {
				if (child.isFile() && child.isChanged() && ! child.isReadOnly()) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	private void highlightMatches(
		final String value,
		final TreeItem[] items
	) {
		if (items != null) {
			for (TreeItem item : items) {
				// Only fully checked items (checked and not grayed) whose node key equals value
				// get a red background. The recursion below still walks every child, including
				// those of unchecked items.
				if (item.getChecked() && ! item.getGrayed()) {
					if (item.getData() instanceof HierarchyNode) {
						HierarchyNode node = (HierarchyNode) item.getData();
						String key = node.getKey();
						if (key.equals(value)) {
							item.setBackground(
								Display.getDefault().getSystemColor(
									SWT.COLOR_RED
								)
							);
							item.getParent().showItem(item);
						}
					}
				}
				highlightMatches(value, item.getItems());
			}
		}
	}
	
	private void clearHighlights(final TreeItem[] items) {
		if (items != null) {
			for (TreeItem item : items) {
				// A null background returns each item to the tree's default colour, all the way
				// down the item hierarchy.
				item.setBackground(null);
				clearHighlights(item.getItems());
			}
		}
	}
	
	@Override
	protected final Control findControl(final String field) {
		if (field.equals("lblMode")) {
			return this.view.getModeLabel();
		} else if (field.equals("cmbMode")) {
			return this.view.getModeCombo();
		} else if (field.equals("lblAddress")) {
			return this.view.getAddressLabel();
		} else if (field.equals("txtAddress")) {
			return this.view.getAddressText();
		} else if (field.equals("lblUsername")) {
			return this.view.getUsernameLabel();
		} else if (field.equals("txtUsername")) {
			return this.view.getUsernameText();
		} else if (field.equals("lblPassword")) {
			return this.view.getPasswordLabel();
		} else if (field.equals("txtPassword")) {
			return this.view.getPasswordText();
		} else if (field.equals("butAppBrowse")) {
			return this.view.getAppBrowseButton();
		} else if (field.equals("butAppFilter")) {
			return this.view.getAppFilterButton();
		} else if (field.equals("butAppRefresh")) {
			return this.view.getAppRefreshButton();
		} else if (field.equals("butServerBrowse")) {
			return this.view.getServerBrowseButton();
		} else if (field.equals("butServerFilter")) {
			return this.view.getServerFilterButton();
		} else if (field.equals("butServerRefresh")) {
			return this.view.getServerRefreshButton();
		} else if (field.equals("lblPrecompile")) {
			return this.view.getPrecompileLabel();
		} else if (field.equals("butPrecompile")) {
			return this.view.getPrecompileCheckButton();
		} else if (field.equals("lblServer")) {
			return this.view.getServerLabel();
		} else if (field.equals("butServer")) {
			return this.view.getServerCheckButton();
		}
		return null;
	}
	
	/**
	 * The listener fields hold the instances registered by attach so detach can remove them. Each
	 * one is null while the page is detached.
	 */
	private Listener labelModifyListener;
	
	private SelectionListener backendSelectListener;
	
	private Listener homeModifyListener;
	
	private SelectionListener homeBrowseListener;
	
	private SelectionListener localRadioListener;
	
	private SelectionListener remoteRadioListener;
	
	private SelectionListener modeComboListener;
	
	private Listener addressModifyListener;
	
	private Listener usernameModifyListener;
	
	private Listener passwordModifyListener;
	
	private SelectionListener appBrowseListener;
	
	private SelectionListener appFilterListener;
	
	private SelectionListener appRefreshListener;
	
	private SelectionListener appTreeSelectListener;
	
	private SelectionListener serverBrowseListener;
	
	private SelectionListener serverFilterListener;
	
	private SelectionListener serverRefreshListener;
	
	private SelectionListener serverTreeSelectListener;
	
	private MenuDetectListener appTreeMenuListener;
	
	private MenuDetectListener serverTreeMenuListener;
	
	private SelectionListener precompileListener;
	
	private SelectionListener precompileOptionListener;
	
	private SelectionListener precompileButtonListener;
	
	private SelectionListener serverOptionListener;
	
	private SelectionListener serverButtonListener;
	
	private SelectionListener serverAddListener;
	
	private SelectionListener serverRemoveListener;
	
	private SelectionListener serverEditListener;
	
	private SelectionListener precompileCheckListener;
	
	private SelectionListener serverCheckListener;
	
	private SelectionListener serverSelectListener;
	
	/**
	 * Backend names appended by the 0x2 branch of updateFields when no backend is set and the
	 * combo holds exactly one item.
	 */
	private static String[] backendOptions = {
		"Java",
		"Net"
	};
	
}
