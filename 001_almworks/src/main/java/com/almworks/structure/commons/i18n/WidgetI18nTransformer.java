/*
 * Serves translated widget text as a web resource, in two phases that share no state except the
 * request's query string. When a resource URL is built, it records the current user's locale, an
 * i18n state hash and the declaring module's prefix list in that URL. When the resource is served,
 * it reads the prefixes and locale back from the query string and asks the cache for the matching
 * translation. So the parameter names written in makeUrlBuilder must match those read in the
 * transform path, and serialize and deserialize must agree on the hyphen-joined locale format.
 */
package com.almworks.structure.commons.i18n;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.transformer.TransformableResource;
import com.atlassian.plugin.webresource.transformer.TransformerParameters;
import com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder;
import com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WidgetI18nTransformer implements WebResourceTransformerFactory {
  private static final Logger logger = LoggerFactory.getLogger(WidgetI18nTransformer.class);
  /**
   * Carries the prefix list from the URL builder to the transformer through the resource URL's
   * query string.
   */
  private static final String PREFIXES_QUERY_PARAM = "s_i18n_prefixes";

  /**
   * Comma-separated key prefixes used whenever the served request has no non-blank prefix list.
   */
  private final String myDefaultPrefixes = "sw.,s.w.,st.widget.,s.g.,s.generic.,s.cfd.,st.search.,s.iv.,s.end-of-life.,s.stats-offer." +
    ",s.manage.perm,s.upm.,str.admin.config.permission,str.admin.dark,s.permissions.,s.p,s.issueDetails.,s.itemDetails.,s.tpl.structure,str" +
    ".admin.support.syncAuditLog.,s.action,s.gantt,common.words.,s.effector,str.admin.attrSensitivity.,user.picker.";

  private final JiraAuthenticationContext myAuthenticationContext;
  private final WidgetI18nCache myCache;
  private final WebResourceIntegration myWRIntegration;

  public WidgetI18nTransformer(JiraAuthenticationContext authenticationContext, WidgetI18nCache cache, WebResourceIntegration webResourceIntegration) {
    myAuthenticationContext = authenticationContext;
    myCache = cache;
    myWRIntegration = webResourceIntegration;
  }

  @Override
  public TransformerUrlBuilder makeUrlBuilder(TransformerParameters transformerParameters) {
    return new TransformerUrlBuilder() {
      @Override
      public void addToUrl(UrlBuilder urlBuilder) {
        Locale locale = myAuthenticationContext.getLocale();
        // With no locale, neither the locale nor the hash is written, and the transform side then
        // falls back to Locale.US.
        if (locale != null) {
          urlBuilder.addToQueryString("locale", serialize(locale));
          // Putting the i18n state hash into the URL hash makes the resource URL vary with the
          // i18n state as well as with the locale.
          urlBuilder.addToHash("locale-hash", getHash());
        }
        String prefixes = getPrefixesFromTransformerParams(transformerParameters);
        if (StringUtils.isNotBlank(prefixes)) {
          urlBuilder.addToQueryString(PREFIXES_QUERY_PARAM, prefixes);
        }
      }
    };
  }

  /**
   * Reads the "i18n-prefixes" parameter of the module that declared this transformer, returning
   * null when the plugin or the module cannot be found.
   */
  private String getPrefixesFromTransformerParams(TransformerParameters transformerParameters) {
    PluginAccessor pluginAccessor = myWRIntegration.getPluginAccessor();
    Plugin plugin = pluginAccessor.getPlugin(transformerParameters.getPluginKey());
    if (plugin == null) {
      return null;
    }
    ModuleDescriptor<?> moduleDescriptor = plugin.getModuleDescriptor(transformerParameters.getModuleKey());
    if (moduleDescriptor == null) {
      return null;
    }
    return moduleDescriptor.getParams().get("i18n-prefixes");
  }

  private String getHash() {
    return myWRIntegration.getI18nStateHash();
  }

  @Override
  public UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters transformerParameters) {
    return new UrlReadingWebResourceTransformer() {
      @Override
      public DownloadableResource transform(TransformableResource transformableResource, QueryParams queryParams) {
        // Prefixes and locale come only from the query string, never from the current user, so the
        // served text depends only on the URL.
        return myCache.getTranslation(getPrefixesFromQueryParams(queryParams), getLocaleFromQueryParams(queryParams));
      }
    };
  }

  private String getPrefixesFromQueryParams(QueryParams queryParams) {
    String prefixesParamValue = queryParams.get(PREFIXES_QUERY_PARAM);
    // A missing or blank value selects myDefaultPrefixes.
    return StringUtils.isNotBlank(prefixesParamValue) ? prefixesParamValue : myDefaultPrefixes;
  }

  private Locale getLocaleFromQueryParams(QueryParams queryParams) {
    String param = queryParams.get("locale");
    try {
      // A blank locale, or one with more than three hyphen-separated parts such as "a-b-c-d",
      // yields Locale.US.
      return StringUtils.isNotBlank(param) ? deserialize(param) : Locale.US;
    } catch (IllegalArgumentException e) {
      logger.debug("Failed to parse locale", e);
      return Locale.US;
    }
  }

  /**
   * Locale("en", "GB") becomes "en-GB". A variant is appended only when the country is non-blank,
   * so a variant with no country is dropped and only the language is written.
   */
  private static String serialize(Locale locale) {
    StringBuilder localeString = new StringBuilder(locale.getLanguage());
    String country = locale.getCountry();
    if (StringUtils.isBlank(country)) {
      return localeString.toString();
    }
    localeString.append("-").append(country);
    String variant = locale.getVariant();
    if (StringUtils.isBlank(variant)) {
      return localeString.toString();
    }
    localeString.append("-").append(variant);
    return localeString.toString();
  }

  /**
   * Splits on hyphens and picks a constructor by part count: "en-GB" gives two parts and new
   * Locale("en", "GB"), while four or more parts throw.
   */
  private static Locale deserialize(String localeString) {
    String[] parts = localeString.split("-");
    switch (parts.length) {
    case 1:
      return new Locale(parts[0]);
    case 2:
      return new Locale(parts[0], parts[1]);
    case 3:
      return new Locale(parts[0], parts[1], parts[2]);
    default:
      throw new IllegalArgumentException("Cannot parse locale: " + localeString);
    }
  }

}
