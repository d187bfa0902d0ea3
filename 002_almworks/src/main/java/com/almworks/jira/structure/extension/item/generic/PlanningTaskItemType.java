package com.almworks.jira.structure.extension.item.generic;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.item.generic.GenericItemService;
import com.almworks.jira.structure.api.item.generic.GenericItemType;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.generic.GenericItemFieldConfigService;
import com.almworks.jira.structure.memo.MemoUtil;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Planning tasks: generic items planned in a structure before they become issues. "summary" is the name, the
 * structure fields (project, issue type, assignee, estimates, sprint...) are under "params" as the field editors
 * give them, with the item's "color" and "iconClass"; the fields are checked against the field configuration of
 * the task's project and issue type. A task is visible to a user who may see it as a generic item and see its project.
 */
public class PlanningTaskItemType extends GenericItemType {
  private final StructureFieldManager myStructureFieldManager;
  private final GenericItemFieldConfigService myFieldConfigService;

  public PlanningTaskItemType(GenericItemService genericItemService, GenericItemManager genericItemManager,
    StructurePluginHelper helper, StructureFieldManager structureFieldManager, GenericItemFieldConfigService fieldConfigService)
  {
    super(genericItemService, genericItemManager, helper);
    myStructureFieldManager = structureFieldManager;
    myFieldConfigService = fieldConfigService;
  }

  @Override
  public boolean isVisible(@NotNull GenericItem item, @Nullable ApplicationUser user) {
    // Both checks must pass: first the generic item rights from the base type, then the project
    // and field configuration check for the task.
    return super.isVisible(item, user) && myFieldConfigService.isVisible(getItemType(), item, user);
  }

  /**
   * A new task built from the values of the creation dialog, not stored; wrong values are reported in {@code errors}
   * and left out of the task.
   */
  @NotNull
  public GenericItem readNewItemValues(@NotNull Map<String, Object> values, @NotNull ErrorCollection errors) {
    // The name is set here because readItemValues does not set it.
    GenericItem.Builder builder = GenericItem.named(StructureUtil.getSingleParameter(values, "summary"));
    // With no existing task, the parameters start from an empty map.
    readItemValues(builder, values, null, errors);
    return builder.build();
  }

  @Override
  protected void readItemValues(GenericItem.Builder builder, Map<String, Object> values, GenericItem existing, ErrorCollection errors) {
    if (values == null) return;
    // Without the key, the builder's description is left as it is.
    if (values.containsKey("description")) {
      builder.setDescription(StructureUtil.getSingleParameter(values, "description"));
    }
    Object paramsObject = values.get("params");
    // When "params" is present it must convert to a map. Otherwise requireNonNull throws instead
    // of quietly dropping every field.
    Map<String, Object> params = paramsObject == null ? Collections.emptyMap() : Objects.requireNonNull(StructureUtil.toMap(paramsObject));
    // Keys that are not structure fields, such as color and iconClass, are skipped here. A value
    // the field editor rejects adds to errors and gives no update.
    List<StructureFieldUpdate<?>> updates = params.keySet().stream()
      .map(myStructureFieldManager::getStructureField)
      .filter(Objects::nonNull)
      .map(field -> StructureFieldUpdate.fromEditorValue(params.get(field.getId()), field, errors))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
    // Any error already in the collection stops the read, including errors added before this call.
    // The builder's parameters then stay unchanged, so a partial set of fields is never stored.
    if (errors.hasAnyErrors()) return;

    // Updates are merged into the existing task's parameters, so fields missing from params keep
    // their stored values.
    Map<String, Object> newParams = MemoUtil.updateParams(existing == null ? Collections.emptyMap() : existing.getParameters(), updates);
    // color and iconClass are copied as given, without the field checks.
    if (params.containsKey("color")) newParams.put("color", params.get("color"));
    if (params.containsKey("iconClass")) newParams.put("iconClass", params.get("iconClass"));
    builder.setParameters(newParams);
    // Validation runs after the parameters are set on the builder. Each error is filed under its
    // field id, in the current user's locale.
    myFieldConfigService.validateAndUpdate(getItemType(), builder, updates,
      (field, error) -> errors.addError(field.getId(), StructureUtil.getTextInCurrentUserLocale(error)));
  }
}
