package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Defines an effect provider that displays an appropriately formatted message
 * in case the effect contains conflicts.
 * Adds an ability to adjust an effect's parameters to an effect provider.
 * Used in conjunction with the {@code ConflictsParameter} class.
 * @see com.almworks.jira.structure.effectprovider.parameter.ConflictsParameter
 */
public interface ConflictSupportingEffectProvider extends EffectProvider {

  /**
   * @param effect Stored effect containing parameters of the effect
   * @param descriptionText Already presented {@link I18nText} object that describes the effect being applied or
   *  that have been applied already
   * @return HTML that contains additional data for a user in case there are conflicts associated with this effect
   */
  @NotNull
  String getDescriptionHTML(@NotNull StoredEffect effect, @NotNull I18nText descriptionText);

  /**
   * Applies a set of changes to a {@code StoredEffect}
   * @param effect The source effect
   * @param changes A set of changes
   * @return Changed effect
   */
  @NotNull
  default StoredEffect adjustEffect(@NotNull StoredEffect effect, @NotNull Map<String, Object> changes) {
    // Each change replaces or adds one parameter, and parameters that are not named in the changes
    // are left as they were.
    StoredEffect.Builder builder = new StoredEffect.Builder(effect);
    // With an empty map, the result is a copy with the same parameters.
    changes.forEach(builder::setParameter);
    return builder.build();
  }
}
