package com.almworks.jira.structure.api.generator;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generators that also handle user actions on the rows they made.
 */
public interface ActionHandlingGenerator {
  /**
   * Unlike the other kinds, returns the plain ActionHandler type; null means the generator handles
   * no actions.
   */
  interface Inserter extends ActionHandlingGenerator, StructureGenerator.Inserter {
    @Nullable
    ActionHandler createActionHandler(@NotNull Map<String, Object> parameters);
  }

  /**
   * Returns the handler for this kind, or null when there is none.
   */
  interface Extender extends ActionHandlingGenerator, StructureGenerator.Extender {
    @Nullable
    ActionHandler.ExtenderActionHandler createActionHandler(@NotNull Map<String, Object> parameters);
  }

  interface Grouper extends ActionHandlingGenerator, StructureGenerator.Grouper {
    @Nullable
    ActionHandler.GrouperActionHandler createActionHandler(@NotNull Map<String, Object> parameters);
  }

  interface Sorter extends ActionHandlingGenerator, StructureGenerator.Sorter {
    @Nullable
    ActionHandler.SorterActionHandler createActionHandler(@NotNull Map<String, Object> parameters);
  }
}
