package com.almworks.jira.structure.api.row;

import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.attribute.ValueColumn;

import org.jetbrains.annotations.Nullable;

/**
 * Maps rows to actually present rows in structure.
 */
public interface RowMapper {
  /**
   * finds the closest row that is present in structure or in the forest
   */
  long mapRow(long rowId);
  
  Mapping map(LongList rows);
  
  /**
   * Pairs the requested rows with their mapped rows. The map is present only when some mapping
   * took place.
   */
  class Mapping {
    private final LongList myRequestedRows;
    private final LongList myMappedRows;
    private final LongLongHppcOpenHashMap myMap;

    /**
     * Private, so instances come only from identical or mapped.
     */
    private Mapping(LongList requestedRows, LongList mappedRows, LongLongHppcOpenHashMap map) {
      myRequestedRows = requestedRows;
      myMappedRows = mappedRows;
      myMap = map;
    }

    public static Mapping identical(LongList rows) {
      // Both lists are the same instance and the map is null, so isMapped is false.
      return new Mapping(rows, rows, null);
    }
    
    /**
     * The map's keys are requested row IDs and its values the mapped ones. Any non-null map makes
     * isMapped true, even an empty one.
     */
    public static Mapping mapped(LongList rows, LongList mappedRows, LongLongHppcOpenHashMap map) {
      return new Mapping(rows, mappedRows, map);
    }

    public LongList getRequestedRows() {
      return myRequestedRows;
    }

    public LongList getMappedRows() {
      return myMappedRows;
    }

    @Nullable
    public LongLongHppcOpenHashMap getMap() {
      return myMap;
    }

    public boolean isMapped() {
      return myMap != null;
    }

    /** The values of the mapped rows, read under the requested rows they stand for. */
    public <T> ValueColumn<Long, T> createMappedResultColumn(ValueColumn<Long, T> mappedValues) {
      // The lambda captures this local rather than the Mapping.
      LongLongHppcOpenHashMap map = myMap;
      // With no map, no row was moved, so the mapped values are already keyed by the requested
      // rows.
      if (map == null) return mappedValues;
      // Rows absent from the map, and a null row, are read under their own ID. With 5→9 in the
      // map, row 5 reads the value of row 9 and row 7 reads its own.
      return row -> mappedValues.getValue(row != null && map.containsKey(row) ? map.get(row) : row);
    }
  }
}
