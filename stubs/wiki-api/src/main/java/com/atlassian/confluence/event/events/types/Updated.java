/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.event.events.types;

/** An event of something changed. */
public interface Updated {
}
