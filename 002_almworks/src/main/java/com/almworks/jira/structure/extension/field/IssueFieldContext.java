package com.almworks.jira.structure.extension.field;

import java.util.TimeZone;

/**
 * Data that is required for a proper history value retrieval.
 */
public interface IssueFieldContext {
    /**
     * Used to interpret date-only history values as local midnight.
     */
    TimeZone getTimeZone();
}
