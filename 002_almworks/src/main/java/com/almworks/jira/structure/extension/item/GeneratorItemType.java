/*
 * Exposes generators as structure items. An identity resolves to a GeneratorDriver built from the
 * generator's resolved definition, and submitted values create either an unsaved preview row or a
 * stored generator. getOwnedItem binds a stored generator to a structure. The values map is parsed
 * into the nested Parameters holder by getParameters, which stops creation with an error entry
 * when the module key is blank. Generators are visible to every user and are never filtered for
 * access.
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

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratorItemType implements StructureItemType<GeneratorDriver<?>>, BulkAccessCheckingItemType,
  CreatableItemType, StructureOwnedItemType
{
  private static final Logger logger = LoggerFactory.getLogger(GeneratorItemType.class);

  private final GeneratorManagerInternals myGeneratorManager;
  private final StructurePluginHelper myHelper;
  /**
   * Used by getParameters to convert the loose values map into a Parameters object.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();

  public GeneratorItemType(GeneratorManagerInternals generatorManager, StructurePluginHelper helper) {
    myGeneratorManager = generatorManager;
    myHelper = helper;
  }

  /**
   * The NEW_GENERATOR placeholder id is skipped. A generator that fails to resolve is logged at
   * debug level and treated as absent, so this returns null instead of propagating the
   * StructureException.
   */
  @Override
  public GeneratorDriver<?> accessItem(@NotNull ItemIdentity itemId) {
    if (CoreIdentities.isGenerator(itemId) && itemId.getLongId() != CoreIdentities.NEW_GENERATOR.getLongId()) {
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
  public boolean isVisible(@NotNull GeneratorDriver<?> item, @Nullable ApplicationUser user) {
    return true;
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity,
    ItemIdentitySet inaccessibleCollector)
  {
    // generators are never filtered out here
  }

  /**
   * The definition is resolved straight from the submitted module key and parameters and bound to
   * the NEW_GENERATOR id, and nothing is stored. It returns null for invalid parameters, or when
   * no driver can be created for the resolved generator.
   */
  @Override
  public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors)
    throws StructureException
  {
    Parameters params = getParameters(values, errors);
    if (params == null)
      return null;
    ResolvedGenerator<?> rg = myGeneratorManager.resolveGenerator(params.moduleKey, params.params, null);
    GeneratorDriver<?> driver = GeneratorDriver.createDriver(rg, CoreIdentities.NEW_GENERATOR.getLongId());
    if (driver == null)
      return null;
    driver.setRowId(rowId);
    return new DummyRow(rowId, CoreIdentities.NEW_GENERATOR, semantics, driver);
  }

  /**
   * The generator is stored with a null third argument, the owning-structure slot that
   * getOwnedItem fills with structureId, so getOwnedItem later treats it as unowned.
   */
  @Override
  public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    Parameters params = getParameters(values, errors);
    if (params == null)
      return null;
    long id = myGeneratorManager.createGenerator(params.moduleKey, params.params, null);
    return ItemIdentity.longId("com.almworks.jira.structure:type-generator", id);
  }

  /**
   * Returns null, after adding a localized error under "moduleKey", when the map cannot be
   * converted or the module key is blank. params may still be null in a valid result.
   */
  @Nullable
  private Parameters getParameters(Map<String, Object> values, ErrorCollection errors) {
    Parameters params = StructureUtil.fromMap(values, Parameters.class, myObjectMapper);
    if (params == null || StringUtils.isBlank(params.moduleKey)) {
      errors.addError("moduleKey", myHelper.getI18n().getText("s.ext.it.generator.error.module-blank"));
      return null;
    }
    return params;
  }

  /**
   * Follows the same rules as folders. An unowned stored generator is updated in place to
   * structureId. One owned elsewhere, or any owned one when copyIfSame is set, is copied with the
   * same module key and parameters, and the copy's id is returned. Example: owned by 3, requested
   * for 3 without copyIfSame, the identity is returned unchanged.
   */
  @Override
  @NotNull
  public ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame)
    throws StructureException
  {
    GeneratorSpec rg = getPersistentGenerator(itemId);
    if (rg != null) {
      if (rg.getOwningStructure() == null) {
        // use as owned
        myGeneratorManager.updateGenerator(itemId.getLongId(), rg.getModuleKey(), rg.getParameters(), structureId);
      } else if (copyIfSame || !Objects.equals(rg.getOwningStructure(), structureId)) {
        // copy
        long copyId = myGeneratorManager.createGenerator(rg.getModuleKey(), rg.getParameters(), structureId);
        itemId = ItemIdentity.longId("com.almworks.jira.structure:type-generator", copyId);
      }
    }
    return itemId;
  }

  /**
   * Returns a stored spec only for generator-type long ids that IdPartitioning marks persistent.
   * Any other id yields null, so getOwnedItem returns it untouched.
   */
  private GeneratorSpec getPersistentGenerator(@NotNull ItemIdentity itemId) throws StructureException {
    if ("com.almworks.jira.structure:type-generator".equals(itemId.getItemType()) && itemId.isLongId() &&
        IdPartitioning.isPersistentId(itemId.getLongId()))
      return myGeneratorManager.getGenerator(itemId.getLongId());
    return null;
  }

  /**
   * Filled by the object mapper: moduleKey names the generator module and params holds its
   * parameters, and both are passed as they are to GeneratorManagerInternals.
   */
  public static final class Parameters {
    public String moduleKey;
    public Map<String, Object> params;
  }
}
