/*
 * Collects pending field changes for one memo and applies them in a single update() call. Setters
 * only record a change keyed by field id; the single check before update() is that the summary is
 * not blank. update() loads the current item, copies it, moves summary and description into the
 * item's name and description, merges the other changes into its parameters, validates them
 * against the memo's field config and writes the item back only when no errors arose.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.memo.MemoUpdateBuilder;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.java.ao.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoFieldsUpdateBuilder implements MemoUpdateBuilder {

  private final long myMemoId;
  private final GenericItemManager myGenericItemManager;
  private final KnownStructureFields myKnownStructureFields;
  private final MemoFieldConfigService myMemoFieldConfigService;

  /**
   * Keyed by field id, so setting the same field twice keeps only the last value.
   */
  private final Map<String, StructureFieldUpdate<?>> myUpdates = new HashMap<>();

  public MemoFieldsUpdateBuilder(long memoId, GenericItemManager genericItemManager,
    KnownStructureFields knownStructureFields, MemoFieldConfigService memoFieldConfigService)
  {
    myMemoId = memoId;
    myGenericItemManager = genericItemManager;
    myKnownStructureFields = knownStructureFields;
    myMemoFieldConfigService = memoFieldConfigService;
  }

  @NotNull
  public <T> MemoFieldsUpdateBuilder setFieldValue(@NotNull StructureField<T> field, @Nullable T value) {
    myUpdates.put(field.getId(), new StructureFieldUpdate<>(field, value));
    return this;
  }

  @NotNull
  public MemoUpdateBuilder setSummary(@Nullable String summary) {
    // A blank summary fails here at once, before update() is ever called.
    if (StringUtils.isBlank(summary)) {
      throw new IllegalArgumentException("Cannot set summary to an empty value");
    }
    return setFieldValue(myKnownStructureFields.getSummaryField(), summary);
  }

  @NotNull
  public MemoUpdateBuilder setDescription(@Nullable String description) {
    return setFieldValue(myKnownStructureFields.getDescriptionField(), description);
  }

  @NotNull
  public MemoUpdateBuilder setAssignee(@Nullable ApplicationUser user) {
    return setFieldValue(myKnownStructureFields.getAssigneeField(), user);
  }

  @NotNull
  public MemoUpdateBuilder setDueDate(@Nullable LocalDate date) {
    return setFieldValue(myKnownStructureFields.getDueDateField(), date);
  }

  @NotNull
  public MemoUpdateBuilder setOriginalEstimate(@Nullable Long milliseconds) {
    return setFieldValue(myKnownStructureFields.getOriginalEstimateField(), milliseconds);
  }

  @NotNull
  public MemoUpdateBuilder setRemainingEstimate(@Nullable Long milliseconds) {
    return setFieldValue(myKnownStructureFields.getRemainingEstimateField(), milliseconds);
  }

  @NotNull
  public MemoUpdateBuilder setTimeSpent(@Nullable Long milliseconds) {
    return setFieldValue(myKnownStructureFields.getTimeSpentField(), milliseconds);
  }

  /**
   * Throws when the memo is missing or not accessible, or when validation reports errors; in both
   * cases nothing is written.
   */
  public void update() throws StructureException {
    ItemIdentity itemIdentity = CoreIdentities.memo(myMemoId);
    GenericItem item = myGenericItemManager.getItem(itemIdentity);
    if (item == null) {
      throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemIdentity).withMessage(
          "Cannot find memo #" + myMemoId + " or it is not accessible");
    }

    GenericItem.Builder builder = GenericItem.copy(item);
    // Summary and description are taken out of the map, so they are neither merged into parameters
    // nor validated, and a second update() on this builder would not apply them again.
    if (myUpdates.containsKey("summary")) {
      // Objects.toString with a null default keeps a null value as null instead of the text
      // "null".
      builder.setName(Objects.toString(myUpdates.remove("summary").getValue(), null));
    }
    if (myUpdates.containsKey("description")) {
      builder.setDescription(
          Objects.toString(myUpdates.remove("description").getValue(), null));
    }

    // Parameters are rebuilt before validation so the config built from the builder sees the new
    // values.
    builder.setParameters(MemoUtil.updateParams(item.getParameters(), myUpdates.values()));

    ErrorCollection errors = new SimpleErrorCollection();
    myMemoFieldConfigService.validate(builder, myUpdates.values(), errors);
    // All messages are joined into one: errors "A" and "B" give the message "A, B".
    if (!errors.getErrors().isEmpty()) {
      String joinedErrors = String.join(", ", errors.getErrors().values());
      throw StructureErrors.UPDATE_ITEM_FAILED.forItem(itemIdentity).withMessage(joinedErrors);
    }
    myGenericItemManager.updateItem(itemIdentity, builder.build());
  }
}
