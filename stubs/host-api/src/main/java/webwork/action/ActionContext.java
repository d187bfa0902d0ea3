/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package webwork.action;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The request and response of the action being run on this thread; the host sets them. */
public class ActionContext {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    public static void setResponse(HttpServletResponse response) {
        RESPONSE.set(response);
    }

    private static final ThreadLocal<Map> PARAMETERS = new ThreadLocal<Map>();

    /** The request's parameters: name to array of values. */
    public static Map getParameters() {
        Map parameters = PARAMETERS.get();
        if (parameters == null && REQUEST.get() != null) {
            return REQUEST.get().getParameterMap();   // none set: the current request's
        }
        return parameters == null ? Collections.emptyMap() : parameters;
    }

    public static void setParameters(Map parameters) {
        PARAMETERS.set(parameters);
    }
  private static final ThreadLocal<Map> ourParameters = new ThreadLocal<Map>();
  private static final ThreadLocal<Map> ourSingleValueParameters = new ThreadLocal<Map>();
  /** The request parameters with one value each (the first). */
  public static Map getSingleValueParameters() {
    Map parameters = ourSingleValueParameters.get();
    if (parameters == null && REQUEST.get() != null) {   // none set: the current request's, first values
      Map<String, Object> first = new java.util.LinkedHashMap<>();
      REQUEST.get().getParameterMap().forEach((name, values) -> first.put(name, values.length > 0 ? values[0] : null));
      return first;
    }
    return parameters == null ? Collections.emptyMap() : parameters;
  }
  public static void setSingleValueParameters(Map parameters) {
    ourSingleValueParameters.set(parameters);
  }

    private static final ThreadLocal<Map<String, Object>> SESSION = ThreadLocal.withInitial(java.util.HashMap::new);

    /** The attributes of the user's session, as the host keeps them for this thread. */
    public static Map<String, Object> getSession() {
    return SESSION.get();
    }

    public static void setSession(Map<String, Object> session) {
    SESSION.set(session);
    }
}
