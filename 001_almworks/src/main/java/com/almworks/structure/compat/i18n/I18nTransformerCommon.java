package com.almworks.structure.compat.i18n;

import com.atlassian.plugin.servlet.DownloadableResource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The part of the i18n web-resource transformer that does not depend on the host version; the J9
 * and J10 transformers hand their URL builder and query values to it.
 */
public interface I18nTransformerCommon {
  /**
   * Adds the locale and i18n prefixes of the module to the resource URL.
   */
  void makeUrlBuilder(@NotNull String pluginKey, @NotNull String moduleKey, @NotNull UrlBuilderDelegate urlBuilder);

  /**
   * The translations for the prefixes and locale read back from the URL ({@link QueryKeys}).
   */
  @NotNull
  DownloadableResource getTranslation(@Nullable String prefixes, @Nullable String locale);
}
