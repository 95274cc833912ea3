package jaltaria.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The widgets of one page, created in one container under the given parent.
 */
public abstract class ViewContext {
    private final Composite container;

    protected ViewContext(Composite parent) {
        container = new Composite(parent, SWT.NONE);
    }

    public Composite getContainer() {
        return container;
    }
}
