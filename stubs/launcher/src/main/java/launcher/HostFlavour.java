/* Stand-in for the hosts' plug-in runtime (no registry serves it): what differs between the issue-tracker and the wiki host. */
package launcher;

import org.eclipse.jetty.servlet.ServletContextHandler;

import javax.servlet.http.HttpServletRequest;

/**
 * A host: its services (registered by type, from the seed file), its own pages, and who is logged in.
 * The launcher loads the plug-ins and serves their modules the same way for every host.
 */
public interface HostFlavour {
    /** Reads the seed file and registers the host's services (as defaults: a test's own come first). */
    void init(Launcher launcher) throws Exception;

    /** Adds the host's own pages and its login filter (which must run first) to the web context. */
    void addPages(ServletContextHandler context, Launcher launcher);

    boolean isLoggedIn(HttpServletRequest request);

    /** What web items, panels and their conditions see on a host page: the user and, where the request names them, its objects. */
    java.util.Map<String, Object> webContext(HttpServletRequest request);

    /** Whether the request's user has a role that an action or page requires ("admin", "sysadmin", "use"). */
    boolean hasRole(HttpServletRequest request, String role);

    /** The host application as a module's {@code <restrict application="...">} names it, or null when it names none. */
    default String application() {
        return null;
    }

    /** The host's version (e.g. "9.12.0"), which a module's {@code <restrict version="[from,to)">} is held to; null: any. */
    default String version() {
        return null;
    }
}
