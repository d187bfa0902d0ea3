/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webfragment;

import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
import java.util.Map;

/** Makes the links of a dynamic web section. */
public interface SimpleLinkFactory {
    void init(SimpleLinkFactoryModuleDescriptor descriptor);
    List<SimpleLink> getLinks(ApplicationUser user, Map<String, Object> params);
}
