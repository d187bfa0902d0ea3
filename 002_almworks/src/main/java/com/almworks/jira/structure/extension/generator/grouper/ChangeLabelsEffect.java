/*
 * Computes a new label set for one issue from its current labels, removing one label and adding
 * another. LabelsEffect then validates and applies the result, and either label may be null to
 * skip that step.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.issue.Issue;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

class ChangeLabelsEffect extends LabelsEffect {
  private final String myRemove;
  private final String myAdd;

  public ChangeLabelsEffect(ItemResolver itemResolver, IssueService issueService, LabelService labelService,
    long issueId, String remove, String add)
  {
    super(itemResolver, issueService, labelService, issueId);
    myRemove = remove;
    myAdd = add;
  }

  @NotNull
  @Override
  protected Set<String> getLabels(@NotNull Issue issue) {
    // Labels are copied into a new set through linkedHashSet. Removal runs before adding, so when
    // remove and add name the same label, that label ends up present.
    Set<String> labels = JiraFunc.LABEL_LABEL.linkedHashSet(issue.getLabels());
    if (myRemove != null) {
      labels.remove(myRemove);
    }
    if (myAdd != null) {
      labels.add(myAdd);
    }
    return labels;
  }
}
