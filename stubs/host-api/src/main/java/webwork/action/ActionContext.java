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
  private static final ThreadLocal<Map> ourParameters = new ThreadLocal<Map>();

  public static Map getParameters() {
    Map parameters = ourParameters.get();
    return parameters == null ? Collections.emptyMap() : parameters;
  }

  public static void setParameters(Map parameters) {
    ourParameters.set(parameters);
  }
    private static final ThreadLocal<java.util.Map<String, Object>> PARAMETERS = ThreadLocal.withInitial(java.util.HashMap::new);
}
