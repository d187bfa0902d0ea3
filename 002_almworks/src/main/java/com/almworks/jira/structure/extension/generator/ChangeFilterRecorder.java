/*
 * Records the item behind a row into a shared recording change filter, together with any extra
 * items the optional attribute trail lists for that row. Subclasses use it to register every item
 * a row's result depends on. The filter and trail are fixed at construction. When the trail is
 * null, only the row's own item is recorded.
 */
package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.attribute.AttributeTrail;
import com.almworks.jira.structure.api.attribute.TrailItemSet;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.Nullable;

public abstract class ChangeFilterRecorder {
    protected final RecordingItemChangeFilter myChangeFilter;
    @Nullable
    protected final AttributeTrail myTrail;

    public ChangeFilterRecorder(RecordingItemChangeFilter changeFilter, AttributeTrail trail) {
        myChangeFilter = changeFilter;
        myTrail = trail;
    }

    /**
     * Only individual item dependencies are supported: a trail set that visits all items, or a
     * whole type, throws UnsupportedOperationException.
     */
    protected void record(StructureRow row) {
        myChangeFilter.recordItem(row);
        if (myTrail != null) {
            TrailItemSet deps = myTrail.getAdditionalItemDependencies(row.getRowId());
            if (deps != null) {
                deps.accept(new TrailItemSet.ReadVisitor() {
                    @Override
                    public void visitAll() {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void visitItem(ItemIdentity item) {
                        myChangeFilter.recordItem(item);
                    }

                    @Override
                    public void visitType(String type) {
                        throw new UnsupportedOperationException();
                    }
                });
            }
        }
    }
}
