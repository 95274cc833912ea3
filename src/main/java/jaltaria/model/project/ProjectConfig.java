/*
 * Holds the values of one project file as plain fields: text values stay strings as stored, the
 * connection mode is an int that starts at -1, and the four mapping tables and three library lists
 * start empty. Each getter hands back the field itself and each setter stores the reference it is
 * given. A caller that changes a returned map or list therefore changes this config. A null passed
 * to a setter replaces the empty default with null.
 */
package jaltaria.model.project;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * The content of one project file: every value is kept as the file holds it, the mode as its
 * number, -1 when none is set.
 */
public class ProjectConfig {
    private String name;
    private String url;
    private String host;
    private String resource;
    /**
     * The backend name; Languages recognises "Java" and "Net" and gives an empty suffix and a null
     * entry target for anything else.
     */
    private String type;
    private String version;
    private String runtime;
    /**
     * The auto and order flags are strings, not booleans, so whatever text the file holds, null
     * included, is kept unparsed.
     */
    private String auto;
    private String order;
    private String resolve;
    private String original;
    private String instrumented;
    /**
     * The instrumentor's address, port and size are kept as text, like the matching fields of
     * InstrumentorSettings.
     */
    private String instrumentorAddress;
    private String instrumentorPort;
    private String instrumentorSize;
    private String source;
    private String librariesPath;
    private String rulesPath;
    /**
     * ConnectionModes.getModes offers the remote modes only for exactly "Remote"; any other value,
     * null included, gets the local ones.
     */
    private String connectionType;
    private String address;
    /**
     * User and password matter for the remote modes; ConnectionModes.isLocal is true for no mode
     * and for the modes that need neither.
     */
    private String user;
    private String password;
    /**
     * The roots are stored as written and may be relative; nothing in this class resolves them
     * against directory.
     */
    private String appRoot;
    private String workRoot;
    private String serverRoot;
    private String mainRoot;
    private String directory;
    private String fileName;
    /**
     * Starts at -1, which ConnectionModes treats as no mode: isLocal returns true for it and
     * getModeName returns an empty string.
     */
    private int mode = -1;
    /**
     * LinkedHashMap keeps insertion order, so each mapping table iterates in the order its entries
     * were added.
     */
    private LinkedHashMap<String, String> appMappings = new LinkedHashMap<>();
    private LinkedHashMap<String, String> workMappings = new LinkedHashMap<>();
    private LinkedHashMap<String, String> serverMappings = new LinkedHashMap<>();
    private LinkedHashMap<String, String> mainMappings = new LinkedHashMap<>();
    /**
     * Each list holds Candidate rows; their kind field, not the list they sit in, is what
     * PairingController.update uses to sort them to a side.
     */
    private LinkedList<Candidate> applicationLibraries = new LinkedList<>();
    private LinkedList<Candidate> referenceLibraries = new LinkedList<>();
    private LinkedList<Candidate> systemLibraries = new LinkedList<>();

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

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    /**
     * Returns null when the file held no value, since the field has no default.
     */
    public String getAuto() {
        return auto;
    }

    public void setAuto(String auto) {
        this.auto = auto;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getResolve() {
        return resolve;
    }

    public void setResolve(String resolve) {
        this.resolve = resolve;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getInstrumented() {
        return instrumented;
    }

    public void setInstrumented(String instrumented) {
        this.instrumented = instrumented;
    }

    public String getInstrumentorAddress() {
        return instrumentorAddress;
    }

    public void setInstrumentorAddress(String instrumentorAddress) {
        this.instrumentorAddress = instrumentorAddress;
    }

    public String getInstrumentorPort() {
        return instrumentorPort;
    }

    public void setInstrumentorPort(String instrumentorPort) {
        this.instrumentorPort = instrumentorPort;
    }

    public String getInstrumentorSize() {
        return instrumentorSize;
    }

    public void setInstrumentorSize(String instrumentorSize) {
        this.instrumentorSize = instrumentorSize;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLibrariesPath() {
        return librariesPath;
    }

    public void setLibrariesPath(String librariesPath) {
        this.librariesPath = librariesPath;
    }

    public String getRulesPath() {
        return rulesPath;
    }

    public void setRulesPath(String rulesPath) {
        this.rulesPath = rulesPath;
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

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public LinkedHashMap<String, String> getAppMappings() {
        return appMappings;
    }

    /**
     * Stores the given map itself, not a copy, so later changes to that map show through
     * getAppMappings.
     */
    public void setAppMappings(LinkedHashMap<String, String> appMappings) {
        this.appMappings = appMappings;
    }

    public LinkedHashMap<String, String> getWorkMappings() {
        return workMappings;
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

    /**
     * Returns the live list, so adding to it adds a library to this config.
     */
    public LinkedList<Candidate> getApplicationLibraries() {
        return applicationLibraries;
    }

    public void setApplicationLibraries(LinkedList<Candidate> applicationLibraries) {
        this.applicationLibraries = applicationLibraries;
    }

    public LinkedList<Candidate> getReferenceLibraries() {
        return referenceLibraries;
    }

    public void setReferenceLibraries(LinkedList<Candidate> referenceLibraries) {
        this.referenceLibraries = referenceLibraries;
    }

    public LinkedList<Candidate> getSystemLibraries() {
        return systemLibraries;
    }

    public void setSystemLibraries(LinkedList<Candidate> systemLibraries) {
        this.systemLibraries = systemLibraries;
    }
}
