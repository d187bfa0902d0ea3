/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.marketplace.client.api;

public interface Addons {
    java.util.List<?> getVersions(String addonKey, AddonVersionsQuery query) throws com.atlassian.marketplace.client.MpacException;
}
