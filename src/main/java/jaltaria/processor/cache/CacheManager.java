package jaltaria.processor.cache;

import jaltaria.model.tree.TreeNodeModel;

import java.util.LinkedHashMap;

/**
 * Keeps the selected work resources: each maps a work location to the path it takes in the
 * application, which also becomes the node's target.
 */
public class CacheManager {
    /** Selects node and every entry under it that is not excluded. */
    public void addResource(LinkedHashMap<String, String> resources, TreeNodeModel node) {
        if (node.isExcluded())
            return;
        resources.put(node.getLocation().toString(), node.getPath());
        node.setTarget(node.getPath());
        for (TreeNodeModel child : node.getChildren())
            addResource(resources, child);
    }

    /** Drops node and every entry under it. */
    public void removeResource(LinkedHashMap<String, String> resources, TreeNodeModel node) {
        resources.remove(node.getLocation().toString());
        node.setTarget(null);
        for (TreeNodeModel child : node.getChildren())
            removeResource(resources, child);
    }
}
