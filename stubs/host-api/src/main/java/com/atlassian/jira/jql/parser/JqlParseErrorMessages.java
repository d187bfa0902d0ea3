/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.parser;

public final class JqlParseErrorMessages {
    private JqlParseErrorMessages() {}
    public static JqlParseErrorMessage genericParseError() { return new JqlParseErrorMessage("jira.jql.parse.unknown.no.pos", -1, -1); }
}
