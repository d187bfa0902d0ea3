/*
 * Pairs a key with its JVM system property value, or with an empty string when the property is
 * unset.
 */
package com.almworks.jira.structure.rest.v2.data;

public class RestDarkFeature {
    public String key;
    public String value;

    public RestDarkFeature() {}

    public RestDarkFeature(String key) {
        this.key = key;
        this.value = System.getProperty(key, "");
    }
}
