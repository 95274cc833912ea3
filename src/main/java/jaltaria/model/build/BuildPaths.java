package jaltaria.model.build;

/**
 * The folders that hold the system libraries and the rules.
 */
public class BuildPaths {
    private String librariesPath;
    private String rulesPath;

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
}
