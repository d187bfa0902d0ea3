/*
 * Imports the forest of another structure, or only the subtree under a configured row, into a
 * generated forest next to this generator's row. The constructor reads the generator parameters
 * once into a structure id, forest spec, root row and reuse flag. `generate` takes the source
 * forest and its generation meta from the locked forest source, or else from the snapshot kept for
 * the spec. `generate1` then either reuses or copies each row, carries provenance and adjusted
 * marks over, and merges the rows into the input forest. The position and row-under overrides map
 * action targets back into the source forest, and `checkEditable` checks permissions on that
 * structure.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIntIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.VersionedForestWithGenerationMeta;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.almworks.jira.structure.row.IdPartitioning;
import com.carrotsearch.hppc.LongLongOpenHashMap;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver for {@link SubStructureInserter}: imports the forest of another structure (or the subtree under a given row)
 * under the generator's row, either reusing the source rows or copying them.
 */
public final class SubStructureDriver extends InserterDriver {
  private static final Logger logger = LoggerFactory.getLogger(SubStructureDriver.class);

  private final long myStructureId;
  private final ForestSpec myForestSpec;
  private final long myRootId;
  private final boolean myReuseRows;

  public SubStructureDriver(ResolvedGenerator<SubStructureInserter> rg, long generatorId) {
    super(rg, generatorId);
    // When the parameters don't parse or have no forest spec, every field stays zero, null or
    // false, so `getCurrentForestSource` returns null and `generate` adds nothing.
    final SubStructureInserter.Parameters params = StructureUtil.fromMap(myParameters, SubStructureInserter.Parameters.class, rg.getGenerator().getObjectMapper());
    if (params != null && params.forestSpec != null) {
      myStructureId = StructureUtil.nnl(params.forestSpec.structureId);
      ForestSpec spec = ForestSpec.fromRest(params.forestSpec);
      // With security settings the spec is bound to the given user key, but it is still unsecured
      // unless `secured` is true; without them it is always unsecured.
      if (params.security != null) {
        spec = spec.secure(params.security.userKey);
        myForestSpec = params.security.secured ? spec : spec.getUnsecured();
      } else {
        myForestSpec = spec.getUnsecured();
      }
      myRootId = params.rowId;
      myReuseRows = params.reuseRows;
    } else {
      myStructureId = 0;
      myForestSpec = null;
      myRootId = 0;
      myReuseRows = false;
    }
  }

  public long getStructureId() {
    return myStructureId;
  }

  @Nullable
  public ForestSource getCurrentForestSource() {
    // A null spec comes only from unusable parameters.
    if (myForestSpec == null) return null;
    try {
      SubStructureInserter ssi = (SubStructureInserter) myGenerator;
      // A zero structure id skips the VIEW check and goes straight to the forest service.
      if (myStructureId != 0) {
        if (!ssi.getStructureManager().isAccessible(myStructureId, PermissionLevel.VIEW)) {
          logger.warn("Structure " + myStructureId + " does not exist or is not accessible");
          return null;
        }
      }
      return ssi.getForestService().getForestSource(myForestSpec);
    } catch (StructureException e) {
      logger.warn("Error accessing " + myForestSpec, e);
      return null;
    }
  }

  @Override
  public void generate(ArrayForest input, RefreshContext context) {
    // Registers a recording item-change filter on the source structure's item; a zero id registers
    // none.
    if (myStructureId != 0) {
      context.addItemChangeFilter(BasicItemChangeFilter.createRecording(CoreIdentities.structure(myStructureId)));
    }
    final ForestSource forestSource = getCurrentForestSource();
    if (forestSource == null) return;
    // The cast requires the forest service to return a `TransformingForestSource` for this spec;
    // any other type throws `ClassCastException` here.
    TransformingForestSource gfs = (TransformingForestSource) forestSource;
    if (gfs.isLocked()) {
      generate1(gfs.accessTransformedWithMeta(), input, context);
    } else {
      // not locked: fall back to the snapshot kept for this forest spec
      generate1(AbstractTransformingForestSource.getSsdSnapshot(myForestSpec), input, context);
    }
  }

  private void generate1(VersionedForestWithGenerationMeta fwm, ArrayForest input, RefreshContext context) {
    // A missing snapshot is treated as an empty forest with empty meta, so no rows are added, but
    // the update checker below is still registered.
    if (fwm == null)
      fwm = new VersionedForestWithGenerationMeta(VersionedForest.EMPTY, null);
    VersionedForest latest = fwm.getVersionedForest();
    ForestGenerationMeta meta = fwm.getMeta();
    if (meta == null)
      meta = new ForestGenerationMeta();
    final DataVersion gfsVersion = latest.getVersion();
    // The check compares the version used now with the current one. If a snapshot exists, any
    // version difference counts as an update. Otherwise the forest source is asked, and a source
    // that can't be had also counts as an update.
    context.addUpdateChecker(() -> {
      VersionedForestWithGenerationMeta snapshot = AbstractTransformingForestSource.getSsdSnapshot(myForestSpec);
      if (snapshot != null) {
          return !snapshot.getVersionedForest().getVersion().equals(gfsVersion);
      }
      final ForestSource forestSource = getCurrentForestSource();
      return forestSource == null || forestSource.hasUpdate(gfsVersion);
    });

    Forest forest = latest.getForest();
    // With a root row, only its subtree is imported. If that row is absent, generation stops here,
    // so neither detached inserters nor a merge are recorded.
    if (myRootId != 0) {
      forest = forest.copySubforest(myRootId);
      if (forest == null) {
        logger.warn("Row " + myRootId + " is not found in " + myForestSpec);
        return;
      }
    }
    final LongArray rows = new LongArray(forest.size());
    final LongArray detachedInserters = new LongArray();
    final LongSet adjustedRows = meta.getAdjustedRows();
    // Reusing rows imports the source row ids unchanged with their own provenance, and every key
    // of the inserter attachments is recorded as detached.
    if (myReuseRows) {
      for (int i = 0, n = forest.size(); i < n; i++) {
        // A stop request returns before the merge, so a stopped run adds nothing to the input
        // forest.
        if (context.isStopped()) return;
        final long originalId = forest.getRow(i);
        context.importRow(originalId, meta.getProvenance(originalId));
        if (adjustedRows.contains(originalId))
          context.markAdjusted(originalId);
        rows.add(originalId);
      }
      detachedInserters.addAll(meta.getInserterAttachments().keySet());
    } else {
      // Maps each source generator row to its copy. It fills as rows are visited, so the
      // provenance of a row is remapped only through generator copies made at earlier indexes.
      final LongLongOpenHashMap generatorToCopy = new LongLongOpenHashMap();
      final LongArray pv = new LongArray();
      for (int i = 0, n = forest.size(); i < n; i++) {
        if (context.isStopped()) return;
        final long originalId = forest.getRow(i);
        // Each row is copied, and the copy id, not the source id, takes the adjusted mark and the
        // provenance.
        final StructureRow original = context.getRowUnchecked(originalId);
        final long copyId = context.copyRow(original, -1);
        if (adjustedRows.contains(originalId))
          context.markAdjusted(copyId);
        rows.add(copyId);

        pv.clear();
        mapProvenance(meta.getProvenance(originalId), generatorToCopy, pv);
        context.importRow(copyId, pv);

        // remember copies of generator rows to remap provenance and inserter attachments
        if (StructureRows.isGenerator(original))
          generatorToCopy.put(originalId, copyId);
      }
      // Only attachments with a negative value count as detached. Their generator id is replaced
      // by its copy when that generator was copied; `lget` reads the value found by the
      // `containsKey` just before it.
      for (LongIntIterator iterator = meta.getInserterAttachments().iterator(); iterator.hasNext();) {
        LongIntIterator attachment = iterator.next();
        if (attachment.right() < 0) {
          detachedInserters.add(
            generatorToCopy.containsKey(attachment.left()) ? generatorToCopy.lget() : attachment.left()
          );
        }
      }
    }
    context.recordDetachedInserters(detachedInserters);
    try {
      // The rows keep the source depths and are merged under the parent of this generator's row,
      // right after that row. A `StructureException` from the merge is ignored.
      input.mergeForest(new ArrayForest(rows, new IntArray(forest.getDepths()), true),
        input.getParent(myRowId), myRowId);
    } catch (StructureException ignored) {
    }
  }

  /**
   * A zero position is returned as is, and an answer from the superclass takes precedence. The
   * fallback maps a position to the top level of the source when its under-row contains rows this
   * generator touched, or when it is the title row holding the generator row.
   */
  @Override
  protected StructurePosition getPositionTo(StructurePosition pos, ActionContext context) {
    if (isZero(pos)) return pos;
    StructurePosition posTo = super.getPositionTo(pos, context);
    if (posTo != null) return posTo;

    Forest currentForest = context.currentForest();
    StructureRow under = pos.getUnder();
    boolean aboveMyRows = IdPartitioning.isTransientId(myGeneratorId) &&
      hasMyRows(currentForest.copySubforest(under.getRowId()), context);
    // semantics 1 is the title row
    boolean underTitleRow = under.getSemantics() == 1L &&
      currentForest.getParent(myRowId) == under.getRowId();
    if (aboveMyRows || underTitleRow) {
      // The after and before neighbours are kept only when this generator touched them; otherwise
      // they become row zero.
      return PositionImpl.position(StructureRow.ROW_ZERO,
        isTouchedByMe(pos.getAfter(), context) ? pos.getAfter() : StructureRow.ROW_ZERO,
        isTouchedByMe(pos.getBefore(), context) ? pos.getBefore() : StructureRow.ROW_ZERO);
    }

    return null;
  }

  /**
   * Returns true at the first row in the subforest that this generator touched, and false for an
   * empty forest.
   */
  private boolean hasMyRows(Forest forest, ActionContext context) {
    for (LongIterator it : forest.getRows())
      if (isTouchedByMe(it.value(), context))
        return true;
    return false;
  }

  /**
   * After group rows and grouper copies are unwound, the generator row itself maps to row zero,
   * meaning the top of the source. Touched rows map to themselves, and any other row gives null.
   */
  @Override
  protected StructureRow convertRowUnder(StructureRow under, ActionContext context) {
    under = unwindUnderGroup(under, context, r -> isMyself(r.getRowId()) || isTouchedByMe(r.getRowId(), context));
    under = unwindGrouperCopies(under, context, unwindGrouperCopiesUntil(under, context));
    long rowId = under.getRowId();
    if (isMyself(rowId))
      return StructureRow.ROW_ZERO;
    if (isTouchedByMe(rowId, context))
      return under;
    return null;
  }

  @Override
  protected Predicate<StructureRow> unwindGrouperCopiesUntil(StructureRow row, ActionContext context) {
    LongList pv = context.getProvenance(row.getRowId());
    int index = pv.indexOf(getRowId());
    if (index < 0)
      return r -> true;
    LongList beforeMe = pv.subList(0, index + 1);
    return r -> beforeMe.contains(TransientRow.getCreatorId(r));
  }

  /**
   * Returns an error text or null. A zero structure id is never editable. A transformed spec needs
   * no permission check here. Otherwise a fragment that contains generators or effectors needs
   * AUTOMATE, and anything else needs EDIT.
   */
  public String checkEditable(DomainAction action) {
    if (myStructureId == 0)
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.not-editable");
    if (!myForestSpec.isTransformed()) {
      PermissionLevel level = GfsUtil.hasGenerators(action.getFragment()) || GfsUtil.hasEffectors(action.getFragment())
        ? PermissionLevel.AUTOMATE : PermissionLevel.EDIT;
      SubStructureInserter ssi = (SubStructureInserter) myGenerator;
      if (!ssi.getStructureManager().isAccessible(myStructureId, level))
        return StructureUtil.getTextInCurrentUserLocale(
          level == PermissionLevel.EDIT ? "s.item.edit.error.no-edit-perm" : "s.item.edit.error.no-automate-perm",
          myStructureId);
    }
    return null;
  }

  public long getRootId() {
    return myRootId;
  }

  public boolean reusesRows() {
    return myReuseRows;
  }

  public ForestSpec getForestSpec() {
    return myForestSpec;
  }
}
