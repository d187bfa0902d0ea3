package com.almworks.structure.compat.extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The column keys and export formats an export renderer provider module declares; shared by the
 * J9 and J10 descriptors.
 */
public class ExportRendererProviderDescriptorCommon {
  private final List<String> myColumnKeys;
  private final List<String> myExportFormats;

  public ExportRendererProviderDescriptorCommon(@NotNull ElementDelegate element) {
    myColumnKeys = getStringList(element, "column-key");
    myExportFormats = getStringList(element, "export-format");
  }

  /**
   * Trimmed texts of the named child elements, blank ones left out; order and duplicates kept.
   */
  private static List<String> getStringList(ElementDelegate parent, String elementName) {
    List<String> result = new ArrayList<>();
    for (ElementDelegate e : parent.elements(elementName)) {
      String text = e.getTextTrim();
      // Texts are already trimmed, so whitespace-only elements come out empty and are dropped.
      if (StringUtils.isNotEmpty(text))
        result.add(text);
    }
    // Unmodifiable, so the getters can hand the list out without copying and callers cannot change
    // it.
    return Collections.unmodifiableList(result);
  }

  @NotNull
  public List<String> getColumnKeys() {
    return myColumnKeys;
  }

  @NotNull
  public List<String> getExportFormats() {
    return myExportFormats;
  }
}
