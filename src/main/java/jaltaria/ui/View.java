package jaltaria.ui;

import org.eclipse.swt.widgets.Composite;

/** The widgets of a page that attaches without activation. */
public abstract class View extends ViewContext {
    protected View(Composite parent) {
        super(parent);
    }
}
