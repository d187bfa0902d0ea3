/*
 * Holds an optional i18n key and an optional literal text, read from a child XML element or given
 * directly, and resolves them to a display string through an I18nHelper. A null key and a null
 * text together mark the text as empty.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.util.I18nHelper;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ResourcedText {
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

  public static ResourcedText configuredText(Element node, String elementName) {
    String key = null;
    String text = null;
    final Element childElement = node.element(elementName);
    if (childElement != null) {
      // A missing child element leaves both key and text null, which makes isEmpty return true.
      text = childElement.getTextTrim();
      key = childElement.attributeValue("key");
    }
    return new ResourcedText(key, text);
  }

  public String getText(I18nHelper i18n) {
    String text = myText;
    if (myKey != null) {
      String resourcedValue = i18n.getText(myKey);
      // A lookup that merely echoes the key back is ignored when literal text exists: key "a.b"
      // with text "Hi" stays "Hi" if i18n returns "a.b", but becomes "Hello" if it returns
      // "Hello".
      if (resourcedValue != null && (text == null || !resourcedValue.equals(myKey)))
        text = resourcedValue;
    }
    // A null result becomes an empty string, so getText never hands back null.
    return StringUtils.defaultString(text);
  }
}
