/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.osgi.factory.descriptor;

import com.atlassian.plugin.ModuleDescriptor;

/** A component module of a plug-in. */
public interface ComponentModuleDescriptor extends ModuleDescriptor<Object> {
}
