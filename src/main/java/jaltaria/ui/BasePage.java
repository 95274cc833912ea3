package jaltaria.ui;

import jaltaria.model.Controller;
import jaltaria.model.Model;

import org.eclipse.swt.widgets.Control;

/**
 * A page joined to its model, controller and widgets. attach registers the page with the model,
 * detach undoes it; the control helpers find a widget by id and leave missing or disposed ones
 * alone.
 */
public abstract class BasePage {
    private Model attachedModel;

    public void attach(Model model, Controller controller, ViewContext view) {
        attachedModel = model;
        model.addListener(this);
    }

    public void detach() {
        if (attachedModel != null)
            attachedModel.removeListener(this);
        attachedModel = null;
    }

    public void activate() {
    }

    protected abstract Control findControl(String id);

    private Control liveControl(String id) {
        Control control = findControl(id);
        return control == null || control.isDisposed() ? null : control;
    }

    protected void enableControl(String id) {
        Control control = liveControl(id);
        if (control != null)
            control.setEnabled(true);
    }

    protected void disableControl(String id) {
        Control control = liveControl(id);
        if (control != null)
            control.setEnabled(false);
    }

    protected void showControl(String id) {
        Control control = liveControl(id);
        if (control != null)
            control.setVisible(true);
    }

    protected void hideControl(String id) {
        Control control = liveControl(id);
        if (control != null)
            control.setVisible(false);
    }
}
