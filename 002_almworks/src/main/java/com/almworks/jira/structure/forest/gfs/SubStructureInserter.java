/*
 * Defines the sub-structure generator as an inserter whose `createFragment` adds nothing; the
 * driver produces the rows. This class turns the edit form into parameters of the form
 * `{"forestSpec": {"structureId": id}}` and back, fills the summary with the structure name and
 * root row, and gives the driver its forest service, structure manager and JSON mapper.
 * `Parameters` and `Security` are the shape that both this class and the driver parse from the
 * parameter map.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;

public class SubStructureInserter extends AbstractGenerator.Inserter {
  private final StructurePluginHelper myHelper;
  private final ForestService myForestService;
  private final StructureManager myStructureManager;
  private final StructureAttributeService myAttributeService;

  /**
   * One mapper serves both this class and the driver through `getObjectMapper`, so both read the
   * parameters the same way.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();

  public SubStructureInserter(StructurePluginHelper helper, ForestService forestService, StructureManager structureManager, StructureAttributeService attributeService) {
    myHelper = helper;
    myForestService = forestService;
    myStructureManager = structureManager;
    myAttributeService = attributeService;
  }

  ForestService getForestService() {
    return myForestService;
  }

  StructureManager getStructureManager() {
    return myStructureManager;
  }

  ObjectMapper getObjectMapper() {
    return myObjectMapper;
  }

  public void createFragment(@NotNull Map<String, Object> parameters,
      @NotNull StructureGenerator.GenerationContext context, @NotNull ItemForestBuilder builder) {
    // do nothing, everything is done later by the driver
  }

  public Collection<Structure> getAllStructures() {
    return myStructureManager.getAllStructures(PermissionLevel.VIEW);
  }

  /**
   * Only the structure id is set, so when parsed, `rowId` is 0, `reuseRows` is false and
   * `security` is null. The driver then imports the whole forest as copied rows through an
   * unsecured spec.
   */
  private static Map<String, Object> createParameters(long structureId) {
    return mapOf("forestSpec", mapOf("structureId", structureId));
  }

  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    Parameters params = StructureUtil.fromMap(parameters, Parameters.class, myObjectMapper);
    if (params == null || params.forestSpec == null)
      return;
    // Nothing is written to the form when the parameters lack a forest spec.
    form.put("structureId", params.forestSpec.structureId);
  }

  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    // A missing id and an id the user can't VIEW each add a field error and return an empty map
    // instead of parameters.
    Long structureId = StructureUtil.getSingleParameterLong(form, "structureId");
    if (structureId == null) {
      errors.addError("structureId", myHelper.getI18n().getText("s.gen.ins.substructure.error.no-structure-selected"));
      return Collections.emptyMap();
    }
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
      errors.addError("structureId", myHelper.getI18n().getText("s.gen.ins.substructure.error.no-structure", structureId));
      return Collections.emptyMap();
    }
    return createParameters(structureId);
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> json, @NotNull Map<String, Object> summaryParameters) {
    // The summary is filled only for a positive structure id. If the name lookup throws, the name
    // becomes `#` plus the id, for example `#42`, and no `under` entry is added.
    Parameters parameters = StructureUtil.fromMap(json, Parameters.class, myObjectMapper);
    long structureId = getStructureId(parameters);
    if (structureId > 0) {
      assert parameters != null;
      try {
        String structureName = myStructureManager.getStructure(structureId, PermissionLevel.VIEW).getName();
        summaryParameters.put("structureName", structureName);
        // A root row is shown by its key, or by its summary when the key is blank, and by `?` when
        // both are blank or the row is missing.
        if (parameters.rowId != 0) {
          String rowKey = getRowKey(parameters.forestSpec, parameters.rowId);
          if (StringUtils.isBlank(rowKey))
            rowKey = "?";
          summaryParameters.put("under", rowKey);
        }
      } catch (StructureException e) {
        summaryParameters.put("structureName", "#" + structureId);
      }
    }
  }

  private long getStructureId(Parameters parameters) {
    // Null parameters or a missing forest spec both give 0, which callers treat as no structure.
    return parameters == null || parameters.forestSpec == null ? 0 : StructureUtil.nnl(parameters.forestSpec.structureId);
  }

  public long getStructureId(Map<String, Object> parameters) {
    return getStructureId(StructureUtil.fromMap(parameters, Parameters.class, myObjectMapper));
  }

  private String getRowKey(RestForestSpec restSpec, long rowId) {
    try {
      ForestSpec spec = ForestSpec.fromRest(restSpec);
      RowValues value = myAttributeService.getAttributeValues(spec, LongArray.create(rowId),
        Arrays.asList(CoreAttributeSpecs.KEY, CoreAttributeSpecs.SUMMARY));
      String key = value.get(rowId, CoreAttributeSpecs.KEY);
      String summary = value.get(rowId, CoreAttributeSpecs.SUMMARY);
      // The key wins unless it is blank; a missing row gives an empty string, which the summary
      // code turns into `?`.
      return !StringUtils.isBlank(key) ? key : summary;
    } catch (MissingRowException e) {
      return "";
    }
  }

  public static final class Parameters {
    public RestForestSpec forestSpec;
    /**
     * 0 means the whole forest; another value names the root row whose subtree is imported.
     */
    public long rowId;
    public boolean reuseRows;
    public Security security;
  }

  /**
   * `userKey` is always applied to the spec, but the secured spec is used only when `secured` is
   * true.
   */
  public static final class Security {
    public String userKey;
    public boolean secured;
  }
}
