/* Stand-in for the hosts' plug-in runtime (no registry serves it): serves plug-in servlets, filters, REST, actions and web panels. */
package launcher;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.seraph.util.RedirectUtils;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.w3c.dom.Element;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.action.ResultException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

/** The web side of the enabled plug-ins' modules, in the paths the host gives them. */
public class PluginWeb {
    private final Launcher launcher;
    private final PluginSystem plugins;

    PluginWeb(Launcher launcher) {
        this.launcher = launcher;
        this.plugins = launcher.plugins();
    }

    /** servlet-filter modules: each enabled one whose url-pattern matches, by weight, on every request. */
    public class PluginFilters implements Filter {
        private ServletContext servletContext;

        @Override
        public void init(FilterConfig filterConfig) {
            servletContext = filterConfig.getServletContext();
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            String path = path((HttpServletRequest) request);
            List<Filter> matching = new ArrayList<>();
            List<Object[]> found = new ArrayList<>();
            for (LoadedPlugin plugin : plugins.enabledPlugins()) {
                for (PluginDescriptor.Module module : plugin.enabledModules("servlet-filter")) {
                    for (String pattern : module.texts("url-pattern")) {
                        if (split(pattern, path) != null) {
                            found.add(new Object[]{plugin, module});
                            break;
                        }
                    }
                }
            }
            // Filters are ordered here by weight alone. The host's plug-in framework also groups
            // servlet-filter modules by their location attribute (such as before-login or
            // before-dispatch), and this stub never reads that attribute.
            found.sort(Comparator.comparingInt(o -> ((PluginDescriptor.Module) o[1]).weight()));
            for (Object[] pair : found) {
                LoadedPlugin plugin = (LoadedPlugin) pair[0];
                PluginDescriptor.Module module = (PluginDescriptor.Module) pair[1];
                matching.add((Filter) plugin.moduleInstance(module.completeKey(), () -> {
                    Filter filter = (Filter) plugin.injector().create(plugin.loadClass(module.attr("class")));
                    try {
                        filter.init(config(module, servletContext));
                    } catch (ServletException e) {
                        throw new IllegalStateException(e);
                    }
                    return filter;
                }));
            }
            new FilterChain() {
                int next = 0;

                @Override
                public void doFilter(ServletRequest req, ServletResponse resp) throws IOException, ServletException {
                    if (next < matching.size()) {
                        matching.get(next++).doFilter(req, resp, this);
                    } else {
                        chain.doFilter(req, resp);
                    }
                }
            }.doFilter(request, response);
        }

        /**
         * The body is empty, so the plug-in filters created in doFilter are never destroyed from
         * here. A servlet container, by contrast, calls destroy on each filter it takes out of
         * service.
         */
        @Override
        public void destroy() {
        }
    }

    /** servlet modules, under /plugins/servlet. */
    public class PluginServlets extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
            for (LoadedPlugin plugin : plugins.enabledPlugins()) {
                for (PluginDescriptor.Module module : plugin.enabledModules("servlet")) {
                    for (String pattern : module.texts("url-pattern")) {
                        String[] parts = split(pattern, path);
                        if (parts != null) {
                            Servlet servlet = (Servlet) plugin.moduleInstance(module.completeKey(), () -> {
                                Servlet made = (Servlet) plugin.injector().create(plugin.loadClass(module.attr("class")));
                                try {
                                    made.init(config(module, getServletContext()));
                                } catch (ServletException e) {
                                    throw new IllegalStateException(e);
                                }
                                return made;
                            });
                            servlet.service(rebase(request, request.getServletPath() + parts[0], parts[1]), response);
                            return;
                        }
                    }
                }
            }
            response.sendError(404, "No plug-in servlet at " + path);
        }
    }

    /** rest modules, under /rest/{path}/{version}: the resources and providers of their packages. */
    public class PluginRest extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
            for (LoadedPlugin plugin : plugins.enabledPlugins()) {
                for (PluginDescriptor.Module module : plugin.enabledModules("rest")) {
                    // Only the declared version matches here. The host's REST plug-in also answers
                    // the same path with "latest" in place of the version.
                    String base = "/" + module.attr("path").replaceAll("^/+", "") + "/" + module.attr("version");
                    String[] parts = split(base + "/*", path);
                    if (parts != null) {
                        ServletContainer container = (ServletContainer) plugin.moduleInstance(module.completeKey(),
                                () -> jersey(plugin, module, getServletContext()));
                        container.service(rebase(request, request.getServletPath() + parts[0], parts[1] == null ? "/" : parts[1]), response);
                        return;
                    }
                }
            }
            response.sendError(404, "No plug-in REST resource at " + path);
        }
    }

    private ServletContainer jersey(LoadedPlugin plugin, PluginDescriptor.Module module, ServletContext servletContext) {
        ResourceConfig resources = new ResourceConfig();
        for (String pkg : module.texts("package")) {
            for (Class<?> type : classesIn(plugin, pkg)) {
                if (type.isAnnotationPresent(Path.class) || type.isAnnotationPresent(Provider.class)) {
                    try {
                        resources.register(plugin.injector().create(type));
                    } catch (IllegalStateException e) {
                        // a resource whose parts the plug-in does not offer is not served; the others are
                        System.err.println("[launcher] REST resource not served: " + e.getMessage());
                    }
                }
            }
        }
        // what the plug-in's REST registers by class is made with the plug-in's components
        resources.register(new org.glassfish.hk2.utilities.binding.AbstractBinder() {
            @Override
            protected void configure() {
                bind(plugin).to(LoadedPlugin.class);
                bind(PluginRestComponents.class).to(org.glassfish.hk2.api.JustInTimeInjectionResolver.class);
            }
        });
        ServletContainer container = new ServletContainer(resources);
        try {
            container.init((ServletConfig) config(module, servletContext));
        } catch (ServletException e) {
            throw new IllegalStateException(e);
        }
        return container;
    }

    /** The top-level classes of a package (and its sub-packages) in the plug-in's own folder or jar. */
    static List<Class<?>> classesIn(LoadedPlugin plugin, String pkg) {
        String prefix = pkg.replace('.', '/') + "/";
        List<String> names = new ArrayList<>();
        try {
            if (Files.isDirectory(plugin.location)) {
                java.nio.file.Path root = plugin.location.resolve(prefix);
                if (Files.isDirectory(root)) {
                    try (Stream<java.nio.file.Path> files = Files.walk(root)) {
                        files.map(f -> plugin.location.relativize(f).toString().replace('\\', '/')).forEach(names::add);
                    }
                }
            } else {
                try (JarFile jar = new JarFile(plugin.location.toFile())) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        names.add(e.nextElement().getName());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list " + plugin.location, e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.startsWith(prefix) && name.endsWith(".class") && !name.contains("$")) {
                classes.add(plugin.loadClass(name.substring(0, name.length() - 6).replace('/', '.')));
            }
        }
        return classes;
    }

    /** webwork1 actions: /any/path/{alias}[!command].jspa runs the action and renders the view its result names. */
    public class PluginActions extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            String path = path(request);
            String last = path.substring(path.lastIndexOf('/') + 1, path.length() - ".jspa".length());
            String alias = last.contains("!") ? last.substring(0, last.indexOf('!')) : last;
            String command = last.contains("!") ? last.substring(last.indexOf('!') + 1) : null;
            for (LoadedPlugin plugin : plugins.enabledPlugins()) {
                for (PluginDescriptor.Module module : plugin.enabledModules("webwork1")) {
                    for (Element actions : module.children("actions")) {
                        for (Element action : PluginDescriptor.children(actions, "action")) {
                            if (alias.equals(action.getAttribute("alias"))) {
                                runAction(plugin, action, command, request, response);
                                return;
                            }
                        }
                    }
                }
            }
            response.sendError(404, "No action " + alias);
        }
    }

    private void runAction(LoadedPlugin plugin, Element declaration, String command, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String role = declaration.getAttribute("roles-required");
        if (!role.isEmpty() && !launcher.flavour().hasRole(request, role)) {
            if (!launcher.flavour().isLoggedIn(request)) {
                response.sendRedirect(RedirectUtils.getLoginUrl(request));
            } else {
                response.sendError(403, "You do not have the permissions to run this action");
            }
            return;
        }
        Class<?> type = plugin.loadClass(declaration.getAttribute("name"));
        String methodName = command == null ? "execute" : "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1);
        Method method;
        try {
            method = type.getMethod(methodName);
        } catch (NoSuchMethodException e) {
            response.sendError(404, "No command " + command);
            return;
        }
        SupportedMethods supported = method.isAnnotationPresent(SupportedMethods.class)
                ? method.getAnnotation(SupportedMethods.class) : type.getAnnotation(SupportedMethods.class);
        if (supported != null && !List.of(supported.value()).contains(RequestMethod.valueOf(request.getMethod()))) {
            response.sendError(405, request.getMethod() + " is not supported here");
            return;
        }
        if (method.isAnnotationPresent(RequiresXsrfCheck.class)
                && !launcher.host().find(XsrfTokenGenerator.class).validateToken(request, request.getParameter("atl_token"))) {
            response.sendError(403, "XSRF security token missing or wrong");
            return;
        }
        // as the host, the request's context is set before the action is made (constructors read the request)
        ActionContext.setRequest(request);
        ActionContext.setResponse(response);
        ActionContext.setSession(new SessionAttributes(request));
        Object action = null;
        String result;
        try {
            action = plugin.injector().create(type);
            setParameters(action, request);
            result = String.valueOf(method.invoke(action));
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof ResultException)) {
                throw new ServletException("Action " + type.getName() + "." + methodName + " failed", e.getCause());
            }
            // a command that ends with a ResultException shows the view of its result, with its message as an error
            result = ((ResultException) e.getCause()).getResult();
            if (e.getCause().getMessage() != null && action instanceof JiraWebActionSupport) {
                ((JiraWebActionSupport) action).addErrorMessage(e.getCause().getMessage());
            }
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        } finally {
            ActionContext.setRequest(null);
            ActionContext.setResponse(null);
            ActionContext.setSession(new java.util.HashMap<>());
        }
        if (ActionSupport.NONE.equals(result) || response.isCommitted()) {
            return;
        }
        for (Element view : PluginDescriptor.children(declaration, "view")) {
            if (result.equals(view.getAttribute("name")) && view.getTextContent().trim().endsWith(".jsp")) {
                // a host page (e.g. /secure/views/securitybreach.jsp)
                request.getRequestDispatcher(view.getTextContent().trim()).forward(request, response);
                return;
            }
            if (result.equals(view.getAttribute("name"))) {
                Map<String, Object> context = new HashMap<>();
                context.put("action", action);
                context.put("req", request);
                context.put("webInterfaceManager", webInterface(request));
                response.setContentType("text/html;charset=UTF-8");
                // as the host, the view renders in the request's context (the action's getters read the request)
                ActionContext.setRequest(request);
                ActionContext.setResponse(response);
                try {
                    response.getWriter().write(launcher.templates().render(plugin, view.getTextContent().trim(), context, baseUrl(request)));
                } finally {
                    ActionContext.setRequest(null);
                    ActionContext.setResponse(null);
                }
                return;
            }
        }
        response.sendError(500, "Action result " + result + " has no view");
    }

    /** Request parameters go to the action's one-argument String, int, long or boolean setters. */
    private static void setParameters(Object action, HttpServletRequest request) throws ServletException {
        for (Method method : action.getClass().getMethods()) {
            if (method.getName().startsWith("set") && method.getName().length() > 3 && method.getParameterCount() == 1) {
                String name = Character.toLowerCase(method.getName().charAt(3)) + method.getName().substring(4);
                String value = request.getParameter(name);
                if (value == null) {
                    continue;
                }
                Class<?> type = method.getParameterTypes()[0];
                try {
                    if (type == String.class) {
                        method.invoke(action, value);
                    } else if (type == int.class || type == Integer.class) {
                        method.invoke(action, Integer.parseInt(value));
                    } else if (type == long.class || type == Long.class) {
                        method.invoke(action, Long.parseLong(value));
                    } else if (type == boolean.class || type == Boolean.class) {
                        method.invoke(action, Boolean.parseBoolean(value));
                    }
                } catch (NumberFormatException e) {
                    // webwork leaves a field it cannot convert untouched
                } catch (ReflectiveOperationException e) {
                    throw new ServletException("Cannot set " + name, e);
                }
            }
        }
    }

    /**
     * /launcher/location/{name}: a host page holding one location, showing the enabled web items of that
     * section whose conditions hold (as links) and the web panels there, in the host's web context.
     */
    public class PluginLocations extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String location = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
            Map<String, Object> context = launcher.flavour().webContext(request);
            Templates.I18n i18n = new Templates.I18n(plugins, java.util.Locale.getDefault());
            StringBuilder html = new StringBuilder("<html><head><title>").append(Templates.escape(location))
                    .append("</title></head><body><ul class=\"web-items\">\n");
            for (LoadedPlugin plugin : plugins.enabledPlugins()) {
                for (PluginDescriptor.Module item : plugin.enabledModules("web-item")) {
                    if (location.equals(item.attr("section")) && conditionsHold(plugin, item.element, context)) {
                        List<Element> labels = item.children("label");
                        List<Element> links = item.children("link");
                        String label = labels.isEmpty() ? item.key : i18n.getText(labels.get(0).getAttribute("key"));
                        String link = links.isEmpty() ? "" : links.get(0).getTextContent().trim();
                        html.append("<li><a id=\"").append(Templates.escape(item.key)).append("\" href=\"")
                                .append(Templates.escape(link)).append("\">").append(Templates.escape(label)).append("</a></li>\n");
                    }
                }
            }
            html.append("</ul>\n");
            for (Panel panel : panels(location)) {
                String rendered = render(panel, context, request);
                if (rendered != null) {
                    html.append("<div id=\"").append(Templates.escape(panel.module.key)).append("\" class=\"plugin-panel\">")
                            .append(rendered).append("</div>\n");
                }
            }
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(html.append("</body></html>").toString());
        }
    }

    /**
     * The host's web interface manager: the enabled web items of a section whose conditions hold in the context, by
     * weight (label and tooltip texts from the plug-ins' i18n, the link as written).
     */
    public com.atlassian.plugin.web.api.DynamicWebInterfaceManager webItems() {
        return (section, context) -> {
            Templates.I18n i18n = new Templates.I18n(plugins, java.util.Locale.getDefault());
            List<com.atlassian.plugin.web.api.WebItem> result = new ArrayList<>();
            for (LoadedPlugin plugin : plugins.enabledPlugins()) {
                for (PluginDescriptor.Module item : plugin.enabledModules("web-item")) {
                    if (section.equals(item.attr("section")) && conditionsHold(plugin, item.element, context)) {
                        result.add(new Item(plugin.getKey(), item, i18n));
                    }
                }
            }
            result.sort(Comparator.comparingInt(com.atlassian.plugin.web.api.WebItem::getWeight));
            return result;
        };
    }

    private static class Item implements com.atlassian.plugin.web.api.WebItem {
        private final String pluginKey;
        private final PluginDescriptor.Module module;
        private final Templates.I18n i18n;

        Item(String pluginKey, PluginDescriptor.Module module, Templates.I18n i18n) {
            this.pluginKey = pluginKey;
            this.module = module;
            this.i18n = i18n;
        }

        private String text(String tag) {
            List<Element> elements = module.children(tag);
            return elements.isEmpty() ? null : i18n.getText(elements.get(0).getAttribute("key"));
        }

        @Override public String getCompleteKey() { return pluginKey + ":" + module.key; }
        @Override public String getSection() { return module.attr("section"); }
        @Override public String getLabel() { return text("label"); }
        @Override public String getTitle() { return text("tooltip"); }
        @Override public String getUrl() {
            List<Element> links = module.children("link");
            return links.isEmpty() ? null : links.get(0).getTextContent().trim();
        }
        @Override public String getStyleClass() {
            List<String> classes = module.texts("styleClass");
            return classes.isEmpty() ? null : classes.get(0);
        }
        @Override public String getId() {
            List<Element> links = module.children("link");
            return links.isEmpty() || !links.get(0).hasAttribute("linkId") ? module.key : links.get(0).getAttribute("linkId");
        }
        @Override public int getWeight() { return module.weight(); }
        @Override public Map<String, String> getParams() { return LoadedPlugin.params(module, module.element); }
    }

    /** An enabled web panel of a plug-in, ready to render. */
    public static class Panel {
        public final LoadedPlugin plugin;
        public final PluginDescriptor.Module module;

        Panel(LoadedPlugin plugin, PluginDescriptor.Module module) {
            this.plugin = plugin;
            this.module = module;
        }
    }

    /** The enabled web panels at a location, by weight. */
    public List<Panel> panels(String location) {
        List<Panel> result = new ArrayList<>();
        for (LoadedPlugin plugin : plugins.enabledPlugins()) {
            for (PluginDescriptor.Module module : plugin.enabledModules("web-panel")) {
                if (location.equals(module.attr("location"))) {
                    result.add(new Panel(plugin, module));
                }
            }
        }
        result.sort(Comparator.comparingInt(p -> p.module.weight()));
        return result;
    }

    /** The panel's HTML for the context, or null when its conditions hide it. */
    public String render(Panel panel, Map<String, Object> context, HttpServletRequest request) {
        if (!conditionsHold(panel.plugin, panel.module.element, context)) {
            return null;
        }
        Map<String, Object> values = new HashMap<>(context);
        String providerClass = null;
        Map<String, String> params = Collections.emptyMap();
        for (Element provider : panel.module.children("context-provider")) {
            providerClass = provider.getAttribute("class");
            params = LoadedPlugin.params(panel.module, provider);
        }
        if (providerClass != null) {
            ContextProvider provider = (ContextProvider) panel.plugin.injector().create(panel.plugin.loadClass(providerClass));
            provider.init(params);
            values = provider.getContextMap(values);
        }
        return launcher.templates().render(panel.plugin, panel.module.resource("view"), values, baseUrl(request));
    }

    /** The host's web interface manager of a page (its views' $webInterfaceManager): the panels of a location, rendered in the page's context. */
    private com.atlassian.plugin.web.WebInterfaceManager webInterface(HttpServletRequest request) {
        return (location, context) -> {
            Map<String, Object> page = launcher.flavour().webContext(request);
            page.putAll(context);
            List<com.atlassian.plugin.web.model.WebPanel> result = new ArrayList<>();
            for (Panel panel : panels(location)) {
                if (conditionsHold(panel.plugin, panel.module.element, page)) {
                    result.add(values -> {
                        Map<String, Object> panelContext = new HashMap<>(page);
                        panelContext.putAll(values);
                        return render(panel, panelContext, request);
                    });
                }
            }
            return result;
        };
    }

    /** condition and conditions (AND / OR, invert) elements of a web item or panel. */
    public boolean conditionsHold(LoadedPlugin plugin, Element element, Map<String, Object> context) {
        boolean or = "OR".equalsIgnoreCase(element.getAttribute("type"));
        boolean result = !or;
        for (Element child : PluginDescriptor.children(element, null)) {
            Boolean value = null;
            if (child.getTagName().equals("condition")) {
                Condition condition = (Condition) plugin.injector().create(plugin.loadClass(child.getAttribute("class")));
                condition.init(LoadedPlugin.params(null, child));
                value = condition.shouldDisplay(context) != Boolean.parseBoolean(child.getAttribute("invert"));
            } else if (child.getTagName().equals("conditions")) {
                value = conditionsHold(plugin, child, context);
            }
            if (value != null) {
                result = or ? result || value : result && value;
            }
        }
        return result;
    }

    static String path(HttpServletRequest request) {
        return request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
    }

    public static String baseUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
    }

    /** Servlet path and path info of a path under a url-pattern ("/x/*", "/x" or "*.ext"), or null when it does not match. */
    static String[] split(String pattern, String path) {
        if (pattern.endsWith("/*")) {
            String prefix = pattern.substring(0, pattern.length() - 2);
            if (path.equals(prefix) || prefix.isEmpty()) {
                return new String[]{prefix, prefix.isEmpty() ? path : null};
            }
            return path.startsWith(prefix + "/") ? new String[]{prefix, path.substring(prefix.length())} : null;
        }
        if (pattern.startsWith("*.")) {
            return path.endsWith(pattern.substring(1)) ? new String[]{path, null} : null;
        }
        return path.equals(pattern) ? new String[]{path, null} : null;
    }

    static HttpServletRequest rebase(HttpServletRequest request, String servletPath, String pathInfo) {
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getServletPath() {
                return servletPath;
            }

            @Override
            public String getPathInfo() {
                return pathInfo;
            }
        };
    }

    static ServletConfigImpl config(PluginDescriptor.Module module, ServletContext context) {
        Map<String, String> params = new HashMap<>();
        for (Element param : module.children("init-param")) {
            params.put(PluginDescriptor.children(param, "param-name").get(0).getTextContent().trim(),
                    PluginDescriptor.children(param, "param-value").get(0).getTextContent().trim());
        }
        return new ServletConfigImpl(module.key, context, params);
    }

    static class ServletConfigImpl implements ServletConfig, FilterConfig {
        private final String name;
        private final ServletContext context;
        private final Map<String, String> params;

        ServletConfigImpl(String name, ServletContext context, Map<String, String> params) {
            this.name = name;
            this.context = context;
            this.params = params;
        }

        @Override
        public String getServletName() {
            return name;
        }

        @Override
        public String getFilterName() {
            return name;
        }

        @Override
        public ServletContext getServletContext() {
            return context;
        }

        @Override
        public String getInitParameter(String key) {
            return params.get(key);
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            return Collections.enumeration(params.keySet());
        }
    }
}
