/*
 * Answers, for each field, whether it is visible, required or editable, and which option source
 * spec supplies its options.
 */
package com.almworks.jira.structure.structurefield.internalapi;

import com.almworks.jira.structure.optionsource.OptionSourceSpec;

import org.jetbrains.annotations.NotNull;

public interface StructureFieldConfig {
  boolean isFieldVisible(@NotNull StructureField<?> field);

  boolean isFieldRequired(@NotNull StructureField<?> field);
  boolean isFieldEditable(@NotNull StructureField<?> field);

  OptionSourceSpec getOptionSourceSpec(@NotNull StructureField<?> field);
}
