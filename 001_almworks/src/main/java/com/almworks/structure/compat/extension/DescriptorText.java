package com.almworks.structure.compat.extension;

import com.atlassian.jira.util.I18nHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * A text of a module descriptor: a child element with an optional i18n "key" attribute and a
 * literal text.
 */
final class DescriptorText {
  private final String myKey;
  private final String myText;

  private DescriptorText(String key, String text) {
    myKey = key;
    myText = text;
  }

  static DescriptorText configuredText(ElementDelegate parentElement, String name) {
    ElementDelegate e = parentElement.element(name);
    // A missing element gives a text with neither key nor literal, which isEmpty reports.
    return e == null ? new DescriptorText(null, null) : new DescriptorText(e.attributeValue("key"), e.getTextTrim());
  }

  boolean isEmpty() {
    return myKey == null && myText == null;
  }

  /**
   * Prefers the translation of the key and falls back to the literal text; never returns null.
   */
  String getText(I18nHelper i18n, String... params) {
    String r = myText;
    if (myKey != null) {
      // The cast hands the params over as the argument array, one per placeholder.
      String t = i18n.getText(myKey, (Object[]) params);
      // A lookup that echoes the key back means no translation; the literal text is kept then.
      if (t != null && (r == null || !t.equals(myKey)))
        r = t;
    }
    return StringUtils.defaultString(r);
  }
}
