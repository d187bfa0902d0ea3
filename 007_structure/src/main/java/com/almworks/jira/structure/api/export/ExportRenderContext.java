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

  /** Values for the forest before or after filtering; a context without filtering has one set of values. */
  @NotNull
  default RowValues getValues(boolean afterFiltering) {
    // Ignores the flag, so both calls give the same values unless an implementation overrides
    // this.
    return getValues();
  }

  @NotNull
  ZoneId getCurrentUserZoneId();
}
