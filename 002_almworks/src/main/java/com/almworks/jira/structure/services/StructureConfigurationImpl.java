/*
 * Holds the plugin's admin configuration and serves permission checks from it. It covers which
 * projects and users the plugin is enabled for, who may create structures and run synchronization,
 * the default structure per project, and page UI preferences, all kept in application properties
 * and in user property sets. Each value is read lazily into a field and cached, and every setter
 * writes the stored property and then drops that cache so the next read reloads it. Three locks
 * split the state: the instance monitor guards the project and permission caches, the
 * myDefaultStructures map guards itself, and myUISettingsLock guards the per-user settings cache.
 * Access checks combine project scope, admin rights, configured subjects and browse permission.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.settings.UISettings;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.collect.LRUMap;
import com.atlassian.query.Query;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureConfigurationImpl implements StructureConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(StructureConfiguration.class);

  /**
   * Prefix shared by every stored key; the UI keys below are used both in application properties
   * and in each user's property set.
   */
  private static final String CONFIG_PREFIX = "com.almworks.jira.structure.config.";

  private static final String KEY_ENABLED_FOR_ALL_PROJECTS = CONFIG_PREFIX + "enabledForAllProjects";

  private static final String KEY_ENABLED_PROJECTS = CONFIG_PREFIX + "enabledProjects";
  private static final String KEY_ENABLED_FOR_ANYONE = CONFIG_PREFIX + "enabledForAnyone";
  private static final String KEY_ENABLED_PERMISSION_SUBJECTS = CONFIG_PREFIX + "enabledSubjects";
  private static final String KEY_CREATE_ENABLED_FOR_ANYONE = CONFIG_PREFIX + "createForAnyone";
  private static final String KEY_CREATOR_PERMISSION_SUBJECTS = CONFIG_PREFIX + "creatorSubjects";
  private static final String KEY_SYNCHRONIZATION_ENABLED_FOR_ANYONE = CONFIG_PREFIX + "synchronizationForAnyone";
  private static final String KEY_SYNCHRONIZATION_PERMISSION_SUBJECTS = CONFIG_PREFIX + "synchronizationSubjects";
  private static final String KEY_DEFAULT_STRUCTURE = CONFIG_PREFIX + "defaultStructure";
  private static final String KEY_DEFAULT_STRUCTURE_PER_PROJECT = CONFIG_PREFIX + "defaultStructurePP";
  private static final String KEY_STRUCTURE_ISSUEPAGE_AUTOSWITCH_STRATEGY = CONFIG_PREFIX + "issuePage.autoSwitch";
  private static final String KEY_STRUCTURE_PROJECTPAGE_AUTOSWITCH_STRATEGY = CONFIG_PREFIX + "projectPage.autoSwitch";
  private static final String KEY_STRUCTURE_AUTOCOLLAPSE = CONFIG_PREFIX + "issuePage.autoCollapse";
  private static final String KEY_STRUCTURE_KEEP_WHILE_NAVIGATING = CONFIG_PREFIX + "issuePage.keepWhileNavigating";

  /**
   * Turns one encoded subject back into a PermissionSubject; text that fails to parse maps to null
   * instead of throwing.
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

  private final ApplicationProperties myApplicationProperties;
  private final ProjectManager myProjectManager;
  private final PermissionManager myPermissionManager;
  private final UserPropertyManager myUserPropertyManager;

  /**
   * Cached flags and lists, guarded by the instance monitor: null means not loaded yet, and each
   * setter resets its field to null so the next getter reloads from the stored property.
   */
  private Boolean myEnabledForAllProjects;
  private LongArray myEnabledProjects;
  private Boolean myEnabledForAnyone;
  private List<PermissionSubject> myEnabledSubjects;
  private Boolean myCreateForAnyone;
  private List<PermissionSubject> myCreatorSubjects;
  private Boolean mySynchronizationForAnyone;
  private List<PermissionSubject> mySynchronizationSubjects;
  /**
   * Maps a project id to its default structure id, with the null key holding the global default.
   * An empty map means not loaded, since loading always adds the null key; the map is guarded by
   * its own monitor.
   */
  private final Map<Long /*null project id means the global default*/, Long> myDefaultStructures =
    new LinkedHashMap<Long, Long>();

  private final Object myUISettingsLock = new Object();
  /**
   * Read and written without a lock; null means rebuild from application properties on the next
   * read.
   */
  private volatile ImmutableUISettings mySystemUISettings;
  /**
   * Per-user settings keyed by StructureUtil.getUserKey, capped at 2000 entries and touched only
   * under myUISettingsLock.
   */
  private final Map<String, ImmutableUISettings> myUserUISettings = LRUMap.newLRUMap(2000);


  public StructureConfigurationImpl(ApplicationProperties applicationProperties, ProjectManager projectManager,
    PermissionManager permissionManager, UserPropertyManager userPropertyManager)
  {
    myApplicationProperties = applicationProperties;
    myProjectManager = projectManager;
    myPermissionManager = permissionManager;
    myUserPropertyManager = userPropertyManager;
  }

  /**
   * Only a missing value yields the default; any stored text other than "true" in any letter case,
   * such as "yes", reads as false.
   */
  private boolean getBooleanSetting(String key, boolean defaultValue) {
    String value = myApplicationProperties.getDefaultBackedString(key);
    if (value == null)
      return defaultValue;
    return "true".equalsIgnoreCase(value);
  }

  @Override
  public synchronized boolean isEnabledForAllProjects() {
    Boolean b = myEnabledForAllProjects;
    // Loaded once and defaulting to false, so with nothing stored only picked projects are
    // enabled.
    if (b == null) {
      myEnabledForAllProjects = b = getBooleanSetting(KEY_ENABLED_FOR_ALL_PROJECTS, false);
    }
    return b;
  }

  @NotNull
  public synchronized LongList getPickedProjectIds() {
    if (myEnabledProjects == null) {
      // The array is built once and returned itself to every caller, so callers must not change
      // it.
      myEnabledProjects = new LongArray();
      // the stored list holds either project ids or project keys, not a mix of both
      boolean idFound = false;
      boolean keyFound = false;
      String encoded = StructureUtil.getLongProperty(myApplicationProperties, KEY_ENABLED_PROJECTS);
      for (String idOrKey : encoded.split(",")) {
        idOrKey = idOrKey.trim();
        if (idOrKey.isEmpty()) continue;
        // The first token that resolves decides the mode. With "10,ABC", "10" yields id 10 and
        // sets idFound, so "ABC" is never looked up as a key. With "ABC,10", if ABC is a project
        // keyFound is set and "10" is never parsed; if ABC is unknown neither flag is set and "10"
        // is still added.
        if (!keyFound) {
          Long id = Util.lvn(idOrKey);
          if (id != null) {
            idFound = true;
            myEnabledProjects.add(id);
          }
        }
        if (!idFound) {
          Project project = myProjectManager.getProjectObjByKeyIgnoreCase(idOrKey);
          if (project != null) {
            keyFound = true;
            Long id = project.getId();
            if (id != null)
              myEnabledProjects.add(id);
          }
        }
      }
      // Sorting is required because getPickedProjects uses binarySearch on this list, and dropping
      // duplicates lets its found count reach the picked count.
      myEnabledProjects.sortUnique();
    }
    return myEnabledProjects;
  }

  @Override
  @NotNull
  public synchronized List<Project> getPickedProjects() {
    LongList pIds = getPickedProjectIds();
    List<Project> projects = new ArrayList<Project>();
    int pickedCount = pIds.size();
    // With nothing picked, loading every project is skipped.
    if (pickedCount > 0) {
      List<Project> allProjects = myProjectManager.getProjectObjects();
      int foundCount = 0;
      for (Project p : allProjects) {
        Long pId = p == null ? null : p.getId();
        if (pId != null && pIds.binarySearch(pId) >= 0) {
          projects.add(p);
          // Stops once every picked id has been matched; a picked id with no matching project
          // keeps the count short, so the whole project list is then scanned.
          if (++foundCount == pickedCount)
            break;
        }
      }

    }
    return projects;
  }

  @NotNull
  @Override
  public List<Project> getCurrentlyEnabledProjects() {
    return isEnabledForAllProjects() ? myProjectManager.getProjectObjects() : getPickedProjects();
  }

  @Override
  public synchronized void setEnabledForAllProjects(boolean enabled) {
    myApplicationProperties.setString(KEY_ENABLED_FOR_ALL_PROJECTS, String.valueOf(enabled));
    myEnabledForAllProjects = null;
  }

  /**
   * Converts keys to ids before storing, dropping blank and unknown keys: with only ABC existing,
   * "ABC, ,XYZ" is stored as ABC's id alone. A null list stores an empty one.
   */
  public synchronized void setPickedProjectKeys(String keyList) {
    if (keyList == null) {
      setPickedProjectIds("");
      return;
    }
    StringBuilder b = new StringBuilder();
    for (String key : keyList.split(",")) {
      key = key.trim();
      if (key.isEmpty()) continue;
      Project p = myProjectManager.getProjectObjByKeyIgnoreCase(key);
      if (p != null) {
        if (b.length() > 0)
          b.append(',');
        b.append(p.getId());
      }
    }
    setPickedProjectIds(b.toString());
  }

  @Override
  public synchronized void setPickedProjectIds(String idList) {
    if (idList == null)
      idList = "";
    StructureUtil.setLongProperty(myApplicationProperties, KEY_ENABLED_PROJECTS, idList);
    myEnabledProjects = null;
  }

  @Override
  public boolean isProjectEnabled(Project project) {
    if (project == null)
      return false;
    if (isEnabledForAllProjects())
      return true;
    Long pId = project.getId();
    return pId != null && getPickedProjectIds().contains(pId);
  }


  public synchronized boolean isEnabledForAnyone() {
    Boolean b = myEnabledForAnyone;
    // Defaults to true, so with nothing stored every user may use the plugin.
    if (b == null) {
      myEnabledForAnyone = b = getBooleanSetting(KEY_ENABLED_FOR_ANYONE, true);
    }
    return b;
  }

  @NotNull
  public synchronized List<PermissionSubject> getEnabledPermissionSubjects() {
    List<PermissionSubject> subjects = myEnabledSubjects;
    // Decoded once from the stored text; the cached list itself is handed out, so callers must not
    // change it.
    if (subjects == null) {
      subjects = new ArrayList<PermissionSubject>();
      String encoded = StructureUtil.getLongProperty(myApplicationProperties, KEY_ENABLED_PERMISSION_SUBJECTS);
      if (encoded != null) {
        subjects.addAll(Util.decodeList(encoded, FROM_STRING));
      }
      myEnabledSubjects = subjects;
    }
    return subjects;
  }

  @Override
  public synchronized void setEnabledForAnyone(boolean enabled) {
    myApplicationProperties.setString(KEY_ENABLED_FOR_ANYONE, String.valueOf(enabled));
    myEnabledForAnyone = null;
  }

  @Override
  public synchronized void setEnabledPermissionSubjectsEncoded(String subjects) {
    StructureUtil.setLongProperty(myApplicationProperties, KEY_ENABLED_PERMISSION_SUBJECTS, Util.nn(subjects));
    myEnabledSubjects = null;
  }

  public synchronized boolean isCreateEnabledForAnyone() {
    Boolean b = myCreateForAnyone;
    // Defaults to true, so with nothing stored any user who passes isStructureAvailable may
    // create.
    if (b == null) {
      myCreateForAnyone = b = getBooleanSetting(KEY_CREATE_ENABLED_FOR_ANYONE, true);
    }
    return b;
  }

  @NotNull
  public synchronized List<PermissionSubject> getCreatorPermissionSubjects() {
    List<PermissionSubject> subjects= myCreatorSubjects;
    if (subjects == null) {
      subjects = new ArrayList<PermissionSubject>();
      String encoded = StructureUtil.getLongProperty(myApplicationProperties, KEY_CREATOR_PERMISSION_SUBJECTS);
      if (encoded != null) {
        subjects.addAll(Util.decodeList(encoded, FROM_STRING));
      }
      myCreatorSubjects = subjects;
    }
    return subjects;
  }

  @Override
  public synchronized void setCreateEnabledForAnyone(boolean enabled) {
    myApplicationProperties.setString(KEY_CREATE_ENABLED_FOR_ANYONE, String.valueOf(enabled));
    myCreateForAnyone = null;
  }

  @Override
  public synchronized void setCreatorPermissionSubjectsEncoded(String subjects) {
    StructureUtil.setLongProperty(myApplicationProperties, KEY_CREATOR_PERMISSION_SUBJECTS, Util.nn(subjects));
    myCreatorSubjects = null;
  }

  public synchronized boolean isSynchronizationEnabledForAnyone() {
    Boolean b = mySynchronizationForAnyone;
    // Defaults to true, like the create flag.
    if (b == null) {
      mySynchronizationForAnyone = b = getBooleanSetting(KEY_SYNCHRONIZATION_ENABLED_FOR_ANYONE, true);
    }
    return b;
  }

  @NotNull
  public synchronized List<PermissionSubject> getSynchronizationPermissionSubjects() {
    List<PermissionSubject> subjects = mySynchronizationSubjects;
    if (subjects == null) {
      subjects = new ArrayList<PermissionSubject>();
      String encoded = StructureUtil.getLongProperty(myApplicationProperties, KEY_SYNCHRONIZATION_PERMISSION_SUBJECTS);
      if (!encoded.isEmpty()) {
        subjects.addAll(Util.decodeList(encoded, FROM_STRING));
      }
      mySynchronizationSubjects = subjects;
    }
    return subjects;
  }

  @Override
  public synchronized void setSynchronizationEnabledForAnyone(boolean enabled) {
    myApplicationProperties.setString(KEY_SYNCHRONIZATION_ENABLED_FOR_ANYONE, String.valueOf(enabled));
    mySynchronizationForAnyone = null;
  }

  @Override
  public void setSynchronizationPermissionSubjectsEncoded(String subjects) {
    StructureUtil.setLongProperty(myApplicationProperties, KEY_SYNCHRONIZATION_PERMISSION_SUBJECTS, Util.nn(subjects));
    mySynchronizationSubjects = null;
  }

  @Override
  public Query getConfigurationScopeQuery() {
    // Null means no project restriction is needed because every project is enabled.
    if (isEnabledForAllProjects())
      return null;
    JqlClauseBuilder builder = JqlQueryBuilder.newBuilder().where();
    JqlClauseBuilder queryBuilder = addConfigurationScopeClause(builder);
    Query query = queryBuilder.buildQuery();
    return query;
  }

  @Override
  @NotNull
  public JqlClauseBuilder addConfigurationScopeClause(JqlClauseBuilder builder) {
    // A null builder gets a fresh clause builder, so callers can build the clause on its own.
    if (builder == null) {
      builder = JqlQueryBuilder.newClauseBuilder();
    }
    // The builder is returned untouched, adding no project clause.
    if (isEnabledForAllProjects())
      return builder;
    List<Project> projects = getCurrentlyEnabledProjects();
    // if no projects are enabled, then builder won't add any clause, and entire filter will be dropped;
    // restrict to a project id that doesn't exist instead
    if (projects.isEmpty())
      return builder.defaultAnd().project(new Long[]{(long) Integer.MAX_VALUE});
    // The clause lists the ids of enabled projects that still exist, joined to whatever the
    // builder already holds by AND.
    Long[] pids = JiraFunc.PROJECT_ID.array(projects);
    return builder.defaultAnd().project(pids);
  }

  @Override
  public boolean isStructureAvailable(User user) {
    boolean enabledForAllProjects = isEnabledForAllProjects();
    // With no project in scope nobody gets access, admins included.
    if (!enabledForAllProjects && getPickedProjectIds().isEmpty())
      return false;
    // Admins skip the subject list and the browse check.
    if (isAdmin(user))
      return true;
    boolean enabledForAllUsers = isEnabledForAnyone();
    // When the plugin is not open to anyone, at least one configured subject must match; an empty
    // subject list therefore blocks every non-admin.
    if (!enabledForAllUsers) {
      boolean haveAcceptingSubject = false;
      for (PermissionSubject ps : getEnabledPermissionSubjects()) {
        if (ps.matches(user)) {
          haveAcceptingSubject = true;
          break;
        }
      }
      if (!haveAcceptingSubject)
        return false;
    }
    // With all projects enabled, any browsable project is enough; an error from the permission
    // check is logged and denies access.
    if (enabledForAllProjects) {
      try {
        return myPermissionManager.hasProjects(Permissions.BROWSE, user);
      } catch (Exception e) {
        logger.error("wtf", e);
        return false;
      }
    } else {
      // Otherwise the user must be able to browse at least one enabled project; a null or empty
      // result denies access.
      Collection<Project> projects = myPermissionManager.getProjectObjects(Permissions.BROWSE, user);
      if (projects != null && !projects.isEmpty()) {
        for (Project project : projects) {
          if (isProjectEnabled(project))
            return true;
        }
        return false;
      }
    }
    return false;
  }

  private boolean isAdmin(User user) {
    // A null user is never an admin.
    return user != null && myPermissionManager.hasPermission(Permissions.ADMINISTER, user);
  }

  @Override
  public boolean isStructureCreationAllowed(User user) {
    // A user must already pass isStructureAvailable. The anyone flag is checked before admin
    // rights, so with it on every available user may create; with it off an admin or a matching
    // creator subject is needed.
    if (user == null || !isStructureAvailable(user))
      return false;
    if (isCreateEnabledForAnyone())
      return true;
    if (isAdmin(user))
      return true;
    for (PermissionSubject ps : getCreatorPermissionSubjects()) {
      if (ps.matches(user))
        return true;
    }
    return false;
  }

  @Override
  public boolean isSynchronizationAllowed(User user) {
    // Same order as isStructureCreationAllowed, using the synchronization flag and subjects.
    if (user == null || !isStructureAvailable(user))
      return false;
    if (isSynchronizationEnabledForAnyone())
      return true;
    if (isAdmin(user))
      return true;
    for (PermissionSubject ps : getSynchronizationPermissionSubjects()) {
      if (ps.matches(user))
        return true;
    }
    return false;
  }

  @Override
  public long getDefaultStructureId(@Nullable Project project) {
    final Long id = project == null ? null : project.getId();
    synchronized (myDefaultStructures) {
      ensureDefaultStructuresLoaded();
      Long structureId = myDefaultStructures.get(id);
      if (structureId == null)
        structureId = myDefaultStructures.get(null);
      if (structureId == null)
        structureId = 1L;
      return structureId;
    }
  }

  @Override
  public void setDefaultStructureId(@Nullable Project project, @Nullable Long structureId) {
    Long projectId = project == null ? null : project.getId();
    synchronized (myDefaultStructures) {
      ensureDefaultStructuresLoaded();
      // For the global default, null is stored as 1; only the property is written here, and
      // clearing the map below makes the next read pick it up.
      if (projectId == null) {
        if (structureId == null)
          structureId = 1L;
        myApplicationProperties.setString(KEY_DEFAULT_STRUCTURE, String.valueOf(structureId));
      } else {
        if (structureId == null) {
          // Removing an absent entry or putting the same id again changes nothing, so the method
          // returns without writing or clearing the cache.
          if (myDefaultStructures.remove(projectId) == null)
            return;
        } else {
          Long old = myDefaultStructures.put(projectId, structureId);
          if (structureId.equals(old))
            return;
        }
        // The whole per-project list is rewritten from the map using ids only: {null=3, 10=5,
        // 12=7} becomes "10=5,12=7", and entries first read from project keys are stored back as
        // ids.
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Long, Long> e : myDefaultStructures.entrySet()) {
          if (e.getKey() == null)
            continue;
          if (b.length() > 0)
            b.append(',');
          b.append(e.getKey()).append('=').append(e.getValue());
        }
        StructureUtil.setLongProperty(myApplicationProperties, KEY_DEFAULT_STRUCTURE_PER_PROJECT, b.toString());
      }
      // Clearing the map makes the next access reload both the global and the per-project values
      // from storage.
      myDefaultStructures.clear();
    }
  }

  private void ensureDefaultStructuresLoaded() {
    // Callers must hold the map's monitor; the assert checks this only when assertions are
    // enabled.
    assert Thread.holdsLock(myDefaultStructures);
    // A non-empty map is already loaded, since loading always adds the null key.
    if (!myDefaultStructures.isEmpty())
      return;

    String defaultStructure = myApplicationProperties.getDefaultBackedString(KEY_DEFAULT_STRUCTURE);
    // The global entry is read with 1 as the fallback passed to Util.lv.
    myDefaultStructures.put(null, Util.lv(defaultStructure, 1L));

    String perProject = StructureUtil.getLongProperty(myApplicationProperties, KEY_DEFAULT_STRUCTURE_PER_PROJECT);
    if (perProject != null) {
      String[] values = perProject.split(",");
      for (String value : values) {
        // Each entry has the form idOrKey=structureId and is split at its last '='; an entry with
        // no '=', or with nothing before it, is skipped.
        int i = value.lastIndexOf('=');
        if (i <= 0)
          continue;
        long projectId = getProjectId(value.substring(0, i));
        long structureId = Util.lv(value.substring(i + 1), -1L);
        // Entries whose project can't be resolved, or whose structure id comes back as the -1
        // fallback or any value that is not positive, are dropped.
        if (projectId <= 0 || structureId <= 0)
          continue;
        myDefaultStructures.put(projectId, structureId);
      }
    }

  }

  /**
   * Returns -1 for blank text, an unknown key or a project without an id; numeric text is taken as
   * an id without checking that such a project exists.
   */
  private long getProjectId(String pIdOrKey) {
    pIdOrKey = pIdOrKey.trim();
    if (pIdOrKey.isEmpty())
      return -1;
    Long id = Util.lvn(pIdOrKey);
    if (id != null)
      return id;
    Project project = myProjectManager.getProjectObjByKeyIgnoreCase(pIdOrKey);
    if (project == null)
      return -1;
    id = project.getId();
    return id == null ? -1 : id;
  }

  @Override
  public boolean isDefaultStructureSetForProject(@NotNull Project project) {
    if (project == null)
      return false;
    final Long id = project.getId();
    synchronized (myDefaultStructures) {
      ensureDefaultStructuresLoaded();
      Long structureId = myDefaultStructures.get(id);
      return structureId != null;
    }
  }

  @Override
  @NotNull
  public UISettings getUISettings(@Nullable User user, @Nullable Project project) {
    // Starts from the system settings and, for a user, lays that user's stored choices over them
    // with overrideWith.
    ImmutableUISettings result = getSystemUISettings();
    if (user != null) {
      result = result.overrideWith(getUserUISettings(user));
    }
    return result;
  }

  @Override
  public void setUISettings(@Nullable User user, @Nullable Project project, @NotNull UISettings settings) {
    // A null user means the system-wide settings. For a user, the cache entry is dropped after
    // writing so the next read sees the change.
    if (user == null) {
      setSystemUISettings(settings);
    } else {
      setUserUISettings(user, settings);
      clearUserSettingsCache(user);
    }
  }

  /**
   * Only values that are set get written, so a null keeps the user's previously stored value. A
   * PropertyException is logged, and any values after the failing one are not written.
   */
  private void setUserUISettings(@NotNull User user, UISettings settings) {
    try {
      PropertySet prefs = myUserPropertyManager.getPropertySet(user);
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
  }

  /**
   * Removes the user's four stored keys; the cache entry is dropped even if the removal fails.
   */
  public void clearUISettings(@Nullable User user, @Nullable Project project) {
    if (user == null)
      return;
    try {
      final PropertySet prefs = myUserPropertyManager.getPropertySet(user);
      prefs.remove(KEY_STRUCTURE_ISSUEPAGE_AUTOSWITCH_STRATEGY);
      prefs.remove(KEY_STRUCTURE_PROJECTPAGE_AUTOSWITCH_STRATEGY);
      prefs.remove(KEY_STRUCTURE_AUTOCOLLAPSE);
      prefs.remove(KEY_STRUCTURE_KEEP_WHILE_NAVIGATING);
    } catch (PropertyException e) {
      logger.warn("cannot clear user properties", e);
    }
    clearUserSettingsCache(user);
  }

  private void clearUserSettingsCache(User user) {
    if (user == null)
      return;
    synchronized (myUISettingsLock) {
      myUserUISettings.remove(StructureUtil.getUserKey(user));
    }
  }

  /**
   * Writes only non-null values to application properties, then drops the cached system settings
   * so the next read rebuilds them.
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
    mySystemUISettings = null;
  }

  public ImmutableUISettings getSystemUISettings() {
    // Built lazily, with plugin defaults for anything not stored: project-tab autoswitch off and
    // both booleans true. Without a lock, concurrent first calls may each build an instance, and
    // the last assignment stays.
    ImmutableUISettings settings = mySystemUISettings;
    if (settings == null) {
      AutoSwitchStrategy issueStrategy =
        getAutoSwitchStrategy(KEY_STRUCTURE_ISSUEPAGE_AUTOSWITCH_STRATEGY, AutoSwitchStrategy.PLUGIN_DEFAULT_AUTOSWITCH_STRATEGY);
      AutoSwitchStrategy projectStrategy =
        getAutoSwitchStrategy(KEY_STRUCTURE_PROJECTPAGE_AUTOSWITCH_STRATEGY, AutoSwitchStrategy.AUTOSWITCH_OFF);
      Boolean autoCollapse = getBooleanSetting(KEY_STRUCTURE_AUTOCOLLAPSE, true);
      Boolean keepWhileNavigating = getBooleanSetting(KEY_STRUCTURE_KEEP_WHILE_NAVIGATING, true);
      mySystemUISettings = settings =
        new ImmutableUISettings(issueStrategy, projectStrategy, autoCollapse, keepWhileNavigating);
    }
    return settings;
  }

  private AutoSwitchStrategy getAutoSwitchStrategy(String name, AutoSwitchStrategy defaultValue) {
    AutoSwitchStrategy issueStrategy =
      AutoSwitchStrategy.fromStringCode(myApplicationProperties.getDefaultBackedString(name));
    // When fromStringCode yields null, the given default is used.
    if (issueStrategy == null)
      issueStrategy = defaultValue;
    return issueStrategy;
  }

  private ImmutableUISettings getUserUISettings(User user) {
    if (user == null)
      return ImmutableUISettings.DEFAULT;
    ImmutableUISettings settings;
    // The lock is held only for the lookup and the store, not while reading the property set, so
    // two threads may load the same user and the later put replaces the earlier one.
    synchronized (myUISettingsLock) {
      settings = myUserUISettings.get(StructureUtil.getUserKey(user));
      if (settings != null)
        return settings;
    }
    try {
      PropertySet preferences = myUserPropertyManager.getPropertySet(user);
      AutoSwitchStrategy issueStrategy =
        AutoSwitchStrategy.fromStringCode(preferences.getString(KEY_STRUCTURE_ISSUEPAGE_AUTOSWITCH_STRATEGY));
      AutoSwitchStrategy projectStrategy =
        AutoSwitchStrategy.fromStringCode(preferences.getString(KEY_STRUCTURE_PROJECTPAGE_AUTOSWITCH_STRATEGY));
      // User booleans default to null, not to a value, so a preference the user never set stays
      // unset in the result.
      Boolean autoCollapse = getBooleanPreference(preferences, KEY_STRUCTURE_AUTOCOLLAPSE, null);
      Boolean keepStructure = getBooleanPreference(preferences, KEY_STRUCTURE_KEEP_WHILE_NAVIGATING, null);
      settings = new ImmutableUISettings(issueStrategy, projectStrategy, autoCollapse, keepStructure);
    } catch (PropertyException e) {
      logger.warn("cannot retrieve user properties", e);
      // On failure the defaults are returned without caching, so the next call tries the property
      // set again.
      return ImmutableUISettings.DEFAULT;
    }
    synchronized (myUISettingsLock) {
      myUserUISettings.put(StructureUtil.getUserKey(user), settings);
    }
    return settings;
  }

  /**
   * Same rule as getBooleanSetting, but read from the user's property set with a caller-chosen
   * default.
   */
  private Boolean getBooleanPreference(PropertySet preferences, String name, @Nullable Boolean defaultValue) {
    String value = preferences.getString(name);
    if (value == null)
      return defaultValue;
    return "true".equalsIgnoreCase(value);
  }
}
