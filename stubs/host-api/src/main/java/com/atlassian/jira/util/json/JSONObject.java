/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.json;

public class JSONObject {
    private final java.util.Map<String, Object> myMap = new java.util.LinkedHashMap<>();
    public JSONObject() {}
    public boolean has(String key) { return myMap.containsKey(key); }
    public String getString(String key) { Object v = myMap.get(key); if (v == null) throw new IllegalArgumentException("JSONObject[" + key + "] not found"); return String.valueOf(v); }
    public JSONObject put(String key, Object value) { myMap.put(key, value); return this; }
}
