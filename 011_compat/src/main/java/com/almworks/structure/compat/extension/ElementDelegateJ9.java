/*
 * Wraps a dom4j Element behind the ElementDelegate interface, so the descriptor helpers read
 * names, child elements, trimmed text and attribute values through it; every child lookup returns
 * new wrappers around the matching dom4j children.
 */
package com.almworks.structure.compat.extension;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ElementDelegateJ9 implements ElementDelegate {
    private final Element myElement;

    public ElementDelegateJ9(@NotNull Element element) {
        myElement = element;
    }

    @Override
    public String getName() {
        return myElement.getName();
    }

    @NotNull
    @Override
    public List<ElementDelegate> elements(String name) {
        // Null children are dropped before wrapping; with no matching child the result is an empty
        // list. The raw cast retypes the collected list as List<ElementDelegate>.
        return (List)myElement.elements(name).stream().filter(Objects::nonNull).map(ElementDelegateJ9::new).collect(Collectors.toList());
    }

    @Nullable
    @Override
    public ElementDelegate element(String name) {
        Element element = myElement.element(name);
        // Returns null instead of wrapping when no child has that name, since the constructor
        // expects a non-null element.
        return element != null ? new ElementDelegateJ9(element) : null;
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
