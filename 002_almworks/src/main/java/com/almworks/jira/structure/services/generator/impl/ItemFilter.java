/*
 * Keeps only rows whose item equals the single item identity given in the "item" parameter. If
 * that text cannot be parsed, it logs a warning and returns no filter function.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.util.StructureUtil;

import java.text.ParseException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemFilter extends AbstractGenerator.Filter {
  private static final Logger logger = LoggerFactory.getLogger(ItemFilter.class);

  @Nullable
  @Override
  public StructureGenerator.Filter.FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    String item = StructureUtil.getSingleParameter(parameters, "item");
    try {
      // Parsed once per filter build, and the result is reused for every row tested.
      final ItemIdentity itemId = ItemIdentity.parse(item);
      return new StructureGenerator.Filter.FilterFunction() {
        @Override
        public boolean matches(@NotNull StructureRow row) {
          return itemId.equals(row.getItemId());
        }
      };
    } catch (ParseException e) {
      logger.warn("cannot parse itemId", e);
      // Returning null means no filter function is produced for an unparsable parameter.
      return null;
    }
  }
}
