/*
 * Walks from a plugin to OSGi framework objects. getBundle finds a plugin's bundle,
 * getSystemBundleContext moves from that bundle to the system bundle's context, and
 * getPackageAdmin(BundleContext) fetches the PackageAdmin service from that context, so callers
 * chain them in that order. getPackageAdmin(Plugin) performs the whole chain in one step. Each
 * lookup failure surfaces as an IllegalStateException naming the step rather than as a null
 * result.
 */
package com.almworks.structure.commons.lifecycle;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;

import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

public class OsgiUtil {
  @NotNull
  public static Bundle getBundle(final PluginAccessor pluginAccessor, final String pluginKey) throws Throwable {
    // Each of the three failure cases (missing plugin, non-OSGi plugin and bundle-less plugin)
    // gets its own message.
    final Plugin plugin = pluginAccessor.getPlugin(pluginKey);
    if (plugin != null) {
      if (plugin instanceof OsgiPlugin) {
        final Bundle bundle = ((OsgiPlugin) plugin).getBundle();
        if (bundle != null) {
          return bundle;
        } else {
          throw new IllegalStateException("plugin " + pluginKey + " has null bundle");
        }
      } else {
        throw new IllegalStateException("plugin " + pluginKey + " is not an OSGi plugin");
      }
    } else {
      throw new IllegalStateException("cannot find plugin " + pluginKey);
    }
  }

  @NotNull
  public static BundleContext getSystemBundleContext(final Bundle ourBundle) throws Throwable {
    final BundleContext ourContext = ourBundle.getBundleContext();
    if (ourContext == null) {
      throw new IllegalStateException("no bundle context for " + ourBundle);
    }

    // Bundle id 0 is the OSGi system bundle, whose context is used to look up framework services
    // such as PackageAdmin.
    final Bundle systemBundle = ourContext.getBundle(0);
    if (systemBundle == null) {
      throw new IllegalStateException("cannot locate system bundle");
    }

    final BundleContext sbc = systemBundle.getBundleContext();
    if (sbc == null) {
      throw new IllegalStateException("cannot get system bundle context");
    }
    return sbc;
  }

  @NotNull
  public static PackageAdmin getPackageAdmin(final BundleContext systemBundleContext) throws Throwable {
    final ServiceReference packageAdminRef = systemBundleContext.getServiceReference(PackageAdmin.class.getName());
    final PackageAdmin packageAdmin = (PackageAdmin) systemBundleContext.getService(packageAdminRef);

    if (packageAdmin == null) {
      throw new IllegalStateException("cannot locate PackageAdmin");
    }
    return packageAdmin;
  }

  @NotNull
  public static PackageAdmin getPackageAdmin(final Plugin plugin) throws Throwable {
    BundleContext sbc = null;
    if (plugin instanceof OsgiPlugin) {
      // Any failure along this chain, including a null bundle or context causing a
      // NullPointerException, is swallowed and leaves sbc null, which then ends in the
      // IllegalStateException below.
      try {
        final Bundle ab = ((OsgiPlugin) plugin).getBundle();
        final BundleContext abc = ab.getBundleContext();
        final Bundle systemtBundle = abc.getBundle(0);
        sbc = systemtBundle.getBundleContext();
      } catch (Exception e) {
        // too bad
      }
    }

    final PackageAdmin packageAdmin = sbc == null ? null : getPackageAdmin(sbc);
    if (packageAdmin == null) {
      throw new IllegalStateException("cannot locate PackageAdmin");
    }
    return packageAdmin;
  }
}
