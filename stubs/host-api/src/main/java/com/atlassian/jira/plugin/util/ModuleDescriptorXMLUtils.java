/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.util;

import org.dom4j.Element;

public class ModuleDescriptorXMLUtils {
    /** The module's order: the text of its "order" element, 0 when there is none. */
    public static int getOrder(Element element) {
        String order = element == null ? null : element.elementTextTrim("order");
        if (order == null || order.isEmpty()) return 0;
        try {
            return Integer.parseInt(order);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
