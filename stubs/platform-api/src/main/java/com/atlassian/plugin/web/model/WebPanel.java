/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.web.model;

import java.util.Map;

/** A plug-in's web panel, rendered into a page. */
public interface WebPanel {
    String getHtml(Map<String, Object> context);
}
