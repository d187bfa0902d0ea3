package com.almworks.structure.compat.extension;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A module descriptor's XML element, whatever element type the host version hands to descriptors
 * (implemented by the J9 and J10 twins).
 */
public interface ElementDelegate {
  String getName();

  @NotNull
  List<ElementDelegate> elements(String name);

  @Nullable
  ElementDelegate element(String name);

  String getTextTrim();

  String attributeValue(String key);
}
