package jaltaria.model.page;

import jaltaria.model.Model;
import jaltaria.model.tree.TreeNodeModel;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * The run page's state: the application's base URL, page type and folder, the work folder read
 * as a tree against it, the selected work resources and the binaries last downloaded.
 */
public class PageModel extends Model {
    String pageUrl;
    String pageType;
    String appLocation;
    String workPath;
    String workspacePath = System.getProperty("user.home");
    String baseUrl = "";
    boolean filterEnabled;
    LinkedList<String> binaries = new LinkedList<>();
    LinkedHashMap<String, String> selectedResources = new LinkedHashMap<>();
    TreeNodeModel workRoot;
    TreeNodeModel appRoot;

    public String getPageUrl() {
        return pageUrl;
    }

    public String getPageType() {
        return pageType;
    }

    public String getAppLocation() {
        return appLocation;
    }

    public String getWorkPath() {
        return workPath;
    }

    public String getWorkspacePath() {
        return workspacePath;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public LinkedList<String> getBinaries() {
        return binaries;
    }

    public LinkedHashMap<String, String> getSelectedResources() {
        return selectedResources;
    }

    public TreeNodeModel getWorkRoot() {
        return workRoot;
    }

    public TreeNodeModel getAppRoot() {
        return appRoot;
    }
}
