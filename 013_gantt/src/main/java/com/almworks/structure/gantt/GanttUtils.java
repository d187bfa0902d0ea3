/*
 * Static helpers shared by the Gantt code: joining Jira error messages, naming custom fields,
 * building unsecured forest specs and sources, filtering row ids, string forms of nullable longs,
 * and deciding the current user's permission level on a gantt config. Checked Structure and Gantt
 * exceptions are either wrapped in GanttException or rethrown as StructureRuntimeException,
 * according to what the caller can declare. Permission levels follow a fixed order: owner or admin
 * gives EDIT, a matching view rule gives VIEW, anything else NONE. The plugin version, cached in a
 * static field, is the only state kept between calls.
 */
package com.almworks.structure.gantt;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.gantt.config.ServerGanttPermissions;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.rest.data.config.GanttPermissionLevel;
import com.almworks.structure.gantt.services.GanttNotFoundException;
import com.almworks.structure.gantt.util.Either;
import com.almworks.structure.gantt.util.JsonUtil;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.function.LongPredicate;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GanttUtils {
  public static final String PLUGIN_KEY = "com.almworks.structure.gantt";

  /**
   * Filled lazily by getGanttVersion; volatile so a value written by one thread is seen by others.
   */
  private static volatile String ourPluginVersion;

  @NotNull
  public static String asErrorMessage(@NotNull ErrorCollection errors) {
    // A linked set keeps general messages first, then field errors, and drops duplicates: messages
    // ["A"] and field errors {f: "A", g: "B"} join to "A, B".
    Set<String> errorMessages = Sets.newLinkedHashSetWithExpectedSize(
        errors.getErrorMessages().size() + errors.getErrors().values().size()
    );
    errorMessages.addAll(errors.getErrorMessages());
    errorMessages.addAll(errors.getErrors().values());
    return StringUtils.join(errorMessages, ", ");
  }

  @Nullable
  public static String getGanttVersion() {
    // Reads the field once; a race can only make the lookup run more than once, and a null result
    // is not cached, so the lookup repeats on later calls.
    String version = ourPluginVersion;
    if (version == null) {
      ourPluginVersion = version = CommonUtil.getPluginVersion(PLUGIN_KEY);
    }
    return version;
  }

  @NotNull
  public static String customFieldId(long fieldId) {
    // For example, 10010 becomes "customfield_10010".
    return "customfield_" + fieldId;
  }

  @Nullable
  public static String getFieldType(@NotNull Field field) {
    // Only REST-aware fields expose a JSON schema; any other field has no type, and null is
    // returned.
    if (!(field instanceof RestAwareField)) {
      return null;
    }
    return ((RestAwareField) field).getJsonSchema().getType();
  }

  @NotNull
  public static ForestSource getUnsecuredForestSource(@NotNull ForestSpec spec, @NotNull ForestService forestService)
      throws GanttException {
    try {
      return forestService.getForestSource(spec.getUnsecured());
    } catch (StructureException e) {
      throw new GanttException(e);
    }
  }

  @NotNull
  public static ForestSource getUnsecuredForestSource(long structureId, @NotNull ForestService forestService)
      throws GanttException {
    try {
      return forestService.getForestSource(getForestSpecUnsecured(structureId));
    } catch (StructureException e) {
      throw new GanttException(e);
    }
  }

  @NotNull
  public static ForestSource getUnsecuredForestSourceRuntime(long structureId, @NotNull ForestService forestService) {
    try {
      return forestService.getForestSource(getForestSpecUnsecured(structureId));
    } catch (StructureException e) {
      throw new StructureRuntimeException(e);
    }
  }

  @NotNull
  public static Gantt getGantt(long ganttId, @NotNull GanttManager ganttManager) {
    try {
      // An absent gantt becomes GanttNotFoundException; a GanttException from the manager is
      // rethrown as a runtime exception.
      return ganttManager.getGantt(ganttId).orElseThrow(() -> new GanttNotFoundException(ganttId));
    } catch (GanttException e) {
      throw new StructureRuntimeException(e);
    }
  }

  @NotNull
  public static ForestSpec getForestSpecUnsecured(long structureId) {
    return ForestSpec.structure(structureId).getUnsecured();
  }

  @NotNull
  public static ForestSpec getUnsecuredResourceForestSpec(long structureId, long ganttId) {
    // The resources skeleton query gets its parameters as a JSON object holding the structure's
    // forest spec, the insecure flag and the gantt id, and the resulting spec is made unsecured as
    // well.
    return ForestSpec.sQuery("com.almworks.structure.gantt:resources-skeleton-factory",
        JsonUtil.toJson(ImmutableMap.of(
            "forestSpec", ForestSpec.structure(structureId).toRest(),
            "insecure", true,
            "ganttId", ganttId
        ))
    ).getUnsecured();
  }

  @NotNull
  public static LongList getVisibleRows(@NotNull LongSizedIterable rows, @NotNull LongSet invisibleRows) {
    // With nothing hidden, a copy of all rows is returned, so the caller never shares storage with
    // the input.
    if (invisibleRows.isEmpty()) {
      return LongArray.copy(rows);
    }

    // The capacity is only an estimate; Math.max guards against hidden ids that are not among the
    // rows, e.g. 3 rows and 5 hidden ids give 0 instead of -2.
    LongArray visibleRows = new LongArray(Math.max(rows.size() - invisibleRows.size(), 0));
    for (LongIterator it : rows) {
      if (!invisibleRows.contains(it.value())) visibleRows.add(it.value());
    }
    return visibleRows;
  }

  @NotNull
  public static String longToString(@Nullable Long value) {
    // Pairs with stringToLong: null maps to "null" and back, any other value keeps its decimal
    // form.
    return value == null ? "null" : value.toString();
  }

  @Nullable
  public static Long stringToLong(@NotNull String value) {
    // A text that is neither "null" nor a decimal long makes Long.valueOf throw
    // NumberFormatException.
    return "null".equals(value) ? null : Long.valueOf(value);
  }

  public static boolean isCurrentUserOwnerOrGod(StructurePluginHelper pluginHelper, @Nullable ServerGanttPermissions permissions) {
    // Administrators count as owners of every gantt config.
    if (pluginHelper.isAdmin()) return true;
    String ownerKey = permissions == null ? null : permissions.getOwner();
    ApplicationUser user = StructureAuth.getUser();
    // With no owner recorded, any user allowed to create structures counts as owner; otherwise the
    // current user's key must match the owner key ignoring case, and an anonymous user fails that
    // match.
    return (StringUtils.isEmpty(ownerKey) && pluginHelper.isCreateStructureAllowed(user)) || user != null && user.getKey().equalsIgnoreCase(ownerKey);
  }

  private static boolean checkViewPermission(@Nullable ServerGanttPermissions permissions) {
    List<PermissionRule> rules = permissions == null ? null : permissions.getRules();
    // A null permissions object or null rule list grants no view access.
    if (rules == null) return false;
    // The rules are applied to the current user starting from NONE, and VIEW or any level that
    // includes it grants view access.
    PermissionLevel result = StructureUtil.applyPermissions(rules, StructureAuth.getUser(), null, null,
        PermissionLevel.NONE);
    return result.includes(PermissionLevel.VIEW);
  }

  public static GanttPermissionLevel getConfigCurrentUserPermission(@NotNull StructurePluginHelper pluginHelper, @Nullable ServerGanttPermissions permissions) {
    // The owner check runs first, so an owner gets EDIT even if the rules would give only VIEW.
    if (isCurrentUserOwnerOrGod(pluginHelper, permissions)) return GanttPermissionLevel.EDIT;
    if (checkViewPermission(permissions)) return GanttPermissionLevel.VIEW;
    return GanttPermissionLevel.NONE;
  }

  @NotNull
  public static <T> LongObjMap<T> filterLongKeys(@NotNull LongObjMap<T> map, @NotNull LongPredicate predicate) {
    // Builds a new map and leaves the input unchanged; an entry is kept only when the predicate
    // accepts its key.
    LongObjHppcOpenHashMap<T> res = new LongObjHppcOpenHashMap<>();
    map.forEach(it -> {
      if (predicate.test(it.left())) {
        res.put(it.left(), it.right());
      }
    });
    return res;
  }

  public static long getRowId(@NotNull Either<HiddenBar, GanttBar> bar) {
    // Hidden bars and visible bars both carry a row id, so each branch of the fold just reads it.
    return bar.fold(hidden -> hidden.getRowId(), ganttBar -> ganttBar.getRowId());
  }

  @Nullable
  public static ApplicationUser getStructureOwner(@NotNull StructureManager structureManager, long structureId) {
    try {
      // The structure is fetched with PermissionLevel.NONE, and a checked failure is rethrown as a
      // runtime exception.
      return structureManager.getStructure(structureId, PermissionLevel.NONE).getOwner();
    } catch (StructureException e) {
      throw new StructureRuntimeException(e);
    }
  }

  @Nullable
  public static String getStructureOwnerKey(@NotNull StructureManager structureManager, long structureId) {
    ApplicationUser owner = getStructureOwner(structureManager, structureId);
    return owner != null ? owner.getKey() : null;
  }

  @NotNull
  public static GanttException toGanttException(@NotNull Cache.LoadException e) {
    // When loading failed because of a GanttException, that cause is returned unchanged so callers
    // see the original error; any other failure is wrapped.
    Throwable cause = e.getCause();
    if (cause instanceof GanttException) {
      return (GanttException) cause;
    }
    return new GanttException(e);
  }

  /** The ids of {@code from} that are not in {@code removed} ({@code from} itself when nothing is removed). */
  @NotNull
  public static LongSet difference(@NotNull LongSet from, @NotNull LongSet removed) {
    // The result is sized for all of from; for example from {1, 2, 3} minus {2} gives {1, 3}.
    if (removed.isEmpty()) return from;
    WritableLongSet result = new LongOpenHashSet(from.size());
    for (LongIterator it = from.iterator(); it.hasNext(); ) {
      long id = it.next().value();
      if (!removed.contains(id)) result.add(id);
    }
    return result;
  }
}
