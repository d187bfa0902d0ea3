/*
 * Translates a view specification between its REST form and ViewSpecification builders.
 * toSpecBuilder validates incoming data by passing each Column through Column.toBuilder, and a bad
 * column fails the whole call with InvalidDataException. Display modes that fail validation are
 * only logged and left unset on the builder. fromBean goes the other way, copying columns, display
 * modes and pins from an existing specification into arrays. toSpec is simply toSpecBuilder
 * followed by build.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.view.ColumnDisplayMode;
import com.almworks.jira.structure.api.view.RowDisplayMode;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.rest.InvalidDataException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.LoggerFactory;

@XmlRootElement
public class RestViewSpecification {
  private static final ConsiderateLogger logger = new ConsiderateLogger(LoggerFactory.getLogger(RestViewSpecification.class));

  @XmlElement public Column[] columns;
  /**
   * Zero means no mode was given, which is also the value when the field is missing from the
   * input. toSpecBuilder then leaves the builder's mode untouched.
   */
  @XmlElement public int columnDisplayMode;
  @XmlElement public int rowDisplayMode;
  @XmlElement public String[] pins;

  public ViewSpecification toSpec() throws InvalidDataException {
    return toSpecBuilder().build();
  }

  public ViewSpecification.Builder toSpecBuilder() throws InvalidDataException {
    final ViewSpecification.Builder r = new ViewSpecification.Builder();
    if (columns != null) {
      for (Column column : columns) {
        // A single null column fails the whole conversion, and the columns already added are
        // dropped with the builder, which is never returned.
        if (column == null) {
          throw new InvalidDataException("null column");
        }
        r.addColumns(column.toBuilder());
      }
    }
    if (columnDisplayMode != 0) {
      // A non-zero mode that isValid rejects is warned about and ignored instead of failing the
      // request, unlike a bad column.
      if (ColumnDisplayMode.isValid(columnDisplayMode)) {
        r.setColumnDisplayMode(columnDisplayMode);
      } else {
        logger.warn("column display mode " + columnDisplayMode, "is not supported");
      }
    }
    if (rowDisplayMode != 0) {
      if (RowDisplayMode.isValid(rowDisplayMode)) {
        r.setRowDisplayMode(rowDisplayMode);
      } else {
        logger.warn("row display mode " + rowDisplayMode, "is not supported");
      }
    }
    if (pins != null) {
      // Arrays.asList gives a fixed-size list backed by the pins array itself.
      r.setPins(Arrays.asList(pins));
    }
    return r;
  }

  /**
   * Expects a non-null spec whose getColumns and getPins are non-null, since both lists are used
   * without checks.
   */
  public static RestViewSpecification fromBean(ViewSpecification spec) {
    final RestViewSpecification r = new RestViewSpecification();
    List<ViewSpecification.Column> cols = spec.getColumns();
    final List<Column> rcols = new ArrayList<>(cols.size());
    for (ViewSpecification.Column col : cols) {
      rcols.add(Column.fromColumn(col));
    }
    final List<String> rpins = spec.getPins();
    r.columns = rcols.toArray(new Column[rcols.size()]);
    r.columnDisplayMode = spec.getColumnDisplayMode();
    r.rowDisplayMode = spec.getRowDisplayMode();
    r.pins = rpins.toArray(new String[rpins.size()]);
    return r;
  }

  @XmlRootElement
  public static class Column {
    @XmlElement public String key;
    @XmlElement public String name;
    @XmlElement public String csid;
    @XmlElement public Map params;

    /**
     * Key and csid are required and name is optional. Each params entry must have a String key. A
     * value the builder rejects with IllegalArgumentException is rethrown as InvalidDataException
     * naming the parameter, and the builder's own isValid check runs last.
     */
    public ViewSpecification.Column.Builder toBuilder() throws InvalidDataException {
      if (key == null) {
        throw new InvalidDataException("no key");
      }
      if (csid == null) {
        throw new InvalidDataException("no csid");
      }
      ViewSpecification.Column.Builder r = new ViewSpecification.Column.Builder();
      r.setKey(key);
      r.setCsid(csid);
      if (name != null) {
        r.setName(name);
      }
      if (params != null) {
        for (Map.Entry<?, ?> e : (Set<Map.Entry>) params.entrySet()) {
          // This local key hides the column's key field inside the loop.
          final Object key = e.getKey();
          if (!(key instanceof String)) {
            throw new InvalidDataException("key " + key + " is not a String");
          }
          try {
            //noinspection unchecked
            r.setParameter((String) key, e.getValue());
          } catch (IllegalArgumentException ee) {
            throw new InvalidDataException("parameter " + key + " is invalid: " + ee.getMessage());
          }
        }
      }
      if (!r.isValid()) {
        throw new InvalidDataException("invalid column: " + r);
      }
      return r;
    }

    public static Column fromColumn(ViewSpecification.Column column) {
      final Column r = new Column();
      r.key = column.getKey();
      r.csid = column.getCsid();
      r.name = column.getName();
      // The map returned by getParameters is assigned by reference here, and no copy is made.
      r.params = column.getParameters();
      return r;
    }
  }
}
