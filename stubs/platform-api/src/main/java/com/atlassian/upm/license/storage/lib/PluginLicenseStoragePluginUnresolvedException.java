/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.upm.license.storage.lib;

/** The licence storage plug-in is not there. */
public class PluginLicenseStoragePluginUnresolvedException extends Exception {
    public PluginLicenseStoragePluginUnresolvedException(String message) {
        super(message);
    }
}
