package com.almworks.jira.structure.api.template;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A page of the new-structure wizard that a template shows.
 */
public interface NewStructureTemplateStep {
  /**
   * An i18n key, not the title text itself.
   */
  String getTitleI18nKey();

  /**
   * Checks the values entered so far, reporting errors to the context.
   */
  void validateStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateContext context);

  /**
   * @return the key of the step to show after this one in the given direction, or null to finish
   * (forward) or to return to the template choice (back)
   */
  @Nullable
  String getNextStep(@NotNull Map<String, Object> params, @NotNull Direction direction, @NotNull NewStructureTemplateContext context);

  /**
   * Passed to getNextStep; a null result there means finish for FORWARD and the template choice
   * for BACK.
   */
  enum Direction {
    BACK,
    FORWARD;

    public boolean isBack() {
      return this == BACK;
    }
  }
}
