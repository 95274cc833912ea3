package jaltaria.model.project;

/**
 * The backends a project can target: "Java" libraries are .jar files and its entry point is the
 * web.xml descriptor; "Net" libraries are .dll files and its entry point is web.config.
 */
public final class Languages {
    private Languages() {
    }

    public static String getLibrarySuffix(String type) {
        if ("Java".equals(type))
            return ".jar";
        if ("Net".equals(type))
            return ".dll";
        return "";
    }

    /** The mapping target that marks the main (entry-point) mapping, or null for an unknown type. */
    public static String getEntryTarget(String type) {
        if ("Java".equals(type))
            return "WEB-INF/web.xml";
        if ("Net".equals(type))
            return "web.config";
        return null;
    }
}
