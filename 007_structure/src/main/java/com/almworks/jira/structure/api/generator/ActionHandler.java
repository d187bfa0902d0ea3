package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles user actions on the rows a generator made, reporting what to do to the
 * {@link StructureGenerator.HandlingContext}. Each kind of generator has its own handler.
 */
public interface ActionHandler {
  /**
   * For rows added by an inserter.
   */
  interface InserterActionHandler extends ActionHandler {
    void addFragment(@NotNull ItemForest fragment, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context);

    void moveRow(@NotNull StructureRow row, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context);

    void removeRow(@NotNull StructureRow row, @NotNull StructureGenerator.HandlingContext context);

    /**
     * Descriptions of the add and move options, shown to the user.
     */
    String getAddOptionDescription();

    String getMoveOptionDescription();
  }

  interface ExtenderActionHandler extends ActionHandler {
    /**
     * Either position may be null here, unlike reorderExtension, where both must be given.
     */
    void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from, @Nullable StructurePosition to,
      @NotNull StructureGenerator.HandlingContext context);

    void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from, @NotNull StructurePosition to,
      @NotNull StructureGenerator.HandlingContext context);

    /**
     * Option descriptions must not be null here, unlike in InserterActionHandler.
     */
    @NotNull
    String getAddOptionDescription();

    @NotNull
    String getMoveOptionDescription();

    @NotNull
    String getReorderOptionDescription();
  }

  interface GrouperActionHandler extends ActionHandler {
    /**
     * The item row was moved from one group row to another (null for none).
     */
    void moveGroupedItem(@NotNull StructureRow item, @Nullable StructureRow from, @Nullable StructureRow to,
      @NotNull StructureGenerator.HandlingContext context);

    /**
     * Called when the user reorders a group row among the others.
     */
    void reorderGroup(@NotNull StructureRow group, @NotNull StructurePosition from, @NotNull StructurePosition to,
      @NotNull StructureGenerator.HandlingContext context);
  }

  interface SorterActionHandler extends ActionHandler {
    /**
     * Only from may be null; the target position is always given.
     */
    void reorderItem(@NotNull StructureRow row, @Nullable StructurePosition from, @NotNull StructurePosition to,
      @NotNull StructureGenerator.HandlingContext context);
  }
}
