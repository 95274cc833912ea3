/*
 * Declares the project-file service used by the pages. A ProjectConfig is loaded, updated, saved
 * or written out as an instrumented project, and is validated per pane into a caller-supplied list
 * of collisions.
 */
package jaltaria.processor.project;

import jaltaria.model.build.BuildSettings;
import jaltaria.model.info.ProjectInfo;
import jaltaria.model.instrumentation.InstrumentationSettings;
import jaltaria.model.project.ProjectConfig;
import jaltaria.model.run.RunSettings;

import java.util.LinkedList;

/**
 * Reads, writes and validates a project file and converts its config to and from the settings
 * objects of the pages.
 */
public interface ProjectProcessor {
    void saveProject(ProjectConfig projectConfig);

    ProjectConfig loadProject(String path);

    void updateProject(ProjectConfig projectConfig);

    String writeInstrumentedProject(ProjectConfig projectConfig, boolean instrumentLibraries);

    String validate(ProjectConfig projectConfig, String paneName, LinkedList<String> collisions);

    ProjectInfo toProjectInfo(ProjectConfig projectConfig);

    /**
     * Project info, run settings and build settings each have a to method that builds the object
     * from a config and an apply method that writes it back.
     */
    RunSettings toRunSettings(ProjectConfig projectConfig);

    BuildSettings toBuildSettings(ProjectConfig projectConfig);

    InstrumentationSettings toInstrumentationSettings(ProjectConfig projectConfig);

    void applyProjectInfo(ProjectConfig projectConfig, ProjectInfo projectInfo);

    void applyRunSettings(ProjectConfig projectConfig, RunSettings runSettings);

    void applyBuildSettings(ProjectConfig projectConfig, BuildSettings buildSettings);
}
