/*
 * Numbers rows hierarchically as text, such as "1", "1.2" and "1.2.3". It works as a propagate
 * attribute: a parent's value flows down. For each parent, the loader computes all children's
 * numbers in one pass. It returns a function that picks a child's number by its index among the
 * parent's children.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SequenceProvider extends SimpleAttributeProvider {
  public static final String SEQ = "seq";
  public static final AttributeSpec<String> SEQUENCE_SPEC = new AttributeSpec<String>(SEQ, ValueFormat.TEXT);
  private static final String SEPARATOR = ".";

  public SequenceProvider() {
    registerLoader(new SequenceLoader());
  }

  private static class SequenceLoader implements PropagateAttributeLoader<String> {
    @NotNull
    @Override
    public AttributeSpec<String> getAttributeSpec() {
      return SEQUENCE_SPEC;
    }

    @Nullable
    @Override
    public BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<String>> loadChildren(@NotNull AttributeValue<String> parentValue,
      @NotNull PropagateAttributeContext.Parent context)
    {
      // The list is built once per parent. The returned function relies on the row index matching
      // the order of context.getChildren().
      List<AttributeValue<String>> values = loadChildrenValues(parentValue, context.getChildren());
      return (row, rowContext) -> values.get(rowContext.getIndex());
    }

    /**
     * A defined parent value becomes the prefix followed by "."; an undefined parent gives no
     * prefix, so its numbered children restart at "1". With parent "2.1" and children [issue,
     * generator, issue], the results are "2.1.1", undefined and "2.1.2".
     */
    private List<AttributeValue<String>> loadChildrenValues(@Nullable AttributeValue<String> rowValue, List<StructureRow> children) {
      StringBuilder s = new StringBuilder();
      if (rowValue != null && rowValue.isDefined()) {
        s.append(rowValue.getValue()).append(SEPARATOR);
      }
      int l = s.length();
      int size = children.size();
      ArrayList<AttributeValue<String>> r = new ArrayList<AttributeValue<String>>(size);
      // The counter advances only for numbered rows, so skipped rows leave no gaps.
      int n = 1;
      for (StructureRow row : children) {
        if (isNumbered(row)) {
          // Truncating back to the prefix length lets one builder be reused for every child.
          s.setLength(l);
          s.append(n++);
          r.add(AttributeValue.of(s.toString()));
        } else
          r.add(AttributeValue.<String>undefined());
      }
      return r;
    }

    private boolean isNumbered(StructureRow row) {
      // Rows whose semantics value is 1L are never numbered, and neither are generator or
      // loop-marker rows.
      if (row.getSemantics() == 1L)
        return false;
      ItemIdentity itemId = row.getItemId();
      return !CoreIdentities.isGenerator(itemId) &&
        !CoreIdentities.isLoopMarker(itemId);
    }

    @NotNull
    @Override
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
      // Has no attribute dependencies; the value comes from tree position alone.
      return Collections.emptySet();
    }
  }
}
