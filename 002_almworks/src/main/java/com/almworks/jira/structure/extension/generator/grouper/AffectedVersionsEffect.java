/*
 * Builds a version-field update for the affected versions of one issue, handing VersionFieldEffect
 * the field id "versions", the flag true, the affected-versions getter from JiraFunc and setter
 * from VersionSupport, and the caller's value function and restore flag.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.extension.generator.VersionSupport;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

class AffectedVersionsEffect extends VersionFieldEffect {

  public AffectedVersionsEffect(ItemResolver itemResolver, IssueService issueService, FieldManager fieldManager,
    long issueId, @NotNull La<Issue, Collection<Version>> valueFunction, boolean restore)
  {
    // The caller's value function takes only the issue, so this lambda ignores the field argument
    // it receives.
    super(itemResolver, issueService, fieldManager, issueId, "versions", true, JiraFunc.ISSUE_AFFECTED_VERSIONS,
      VersionSupport.AFFECTED_VERSIONS_SETTER, (i, f) -> valueFunction.apply(i), restore);
  }
}
