/*
 * Holds the connection side of a project as a plain bean. ConnectionController.load reads it and
 * store writes it, while Main.apply sets its URL from the run settings before
 * ProjectFileProcessor.applyProjectInfo copies it into the project. Getters return the held maps
 * themselves, and the map setters keep the map they are given.
 */
package jaltaria.model.info;

import jaltaria.model.instrumentation.InstrumentorSettings;
import java.util.LinkedHashMap;

/**
 * The project's connection pane: identity, connection and the roots with their mappings.
 */
public class ProjectInfo {
    /**
     * Read by ConnectionController.load, which falls back to the working directory when this is
     * null; store does not write it.
     */
    private String directory;
    private String name;
    /**
     * Main.apply sets this from the run settings just before the pane is applied to the project.
     */
    private String url;
    private String type;
    private String connectionType;
    private String address;
    /**
     * -1 is the unset value, the same as ConnectionSettings uses.
     */
    private int mode = -1;
    private String user;
    private String password;
    private String appRoot;
    /**
     * ConnectionController neither loads nor stores the work root, its mappings or its flag.
     */
    private String workRoot;
    private String serverRoot;
    /**
     * Shown and edited on the connection page as home.
     */
    private String mainRoot;
    /**
     * Only a setter exists for this.
     */
    private String mainKind;
    /**
     * ConnectionController.store replaces these maps with copies of the page's selections; the
     * keys are relative paths and the values are targets.
     */
    private LinkedHashMap<String, String> appMappings = new LinkedHashMap<>();
    private LinkedHashMap<String, String> workMappings = new LinkedHashMap<>();
    private LinkedHashMap<String, String> serverMappings = new LinkedHashMap<>();
    /**
     * ConnectionController neither loads nor stores the main mappings.
     */
    private LinkedHashMap<String, String> mainMappings = new LinkedHashMap<>();
    private boolean workEnabled;
    /**
     * Loaded as the page's server flag and stored from it.
     */
    private boolean serverEnabled;
    /**
     * There is no setter, so this object stays the same for the life of the info.
     */
    private InstrumentorSettings instrumentorSettings = new InstrumentorSettings();

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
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

    public String getServerRoot() {
        return serverRoot;
    }

    public void setServerRoot(String serverRoot) {
        this.serverRoot = serverRoot;
    }

    public String getMainRoot() {
        return mainRoot;
    }

    public void setMainRoot(String mainRoot) {
        this.mainRoot = mainRoot;
    }

    public void setMainKind(String mainKind) {
        this.mainKind = mainKind;
    }

    public LinkedHashMap<String, String> getAppMappings() {
        return appMappings;
    }

    public void setAppMappings(LinkedHashMap<String, String> appMappings) {
        this.appMappings = appMappings;
    }

    public void setWorkMappings(LinkedHashMap<String, String> workMappings) {
        this.workMappings = workMappings;
    }

    public LinkedHashMap<String, String> getServerMappings() {
        return serverMappings;
    }

    public void setServerMappings(LinkedHashMap<String, String> serverMappings) {
        this.serverMappings = serverMappings;
    }

    public LinkedHashMap<String, String> getMainMappings() {
        return mainMappings;
    }

    public void setMainMappings(LinkedHashMap<String, String> mainMappings) {
        this.mainMappings = mainMappings;
    }

    public boolean isWorkEnabled() {
        return workEnabled;
    }

    public void setWorkEnabled(boolean workEnabled) {
        this.workEnabled = workEnabled;
    }

    public boolean isServerEnabled() {
        return serverEnabled;
    }

    public void setServerEnabled(boolean serverEnabled) {
        this.serverEnabled = serverEnabled;
    }

    public InstrumentorSettings getInstrumentorSettings() {
        return instrumentorSettings;
    }
}
