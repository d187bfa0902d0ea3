/*
 * Stores Structure's global settings in Jira application properties and per-user UI settings in
 * user property sets, and serves reads through two caches: a non-expiring global cache filled by
 * GlobalLoader and a slowly expiring per-user cache filled by UserSettingsLoader. Every setter
 * writes the backing property first and then invalidates the matching cache key, so the next read
 * reloads the fresh value. Project scope, per-permission "anyone" flags and subject lists, default
 * structures, system UI settings and attribute sensitivity all share the global cache, each under
 * its own key. Permission checks layer project scope, an optional admin bypass, the USE permission
 * and project browse rights in that order.
 */
package com.almworks.jira.structure.settings;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.settings.AttributeSensitivityMode;
import com.almworks.jira.structure.api.settings.AttributeSensitivitySettings;
import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.ImmutableAttributeSensitivitySettingsBean;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.settings.UISettings;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.query.Query;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the configuration API and cache clearing. Reads never touch properties directly;
 * they go through getFromGlobalCache or getUserUISettings, so any new setting must be added to a
 * loader and invalidated by its setter.
 */
@SuppressWarnings("WeakerAccess")
public class StructureConfigurationImpl implements StructureConfiguration, CachingComponent {
    /**
     * Logs under the interface's class name rather than this implementation's.
     */
    private static final Logger logger = LoggerFactory.getLogger(StructureConfiguration.class);
    /**
     * Common prefix for every property key below, including the keys PropertyKeys derives for
     * permissions.
     */
    public static final String PREFIX = "com.almworks.jira.structure.config.";

    // configuration keys
    private static final String KEY_ENABLED_FOR_ALL_PROJECTS = PREFIX + "enabledForAllProjects";
    private static final String KEY_ENABLED_PROJECTS = PREFIX + "enabledProjects";

    private static final String KEY_ENABLED_FOR_ANYONE = PREFIX + "enabledForAnyone";
    private static final String KEY_ENABLED_PERMISSION_SUBJECTS = PREFIX + "enabledSubjects";

    private static final String KEY_CREATE_ENABLED_FOR_ANYONE = PREFIX + "createForAnyone";
    private static final String KEY_CREATOR_PERMISSION_SUBJECTS = PREFIX + "creatorSubjects";

    private static final String KEY_SYNCHRONIZATION_ENABLED_FOR_ANYONE = PREFIX + "synchronizationForAnyone";
    private static final String KEY_SYNCHRONIZATION_PERMISSION_SUBJECTS = PREFIX + "synchronizationSubjects";

    private static final String KEY_AUTOMATION_ENABLED_FOR_ANYONE = PREFIX + "automationForAnyone";
    private static final String KEY_AUTOMATION_PERMISSION_SUBJECTS = PREFIX + "automationSubjects";

    private static final String KEY_DEFAULT_STRUCTURE = PREFIX + "defaultStructure";
    /**
     * Holds the per-project defaults as "projectIdOrKey=structureId" pairs joined by commas; the
     * global default lives under KEY_DEFAULT_STRUCTURE.
     */
    private static final String KEY_DEFAULT_STRUCTURE_PER_PROJECT = PREFIX + "defaultStructurePP";

    private static final String KEY_STRUCTURE_ISSUEPAGE_AUTOSWITCH_STRATEGY = PREFIX + "issuePage.autoSwitch";
    private static final String KEY_STRUCTURE_PROJECTPAGE_AUTOSWITCH_STRATEGY = PREFIX + "projectPage.autoSwitch";
    /**
     * Besides its own property, this key is also the global cache key under which the whole system
     * ImmutableUISettings object is cached.
     */
    private static final String KEY_STRUCTURE_AUTOCOLLAPSE = PREFIX + "issuePage.autoCollapse";
    private static final String KEY_STRUCTURE_KEEP_WHILE_NAVIGATING = PREFIX + "issuePage.keepWhileNavigating";

    /**
     * Holds a JSON string produced by toString(AttributeSensitivitySettings).
     */
    private static final String KEY_STRUCTURE_ATTRIBUTE_SENSITIVITY = PREFIX + "attributeSensitivity";


    /**
     * Used by the loader when the enabled-for-all-projects property is absent.
     */
    private static final boolean ENABLED_FOR_ALL_PROJECTS_BY_DEFAULT = true;

    /**
     * Maps each supported permission to its pair of property keys; permissions missing here make
     * getPropertyKeys throw.
     */
    @NotNull
    private static final Map<StructureAppPermission, PropertyKeys> myPropertyKeys;

    static {
        ImmutableMap.Builder<StructureAppPermission, PropertyKeys> builder = ImmutableMap.builder();

        // The first four permissions keep their explicit key names; the rest get keys derived from
        // the permission key by the single-argument PropertyKeys constructor.
        builder.put(CoreAppPermissions.USE, new PropertyKeys(KEY_ENABLED_FOR_ANYONE, KEY_ENABLED_PERMISSION_SUBJECTS));
        builder.put(CoreAppPermissions.CREATE_STRUCTURE, new PropertyKeys(KEY_CREATE_ENABLED_FOR_ANYONE,
                KEY_CREATOR_PERMISSION_SUBJECTS));
        builder.put(CoreAppPermissions.SYNCHRONIZATION, new PropertyKeys(KEY_SYNCHRONIZATION_ENABLED_FOR_ANYONE,
                KEY_SYNCHRONIZATION_PERMISSION_SUBJECTS));
        builder.put(CoreAppPermissions.AUTOMATION, new PropertyKeys(KEY_AUTOMATION_ENABLED_FOR_ANYONE,
                KEY_AUTOMATION_PERMISSION_SUBJECTS));
        Stream.of(CoreAppPermissions.CONFIGURE_GENERATORS,
                CoreAppPermissions.CONFIGURE_EFFECTORS,
                CoreAppPermissions.EXECUTE_EFFECTORS,
                CoreAppPermissions.EXECUTE_EFFECTORS_ON_QUERIES,
                CoreAppPermissions.MANAGE_GLOBAL_SAVED_COLUMNS)
                .forEach(p -> builder.put(p, new PropertyKeys(p)));

        myPropertyKeys = builder.build();
    }

    private final ApplicationProperties myApplicationProperties;
    private final ProjectManager myProjectManager;
    private final PermissionManager myPermissionManager;
    private final GlobalPermissionManager myGlobalPermissionManager;
    private final UserPropertyManager myUserPropertyManager;

    @NotNull
    private final StructureCacheHelper myStructureCacheHelper;

    /**
     * Values are heterogeneous (Boolean, LongList, List, Map, ImmutableUISettings, String)
     * depending on the key, so callers cast through getFromGlobalCache.
     */
    private final Cache<String, Object> myGlobalCache;
    /**
     * Keyed by the user key string, as passed to UserSettingsLoader.load.
     */
    private final Cache<String, ImmutableUISettings> myUserSettingsCache;

    /**
     * Computed once per instance at construction, so a change to this switch is only seen by a new
     * instance.
     */
    private final boolean myAdminHasAllPermissions = Util.jiraAdminHasAllPermissions();

    public StructureConfigurationImpl(ApplicationProperties applicationProperties, ProjectManager projectManager,
        PermissionManager permissionManager, GlobalPermissionManager manager,
        UserPropertyManager userPropertyManager, SyncToolsFactory syncToolsFactory,
        @NotNull StructureCacheHelper structureCacheHelper)
    {
        myApplicationProperties = applicationProperties;
        myProjectManager = projectManager;
        myPermissionManager = permissionManager;
        myGlobalPermissionManager = manager;
        myUserPropertyManager = userPropertyManager;

        // Global settings never expire; they change only through invalidate or clearCaches.
        myGlobalCache = syncToolsFactory.getNonExpiringCache("structureConfiguration.global",
                new GlobalLoader());
        // User settings expire on a timeout taken from the named setting, in addition to explicit
        // invalidation.
        myUserSettingsCache = syncToolsFactory.getCache("structureConfiguration.userSettings",
                CommonCacheSettings.slowlyExpiring("structure.userconfig.cache.timeout"),
                new UserSettingsLoader());
        myStructureCacheHelper = structureCacheHelper;
    }

    @NotNull
    private <T> T getFromGlobalCache(@NotNull String key, @NotNull T onError) {
        try {
            return (T) myGlobalCache.get(key);
        } catch (Cache.LoadException e) {
            logger.warn("error loading " + key + ", returning " + onError, e);
            return onError;
        }
    }

    public boolean isEnabledForAllProjects() {
        // Falls back to false on load failure, while an absent property loads as true via
        // ENABLED_FOR_ALL_PROJECTS_BY_DEFAULT.
        Boolean enabledForAllProjects = getFromGlobalCache(KEY_ENABLED_FOR_ALL_PROJECTS, false);
        return enabledForAllProjects;
    }

    @NotNull
    public LongList getPickedProjectIds() {
        // The returned list is sorted and unique (loadEnabledProjects calls sortUnique), which the
        // binarySearch calls elsewhere depend on.
        return getFromGlobalCache(KEY_ENABLED_PROJECTS, LongList.EMPTY);
    }

    @NotNull
    public List<Project> getPickedProjects() {
        LongList pIds = getPickedProjectIds();
        List<Project> projects = new ArrayList<Project>();
        int pickedCount = pIds.size();
        if (pickedCount <= 0)
            return projects;

        List<Project> allProjects = myProjectManager.getProjectObjects();
        int foundCount = 0;
        for (Project p : allProjects) {
            Long pId = p == null ? null : p.getId();
            if (pId != null && pIds.binarySearch(pId) >= 0) {
                projects.add(p);
                // Stops scanning once every picked id has been matched; because the picked list is
                // unique, the count can't be reached early.
                if (++foundCount == pickedCount) {
                    break;
                }
            }
        }
        return projects;
    }

    @NotNull
    public List<Project> getCurrentlyEnabledProjects() {
        // When enabled for all projects this returns every project; otherwise only the picked ones
        // that still exist.
        return isEnabledForAllProjects() ? myProjectManager.getProjectObjects() : getPickedProjects();
    }

    public void setEnabledForAllProjects(boolean enabled) {
        // Project scope affects what every structure can show, so besides the cache key, all
        // structure caches are cleared on all nodes.
        myApplicationProperties.setString(KEY_ENABLED_FOR_ALL_PROJECTS, String.valueOf(enabled));
        myGlobalCache.invalidate(KEY_ENABLED_FOR_ALL_PROJECTS);
        myStructureCacheHelper.clearAllStructureCachesOnAllNodes();
    }

    public void setPickedProjectIds(String idList) {
        if (idList == null)
            idList = "";
        // Uses the long-property helper since the id list can exceed an ordinary string property.
        StructureUtil.setLongProperty(myApplicationProperties, KEY_ENABLED_PROJECTS, idList);
        myGlobalCache.invalidate(KEY_ENABLED_PROJECTS);
        myStructureCacheHelper.clearAllStructureCachesOnAllNodes();
    }

    /**
     * Null projects are never enabled. With picked projects 10100 and 10300, a project with id
     * 10300 is found by binarySearch and passes; one with id 10200 does not.
     */
    public boolean isProjectEnabled(Project project) {
        if (project == null)
            return false;
        if (isEnabledForAllProjects())
            return true;
        Long pId = project.getId();
        return pId != null && getPickedProjectIds().binarySearch(pId) >= 0;
    }

    public boolean isAllowedForAnyone(@NotNull StructureAppPermission permission) {
        // Defaults to true if the cached value can't be loaded, matching the loader's default for
        // these keys.
        Boolean allowed = getFromGlobalCache(getPropertyKeys(permission).anyone, true);
        return allowed;
    }

    @NotNull
    public List<PermissionSubject> getPermissionSubjects(@NotNull StructureAppPermission permission) {
        // Falls back to an empty list on load failure, so only the anyone flag or admin bypass can
        // grant access then.
        return getFromGlobalCache(getPropertyKeys(permission).subjects, Collections.<PermissionSubject>emptyList());
    }

    public void setAllowedForAnyone(@NotNull StructureAppPermission permission, boolean allowed) {
        // Throws IllegalArgumentException for a permission absent from myPropertyKeys.
        String key = getPropertyKeys(permission).anyone;
        myApplicationProperties.setString(key, String.valueOf(allowed));
        myGlobalCache.invalidate(key);
        myStructureCacheHelper.clearAllStructureCachesOnAllNodes();
    }

    public void setPermissionSubjectsEncoded(@NotNull StructureAppPermission permission, @Nullable String subjects) {
        String key = getPropertyKeys(permission).subjects;
        // A null subject string is stored through StructureUtil.nn before writing.
        StructureUtil.setLongProperty(myApplicationProperties, key, StructureUtil.nn(subjects));
        myGlobalCache.invalidate(key);
        myStructureCacheHelper.clearAllStructureCachesOnAllNodes();
    }

    /**
     * Stored as the comma-separated encoded subjects that the configuration reads back.
     */
    public void setPermissionSubjects(@NotNull StructureAppPermission permission, @NotNull Collection<PermissionSubject> subjects) {
        // Each subject is encoded with toEncodedString and joined by commas; FROM_STRING performs
        // the reverse during loading.
        setPermissionSubjectsEncoded(permission, subjects.stream().map(PermissionSubject::toEncodedString).collect(Collectors.joining(",")));
    }

    /**
     * Order matters: a user who can't see Structure at all is refused before the anyone flag is
     * consulted, so "allowed for anyone" never bypasses project scope or the USE permission. Then
     * the anyone flag, the admin bypass and finally each configured subject are checked.
     */
    public boolean isAllowed(@NotNull StructureAppPermission permission, @Nullable ApplicationUser user) {
        if (user == null || !isStructureAvailable(user))
            return false;
        if (isAllowedForAnyone(permission))
            return true;

        if (myAdminHasAllPermissions && isAdmin(user))
            return true;

        for (PermissionSubject ps : getPermissionSubjects(permission))
            if (ps.matches(user))
                return true;
        return false;
    }


    /**
     * Pair of property keys for one permission: a boolean "allowed for anyone" flag and an encoded
     * subject list.
     */
    private static class PropertyKeys {
        @NotNull
        public final String anyone;

        @NotNull
        public final String subjects;

        public PropertyKeys(@NotNull String anyone, @NotNull String subjects) {
            this.anyone = anyone;
            this.subjects = subjects;
        }

        /**
         * Derives keys from the permission key: for a permission whose key is "k" the keys are
         * PREFIX + "permission.k.anyone" and PREFIX + "permission.k.subjects".
         */
        public PropertyKeys(@NotNull StructureAppPermission permission) {
            String prefix = PREFIX + "permission." + permission.getKey();
            this.anyone = prefix + ".anyone";
            this.subjects = prefix + ".subjects";
        }
    }

    @NotNull
    private PropertyKeys getPropertyKeys(@NotNull StructureAppPermission permission) {
        PropertyKeys keys = myPropertyKeys.get(permission);
        if (keys == null)
            throw new IllegalArgumentException("Unknown permission: " + permission);
        return keys;
    }

    /**
     * Returns null when there is no project restriction, so callers must treat null as "no scope
     * clause".
     */
    public Query getConfigurationScopeQuery() {
        if (isEnabledForAllProjects())
            return null;
        return addConfigurationScopeClause(JqlQueryBuilder.newBuilder().where()).buildQuery();
    }

    /**
     * Appends a project restriction to the given builder, or to a new clause builder when null,
     * and leaves it untouched when all projects are enabled.
     */
    @Override
    @NotNull
    public JqlClauseBuilder addConfigurationScopeClause(JqlClauseBuilder builder) {
        if (builder == null)
            builder = JqlQueryBuilder.newClauseBuilder();

        if (isEnabledForAllProjects()) {
            return builder;
        }

        // Past the all-projects check this list is the picked projects that still exist.
        List<Project> projects = getCurrentlyEnabledProjects();
        if (projects.isEmpty()) {
            // With no matching projects it still adds a project clause, using the fixed id
            // 2147483647, instead of leaving the query unrestricted or passing an empty array.
            return builder.defaultAnd().project(2147483647L);
        }
        // Converts the projects to their ids for the project clause.
        Long[] pids = JiraFunc.PROJECT_ID.array(projects);
        return builder.defaultAnd().project(pids);
    }

    /**
     * Checks, in order: some project scope exists, admin bypass, the USE permission (anyone flag
     * or a matching subject), then that the user can browse at least one project within scope.
     */
    public boolean isStructureAvailable(ApplicationUser user) {
        boolean enabledForAllProjects = isEnabledForAllProjects();
        // With scope limited to picked projects and none picked, Structure is unavailable to
        // everyone, including admins.
        if (!enabledForAllProjects && getPickedProjectIds().isEmpty())
            return false;

        if (myAdminHasAllPermissions && isAdmin(user)) {
            return true;
        }

        boolean enabledForAllUsers = isAllowedForAnyone(CoreAppPermissions.USE);
        if (!enabledForAllUsers) {
            boolean haveAcceptingSubject = false;
            for (PermissionSubject ps : getPermissionSubjects(CoreAppPermissions.USE))
                if (ps.matches(user)) {
                    haveAcceptingSubject = true;
                    break;
                }
            if (!haveAcceptingSubject)
                return false;
        }

        // In all-projects mode any browsable project is enough; a failure from the permission
        // manager is logged and treated as unavailable.
        if (enabledForAllProjects) {
            try {
                return myPermissionManager.hasProjects(ProjectPermissions.BROWSE_PROJECTS, user);
            } catch (Exception e) {
                logger.error("wtf", e);
                return false;
            }
        } else {
            // In picked mode the user's browsable projects are checked one by one against the
            // picked ids until one matches.
            Collection<Project> projects = myPermissionManager.getProjects(ProjectPermissions.BROWSE_PROJECTS, user);
            if (projects == null || projects.isEmpty())
                return false;
            for (Project project : projects) {
                if (isProjectEnabled(project))
                    return true;
            }
        }
        return false;
    }

    private boolean isAdmin(ApplicationUser user) {
        // A null user is never an admin.
        return user != null && myGlobalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
    }

    /**
     * Resolves global cache keys to typed values by matching the key against the known setting
     * keys, in order, and reading application properties.
     */
    private class GlobalLoader implements Cache.Loader<String, Object> {
        /**
         * All permission "anyone" keys; these load with a default of true when unset.
         */
        private final Set<String> BOOLEAN_TRUE;
        /**
         * All permission subject keys; these load as decoded subject lists.
         */
        private final Set<String> PERMISSION_SUBJECTS;

        public GlobalLoader() {
            ImmutableSet.Builder<String> anyone = ImmutableSet.builder();
            ImmutableSet.Builder<String> subjects = ImmutableSet.builder();

            // Built from myPropertyKeys so newly registered permissions are handled without
            // changes here.
            myPropertyKeys.values().forEach(pk -> {
                anyone.add(pk.anyone);
                subjects.add(pk.subjects);
            });

            BOOLEAN_TRUE = anyone.build();
            PERMISSION_SUBJECTS = subjects.build();
        }

        @NotNull
        public Object load(@NotNull String key) throws Exception {
            // The specific keys are tested before the permission key sets, and an unknown key
            // returns itself as the value.
            if (KEY_ENABLED_FOR_ALL_PROJECTS.equals(key))
                return getBooleanSetting(key, ENABLED_FOR_ALL_PROJECTS_BY_DEFAULT);
            if (KEY_ENABLED_PROJECTS.equals(key))
                return loadEnabledProjects();
            if (BOOLEAN_TRUE.contains(key))
                return getBooleanSetting(key, true);
            if (PERMISSION_SUBJECTS.contains(key))
                return loadPermissionSubjects(key);
            if (KEY_DEFAULT_STRUCTURE.equals(key))
                return loadDefaultStructures();
            // The autocollapse key stands for the whole system UI settings object, not just that
            // flag.
            if (KEY_STRUCTURE_AUTOCOLLAPSE.equals(key))
                return loadSystemUISettings();
            if (KEY_STRUCTURE_ATTRIBUTE_SENSITIVITY.equals(key)) {
                return loadAttributeSensitiveSettings();
            }
            return key; // fallback
        }

        private boolean getBooleanSetting(String key, boolean defaultValue) {
            // A missing property yields the default; any stored value other than "true"
            // (case-insensitive) yields false.
            String value = myApplicationProperties.getDefaultBackedString(key);
            if (value == null)
                return defaultValue;
            return "true".equalsIgnoreCase(value);
        }

        /**
         * A list of either ids or keys: once an entry reads as an id, later entries are only taken
         * as ids; once an entry resolves as a project key, later entries are only tried as keys.
         * For "10100, ,10200" the blank entry is skipped and the result is [10100, 10200]; for
         * "ABC,DEF" each key is looked up case-insensitively and unknown keys are dropped.
         */
        private LongList loadEnabledProjects() {
            // entries are either all project ids or all project keys
            LongArray enabledProjects = new LongArray();
            boolean idFound = false;
            boolean keyFound = false;
            String encoded = StructureUtil.getLongProperty(myApplicationProperties, KEY_ENABLED_PROJECTS);
            for (String idOrKey : encoded.split(",")) {
                idOrKey = idOrKey.trim();
                if (idOrKey.isEmpty())
                    continue;
                if (!keyFound) {
                    // When StructureUtil.lvn returns a non-null value the entry counts as an id.
                    Long id = StructureUtil.lvn(idOrKey);
                    if (id != null) {
                        idFound = true;
                        enabledProjects.add(id.longValue());
                        continue;
                    }
                }
                if (!idFound) {
                    Project project = myProjectManager.getProjectObjByKeyIgnoreCase(idOrKey);
                    if (project != null) {
                        keyFound = true;
                        Long id = project.getId();
                        if (id != null) {
                            enabledProjects.add(id.longValue());
                        }
                    }
                }
            }
            // Sorting and removing duplicates here is what makes binarySearch in the callers
            // valid.
            enabledProjects.sortUnique();
            return enabledProjects;
        }

        private List<PermissionSubject> loadPermissionSubjects(String key) {
            List<PermissionSubject> r = new ArrayList<PermissionSubject>();
            String encoded = StructureUtil.getLongProperty(myApplicationProperties, key);
            // Subjects are decoded with FROM_STRING, which gives null for entries it can't parse.
            if (encoded != null)
                r.addAll(Util.decodeList(encoded, FROM_STRING));
            return r;
        }

        /**
         * Builds one map with the global default under the null key and per-project defaults under
         * project ids, in insertion order.
         */
        private Map<Long, Long> loadDefaultStructures() {
            Map<Long, Long> result = new LinkedHashMap<Long, Long>();
            String v = myApplicationProperties.getDefaultBackedString(KEY_DEFAULT_STRUCTURE);
            // The global default is parsed with fallback 0 when missing or invalid.
            result.put(null, StructureUtil.lv(v, 0));
            v = StructureUtil.getLongProperty(myApplicationProperties, KEY_DEFAULT_STRUCTURE_PER_PROJECT);
            if (v != null) {
                String[] values = v.split(",");
                for (String value : values) {
                    // Splits on the last '=', so "10100=7" maps project 10100 to structure 7, and
                    // "ABC=3" resolves key ABC first. Entries with no '=' or with '=' first (k ==
                    // 0) are skipped, as are pairs where either side is not positive.
                    int k = value.lastIndexOf('=');
                    if (k > 0) {
                        long projectId = getProjectId(value.substring(0, k));
                        long structureId = StructureUtil.lv(value.substring(k + 1), -1);
                        if (projectId > 0 && structureId > 0)
                            result.put(projectId, structureId);
                    }
                }
            }
            return result;
        }

        /**
         * Returns -1 for blank input, an unknown key or a project without an id, which
         * loadDefaultStructures then rejects as not positive.
         */
        private long getProjectId(String pIdOrKey) {
            pIdOrKey = pIdOrKey.trim();
            if (pIdOrKey.isEmpty())
                return -1;
            Long id = StructureUtil.lvn(pIdOrKey);
            if (id != null)
                return id;
            Project project = myProjectManager.getProjectObjByKeyIgnoreCase(pIdOrKey);
            if (project == null)
                return -1;
            id = project.getId();
            return id == null ? -1 : id;
        }

        /**
         * System settings always fill every field: unset issue page strategy gets the plugin
         * default, unset project page strategy is off, and both flags default to true.
         */
        private ImmutableUISettings loadSystemUISettings() {
            AutoSwitchStrategy issueStrategy = getAutoSwitchStrategy(KEY_STRUCTURE_ISSUEPAGE_AUTOSWITCH_STRATEGY, AutoSwitchStrategy.PLUGIN_DEFAULT_AUTOSWITCH_STRATEGY);
            AutoSwitchStrategy projectStrategy = getAutoSwitchStrategy(KEY_STRUCTURE_PROJECTPAGE_AUTOSWITCH_STRATEGY, AutoSwitchStrategy.AUTOSWITCH_OFF);
            Boolean autoCollapse = getBooleanSetting(KEY_STRUCTURE_AUTOCOLLAPSE, true);
            Boolean keepWhileNavigating = getBooleanSetting(KEY_STRUCTURE_KEEP_WHILE_NAVIGATING, true);
            return new ImmutableUISettings(issueStrategy, projectStrategy, autoCollapse, keepWhileNavigating);
        }

        /**
         * Falls back to defaultValue when the stored code is missing or
         * AutoSwitchStrategy.fromStringCode returns null for it.
         */
        private AutoSwitchStrategy getAutoSwitchStrategy(String name, AutoSwitchStrategy defaultValue) {
            AutoSwitchStrategy issueStrategy = AutoSwitchStrategy.fromStringCode(myApplicationProperties.getDefaultBackedString(name));
            if (issueStrategy == null)
                issueStrategy = defaultValue;
            return issueStrategy;
        }

        /**
         * Returns the raw JSON string; parsing happens on each read in
         * sensitivitySettingsFromString.
         */
        private String loadAttributeSensitiveSettings() {
            return StructureUtil.getLongProperty(myApplicationProperties, KEY_STRUCTURE_ATTRIBUTE_SENSITIVITY);
        }

    }

    /**
     * Looks up the project's own default first, then the global default stored under the null key.
     * A null project goes straight to the null-key entry.
     */
    public long getDefaultStructureId(@Nullable Project project) {
        Long id = project == null ? null : project.getId();
        Map<Long, Long> defaultStructures = getFromGlobalCache(KEY_DEFAULT_STRUCTURE, Collections.<Long, Long>emptyMap());
        Long r = defaultStructures.get(id);
        if (r == null)
            r = defaultStructures.get(null);
        return StructureUtil.nnl(r);
    }

    /**
     * For a project, edits the per-project map and rewrites the whole pair list; for a null
     * project, writes the global default, using 0 when structureId is null.
     */
    public void setDefaultStructureId(@Nullable Project project, @Nullable Long structureId) {
        if (project != null) {
            Long projectId = project.getId();
            Map<Long, Long> defaultStructures = getFromGlobalCache(KEY_DEFAULT_STRUCTURE, Collections.<Long, Long>emptyMap());
            if (structureId == null) {
                // Nothing is written when removing a project that had no entry, or when setting
                // the same structure id again.
                if (defaultStructures.remove(projectId) == null)
                    return;
            } else {
                Long old = defaultStructures.put(projectId, structureId);
                if (structureId.equals(old))
                    return;
            }
            // Serializes every entry as "projectId=structureId" joined by commas, skipping the
            // null key, since the global default has its own property.
            StringBuilder b = new StringBuilder();
            for (Map.Entry<Long, Long> e : defaultStructures.entrySet()) {
                if (e.getKey() == null)
                    continue;
                if (b.length() > 0)
                    b.append(',');
                b.append(e.getKey()).append('=').append(e.getValue());
            }

            StructureUtil.setLongProperty(myApplicationProperties, KEY_DEFAULT_STRUCTURE_PER_PROJECT, b.toString());
            // Both branches invalidate the same key because the combined map holds global and
            // per-project defaults together.
            myGlobalCache.invalidate(KEY_DEFAULT_STRUCTURE);
        } else {
            if (structureId == null)
                structureId = 0L;
            myApplicationProperties.setString(KEY_DEFAULT_STRUCTURE, String.valueOf(structureId));
            myGlobalCache.invalidate(KEY_DEFAULT_STRUCTURE);
        }
    }

    @Override
    public boolean isDefaultStructureSetForProject(@NotNull Project project) {
        // Returns false for null even though the parameter is annotated not-null.
        if (project == null)
            return false;
        Map<Long, Long> defaultStructures = getFromGlobalCache(KEY_DEFAULT_STRUCTURE, Collections.<Long, Long>emptyMap());
        // True only for an explicit per-project entry; the global fallback does not count.
        return defaultStructures.get(project.getId()) != null;
    }

    @NotNull
    public UISettings getUISettings(@Nullable ApplicationUser user, @Nullable Project project) {
        // Starts from system settings and layers the user's own settings over them with
        // overrideWith; the project argument is not used.
        ImmutableUISettings r = getSystemUISettings();
        if (user != null) {
            r = r.overrideWith(getUserUISettings(user));
        }
        return r;
    }

    public void setUISettings(@Nullable ApplicationUser user, @Nullable Project project, @NotNull UISettings settings) {
        // A null user writes the system settings; the project argument is ignored in both
        // branches.
        if (user == null)
            setSystemUISettings(settings);
        else {
            setUserUISettings(user, settings);
        }

    }

    /**
     * Loads a user's settings from their property set by user key, leaving unset values null
     * instead of filling in defaults.
     */
    private class UserSettingsLoader implements Cache.Loader<String, ImmutableUISettings> {
        @NotNull
        public ImmutableUISettings load(@NotNull String key) throws Exception {
            final PropertySet preferences = myUserPropertyManager.getPropertySetForUserKey(key);
            AutoSwitchStrategy issueStrategy = AutoSwitchStrategy.fromStringCode(preferences.getString(KEY_STRUCTURE_ISSUEPAGE_AUTOSWITCH_STRATEGY));
            AutoSwitchStrategy projectStrategy = AutoSwitchStrategy.fromStringCode(preferences.getString(KEY_STRUCTURE_PROJECTPAGE_AUTOSWITCH_STRATEGY));
            Boolean autoCollapse = getBooleanPreference(preferences, KEY_STRUCTURE_AUTOCOLLAPSE, null);
            Boolean keepStructure = getBooleanPreference(preferences, KEY_STRUCTURE_KEEP_WHILE_NAVIGATING, null);
            return new ImmutableUISettings(issueStrategy, projectStrategy, autoCollapse, keepStructure);
        }
    }

    /**
     * Writes only fields that are non-null in settings, leaving other stored preferences
     * unchanged. A PropertyException is logged and the cache is still invalidated afterwards.
     */
    private void setUserUISettings(@NotNull ApplicationUser user, UISettings settings) {
        try {
            final PropertySet prefs = myUserPropertyManager.getPropertySet(user);
            AutoSwitchStrategy strategy = settings.getAutoSwitchStrategy(StructurePage.ISSUE_VIEW);
            if (strategy != null)
                prefs.setString(KEY_STRUCTURE_ISSUEPAGE_AUTOSWITCH_STRATEGY, strategy.getStringCode());
            strategy = settings.getAutoSwitchStrategy(StructurePage.PROJECT_TAB);
            if (strategy != null)
                prefs.setString(KEY_STRUCTURE_PROJECTPAGE_AUTOSWITCH_STRATEGY, strategy.getStringCode());
            Boolean autoCollapse = settings.getAutoCollapseStructurePanel();
            if (autoCollapse != null)
                prefs.setString(KEY_STRUCTURE_AUTOCOLLAPSE, autoCollapse.toString());
            Boolean keepStructure = settings.getKeepStructureWhileNavigating();
            if (keepStructure != null)
                prefs.setString(KEY_STRUCTURE_KEEP_WHILE_NAVIGATING, keepStructure.toString());
        } catch (PropertyException e) {
            logger.warn("cannot change user properties", e);
        }

        clearUserSettingsCache(user.getKey());
    }

    /**
     * Removes all four preferences for the user so later reads show system values; with a null
     * user nothing happens.
     */
    public void clearUISettings(@Nullable ApplicationUser user, @Nullable Project project) {
        if (user == null) {
            return;
        }
        try {
            final PropertySet prefs = myUserPropertyManager.getPropertySet(user);
            prefs.remove(KEY_STRUCTURE_ISSUEPAGE_AUTOSWITCH_STRATEGY);
            prefs.remove(KEY_STRUCTURE_PROJECTPAGE_AUTOSWITCH_STRATEGY);
            prefs.remove(KEY_STRUCTURE_AUTOCOLLAPSE);
            prefs.remove(KEY_STRUCTURE_KEEP_WHILE_NAVIGATING);
        } catch (PropertyException e) {
            logger.warn("cannot clear user properties", e);
        }
        // The user cache is invalidated even if removing the properties failed.
        clearUserSettingsCache(StructureUtil.getUserKey(user));
    }

    /**
     * A null key is ignored rather than passed to the cache.
     */
    private void clearUserSettingsCache(String userKey) {
        if (userKey == null)
            return;
        myUserSettingsCache.invalidate(userKey);
    }


    /**
     * Like the user variant, only non-null fields are written.
     */
    private void setSystemUISettings(UISettings settings) {
        AutoSwitchStrategy strategy = settings.getAutoSwitchStrategy(StructurePage.ISSUE_VIEW);
        if (strategy != null)
            myApplicationProperties.setString(KEY_STRUCTURE_ISSUEPAGE_AUTOSWITCH_STRATEGY, strategy.getStringCode());
        strategy = settings.getAutoSwitchStrategy(StructurePage.PROJECT_TAB);
        if (strategy != null)
            myApplicationProperties.setString(KEY_STRUCTURE_PROJECTPAGE_AUTOSWITCH_STRATEGY, strategy.getStringCode());
        Boolean autoCollapse = settings.getAutoCollapseStructurePanel();
        if (autoCollapse != null)
            myApplicationProperties.setString(KEY_STRUCTURE_AUTOCOLLAPSE, autoCollapse.toString());
        Boolean keepStructure = settings.getKeepStructureWhileNavigating();
        if (keepStructure != null)
            myApplicationProperties.setString(KEY_STRUCTURE_KEEP_WHILE_NAVIGATING, keepStructure.toString());
        // Invalidates the autocollapse key because it caches the whole system settings object.
        myGlobalCache.invalidate(KEY_STRUCTURE_AUTOCOLLAPSE);
    }

    public ImmutableUISettings getSystemUISettings() {
        // Falls back to ImmutableUISettings.DEFAULT if loading fails.
        return getFromGlobalCache(KEY_STRUCTURE_AUTOCOLLAPSE, ImmutableUISettings.DEFAULT);
    }

    /**
     * A null user or a failed load both give ImmutableUISettings.DEFAULT.
     */
    private ImmutableUISettings getUserUISettings(ApplicationUser user) {
        if (user == null)
            return ImmutableUISettings.DEFAULT;

        String userKey = user.getKey();
        assert userKey != null;
        try {
            return myUserSettingsCache.get(userKey);
        } catch (Cache.LoadException e) {
            logger.warn("error loading user settings for " + userKey, e);
            return ImmutableUISettings.DEFAULT;
        }
    }

    /**
     * Same parsing rule as getBooleanSetting, but reads from a user property set and allows a null
     * default.
     */
    private Boolean getBooleanPreference(final PropertySet preferences, final String name,
        @Nullable final Boolean defaultValue)
    {
        final String value = preferences.getString(name);
        if (value == null)
            return defaultValue;
        return "true".equalsIgnoreCase(value);
    }

    /**
     * Drops every cached global and per-user value, forcing reloads from properties on next
     * access.
     */
    public void clearCaches() {
        myGlobalCache.invalidateAll();
        myUserSettingsCache.invalidateAll();
    }

    public void clearUserCaches(@NotNull ApplicationUser user) {
        clearUserSettingsCache(user.getKey());
    }

    public void clearUserCaches(@NotNull String userKey) {
        clearUserSettingsCache(userKey);
    }

    @NotNull
    @Override
    public AttributeSensitivitySettings getAttributeSensitivitySettings() {
        // Falls back to the empty string if loading fails; sensitivitySettingsFromString then
        // handles it.
        String settingsJson = getFromGlobalCache(KEY_STRUCTURE_ATTRIBUTE_SENSITIVITY, "");
        return sensitivitySettingsFromString(settingsJson);
    }

    @Override
    public void setAttributeSensitivitySettings(@NotNull AttributeSensitivitySettings settings) {
        // Like the project and permission setters, this clears all structure caches on all nodes
        // after invalidating its key.
        StructureUtil.setLongProperty(myApplicationProperties, KEY_STRUCTURE_ATTRIBUTE_SENSITIVITY, toString(settings));
        myGlobalCache.invalidate(KEY_STRUCTURE_ATTRIBUTE_SENSITIVITY);
        myStructureCacheHelper.clearAllStructureCachesOnAllNodes();
    }

    @NotNull
    private static String toString(@NotNull AttributeSensitivitySettings settings) {
        AttributeSensitiveSettingsSerializable s = new AttributeSensitiveSettingsSerializable();
        s.sensitivityMode = settings.getSensitivityMode().getCode();
        s.nonSensitiveAttributes = settings.getNonSensitiveAttributes().stream()
                .map(RestAttributeSpec::toRest)
                .collect(Collectors.toSet());
        return StructureUtil.toJson(s);
    }

    @NotNull
    private static AttributeSensitivitySettings sensitivitySettingsFromString(@NotNull String json) {
        AttributeSensitiveSettingsSerializable settings = StructureUtil.fromJson(json,
                AttributeSensitiveSettingsSerializable.class);
        if (settings == null) {
            return ImmutableAttributeSensitivitySettingsBean.DEFAULT;
        }

        AttributeSensitivityMode mode;
        try {
            mode = AttributeSensitivityMode.valueOf(settings.sensitivityMode);
        } catch (IllegalArgumentException e) {
            mode = AttributeSensitivityMode.STANDARD;
        }
        List<AttributeSpec<?>> specs = RestAttributeSpec.fromRestCollection(settings.nonSensitiveAttributes);
        return new ImmutableAttributeSensitivitySettingsBean(mode, specs);
    }

    /**
     * Decodes one encoded subject, returning null instead of throwing when it can't be parsed.
     */
    public static final La<String, PermissionSubject> FROM_STRING = new La<String, PermissionSubject>() {
        @Override
        public PermissionSubject la(String argument) {
            try {
                return PermissionSubject.fromEncodedString(argument);
            } catch (ParseException e) {
                return null;
            }
        }
    };

    /**
     * JSON form of the sensitivity settings; the field names define the stored format, so renaming
     * them changes what existing stored values read back as.
     */
    @XmlRootElement
    public static class AttributeSensitiveSettingsSerializable {

        @XmlElement
        public int sensitivityMode;

        @XmlElement
        public Set<RestAttributeSpec> nonSensitiveAttributes;
    }
}
