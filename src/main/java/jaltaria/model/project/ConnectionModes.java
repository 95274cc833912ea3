package jaltaria.model.project;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * The connection modes of a project: Copy=1, Browse=2, FTPS=4, SFTP=8 and Share=16, -1 for none.
 * Copy and Share work on this machine's file system, Browse, FTPS and SFTP on a remote one.
 */
public final class ConnectionModes {
    private static final int[] LOCAL_MODES = {1, 16};
    private static final int[] REMOTE_MODES = {2, 4, 8};

    private ConnectionModes() {
    }

    public static String getModeName(int mode) {
        switch (mode) {
            case 1: return "Copy";
            case 2: return "Browse";
            case 4: return "FTPS";
            case 8: return "SFTP";
            case 16: return "Share";
            default: return "";
        }
    }

    /** True for no mode (-1) and for the modes that need no user or password. */
    public static boolean isLocal(int mode) {
        return mode == -1 || mode == 1 || mode == 16;
    }

    /** The modes offered for the connection type "Local" or "Remote". */
    public static int[] getModes(String connectionType) {
        return "Remote".equals(connectionType) ? REMOTE_MODES.clone() : LOCAL_MODES.clone();
    }

    /** Colour code 2 is a collision or highlight, red; any other code the default text colour. */
    public static Color getColor(int code) {
        return Display.getDefault().getSystemColor(code == 2 ? SWT.COLOR_RED : SWT.COLOR_LIST_FOREGROUND);
    }
}
