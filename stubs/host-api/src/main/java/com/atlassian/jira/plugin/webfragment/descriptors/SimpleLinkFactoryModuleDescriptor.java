/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webfragment.descriptors;

import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.plugin.ModuleDescriptor;

public interface SimpleLinkFactoryModuleDescriptor extends ModuleDescriptor<SimpleLinkFactory> {
}
