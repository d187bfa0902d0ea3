/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.web.api;

import java.util.Map;

/** A link of a web section. */
public interface WebItem {
    String getCompleteKey();
    String getSection();
    String getLabel();
    String getTitle();
    String getUrl();
    String getStyleClass();
    String getId();
    int getWeight();
    Map<String, String> getParams();
}
