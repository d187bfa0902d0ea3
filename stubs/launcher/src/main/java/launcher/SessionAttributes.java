/* Stand-in for the hosts' plug-in runtime (no registry serves it): a web action's session (webwork ActionContext.getSession) as the HTTP session's attributes. */
package launcher;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** The attributes of the request's HTTP session; the session is made on the first put. */
public class SessionAttributes extends AbstractMap<String, Object> {
    private final HttpServletRequest request;

    public SessionAttributes(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public Object get(Object key) {
        HttpSession session = request.getSession(false);
        return session == null ? null : session.getAttribute(String.valueOf(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    @Override
    public Object put(String key, Object value) {
        HttpSession session = request.getSession(true);
        Object previous = session.getAttribute(key);
        session.setAttribute(key, value);
        return previous;
    }

    @Override
    public Object remove(Object key) {
        HttpSession session = request.getSession(false);
        if (session == null) return null;
        Object previous = session.getAttribute(String.valueOf(key));
        session.removeAttribute(String.valueOf(key));
        return previous;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        HttpSession session = request.getSession(false);
        if (session == null) return Collections.emptySet();
        Map<String, Object> copy = new LinkedHashMap<>();
        for (String name : Collections.list(session.getAttributeNames())) {
            copy.put(name, session.getAttribute(name));
        }
        return Collections.unmodifiableMap(copy).entrySet();
    }
}
