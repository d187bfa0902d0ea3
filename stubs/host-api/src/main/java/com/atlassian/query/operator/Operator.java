/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.operator;

public enum Operator {
    EQUALS, NOT_EQUALS, IN, NOT_IN, LIKE, NOT_LIKE, IS, IS_NOT, LESS_THAN, GREATER_THAN;
}
