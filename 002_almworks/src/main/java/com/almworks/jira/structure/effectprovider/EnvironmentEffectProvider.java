/*
 * Applies a text effect to the issue environment. The text superclass calls getOldValue and
 * setNewValue. Undo records the environment text the issue holds when it is built.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;

public class EnvironmentEffectProvider extends TextEffectProvider {
  public EnvironmentEffectProvider(ItemResolver itemResolver, IssueService issueService) {
    super(itemResolver, issueService, "environment", "environment");
  }

  @Override
  protected StoredEffect createUndo(Issue issue, ResolvedParameters resolvedParameters) {
    // Captures the environment before the update, so undo puts the previous text back.
    return CoreEffects.setIssueEnvironment(issue, issue.getEnvironment());
  }

  @Override
  protected String getOldValue(Issue issue) {
    return issue.getEnvironment();
  }

  @Override
  protected void setNewValue(String newValue, IssueInputParameters iip) {
    iip.setEnvironment(newValue);
  }
}
