/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.project;

import com.atlassian.jira.project.version.Version;

public class VersionUpdatedEvent extends AbstractVersionEvent {
    private final Version myOriginalVersion;

    public VersionUpdatedEvent(Version version, Version originalVersion) {
        super(version);
        myOriginalVersion = originalVersion;
    }

    public Version getOriginalVersion() { return myOriginalVersion; }
}
