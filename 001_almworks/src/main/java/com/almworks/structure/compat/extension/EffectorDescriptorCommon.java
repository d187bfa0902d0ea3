package com.almworks.structure.compat.extension;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The icon of an effector module: the class its element declares, else the effectors' common icon; shared by the J9
 * and J10 descriptors.
 */
public class EffectorDescriptorCommon {
  /** The icon of an effector whose module declares none. */
  private static final String DEFAULT_ICON_SPAN_CLASS = "s-effector-icon";

  @NotNull
  public String getIconSpanClass(@Nullable String icon) {
    return icon != null ? icon : DEFAULT_ICON_SPAN_CLASS;
  }

  @NotNull
  public String getIconSpan(@Nullable String icon) {
    // The class comes from the module's XML and is HTML-escaped, so a quote in it cannot end the
    // attribute.
    return String.format("<span class=\"%s\"></span>", StringEscapeUtils.escapeHtml4(getIconSpanClass(icon)));
  }
}
