package com.almworks.jira.structure.api.template;

import com.almworks.jira.structure.api.structure.Structure;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A plugin module offering a way to create a new structure: wizard steps to collect parameters,
 * then setting up the created structure (its generators and so on).
 */
public interface NewStructureTemplate {
  boolean isEnabled();

  /**
   * @return the key of the first wizard step
   */
  @NotNull
  String getInitialStep();

  /**
   * step is the key from getInitialStep or from an earlier getNextStep; params holds the values
   * collected so far.
   */
  @NotNull
  NewStructureTemplateStep createStep(@NotNull String step, @NotNull Map<String, Object> params,
    @NotNull NewStructureTemplateContext context) throws StructureTemplateException;

  /**
   * Sets up the structure just created with the collected parameters.
   */
  void configureNewStructure(@NotNull Structure structure, @NotNull Map<String, Object> params) throws StructureTemplateException;

  /**
   * @return true if the template shows its own last step instead of the general one
   */
  default boolean hasCustomFinalStep() {
    return false;
  }

  /**
   * @return the i18n key of the text of the button that creates the structure
   */
  @NotNull
  default String getCreateButtonTextKey() {
    // An i18n key, not the button text itself.
    return "common.forms.create";
  }

  /**
   * @return true if the user is always taken to the new structure after it is created
   */
  default boolean shouldRedirectForNewStructure() {
    return false;
  }

  /**
   * @return the address (from the context path) to show the new structure at
   */
  @Nullable
  default String prepareNewStructureUrl(@NotNull Structure structure) {
    // Relative to the context path: structure 42 gives /secure/StructureBoard.jspa?s=42.
    return "/secure/StructureBoard.jspa?s=" + structure.getId();
  }
}
