/*
 * Edits an issue's Affects Version/s field and reuses the version handling of
 * MultiVersionEffectProvider. Current values are read from the issue's affected versions, and the
 * chosen version ids are written back through the issue input parameters. A static helper builds a
 * stored effect that moves the issue from one version to another.
 */
package com.almworks.jira.structure.effectprovider.multivalue;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Sets the Affects Version field
 */
public class AffectsVersionsEffectProvider extends MultiVersionEffectProvider {
  public AffectsVersionsEffectProvider(@NotNull EffectProviderHelper providerHelper,
      @NotNull VersionManager versionManager)
  {
    super(providerHelper, versionManager, providerHelper.field("versions"));
  }

  public static StoredEffect moveEffect(Issue issue, Version from, Version to) {
    // A null version on either side is stored as a null id, and no custom field is passed because
    // this is a system field.
    return moveEffect("com.almworks.jira.structure:affects-versions-effect-provider", issue, null,
        from == null ? null : from.getId(),
        to == null ? null : to.getId());
  }

  @Override
  protected void updateIssue(IssueInputParameters iip, Long[] ids, Field field) {
    iip.setAffectedVersionIds(ids);
  }

  @NotNull
  @Override
  protected Collection<Version> getIssueValue(@NotNull Issue issue, ResolvedParameters rp) {
    return issue.getAffectedVersions();
  }
}
