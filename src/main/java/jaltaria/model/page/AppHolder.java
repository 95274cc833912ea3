package jaltaria.model.page;

import jaltaria.model.Controller;
import jaltaria.model.run.RunSettings;
import jaltaria.model.tree.TreeNodeModel;
import jaltaria.processor.cache.CacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Changes the run page's model and copies files between the work folder and the application:
 * the precompilation page, the selected pages with their backup, and the binaries.
 */
public class AppHolder implements Controller {
    private final PageModel model;
    private final CacheManager processor = new CacheManager();

    public AppHolder(PageModel model) {
        this.model = model;
    }

    public CacheManager getProcessor() {
        return processor;
    }

    /** Shows the run pane of a project. */
    public void load(RunSettings settings) {
        model.pageType = settings.getType();
        model.baseUrl = settings.getUrl() == null ? "" : settings.getUrl();
        model.pageUrl = model.baseUrl;
        if (settings.getDirectory() != null)
            model.workspacePath = settings.getDirectory();
        model.appLocation = resolve(settings.getAppRoot());
        model.workPath = resolve(settings.getWorkRoot());
        model.selectedResources = new LinkedHashMap<>(settings.getWorkMappings());
        model.binaries = new LinkedList<>();
        rescan();
        model.fire(0xff);
    }

    /** Writes the model back into the run pane of a project. */
    public void store(RunSettings settings) {
        settings.setType(model.pageType);
        settings.setUrl(model.baseUrl);
        settings.setAppRoot(model.appLocation);
        settings.setWorkRoot(model.workPath);
        settings.setWorkMappings(new LinkedHashMap<>(model.selectedResources));
    }

    /** Reads the work and app folders again. */
    public void rescan() {
        File app = isSet(model.appLocation) ? new File(model.appLocation) : null;
        model.appRoot = app != null && app.isDirectory() ? new TreeNodeModel(app, null, null) : null;
        model.workRoot = isSet(model.workPath) && new File(model.workPath).isDirectory()
                ? new TreeNodeModel(new File(model.workPath), app, model.selectedResources) : null;
    }

    /** A relative root, as a project file keeps it for a remote mode, is read against the project's folder. */
    private String resolve(String path) {
        return !isSet(path) || new File(path).isAbsolute() ? path : new File(model.workspacePath, path).getPath();
    }

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }

    public void setBaseUrl(String url) {
        model.baseUrl = url;
        model.pageUrl = url;
        model.fire(0x1);
    }

    public void setWorkPath(String path) {
        model.workPath = path;
        rescan();
        model.fire(0x8 | 0x80);
    }

    public void setFilterEnabled(boolean enabled) {
        model.filterEnabled = enabled;
        model.fire(0x80);
    }

    /** Reads both folders again and rebuilds the work tree. */
    public void refresh() {
        rescan();
        model.fire(0x80);
    }

    /** Copies the precompilation page into the application. */
    public void uploadPage(String pageName) {
        if (!isSet(model.appLocation))
            throw new UncheckedIOException(new FileNotFoundException("no application folder"));
        try (InputStream in = AppHolder.class.getClassLoader().getResourceAsStream("pages/" + pageName)) {
            Files.copy(in, new File(model.appLocation, pageName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void deletePage(String pageName) {
        new File(model.appLocation, pageName).delete();
    }

    private File backupFolder() {
        return new File(model.appLocation + ".backup");
    }

    /** Saves the application's copies of the selected files before an update. */
    public void backupPages() {
        for (String path : model.selectedResources.values())
            copy(new File(model.appLocation, path), new File(backupFolder(), path));
    }

    /** Copies the selected work files into the application. */
    public void updatePages() {
        for (Map.Entry<String, String> entry : model.selectedResources.entrySet())
            copy(new File(model.workPath, entry.getKey()), new File(model.appLocation, entry.getValue()));
        refresh();
    }

    /** Puts the backed-up files back into the application. */
    public void rollbackPages() {
        Path backup = backupFolder().toPath();
        if (Files.isDirectory(backup)) {
            try (Stream<Path> files = Files.walk(backup)) {
                files.forEach(file -> copy(file.toFile(), new File(model.appLocation, backup.relativize(file).toString())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        refresh();
    }

    /** Copies the application's binaries that differ into the work folder and lists them. */
    public void downloadBinaries() {
        LinkedList<String> binaries = new LinkedList<>();
        Path bin = new File(model.appLocation, "bin").toPath();
        if (Files.isDirectory(bin)) {
            try (Stream<Path> files = Files.walk(bin)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    String path = new File(model.appLocation).toPath().relativize(file).toString();
                    File work = new File(model.workPath, path);
                    File app = file.toFile();
                    if (!work.exists() || work.length() != app.length() || app.lastModified() > work.lastModified()) {
                        copy(app, work);
                        binaries.add(path.replace(File.separatorChar, '/'));
                    }
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        model.binaries = binaries;
        refresh();
        model.fire(0x40);
    }

    private static void copy(File from, File to) {
        if (!from.isFile())
            return;
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
