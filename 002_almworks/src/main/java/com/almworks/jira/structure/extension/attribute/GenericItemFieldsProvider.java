/*
 * Builds attribute loaders that read structure field values of generic items, choosing how each
 * raw field value becomes the result from the requested format. The two-argument entry point maps
 * the spec to a field id, looks up the field, and passes the field type's extended value format to
 * the typed overload. That overload collects the context dependencies (user timezone, user, trail)
 * and a per-value function, and hands both to a GenericItemFieldLoader together with the field
 * accessor manager. Whether values depend on the viewer's timezone is settled by
 * isTimezoneDependencyNeeded before any format branch runs.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldValueContext;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericItemFieldsProvider implements AttributeLoaderProvider {
  // types whose text is taken from the field type's own view text rather than the value text converter
  private static final Set<StructureFieldTypeInfo<?>> IGNORE_VALUE_TEXT_CONVERTER = ImmutableSet.of(StructureFieldTypeInfo.DURATION, StructureFieldTypeInfo.SINGLE_SPRINT);

  private final StructureFieldManager myStructureFieldManager;
  private final UserHtmlRenderer myUserHtmlRenderer;
  private final ValueTextConverter myValueTextConverter;
  private final GenericItemFieldAccessorManager myFieldAccessorManager;

  public GenericItemFieldsProvider(StructureFieldManager structureFieldManager, UserHtmlRenderer userHtmlRenderer,
    ValueTextConverter valueTextConverter, GenericItemFieldAccessorManager fieldAccessorManager)
  {
    myStructureFieldManager = structureFieldManager;
    myUserHtmlRenderer = userHtmlRenderer;
    myValueTextConverter = valueTextConverter;
    myFieldAccessorManager = fieldAccessorManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
          throws StructureProviderException
  {
    // When no structure field matches the id derived from the spec, null is returned and no loader
    // is created for this spec.
    String fieldId = AttributeUtil.convertAttributeSpecToIssueFieldId(attributeSpec);
    StructureField<?> selectedField = myStructureFieldManager.getStructureField(fieldId);
    if (selectedField == null)
      return null;

    // The field type's extended value format becomes the format used by the final branch and by
    // the HTML branch's trail check.
    return createAttributeLoader(attributeSpec, selectedField.getType().getExtendedValueFormat(), selectedField, context);
  }

  /**
   * T is the field's raw value type and F is the type of the extended value in the final branch,
   * where the result is cast to F unchecked, so the format passed in must match what the field
   * type's getExtendedValue returns.
   */
  @Nullable
  public <T, F> AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull ValueFormat<F> format, @NotNull StructureField<T> selectedField, @NotNull AttributeContext attributeContext)
          throws StructureProviderException
  {
    StructureFieldType<T> type = selectedField.getType();
    StructureFieldTypeInfo<T> info = type.getInfo();
    Set<AttributeContextDependency> contextDependencies = EnumSet.noneOf(AttributeContextDependency.class);
    StructureFieldValueContext context;
    // With USER_TIMEZONE recorded as a dependency, values are computed in the viewer's zone.
    // Otherwise the server default zone is used and no dependency is added. The chosen context is
    // captured by the HTML and final branch lambdas.
    if (isTimezoneDependencyNeeded(info, attributeSpec)) {
      contextDependencies.add(AttributeContextDependency.USER_TIMEZONE);
      context = StructureFieldValueContext.withTimezone(attributeContext.getTimeZone());
    } else {
      context = StructureFieldValueContext.withTimezone(TimeZone.getDefault());
    }

    // A DATE field asked for TEXT skips this branch and also fails the HTML check, so it reaches
    // the final branch and is loaded as its extended value in the format passed in.
    if (attributeSpec.is(ValueFormat.TEXT) && !StructureFieldTypeInfo.DATE.equals(info)) {
      // The default printer ignores the item context and passes only the value, with null for the
      // other two arguments.
      BiFunction<T, ItemAttributeContext, String> printer = (value, ctx) -> myValueTextConverter.getText(null, value, null);
      // Duration and single-sprint values replace the converter output with the field type's own
      // view text.
      if (IGNORE_VALUE_TEXT_CONVERTER.contains(info)) {
        printer = (value, ctx) -> selectedField.getType().getViewText(value);
      }
      return new GenericItemFieldLoader<>(attributeSpec.as(ValueFormat.TEXT), myFieldAccessorManager, selectedField, contextDependencies, printer);

    } else if (attributeSpec.is(ValueFormat.HTML)) {
      // HTML output always depends on the viewing user.
      contextDependencies.add(AttributeContextDependency.USER);
      // Single-user fields also record the rendered user's identity in the trail, so they need the
      // TRAIL dependency.
      if (StructureFieldTypeInfo.SINGLE_USER.equals(info)) {
        contextDependencies.add(AttributeContextDependency.TRAIL);
        // This unchecked cast holds because the type info was just matched to SINGLE_USER.
        final StructureField<ApplicationUser> userField = (StructureField<ApplicationUser>) selectedField;
        // The "view" parameter is read once when the loader is built, not for each value.
        final String view = attributeSpec.getParams().getString("view");
        return new GenericItemFieldLoader<>(attributeSpec.as(ValueFormat.HTML), myFieldAccessorManager, userField, contextDependencies, (value, ctx) -> {
          ctx.addTrail(CoreIdentities.user(value));
          return myUserHtmlRenderer.render(value, view);
        });
      }

      // A trail is only needed when the extended format is VALUE_FORMAT, since only then is an
      // extended value computed that may be an ItemIdentity.
      boolean isValueFormat = ExtendedValueTools.VALUE_FORMAT.equals(format);
      if (isValueFormat)
        contextDependencies.add(AttributeContextDependency.TRAIL);
      // The "excel" parameter selects the Excel view over the HTML view for every value this
      // loader renders.
      boolean isExcelView = attributeSpec.getParams().getBoolean("excel");

      return new GenericItemFieldLoader<>(attributeSpec.as(ValueFormat.HTML), myFieldAccessorManager, selectedField, contextDependencies, (value, ctx) -> {
        if (isValueFormat) {
          // The extended value is computed with the timezone context chosen above, and only to
          // feed the trail and the cache. The returned text still comes from the view methods.
          Object ev = type.getExtendedValue(value, context);
          if (ev instanceof ItemIdentity) {
            ItemIdentity itemId = (ItemIdentity) ev;
            ctx.addTrail(itemId);
          }
          LoaderCacheAccessor.considerItemCaching(value, ev, ctx);
        }
        return isExcelView ? type.getViewExcel(value, selectedField) : type.getViewHtml(value, selectedField);
      });

    } else {
      // All other formats return the field type's extended value directly, typed as the spec
      // reinterpreted in the format passed in.
      return new GenericItemFieldLoader<>(attributeSpec.as(format), myFieldAccessorManager, selectedField, contextDependencies, (value, ctx) -> {
        F extendedValue = (F)selectedField.getType().getExtendedValue(value, context);
        if (ExtendedValueTools.VALUE_FORMAT.equals(format))
          LoaderCacheAccessor.considerItemCaching(value, extendedValue, ctx);
        return extendedValue;
      });
    }
  }

  /**
   * Returns a boxed Boolean, but every path returns a primitive, so it is never null. For example,
   * a date-shifted DATE_TIME spec asked as TEXT or HTML gives true. A date-shifted DATE spec asked
   * as TIME or NUMBER gives true. DATE asked as TEXT, DATE_TIME asked as NUMBER, any other field
   * type, and any spec that is not date-shifted all give false.
   */
  public static Boolean isTimezoneDependencyNeeded(StructureFieldTypeInfo<?> info, AttributeSpec<?> attributeSpec) {
    if (!AttributeUtil.isDateShifted(attributeSpec))
      return false;
    boolean isDate = StructureFieldTypeInfo.DATE.equals(info);
    boolean isDateTime = StructureFieldTypeInfo.DATE_TIME.equals(info);
    if (!isDateTime && !isDate)
      return false;
    boolean isTextFormat = attributeSpec.is(ValueFormat.TEXT) || attributeSpec.is(ValueFormat.HTML);
    boolean isEpochFormat = attributeSpec.is(ValueFormat.TIME) || attributeSpec.is(ValueFormat.NUMBER);
    return (isDate && isEpochFormat) || (isDateTime && isTextFormat);
  }
}
