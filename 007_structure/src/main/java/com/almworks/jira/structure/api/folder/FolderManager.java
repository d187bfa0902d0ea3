package com.almworks.jira.structure.api.folder;

import com.almworks.jira.structure.api.error.StructureException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores folders.
 */
public interface FolderManager {
  /**
   * @return the id of the new folder
   */
  long createFolder(@NotNull Folder folder) throws StructureException;

  /**
   * @return the folder, or null if there is none with this id
   */
  @Nullable
  Folder getFolder(long id);

  /**
   * Stores the given folder's data under this id, the one createFolder returned for it.
   */
  void updateFolder(long id, @NotNull Folder folder) throws StructureException;
}
