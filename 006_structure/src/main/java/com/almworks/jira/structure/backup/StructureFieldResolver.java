/*
 * Rebuilds generic items from backup data during a restore, matching each backed-up field id to a
 * field that exists now and translating its stored value. resolveGenericItemFields loads each
 * item, passes it through resolveGenericItem and writes the result back. resolveGenericItem looks
 * up the item's field configuration from the backup's project and issue type mappings, then
 * resolveFieldParams maps each field entry through resolveField and the backup's per-type value
 * mappings. Problems found along the way are reported to the reader's errors container against the
 * structure id rather than ending the restore.
 */
package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.generic.GenericItemFieldConfigService;
import com.almworks.jira.structure.generic.GenericItemFieldUpdateBuilder;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureFieldResolver {
  private static final Logger logger = LoggerFactory.getLogger(StructureFieldResolver.class);
  private final I18nHelper myI18nHelper;
  private final StructureFieldManager myStructureFieldManager;
  private final GenericItemFieldAccessorManager myFieldAccessorManager;
  private final GenericItemFieldConfigService myFieldConfigService;
  private final GenericItemManager myGenericItemManager;
  /**
   * Current fields grouped by name, built by load() below; several fields may share one name, so
   * each name maps to a list.
   */
  private final StrongLazyReference<Map<String, List<StructureField<?>>>> fieldsByName;

  public StructureFieldResolver(I18nHelper i18nHelper, GenericItemManager genericItemManager,
    StructureFieldManager structureFieldManager, GenericItemFieldAccessorManager fieldAccessorManager,
    GenericItemFieldConfigService fieldConfigService)
  {
    myI18nHelper = i18nHelper;
    myGenericItemManager = genericItemManager;
    myStructureFieldManager = structureFieldManager;
    myFieldAccessorManager = fieldAccessorManager;
    myFieldConfigService = fieldConfigService;
    fieldsByName = fieldsByName();
  }

  /**
   * Restores the field values of each listed item in place. A StructureException for one item is
   * logged and reported, and the loop goes on with the next item, so one bad item doesn't stop the
   * rest.
   */
  public void resolveGenericItemFields(BackupXMLReader backupReader, long structureId,
    Collection<ItemIdentity> items)
  {
    for (ItemIdentity itemId : items) {
      GenericItem item = myGenericItemManager.getItem(itemId);
      // Identities the manager returns no item for are skipped without any report.
      if (item == null) continue;
      try {
        GenericItem resolvedItem =
          resolveGenericItem(backupReader, structureId, itemId, item.getName(), item.getDescription(),
            item.getParameters());
        myGenericItemManager.updateItem(itemId, resolvedItem);
      } catch (StructureException e) {
        String msg = "Found problems while resolving item " + itemId + " fields";
        logger.warn(msg, e);
        backupReader.getErrorsContainer().reportStructureFieldResolutionProblem(structureId,
          BackupUtil.errorMessage(myI18nHelper
            .getText("str.admin.restore.warning.generic-item", itemId.toString()), e));
      }
    }
  }

  /**
   * Builds the restored item with name, description, owning structure and the full backup
   * parameters first, then layers field values on through the update builder. The project and
   * issue type used to find the config are read from the fields map extracted out of
   * backupParameters, not from the top-level parameters.
   */
  public GenericItem resolveGenericItem(BackupXMLReader backupReader, long structureId,
    ItemIdentity itemIdentity, String backupName, String backupDescription,
    Map<String, Object> backupParameters) throws StructureException
  {
    GenericItem.Builder itemBuilder =
      GenericItem.named(backupName)
        .setDescription(backupDescription)
        .setOwningStructure(structureId)
        .setParameters(backupParameters);
    Map<String, Object> backupFieldParameters =
      GenericItemFieldsUtil.extractFieldsMap(backupParameters);
    Response<? extends StructureFieldConfig> configResponse =
      getFieldConfig(itemIdentity, backupFieldParameters, backupReader.getFieldsBackup());
    // Without a config no field can be resolved, so the item is returned with the backup's
    // parameters as they were, and one warning made of the generic prefix plus the config error
    // text is reported.
    if (configResponse.isError()) {
      String msg = myI18nHelper
        .getText("str.admin.restore.warning.generic-item", itemIdentity.toString())
        + myI18nHelper.getText(configResponse.getError().getI18nKey(),
        configResponse.getError().getArguments());
      backupReader.getErrorsContainer().reportStructureFieldResolutionProblem(structureId, msg);
      return itemBuilder.build();
    }
    // The same config is used twice: to resolve field values and to let the update builder produce
    // the new parameters.
    return resolveFieldParams(backupReader, structureId, itemIdentity, configResponse.getValue(),
      backupFieldParameters)
      .createNewItemParams(itemBuilder.build(), configResponse.getValue());
  }

  /**
   * Collects one value per backup field entry into the item's update builder. Each entry takes one
   * of three paths: field not found (reported and skipped), field type has no value mapping (the
   * stored string is deserialized as is), or a mapping exists (the type resolves the stored string
   * through it, e.g. with mapping {"10000" -> X} a stored 10000 is looked up as "10000").
   */
  private <T> GenericItemFieldUpdateBuilder resolveFieldParams(BackupXMLReader backupReader,
    long structureId, ItemIdentity itemIdentity, StructureFieldConfig fieldConfig,
    Map<String, Object> backupFieldParameters)
  {
    StructureFieldsBackup fieldsBackup = backupReader.getFieldsBackup();
    GenericItemFieldUpdateBuilder fieldUpdateBuilder =
      myFieldAccessorManager.getFieldUpdateBuilder(itemIdentity);
    for (Map.Entry<String, Object> oldFieldParam : backupFieldParameters.entrySet()) {
      String oldFieldId = oldFieldParam.getKey();
      Object oldFieldValue = oldFieldParam.getValue();
      // The cast only ties the field to the value type T that resolveFieldValue returns; no caller
      // fixes T.
      @SuppressWarnings("unchecked")
      StructureField<T> resolvedField =
        (StructureField<T>) resolveField(fieldsBackup, oldFieldId);
      if (resolvedField == null) {
        String msg = myI18nHelper
          .getText("str.admin.restore.warning.generic-item.field-not-found", itemIdentity.toString(),
            oldFieldId);
        backupReader.getErrorsContainer().reportStructureFieldResolutionProblem(structureId, msg);
        continue;
      }

      // Mappings are keyed by field type, not by field id, so all fields of one type share them.
      StructureFieldsBackup.ValueMapping valueMapping =
        fieldsBackup.getValueMapping(resolvedField.getType().getInfo().getKey());
      if (valueMapping.isEmpty()) {
        // String.valueOf turns a null stored value into the text "null", which is then
        // deserialized like any other string.
        fieldUpdateBuilder.setFieldValue(resolvedField,
          resolvedField.getType().deserializeValue(String.valueOf(oldFieldValue)));
        continue;
      }

      Response<T> resolveResponse =
        resolvedField.getType().resolveFieldValue(valueMapping.getSerializedToResolutionValueMapping(),
          String.valueOf(oldFieldValue), resolvedField, fieldConfig);
      // A resolution error is reported, and the entry is still set below with the response's
      // value.
      if (resolveResponse.isError()) {
        String msg =
          myI18nHelper.getText("str.admin.restore.warning.generic-item", itemIdentity.toString())
            + myI18nHelper.getText(resolveResponse.getError().getI18nKey(),
            resolveResponse.getError().getArguments());
        backupReader.getErrorsContainer().reportStructureFieldResolutionProblem(structureId, msg);
      }
      fieldUpdateBuilder.setFieldValue(resolvedField, resolveResponse.getValue());
    }
    return fieldUpdateBuilder;
  }

  /**
   * Looks up the config for the item's type using the project key and issue type name the backup
   * recorded for the stored ids; either may be null when the backup has no mapping for it.
   */
  @NotNull
  private Response<? extends StructureFieldConfig> getFieldConfig(ItemIdentity itemIdentity,
    Map<String, Object> backupParameters, StructureFieldsBackup fieldsBackup)
  {
    String backupProjectKey = getBackupProjectKey(fieldsBackup, backupParameters);
    String backupIssueTypeName = getBackupIssueTypeName(fieldsBackup, backupParameters);
    return myFieldConfigService
      .getItemConfigForMigration(itemIdentity.getItemType(), backupProjectKey, backupIssueTypeName);
  }

  private String getBackupIssueTypeName(StructureFieldsBackup fieldsBackup,
    Map<String, Object> backupParameters)
  {
    // A missing "issuetype" entry becomes the text "null" and is looked up like any id; when no
    // mapping matches, null is returned rather than the raw id.
    String issueTypeId = String.valueOf(backupParameters.get("issuetype"));
    Object issueTypeName = fieldsBackup.getValueMapping(StructureFieldTypeInfo.ISSUE_TYPE.getKey())
      .getSerializedToResolutionValueMapping().get(issueTypeId);
    return Optional.ofNullable(issueTypeName).map(String::valueOf).orElse(null);
  }

  private String getBackupProjectKey(StructureFieldsBackup fieldsBackup,
    Map<String, Object> backupParameters)
  {
    // Same lookup as for the issue type, through the project type's value mapping.
    String backupProjectId = String.valueOf(backupParameters.get("project"));
    Object projectKey =
      fieldsBackup.getValueMapping(StructureFieldTypeInfo.PROJECT.getKey())
        .getSerializedToResolutionValueMapping().get(backupProjectId);
    return Optional.ofNullable(projectKey).map(String::valueOf).orElse(null);
  }

  /**
   * Chooses the current field for a backup field id. If the id exists now and has no backup
   * record, that field is used; if it exists and the backup's name, type key and properties all
   * equal the current field's, it is used. Otherwise, given a backup record, the first current
   * field with the same name, type and properties is searched for. With neither a current field
   * nor a record, null is returned, which the caller reports as not found.
   */
  private StructureField<?> resolveField(StructureFieldsBackup fieldsBackup, String fieldId) {
    StructureField<?> resolvedField = myStructureFieldManager.getStructureField(fieldId);
    StructureFieldsBackup.Field fieldBackup = fieldsBackup.getFieldBackup(fieldId);
    if (resolvedField != null && fieldBackup == null) { // there is resolved field, but we don't has backup
      return resolvedField;
    }
    if (resolvedField != null && backupMatchesField(fieldBackup, resolvedField)) {
      return resolvedField;
    }
    if (fieldBackup != null) {
      resolvedField = getFieldByName(fieldBackup);
    }
    return resolvedField;
  }

  private <T> boolean backupMatchesField(StructureFieldsBackup.Field fieldBackup,
    StructureField<T> field)
  {
    // The backup properties are deserialized by the current field's type so both sides are
    // compared as the same kind of object with equals.
    return StringUtils.equals(fieldBackup.getName(), field.getName()) && StringUtils
      .equals(fieldBackup.getFieldTypeKey(), field.getType().getInfo().getKey()) && fieldPropertiesMatch(
      field.getType().deserializeProperties(fieldBackup.getSerializedFieldProperties()),
      field.getProperties());
  }

  private boolean fieldPropertiesMatch(StructureFieldProperties first,
    StructureFieldProperties second)
  {
    return Objects.equals(first, second);
  }

  private StructureField<?> getFieldByName(StructureFieldsBackup.Field fieldBackup) {
    return getFieldByName(fieldBackup.getName(), fieldBackup.getFieldTypeKey(),
      fieldBackup.getSerializedFieldProperties()).orElse(null);
  }

  /**
   * Among fields with this name, keeps those with the same type key whose properties, deserialized
   * by each candidate's own type, equal that candidate's properties, and takes the first in list
   * order.
   */
  private Optional<StructureField<?>> getFieldByName(String name, String type,
    String serializedFieldProperties)
  {
    return fieldsByName.get().getOrDefault(name, Collections.emptyList())
      .stream().filter(field -> StringUtils.equals(field.getType().getInfo().getKey(), type))
      .filter(field -> fieldPropertiesMatch(
        field.getType().deserializeProperties(serializedFieldProperties), field.getProperties()))
      .findFirst();
  }

  private StrongLazyReference<Map<String, List<StructureField<?>>>> fieldsByName() {
    return new StrongLazyReference<Map<String, List<StructureField<?>>>>() {
      @Override
      protected Map<String, List<StructureField<?>>> load() {
        // Groups every field the manager returns by name; the mapping collector keeps each field
        // unchanged, so this is plain grouping into lists.
        return myStructureFieldManager.getStructureFields()
          .stream().collect(
            Collectors.groupingBy(StructureField::getName,
              Collectors.mapping(field -> field, Collectors.toList())));
      }
    };
  }
}
