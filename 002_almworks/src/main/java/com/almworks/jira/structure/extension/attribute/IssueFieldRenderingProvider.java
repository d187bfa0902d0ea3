package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.attribute.IssueDurationFieldProvider;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.AttributeUtil;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItemImpl;
import com.atlassian.jira.util.JiraDurationUtils;
import com.google.common.collect.ImmutableMap;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rendering of issue fields for Excel: a spec with the parameter {@code excel} (the Excel export's rich-text cells) gets
 * the HTML of a field the user may see in issue tables, as the host renders its column with the render parameters
 * below (as the older export's {@code RendererFeature.Excel} passes them to a field layout item); the time tracking
 * fields as durations.
 */
public class IssueFieldRenderingProvider implements AttributeLoaderProvider {
  /**
   * Immutable, so one map serves every loader.
   */
  public static final Map<String, Object> EXCEL_RICH_TEXT_RENDER_PARAMS =
    ImmutableMap.of("excel_view", Boolean.TRUE, "textOnly", Boolean.TRUE, "readOnly", Boolean.TRUE, "nolink", Boolean.TRUE);

  private final FieldManager myFieldManager;
  private final JiraDurationUtils myJiraDurationUtils;

  public IssueFieldRenderingProvider(FieldManager fieldManager, JiraDurationUtils jiraDurationUtils) {
    myFieldManager = fieldManager;
    myJiraDurationUtils = jiraDurationUtils;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> spec, @NotNull AttributeProviderContext context) {
    // Only specs with the excel parameter are served; every other spec gets null.
    if (!spec.getParams().getBoolean("excel")) return null;
    String id = AttributeUtil.convertAttributeSpecToIssueFieldId(spec);
    NavigableField field = JiraFieldUtils.getNavigableField(id, context, myFieldManager);
    // No loader when the id names no navigable field.
    if (field == null) return null;
    // Built once per loader and used for every issue it renders.
    ColumnLayoutItem layoutItem = new ColumnLayoutItemImpl(field, 0);
    // Only the time tracking fields have a duration accessor. Their seconds are formatted instead
    // of being rendered by the column.
    La<Issue, Long> duration = IssueDurationFieldProvider.DURATION_ACCESSORS.get(id);
    return new IssueAttributeLoader<String>(spec.as(ValueFormat.HTML)) {
      @Override
      public Set<AttributeContextDependency> getContextDependencies() {
        // the fields the user may see
        return EnumSet.of(AttributeContextDependency.USER, AttributeContextDependency.USER_LOCALE);
      }

      @Override
      public AttributeCachingStrategy getCachingStrategy() {
        // Rendered HTML must never be cached. Durations keep the default strategy (null).
        return duration == null ? AttributeCachingStrategy.MUST_NOT : null;
      }

      @Override
      protected AttributeValue<String> getValue(@NotNull Issue issue, @NotNull ItemAttributeContext context) {
        // Durations are formatted in the context's locale.
        String html = duration != null ? JiraFieldUtils.formatDurationHtmlSeconds(myJiraDurationUtils, duration.la(issue), context.getLocale())
          : Util.getHtmlSafe(layoutItem, EXCEL_RICH_TEXT_RENDER_PARAMS, issue, JiraFieldUtils.getThrownExceptionKeys(context));
        return AttributeValue.of(Util.trimHtml(html));
      }
    };
  }
}
