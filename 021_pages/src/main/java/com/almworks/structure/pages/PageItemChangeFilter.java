package com.almworks.structure.pages;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.generator.ItemChangeFilter;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;

/**
 * A generated forest goes out of date when a page whose children it shows has changed.
 */
public class PageItemChangeFilter implements ItemChangeFilter {
  /**
   * Compound ids of the pages extended in the generation; filled while the generation runs.
   */
  private final LongSet myPages;

  public PageItemChangeFilter(@NotNull LongSet pages) {
    // The set is kept, not copied, so pages added during the generation are seen by accept.
    myPages = pages;
  }

  @Override
  public boolean accept(@NotNull Iterable<ItemIdentity> itemIds, @NotNull StructureGenerator.ItemChangeFilterContext context) {
    for (ItemIdentity itemId : itemIds) {
      long page = ConfluencePageId.getPageCompoundId(itemId);
      // An identity that gives compound id 0 is skipped. One matching page is enough to report the
      // whole batch as changed.
      if (page != 0 && myPages.contains(page)) return true;
    }
    return false;
  }
}
