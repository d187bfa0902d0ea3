/* Stand-in for the hosts' plug-in runtime (no registry serves it): starts plug-ins in a host stand-in on localhost. */
package launcher;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.internal.H2ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import launcher.jira.IssueTrackerHost;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import javax.servlet.DispatcherType;

/**
 * Does the host's part for plug-ins, and no more: reads each plug-in's atlassian-plugin.xml, makes its
 * components by constructor injection from the host's services and its own components, enables it
 * (plug-in-enabled event, then onStart() of its lifecycle components) and serves its servlets,
 * servlet filters, REST resources, web actions and web panels on localhost.
 *
 * <pre>Launcher [--port N] [--seed seed.json] [--home DIR] [--host FLAVOUR_CLASS] PLUGIN_FOLDER_OR_JAR_OR_DESCRIPTOR...</pre>
 */
public class Launcher {
    /** What to start: port (0 takes a free one), seed file, home folder, plug-ins, and a test's own services and components. */
    public static class Config {
        public int port = Integer.getInteger("launcher.port", 8090);
        public Path seed;
        public Path home;
        public HostFlavour flavour = new IssueTrackerHost();
        public final List<Path> plugins = new ArrayList<>();
        /** Host services by type; the flavour adds its own only for the types not given here. */
        public final HostServices services = new HostServices();
        /** A test's own instances of plug-in components, by the key (interface or class) the descriptor declares. */
        public final Map<Class<?>, Object> components = new HashMap<>();
    }

    private final Config config;
    private final PluginSystem plugins = new PluginSystem();
    private final Templates templates = new Templates(plugins);
    private final PluginWeb web = new PluginWeb(this);
    private final WebResources webResources = new WebResources(plugins);
    /** The host's own program parts that are plug-ins (added by the host flavour), enabled before the others. */
    private final List<LoadedPlugin> hostPlugins = new ArrayList<>();
    private Server server;

    private Launcher(Config config) {
        this.config = config;
    }

    public static Launcher start(Config config) throws Exception {
        Launcher launcher = new Launcher(config);
        launcher.run();
        return launcher;
    }

    private void run() throws Exception {
        HostServices host = host();
        host.registerDefault(PluginAccessor.class, plugins);
        host.registerDefault(PluginController.class, plugins);
        host.registerDefault(PluginEventManager.class, plugins);
        host.registerDefault(EventPublisher.class, plugins);
        host.registerDefault(PageBuilderService.class, webResources);
        host.registerDefault(com.atlassian.plugin.webresource.WebResourceManager.class, webResources);
        host.registerDefault(PluginLicenseManager.class, new InMemoryPluginLicenseManager());
        host.registerDefault(com.atlassian.plugin.web.api.DynamicWebInterfaceManager.class, web.webItems());
        if (config.home == null) {
            config.home = Files.createTempDirectory("launcher-home");
        }
        // the plug-ins' data: an embedded database in the home folder; an "ao" module's entities get their tables on enable
        host.registerDefault(ActiveObjects.class,
                new H2ActiveObjects("jdbc:h2:" + config.home.toAbsolutePath().resolve("activeobjects") + ";DB_CLOSE_DELAY=-1"));
        ComponentAccessor.initialiseWorker(new ComponentAccessor.Worker() {
            @Override
            public <T> T getComponent(Class<T> type) {
                T service = host.find(type);
                for (LoadedPlugin plugin : plugins.enabledPlugins()) {
                    if (service == null) {
                        service = type.cast(plugin.injector().resolve(type, null));
                    }
                }
                return service;
            }
        });
        config.flavour.init(this);
        // a host before 10 hands a module type's descriptor its element as a dom4j element
        plugins.moduleTypes.dom4jElements = config.flavour.version() != null && !versionIn(config.flavour.version(), "[10,)");
        host.registerDefault(I18nResolver.class, key -> new Templates.I18n(plugins, Locale.getDefault()).getText(key));
        List<LoadedPlugin> loaded = new ArrayList<>(hostPlugins);
        for (Path location : config.plugins) {
            LoadedPlugin plugin = load(location.toAbsolutePath().normalize());
            config.components.forEach(plugin::provide);
            plugins.add(plugin);
            loaded.add(plugin);
        }
        for (LoadedPlugin plugin : loaded) {
            plugins.enablePlugins(plugin.getKey());
        }

        server = new Server(new InetSocketAddress("localhost", config.port));
        // HTTP sessions: plug-ins key per-user state by the session id (e.g. the forest clipboard)
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        config.flavour.addPages(context, this);
        context.addFilter(new FilterHolder(webResources.new Reset()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(web.new PluginFilters()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(web.new PluginServlets()), "/plugins/servlet/*");
        context.addServlet(new ServletHolder(new ActivityStreams(plugins)), "/plugins/servlet/streams");
        context.addServlet(new ServletHolder(new ActivityStreams.Config(plugins)), "/rest/activity-stream/1.0/config");
        context.addServlet(new ServletHolder(web.new PluginRest()), "/rest/*");
        context.addServlet(new ServletHolder(web.new PluginActions()), "*.jspa");
        context.addServlet(new ServletHolder(web.new PluginLocations()), "/launcher/location/*");
        context.addServlet(new ServletHolder(webResources.new Downloads()), "/download/resources/*");
        server.setHandler(context);
        server.start();
    }

    private LoadedPlugin load(Path location) throws Exception {
        PluginDescriptor descriptor;
        Path descriptorFile = location.toString().endsWith(".xml") ? location : location.resolve("atlassian-plugin.xml");
        if (location.toString().endsWith(".xml")) {
            location = location.getParent(); // another descriptor of the plug-in in its folder (e.g. of another generation)
        }
        if (Files.isDirectory(location)) {
            try (InputStream in = Files.newInputStream(descriptorFile)) {
                descriptor = new PluginDescriptor(in);
            }
        } else {
            try (JarFile jar = new JarFile(location.toFile()); InputStream in = jar.getInputStream(jar.getEntry("atlassian-plugin.xml"))) {
                descriptor = new PluginDescriptor(in);
            }
        }
        ClassLoader classLoader = new PluginClassLoader(location.toUri().toURL(), Launcher.class.getClassLoader());
        return new LoadedPlugin(restricted(descriptor), location, classLoader, host(), plugins);
    }

    /**
     * A program part of the host that is a plug-in (e.g. the agile add-on): its descriptor from the launcher's
     * resources, its classes the launcher's own. Called by the host flavour while it starts; enabled with the others.
     */
    public LoadedPlugin addHostPlugin(String descriptorResource) throws Exception {
        PluginDescriptor descriptor;
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(descriptorResource)) {
            if (in == null) throw new IllegalStateException("No host plug-in descriptor " + descriptorResource);
            descriptor = new PluginDescriptor(in);
        }
        LoadedPlugin plugin = new LoadedPlugin(restricted(descriptor), config.home, Launcher.class.getClassLoader(), host(), plugins);
        plugins.add(plugin);
        hostPlugins.add(plugin);
        return plugin;
    }

    /**
     * The descriptor without the modules that its {@code <restrict application="..." version="[from,to)"/>} elements keep
     * to another host or other versions (a module with restrict elements is loaded when one of them holds for the host).
     */
    private PluginDescriptor restricted(PluginDescriptor descriptor) {
        String application = config.flavour.application();
        String version = config.flavour.version();
        descriptor.modules.removeIf(module -> {
            List<org.w3c.dom.Element> restricts = module.children("restrict");
            return !restricts.isEmpty() && restricts.stream().noneMatch(restrict ->
                    (application == null || !restrict.hasAttribute("application") || application.equals(restrict.getAttribute("application")))
                            && (version == null || !restrict.hasAttribute("version") || versionIn(version, restrict.getAttribute("version"))));
        });
        return descriptor;
    }

    /** Whether the version is in the range: "[from,to)" with "[" / "]" inclusive, "(" / ")" exclusive, either end empty; a bare version is the least. */
    static boolean versionIn(String version, String range) {
        range = range.trim();
        if (!range.startsWith("[") && !range.startsWith("(")) {
            return compareVersions(version, range) >= 0;
        }
        String[] ends = range.substring(1, range.length() - 1).split(",", -1);
        String from = ends[0].trim();
        String to = ends.length > 1 ? ends[1].trim() : from;
        int low = from.isEmpty() ? 1 : compareVersions(version, from);
        int high = to.isEmpty() ? -1 : compareVersions(version, to);
        return (range.startsWith("[") ? low >= 0 : low > 0) && (range.endsWith("]") ? high <= 0 : high < 0);
    }

    /** Dotted versions compared number by number ("9.12.0" before "10.0"); a part that is no number counts as 0. */
    private static int compareVersions(String a, String b) {
        // Qualifiers carry no weight here, so "10.0-SNAPSHOT" compares equal to "10.0" and to
        // "10.0.0". Maven, by contrast, orders a snapshot before its release.
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d{1,18}") ? Long.parseLong(parts[i]) : 0;
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public Config config() {
        return config;
    }

    public HostServices host() {
        return config.services;
    }

    public PluginSystem plugins() {
        return plugins;
    }

    public Templates templates() {
        return templates;
    }

    public PluginWeb web() {
        return web;
    }

    HostFlavour flavour() {
        return config.flavour;
    }

    public static void main(String[] args) throws Exception {
        Config config = new Config();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": config.port = Integer.parseInt(args[++i]); break;
                case "--seed": config.seed = Paths.get(args[++i]); break;
                case "--home": config.home = Paths.get(args[++i]); break;
                case "--host": config.flavour = (HostFlavour) Class.forName(args[++i]).getConstructor().newInstance(); break;
                default: config.plugins.add(Paths.get(args[i]));
            }
        }
        Launcher launcher = start(config);
        System.out.println("Host stand-in serving " + launcher.plugins.enabledPlugins().size()
                + " plug-in(s) on http://localhost:" + launcher.port() + "/ (home " + config.home + ")");
        launcher.server.join();
    }
}
