/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, HOSTED, TESTING;
}
