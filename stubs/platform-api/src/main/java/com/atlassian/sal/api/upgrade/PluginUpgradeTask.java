/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;
import java.util.Collection;

/** A step that upgrades a plug-in's data to a build number. */
public interface PluginUpgradeTask {
    int getBuildNumber();
    String getShortDescription();
    Collection<Message> doUpgrade() throws Exception;
    String getPluginKey();
}
