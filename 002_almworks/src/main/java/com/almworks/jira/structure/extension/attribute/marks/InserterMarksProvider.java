/*
 * Computes, for each forest row, the marks drawn beside it that show which inserters produced it
 * and whether they are attached or detached, plus the chain of attached inserters above it with
 * their forest depths. A private propagated attribute walks the forest top-down: for each parent
 * it builds every child's value from the parent's value and a ParentContext carried as loader
 * data, reading row provenance from the forest generation meta. The three public attributes are
 * uncached derived views, each reading one list from that combined value. Lists are immutable cons
 * lists with the deepest entry first, so children share their parent's tails. calculateEnds
 * separately rewrites a row's marks into end marks by comparing its inserters with those of the
 * next row.
 */
package com.almworks.jira.structure.extension.attribute.marks;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.attribute.BulkLoaderContext;
import com.almworks.jira.structure.forest.gfs.ExtenderDriver;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.GrouperDriver;
import com.almworks.jira.structure.row.IdPartitioning;
import com.google.common.collect.Iterators;
import com.google.common.collect.UnmodifiableListIterator;

import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * For each row computes three attributes:
 * {@link #INSERTER_MARKS};
 * {@link #ATTACHED_RESPONSIBLE_INSERTERS};
 * {@link #ATTACHED_RESPONSIBLE_INSERTER_DEPTHS}.
 */
public class InserterMarksProvider extends SimpleAttributeProvider {
  /**
   * Marks to be rendered to the left of the row text.
   * Each mark is <code>depth * Marks.BASE + type</code>, where type is one of the {@link Marks} constants.
   */
  public static final AttributeSpec<List> INSERTER_MARKS = new AttributeSpec("inserter-marks", ValueFormat.JSON_ARRAY);

  /**
   * Row ids of the attached responsible inserters, deepest first.
   * Each value corresponds to the {@link #ATTACHED_RESPONSIBLE_INSERTER_DEPTHS} value at the same index.
   */
  public static final AttributeSpec<List> ATTACHED_RESPONSIBLE_INSERTERS = new AttributeSpec("attached-responsible-inserters", ValueFormat.JSON_ARRAY);

  /**
   * Depths of the corresponding {@link #ATTACHED_RESPONSIBLE_INSERTERS} rows.
   */
  public static final AttributeSpec<List> ATTACHED_RESPONSIBLE_INSERTER_DEPTHS = new AttributeSpec("attached-responsible-inserter-depths", ValueFormat.JSON_ARRAY);

  /**
   * The combined value the three public attributes are derived from; only this attribute is
   * computed by propagation.
   */
  private static final ValueFormat<MarksAndInserters> MARKS_AND_INSERTERS_FMT = new ValueFormat<>("marks-and-inserters", MarksAndInserters.class);
  private static final AttributeSpec<MarksAndInserters> MARKS_AND_INSERTERS = new AttributeSpec<>("marks-and-inserters", MARKS_AND_INSERTERS_FMT);

  private static final ConsiderateLogger log = new ConsiderateLogger(LoggerFactory.getLogger(InserterMarksProvider.class));

  /**
   * One propagating loader plus three derived loaders, each of which reads one field of the
   * propagated value.
   */
  public InserterMarksProvider() {
    registerLoader(new MarksAndInsertersLoader());
    registerLoader(new InserterMarksLoader());
    registerLoader(new AttachedResponsibleInsertersLoader());
    registerLoader(new AttachedResponsibleInserterDepthsLoader());
  }

  /**
   * A null list stands for empty. inserters and inserterDepths are built in step, so element k of
   * each describes the same inserter.
   */
  private static class MarksAndInserters {
    final ConsList<Integer> marks;
    final ConsList<Long> inserters;
    final ConsList<Integer> inserterDepths;

    public MarksAndInserters(ConsList<Integer> marks, ConsList<Long> inserters, ConsList<Integer> inserterDepths) {
      this.marks = marks;
      this.inserters = inserters;
      this.inserterDepths = inserterDepths;
    }
  }

  /**
   * Derived loaders depend only on MARKS_AND_INSERTERS and use MUST_NOT caching, since each value
   * is just a field read from that dependency.
   */
  private static abstract class BaseMarksAndInsertersDerivedLoader extends AbstractDerivedAttributeLoader<List> {
    public BaseMarksAndInsertersDerivedLoader(AttributeSpec<List> attributeSpec) {
      super(attributeSpec);
    }

    @NotNull
    @Override
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
      return Collections.singleton(MARKS_AND_INSERTERS);
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.MUST_NOT;
    }
  }

  public static class InserterMarksLoader extends BaseMarksAndInsertersDerivedLoader {
    public InserterMarksLoader() {
      super(INSERTER_MARKS);
    }

    @Override
    public AttributeValue<List> loadValue(@NotNull DerivedAttributeContext context) {
      MarksAndInserters marksAndInserters = context.getDependencyValue(MARKS_AND_INSERTERS);
      // A missing combined value yields a null list; otherwise the ConsList itself serves as the
      // List value, with no copy.
      return AttributeValue.of(marksAndInserters == null ? null : marksAndInserters.marks);
    }
  }

  public static class AttachedResponsibleInsertersLoader extends BaseMarksAndInsertersDerivedLoader {
    public AttachedResponsibleInsertersLoader() {
      super(ATTACHED_RESPONSIBLE_INSERTERS);
    }

    @Override
    public AttributeValue<List> loadValue(@NotNull DerivedAttributeContext context) {
      MarksAndInserters marksAndInserters = context.getDependencyValue(MARKS_AND_INSERTERS);
      return AttributeValue.of(marksAndInserters == null ? null : marksAndInserters.inserters);
    }
  }

  public static class AttachedResponsibleInserterDepthsLoader extends BaseMarksAndInsertersDerivedLoader {
    public AttachedResponsibleInserterDepthsLoader() {
      super(ATTACHED_RESPONSIBLE_INSERTER_DEPTHS);
    }

    @Override
    public AttributeValue<List> loadValue(@NotNull DerivedAttributeContext context) {
      MarksAndInserters marksAndInserters = context.getDependencyValue(MARKS_AND_INSERTERS);
      return AttributeValue.of(marksAndInserters == null ? null : marksAndInserters.inserterDepths);
    }
  }

  /**
   * Scratch holder for one child: it starts from the template's lists and only prepends to them,
   * so the shared tails are never changed.
   */
  private static class MutableMarksAndInserters {
    ConsList<Integer> marks;
    ConsList<Long> inserters;
    ConsList<Integer> inserterDepths;

    MutableMarksAndInserters(@Nullable MarksAndInserters marksAndInserters) {
      this.marks = marksAndInserters == null ? null : marksAndInserters.marks;
      this.inserters = marksAndInserters == null ? null : marksAndInserters.inserters;
      this.inserterDepths = marksAndInserters == null ? null : marksAndInserters.inserterDepths;
    }
  }

  /**
   * Propagates MARKS_AND_INSERTERS from each parent to its children, carrying a ParentContext as
   * loader data that describes the parent.
   */
  static class MarksAndInsertersLoader implements PropagateAttributeLoader<MarksAndInserters> {
    @NotNull
    @Override
    public AttributeSpec<MarksAndInserters> getAttributeSpec() {
      return MARKS_AND_INSERTERS;
    }

    @Nullable
    @Override
    public BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<MarksAndInserters>> loadChildren(
      @NotNull AttributeValue<MarksAndInserters> parentValue, @NotNull PropagateAttributeContext.Parent context)
    {
      // The cast requires the propagation context to be a BulkLoaderContext, which supplies the
      // generation meta, the item forest and the row index.
      List<AttributeValue<MarksAndInserters>> values = loadChildrenValues(parentValue, context.getChildren(), (BulkLoaderContext) context);
      // Every child is computed at once; the returned function looks a value up by
      // rowContext.getIndex(), treated as the position in the children list. A null result means
      // nothing is propagated.
      return values == null ? null : (row, rowContext) -> values.get(rowContext.getIndex());
    }

    private static List<AttributeValue<MarksAndInserters>> loadChildrenValues(@Nullable AttributeValue<MarksAndInserters> parentValue,
      List<StructureRow> children, BulkLoaderContext context)
    {
      ForestGenerationMeta meta = context.getForestGenerationMeta();
      ItemForest forest = context.getItemForest();
      LongListHashIndex forestIndex = context.getRowIndex();
      // Without generation meta, an item forest or a row index there is nothing to derive marks
      // from.
      if (meta == null || forest == null || forestIndex == null)
        return null;
      if (parentValue == null)
        parentValue = AttributeValue.undefined();
      // Rows under the virtual root have no context data, so ZERO is used.
      ParentContext parent = StructureUtil.nnv(parentValue.getLoaderData(ParentContext.class), ParentContext.ZERO);
      List<AttributeValue<MarksAndInserters>> childrenValues = new ArrayList<>(children.size());
      MarksAndInserters pv = parentValue.getValue();
      // The template depends only on the parent, so it is computed once and shared by every child.
      MarksAndInserters cvt = childValueTemplate(parentValue.getValue(), parent);
      for (StructureRow row : children) {
        childrenValues.add(loadChildValue(forest, forestIndex, meta, cvt, pv, parent, row));
      }
      return childrenValues;
    }

    /**
     * Returns the starting value for children of a row that ends a run of group rows. The group's
     * own mark is dropped when it sits at the depth the child's mark will take, and inserters are
     * popped until the head is the inserter carried across the group. Example: parent depth 2 with
     * groupDepth 1 gives markDepth 2, so a head mark of 32 (depth 2) is removed.
     */
    private static MarksAndInserters childValueTemplate(MarksAndInserters pv, ParentContext parent) {
      // If the child is inside a group, some of the marks and inserters become irrelevant.
      if (parent.groupDepth > 0 && pv.marks != null) {
        ConsList<Integer> marks = pv.marks;
        ConsList<Long> inserters = pv.inserters;
        ConsList<Integer> inserterDepths = pv.inserterDepths;
        // Assuming the deepest mark corresponds to the group.
        int deepestAncestorMark = marks.myValue;
        int markDepth = parent.depth + 1 - parent.groupDepth;
        if (Marks.depth(deepestAncestorMark) == markDepth) {
          marks = marks.myNext;
        } else {
          assert Marks.depth(deepestAncestorMark) < markDepth;
        }
        // inserterDepths advances together with inserters so the two lists stay aligned; if
        // parent.inserter is never found, both run out to null.
        while (inserters != null && inserters.myValue != parent.inserter) {
          assert inserterDepths != null;
          inserters = inserters.myNext;
          inserterDepths = inserterDepths.myNext;
        }
        // Reference checks return the parent's own object when nothing was trimmed, so unchanged
        // children share it.
        if (marks == pv.marks && inserters == pv.inserters)
          return pv;
        return new MarksAndInserters(marks, inserters, inserterDepths);
      }
      return pv;
    }

    /**
     * Builds one child's value and the ParentContext that its own children will receive.
     */
    private static AttributeValue<MarksAndInserters> loadChildValue(ItemForest forest, LongListHashIndex forestIndex,
      ForestGenerationMeta meta, MarksAndInserters valueTemplate, MarksAndInserters parentValue, ParentContext parent, StructureRow row)
    {
      long rowId = row.getRowId();
      // A row whose creator is an extender takes the parent's raw value, not the trimmed template,
      // and adds no mark or inserter; its children keep the parent's responsible inserter.
      if (isCreatedBy(rowId, ExtenderDriver.class, forest, meta)) {
        ParentContext childContext = parent.childContext(false, parent.inserter);
        return AttributeValue.of(parentValue).withData(childContext);
      }
      MutableMarksAndInserters v = new MutableMarksAndInserters(valueTemplate);
      addMark(forest, meta, parent, rowId, v);
      long deepestResponsibleInserter = addInserters(forest, forestIndex, meta, parent, rowId, v);

      MarksAndInserters value = new MarksAndInserters(v.marks, v.inserters, v.inserterDepths);
      // For a group row, childContext passes the parent's inserter on instead of this row's
      // deepest responsible inserter.
      boolean isGroup = isCreatedBy(rowId, GrouperDriver.class, forest, meta);
      ParentContext childContext = parent.childContext(isGroup, deepestResponsibleInserter);
      return AttributeValue.of(value).withData(childContext);
    }

    /**
     * Prepends at most one mark, which keeps the marks deepest first. Mark depth leaves out the
     * run of group levels above the row: parent depth 2 with groupDepth 1 puts the child's mark at
     * depth 2 rather than 3.
     */
    @SuppressWarnings("ConstantConditions")
    private static void addMark(ItemForest forest, ForestGenerationMeta meta, ParentContext parent, long rowId,
      MutableMarksAndInserters v)
    {
      int markDepth = parent.depth + 1 - parent.groupDepth;
      int markType = getMarkType(forest, meta, rowId, parent.inserter);
      if (markType >= 0) {
        int mark = Marks.mark(markDepth, markType);
        v.marks = ConsList.add(v.marks, mark);
      }
    }

    @SuppressWarnings("ConstantConditions")
    private static int getMarkType(ItemForest forest, ForestGenerationMeta meta, long rowId, long parentInserter) {
      int markType = -1;
      // Entries of 0 and generators whose rows have transient ids are skipped before the parent
      // inserter is checked.
      for (LongIterator genRowIt : meta.getProvenance(rowId)) {
        long genRow = genRowIt.value();
        if (genRow == 0L)
          continue;
        if (isViewTransformationGenerator(genRow, forest))
          continue;
        if (genRow == parentInserter)
          break;
        // The sign gives the state: negative means detached, positive means attached, zero means
        // not an inserter.
        int inserterAttachment = meta.getInserterAttachment(genRow);
        if (inserterAttachment < 0) {
          // Something before the inserter was detached => the current row will also be detached.
          markType = Marks.DETACHED_ROW;
          continue;
        }
        if (inserterAttachment <= 0) {
          continue;
        }
        // The first attached inserter ends the walk, and a detached one met earlier turns the
        // result into ATTACHED_DETACHED_ROW. Example: provenance [detached g1, attached g2] gives
        // DETACHED_ROW and then type 2, which at depth 3 encodes as 50.
        if (markType == Marks.DETACHED_ROW)
          markType = Marks.ATTACHED_DETACHED_ROW;
        else
          markType = Marks.ATTACHED_ROW;
        break;
      }

      // If the row is itself an inserter, its own state is folded into the type; with no inserter
      // found above it, the type becomes INSERTER_ATTACHED or DETACHED_INSERTER_DETACHED.
      int rowInserterAttachment = meta.getInserterAttachment(rowId);
      if (rowInserterAttachment != 0) {
        if (markType == Marks.ATTACHED_ROW) {
          markType = rowInserterAttachment > 0 ? Marks.ATTACHED_INSERTER_ATTACHED : Marks.ATTACHED_INSERTER_DETACHED;
        } else if (markType == Marks.ATTACHED_DETACHED_ROW) {
          if (rowInserterAttachment < 0) {
            markType = Marks.ATTACHED_INSERTER_DETACHED;
          } else {
            assert false;
          }
        } else if (markType == Marks.DETACHED_ROW) {
          if (rowInserterAttachment < 0) {
            markType = Marks.DETACHED_INSERTER_DETACHED;
          } else {
            assert false;
          }
        } else {
          markType = rowInserterAttachment > 0 ? Marks.INSERTER_ATTACHED : Marks.DETACHED_INSERTER_DETACHED;
        }
      }
      return markType;
    }

    /**
     * Prepends each attached inserter between the parent's responsible inserter and the row, then
     * the row itself if it is an attached inserter. Returns the deepest generator that is an
     * inserter in either state, or parent.inserter when there is none.
     */
    private static long addInserters(ItemForest forest, LongListHashIndex forestIndex, ForestGenerationMeta meta,
      ParentContext parent, long rowId, MutableMarksAndInserters v)
    {
      long deepestResponsibleInserter = parent.inserter;
      LongList provenance = meta.getProvenance(rowId);
      int pi = 0;
      int pvSz = provenance.size();
      // Finds the parent's inserter in the provenance. When it is absent, as with inserter 0 at
      // top level (zeros are skipped first), pi ends at the list size and the whole provenance is
      // used.
      for (; pi < pvSz; pi++) {
        long genRowId = provenance.get(pi);
        if (genRowId == 0L)
          continue;
        if (genRowId == parent.inserter)
          break;
      }
      // Walking back toward index 0 visits outer generators first, so the generator nearest the
      // row is prepended last and ends up at the head.
      pi--;
      for (; pi >= 0; pi--) {
        long genRowId = provenance.get(pi);
        if (genRowId == 0L)
          continue;
        if (isViewTransformationGenerator(genRowId, forest))
          continue;
        int inserterAttachment = meta.getInserterAttachment(genRowId);
        if (inserterAttachment > 0) {
          // Attached inserter
          addInserter(forest, forestIndex, v, genRowId);
        }
        if (inserterAttachment != 0) {
          // Both attached and detached inserters become the responsible inserter
          deepestResponsibleInserter = genRowId;
        }
      }
      // The row is listed as an attached inserter but is never returned as the responsible
      // inserter.
      int rowInserterAttachment = meta.getInserterAttachment(rowId);
      if (rowInserterAttachment > 0)
        addInserter(forest, forestIndex, v, rowId);
      return deepestResponsibleInserter;
    }

    /**
     * Prepends the inserter and its forest depth to both lists together. If the row is missing
     * from the index, neither list changes, so they stay aligned, and a warning keyed by the row
     * id is logged instead.
     */
    private static void addInserter(ItemForest forest, LongListHashIndex forestIndex, MutableMarksAndInserters v,
      long inserterRowId)
    {
      int inserterRowIdx = forestIndex.indexOf(inserterRowId);
      if (inserterRowIdx >= 0) {
        int inserterDepth = forest.getForest().getDepth(inserterRowIdx);
        v.inserters = ConsList.add(v.inserters, inserterRowId);
        v.inserterDepths = ConsList.add(v.inserterDepths, inserterDepth);
      } else {
        log.warn(String.valueOf(inserterRowId), "Inserter " + inserterRowId + " not found");
      }
    }

    /**
     * A generator counts as a view transformation when its row's item has a long id in the
     * transient id range.
     */
    private static boolean isViewTransformationGenerator(long genRowId, ItemForest forest) {
      if (genRowId == 0L)
        // virtual root
        return false;
      ItemIdentity id = forest.getRow(genRowId).getItemId();
      return id.isLongId() && IdPartitioning.isTransientId(id.getLongId());
    }

    /**
     * Only the first provenance entry, the creator, is checked; an empty provenance or a creator
     * of 0 gives false.
     */
    private static boolean isCreatedBy(long rowId, Class<? extends GeneratorDriver<?>> generatorType, ItemForest forest,
      ForestGenerationMeta meta)
    {
      LongList provenance = meta.getProvenance(rowId);
      long creatorId = provenance.isEmpty() ? 0L : provenance.get(0);
      return creatorId != 0L && forest.getRow(creatorId).getItem(generatorType) != null;
    }

    /**
     * No attribute dependencies: all input comes from the generation meta, forest and index in the
     * loader context.
     */
    @Override
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
      return Collections.emptySet();
    }

  }

  /*
  Turns the row's marks into end marks where the next row's attached inserters
  no longer match the row's own ones.
   */
  static List<Integer> calculateEnds(List<Integer> marks, long row, List<Long> rowInserters, List<Integer> rowInserterDepths, long nextRow,
    List<Long> nextRowInserters, List<Integer> nextRowInserterDepths)
  {
    // Null marks pass through unchanged. Inserter lists are compared from their tails, the
    // shallowest entries, toward their heads.
    if (marks == null)
      return null;
    int setEndsFromDepth = -1;
    boolean setNestedEnd = false;
    boolean onlyEmptyInserter = false;
    // When both rows have inserters, the outermost row inserter not shared with the next row
    // decides the depth from which marks end.
    if (rowInserters != null && nextRowInserters != null) {
      int lastDepth = -1;
      int j = rowInserters.size() - 1;
      for (int i = nextRowInserters.size() - 1; i >= 0 && j >= 0; i--) {
        // The next row's deepest entry is skipped when it is the next row itself, since it cannot
        // be shared with this row.
        if (i == 0 && nextRowInserters.get(i) == nextRow)
          continue;
        if (!nextRowInserters.get(i).equals(rowInserters.get(j))) {
          assert false : rowInserters + " " + nextRowInserters;
          int markDepth = rowInserterDepths.get(j);
          setEndsFromDepth = markDepth;
          // nested is true when the ending inserter sits at the same depth as the last shared
          // inserter.
          setNestedEnd = markDepth == lastDepth;
          // True when the only unshared inserter is this row itself.
          onlyEmptyInserter = j == 0 && rowInserters.get(j) == row;
          break;
        }
        j--;
        lastDepth = nextRowInserterDepths.get(i);
      }
      // The next row's inserters all matched but this row has more, so the outermost extra one
      // decides. Example: row [B,A] at depths [3,1] and next row [A] at [1]: A matches and j
      // becomes 0, so ends start at depth 3, not nested because 3 != 1, and onlyEmptyInserter
      // holds if B is this row.
      if (setEndsFromDepth < 0 && j >= 0) {
        int markDepth = rowInserterDepths.get(j);
        setEndsFromDepth = markDepth;
        setNestedEnd = markDepth == lastDepth;
        onlyEmptyInserter = j == 0 && rowInserters.get(j) == row;
      }
    } else if (nextRowInserters == null) {
      // Ending all marks.
      setEndsFromDepth = 0;
      setNestedEnd = false;
    }

    // Turning marks from the deepest down to setEndsFromDepth into end marks.
    if (setEndsFromDepth >= 0) {
      // The list is copied before editing, so the caller's list, possibly a shared ConsList, is
      // left unchanged.
      marks = new ArrayList<>(marks);
      for (int i = 0; i < marks.size(); i++) {
        int mark = marks.get(i);
        int depth = Marks.depth(mark);
        boolean nested = depth == setEndsFromDepth && setNestedEnd;
        int type = mergeEnd(Marks.type(mark), nested, onlyEmptyInserter);
        // A negative merged type drops the mark, and i steps back so the mark shifted into its
        // place is not skipped.
        if (type < 0) {
          marks.remove(i);
          i--;
        } else {
          marks.set(i, Marks.mark(depth, type));
        }
        // Marks are deepest first, so stopping at the first mark at setEndsFromDepth leaves
        // shallower marks alone; if no mark has that depth, every mark is converted.
        if (depth == setEndsFromDepth)
          break;
      }
    }
    // An empty result is returned as null, the same as no marks.
    return marks.isEmpty() ? null : marks;
  }

  /**
   * Maps a mark type to its form on the last row of its range: attached rows become end marks,
   * nested when flagged; detached types keep their type; INSERTER_ATTACHED gives -1, so the mark
   * is removed; an attached inserter with nothing unshared below it reverts to ATTACHED_ROW. Other
   * types come back unchanged.
   */
  private static int mergeEnd(int markType, boolean nested, boolean onlyEmptyInserter) {
    switch (markType) {
      case Marks.ATTACHED_DETACHED_ROW:
        return nested ? Marks.ATTACHED_DETACHED_END_NESTED : Marks.ATTACHED_DETACHED_END;
      case Marks.ATTACHED_ROW:
        return nested ? Marks.ATTACHED_END_NESTED : Marks.ATTACHED_END;
      case Marks.DETACHED_ROW:
        return Marks.DETACHED_ROW;
      case Marks.INSERTER_ATTACHED:
        return -1;
      case Marks.ATTACHED_INSERTER_DETACHED:
      case Marks.ATTACHED_INSERTER_ATTACHED:
        if (onlyEmptyInserter)
          return Marks.ATTACHED_ROW;
        return nested ? Marks.ATTACHED_END_NESTED : Marks.ATTACHED_END;
      case Marks.DETACHED_INSERTER_DETACHED:
        return markType;
    }
    assert false : markType;
    return markType;
  }

  /**
   * Depth and type are packed into one int; BASE 16 leaves room for types 0 to 10. Example: depth
   * 3 with ATTACHED_END (3) gives 51, and depth(51) is 3, type(51) is 3.
   */
  static class Marks {
    public static final int ATTACHED_ROW = 0;
    public static final int DETACHED_ROW = 1;
    public static final int ATTACHED_DETACHED_ROW = 2;
    public static final int ATTACHED_END = 3;
    public static final int ATTACHED_END_NESTED = 4;
    public static final int ATTACHED_DETACHED_END = 5;
    public static final int ATTACHED_DETACHED_END_NESTED = 6;
    public static final int INSERTER_ATTACHED = 7;
    public static final int ATTACHED_INSERTER_ATTACHED = 8;
    public static final int DETACHED_INSERTER_DETACHED = 9;
    public static final int ATTACHED_INSERTER_DETACHED = 10;

    public static final int BASE = 16;

    public static int depth(int mark) {
      assert mark >= 0;
      return mark / BASE;
    }

    public static int type(int mark) {
      assert mark >= 0;
      return mark % BASE;
    }

    public static int mark(int depth, int type) {
      assert type >= 0 && type < BASE;
      assert depth >= 0;
      return depth * BASE + type;
    }
  }

  // Immutable singly linked list; elements are prepended with add.
  private static class ConsList<T> extends AbstractSequentialList<T> {
    /**
     * A null ConsList stands for the empty list, so every instance holds at least one element.
     */
    private final T myValue;
    @Nullable
    private final ConsList<T> myNext;

    private ConsList(T value, @Nullable ConsList<T> next) {
      myValue = value;
      myNext = next;
    }

    /**
     * Reaching index takes a walk from the head. index equal to the size is allowed, and any
     * larger index throws IndexOutOfBoundsException.
     */
    @Override
    public ListIterator<T> listIterator(int index) {
      Iterator iterator = new Iterator();
      int skipped = 0;
      while (skipped < index && iterator.hasNext()) {
        skipped++;
        iterator.next();
      }
      if (skipped != index)
        throw new IndexOutOfBoundsException(index + " " + skipped);
      return iterator;
    }

    @Override
    public int size() {
      // The size is counted by a full walk on each call.
      return Iterators.size(iterator());
    }

    /**
     * cur is the node next() will return, or null at the end; idx is the index of the element last
     * returned, -1 before the first.
     */
    private class Iterator extends UnmodifiableListIterator<T> {
      ConsList<T> cur = ConsList.this;
      int idx = -1;

      @Override
      public boolean hasNext() {
        return cur != null;
      }

      @Override
      public T next() {
        if (cur == null)
          throw new NoSuchElementException();
        T value = cur.myValue;
        cur = cur.myNext;
        idx++;
        return value;
      }

      @Override
      public boolean hasPrevious() {
        return cur != ConsList.this;
      }

      @Override
      public T previous() {
        if (!hasPrevious())
          throw new NoSuchElementException();
        // Nodes have no back links, so the node before cur is found by walking again from the
        // head.
        ConsList<T> p = ConsList.this;
        ConsList<T> pp = null;
        while (p != cur) {
          assert p != null;
          pp = p;
          p = p.myNext;
        }
        assert pp != null;
        cur = pp;
        idx--;
        return pp.myValue;
      }

      @Override
      public int nextIndex() {
        return idx + 1;
      }

      @Override
      public int previousIndex() {
        return idx;
      }
    }

    public static <T> ConsList<T> single(T value) {
      return new ConsList<>(value, null);
    }

    /**
     * The given list becomes the tail, so earlier lists stay valid and shared; a null list starts
     * a new one-element list.
     */
    public static <T> ConsList<T> add(@Nullable ConsList<T> list, @NotNull T value) {
      return list == null ? single(value) : new ConsList<>(value, list);
    }
  }

  /**
   * Used as AttributeValue data when propagating marks to children.
   */
  private static class ParentContext {
    /**
     * The virtual root: depth -1, so top-level rows get depth 0, with no enclosing group and
     * inserter 0.
     */
    public static final ParentContext ZERO = new ParentContext();

    /**
     * Forest depth of the row this context belongs to; groupDepth counts the run of group rows
     * ending at it.
     */
    public final int depth;
    public final int groupDepth;
    /**
     * Deepest responsible inserter that this row's children are measured against; for a group row
     * it is the one inherited from above.
     */
    public final long inserter;

    private ParentContext(int depth, int groupDepth, long inserter) {
      this.depth = depth;
      this.groupDepth = groupDepth;
      this.inserter = inserter;
    }

    private ParentContext() {
      this.depth = -1;
      this.groupDepth = 0;
      this.inserter = 0L;
    }

    /**
     * Example: from (depth 2, groupDepth 1, inserter 7), a group child gives (3, 2, 7), and a
     * non-group child with inserter 9 gives (3, 0, 9).
     */
    public ParentContext childContext(boolean isGroup, long inserter) {
      int childDepth = this.depth + 1;
      int childGroupDepth = isGroup ? this.groupDepth + 1 : 0;
      long childInserter = isGroup ? this.inserter : inserter;
      return new ParentContext(childDepth, childGroupDepth, childInserter);
    }

  }
}
