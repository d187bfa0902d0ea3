/*
 * Holds text set in module XML as an optional i18n key with a literal fallback. configuredText
 * reads a child element's trimmed text and its key attribute, and getText resolves the text on
 * each call.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.util.I18nHelper;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ResourcedText {
  private final String myKey;
  private final String myText;

  public ResourcedText(String key, String text) {
    myKey = key;
    myText = text;
  }

  public boolean isEmpty() {
    return myKey == null && myText == null;
  }

  public static ResourcedText configuredText(Element parentElement, String name) {
    String key = null;
    String text = null;
    Element e = parentElement.element(name);
    if (e != null) {
      text = e.getTextTrim();
      key = e.attributeValue("key");
    }
    return new ResourcedText(key, text);
  }

  public String getText(I18nHelper i18n, String... params) {
    String r = myText;
    if (myKey != null) {
      String t = i18n.getText(myKey, params);
      // A translation equal to the key means the bundle has no entry, so the literal wins when
      // there is one. With no literal the key itself is returned, and a null result becomes an
      // empty string.
      if (t != null && (r == null || !t.equals(myKey)))
        r = t;
    }
    return StringUtils.defaultString(r);
  }
}
