/*
 * Represents a row so that it can be found again in an ItemForest later. The static create method
 * picks an implementation from the kind of row ID it is given. resolve then maps the identity back
 * to a row ID present in the given forest, to NOT_FOUND, or to 0 for the forest root. Zero always
 * resolves to 0, Missing always resolves to NOT_FOUND, and Simple resolves to its own ID only
 * while the forest contains that row. getUpdated lets an identity offer a replacement of itself,
 * and the three classes shown here all return null.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.row.IdPartitioning;

import org.jetbrains.annotations.Nullable;

public interface RowIdentity {
    /**
     * Sentinel returned by resolve when the row cannot be located; isFound compares only against
     * this value, so the root result 0 counts as found.
     */
    long NOT_FOUND = -1;

    /**
     * @return the resolved row ID or {@link #NOT_FOUND} or 0 if this row is the forest root
     */
    long resolve(ItemForest forest, long anchorRow);

    /**
     * @return updated identity, or null if unchanged
     */
    @Nullable
    RowIdentity getUpdated();

    /**
     * Checks run in order: 0 maps to the shared ZERO, persistent IDs to a Simple, and transient
     * IDs to an ItemPath built with the forest. Any other ID, such as a temporary one, is rejected
     * with IllegalArgumentException.
     */
    static RowIdentity create(long rowId, ItemForest forest) {
        if(rowId == 0) return ZERO;
        if(IdPartitioning.isPersistentId(rowId)) return new Simple(rowId);
        if(IdPartitioning.isTransientId(rowId)) return new ItemPath(rowId, forest);
        throw new IllegalArgumentException("Temporary row ID " + rowId + " is not allowed");
    }
    
    public static boolean isFound(long rowId) {
        return rowId != NOT_FOUND;
    }
    
    /**
     * Shared instances; equality for both classes is by class alone, so any other Zero or Missing
     * compares equal to these.
     */
    public static RowIdentity ZERO = new Zero();
    public static RowIdentity MISSING = new Missing();

    public final class Missing implements RowIdentity {
        @Override
        public long resolve(ItemForest forest, long anchorRow) {
            return NOT_FOUND;
        }

        @Override
        public RowIdentity getUpdated() {
            return null;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Missing;
        }

        @Override
        public int hashCode() {
            return -1;
        }

        @Override
        public String toString() {
            return "-";
        }
    }
    
    public final class Zero implements RowIdentity {
        @Override
        public long resolve(ItemForest forest, long anchorRow) {
            return 0;
        }

        @Override
        public RowIdentity getUpdated() {
            return null;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Zero;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "0";
        }
    }

    public final class Simple implements RowIdentity {
        private final long myRowId;

        public Simple(long rowId) {
            myRowId = rowId;
        }

        public long getRowId() {
            return myRowId;
        }

        @Override
        public long resolve(ItemForest forest, long anchorRow) {
            // Only membership is checked, not position, so anchorRow is ignored; for example, row
            // 42 resolves to 42 if the forest contains it and to NOT_FOUND otherwise.
            return forest.getForest().containsRow(myRowId) ? myRowId : NOT_FOUND;
        }

        @Override
        public RowIdentity getUpdated() {
            return null;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only to another Simple with the same ID, which keeps it consistent with
            // hashCode via Long.hashCode.
            return o instanceof Simple && ((Simple) o).myRowId == myRowId;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(myRowId);
        }

        @Override
        public String toString() {
            return String.valueOf(myRowId);
        }
    }
}
