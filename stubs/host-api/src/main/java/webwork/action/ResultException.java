/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package webwork.action;

public class ResultException extends Exception {
    private final String myResult;
    public ResultException(String result) { myResult = result; }
    public ResultException(String result, String message) { super(message); myResult = result; }
    public String getResult() { return myResult; }
}
