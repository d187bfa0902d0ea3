package com.almworks.jira.structure.api.effector;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.forest.ForestSpec;

import org.jetbrains.annotations.NotNull;

/**
 * What an effector is given when it prepares its function: the forest it will run on, and a way
 * to ask for the attribute values it needs.
 */
public interface EffectorContext {
  /**
   * The values of this attribute will be loaded for the rows and passed to the function.
   */
  void requireAttribute(@NotNull AttributeSpec<?> spec);

  /**
   * The forest the function will run on; attributes required through requireAttribute are loaded
   * for its rows.
   */
  @NotNull
  ForestSpec getForestSpec();
}
