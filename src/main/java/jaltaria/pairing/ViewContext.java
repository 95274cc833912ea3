package jaltaria.pairing;

import org.eclipse.swt.widgets.Composite;

/** The widgets of a pairing page. */
public abstract class ViewContext extends jaltaria.ui.ViewContext {
    protected ViewContext(Composite parent) {
        super(parent);
    }
}
