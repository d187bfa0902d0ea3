/*
 * Supplies attribute loaders that read a structure field's value from memo items and present it as
 * text, HTML or the field type's extended value. The first createAttributeLoader maps the
 * attribute spec to a field id and declines unknown fields; the second picks a formatter by
 * requested format and collects the context dependencies that formatter needs. Each result is a
 * MemoLoader, which reads the raw field value from the item and hands it to the formatter.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.memo.MemoUtil;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldValueContext;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.user.ApplicationUser;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoFieldsProvider implements AttributeLoaderProvider {
  private final StructureFieldManager myStructureFieldManager;
  private final UserHtmlRenderer myUserHtmlRenderer;
  private final ValueTextConverter myValueTextConverter;

  public MemoFieldsProvider(StructureFieldManager structureFieldManager, UserHtmlRenderer userHtmlRenderer,
      ValueTextConverter valueTextConverter)
  {
    myStructureFieldManager = structureFieldManager;
    myUserHtmlRenderer = userHtmlRenderer;
    myValueTextConverter = valueTextConverter;
  }

  @Override
  @Nullable
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
      throws StructureProviderException
  {
    // A field id the manager does not know yields null, meaning this provider does not handle the
    // spec.
    String fieldId = AttributeUtil.convertAttributeSpecToIssueFieldId(attributeSpec);
    StructureField<?> selectedField = myStructureFieldManager.getStructureField(fieldId);
    if (selectedField == null) {
      return null;
    }
    // The field type's extended value format is passed as the format used by the fallback branch
    // for non-text, non-HTML specs.
    return createAttributeLoader(attributeSpec, selectedField.getType().getExtendedValueFormat(), selectedField,
        StructureFieldValueContext.forAttributeContext(context, attributeSpec));
  }

  @Nullable
  public <T, F> AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull ValueFormat<F> format,
      @NotNull StructureField<T> selectedField, @NotNull StructureFieldValueContext context) throws StructureProviderException
  {
    StructureFieldType<T> type = selectedField.getType();
    StructureFieldTypeInfo<T> info = type.getInfo();

    // Starts empty and is filled per branch; the same set object is handed to the loader and
    // returned by its getContextDependencies.
    Set<AttributeContextDependency> contextDependencies = EnumSet.noneOf(AttributeContextDependency.class);

    // Text values depend on the user's timezone only for DATE_TIME fields; the converter receives
    // just the value, with no item or field.
    if (attributeSpec.is(ValueFormat.TEXT)) {
      if (StructureFieldTypeInfo.DATE_TIME.equals(info)) {
        contextDependencies.add(AttributeContextDependency.USER_TIMEZONE);
      }
      return new MemoLoader<>(attributeSpec.as(ValueFormat.TEXT), selectedField, contextDependencies, (value, ctx) ->
          myValueTextConverter.getText(null, value, null));
    }

    if (attributeSpec.is(ValueFormat.HTML)) {
      // all html presentations use user
      contextDependencies.add(AttributeContextDependency.USER);

      // Single-user fields render through the user renderer, and each rendered user is added to
      // the trail; a null user gives a null value.
      if (StructureFieldTypeInfo.SINGLE_USER.equals(info)) {
        contextDependencies.add(AttributeContextDependency.TRAIL);

        @SuppressWarnings("unchecked") // info is checked for exact match
        StructureField<ApplicationUser> userField = (StructureField<ApplicationUser>) selectedField;
        String view = attributeSpec.getParams().getString("view");
        return new MemoLoader<>(attributeSpec.as(ValueFormat.HTML), userField, contextDependencies, (value, ctx) -> {
          if (value == null) {
            return null;
          }
          ctx.addTrail(CoreIdentities.user(value));
          return myUserHtmlRenderer.render(value, view);
        });
      }

      // When the field's extended format is the value format, HTML loading also records an
      // extended value that is an item identity in the trail and lets the cache accessor consider
      // item caching.
      boolean isValueFormat = ExtendedValueTools.VALUE_FORMAT.equals(format);
      if (isValueFormat) {
        contextDependencies.add(AttributeContextDependency.TRAIL);
      }
      if (StructureFieldTypeInfo.DATE_TIME.equals(info)) {
        contextDependencies.add(AttributeContextDependency.USER_TIMEZONE);
      }

      return new MemoLoader<>(attributeSpec.as(ValueFormat.HTML), selectedField, contextDependencies, (value, ctx) -> {
        if (isValueFormat) {
          Object ev = type.getExtendedValue(value, context);
          if (ev instanceof ItemIdentity) {
            ItemIdentity itemId = (ItemIdentity) ev;
            ctx.addTrail(itemId);
          }
          LoaderCacheAccessor.considerItemCaching(value, ev, ctx);
        }
        return type.getViewHtml(value, selectedField);
      });
    }

    // In this fallback branch it is DATE, not DATE_TIME, that adds the timezone dependency.
    if (info.equals(StructureFieldTypeInfo.DATE)) {
      contextDependencies.add(AttributeContextDependency.USER_TIMEZONE);
    }
    // The extended value is cast to F unchecked and computed with the value context captured when
    // the loader was created, not the per-item context.
    return new MemoLoader<>(attributeSpec.as(format), selectedField, contextDependencies, (value, ctx) -> {
      F extendedValue = (F) selectedField.getType().getExtendedValue(value, context);
      if (ExtendedValueTools.VALUE_FORMAT.equals(format)) {
        LoaderCacheAccessor.considerItemCaching(value, extendedValue, ctx);
      }
      return extendedValue;
    });
  }

  /**
   * Applies only to GenericItem items of the memo type listed in the constructor; getValue reads
   * the field, possibly null, and wraps the formatter's result with ofNullable so a null result
   * yields an empty value.
   */
  private static class MemoLoader<T, A> extends ItemClassAttributeLoader<GenericItem, A> {
    private final StructureField<T> myField;
    private final Set<AttributeContextDependency> myContextDependencies;
    private final BiFunction<T, ItemAttributeContext, A> myFormatter;

    public MemoLoader(AttributeSpec<A> spec, StructureField<T> field, Set<AttributeContextDependency> contextDependencies,
        BiFunction<T, ItemAttributeContext, A> formatter)
    {
      super(spec, GenericItem.class, new String[]{"com.almworks.jira.structure:type-memo"});
      myField = field;
      myContextDependencies = contextDependencies;
      myFormatter = formatter;
    }

    @Override
    @Nullable
    protected AttributeValue<A> getValue(@NotNull GenericItem item, @NotNull ItemAttributeContext context) {
      T value = MemoUtil.getFieldValue(item, myField);
      return AttributeValue.ofNullable(myFormatter.apply(value, context));
    }

    @Override
    @Nullable
    public Set<AttributeContextDependency> getContextDependencies() {
      return myContextDependencies;
    }
  }
}
