package com.almworks.jira.structure.i18n;

import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.servlet.DownloadableResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * Caches one generated JS i18n resource per locale name and prefix setting until clearCache() is called.
 */
public class WidgetI18nCache {
  private static final String JS_CONTENT_TYPE = "text/javascript";
  private final Map<String, DownloadableResource> myCache = Collections.synchronizedMap(new HashMap<String, DownloadableResource>());
  private final I18nHelper.BeanFactory myBeanFactory;
  /**
   * Whole seconds keep Last-Modified equal to what an HTTP date header can carry back.
   */
  private final long myStartTime = System.currentTimeMillis() / 1000L * 1000L; // truncated to whole seconds

  public WidgetI18nCache(I18nHelper.BeanFactory beanFactory) {
    myBeanFactory = beanFactory;
  }

  public DownloadableResource getTranslation(Element configElement, Locale locale) {
    String localeName = locale.toString();
    String cacheKey = localeName + '\u0000' + configElement.attributeValue("prefixes");
    DownloadableResource result = myCache.get(cacheKey);
    // Two threads may both generate the same locale; the later put simply overwrites an equal
    // result.
    if (result == null) {
      result = generateResult(configElement, locale, localeName);
      myCache.put(cacheKey, result);
    }
    return result;
  }

  public void clearCache() {
    myCache.clear();
  }

  private DownloadableResource generateResult(Element configElement, Locale locale, String localeName) {
    StringBuilder sb = new StringBuilder();
    sb.append("window.almworks.util.resources('").append(localeName).append("', {\n");
    I18nHelper i18nBean = myBeanFactory.getInstance(locale);
    if (i18nBean != null) {
      String[] prefixes = getPrefixes(configElement);
      String separator = "";
      for (String prefix : prefixes) {
        Set<String> keys = i18nBean.getKeysForPrefix(prefix);
        for (String key : keys) {
          String value = i18nBean.getUnescapedText(key);
          sb.append(separator).append("'").append(key).append("':'").append(escape(value)).append("'");
          separator = ",\n";
        }
      }
    }
    sb.append("\n});");
    byte[] bytes = sb.toString().getBytes(Util.UTF8);
    // The ETag depends on the content hash, so changed translations after clearCache() give a new
    // ETag even with the same start time.
    return new GeneratedResource(JS_CONTENT_TYPE, bytes, myStartTime, createEtag(localeName, bytes));
  }

  private String createEtag(String localeName, byte[] bytes) {
    StringBuilder r = new StringBuilder();
    // For example locale "en_US" gives "\"en_US.<hex hash>\"", quoted as HTTP ETags are.
    r.append('"').append(localeName).append('.').append(Integer.toHexString(Arrays.hashCode(bytes))).append('"');
    return r.toString();
  }

  private String[] getPrefixes(Element element) {
    String prefixes = element.attributeValue("prefixes");
    return prefixes != null ? prefixes.trim().split(",") : new String[0];
  }

  private String escape(String value) {
    // Backslashes are doubled, any one or two single quotes become one escaped quote, and newlines
    // and carriage returns become \n and \r, keeping the JS string literal intact.
    return value.replace("\\", "\\\\").replaceAll("''?", "\\\\'").replace("\n", "\\n").replace("\r", "\\r");
  }
}
