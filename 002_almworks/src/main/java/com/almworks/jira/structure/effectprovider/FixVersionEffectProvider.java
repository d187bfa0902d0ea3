/*
 * Adapts the multi-version effect provider to an issue's fix versions. The constructor binds it to
 * the "fixVersions" system field, getIssueValue reads the versions currently on the issue, and
 * updateIssue puts the chosen version ids into the issue input parameters. The static moveEffect
 * builds a stored effect for this provider that swaps one version for another. It passes null as
 * the custom field, because fix versions are a system field.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class FixVersionEffectProvider extends MultiVersionEffectProvider {
  public FixVersionEffectProvider(ItemResolver itemResolver, IssueService issueService,
    VersionManager versionManager, FieldManager fieldManager)
  {
    super(itemResolver, issueService, versionManager, field("fixVersions", fieldManager));
  }

  /**
   * A null from or to becomes a null id, so either side may be absent. For example, from null and
   * to version 10 passes ids null and 10.
   */
  public static StoredEffect moveEffect(Issue issue, Version from, Version to) {
    return moveEffect(
      "com.almworks.jira.structure:fix-versions-effect-provider",
      issue, null,
      from == null ? null : from.getId(),
      to == null ? null : to.getId());
  }

  @Override
  protected void updateIssue(IssueInputParameters iip, Long[] ids, Field f) {
    iip.setFixVersionIds(ids);
  }

  @NotNull
  @Override
  protected Collection<Version> getIssueValue(@NotNull Issue issue, ResolvedParameters parameters) {
    return issue.getFixVersions();
  }
}
