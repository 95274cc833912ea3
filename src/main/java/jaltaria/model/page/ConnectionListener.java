package jaltaria.model.page;

import jaltaria.model.Model;

/** Told by a model what changed, as a bit mask. */
public interface ConnectionListener {
    void onModelChanged(Model model, int what);
}
