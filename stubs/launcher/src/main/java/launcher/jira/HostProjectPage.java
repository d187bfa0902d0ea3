/* Stand-in for the issue-tracker host's project page (no registry serves it): the project's tab panels of the plug-ins. */
package launcher.jira;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.componentpanel.BrowseComponentContext;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.versionpanel.BrowseVersionContext;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.VelocityParamFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.servlet.http.HttpServletRequest;
import launcher.Launcher;
import launcher.LoadedPlugin;
import launcher.PluginDescriptor;
import launcher.PluginWeb;
import launcher.Templates;

/**
 * /browse/PROJECTKEY: each enabled project-tabpanel module whose showPanel holds, rendered with getHtml; likewise
 * /browse/PROJECTKEY/component/ID (component-tabpanel) and /browse/PROJECTKEY/fixforversion/ID (version-tabpanel).
 */
class HostProjectPage {
    private HostProjectPage() {
    }

    static String tabs(Launcher launcher, Project project, ApplicationUser user, HttpServletRequest request) {
        BrowseContext context = new BrowseContext() {
            @Override
            public Project getProject() {
                return project;
            }

            @Override
            public ApplicationUser getUser() {
                return user;
            }

            @Override
            public Map<String, Object> createParameterMap() {
                Map<String, Object> params = new HashMap<>();
                params.put("project", project);
                params.put("user", user);
                return params;
            }
        };
        StringBuilder body = new StringBuilder();
        for (LoadedPlugin plugin : launcher.plugins().enabledPlugins()) {
            for (PluginDescriptor.Module module : plugin.enabledModules("project-tabpanel")) {
                AbstractProjectTabPanel panel = (AbstractProjectTabPanel) plugin.moduleInstance("project-tabpanel:" + module.key, () -> {
                    AbstractProjectTabPanel made = (AbstractProjectTabPanel) plugin.injector().create(plugin.loadClass(module.attr("class")));
                    made.init((name, params) -> launcher.templates().render(plugin, module.resource(name),
                            new HashMap<>(params), PluginWeb.baseUrl(request)));
                    return made;
                });
                // Every panel that shows is rendered and stacked on one page, while Jira renders
                // only the selected tab.
                if (panel.showPanel(context)) {
                    body.append("<div id=\"").append(Templates.escape(module.key)).append("\" class=\"project-tab\">")
                            .append(panel.getHtml(context)).append("</div>\n");
                }
            }
        }
        return body.toString();
    }

    static String componentTabs(Launcher launcher, Project project, ProjectComponent component, ApplicationUser user, HttpServletRequest request) {
        BrowseComponentContext context = new Context(project, user) {
            @Override
            public ProjectComponent getComponent() {
                return component;
            }
        };
        StringBuilder body = new StringBuilder();
        for (LoadedPlugin plugin : launcher.plugins().enabledPlugins()) {
            for (PluginDescriptor.Module module : plugin.enabledModules("component-tabpanel")) {
                com.atlassian.jira.plugin.componentpanel.impl.GenericTabPanel panel = (com.atlassian.jira.plugin.componentpanel.impl.GenericTabPanel)
                        plugin.moduleInstance("component-tabpanel:" + module.key, () -> {
                    com.atlassian.jira.plugin.componentpanel.impl.GenericTabPanel made = (com.atlassian.jira.plugin.componentpanel.impl.GenericTabPanel)
                            plugin.injector().create(plugin.loadClass(module.attr("class")));
                    made.init((name, params) -> launcher.templates().render(plugin, module.resource(name),
                            new HashMap<>(params), PluginWeb.baseUrl(request)));
                    return made;
                });
                if (panel.showPanel(context)) {
                    body.append("<div id=\"").append(Templates.escape(module.key)).append("\" class=\"component-tab\">")
                            .append(panel.getHtml(context)).append("</div>\n");
                }
            }
        }
        return body.toString();
    }

    static String versionTabs(Launcher launcher, Project project, Version version, ApplicationUser user, HttpServletRequest request) {
        BrowseVersionContext context = new Context(project, user) {
            @Override
            public Version getVersion() {
                return version;
            }
        };
        StringBuilder body = new StringBuilder();
        for (LoadedPlugin plugin : launcher.plugins().enabledPlugins()) {
            for (PluginDescriptor.Module module : plugin.enabledModules("version-tabpanel")) {
                com.atlassian.jira.plugin.versionpanel.impl.GenericTabPanel panel = (com.atlassian.jira.plugin.versionpanel.impl.GenericTabPanel)
                        plugin.moduleInstance("version-tabpanel:" + module.key, () -> {
                    com.atlassian.jira.plugin.versionpanel.impl.GenericTabPanel made = (com.atlassian.jira.plugin.versionpanel.impl.GenericTabPanel)
                            plugin.injector().create(plugin.loadClass(module.attr("class")));
                    made.init((name, params) -> launcher.templates().render(plugin, module.resource(name),
                            new HashMap<>(params), PluginWeb.baseUrl(request)));
                    return made;
                });
                if (panel.showPanel(context)) {
                    body.append("<div id=\"").append(Templates.escape(module.key)).append("\" class=\"version-tab\">")
                            .append(panel.getHtml(context)).append("</div>\n");
                }
            }
        }
        return body.toString();
    }

    /** A page's context: its project and the logged-in user (a component or version page adds its own). */
    private abstract static class Context implements BrowseComponentContext, BrowseVersionContext {
        private final Project project;
        private final ApplicationUser user;

        Context(Project project, ApplicationUser user) {
            this.project = project;
            this.user = user;
        }

        @Override
        public Project getProject() {
            return project;
        }

        @Override
        public ApplicationUser getUser() {
            return user;
        }

        @Override
        public Map<String, Object> createParameterMap() {
            Map<String, Object> params = new HashMap<>();
            params.put("project", project);
            params.put("user", user);
            return params;
        }

        @Override
        public ProjectComponent getComponent() {
            return null;
        }

        @Override
        public Version getVersion() {
            return null;
        }
    }

    /** Field visibility: the stand-in host has no field configurations, so no field is hidden in any project. */
    static class FieldVisibility implements com.atlassian.jira.web.FieldVisibilityManager {
        @Override
        public boolean isFieldHidden(ApplicationUser user, String fieldId) {
            return false;
        }

        @Override
        public boolean isFieldHidden(Long projectId, String fieldId, String issueTypeId) {
            return false;
        }
    }

    /** Dark features: those the application property jira.enabled.dark.features lists (comma-separated), for every user. */
    static class Features implements FeatureManager {
        private final ApplicationProperties properties;

        Features(ApplicationProperties properties) {
            this.properties = properties;
        }

        @Override
        public boolean isEnabled(String featureKey) {
            String listed = properties.getString("jira.enabled.dark.features");
            return listed != null && Arrays.asList(listed.split("\\s*,\\s*")).contains(featureKey);
        }

        @Override
        public boolean isEnabledForUser(ApplicationUser user, String featureKey) {
            // The user is ignored here, while Jira also enables the features a user has switched
            // on for themselves.
            return isEnabled(featureKey);
        }
    }

    /** The host's default template parameters: the base URL, the logged-in user and its texts. */
    static class VelocityParams implements VelocityParamFactory {
        private final Supplier<String> baseUrl;
        private final JiraAuthenticationContext auth;

        VelocityParams(Supplier<String> baseUrl, JiraAuthenticationContext auth) {
            this.baseUrl = baseUrl;
            this.auth = auth;
        }

        @Override
        public Map<String, Object> getDefaultVelocityParams() {
            return getDefaultVelocityParams(new LinkedHashMap<>());
        }

        @Override
        public Map<String, Object> getDefaultVelocityParams(Map<String, Object> startingParams) {
            return getDefaultVelocityParams(startingParams, auth);
        }

        @Override
        public Map<String, Object> getDefaultVelocityParams(JiraAuthenticationContext authenticationContext) {
            return getDefaultVelocityParams(new LinkedHashMap<>(), authenticationContext);
        }

        private Map<String, Object> getDefaultVelocityParams(Map<String, Object> startingParams, JiraAuthenticationContext authenticationContext) {
            // Only baseurl, authcontext and i18n are added here, while Jira's own factory puts in
            // further defaults.
            Map<String, Object> params = new LinkedHashMap<>(startingParams);
            params.put("baseurl", baseUrl.get());
            params.put("authcontext", authenticationContext);
            params.put("i18n", authenticationContext.getI18nHelper());
            return params;
        }
    }
}
