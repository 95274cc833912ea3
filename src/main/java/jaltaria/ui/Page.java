package jaltaria.ui;

import jaltaria.model.Controller;
import jaltaria.model.Model;

/** A page whose widgets are a View. */
public abstract class Page extends BasePage {
    public void attach(Model model, Controller controller, View view) {
        super.attach(model, controller, view);
    }
}
