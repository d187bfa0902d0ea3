package com.almworks.jira.structure.api.effector.instance;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An effector installed in a structure: its module key and parameters.
 */
public interface EffectorInstance {
  long getId();

  @NotNull
  String getModuleKey();

  @NotNull
  Map<String, Object> getParameters();

  /**
   * Null when the instance is not tied to a structure.
   */
  @Nullable
  Long getOwningStructure();
}
