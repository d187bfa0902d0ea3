/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

/** Why an attachment was not copied. */
public class AttachmentError {
    private final String myLogMessage;
    private final String myFilename;

    public AttachmentError(String logMessage, String filename) {
        myLogMessage = logMessage;
        myFilename = filename;
    }

    public String getLogMessage() { return myLogMessage; }
    public String getFilename() { return myFilename; }
}
