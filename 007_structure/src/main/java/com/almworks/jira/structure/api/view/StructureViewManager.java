package com.almworks.jira.structure.api.view;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.jira.structure.api.view.ViewSettings;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks up, creates and deletes views, and holds the view settings for each structure as well as
 * the default ones.
 */
public interface StructureViewManager {
  @NotNull
  StructureView getView(@Nullable Long viewId, @Nullable PermissionLevel requiredLevel) throws StructureException;

  @NotNull
  List<StructureView> getViews(@Nullable PermissionLevel requiredLevel);

  /**
   * This is a boolean check next to getView and declares no exception.
   */
  boolean isAccessible(@Nullable Long viewId, @Nullable PermissionLevel level);

  @NotNull
  StructureView createView();

  void deleteView(@Nullable Long viewId) throws StructureException;

  @NotNull
  ViewSettings getViewSettings(@Nullable Long structureId) throws StructureException;

  /**
   * The structure ID and the settings are both nullable here, as in the other setters of this
   * manager.
   */
  void setViewSettings(@Nullable Long structureId, @Nullable ViewSettings settings) throws StructureException;

  @NotNull
  ViewSettings getDefaultViewSettings();

  void setDefaultViewSettings(@Nullable ViewSettings settings) throws StructureException;

  @NotNull
  List<StructureViewMenuItem> getMenuItems(@Nullable Long structureId, @Nullable StructurePage page);

  @NotNull
  List<Structure> getAssociatedStructures(@Nullable Long viewId) throws StructureException;

  /**
   * The view, structure and page are all nullable here, so any check on them is left to the
   * implementation.
   */
  void makeDefaultForStructure(@Nullable Long viewId, @Nullable Long structureId, @Nullable StructurePage page) throws StructureException;
}
