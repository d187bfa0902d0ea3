/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.module;

public interface Element {
    String getName();
    java.util.List<Element> elements(String name);
    Element element(String name);
    String getTextTrim();
    String attributeValue(String name);
}
