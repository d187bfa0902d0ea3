/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    com.atlassian.upm.api.util.Option<String> getSupportEntitlementNumber();
    boolean isValid();
    com.atlassian.upm.api.util.Option<LicenseError> getError();
    Organization getOrganization();
}
