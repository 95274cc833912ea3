/*
 * Describes one library row through plain fields with getters and setters; its content tree stays
 * null until PairingController.readTrees reads it from the path.
 */
package jaltaria.model.project;

import jaltaria.model.data.ContentNode;

/**
 * A library of the project: an application (kind 1, excluded 8), reference (2, excluded 16)
 * or system library (4, excluded 32). The pairing panel shows it as a row.
 */
public class Candidate {
    private String name;
    private String path;
    private boolean include;
    private String ignorePattern;
    /**
     * The kind decides the side in PairingController.update: 1 and 8 go right, 2 and 16 go left,
     * and any other value puts the row on neither side.
     */
    private int kind;
    private String directory;
    /**
     * PairingController.load numbers the application rows first and the reference rows after them,
     * starting at 0.
     */
    private int order;
    private boolean highlighted;
    private ContentNode tree;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isInclude() {
        return include;
    }

    public void setInclude(boolean include) {
        this.include = include;
    }

    public String getIgnorePattern() {
        return ignorePattern;
    }

    public void setIgnorePattern(String ignorePattern) {
        this.ignorePattern = ignorePattern;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public ContentNode getTree() {
        return tree;
    }

    public void setTree(ContentNode tree) {
        this.tree = tree;
    }

    /**
     * Prefers the directory and falls back to the path when no directory was set.
     */
    public String getDetail() {
        return directory != null ? directory : path;
    }
}
