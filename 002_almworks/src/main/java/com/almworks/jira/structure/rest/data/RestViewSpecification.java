/*
 * Converts between a JAXB-serializable view specification, held as a plain array of columns, and
 * the API's ViewSpecification builder in both directions. toSpecBuilder walks the columns in order
 * and rejects any null entry, and each Column checks its own key, csid and parameters before it is
 * added. fromBean copies every column of an existing spec back into the array. Bad input surfaces
 * as InvalidDataException rather than as a partly built spec.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.api.view.ViewSpecification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestViewSpecification {
  @XmlElement
  public Column[] columns;

  public ViewSpecification toSpec() throws InvalidDataException {
    return toSpecBuilder().build();
  }

  public ViewSpecification.Builder toSpecBuilder() throws InvalidDataException {
    ViewSpecification.Builder r = new ViewSpecification.Builder();
    // A null columns array is accepted and yields a builder with no columns.
    if (columns != null) {
      for (Column column : columns) {
        if (column == null)
          throw new InvalidDataException("null column");
        r.addColumns(column.toBuilder());
      }
    }
    return r;
  }

  public static RestViewSpecification fromBean(ViewSpecification spec) {
    RestViewSpecification r = new RestViewSpecification();
    List<ViewSpecification.Column> cols = spec.getColumns();
    List<Column> rcols = new ArrayList<Column>(cols.size());
    for (ViewSpecification.Column col : cols) {
      rcols.add(Column.fromColumn(col));
    }
    r.columns = rcols.toArray(new Column[rcols.size()]);
    return r;
  }

  @XmlRootElement
  public static class Column {
    @XmlElement
    public String key;

    @XmlElement
    public String name;

    @XmlElement
    public String csid;

    @XmlElement
    public Map params;

    /**
     * Rejects a column that lacks a key or csid before building, and leaves the name unset when it
     * is null. Parameter keys must be Strings, so a map like {5: x} fails with "key 5 is not a
     * String". An IllegalArgumentException from setParameter is rethrown as InvalidDataException
     * with the key in the message.
     */
    public ViewSpecification.Column.Builder toBuilder() throws InvalidDataException {
      if (key == null) {
        throw new InvalidDataException("no key");
      }
      if (csid == null)
        throw new InvalidDataException("no csid");
      ViewSpecification.Column.Builder r = new ViewSpecification.Column.Builder();
      r.setKey(key);
      r.setCsid(csid);
      if (name != null)
        r.setName(name);
      if (params != null) {
        for (Object o : params.entrySet()) {
          Map.Entry e = (Map.Entry) o;
          Object okey = e.getKey();
          if (!(okey instanceof String)) throw new InvalidDataException("key " + okey + " is not a String");
          String key = (String) okey;
          try {
            r.setParameter(key, e.getValue());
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
      Column r = new Column();
      r.key = column.getKey();
      r.csid = column.getCsid();
      r.name = column.getName();
      r.params = column.getParameters();
      return r;
    }
  }
}
