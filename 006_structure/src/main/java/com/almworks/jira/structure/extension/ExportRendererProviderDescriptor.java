package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The descriptor of an export renderer provider: the column keys and export formats it covers (empty: all).
 */
public interface ExportRendererProviderDescriptor extends ModuleDescriptorBridge<ExportRendererProvider> {
  /**
   * Never null; an empty list means the provider covers every column.
   */
  @NotNull
  List<String> getColumnKeys();

  /**
   * Never null; an empty list means every export format.
   */
  @NotNull
  List<String> getExportFormats();
}
