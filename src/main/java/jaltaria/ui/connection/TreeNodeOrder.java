package jaltaria.ui.connection;

import jaltaria.model.core.HierarchyNode;

import java.util.Comparator;

/** Orders the folders of a tree by name, ignoring case. */
public class TreeNodeOrder implements Comparator<HierarchyNode> {
	private final ConnectionPage page;

	public TreeNodeOrder(ConnectionPage page) {
		this.page = page;
	}

	@Override
	public int compare(HierarchyNode first, HierarchyNode second) {
		return first.getName().compareToIgnoreCase(second.getName());
	}
}
