package jaltaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jaltaria.model.project.ProjectConfig;

import java.io.File;

import org.junit.jupiter.api.Test;

class MainTest extends WindowTest {
    @Test
    void savesReopensAndInstrumentsAProject() {
        main.load(project());
        main.connectionView.getLabelText().setText("Store");
        String path = new File(dir, "shop.iflp").getPath();
        assertNull(main.save(path));
        assertEquals("Store", main.processor.loadProject(path).getName());

        main.connectionView.getLabelText().setText("Outlet");
        assertNull(main.save(null));
        main.load(new ProjectConfig());
        main.load(main.processor.loadProject(path));
        assertEquals("Outlet", main.connectionSettings.getLabel());
        assertEquals("1.8", main.pairingModel.getFirstComboValue());

        String written = main.instrument(true);
        assertTrue(new File(dir, "shop-Instrument.ifla").isFile(), written);
    }

    @Test
    void saveStopsAtTheFirstProblemAndPaintsCollisions() {
        ProjectConfig config = project();
        config.setVersion(null);
        main.load(config);
        String path = new File(dir, "shop.iflp").getPath();
        assertEquals("Application Version is required.", main.save(path));
        assertTrue(!new File(path).exists());

        config = project();
        config.getAppMappings().put("a/lib.jar", "lib.jar");
        config.setServerRoot(folder("server").getPath());
        config.getServerMappings().put("b/lib.jar", "lib.jar");
        main.load(config);
        assertEquals("Please correct collisions in library names.", main.save(path));
        assertEquals("[lib.jar]", main.connectionSettings.getHighlights().toString());
    }
}
