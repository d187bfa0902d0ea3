/*
 * Stores each structure's manual adjustment list as one serialized row in the ManualAdjustmentsAO
 * table, with a version number used for optimistic concurrency. txn reads the row, lets the caller
 * edit an in-memory copy, then writes it back only if no one else changed the row in the meantime.
 * It retries up to 10 times. Every successful write or delete invalidates the shared adjustments
 * cache from the base class.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.ManualAdjustmentsAO;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.AOUtil;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.StrongLazyReference;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.ObjLongConsumer;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;

public class AOBasedAdjustmentStore extends AbstractAdjustmentStore {
  private final AOHelper myAOHelper;
  private final StructureDatabaseProvider myDatabaseProvider;
  private final StrongLazyReference<String> myUpdateSql;

  public AOBasedAdjustmentStore(ItemTypeRegistry itemTypeRegistry, ExtensionService extensionService,
    SyncToolsFactory syncToolsFactory, AOHelper aoHelper, StructureDatabaseProvider databaseProvider)
  {
    super(itemTypeRegistry, extensionService, syncToolsFactory);
    myAOHelper = aoHelper;
    myDatabaseProvider = databaseProvider;
    // Conditional update: the row changes only while C_VERSION still equals the version read at
    // the start of the attempt, so zero updated rows means a concurrent writer won.
    myUpdateSql = aoHelper.sql("UPDATE %s SET %s = ?, %s = ? WHERE %s = ? AND %s = ?",
      ManualAdjustmentsAO.class, "C_VERSION", "C_DATA", "C_STRUCTURE_ID", "C_VERSION");
  }

  @NotNull
  @Override
  protected Optional<List<Adjustment>> loadAdjustments(@NotNull Long structureId) {
    return loadAdjustments(myAOHelper.get(ManualAdjustmentsAO.class, CommonUtil.toInt(structureId)));
  }

  /**
   * Treats a missing row and a row that deserializes to an empty list alike, as Optional.empty, so
   * callers never see an empty adjustment list.
   */
  private Optional<List<Adjustment>> loadAdjustments(ManualAdjustmentsAO ao) {
    if (ao != null) {
      List<Adjustment> adjustments = deserialize(ao.getStructureId(), ao.getData());
      if (!adjustments.isEmpty()) {
        return Optional.of(adjustments);
      }
    }
    return Optional.empty();
  }

  @Override
  protected void txn(long structureId, @NotNull Consumer<StructureAdjustments> txn) {
    // Each attempt rereads the row and calls the consumer again on a fresh state, so the consumer
    // may run up to 10 times and must only act on the state it is given.
    for (int attempts = 10; attempts > 0; attempts--) {
      ManualAdjustmentsAO ao = myAOHelper.get(ManualAdjustmentsAO.class, CommonUtil.toInt(structureId));
      int version = ao == null ? 0 : ao.getVersion();
      List<Adjustment> adjustments = ao == null ? new ArrayList<>() : deserialize(structureId, ao.getData());
      StructureAdjustments state = new StructureAdjustments(version, adjustments);
      txn.accept(state);
      // The size limit is checked after the edit and before any write, so an over-limit edit
      // throws and leaves the stored row unchanged.
      if (state.adjustments.size() > myMaxAdjustmentsPerStructure.get()) {
        throw new StructureRuntimeException(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.too-many-adjustments-per-structure",
          myMaxAdjustmentsPerStructure.get()));
      }
      if (updateTable(structureId, state)) {
        myAdjustmentsCache.invalidate(structureId);
        return;
      }
    }
    throw new StorageSubsystemException("Concurrent update failed");
  }

  private boolean updateTable(long structureId, StructureAdjustments state) {
    // Version 0 stands for "no row yet", so the first save inserts and later saves go through the
    // versioned update.
    if (state.oldVersion == 0) {
      return insert(structureId, state.newVersion(), state.adjustments);
    } else {
      return update(structureId, state.oldVersion, state.newVersion(), state.adjustments);
    }
  }

  private boolean insert(long structureId, int newVersion, List<Adjustment> adjustments) {
    try {
      myAOHelper.create(ManualAdjustmentsAO.class,
        new DBParam("C_STRUCTURE_ID", CommonUtil.toInt(structureId)),
        new DBParam("C_VERSION", newVersion),
        new DBParam("C_DATA", serialize(adjustments)));
      return true;
    } catch (StorageSubsystemException e) {
      // A constraint violation means another writer inserted this structure's row first, so false
      // sends txn into another attempt, which now sees that row.
      if (AOUtil.isConstraintViolationException(e)) {
        return false;
      }
      throw e;
    }
  }

  private boolean update(long structureId, int oldVersion, int newVersion, List<Adjustment> adjustments) {
    try {
      try (
        Connection connection = myAOHelper.getConnection();
        PreparedStatement statement = myDatabaseProvider.preparedStatement(connection, myUpdateSql.get())
      ) {
        // Parameter indexes follow the placeholders in myUpdateSql: new version, data, structure
        // id, expected old version.
        myDatabaseProvider.setParameter(statement, 1, newVersion);
        myDatabaseProvider.setParameter(statement, 2, serialize(adjustments));
        myDatabaseProvider.setParameter(statement, 3, CommonUtil.toInt(structureId));
        myDatabaseProvider.setParameter(statement, 4, oldVersion);
        int count = statement.executeUpdate();
        return count > 0;
      }
    } catch (SQLException e) {
      throw new StorageSubsystemException(e);
    }
  }

  @Override
  public void deleteAdjustments(long structureId) {
    myAOHelper.delete(ManualAdjustmentsAO.class, AOHelper.whereEq("C_STRUCTURE_ID", CommonUtil.toInt(structureId)));
    myAdjustmentsCache.invalidate(structureId);
  }

  @Override
  public void forEach(ObjLongConsumer<List<Adjustment>> action) {
    // Rows that fail to deserialize are skipped rather than aborting the whole scan, and rows with
    // empty lists are skipped by loadAdjustments.
    myAOHelper.stream(ManualAdjustmentsAO.class, entity -> {
      ManualAdjustmentsAO ao = entity;
      Optional<List<Adjustment>> adjustments;
      try {
        adjustments = loadAdjustments(ao);
      } catch (RuntimeException e) {
        // deserialize has logged it
        return;
      }
      adjustments.ifPresent(m -> action.accept(m, ao.getStructureId()));
    });
  }

}
