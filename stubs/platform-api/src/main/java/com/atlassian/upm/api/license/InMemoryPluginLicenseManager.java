/* Stand-in for the plug-in manager's licence store (no registry serves it): in memory, it holds no licence unless a caller sets one. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** The plug-in manager's licence store, in memory: no licence until a caller sets one. */
public class InMemoryPluginLicenseManager implements PluginLicenseManager {
    private volatile PluginLicense license;

    @Override
    public Option<PluginLicense> getLicense() {
        PluginLicense l = license;
        return l == null ? Option.<PluginLicense>none() : Option.some(l);
    }

    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
