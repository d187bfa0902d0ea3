package com.almworks.jira.structure.api.view;

import com.almworks.jira.structure.api.settings.StructurePage;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The views associated with a structure (or the default ones): for each view, the pages whose menu offers it
 * and the pages where it is the default view. Settings that are not defined (no view list at all) mean "use the
 * global defaults"; defined settings may hold no views. Immutable; see {@link Builder}.
 */
public final class ViewSettings {
  public static final Set<StructurePage> ALL_PAGES = Collections.unmodifiableSet(EnumSet.allOf(StructurePage.class));
  public static final Set<StructurePage> NO_PAGES = Collections.unmodifiableSet(EnumSet.noneOf(StructurePage.class));
  /** Pages that open with a default view. */
  public static final Set<StructurePage> PAGES_WITH_DEFAULT_VIEW = ALL_PAGES;
  /**
   * The list is null, so these settings are undefined (isDefined is false); they are not "defined
   * with no views".
   */
  public static final ViewSettings EMPTY_SETTINGS = new ViewSettings(null);

  @Nullable
  private final List<AssociatedView> myViews;

  private ViewSettings(@Nullable List<AssociatedView> views) {
    // The list is wrapped, not copied; build() passes a fresh list that nothing else holds.
    myViews = views == null ? null : Collections.unmodifiableList(views);
  }

  @NotNull
  public List<AssociatedView> getViews() {
    return getAssociatedViews();
  }

  @NotNull
  public List<AssociatedView> getAssociatedViews() {
    // Undefined settings read as an empty list here, so only isDefined tells them apart from
    // defined settings with no views.
    return myViews == null ? Collections.emptyList() : myViews;
  }

  @Nullable
  public AssociatedView getView(long viewId) {
    for (AssociatedView view : getAssociatedViews()) {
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
    // The first view in list order that has the page among its defaults wins. addView keeps one
    // per page, but lists given through setViews may hold more.
    for (AssociatedView view : getAssociatedViews()) {
      if (view.isDefault(page)) return view.getViewId();
    }
    return null;
  }

  public boolean isDefined() {
    return myViews != null;
  }

  @Override
  public boolean equals(Object o) {
    // Undefined settings (null list) and defined settings with no views (empty list) are not
    // equal.
    return this == o || o instanceof ViewSettings && Objects.equals(myViews, ((ViewSettings) o).myViews);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myViews);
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

    /** A null page stands for no page and is left out. */
    private static Set<StructurePage> pages(@Nullable Collection<StructurePage> pages) {
      // Empty input, or input holding only nulls, gives the shared NO_PAGES. The result is
      // unmodifiable either way.
      if (pages == null || pages.isEmpty()) return NO_PAGES;
      Set<StructurePage> set = EnumSet.noneOf(StructurePage.class);
      for (StructurePage page : pages) if (page != null) set.add(page);
      return set.isEmpty() ? NO_PAGES : Collections.unmodifiableSet(set);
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

    /** A view's entry as stored (JSON): page sets that are null mean no pages. */
    public static final class Builder {
      private long myViewId;
      @Nullable
      private Set<StructurePage> myMenuPages;
      @Nullable
      private Set<StructurePage> myDefaultPages;

      public Builder() {
      }

      public Builder(@NotNull AssociatedView view) {
        myViewId = view.getViewId();
        // Page sets are copied into mutable PageSets so that addView can strip pages from another
        // view's defaults in place. Removing from the unmodifiable sets of AssociatedView would
        // throw.
        myMenuPages = copy(view.getMenuPages());
        myDefaultPages = copy(view.getDefaultPages());
      }

      @Nullable
      private static Set<StructurePage> copy(@Nullable Collection<StructurePage> pages) {
        if (pages == null) return null;
        Set<StructurePage> set = new PageSet();
        set.addAll(pages);
        return set;
      }

      /** Pages in their order; a null page stands for no page: adding it changes nothing. */
      private static final class PageSet extends AbstractSet<StructurePage> {
        private final Set<StructurePage> myPages = EnumSet.noneOf(StructurePage.class);

        @Override
        public boolean add(StructurePage page) {
          // A null page is dropped and reported as no change; EnumSet itself would throw on null.
          return page != null && myPages.add(page);
        }

        @Override
        public boolean remove(Object page) {
          // AbstractSet.removeAll uses either this method or the iterator's remove, depending on
          // the sizes, so both must reach myPages.
          return myPages.remove(page);
        }

        @Override
        public Iterator<StructurePage> iterator() {
          return myPages.iterator();
        }

        @Override
        public int size() {
          return myPages.size();
        }
      }

      public long getViewId() {
        return myViewId;
      }

      public void setViewId(long viewId) {
        myViewId = viewId;
      }

      @Nullable
      public Set<StructurePage> getMenuPages() {
        return myMenuPages;
      }

      public void setMenuPages(@Nullable Set<StructurePage> menuPages) {
        myMenuPages = copy(menuPages);
      }

      @Nullable
      public Set<StructurePage> getDefaultPages() {
        return myDefaultPages;
      }

      public void setDefaultPages(@Nullable Set<StructurePage> defaultPages) {
        myDefaultPages = copy(defaultPages);
      }

      @NotNull
      public AssociatedView build() {
        // Null page sets become NO_PAGES here.
        return new AssociatedView(myViewId, myMenuPages, myDefaultPages);
      }

      @Override
      public String toString() {
        return myViewId + " menu " + myMenuPages + " default " + myDefaultPages;
      }
    }
  }

  /** Settings as stored (JSON): a null view list means undefined settings. */
  public static final class Builder {
    @Nullable
    private List<AssociatedView.Builder> myViews;

    public Builder() {
    }

    public Builder(@Nullable ViewSettings settings) {
      if (settings != null && settings.isDefined()) {
        makeDefined();
        for (AssociatedView view : settings.getAssociatedViews()) myViews.add(new AssociatedView.Builder(view));
      }
    }

    @Nullable
    public List<AssociatedView.Builder> getViews() {
      return myViews;
    }

    public Builder setViews(@Nullable List<AssociatedView.Builder> views) {
      // The list is copied, but the view builders in it are shared with the caller.
      myViews = views == null ? null : new ArrayList<>(views);
      return this;
    }

    /** Makes the settings defined (with no views yet) if they are not. */
    public Builder makeDefined() {
      if (myViews == null) myViews = new ArrayList<>();
      return this;
    }

    /**
     * Adds the view (or moves it, if it is there) at the index (-1 for the end). Null menu pages mean all pages,
     * null default pages mean none. A page that gets this view as its default is taken off the other views' defaults.
     */
    public Builder addView(int index, long viewId, @Nullable Collection<StructurePage> menuPages, @Nullable Collection<StructurePage> defaultPages) {
      Collection<StructurePage> menu = menuPages == null ? ALL_PAGES : menuPages;
      Collection<StructurePage> defaults = defaultPages == null ? NO_PAGES : defaultPages;
      // The old entry is removed first so that a moved view is not listed twice. The index then
      // counts positions without it, and the loop below never edits the old entry.
      removeView(viewId);
      makeDefined();
      // Each page keeps at most one default view: any page in the new view's defaults is taken off
      // the other views' defaults. Entries whose default set is null are skipped.
      for (AssociatedView.Builder other : myViews) {
        Set<StructurePage> otherDefaults = other.getDefaultPages();
        if (otherDefaults != null && !Collections.disjoint(otherDefaults, defaults)) {
          otherDefaults.removeAll(defaults);
        }
      }
      // Going through AssociatedView drops null pages; the Builder then holds mutable PageSet
      // copies.
      AssociatedView.Builder view = new AssociatedView.Builder(new AssociatedView(viewId, menu, defaults));
      // An index past the end, or a negative one, appends instead of throwing.
      if (index < 0 || index > myViews.size()) myViews.add(view);
      else myViews.add(index, view);
      return this;
    }

    /** Adds the view to the end; as the default view (and on the menu) of all pages if asked, else on no page. */
    public Builder addView(long viewId, boolean makeDefault) {
      // With makeDefault, the view is on the menu and is the default on every page, and every
      // other view loses its defaults.
      return addView(-1, viewId, makeDefault ? ALL_PAGES : NO_PAGES, makeDefault ? PAGES_WITH_DEFAULT_VIEW : NO_PAGES);
    }

    public Builder removeView(long viewId) {
      if (myViews != null) myViews.removeIf(v -> v.getViewId() == viewId);
      return this;
    }

    @JsonIgnore
    public boolean isValid() {
      return true;
    }

    @NotNull
    public ViewSettings build() {
      // A builder that was never made defined yields EMPTY_SETTINGS, so undefined settings stay
      // undefined through a Builder round trip.
      if (myViews == null) return EMPTY_SETTINGS;
      List<AssociatedView> views = new ArrayList<>(myViews.size());
      for (AssociatedView.Builder view : myViews) views.add(view.build());
      return new ViewSettings(views);
    }

    @Override
    public String toString() {
      return "ViewSettings.Builder" + myViews;
    }
  }
}
