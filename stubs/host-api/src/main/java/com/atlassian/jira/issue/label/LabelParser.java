/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.label;

/** Rules of label names. */
public final class LabelParser {
    public static final int MAX_LABEL_LENGTH = 255;

    private LabelParser() {
    }

    /** A label is a non-empty word without white space, at most 255 characters long. */
    public static boolean isValidLabelName(String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_LABEL_LENGTH) return false;
        for (int i = 0; i < name.length(); i++) {
            if (Character.isWhitespace(name.charAt(i))) return false;
        }
        return true;
    }
}
