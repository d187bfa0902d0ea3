package com.almworks.jira.structure.api.export;

import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;

import java.time.ZoneId;

import org.jetbrains.annotations.NotNull;

/**
 * What renderers know while cells are rendered.
 */
public interface ExportRenderContext extends AttributeContext {
  /** Values of the required attributes. */
  @NotNull
  RowValues getValues();

  @NotNull
  RowValues getValues(boolean afterFiltering);

  @NotNull
  ZoneId getCurrentUserZoneId();
}
