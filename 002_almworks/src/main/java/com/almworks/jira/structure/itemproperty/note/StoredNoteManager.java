package com.almworks.jira.structure.itemproperty.note;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

/**
 * The notes kept in the database, as readers see them.
 */
public interface StoredNoteManager {
  /** The note of the id ("dc_note_" and its number), or null when there is none. */
  @Nullable
  Note getNote(@NotNull String noteId);

  /** Gives each note that is not archived to the consumer. */
  void streamUnarchivedNotes(@NotNull Consumer<Note> consumer);
}
