/* Stand-in for the hosts' plug-in runtime (no registry serves it): web resources that plug-ins require on a page. */
package launcher;

import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page builder: web-resource modules required while a request is served (by filters, actions,
 * panels) are written into the host page as script and style tags, and their files are served at
 * /download/resources/{pluginKey}:{moduleKey}/{name}.
 */
public class WebResources implements PageBuilderService, com.atlassian.plugin.webresource.WebResourceManager,
        com.atlassian.jira.plugin.webresource.JiraWebResourceManager {
    private static final ThreadLocal<Set<String>> REQUIRED = ThreadLocal.withInitial(LinkedHashSet::new);
    private static final ThreadLocal<java.util.Map<String, String>> METADATA = ThreadLocal.withInitial(java.util.LinkedHashMap::new);
    private static volatile PluginSystem plugins;

    WebResources(PluginSystem plugins) {
        WebResources.plugins = plugins;
    }

    @Override
    public WebResourceAssembler assembler() {
        return () -> new RequiredResources() {
            @Override
            public RequiredResources requireWebResource(String moduleCompleteKey) {
                // Only the named module is required; its declared dependency modules are not
                // added, unlike the web-resource manager, which also includes a module's
                // dependencies.
                REQUIRED.get().add(moduleCompleteKey);
                return this;
            }
        };
    }

    /** The tags of the enabled web resources required so far in this request, for the host page's head. */
    @Override
    public void requireResource(String moduleCompleteKey) {
        assembler().resources().requireWebResource(moduleCompleteKey);
    }

    /** Requires the enabled web-resource modules that name the context. */
    @Override
    public void requireResourcesForContext(String context) {
        for (LoadedPlugin plugin : plugins.enabledPlugins()) {
            for (PluginDescriptor.Module module : plugin.enabledModules("web-resource")) {
                if (module.children("context").stream().anyMatch(c -> c.getTextContent().trim().equals(context))) {
                    requireResource(module.completeKey());
                }
            }
        }
    }

    /** A value for the page's scripts, written into the page's head as a meta tag. */
    @Override
    public boolean putMetadata(String key, String value) {
        return !value.equals(METADATA.get().put(key, value));
    }

    @Override
    public String getRequiredResources(com.atlassian.plugin.webresource.UrlMode urlMode) {
        return tags();
    }

    @Override
    public String getRequiredResources(com.atlassian.webresource.api.UrlMode urlMode) {
        return tags();
    }

    /** Static resources are served from this host's root (see {@link Downloads}). */
    @Override
    public String getStaticResourcePrefix() {
        // Always empty, whereas the library's prefix holds the context path and its caching
        // segments.
        return "";
    }

    public static String tags() {
        StringBuilder html = new StringBuilder();
        METADATA.get().forEach((key, value) -> html.append("<meta name=\"ajs-").append(Templates.escape(key))
                .append("\" content=\"").append(Templates.escape(value)).append("\">"));
        for (String completeKey : REQUIRED.get()) {
            PluginDescriptor.Module module = module(completeKey);
            if (module == null) {
                continue;
            }
            for (org.w3c.dom.Element resource : module.children("resource")) {
                String name = resource.getAttribute("name");
                String url = "/download/resources/" + completeKey + "/" + name;
                if (name.endsWith(".css")) {
                    html.append("<link rel=\"stylesheet\" href=\"").append(Templates.escape(url)).append("\">");
                } else if (name.endsWith(".js")) {
                    html.append("<script src=\"").append(Templates.escape(url)).append("\"></script>");
                }
            }
        }
        return html.toString();
    }

    private static PluginDescriptor.Module module(String completeKey) {
        int colon = completeKey.indexOf(':');
        LoadedPlugin plugin = colon < 0 || plugins == null ? null : plugins.getPlugin(completeKey.substring(0, colon));
        if (plugin == null) {
            return null;
        }
        for (PluginDescriptor.Module module : plugin.enabledModules("web-resource")) {
            if (module.completeKey().equals(completeKey)) {
                return module;
            }
        }
        return null;
    }

    /** Starts each request with nothing required. */
    class Reset implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            REQUIRED.get().clear();
            METADATA.get().clear();
            try {
                chain.doFilter(request, response);
            } finally {
                REQUIRED.get().clear();
                METADATA.get().clear();
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** /download/resources/{pluginKey}:{moduleKey}/{name}: a file of an enabled web-resource module. */
    class Downloads extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String[] parts = (request.getPathInfo() == null ? "" : request.getPathInfo()).split("/", 3);
            PluginDescriptor.Module module = parts.length == 3 ? module(parts[1]) : null;
            String location = module == null ? null : module.resource(parts[2]);
            LoadedPlugin plugin = location == null ? null : plugins.getPlugin(parts[1].substring(0, parts[1].indexOf(':')));
            InputStream in = plugin == null ? null : plugin.classLoader.getResourceAsStream(location.replaceFirst("^/", ""));
            if (in == null) {
                response.sendError(404, "No such web resource");
                return;
            }
            response.setContentType(parts[2].endsWith(".css") ? "text/css" : parts[2].endsWith(".js") ? "application/javascript" : "application/octet-stream");
            try (InputStream content = in) {
                content.transferTo(response.getOutputStream());
            }
        }
    }
}
