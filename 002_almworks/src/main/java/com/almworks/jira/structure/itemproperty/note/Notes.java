package com.almworks.jira.structure.itemproperty.note;

import com.almworks.jira.structure.permissionscheme.BasicPermissionScheme;
import com.atlassian.jira.util.I18nHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which item properties are notes: the shared "notes" property and the stored notes, whose ids
 * start with "dc_note_" (as {@link ItemPropertyEditors} tells them apart).
 */
public class Notes {
  public static boolean isNoteProperty(@Nullable String propertyName) {
    // Null gives false. "notes" is matched exactly, stored notes by prefix.
    return "notes".equals(propertyName) || isStoredNoteId(propertyName);
  }

  public static boolean isStoredNoteId(@Nullable String propertyName) {
    // A case-sensitive prefix check; "dc_note_" with nothing after it also counts.
    return propertyName != null && propertyName.startsWith("dc_note_");
  }

  /**
   * The shared "notes" note as a {@link Note}, named in the user's language. Its values are kept per structure and
   * guarded by that structure's permissions, so the note lends no scheme of its own.
   */
  @NotNull
  public static Note getDefaultNote(@NotNull I18nHelper i18nHelper) {
    // The id "notes" lacks the stored prefix, so isStoredNoteId is false for it. created is 0 and
    // it is never archived.
    return new Note("notes", i18nHelper.getText("s.w.notes.note.default.name"), BasicPermissionScheme.none().writeSpec(), 0, false);
  }

  private Notes() {
  }
}
