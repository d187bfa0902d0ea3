/*
 * Keeps only rows whose item equals the identity in the "item" parameter. It also reads that
 * identity from a forest spec's item-filter transformation.
 */
package com.almworks.jira.structure.extension.generator.filter;

import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.text.ParseException;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemFilter extends AbstractGenerator.Filter {
  private static final Logger logger = LoggerFactory.getLogger(ItemFilter.class);

  @Nullable
  @Override
  public FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
    ItemIdentity itemId = getItemId(parameters);
    // A missing or unparseable item gives no filter function at all, not one that rejects every
    // row.
    return itemId == null ? null : row -> itemId.equals(row.getItemId());
  }

  @Nullable
  public static ItemIdentity getItemId(@NotNull Map<String, Object> parameters) {
    try {
      // A ParseException is logged as a warning and turned into null, so callers must handle a
      // null identity.
      return ItemIdentity.parse(StructureUtil.getSingleParameter(parameters, "item"));
    } catch (ParseException e) {
      logger.warn("cannot parse itemId", e);
      return null;
    }
  }

  public static ItemIdentity getPinnedItemId(@NotNull ForestSpec forestSpec) {
    // Only the first transformation with the item-filter module is read. The result is null when
    // there is no such transformation, when it has no parameters, or when its item cannot be
    // parsed.
    return forestSpec.getTransformations().stream()
      .filter(t -> "com.almworks.jira.structure:filter-item".equals(t.getModule()))
      .findFirst()
      .flatMap(t -> Optional.ofNullable(t.getParams()))
      .flatMap(p -> Optional.ofNullable(ItemFilter.getItemId(p)))
      .orElse(null);
  }
}
