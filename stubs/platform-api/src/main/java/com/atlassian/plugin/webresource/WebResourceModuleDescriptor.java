/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.ModuleDescriptor;
import java.util.Set;

/** A web resource module: its resources, the contexts it belongs to and what it depends on. */
public interface WebResourceModuleDescriptor extends ModuleDescriptor<Void> {
    Set<String> getContexts();
    java.util.List<String> getDependencies();
}
