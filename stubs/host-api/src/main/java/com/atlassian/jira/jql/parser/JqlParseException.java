/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.parser;

/**
 * Unchecked here, while Jira's JqlParseException is a checked Exception.
 */
public class JqlParseException extends RuntimeException {
    private final JqlParseErrorMessage myParseErrorMessage;
    public JqlParseException() { this(null); }
    public JqlParseException(JqlParseErrorMessage parseErrorMessage) { myParseErrorMessage = parseErrorMessage; }
    public JqlParseErrorMessage getParseErrorMessage() { return myParseErrorMessage; }

    public int getLineNumber() { return myParseErrorMessage == null ? -1 : myParseErrorMessage.getLineNumber(); }

    public int getColumnNumber() { return myParseErrorMessage == null ? -1 : myParseErrorMessage.getColumnNumber(); }
}
