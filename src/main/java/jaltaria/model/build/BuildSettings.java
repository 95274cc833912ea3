/*
 * Holds the build pane's values for one project as a plain bean: versions, three option flags,
 * three library lists and the folders for libraries and rules. Main gets one from
 * ProjectFileProcessor.toBuildSettings, PairingController loads and stores it, and
 * applyBuildSettings writes it back into the project. Its getters return the held array, lists and
 * paths object themselves, so changes made through them change these settings.
 */
package jaltaria.model.build;

import jaltaria.model.project.Candidate;
import java.util.LinkedList;

/**
 * The project's build pane: versions, options and the three library lists.
 */
public class BuildSettings {
    private String language;
    /**
     * Starts as an empty array, never null, until setVersions is called.
     */
    private String[] versions = new String[0];
    private String applicationVersion;
    private String runtimeVersion;
    private boolean auto;
    private boolean order;
    private boolean resolve;
    /**
     * The three library lists start empty, and a setter replaces the whole list.
     */
    private LinkedList<Candidate> applicationLibraries = new LinkedList<>();
    private LinkedList<Candidate> referenceLibraries = new LinkedList<>();
    private LinkedList<Candidate> systemLibraries = new LinkedList<>();
    /**
     * There is no setter, so this object stays the same; callers change the folders through
     * getPaths.
     */
    private BuildPaths paths = new BuildPaths();

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String[] getVersions() {
        return versions;
    }

    public void setVersions(String[] versions) {
        this.versions = versions;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    public void setRuntimeVersion(String runtimeVersion) {
        this.runtimeVersion = runtimeVersion;
    }

    public boolean getAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public boolean getOrder() {
        return order;
    }

    public void setOrder(boolean order) {
        this.order = order;
    }

    public boolean getResolve() {
        return resolve;
    }

    public void setResolve(boolean resolve) {
        this.resolve = resolve;
    }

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

    public BuildPaths getPaths() {
        return paths;
    }
}
