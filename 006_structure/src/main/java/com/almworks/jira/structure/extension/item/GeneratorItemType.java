/*
 * Exposes generators as structure items, each wrapped in a GeneratorDriver built from the
 * generator manager's resolved generator. Stored generators are created from a module key and
 * parameters and are later bound to an owning structure. Dummy rows carry a driver built straight
 * from an unsaved resolved generator under the NEW_GENERATOR placeholder. Both creation paths read
 * their input through getParameters, which reports a blank module key to the error collection.
 * Every resolved driver counts as visible, and none is filtered as inaccessible.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.generator.GeneratorSpec;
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
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.almworks.jira.structure.row.IdPartitioning;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratorItemType implements StructureItemType<GeneratorDriver<?>>, BulkAccessCheckingItemType, CreatableItemType, StructureOwnedItemType {
  private static final Logger logger = LoggerFactory.getLogger(GeneratorItemType.class);

  private final GeneratorManagerInternals myGeneratorManager;
  private final StructurePluginHelper myHelper;
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();

  public GeneratorItemType(GeneratorManagerInternals generatorManager, StructurePluginHelper helper) {
    myGeneratorManager = generatorManager;
    myHelper = helper;
  }

  @Override
  public GeneratorDriver<?> accessItem(@NotNull ItemIdentity itemId) {
    // The NEW_GENERATOR placeholder id is turned away, so identities of dummy rows are never
    // resolved through the manager.
    if (!CoreIdentities.isGenerator(itemId) || itemId.getLongId() == CoreIdentities.NEW_GENERATOR.getLongId())
      return null;
    try {
      long generatorId = itemId.getLongId();
      // The driver is given the stored generator id. A resolution failure is logged at debug level
      // and returns null, like an unknown identity.
      return GeneratorDriver.createDriver(myGeneratorManager.resolveGenerator(generatorId), generatorId);
    } catch (StructureException e) {
      logger.debug("Failed to resolve " + itemId, e);
      return null;
    }
  }

  @Override
  public boolean isVisible(@NotNull GeneratorDriver<?> item, @Nullable ApplicationUser user) {
    return true;
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, @Nullable ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
    // all items that are returned from accessItem are accessible
  }


  @Override
  public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors) throws StructureException {
    Parameters params = getParameters(values, errors);
    if (params == null)
      return null;
    // The generator is resolved from the given module key and parameters with no owning structure,
    // and nothing is stored.
    ResolvedGenerator<?> rg = myGeneratorManager.resolveGenerator(params.moduleKey, params.params, null);
    GeneratorDriver<?> driver = GeneratorDriver.createDriver(rg, CoreIdentities.NEW_GENERATOR.getLongId());
    // When no driver can be built, no row is returned and no error is added to the collection.
    if (driver == null)
      return null;
    // The driver is told the id of the dummy row it belongs to.
    driver.setRowId(rowId);
    return new DummyRow(rowId, CoreIdentities.NEW_GENERATOR, semantics, driver);
  }

  @Override
  public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    Parameters params = getParameters(values, errors);
    if (params == null)
      return null;

    // The parameters are passed through unchanged, possibly null, with no owner; getOwnedItem
    // assigns the structure later.
    long id = myGeneratorManager.createGenerator(params.moduleKey, params.params, null);
    return ItemIdentity.longId("com.almworks.jira.structure:type-generator", id);
  }


  @Nullable
  private Parameters getParameters(Map<String, Object> values, ErrorCollection errors) {
    Parameters params = (Parameters) StructureUtil.fromMap(values, Parameters.class, myObjectMapper);
    // A non-null result with a non-blank module key passes. Any other input falls through to a
    // single "moduleKey" error and null.
    if (params != null && !StringUtils.isBlank(params.moduleKey)) {
      return params;
    }
    errors.addError("moduleKey", myHelper.getI18n().getText("s.ext.it.generator.error.module-blank"));
    return null;
  }

  @NotNull
  @Override
  public ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame) throws StructureException {
    // Non-persistent or foreign identities yield no spec and are returned unchanged.
    GeneratorSpec rg = getPersistentGenerator(itemId);
    if (rg != null) {
      // An unowned generator is adopted in place. One owned by another structure, or any owned one
      // when copyIfSame is set, is duplicated for structureId and the copy's identity is returned.
      // Example: generator 11 owned by 3, asked for 3 without copyIfSame, stays 11.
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
    // Only long ids of the generator type that IdPartitioning counts as persistent are looked up;
    // anything else returns null.
    if (!"com.almworks.jira.structure:type-generator".equals(itemId.getItemType()) || !itemId.isLongId() || !IdPartitioning.isPersistentId(itemId.getLongId()))
      return null;
    return myGeneratorManager.getGenerator(itemId.getLongId());
  }

  /**
   * The object mapper fills these public fields by name from the values map; params may be null.
   */
  public static final class Parameters {
    public String moduleKey;
    public Map<String, Object> params;
  }
}
