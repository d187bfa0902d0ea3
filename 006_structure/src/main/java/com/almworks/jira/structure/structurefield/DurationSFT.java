/*
 * Keeps a duration as a Long in milliseconds, stored as decimal text. Typed text is parsed as a
 * duration in seconds and scaled by 1000. Parse failures on the built-in time tracking fields get
 * their own localized messages. The edit form is a dedicated velocity template filled with the
 * formatted value, a field description key and i18n.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.Response;
import com.atlassian.core.util.InvalidDurationException;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DurationSFT implements StructureFieldType<Long> {
  /**
   * Maps a field id to the i18n key of the description shown in the edit template. Any other field
   * id gets a null descriptionKey.
   */
  private static final Map<String,String> KNOWN_DESCRIPTIONS = ImmutableMap.of(
    "timeoriginalestimate",
    "timetracking.field.original.estimate.description",
    "timeestimate",
    "timetracking.field.remaining.estimate.description"
  );


  private final StructureFieldTypeInfo<Long> myInfo;
  private final FormatHelper myFormatHelper;
  private final StructureFieldRenderHelper myStructureFieldRenderHelper;
  private final StructurePluginHelper myStructurePluginHelper;

  public DurationSFT(StructureFieldTypeInfo<Long> info, FormatHelper formatHelper,
      StructureFieldRenderHelper structureFieldRenderHelper, StructurePluginHelper structurePluginHelper)
  {
    myInfo = info;
    myFormatHelper = formatHelper;
    myStructureFieldRenderHelper = structureFieldRenderHelper;
    myStructurePluginHelper = structurePluginHelper;
  }

  @Override
  @NotNull
  public StructureFieldTypeInfo<Long> getInfo() {
    return myInfo;
  }

  @Nullable
  @Override
  public String serializeValue(@Nullable Long value) {
    return value == null ? null : value.toString();
  }

  @Nullable
  @Override
  public Long deserializeValue(@Nullable String text) {
    // Non-numeric text that is not blank makes Long.parseLong throw NumberFormatException.
    return StringUtils.isBlank(text) ? null : Long.parseLong(text);
  }

  @NotNull
  @Override
  public Response<String> validateText(@Nullable String text, @NotNull StructureField<Long> field) {
    if (StringUtils.isBlank(text)) {
      return Response.value(null);
    }
    try {
      // parsed duration is in seconds, the stored value is in milliseconds
      Long duration = myFormatHelper.parseDurationAsJiraTime(text);
      // A null parse result is treated like blank input and stores no value.
      if (duration == null) {
        return Response.value(null);
      } else {
        // A parse result of 3600 seconds is stored as "3600000".
        return Response.value(serializeValue(duration * 1000L));
      }
    } catch (InvalidDurationException ex) {
      String fieldId = field.getId();
      String message;
      // Only the three time tracking field ids get their own localized messages; any other field
      // shows the exception's own message.
      switch (fieldId) {
        case "timeoriginalestimate":
          message = myStructurePluginHelper.getI18n().getText("createissue.error.original.estimate.invalid");
          break;
        case "timeestimate":
          message = myStructurePluginHelper.getI18n().getText("createissue.error.remaining.estimate.invalid");
          break;
        case "timespent":
          message = myStructurePluginHelper.getI18n().getText("s.column.editor.timespent.error");
          break;
        default:
          message = ex.getLocalizedMessage();
          break;
      }
      return Response.error(message);
    }
  }

  @Nullable
  @Override
  public String serializeProperties(@NotNull StructureFieldProperties properties) throws IllegalArgumentException {
    return null;
  }

  @NotNull
  @Override
  public StructureFieldProperties deserializeProperties(@Nullable String text) throws IllegalArgumentException {
    return NoProperties.INSTANCE;
  }

  @Nullable
  @Override
  public String getViewText(@Nullable Long value, @NotNull StructureField<Long> field) {
    // The view text is null when there is no value, while getViewHtml below returns an empty
    // string for the same case.
    return value == null ? null : myFormatHelper.formatDuration(value);
  }

  @NotNull
  @Override
  public String getViewHtml(@Nullable Long value, @NotNull StructureField<Long> field) {
    return value == null ? "" : myFormatHelper.formatDuration(value);
  }

  @NotNull
  @Override
  public String getEditHtml(@Nullable Long value, @NotNull StructureField<Long> field) {
    // Starts from the render helper's default velocity parameters built with the current view
    // text, then adds what duration.vm reads: the field, the description key, the context path and
    // i18n.
    Map<String, Object> velocityParams = new HashMap<>();
    myStructureFieldRenderHelper.addDefaultVelocityParams(velocityParams, getViewText(value, field));
    velocityParams.put("field", field);
    velocityParams.put("descriptionKey", KNOWN_DESCRIPTIONS.get(field.getId()));
    velocityParams.put("req", Collections.singletonMap("contextPath", StructureUtil.getBaseUrl()));
    velocityParams.put("i18n", myStructurePluginHelper.getI18n());

    return myStructureFieldRenderHelper.render(velocityParams, "/templates/structure/field/duration.vm");
  }

  @Nullable
  @Override
  public String getExternalEditorValue(@Nullable Long value, @NotNull StructureField<Long> field) {
    // External editors receive the same formatted text as the view, or null when there is no
    // value.
    return getViewText(value, field);
  }
}
