/*
 * Keeps each user's recent structure ids as a space-separated string under one key in that user's
 * settings. markStructureRecent rewrites the string with the given id moved to the front. The read
 * methods parse the string back, skipping malformed tokens, then filter the ids by archive state
 * and view permission. Env.getMaxRecents caps the list length, and a cap of 0 turns both writing
 * and reading off; setEnv swaps in another Env.
 */
package com.almworks.jira.structure.structure.recent;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.almworks.structure.commons.compatibility.UserSettingsAccessor;
import com.almworks.structure.commons.compatibility.UserSettingsBuilderAccessor;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.usersettings.UserSettings;
import com.atlassian.sal.api.usersettings.UserSettingsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserSettingsBasedRecentsManager implements StructureRecentsManager {
  private static final String RECENTS_KEY = "almworks.jira.structure.recents";
  private final UserSettingsService mySettingsService;
  private final StructureManagerInternals myStructureManager;
  private Env myEnv = new Env.ProductionEnv();

  public UserSettingsBasedRecentsManager(UserSettingsService settingsService, StructureManagerInternals structureManager) {
    mySettingsService = settingsService;
    myStructureManager = structureManager;
  }

  public void setEnv(Env env) {
    myEnv = env;
  }

  @Override
  public void markStructureRecent(@Nullable ApplicationUser user, @NotNull Long structureId) {
    int max = myEnv.getMaxRecents();
    // An anonymous user has no settings to write to, so nothing is stored.
    if (max == 0 || user == null) return;

    UserKey userKey = new UserKey(user.getKey());
    mySettingsService.updateUserSettings(
      userKey,
      builder -> {
        UserSettingsBuilderAccessor accessor = new UserSettingsBuilderAccessor(builder);
        // A stored value that is absent or not a String is treated as an empty list.
        Object currentValue = builder.getKeys().contains(RECENTS_KEY) ? accessor.get(RECENTS_KEY) : null;
        List<Long> recents = (currentValue instanceof String) ? parseRecents((String) currentValue) : Collections.emptyList();
        recents = new ArrayList<>(recents.size() > max ? recents.subList(0, max) : recents);
        // structureId is a Long, so this removes by value, not by index; any earlier copy of the
        // id is dropped, and the id then appears once, at the front.
        recents.remove(structureId);
        recents.add(0, structureId);
        String value = composeRecents(recents);
        return builder.put(RECENTS_KEY, value).build();
      });
  }

  @Override
  @NotNull
  public List<Structure> getRecentStructures(@Nullable ApplicationUser user) {
    if (user == null) return Collections.emptyList();

    List<Long> list = getRecentIds(user);
    List<Structure> structures = new ArrayList<>(list.size());
    // Ids the user cannot view throw StructureException and are skipped, as are archived
    // structures; the result keeps the stored order, most recent first.
    for (long structureId : list) {
      try {
        Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
        if (!structure.isArchived()) structures.add(structure);
      } catch (StructureException e) {
        // ignore no access
      }
    }
    return structures;
  }

  @Override
  @Nullable
  public Long getMostRecentAccessibleStructureId(@Nullable ApplicationUser user) {
    List<Long> recents = getRecentIds(user);
    for (long recent : recents) {
      // The archive check runs first without any permission check, then VIEW permission is tested.
      // The first qualifying id in recency order wins; null is returned when none qualifies,
      // including for a null user.
      if (!myStructureManager.isArchivedNoAccessCheck(recent) && myStructureManager.getStructurePermission(recent, user).includes(PermissionLevel.VIEW)) {
        return recent;
      }
    }
    return null;
  }

  private List<Long> getRecentIds(@Nullable ApplicationUser user) {
    if (user == null) return Collections.emptyList();

    UserSettings settings = mySettingsService.getUserSettings(new UserKey(user.getKey()));
    if (settings == null) return Collections.emptyList();

    UserSettingsAccessor settingsAccessor = new UserSettingsAccessor(settings);
    // A missing key reads as the empty string, which yields an empty list.
    String recents = settingsAccessor.getString(RECENTS_KEY, "");
    return parseRecents(recents);
  }

  @NotNull
  private List<Long> parseRecents(String recents) {
    int max = myEnv.getMaxRecents();
    if (max == 0) return Collections.emptyList();

    // With no separator given, StringUtils.split breaks on whitespace and drops empty tokens. Only
    // the first max tokens are parsed, so a malformed token among them shortens the result rather
    // than letting a later id in.
    String[] ids = StringUtils.split(recents);
    int size = Math.min(max, ids.length);
    List<Long> list = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      try {
        list.add(Long.parseLong(ids[i]));
      } catch (NumberFormatException e) {
        // ignore malformed records
      }
    }
    return list;
  }

  private String composeRecents(List<Long> recents) {
    return StringUtils.join(recents, ' ');
  }

  public interface Env {
    int getMaxRecents();

    class ProductionEnv implements Env {
      private static final int DEFAULT_MAX_RECENTS = 10;
      /**
       * The cap comes from a dark feature with a default of 10, is resolved lazily on first use,
       * and any negative value is clamped to 0.
       */
      private final StrongLazyReference<Integer> myMaxRecents = StrongLazyReference.create(() ->
        Math.max(0, DarkFeatures.getInteger("almworks.attributes.dev.recents.max", DEFAULT_MAX_RECENTS)));

      @Override
      public int getMaxRecents() {
        return myMaxRecents.get();
      }
    }
  }
}
