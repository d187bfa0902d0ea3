package com.almworks.structure.pages;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.commons.util.CommonUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PageUtils {
  public static final String PAGES_PLUGIN_KEY = "com.almworks.structure.pages";

  private static volatile String ourPagesVersion;

  /**
   * The lazy cache is racy but idempotent, like the main plug-in's version lookup.
   */
  @Nullable
  public static String getPagesVersion() {
    // A single volatile read goes into a local. A null lookup is not cached, so every call tries
    // again; racing threads may both look up, storing the same value.
    String r = ourPagesVersion;
    if (r == null)
      ourPagesVersion = r = CommonUtil.getPluginVersion(PAGES_PLUGIN_KEY);
    return r;
  }

  /**
   * The page's title in quotes when the page manager knows the page, else its id.
   */
  @NotNull
  public static String describePage(@NotNull ConfluencePageId page, @NotNull PageManager pageManager, @NotNull StructurePluginHelper helper) {
    ConfluencePageInfo info = pageManager.getPageInfo(page);
    // A null title falls back to the id text; an empty title still gives two quotes.
    if (info != null && info.getTitle() != null)
      return "'" + info.getTitle() + "'";
    return helper.getI18n().getText("s.ext.it.page.desc.id", String.valueOf(page.getPageId()));
  }
}
