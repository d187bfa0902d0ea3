/*
 * Exposes issue types as structure items by reusing the shared issue-constant item type, and adds
 * only the id lookup and a sub-task flag for expressions.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;

import org.jetbrains.annotations.NotNull;

public class IssueTypeItemType extends AbstractIssueConstantItemType<IssueType> {
  public IssueTypeItemType(ConstantsManager constantsManager) {
    super(constantsManager, "com.almworks.jira.structure:type-issuetype");
  }

  /**
   * Looks the issue type up in ConstantsManager by its string id.
   */
  @Override
  protected IssueType getById(String id) {
    return myConstantsManager.getIssueType(id);
  }

  /**
   * Answers "issubtask" here and passes every other field name to the inherited handler.
   */
  @Override
  @NotNull
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull IssueType item, @NotNull String field, ExprFieldContext exprFieldContext) {
    if ("issubtask".equals(field))
      return ExprValue.of(item.isSubTask());
    return super.getField(itemId, item, field, exprFieldContext);
  }
}
