/*
 * Holds a display text that may also carry an i18n key, usually read from a child element of an
 * XML configuration. getText prefers the translation of the key and falls back to the literal
 * text.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.util.I18nHelper;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ResourcedText {

  /**
   * Both parts null, so isEmpty is true and getText returns an empty string.
   */
  public static final ResourcedText EMPTY_TEXT = new ResourcedText(null, null);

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
    final Element e = parentElement.element(name);
    if (e != null) {
      // Reads the trimmed element text together with its optional key attribute. A missing element
      // leaves both null.
      text = e.getTextTrim();
      key = e.attributeValue("key");
    }
    return new ResourcedText(key, text);
  }

  public String getText(I18nHelper i18n, String... params) {
    String r = myText;
    if (myKey != null) {
      String t = i18n.getText(myKey, params);
      // Keeps the literal text when the lookup just echoes the key. For example, with key "a.b"
      // and text "Hi", a lookup returning "a.b" gives "Hi". With no literal text, "a.b" itself is
      // returned.
      if (t != null && (r == null || !t.equals(myKey)))
        r = t;
    }
    return StringUtils.defaultString(r);
  }


}
