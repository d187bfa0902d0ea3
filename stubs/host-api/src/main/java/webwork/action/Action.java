/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package webwork.action;

public interface Action {
    String SUCCESS = "success";
    String NONE = "none";
    String ERROR = "error";
    String INPUT = "input";

    String execute() throws Exception;
}
