package jaltaria.model.event;

import jaltaria.model.Model;

/** Told by a model which fields changed. */
public interface ModelListener {
    void updateFields(Model model, int what);
}
