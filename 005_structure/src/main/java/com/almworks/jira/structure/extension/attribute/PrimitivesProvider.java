/*
 * Registers the built-in primitive attributes: sub-item and leaf counts, depth and level,
 * simplified item type, item id text and issue id. The counts are aggregate loaders computed from
 * the children's values, and depth is a single-row loader that reads the position from the system
 * loader context. The remaining attributes are item loaders built through SharedAttributeLoaders
 * with caching set to SHOULD_NOT. The public specs let other code request these attributes.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SharedAttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractAggregateLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractSingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.attribute.loader.builder.ItemAttributeLoaderBuilder;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.attribute.SystemAttributeLoaderContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrimitivesProvider extends SimpleAttributeProvider {
  public static final String COUNT = "count";
  public static final String LEAVES = "leaves";

  public static final String ITEM_TYPE_ID = "itemtype";
  public static final String DEPTH_ID = "depth";
  public static final String LEVEL_ID = "level";
  public static final String ITEMID_ID = "itemid";
  public static final String ISSUEID_ID = "issueid";

  /**
   * Both count specs use the id "count"; only the "leaves" parameter tells them apart.
   */
  public static final AttributeSpec<Number> COUNT_SUBITEMS = new AttributeSpec<>(COUNT, ValueFormat.NUMBER);
  public static final AttributeSpec<Number> COUNT_LEAVES = new AttributeSpec<>(COUNT, ValueFormat.NUMBER).withParam(LEAVES, true);
  public static final AttributeSpec<String> ITEM_TYPE = new AttributeSpec<>(ITEM_TYPE_ID, ValueFormat.TEXT);
  public static final AttributeSpec<Number> DEPTH = new AttributeSpec<>(DEPTH_ID, ValueFormat.NUMBER);
  public static final AttributeSpec<Number> LEVEL = new AttributeSpec<>(LEVEL_ID, ValueFormat.NUMBER);
  public static final AttributeSpec<String> ITEM_ID = new AttributeSpec<>(ITEMID_ID, ValueFormat.TEXT);
  public static final AttributeSpec<Number> ISSUE_ID = new AttributeSpec<>(ISSUEID_ID, ValueFormat.NUMBER);

  public PrimitivesProvider() {
    registerLoader(new CountLoader(COUNT_SUBITEMS));
    registerLoader(new CountLoader(COUNT_LEAVES));
    registerLoader(new DepthLoader(DEPTH));
    // DEPTH and LEVEL share one loader class, so the two attributes yield the same value.
    registerLoader(new DepthLoader(LEVEL));
    registerLoader(
      SharedAttributeLoaders.itemLoader(ITEM_TYPE)
        .cachingStrategy(AttributeCachingStrategy.SHOULD_NOT)
        .anyItemType()
        .valueFunctionII(item -> CoreItemTypes.simplifyType(item.getItemType())).build());
    registerLoader(
      SharedAttributeLoaders.itemLoader(ITEM_ID)
        .cachingStrategy(AttributeCachingStrategy.SHOULD_NOT)
        .valueFunctionII(ItemIdentity::toSimplifiedString).build());
    // Restricted to the issue item type; the value is the item's long id.
    registerLoader(
      SharedAttributeLoaders.itemLoader(ISSUE_ID)
        .itemType("com.almworks.jira.structure:type-issue")
        .valueFunctionII(ItemIdentity::getLongId)
        .cachingStrategy(AttributeCachingStrategy.SHOULD_NOT).build());
  }

  /**
   * Counts a row's descendants from its children's counts. A defined child adds its own count,
   * plus one for itself unless only leaves are counted. An undefined but counted child adds one.
   * Example: children A (a leaf) and B (two leaf children) give a sub-item count of 1 + (2 + 1) =
   * 4 and a leaf count of 1 + 2 = 3.
   */
  private static class CountLoader extends AbstractAggregateLoader<Number> {
    private final boolean myLeavesOnly;

    public CountLoader(AttributeSpec<Number> spec) {
      super(spec);
      myLeavesOnly = spec.getParams().getBoolean(LEAVES);
    }

    @Override
    public AttributeValue<Number> loadValue(@NotNull List<AttributeValue<Number>> childrenValues, @NotNull AggregateAttributeContext context)
    {
      // A row without children gets an undefined value rather than zero, which is what lets its
      // parent count it as one item through the undefined branch.
      if (!isCounted(context.getRow()) || childrenValues.isEmpty()) return AttributeValue.undefined();
      long value = 0;
      List<StructureRow> children = context.getChildren();
      for (int i = 0; i < childrenValues.size(); i++) {
        AttributeValue<Number> childValue = childrenValues.get(i);
        // A null slot in the children's values adds nothing.
        if (childValue == null) {
          continue;
        }
        if (childValue.isDefined()) {
          Number n = childValue.getValue();
          if (n != null) {
            value += n.longValue();
            if (!myLeavesOnly) {
              value++;
            }
          } else {
            // A defined value holding null adds nothing; with assertions enabled it fails and
            // names the child row.
            assert false : children.get(i) + " " + childValue;
          }
        } else if (isCounted(children.get(i))) {
          value++;
        }
      }
      return AttributeValue.of(value);
    }

    private boolean isCounted(StructureRow row) {
      ItemIdentity itemId = row.getItemId();
      return !CoreIdentities.isLoopMarker(itemId) && !CoreIdentities.isAutomation(itemId);
    }
  }

  /**
   * Depth is the context's depth plus one for rows that are not excluded by isIrrelevant.
   */
  private static class DepthLoader extends AbstractSingleRowAttributeLoader<Number> {
    public DepthLoader(AttributeSpec<Number> spec) {
      super(spec);
    }

    @Override
    public boolean isWholeForestDependent() {
      // The value depends on where the row sits in the forest, not on the row alone, so the loader
      // is declared whole-forest dependent.
      return true;
    }

    @Nullable
    @Override
    public AttributeValue<Number> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
      if (isIrrelevant(row)) return AttributeValue.undefined();
      SystemAttributeLoaderContext systemAttributeLoaderContext = (SystemAttributeLoaderContext) context;
      // Example: a context depth of 0 yields a value of 1.
      int depth = systemAttributeLoaderContext.getDepth() + 1;
      return AttributeValue.of(depth);
    }

    private boolean isIrrelevant(@NotNull StructureRow row) {
      ItemIdentity itemId = row.getItemId();
      // Rows with the semantics value tested here, rows with row id -1, and automation or
      // loop-marker items all get no depth.
      return row.getSemantics() == 1L || row.getRowId() == -1 || CoreIdentities.isAutomation(itemId) || CoreIdentities.isLoopMarker(itemId);
    }
  }
}
