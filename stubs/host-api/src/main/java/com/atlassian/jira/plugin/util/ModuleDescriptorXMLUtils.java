/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.util;

import org.dom4j.Element;

/** Reads common attributes of module elements. */
public final class ModuleDescriptorXMLUtils {
    private ModuleDescriptorXMLUtils() {
    }

    /** The "order" of a module element, from its attribute or its order element; 0 when absent or not a number. */
    public static int getOrder(com.atlassian.plugin.module.Element element) {
        String order = element.attributeValue("order");
        if (order == null && element.element("order") != null) order = element.element("order").getTextTrim();
        try {
            return order == null ? 0 : Integer.parseInt(order.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getOrder(org.dom4j.Element element) {
        String order = element.attributeValue("order");
        if (order == null && element.element("order") != null) order = element.element("order").getTextTrim();
        try {
            return order == null ? 0 : Integer.parseInt(order.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
