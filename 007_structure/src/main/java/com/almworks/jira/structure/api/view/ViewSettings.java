package com.almworks.jira.structure.api.view;

import com.almworks.jira.structure.api.settings.StructurePage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The views associated with a structure (or the default ones): for each view, the pages whose menu offers it
 * and the pages where it is the default view. Immutable; see {@link Builder}.
 */
public final class ViewSettings {
  public static final Set<StructurePage> ALL_PAGES = Collections.unmodifiableSet(EnumSet.allOf(StructurePage.class));
  public static final Set<StructurePage> NO_PAGES = Collections.unmodifiableSet(EnumSet.noneOf(StructurePage.class));
  /** Pages that open with a default view. */
  public static final Set<StructurePage> PAGES_WITH_DEFAULT_VIEW = ALL_PAGES;
  public static final ViewSettings EMPTY_SETTINGS = new ViewSettings(Collections.emptyList());

  @NotNull
  private final List<AssociatedView> myViews;

  private ViewSettings(@NotNull List<AssociatedView> views) {
    myViews = Collections.unmodifiableList(views);
  }

  @NotNull
  public List<AssociatedView> getViews() {
    return myViews;
  }

  @NotNull
  public List<AssociatedView> getAssociatedViews() {
    return myViews;
  }

  @Nullable
  public AssociatedView getView(long viewId) {
    for (AssociatedView view : myViews) {
      if (view.getViewId() == viewId) return view;
    }
    return null;
  }

  public boolean hasView(long viewId) {
    return getView(viewId) != null;
  }

  /** The view that opens by default on the page, or null. */
  @Nullable
  public Long getDefaultViewForPage(@Nullable StructurePage page) {
    for (AssociatedView view : myViews) {
      if (view.isDefault(page)) return view.getViewId();
    }
    return null;
  }

  public boolean isDefined() {
    return !myViews.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof ViewSettings && myViews.equals(((ViewSettings) o).myViews);
  }

  @Override
  public int hashCode() {
    return myViews.hashCode();
  }

  @Override
  public String toString() {
    return "ViewSettings" + myViews;
  }

  /** A view with the pages it is offered on and the pages where it is the default. */
  public static final class AssociatedView {
    private final long myViewId;
    @NotNull
    private final Set<StructurePage> myMenuPages;
    @NotNull
    private final Set<StructurePage> myDefaultPages;

    public AssociatedView(long viewId, @Nullable Collection<StructurePage> menuPages, @Nullable Collection<StructurePage> defaultPages) {
      myViewId = viewId;
      myMenuPages = pages(menuPages);
      myDefaultPages = pages(defaultPages);
    }

    private static Set<StructurePage> pages(@Nullable Collection<StructurePage> pages) {
      return pages == null || pages.isEmpty() ? NO_PAGES : Collections.unmodifiableSet(EnumSet.copyOf(pages));
    }

    public long getViewId() {
      return myViewId;
    }

    @NotNull
    public Set<StructurePage> getMenuPages() {
      return myMenuPages;
    }

    @NotNull
    public Set<StructurePage> getDefaultPages() {
      return myDefaultPages;
    }

    public boolean isOnMenu(@Nullable StructurePage page) {
      return page != null && myMenuPages.contains(page);
    }

    public boolean isDefault(@Nullable StructurePage page) {
      return page != null && myDefaultPages.contains(page);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof AssociatedView)) return false;
      AssociatedView that = (AssociatedView) o;
      return myViewId == that.myViewId && myMenuPages.equals(that.myMenuPages) && myDefaultPages.equals(that.myDefaultPages);
    }

    @Override
    public int hashCode() {
      return Long.hashCode(myViewId) * 31 + myMenuPages.hashCode() * 7 + myDefaultPages.hashCode();
    }

    @Override
    public String toString() {
      return myViewId + " menu " + myMenuPages + " default " + myDefaultPages;
    }
  }

  public static final class Builder {
    private final List<AssociatedView> myViews = new ArrayList<>();

    public Builder() {
    }

    public Builder(@Nullable ViewSettings settings) {
      if (settings != null) myViews.addAll(settings.myViews);
    }

    @NotNull
    public List<AssociatedView> getViews() {
      return myViews;
    }

    public Builder setViews(@Nullable List<AssociatedView> views) {
      myViews.clear();
      if (views != null) myViews.addAll(views);
      return this;
    }

    /**
     * Adds the view (or moves it, if it is there) at the index (-1 for the end). Null page sets mean all pages.
     * A page that gets this view as its default is taken off the other views' defaults.
     */
    public Builder addView(int index, long viewId, @Nullable Collection<StructurePage> menuPages, @Nullable Collection<StructurePage> defaultPages) {
      Collection<StructurePage> menu = menuPages == null ? ALL_PAGES : menuPages;
      Collection<StructurePage> defaults = defaultPages == null ? ALL_PAGES : defaultPages;
      removeView(viewId);
      for (int i = 0; i < myViews.size(); i++) {
        AssociatedView other = myViews.get(i);
        if (!Collections.disjoint(other.getDefaultPages(), defaults)) {
          Set<StructurePage> rest = EnumSet.noneOf(StructurePage.class);
          rest.addAll(other.getDefaultPages());
          rest.removeAll(defaults);
          myViews.set(i, new AssociatedView(other.getViewId(), other.getMenuPages(), rest));
        }
      }
      AssociatedView view = new AssociatedView(viewId, menu, defaults);
      if (index < 0 || index > myViews.size()) myViews.add(view);
      else myViews.add(index, view);
      return this;
    }

    /** Adds the view to the menus of all pages, as the default of all pages if asked. */
    public Builder addView(long viewId, boolean makeDefault) {
      return addView(-1, viewId, ALL_PAGES, makeDefault ? ALL_PAGES : NO_PAGES);
    }

    public Builder removeView(long viewId) {
      myViews.removeIf(v -> v.getViewId() == viewId);
      return this;
    }

    @JsonIgnore
    public boolean isValid() {
      return true;
    }

    @NotNull
    public ViewSettings build() {
      return myViews.isEmpty() ? EMPTY_SETTINGS : new ViewSettings(new ArrayList<>(myViews));
    }
  }
}
