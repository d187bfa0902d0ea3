/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.webresource.api.data;

/** Data that a web resource gets with it. */
public interface WebResourceDataProvider {
    Object get();
}
