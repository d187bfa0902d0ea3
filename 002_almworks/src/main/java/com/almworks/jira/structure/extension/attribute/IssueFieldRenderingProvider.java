package com.almworks.jira.structure.extension.attribute;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Rendering of issue fields as cell values. Holds the render parameters of a rich-text field rendered for Excel (as the
 * older export's {@code RendererFeature.Excel} passes them to a field layout item).
 */
public class IssueFieldRenderingProvider {
  public static final Map<String, Object> EXCEL_RICH_TEXT_RENDER_PARAMS =
    ImmutableMap.of("excel_view", Boolean.TRUE, "textOnly", Boolean.TRUE, "readOnly", Boolean.TRUE, "nolink", Boolean.TRUE);
}
