package com.almworks.structure.pages;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongList;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pages of the integrated Confluence instances, read and changed over their application links.
 */
public interface PageManager {
  /**
   * Whether the user may see the page in Confluence.
   */
  boolean checkVisibility(@NotNull ConfluencePageId page, @Nullable ApplicationUser user);

  /**
   * Reports (as compound ids) the pages that the user may not see; overrideSecurity lets everything pass.
   */
  void filterInaccessiblePages(@NotNull List<ConfluencePageId> pages, @Nullable ApplicationUser user, boolean overrideSecurity,
    @NotNull LongCollector inaccessible);

  /**
   * Null when the page is unknown or Confluence cannot be reached.
   */
  @Nullable
  ConfluencePageInfo getPageInfo(@NotNull ConfluencePageId page);

  /**
   * Creates a page in the space, under the parent page if given, blank or from the content (blueprint or template)
   * of the given type.
   */
  @NotNull
  ConfluencePageId createPage(int confluenceId, @NotNull String spaceKey, @Nullable String parentId, @NotNull String title,
    @Nullable String contentId, @Nullable String contentType) throws ConfluenceConnectionException;

  /**
   * False when Confluence did not take the new title.
   */
  boolean updateTitle(@NotNull ConfluencePageId page, @NotNull String title) throws ConfluenceConnectionException;

  /**
   * Moves the page under the new parent (top level of the target space when null), after or before a sibling.
   */
  void movePage(@NotNull ConfluencePageId page, @Nullable ConfluencePageId under, @Nullable ConfluencePageId after,
    @Nullable ConfluencePageId before, @Nullable ConfluencePageId oldUnder, @Nullable String targetSpaceKey)
    throws ConfluenceConnectionException;

  /**
   * The ids of the pages that match the CQL query and that the user may see, in Confluence's order, at most limit.
   */
  @NotNull
  LongList findPages(int confluenceId, @NotNull String cql, int limit) throws ConfluenceConnectionException;

  /**
   * The ids of the pages the user has recently seen in Confluence, the latest first, at most limit.
   */
  @NotNull
  LongList getRecentlyViewedPages(int confluenceId, int limit) throws ConfluenceConnectionException;
}
