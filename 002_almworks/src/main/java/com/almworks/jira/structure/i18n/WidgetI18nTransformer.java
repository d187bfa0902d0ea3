package com.almworks.jira.structure.i18n;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformer;

import java.util.Locale;

import org.dom4j.Element;

/**
 * WebResourceTransformer that reads the resource prefixes from the bundle definition and outputs a JS script
 * registering the i18n texts with those prefixes for the current user's locale.
 */
public class WidgetI18nTransformer implements WebResourceTransformer {
  private final JiraAuthenticationContext myAuthenticationContext;
  private final WidgetI18nCache myCache;

  public WidgetI18nTransformer(JiraAuthenticationContext authenticationContext, WidgetI18nCache cache) {
    myAuthenticationContext = authenticationContext;
    myCache = cache;
  }

  @Override
  public DownloadableResource transform(Element configElement, ResourceLocation location, String filePath,
                                        DownloadableResource nextResource) {
    // Falls back to Locale.US when the current user has no locale; the configured prefixes and
    // locale alone decide the output, nextResource is not used.
    Locale locale = myAuthenticationContext.getLocale();
    if (locale == null)
      locale = Locale.US;
    return myCache.getTranslation(configElement, locale);
  }
}
