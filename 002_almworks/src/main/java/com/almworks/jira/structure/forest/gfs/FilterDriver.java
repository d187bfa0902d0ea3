/*
 * Applies a generator's filter function to a forest and rewrites the forest in place with the
 * surviving rows. generate reads the parameters, and filter scans the forest once downwards to
 * collect the ids of rows to keep into a set. One of three pruning modes then turns that set into
 * a new forest: filterHardest when a level is given, filter when "hard" is set, otherwise
 * filterSoft. A stop request or any failure ends the run with the input left unchanged. The form
 * methods move "showSubItems" and "level" between the stored parameters and the edit form.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.ForestScanControl;
import com.almworks.jira.structure.api.forest.raw.ForestScanner;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.almworks.structure.commons.util.Break;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.text.ParseException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters the forest with the generator's filter function. A matching row may bring in its whole subtree
 * ("showSubItems"), and with "level" set, only rows at that depth are tested, taking their subtrees along.
 * Automation rows always pass the filter.
 */
public final class FilterDriver extends GeneratorDriver<StructureGenerator.Filter> {
  public static final String PARAM_PINNED_ITEM = "pinnedItem";

  private static final Logger logger = LoggerFactory.getLogger(FilterDriver.class);

  FilterDriver(ResolvedGenerator<? extends StructureGenerator.Filter> rg, long generatorId) {
    super(rg, generatorId);
  }

  @Override
  public void generate(ArrayForest input, RefreshContext context) {
    StructureGenerator.Filter.FilterFunction filterFunction;
    try {
      // A failure to build the function is logged and the forest stays as given; a null function
      // likewise means no filtering.
      filterFunction = myGenerator.getFilterFunction(myParameters, context);
    } catch (Exception | LinkageError e) {
      logGeneratorError("getFilterFunction", e);
      return;
    }
    if (filterFunction == null) {
      return;
    }
    final boolean hard = StructureUtil.getSingleParameterBoolean(myParameters, "hard");
    final boolean subItems = StructureUtil.getSingleParameterBoolean(myParameters, "showSubItems");
    final String pinnedItem = StructureUtil.getSingleParameter(myParameters, PARAM_PINNED_ITEM);
    final Integer level = StructureUtil.getSingleParameterInteger(myParameters, "level");
    ItemIdentity pinnedItemId = null;
    // The pinned item is read only while a forest spec is being transformed. A parse failure
    // aborts filtering altogether rather than filtering without the pin.
    if (pinnedItem != null && context.getForestSpecBeingTransformed() != null) {
      try {
        pinnedItemId = ItemIdentity.parse(pinnedItem);
      } catch (ParseException e) {
        logger.warn("cannot parse pinned item " + pinnedItem, e);
        return;
      }
    }
    ArrayForest filtered;
    try {
      filtered = filter(input, filterFunction, context, level, pinnedItemId, subItems, hard);
    } catch (Break b) {
      return;
    } catch (Exception | LinkageError e) {
      logGeneratorError("filter", e);
      return;
    }
    // The result is copied back into the input forest, which is how the filtered rows reach the
    // caller.
    input.set(filtered.getRows(), filtered.getDepths());
  }

  private ArrayForest filter(ArrayForest input, StructureGenerator.Filter.FilterFunction ff, RefreshContext context,
    Integer level, ItemIdentity pinnedItemId, boolean withSubItems, boolean hard)
  {
    // Holds the ids of rows to keep; the pruning step decides afterwards what happens to their
    // ancestors.
    final LongOpenHashSet matched = new LongOpenHashSet(input.size());
    input.scanDownwards(new ForestScanner() {
      @Override
      public void acceptRow(@NotNull ForestScanControl control, long rowId) {
        if (context.isStopped()) {
          throw new Break();
        }
        // Scanner depth is shifted by one, so level 1 selects the rows at scanner depth 0.
        int depth = control.getDepth() + 1;
        if (level == null) {
          StructureRow row = context.getRow(rowId);
          if (isVisible(row)) {
            // With showSubItems, a visible row takes its whole subtree along and that subtree is
            // not tested further. A pinned but non-matching row adds only itself.
            if (withSubItems) {
              matched.addAll(control.getSubtreeRows());
              control.skipSubtree();
            } else {
              matched.add(rowId);
            }
          } else if (isPinned(row)) {
            matched.add(rowId);
          }
        } else {
          // Only rows at the level are tested, and each passing row brings its subtree. Rows above
          // the level are kept as structure, and skipSubtree means nothing deeper is ever tested.
          // For example, with level 2 the roots are kept, second-level rows are tested, and
          // third-level rows follow their parent's result.
          if (depth == level) {
            StructureRow row = context.getRow(rowId);
            if (isPinned(row) || isVisible(row)) {
              matched.addAll(control.getSubtreeRows());
            }
            control.skipSubtree();
          } else if (depth < level) {
            matched.add(rowId);
          }
        }
      }

      private boolean isVisible(StructureRow row) {
        // Automation rows count as matching without calling the filter function.
        return StructureRows.isAutomation(row) || ff.matches(row);
      }

      private boolean isPinned(StructureRow row) {
        // When no item is pinned, pinnedItemId is null and equals returns false, so no row counts
        // as pinned.
        return row.getItemId().equals(pinnedItemId);
      }
    });
    La<Long,Boolean> filter = new La<Long,Boolean>() {
      @Override
      public Boolean la(Long argument) {
        if (context.isStopped()) {
          throw new Break();
        }
        // Membership test shared by all three pruning modes; it also checks for a stop request on
        // every call.
        return argument != null && matched.contains(argument);
      }
    };
    return level != null ? input.filterHardest(filter) : hard ? input.filter(filter) : filterSoft(input, filter, context);
  }

  /**
   * Soft pruning walks the forest from the last row upwards, collecting rows in reverse order. A
   * rejected row is kept as the parent of collected rows below it, unless that collected subtree
   * holds only automation rows, in which case the subtree is dropped together with it. Rejected
   * rows without collected children are dropped.
   */
  private ArrayForest filterSoft(ArrayForest input, La<Long, Boolean> filter, RefreshContext context) {
    int lastFiltered = input.size() - 1;
    int lastDepth = 0;
    LongArray revRows = new LongArray();
    IntArray revDepth = new IntArray();
    // Collects the trailing run of accepted rows; lastFiltered ends on the first rejected row from
    // the bottom, or -1 if every row passes.
    while (lastFiltered >= 0) {
      long row = input.getRow(lastFiltered);
      if (!filter.accepts(row))
        break;
      lastDepth = input.getDepth(lastFiltered);
      revRows.add(row);
      revDepth.add(lastDepth);
      lastFiltered--;
    }
    for (int i = lastFiltered; i >= 0; i--) {
      int depth = input.getDepth(i);
      long row = input.getRow(i);
      // The row at lastFiltered already failed in the first loop, so it is not tested again.
      boolean passes = i < lastFiltered && filter.accepts(row);
      if (passes) {
        revRows.add(row);
        revDepth.add(depth);
        lastDepth = depth;
      } else if (depth < lastDepth) {
        // a filtered-out row is the parent of already collected rows:
        // check whether its collected subtree consists of automation rows only
        boolean automationOnly = true;
        // Walks the collected rows from the newest back, which is forward in the forest from this
        // row, until one at this row's depth or shallower; r then points just past the subtree.
        // For example, with rows A(0), B(1, automation) and C(0), and only B and C matched:
        // revRows is [C, B], A's check sees B as automation, stops at C with r = 1, and B is
        // removed, leaving only C.
        int r = revRows.size() - 1;
        while (automationOnly && r >= 0) {
          if (revDepth.get(r) <= depth) {
            r++;
            break;
          }
          automationOnly = StructureRows.isAutomation(context.getRow(revRows.get(r)));
          r--;
        }
        if (automationOnly) {
          // drop the collected automation-only subtree
          if (r < 0) r = 0;
          revRows.removeRange(r, revRows.size());
          revDepth.removeRange(r, revDepth.size());
          // lastDepth falls back to the newest remaining row's depth so that later parents are
          // detected against it.
          lastDepth = revDepth.isEmpty() ? 0 : revDepth.get(revDepth.size() - 1);
        } else {
          // keep the row as the parent of the collected rows
          revRows.add(row);
          revDepth.add(depth);
          lastDepth = depth;
        }
      }
    }
    // Rows were gathered bottom-up, so both arrays are reversed to restore forest order.
    revRows.reverse();
    revDepth.reverse();
    return new ArrayForest(revRows, revDepth, true);
  }

  @Override
  protected void addDriverDefaultFormParameters(@NotNull Map<String, Object> form) {
    form.put("showSubItems", false);
  }

  @Override
  protected void addDriverParametersToForm(@NotNull Map<String, Object> form) {
    form.put("showSubItems", StructureUtil.getSingleParameterBoolean(myParameters, "showSubItems"));
    form.put("level", StructureUtil.getSingleParameterInteger(myParameters, "level"));
  }

  @Override
  protected void getDriverParametersFromForm(@NotNull Map<String, Object> params, @NotNull Map<String, Object> form,
    @NotNull ErrorCollection errors, I18nHelper i18n)
  {
    Integer level = StructureUtil.getSingleParameterInteger(form, "level");
    params.put("level", level);
    params.put("showSubItems", StructureUtil.getSingleParameterBoolean(form, "showSubItems"));

    // Level must be a positive integer; non-blank text that yields no integer is rejected too.
    if (level != null && level <= 0 || level == null && !StringUtils.isBlank(StructureUtil.getSingleParameter(form, "level"))) {
      errors.addError("level", i18n.getText("s.gen.filter.error.level"));
    }
  }
}
