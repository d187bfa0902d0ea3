/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package webwork.action;

import java.util.Collections;
import java.util.Map;

/** The request that the current thread runs an action for; the host sets its parameters (name to array of values). */
public class ActionContext {
  private static final ThreadLocal<Map> ourParameters = new ThreadLocal<Map>();

  public static Map getParameters() {
    Map parameters = ourParameters.get();
    return parameters == null ? Collections.emptyMap() : parameters;
  }

  public static void setParameters(Map parameters) {
    ourParameters.set(parameters);
  }
    private static final ThreadLocal<java.util.Map<String, Object>> PARAMETERS = ThreadLocal.withInitial(java.util.HashMap::new);
  private static final ThreadLocal<Map> ourSingleValueParameters = new ThreadLocal<Map>();
  /** The request parameters with one value each (the first). */
  public static Map getSingleValueParameters() {
    Map parameters = ourSingleValueParameters.get();
    return parameters == null ? Collections.emptyMap() : parameters;
  }
  public static void setSingleValueParameters(Map parameters) {
    ourSingleValueParameters.set(parameters);
  }
}
