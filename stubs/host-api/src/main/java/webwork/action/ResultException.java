/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package webwork.action;

/** Ends an action with the given result (the name of the view to show). */
public class ResultException extends Exception {
  private final String myResult;

  public ResultException(String result) {
    this(result, null);
  }

  public ResultException(String result, String message) {
    super(message);
    myResult = result;
  }

  public String getResult() {
    return myResult;
  }
}
