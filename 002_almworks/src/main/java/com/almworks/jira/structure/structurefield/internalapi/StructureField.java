package com.almworks.jira.structure.structurefield.internalapi;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A field of generic items (folders, memos...): its id, name as entered and as translated for a
 * locale, its type with the values of type T, and the properties it was set up with. Custom
 * fields are those added by users, the others are the built-in ones.
 */
public interface StructureField<T> {
  @NotNull
  String getId();

  @NotNull
  String getName();

  /**
   * The name shown in the locale; getName stays as entered.
   */
  @NotNull
  String getNameTranslation(Locale locale);

  @NotNull
  StructureFieldType<T> getType();

  @NotNull
  StructureFieldProperties getProperties();

  /**
   * False for the fields of KnownStructureFields.
   */
  boolean isCustomField();
}
