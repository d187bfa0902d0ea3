/*
 * Applies a stored effect that reassigns an issue. The user parameter resolves the new assignee.
 * resolve skips the update when the assignee would not change. createUndo records the assignee the
 * issue has at that moment, so the change can be reversed.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Objects;

public class AssigneeEffectProvider extends SingleAnonymizedValueEffectProvider {
  /**
   * Registered under the superclass's new-value key, so resolve reads the user back from
   * ResolvedParameters with this same parameter object.
   */
  private final EffectProviderParameter<ApplicationUser> myAssigneeParameter = addParameter(new UpdateIssueEffectProvider.UserParameter(myNewValueKey));

  public AssigneeEffectProvider(ItemResolver itemResolver, IssueService issueService) {
    super(itemResolver, issueService, "assignee", "assignee");
  }

  @Override
  protected Response<RunnableE<StructureException>> resolve(Issue issue, ResolvedParameters resolvedParameters) {
    final ApplicationUser assignee = resolvedParameters.get(myAssigneeParameter);
    // Objects.equals treats two nulls as equal, so unassigning an unassigned issue yields a null
    // runnable and nothing is updated.
    if (Objects.equals(issue.getAssignee(), assignee))
      return Response.value(null);
    // The assignee is set by the user name that StructureUtil.getUserName returns.
    return updateIssueRunnable(issue, resolvedParameters, iip -> iip.setAssigneeId(StructureUtil.getUserName(assignee)));
  }

  @Override
  protected StoredEffect createUndo(Issue issue, ResolvedParameters resolvedParameters) {
    // Undo takes the issue's current assignee, so it has to be built from the issue as it was
    // before the update.
    return CoreEffects.assignIssue(issue, issue.getAssignee());
  }

  @Override
  protected EffectProviderParameter<?> getValueParameter() {
    return myAssigneeParameter;
  }
}
