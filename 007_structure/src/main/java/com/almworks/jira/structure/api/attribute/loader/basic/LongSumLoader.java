package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Sum of longs (such as durations) over the subtree: the row's own value plus the children's sums; nothing but
 * empty values gives no value.
 */
public class LongSumLoader extends AbstractAggregateLoader<Long> {
  @NotNull
  private final AttributeSpec<Long> myRowValueAttribute;

  public LongSumLoader(@NotNull AttributeSpec<Long> spec, @NotNull AttributeSpec<Long> rowValueAttribute) {
    super(spec);
    myRowValueAttribute = rowValueAttribute;
  }

  @NotNull
  @Override
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myRowValueAttribute);
  }

  public AttributeValue<Long> loadValue(@NotNull List<AttributeValue<Long>> childrenValues, @NotNull AggregateAttributeContext context) {
    Long own = context.getDependencyValue(myRowValueAttribute);
    // defined records whether any value was seen, so a real zero sum (own 5, child -5) stays apart
    // from no values at all.
    boolean defined = own != null;
    long sum = own == null ? 0 : own;
    for (AttributeValue<Long> child : childrenValues) {
      // Null children and children with no value are skipped, not counted as zero. For example,
      // own null and children 3 and empty give 3.
      Long v = child == null ? null : child.getValue();
      if (v != null) {
        sum += v;
        defined = true;
      }
    }
    return defined ? AttributeValue.of(sum) : AttributeValue.undefined();
  }
}
