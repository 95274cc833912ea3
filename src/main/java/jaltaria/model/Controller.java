package jaltaria.model;

/**
 * Changes a page's model on behalf of its listeners; the model then tells the page what changed.
 */
public interface Controller {
}
