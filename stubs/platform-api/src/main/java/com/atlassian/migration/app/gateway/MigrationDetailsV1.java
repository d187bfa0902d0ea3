/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.migration.app.gateway;

/** The migration an app takes part in: its name and the cloud site it goes to. */
public class MigrationDetailsV1 {
    private final String myMigrationId;
    private final String myName;
    private final String myCloudUrl;

    public MigrationDetailsV1(String migrationId, String name, String cloudUrl) {
        myMigrationId = migrationId;
        myName = name;
        myCloudUrl = cloudUrl;
    }

    public String getName() { return myName; }
    public String getCloudUrl() { return myCloudUrl; }
}
