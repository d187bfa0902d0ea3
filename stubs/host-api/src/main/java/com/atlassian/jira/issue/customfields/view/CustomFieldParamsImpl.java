/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.view;

import java.util.*;

/** A custom field's values by parameter key (null: the field's own key). */
public class CustomFieldParamsImpl {
    private final com.atlassian.jira.issue.fields.CustomField myField;
    private final Map<String, Collection<Object>> myParams = new LinkedHashMap<>();

    /** @param value a map of keys to values (or to collections of values), a collection of values, or one value */
    public CustomFieldParamsImpl(com.atlassian.jira.issue.fields.CustomField field, Object value) {
        myField = field;
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) myParams.put(e.getKey() == null ? null : e.getKey().toString(), values(e.getValue()));
        } else if (value != null) {
            myParams.put(null, values(value));
        }
    }

    private static Collection<Object> values(Object value) {
        return value instanceof Collection ? new ArrayList<>((Collection<?>) value) : new ArrayList<>(Collections.singletonList(value));
    }

    public com.atlassian.jira.issue.fields.CustomField getCustomField() { return myField; }

    public Set<String> getAllKeys() { return myParams.keySet(); }

    public Collection getValuesForKey(String key) { return myParams.get(key); }

    public void transformObjectsToStrings() {
        for (Map.Entry<String, Collection<Object>> e : myParams.entrySet()) {
            List<Object> strings = new ArrayList<>();
            for (Object o : e.getValue()) strings.add(o == null ? null : o.toString());
            e.setValue(strings);
        }
    }
}
