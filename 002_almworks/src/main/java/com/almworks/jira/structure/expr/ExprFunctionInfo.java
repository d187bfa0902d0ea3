package com.almworks.jira.structure.expr;

/**
 * Description of a formula function.
 */
public interface ExprFunctionInfo extends ExprElementInfo {
  /**
   * Hidden functions (those behind the operators) are not offered in the editor, though they can
   * be called by name.
   */
  boolean isHidden();
}
