/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** The licence of the calling plug-in, as the plug-in manager holds it. */
public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
