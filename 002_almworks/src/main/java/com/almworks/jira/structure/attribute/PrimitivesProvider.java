/*
 * Counts rows below each row as aggregate attributes. Two specs share the id "count": the plain
 * one counts all counted descendants, and the one with the "leaves" parameter counts only leaves.
 * Each loader reads its mode from its own spec's parameters, and builds a row's value from its
 * children's already computed values.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.SimpleAttributeProvider;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.loader.AbstractAggregateLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.StructureRow;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PrimitivesProvider extends SimpleAttributeProvider {
  public static final String COUNT = "count";
  public static final String LEAVES = "leaves";
  public static final AttributeSpec<Number> COUNT_SUBITEMS = new AttributeSpec<Number>(COUNT, ValueFormat.NUMBER);
  /**
   * The same id as COUNT_SUBITEMS, told apart only by the leaves=true parameter.
   */
  public static final AttributeSpec<Number> COUNT_LEAVES = new AttributeSpec<Number>(COUNT, ValueFormat.NUMBER).withParam(LEAVES, true);

  public PrimitivesProvider() {
    registerLoader(new CountLoader(COUNT_SUBITEMS));
    registerLoader(new CountLoader(COUNT_LEAVES));
  }

  private static class CountLoader extends AbstractAggregateLoader<Number> {
    private final boolean myLeavesOnly;

    public CountLoader(AttributeSpec<Number> spec) {
      super(spec);
      // This flag is true for the COUNT_LEAVES loader.
      myLeavesOnly = new SpecParams(spec.getParams()).getBoolean(LEAVES);
    }

    @Override
    public AttributeValue<Number> loadValue(List<AttributeValue<Number>> childrenValues, AggregateContext<Number> context) {
      // Rows with no children get undefined rather than 0, and so do loop-marker and generator
      // rows.
      if (!isCounted(context.getRow()) || childrenValues.isEmpty())
        return AttributeValue.undefined();
      long value = 0;
      List<StructureRow> children = context.getChildren();
      // A child with a defined count adds that count, plus one for itself unless counting leaves
      // only. A child whose value is undefined adds one if it is counted. Take A with two leaf
      // children, and B a leaf: the parent's subitem count is (2+1)+1=4 and its leaf count is
      // 2+1=3. Generator and loop-marker children add nothing.
      for (int i = 0; i < childrenValues.size(); i++) {
        AttributeValue<Number> childValue = childrenValues.get(i);
        if (childValue == null)
          continue;
        if (childValue.isDefined()) {
          Number n = childValue.getValue();
          if (n == null) {
            // A defined value with a null number is skipped; under assertions it fails with the
            // row and value.
            assert false : children.get(i) + " " + childValue;
            continue;
          }
          value += n.longValue();
          if (!myLeavesOnly)
            value++;
          continue;
        }
        if (isCounted(children.get(i)))
          value++;
      }
      return AttributeValue.of(value);
    }

    /**
     * Loop markers and generators are excluded both as parents and as children being counted.
     */
    private boolean isCounted(StructureRow row) {
      ItemIdentity itemId = row.getItemId();
      return !CoreIdentities.isLoopMarker(itemId) &&
        !CoreIdentities.isGenerator(itemId);
    }

    @NotNull
    @Override
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
      return Collections.emptySet();
    }
  }
}
