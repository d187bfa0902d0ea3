package com.almworks.jira.structure.expr;

/**
 * Description of a formula aggregation.
 */
public interface ExprAggregationInfo extends ExprElementInfo {
}
