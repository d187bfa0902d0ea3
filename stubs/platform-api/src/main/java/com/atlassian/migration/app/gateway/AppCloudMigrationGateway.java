/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.migration.app.gateway;

import java.io.OutputStream;

/** Where an app writes the data it sends to the cloud. */
public interface AppCloudMigrationGateway {
    OutputStream createAppData(String transferId);
    OutputStream createAppData(String transferId, String label);
}
