/*
 * Builds JavaScript resources that register i18n strings for a locale through
 * window.almworks.util.resources, and caches each one by locale and prefix list. A miss in
 * getTranslation generates the script, encodes it as UTF-8 and stores it. The entry is reused
 * until clearCaches empties the whole map; per-user clearing does nothing.
 */
package com.almworks.structure.commons.i18n;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.JavascriptEncoder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.servlet.DownloadableResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache for i18n assets.
 */
public class WidgetI18nCache implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(WidgetI18nCache.class);
  private static final String JS_CONTENT_TYPE = "text/javascript";

  /**
   * Keys look like "en_US|a.,b.". The prefix string is used verbatim, so "b.,a." or added spaces
   * create a separate entry.
   */
  private final Map<String, DownloadableResource> myCache = Collections.synchronizedMap(new HashMap<String, DownloadableResource>());

  private final I18nHelper.BeanFactory myBeanFactory;
  /**
   * Milliseconds are truncated to whole seconds, so 1234567 becomes 1234000. Every generated
   * resource receives this one value.
   */
  private final long myStartTime =  System.currentTimeMillis() / 1000 * 1000;

  public WidgetI18nCache(I18nHelper.BeanFactory beanFactory) {
    myBeanFactory = beanFactory;
  }

  public DownloadableResource getTranslation(@NotNull String prefixes, @NotNull Locale locale) {
    String localeName = locale.toString();
    // the generated content depends on both the locale and the requested prefixes
    String cacheKey = localeName + '|' + prefixes;
    DownloadableResource result = myCache.get(cacheKey);
    if (result == null) {
      result = generateResult(prefixes, locale, localeName);
      myCache.put(cacheKey, result);
    }
    return result;
  }

  @Override
  public void clearCaches() {
    myCache.clear();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  private DownloadableResource generateResult(String prefixesStr, Locale locale, String localeName) {
    StringBuilder sb = new StringBuilder();
    sb.append("window.almworks.util.resources('").append(localeName).append("', {\n");
    I18nHelper i18nBean = myBeanFactory.getInstance(locale);
    // If the locale has no helper, the output is an empty object: the opening line followed by
    // "\n});".
    if (i18nBean != null) {
      // Only the whole string is trimmed. For example, "a., b." splits into "a." and " b.", and
      // the second prefix keeps its leading space.
      String[] prefixes = prefixesStr.trim().split(",");
      // The separator starts empty, so commas appear only between entries. A key matched by two
      // overlapping prefixes is written twice.
      String separator = "";
      for (String prefix : prefixes) {
        Set<String> keys = i18nBean.getKeysForPrefix(prefix);
        for (String key : keys) {
          String value = i18nBean.getUnescapedText(key);
          JavascriptEncoder.EncodedString encoded = JavascriptEncoder.encodeString(value, '\'', true);
          // An encoding error is only logged; the encoded value is still appended. Keys themselves
          // are inserted without encoding.
          if (encoded.hasError())
            logger.error("Error during javascript encoding", encoded.getError());
          sb.append(separator).append("'").append(key).append("':").append(encoded);
          separator = ",\n";
        }
      }
    }
    sb.append("\n});");
    byte[] bytes = sb.toString().getBytes(CommonUtil.UTF8);
    return new GeneratedResource(JS_CONTENT_TYPE, bytes, myStartTime, createEtag(localeName, bytes));
  }

  private String createEtag(String localeName, byte[] bytes) {
    // The ETag is quoted and built from the locale and the hex hash of the bytes, for example
    // "\"en_US.1f3a\"". It changes whenever the generated content changes.
    return "\"" + localeName + '.' + Integer.toHexString(Arrays.hashCode(bytes)) + '"';
  }
}
