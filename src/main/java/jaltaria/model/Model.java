package jaltaria.model;

import jaltaria.model.event.ModelListener;
import jaltaria.model.page.ConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state behind a page. Every change is announced to the registered listeners with a bit mask
 * that names what changed, in the bits the page's update method reads.
 */
public abstract class Model {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    public void fire(int what) {
        for (Object listener : listeners) {
            if (listener instanceof ModelListener)
                ((ModelListener) listener).updateFields(this, what);
            if (listener instanceof ConnectionListener)
                ((ConnectionListener) listener).onModelChanged(this, what);
        }
    }
}
