/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.license;

public interface SingleProductLicenseDetailsView {
    /** The number of users the licence allows. */
    int getNumberOfUsers();
}
