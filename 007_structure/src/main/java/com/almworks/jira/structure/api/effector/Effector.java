package com.almworks.jira.structure.api.effector;

import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An effector: a plugin module that changes items (issues and others) according to the rows of
 * a forest and their attribute values, by producing {@link com.almworks.jira.structure.api.effect.StoredEffect}s.
 * Its instances are configured with parameters edited through a form.
 */
public interface Effector {
  /**
   * Checks the parameters and gives the function that produces effects, or the errors.
   */
  @NotNull
  EffectorFunctionResponse getEffectorFunction(@NotNull Map<String, Object> parameters, @NotNull EffectorContext context);

  /**
   * Fills the form for a new instance. Throws when the effector cannot work now.
   */
  void addDefaultFormParameters(@NotNull Map<String, Object> form) throws EffectorUnavailableException;

  /**
   * Fills the form from saved parameters, so that an existing instance can be edited.
   */
  void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form)
    throws EffectorUnavailableException;

  /**
   * @return parameters, or null if the form has errors (reported to {@code errors})
   */
  @Nullable
  Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors)
    throws EffectorUnavailableException;

  /**
   * Puts the values shown in the effector's summary; by default, none.
   */
  default void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
  }

  /**
   * Puts the placeholders of the summary template; by default, none.
   */
  default void addPlaceholdersForSummaryTemplate(@NotNull Map<String, String> templatePlaceholders) {
  }

  /**
   * When false, the effector cannot be used now. The form methods signal the same condition with
   * EffectorUnavailableException.
   */
  default boolean isAvailable() {
    return true;
  }
}
