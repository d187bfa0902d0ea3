/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.marketplace.client.api;

public enum HostingType {
    SERVER, DATA_CENTER, CLOUD;
}
