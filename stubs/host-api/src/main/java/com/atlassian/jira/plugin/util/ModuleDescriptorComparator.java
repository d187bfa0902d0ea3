/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.util;

import com.atlassian.plugin.ModuleDescriptor;
import java.util.Comparator;

/** Orders module descriptors by their order, then by their name. */
public class ModuleDescriptorComparator implements Comparator<ModuleDescriptor> {
    public static final ModuleDescriptorComparator COMPARATOR = new ModuleDescriptorComparator();

    public int compare(ModuleDescriptor a, ModuleDescriptor b) {
        int oa = a instanceof com.atlassian.jira.plugin.OrderableModuleDescriptor ? ((com.atlassian.jira.plugin.OrderableModuleDescriptor) a).getOrder() : 0;
        int ob = b instanceof com.atlassian.jira.plugin.OrderableModuleDescriptor ? ((com.atlassian.jira.plugin.OrderableModuleDescriptor) b).getOrder() : 0;
        if (oa != ob) return Integer.compare(oa, ob);
        String na = a.getName() == null ? "" : a.getName();
        String nb = b.getName() == null ? "" : b.getName();
        return na.compareTo(nb);
    }
}
