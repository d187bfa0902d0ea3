/*
 * A filter that drops top-level inserter rows whose item also appears deeper in the preview forest
 * as a row created by an extender. A single downward scan records which top-level rows came from
 * inserters and which items extenders added below the top. The returned function then rejects only
 * rows found in both records. The context must be a GeneratorDriver.RefreshContext, or the cast
 * throws ClassCastException.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api2g.forest.ForestScanControl;
import com.almworks.jira.structure.api2g.forest.ForestScanner;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.GeneratorPreset;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services.generator.ExtenderDriver;
import com.almworks.jira.structure.services.generator.GeneratorDriver;
import com.almworks.jira.structure.services.generator.InserterDriver;
import com.almworks.jira.structure.services.generator.NotConfigurable;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NotConfigurable
public class InserterExtenderDuplicateFilter extends AbstractGenerator.Filter {
  @Nullable
  @Override
  public StructureGenerator.Filter.FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    final GeneratorDriver.RefreshContext refreshContext = (GeneratorDriver.RefreshContext) context;
    final ItemForest itemForest = context.previewForest();
    final ItemIdentitySet itemsToRemove = new ItemIdentitySet();
    // The half-size argument is only an initial sizing hint for the set.
    final LongOpenHashSet roots = new LongOpenHashSet(itemForest.getForest().size() / 2);
    itemForest.getForest().scanDownwards(new ForestScanner() {
      @Override
      public void acceptRow(@NotNull ForestScanControl control, long rowId) {
        final StructureRow row = itemForest.getRow(rowId);
        final ItemIdentity itemId = row.getItemId();
        final GeneratorDriver creator = refreshContext.getCreator(rowId);
        // Rows with no recorded creator, such as manually added rows, are neither recorded nor
        // used to mark items.
        if (creator == null) return;
        if (control.getDepth() == 0) {
          // Only items marked earlier in this scan are seen here; skipping the subtree keeps
          // extender rows under an already duplicated root from being recorded.
          if (itemsToRemove.contains(itemId))
            control.skipSubtree();
          if (creator instanceof InserterDriver)
            roots.add(row.getRowId());
        } else if (creator instanceof ExtenderDriver)
          itemsToRemove.add(itemId);
      }
    });
    return new StructureGenerator.Filter.FilterFunction() {
      @Override
      public boolean matches(@NotNull StructureRow row) {
        // A row is kept unless it is an inserter root and its item is in the extender set at the
        // end of the scan. Extender rows themselves are never removed.
        return !roots.contains(row.getRowId())  || !itemsToRemove.contains(row.getItemId());
      }
    };
  }

  @Override
  public @Nullable List<GeneratorPreset> getPresets() {
    // The preset label is localised for the current user. Its parameters keep only level 1 and
    // hide sub-items.
    I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(StructureAuth.getUser());
    return Collections.singletonList(new GeneratorPreset(i18n.getText("s.ext.gen.filter.inserter-extender-duplicates.label"),
      mapOf("showSubItems", false, "level", 1)));
  }
}
