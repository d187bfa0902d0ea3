package com.almworks.jira.structure.savedcolumn;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.structure.commons.rest.util.ErrorCollection;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where saved columns come from (the bundled presets, the columns users stored), with what the user of the context
 * may do with them.
 */
public interface SavedColumnSource {
  /**
   * The source part of a "source:id" column reference (see DecomposedColumnId).
   */
  @NotNull
  String getId();

  /**
   * Column ids are per source: the same id in two sources names two different columns.
   */
  boolean isReadable(long id, @NotNull SavedColumnContext context);

  /**
   * @return the column, or null if there is none with this id that the context may read
   */
  @Nullable
  SavedColumn getColumn(long id, @NotNull SavedColumnContext context);

  @NotNull
  List<SavedColumnList> getColumnLists(@NotNull SavedColumnContext context);

  @NotNull
  SavedColumn createColumn(@NotNull String listKey, @NotNull SavedColumnInputParameters input,
    @NotNull SavedColumnContext context) throws StructureException;

  boolean isEditable(long id, @NotNull SavedColumnContext context);

  void updateColumn(long id, @NotNull SavedColumnInputParameters input, @NotNull SavedColumnContext context)
    throws StructureException;

  void deleteColumn(long id, @NotNull SavedColumnContext context) throws StructureException;

  /**
   * The same check, without collecting the reasons.
   */
  boolean isMovable(long id, String listKey, SavedColumnContext context);

  /**
   * @param errorCollection receives the reasons why the column can't be moved
   */
  boolean isMovable(long id, String listKey, SavedColumnContext context, ErrorCollection errorCollection);

  void moveColumn(long id, String listKey, SavedColumnContext context) throws StructureException;
}
