/*
 * Base for helpers that feed rows into a RecordingItemChangeFilter. record adds the row itself,
 * and when a trail is present it also adds the specific items that trail reports as extra
 * dependencies of that row.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.jira.structure.api2g.attribute.AttributeTrail;
import com.almworks.jira.structure.api2g.attribute.ItemSet;
import com.almworks.jira.structure.api2g.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.StructureRow;

import org.jetbrains.annotations.Nullable;

abstract class ChangeFilterRecorder {
  protected final RecordingItemChangeFilter myChangeFilter;
  @Nullable
  protected final AttributeTrail myTrail;

  ChangeFilterRecorder(RecordingItemChangeFilter changeFilter, AttributeTrail trail) {
    myChangeFilter = changeFilter;
    myTrail = trail;
  }

  /**
   * Records the row first, then the trail's extra dependencies for the same row id. A dependency
   * set of the all-items-of-type kind throws UnsupportedOperationException, so only explicit item
   * lists can be recorded.
   */
  protected void record(StructureRow row) {
    myChangeFilter.recordItem(row);
    if (myTrail != null) {
      ItemSet deps = myTrail.getAdditionalItemDependencies(row.getRowId());
      if (deps != null)
        deps.accept(new ItemSet.Visitor() {
          @Override
          public void visit(ItemSet.SpecificItems set) {
            for (ItemIdentity id : set.getItems())
              myChangeFilter.recordItem(id);
          }
          @Override
          public void visit(ItemSet.AllItemsOfType set) {
            throw new UnsupportedOperationException();
          }
        });
    }
  }
}
