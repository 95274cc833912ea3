package jaltaria.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * The widgets of one page, created in one container under the given parent, with the helpers
 * that the pages' views build their widgets with.
 */
public abstract class ViewContext {
    private final Composite container;

    protected ViewContext(Composite parent) {
        container = new Composite(parent, SWT.NONE);
    }

    public Composite getContainer() {
        return container;
    }

    /** A text that fills its row across columns grid columns. */
    protected static Text text(Composite parent, int style, int columns) {
        Text text = new Text(parent, style);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, columns, 1));
        return text;
    }

    protected static Button button(Composite parent, int style, String title) {
        Button button = new Button(parent, style);
        button.setText(title);
        return button;
    }

    /** A tree across the parent's grid row that takes the spare room, at least height high. */
    protected static Tree tree(Composite parent, int style, int height) {
        Tree tree = new Tree(parent, style);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, ((GridLayout) parent.getLayout()).numColumns, 1);
        data.heightHint = height;
        tree.setLayoutData(data);
        return tree;
    }
}
