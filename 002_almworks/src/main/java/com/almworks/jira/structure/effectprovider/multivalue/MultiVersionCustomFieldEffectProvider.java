/*
 * Specializes the version effect provider for version-picker custom fields. It reads the issue's
 * versions from the resolved custom field and writes the new version IDs as strings into that
 * field's input parameters. Validation first refuses fields set up for a single version, then runs
 * the inherited archived-version and project checks. The static moveEffect builds a stored effect
 * that swaps one version for another.
 */
package com.almworks.jira.structure.effectprovider.multivalue;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.extension.generator.VersionSupport;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.Collection;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Effect provider for multi version custom field.
 */
public class MultiVersionCustomFieldEffectProvider extends MultiVersionEffectProvider {

  public MultiVersionCustomFieldEffectProvider(EffectProviderHelper providerHelper,
    VersionManager versionManager)
  {
    // Restricts the field type to VersionCFType; whether that field holds many versions is checked
    // only in validate.
    super(providerHelper, versionManager, providerHelper.customField(VersionCFType.class));
  }

  public static StoredEffect moveEffect(Issue issue, CustomField customField, Version from, Version to) {
    return moveEffect("com.almworks.jira.structure:multi-versions-custom-field-effect-provider",
      issue, customField, (from == null) ? null : from.getId(), (to == null) ? null : to.getId());
  }

  @Override
  protected void updateIssue(IssueInputParameters iip, Long[] ids, Field field) {
    // Issue input takes custom field values as strings, so IDs 10 and 12 are sent as "10" and "12"
    // under the field's ID.
    iip.addCustomFieldValue(field.getId(), Stream.of(ids).map(Object::toString).toArray(String[]::new));
  }

  @Override
  @NotNull
  protected Collection<Version> getIssueValue(@NotNull Issue issue, ResolvedParameters rp) {
    return VersionSupport.getIssueVersions(issue, myFieldTypeDescriptor.resolveCustomField(rp));
  }

  @Override
  @Nullable
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<Version> newValues,
    @NotNull Collection<Version> oldValues, @NotNull ResolvedParameters rp)
  {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    VersionCFType cfType = (VersionCFType) customField.getCustomFieldType();
    // A single-version field is refused before any other check, so the base class checks run only
    // for multi-version fields.
    if (!cfType.isMultiple()) {
      return new I18nText("s.ext.gen.grouper.issuefield.block.custom.wrong-cf-type",
        customField.getName(), customField.getId());
    }
    return super.validate(issue, newValues, oldValues, rp);
  }
}
