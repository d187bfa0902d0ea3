/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package webwork.action;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/** Base of web actions: execute() runs doExecute() and answers the name of the view to show (a ResultException's result, if it throws one); the "default" command runs doDefault(), which shows the input view. */
public class ActionSupport implements Action {
    public static final String SUCCESS = "success";
    public static final String NONE = "none";
    public static final String INPUT = "input";

    public String execute() throws Exception {
        try {
            validate();
            return doExecute();
        } catch (ResultException e) {
            return e.getResult();
        }
    }

    /** Runs doValidation(); input found invalid ends the action with the input view. */
    protected void validate() throws ResultException {
        doValidation();
        if (invalidInput()) {
            throw new ResultException(INPUT);
        }
    }

    protected void doValidation() {
    }

    /** Whether validation found errors in the input. */
    public boolean invalidInput() {
        // Always false in this stub, so validate() never ends with INPUT; in webwork, recorded
        // errors make it true.
        return false;
    }

    protected String doExecute() throws Exception {
        return SUCCESS;
    }

    public String doDefault() throws Exception {
        return INPUT;
    }

    public Locale getLocale() {
        HttpServletRequest request = ActionContext.getRequest();
        return request == null ? Locale.getDefault() : request.getLocale();
    }

    /** The texts of this action: the bundle named after its class. */
    public ResourceBundle getTexts(String bundleName) {
        return ResourceBundle.getBundle(bundleName, getLocale(), getClass().getClassLoader());
    }

    public String getText(String key) {
        return getTexts(getClass().getName()).getString(key);
    }

    public String getText(String key, Object value) {
        return MessageFormat.format(getText(key), value);
    }
}
