/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.parser;

import com.atlassian.jira.util.I18nHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** A parse error of a JQL query: an i18n key with its arguments and the position in the query. */
public final class JqlParseErrorMessage {
    private final String myKey;
    private final List<?> myArguments;
    private final int myLineNumber;
    private final int myColumnNumber;

    public JqlParseErrorMessage(String key, int lineNumber, int columnNumber, Object... arguments) {
        myKey = key; myLineNumber = lineNumber; myColumnNumber = columnNumber; myArguments = Arrays.asList(arguments);
    }
    public String getKey() { return myKey; }
    public List<?> getArguments() { return myArguments; }
    public int getLineNumber() { return myLineNumber; }
    public int getColumnNumber() { return myColumnNumber; }
    public String getLocalizedErrorMessage(I18nHelper i18n) { return i18n.getText(myKey, myArguments.toArray()); }
}
