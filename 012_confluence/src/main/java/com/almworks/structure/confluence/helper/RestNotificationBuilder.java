/*
 * Accumulates page, space and user changes from many notifications into one RestNotification. Page
 * ids go into LongSetBuilders and strings into insertion-ordered sets, so duplicates collapse.
 * build() turns empty collections into null, which NotificationSender relies on to detect an empty
 * notification. mergeValues folds an already built RestNotification into the builder, so a backlog
 * can be combined with new changes before the next build.
 */
package com.almworks.structure.confluence.helper;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongSetBuilder;
import com.almworks.structure.confluence.helper.rest.data.RestNotification;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestNotificationBuilder {

  private final LongSetBuilder myPagesChanged;
  private final LongSetBuilder myPagesVisibilityChanged;
  private Set<String> mySpacesVisibilityChanged;
  private Set<String> myUsersChanged;
  private Set<String> mySpacesChanged;
  private boolean myIsAllVisibilitiesChanged;
  private boolean myIsAllSpacesChanged;

  public RestNotificationBuilder(int nNotifications) {
    myPagesChanged = longSetBuilder(nNotifications);
    myPagesVisibilityChanged = longSetBuilder(nNotifications);
    mySpacesChanged = new LinkedHashSet<String>();
    mySpacesVisibilityChanged = new LinkedHashSet<String>();
    myUsersChanged = new LinkedHashSet<String>();
    myIsAllVisibilitiesChanged = false;
    myIsAllSpacesChanged = false;
  }

  /**
   * Estimates under 16 get a fixed capacity of 16; for example a single notification still gets
   * 16, while 100 uses the library default.
   */
  private static LongSetBuilder longSetBuilder(int sizeUpperEstimate) {
    return sizeUpperEstimate < 16 ? new LongSetBuilder(16) : new LongSetBuilder();
  }

  public void addPageChanged(long pageId) {
    myPagesChanged.add(pageId);
  }

  public void addPageVisibilityChanged(long pageId) {
    myPagesVisibilityChanged.add(pageId);
  }

  public void addSpaceChanged(@NotNull String spaceKey) {
    mySpacesChanged.add(spaceKey);
  }

  public void addSpaceVisibilityChanged(@NotNull String spaceKey) {
    mySpacesVisibilityChanged.add(spaceKey);
  }

  /**
   * A null user key is recorded as an empty string rather than skipped, so it still makes the
   * notification non-empty.
   */
  public void addUserChanged(@Nullable String userKey) {
    myUsersChanged.add(userKey == null ? "" : userKey);
  }

  /**
   * The all-changed flags only ever go from false to true; mergeValues can only OR more in.
   */
  public void addAllVisibilitiesChanged() {
    myIsAllVisibilitiesChanged = true;
  }

  public void addAllSpacesChanged() {
    myIsAllSpacesChanged = true;
  }

  /**
   * Can be called after mergeValues to produce the combined notification; the page arrays come
   * from the committed contents of the LongSetBuilders.
   */
  public RestNotification build() {
    RestNotification dest = new RestNotification();
    dest.pagesChanged = toArray(myPagesChanged);
    dest.pagesVisibilityChanged = toArray(myPagesVisibilityChanged);
    dest.spacesChanged = toArray(mySpacesChanged);
    dest.spacesVisibilityChanged = toArray(mySpacesVisibilityChanged);
    dest.usersChanged = toArray(myUsersChanged);
    dest.isAllVisibilitiesChanged = myIsAllVisibilitiesChanged;
    dest.isAllSpacesChanged = myIsAllSpacesChanged;
    return dest;
  }

  @Nullable
  private static long[] toArray(LongSetBuilder builder) {
    return builder.isEmpty() ? null : builder.commitToArray().toNativeArray();
  }

  private static String[] toArray(Set<String> set) {
    return set.isEmpty() ? null : set.toArray(new String[0]);
  }

  public RestNotificationBuilder mergeValues(RestNotification src) {
    // Merging from a sorted collection expects the src page arrays to be sorted;
    // NotificationSender passes only results of build() here.
    myPagesChanged.mergeFromSortedCollection(new LongArray(src.pagesChanged));
    myPagesVisibilityChanged.mergeFromSortedCollection(new LongArray(src.pagesVisibilityChanged));
    // The string sets are replaced by merged copies rather than changed in place; the builder's
    // values keep their order and the src values are appended after them.
    mySpacesChanged = mergeSetValues(mySpacesChanged, src.spacesChanged);
    mySpacesVisibilityChanged = mergeSetValues(mySpacesVisibilityChanged, src.spacesVisibilityChanged);
    myUsersChanged = mergeSetValues(myUsersChanged, src.usersChanged);
    myIsAllVisibilitiesChanged |= src.isAllVisibilitiesChanged;
    myIsAllSpacesChanged |= src.isAllSpacesChanged;
    return this;
  }

  private Set<String> mergeSetValues(Set<String> source, String[] newValues) {
    Set<String> merged = new LinkedHashSet<String>(source);
    Collections.addAll(merged, nnarr(newValues));
    return merged;
  }

  private static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * Lets a null array from build() be merged as an empty one.
   */
  private static String[] nnarr(String[] arr) {
    return arr == null ? EMPTY_STRING_ARRAY : arr;
  }

}
