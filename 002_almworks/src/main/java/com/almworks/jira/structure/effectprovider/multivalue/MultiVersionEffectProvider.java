/*
 * Holds the logic shared by version effect providers. Version IDs resolve to versions through the
 * VersionManager. Validate blocks changes that add or remove archived versions or that use a
 * version from another project. The boolean isUndo parameter links createUndo and validate: undo
 * effects built here carry the flag, and when it is set the archived-version checks are skipped so
 * an undo can restore the earlier state. Subclasses supply how versions are read from and written
 * to their field.
 */
package com.almworks.jira.structure.effectprovider.multivalue;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.FieldTypeDescriptor;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.parameter.BooleanParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class for version fields.
 */
public abstract class MultiVersionEffectProvider extends ProjectConstantEffectProvider<Version> {
  private final VersionManager myVersionManager;
  private final EffectProviderParameter<Boolean> myUndoParameter;

  public MultiVersionEffectProvider(EffectProviderHelper providerHelper,
    VersionManager versionManager, FieldTypeDescriptor fieldTypeDescriptor)
  {
    super(providerHelper, fieldTypeDescriptor, "s.ext.effect.error.no-version");
    // Registered so rp.get can read the flag that createUndo writes under the same "isUndo" name.
    myUndoParameter = addParameter(new BooleanParameter("isUndo"));
    myVersionManager = versionManager;
  }

  @Override
  @Nullable
  protected Version keyToValue(@NotNull Long key) {
    return myVersionManager.getVersion(key);
  }


  @Override
  @NotNull
  protected String describeUnknownValue(@NotNull Long key) {
    return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.multi.field.version", key);
  }

  @Override
  protected StoredEffect createUndo(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    StoredEffect undoEffect = super.createUndo(issue, rp);
    // If this effect is itself an undo, its undo is left unmarked, so redoing it runs the archived
    // checks again.
    if (rp.get(myUndoParameter)) return undoEffect;
    // mark undo as undo
    return new StoredEffect.Builder(undoEffect)
      .setParameter("isUndo", true)
      .build();
  }

  @Override
  @Nullable
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<Version> newValues,
    @NotNull Collection<Version> oldValues, @NotNull ResolvedParameters rp)
  {
    boolean undo = rp.get(myUndoParameter);
    // Clearing every version is blocked when any old version is archived, unless this is an undo.
    if (newValues.isEmpty()) {
      if (!oldValues.isEmpty()) {
        for (Version version : oldValues) {
          if (version != null && version.isArchived() && !undo) {
            return new I18nText("s.ext.gen.grouper.issuefield.block.remove.archived.version",
              issue.getKey(), version.getName());
          }
        }
      }
    } else {
      // Holds the archived versions already on the issue; each one kept in newValues is removed
      // from this set, so whatever remains is being dropped.
      Collection<Version> oldArchivedValues = oldValues.stream()
        .filter(Version::isArchived).collect(Collectors.toSet());
      // A null version or one from another project is refused even for an undo; an archived
      // version is allowed only if the issue already had it or this is an undo.
      for (Version version : newValues) {
        if (version == null) {
          return new I18nText("s.ext.gen.grouper.issuefield.block.no-version");
        } else if (!Util.equals(issue.getProjectId(), version.getProjectId())) {
          return new I18nText("s.ext.gen.grouper.issuefield.block.version-project",
            version.getName(), issue.getKey());
        } else if (version.isArchived()) {
          if (!oldArchivedValues.remove(version) && !undo) {
            return new I18nText("s.ext.gen.grouper.issuefield.block.add.archived.version",
              issue.getKey(), version.getName());
          }
        }
      }
      // Example: old {A archived, B} and new {C} leave A in the set, so the change is blocked
      // naming A; with new {A, C}, A was removed above and the change passes.
      if (!oldArchivedValues.isEmpty() && !undo) {
        return new I18nText("s.ext.gen.grouper.issuefield.block.remove.archived.version",
          issue.getKey(), oldArchivedValues.iterator().next().getName());
      }
    }
    return null;
  }
}
