/*
 * Defines a closed set of change notifications, each of which can add itself to a
 * RestNotificationBuilder. Because the base constructor is private, only the nested classes here
 * can extend it. Each subclass stores at most one page ID, space key or user key, and addTo
 * forwards it to the matching builder method. toString gives a short label naming the kind and its
 * ID.
 */
package com.almworks.structure.confluence.helper;

import com.atlassian.confluence.pages.Page;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Notification {
  /**
   * The private constructor limits subclasses to the nested classes below.
   */
  private Notification() {}

  /**
   * Lets a caller feed any notification to the builder without knowing its concrete type.
   */
  public abstract void addTo(RestNotificationBuilder builder);

  public static class PageChanged extends Notification {
    private final long myPageId;

    public PageChanged(long pageId) {
      super();
      myPageId = pageId;
    }

    /**
     * Only the page ID is kept; the Page object is not retained.
     */
    public PageChanged(Page page) {
      this(page.getId());
    }

    @Override
    public void addTo(RestNotificationBuilder builder) {
      builder.addPageChanged(myPageId);
    }

    @Override
    public String toString() {
      return "PageChanged " + myPageId;
    }
  }

  public static class PageVisibilityChanged extends Notification {
    private final long myPageId;

    public PageVisibilityChanged(long pageId) {
      super();
      myPageId = pageId;
    }

    @Override
    public void addTo(RestNotificationBuilder builder) {
      builder.addPageVisibilityChanged(myPageId);
    }

    @Override
    public String toString() {
      return "PageVisibilityChanged " + myPageId;
    }
  }

  public static class SpaceChanged extends Notification {
    private final String mySpaceKey;

    /**
     * The key must be non-null.
     */
    public SpaceChanged(@NotNull String spaceKey) {
      super();
      mySpaceKey = spaceKey;
    }

    @Override
    public void addTo(RestNotificationBuilder builder) {
      builder.addSpaceChanged(mySpaceKey);
    }

    @Override
    public String toString() {
      return "SpaceChanged " + mySpaceKey;
    }
  }

  public static class SpaceVisibilityChanged extends Notification {
    private final String mySpaceKey;

    public SpaceVisibilityChanged(@NotNull String spaceKey) {
      super();
      mySpaceKey = spaceKey;
    }

    @Override
    public void addTo(RestNotificationBuilder builder) {
      builder.addSpaceVisibilityChanged(mySpaceKey);
    }

    @Override
    public String toString() {
      return "SpaceVisibilityChanged " + mySpaceKey;
    }
  }

  public static class UserPermissionsChanged extends Notification {
    private final String myUserKey;

    /**
     * The key may be null and is passed to the builder as is.
     */
    public UserPermissionsChanged(@Nullable String userKey) {
      super();
      myUserKey = userKey;
    }

    @Override
    public void addTo(RestNotificationBuilder builder) {
      builder.addUserChanged(myUserKey);
    }

    @Override
    public String toString() {
      return "UserPermissionsChanged " + myUserKey;
    }
  }

  public static class AllVisibilitiesChanged extends Notification {
    /**
     * Carries no data: it tells the builder that every visibility may have changed.
     */
    public AllVisibilitiesChanged() {
      super();
    }

    @Override
    public void addTo(RestNotificationBuilder builder) {
      builder.addAllVisibilitiesChanged();
    }

    @Override
    public String toString() {
      return "AllVisibilitiesChanged";
    }
  }

  public static class AllSpacesChanged extends Notification {
    /**
     * Carries no data: it marks every space as changed.
     */
    public AllSpacesChanged() {
      super();
    }

    @Override
    public void addTo(RestNotificationBuilder builder) {
      builder.addAllSpacesChanged();
    }

    @Override
    public String toString() {
      return "AllSpacesChanged";
    }
  }
}
