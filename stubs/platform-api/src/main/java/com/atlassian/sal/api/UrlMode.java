/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api;

/** How a URL is written: absolute, relative to the host, or either. */
public enum UrlMode {
    ABSOLUTE, RELATIVE, RELATIVE_CANONICAL, CANONICAL, AUTO
}
