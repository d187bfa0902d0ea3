/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

/** A value that an operand stands for: text, a number, or empty. */
public class QueryLiteral {
    private final Operand mySourceOperand;
    private final String myStringValue;
    private final Long myLongValue;

    public QueryLiteral() {
        this(null, (String) null);
    }

    public QueryLiteral(Operand sourceOperand) {
        this(sourceOperand, (String) null);
    }

    public QueryLiteral(Operand sourceOperand, String stringValue) {
        mySourceOperand = sourceOperand;
        myStringValue = stringValue;
        myLongValue = null;
    }

    public QueryLiteral(Operand sourceOperand, Long longValue) {
        mySourceOperand = sourceOperand;
        myStringValue = null;
        myLongValue = longValue;
    }

    public String getStringValue() { return myStringValue; }
    public Long getLongValue() { return myLongValue; }
    public boolean isEmpty() { return myStringValue == null && myLongValue == null; }

    public String asString() {
        return myStringValue != null ? myStringValue : myLongValue != null ? myLongValue.toString() : null;
    }
}
