/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.project;

import com.atlassian.jira.project.version.Version;

/** Something happened to a version. */
public abstract class AbstractVersionEvent {
    private final Version myVersion;

    protected AbstractVersionEvent(Version version) {
        myVersion = version;
    }

    public Version getVersion() { return myVersion; }

    public long getVersionId() { return myVersion == null || myVersion.getId() == null ? 0L : myVersion.getId(); }
}
