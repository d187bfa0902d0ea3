/*
 * Applies a stored effect that changes an issue's affected versions, bound to the "versions"
 * field. The multi-version superclass does the shared work. This class reads the current list
 * through getAffectedVersions and writes the new id array through setAffectedVersionIds.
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

public class AffectsVersionsEffectProvider extends MultiVersionEffectProvider {
  public AffectsVersionsEffectProvider(ItemResolver itemResolver, IssueService issueService,
    VersionManager versionManager, FieldManager fieldManager) {
    super(itemResolver, issueService, versionManager, field("versions", fieldManager));
  }

  /**
   * Builds a stored effect under this provider's key that moves the issue from one version to
   * another. A null version is passed on as a null id.
   */
  public static StoredEffect moveEffect(Issue issue, Version oldVerion, Version newVersion) {
    return moveEffect("com.almworks.jira.structure:affects-versions-effect-provider", issue, null,
      oldVerion == null ? null : oldVerion.getId(), newVersion == null ? null : newVersion.getId());
  }

  @Override
  protected void updateIssue(IssueInputParameters iip, Long[] versionIds, Field field) {
    // The whole id array replaces the field's value, so it must hold every version the issue
    // should keep.
    iip.setAffectedVersionIds(versionIds);
  }

  @Override
  @NotNull
  protected Collection<Version> getIssueValue(@NotNull Issue issue, ResolvedParameters rp) {
    return issue.getAffectedVersions();
  }
}
