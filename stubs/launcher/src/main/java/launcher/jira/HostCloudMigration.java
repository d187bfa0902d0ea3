/* Stand-in for the issue-tracker host (no registry serves it): the cloud migration assistant's app migration. */
package launcher.jira;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import launcher.LoadedPlugin;
import launcher.PluginSystem;

/**
 * A migration to the cloud as the migration assistant runs it: every component of the enabled plug-ins that is a
 * {@link DiscoverableListener} is told that its app's migration starts; what it writes to the gateway is kept here,
 * by transfer id and label.
 */
public class HostCloudMigration {
    private final PluginSystem plugins;
    private final Map<String, ByteArrayOutputStream> appData = new LinkedHashMap<>();

    HostCloudMigration(PluginSystem plugins) {
        this.plugins = plugins;
    }

    /** Runs the app migrations; answers the server app keys of the listeners that took part. */
    public List<String> migrate(String transferId, MigrationDetailsV1 details) {
        AppCloudMigrationGateway gateway = new AppCloudMigrationGateway() {
            public OutputStream createAppData(String id) { return createAppData(id, ""); }
            public OutputStream createAppData(String id, String label) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                synchronized (appData) { appData.put(id + "/" + label, data); }
                return data;
            }
        };
        List<String> apps = new ArrayList<>();
        for (LoadedPlugin plugin : plugins.enabledPlugins()) {
            List<Object> listeners = plugin.injector().all(DiscoverableListener.class, null);
            if (listeners == null) continue;
            for (Object listener : listeners) {
                ((DiscoverableListener) listener).onStartAppMigration(gateway, transferId, details);
                apps.add(((DiscoverableListener) listener).getServerAppKey());
            }
        }
        return apps;
    }

    /** What the apps wrote for the transfer under the label ("" for none), or null. */
    public byte[] appData(String transferId, String label) {
        synchronized (appData) {
            ByteArrayOutputStream data = appData.get(transferId + "/" + label);
            return data == null ? null : data.toByteArray();
        }
    }
}
