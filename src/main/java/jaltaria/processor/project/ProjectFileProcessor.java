/*
 * Reads and writes the XML project description behind a ProjectConfig, and copies that config to
 * and from the settings objects used by other panes. saveProject builds a new Project document
 * from the config, loadProject parses one back through XPath lookups that must match exactly one
 * element, and updateProject rewrites only the elements already present in an existing file, so
 * all three share one element layout that has to be changed in step. Mapping tables pass through
 * reorderMappings before they are written. Library candidates pass through buildIgnorePattern on
 * the way out and through unescapePattern and isIncludePattern on the way in. The to- and apply-
 * methods copy fields between ProjectConfig and ProjectInfo, RunSettings, BuildSettings and
 * InstrumentationSettings, and validate checks a config pane by pane.
 */
package jaltaria.processor.project;

import jaltaria.model.build.BuildSettings;
import jaltaria.model.info.ProjectInfo;
import jaltaria.model.instrumentation.InstrumentationSettings;
import jaltaria.model.instrumentation.InstrumentorSettings;
import jaltaria.model.project.Candidate;
import jaltaria.model.project.ConnectionModes;
import jaltaria.model.project.Languages;
import jaltaria.model.project.ProjectConfig;
import jaltaria.model.run.RunSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no instance state, so every method works only on its arguments and the two constant
 * version tables, and one instance can serve any number of configs.
 */
public final class ProjectFileProcessor implements ProjectProcessor {
    /**
     * Version choices that toBuildSettings hands to BuildSettings.setVersions when the project
     * type is exactly "Java".
     */
    private static final String[] JAVA_VERSIONS = new String[]{"1.5", "1.6", "1.7", "1.8", "1.9", "1.10"};
    /**
     * Version choices for the type "Net", used the same way; a null type or any other type gets an
     * empty array instead.
     */
    private static final String[] NET_VERSIONS = new String[]{"2.0", "4.0"};

    /**
     * Writes a new project file at directory plus file name, replacing whatever file is there.
     * Elements are created even when their value is null, so the file carries the full layout that
     * updateProject depends on, since updateProject only fills elements it finds exactly once. Any
     * exception, from building the DOM through writing the file, is printed and thrown again as an
     * IllegalStateException naming the file.
     */
    @Override
    public final void saveProject(ProjectConfig projectConfig) {
        // Joins directory and file name with the platform separator; loadProject splits the same
        // path back into these two fields through File.getName and File.getParent.
        String path = projectConfig.getDirectory() + File.separator + projectConfig.getFileName();
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // Starts from an empty document rather than from the old file, so elements this method
            // does not create are not carried over on save.
            Document document = documentBuilder.newDocument();
            Element root = document.createElement("Project");
            document.appendChild(root);
            // Each scalar field becomes one element; a null value leaves the element empty, and
            // loadProject reads an empty element back as null through getElementText, so null
            // survives the round trip.
            Element name = document.createElement("Name");
            if (projectConfig.getName() != null) {
                name.appendChild(document.createTextNode(projectConfig.getName()));
            }
            root.appendChild(name);
            Element url = document.createElement("URL");
            if (projectConfig.getUrl() != null) {
                url.appendChild(document.createTextNode(projectConfig.getUrl()));
            }
            root.appendChild(url);
            Element host = document.createElement("Host");
            if (projectConfig.getHost() != null) {
                host.appendChild(document.createTextNode(projectConfig.getHost()));
            }
            root.appendChild(host);
            Element resource = document.createElement("Resource");
            if (projectConfig.getResource() != null) {
                resource.appendChild(document.createTextNode(projectConfig.getResource()));
            }
            root.appendChild(resource);
            Element type = document.createElement("Type");
            if (projectConfig.getType() != null) {
                type.appendChild(document.createTextNode(projectConfig.getType()));
            }
            root.appendChild(type);
            Element version = document.createElement("Version");
            if (projectConfig.getVersion() != null) {
                version.appendChild(document.createTextNode(projectConfig.getVersion()));
            }
            root.appendChild(version);
            // The Runtime element holds the runtime version string that toBuildSettings passes on
            // as the runtime version and validate requires on the Identification pane.
            Element runtimeVersion = document.createElement("Runtime");
            if (projectConfig.getRuntime() != null) {
                runtimeVersion.appendChild(document.createTextNode(projectConfig.getRuntime()));
            }
            root.appendChild(runtimeVersion);
            // Auto, Order and Resolve hold the strings produced by Boolean.toString in
            // applyBuildSettings; toBuildSettings turns them back into booleans with
            // Boolean.parseBoolean.
            Element autoReference = document.createElement("Auto");
            if (projectConfig.getAuto() != null) {
                autoReference.appendChild(document.createTextNode(projectConfig.getAuto()));
            }
            root.appendChild(autoReference);
            Element autoOrder = document.createElement("Order");
            if (projectConfig.getOrder() != null) {
                autoOrder.appendChild(document.createTextNode(projectConfig.getOrder()));
            }
            root.appendChild(autoOrder);
            Element resolve = document.createElement("Resolve");
            if (projectConfig.getResolve() != null) {
                resolve.appendChild(document.createTextNode(projectConfig.getResolve()));
            }
            root.appendChild(resolve);
            Element original = document.createElement("Original");
            if (projectConfig.getOriginal() != null) {
                original.appendChild(document.createTextNode(projectConfig.getOriginal()));
            }
            root.appendChild(original);
            Element instrumented = document.createElement("Instrumented");
            if (projectConfig.getInstrumented() != null) {
                instrumented.appendChild(document.createTextNode(projectConfig.getInstrumented()));
            }
            root.appendChild(instrumented);
            // The instrumentor address, port and size are stored as plain strings, matching the
            // string setters that applyProjectInfo fills from the ProjectInfo instrumentor
            // settings.
            Element instrumentorAddress = document.createElement("InstrumentorAddress");
            if (projectConfig.getInstrumentorAddress() != null) {
                instrumentorAddress.appendChild(document.createTextNode(projectConfig.getInstrumentorAddress()));
            }
            root.appendChild(instrumentorAddress);
            Element instrumentorPort = document.createElement("InstrumentorPort");
            if (projectConfig.getInstrumentorPort() != null) {
                instrumentorPort.appendChild(document.createTextNode(projectConfig.getInstrumentorPort()));
            }
            root.appendChild(instrumentorPort);
            Element instrumentorSize = document.createElement("InstrumentorSize");
            if (projectConfig.getInstrumentorSize() != null) {
                instrumentorSize.appendChild(document.createTextNode(projectConfig.getInstrumentorSize()));
            }
            root.appendChild(instrumentorSize);
            // Source, like Original and Instrumented, is written here and read back by loadProject
            // without any conversion.
            Element source = document.createElement("Source");
            if (projectConfig.getSource() != null) {
                source.appendChild(document.createTextNode(projectConfig.getSource()));
            }
            root.appendChild(source);
            // This top-level System element stores the libraries directory and is a different
            // element from the Libraries/System list written further down; loadProject tells the
            // two apart by their full XPath.
            Element librariesPath = document.createElement("System");
            if (projectConfig.getLibrariesPath() != null) {
                librariesPath.appendChild(document.createTextNode(projectConfig.getLibrariesPath()));
            }
            root.appendChild(librariesPath);
            // Rule holds the rules directory, which applyProjectInfo and applyBuildSettings set.
            Element rules = document.createElement("Rule");
            if (projectConfig.getRulesPath() != null) {
                rules.appendChild(document.createTextNode(projectConfig.getRulesPath()));
            }
            root.appendChild(rules);
            // Connection groups Type, Address, Mode and User; no method here writes the password
            // to the file, so a loaded config holds whatever password ProjectConfig starts with.
            Element connection = document.createElement("Connection");
            root.appendChild(connection);
            // This Type element is a child of Connection, so /Project/Type in loadProject matches
            // only the project type and not the connection type.
            Element environment = document.createElement("Type");
            if (projectConfig.getConnectionType() != null) {
                environment.appendChild(document.createTextNode(projectConfig.getConnectionType()));
            }
            connection.appendChild(environment);
            Element address = document.createElement("Address");
            if (projectConfig.getAddress() != null) {
                address.appendChild(document.createTextNode(projectConfig.getAddress()));
            }
            connection.appendChild(address);
            Element mode = document.createElement("Mode");
            // A mode of -1 stands for no mode and leaves Mode empty; any other mode is written as
            // its name through ConnectionModes, and loadProject maps the names Copy, Browse, FTPS,
            // SFTP and Share back to 1, 2, 4, 8 and 16.
            if (projectConfig.getMode() != -1) {
                mode.appendChild(document.createTextNode(ConnectionModes.getModeName(projectConfig.getMode())));
            }
            connection.appendChild(mode);
            Element user = document.createElement("User");
            if (projectConfig.getUser() != null) {
                user.appendChild(document.createTextNode(projectConfig.getUser()));
            }
            connection.appendChild(user);
            // Roots are written exactly as the config holds them; saveProject does not turn them
            // into directory-relative paths the way updateProject does, so a local root that
            // loadProject resolved is saved here in its resolved form.
            Element roots = document.createElement("Roots");
            root.appendChild(roots);
            // App, Work and Server roots each get their own element under Roots, and an empty
            // element loads back as null.
            Element appRoot = document.createElement("App");
            if (projectConfig.getAppRoot() != null) {
                appRoot.appendChild(document.createTextNode(projectConfig.getAppRoot()));
            }
            roots.appendChild(appRoot);
            Element workRoot = document.createElement("Work");
            if (projectConfig.getWorkRoot() != null) {
                workRoot.appendChild(document.createTextNode(projectConfig.getWorkRoot()));
            }
            roots.appendChild(workRoot);
            Element serverRoot = document.createElement("Server");
            if (projectConfig.getServerRoot() != null) {
                serverRoot.appendChild(document.createTextNode(projectConfig.getServerRoot()));
            }
            roots.appendChild(serverRoot);
            // Mappings holds App, Work and Server lists of Map elements, each Map with one Source
            // and one Target child.
            Element mappings = document.createElement("Mappings");
            root.appendChild(mappings);
            // Each table is sorted by key with any entry-point mapping moved to the end;
            // reorderMappings builds new maps, so the config's own maps keep their order.
            LinkedHashMap<String, String> appMappings = reorderMappings(projectConfig.getAppMappings(), projectConfig.getType());
            LinkedHashMap<String, String> workMappings = reorderMappings(projectConfig.getWorkMappings(), projectConfig.getType());
            LinkedHashMap<String, String> serverMappings = reorderMappings(projectConfig.getServerMappings(), projectConfig.getType());
            LinkedHashMap<String, String> mainMappings = reorderMappings(projectConfig.getMainMappings(), projectConfig.getType());
            // The App list element is added even when there are no mappings, so updateProject can
            // later find it exactly once.
            Element appMappingsElement = document.createElement("App");
            mappings.appendChild(appMappingsElement);
            // Each key becomes a Source element and its value the matching Target element, in the
            // order reorderMappings produced.
            if (!appMappings.isEmpty()) {
                for (String sourceKey : appMappings.keySet()) {
                    String targetValue = appMappings.get(sourceKey);
                    Element mapping = document.createElement("Map");
                    appMappingsElement.appendChild(mapping);
                    Element sourceMapping = document.createElement("Source");
                    sourceMapping.appendChild(document.createTextNode(sourceKey));
                    mapping.appendChild(sourceMapping);
                    Element targetMapping = document.createElement("Target");
                    targetMapping.appendChild(document.createTextNode(targetValue));
                    mapping.appendChild(targetMapping);
                }
            }
            // Main mappings have no element of their own. They go into the App list when the app
            // root equals the main root, and loadProject picks them out again because their Target
            // equals the language's entry target. When neither the app root nor the server root
            // equals the main root, the main mappings are not written at all.
            if (projectConfig.getAppRoot() != null && projectConfig.getMainRoot() != null && projectConfig.getAppRoot().equals(projectConfig.getMainRoot()) && !mainMappings.isEmpty()) {
                for (String sourceKey : mainMappings.keySet()) {
                    String targetValue = mainMappings.get(sourceKey);
                    Element mapping = document.createElement("Map");
                    appMappingsElement.appendChild(mapping);
                    Element sourceMapping = document.createElement("Source");
                    sourceMapping.appendChild(document.createTextNode(sourceKey));
                    mapping.appendChild(sourceMapping);
                    Element targetMapping = document.createElement("Target");
                    targetMapping.appendChild(document.createTextNode(targetValue));
                    mapping.appendChild(targetMapping);
                }
            }
            // Work mappings are written as they are; main mappings are only merged into the App
            // and Server lists.
            Element workMappingsElement = document.createElement("Work");
            mappings.appendChild(workMappingsElement);
            if (!workMappings.isEmpty()) {
                for (String sourceKey : workMappings.keySet()) {
                    String targetValue = workMappings.get(sourceKey);
                    Element mapping = document.createElement("Map");
                    workMappingsElement.appendChild(mapping);
                    Element sourceMapping = document.createElement("Source");
                    sourceMapping.appendChild(document.createTextNode(sourceKey));
                    mapping.appendChild(sourceMapping);
                    Element targetMapping = document.createElement("Target");
                    targetMapping.appendChild(document.createTextNode(targetValue));
                    mapping.appendChild(targetMapping);
                }
            }
            // The Server list element is likewise written even when empty.
            Element serverMappingsElement = document.createElement("Server");
            mappings.appendChild(serverMappingsElement);
            if (!serverMappings.isEmpty()) {
                for (String sourceKey : serverMappings.keySet()) {
                    String targetValue = serverMappings.get(sourceKey);
                    Element mapping = document.createElement("Map");
                    serverMappingsElement.appendChild(mapping);
                    Element sourceMapping = document.createElement("Source");
                    sourceMapping.appendChild(document.createTextNode(sourceKey));
                    mapping.appendChild(sourceMapping);
                    Element targetMapping = document.createElement("Target");
                    targetMapping.appendChild(document.createTextNode(targetValue));
                    mapping.appendChild(targetMapping);
                }
            }
            // Same rule as for App: main mappings join the Server list when the server root equals
            // the main root. If the app root, the server root and the main root are all equal, the
            // main mappings are written under both lists.
            if (projectConfig.getServerRoot() != null && projectConfig.getMainRoot() != null && projectConfig.getServerRoot().equals(projectConfig.getMainRoot()) && !mainMappings.isEmpty()) {
                for (String sourceKey : mainMappings.keySet()) {
                    String targetValue = mainMappings.get(sourceKey);
                    Element mapping = document.createElement("Map");
                    serverMappingsElement.appendChild(mapping);
                    Element sourceMapping = document.createElement("Source");
                    sourceMapping.appendChild(document.createTextNode(sourceKey));
                    mapping.appendChild(sourceMapping);
                    Element targetMapping = document.createElement("Target");
                    targetMapping.appendChild(document.createTextNode(targetValue));
                    mapping.appendChild(targetMapping);
                }
            }
            // The library suffix for the project type is removed from names on save and put back
            // by loadProject when a loaded name does not already end with it.
            String suffix = Languages.getLibrarySuffix(projectConfig.getType());
            Element libraries = document.createElement("Libraries");
            root.appendChild(libraries);
            Element applicationLibraries = document.createElement("Application");
            libraries.appendChild(applicationLibraries);
            // Application libraries are written with the suffix taken out of the name, so the file
            // stores the bare library name.
            if (projectConfig.getApplicationLibraries() != null) {
                for (Candidate candidate : projectConfig.getApplicationLibraries()) {
                    Element library = document.createElement("Library");
                    Element libraryName = document.createElement("Name");
                    libraryName.appendChild(document.createTextNode(candidate.getName().replace(suffix, "")));
                    library.appendChild(libraryName);
                    // buildIgnorePattern returns null for a missing or empty pattern, and then no
                    // Ignore element is written; loadProject treats a missing Ignore as an include
                    // with no pattern.
                    String ignore = buildIgnorePattern(candidate);
                    if (ignore != null) {
                        Element ignoreElement = document.createElement("Ignore");
                        ignoreElement.appendChild(document.createTextNode(ignore));
                        library.appendChild(ignoreElement);
                    }
                    // Kind 8 is the excluded form of an application library (loadProject creates
                    // kind 1 or 8 for this list) and is written as Exclude with text true; any
                    // other kind gets no Exclude element.
                    if (candidate.getKind() == 8) {
                        Element exclude = document.createElement("Exclude");
                        exclude.appendChild(document.createTextNode("true"));
                        library.appendChild(exclude);
                    }
                    applicationLibraries.appendChild(library);
                }
            }
            // Reference libraries use the same Name, Ignore and Exclude layout as application
            // libraries.
            Element referenceLibraries = document.createElement("Reference");
            libraries.appendChild(referenceLibraries);
            if (projectConfig.getReferenceLibraries() != null) {
                for (Candidate candidate : projectConfig.getReferenceLibraries()) {
                    Element library = document.createElement("Library");
                    Element libraryName = document.createElement("Name");
                    libraryName.appendChild(document.createTextNode(candidate.getName().replace(suffix, "")));
                    library.appendChild(libraryName);
                    String ignore = buildIgnorePattern(candidate);
                    if (ignore != null) {
                        Element ignoreElement = document.createElement("Ignore");
                        ignoreElement.appendChild(document.createTextNode(ignore));
                        library.appendChild(ignoreElement);
                    }
                    // Kind 16 is the excluded form of the reference kind 2.
                    if (candidate.getKind() == 16) {
                        Element exclude = document.createElement("Exclude");
                        exclude.appendChild(document.createTextNode("true"));
                        library.appendChild(exclude);
                    }
                    referenceLibraries.appendChild(library);
                }
            }
            // The System list under Libraries holds system library entries, not the directory
            // stored in the top-level System element.
            Element systemLibraries = document.createElement("System");
            libraries.appendChild(systemLibraries);
            if (projectConfig.getSystemLibraries() != null) {
                for (Candidate candidate : projectConfig.getSystemLibraries()) {
                    Element library = document.createElement("Library");
                    Element libraryName = document.createElement("Name");
                    // System library names are written relative to the libraries directory by
                    // relativeLibraryName, so a subfolder inside that directory stays part of the
                    // name.
                    libraryName.appendChild(document.createTextNode(relativeLibraryName(projectConfig, candidate, suffix)));
                    library.appendChild(libraryName);
                    String ignore = buildIgnorePattern(candidate);
                    if (ignore != null) {
                        Element ignoreElement = document.createElement("Ignore");
                        ignoreElement.appendChild(document.createTextNode(ignore));
                        library.appendChild(ignoreElement);
                    }
                    // Kind 32 is the excluded form of the system kind 4.
                    if (candidate.getKind() == 32) {
                        Element exclude = document.createElement("Exclude");
                        exclude.appendChild(document.createTextNode("true"));
                        library.appendChild(exclude);
                    }
                    systemLibraries.appendChild(library);
                }
            }
            // The DOM is serialised with indentation; the indent-amount key is a property of the
            // Apache-derived serializer in the JDK and sets two spaces per level.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty("indent", "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            // A StreamResult over a File creates or overwrites the file at path; any failure falls
            // to the catch below.
            transformer.transform(new DOMSource(document), new StreamResult(new File(path)));
        } catch (Exception e) {
            // Errors are printed and reach the caller, which must not take the file as written.
            e.printStackTrace();
            throw new IllegalStateException("Cannot write " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Builds a new ProjectConfig from the file at path. Directory and file name are set before
     * parsing, so even a failed parse returns a config that carries them, with the other fields at
     * their ProjectConfig defaults. Each scalar is copied only when its XPath matches exactly one
     * element, so a missing or repeated element leaves the default. The steps run in a fixed order
     * because later ones read values set earlier: Mode before the roots, Type before the mappings
     * and libraries, and the roots before the mappings that copy them into the main root.
     */
    @Override
    public final ProjectConfig loadProject(String path) {
        ProjectConfig projectConfig = new ProjectConfig();
        File file = new File(path);
        projectConfig.setFileName(file.getName());
        projectConfig.setDirectory(file.getParent());
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Rejects DOCTYPE declarations so that no external entities are resolved
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(path);
            // Normalising merges adjacent text nodes, so getElementText, which reads only the
            // first child, sees the whole value as one string.
            document.getDocumentElement().normalize();
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();
            // Paths start at the document root, so /Project/Name matches only the top-level Name
            // and not the Name elements inside library entries.
            XPathExpression namePath = xpath.compile("/Project/Name");
            NodeList nameNodes = (NodeList) namePath.evaluate(document, XPathConstants.NODESET);
            if (nameNodes.getLength() == 1) {
                projectConfig.setName(getElementText((Element) nameNodes.item(0)));
            }
            // URL, Host and Resource are copied as plain strings; an empty element leaves the
            // field null.
            XPathExpression urlPath = xpath.compile("/Project/URL");
            NodeList urlNodes = (NodeList) urlPath.evaluate(document, XPathConstants.NODESET);
            if (urlNodes.getLength() == 1) {
                projectConfig.setUrl(getElementText((Element) urlNodes.item(0)));
            }
            XPathExpression hostPath = xpath.compile("/Project/Host");
            NodeList hostNodes = (NodeList) hostPath.evaluate(document, XPathConstants.NODESET);
            if (hostNodes.getLength() == 1) {
                projectConfig.setHost(getElementText((Element) hostNodes.item(0)));
            }
            XPathExpression resourcePath = xpath.compile("/Project/Resource");
            NodeList resourceNodes = (NodeList) resourcePath.evaluate(document, XPathConstants.NODESET);
            if (resourceNodes.getLength() == 1) {
                projectConfig.setResource(getElementText((Element) resourceNodes.item(0)));
            }
            // Type is read early because the main-mapping split and the library suffix handling
            // further down both depend on it.
            XPathExpression typePath = xpath.compile("/Project/Type");
            NodeList typeNodes = (NodeList) typePath.evaluate(document, XPathConstants.NODESET);
            if (typeNodes.getLength() == 1) {
                projectConfig.setType(getElementText((Element) typeNodes.item(0)));
            }
            XPathExpression versionPath = xpath.compile("/Project/Version");
            NodeList versionNodes = (NodeList) versionPath.evaluate(document, XPathConstants.NODESET);
            if (versionNodes.getLength() == 1) {
                projectConfig.setVersion(getElementText((Element) versionNodes.item(0)));
            }
            XPathExpression runtimePath = xpath.compile("/Project/Runtime");
            NodeList runtimeNodes = (NodeList) runtimePath.evaluate(document, XPathConstants.NODESET);
            if (runtimeNodes.getLength() == 1) {
                projectConfig.setRuntime(getElementText((Element) runtimeNodes.item(0)));
            }
            // Auto, Order and Resolve stay strings here; toBuildSettings does the conversion to
            // boolean.
            XPathExpression autoReferencePath = xpath.compile("/Project/Auto");
            NodeList autoReferenceNodes = (NodeList) autoReferencePath.evaluate(document, XPathConstants.NODESET);
            if (autoReferenceNodes.getLength() == 1) {
                projectConfig.setAuto(getElementText((Element) autoReferenceNodes.item(0)));
            }
            XPathExpression autoOrderPath = xpath.compile("/Project/Order");
            NodeList autoOrderNodes = (NodeList) autoOrderPath.evaluate(document, XPathConstants.NODESET);
            if (autoOrderNodes.getLength() == 1) {
                projectConfig.setOrder(getElementText((Element) autoOrderNodes.item(0)));
            }
            XPathExpression autoResolvePath = xpath.compile("/Project/Resolve");
            NodeList autoResolveNodes = (NodeList) autoResolvePath.evaluate(document, XPathConstants.NODESET);
            if (autoResolveNodes.getLength() == 1) {
                projectConfig.setResolve(getElementText((Element) autoResolveNodes.item(0)));
            }
            XPathExpression originalPath = xpath.compile("/Project/Original");
            NodeList originalNodes = (NodeList) originalPath.evaluate(document, XPathConstants.NODESET);
            if (originalNodes.getLength() == 1) {
                projectConfig.setOriginal(getElementText((Element) originalNodes.item(0)));
            }
            XPathExpression instrumentedPath = xpath.compile("/Project/Instrumented");
            NodeList instrumentedNodes = (NodeList) instrumentedPath.evaluate(document, XPathConstants.NODESET);
            if (instrumentedNodes.getLength() == 1) {
                projectConfig.setInstrumented(getElementText((Element) instrumentedNodes.item(0)));
            }
            // The instrumentor fields loaded here later reach ProjectInfo through toProjectInfo.
            XPathExpression instrumentorAddressPath = xpath.compile("/Project/InstrumentorAddress");
            NodeList instrumentorAddressNodes = (NodeList) instrumentorAddressPath.evaluate(document, XPathConstants.NODESET);
            if (instrumentorAddressNodes.getLength() == 1) {
                projectConfig.setInstrumentorAddress(getElementText((Element) instrumentorAddressNodes.item(0)));
            }
            XPathExpression instrumentorPortPath = xpath.compile("/Project/InstrumentorPort");
            NodeList instrumentorPortNodes = (NodeList) instrumentorPortPath.evaluate(document, XPathConstants.NODESET);
            if (instrumentorPortNodes.getLength() == 1) {
                projectConfig.setInstrumentorPort(getElementText((Element) instrumentorPortNodes.item(0)));
            }
            XPathExpression instrumentorSizePath = xpath.compile("/Project/InstrumentorSize");
            NodeList instrumentorSizeNodes = (NodeList) instrumentorSizePath.evaluate(document, XPathConstants.NODESET);
            if (instrumentorSizeNodes.getLength() == 1) {
                projectConfig.setInstrumentorSize(getElementText((Element) instrumentorSizeNodes.item(0)));
            }
            XPathExpression sourcePath = xpath.compile("/Project/Source");
            NodeList sourceNodes = (NodeList) sourcePath.evaluate(document, XPathConstants.NODESET);
            if (sourceNodes.getLength() == 1) {
                projectConfig.setSource(getElementText((Element) sourceNodes.item(0)));
            }
            // /Project/System is the libraries directory; it is loaded before the system library
            // list, which prefixes every system library path with it.
            XPathExpression librariesPath = xpath.compile("/Project/System");
            NodeList librariesNodes = (NodeList) librariesPath.evaluate(document, XPathConstants.NODESET);
            if (librariesNodes.getLength() == 1) {
                projectConfig.setLibrariesPath(getElementText((Element) librariesNodes.item(0)));
            }
            XPathExpression rulesPath = xpath.compile("/Project/Rule");
            NodeList rulesNodes = (NodeList) rulesPath.evaluate(document, XPathConstants.NODESET);
            if (rulesNodes.getLength() == 1) {
                projectConfig.setRulesPath(getElementText((Element) rulesNodes.item(0)));
            }
            // Connection/Type is the runtime type that validate requires and that decides whether
            // an address is needed.
            XPathExpression environmentPath = xpath.compile("/Project/Connection/Type");
            NodeList environmentNodes = (NodeList) environmentPath.evaluate(document, XPathConstants.NODESET);
            if (environmentNodes.getLength() == 1) {
                projectConfig.setConnectionType(getElementText((Element) environmentNodes.item(0)));
            }
            XPathExpression addressPath = xpath.compile("/Project/Connection/Address");
            NodeList addressNodes = (NodeList) addressPath.evaluate(document, XPathConstants.NODESET);
            if (addressNodes.getLength() == 1) {
                projectConfig.setAddress(getElementText((Element) addressNodes.item(0)));
            }
            XPathExpression modePath = xpath.compile("/Project/Connection/Mode");
            NodeList modeNodes = (NodeList) modePath.evaluate(document, XPathConstants.NODESET);
            if (modeNodes.getLength() == 1) {
                // An empty Mode element gives null text and so -1; a name outside the five cases
                // also gives -1.
                String mode = getElementText((Element) modeNodes.item(0));
                int modeValue;
                if (mode != null) {
                    // Matching is case sensitive, so "copy" falls to the default case and yields
                    // -1.
                    switch (mode) {
                        case "Copy":
                            modeValue = 1;
                            break;
                        case "FTPS":
                            modeValue = 4;
                            break;
                        case "SFTP":
                            modeValue = 8;
                            break;
                        case "Share":
                            modeValue = 16;
                            break;
                        case "Browse":
                            modeValue = 2;
                            break;
                        default:
                            modeValue = -1;
                            break;
                    }
                } else {
                    modeValue = -1;
                }
                // The mode is stored before the roots are read, because the root resolution below
                // asks ConnectionModes.isLocal about it.
                projectConfig.setMode(modeValue);
            }
            // The user name is read; the password has no element in this file.
            XPathExpression usernamePath = xpath.compile("/Project/Connection/User");
            NodeList usernameNodes = (NodeList) usernamePath.evaluate(document, XPathConstants.NODESET);
            if (usernameNodes.getLength() == 1) {
                projectConfig.setUser(getElementText((Element) usernameNodes.item(0)));
            }
            XPathExpression appRootPath = xpath.compile("/Project/Roots/App");
            NodeList appRootNodes = (NodeList) appRootPath.evaluate(document, XPathConstants.NODESET);
            if (appRootNodes.getLength() == 1) {
                projectConfig.setAppRoot(getElementText((Element) appRootNodes.item(0)));
                // For a local mode, a root that neither looks like a drive-letter path nor is
                // absolute on this system (/srv/app) is treated as relative to the project file's
                // directory. The test looks at characters 1 and 2: C:\apps has :\ there and is
                // kept, while bin\app becomes the directory, a separator and bin\app. Roots shorter
                // than three characters are kept as they are, and updateProject strips the
                // directory prefix again when writing.
                if (ConnectionModes.isLocal(projectConfig.getMode())) {
                    String appRootFile = projectConfig.getAppRoot();
                    if (appRootFile != null && appRootFile.length() >= 3 && !appRootFile.substring(1, 3).equals(":\\") && !new File(appRootFile).isAbsolute()) {
                        projectConfig.setAppRoot(projectConfig.getDirectory() + File.separator + appRootFile);
                    }
                }
            }
            // Work roots get the same local-mode resolution as the app root.
            XPathExpression workRootPath = xpath.compile("/Project/Roots/Work");
            NodeList workRootNodes = (NodeList) workRootPath.evaluate(document, XPathConstants.NODESET);
            if (workRootNodes.getLength() == 1) {
                projectConfig.setWorkRoot(getElementText((Element) workRootNodes.item(0)));
                if (ConnectionModes.isLocal(projectConfig.getMode())) {
                    String workRootFile = projectConfig.getWorkRoot();
                    if (workRootFile != null && workRootFile.length() >= 3 && !workRootFile.substring(1, 3).equals(":\\") && !new File(workRootFile).isAbsolute()) {
                        projectConfig.setWorkRoot(projectConfig.getDirectory() + File.separator + workRootFile);
                    }
                }
            }
            // Server roots get the same resolution too, which matters because the server root can
            // become the main root below.
            XPathExpression serverRootPath = xpath.compile("/Project/Roots/Server");
            NodeList serverRootNodes = (NodeList) serverRootPath.evaluate(document, XPathConstants.NODESET);
            if (serverRootNodes.getLength() == 1) {
                projectConfig.setServerRoot(getElementText((Element) serverRootNodes.item(0)));
                if (ConnectionModes.isLocal(projectConfig.getMode())) {
                    String serverRootFile = projectConfig.getServerRoot();
                    if (serverRootFile != null && serverRootFile.length() >= 3 && !serverRootFile.substring(1, 3).equals(":\\") && !new File(serverRootFile).isAbsolute()) {
                        projectConfig.setServerRoot(projectConfig.getDirectory() + File.separator + serverRootFile);
                    }
                }
            }
            // Main mappings are cleared once here because both the App and the Server lists below
            // can add to them; clearing them again between the two lists would drop entries found
            // under App.
            LinkedHashMap<String, String> mainMappings = projectConfig.getMainMappings();
            mainMappings.clear();
            LinkedHashMap<String, String> appMappings = projectConfig.getAppMappings();
            appMappings.clear();
            // Map elements under App are split: a Target equal to the language's entry target
            // marks a main mapping and makes the app root the main root, and every other pair
            // becomes an ordinary app mapping.
            XPathExpression appMappingsPath = xpath.compile("/Project/Mappings/App/Map");
            NodeList appMappingsNodes = (NodeList) appMappingsPath.evaluate(document, XPathConstants.NODESET);
            if (appMappingsNodes.getLength() > 0) {
                for (int i = 0; i < appMappingsNodes.getLength(); i++) {
                    Element appMappingsElement = (Element) appMappingsNodes.item(i);
                    // A Map needs non-empty Source and Target children, because getChildText
                    // returns null for a missing, repeated or empty child. With a null Target the
                    // equals call below throws, and the catch ends loading at that point with the
                    // remaining fields at their defaults.
                    String sourceKey = getChildText("Source", appMappingsElement);
                    String targetValue = getChildText("Target", appMappingsElement);
                    if (targetValue.equals(Languages.getEntryTarget(projectConfig.getType()))) {
                        mainMappings.put(sourceKey, targetValue);
                        // The main root takes the already resolved app root, so it equals
                        // getAppRoot when saveProject and updateProject compare the two.
                        projectConfig.setMainRoot(projectConfig.getAppRoot());
                    } else {
                        appMappings.put(sourceKey, targetValue);
                    }
                }
            }
            // Work mappings are cleared and then filled straight from the Work list, with no
            // entry-target split.
            LinkedHashMap<String, String> workMappings = projectConfig.getWorkMappings();
            workMappings.clear();
            XPathExpression workMappingsPath = xpath.compile("/Project/Mappings/Work/Map");
            NodeList workMappingsNodes = (NodeList) workMappingsPath.evaluate(document, XPathConstants.NODESET);
            if (workMappingsNodes.getLength() > 0) {
                for (int i = 0; i < workMappingsNodes.getLength(); i++) {
                    Element workMappingsElement = (Element) workMappingsNodes.item(i);
                    String sourceKey = getChildText("Source", workMappingsElement);
                    String targetValue = getChildText("Target", workMappingsElement);
                    workMappings.put(sourceKey, targetValue);
                }
            }
            // Server mappings are cleared and then filled from the Server list with the same
            // entry-target split as App.
            LinkedHashMap<String, String> serverMappings = projectConfig.getServerMappings();
            serverMappings.clear();
            XPathExpression serverMappingsPath = xpath.compile("/Project/Mappings/Server/Map");
            NodeList serverMappingsNodes = (NodeList) serverMappingsPath.evaluate(document, XPathConstants.NODESET);
            if (serverMappingsNodes.getLength() > 0) {
                for (int i = 0; i < serverMappingsNodes.getLength(); i++) {
                    Element serverMappingsElement = (Element) serverMappingsNodes.item(i);
                    String sourceKey = getChildText("Source", serverMappingsElement);
                    String targetValue = getChildText("Target", serverMappingsElement);
                    if (targetValue.equals(Languages.getEntryTarget(projectConfig.getType()))) {
                        mainMappings.put(sourceKey, targetValue);
                        // If both lists hold an entry-target mapping, the Server list is read
                        // last, so the main root ends up as the server root.
                        projectConfig.setMainRoot(projectConfig.getServerRoot());
                    } else {
                        serverMappings.put(sourceKey, targetValue);
                    }
                }
            }
            // The suffix is looked up for the type read above and is added back to library names
            // that were saved without it.
            String suffix = Languages.getLibrarySuffix(projectConfig.getType());
            // The config's own lists are cleared and refilled in file order.
            LinkedList<Candidate> applicationLibraries = projectConfig.getApplicationLibraries();
            applicationLibraries.clear();
            XPathExpression applicationLibrariesPath = xpath.compile("/Project/Libraries/Application/Library");
            NodeList applicationLibrariesNodes = (NodeList) applicationLibrariesPath.evaluate(document, XPathConstants.NODESET);
            if (applicationLibrariesNodes.getLength() > 0) {
                for (int i = 0; i < applicationLibrariesNodes.getLength(); i++) {
                    Element applicationLibraryElement = (Element) applicationLibrariesNodes.item(i);
                    String name = getChildText("Name", applicationLibraryElement);
                    // The stored Ignore text is a regular expression built by buildIgnorePattern;
                    // unescapePattern recovers the plain list, and isIncludePattern, reading the
                    // same child again, tells whether it was the include or the exclude form.
                    String ignore = unescapePattern(getChildText("Ignore", applicationLibraryElement));
                    boolean include = isIncludePattern(getChildText("Ignore", applicationLibraryElement));
                    String exclude = getChildText("Exclude", applicationLibraryElement);
                    // Names were saved without the suffix; appending it restores the full name,
                    // and a name that already ends with it is left alone.
                    if (!name.endsWith(suffix)) {
                        name = name + suffix;
                    }
                    Candidate candidate = new Candidate();
                    candidate.setName(name);
                    // For application libraries the path is the same string as the name, with no
                    // directory part.
                    candidate.setPath(name);
                    candidate.setInclude(include);
                    candidate.setIgnorePattern(ignore);
                    // Kind 1 is an ordinary application library; Exclude with text true switches
                    // it to 8, the value saveProject checks to write Exclude back.
                    candidate.setKind(1);
                    if (exclude != null && exclude.equals("true")) {
                        candidate.setKind(8);
                    }
                    applicationLibraries.add(candidate);
                }
            }
            // Reference libraries are loaded the same way, with their own kinds.
            LinkedList<Candidate> referenceLibraries = projectConfig.getReferenceLibraries();
            referenceLibraries.clear();
            XPathExpression referenceLibrariesPath = xpath.compile("/Project/Libraries/Reference/Library");
            NodeList referenceLibrariesNodes = (NodeList) referenceLibrariesPath.evaluate(document, XPathConstants.NODESET);
            if (referenceLibrariesNodes.getLength() > 0) {
                for (int i = 0; i < referenceLibrariesNodes.getLength(); i++) {
                    Element referenceLibraryElement = (Element) referenceLibrariesNodes.item(i);
                    String name = getChildText("Name", referenceLibraryElement);
                    String ignore = unescapePattern(getChildText("Ignore", referenceLibraryElement));
                    boolean include = isIncludePattern(getChildText("Ignore", referenceLibraryElement));
                    String exclude = getChildText("Exclude", referenceLibraryElement);
                    if (!name.endsWith(suffix)) {
                        name = name + suffix;
                    }
                    Candidate candidate = new Candidate();
                    candidate.setName(name);
                    candidate.setPath(name);
                    candidate.setInclude(include);
                    candidate.setIgnorePattern(ignore);
                    // Reference libraries use kind 2, or 16 when excluded, in the same way as the
                    // application case.
                    candidate.setKind(2);
                    if (exclude != null && exclude.equals("true")) {
                        candidate.setKind(16);
                    }
                    referenceLibraries.add(candidate);
                }
            }
            // System libraries read Name, Ignore and Exclude like the two lists above.
            LinkedList<Candidate> systemLibraries = projectConfig.getSystemLibraries();
            systemLibraries.clear();
            XPathExpression systemLibrariesPath = xpath.compile("/Project/Libraries/System/Library");
            NodeList systemLibrariesNodes = (NodeList) systemLibrariesPath.evaluate(document, XPathConstants.NODESET);
            if (systemLibrariesNodes.getLength() > 0) {
                for (int i = 0; i < systemLibrariesNodes.getLength(); i++) {
                    Element systemLibraryElement = (Element) systemLibrariesNodes.item(i);
                    String name = getChildText("Name", systemLibraryElement);
                    String exclude = getChildText("Exclude", systemLibraryElement);
                    boolean excluded = exclude != null && exclude.equals("true");
                    // The suffix that save strips is added back for every type.
                    if (!name.endsWith(suffix)) {
                        name = name + suffix;
                    }
                    Candidate candidate = new Candidate();
                    // A stored name can include a folder relative to the libraries directory:
                    // getName keeps the file part, the path becomes librariesPath, a separator and
                    // the stored name, and getParent keeps the folder part, or null when there is
                    // none.
                    candidate.setName(new File(name).getName());
                    candidate.setPath(projectConfig.getLibrariesPath() + File.separator + name);
                    candidate.setDirectory(new File(name).getParent());
                    candidate.setInclude(isIncludePattern(getChildText("Ignore", systemLibraryElement)));
                    candidate.setIgnorePattern(unescapePattern(getChildText("Ignore", systemLibraryElement)));
                    // Kind 4 is a system library and 32 an excluded one; relativeLibraryName later
                    // removes the librariesPath prefix from the path built here.
                    candidate.setKind(4);
                    if (excluded) {
                        candidate.setKind(32);
                    }
                    systemLibraries.add(candidate);
                }
            }
        } catch (Exception exception) {
            // Any parse or XPath failure is printed, and the partly filled config is still
            // returned.
            exception.printStackTrace();
        }
        return projectConfig;
    }

    /**
     * Rewrites an existing project file in place from the config. Unlike saveProject it keeps the
     * parsed document and replaces only the content of elements it finds exactly once, so elements
     * missing from the file are not created and elements it does not handle are left untouched.
     * Nothing happens if the file does not exist, and failures are printed and thrown as in
     * saveProject. Roots that lie inside the project directory are stored relative to it.
     */
    @Override
    public final void updateProject(ProjectConfig projectConfig) {
        File projectFile = new File(projectConfig.getDirectory() + File.separator + projectConfig.getFileName());
        if (projectFile.exists()) {
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // Rejects DOCTYPE declarations so that no external entities are resolved
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                // The current file is parsed so that only the known elements change and everything
                // else in the document is written back as it was.
                Document document = documentBuilder.parse(projectFile.getPath());
                document.getDocumentElement().normalize();
                XPathFactory xPathFactory = XPathFactory.newInstance();
                XPath xpath = xPathFactory.newXPath();
                XPathExpression namePath = xpath.compile("/Project/Name");
                NodeList nameNodes = (NodeList) namePath.evaluate(document, XPathConstants.NODESET);
                if (nameNodes.getLength() == 1) {
                    Element nameElement = (Element) nameNodes.item(0);
                    // clearChildren empties the element before the new text goes in, so the old
                    // value is replaced rather than added to; a null field leaves the element
                    // empty.
                    clearChildren(nameElement);
                    if (projectConfig.getName() != null) {
                        nameElement.appendChild(document.createTextNode(projectConfig.getName()));
                    }
                }
                XPathExpression urlPath = xpath.compile("/Project/URL");
                NodeList urlNodes = (NodeList) urlPath.evaluate(document, XPathConstants.NODESET);
                if (urlNodes.getLength() == 1) {
                    Element urlElement = (Element) urlNodes.item(0);
                    clearChildren(urlElement);
                    if (projectConfig.getUrl() != null) {
                        urlElement.appendChild(document.createTextNode(projectConfig.getUrl()));
                    }
                }
                XPathExpression hostPath = xpath.compile("/Project/Host");
                NodeList hostNodes = (NodeList) hostPath.evaluate(document, XPathConstants.NODESET);
                if (hostNodes.getLength() == 1) {
                    Element hostElement = (Element) hostNodes.item(0);
                    clearChildren(hostElement);
                    if (projectConfig.getHost() != null) {
                        hostElement.appendChild(document.createTextNode(projectConfig.getHost()));
                    }
                }
                XPathExpression resourcePath = xpath.compile("/Project/Resource");
                NodeList resourceNodes = (NodeList) resourcePath.evaluate(document, XPathConstants.NODESET);
                if (resourceNodes.getLength() == 1) {
                    Element resourceElement = (Element) resourceNodes.item(0);
                    clearChildren(resourceElement);
                    if (projectConfig.getResource() != null) {
                        resourceElement.appendChild(document.createTextNode(projectConfig.getResource()));
                    }
                }
                // Type is rewritten like the other scalars; changing it also changes the suffix
                // and entry target used further down.
                XPathExpression typePath = xpath.compile("/Project/Type");
                NodeList typeNodes = (NodeList) typePath.evaluate(document, XPathConstants.NODESET);
                if (typeNodes.getLength() == 1) {
                    Element typeElement = (Element) typeNodes.item(0);
                    clearChildren(typeElement);
                    if (projectConfig.getType() != null) {
                        typeElement.appendChild(document.createTextNode(projectConfig.getType()));
                    }
                }
                XPathExpression appVersionPath = xpath.compile("/Project/Version");
                NodeList appVersionNodes = (NodeList) appVersionPath.evaluate(document, XPathConstants.NODESET);
                if (appVersionNodes.getLength() == 1) {
                    Element versionElement = (Element) appVersionNodes.item(0);
                    clearChildren(versionElement);
                    if (projectConfig.getVersion() != null) {
                        versionElement.appendChild(document.createTextNode(projectConfig.getVersion()));
                    }
                }
                // Runtime, Auto, Order and Resolve are replaced in the same clear-then-fill way.
                XPathExpression runtimeVersionPath = xpath.compile("/Project/Runtime");
                NodeList runtimeVersionNodes = (NodeList) runtimeVersionPath.evaluate(document, XPathConstants.NODESET);
                if (runtimeVersionNodes.getLength() == 1) {
                    Element runtimeElement = (Element) runtimeVersionNodes.item(0);
                    clearChildren(runtimeElement);
                    if (projectConfig.getRuntime() != null) {
                        runtimeElement.appendChild(document.createTextNode(projectConfig.getRuntime()));
                    }
                }
                XPathExpression autoReferencePath = xpath.compile("/Project/Auto");
                NodeList autoReferenceNodes = (NodeList) autoReferencePath.evaluate(document, XPathConstants.NODESET);
                if (autoReferenceNodes.getLength() == 1) {
                    Element autoElement = (Element) autoReferenceNodes.item(0);
                    clearChildren(autoElement);
                    if (projectConfig.getAuto() != null) {
                        autoElement.appendChild(document.createTextNode(projectConfig.getAuto()));
                    }
                }
                XPathExpression autoOrderPath = xpath.compile("/Project/Order");
                NodeList autoOrderNodes = (NodeList) autoOrderPath.evaluate(document, XPathConstants.NODESET);
                if (autoOrderNodes.getLength() == 1) {
                    Element orderElement = (Element) autoOrderNodes.item(0);
                    clearChildren(orderElement);
                    if (projectConfig.getOrder() != null) {
                        orderElement.appendChild(document.createTextNode(projectConfig.getOrder()));
                    }
                }
                XPathExpression autoResolvePath = xpath.compile("/Project/Resolve");
                NodeList autoResolveNodes = (NodeList) autoResolvePath.evaluate(document, XPathConstants.NODESET);
                if (autoResolveNodes.getLength() == 1) {
                    Element resolveElement = (Element) autoResolveNodes.item(0);
                    clearChildren(resolveElement);
                    if (projectConfig.getResolve() != null) {
                        resolveElement.appendChild(document.createTextNode(projectConfig.getResolve()));
                    }
                }
                XPathExpression originalPath = xpath.compile("/Project/Original");
                NodeList originalNodes = (NodeList) originalPath.evaluate(document, XPathConstants.NODESET);
                if (originalNodes.getLength() == 1) {
                    Element originalElement = (Element) originalNodes.item(0);
                    clearChildren(originalElement);
                    if (projectConfig.getOriginal() != null) {
                        originalElement.appendChild(document.createTextNode(projectConfig.getOriginal()));
                    }
                }
                XPathExpression instrumentedPath = xpath.compile("/Project/Instrumented");
                NodeList instrumentedNodes = (NodeList) instrumentedPath.evaluate(document, XPathConstants.NODESET);
                if (instrumentedNodes.getLength() == 1) {
                    Element instrumentedElement = (Element) instrumentedNodes.item(0);
                    clearChildren(instrumentedElement);
                    if (projectConfig.getInstrumented() != null) {
                        instrumentedElement.appendChild(document.createTextNode(projectConfig.getInstrumented()));
                    }
                }
                // Instrumentor address, port and size are replaced with the values
                // applyProjectInfo last stored.
                XPathExpression instrumentorAddressPath = xpath.compile("/Project/InstrumentorAddress");
                NodeList instrumentorAddressNodes = (NodeList) instrumentorAddressPath.evaluate(document, XPathConstants.NODESET);
                if (instrumentorAddressNodes.getLength() == 1) {
                    Element instrumentorAddressElement = (Element) instrumentorAddressNodes.item(0);
                    clearChildren(instrumentorAddressElement);
                    if (projectConfig.getInstrumentorAddress() != null) {
                        instrumentorAddressElement.appendChild(document.createTextNode(projectConfig.getInstrumentorAddress()));
                    }
                }
                XPathExpression instrumentorPortPath = xpath.compile("/Project/InstrumentorPort");
                NodeList instrumentorPortNodes = (NodeList) instrumentorPortPath.evaluate(document, XPathConstants.NODESET);
                if (instrumentorPortNodes.getLength() == 1) {
                    Element instrumentorPortElement = (Element) instrumentorPortNodes.item(0);
                    clearChildren(instrumentorPortElement);
                    if (projectConfig.getInstrumentorPort() != null) {
                        instrumentorPortElement.appendChild(document.createTextNode(projectConfig.getInstrumentorPort()));
                    }
                }
                XPathExpression instrumentorSizePath = xpath.compile("/Project/InstrumentorSize");
                NodeList instrumentorSizeNodes = (NodeList) instrumentorSizePath.evaluate(document, XPathConstants.NODESET);
                if (instrumentorSizeNodes.getLength() == 1) {
                    Element instrumentorSizeElement = (Element) instrumentorSizeNodes.item(0);
                    clearChildren(instrumentorSizeElement);
                    if (projectConfig.getInstrumentorSize() != null) {
                        instrumentorSizeElement.appendChild(document.createTextNode(projectConfig.getInstrumentorSize()));
                    }
                }
                XPathExpression sourcePath = xpath.compile("/Project/Source");
                NodeList sourceNodes = (NodeList) sourcePath.evaluate(document, XPathConstants.NODESET);
                if (sourceNodes.getLength() == 1) {
                    Element sourceElement = (Element) sourceNodes.item(0);
                    clearChildren(sourceElement);
                    if (projectConfig.getSource() != null) {
                        sourceElement.appendChild(document.createTextNode(projectConfig.getSource()));
                    }
                }
                // The top-level System element takes the libraries directory, not the library
                // list.
                XPathExpression librariesPath = xpath.compile("/Project/System");
                NodeList librariesNodes = (NodeList) librariesPath.evaluate(document, XPathConstants.NODESET);
                if (librariesNodes.getLength() == 1) {
                    Element librariesElement = (Element) librariesNodes.item(0);
                    clearChildren(librariesElement);
                    if (projectConfig.getLibrariesPath() != null) {
                        librariesElement.appendChild(document.createTextNode(projectConfig.getLibrariesPath()));
                    }
                }
                XPathExpression rulesPath = xpath.compile("/Project/Rule");
                NodeList rulesNodes = (NodeList) rulesPath.evaluate(document, XPathConstants.NODESET);
                if (rulesNodes.getLength() == 1) {
                    Element rulesElement = (Element) rulesNodes.item(0);
                    clearChildren(rulesElement);
                    if (projectConfig.getRulesPath() != null) {
                        rulesElement.appendChild(document.createTextNode(projectConfig.getRulesPath()));
                    }
                }
                // Connection children are looked up by their full path, so Connection/Type is not
                // confused with /Project/Type.
                XPathExpression environmentPath = xpath.compile("/Project/Connection/Type");
                NodeList environmentNodes = (NodeList) environmentPath.evaluate(document, XPathConstants.NODESET);
                if (environmentNodes.getLength() == 1) {
                    Element environmentElement = (Element) environmentNodes.item(0);
                    clearChildren(environmentElement);
                    if (projectConfig.getConnectionType() != null) {
                        environmentElement.appendChild(document.createTextNode(projectConfig.getConnectionType()));
                    }
                }
                XPathExpression addressPath = xpath.compile("/Project/Connection/Address");
                NodeList addressNodes = (NodeList) addressPath.evaluate(document, XPathConstants.NODESET);
                if (addressNodes.getLength() == 1) {
                    Element addressElement = (Element) addressNodes.item(0);
                    clearChildren(addressElement);
                    if (projectConfig.getAddress() != null) {
                        addressElement.appendChild(document.createTextNode(projectConfig.getAddress()));
                    }
                }
                XPathExpression modePath = xpath.compile("/Project/Connection/Mode");
                NodeList modeNodes = (NodeList) modePath.evaluate(document, XPathConstants.NODESET);
                if (modeNodes.getLength() == 1) {
                    Element modeElement = (Element) modeNodes.item(0);
                    clearChildren(modeElement);
                    // Mode -1 leaves the element empty, as in saveProject.
                    if (projectConfig.getMode() != -1) {
                        modeElement.appendChild(document.createTextNode(ConnectionModes.getModeName(projectConfig.getMode())));
                    }
                }
                // The user name is written; the password is left out here as well.
                XPathExpression usernamePath = xpath.compile("/Project/Connection/User");
                NodeList usernameNodes = (NodeList) usernamePath.evaluate(document, XPathConstants.NODESET);
                if (usernameNodes.getLength() == 1) {
                    Element usernameElement = (Element) usernameNodes.item(0);
                    clearChildren(usernameElement);
                    if (projectConfig.getUser() != null) {
                        usernameElement.appendChild(document.createTextNode(projectConfig.getUser()));
                    }
                }
                XPathExpression appRootPath = xpath.compile("/Project/Roots/App");
                NodeList appRootNodes = (NodeList) appRootPath.evaluate(document, XPathConstants.NODESET);
                if (appRootNodes.getLength() == 1) {
                    Element appRootElement = (Element) appRootNodes.item(0);
                    clearChildren(appRootElement);
                    if (projectConfig.getAppRoot() != null) {
                        String appRoot = projectConfig.getAppRoot();
                        // A root that starts with the project directory is written relative to it:
                        // with directory D, the root D, a separator and app is written as app, the
                        // form loadProject resolves back for local modes. A root outside D is
                        // written in full.
                        if (appRoot.startsWith(projectConfig.getDirectory())) {
                            appRootElement.appendChild(document.createTextNode(appRoot.replace(projectConfig.getDirectory() + File.separator, "")));
                        } else {
                            appRootElement.appendChild(document.createTextNode(appRoot));
                        }
                    }
                }
                // The work root is made relative to the project directory the same way.
                XPathExpression workRootPath = xpath.compile("/Project/Roots/Work");
                NodeList workRootNodes = (NodeList) workRootPath.evaluate(document, XPathConstants.NODESET);
                if (workRootNodes.getLength() == 1) {
                    Element workRootElement = (Element) workRootNodes.item(0);
                    clearChildren(workRootElement);
                    if (projectConfig.getWorkRoot() != null) {
                        String workRoot = projectConfig.getWorkRoot();
                        if (workRoot.startsWith(projectConfig.getDirectory())) {
                            workRootElement.appendChild(document.createTextNode(workRoot.replace(projectConfig.getDirectory() + File.separator, "")));
                        } else {
                            workRootElement.appendChild(document.createTextNode(workRoot));
                        }
                    }
                }
                // The server root is made relative to the project directory the same way.
                XPathExpression serverRootPath = xpath.compile("/Project/Roots/Server");
                NodeList serverRootNodes = (NodeList) serverRootPath.evaluate(document, XPathConstants.NODESET);
                if (serverRootNodes.getLength() == 1) {
                    Element serverRootElement = (Element) serverRootNodes.item(0);
                    clearChildren(serverRootElement);
                    if (projectConfig.getServerRoot() != null) {
                        String serverRoot = projectConfig.getServerRoot();
                        if (serverRoot.startsWith(projectConfig.getDirectory())) {
                            serverRootElement.appendChild(document.createTextNode(serverRoot.replace(projectConfig.getDirectory() + File.separator, "")));
                        } else {
                            serverRootElement.appendChild(document.createTextNode(serverRoot));
                        }
                    }
                }
                // Sorted copies as in saveProject.
                LinkedHashMap<String, String> appMappings = reorderMappings(projectConfig.getAppMappings(), projectConfig.getType());
                LinkedHashMap<String, String> workMappings = reorderMappings(projectConfig.getWorkMappings(), projectConfig.getType());
                LinkedHashMap<String, String> serverMappings = reorderMappings(projectConfig.getServerMappings(), projectConfig.getType());
                LinkedHashMap<String, String> mainMappings = reorderMappings(projectConfig.getMainMappings(), projectConfig.getType());
                XPathExpression appMappingsPath = xpath.compile("/Project/Mappings/App");
                NodeList appMappingsNodes = (NodeList) appMappingsPath.evaluate(document, XPathConstants.NODESET);
                // The App list is emptied and rebuilt, and the main mappings are appended when the
                // app root equals the main root, so loadProject can split them out again.
                if (appMappingsNodes.getLength() == 1) {
                    Element appMappingsElement = (Element) appMappingsNodes.item(0);
                    clearChildren(appMappingsElement);
                    if (!appMappings.isEmpty()) {
                        for (String sourceKey : appMappings.keySet()) {
                            String targetValue = appMappings.get(sourceKey);
                            Element mapping = document.createElement("Map");
                            appMappingsElement.appendChild(mapping);
                            Element sourceMapping = document.createElement("Source");
                            sourceMapping.appendChild(document.createTextNode(sourceKey));
                            mapping.appendChild(sourceMapping);
                            Element targetMapping = document.createElement("Target");
                            targetMapping.appendChild(document.createTextNode(targetValue));
                            mapping.appendChild(targetMapping);
                        }
                    }
                    if (projectConfig.getAppRoot() != null && projectConfig.getMainRoot() != null && projectConfig.getAppRoot().equals(projectConfig.getMainRoot()) && !mainMappings.isEmpty()) {
                        for (String sourceKey : mainMappings.keySet()) {
                            String targetValue = mainMappings.get(sourceKey);
                            Element mapping = document.createElement("Map");
                            appMappingsElement.appendChild(mapping);
                            Element sourceMapping = document.createElement("Source");
                            sourceMapping.appendChild(document.createTextNode(sourceKey));
                            mapping.appendChild(sourceMapping);
                            Element targetMapping = document.createElement("Target");
                            targetMapping.appendChild(document.createTextNode(targetValue));
                            mapping.appendChild(targetMapping);
                        }
                    }
                }
                // The Work list is rebuilt without any main mappings.
                XPathExpression workMappingsPath = xpath.compile("/Project/Mappings/Work");
                NodeList workMappingsNodes = (NodeList) workMappingsPath.evaluate(document, XPathConstants.NODESET);
                if (workMappingsNodes.getLength() == 1) {
                    Element workMappingsElement = (Element) workMappingsNodes.item(0);
                    clearChildren(workMappingsElement);
                    if (!workMappings.isEmpty()) {
                        for (String sourceKey : workMappings.keySet()) {
                            String targetValue = workMappings.get(sourceKey);
                            Element mapping = document.createElement("Map");
                            workMappingsElement.appendChild(mapping);
                            Element sourceMapping = document.createElement("Source");
                            sourceMapping.appendChild(document.createTextNode(sourceKey));
                            mapping.appendChild(sourceMapping);
                            Element targetMapping = document.createElement("Target");
                            targetMapping.appendChild(document.createTextNode(targetValue));
                            mapping.appendChild(targetMapping);
                        }
                    }
                }
                XPathExpression serverMappingsPath = xpath.compile("/Project/Mappings/Server");
                NodeList serverMappingsNodes = (NodeList) serverMappingsPath.evaluate(document, XPathConstants.NODESET);
                // The Server list is rebuilt the same way, with the main mappings appended when
                // the server root equals the main root.
                if (serverMappingsNodes.getLength() == 1) {
                    Element serverMappingsElement = (Element) serverMappingsNodes.item(0);
                    clearChildren(serverMappingsElement);
                    if (!serverMappings.isEmpty()) {
                        for (String sourceKey : serverMappings.keySet()) {
                            String targetValue = serverMappings.get(sourceKey);
                            Element mapping = document.createElement("Map");
                            serverMappingsElement.appendChild(mapping);
                            Element sourceMapping = document.createElement("Source");
                            sourceMapping.appendChild(document.createTextNode(sourceKey));
                            mapping.appendChild(sourceMapping);
                            Element targetMapping = document.createElement("Target");
                            targetMapping.appendChild(document.createTextNode(targetValue));
                            mapping.appendChild(targetMapping);
                        }
                    }
                    if (projectConfig.getServerRoot() != null && projectConfig.getMainRoot() != null && projectConfig.getServerRoot().equals(projectConfig.getMainRoot()) && !mainMappings.isEmpty()) {
                        for (String sourceKey : mainMappings.keySet()) {
                            String targetValue = mainMappings.get(sourceKey);
                            Element mapping = document.createElement("Map");
                            serverMappingsElement.appendChild(mapping);
                            Element sourceMapping = document.createElement("Source");
                            sourceMapping.appendChild(document.createTextNode(sourceKey));
                            mapping.appendChild(sourceMapping);
                            Element targetMapping = document.createElement("Target");
                            targetMapping.appendChild(document.createTextNode(targetValue));
                            mapping.appendChild(targetMapping);
                        }
                    }
                }
                // The suffix is taken from the config's current type, which may differ from the
                // type the file held before this update.
                String suffix = Languages.getLibrarySuffix(projectConfig.getType());
                XPathExpression applicationLibrariesPath = xpath.compile("/Project/Libraries/Application");
                NodeList applicationLibrariesNodes = (NodeList) applicationLibrariesPath.evaluate(document, XPathConstants.NODESET);
                // Each library list element is emptied and rebuilt from the config's candidates,
                // using the same Name, Ignore and Exclude layout as saveProject.
                if (applicationLibrariesNodes.getLength() == 1) {
                    Element applicationLibrariesElement = (Element) applicationLibrariesNodes.item(0);
                    clearChildren(applicationLibrariesElement);
                    LinkedList<Candidate> applicationLibraries = projectConfig.getApplicationLibraries();
                    if (!applicationLibraries.isEmpty()) {
                        for (Candidate candidate : applicationLibraries) {
                            Element library = document.createElement("Library");
                            Element libraryName = document.createElement("Name");
                            libraryName.appendChild(document.createTextNode(candidate.getName().replace(suffix, "")));
                            library.appendChild(libraryName);
                            String ignore = buildIgnorePattern(candidate);
                            if (ignore != null) {
                                Element ignoreElement = document.createElement("Ignore");
                                ignoreElement.appendChild(document.createTextNode(ignore));
                                library.appendChild(ignoreElement);
                            }
                            // Only kind 8 writes Exclude in the application list, matching what
                            // loadProject turns back into kind 8.
                            if (candidate.getKind() == 8) {
                                Element exclude = document.createElement("Exclude");
                                exclude.appendChild(document.createTextNode("true"));
                                library.appendChild(exclude);
                            }
                            applicationLibrariesElement.appendChild(library);
                        }
                    }
                }
                XPathExpression referenceLibrariesPath = xpath.compile("/Project/Libraries/Reference");
                NodeList referenceLibrariesNodes = (NodeList) referenceLibrariesPath.evaluate(document, XPathConstants.NODESET);
                if (referenceLibrariesNodes.getLength() == 1) {
                    Element referenceLibrariesElement = (Element) referenceLibrariesNodes.item(0);
                    clearChildren(referenceLibrariesElement);
                    LinkedList<Candidate> referenceLibraries = projectConfig.getReferenceLibraries();
                    if (!referenceLibraries.isEmpty()) {
                        for (Candidate candidate : referenceLibraries) {
                            Element library = document.createElement("Library");
                            Element libraryName = document.createElement("Name");
                            libraryName.appendChild(document.createTextNode(candidate.getName().replace(suffix, "")));
                            library.appendChild(libraryName);
                            String ignore = buildIgnorePattern(candidate);
                            if (ignore != null) {
                                Element ignoreElement = document.createElement("Ignore");
                                ignoreElement.appendChild(document.createTextNode(ignore));
                                library.appendChild(ignoreElement);
                            }
                            // Only kind 16 writes Exclude in the reference list.
                            if (candidate.getKind() == 16) {
                                Element exclude = document.createElement("Exclude");
                                exclude.appendChild(document.createTextNode("true"));
                                library.appendChild(exclude);
                            }
                            referenceLibrariesElement.appendChild(library);
                        }
                    }
                }
                XPathExpression systemLibrariesPath = xpath.compile("/Project/Libraries/System");
                NodeList systemLibrariesNodes = (NodeList) systemLibrariesPath.evaluate(document, XPathConstants.NODESET);
                if (systemLibrariesNodes.getLength() == 1) {
                    Element systemLibrariesElement = (Element) systemLibrariesNodes.item(0);
                    clearChildren(systemLibrariesElement);
                    LinkedList<Candidate> systemLibraries = projectConfig.getSystemLibraries();
                    if (!systemLibraries.isEmpty()) {
                        for (Candidate candidate : systemLibraries) {
                            Element library = document.createElement("Library");
                            Element libraryName = document.createElement("Name");
                            // System names go through relativeLibraryName as in saveProject, so
                            // they stay relative to the libraries directory.
                            libraryName.appendChild(document.createTextNode(relativeLibraryName(projectConfig, candidate, suffix)));
                            library.appendChild(libraryName);
                            String ignore = buildIgnorePattern(candidate);
                            if (ignore != null) {
                                Element ignoreElement = document.createElement("Ignore");
                                ignoreElement.appendChild(document.createTextNode(ignore));
                                library.appendChild(ignoreElement);
                            }
                            // Only kind 32 writes Exclude in the system list.
                            if (candidate.getKind() == 32) {
                                Element exclude = document.createElement("Exclude");
                                exclude.appendChild(document.createTextNode("true"));
                                library.appendChild(exclude);
                            }
                            systemLibrariesElement.appendChild(library);
                        }
                    }
                }
                // The whole document is written back over the same file with the same indentation
                // settings as saveProject.
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty("indent", "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                DOMSource source = new DOMSource(document);
                StreamResult streamResult = new StreamResult(projectFile);
                transformer.transform(source, streamResult);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException("Cannot write " + projectFile + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Writes a companion project file for instrumentation and returns its path. The file name
     * loses .iflp and gains .ifla, with -Instrument before the extension when instrumentLibraries
     * is true, so demo.iflp gives demo.ifla or demo-Instrument.ifla. The document holds identity,
     * instrumentor and path fields but no Runtime, Auto, Order, Connection, Roots or Mappings, and
     * one flat Libraries list whose entries carry a Type. Failures are printed and thrown as in
     * saveProject.
     */
    @Override
    public final String writeInstrumentedProject(ProjectConfig projectConfig, boolean instrumentLibraries) {
        String baseName = projectConfig.getFileName().replace(".iflp", "");
        if (instrumentLibraries) {
            baseName = baseName + "-Instrument";
        }
        // The new file is placed in the same directory as the project file.
        String path = projectConfig.getDirectory() + File.separator + baseName + ".ifla";
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // A fresh document is built, separate from the parsed project file.
            Document document = documentBuilder.newDocument();
            Element root = document.createElement("Project");
            document.appendChild(root);
            Element name = document.createElement("Name");
            if (projectConfig.getName() != null) {
                name.appendChild(document.createTextNode(projectConfig.getName()));
            }
            root.appendChild(name);
            Element url = document.createElement("URL");
            // When instrumenting libraries the URL element is left empty.
            if (projectConfig.getUrl() != null && !instrumentLibraries) {
                url.appendChild(document.createTextNode(projectConfig.getUrl()));
            }
            root.appendChild(url);
            Element host = document.createElement("Host");
            if (projectConfig.getHost() != null) {
                host.appendChild(document.createTextNode(projectConfig.getHost()));
            }
            root.appendChild(host);
            Element resource = document.createElement("Resource");
            if (projectConfig.getResource() != null) {
                resource.appendChild(document.createTextNode(projectConfig.getResource()));
            }
            root.appendChild(resource);
            Element type = document.createElement("Type");
            if (projectConfig.getType() != null) {
                type.appendChild(document.createTextNode(projectConfig.getType()));
            }
            root.appendChild(type);
            Element version = document.createElement("Version");
            if (projectConfig.getVersion() != null) {
                version.appendChild(document.createTextNode(projectConfig.getVersion()));
            }
            root.appendChild(version);
            Element resolve = document.createElement("Resolve");
            // With instrumentLibraries the Resolve value is forced to "false"; otherwise the
            // config's value is used, so at most one text node is added.
            if (instrumentLibraries) {
                resolve.appendChild(document.createTextNode("false"));
            }
            if (projectConfig.getResolve() != null && !instrumentLibraries) {
                resolve.appendChild(document.createTextNode(projectConfig.getResolve()));
            }
            root.appendChild(resolve);
            Element original = document.createElement("Original");
            if (projectConfig.getOriginal() != null) {
                original.appendChild(document.createTextNode(projectConfig.getOriginal()));
            }
            root.appendChild(original);
            Element instrumented = document.createElement("Instrumented");
            if (projectConfig.getInstrumented() != null) {
                instrumented.appendChild(document.createTextNode(projectConfig.getInstrumented()));
            }
            root.appendChild(instrumented);
            Element instrumentorAddress = document.createElement("InstrumentorAddress");
            if (projectConfig.getInstrumentorAddress() != null) {
                instrumentorAddress.appendChild(document.createTextNode(projectConfig.getInstrumentorAddress()));
            }
            root.appendChild(instrumentorAddress);
            Element instrumentorPort = document.createElement("InstrumentorPort");
            if (projectConfig.getInstrumentorPort() != null) {
                instrumentorPort.appendChild(document.createTextNode(projectConfig.getInstrumentorPort()));
            }
            root.appendChild(instrumentorPort);
            Element instrumentorSize = document.createElement("InstrumentorSize");
            if (projectConfig.getInstrumentorSize() != null) {
                instrumentorSize.appendChild(document.createTextNode(projectConfig.getInstrumentorSize()));
            }
            root.appendChild(instrumentorSize);
            Element source = document.createElement("Source");
            if (projectConfig.getSource() != null) {
                source.appendChild(document.createTextNode(projectConfig.getSource()));
            }
            root.appendChild(source);
            // The libraries directory is still written, because system library names below stay
            // relative to it.
            Element librariesPath = document.createElement("System");
            if (projectConfig.getLibrariesPath() != null) {
                librariesPath.appendChild(document.createTextNode(projectConfig.getLibrariesPath()));
            }
            root.appendChild(librariesPath);
            Element rules = document.createElement("Rule");
            if (projectConfig.getRulesPath() != null) {
                rules.appendChild(document.createTextNode(projectConfig.getRulesPath()));
            }
            root.appendChild(rules);
            String suffix = Languages.getLibrarySuffix(projectConfig.getType());
            // All library groups share one Libraries element here; a Type child with Application,
            // Reference or System tells them apart instead of separate parent elements.
            Element libraries = document.createElement("Libraries");
            root.appendChild(libraries);
            if (projectConfig.getApplicationLibraries() != null) {
                for (Candidate candidate : projectConfig.getApplicationLibraries()) {
                    // Excluded application libraries (kind 8) and null entries are left out
                    // entirely, so this file has no Exclude elements.
                    if (candidate != null && candidate.getKind() != 8) {
                        Element library = document.createElement("Library");
                        Element libraryType = document.createElement("Type");
                        libraryType.appendChild(document.createTextNode("Application"));
                        library.appendChild(libraryType);
                        Element libraryName = document.createElement("Name");
                        libraryName.appendChild(document.createTextNode(candidate.getName().replace(suffix, "")));
                        library.appendChild(libraryName);
                        String ignore = buildIgnorePattern(candidate);
                        if (ignore != null) {
                            Element ignoreElement = document.createElement("Ignore");
                            ignoreElement.appendChild(document.createTextNode(ignore));
                            library.appendChild(ignoreElement);
                        }
                        libraries.appendChild(library);
                    }
                }
            }
            if (projectConfig.getReferenceLibraries() != null) {
                for (Candidate candidate : projectConfig.getReferenceLibraries()) {
                    // Excluded reference libraries (kind 16) are left out.
                    if (candidate != null && candidate.getKind() != 16) {
                        Element library = document.createElement("Library");
                        Element libraryType = document.createElement("Type");
                        libraryType.appendChild(document.createTextNode("Reference"));
                        library.appendChild(libraryType);
                        Element libraryName = document.createElement("Name");
                        libraryName.appendChild(document.createTextNode(candidate.getName().replace(suffix, "")));
                        library.appendChild(libraryName);
                        String ignore = buildIgnorePattern(candidate);
                        if (ignore != null) {
                            Element ignoreElement = document.createElement("Ignore");
                            ignoreElement.appendChild(document.createTextNode(ignore));
                            library.appendChild(ignoreElement);
                        }
                        libraries.appendChild(library);
                    }
                }
            }
            if (projectConfig.getSystemLibraries() != null) {
                for (Candidate candidate : projectConfig.getSystemLibraries()) {
                    // Excluded system libraries (kind 32) are left out, and the others get names
                    // relative to the libraries directory as in saveProject.
                    if (candidate != null && candidate.getKind() != 32) {
                        Element library = document.createElement("Library");
                        Element libraryType = document.createElement("Type");
                        libraryType.appendChild(document.createTextNode("System"));
                        library.appendChild(libraryType);
                        Element libraryName = document.createElement("Name");
                        libraryName.appendChild(document.createTextNode(relativeLibraryName(projectConfig, candidate, suffix)));
                        library.appendChild(libraryName);
                        String ignore = buildIgnorePattern(candidate);
                        if (ignore != null) {
                            Element ignoreElement = document.createElement("Ignore");
                            ignoreElement.appendChild(document.createTextNode(ignore));
                            library.appendChild(ignoreElement);
                        }
                        libraries.appendChild(library);
                    }
                }
            }
            // Serialised with the same two-space indentation as the project file.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty("indent", "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource domSource = new DOMSource(document);
            StreamResult result = new StreamResult(new File(path));
            transformer.transform(domSource, result);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Cannot write " + path + ": " + e.getMessage(), e);
        }
        return path;
    }

    /**
     * Returns the value of the element's first child, or null when the element has no children or
     * that value is empty. A first child that is an element has a null node value, so nested
     * content also gives null; loadProject normalises first so a single text node holds the whole
     * value.
     */
    private static String getElementText(Element element) {
        NodeList children = element.getChildNodes();
        if (children.getLength() == 0) {
            return null;
        }
        Node node = children.item(0);
        String text = node.getNodeValue();
        if (text != null && text.length() == 0) {
            return null;
        }
        return text;
    }

    /**
     * Finds child by tag among all descendants of element, not only its direct children, and
     * returns the text only when exactly one such element exists and it has exactly one child
     * node. Zero or several matches, zero or several child nodes, or empty text all give null,
     * which loadProject relies on for the optional Ignore and Exclude children.
     */
    private static String getChildText(String child, Element element) {
        String value = null;
        NodeList childNodes = element.getElementsByTagName(child);
        if (childNodes.getLength() == 1) {
            NodeList nodes = childNodes.item(0).getChildNodes();
            if (nodes.getLength() == 1) {
                Node node = nodes.item(0);
                value = node.getNodeValue();
            }
        }
        if (value != null && value.length() == 0) {
            return null;
        }
        return value;
    }

    /**
     * Removes every descendant of parent, depth first. getChildNodes returns a live list, so
     * removing a child shifts later siblings down and the for loop passes over every second one;
     * the outer while repeats passes until hasChildNodes is false. With children a, b and c, the
     * first pass removes a and c and the second removes b.
     */
    private void clearChildren(Node parent) {
        while (parent.hasChildNodes()) {
            NodeList childNodes = parent.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node child = childNodes.item(i);
                if (child != null) {
                    if (child.hasChildNodes()) {
                        clearChildren(child);
                        parent.removeChild(child);
                    } else {
                        parent.removeChild(child);
                    }
                }
            }
        }
    }

    // Wraps the stored ignore list into a regular expression that matches (include) or excludes it
    private static String buildIgnorePattern(Candidate libraryCandidate) {
        // A null or empty pattern means no ignore rule, and callers then write no Ignore element.
        String ignore = libraryCandidate.getIgnorePattern();
        if (ignore == null || ignore.length() <= 0) {
            return null;
        }
        // Dollar signs in the stored list are escaped so that they match literally instead of
        // anchoring; unescapePattern turns the escaped form back into a plain dollar sign.
        String escaped = ignore.replace("$", "\\$");
        // The include form anchors the whole alternation: the list a|b gives ^(a|b)$, which
        // matches only those names. The exclude form is a negative lookahead: a|b gives
        // ^(?!(a|b)$).*$, which matches any name except a and b.
        if (libraryCandidate.isInclude()) {
            return "^(" + escaped + ")$";
        }
        return "^(?!(" + escaped + ")$).*$";
    }

    // Strips the regular expression wrapping added by buildIgnorePattern
    private static String unescapePattern(String ignore) {
        // Removes only the wrapping, so ?, ! and brackets inside the list stay. ^(?!(a|b)$).*$
        // loses ^(?!( and )$).*$, and the include form ^(a|b)$ loses ^( and )$, both leaving a|b;
        // the escaped dollar is turned back into a plain one last.
        if (ignore != null && ignore.length() > 0) {
            String unwrapped = ignore;
            if (ignore.startsWith("^(?!(") && ignore.endsWith(")$).*$")) {
                unwrapped = ignore.substring(5, ignore.length() - 6);
            } else if (ignore.startsWith("^(") && ignore.endsWith(")$")) {
                unwrapped = ignore.substring(2, ignore.length() - 2);
            }
            return unwrapped.replace("\\$", "$");
        }
        // Null or empty input gives null, meaning the candidate has no ignore pattern.
        return null;
    }

    /**
     * Tells include from exclude by looking at the saved regular expression: any text containing
     * ?! is the exclude form from buildIgnorePattern and gives false. Null, empty or any other
     * text gives true, so a library with no Ignore element loads as an include.
     */
    private static boolean isIncludePattern(String ignore) {
        boolean include = true;
        if (ignore != null && ignore.length() > 0) {
            if (ignore.indexOf("?!") != -1) {
                include = false;
            } else {
                include = true;
            }
        }
        return include;
    }

    /**
     * Turns a system library path back into the name stored in the file by removing the
     * librariesPath-plus-separator prefix and then the suffix. With librariesPath L, separator /
     * and suffix .s, the path L/sub/a.s becomes sub/a, which loadProject extends back to
     * L/sub/a.s.
     */
    private static String relativeLibraryName(ProjectConfig projectConfig, Candidate systemLibraryCandidate, String suffix) {
        String path = systemLibraryCandidate.getPath();
        String relativePath = path.replace(projectConfig.getLibrariesPath() + File.separator, "");
        return relativePath.replace(suffix, "");
    }

    // Sorts the mappings and moves the entry-point mappings of the given type to the end
    private LinkedHashMap<String, String> reorderMappings(LinkedHashMap<String, String> mappings, final String type) {
        // Sorts a list copy of the entries, so the map passed in keeps its own order.
        List<Map.Entry<String, String>> list = new ArrayList<>(mappings.entrySet());
        // Keys are ordered with String.compareTo, which is case sensitive: upper-case letters sort
        // before lower-case ones, so "Zeta" comes before "alpha".
        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> e1, Map.Entry<String, String> e2) {
                return e1.getKey().compareTo(e2.getKey());
            }
        });
        LinkedHashMap<String, String> mainEntries = new LinkedHashMap<>();
        LinkedHashMap<String, String> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : list) {
            // Entries whose value equals the language's entry target are held back and added after
            // all the others. With a mapped to E, b to x and c to y, where E is the entry target,
            // the result order is b, c, a.
            if (entry.getValue().equals(Languages.getEntryTarget(type))) {
                mainEntries.put(entry.getKey(), entry.getValue());
            } else {
                ordered.put(entry.getKey(), entry.getValue());
            }
        }
        ordered.putAll(mainEntries);
        return ordered;
    }

    /**
     * Returns the first problem message for the named settings pane, or null when that pane passes
     * or its name is not one of the three handled. Checks run in a fixed order and stop at the
     * first failure, so a config missing both name and type reports only the missing name.
     */
    @Override
    public final String validate(ProjectConfig projectConfig, String paneName, LinkedList<String> collisions) {
        if (paneName.equals("Project Settings")) {
            if (projectConfig.getName() == null || (projectConfig.getName() != null && projectConfig.getName().length() == 0)) {
                return "Application Name is required.";
            }
            if (projectConfig.getType() == null || (projectConfig.getType() != null && projectConfig.getType().length() == 0)) {
                return "Application Type is required.";
            }
            // A null connection type is rejected here before equals is called on it in the next
            // check.
            if (projectConfig.getConnectionType() == null) {
                return "Runtime Type is required.";
            }
            // An address is needed only when the connection type is "Remote".
            if (projectConfig.getConnectionType().equals("Remote") && (projectConfig.getAddress() == null || (projectConfig.getAddress() != null && projectConfig.getAddress().length() == 0))) {
                return "IP is required.";
            }
            // A user name and a password are required only for modes that ConnectionModes does not
            // count as local.
            if (!ConnectionModes.isLocal(projectConfig.getMode()) && (projectConfig.getUser() == null || (projectConfig.getUser() != null && projectConfig.getUser().length() == 0))) {
                return "Username is required.";
            }
            if (!ConnectionModes.isLocal(projectConfig.getMode()) && (projectConfig.getPassword() == null || (projectConfig.getPassword() != null && projectConfig.getPassword().length() == 0))) {
                return "Password is required.";
            }
            // The app root is always required, whatever the mode.
            if (projectConfig.getAppRoot() == null || (projectConfig.getAppRoot() != null && projectConfig.getAppRoot().length() == 0)) {
                return "App Root is required.";
            }
            // The main root is set by loadProject when an entry-target mapping is found, or copied
            // in by applyProjectInfo.
            if (projectConfig.getMainRoot() == null || (projectConfig.getMainRoot() != null && projectConfig.getMainRoot().length() == 0)) {
                return "Please set instrument path.";
            }
            LinkedHashMap<String, String> appMappings = projectConfig.getAppMappings();
            LinkedHashMap<String, String> serverMappings = projectConfig.getServerMappings();
            boolean exists = false;
            // Looks for any mapping whose source and target both end in .exe, first in the app
            // table and then, only if none was found there, in the server table; such a pair is
            // reported as needing another local name.
            for (String source : appMappings.keySet()) {
                String target = appMappings.get(source);
                if (source.endsWith(".exe") && target != null && target.endsWith(".exe")) {
                    exists = true;
                }
            }
            if (!exists) {
                for (String source : serverMappings.keySet()) {
                    String target = serverMappings.get(source);
                    if (source.endsWith(".exe") && target != null && target.endsWith(".exe")) {
                        exists = true;
                    }
                }
            }
            if (exists) {
                return "Please change local names of executable libraries.";
            }
            // collisions comes from the caller; a null or empty list passes.
            if (collisions != null && collisions.size() > 0) {
                return "Please correct collisions in library names.";
            }
        } else if (paneName.equals("Precompilation")) {
            if (collisions != null && collisions.size() > 0) {
                return "Please correct collisions in library names.";
            }
        } else if (paneName.equals("Identification")) {
            // The Identification pane needs both the application version and the runtime version
            // strings.
            if (projectConfig.getVersion() == null || (projectConfig.getVersion() != null && projectConfig.getVersion().length() == 0)) {
                return "Application Version is required.";
            }
            if (projectConfig.getRuntime() == null || (projectConfig.getRuntime() != null && projectConfig.getRuntime().length() == 0)) {
                return "Runtime Version is required.";
            }
        }
        return null;
    }

    /**
     * Copies connection, root and mapping fields into a new ProjectInfo and fills its instrumentor
     * settings from the config's instrumentor fields. A null config yields an empty ProjectInfo.
     * mainKind records which root is the main root: App is set first and Server afterwards, so
     * when the app, server and main roots are all equal the result is Server, and when neither
     * matches mainKind is left unset.
     */
    @Override
    public final ProjectInfo toProjectInfo(ProjectConfig projectConfig) {
        ProjectInfo projectInfo = new ProjectInfo();
        if (projectConfig != null) {
            projectInfo.setDirectory(projectConfig.getDirectory());
            projectInfo.setName(projectConfig.getName());
            projectInfo.setUrl(projectConfig.getUrl());
            projectInfo.setType(projectConfig.getType());
            projectInfo.setConnectionType(projectConfig.getConnectionType());
            projectInfo.setAddress(projectConfig.getAddress());
            projectInfo.setMode(projectConfig.getMode());
            projectInfo.setUser(projectConfig.getUser());
            projectInfo.setPassword(projectConfig.getPassword());
            projectInfo.setAppRoot(projectConfig.getAppRoot());
            projectInfo.setWorkRoot(projectConfig.getWorkRoot());
            projectInfo.setServerRoot(projectConfig.getServerRoot());
            projectInfo.setMainRoot(projectConfig.getMainRoot());
            if (projectConfig.getMainRoot() != null && projectConfig.getAppRoot() != null && projectConfig.getMainRoot().equals(projectConfig.getAppRoot())) {
                projectInfo.setMainKind("App");
            }
            if (projectConfig.getMainRoot() != null && projectConfig.getServerRoot() != null && projectConfig.getMainRoot().equals(projectConfig.getServerRoot())) {
                projectInfo.setMainKind("Server");
            }
            projectInfo.setAppMappings(projectConfig.getAppMappings());
            projectInfo.setWorkMappings(projectConfig.getWorkMappings());
            projectInfo.setServerMappings(projectConfig.getServerMappings());
            projectInfo.setMainMappings(projectConfig.getMainMappings());
            // Work and server count as enabled only for a non-empty root; applyProjectInfo clears
            // the root and its mappings when the flag comes back false.
            if (projectConfig.getWorkRoot() != null && projectConfig.getWorkRoot().length() > 0) {
                projectInfo.setWorkEnabled(true);
            }
            if (projectConfig.getServerRoot() != null && projectConfig.getServerRoot().length() > 0) {
                projectInfo.setServerEnabled(true);
            }
            // Host and resource travel inside the instrumentor settings of ProjectInfo, and
            // applyProjectInfo reads them back from the same place.
            projectInfo.getInstrumentorSettings().setAddress(projectConfig.getInstrumentorAddress());
            projectInfo.getInstrumentorSettings().setPort(projectConfig.getInstrumentorPort());
            projectInfo.getInstrumentorSettings().setSize(projectConfig.getInstrumentorSize());
            projectInfo.getInstrumentorSettings().setHost(projectConfig.getHost());
            projectInfo.getInstrumentorSettings().setResource(projectConfig.getResource());
        }
        return projectInfo;
    }

    /**
     * Copies the connection fields, the app and work roots, and the work mappings into a new
     * RunSettings; a null config gives empty settings.
     */
    @Override
    public final RunSettings toRunSettings(ProjectConfig projectConfig) {
        RunSettings runSettings = new RunSettings();
        if (projectConfig != null) {
            runSettings.setDirectory(projectConfig.getDirectory());
            runSettings.setType(projectConfig.getType());
            runSettings.setUrl(projectConfig.getUrl());
            runSettings.setConnectionType(projectConfig.getConnectionType());
            runSettings.setAddress(projectConfig.getAddress());
            runSettings.setMode(projectConfig.getMode());
            runSettings.setUser(projectConfig.getUser());
            runSettings.setPassword(projectConfig.getPassword());
            runSettings.setAppRoot(projectConfig.getAppRoot());
            runSettings.setWorkRoot(projectConfig.getWorkRoot());
            runSettings.setWorkMappings(projectConfig.getWorkMappings());
        }
        return runSettings;
    }

    /**
     * Builds the build pane's settings from the config: the language, the version choices for that
     * language, the stored versions, the three flags, the library lists and the libraries and
     * rules directories. A null config gives empty settings.
     */
    @Override
    public final BuildSettings toBuildSettings(ProjectConfig projectConfig) {
        BuildSettings buildSettings = new BuildSettings();
        if (projectConfig != null) {
            buildSettings.setLanguage(projectConfig.getType());
            String language = projectConfig.getType();
            String[] versions;
            // The version choices depend on the exact type string: "Java" and "Net" get their
            // tables, and null or any other type gets an empty array.
            if (language != null) {
                if (language.equals("Java")) {
                    versions = JAVA_VERSIONS;
                } else if (language.equals("Net")) {
                    versions = NET_VERSIONS;
                } else {
                    versions = new String[0];
                }
            } else {
                versions = new String[0];
            }
            buildSettings.setVersions(versions);
            buildSettings.setApplicationVersion(projectConfig.getVersion());
            buildSettings.setRuntimeVersion(projectConfig.getRuntime());
            // The flags are stored as strings; parseBoolean yields true only for "true" in any
            // letter case, so null or a missing element gives false.
            buildSettings.setAuto(Boolean.parseBoolean(projectConfig.getAuto()));
            buildSettings.setOrder(Boolean.parseBoolean(projectConfig.getOrder()));
            buildSettings.setResolve(Boolean.parseBoolean(projectConfig.getResolve()));
            buildSettings.setApplicationLibraries(projectConfig.getApplicationLibraries());
            buildSettings.setReferenceLibraries(projectConfig.getReferenceLibraries());
            buildSettings.setSystemLibraries(projectConfig.getSystemLibraries());
            buildSettings.getPaths().setLibrariesPath(projectConfig.getLibrariesPath());
            buildSettings.getPaths().setRulesPath(projectConfig.getRulesPath());
        }
        return buildSettings;
    }

    /**
     * Wraps a ProjectInfo built by toProjectInfo together with a new InstrumentorSettings that
     * carries only the instrumentor address; the port, size, host and resource travel inside the
     * ProjectInfo's own instrumentor settings.
     */
    @Override
    public final InstrumentationSettings toInstrumentationSettings(ProjectConfig projectConfig) {
        InstrumentationSettings settings = new InstrumentationSettings();
        if (projectConfig != null) {
            InstrumentorSettings instrumentorSettings = new InstrumentorSettings();
            instrumentorSettings.setAddress(projectConfig.getInstrumentorAddress());
            settings.setProjectInfo(toProjectInfo(projectConfig));
            settings.setInstrumentorSettings(instrumentorSettings);
        }
        return settings;
    }

    /**
     * Copies pane values from ProjectInfo back into the config. The libraries and rules
     * directories are reset only when the type changes, so this comparison has to run before
     * setType below replaces the old type. Going from null to Java gives ..\Libraries\Java and
     * ..\Rules\Java, going from Java to null gives ..\Libraries and ..\Rules, and an unchanged
     * type keeps the current directories.
     */
    @Override
    public final void applyProjectInfo(ProjectConfig projectConfig, ProjectInfo projectInfo) {
        if (projectInfo != null && projectConfig != null) {
            String oldType = projectConfig.getType();
            String newType = projectInfo.getType();
            if (oldType == null && newType != null) {
                projectConfig.setLibrariesPath("..\\Libraries\\" + newType);
                projectConfig.setRulesPath("..\\Rules\\" + newType);
            } else if (oldType != null && newType == null) {
                projectConfig.setLibrariesPath("..\\Libraries");
                projectConfig.setRulesPath("..\\Rules");
            } else if (oldType != null && newType != null && !oldType.equals(newType)) {
                projectConfig.setLibrariesPath("..\\Libraries\\" + newType);
                projectConfig.setRulesPath("..\\Rules\\" + newType);
            }
            projectConfig.setName(projectInfo.getName());
            projectConfig.setUrl(projectInfo.getUrl());
            projectConfig.setType(projectInfo.getType());
            projectConfig.setConnectionType(projectInfo.getConnectionType());
            projectConfig.setAddress(projectInfo.getAddress());
            projectConfig.setMode(projectInfo.getMode());
            projectConfig.setUser(projectInfo.getUser());
            projectConfig.setPassword(projectInfo.getPassword());
            projectConfig.setAppRoot(projectInfo.getAppRoot());
            projectConfig.setWorkRoot(projectInfo.getWorkRoot());
            projectConfig.setServerRoot(projectInfo.getServerRoot());
            projectConfig.setMainRoot(projectInfo.getMainRoot());
            // Mappings are re-sorted using the new type, which setType has already stored, so the
            // entry target is looked up for that type. Work mappings are not taken from
            // ProjectInfo here; applyRunSettings sets them.
            projectConfig.setAppMappings(reorderMappings(projectInfo.getAppMappings(), projectConfig.getType()));
            projectConfig.setServerMappings(reorderMappings(projectInfo.getServerMappings(), projectConfig.getType()));
            projectConfig.setMainMappings(reorderMappings(projectInfo.getMainMappings(), projectConfig.getType()));
            // A disabled work or server section wipes its root and mappings, even if ProjectInfo
            // still carried them.
            if (!projectInfo.isWorkEnabled()) {
                projectConfig.setWorkRoot(null);
                projectConfig.getWorkMappings().clear();
            }
            if (!projectInfo.isServerEnabled()) {
                projectConfig.setServerRoot(null);
                projectConfig.getServerMappings().clear();
            }
            // A null root in ProjectInfo also clears that root's mappings, so the config keeps no
            // mappings for a root it does not have.
            if (projectInfo.getAppRoot() == null) {
                projectConfig.getAppMappings().clear();
            }
            if (projectInfo.getWorkRoot() == null) {
                projectConfig.getWorkMappings().clear();
            }
            if (projectInfo.getServerRoot() == null) {
                projectConfig.getServerMappings().clear();
            }
            // The instrumentor fields come back from the ProjectInfo instrumentor settings, the
            // reverse of toProjectInfo; host and resource go into the config's own Host and
            // Resource fields.
            projectConfig.setInstrumentorAddress(projectInfo.getInstrumentorSettings().getAddress());
            projectConfig.setInstrumentorPort(projectInfo.getInstrumentorSettings().getPort());
            projectConfig.setInstrumentorSize(projectInfo.getInstrumentorSettings().getSize());
            projectConfig.setHost(projectInfo.getInstrumentorSettings().getHost());
            projectConfig.setResource(projectInfo.getInstrumentorSettings().getResource());
        }
    }

    /**
     * Merges the run pane back into the config. App mappings from RunSettings are added to the
     * config's existing app table with putAll, so keys already present get the new value and other
     * keys stay. The work root and the re-sorted work mappings replace the config's values.
     */
    @Override
    public final void applyRunSettings(ProjectConfig projectConfig, RunSettings runSettings) {
        if (runSettings != null && projectConfig != null) {
            LinkedHashMap<String, String> appMappings = projectConfig.getAppMappings();
            appMappings.putAll(runSettings.getAppMappings());
            projectConfig.setWorkRoot(runSettings.getWorkRoot());
            projectConfig.setWorkMappings(reorderMappings(runSettings.getWorkMappings(), projectConfig.getType()));
        }
    }

    /**
     * Stores the build pane in the config. The three flags become the strings "true" or "false",
     * which saveProject writes into Auto, Order and Resolve and toBuildSettings parses back, and
     * the library lists are replaced by those held in BuildSettings.
     */
    @Override
    public final void applyBuildSettings(ProjectConfig projectConfig, BuildSettings buildSettings) {
        if (buildSettings != null && projectConfig != null) {
            projectConfig.setVersion(buildSettings.getApplicationVersion());
            projectConfig.setRuntime(buildSettings.getRuntimeVersion());
            projectConfig.setAuto(Boolean.toString(buildSettings.getAuto()));
            projectConfig.setOrder(Boolean.toString(buildSettings.getOrder()));
            projectConfig.setResolve(Boolean.toString(buildSettings.getResolve()));
            projectConfig.setLibrariesPath(buildSettings.getPaths().getLibrariesPath());
            projectConfig.setRulesPath(buildSettings.getPaths().getRulesPath());
            projectConfig.setApplicationLibraries(buildSettings.getApplicationLibraries());
            projectConfig.setReferenceLibraries(buildSettings.getReferenceLibraries());
            projectConfig.setSystemLibraries(buildSettings.getSystemLibraries());
        }
    }
}
