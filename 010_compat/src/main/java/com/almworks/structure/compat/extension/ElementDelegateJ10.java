/*
 * Wraps a plugin framework Element behind the ElementDelegate interface, so the shared Common
 * helpers can read descriptor XML without depending on this framework's element type. Name,
 * trimmed text and attribute calls forward directly, and each child lookup returns new wrappers.
 */
package com.almworks.structure.compat.extension;

import com.atlassian.plugin.module.Element;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ElementDelegateJ10 implements ElementDelegate {

  private final Element myElement;

  public ElementDelegateJ10(@NotNull Element element) {
    myElement = element;
  }

  @Override
  public String getName() {
    return myElement.getName();
  }

  @NotNull
  @Override
  public List<ElementDelegate> elements(String name) {
    // Null entries are filtered out before wrapping because the constructor expects a non-null
    // element. The result is a newly collected list.
    return myElement.elements(name).stream()
      .filter(Objects::nonNull).map(ElementDelegateJ10::new)
      .collect(Collectors.toList());
  }

  @Nullable
  @Override
  public ElementDelegate element(String name) {
    Element element = myElement.element(name);
    // A missing child yields null rather than a wrapper around null.
    return element != null ? new ElementDelegateJ10(element) : null;
  }

  @Override
  public String getTextTrim() {
    return myElement.getTextTrim();
  }

  @Override
  public String attributeValue(String key) {
    return myElement.attributeValue(key);
  }
}
