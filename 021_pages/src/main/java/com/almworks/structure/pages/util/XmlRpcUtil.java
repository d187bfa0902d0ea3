package com.almworks.structure.pages.util;

import com.almworks.jira.structure.api.util.MapObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads XML-RPC method responses into maps: structs become maps, arrays lists, scalars their Java values.
 */
public class XmlRpcUtil {
  /**
   * Gives {"fault": {faultCode, faultString}} for a fault, or {"params": value} for a success, where the value
   * is the first param's struct (or {"value": v} when that param is not a struct).
   */
  @NotNull
  public static MapObject readResponse(@NotNull Document doc) {
    Map<String, Object> r = new LinkedHashMap<>();
    Element root = doc.getDocumentElement();
    // A fault wins over params; with neither, the map is empty.
    Element fault = child(root, "fault");
    if (fault != null) {
      r.put("fault", readValue(child(fault, "value")));
      return new MapObject(r);
    }
    Element params = child(root, "params");
    if (params != null) {
      // Only the first param is read; more are ignored.
      Element param = child(params, "param");
      Object value = param == null ? null : readValue(child(param, "value"));
      if (value instanceof Map) {
        r.put("params", value);
      } else {
        // E.g. an array param comes back as {"params": {"value": [...]}}.
        Map<String, Object> wrapped = new LinkedHashMap<>();
        wrapped.put("value", value);
        r.put("params", wrapped);
      }
    }
    return new MapObject(r);
  }

  @Nullable
  private static Object readValue(@Nullable Element value) {
    if (value == null) return null;
    Element typed = firstElement(value);
    // a value without a type element is a string
    if (typed == null) return value.getTextContent();
    String text = typed.getTextContent().trim();
    switch (typed.getTagName()) {
    case "struct":
      Map<String, Object> map = new LinkedHashMap<>();
      for (Node n = typed.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element && "member".equals(((Element) n).getTagName())) {
          Element name = child((Element) n, "name");
          // A member without a name is skipped, one without a value maps to null, and a repeated
          // name keeps the last.
          if (name != null) map.put(name.getTextContent().trim(), readValue(child((Element) n, "value")));
        }
      }
      return map;
    case "array":
      List<Object> list = new ArrayList<>();
      Element data = child(typed, "data");
      if (data != null) {
        for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
          if (n instanceof Element && "value".equals(((Element) n).getTagName())) list.add(readValue((Element) n));
        }
      }
      return list;
    case "int":
    case "i4":
    case "i8":
      // All integer types become Long; bad text throws NumberFormatException to the caller.
      return Long.parseLong(text);
    case "boolean":
      // Only "1" or "true" (any case) is true.
      return "1".equals(text) || "true".equalsIgnoreCase(text);
    case "double":
      return Double.parseDouble(text);
    case "nil":
      return null;
    case "string":
      return typed.getTextContent();
    default:
      // dateTime.iso8601, base64: kept as text
      return text;
    }
  }

  @Nullable
  private static Element child(@Nullable Element parent, String tag) {
    if (parent == null) return null;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Only direct children; the first match is taken.
      if (n instanceof Element && tag.equals(((Element) n).getTagName())) return (Element) n;
    }
    return null;
  }

  @Nullable
  private static Element firstElement(Element parent) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Text nodes, including whitespace between tags, are passed over.
      if (n instanceof Element) return (Element) n;
    }
    return null;
  }
}
