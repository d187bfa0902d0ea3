/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.upm.license.storage.lib;

import java.net.URI;

/** Where plug-in licences are managed. */
public interface ThirdPartyPluginLicenseStorageManager {
    URI getPluginManagementUri() throws PluginLicenseStoragePluginUnresolvedException;
}
