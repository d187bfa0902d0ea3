/*
 * Applies a text effect to the issue description. The text superclass calls getOldValue and
 * setNewValue. Undo records the description the issue holds when it is built.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;

public class DescriptionEffectProvider extends TextEffectProvider {
  public DescriptionEffectProvider(ItemResolver itemResolver, IssueService issueService) {
    super(itemResolver, issueService, "description", "description");
  }

  @Override
  protected StoredEffect createUndo(Issue issue, ResolvedParameters resolvedParameters) {
    // Captures the description before the update, so undo puts the previous text back.
    return CoreEffects.setIssueDescription(issue, issue.getDescription());
  }

  @Override
  protected String getOldValue(Issue issue) {
    return issue.getDescription();
  }

  @Override
  protected void setNewValue(String newValue, IssueInputParameters iip) {
    iip.setDescription(newValue);
  }
}
