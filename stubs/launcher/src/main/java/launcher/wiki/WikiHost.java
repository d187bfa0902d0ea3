/* Stand-in for the wiki host (no registry serves it): its services from stubs/wiki-api, its seed, log-in and the pages that render macros. */
package launcher.wiki;

import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.message.I18nResolver;
import launcher.HostFlavour;
import launcher.Launcher;
import launcher.LoadedPlugin;
import launcher.PluginDescriptor;
import launcher.Templates;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import standin.applinks.HttpApplicationLinkService;
import standin.cache.MemoryCacheManager;
import standin.wiki.InMemoryWiki;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * The wiki host: pages, spaces, users and permissions from the seed file (see {@link InMemoryWiki}),
 * application links from the setting "applinks" ("id=url,..."), log-in by Basic auth, by
 * /dologin.action (a session cookie) or as a linked application's user (signed, see {@link HttpApplicationLinkService}), a page view that renders the plug-ins' xhtml-macro modules, and
 * the X-Forwarded-Proto header of a TLS proxy in front of it. Texts: the plug-ins', then the wiki's own (wiki-texts). Start it with --host launcher.wiki.WikiHost.
 */
public class WikiHost implements HostFlavour {
    /**
     * Only this exact attribute form is matched, so a macro carrying other attributes, such as
     * ac:schema-version, is left unrendered; Confluence parses the storage XML instead.
     */
    private static final Pattern MACRO = Pattern.compile(
        "<ac:structured-macro ac:name=\"([^\"]+)\"(?: ac:macro-id=\"([^\"]*)\")?>(.*?)</ac:structured-macro>", Pattern.DOTALL);
    private static final Pattern PARAMETER = Pattern.compile("<ac:parameter ac:name=\"([^\"]+)\">(.*?)</ac:parameter>", Pattern.DOTALL);

    /**
     * Sessions are never removed or expired here, unlike Confluence's, which time out; only a
     * restart of the host ends them.
     */
    private final Map<String, ConfluenceUser> mySessions = new ConcurrentHashMap<>();
    private InMemoryWiki myWiki;
    private ReadOnlyApplicationLinkService myLinks;

    @Override
    public void init(Launcher launcher) throws Exception {
        myWiki = launcher.host().registerDefault(InMemoryWiki.class, new InMemoryWiki(launcher.host().get(EventPublisher.class)));
        if (launcher.config().seed != null) {
            try (InputStream in = Files.newInputStream(launcher.config().seed)) {
                myWiki.load(in);
            }
        }
        ReadOnlyApplicationLinkService links = launcher.host().registerDefault(ReadOnlyApplicationLinkService.class, new HttpApplicationLinkService());
        if (links instanceof HttpApplicationLinkService && !((HttpApplicationLinkService) links).hasUserSource()) {
            ((HttpApplicationLinkService) links).setUserSource(() -> {
                ConfluenceUser user = AuthenticatedUserThreadLocal.get();
                return user == null ? null : user.getName();
            });
        }
        myLinks = links;
        launcher.host().registerDefault(CacheManager.class, new MemoryCacheManager());
        Templates.I18n texts = new Templates.I18n(launcher.plugins(), Locale.getDefault());
        ResourceBundle hostTexts = ResourceBundle.getBundle("launcher.wiki.wiki-texts");
        launcher.host().registerDefault(I18nResolver.class, new I18nResolver() {
            @Override
            public String getText(String key) {
                return getText(key, new Serializable[0]);
            }

            @Override
            public String getText(String key, Serializable... arguments) {
                String text = texts.getText(key, (Object[]) arguments);
                return text.equals(key) && hostTexts.containsKey(key) ? MessageFormat.format(hostTexts.getString(key), (Object[]) arguments) : text;
            }
        });
    }

    @Override
    public void addPages(ServletContextHandler context, Launcher launcher) {
        context.addFilter(new FilterHolder(new Login()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new LogIn()), "/dologin.action");
        context.addServlet(new ServletHolder(new PageView(launcher)), "/pages/viewpage.action");
        context.addServlet(new ServletHolder(new ContentRest(myWiki)), "/rest/api/content/*");
        context.addServlet(new ServletHolder(new XmlRpc(myWiki)), "/rpc/xmlrpc");
        context.addServlet(new ServletHolder(new RecentlyViewed()), "/rest/recentlyviewed/1.0/recent");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                page(response, 200, "", "");
            }
        }), "/includes/blank.html");
    }

    @Override
    public boolean isLoggedIn(HttpServletRequest request) {
        return AuthenticatedUserThreadLocal.get() != null;
    }

    @Override
    public Map<String, Object> webContext(HttpServletRequest request) {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("user", AuthenticatedUserThreadLocal.get());
        return context;
    }

    @Override
    public boolean hasRole(HttpServletRequest request, String role) {
        // Every logged-in user holds every role here; Confluence grants roles such as
        // administration only to some users.
        return isLoggedIn(request);
    }

    /** The wiki's own pages refuse to be framed by others, as the wiki does. */
    private static void page(HttpServletResponse response, int status, String title, String body) throws IOException {
        response.setStatus(status);
        response.setHeader("X-Frame-Options", "SAMEORIGIN");
        response.setHeader("Content-Security-Policy", "frame-ancestors 'self'");
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><head><title>" + Templates.escape(title) + "</title></head><body><h1>"
                + Templates.escape(title) + "</h1>" + body + "</body></html>");
    }

    /** The user of Basic auth or of the session cookie; the scheme a TLS proxy gives in X-Forwarded-Proto. */
    private class Login implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            String header = request.getHeader("Authorization");
            String impersonation = request.getHeader(HttpApplicationLinkService.IMPERSONATION_HEADER);
            ConfluenceUser user = null;
            if (impersonation != null) {
                // a linked application's request as one of its users, signed with the secret the links share
                String name = myLinks instanceof HttpApplicationLinkService ? ((HttpApplicationLinkService) myLinks).verifiedUser(impersonation) : null;
                user = name == null ? null : myWiki.getUser(name);
                if (user == null) {
                    ((HttpServletResponse) resp).sendError(401, "Unknown user or wrong signature of the application link");
                    return;
                }
            } else if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                user = myWiki.authenticate(credentials[0], credentials.length < 2 ? null : credentials[1]);
                if (user == null) {
                    HttpServletResponse response = (HttpServletResponse) resp;
                    response.setHeader("WWW-Authenticate", "Basic realm=\"wiki\"");
                    response.sendError(401, "Wrong user name or password");
                    return;
                }
            } else if (request.getCookies() != null) {
                for (Cookie cookie : request.getCookies()) {
                    if ("JSESSIONID".equals(cookie.getName()) && mySessions.containsKey(cookie.getValue())) {
                        user = mySessions.get(cookie.getValue());
                    }
                }
            }
            String proto = request.getHeader("X-Forwarded-Proto");
            if (proto != null) {
                request = new HttpServletRequestWrapper(request) {
                    @Override
                    public String getScheme() {
                        return proto;
                    }

                    @Override
                    public boolean isSecure() {
                        return "https".equalsIgnoreCase(proto);
                    }
                };
            }
            AuthenticatedUserThreadLocal.set(user);
            try {
                chain.doFilter(request, resp);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** os_username, os_password: a new session, then a redirect to os_destination. */
    private class LogIn extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            ConfluenceUser user = myWiki.authenticate(request.getParameter("os_username"), request.getParameter("os_password"));
            if (user == null) {
                page(response, 401, "Log in", "<p>Wrong user name or password.</p>");
                return;
            }
            String session = UUID.randomUUID().toString();
            mySessions.put(session, user);
            response.addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly");
            String destination = request.getParameter("os_destination");
            response.sendRedirect(destination == null || !destination.startsWith("/") || destination.startsWith("//") ? "/" : destination);
        }
    }

    /** The pages the user has seen (and may still see), the latest first, as many as the limit parameter says (all by default). */
    private class RecentlyViewed extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            int limit;
            try {
                limit = request.getParameter("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                response.sendError(400, "limit is not a number");
                return;
            }
            java.util.List<Map<String, Object>> pages = new java.util.ArrayList<>();
            for (Page page : myWiki.getRecentlyViewed(user)) {
                if (pages.size() >= limit) break;
                if (!myWiki.hasPermission(user, Permission.VIEW, page)) continue;
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("id", page.getId());
                entry.put("title", page.getTitle());
                entry.put("type", "page");
                entry.put("spaceKey", page.getSpace().getKey());
                entry.put("url", "/pages/viewpage.action?pageId=" + page.getId());
                pages.add(entry);
            }
            response.setContentType("application/json;charset=UTF-8");
            new com.fasterxml.jackson.databind.ObjectMapper().writeValue(response.getOutputStream(), pages);
        }
    }

    /** pageId: the page's title and body, with its macros rendered by the plug-ins' xhtml-macro modules. */
    private class PageView extends HttpServlet {
        private final Launcher myLauncher;

        PageView(Launcher launcher) {
            myLauncher = launcher;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Page page;
            try {
                page = myWiki.getPage(Long.parseLong(request.getParameter("pageId")));
            } catch (NumberFormatException e) {
                page = null;
            }
            if (page == null || page.isDraft() || !myWiki.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                page(response, 404, "Page not found", "<p>The page does not exist, or you may not see it.</p>");
                return;
            }
            myWiki.pageViewed(AuthenticatedUserThreadLocal.get(), page);
            page(response, 200, page.getTitle(), "<div class=\"wiki-content\">" + renderMacros(page.getBodyAsString()) + "</div>");
        }

        private String renderMacros(String body) {
            Matcher m = MACRO.matcher(body);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                Map<String, String> parameters = new LinkedHashMap<>();
                // Parameter values are the raw inner markup with entities left encoded, unlike
                // Confluence, which hands the macro the parsed text.
                for (Matcher p = PARAMETER.matcher(m.group(3)); p.find(); ) {
                    parameters.put(p.group(1), p.group(2));
                }
                m.appendReplacement(out, Matcher.quoteReplacement(render(m.group(1), m.group(2), parameters)));
            }
            m.appendTail(out);
            return out.toString();
        }

        private String render(String name, String id, Map<String, String> parameters) {
            for (LoadedPlugin plugin : myLauncher.plugins().enabledPlugins()) {
                for (PluginDescriptor.Module module : plugin.enabledModules("xhtml-macro")) {
                    if (name.equals(module.attr("name"))) {
                        Thread thread = Thread.currentThread();
                        ClassLoader previous = thread.getContextClassLoader();
                        thread.setContextClassLoader(plugin.classLoader);
                        try {
                            Macro macro = (Macro) plugin.injector().create(plugin.loadClass(module.attr("class")));
                            DefaultConversionContext context = new DefaultConversionContext();
                            context.setProperty("macroDefinition", new MacroDefinition(name, parameters, id == null ? null : MacroId.fromString(id)));
                            // The macro always gets an empty body here; Confluence passes the
                            // macro's own body from the storage format.
                            return macro.execute(parameters, "", context);
                        } finally {
                            thread.setContextClassLoader(previous);
                        }
                    }
                }
            }
            return "<div class=\"error\">Unknown macro: " + Templates.escape(name) + "</div>";
        }
    }
}
