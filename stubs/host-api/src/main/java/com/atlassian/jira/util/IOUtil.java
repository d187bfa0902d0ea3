/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

public class IOUtil {
    public static int copy(java.io.InputStream input, java.io.OutputStream output) throws java.io.IOException { return (int) input.transferTo(output); }
}
