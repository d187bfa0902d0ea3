/*
 * Renders issue fields as HTML strings for specs that resolve to a navigable field visible in the
 * given context. createAttributeLoader first finds that field and only then picks a loader.
 * Time-tracking ids in IssueDurationFieldProvider.DURATION_ACCESSORS get TimeAccessorField, which
 * formats with JiraDurationUtils. Other fields get LayoutItemField, which renders through the
 * field's column layout item with display parameters copied from the spec.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.column.AttributeContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.attribute.loader.IssueAttributeLoader;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.util.SpecParams;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItemImpl;
import com.atlassian.jira.util.JiraDurationUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueFieldRenderingProvider implements AttributeLoaderProvider {

  /**
   * Looked up once in the constructor; TimeAccessorField reads it from the enclosing provider as a
   * non-static inner class.
   */
  private final JiraDurationUtils myJiraDurationUtils;
  private final FieldManager myFieldManager;

  public IssueFieldRenderingProvider(FieldManager fieldManager) {
    myFieldManager = fieldManager;
    myJiraDurationUtils = ComponentAccessor.getComponentOfType(JiraDurationUtils.class);
  }

  @Nullable @Override
  public AttributeLoader<?> createAttributeLoader(AttributeSpec<?> spec, @NotNull AttributeContext context) throws StructureColumnException {
    String id = AttributeUtil.convertAttributeSpecToIssueFieldId(spec);
    ColumnLayoutItem item = getLayoutItem(id, context);
    // Null means the field is not among the context's navigable fields. The check runs before the
    // duration lookup, so time-tracking fields must be navigable too.
    if (item == null)
      return null;
    Map displayParams = buildDisplayParams(spec);
    AttributeSpec<String> spec1 = spec.as(ValueFormat.HTML);
    final La<Issue,Long> da = IssueDurationFieldProvider.DURATION_ACCESSORS.get(id);
    return da == null ? new LayoutItemField(item, displayParams, spec1) : new TimeAccessorField(da, spec1);
  }

  /**
   * Copies only entries with non-null keys and Boolean, String or Number values from the spec's
   * "displayParams" object. For example, true, "x" and 3 are kept and a nested object is dropped.
   * With no such object, the shared empty map is returned.
   */
  private <T> Map buildDisplayParams(AttributeSpec<T> spec) {
    Map displayParams = Collections.emptyMap();
    SpecParams p = spec.getParams().getObject("displayParams");
    if (p != null) {
      displayParams = new HashMap();
      for (String key : p.keys()) {
        if (key != null) {
          Object v = p.get(key);
          if (v instanceof Boolean || v instanceof String || v instanceof Number)
            displayParams.put(key, v);
        }
      }
    }
    return displayParams;
  }

  /**
   * Searches the navigable fields by id one by one and wraps the first match as a layout item at
   * position 0.
   */
  private ColumnLayoutItem getLayoutItem(String id, AttributeContext context) {
    Set<NavigableField> fields = ColumnUtils.getNavigableFields(context, myFieldManager);
    for (NavigableField f : fields) {
      if (id.equals(f.getId()))
        return new ColumnLayoutItemImpl(f, 0);
    }
    return null;
  }

  private static class LayoutItemField extends IssueAttributeLoader<String> {
    private final ColumnLayoutItem myLayoutItem;
    private final Map myDisplayParams;

    public LayoutItemField(ColumnLayoutItem layoutItem, Map displayParams, AttributeSpec<String> spec) {
      super(spec);
      myLayoutItem = layoutItem;
      myDisplayParams = displayParams;
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      // Values from this loader must not be cached, so each request renders the field again.
      return AttributeCachingStrategy.MUST_NOT;
    }

    @NotNull
    @Override
    public AttributeValue<String> getValue(@NotNull Issue item, @NotNull AttributeLoader.Context context) {
      // Passes the context's thrown-exception keys to the rendering helper, then trims the HTML it
      // returns.
      final String trimHtml = Util.trimHtml(Util.getHtmlSafe(myLayoutItem, myDisplayParams, item, ColumnUtils.getThrownExceptionKeys(context)));
      return AttributeValue.of(trimHtml);
    }
  }

  private class TimeAccessorField extends IssueAttributeLoader<String> {
    private final La<Issue, Long> myTimeAccessor;

    public TimeAccessorField(La<Issue, Long> timeAccessor, AttributeSpec<String> spec) {
      super(spec);
      myTimeAccessor = timeAccessor;
    }

    @NotNull @Override
    public AttributeValue<String> getValue(@NotNull Issue item, @NotNull AttributeLoader.Context context) {
      // The raw accessor value, possibly null, goes to formatDuration without the multiplication
      // by 1000 that IssueDurationFieldProvider applies.
      final Long value = myTimeAccessor.la(item);
      final String formatted = ColumnUtils.formatDuration(myJiraDurationUtils, value, context.getLocale());
      return AttributeValue.of(Util.trimHtml(formatted));
    }
  }
}
