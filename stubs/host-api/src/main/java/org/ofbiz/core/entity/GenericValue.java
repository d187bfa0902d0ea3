/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package org.ofbiz.core.entity;

public class GenericValue {
    private final String myEntityName;
    private final java.util.Map<String, Object> myFields;
    public GenericValue(String entityName, java.util.Map<String, ?> fields) { myEntityName = entityName; myFields = new java.util.HashMap<>(fields); }
    public String getEntityName() { return myEntityName; }
    public Object get(String name) { return myFields.get(name); }
    public Long getLong(String name) { Object v = myFields.get(name); return v == null ? null : ((Number) v).longValue(); }
    public String getString(String name) { Object v = myFields.get(name); return v == null ? null : v.toString(); }
}
