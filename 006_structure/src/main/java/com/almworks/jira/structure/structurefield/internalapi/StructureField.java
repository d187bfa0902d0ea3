package com.almworks.jira.structure.structurefield.internalapi;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A field of a generic item (memo, planning task): its id, names, value type and properties.
 */
public interface StructureField<T> {
  @NotNull
  String getId();

  /**
   * The untranslated name given when the field was made.
   */
  @NotNull
  String getName();

  /**
   * Unlike getName, this is translated for the given locale.
   */
  @NotNull
  String getNameTranslation(Locale locale);

  @NotNull
  StructureFieldType<T> getType();

  @NotNull
  StructureFieldProperties getProperties();

  /**
   * This tells the host's custom fields apart from the system fields in KnownStructureFields.
   */
  boolean isCustomField();
}
