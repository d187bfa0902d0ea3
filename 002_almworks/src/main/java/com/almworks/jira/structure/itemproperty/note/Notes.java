package com.almworks.jira.structure.itemproperty.note;

import org.jetbrains.annotations.Nullable;

/**
 * Which item properties are notes: the shared "notes" property and the stored notes, whose ids
 * start with "dc_note_" (as {@link ItemPropertyEditors} tells them apart).
 */
public class Notes {
  public static boolean isNoteProperty(@Nullable String propertyName) {
    return "notes".equals(propertyName) || isStoredNoteId(propertyName);
  }

  public static boolean isStoredNoteId(@Nullable String propertyName) {
    return propertyName != null && propertyName.startsWith("dc_note_");
  }

  private Notes() {
  }
}
