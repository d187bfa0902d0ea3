package com.almworks.jira.structure.api.settings;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * The attribute sensitivity mode and the attributes an administrator has marked as not sensitive.
 */
public interface AttributeSensitivitySettings {
  @NotNull
  AttributeSensitivityMode getSensitivityMode();

  /**
   * ImmutableAttributeSensitivitySettingsBean returns an unmodifiable set here, kept in first-seen
   * order.
   */
  @NotNull
  Collection<AttributeSpec<?>> getNonSensitiveAttributes();
}
