/*
 * Stores Gantt configurations as database rows with a JSON data column and a JSON permissions
 * column, and serves them through two caches: one keyed by config id that parses and migrates a
 * row when it loads it, and one that holds the sorted list of every config id under the single key
 * "*". Reads go through the caches and then a permission check. Writes go through ConfigIO and
 * then invalidate the cache entries they affect; updates also record a change for the config and
 * for each gantt that uses it. The class also creates a default config under a lock when none
 * exists, deletes or re-owns configs when a user is anonymized or renamed, and reports usage
 * statistics.
 */
package com.almworks.structure.gantt.config;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.statistics.StatisticSource;
import com.almworks.jira.structure.api.statistics.StructureStatisticsRecorder;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.Locker;
import com.almworks.structure.commons.platform.StructureLockingException;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.almworks.structure.gantt.GanttIdFactory;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.calendar.WorkCalendarManager;
import com.almworks.structure.gantt.config.db.DbConfigDataDto;
import com.almworks.structure.gantt.config.db.DbSliceParamsDto;
import com.almworks.structure.gantt.config.db.DbSliceQueryDto;
import com.almworks.structure.gantt.exception.Gantt403Exception;
import com.almworks.structure.gantt.exception.Gantt404Exception;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.gantt.GanttType;
import com.almworks.structure.gantt.rest.data.config.GanttPermissionLevel;
import com.almworks.structure.gantt.rest.data.config.SliceQueryType;
import com.almworks.structure.gantt.user.anonymize.GanttAnonymizeEntry;
import com.almworks.structure.gantt.user.anonymize.GanttAnonymizeUserHandler;
import com.almworks.structure.gantt.user.anonymize.GanttUserKeyChangedHandler;
import com.almworks.structure.gantt.util.GanttAuthHelper;
import com.almworks.structure.gantt.util.JsonUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOGanttConfigBeanManager extends LifecycleAwareComponent implements
  GanttConfigBeanProvider<GanttConfigDto>, GanttAnonymizeUserHandler, GanttUserKeyChangedHandler, CachingComponent
{
  private static final Logger logger = LoggerFactory.getLogger(AOGanttConfigBeanManager.class);

  /**
   * Property key set to true once ensureHasDefaultConfig has created the default config.
   */
  private static final String DEFAULT_CONFIG_CREATED = "gantt.config.default.created";

  /**
   * One shared mapper used for every JSON read and write of config data and permissions in this
   * class.
   */
  private static final ObjectMapper MAPPER = JsonUtil.withUnknownPropertiesMapper();

  /**
   * Prefix of every key in the map that StatSource returns.
   */
  private static final String STATISTICS_PREFIX = "gantt.config.count.";
  /**
   * Value of a slice's appearanceId that StatSource counts as a custom color.
   */
  private static final String CUSTOM_COLOR_APPEARANCE = "-1";

  /**
   * Type token that parse uses to read the data column into a DbConfigDataDto.
   */
  private static final TypeReference<DbConfigDataDto> DATA_TYPE_REF = new TypeReference<DbConfigDataDto>() {};

  private final StatSource myStatisticSource;
  private final StructureStatisticsRecorder myStatisticsRecorder;

  private final AOHelper myAOHelper;
  private final ItemTracker myItemTracker;
  private final StructureDatabaseProvider myDbProvider;
  private final ConfigIO myConfigIO;
  /**
   * Keyed by int config id and filled by ConfigIO.load; its expiry timeout comes from the named
   * setting.
   */
  private final Cache<Integer, GanttConfigDto> myConfigCache;
  /**
   * Holds one entry under key "*": the sorted, distinct ids of all configs. It does not expire, so
   * createConfig and doDeleteConfig must invalidate it whenever the set of ids changes.
   */
  private final Cache<String, LongList> myAllConfigsCache;
  private final PropertyService myPropertyService;
  private final GanttManager myGanttManager;
  private final StructureManager myStructureManager;
  /**
   * Used only to serialize default-config creation in ensureHasDefaultConfig.
   */
  private final Locker<String> myGlobalLock;
  private final GanttConfigDefaults myGanttConfigDefaults;
  private final StructurePluginHelper myHelper;
  private final GanttConfigMigrationManager myGanttConfigMigrationManager;
  private final GanttIdFactory myIdFactory;
  private final GanttAuthHelper myGanttAuthHelper;
  private final AttributeSpecValidator myAttributeSpecValidator;

  public AOGanttConfigBeanManager(AOHelper AOHelper, SyncToolsFactory syncToolsFactory, ItemTracker itemTracker,
    StructureDatabaseProvider dbProvider, PropertyService propertyService, GanttManager ganttManager,
    StructureManager structureManager, GanttConfigDefaults ganttConfigDefaults,
    StructurePluginHelper helper, StructureStatisticsRecorder statisticsRecorder,
    GanttConfigMigrationManager ganttConfigMigrationManager, GanttIdFactory idFactory,
    GanttAuthHelper ganttAuthHelper, AttributeSpecValidator attributeSpecValidator)
  {
    myAOHelper = AOHelper;
    myItemTracker = itemTracker;
    myDbProvider = dbProvider;
    myPropertyService = propertyService;
    myGanttManager = ganttManager;
    myStructureManager = structureManager;
    myGanttConfigDefaults = ganttConfigDefaults;
    myHelper = helper;
    myGanttConfigMigrationManager = ganttConfigMigrationManager;
    myIdFactory = idFactory;
    // ConfigIO must exist before the id cache is built, because it is that cache's loader.
    myConfigIO = new ConfigIO();
    final CommonCacheSettings settings = CommonCacheSettings.slowlyExpiring(
      "structure.gantt.config.cache.timeout");
    myConfigCache = syncToolsFactory.getCache("ganttConfig", settings, myConfigIO);
    myAllConfigsCache = syncToolsFactory.getNonExpiringCache("ganttAllConfigs", new AllConfigsLoader());
    myGlobalLock = syncToolsFactory.getLocker("ganttConfigInitLocker", 1);
    myStatisticSource = new StatSource();
    myStatisticsRecorder = statisticsRecorder;
    // Registers the statistics source; stopComponent removes it again.
    myStatisticsRecorder.addStatisticSource(myStatisticSource);
    myGanttAuthHelper = ganttAuthHelper;
    myAttributeSpecValidator = attributeSpecValidator;
  }

  protected void stopComponent() {
    myStatisticsRecorder.removeStatisticSource(myStatisticSource);
  }

  @Override
  @NotNull
  public GanttConfigDto getConfigBean(long id) throws GanttException {
    // Public reads by id require VIEW on the config.
    return getConfigBean(id, GanttPermissionLevel.VIEW);
  }

  @Override
  public @NotNull Optional<GanttConfigDto> getConfigBean(@NotNull String name) throws GanttException {
    return getConfigBean(name, GanttPermissionLevel.VIEW);
  }

  @Override
  @NotNull
  public GanttConfigDto getConfigBeanNoPermissionCheck(long id) throws GanttException {
    // NONE makes hasPermission return true without looking at the config's permissions.
    return getConfigBean(id, GanttPermissionLevel.NONE);
  }

  @Override
  public long createConfig(@NotNull GanttConfigDto bean) {
    // No permission check is made here. The id entry is invalidated in case a stale value exists,
    // and the id list is invalidated so that the new id shows up in it.
    final int id = myConfigIO.create(bean.forDb(), bean.getPermissions());
    myConfigCache.invalidate(id);
    myAllConfigsCache.invalidateAll();
    return id;
  }

  public void updateConfig(@NotNull GanttConfigDto config) throws GanttException {
    // The updater ignores the stored config and returns the caller's config. The EDIT check in the
    // private overload still runs against the stored version.
    updateConfig(CommonUtil.toInt(config.getId()), oldConfig -> config);
  }

  private void updateConfig(int configId, @NotNull GanttConfigUpdater updater) throws GanttException {
    // The EDIT check runs on the stored config and throws before anything is written.
    final GanttConfigDto oldConfig = getConfigBean(configId, GanttPermissionLevel.EDIT);
    final GanttConfigDto newConfig = updater.update(oldConfig);

    // The id list is left alone because an update does not change the set of ids.
    myConfigIO.update(configId, newConfig.forDb(), newConfig.getPermissions());
    recordConfigChange(configId);
  }

  /**
   * There are three cases. If no gantt uses the config, it is deleted. If gantts use it and a
   * replacement id greater than 0 is given, the gantts are re-pointed first and then the config is
   * deleted. Otherwise the call fails with an error that gives the usage count.
   */
  public void deleteConfig(long id, long replaceWithId) throws GanttException {
    GanttConfigDto configBean = getConfigBean(id, GanttPermissionLevel.EDIT);
    long[] ganttIds = myGanttManager.getGanttIds(id);
    if (ganttIds.length == 0) {
      doDeleteConfig(id);
    } else if (replaceWithId > 0) {
      replaceExistingConfigs(replaceWithId, ganttIds); //Permission check is inside
      doDeleteConfig(id);
    } else {
      throw new GanttException(null, null, new I18nText("s.gantt.config.delete.usages.cannotDelete", id, configBean.getName(), ganttIds.length));
    }
  }

  /**
   * Works in two passes. The first requires ADMIN on the structure of every existing gantt, so a
   * single missing permission throws before any gantt changes. Gantt ids that no longer resolve
   * are skipped.
   */
  private void replaceExistingConfigs(long replaceWithId, @NotNull long[] ganttIds) throws GanttException {
    List<Gantt> gantts = new ArrayList<>(ganttIds.length);
    for (long ganttId : ganttIds) {
      Gantt gantt = myGanttManager.getGantt(ganttId).orElse(null);
      if (gantt != null) {
        if (!myStructureManager.isAccessible(gantt.getStructureId(), PermissionLevel.ADMIN)) {
          throw new Gantt403Exception(null, new I18nText("s.gantt.config.delete.replace.no-permission"));
        }
        gantts.add(gantt);
      }
    }
    for (Gantt gantt : gantts) {
      Gantt g;
      // Each gantt is rebuilt with every field copied except the config id. Non-MAIN gantts also
      // carry their main gantt id and sandbox settings.
      if (gantt.getType() == GanttType.MAIN)
        g = new Gantt(gantt.getId(), gantt.getStructureId(), gantt.getName(), gantt.getCreatedAt(), replaceWithId, gantt.getStartDate(), gantt.getDeadline(),
          gantt.getSprintsAndVersionsSettings(), gantt.isEmailNotificationEnabled());
      else
        g = new Gantt(gantt.getId(), gantt.getStructureId(), gantt.getName(), gantt.getCreatedAt(), replaceWithId, gantt.getStartDate(), gantt.getDeadline(),
          gantt.getSprintsAndVersionsSettings(), gantt.isEmailNotificationEnabled(), gantt.getMainGanttId(), gantt.getSandboxSettings());
      myGanttManager.update(g);
    }
  }

  @Override
  @NotNull
  public List<GanttConfigDto> getAllNoPermissionCheck() throws GanttException {
    // Wraps getGanttConfigBeans, which filters by VIEW, in the auth helper's sudo call;
    // hasPermission passes every level while StructureAuth reports security as overridden.
    return myGanttAuthHelper.sudoWithGanttException(this::getGanttConfigBeans);
  }

  @NotNull
  private GanttConfigDto getConfigBean(long id, GanttPermissionLevel permissionLevel) throws GanttException {
    GanttConfigDto dto;
    try {
      // An id of 0 or less, or a missing row, makes the loader throw Gantt404Exception; load
      // failures are converted back into a GanttException.
      dto = myConfigCache.get(CommonUtil.toInt(id));
    } catch (Cache.LoadException e) {
      throw GanttUtils.toGanttException(e);
    }
    checkPermission(dto, permissionLevel);
    return dto;
  }

  @NotNull
  private Optional<GanttConfigDto> getConfigBean(@NotNull String name, GanttPermissionLevel permissionLevel) throws GanttException {
    GanttConfigDto result = null;
    try {
      // Scans every config id and loads each one through the id cache. A second config with the
      // same name throws before any permission check. Only the single match is checked against the
      // requested level.
      LongList ids = myAllConfigsCache.get("*");
      for (LongIterator id : ids) {
        final GanttConfigDto dto = myConfigCache.get(CommonUtil.toInt(id.value()));
        if (name.equals(dto.getName())) {
          if (result != null)
            throw new GanttException(new I18nText("s.gantt.public.api.gantt-chart.error.config-name-duplicated", name));
          result = dto;
        }
      }
      if (result == null)
        return Optional.empty();
    } catch (Cache.LoadException e) {
      throw GanttUtils.toGanttException(e);
    }
    checkPermission(result, permissionLevel);
    return Optional.of(result);
  }

  /**
   * Never throws: a missing or unloadable config and a config the user lacks permission for all
   * give an empty result.
   */
  @NotNull
  public Optional<GanttConfigDto> getConfigBeanAsOptional(long id, GanttPermissionLevel permissionLevel) {
    try {
      final GanttConfigDto configDto = myConfigCache.get(CommonUtil.toInt(id));
      if (!hasPermission(configDto, permissionLevel)) {
        return Optional.empty();
      }
      return Optional.of(configDto);
    } catch (Cache.LoadException e) {
      return Optional.empty();
    }
  }

  @NotNull
  public List<GanttConfigDto> getGanttConfigBeans() throws GanttException {
    try {
      final LongList ids = myAllConfigsCache.get("*");
      final List<GanttConfigDto> result = new ArrayList<>(ids.size());
      // Configs that fail to load or that the user cannot view are skipped silently, so the list
      // can be shorter than the id list.
      ids.forEach(it -> getConfigBeanAsOptional(it.value(), GanttPermissionLevel.VIEW).ifPresent(result::add));
      return result;
    } catch (Cache.LoadException e) {
      throw GanttUtils.toGanttException(e);
    }
  }

  private void doDeleteConfig(long id) throws GanttException {
    final int intId = CommonUtil.toInt(id);
    // The caches are invalidated in finally, even when delete throws Gantt404Exception because the
    // row has already gone, so neither cache keeps the removed id.
    try {
      myConfigIO.delete(intId);
    } finally {
      myConfigCache.invalidate(intId);
      myAllConfigsCache.invalidateAll();
    }
  }

  /**
   * Only the id entry is dropped, because the set of ids is unchanged. The recorded changes hold
   * one identity for each gantt that uses the config, plus one for the config itself.
   */
  private void recordConfigChange(int configId) {
    myConfigCache.invalidate(configId);
    final Stream<ItemIdentity> changedGantts = Arrays.stream(myGanttManager.getGanttIds(configId)).mapToObj(myIdFactory::gantt);
    myItemTracker.recordChanges(Stream.concat(changedGantts, Stream.of(myIdFactory.config(configId))).collect(Collectors.toList()));
  }

  public void clearCaches() {
    myConfigCache.invalidateAll();
    myAllConfigsCache.invalidateAll();
  }

  /**
   * Nothing to clear: neither cache is keyed by user, and permissions are checked on each read.
   */
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  @Override
  @NotNull
  public GanttConfigDto parse(long id, @Nullable String dataJson, @Nullable String permissionJson) {
    ServerGanttPermissions permissions = JsonUtil.fromJson(permissionJson, ServerGanttPermissions.class, MAPPER);
    if (permissions == null)
      permissions = ServerGanttPermissions.noOwnerPrivate();

    final DbConfigDataDto dbDto = JsonUtil.fromJson(dataJson, DATA_TYPE_REF, MAPPER);
    if (dbDto != null)
      return dbDto.normalized(id, permissions);

    return GanttConfigDto.unparsed(id, permissions, dataJson);
  }

  private void checkPermission(GanttConfigDto dto, GanttPermissionLevel permissionLevel) throws GanttException {
    if (!hasPermission(dto, permissionLevel)) {
      // Any level other than VIEW is reported with the edit message.
      final String i18nProperty = permissionLevel == GanttPermissionLevel.VIEW
        ? "s.gantt.config.view.no-permission" : "s.gantt.config.edit.no-permission";
      throw new Gantt403Exception(null, new I18nText(i18nProperty));
    }
  }

  private boolean hasPermission(@NotNull GanttConfigDto bean, @NotNull GanttPermissionLevel level) {
    // A NONE request or overridden security passes without reading the config's permissions.
    if (level == GanttPermissionLevel.NONE || StructureAuth.isSecurityOverridden()) {
      return true;
    }
    // Works out the current user's level from the config's permissions and checks that it includes
    // the requested level.
    return GanttUtils.getConfigCurrentUserPermission(myHelper, bean.getPermissions()).includes(level);
  }

  @FunctionalInterface
  private interface GanttConfigUpdater {
    @NotNull
    GanttConfigDto update(@NotNull GanttConfigDto oldConfig) throws GanttException;
  }

  /**
   * Loader for the id cache, plus the create, update and delete writes. The writes never touch the
   * caches; the callers invalidate them afterwards.
   */
  private class ConfigIO implements Cache.Loader<Integer, GanttConfigDto>
  {
    @Override
    @NotNull
    public GanttConfigDto load(@NotNull Integer id) throws GanttException {
      // Ids of 0 or less never reach the database and are treated as not found.
      GanttConfigAO ao = id > 0 ? myAOHelper.get(GanttConfigAO.class, id) : null;
      if (ao == null)
        throw new Gantt404Exception();

      final GanttConfigDto dto = parse(id, ao.getDataJSON(), ao.getPermissionsJSON());

      // A config whose data could not be parsed is returned as is, since it has no data to
      // migrate.
      if (dto.hasDataParseError()) {
        return dto;
      }

      // Every parsed config passes through migration on each cache load; the stored row is not
      // rewritten here.
      return myGanttConfigMigrationManager.migrate(dto);
    }

    /**
     * Serializes both parts into the C_DATA and C_PERMISSIONS columns and returns the id the
     * database generates.
     */
    public int create(DbConfigDataDto dto, ServerGanttPermissions permissions) {
      final String data = JsonUtil.toJson(dto, MAPPER);
      final String permissionsString = JsonUtil.toJson(permissions, MAPPER);
      final DBParam paramData = new DBParam("C_DATA", data);
      final DBParam paramPermissions = new DBParam("C_PERMISSIONS", permissionsString);
      final GanttConfigAO ao = myAOHelper.create(GanttConfigAO.class, paramData, paramPermissions);
      return ao.getID();
    }

    /**
     * Rewrites both columns of an existing row; a missing row gives Gantt404Exception.
     */
    public void update(int id, DbConfigDataDto dto, ServerGanttPermissions permissions) throws GanttException {
      GanttConfigAO ao = myAOHelper.get(GanttConfigAO.class, id);
      if (ao == null)
        throw new Gantt404Exception();

      final String data = JsonUtil.toJson(dto, MAPPER);
      ao.setDataJSON(data);

      final String permissionsString = JsonUtil.toJson(permissions, MAPPER);
      ao.setPermissionsJSON(permissionsString);

      AOHelper.save(ao);
    }

    /**
     * The existence check makes a missing id fail with a 404; the row is then removed with an SQL
     * delete by id.
     */
    public void delete(int id) throws GanttException {
      GanttConfigAO ao = myAOHelper.get(GanttConfigAO.class, id);
      if (ao == null) {
        throw new Gantt404Exception();
      }
      myAOHelper.deleteWithSQL(GanttConfigAO.class,
        myAOHelper.idEquals(), id);
    }
  }

  /**
   * Despite its name, this returns true when any config exists, not only the default one.
   */
  private boolean hasDefaultConfig() throws GanttException {
    try {
      return !myAllConfigsCache.get("*").isEmpty();
    } catch (Cache.LoadException ex) {
      throw GanttUtils.toGanttException(ex);
    }
  }

  /**
   * Checks twice: once without the lock as a fast path, then again inside the lock. Callers that
   * wait on the lock then see the config the first caller created and do not create a second one.
   */
  public void ensureHasDefaultConfig(WorkCalendarManager workCalendarManager) throws GanttException {
    if (hasDefaultConfig())
      return;

    try {
      myGlobalLock.withLock("ganttCreateDefaultConfig", new CallableE<Void, GanttException>()
      {
        @Override
        public Void call() throws GanttException {
          // check again in lock
          if (hasDefaultConfig())
            return null;

          // The property is set only after createConfig has returned without an exception.
          createDefaultConfig(workCalendarManager, myHelper.getI18n());
          myPropertyService.set(DEFAULT_CONFIG_CREATED, true);
          return null;
        }
      });
    } catch (StructureLockingException e) {
      // A locking failure is wrapped, so callers only need to handle GanttException.
      throw new GanttException(e);
    }
  }

  /**
   * The default config is public with no owner. It is normalized with id 0, and the real id comes
   * from createConfig.
   */
  private void createDefaultConfig(@NotNull WorkCalendarManager workCalendarManager, @NotNull I18nHelper i18nHelper) {
    GanttConfigDto bean = new DbConfigDataDto(
      i18nHelper.getText("s.gantt.config.default.name"),
      i18nHelper.getText("s.gantt.config.default.description"),
      Collections.emptyMap(),
      createDefaultSlices(i18nHelper)
    ).normalized(0, ServerGanttPermissions.noOwnerPublic());

    bean = myGanttConfigDefaults.applyTo(bean, workCalendarManager, true);
    createConfig(bean);
  }

  @NotNull
  private List<DbSliceParamsDto> createDefaultSlices(@NotNull I18nHelper i18nHelper) {
    // Two JQL slices: issues in the "In Progress" status category with appearance id "3", and
    // issues in the Done category with appearance id "2".
    final List<DbSliceParamsDto> slices = new ArrayList<>(2);
    slices.add(createDefaultSlice(i18nHelper, "StatusCategory = \"In Progress\"", "s.gantt.config.default.slices.inProgress", "3"));
    slices.add(createDefaultSlice(i18nHelper, "StatusCategory = Done", "s.gantt.config.default.slices.resolved", "2"));
    return slices;
  }

  @NotNull
  private DbSliceParamsDto createDefaultSlice(@NotNull I18nHelper i18nHelper, @NotNull String jql, @NotNull String sliceNameKey, @NotNull String appearanceId) {
    // The slice query is of type JQL, and its last two fields are null.
    final DbSliceQueryDto resolvedQuery = new DbSliceQueryDto(SliceQueryType.JQL.getTypeId(), jql, null, null);
    // Only the APPEARANCE section is enabled, and its settings map sets the given appearanceId
    // with fixed values for the other three keys.
    return new DbSliceParamsDto(resolvedQuery, i18nHelper.getText(sliceNameKey), false, Collections.singletonList(GanttConfigKeys.SliceSection.APPEARANCE),
      ImmutableMap.of("appearance", "0",
        "appearanceId", appearanceId,
        "appearanceCustomColor", "#FFFFFF",
        "appearanceProgressColor", "0")
    );
  }

  @Override
  public void handleUserAnonymize(@NotNull String userKey) throws GanttException {
    // Deletes, inside the sudo wrapper, each config the user owns that is used only in gantts on
    // structures the user owns privately.
    myGanttAuthHelper.sudoWithGanttException(() -> {
      for (GanttConfigDto config : getPrivateConfigsByUser(userKey)) {
        doDeleteConfig(config.getId());
      }
      return null;
    });
  }

  @Override
  @NotNull
  public List<GanttAnonymizeEntry> getAffectedUserAnonymizeEntries(@NotNull String userKey) throws GanttException {
    // Lists the same configs that handleUserAnonymize would delete, without changing anything.
    return getPrivateConfigsByUser(userKey).stream()
      .map(c -> new GanttAnonymizeEntry(myHelper.getI18n().getText("s.gantt.anonymize.configuration.description", c.getName())))
      .collect(Collectors.toList());
  }

  @Override
  public void handleUserKeyChange(@NotNull String fromUserKey, @NotNull String toUserKey) throws GanttException {
    // Configs used outside the user's private structures are kept and moved to the new key instead
    // of being deleted.
    myGanttAuthHelper.sudoWithGanttException(() -> {
      for (GanttConfigDto config : getSharedConfigsByUser(fromUserKey)) {
        updateOwner(config, toUserKey);
      }
      return null;
    });
  }

  @Override
  @NotNull
  public List<GanttAnonymizeEntry> getAffectedUserKeyChangedEntries(@NotNull String userKey) throws GanttException {
    return getSharedConfigsByUser(userKey).stream()
      .map(c -> new GanttAnonymizeEntry(myHelper.getI18n().getText("s.gantt.anonymize.configuration.description", c.getName())))
      .collect(Collectors.toList());
  }

  @NotNull
  private List<GanttConfigDto> getSharedConfigsByUser(@NotNull String ownerUserKey) throws GanttException {
    List<GanttConfigDto> configsByOwnerUserKey = getConfigsOwnedBy(ownerUserKey);
    List<GanttConfigDto> usedConfigs = new ArrayList<>(configsByOwnerUserKey.size());
    for (GanttConfigDto config : configsByOwnerUserKey) {
      if (!isConfigUsedInUserPrivateGanttsOnly(config, ownerUserKey)) {
        usedConfigs.add(config);
      }
    }
    return usedConfigs;
  }

  @NotNull
  private List<GanttConfigDto> getPrivateConfigsByUser(@NotNull String ownerUserKey) throws GanttException {
    List<GanttConfigDto> configByOwnerId = getConfigsOwnedBy(ownerUserKey);
    List<GanttConfigDto> privateConfigs = new ArrayList<>(configByOwnerId.size());
    for (GanttConfigDto config : configByOwnerId) {
      if (isConfigUsedInUserPrivateGanttsOnly(config, ownerUserKey)) {
        privateConfigs.add(config);
      }
    }
    return privateConfigs;
  }

  /**
   * Returns true for a config that no gantt uses, and ignores gantts or structures that cannot be
   * found. Example: a config with two gantts, one on the user's structure with empty permissions
   * and one on another user's structure, gives false at the second gantt.
   */
  private boolean isConfigUsedInUserPrivateGanttsOnly(@NotNull GanttConfigDto config, @NotNull String ownerUserKey) throws GanttException {
    for (long ganttId : myGanttManager.getGanttIds(config.getId())) {
      Optional<Gantt> ganttOptional = myGanttManager.getGantt(ganttId);
      if (ganttOptional.isPresent()) {
        Gantt gantt = ganttOptional.get();
        try {
          // NONE reads the structure whatever the caller's own access is.
          final Structure permission = myStructureManager.getStructure(gantt.getStructureId(), PermissionLevel.NONE);
          if (!ownerUserKey.equals(permission.getOwnerUserKey()) || !permission.getPermissions().isEmpty()) {
            return false;
          }
        } catch (StructureException ex) {
          // A missing structure does not count against the config, so it can still come out as
          // private.
          logger.debug("Structure doesn't exist. Structure ID: {}", gantt.getStructureId());
        }
      }
    }
    return true;
  }

  @NotNull
  private List<GanttConfigDto> getConfigsOwnedBy(@NotNull String ownerUserKey) throws GanttException {
    // Scans all configs without permission checks. The Objects.equals comparison means a config
    // with a null owner never matches a non-null key.
    return getAllNoPermissionCheck()
      .stream()
      .filter(c -> Objects.equals(c.getPermissions().getOwner(), ownerUserKey))
      .collect(Collectors.toList());
  }

  private void updateOwner(@NotNull GanttConfigDto config, @NotNull String newOwnerUserKey) throws GanttException {
    // Goes through updateConfig, so the new owner is saved and the change is recorded for the
    // config and its gantts.
    updateConfig(CommonUtil.toInt(config.getId()), oldConfig -> oldConfig.withOwner(newOwnerUserKey));
  }

  /**
   * Ignores the key and always loads the ids of every config row.
   */
  private class AllConfigsLoader implements Cache.Loader<String, LongList>
  {
    /**
     * The SELECT text is built on first use and then reused for every load.
     */
    private final StrongLazyReference<String> mySql =
      myAOHelper.sql("SELECT %s FROM %s", "ID", GanttConfigAO.class);
    @NotNull
    @Override
    public LongList load(@NotNull String key) throws Exception {
      LongArray configIds = new LongArray();
      try (
        Connection connection = myAOHelper.getConnection();
        PreparedStatement st = myDbProvider.preparedStatement(connection, mySql.get());
        ResultSet rs = st.executeQuery()) {
        while (rs.next()) {
          configIds.add(rs.getInt(1));
        }
      }
      // sortUnique leaves the ids sorted and distinct, so callers walk the configs in ascending id
      // order.
      configIds.sortUnique();
      return configIds;
    }
  }

  /**
   * Recomputes every figure from all configs on each call; nothing is cached between calls.
   */
  private class StatSource implements StatisticSource {
    public Map<String, Double> getStatistics() {
      try {
        final List<GanttConfigDto> allConfigs = getAllNoPermissionCheck();
        // Counts configs whose owner is neither null nor empty.
        long withOwner = allConfigs.stream()
          .filter(c -> StringUtils.isNotEmpty(c.getPermissions().getOwner()))
          .count();

        // A config counts as shared when any SetLevel rule gives Anyone a level that includes
        // VIEW; configs with null rules do not count.
        long shared = allConfigs.stream()
          .filter(c -> {
            final List<PermissionRule> rules = c.getPermissions().getRules();
            if (rules == null) {
              return false;
            }
            return rules.stream()
              .anyMatch(r -> {
                if (r instanceof PermissionRule.SetLevel) {
                  PermissionRule.SetLevel rule = (PermissionRule.SetLevel) r;
                  return rule.getSubject() instanceof PermissionSubject.Anyone && rule.getLevel().includes(PermissionLevel.VIEW);
                }
                return false;
              });
          })
          .count();

        // Uses getSlices, while the anySliceMatch checks below read getAllSlices.
        long configsWithSlices = allConfigs.stream()
          .filter(config -> !config.getSlices().isEmpty())
          .count();

        long configsWithConfiguredBacklog = allConfigs.stream()
          .filter(config -> anySliceMatch(config, slice -> slice.getLong("sprintBacklogBoard", null) != null))
          .count();

        long configsWithEnabledBacklog = allConfigs.stream()
          .filter(config -> anySliceMatch(config, slice -> {
            return slice.getBoolean("useSprintForManualScheduling", false) && slice.getLong("sprintBacklogBoard", null) != null;
          }))
          .count();

        // A slice without appearanceId defaults to "0", so it never counts as a custom color.
        long configsWithConfiguredCustomColors = allConfigs.stream()
          .filter(config -> anySliceMatch(config, slice -> slice.getString("appearanceId", "0").equals(CUSTOM_COLOR_APPEARANCE)))
          .count();

        // One key per slice section, counting slices across all configs. Example: a section with
        // key K enabled in three slices gives the prefix plus "sliceSection.K" mapped to 3.0.
        Map<String, Double> sectionsDistribution = allConfigs.stream()
          .flatMap(config -> config.getSlices().stream())
          .flatMap(slice -> slice.getSections().stream())
          .collect(Collectors.groupingBy(
            section -> STATISTICS_PREFIX + "sliceSection." + section.key,
            Collectors.collectingAndThen(Collectors.counting(), Long::doubleValue)));

        // A slice with no levelingPrioritySpec attribute counts as storing the priority in the
        // gantt chart.
        long configsWithLevelingPriorityStoredInGanttChart = allConfigs.stream()
          .filter(config -> anySliceMatch(config, slice -> slice.getAttribute("levelingPrioritySpec") == null))
          .count();

        long configsWithLevelingPriorityStoredInRank = allConfigs.stream()
          .filter(config -> anySliceMatch(config, slice -> myAttributeSpecValidator.isRankSpec(slice.getAttribute("levelingPrioritySpec"))))
          .count();

        long configsWithLevelingPriorityStoredInCustomField = allConfigs.stream()
          .filter(config -> anySliceMatch(config, this::isCustomFieldUsedForLevelingPriority))
          .count();

        // A slice without levelingPriority takes the default value, so it never counts as
        // non-default.
        long configsWithNonDefaultLevelingPriority = allConfigs.stream()
          .filter(config -> anySliceMatch(config, slice -> slice.getInt("levelingPriority", GanttConfigDefaults.DEFAULT_LEVELING_PRIORITY)!=GanttConfigDefaults.DEFAULT_LEVELING_PRIORITY))
          .count();

        // The fixed counters are merged into the section map. useSlices is a 0 or 1 flag showing
        // whether any config has slices.
        sectionsDistribution.putAll(ImmutableMap.<String, Double>builder()
          .put(STATISTICS_PREFIX + "all", (double)allConfigs.size())
          .put(STATISTICS_PREFIX + "withOwner", (double)withOwner)
          .put(STATISTICS_PREFIX + "withConfiguredBacklog", (double)configsWithConfiguredBacklog)
          .put(STATISTICS_PREFIX + "withEnabledBacklog", (double)configsWithEnabledBacklog)
          .put(STATISTICS_PREFIX + "withCustomColor", (double)configsWithConfiguredCustomColors)
          .put(STATISTICS_PREFIX + "shared", (double)shared)
          .put(STATISTICS_PREFIX + "withSlices", (double)configsWithSlices)
          .put(STATISTICS_PREFIX + "useSlices", configsWithSlices > 0 ? 1d : 0d)
          .put(STATISTICS_PREFIX + "withLevelingPriorityStoredInRank", (double)configsWithLevelingPriorityStoredInRank)
          .put(STATISTICS_PREFIX + "withLevelingPriorityStoredInGanttChart", (double)configsWithLevelingPriorityStoredInGanttChart)
          .put(STATISTICS_PREFIX + "withLevelingPriorityStoredInCustomField", (double)configsWithLevelingPriorityStoredInCustomField)
          .put(STATISTICS_PREFIX + "withNonDefaultLevelingPriority", (double)configsWithNonDefaultLevelingPriority)
          .build());

        // An immutable copy is returned, so callers cannot change the reported figures.
        return ImmutableMap.copyOf(sectionsDistribution);
      } catch (GanttException e) {
        // If the configs cannot be read, the whole snapshot becomes an empty map instead of an
        // exception.
        logger.warn("Cannot collect statistics", e);
        return Collections.emptyMap();
      }
    }

    /**
     * True when at least one slice, read with getAllSlices, matches the predicate.
     */
    private boolean anySliceMatch(GanttConfigBean config, Predicate<SliceParams> predicate) {
      return config.getAllSlices().stream().anyMatch(predicate);
    }

    /**
     * True only when the spec exists, is not a rank spec and has the id "customfield".
     */
    private boolean isCustomFieldUsedForLevelingPriority(SliceParams slice) {
      AttributeSpec<?> spec = slice.getAttribute("levelingPrioritySpec");
      return spec != null && !myAttributeSpecValidator.isRankSpec(spec) && "customfield".equals(spec.getId());
    }
  }
}
