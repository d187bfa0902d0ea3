package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.FormatHelper;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a formula's value as text in a column's display format ("type": number, percentage, datetime, duration;
 * "rounding", "style", "workTime"): numbers, also inside arrays, in that format; texts as they are; arrays joined
 * with ", ". No value gives no text.
 */
public class FormattedNumberVisitor implements ExtendedValueTools.ExtendedValueVisitor<String> {
  private final Function<Number, String> myNumberFormat;

  private FormattedNumberVisitor(Function<Number, String> numberFormat) {
    myNumberFormat = numberFormat;
  }

  /** @return no visitor without a display format */
  @Nullable
  public static FormattedNumberVisitor create(@Nullable SpecParams displayFormat, @NotNull AttributeContext context,
    @NotNull FormatHelper formatHelper)
  {
    // Without a display format there is nothing to format, so no visitor is made.
    if (displayFormat == null) return null;
    String type = displayFormat.getString("type");
    // Rounding is clamped to 0..9 fraction digits: 12 becomes 9 and -1 becomes 0. Without it the
    // format keeps its own fraction digits.
    Integer rounding = displayFormat.has("rounding") ? Math.max(0, Math.min(9, displayFormat.getInt("rounding"))) : null;
    if ("number".equals(type)) {
      NumberFormat format = rounded(NumberFormat.getNumberInstance(context.getLocale()), rounding);
      return new FormattedNumberVisitor(format::format);
    }
    if ("percentage".equals(type)) {
      // The percent format multiplies by 100: 0.25 shows as 25% in an English locale.
      NumberFormat format = rounded(NumberFormat.getPercentInstance(context.getLocale()), rounding);
      return new FormattedNumberVisitor(format::format);
    }
    if ("datetime".equals(type)) {
      Function<Date, String> format = formatHelper.getDateFormatForCurrentUser(displayFormat.getString("style"));
      // The number is taken as milliseconds since the epoch; any fraction is dropped by longValue.
      return new FormattedNumberVisitor(n -> format.apply(new Date(n.longValue())));
    }
    if ("duration".equals(type)) {
      // workTime is true unless it is given as false.
      boolean workTime = !displayFormat.has("workTime") || displayFormat.getBoolean("workTime");
      // Any fraction of the duration is dropped by longValue.
      return new FormattedNumberVisitor(n -> workTime ? formatHelper.formatDurationForCurrentUser(n.longValue())
        : FormatHelper.formatDurationAsCalendarTime(n.longValue()));
    }
    // An unknown or missing type falls back to plain toString.
    return new FormattedNumberVisitor(Object::toString);
  }

  private static NumberFormat rounded(NumberFormat format, @Nullable Integer rounding) {
    // Grouping is turned off, so 12345 shows without separators.
    format.setGroupingUsed(false);
    if (rounding != null) {
      // With equal minimum and maximum digits the count is fixed: rounding 0 shows 2.5 as "3", and
      // rounding 2 shows 1.5 as "1.50".
      format.setRoundingMode(RoundingMode.HALF_UP);
      format.setMinimumFractionDigits(rounding);
      format.setMaximumFractionDigits(rounding);
    }
    return format;
  }

  @Override
  public String visitNull() {
    // No value gives no text.
    return null;
  }

  @Override
  public String visitBoolean(@NotNull Boolean bool) {
    return bool.toString();
  }

  @Override
  public String visitNumber(@NotNull Number number) {
    return myNumberFormat.apply(number);
  }

  @Override
  public String visitString(@NotNull String string) {
    return string;
  }

  @Override
  public String visitItemIdentity(@NotNull ItemIdentity itemIdentity) {
    return itemIdentity.toString();
  }

  @Override
  public String visitList(@NotNull List<?> list) {
    // Elements are formatted by this visitor, and those giving no text are left out: a list of a
    // number and a map shows only the number.
    return list.stream().map(v -> ExtendedValueTools.accept(v, this)).filter(Objects::nonNull).collect(Collectors.joining(", "));
  }

  @Override
  public String visitMap(@NotNull Map<?, ?> map) {
    // A map has no text.
    return null;
  }
}
