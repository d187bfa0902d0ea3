/*
 * Removes top-level rows added by an inserter when the same item also appears deeper in the forest
 * as a row added by an extender. getFilterFunction scans the preview forest once. It collects the
 * row ids of inserter-created root rows and the item identities of extender-created nested rows,
 * and touches each such row in the refresh context. The returned function rejects a row only when
 * it is one of those roots and its item is among the collected ones. The context must be a
 * GeneratorDriver.RefreshContext, because it is cast without a check.
 */
package com.almworks.jira.structure.extension.generator.filter;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ForestScanControl;
import com.almworks.jira.structure.api.forest.raw.ForestScanner;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.generator.NotConfigurable;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.gfs.ExtenderDriver;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.InserterDriver;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NotConfigurable
public class InserterExtenderDuplicateFilter extends AbstractGenerator.Filter {
  private StructurePluginHelper myHelper;

  public InserterExtenderDuplicateFilter(StructurePluginHelper helper) {
    myHelper = helper;
  }

  @Nullable
  @Override
  public FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
    GeneratorDriver.RefreshContext refreshContext = ((GeneratorDriver.RefreshContext) context);
    ItemForest itemForest = context.previewForest();
    ItemIdentitySet itemsToRemove = new ItemIdentitySet();
    // The initial capacity is only a hint: half the forest's row count, for example 5 for a 10-row
    // forest.
    LongOpenHashSet roots = new LongOpenHashSet(itemForest.getForest().size() / 2);
    itemForest.getForest().scanDownwards(new ForestScanner() {
      @Override
      public void acceptRow(@NotNull ForestScanControl control, long rowId) {
        StructureRow row = itemForest.getRow(rowId);
        ItemIdentity itemId = row.getItemId();
        GeneratorDriver creator = refreshContext.getCreator(rowId);
        // Rows with no creating driver are neither recorded nor touched.
        if (creator == null)
          return;
        if (control.getDepth() == 0) {
          // A root whose item was already collected from an earlier subtree has its own subtree
          // skipped, so extender rows under it add nothing. The root itself is still recorded
          // below if an inserter created it.
          if (itemsToRemove.contains(itemId))
            control.skipSubtree();
          if (creator instanceof InserterDriver) {
            refreshContext.touch(rowId);
            roots.add(row.getRowId());
          }
        } else {
          if (creator instanceof ExtenderDriver) {
            refreshContext.touch(rowId);
            itemsToRemove.add(itemId);
          }
        }
      }
    });
    return new FilterFunction() {
      @Override
      public boolean matches(@NotNull StructureRow row) {
        // The test runs only after the whole scan has finished, so scan order does not change the
        // outcome. Example: root row 1 (item A) has an extender child, row 2 (item B), and an
        // inserter adds root row 3 (item B). Row 3 is rejected, while rows 1 and 2 pass.
        return !roots.contains(row.getRowId()) || !itemsToRemove.contains(row.getItemId());
      }
    };
  }

  @Override
  @Nullable
  public List<GeneratorPreset> getPresets() {
    // Offers a single preset, with a label from the i18n text and the parameters showSubItems
    // false and level 1.
    return Collections.singletonList(new GeneratorPreset(
      myHelper.getI18n().getText("s.ext.gen.filter.inserter-extender-duplicates.label"),
      mapOf(
        "showSubItems", false, "level", 1
      )
    ));
  }
}
