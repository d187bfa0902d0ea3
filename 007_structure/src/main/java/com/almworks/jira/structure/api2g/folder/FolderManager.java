package com.almworks.jira.structure.api2g.folder;

import com.almworks.jira.structure.api.StructureException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Folders stored by the plug-in, by numeric id.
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
}
