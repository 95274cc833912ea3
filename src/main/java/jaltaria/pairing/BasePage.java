package jaltaria.pairing;

import jaltaria.model.Controller;
import jaltaria.model.Model;

/** A pairing page: bind and unbind join it to and part it from its model, controller and view. */
public abstract class BasePage extends jaltaria.ui.BasePage {
    public void bind(Model model, Controller controller, ViewContext view) {
        attach(model, controller, view);
    }

    public void unbind() {
        detach();
    }

    public abstract void setControlText(String name, String value);
}
