package jaltaria.processor.image;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Images loaded once from the class path, such as "icons/folder.png", and kept for the life of
 * the display. A missing resource gives null.
 */
public final class ImageRegistry {
    private static final Map<String, Image> IMAGES = new HashMap<>();

    private ImageRegistry() {
    }

    public static Image getImage(String name) {
        Image image = IMAGES.get(name);
        if (image == null || image.isDisposed()) {
            try (InputStream in = ImageRegistry.class.getClassLoader().getResourceAsStream(name)) {
                if (in == null)
                    return null;
                image = new Image(Display.getDefault(), in);
                IMAGES.put(name, image);
            } catch (Exception exception) {
                return null;
            }
        }
        return image;
    }
}
