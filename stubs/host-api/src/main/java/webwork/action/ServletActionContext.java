/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package webwork.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The request and response of the action being run on this thread. */
public class ServletActionContext extends ActionContext {
    public static HttpServletRequest getRequest() {
        return ActionContext.getRequest();
    }

    public static HttpServletResponse getResponse() {
        return ActionContext.getResponse();
    }
}
