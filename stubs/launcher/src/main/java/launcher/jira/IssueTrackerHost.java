/* Stand-in for the issue-tracker host (no registry serves it): its services, its own pages and its login. */
package launcher.jira;

import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.ThumbnailConfiguration;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.web.servlet.MimeSniffingKit;
import com.atlassian.jira.web.util.FileIconUtil;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import launcher.HostFlavour;
import launcher.HostServices;
import launcher.Launcher;
import launcher.LoadedPlugin;
import launcher.PluginSystem;
import launcher.PluginWeb;
import launcher.Templates;
import launcher.WebResources;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import standin.applinks.HttpApplicationLinkService;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The issue-tracker host: seed data, attachments with their files and thumbnails, permissions, the
 * logged-in user (basic auth of the seed users), application properties; pages /browse/KEY (issue
 * view with the enabled web panels), /secure/attachment and /secure/thumbnail, the security breach
 * and login pages, and plug-in enable/disable under /rest/plugins/1.0/{key}-key.
 */
public class IssueTrackerHost implements HostFlavour {
    /** The host's own attachment panel on the issue view, which plug-ins may turn off. */
    public static final String SYSTEM_ATTACHMENT_PANEL = "com.atlassian.jira.jira-view-issue-plugin:attachmentmodule";

    private HostData data;
    private final HostServicesJira.LoggedInUser loggedIn = new HostServicesJira.LoggedInUser();
    /** The users' history of viewed issues, which the issue page adds to. */
    private final HostServicesItems.UserHistory userHistory = new HostServicesItems.UserHistory();
    private ReadOnlyApplicationLinkService links;
    /** The host's build: its version is the seed's property jira.version, else the stand-in's own. */
    private BuildUtilsInfo build;

    @Override
    public void init(Launcher launcher) throws Exception {
        HostServices host = launcher.host();
        String attachments = launcher.config().home.resolve("data").resolve("attachments").toString();
        host.registerDefault(AttachmentPathManager.class, () -> attachments);
        data = new HostData(launcher.config().seed);
        host.registerDefault(UserManager.class, data);
        host.registerDefault(AttachmentManager.class, data);
        host.registerDefault(PermissionManager.class, data);
        host.registerDefault(com.atlassian.jira.security.GlobalPermissionManager.class, data);
        host.registerDefault(JiraAuthenticationContext.class, loggedIn);
        // the host's own texts (jira-texts), read after the plug-ins' ones
        launcher.plugins().setHostTexts(java.util.ResourceBundle.getBundle("launcher.jira.jira-texts"));
        loggedIn.texts = new launcher.Templates.I18n(launcher.plugins(), java.util.Locale.getDefault());
        ApplicationProperties properties = host.registerDefault(ApplicationProperties.class, new HostServicesJira.Properties(data.properties));
        ThumbnailConfiguration thumbnails = host.registerDefault(ThumbnailConfiguration.class, new ThumbnailConfiguration() {
            @Override
            public int getMaxWidth() {
                return size(properties.getString("jira.thumbnail.maxwidth"));
            }

            @Override
            public int getMaxHeight() {
                return size(properties.getString("jira.thumbnail.maxheight"));
            }
        });
        host.registerDefault(ThumbnailManager.class, new HostThumbnailManager(thumbnails, host.find(AttachmentManager.class)));
        host.registerDefault(DateTimeFormatter.class, new HostServicesJira.Formatter(DateTimeStyle.COMPLETE));
        host.registerDefault(XsrfTokenGenerator.class, new HostServicesJira.XsrfTokens(loggedIn));
        host.registerDefault(MimeSniffingKit.class, new MimeSniffingKit());
        host.registerDefault(FileIconUtil.class, new FileIconUtil() { });
        HostProjects projects = new HostProjects(launcher.config().seed, data);
        host.registerDefault(ProjectManager.class, projects);
        host.registerDefault(RemoteIssueLinkManager.class, new HostRemoteIssueLinks(host.get(EventPublisher.class)));
        links = host.registerDefault(ReadOnlyApplicationLinkService.class, new HttpApplicationLinkService());
        if (links instanceof HttpApplicationLinkService && !((HttpApplicationLinkService) links).hasUserSource()) {
            ((HttpApplicationLinkService) links).setUserSource(() -> {
                ApplicationUser user = loggedIn.getLoggedInUser();
                return user == null ? null : user.getName();
            });
        }
        host.registerDefault(IssueTypeScreenSchemeManager.class, projects);
        HostIssues issues = new HostIssues(launcher.config().seed, data, loggedIn);
        issues.history = userHistory;
        issues.events = host.get(EventPublisher.class);
        // a function clause of a search reaches the jql-function module of an enabled plug-in whose <fname> it names
        issues.functions = name -> {
            for (launcher.LoadedPlugin plugin : launcher.plugins().enabledPlugins()) {
                for (launcher.PluginDescriptor.Module module : plugin.enabledModules("jql-function")) {
                    if (module.texts("fname").stream().anyMatch(name::equalsIgnoreCase)) {
                        return (com.atlassian.jira.plugin.jql.function.JqlFunction) plugin.moduleInstance(module.completeKey(),
                                () -> plugin.injector().create(plugin.loadClass(module.attr("class"))));
                    }
                }
            }
            return null;
        };
        host.registerDefault(com.atlassian.jira.issue.IssueManager.class, issues);
        host.registerDefault(com.atlassian.jira.issue.link.IssueLinkManager.class, issues);
        host.registerDefault(com.atlassian.jira.issue.link.IssueLinkTypeManager.class, issues);
        host.registerDefault(com.atlassian.jira.ofbiz.OfBizDelegator.class, issues);
        host.registerDefault(com.atlassian.jira.bc.issue.search.SearchService.class, issues);
        host.registerDefault(com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator.class, new HostJqlAutoComplete(() -> {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (launcher.LoadedPlugin plugin : launcher.plugins().enabledPlugins()) {
                for (launcher.PluginDescriptor.Module module : plugin.enabledModules("jql-function")) names.addAll(module.texts("fname"));
            }
            return names;
        }));
        HostIssueService issueService = new HostIssueService(issues, host.get(EventPublisher.class));
        host.registerDefault(com.atlassian.jira.bc.issue.IssueService.class, issueService);
        host.registerDefault(com.atlassian.jira.jql.parser.JqlQueryParser.class, issues);
        HostFilters filters = new HostFilters(launcher.config().seed, issues);
        host.registerDefault(com.atlassian.jira.bc.filter.SearchRequestService.class, filters);
        HostFields fields = new HostFields(launcher.config().seed, data);
        issueService.customFields = fields;
        host.registerDefault(com.atlassian.jira.issue.fields.FieldManager.class, fields);
        host.registerDefault(com.atlassian.jira.issue.CustomFieldManager.class, fields);
        HostIssueProperties issueProperties = new HostIssueProperties(launcher.config().seed, data);
        host.registerDefault(com.atlassian.jira.bc.issue.properties.IssuePropertyService.class, issueProperties);
        issues.propertyValues = (issue, property) -> issueProperties.values(issue.getId(), property);
        host.registerDefault(com.atlassian.jira.issue.customfields.manager.OptionsManager.class, fields);
        host.registerDefault(com.atlassian.jira.config.ConstantsManager.class, fields);
        host.registerDefault(com.atlassian.jira.config.IssueTypeManager.class, fields);
        host.registerDefault(com.atlassian.jira.issue.customfields.converters.DoubleConverter.class, new HostDoubleConverter());
        host.registerDefault(com.atlassian.jira.config.StatusManager.class, fields);
        host.registerDefault(com.atlassian.jira.config.StatusCategoryManager.class, fields);
        host.registerDefault(com.atlassian.jira.issue.changehistory.ChangeHistoryManager.class, new HostChangeHistory(data));
        host.registerDefault(com.atlassian.jira.bc.project.component.ProjectComponentManager.class, fields);
        host.registerDefault(com.atlassian.jira.project.version.VersionManager.class, fields);
        // the field editors of an issue's screen, blank new issues
        HostFieldScreens fieldScreens = new HostFieldScreens(projects, fields, fields);
        host.registerDefault(com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory.class, fieldScreens);
        host.registerDefault(com.atlassian.jira.issue.IssueFactory.class, fieldScreens);
        host.registerDefault(com.atlassian.jira.timezone.TimeZoneManager.class, new HostServicesJira.TimeZones());
        // memos, structure fields and option sources
        host.registerDefault(com.atlassian.jira.user.UserHistoryManager.class, userHistory);
        host.registerDefault(com.atlassian.jira.bc.user.search.UserSearchService.class, new HostServicesItems.UserSearch(data, host.get(com.atlassian.jira.config.properties.ApplicationProperties.class)));
        host.registerDefault(com.atlassian.jira.issue.views.SearchLinkGenerator.class, new HostServicesItems.SearchLinks());
        host.registerDefault(com.atlassian.jira.issue.label.LabelUtil.class, new HostServicesItems.Labels());
        host.registerDefault(com.atlassian.jira.web.action.admin.translation.TranslationManager.class, new HostServicesItems.Translations());
        host.registerDefault(HostUserAnonymization.class, new HostUserAnonymization(launcher.plugins(), data));
        host.registerDefault(HostCloudMigration.class, new HostCloudMigration(launcher.plugins()));
        // no OSGi framework runs here: no bundles, no services, but for the roadmaps add-on's bundle and application context
        host.registerDefault(org.osgi.framework.BundleContext.class, (org.osgi.framework.BundleContext) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{org.osgi.framework.BundleContext.class}, (proxy, method, args) -> {
                    HostRoadmaps roadmaps = host.get(HostRoadmaps.class);
                    switch (method.getName()) {
                        case "getBundles": return roadmaps == null ? new org.osgi.framework.Bundle[0] : new org.osgi.framework.Bundle[]{roadmaps.bundle()};
                        case "getServiceReferences": case "getAllServiceReferences":
                            return roadmaps == null ? null : roadmaps.serviceReferences((String) args[0], (String) args[1]);
                        // This always answers null, even for a service that getServiceReferences
                        // would find. In OSGi it gives the best-ranked reference of a registered
                        // service.
                        case "getServiceReference": return null;
                        case "getService": return roadmaps == null ? null : roadmaps.service((org.osgi.framework.ServiceReference<?>) args[0]);
                        case "ungetService": return roadmaps != null;
                        case "toString": return "BundleContext (no OSGi framework)";
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: throw new UnsupportedOperationException(method.getName() + ": no OSGi framework runs in the launcher");
                    }
                }));
        host.registerDefault(com.atlassian.jira.util.I18nHelper.BeanFactory.class, new HostServicesJira.TextsFactory(loggedIn));
        // the host's injectable i18n helper: the enabled plug-ins' texts in the host's default locale
        host.registerDefault(com.atlassian.jira.util.I18nHelper.class, new HostServicesJira.Texts(loggedIn.texts, java.util.Locale.getDefault()));
        host.registerDefault(com.atlassian.jira.datetime.DateTimeFormatterFactory.class, () -> new HostServicesJira.Formatter(DateTimeStyle.COMPLETE));
        host.registerDefault(com.atlassian.jira.util.EmailFormatter.class, new HostServicesJira.Emails(properties, loggedIn));
        host.registerDefault(UserPropertyManager.class, new HostServicesSal.UserProperties());
        host.registerDefault(com.atlassian.sal.api.user.UserManager.class, new HostServicesSal.Users(data, loggedIn));
        host.registerDefault(LoginUriProvider.class, new HostServicesSal.LoginUris());
        host.registerDefault(com.atlassian.jira.issue.RendererManager.class, new HostRenderers());
        HostServicesSal.Version version = new HostServicesSal.Version(properties, launcher);
        build = host.registerDefault(BuildUtilsInfo.class, version);
        host.registerDefault(com.atlassian.sal.api.ApplicationProperties.class, version);
        host.registerDefault(com.atlassian.streams.spi.UserProfileAccessor.class, new HostStreams(data, version));
        // the host's own licences: the stand-in holds none; its server id is the seed's property
        host.registerDefault(com.atlassian.jira.license.JiraLicenseManager.class, new com.atlassian.jira.license.JiraLicenseManager() {
            @Override
            public Iterable<com.atlassian.jira.license.LicenseDetails> getLicenses() {
                return java.util.Collections.emptyList();
            }

            @Override
            public String getServerId() {
                return properties.getString("jira.sid.key");
            }

            @Override
            public boolean isLicensed(com.atlassian.application.api.ApplicationKey application) {
                return false; // no licence held, so no application is covered
            }
        });
        java.io.File home = launcher.config().home.toFile();
        host.registerDefault(com.atlassian.jira.config.util.JiraHome.class, new com.atlassian.jira.config.util.JiraHome() {
            public java.io.File getHome() { return home; }
            public java.io.File getLocalHome() { return home; }
            public String getPath() { return home.getPath(); }
            public java.io.File getExportDirectory() { return new java.io.File(home, "export"); }
            public java.io.File getImportDirectory() { return new java.io.File(home, "import"); }
        });
        host.registerDefault(com.atlassian.jira.security.groups.GroupManager.class, new HostServicesJira.Groups(data));
        // the system custom field types of memos' and planning tasks' structure fields
        host.registerDefault(com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptors.class, new HostServicesItems.CustomFieldTypes(fields, data, projects, fields,
            host.get(com.atlassian.jira.security.groups.GroupManager.class), fields));
        host.registerDefault(com.atlassian.jira.security.roles.ProjectRoleManager.class, new HostServicesJira.Roles());
        host.registerDefault(com.atlassian.jira.user.preferences.UserPreferencesManager.class, new HostServicesJira.Preferences());
        com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration timeTracking =
            host.registerDefault(com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration.class, new HostServicesJira.TimeTracking(properties));
        host.registerDefault(com.atlassian.jira.util.JiraDurationUtils.class, new HostServicesJira.Durations(timeTracking));
        host.registerDefault(com.atlassian.jira.web.bean.TimeTrackingGraphBeanFactory.class, new HostServicesJira.TimeTrackingGraphs());
        host.registerDefault(com.atlassian.jira.jql.util.JqlStringSupport.class, new HostServicesJira.JqlStrings());
        // the anonymous user's avatar: the id the property names, else the id the host ships its default avatar under
        host.registerDefault(com.atlassian.jira.avatar.AvatarManager.class,
            () -> Long.valueOf(java.util.Objects.requireNonNullElse(properties.getString("jira.avatar.user.anonymous.id"), "10123")));
        host.registerDefault(com.atlassian.jira.jql.operand.JqlOperandResolver.class, new com.atlassian.jira.jql.operand.JqlOperandResolver() { });
        host.registerDefault(com.atlassian.jira.issue.search.SearchRequestManager.class, filters);
        HostIndex index = new HostIndex(issues, data);
        host.registerDefault(com.atlassian.jira.issue.search.SearchProvider.class, index);
        host.registerDefault(com.atlassian.jira.issue.index.IssueIndexManager.class, index);
        // the agile add-on, a program part of the host, when the seed has its data
        if (launcher.config().seed != null && new ObjectMapper().readTree(launcher.config().seed.toFile()).has("agile")) {
            host.registerDefault(HostAgile.class, new HostAgile(launcher.config().seed, data, issues, fields, index, host.get(EventPublisher.class)));
            launcher.addHostPlugin("launcher/jira/agile/atlassian-plugin.xml");
        }
        // the roadmaps add-on (issue hierarchy, parent links), a program part of the host, when the seed has its data
        if (launcher.config().seed != null && new ObjectMapper().readTree(launcher.config().seed.toFile()).has("roadmaps")) {
            host.registerDefault(HostRoadmaps.class, new HostRoadmaps(launcher.config().seed, data, fields, issueProperties, index,
                () -> launcher.plugins().isPluginEnabled(HostRoadmaps.PLUGIN_KEY)));
            launcher.addHostPlugin("launcher/jira/roadmaps/atlassian-plugin.xml");
        }
        // the stand-in's pages have no keyboard shortcuts and no field editors of the host to include
        host.registerDefault(com.atlassian.jira.plugin.keyboardshortcut.KeyboardShortcutManager.class, context -> { });
        host.registerDefault(com.atlassian.jira.web.action.util.FieldsResourceIncluder.class, () -> { });
        // the sections and links of a location (the issue operations of a board, a gadget) from the web modules
        host.registerDefault(com.atlassian.jira.plugin.webfragment.SimpleLinkManager.class, new HostSimpleLinks(launcher));
        // what the synchronizers take: one node, the outbox, saved filters of the seed, URLs and time zones
        java.util.function.Supplier<String> baseUrl = () -> "http://localhost:" + launcher.port();
        host.registerDefault(com.atlassian.jira.cluster.ClusterManager.class, new HostServicesSync.Cluster());
        host.registerDefault(com.atlassian.jira.user.util.UserUtil.class, new HostServicesSync.UserUtils(data));
        host.registerDefault(com.atlassian.jira.mail.MailService.class, new HostServicesSync.Mails());
        host.registerDefault(com.atlassian.jira.util.velocity.VelocityRequestContextFactory.class, new HostServicesSync.VelocityContexts(baseUrl));
        host.registerDefault(com.atlassian.jira.util.VelocityParamFactory.class, new HostProjectPage.VelocityParams(baseUrl, loggedIn));
        host.registerDefault(com.atlassian.jira.config.FeatureManager.class, new HostProjectPage.Features(properties));
        host.registerDefault(com.atlassian.jira.web.FieldVisibilityManager.class, new HostProjectPage.FieldVisibility());
        host.registerDefault(com.atlassian.jira.template.VelocityTemplatingEngine.class, new HostVelocity(launcher));
        host.registerDefault(com.atlassian.jira.bc.security.login.LoginService.class, new HostLogin(properties));
        // what an issue clone reads and writes: watchers, comments, issue events, field layouts and configurations, security levels, dates
        host.registerDefault(com.atlassian.jira.issue.watchers.WatcherManager.class, new HostServicesClone.Watchers(properties));
        host.registerDefault(com.atlassian.jira.issue.comments.CommentManager.class, new HostServicesClone.Comments());
        host.registerDefault(com.atlassian.jira.event.issue.IssueEventManager.class, new HostServicesClone.IssueEvents(host.get(EventPublisher.class)));
        host.registerDefault(com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager.class, new HostServicesClone.FieldLayouts());
        host.registerDefault(com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager.class, new HostServicesClone.FieldConfigSchemes());
        host.registerDefault(com.atlassian.jira.issue.security.IssueSecurityLevelManager.class, new HostServicesClone.SecurityLevels());
        host.registerDefault(com.atlassian.jira.util.DateFieldFormat.class, new HostServicesClone.DateFormats());
        HostServicesSync.ResourceUrls resourceUrls = new HostServicesSync.ResourceUrls(baseUrl);
        host.registerDefault(com.atlassian.plugin.webresource.WebResourceUrlProvider.class, resourceUrls);
        host.registerDefault(com.atlassian.webresource.api.WebResourceUrlProvider.class, resourceUrls);
        host.registerDefault(com.atlassian.jira.config.util.AttachmentConfigManager.class, data::attachmentsEnabled);
        host.registerDefault(com.atlassian.jira.timezone.TimeZoneService.class, new HostServicesSync.TimeZones());
        HostServicesSync.SubTasks subTasks = new HostServicesSync.SubTasks(properties, fields, issues);
        host.registerDefault(com.atlassian.jira.config.SubTaskManager.class, subTasks);
        data.issues.values().forEach(issue -> issue.subTasks = subTasks);
        // workflows of the seed, the projects' schemes and the issues' transitions
        HostWorkflows workflows = new HostWorkflows(launcher.config().seed, data, new HostServicesAdmin.Workflows(fields));
        host.registerDefault(com.atlassian.jira.workflow.WorkflowManager.class, workflows);
        host.registerDefault(com.atlassian.jira.workflow.WorkflowSchemeManager.class, workflows);
        host.registerDefault(com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager.class, workflows);
        host.registerDefault(com.atlassian.jira.workflow.IssueWorkflowManager.class, workflows);
        issueService.workflows = workflows;
        // a condition of a workflow action is the condition class that an enabled plug-in's workflow-condition module names
        workflows.conditions = className -> {
            for (launcher.LoadedPlugin plugin : launcher.plugins().enabledPlugins()) {
                for (launcher.PluginDescriptor.Module module : plugin.enabledModules("workflow-condition")) {
                    if (module.texts("condition-class").contains(className)) {
                        return (com.opensymphony.workflow.Condition) plugin.moduleInstance(module.completeKey() + "/condition",
                                () -> plugin.injector().create(plugin.loadClass(className)));
                    }
                }
            }
            return null;
        };
        // a validator of a workflow action is the validator class that an enabled plug-in's workflow-validator module names
        workflows.validators = className -> {
            for (launcher.LoadedPlugin plugin : launcher.plugins().enabledPlugins()) {
                for (launcher.PluginDescriptor.Module module : plugin.enabledModules("workflow-validator")) {
                    if (module.texts("validator-class").contains(className)) {
                        return (com.opensymphony.workflow.Validator) plugin.moduleInstance(module.completeKey() + "/validator",
                                () -> plugin.injector().create(plugin.loadClass(className)));
                    }
                }
            }
            return null;
        };
        // an issue change already made in memory: its event sent when the change asks for one
        host.registerDefault(com.atlassian.jira.issue.util.IssueUpdater.class, (bean, generateChangeItems) -> {
            if (bean.isDispatchEvent() && bean.getEventTypeId() != null) {
                issues.events.publish(new com.atlassian.jira.event.issue.IssueEvent(bean.getChangedIssue(), bean.getApplicationUser(),
                        bean.getEventTypeId(), new HashMap<>()));
            }
        });
        host.registerDefault(com.atlassian.jira.plugin.ComponentClassManager.class, new HostServicesSync.PluginClasses());
        host.registerDefault(com.atlassian.sal.api.usersettings.UserSettingsService.class, new HostServicesSync.UserSettingsStore());
        // what the configuration look-ups take: issue types and workflows of the projects, screens, avatars
        host.registerDefault(com.atlassian.jira.issue.fields.screen.FieldScreenManager.class, projects);
        host.registerDefault(com.atlassian.jira.bc.project.ProjectService.class, new HostServicesAdmin.Projects(data, projects));
        host.registerDefault(com.atlassian.jira.issue.label.LabelManager.class, new HostServicesAdmin.Labels(launcher.config().seed, data));
        host.registerDefault(com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager.class, new HostServicesAdmin.Priorities(fields));
        // what the field filter's option sources read: priorities, the search contexts of projects and issue types
        host.registerDefault(com.atlassian.jira.config.PriorityManager.class, new HostFieldOptions.Priorities(fields));
        host.registerDefault(com.atlassian.jira.issue.search.SearchContextFactory.class, com.atlassian.jira.issue.search.SearchContextImpl::new);
        host.registerDefault(com.atlassian.jira.config.IssueTypeService.class, new HostServicesAdmin.IssueTypes(fields));
        host.registerDefault(com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls.class, baseUrl::get);
        HostServicesAdmin.Avatars avatars = new HostServicesAdmin.Avatars(baseUrl, properties::getString);
        host.registerDefault(com.atlassian.jira.avatar.AvatarService.class, avatars);
        host.registerDefault(com.atlassian.jira.avatar.AvatarManager.class, avatars);
        // the host has no licence storage plug-in: its management page cannot be found
        host.registerDefault(com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager.class, () -> {
            throw new com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException("the host has no licence storage plug-in");
        });
        // the host's applications (of its licences): the stand-in holds no licence, so none
        host.registerDefault(com.atlassian.application.api.ApplicationManager.class, new com.atlassian.application.api.ApplicationManager() {
            public Iterable<com.atlassian.application.api.Application> getApplications() { return java.util.Collections.emptyList(); }
            public com.atlassian.fugue.Option<com.atlassian.application.api.Application> getApplication(com.atlassian.application.api.ApplicationKey key) {
                return com.atlassian.fugue.Option.none();
            }
        });
        host.registerDefault(com.atlassian.cache.CacheManager.class, new standin.cache.MemoryCacheManager());
        host.registerDefault(com.atlassian.beehive.ClusterLockService.class, new standin.beehive.MemoryClusterLockService());
        launcher.plugins().addHostModule(SYSTEM_ATTACHMENT_PANEL, true);
    }

    private static int size(String value) {
        return value == null ? 200 : Integer.parseInt(value);
    }

    @Override
    public void addPages(ServletContextHandler context, Launcher launcher) {
        context.addFilter(new FilterHolder(new Login()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new IssuePage(launcher)), "/browse/*");
        context.addServlet(new ServletHolder(new AttachmentFiles(launcher.host(), false)), "/secure/attachment/*");
        context.addServlet(new ServletHolder(new AttachmentFiles(launcher.host(), true)), "/secure/thumbnail/*");
        context.addServlet(new ServletHolder(new PluginsAdmin(launcher.plugins())), "/rest/plugins/1.0/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                page(response, 403, "Permission violation", "<p>You do not have the permissions to see this page.</p>");
            }
        }), "/secure/views/securitybreach.jsp");
        context.addServlet(new ServletHolder(new LogInPage()), "/login.jsp");
        context.addServlet(new ServletHolder(new BulkChooseOperation()), "/secure/BulkChooseOperation!default.jspa");
        context.addServlet(new ServletHolder(new CloudMigrationPage(launcher.host().get(HostCloudMigration.class))), "/rest/migration/1.0/*");
    }

    /** The migration assistant's page, for admins: POST .../transfer/{id} (form name, cloudUrl) runs the app
     *  migrations and answers the app keys that took part; GET .../transfer/{id}/data[/{label}] what the apps sent. */
    private class CloudMigrationPage extends HttpServlet {
        private final HostCloudMigration migration;

        CloudMigrationPage(HostCloudMigration migration) {
            this.migration = migration;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (!hasRole(request, "admin")) {
                response.sendError(loggedIn.getLoggedInUser() == null ? 401 : 403, "Only administrators migrate");
                return;
            }
            String[] parts = (request.getPathInfo() == null ? "" : request.getPathInfo()).split("/");
            if (parts.length < 3 || !"transfer".equals(parts[1])) {
                response.sendError(404);
                return;
            }
            if ("POST".equals(request.getMethod()) && parts.length == 3) {
                java.util.List<String> apps = migration.migrate(parts[2], new com.atlassian.migration.app.gateway.MigrationDetailsV1(
                        parts[2], request.getParameter("name"), request.getParameter("cloudUrl")));
                response.setContentType("application/json");
                new ObjectMapper().writeValue(response.getOutputStream(), apps);
            } else if ("GET".equals(request.getMethod()) && parts.length >= 4 && "data".equals(parts[3])) {
                byte[] data = migration.appData(parts[2], parts.length > 4 ? parts[4] : "");
                if (data == null) {
                    response.sendError(404, "No data");
                    return;
                }
                response.setContentType("application/octet-stream");
                response.getOutputStream().write(data);
            } else {
                response.sendError(405);
            }
        }
    }

    /** The first page of the host's bulk change: the issues of the session's bulk edit bean ("jira.bulkeditbean");
     *  POST (the change done) returns to the issue navigator, as the host does when a bulk change ends. */
    private static class BulkChooseOperation extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            javax.servlet.http.HttpSession session = request.getSession(false);
            Object bean = session == null ? null : session.getAttribute("jira.bulkeditbean");
            if (!(bean instanceof com.atlassian.jira.web.bean.BulkEditBean)) {
                page(response, 400, "Bulk change", "<p>No issues are selected for a bulk change.</p>");
                return;
            }
            StringBuilder body = new StringBuilder("<ul class=\"bulk-issues\">");
            for (Issue issue : ((com.atlassian.jira.web.bean.BulkEditBean) bean).getSelectedIssues()) {
                body.append("<li>").append(Templates.escape(issue.getKey())).append("</li>");
            }
            page(response, 200, "Bulk change", body.append("</ul>").toString());
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.sendRedirect("/secure/IssueNavigator.jspa");
        }
    }

    @Override
    public boolean isLoggedIn(HttpServletRequest request) {
        return loggedIn.getLoggedInUser() != null;
    }

    /** The logged-in user, and the issue (with its project) named by the issueKey parameter when the user may browse it. */
    @Override
    public Map<String, Object> webContext(HttpServletRequest request) {
        Map<String, Object> context = new HashMap<>();
        ApplicationUser user = loggedIn.getLoggedInUser();
        context.put("user", user);
        Issue issue = data.issue(String.valueOf(request.getParameter("issueKey")));
        if (issue != null && data.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
            context.put("issue", issue);
            context.put("project", issue.getProjectObject());
        }
        return context;
    }

    @Override
    public String application() {
        return "jira";
    }

    @Override
    public String version() {
        return build.getVersion();
    }

    @Override
    public boolean hasRole(HttpServletRequest request, String role) {
        HostData.User user = (HostData.User) loggedIn.getLoggedInUser();
        return user != null && ("use".equals(role) || user.admin);
    }

    static void page(HttpServletResponse response, int status, String title, String body) throws IOException {
        response.setStatus(status);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><head><title>" + Templates.escape(title) + "</title>" + WebResources.tags() + "</head><body><h1>"
                + Templates.escape(title) + "</h1>" + body + "</body></html>");
    }

    /**
     * GET: the login page (401). POST of a seed user's os_username and os_password: a session of that user (its cookie),
     * then on to os_destination (a path of this host, else /); a wrong name or password: the login page again.
     */
    private class LogInPage extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            HostData.User user = "POST".equals(request.getMethod()) ? data.user(String.valueOf(request.getParameter("os_username"))) : null;
            // Both a GET and a failed log-in answer 401 with a basic-auth challenge, whereas the
            // host serves its login page with status 200.
            if (user == null || user.password == null || !user.password.equals(request.getParameter("os_password"))) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
                page(response, 401, "Log in", "<p>Log in to go on to " + Templates.escape(request.getParameter("os_destination")) + ".</p>");
                return;
            }
            request.getSession(true).setAttribute(SESSION_USER, user.getName());
            String destination = request.getParameter("os_destination");
            response.sendRedirect(destination == null || !destination.startsWith("/") || destination.startsWith("//") ? "/" : destination);
        }
    }

    /** The session attribute that holds the name of the user who logged in on the login page. */
    private static final String SESSION_USER = "launcher.loggedInUser";

    /**
     * Basic auth of the seed users, a linked application's request as a seed user (signed, see
     * {@link HttpApplicationLinkService}), or the session of a log-in; a request without any is anonymous, one with wrong
     * credentials is refused. The scheme is the one a TLS proxy gives in X-Forwarded-Proto.
     */
    private class Login implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            String header = ((HttpServletRequest) req).getHeader("Authorization");
            String impersonation = ((HttpServletRequest) req).getHeader(HttpApplicationLinkService.IMPERSONATION_HEADER);
            HostData.User user = null;
            if (impersonation != null) {
                String name = links instanceof HttpApplicationLinkService ? ((HttpApplicationLinkService) links).verifiedUser(impersonation) : null;
                user = name == null ? null : data.user(name);
                if (user == null) {
                    ((HttpServletResponse) resp).sendError(401, "Unknown user or wrong signature of the application link");
                    return;
                }
            } else if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                user = data.user(credentials[0]);
                if (user == null || credentials.length < 2 || user.password == null || !user.password.equals(credentials[1])) {
                    HttpServletResponse response = (HttpServletResponse) resp;
                    response.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
                    response.sendError(401, "Wrong user name or password");
                    return;
                }
            } else if (((HttpServletRequest) req).getSession(false) != null) {
                Object name = ((HttpServletRequest) req).getSession(false).getAttribute(SESSION_USER);
                user = name == null ? null : data.user((String) name);
            }
            String proto = ((HttpServletRequest) req).getHeader("X-Forwarded-Proto");
            if (proto != null) {
                req = new javax.servlet.http.HttpServletRequestWrapper((HttpServletRequest) req) {
                    @Override
                    public String getScheme() {
                        return proto;
                    }

                    @Override
                    public boolean isSecure() {
                        return "https".equalsIgnoreCase(proto);
                    }
                };
            }
            loggedIn.set(user);
            try {
                chain.doFilter(req, resp);
            } finally {
                loggedIn.set(null);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** /browse/KEY: the issue with the host's attachment panel (when on) and the plug-ins' issue view panels. */
    private class IssuePage extends HttpServlet {
        private final Launcher launcher;

        IssuePage(Launcher launcher) {
            this.launcher = launcher;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Issue issue = data.issue(request.getPathInfo() == null ? "" : request.getPathInfo().substring(1));
            ApplicationUser user = loggedIn.getLoggedInUser();
            String[] parts = request.getPathInfo() == null ? new String[0] : request.getPathInfo().substring(1).split("/");
            if (parts.length == 3 && (parts[1].equals("component") || parts[1].equals("fixforversion"))) {
                // a component or version page (/browse/PROJECTKEY/component/ID, /browse/PROJECTKEY/fixforversion/ID): its tab panels
                com.atlassian.jira.project.Project project = data.projects.get(parts[0]);
                Long id = parts[2].matches("\\d{1,18}") ? Long.valueOf(parts[2]) : null;
                com.atlassian.jira.bc.project.component.ProjectComponent component = parts[1].equals("component") && id != null
                        ? launcher.host().find(com.atlassian.jira.bc.project.component.ProjectComponentManager.class).getProjectComponent(id) : null;
                com.atlassian.jira.project.version.Version version = parts[1].equals("fixforversion") && id != null
                        ? launcher.host().find(com.atlassian.jira.project.version.VersionManager.class).getVersion(id) : null;
                Long owner = component != null ? component.getProjectId() : version != null ? version.getProjectId() : null;
                if (project == null || owner == null || !owner.equals(project.getId()) || !data.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
                    page(response, 404, "Not found", "<p>The project, component or version does not exist or you may not see it.</p>");
                } else if (component != null) {
                    page(response, 200, component.getName(), HostProjectPage.componentTabs(launcher, project, component, user, request));
                } else {
                    page(response, 200, version.getName(), HostProjectPage.versionTabs(launcher, project, version, user, request));
                }
                return;
            }
            com.atlassian.jira.project.Project project = issue == null ? data.projects.get(request.getPathInfo() == null ? "" : request.getPathInfo().substring(1)) : null;
            if (project != null && data.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
                // the project page (/browse/PROJECTKEY): the plug-ins' project tab panels
                page(response, 200, project.getName(), HostProjectPage.tabs(launcher, project, user, request));
                return;
            }
            if (issue == null || !data.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
                page(response, user == null && issue != null ? 401 : 404, "Issue does not exist", "<p>The issue does not exist or you may not see it.</p>");
                return;
            }
            userHistory.addItemToHistory(com.atlassian.jira.user.UserHistoryItem.ISSUE, user, String.valueOf(issue.getId()));
            StringBuilder body = new StringBuilder();
            if (launcher.plugins().isPluginModuleEnabled(SYSTEM_ATTACHMENT_PANEL)) {
                ThumbnailManager thumbnails = launcher.host().find(ThumbnailManager.class);
                body.append("<div id=\"attachmentmodule\" class=\"host-panel\"><h2>Attachments</h2><ul>");
                for (Attachment attachment : data.getAttachments(issue)) {
                    Thumbnail thumbnail = thumbnails.getThumbnail(issue, attachment);
                    body.append("<li><a href=\"/secure/attachment/").append(attachment.getId()).append('/')
                            .append(Templates.escape(attachment.getFilename())).append("\">")
                            .append(Templates.escape(attachment.getFilename())).append("</a>");
                    if (thumbnail != null) {
                        body.append(" <img src=\"/secure/thumbnail/").append(attachment.getId()).append('/')
                                .append(Templates.escape(thumbnail.getFilename())).append("\">");
                    }
                    body.append("</li>");
                }
                body.append("</ul></div>\n");
            }
            Map<String, Object> context = webContext(request);
            context.put("issue", issue);
            context.put("project", issue.getProjectObject());
            // the host's helper of the page, which the panels' context providers read (request, project, this context)
            context.put("helper", new com.atlassian.jira.plugin.webfragment.model.JiraHelper(request, issue.getProjectObject(), context));
            for (String location : new String[]{"atl.jira.view.issue.left.context", "atl.jira.view.issue.right.context"}) {
                for (PluginWeb.Panel panel : launcher.web().panels(location)) {
                    String html = launcher.web().render(panel, context, request);
                    if (html != null) {
                        body.append("<div id=\"").append(Templates.escape(panel.module.key)).append("\" class=\"plugin-panel\">")
                                .append(html).append("</div>\n");
                    }
                }
            }
            page(response, 200, issue.getKey() + ": " + issue.getSummary(), body.toString());
        }
    }

    /** /secure/attachment/{id}/{name} and /secure/thumbnail/{id}/{name}: the stored file, for users who may browse the issue. */
    private class AttachmentFiles extends HttpServlet {
        private final HostServices host;
        private final boolean thumbnail;

        AttachmentFiles(HostServices host, boolean thumbnail) {
            this.host = host;
            this.thumbnail = thumbnail;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String[] parts = (request.getPathInfo() == null ? "" : request.getPathInfo()).split("/");
            Attachment attachment;
            try {
                attachment = data.getAttachment(Long.parseLong(parts.length > 1 ? parts[1] : ""));
            } catch (NumberFormatException | AttachmentNotFoundException e) {
                response.sendError(404, "No such attachment");
                return;
            }
            if (!data.hasPermission(ProjectPermissions.BROWSE_PROJECTS, attachment.getIssueObject(), loggedIn.getLoggedInUser())) {
                response.sendError(loggedIn.getLoggedInUser() == null ? 401 : 403, "You may not see this attachment");
                return;
            }
            if (thumbnail) {
                if (!AttachmentUtils.getThumbnailFile(attachment).exists()) {
                    response.sendError(404, "No thumbnail of this attachment");
                    return;
                }
                response.setContentType("image/png");
                host.find(ThumbnailManager.class).streamThumbnailContent(attachment, in -> in.transferTo(response.getOutputStream()));
            } else {
                response.setContentType(attachment.getMimetype());
                host.find(MimeSniffingKit.class).setAttachmentResponseHeaders(attachment.getFilename(), attachment.getMimetype(), response);
                try (OutputStream out = response.getOutputStream()) {
                    Files.copy(AttachmentUtils.getAttachmentFile(attachment).toPath(), out);
                }
            }
        }
    }

    /** GET / PUT {"enabled": bool} on /rest/plugins/1.0/{key}-key and .../modules/{moduleKey}-key, for admins. */
    private class PluginsAdmin extends HttpServlet {
        private final PluginSystem plugins;

        PluginsAdmin(PluginSystem plugins) {
            this.plugins = plugins;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (!hasRole(request, "admin")) {
                response.sendError(loggedIn.getLoggedInUser() == null ? 401 : 403, "Only administrators manage plug-ins");
                return;
            }
            String[] parts = (request.getPathInfo() == null ? "" : request.getPathInfo()).split("/");
            String pluginKey = parts.length > 1 && parts[1].endsWith("-key") ? parts[1].substring(0, parts[1].length() - 4) : null;
            LoadedPlugin plugin = pluginKey == null ? null : plugins.getPlugin(pluginKey);
            if (plugin == null) {
                response.sendError(404, "No such plug-in");
                return;
            }
            if ("PUT".equals(request.getMethod())) {
                // Any body is read as JSON whatever its content type. A body without "enabled"
                // reads as false and so disables the plug-in or module. The answer holds only key,
                // enabled and module states, far fewer fields than the plug-in manager's own REST
                // API gives.
                JsonNode body = new ObjectMapper().readTree(request.getInputStream());
                boolean enabled = body.path("enabled").asBoolean();
                if (parts.length == 4 && "modules".equals(parts[2]) && parts[3].endsWith("-key")) {
                    String module = pluginKey + ":" + parts[3].substring(0, parts[3].length() - 4);
                    if (enabled) {
                        plugins.enablePluginModule(module);
                    } else {
                        plugins.disablePluginModule(module);
                    }
                } else if (enabled) {
                    plugins.enablePlugins(pluginKey);
                } else {
                    plugins.disablePlugin(pluginKey);
                }
            } else if (!"GET".equals(request.getMethod())) {
                response.sendError(405, "GET or PUT");
                return;
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("key", plugin.getKey());
            answer.put("enabled", plugin.isEnabled());
            answer.put("modules", plugins.moduleStates(pluginKey));
            response.setContentType("application/json");
            new ObjectMapper().writeValue(response.getOutputStream(), answer);
        }
    }
}
