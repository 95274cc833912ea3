package jaltaria.ui.browser;

import jaltaria.model.page.ConnectionListener;

/** A browser page listening to its model. */
public interface ViewListener extends ConnectionListener {
}
