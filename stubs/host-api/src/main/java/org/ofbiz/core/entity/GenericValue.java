/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.Map;

/** A row of a host entity: field values by name. */
public class GenericValue {
  private final String myEntityName;
  private final Map<String, Object> myFields;

  public GenericValue(String entityName, Map<String, Object> fields) {
    myEntityName = entityName;
    myFields = new HashMap<String, Object>(fields);
  }

  public String getEntityName() {
    return myEntityName;
  }

  public Long getLong(String name) {
    Object value = myFields.get(name);
    return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
  }

  public String getString(String name) {
    Object value = myFields.get(name);
    return value == null ? null : value.toString();
  }
}
