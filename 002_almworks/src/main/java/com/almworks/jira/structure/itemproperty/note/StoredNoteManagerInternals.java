package com.almworks.jira.structure.itemproperty.note;

import com.almworks.jira.structure.api.error.StructureException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

/**
 * Notes kept in the database: created, renamed, archived, listed and restored (from a backup).
 */
public interface StoredNoteManagerInternals extends StoredNoteManager {
  /**
   * Same contract as in StoredNoteManager, restated for users of this interface.
   */
  @Nullable
  Note getNote(@NotNull String noteId);

  /**
   * Creates a note whose permissions follow the given structure; needs edit permission on it.
   */
  @NotNull
  Note createNote(@NotNull String name, long structureId);

  @NotNull
  Note createNote(@NotNull String name, @NotNull String permissionScheme, boolean isArchived);

  void renameNote(@NotNull String noteId, @NotNull String name);

  void archiveNote(@NotNull String noteId);

  /**
   * Includes archived notes, unlike streamUnarchivedNotes.
   */
  void streamNotes(@NotNull Consumer<Note> consumer);

  /**
   * Stores a note under its own id.
   */
  void restoreNote(@NotNull Note note) throws StructureException;
}
