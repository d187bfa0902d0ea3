/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.migration.app.listener;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import java.util.Set;

/** An app that takes part in cloud migrations; found by the migration assistant. */
public interface DiscoverableListener {
    void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails);
    String getCloudAppKey();
    String getServerAppKey();
    Set<AccessScope> getDataAccessScopes();
}
