/*
 * Sets an issue's labels to a fixed set chosen at construction, without regard to its current
 * labels; LabelsEffect validates and applies that set.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.item.ItemResolver;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.issue.Issue;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

class SetLabelsEffect extends LabelsEffect {
  @NotNull
  private final Set<String> myLabels;

  public SetLabelsEffect(ItemResolver itemResolver, IssueService issueService, LabelService labelService, long issueId,
    @NotNull Set<String> labels)
  {
    super(itemResolver, issueService, labelService, issueId);
    myLabels = labels;
  }

  @NotNull
  @Override
  protected Set<String> getLabels(@NotNull Issue issue) {
    // Returns the stored set itself, so every apply passes the same instance to validation.
    return myLabels;
  }
}
