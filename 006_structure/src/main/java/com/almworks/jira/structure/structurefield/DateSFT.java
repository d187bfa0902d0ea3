/*
 * Keeps a date field as a LocalDate, stored as ISO yyyy-MM-dd text. Parsing and display are
 * delegated to a Jira date custom field type that works with java.util.Date. The two forms are
 * converted at the start of the day in the JVM default time zone, so the same zone is used on the
 * way in and on the way out. Typed text is first parsed by the custom field type and then as an
 * ISO date.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateSFT implements StructureFieldType<LocalDate> {

  /**
   * SimpleDateFormat is not thread-safe, so this shared instance is used only inside a
   * synchronized block. It formats in the default time zone it picked up when it was created.
   */
  @NotNull
  private final static SimpleDateFormat myExternalEditorValueFormatter = new SimpleDateFormat("yyyy-MM-dd");

  @NotNull
  private final StructureFieldTypeInfo<LocalDate> myInfo;
  @NotNull
  private final CustomFieldType<Date, Date> myCustomFieldType;
  @NotNull
  private final StructureFieldRenderHelper myStructureFieldRenderHelper;

  public DateSFT(@NotNull StructureFieldTypeInfo<LocalDate> info,
      @NotNull CustomFieldType<Date, Date> customFieldType,
      @NotNull StructureFieldRenderHelper structureFieldRenderHelper)
  {
    myInfo = info;
    myCustomFieldType = customFieldType;
    myStructureFieldRenderHelper = structureFieldRenderHelper;
  }

  @Override
  @NotNull
  public StructureFieldTypeInfo<LocalDate> getInfo() {
    return myInfo;
  }

  @Nullable
  @Override
  public String serializeValue(@Nullable LocalDate value) {
    // LocalDate.toString gives yyyy-MM-dd for years 0000 to 9999, which is the form
    // LocalDate.parse reads back below.
    return value == null ? null : value.toString();
  }

  @Nullable
  @Override
  public LocalDate deserializeValue(@Nullable String text) {
    // Non-blank text that is not an ISO date makes LocalDate.parse throw DateTimeParseException.
    return StringUtils.isBlank(text) ? null : LocalDate.parse(text);
  }

  @NotNull
  @Override
  public Response<String> validateText(@Nullable String text, @NotNull StructureField<LocalDate> field) {
    if (StringUtils.isBlank(text)) {
      return Response.value(null);
    }
    try {
      // First tries the custom field type's own date parsing, then keeps only the calendar day as
      // seen in the JVM default zone.
      Date legacyDate = myCustomFieldType.getSingularObjectFromString(text);
      LocalDate localDate = convertToLocalDate(legacyDate, TimeZone.getDefault());
      return Response.value(serializeValue(localDate));
    } catch (FieldValidationException ex) {
      // Falls back to ISO_DATE, which also accepts a trailing offset such as yyyy-MM-dd+01:00. If
      // both parsers fail, the custom field type's message is reported, not the ISO parser's.
      try {
        LocalDate value = convertExternalEditorValue(text);
        return Response.value(serializeValue(value));
      } catch (DateTimeParseException e) {
        return Response.error(ex.getLocalizedMessage());
      }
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
  public String getViewText(@Nullable LocalDate value, @NotNull StructureField<LocalDate> field) {
    // A null value reaches the custom field type as a null Date.
    return myCustomFieldType.getStringFromSingularObject(convertToDate(value, TimeZone.getDefault()));
  }

  @NotNull
  @Override
  public String getViewHtml(@Nullable LocalDate value, @NotNull StructureField<LocalDate> field) {
    return myStructureFieldRenderHelper.render(convertToDate(value, TimeZone.getDefault()), field, myCustomFieldType, "view");
  }

  @NotNull
  @Override
  public String getEditHtml(@Nullable LocalDate value, @NotNull StructureField<LocalDate> field) {
    return myStructureFieldRenderHelper.render(getExternalEditorValue(value, field), field, myCustomFieldType, "edit");
  }

  @NotNull
  @Override
  public String getExternalEditorValue(@Nullable LocalDate value,
      @NotNull StructureField<LocalDate> field)
  {
    // Converting with the default zone and then formatting in that same zone keeps the day from
    // shifting. A null value yields an empty string rather than null.
    Date date = convertToDate(value, TimeZone.getDefault());
    if (date == null) {
      return "";
    }
    synchronized (myExternalEditorValueFormatter) {
      return myExternalEditorValueFormatter.format(date);
    }
  }

  @Nullable
  public static Date convertToDate(@Nullable LocalDate localDate, @NotNull TimeZone timeZone) {
    // Uses the first valid instant of the day in the zone, which is midnight unless a
    // daylight-saving gap skips it. Feeding the result to convertToLocalDate with the same zone
    // gives back the same day.
    return localDate == null ? null : Date.from(localDate.atStartOfDay(timeZone.toZoneId()).toInstant());
  }

  @Nullable
  public static LocalDate convertToLocalDate(@Nullable Date date, @NotNull TimeZone timeZone) {
    // The day depends on the zone: an instant at 23:00 UTC falls on the next calendar day in a
    // UTC+2 zone.
    return date == null ? null : date.toInstant().atZone(timeZone.toZoneId()).toLocalDate();
  }

  private static LocalDate convertExternalEditorValue(@NotNull String date) {
    return LocalDate.parse(date, DateTimeFormatter.ISO_DATE);
  }
}
