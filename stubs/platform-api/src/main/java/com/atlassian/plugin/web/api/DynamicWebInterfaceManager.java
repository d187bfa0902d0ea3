/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.web.api;

import java.util.Map;

/** The web items of a section that the page may show. */
public interface DynamicWebInterfaceManager {
    Iterable<WebItem> getDisplayableWebItems(String section, Map<String, Object> context);
}
