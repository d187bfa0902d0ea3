/*
 * Stores Gantt chart records as Active Objects rows, turns them into Gantt objects, and serves
 * them through three caches: by gantt id, by structure id (with ALL_STRUCTURES_KEY standing for
 * every structure), and by gantt name. Reads go through the caches, whose loaders are the inner
 * GanttIO, StructureGanttsIO and GanttNameGanttIo classes. Writes go through GanttIO, then
 * invalidate the affected cache entries and record item changes with the ItemTracker. Main gantts
 * keep their settings as JSON in the row, while sandbox gantts store only a few fields of their
 * own and take dates, sprint settings and config from the gantt they reference. Creating a main
 * gantt runs under a per-structure lock so that create refuses a second main gantt for the same
 * structure. The class also builds attribute and dependency providers, where a sandbox is combined
 * with its structure's main gantt, and reassigns gantt creators when a user key changes.
 */
package com.almworks.structure.gantt.storage;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.i18n.I18nProvider;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.Locker;
import com.almworks.structure.commons.platform.StructureLockingException;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.gantt.GanttIdFactory;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.attributes.BarAttributeProvider;
import com.almworks.structure.gantt.attributes.BarAttributeProviderComposite;
import com.almworks.structure.gantt.attributes.InternalAttributeProviderFactory;
import com.almworks.structure.gantt.attributes.LevelingDelayAttributeProviderFactory;
import com.almworks.structure.gantt.calendar.CalendarUtils;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.exception.Gantt404Exception;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.exception.GanttRuntimeException;
import com.almworks.structure.gantt.gantt.AdditionalSprintSettings;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.gantt.GanttType;
import com.almworks.structure.gantt.gantt.IGantt;
import com.almworks.structure.gantt.gantt.SandboxSettings;
import com.almworks.structure.gantt.gantt.SprintsAndVersionsSettings;
import com.almworks.structure.gantt.gantt.SprintsSettings;
import com.almworks.structure.gantt.gantt.StructureGanttId;
import com.almworks.structure.gantt.gantt.StructureGanttMapping;
import com.almworks.structure.gantt.links.AOBarDependencyProvider;
import com.almworks.structure.gantt.links.BarDependencyProvider;
import com.almworks.structure.gantt.links.InternalDependencyStorage;
import com.almworks.structure.gantt.services.GanttDeletedEvent;
import com.almworks.structure.gantt.storage.entity.GanttAO;
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver;
import com.almworks.structure.gantt.user.anonymize.GanttAnonymizeEntry;
import com.almworks.structure.gantt.user.anonymize.GanttUserKeyChangedHandler;
import com.almworks.structure.gantt.util.GanttAuthHelper;
import com.almworks.structure.gantt.util.JsonUtil;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.structure.commons.db.AOHelper.save;
import static com.almworks.structure.commons.db.AOHelper.whereEq;
import static com.almworks.structure.gantt.util.JsonUtil.fromJson;
import static com.almworks.structure.gantt.util.JsonUtil.toJson;

/**
 * Serves four roles at once: the gantt manager, the structure-to-gantt mapping, a component whose
 * caches can be cleared, and the handler for user key changes.
 */
public class AOGanttManager implements GanttManager, StructureGanttMapping, CachingComponent, GanttUserKeyChangedHandler {
  private static final Logger logger = LoggerFactory.getLogger(AOGanttManager.class);
  /**
   * Applied by GanttIO.getGantt when the stored JSON has no emailNotificationEnabled value, which
   * leaves that Boolean field null.
   */
  private static final boolean EMAIL_NOTIFICATION_DEFAULT = true;

  /**
   * Structure gantts cache key that refers to all structures at once
   */
  private static final long ALL_STRUCTURES_KEY = -1;
  /**
   * Written into the JSON startDate field of every sandbox by JsonSandboxSettings.of; a sandbox's
   * start date on load comes from its main gantt, not from this field.
   */
  private static final int SANDBOX_DOWNGRADE_START_DATE = 20020413;

  private final AOHelper myHelper;

  private final ItemTracker myItemTracker;
  private final StructureManager myStructureManager;

  /**
   * One loader instance shared by the id cache and, through GanttNameGanttIo, the name cache; the
   * manager also calls it directly for writes and for uncached queries.
   */
  private final GanttIO myGanttIo;

  /**
   * Keyed by gantt id; an id with no row loads as Optional.empty() instead of failing.
   */
  private final Cache<Long, Optional<Gantt>> myGanttCache;
  /**
   * Keyed by structure id, or by ALL_STRUCTURES_KEY for the list across all structures; adding or
   * removing a gantt invalidates both the structure's entry and that combined entry.
   */
  private final Cache<Long, List<StructureGanttId>> myStructureGanttsCache;
  /**
   * Keyed by exact gantt name; each list is ordered by ascending gantt id, and a rename must
   * invalidate both the old and the new name.
   */
  private final Cache<String, List<StructureGanttId>> myGanttNameCache;

  /**
   * Per-structure lock, taken only around the creation of main gantts.
   */
  private final Locker<Long> myStructureIdLock;
  private final InternalDependencyStorage myAODependencyStorage;
  private final I18nProvider myI18nProvider;
  private final GanttIdFactory myIdFactory;
  private final InternalAttributeProviderFactory myInternalAttributeProviderFactory;
  private final LevelingDelayAttributeProviderFactory myLevelingDelayAttributeProviderFactory;
  private final GanttAuthHelper myGanttAuthHelper;
  private final EventPublisher myEventPublisher;


  /**
   * Stores the collaborators, then builds the three caches, each paired with its loader, and the
   * per-structure locker.
   */
  public AOGanttManager(AOHelper helper, SyncToolsFactory syncToolsFactory, ItemTracker itemTracker, StructureManager structureManager,
                        InternalDependencyStorage aoDependencyStorage, I18nProvider i18nProvider, GanttIdFactory idFactory,
                        InternalAttributeProviderFactory internalAttributeProviderFactory,
                        LevelingDelayAttributeProviderFactory levelingDelayAttributeProviderFactory,
                        GanttAuthHelper ganttAuthHelper, EventPublisher eventPublisher) {
    myHelper = helper;
    myItemTracker = itemTracker;
    myStructureManager = structureManager;
    myI18nProvider = i18nProvider;
    myIdFactory = idFactory;
    myAODependencyStorage = aoDependencyStorage;
    myInternalAttributeProviderFactory = internalAttributeProviderFactory;
    myLevelingDelayAttributeProviderFactory = levelingDelayAttributeProviderFactory;
    myGanttAuthHelper = ganttAuthHelper;

    myGanttIo = new GanttIO();

    CommonCacheSettings ganttCacheSettings = CommonCacheSettings.slowlyExpiring("structure.gantt.gantt");
    myGanttCache = syncToolsFactory.getCache("gantt", ganttCacheSettings, myGanttIo);

    CommonCacheSettings ganttNamesCacheSettings = CommonCacheSettings.slowlyExpiring("structure.gantt.ganttNames");
    myGanttNameCache = syncToolsFactory.getCache("ganttNames", ganttNamesCacheSettings, new GanttNameGanttIo(myGanttIo));

    CommonCacheSettings structureGanttsCacheSettings = CommonCacheSettings.slowlyExpiring("structure.gantt.structureGantts");
    myStructureGanttsCache = syncToolsFactory.getCache("ganttStructureGantts", structureGanttsCacheSettings, new StructureGanttsIO());

    myStructureIdLock = syncToolsFactory.getLocker("ganttStructureIdLock", 10);

    myEventPublisher = eventPublisher;
  }

  /**
   * Cache load failures arrive as Cache.LoadException and are converted to GanttException; a
   * missing gantt is not an error and comes back empty.
   */
  @NotNull
  @Override
  public Optional<Gantt> getGantt(long ganttId) throws GanttException {
    try {
      return myGanttCache.get(ganttId);
    } catch (Cache.LoadException e) {
      throw GanttUtils.toGanttException(e);
    }
  }

  /**
   * Returns every gantt with this exact name across all structures, lowest id first, taken from
   * the name cache.
   */
  @NotNull
  public List<StructureGanttId> getGantts(@NotNull String ganttName) throws GanttException {
    try {
      return myGanttNameCache.get(ganttName);
    } catch (Cache.LoadException e) {
      throw GanttUtils.toGanttException(e);
    }
  }

  /**
   * Takes two cache lookups: the structure's id list to find the MAIN entry, then the gantt cache
   * for the full object.
   */
  @NotNull
  @Override
  public Optional<Gantt> getMainGantt(long structureId) throws GanttException {
    StructureGanttId mainGanttId = getMainGanttId(structureId).orElse(null);
    return mainGanttId != null ? getGantt(mainGanttId.getGanttId()) : Optional.empty();
  }

  @NotNull
  public Optional<StructureGanttId> getMainGanttId(long structureId) throws GanttException {
    // Uses findAny on the structure's list, so it relies on create having refused a second MAIN
    // gantt for the structure.
    return getStructureGanttIds(structureId).stream().filter(g -> g.getType() == GanttType.MAIN).findAny();
  }

  /**
   * Tries the id first and accepts it only if that gantt belongs to structureId; otherwise it
   * falls back to the name. Example: id 7 belongs to structure 2 while structureId is 3 and the
   * name is "Plan", so the id is rejected and the first gantt named "Plan" in structure 3, by
   * ascending id, is returned. A rejected id with no name gives empty.
   */
  @NotNull
  public Optional<StructureGanttId> resolveGanttId(long structureId, @Nullable Long ganttId, @Nullable String ganttName) throws GanttException {
    // Try assume that gantt id is correct
    if (ganttId != null) {
      Optional<StructureGanttId> ganttById = getGantt(ganttId)
        .filter(g -> g.getStructureId() == structureId)
        .map(StructureGanttId::of);

      if (ganttById.isPresent())
        return ganttById;
    }

    // Try to find gantt by name
    if (ganttName != null)
      return getGantts(ganttName).stream()
        .filter(g -> g.getStructureId() == structureId)
        .findFirst();

    return Optional.empty();
  }

  @NotNull
  @Override
  public List<StructureGanttId> getAllStructureGanttIds() throws GanttException {
    return getStructureGanttIds(ALL_STRUCTURES_KEY);
  }

  /**
   * Reads all rows straight from the database on each call, bypassing the caches and leaving them
   * untouched.
   */
  @NotNull
  @Override
  public List<StructureGanttId> getAllGanttsUncached() {
    return myGanttIo.getAll();
  }

  /**
   * Uncached; each row is turned into a full Gantt, so one row with settings JSON that cannot be
   * parsed makes the whole call throw.
   */
  @NotNull
  @Override
  public List<Gantt> getAllMainGantts() {
    return myGanttIo.getAllMainGantts();
  }

  @NotNull
  @Override
  public List<Gantt> getGanttsByName(@NotNull String name) {
    return myGanttIo.getGanttsByName(name);
  }

  @NotNull
  private List<StructureGanttId> getStructureGanttIds(long structureId) throws GanttException {
    try {
      return myStructureGanttsCache.get(structureId);
    } catch (Cache.LoadException e) {
      throw GanttUtils.toGanttException(e);
    }
  }

  /**
   * MAIN gantts are created under the structure's lock: the existence check, the insert and the
   * cache invalidation all happen inside it, so a second caller waiting on the same structure
   * reloads the id list and sees the new main gantt. Sandboxes skip the lock. The result is
   * reloaded through the cache, so it carries the id the database assigned.
   */
  @NotNull
  @Override
  public Gantt create(@NotNull Gantt gantt) throws GanttException {
    Long ganttId;
    if (gantt.getType() == GanttType.MAIN) {
      try {
        ganttId = myStructureIdLock.withLock(gantt.getStructureId(), new CallableE<Long, GanttException>() {
          @Override
          public Long call() throws GanttException {
            if (getMainGanttId(gantt.getStructureId()).isPresent())
              throw new GanttException("Unable to create second main gantt");

            long newGanttId = myGanttIo.create(gantt);
            invalidateStructureWithGantt(gantt);
            return newGanttId;
          }
        });
      } catch (StructureLockingException e) {
        // A locking failure is wrapped in a GanttException, so callers see only the checked gantt
        // exception type.
        throw new GanttException(e);
      }
    } else {
      ganttId = myGanttIo.create(gantt);
      invalidateStructureWithGantt(gantt);
    }

    return getGantt(ganttId).orElseThrow(() -> new GanttException("Unable to load created gantt"));
  }

  /**
   * Returns the stored state after the write, reloaded through the cache rather than the object
   * passed in.
   */
  @NotNull
  @Override
  public Gantt update(@NotNull Gantt gantt) throws GanttException {
    // The current name is read before the write so that, after a rename, the cache entry under the
    // old name is dropped as well as the new one.
    String oldName = getGantt(gantt.getId()).map(Gantt::getName).orElse(null);

    // GanttIO.update decides whether an item change is recorded: always for non-sandbox gantts,
    // and for a sandbox only when its config id changed.
    boolean emitItemChange = myGanttIo.update(gantt);
    invalidateGantt(StructureGanttId.of(gantt), emitItemChange, oldName);
    return getGantt(gantt.getId()).orElseThrow(() -> new GanttException("Unable to load updated gantt"));
  }

  /**
   * Deleting a MAIN gantt removes every gantt row of its structure, sandboxes included, and
   * publishes one GanttDeletedEvent per removed gantt; a sandbox is removed on its own.
   */
  @Override
  public void delete(@NotNull Gantt gantt) {
    if (gantt.getType() == GanttType.MAIN) {
      deleteAllForStructure(gantt.getStructureId());
    } else {
      myGanttIo.delete(gantt.getId());
      myEventPublisher.publish(new GanttDeletedEvent(StructureGanttId.of(gantt)));
      invalidateStructureWithGantt(gantt);
    }
  }

  @NotNull
  @Override
  public List<StructureGanttId> deleteAllForStructure(long structureId) {
    List<StructureGanttId> ganttList;
    try {
      // The id list must be read before the rows are deleted; a cache reload afterwards would find
      // nothing, and no events or invalidations would be sent.
      ganttList = getStructureGanttIds(structureId);
    } catch (Exception e) {
      // Any lookup failure yields an empty list: the rows are still deleted, but no
      // GanttDeletedEvent is published and no per-gantt invalidation runs.
      ganttList = Collections.emptyList();
    }

    myGanttIo.deleteAllForStructure(structureId);

    ganttList.forEach(structureGanttId -> {
      myEventPublisher.publish(new GanttDeletedEvent(structureGanttId));
      invalidateStructureWithGantt(structureGanttId);
    });

    // Returns the gantts that existed before the delete, as read from the cache.
    return ganttList;
  }

  @NotNull
  @Override
  public BarAttributeProvider getAttributeProvider(@NotNull IGantt gantt, @NotNull GanttItemIdResolver itemIdResolver, @NotNull Config<?> config) {
    return getAttributeProviderInner(gantt, itemIdResolver, config);
  }

  /**
   * The owner is the structure's owner, looked up by the gantt's structure id.
   */
  @Nullable
  @Override
  public ApplicationUser getOwner(@NotNull IGantt gantt) {
    return GanttUtils.getStructureOwner(myStructureManager, gantt.getStructureId());
  }

  @NotNull
  @Override
  public BarDependencyProvider getDependencyProvider(@NotNull IGantt gantt, @NotNull GanttItemIdResolver itemIdResolver, @NotNull Config<?> config) {
    return getDependencyProviderInner(gantt, itemIdResolver, config);
  }

  /**
   * Builds the dependency provider first because the internal attribute provider, and for a
   * sandbox the main gantt's attribute provider too, are built on top of it. A sandbox gets a
   * composite of its own provider, one built for its structure's main gantt, and the leveling
   * delay provider; other gantts get their own provider plus leveling delays.
   */
  private BarAttributeProvider getAttributeProviderInner(IGantt gantt, GanttItemIdResolver itemIdResolver, Config<?> config) {
    final BarDependencyProvider dependencyProvider = getDependencyProviderInner(gantt, itemIdResolver, config);
    final BarAttributeProvider provider = myInternalAttributeProviderFactory.forGantt(gantt, dependencyProvider, itemIdResolver, config);
    final BarAttributeProvider resourceLevelingDelaysProvider = getResourceLevelingDelaysProvider(gantt, itemIdResolver);

    if (gantt.getType() == GanttType.SANDBOX) {
      return getSandboxAttributeProvider(gantt.getStructureId(), itemIdResolver, config, dependencyProvider,
        provider, resourceLevelingDelaysProvider);
    } else {
      return new BarAttributeProviderComposite(provider, resourceLevelingDelaysProvider);
    }
  }

  /**
   * For a sandbox the delays come from a composite of the sandbox's own provider and one built for
   * the main gantt.
   */
  private BarAttributeProvider getResourceLevelingDelaysProvider(IGantt gantt, GanttItemIdResolver itemIdResolver) {
    final BarAttributeProvider provider = myLevelingDelayAttributeProviderFactory.forGantt(gantt, itemIdResolver);

    if (gantt.getType() == GanttType.SANDBOX) {
      return getSandboxResourceLevelingDelaysProvider(provider, gantt.getStructureId(), itemIdResolver);
    } else {
      return provider;
    }
  }


  /**
   * A sandbox has no dependency provider of its own: it reads dependencies through an
   * AOBarDependencyProvider built for the structure's main gantt, using the sandbox's item
   * resolver and config.
   */
  private BarDependencyProvider getDependencyProviderInner(IGantt gantt, GanttItemIdResolver itemIdResolver, Config<?> config) {
    if (gantt.getType() == GanttType.SANDBOX) {
      return getSandboxDependencyProvider(gantt, itemIdResolver, config);
    } else {
      return new AOBarDependencyProvider(config, gantt, itemIdResolver, myAODependencyStorage);
    }
  }

  private BarDependencyProvider getSandboxDependencyProvider(IGantt gantt, GanttItemIdResolver itemIdResolver, Config<?> config) {
    try {
      // No main gantt in the structure gives a Gantt404Exception; it and any other GanttException
      // are logged at info and rethrown unchecked as GanttRuntimeException with the exception's
      // message and cause, because the public provider getters declare no checked exceptions.
      return getMainGantt(gantt.getStructureId())
        .map(mainGantt -> new AOBarDependencyProvider(config, mainGantt, itemIdResolver, myAODependencyStorage))
        .orElseThrow(() -> new Gantt404Exception(null, new I18nText("s.gantt.for-structure.not-found", gantt.getStructureId())));

    } catch (GanttException e) {
      logger.info("Failed to create DependencyProvider for original gantt");
      throw new GanttRuntimeException(e.getMessage(), e.getCause());
    }
  }

  /**
   * Follows the same lookup and error path as getSandboxDependencyProvider; the main gantt's
   * provider receives the dependency provider passed in, which for a sandbox is itself built on
   * the main gantt.
   */
  private BarAttributeProvider getSandboxAttributeProvider(Long structureId, GanttItemIdResolver itemIdResolver, Config<?> config,
                                                           BarDependencyProvider dependencyProvider, BarAttributeProvider provider,
                                                           BarAttributeProvider resourceLevelingDelaysProvider) {
    try {
      return getMainGantt(structureId)
        .map(gantt -> {
          final BarAttributeProvider mainGanttAttributeProvider =
            myInternalAttributeProviderFactory.forGantt(gantt, dependencyProvider, itemIdResolver, config);
          return new BarAttributeProviderComposite(provider, mainGanttAttributeProvider, resourceLevelingDelaysProvider);
        })
        .orElseThrow(() -> new Gantt404Exception(null, new I18nText("s.gantt.for-structure.not-found", structureId)));

    } catch (GanttException e) {
      logger.info("Failed to create BarAttributeProvider for original gantt.");
      throw new GanttRuntimeException(e.getMessage(), e.getCause());
    }

  }

  private BarAttributeProvider getSandboxResourceLevelingDelaysProvider(BarAttributeProvider provider, long structureId,
                                                                        GanttItemIdResolver itemIdResolver) {
    try {
      // Needs the main gantt, so a structure with only sandboxes fails here with the not-found
      // message converted to GanttRuntimeException.
      Gantt gantt = getMainGantt(structureId).orElseThrow(() ->
        new Gantt404Exception(null, new I18nText("s.gantt.for-structure.not-found", structureId)));

      final BarAttributeProvider mainGanttDelaysProvider = myLevelingDelayAttributeProviderFactory.forGantt(gantt, itemIdResolver);
      return new BarAttributeProviderComposite(provider, mainGanttDelaysProvider);

    } catch (GanttException e) {
      logger.info("Failed to create BarAttributeProvider for original gantt.");
      throw new GanttRuntimeException(e.getMessage(), e.getCause());
    }
  }

  /**
   * Returns ids of the gantts that use this config and whose structure is accessible. The count
   * lets a config with no gantts return an empty array without loading rows. Example: config used
   * by gantts 4 and 9, where only the structure of 9 is accessible, gives [9].
   */
  @NotNull
  @Override
  public long[] getGanttIds(long configId) {
    int count = myHelper.count(GanttAO.class, whereEq("C_CONFIG_ID", configId));
    if (count == 0) {
      return new long[0];
    }

    // The row lookup and the accessibility checks run inside myGanttAuthHelper.sudo.
    LongList usedGantts = myGanttAuthHelper.sudo(() -> {
      LongArray result = new LongArray();
      List<GanttAO> charts = myHelper.find(GanttAO.class, whereEq("C_CONFIG_ID", configId));
      for (GanttAO chart : charts) {
        if (myStructureManager.isAccessible(chart.getStructureId(), null)) {
          result.add(chart.getId());
        }
      }

      return result;
    });
    return usedGantts.toNativeArray();
  }

  private void invalidateStructureWithGantt(@NotNull Gantt gantt) {
    invalidateStructureWithGantt(StructureGanttId.of(gantt));
  }

  /**
   * Used whenever a gantt is added or removed: clears the structure's id list and the
   * all-structures list, the gantt's own entries (name entries included, and its sandboxes when it
   * is MAIN), then records changes for both the structure item and the gantt item.
   */
  private void invalidateStructureWithGantt(@NotNull StructureGanttId sganttId) {
    myStructureGanttsCache.invalidate(sganttId.getStructureId());
    myStructureGanttsCache.invalidate(ALL_STRUCTURES_KEY);
    // Passes emitItemChange false because the recordChanges call below already reports the gantt
    // item.
    invalidateGantt(sganttId, false, null);

    myItemTracker.recordChanges(ImmutableList.of(
      CoreIdentities.structure(sganttId.getStructureId()),
      myIdFactory.gantt(sganttId.getGanttId())
    ));
  }

  private void invalidateGantt(@NotNull StructureGanttId ganttId, boolean emitItemChange) {
    invalidateGantt(ganttId, emitItemChange, null);
  }

  /**
   * Drops the gantt's cached object and its name entries and, when asked, records an item change
   * for the gantt.
   */
  private void invalidateGantt(@NotNull StructureGanttId ganttId, boolean emitItemChange, @Nullable String oldName) {
    myGanttCache.invalidate(ganttId.getGanttId());
    if (ganttId.getName() != null)
      myGanttNameCache.invalidate(ganttId.getName());
    if (oldName != null)
      myGanttNameCache.invalidate(oldName);

    if (emitItemChange)
      myItemTracker.recordChange(myIdFactory.gantt(ganttId.getGanttId()));

    // A MAIN gantt cascades to the sandboxes that reference it, because each sandbox Gantt copies
    // dates, config and sprint settings from its main gantt when loaded and would otherwise stay
    // stale in the cache.
    if (ganttId.getType() == GanttType.MAIN)
      invalidateGanttSandboxes(ganttId, emitItemChange);
  }

  private void invalidateGanttSandboxes(@NotNull StructureGanttId sganttId, boolean emitItemChange) {
    if (sganttId.getType() != GanttType.MAIN)
      return;

    // The list comes from the structure's id cache; when called from invalidateStructureWithGantt,
    // that entry was just cleared, so this may reload it from the database. Sandboxes are of type
    // SANDBOX, so the cascade stops after one level.
    List<StructureGanttId> structureGanttIds = getStructureGanttIdsSafe(sganttId.getStructureId());
    for (StructureGanttId sandboxGanttId : structureGanttIds) {
      if (sandboxGanttId.getType() == GanttType.SANDBOX && sandboxGanttId.getMainGanttId() == sganttId.getGanttId())
        invalidateGantt(sandboxGanttId, emitItemChange);
    }
  }

  /**
   * Unlike getStructureGanttIds, a load failure is logged and gives an empty list, so cache
   * invalidation never throws; the sandboxes are then not invalidated.
   */
  @NotNull
  private List<StructureGanttId> getStructureGanttIdsSafe(long structureId) {
    try {
      return myStructureGanttsCache.get(structureId);
    } catch (Cache.LoadException e) {
      String message = String.format("Failed to fetch gantt ids list for structure %d", structureId);
      logger.warn(message, e);
      return Collections.emptyList();
    }
  }

  /**
   * Drops every entry of all three caches; later reads reload from the database.
   */
  @Override
  public void clearCaches() {
    myGanttCache.invalidateAll();
    myStructureGanttsCache.invalidateAll();
    myGanttNameCache.invalidateAll();
  }

  /**
   * None of the caches here is kept per user, so there is nothing to clear.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  @NotNull
  private static List<StructureGanttId> toStructureGanttIds(@NotNull List<GanttAO> aos) {
    return aos.stream().map(AOGanttManager::toStructureGanttId).collect(Collectors.toList());
  }

  /**
   * A type string that GanttType does not know is logged and treated as MAIN, so listing gantt ids
   * does not fail on such a row.
   */
  @NotNull
  private static StructureGanttId toStructureGanttId(@NotNull GanttAO ao) {
    GanttType type;
    try {
      type = GanttType.valueOf(ao.getType());
    } catch (IllegalArgumentException e) {
      logger.warn("Unknown gantt type {} for gantt {} in structure {}. Using MAIN", ao.getType(), ao.getId(), ao.getStructureId());
      type = GanttType.MAIN;
    }

    return new StructureGanttId(ao.getStructureId(), ao.getId(), type, ao.getOriginalGanttId(), ao.getConfigId(), ao.getName());
  }

  /**
   * Only MAIN gantts are found by listByCreator. Each one is rewritten through update, so caches
   * are invalidated and item changes recorded one gantt at a time; a GanttException on one gantt
   * ends the loop with the earlier gantts already changed.
   */
  @Override
  public void handleUserKeyChange(@NotNull String fromUserKey, @NotNull String toUserKey) throws GanttException {
    List<GanttAO> ganttChartsByUserKey = listByCreator(fromUserKey);
    for (GanttAO g : ganttChartsByUserKey) {
      changeCreator(g.getId(), toUserKey);
    }
  }

  /**
   * One entry per main gantt the user created, described in the current user's language with the
   * gantt id.
   */
  @NotNull
  @Override
  public List<GanttAnonymizeEntry> getAffectedUserKeyChangedEntries(@NotNull String userKey) {
    return listByCreator(userKey).stream().map(gantt -> {
      String i18nDescription = myI18nProvider.forCurrentUser().getText("s.gantt.anonymize.gantt.description", gantt.getId());
      return new GanttAnonymizeEntry(i18nDescription, gantt.getStructureId());
    }).collect(Collectors.toList());
  }

  /**
   * Goes through the full update path, so all settings are serialized again along with the new
   * creator; a gantt that no longer exists is logged and skipped.
   */
  private void changeCreator(long ganttId, String creator) throws GanttException {
    Optional<Gantt> ganttResult = getGantt(ganttId);
    if (ganttResult.isPresent()) {
      Gantt g = ganttResult.get();
      g.setCreator(creator);
      update(g);
    } else {
      logger.warn("Cannot change creator for Gantt #{}, gantt doesn't exist", ganttId);
    }
  }

  /**
   * Matches the creator column on MAIN rows only; sandbox creators are not covered.
   */
  private List<GanttAO> listByCreator(String creator) {
    AOHelper.Where conditionId = AOHelper.whereAnd(whereEq("C_CREATOR", creator), whereEq("C_TYPE", GanttType.MAIN.toString()));
    return myHelper.find(GanttAO.class, conditionId);
  }

  /**
   * Loader for the gantt cache and the one place that maps between GanttAO rows and Gantt objects,
   * converting the JSON settings in both directions.
   */
  private class GanttIO implements Cache.Loader<Long, Optional<Gantt>> {
    @NotNull
    private Gantt aoToGantt(@NotNull GanttAO ganttAO) {
      // Dispatches on the stored type; unlike toStructureGanttId, an unknown type string makes
      // valueOf throw IllegalArgumentException here.
      if (GanttType.valueOf(ganttAO.getType()) == GanttType.MAIN)
        return getGantt(ganttAO);
      else
        return getSandboxGantt(ganttAO);
    }

    @NotNull
    private Gantt getGantt(@NotNull GanttAO ganttAO) {
      JsonSettings settings = parseSetting(ganttAO.getSettings());
      // A property missing from the JSON leaves this Boolean field null, and that case defaults to
      // generating sprint dates.
      if (settings.generateSprintDates == null)
        settings.generateSprintDates = true;

      LocalDate startDate;
      try {
        // An unreadable start date falls back to today's date so the gantt can still load.
        startDate = CalendarUtils.toLocalDate(settings.startDate);
      } catch (CalendarUtils.InvalidDateIdException e) {
        logger.warn("Cannot parse start date, using today", e);
        startDate = LocalDate.now();
      }

      // startDate can only be null here if toLocalDate returns null for the stored value;
      // Validate.notNull then throws NullPointerException naming the gantt and structure ids.
      Validate.notNull(startDate, "startDateId is empty for gantt %d in structure %d",
        ganttAO.getId(), ganttAO.getStructureId());
      // Unlike the start date, an invalid deadline is not caught here, and the exception
      // propagates to the caller.
      LocalDate deadline = CalendarUtils.toLocalDate(settings.deadline);

      // Stored day numbers use DayOfWeek's 1 to 7 numbering, as written by
      // serializeMainGanttSettings.
      SprintsSettings sprints = new SprintsSettings(toDayOfWeek(settings.sprintStartDay), settings.sprintsDuration);
      // A missing list stays null rather than becoming empty.
      List<AdditionalSprintSettings> additionalSettings =
        settings.additionalSprintSettings == null ? null : settings.additionalSprintSettings.stream()
          .map(s -> new AdditionalSprintSettings(s.boardIds, toDayOfWeek(s.sprintStartDay), s.sprintsDuration))
          .collect(Collectors.toList());
      boolean emailNotificationEnabled = ObjectUtils.defaultIfNull(settings.emailNotificationEnabled, EMAIL_NOTIFICATION_DEFAULT);
      SprintsAndVersionsSettings savSettings =
        SprintsAndVersionsSettings.of(sprints, settings.projectIdsForVersions, additionalSettings, settings.generateSprintDates,
          settings.versionsAlwaysVisible);
      return new Gantt(ganttAO.getId(), ganttAO.getStructureId(), ganttAO.getName(), ganttAO.getCreatedAt(),
        (long) ganttAO.getConfigId(), startDate, deadline, savSettings, emailNotificationEnabled, ganttAO.getCreator());
    }

    /**
     * Values outside 1 to 7 map to the default start day. Jackson leaves an int field missing from
     * the JSON at 0, so such a row gets the default. Example: 1 gives MONDAY, 7 gives SUNDAY, 0
     * gives SprintsSettings.DEFAULT_START_DAY.
     */
    private DayOfWeek toDayOfWeek(int startDay) {
      return startDay >= 1 && startDay <= 7 ? DayOfWeek.of(startDay) : SprintsSettings.DEFAULT_START_DAY;
    }

    @NotNull
    private Gantt getSandboxGantt(@NotNull GanttAO sandboxGanttAO) {
      // Only the sandbox's own stored fields are parsed here; they are passed on inside
      // SandboxSettings.
      JsonSandboxSettings jsonSettings = parseSandboxSetting(sandboxGanttAO.getSettings());

      Long originalGanttId = sandboxGanttAO.getOriginalGanttId();
      // A sandbox must reference another gantt: a null reference fails Validate.notNull with
      // NullPointerException, and a reference to itself fails Validate.isTrue, which also stops
      // load from calling itself on the same row without end.
      Validate.notNull(originalGanttId, "originalGanttId is empty for sandbox %d in structure %d",
        sandboxGanttAO.getId(), sandboxGanttAO.getStructureId());
      Validate.isTrue(originalGanttId != sandboxGanttAO.getId(),
        "originalGanttId %d is invalid for sandbox %d in structure %d",
        originalGanttId, sandboxGanttAO.getId(), sandboxGanttAO.getStructureId());

      // Loads the original straight from the database through load, not through the gantt cache,
      // so the sandbox is built from the current row of the gantt it references.
      Optional<Gantt> maybeOriginalGantt = load(originalGanttId);
      Validate.isTrue(maybeOriginalGantt.isPresent(),
        "original gantt %d not found for sandbox %d in structure %d",
        originalGanttId, sandboxGanttAO.getId(), sandboxGanttAO.getStructureId());

      Gantt originalGantt = maybeOriginalGantt.get();

      // using sandbox creation date and time instead of original gantt
      return new Gantt(sandboxGanttAO.getId(), originalGantt.getStructureId(),
        sandboxGanttAO.getName(), sandboxGanttAO.getCreatedAt(), originalGantt.getConfigId(),
        originalGantt.getStartDate(), originalGantt.getDeadline(), originalGantt.getSprintsAndVersionsSettings(),
        originalGantt.isEmailNotificationEnabled(), originalGantt.getId(),
        SandboxSettings.of(originalGanttId, sandboxGanttAO.getCreator(), jsonSettings));
    }

    /**
     * Cache loader for myGanttCache: a missing row gives empty, while settings that cannot be
     * parsed or an invalid original reference throw from the Validate checks.
     */
    @NotNull
    @Override
    public Optional<Gantt> load(@NotNull Long ganttId) {
      GanttAO ganttAO = myHelper.get(GanttAO.class, ganttId);
      if (ganttAO == null) {
        return Optional.empty();

      } else {
        return Optional.of(aoToGantt(ganttAO));
      }
    }

    /**
     * Sorted by ascending id so the list order, and the gantt that resolveGanttId's findFirst
     * picks, is stable; the list is unmodifiable because the cache hands the same list to every
     * caller.
     */
    @NotNull
    public List<StructureGanttId> load(@NotNull String ganttName) {
      List<GanttAO> aos =
        myHelper.findSorted(GanttAO.class, myHelper.ascending("C_ID"), whereEq("C_NAME", ganttName));
      return Collections.unmodifiableList(toStructureGanttIds(aos));
    }

    /**
     * Inserts a row and returns its generated id. A gantt with SandboxSettings stores its creator
     * and original gantt id from them; any other gantt takes the current user's key from
     * StructureAuth as creator and leaves the original id unset.
     */
    public long create(@NotNull Gantt gantt) {
      List<DBParam> params = Lists.newArrayList(
        new DBParam("STRUCTURE_ID", gantt.getStructureId()),
        new DBParam("C_TYPE", gantt.getType().toString()),
        new DBParam("C_NAME", gantt.getName()),
        new DBParam("C_CREATED_AT", gantt.getCreatedAt()),
        new DBParam("C_SETTINGS", serializeSettings(gantt)),
        new DBParam("C_CONFIG_ID", gantt.getConfigId()));

      SandboxSettings sandboxSettings = gantt.getSandboxSettings();
      if (sandboxSettings != null) {
        params.add(new DBParam("C_CREATOR", sandboxSettings.getSandboxCreator()));
        params.add(new DBParam("C_ORIGINAL_GANTT_ID", sandboxSettings.getOriginalGanttId()));
      } else {
        params.add(new DBParam("C_CREATOR", StructureAuth.getUserKey()));
      }

      GanttAO ganttAO = myHelper.create(GanttAO.class, params.toArray(new DBParam[0]));
      return ganttAO.getId();
    }

    /**
     * Overwrites name, settings JSON and config id, and throws Gantt404Exception if the row is
     * gone. Returns whether an item change should be recorded: true for every non-sandbox, and for
     * a sandbox only when its config id changed. Example: a sandbox going from config 5 to 5
     * returns false, from 5 to 8 true; a null stored config id counts as 0.
     */
    public boolean update(@NotNull Gantt gantt) throws Gantt404Exception {
      GanttAO ganttAO = myHelper.get(GanttAO.class, gantt.getId());
      if (ganttAO == null)
        throw new Gantt404Exception("GanttId: " + gantt.getId());

      long oldConfigId = ObjectUtils.defaultIfNull(ganttAO.getConfigId(), 0L);

      ganttAO.setName(gantt.getName());
      ganttAO.setSettings(serializeSettings(gantt));
      ganttAO.setConfigId(gantt.getConfigId());

      // Main gantts take the incoming creator when one is given; otherwise an existing stored
      // creator is kept.
      if (gantt.getType() == GanttType.MAIN) {
        if (gantt.getCreator() != null) {
          ganttAO.setCreator(gantt.getCreator());
        } else if (ganttAO.getCreator() == null) {
          // no creator known at all: fall back to the structure owner
          ganttAO.setCreator(GanttUtils.getStructureOwnerKey(myStructureManager, gantt.getStructureId()));
        }
      }

      SandboxSettings sandboxSettings = gantt.getSandboxSettings();
      // A sandbox's creator comes from its SandboxSettings; a null sandbox creator leaves the
      // stored value unchanged.
      if (sandboxSettings != null && sandboxSettings.getSandboxCreator() != null) {
        ganttAO.setCreator(sandboxSettings.getSandboxCreator());
      }

      // The setters only change the entity in memory; save writes them to the row.
      save(ganttAO);
      return gantt.getType() != GanttType.SANDBOX || oldConfigId != gantt.getConfigId();
    }

    /**
     * Deletes rows only; caches, events and item changes are handled by the manager methods that
     * call it.
     */
    public void delete(long ganttId) {
      myHelper.delete(GanttAO.class, whereEq("C_ID", ganttId));
    }

    public void deleteAllForStructure(long structureId) {
      myHelper.delete(GanttAO.class, whereEq("STRUCTURE_ID", structureId));
    }

    /**
     * The stored JSON depends on type: full settings for MAIN, only the sandbox fields for any
     * other type.
     */
    @NotNull
    private String serializeSettings(@NotNull Gantt gantt) {
      if (gantt.getType() == GanttType.MAIN)
        return serializeMainGanttSettings(gantt);
      else
        return serializeSandboxGanttSettings(gantt);
    }

    /**
     * Mirrors getGantt: dates become date ids through CalendarUtils, days of week become their 1
     * to 7 numbers, and emailNotificationEnabled is written explicitly, so rows saved here do not
     * need its default on load.
     */
    @NotNull
    private String serializeMainGanttSettings(@NotNull Gantt gantt) {
      JsonSettings settings = new JsonSettings();
      settings.startDate = CalendarUtils.toDateId(gantt.getStartDate());
      settings.deadline = CalendarUtils.toDateId(gantt.getDeadline());

      final SprintsAndVersionsSettings sprintsAndVersions = gantt.getSprintsAndVersionsSettings();
      final SprintsSettings sprints = sprintsAndVersions.getSprints();
      settings.sprintStartDay = sprints.getStartDay().getValue();
      settings.sprintsDuration = sprints.getWeeks();
      settings.additionalSprintSettings = sprintsAndVersions.getAdditionalSprintSettings().stream().map(s -> {
        JsonAdditionalSprintSettings result = new JsonAdditionalSprintSettings();
        result.boardIds = s.getBoardIds();
        result.sprintStartDay = s.getStartDay().getValue();
        result.sprintsDuration = s.getWeeks();
        return result;
      }).collect(Collectors.toList());
      settings.generateSprintDates = sprintsAndVersions.getGenerateDates();
      settings.projectIdsForVersions = sprintsAndVersions.getProjectIdsForVersions();
      settings.versionsAlwaysVisible = sprintsAndVersions.getVersionsAlwaysVisible();
      settings.emailNotificationEnabled = gantt.isEmailNotificationEnabled();

      return toJson(settings);
    }

    @NotNull
    private String serializeSandboxGanttSettings(@NotNull Gantt gantt) {
      // Sandbox rows keep only update time, description and the fixed SANDBOX_DOWNGRADE_START_DATE
      // value; everything else is taken from the original gantt on load.
      return toJson(JsonSandboxSettings.of(gantt.getSandboxSettings()));
    }

    /**
     * A null parse result fails at once with Validate.notNull, which throws NullPointerException
     * with the raw JSON in the message.
     */
    @NotNull
    private JsonSettings parseSetting(@Nullable String settings) {
      JsonSettings parsed = fromJson(settings, JsonSettings.class);
      Validate.notNull(parsed, "Could not parse gantt settings from DB: %s", settings);
      return parsed;
    }

    /**
     * Same rule as parseSetting, applied to the smaller sandbox JSON shape.
     */
    @NotNull
    private JsonSandboxSettings parseSandboxSetting(@Nullable String settings) {
      JsonSandboxSettings parsed = fromJson(settings, JsonSandboxSettings.class);
      Validate.notNull(parsed, "Could not parse sandbox settings from DB: %s", settings);
      return parsed;
    }

    @NotNull
    private List<StructureGanttId> getAll() {
      List<GanttAO> records = myHelper.find(GanttAO.class);
      return toStructureGanttIds(records);
    }

    @NotNull
    private List<Gantt> getAllMainGantts() {
      // Uncached like getAll, but only MAIN rows, each turned into a full Gantt.
      List<GanttAO> records = myHelper.find(GanttAO.class, whereEq("C_TYPE", GanttType.MAIN.toString()));
      return records.stream().map(this::aoToGantt).collect(Collectors.toList());
    }

    @NotNull
    private List<Gantt> getGanttsByName(String name) {
      // Passes both the name condition and the MAIN type condition to find, so sandboxes with the
      // same name are not returned.
      List<GanttAO> records = myHelper.find(GanttAO.class, whereEq("C_NAME", name), whereEq("C_TYPE", GanttType.MAIN.toString()));
      return records.stream().map(this::aoToGantt).collect(Collectors.toList());
    }
  }

  /**
   * Loader for myStructureGanttsCache. The key ALL_STRUCTURES_KEY loads every row and any other
   * key loads that structure's rows; the boxed key is unboxed for the comparison, so -1 matches by
   * value. The list is unmodifiable because the cache shares it with every caller.
   */
  private class StructureGanttsIO implements Cache.Loader<Long, List<StructureGanttId>> {
    @NotNull
    @Override
    public List<StructureGanttId> load(@NotNull Long structureId) {
      List<GanttAO> aos;
      if (structureId == ALL_STRUCTURES_KEY) {
        aos = myHelper.find(GanttAO.class);
      } else {
        aos = myHelper.find(GanttAO.class, whereEq("STRUCTURE_ID", structureId));
      }
      return Collections.unmodifiableList(toStructureGanttIds(aos));
    }
  }

  /**
   * Loader for myGanttNameCache; delegates to the name query of the shared GanttIO.
   */
  private class GanttNameGanttIo implements Cache.Loader<String, List<StructureGanttId>> {
    @NotNull
    private final GanttIO ganttIO;

    public GanttNameGanttIo(@NotNull GanttIO ganttIO) {
      this.ganttIO = ganttIO;
    }

    @NotNull
    @Override
    public List<StructureGanttId> load(@NotNull String ganttName) throws Exception {
      return ganttIO.load(ganttName);
    }
  }

  /**
   * Jackson maps these public fields by name; properties in the stored JSON that have no field
   * here are skipped rather than failing the parse.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JsonAdditionalSprintSettings {
    public Collection<Long> boardIds;
    public int sprintStartDay;
    public int sprintsDuration;
  }

  /**
   * Primitive fields read as 0 or false when missing from the JSON; the Boolean fields read as
   * null, which getGantt replaces with defaults.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JsonSettings {
    public int startDate;
    public int deadline;
    public int sprintStartDay;
    public int sprintsDuration;
    public Collection<Long> projectIdsForVersions;
    public boolean versionsAlwaysVisible;
    public Boolean generateSprintDates;
    public Collection<JsonAdditionalSprintSettings> additionalSprintSettings;
    public Boolean emailNotificationEnabled;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JsonSandboxSettings {
    public int startDate;  // always written as SANDBOX_DOWNGRADE_START_DATE
    /**
     * Copied from SandboxSettings.getUpdatedAt when the sandbox is serialized.
     */
    public long updatedAt;
    public String description;

    /**
     * Returns null for null input; otherwise copies update time and description, and does not take
     * startDate from the sandbox.
     */
    @Nullable
    public static JsonSandboxSettings of(@Nullable SandboxSettings sandboxSettings) {
      if (sandboxSettings == null)
        return null;

      JsonSandboxSettings settings = new JsonSandboxSettings();
      settings.updatedAt = sandboxSettings.getUpdatedAt();
      settings.description = sandboxSettings.getDescription();
      settings.startDate = SANDBOX_DOWNGRADE_START_DATE;

      return settings;
    }
  }
}
