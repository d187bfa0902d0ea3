/* Stand-in for the plug-in manager's licence store (no registry serves it): in memory, it holds no licence unless a caller sets one. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plug-in manager's licence store, in memory: no licence until a caller sets one, for all plug-ins or for one
 * (each plug-in is told its own, as the host's plug-in manager does).
 */
public class InMemoryPluginLicenseManager implements PluginLicenseManager {
    private volatile PluginLicense license;
    private final Map<String, Option<PluginLicense>> pluginLicenses = new ConcurrentHashMap<>();

    @Override
    public Option<PluginLicense> getLicense() {
        PluginLicense l = license;
        return l == null ? Option.<PluginLicense>none() : Option.some(l);
    }

    public void setLicense(PluginLicense license) {
        this.license = license;
    }

    /** The licence of one plug-in (null: none), over the one set for all. */
    public void setLicense(String pluginKey, PluginLicense license) {
        pluginLicenses.put(pluginKey, license == null ? Option.<PluginLicense>none() : Option.some(license));
    }

    /** What the plug-in is told: the licence set for it, else the one set for all. */
    public PluginLicenseManager forPlugin(String pluginKey) {
        return () -> pluginLicenses.getOrDefault(pluginKey, getLicense());
    }
}
