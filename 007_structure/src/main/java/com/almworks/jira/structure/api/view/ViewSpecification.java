package com.almworks.jira.structure.api.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a view shows: its columns (each a column key with parameters, identified in the view by its csid),
 * the display modes and the pinned columns. Immutable; see {@link Builder}.
 */
public final class ViewSpecification {
  /**
   * No columns, both display modes at their DEFAULT, and no pins.
   */
  public static final ViewSpecification EMPTY = new Builder().build();

  @NotNull
  private final List<Column> myColumns;
  private final int myColumnDisplayMode;
  private final int myRowDisplayMode;
  @NotNull
  private final List<String> myPins;

  private ViewSpecification(@NotNull List<Column> columns, int columnDisplayMode, int rowDisplayMode, @NotNull List<String> pins) {
    myColumns = Collections.unmodifiableList(columns);
    myColumnDisplayMode = columnDisplayMode;
    myRowDisplayMode = rowDisplayMode;
    myPins = Collections.unmodifiableList(pins);
  }

  @NotNull
  public List<Column> getColumns() {
    return myColumns;
  }

  public int getColumnDisplayMode() {
    return myColumnDisplayMode;
  }

  public int getRowDisplayMode() {
    return myRowDisplayMode;
  }

  /** csids of the pinned columns. */
  @NotNull
  public List<String> getPins() {
    return myPins;
  }

  /**
   * Only the columns count; the display modes and pins are ignored.
   */
  public boolean isEmpty() {
    return myColumns.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ViewSpecification)) return false;
    ViewSpecification that = (ViewSpecification) o;
    return myColumnDisplayMode == that.myColumnDisplayMode && myRowDisplayMode == that.myRowDisplayMode
      && myColumns.equals(that.myColumns) && myPins.equals(that.myPins);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myColumns, myColumnDisplayMode, myRowDisplayMode, myPins);
  }

  @Override
  public String toString() {
    return "ViewSpecification" + myColumns;
  }

  /** A column of a view: the key of the column type, its csid (unique in the view), an optional name and parameters. */
  public static final class Column {
    @NotNull
    private final String myKey;
    @NotNull
    private final String myCsid;
    @Nullable
    private final String myName;
    @NotNull
    private final Map<String, Object> myParameters;

    private Column(@NotNull String key, @NotNull String csid, @Nullable String name, @NotNull Map<String, Object> parameters) {
      myKey = key;
      myCsid = csid;
      myName = name;
      // The parameters are copied in insertion order, detached from the builder's map, which stays
      // mutable.
      myParameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    @NotNull
    public String getKey() {
      return myKey;
    }

    @NotNull
    public String getCsid() {
      return myCsid;
    }

    @Nullable
    public String getName() {
      return myName;
    }

    @NotNull
    public Map<String, Object> getParameters() {
      return myParameters;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Column)) return false;
      Column that = (Column) o;
      return myKey.equals(that.myKey) && myCsid.equals(that.myCsid) && Objects.equals(myName, that.myName)
        && myParameters.equals(that.myParameters);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myKey, myCsid, myName, myParameters);
    }

    @Override
    public String toString() {
      return myCsid + ":" + myKey + (myName == null ? "" : "(" + myName + ")") + myParameters;
    }

    public static final class Builder {
      private String myKey;
      private String myCsid;
      private String myName;
      private final Map<String, Object> myParameters = new LinkedHashMap<>();

      public Builder() {
      }

      public Builder(@NotNull Column column) {
        myKey = column.myKey;
        myCsid = column.myCsid;
        myName = column.myName;
        myParameters.putAll(column.myParameters);
      }

      public Builder setKey(@Nullable String key) {
        myKey = key;
        return this;
      }

      public Builder setCsid(@Nullable String csid) {
        myCsid = csid;
        return this;
      }

      public Builder setName(@Nullable String name) {
        myName = name;
        return this;
      }

      /**
       * @throws IllegalArgumentException if the value is not a JSON value (string, number, boolean, list, array or map of them);
       * an array is kept as a list
       */
      public Builder setParameter(@NotNull String name, @Nullable Object value) {
        // A top-level array becomes a list so that isJsonValue, which accepts only collections,
        // passes it. Arrays nested inside lists or maps are not converted and fail the check.
        if (value instanceof Object[]) value = Arrays.asList((Object[]) value);
        if (!isJsonValue(value)) throw new IllegalArgumentException("not a JSON value: " + value);
        // A null value removes the parameter, so the map never holds nulls.
        if (value == null) myParameters.remove(name);
        else myParameters.put(name, value);
        return this;
      }

      public Builder setParameters(@Nullable Map<String, ?> parameters) {
        // The map is cleared first. If a later value throws, the entries before it stay set and
        // the rest are missing.
        myParameters.clear();
        if (parameters != null) {
          for (Map.Entry<String, ?> e : parameters.entrySet()) setParameter(e.getKey(), e.getValue());
        }
        return this;
      }

      @Nullable
      public String getKey() {
        return myKey;
      }

      @Nullable
      public String getCsid() {
        return myCsid;
      }

      @Nullable
      public String getName() {
        return myName;
      }

      @NotNull
      public Map<String, Object> getParameters() {
        return myParameters;
      }

      @JsonIgnore
      public boolean isValid() {
        // An empty key or csid counts as missing.
        return myKey != null && !myKey.isEmpty() && myCsid != null && !myCsid.isEmpty();
      }

      @NotNull
      public Column build() {
        if (!isValid()) throw new IllegalStateException("column needs a key and a csid: " + this);
        return new Column(myKey, myCsid, myName, myParameters);
      }

      @Override
      public String toString() {
        return myCsid + ":" + myKey + "(" + myName + ")" + myParameters;
      }

      /**
       * Map keys must be strings. Any other type, such as a Character, an enum or a nested array,
       * is not a JSON value.
       */
      private static boolean isJsonValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return true;
        if (value instanceof Collection) {
          for (Object o : (Collection<?>) value) if (!isJsonValue(o)) return false;
          return true;
        }
        if (value instanceof Map) {
          for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            if (!(e.getKey() instanceof String) || !isJsonValue(e.getValue())) return false;
          }
          return true;
        }
        return false;
      }
    }
  }

  public static final class Builder {
    private final List<Column.Builder> myColumns = new ArrayList<>();
    private int myColumnDisplayMode = ColumnDisplayMode.DEFAULT;
    private int myRowDisplayMode = RowDisplayMode.DEFAULT;
    private final List<String> myPins = new ArrayList<>();

    public Builder() {
    }

    public Builder(@Nullable ViewSpecification spec) {
      if (spec != null) {
        for (Column c : spec.myColumns) myColumns.add(new Column.Builder(c));
        myColumnDisplayMode = spec.myColumnDisplayMode;
        myRowDisplayMode = spec.myRowDisplayMode;
        myPins.addAll(spec.myPins);
      }
    }

    public Builder(@Nullable Builder builder) {
      if (builder != null) {
        // Each column builder is copied, so editing the new builder leaves the source builder's
        // columns untouched.
        for (Column.Builder c : builder.myColumns) {
          Column.Builder copy = new Column.Builder().setKey(c.getKey()).setCsid(c.getCsid()).setName(c.getName());
          copy.getParameters().putAll(c.getParameters());
          myColumns.add(copy);
        }
        myColumnDisplayMode = builder.myColumnDisplayMode;
        myRowDisplayMode = builder.myRowDisplayMode;
        myPins.addAll(builder.myPins);
      }
    }

    @NotNull
    public List<Column.Builder> getColumns() {
      return myColumns;
    }

    public Builder addColumns(Column.Builder... columns) {
      for (Column.Builder c : columns) {
        // A column without a csid gets the next one; for example, existing csids "1", "3" and "x"
        // give "4". A csid that is already set is kept as is, even if another column has it.
        if (c.getCsid() == null) c.setCsid(nextCsid());
        myColumns.add(c);
      }
      return this;
    }

    public Builder addColumn(@NotNull String key, @Nullable Map<String, ?> parameters) {
      return addColumns(new Column.Builder().setKey(key).setParameters(parameters));
    }

    /**
     * Adds a column with the given key and no parameters.
     * @return the added column's builder, for its name and parameters
     */
    @NotNull
    public Column.Builder addColumn(@NotNull String key) {
      // The returned builder is the one held in the list, so later changes to it show up in
      // build().
      Column.Builder column = new Column.Builder().setKey(key);
      addColumns(column);
      return column;
    }

    /** A column that shows an issue field. */
    public Builder addFieldColumn(@NotNull String fieldId) {
      return addColumn("field", Collections.singletonMap("field", fieldId));
    }

    /** The column with the row's summary and the tree. */
    public Builder addMainColumn() {
      return addColumn("main", null);
    }

    /** Progress by resolution over the subtree. */
    public Builder addProgressColumn() {
      return addColumn("progress", null);
    }

    /** Progress by time tracking over the subtree. */
    public Builder addTPColumn() {
      return addColumn("progress", Collections.singletonMap("basedOn", "timetracking"));
    }

    /** A time-tracking field with its sum over the subtree. */
    public Builder addTimeAggregateColumn(@NotNull String fieldId) {
      Map<String, Object> params = new LinkedHashMap<>();
      params.put("field", fieldId);
      params.put("aggregate", "sum");
      return addColumn("field", params);
    }

    public Builder setColumnDisplayMode(int mode) {
      myColumnDisplayMode = mode;
      return this;
    }

    public Builder setRowDisplayMode(int mode) {
      myRowDisplayMode = mode;
      return this;
    }

    public Builder setPins(@Nullable List<String> pins) {
      myPins.clear();
      if (pins != null) myPins.addAll(pins);
      return this;
    }

    public Builder setColumns(@Nullable List<Column.Builder> columns) {
      myColumns.clear();
      // Unlike addColumns, no csids are assigned here; a column without one makes isValid false
      // and build throw.
      if (columns != null) myColumns.addAll(columns);
      return this;
    }

    public int getColumnDisplayMode() {
      return myColumnDisplayMode;
    }

    public int getRowDisplayMode() {
      return myRowDisplayMode;
    }

    @NotNull
    public List<String> getPins() {
      return myPins;
    }

    @JsonIgnore
    public boolean isValid() {
      for (Column.Builder c : myColumns) if (!c.isValid()) return false;
      return true;
    }

    @NotNull
    public ViewSpecification build() {
      List<Column> columns = new ArrayList<>(myColumns.size());
      for (Column.Builder c : myColumns) columns.add(c.build());
      // Pins are not checked against the columns' csids.
      return new ViewSpecification(columns, myColumnDisplayMode, myRowDisplayMode, new ArrayList<>(myPins));
    }

    /** One more than the greatest numeric csid so far. */
    private String nextCsid() {
      // Starts at 0, so the first column gets "1". Csids beyond int range fail to parse and are
      // skipped. A csid of "2147483647" overflows max + 1 to "-2147483648".
      int max = 0;
      for (Column.Builder c : myColumns) {
        try {
          if (c.getCsid() != null) max = Math.max(max, Integer.parseInt(c.getCsid()));
        } catch (NumberFormatException e) {
          // non-numeric csid
        }
      }
      return String.valueOf(max + 1);
    }

    @Override
    public String toString() {
      return "ViewSpecification.Builder" + myColumns;
    }
  }
}
