/*
 * Holds the connection page's state. Its fields are package-private and only ConnectionController,
 * in the same package, writes them, while the page reads them through the getters. Events go out
 * through Model.fire with the bits listed below. The getters return the held lists and maps
 * themselves, and the controller's selection methods change those maps in place.
 */
package jaltaria.model.connection;

import jaltaria.model.Model;
import jaltaria.model.core.HierarchyNode;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * The connection pane of a project. Bits: 0x1 label, 0x2 backend, 0x4 home, 0x8 Local/Remote,
 * 0x10 address, 0x20 connection mode, 0x40 user, 0x80 password, 0x100/0x200 app/server path,
 * 0x400/0x800 app/server tree cleared, 0x1000 highlights, 0x2000 precompile, 0x4000 server,
 * 0x8000/0x10000 app/server tree and filter.
 */
public class ConnectionSettings extends Model {
    String label;
    String backend;
    String home;
    String mode;
    /**
     * -1 means no connection mode; setMode also uses it when the new type offers none.
     */
    int connectionMode = -1;
    String address;
    String username;
    String password;
    String appPath;
    String serverPath;
    /**
     * Empty until load sets the project's directory or the working directory.
     */
    String baseDirectory = "";
    /**
     * File names painted red; setHighlights replaces the list with a copy.
     */
    LinkedList<String> highlights = new LinkedList<>();
    boolean precompile;
    boolean server;
    boolean appFilterEnabled;
    boolean serverFilterEnabled;
    /**
     * Rebuilt by rescan; null while the matching path is unset or not a folder.
     */
    HierarchyNode appRoot;
    HierarchyNode serverRoot;
    /**
     * Keys are paths relative to the root and values their targets; insertion order is kept and
     * written back in that order by store.
     */
    LinkedHashMap<String, String> appSelections = new LinkedHashMap<>();
    LinkedHashMap<String, String> serverSelections = new LinkedHashMap<>();

    public String getLabel() {
        return label;
    }

    public String getBackend() {
        return backend;
    }

    public String getHome() {
        return home;
    }

    /** "Local" or "Remote". */
    public String getMode() {
        return mode;
    }

    public int getConnectionMode() {
        return connectionMode;
    }

    public String getAddress() {
        return address;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAppPath() {
        return appPath;
    }

    public String getServerPath() {
        return serverPath;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public LinkedList<String> getHighlights() {
        return highlights;
    }

    public boolean isPrecompile() {
        return precompile;
    }

    public boolean isServer() {
        return server;
    }

    public boolean isAppFilterEnabled() {
        return appFilterEnabled;
    }

    public boolean isServerFilterEnabled() {
        return serverFilterEnabled;
    }

    public HierarchyNode getAppRoot() {
        return appRoot;
    }

    public HierarchyNode getServerRoot() {
        return serverRoot;
    }

    public LinkedHashMap<String, String> getAppSelections() {
        return appSelections;
    }

    public LinkedHashMap<String, String> getServerSelections() {
        return serverSelections;
    }
}
