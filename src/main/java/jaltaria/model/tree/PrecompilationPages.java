package jaltaria.model.tree;

/**
 * The ways pages are precompiled: each page requested on its own, or all of them through one
 * precompilation page uploaded into the application, whose name depends on the page type.
 */
public final class PrecompilationPages {
    public static final String SINGLE_REQUESTS = "Single requests";
    public static final String PRECOMPILATION_PAGE = "Precompilation page";

    private PrecompilationPages() {
    }

    /** The page to upload for the given type, or null when none is used. */
    public static String getPageName(String pageType, String precompilationType) {
        if (!PRECOMPILATION_PAGE.equals(precompilationType))
            return null;
        if ("Java".equals(pageType))
            return "precompile.jsp";
        if ("Net".equals(pageType))
            return "precompile.aspx";
        return null;
    }
}
