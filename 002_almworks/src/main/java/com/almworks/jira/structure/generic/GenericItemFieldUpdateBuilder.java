/*
 * Collects field changes for one generic item, then checks or applies them together. Each setter
 * records a StructureFieldUpdate keyed by field id, so setting the same field again replaces the
 * earlier value. Custom-field setters first check that the field is known and has the expected
 * type. Both update() and validateUpdate() reload the stored item, copy it, apply the pending
 * updates, run the field-config validation and pass the result to the generic item service.
 * update() then saves the item and throws on failure, while validateUpdate() stops after service
 * validation and returns a message or null. createNewItemParams instead builds the new item from
 * an item and config the caller supplies.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.agile.Sprint;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemService;
import com.almworks.jira.structure.api.memo.MemoUpdateBuilder;
import com.almworks.jira.structure.api.planningtask.PlanningTaskUpdateBuilder;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.Ref;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.SprintServicesWrapper;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ErrorCollections;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericItemFieldUpdateBuilder implements MemoUpdateBuilder, PlanningTaskUpdateBuilder {

  private final ItemIdentity myItemId;
  private final GenericItemFieldConfigService myFieldConfigService;
  private final KnownStructureFields myKnownStructureFields;
  private final StructureFieldManager myStructureFieldManager;
  /**
   * Pending changes keyed by field id, holding at most one update per field; the last set wins.
   * The map is read by getNewItem and createNewItemParams and is never cleared, so every later
   * call on the same builder applies the same updates again.
   */
  private final Map<String, StructureFieldUpdate<?>> myUpdates = new HashMap<>();
  private final GenericItemService myGenericItemService;
  private final GreenHopperIntegration myGreenHopperIntegration;

  public GenericItemFieldUpdateBuilder(ItemIdentity itemId,
      GenericItemFieldConfigService fieldConfigService, KnownStructureFields knownStructureFields,
      StructureFieldManager structureFieldManager, GenericItemService genericItemService, GreenHopperIntegration greenHopperIntegration) {
    myItemId = itemId;
    myFieldConfigService = fieldConfigService;
    myKnownStructureFields = knownStructureFields;
    myStructureFieldManager = structureFieldManager;
    myGenericItemService = genericItemService;
    myGreenHopperIntegration = greenHopperIntegration;
  }

  @NotNull
  public <T> GenericItemFieldUpdateBuilder setFieldValue(@NotNull StructureField<T> field, @Nullable T value) {
    // A null value is queued like any other, so it records a change to empty rather than skipping
    // the field.
    myUpdates.put(field.getId(), new StructureFieldUpdate<>(field, value));
    return this;
  }

  @NotNull
  public <T> GenericItemFieldUpdateBuilder setCustomFieldValue(@NotNull CustomField customField, @Nullable T value, @NotNull StructureFieldTypeInfo<T> info) {
    // Requires an exact match of the field's type info. The private overload takes a predicate so
    // the text setter can accept either of two types.
    return setCustomFieldValue(customField, value, info::equals);
  }

  @NotNull
  private GenericItemFieldUpdateBuilder setCustomFieldValue(@NotNull CustomField customField, @Nullable Object value, @NotNull Predicate<StructureFieldTypeInfo<?>> infoPredicate) {
    String fieldId = customField.getId();
    // The custom field's id serves both to find the structure field and as the map key, so setting
    // the same custom field twice keeps only the second value.
    StructureField<?> structureField = myStructureFieldManager.getStructureField(fieldId);
    // Both checks throw at set time, before anything is queued, so a rejected call leaves the
    // earlier pending updates as they were.
    if (structureField == null) throw new IllegalArgumentException("Field " + customField.getFieldName() + " is unsupported");
    if (!infoPredicate.test(structureField.getType().getInfo())) throw new IllegalArgumentException("Field " + customField.getFieldName() + " is of wrong type");
    StructureFieldUpdate<?> update = new StructureFieldUpdate<>(structureField, value);
    myUpdates.put(fieldId, update);
    return this;
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setSummary(@Nullable String summary) {
    // isBlank is true for null, empty and whitespace-only text, so summary is the one field here
    // that this builder cannot clear.
    if (StringUtils.isBlank(summary)) {
      throw new IllegalArgumentException("Cannot set summary to an empty value");
    }
    return setFieldValue(myKnownStructureFields.getSummaryField(), summary);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setDescription(@Nullable String description) {
    return setFieldValue(myKnownStructureFields.getDescriptionField(), description);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setAssignee(@Nullable ApplicationUser user) {
    return setFieldValue(myKnownStructureFields.getAssigneeField(), user);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setDueDate(@Nullable LocalDate date) {
    return setFieldValue(myKnownStructureFields.getDueDateField(), date);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setOriginalEstimate(@Nullable Long milliseconds) {
    return setFieldValue(myKnownStructureFields.getOriginalEstimateField(), milliseconds);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setRemainingEstimate(@Nullable Long milliseconds) {
    return setFieldValue(myKnownStructureFields.getRemainingEstimateField(), milliseconds);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setTimeSpent(@Nullable Long milliseconds) {
    return setFieldValue(myKnownStructureFields.getTimeSpentField(), milliseconds);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setEnvironment(@Nullable String value) {
    return setFieldValue(myKnownStructureFields.getEnvironmentField(), value);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setReporter(@Nullable ApplicationUser value) {
    return setFieldValue(myKnownStructureFields.getReporterField(), value);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setPriority(@Nullable Priority value) {
    return setFieldValue(myKnownStructureFields.getPriorityField(), value);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setIssueType(@NotNull IssueType value) {
    return setFieldValue(myKnownStructureFields.getIssueTypeField(), value);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setProject(@NotNull Project value) {
    return setFieldValue(myKnownStructureFields.getProjectField(), value);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setLabels(@Nullable List<String> value) {
    return setFieldValue(myKnownStructureFields.getLabelsField(), value);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setAffectedVersions(@Nullable List<Version> value) {
    return setFieldValue(myKnownStructureFields.getAffectedVersionsField(), value);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setFixVersions(@Nullable List<Version> value) {
    return setFieldValue(myKnownStructureFields.getFixVersionsField(), value);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setComponents(@Nullable List<ProjectComponent> value) {
    return setFieldValue(myKnownStructureFields.getComponentsField(), value);
  }

  @SuppressWarnings("UnusedReturnValue")
  @NotNull
  public PlanningTaskUpdateBuilder setSprint(@Nullable Sprint value) {
    // Changing a sprint needs both the sprint custom field and available sprint services. If
    // either is missing, the call throws before touching the pending updates.
    final CustomField customField = myGreenHopperIntegration.getSprintCustomField();
    final SprintServicesWrapper ssw = myGreenHopperIntegration.getSprintServicesWrapper();
    if (customField == null || !ssw.isAvailable()) {
      throw new StructureRuntimeException("Sprint changing is not enabled");
    }
    com.almworks.structure.commons.agile.Sprint sprint;
    // The queued value must be the commons Sprint type. An instance of it is used as is, and null
    // clears the sprint. Any other Sprint is resolved by id, so an API sprint with id 5 becomes
    // whatever ssw.getSprint(5) returns, and an id it cannot find throws.
    if (value instanceof com.almworks.structure.commons.agile.Sprint) {
      sprint = (com.almworks.structure.commons.agile.Sprint) value;
    } else if (value == null) {
      sprint = null;
    } else {
      sprint = ssw.getSprint(value.getId());
      if (sprint == null) {
        throw new IllegalArgumentException("Cannot find a sprint with id " + value.getId());
      }
    }
    return setCustomFieldValue(customField, sprint, StructureFieldTypeInfo.SINGLE_SPRINT);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setTextCustomFieldValue(@Nullable String value, @NotNull CustomField customField) {
    // Text custom fields accept both the single-line and the multi-line type, so one setter serves
    // both kinds.
    return setCustomFieldValue(customField, value, info ->
        StructureFieldTypeInfo.SINGLE_LINE_TEXT.equals(info) || StructureFieldTypeInfo.MULTI_LINE_TEXT.equals(info));
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setDateTimeCustomFieldValue(@Nullable Date value, @NotNull CustomField customField) {
    return setCustomFieldValue(customField, value, StructureFieldTypeInfo.DATE_TIME);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setNumberCustomFieldValue(@Nullable Double value, @NotNull CustomField customField) {
    return setCustomFieldValue(customField, value, StructureFieldTypeInfo.NUMBER);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setDateCustomFieldValue(@Nullable LocalDate value, @NotNull CustomField customField) {
    return setCustomFieldValue(customField, value, StructureFieldTypeInfo.DATE);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setLabelsCustomFieldValue(@Nullable List<String> value, @NotNull CustomField customField) {
    return setCustomFieldValue(customField, value, StructureFieldTypeInfo.MULTI_LABEL);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setProjectCustomFieldValue(@Nullable Project value, @NotNull CustomField customField) {
    return setCustomFieldValue(customField, value, StructureFieldTypeInfo.PROJECT);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setSingleVersionCustomFieldValue(@Nullable Version value, @NotNull CustomField customField) {
    return setCustomFieldValue(customField, value, StructureFieldTypeInfo.SINGLE_VERSION);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setMultiVersionCustomFieldValue(@Nullable List<Version> value, @NotNull CustomField customField) {
    return setCustomFieldValue(customField, value, StructureFieldTypeInfo.MULTI_VERSION);
  }

  @Override
  @NotNull
  public GenericItemFieldUpdateBuilder setSingleUserCustomFieldValue(@Nullable ApplicationUser value, @NotNull CustomField customField) {
    return setCustomFieldValue(customField, value, StructureFieldTypeInfo.SINGLE_USER);
  }

  public void update() throws StructureException {
    // Validation runs first, on the stored item rebuilt with the pending updates, so a field-level
    // error is thrown before the service is asked to save anything.
    GenericItemService.GenericItemResult fieldUpdatesResult = validateFieldUpdates();
    if (!fieldUpdatesResult.isValid()) {
      throw getUpdateException(fieldUpdatesResult);
    }

    // A valid field result carries the item built by getNewItem, and requireNonNull fails fast if
    // a valid result ever arrives without one.
    GenericItemService.UpdateValidationResult updateValidation = myGenericItemService.validateUpdate(myItemId, Objects.requireNonNull(fieldUpdatesResult.getGenericItem()));
    // The validation result is passed on without a local isValid check, so any failure is read
    // only from updateResult.
    GenericItemService.GenericItemResult updateResult = myGenericItemService.update(updateValidation);
    if (!updateResult.isValid()) {
      throw getUpdateException(updateResult);
    }
  }

  @Nullable
  public I18nText validateUpdate() {
    GenericItemService.GenericItemResult fieldUpdatesResult = validateFieldUpdates();
    if (!fieldUpdatesResult.isValid()) {
      return getUpdateException(fieldUpdatesResult).asI18nText();
    }

    GenericItemService.UpdateValidationResult updateValidation = myGenericItemService.validateUpdate(myItemId, Objects.requireNonNull(fieldUpdatesResult.getGenericItem()));
    if (!updateValidation.isValid()) {
      return getUpdateException(updateValidation).asI18nText();
    }
    return null;
  }

  public GenericItem createNewItemParams(GenericItem item, StructureFieldConfig config) throws StructureException {
    // All of the item's parameters are copied except the "fields" entry. Field values therefore
    // come only from the pending updates and the config validation, not from the item's previous
    // fields.
    GenericItem.Builder builder = GenericItem.copy(item);
    HashMap<String, Object> oldParams = new HashMap<>(item.getParameters());
    oldParams.remove("fields");
    builder.setParameters(oldParams);
    GenericItemFieldsUtil.updateGenericItem(builder, myUpdates.values());
    Ref<I18nText> errorRef = new Ref<>();
    // Errors come back through a callback. Each callback call overwrites errorRef, so only the
    // last error reported survives.
    myFieldConfigService.validateAndUpdate(config, builder, myUpdates.values(), (field, error) -> errorRef.value = error);
    if (errorRef.value != null) {
      // Unlike getNewItem, this method throws its error rather than returning it inside a result.
      throw StructureErrors.UPDATE_ITEM_FAILED.forItem(myItemId).withLocalizedMessage(errorRef.value);
    }
    return builder.build();
  }

  private GenericItemService.GenericItemResult getNewItem(GenericItem item) {
    // Unlike createNewItemParams, this keeps all existing parameters and picks the config by item
    // type instead of taking it as an argument.
    GenericItem.Builder builder = GenericItem.copy(item);
    GenericItemFieldsUtil.updateGenericItem(builder, myUpdates.values());
    Ref<I18nText> errorRef = new Ref<>();
    myFieldConfigService.validateAndUpdate(myItemId.getItemType(), builder, myUpdates.values(), (field, error) -> errorRef.value = error);
    if (errorRef.value != null) {
      // The error result carries an empty error collection, puts the message in the exception and
      // has no item.
      return new GenericItemService.GenericItemResult(ErrorCollections.empty(), StructureErrors.UPDATE_ITEM_FAILED.withLocalizedMessage(errorRef.value.getI18nKey(), errorRef.value.getArguments()), myItemId, null);
    }
    return new GenericItemService.GenericItemResult(new SimpleErrorCollection(), null, myItemId, builder.build());
  }

  private GenericItemService.GenericItemResult getOldItem(ItemIdentity itemId) {
    // The lookup uses myItemId. The itemId argument only feeds the type and long id into the
    // not-found message.
    GenericItemService.GenericItemResult getItemResult = myGenericItemService.getItem(myItemId);
    if (!getItemResult.isValid()) {
      return getItemResult;
    }
    GenericItem item = getItemResult.getGenericItem();
    // A valid lookup can still come back without an item. In that case a NOT_FOUND error is built
    // from a message key assembled from the simplified item type, with the item's long id as its
    // argument.
    if(item == null){
      String simpleType = CoreItemTypes.simplifyType(itemId.getItemType());
      String message = StructureUtil.getTextInCurrentUserLocale("s.ext.type.+" + simpleType + "+.error.not-found", itemId.getLongId());
      return new GenericItemService.GenericItemResult(ErrorCollections.create(message, ErrorCollection.Reason.NOT_FOUND), null, myItemId, null);
    }
    return new GenericItemService.GenericItemResult(ErrorCollections.empty(), null, myItemId, item);
  }

  /**
   * A failed load returns early, so getNewItem only ever receives a stored item.
   */
  @NotNull
  private GenericItemService.GenericItemResult validateFieldUpdates() {
    GenericItemService.GenericItemResult getItemResult = getOldItem(myItemId);
    if (!getItemResult.isValid()) {
      return getItemResult;
    }
    return getNewItem(getItemResult.getGenericItem());
  }

  private StructureException getUpdateException(GenericItemService.ExceptionSupportResult result) {
    // An exception already present on the result wins. Otherwise the error collection is turned
    // into an UPDATE_ITEM_FAILED message for this item.
    if (result.getException() != null) {
      return result.getException();
    }
    return StructureErrors.UPDATE_ITEM_FAILED.forItem(myItemId).withMessage(CommonUtil.asErrorMessage(result.getErrorCollection()));
  }
}
