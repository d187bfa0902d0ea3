/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package webwork.action;

/** A web action: execute() runs doExecute(); the "default" command runs doDefault(), which shows the input view. */
public class ActionSupport implements Action {
    @Override
    public String execute() throws Exception {
        return doExecute();
    }

    protected String doExecute() throws Exception {
        return SUCCESS;
    }

    public String doDefault() throws Exception {
        return INPUT;
    }
}
