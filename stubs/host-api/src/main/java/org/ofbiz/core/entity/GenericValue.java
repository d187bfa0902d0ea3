/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.Map;

/** One row of an entity: field names to values. */
public class GenericValue {
    private final String entityName;
    private final Map<String, Object> fields;

    public GenericValue(String entityName, Map<String, Object> fields) {
        this.entityName = entityName;
        this.fields = new HashMap<>(fields);
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * An unknown field gives null in this stub, unlike OFBiz, which throws
     * IllegalArgumentException.
     */
    public synchronized Object get(String name) {
        return fields.get(name);
    }

    public synchronized void set(String name, Object value) {
        fields.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }
}
