package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.db.SyncInstanceAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.util.CommonUtil;
import net.java.ao.DBParam;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.structure.commons.db.AOHelper.whereEq;

/**
 * Reads and writes the installed synchronizer instances ({@link SyncInstanceAO}).
 */
class SyncInstanceIO {
  private final AOHelper myActiveObjects;

  SyncInstanceIO(AOHelper activeObjects) {
    myActiveObjects = activeObjects;
  }

  /**
   * Stores a new instance, under {@code data.instanceId} if it is set (a restored instance), else under a new id.
   */
  @NotNull
  SyncInstanceData create(SyncInstanceData data) {
    // The table keeps ids as int, so the long structure id is narrowed through CommonUtil.toInt.
    DBParam[] params = {
      new DBParam(SyncInstanceAO.STRUCTURE_ID, CommonUtil.toInt(data.structureId)),
      new DBParam(SyncInstanceAO.MODULE_KEY, data.moduleKey),
      new DBParam(SyncInstanceAO.OWNER, data.ownerKey),
      new DBParam(SyncInstanceAO.PARAMETERS, data.parameters),
      new DBParam(SyncInstanceAO.ENABLED, data.autosyncEnabled)};
    // An id above zero restores the instance under that id; zero or less lets the database assign
    // a new one.
    long id = data.instanceId > 0
      ? myActiveObjects.createWithID(SyncInstanceAO.class, CommonUtil.toInt(data.instanceId), params)
      : myActiveObjects.create(SyncInstanceAO.class, params).getID();
    // The returned data carries the stored id, so a caller that passed 0 learns the new id; any
    // processId is not kept.
    return SyncInstanceData.createInstalled(id, data.structureId, data.moduleKey, data.ownerKey, data.parameters,
      data.autosyncEnabled);
  }

  @NotNull
  SyncInstanceData get(long instanceId) throws StructureSynchronizerException {
    SyncInstanceAO ao = find(instanceId);
    if (ao == null) throw new SyncInstanceNotFoundException(instanceId);
    return toData(ao);
  }

  @NotNull
  List<SyncInstanceData> getAll() {
    return toData(myActiveObjects.find(SyncInstanceAO.class));
  }

  /** The instances owned by the user. */
  @NotNull
  List<SyncInstanceData> find(String ownerKey) {
    return toData(myActiveObjects.find(SyncInstanceAO.class, whereEq(SyncInstanceAO.OWNER, ownerKey)));
  }

  /** @return the deleted instance, or null if there was none */
  @Nullable
  SyncInstanceData delete(long instanceId) {
    SyncInstanceAO ao = find(instanceId);
    if (ao == null) return null;
    // The data is taken before the row is deleted, so it can still be returned.
    SyncInstanceData data = toData(ao);
    myActiveObjects.delete(SyncInstanceAO.class, ao.getID());
    return data;
  }

  void deleteAll() {
    // Removes the instances of every structure, not of one.
    myActiveObjects.delete(SyncInstanceAO.class);
  }

  void deleteForStructure(long structureId) {
    myActiveObjects.delete(SyncInstanceAO.class, whereEq(SyncInstanceAO.STRUCTURE_ID, CommonUtil.toInt(structureId)));
  }

  void updateEnabled(long instanceId, boolean enabled) throws StructureSynchronizerException {
    SyncInstanceAO ao = find(instanceId);
    if (ao == null) throw new SyncInstanceNotFoundException(instanceId);
    ao.setEnabled(enabled);
    AOHelper.save(ao);
  }

  /** Changes the owner and the parameters that are not null. */
  @NotNull
  SyncInstanceData updateOwnerAndParams(long instanceId, @Nullable String ownerKey, @Nullable String parameters)
    throws StructureSynchronizerException
  {
    SyncInstanceAO ao = find(instanceId);
    if (ao == null) throw new SyncInstanceNotFoundException(instanceId);
    // A null leaves the stored value as it is, so neither the owner nor the parameters can be
    // cleared here.
    if (ownerKey != null) ao.setOwner(ownerKey);
    if (parameters != null) ao.setParameters(parameters);
    AOHelper.save(ao);
    return toData(ao);
  }

  @Nullable
  private SyncInstanceAO find(long instanceId) {
    // Ids outside 1..Integer.MAX_VALUE cannot be in the int ID column; casting them would hit
    // another row (4294967301 casts to 5), so they count as absent.
    if (instanceId <= 0 || instanceId > Integer.MAX_VALUE) return null;
    List<SyncInstanceAO> found = myActiveObjects.find(SyncInstanceAO.class, whereEq(AOHelper.ID, (int) instanceId));
    return found.isEmpty() ? null : found.get(0);
  }

  private static List<SyncInstanceData> toData(List<SyncInstanceAO> aos) {
    List<SyncInstanceData> r = new ArrayList<>(aos.size());
    for (SyncInstanceAO ao : aos) r.add(toData(ao));
    return r;
  }

  private static SyncInstanceData toData(SyncInstanceAO ao) {
    return SyncInstanceData.createInstalled(ao.getID(), ao.getStructureId(), ao.getModuleKey(), ao.getOwner(),
      ao.getParameters(), ao.isEnabled());
  }
}
