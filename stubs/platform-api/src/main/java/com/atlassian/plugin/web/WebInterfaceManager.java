/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.web;

import com.atlassian.plugin.web.model.WebPanel;

import java.util.List;
import java.util.Map;

/** The web fragments of the enabled plug-ins that a page shows. */
public interface WebInterfaceManager {
    /** The web panels of the location whose conditions hold in the context, by weight. */
    List<WebPanel> getDisplayableWebPanels(String location, Map<String, Object> context);
}
