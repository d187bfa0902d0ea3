/*
 * Sets a single version custom field to one version from the "value" parameter and guards against
 * archived versions. An extra boolean "isUndo" parameter is registered in a field initializer,
 * which runs before the constructor body adds the value parameter. resolve rejects several cases:
 * fields that are not single-version, versions from another project, and adding or leaving an
 * archived version unless isUndo is set. createEffect marks the stored effect with that flag when
 * the current run is not already an undo.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.BooleanParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.ItemResolvingParameter;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.version.Version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleVersionCustomFieldEffectProvider extends SingleValueEffectProvider<Version> {
  private final EffectProviderParameter<Boolean> myUndoParameter = addParameter(new BooleanParameter("isUndo"));
  private final EffectProviderParameter<Version> myValueParameter;

  public SingleVersionCustomFieldEffectProvider(EffectProviderHelper providerHelper) {
    super(providerHelper, providerHelper.customField(VersionCFType.class));
    myValueParameter = addParameter(new ItemResolvingParameter<>(providerHelper.getItemResolver(), "value",
            "com.almworks.jira.structure:type-version", "s.ext.effect.error.no-version", Version.class, Version::getName));
  }

  @Override
  public EffectProviderParameter<Version> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters resolvedParameters) {
    // The flag is read once and used by all three archived-version checks below.
    boolean isUndo = resolvedParameters.get(myUndoParameter);
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(resolvedParameters);
    Version value = resolvedParameters.get(myValueParameter);

    CustomFieldType<?, ?> cfType = customField.getCustomFieldType();
    // Any non-version field type, or a version field allowing several versions, gets the
    // wrong-type error before the value is looked at.
    if (!(cfType instanceof VersionCFType) || ((VersionCFType) cfType).isMultiple()) {
      return Response.error("s.ext.gen.grouper.issuefield.block.custom.wrong-cf-type", customField.getName(), customField.getId());
    }
    // A null value clears the field. Clearing is refused only when the version being removed is
    // archived and this run is not an undo.
    if (value == null) {
      Version current = CustomFieldAccessors.firstVersionAccessor(customField).la(issue);
      if (current != null && current.isArchived() && !isUndo) {
        return Response.error("s.ext.gen.grouper.issuefield.block.remove.archived.version", issue.getKey(), current.getName());
      }
    } else {
      // Moving out of an archived current version is refused too, unless the effect is an undo.
      Version current = CustomFieldAccessors.firstVersionAccessor(customField).la(issue);
      // Keeping the same version passes this check. If the current version is archived with id 10
      // and the value also has id 10, the ids compare equal, so only a move to a different version
      // is blocked here.
      if (current != null && current.isArchived() && !isUndo && !Util.equals(current.getId(), value.getId())) {
        return Response.error("s.ext.gen.grouper.issuefield.block.remove.archived.version", issue.getKey(), current.getName());
      }
      // The version must belong to the issue's own project. The two project ids are compared with
      // Util.equals.
      if (!Util.equals(issue.getProjectId(), value.getProjectId())) {
        return Response.error("s.ext.gen.grouper.issuefield.block.version-project", value.getName(), issue.getKey());
      }
      // This check still applies when the version is unchanged. With archived version 10 as both
      // the current and the new value, the leaving check above lets it through, but this check
      // returns the add-archived error unless isUndo is set.
      if (value.isArchived() && !isUndo) {
        return Response.error("s.ext.gen.grouper.issuefield.block.add.archived.version", issue.getKey(), value.getName());
      }
    }
    return super.resolve(issue, resolvedParameters);
  }

  @Override
  protected boolean isEqualToOldValue(Version value, Version oldValue, ResolvedParameters resolvedParameters) {
    // Two versions are equal when their ids match.
    return myProviderHelper.valuesEqualByKey(value, oldValue, Version::getId);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Version value, @NotNull ResolvedParameters resolvedParameters) {
    // The version id goes into the input as text, so id 10001 is sent as "10001". A null value
    // passes null to La.stringValue().
    iip.addCustomFieldValue(myFieldTypeDescriptor.getFieldId(resolvedParameters), La.stringValue().apply(value == null ? null : value.getId()));
  }

  @Override
  protected Version getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters resolvedParameters) {
    // Only the first version the accessor finds counts as the current value. resolve uses this
    // same accessor for its archived checks.
    return CustomFieldAccessors.firstVersionAccessor(myFieldTypeDescriptor.resolveCustomField(resolvedParameters)).la(issue);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Version value, @NotNull ResolvedParameters resolvedParameters) {
    StoredEffect undoEffect = CoreEffects.setSingleVersionCustomField(issue, myFieldTypeDescriptor.resolveCustomField(resolvedParameters), value);
    // When the current run is already an undo, the recorded effect is returned without adding the
    // flag.
    if (resolvedParameters.get(myUndoParameter)) {
      return undoEffect;
    } else {
      // flag the stored effect with isUndo, which skips the archived version checks in resolve
      return new StoredEffect.Builder(undoEffect).setParameter("isUndo", true).build();
    }
  }
}
