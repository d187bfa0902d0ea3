/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.crowd.event;

/** An event of the user directory. */
public abstract class DirectoryEvent {
}
