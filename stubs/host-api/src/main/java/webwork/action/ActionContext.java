/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package webwork.action;

public class ActionContext {
    private static final ThreadLocal<java.util.Map<String, Object>> PARAMETERS = ThreadLocal.withInitial(java.util.HashMap::new);
    public static java.util.Map<String, Object> getParameters() { return PARAMETERS.get(); }
    public static void setParameters(java.util.Map<String, Object> parameters) { PARAMETERS.set(parameters); }
}
