package jaltaria.model.instrumentation;

import jaltaria.model.info.ProjectInfo;

/**
 * The project and instrumentor settings an instrumentation run works with.
 */
public class InstrumentationSettings {
    private ProjectInfo projectInfo;
    private InstrumentorSettings instrumentorSettings;

    public void setProjectInfo(ProjectInfo projectInfo) {
        this.projectInfo = projectInfo;
    }

    public void setInstrumentorSettings(InstrumentorSettings instrumentorSettings) {
        this.instrumentorSettings = instrumentorSettings;
    }
}
