/*
 * Returns the entity ids in a user's history of a given type and caches the result for each type
 * and user pair through a CachedFunction. A lookup builds a RecentsKey from the type name and the
 * user key. On a cache miss, load turns these back into a type and a user and reads the history
 * manager. The clear methods drop all cached entries or only those of one user.
 */
package com.almworks.jira.structure.optionsource;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class RecentsSearchService implements CachingComponent {
  private final UserHistoryManager myUserHistoryManager;

  private final UserManager myUserManager;

  private final OptionSourceTools.CachedFunction<RecentsKey, Set<String>> myCachedFunction;

  public RecentsSearchService(UserHistoryManager userHistoryManager, UserManager userManager,
                              OptionSourceTools optionSourceTools) {
    myUserHistoryManager = userHistoryManager;
    myUserManager = userManager;
    myCachedFunction = optionSourceTools.createCachedFunction(RecentsSearchService.class, this::load);
  }

  /**
   * Maps each id to an object with the given function and drops ids that map to null.
   */
  public <T> Collection<T> getRecents(UserHistoryItem.Type type, ApplicationUser user, Function<String, T> function) {
    return getRecents(type, user).stream().map(function).filter(Objects::nonNull).collect(Collectors.toList());
  }

  public <T> Set<String> getRecents(UserHistoryItem.Type type, ApplicationUser user) {
    // A null type or user returns an empty set at once, without touching the cache.
    if (type == null || user == null) return Collections.emptySet();
    // An empty set is also returned when loading fails.
    return myCachedFunction.getOrDefault(new RecentsKey(type.getName(), user.getKey()), Collections.emptySet());
  }

  private Set<String> load(RecentsKey key) {
    UserHistoryItem.Type type = UserHistoryItem.Type.getInstance(key.myKeyName);
    ApplicationUser user = myUserManager.getUserByKey(key.myUserKey);
    if (user != null && type != null) {
      List<UserHistoryItem> history = myUserHistoryManager.getHistory(type, user);
      // The LinkedHashSet keeps ids in the order the history manager returns them and drops
      // repeated ids.
      return history.stream().map(UserHistoryItem::getEntityId).collect(Collectors.toCollection(LinkedHashSet::new));
    } else {
      return Collections.emptySet();
    }
  }

  @Override
  public void clearCaches() {
    myCachedFunction.clearCaches();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // Only entries whose key holds this user's key are invalidated.
    myCachedFunction.clearCaches(key -> user.getKey().equals(key.myUserKey));
  }

  /**
   * Holds the type name and the user key as strings. equals and hashCode use both, so equal pairs
   * reach the same cache entry.
   */
  public static class RecentsKey {
    private final String myKeyName;
    private final String myUserKey;

    public RecentsKey(String keyName, String userKey) {
      myKeyName = keyName;
      myUserKey = userKey;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      RecentsKey that = (RecentsKey) o;
      return Objects.equals(myKeyName, that.myKeyName) &&
              Objects.equals(myUserKey, that.myUserKey);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myKeyName, myUserKey);
    }

    @Override
    public String toString() {
      return "RecentsKey{" +
              "myKeyName='" + myKeyName + '\'' +
              ", myUserKey='" + myUserKey + '\'' +
              '}';
    }
  }

}
