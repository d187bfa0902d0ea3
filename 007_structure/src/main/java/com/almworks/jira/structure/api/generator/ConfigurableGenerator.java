package com.almworks.jira.structure.api.generator;

import com.atlassian.jira.util.ErrorCollection;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generator module whose instances are configured with parameters (a JSON-like map) edited
 * through a form.
 */
public interface ConfigurableGenerator {
  /**
   * Puts the default values of the form fields into {@code form}, for a new generator.
   */
  void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException;

  /**
   * Puts the values of the form fields for the given parameters into {@code form}.
   */
  void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException;

  /**
   * Builds the generator parameters from the submitted form, reporting problems to {@code errors}.
   *
   * @return parameters, or null if the form has errors
   */
  @Nullable
  Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws GeneratorUnavailableException;

  /**
   * Puts the values shown in the generator's summary into {@code summaryParameters}.
   */
  void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters);

  /**
   * @return ready-made configurations offered to the user, possibly empty
   */
  @NotNull
  List<GeneratorPreset> getPresets();

  /**
   * @return false if the generator cannot work now (for example, an integration is missing)
   */
  boolean isAvailable();
}
