/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.webresource.api;

public interface QueryParams {
    String get(String key);
}
