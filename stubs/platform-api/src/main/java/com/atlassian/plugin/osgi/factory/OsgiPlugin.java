/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.osgi.factory;

public interface OsgiPlugin {
    org.osgi.framework.Bundle getBundle();
}
