/*
 * Static helpers that pull shared settings out of a module descriptor's XML element: icon CSS
 * classes, an integer order and a feature key. Each helper looks only at direct child elements or
 * attributes and returns null or a default when they are absent.
 */
package com.almworks.jira.structure.extension;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DescriptorUtil {
  private static final Logger logger = LoggerFactory.getLogger(DescriptorUtil.class);
  /**
   * Matches "s-fa" as a whole word, so "s-fa s-fa-bug" matches and becomes "s-fa s-fa-bug
   * s-fa-fw".
   */
  private static final Pattern FA = Pattern.compile("\\bs-fa\\b");
  private static final int DEFAULT_ORDER = 0;

  /**
   * Reads only the first icon child; returns null when there is none or it lacks spanClass.
   */
  static String iconSpanClass(Element descElement) {
    Element iconElement = descElement.element("icon");
    if (iconElement == null)
      return null;
    String spanClass = iconElement.attributeValue("spanClass");
    if (spanClass != null && FA.matcher(spanClass).find())
      // Add the font awesome fixed width class to FA icons
      spanClass = spanClass + " s-fa-fw";
    return spanClass;
  }

  @NotNull
  static Map<String, String> iconSpanClasses(Element descElement) {
    Map<String, String> icons = new HashMap<>();
    if (descElement == null) {
      return icons;
    }
    // Icons without a key attribute are stored under the null key, which HashMap allows; a later
    // icon with the same key replaces an earlier one.
    for (Object element : descElement.elements("icon")) {
      if (element instanceof Element) {
        Element iconElement = (Element) element;
        String key = iconElement.attributeValue("key");
        String spanClass = iconElement.attributeValue("spanClass");
        // Icons without spanClass are skipped rather than stored as null values.
        if (spanClass != null) {
          icons.put(key, spanClass);
        }
      }
    }
    return icons;
  }

  /**
   * Missing or non-numeric order yields 0; for order="abc" a warning is logged and 0 is returned.
   */
  static int getOrder(Element element) {
    int order = DEFAULT_ORDER;
    String orderStr = element.attributeValue("order");
    if (orderStr != null) {
      try {
        order = Integer.parseInt(orderStr);
      } catch (NumberFormatException e) {
        logger.warn("Invalid order specified: \"" + orderStr + "\". Should be an integer.", e);
      }
    }
    return order;
  }

  static String darkFeatureKey(Element element) {
    Element featureElement = element.element("feature");
    if (featureElement == null)
      return null;
    return featureElement.attributeValue("key");
  }
}
