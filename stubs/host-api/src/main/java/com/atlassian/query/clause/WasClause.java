/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.clause;

/** A clause on a field's past values. */
public interface WasClause extends TerminalClause {
}
