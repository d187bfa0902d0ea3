/*
 * Exposes stored effector instances as structure items. The effector instance manager resolves an
 * effector identity into an instance. New instances and unsaved dummy rows are built from a map of
 * values, and instances can be rebound to an owning structure. Both creation paths first call
 * getParameters, which converts the values into a Parameters holder and reports a missing module
 * key into the caller's error collection. Every instance that resolves counts as visible, and
 * nothing is ever marked inaccessible.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CreatableItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.StructureOwnedItemType;
import com.almworks.jira.structure.api.row.DummyRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.EffectorInstanceImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import org.codehaus.jackson.map.ObjectMapper;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EffectorItemType implements StructureItemType<EffectorInstance>, BulkAccessCheckingItemType, CreatableItemType, StructureOwnedItemType {
  private static final Logger logger = LoggerFactory.getLogger(EffectorItemType.class);

  private final StructurePluginHelper myHelper;
  /**
   * Used only by getParameters to turn the incoming values map into a Parameters object.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();
  private final EffectorInstanceManager myEffectorInstanceManager;

  public EffectorItemType(StructurePluginHelper helper, EffectorInstanceManager effectorInstanceManager) {
    myHelper = helper;
    myEffectorInstanceManager = effectorInstanceManager;
  }

  /**
   * Nothing is added to the collector, so any effector identity that accessItem can resolve is
   * usable by every user.
   */
  @Override
  public void filterInaccessible(ItemIdentitySet items, @Nullable ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
    // all items that are returned from accessItem are accessible
  }

  @Override
  public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors) throws StructureException {
    Parameters parameters = getParameters(values, errors);
    if (parameters == null)
      return null;
    // The instance is not stored, so it gets id 0 and no owning structure. Null parameters become
    // an empty map, so the dummy instance never carries null parameters.
    EffectorInstance instance = new EffectorInstanceImpl(0, parameters.moduleKey, null, parameters.params == null ? Collections.emptyMap() : parameters.params);
    // The row uses the NEW_EFFECTOR placeholder identity instead of a real id, because nothing has
    // been persisted yet.
    return new DummyRow(rowId, CoreIdentities.NEW_EFFECTOR, semantics, instance);
  }

  @Override
  public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    Parameters parameters = getParameters(values, errors);
    if (parameters == null)
      return null;

    // The new instance has no owning structure; getOwnedItem assigns one later. Unlike
    // createDummyRow, the parameters are passed on as given, even when null.
    long id = myEffectorInstanceManager.createEffectorInstance(parameters.moduleKey, parameters.params, null);
    return CoreIdentities.effector(id);
  }

  @Nullable
  @Override
  public EffectorInstance accessItem(@NotNull ItemIdentity itemId) {
    // The NEW_EFFECTOR placeholder id is turned away here, so identities of dummy rows never reach
    // the manager.
    if (!CoreIdentities.isEffector(itemId) || itemId.getLongId() == CoreIdentities.NEW_EFFECTOR.getLongId())
      return null;
    try {
      return myEffectorInstanceManager.getEffectorInstance(itemId.getLongId());
    } catch (StructureException e) {
      logger.debug("Failed to resolve " + itemId, e);
    }
    return null;
  }

  @Override
  public boolean isVisible(@NotNull EffectorInstance item, @Nullable ApplicationUser user) {
    return true;
  }

  /**
   * An unowned instance is updated in place to belong to structureId and keeps its identity. An
   * instance owned by another structure, or any owned instance when copyIfSame is set, is copied
   * into a new instance owned by structureId. Example: instance 7 owned by structure 3, requested
   * for structure 5, returns a copy owned by 5 while 7 stays with 3. A failed lookup propagates as
   * StructureException here.
   */
  @NotNull
  @Override
  public ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame) throws StructureException {
    long id = itemId.getLongId();
    EffectorInstance ei = myEffectorInstanceManager.getEffectorInstance(id);
    // An unowned instance is adopted even when copyIfSame is true; only an already owned one is
    // ever copied.
    if (ei.getOwningStructure() == null) {
      myEffectorInstanceManager.updateEffectorInstance(id, ei.getModuleKey(), ei.getParameters(), structureId);
    } else {
      if (copyIfSame || !Objects.equals(ei.getOwningStructure(), structureId)) {
        long createdId = myEffectorInstanceManager.createEffectorInstance(ei.getModuleKey(), ei.getParameters(), structureId);
        return CoreIdentities.effector(createdId);
      }
    }
    return itemId;
  }

  @Nullable
  private Parameters getParameters(Map<String, Object> values, ErrorCollection errors) {
    Parameters params = StructureUtil.fromMap(values, Parameters.class, myObjectMapper);
    // A map that cannot be converted and a blank module key produce the same error, recorded under
    // the "moduleKey" field. Callers then return null without creating anything.
    if (params == null || StringUtils.isBlank(params.moduleKey)) {
      errors.addError("moduleKey", myHelper.getI18n().getText("s.ext.it.effector.error.module-blank"));
      return null;
    }
    return params;
  }

  /**
   * The object mapper fills these public fields by name from the values map; params may stay null.
   */
  public static final class Parameters {
    public String moduleKey;
    public Map<String, Object> params;
  }
}
