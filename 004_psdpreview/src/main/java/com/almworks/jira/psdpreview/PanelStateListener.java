/*
 * Keeps three attachment-panel modules in step with this plugin's lifecycle: Jira's built-in
 * attachment panel and this plugin's replace and separate panels. The constructor registers the
 * instance with the plugin event manager, so events arrive from then on. When this plugin is
 * enabled, the stored panel mode decides which modules to switch on or off. When it is disabled,
 * the built-in panel is restored, both plugin panels are turned off and the listener unregisters
 * itself. Each module's state is read first, so a module is only toggled when its state differs
 * from the target.
 */
package com.almworks.jira.psdpreview;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

public class PanelStateListener {

    private final ApplicationProperties applicationProperties;

    private final PluginAccessor pluginAccessor;

    private final PluginController pluginController;

    private final PluginEventManager pluginEventManager;

    public PanelStateListener(ApplicationProperties applicationProperties, PluginAccessor pluginAccessor, PluginController pluginController, PluginEventManager pluginEventManager) {
        this.applicationProperties = applicationProperties;
        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
        this.pluginEventManager = pluginEventManager;
        // Fields are assigned before registering, so an event delivered right after registration
        // finds them set.
        pluginEventManager.register(this);
    }

    @PluginEventListener
    public void onPluginDisabled(PluginDisabledEvent event) {
        if (isEventRelated(event)) {
            boolean systemPanelEnabled = pluginAccessor.isPluginModuleEnabled(PluginKeys.SYSTEM_PANEL_KEY);
            boolean replacePanelEnabled = pluginAccessor.isPluginModuleEnabled(PluginKeys.REPLACE_PANEL_KEY);
            boolean separatePanelEnabled = pluginAccessor.isPluginModuleEnabled(PluginKeys.SEPARATE_PANEL_KEY);
            if (!systemPanelEnabled) {
                pluginController.enablePluginModule(PluginKeys.SYSTEM_PANEL_KEY);
            }
            if (replacePanelEnabled) {
                pluginController.disablePluginModule(PluginKeys.REPLACE_PANEL_KEY);
            }
            if (separatePanelEnabled) {
                pluginController.disablePluginModule(PluginKeys.SEPARATE_PANEL_KEY);
            }
            // After this, the instance gets no more events, including a later enable of this
            // plugin; events for other plugins never reach this line.
            pluginEventManager.unregister(this);
        }
    }

    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        if (isEventRelated(event)) {
            boolean systemPanelEnabled = pluginAccessor.isPluginModuleEnabled(PluginKeys.SYSTEM_PANEL_KEY);
            boolean replacePanelEnabled = pluginAccessor.isPluginModuleEnabled(PluginKeys.REPLACE_PANEL_KEY);
            boolean separatePanelEnabled = pluginAccessor.isPluginModuleEnabled(PluginKeys.SEPARATE_PANEL_KEY);
            // Read after the module states; getMode may also write the default mode back to the
            // application properties.
            String mode = getMode();
            // Replace mode hides the built-in panel and shows only the replacement panel; separate
            // mode shows the built-in panel plus the separate panel. Any other stored value leaves
            // every module unchanged.
            if (PluginKeys.REPLACE_MODE.equals(mode)) {
                if (systemPanelEnabled) {
                    pluginController.disablePluginModule(PluginKeys.SYSTEM_PANEL_KEY);
                }
                if (!replacePanelEnabled) {
                    pluginController.enablePluginModule(PluginKeys.REPLACE_PANEL_KEY);
                }
                if (separatePanelEnabled) {
                    pluginController.disablePluginModule(PluginKeys.SEPARATE_PANEL_KEY);
                }
            } else if (PluginKeys.SEPARATE_MODE.equals(mode)) {
                if (!systemPanelEnabled) {
                    pluginController.enablePluginModule(PluginKeys.SYSTEM_PANEL_KEY);
                }
                if (replacePanelEnabled) {
                    pluginController.disablePluginModule(PluginKeys.REPLACE_PANEL_KEY);
                }
                if (!separatePanelEnabled) {
                    pluginController.enablePluginModule(PluginKeys.SEPARATE_PANEL_KEY);
                }
            }
        }
    }

    /**
     * Returns the stored panel mode; a missing or empty value is replaced by replace mode, which
     * is saved so later reads find it.
     */
    private String getMode() {
        String mode = applicationProperties.getString(PluginKeys.PANEL_MODE_KEY);
        if (mode == null || "".equals(mode)) {
            applicationProperties.setString(PluginKeys.PANEL_MODE_KEY, PluginKeys.REPLACE_MODE);
            mode = PluginKeys.REPLACE_MODE;
        }
        return mode;
    }

    /**
     * Two overloads exist because enabled and disabled events are separate types; both compare the
     * event's plugin key with this plugin's key.
     */
    private boolean isEventRelated(PluginDisabledEvent event) {
        String key = event.getPlugin().getKey();
        return PluginKeys.PLUGIN_KEY.equals(key);
    }

    private boolean isEventRelated(PluginEnabledEvent event) {
        String key = event.getPlugin().getKey();
        return PluginKeys.PLUGIN_KEY.equals(key);
    }

}
