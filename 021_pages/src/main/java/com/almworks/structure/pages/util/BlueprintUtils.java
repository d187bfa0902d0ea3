package com.almworks.structure.pages.util;

import com.almworks.jira.structure.api.util.MapObject;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the web items of Confluence's create dialog (one per blank page, template or blueprint of a space).
 */
public class BlueprintUtils {
  public static final String BLANK_PAGE_ID = "00000000-0000-0000-0000-000000000000";
  private static final String BLANK_PAGE_ITEM = ":create-blank-page";
  private static final String BLOG_POST_ITEM = ":create-blog-post";

  /**
   * The blank page item: the all-zero blueprint id, or the create-dialog's blank page module.
   */
  public static boolean isBlankPage(@NotNull MapObject item) {
    // Either mark is enough; the blueprint id is checked first.
    return BLANK_PAGE_ID.equals(item.getString("contentBlueprintId"))
      || StringUtils.endsWith(item.getString("itemModuleCompleteKey"), BLANK_PAGE_ITEM);
  }

  /**
   * A blueprint whose page can be made without the create dialog: it makes a page (not a space or a blog post)
   * and asks nothing in a wizard, since a page is created with no wizard data.
   */
  public static boolean isBlueprintSupported(@NotNull MapObject item) {
    // Blog posts and space blueprints are turned away before the wizard is looked at.
    if (StringUtils.endsWith(item.getString("itemModuleCompleteKey"), BLOG_POST_ITEM)) return false;
    // Compared ignoring case.
    if ("space".equalsIgnoreCase(item.getString("createResult"))) return false;
    // One wizard page is enough to exclude it.
    return item.traverse("wizard").getObjectList("pages").isEmpty();
  }
}
