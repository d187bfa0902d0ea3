/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.crowd.event.group;

import com.atlassian.crowd.event.DirectoryEvent;

public class GroupDeletedEvent extends DirectoryEvent {
}
