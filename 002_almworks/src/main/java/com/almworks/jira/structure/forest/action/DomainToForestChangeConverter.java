/*
 * Translates domain actions into ForestChange objects, mapping every row id through the supplied
 * RowIdConverter. Add and Move take the target position's under and after row ids. Copy is handled
 * as the Add it converts to. Move carries only the fragment's roots, while Remove carries every
 * row of the fragment.
 */
package com.almworks.jira.structure.forest.action;

import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.generator.StructurePosition;

import org.jetbrains.annotations.NotNull;

public class DomainToForestChangeConverter implements DomainAction.Visitor<ForestChange> {
  private RowIdConverter myRowIdConverter;

  public DomainToForestChangeConverter(RowIdConverter rowIdConverter) {
    myRowIdConverter = rowIdConverter;
  }

  @Override
  public ForestChange visit(@NotNull DomainAction.Add add) {
    StructurePosition to = add.getPositionTo();
    return new ForestChange.Add(add.getFragment().getForest(), myRowIdConverter.convert(to.getUnder().getRowId()),
      myRowIdConverter.convert(to.getAfter().getRowId()));
  }

  @Override
  public ForestChange visit(@NotNull DomainAction.Copy copy) {
    // Reuses the Add branch, so a copy yields a ForestChange.Add of the copied fragment.
    return visit(copy.asAdd());
  }

  @Override
  public ForestChange visit(@NotNull DomainAction.Move move) {
    StructurePosition to = move.getPositionTo();
    // Only the fragment roots are converted here, unlike Remove, which lists all rows.
    return new ForestChange.Move(myRowIdConverter.convert(move.getFragment().getForest().getRoots()),
      myRowIdConverter.convert(to.getUnder().getRowId()), myRowIdConverter.convert(to.getAfter().getRowId()));
  }

  @Override
  public ForestChange visit(@NotNull DomainAction.Remove remove) {
    return new ForestChange.Remove(myRowIdConverter.convert(remove.getFragment().getForest().getRows()));
  }
}
