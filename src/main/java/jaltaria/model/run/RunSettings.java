/*
 * Holds the run pane's values as plain mutable fields with no checks: strings for where and how
 * the pages run, an int mode, the app and work roots, and two insertion-ordered maps of work and
 * app mappings. Callers fill it through the setters and read it back through the getters.
 */
package jaltaria.model.run;

import java.util.LinkedHashMap;

/**
 * The project's run pane: where the pages run and which work resources are selected.
 */
public class RunSettings {
    private String directory;
    private String type;
    private String url;
    private String connectionType;
    private String address;
    /**
     * Starts at -1 until setMode is called, and no range is checked here.
     */
    private int mode = -1;
    private String user;
    private String password;
    private String appRoot;
    private String workRoot;
    /**
     * Both maps are created empty, so their getters return an empty map rather than null unless
     * setWorkMappings is passed null.
     */
    private LinkedHashMap<String, String> workMappings = new LinkedHashMap<>();
    private LinkedHashMap<String, String> appMappings = new LinkedHashMap<>();

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAppRoot() {
        return appRoot;
    }

    public void setAppRoot(String appRoot) {
        this.appRoot = appRoot;
    }

    public String getWorkRoot() {
        return workRoot;
    }

    public void setWorkRoot(String workRoot) {
        this.workRoot = workRoot;
    }

    public LinkedHashMap<String, String> getWorkMappings() {
        // Returns the live map, not a copy, so a caller's put or remove changes these settings
        // directly.
        return workMappings;
    }

    public void setWorkMappings(LinkedHashMap<String, String> workMappings) {
        this.workMappings = workMappings;
    }

    public LinkedHashMap<String, String> getAppMappings() {
        // There is no setter, so the app mappings change only through the map returned here.
        return appMappings;
    }
}
