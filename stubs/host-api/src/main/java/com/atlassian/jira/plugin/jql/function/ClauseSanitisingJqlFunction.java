/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.query.operand.FunctionOperand;

/** A function that hides from a user the arguments that the user may not see. */
public interface ClauseSanitisingJqlFunction {
    FunctionOperand sanitiseOperand(User searcher, FunctionOperand operand);
}
