/*
 * Exposes generators as a structure item type. It turns generator item identities into drivers,
 * creates generators or unsaved dummy rows from a values map carrying a moduleKey and params, and
 * binds persistent generators to an owning structure. Values maps are read into Parameters with
 * the shared object mapper. A blank moduleKey adds an error and yields null. This type restricts
 * nothing: isVisible always returns true and filterInaccessible collects no items.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.generator.GeneratorSpec;
import com.almworks.jira.structure.api2g.generator.ResolvedGenerator;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.CreatableItemType;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.almworks.jira.structure.api2g.item.StructureItemType;
import com.almworks.jira.structure.api2g.row.DummyRow;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.services.item.StructureOwnedItemType;
import com.almworks.jira.structure.services2g.IdPartitioning;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratorItemType implements StructureItemType<GeneratorDriver>, BulkAccessCheckingItemType,
  CreatableItemType, StructureOwnedItemType
{
  private static final Logger logger = LoggerFactory.getLogger(GeneratorItemType.class);

  private final GeneratorManager myGeneratorManager;
  private final StructurePluginHelper myHelper;
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();

  public GeneratorItemType(GeneratorManager generatorManager, StructurePluginHelper helper) {
    myGeneratorManager = generatorManager;
    myHelper = helper;
  }

  @Override
  public GeneratorDriver accessItem(@NotNull ItemIdentity itemId) {
    // Only long ids of the generator item type are resolved. A StructureException is logged at
    // debug level and null is returned, as also happens when createDriver finds no matching kind.
    if ("com.almworks.jira.structure:type-generator".equals(itemId.getItemType()) && itemId.isLongId()) {
      try {
        long generatorId = itemId.getLongId();
        return GeneratorDriver.createDriver(myGeneratorManager.resolveGenerator(generatorId), generatorId);
      } catch (StructureException e) {
        logger.debug("Failed to resolve " + itemId, e);
      }
    }
    return null;
  }

  @Override
  public boolean isVisible(@NotNull GeneratorDriver item, @Nullable ApplicationUser user) {
    return true;
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {}

  @Override
  public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors)
    throws StructureException
  {
    Parameters params = getParameters(values, errors);
    if (params == null)
      return null;

    // Resolved with no owning structure and driven under the NEW_GENERATOR id, so nothing is
    // stored.
    ResolvedGenerator<?> rg = myGeneratorManager.resolveGenerator(params.moduleKey, params.params, null);
    GeneratorDriver driver =
      GeneratorDriver.createDriver(rg, CoreIdentities.NEW_GENERATOR.getLongId());

    if (driver == null)
      return null;

    // Setting the row id lets the driver's provenance checks refer to the dummy row.
    driver.setRowId(rowId);

    return new DummyRow(rowId, CoreIdentities.NEW_GENERATOR, semantics, driver);
  }

  @Override
  public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    Parameters params = getParameters(values, errors);
    if (params == null)
      return null;

    // Stored with no owning structure; getOwnedItem assigns one later.
    long id = myGeneratorManager.createGenerator(params.moduleKey, params.params, null);
    return ItemIdentity.longId("com.almworks.jira.structure:type-generator", id);
  }

  @Nullable
  private Parameters getParameters(Map<String, Object> values, ErrorCollection errors) {
    Parameters params = StructureUtil.fromMap(values, Parameters.class, myObjectMapper);
    if (params != null && !StringUtils.isBlank(params.moduleKey))
      return params;

    errors.addError("moduleKey", myHelper.getI18nHelper().getText("s.ext.it.generator.error.module-blank"));
    return null;
  }

  @Override
  @NotNull
  public ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame)
    throws StructureException
  {
    // Non-persistent ids and other item types come back unchanged. An unowned generator is claimed
    // in place. Otherwise a copy is made when copyIfSame is set or the owner differs. Example:
    // owner 5, structureId 7, copyIfSame false gives a new copy owned by 7 and its new identity.
    GeneratorSpec rg = getPersistentGenerator(itemId);
    if (rg != null) {
      if (rg.getOwningStructure() == null) {
        myGeneratorManager.updateGenerator(itemId.getLongId(), rg.getModuleKey(), rg.getParameters(), structureId);
      } else {
        if (copyIfSame || !Objects.equals(rg.getOwningStructure(), structureId)) {
          long copyId = myGeneratorManager.createGenerator(rg.getModuleKey(), rg.getParameters(), structureId);
          itemId = ItemIdentity.longId("com.almworks.jira.structure:type-generator", copyId);
        }
      }
    }

    return itemId;
  }

  private GeneratorSpec getPersistentGenerator(@NotNull ItemIdentity itemId) throws StructureException {
    // Only persistent ids, as decided by IdPartitioning, are looked up in the generator manager.
    if ("com.almworks.jira.structure:type-generator".equals(itemId.getItemType()) && itemId.isLongId() &&
      IdPartitioning.isPersistentId(itemId.getLongId()))
    {
      return myGeneratorManager.getGenerator(itemId.getLongId());
    }
    return null;
  }

  /**
   * The object mapper fills these public fields from the values map. getParameters checks only
   * moduleKey, so params may be null.
   */
  public static final class Parameters {
    public String moduleKey;
    public Map<String, Object> params;
  }
}
