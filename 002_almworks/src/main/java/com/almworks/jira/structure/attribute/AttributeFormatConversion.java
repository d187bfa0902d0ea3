/*
 * Converts attribute values from one value format to another by turning a lookup table of
 * per-value functions into derived attribute loaders. The table is built once in the constructor
 * and made unmodifiable; it is keyed first by target format, then by source format. isConvertible
 * and findConversion both go through findConversion0. findConversion then wraps the entry in a
 * loader that requests the same attribute in the source format and applies the function to each
 * value. A target of ANY is answered with an identity conversion instead of a table entry.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.AttributeUtil;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.velocity.NumberTool;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import static com.almworks.jira.structure.api.attribute.ValueFormat.BOOLEAN;
import static com.almworks.jira.structure.api.attribute.ValueFormat.DURATION;
import static com.almworks.jira.structure.api.attribute.ValueFormat.HTML;
import static com.almworks.jira.structure.api.attribute.ValueFormat.NUMBER;
import static com.almworks.jira.structure.api.attribute.ValueFormat.ORDER;
import static com.almworks.jira.structure.api.attribute.ValueFormat.TEXT;
import static com.almworks.jira.structure.api.attribute.ValueFormat.TIME;

public class AttributeFormatConversion {
  private final JiraDurationUtils myJiraDurationUtils;
  private final StructurePluginHelper myHelper;
  private final FormatHelper myFormatHelper;

  private final Map<ValueFormat<?>, Map<ValueFormat<?>, Conversion<?, ?>>> myConversions;

  public AttributeFormatConversion(JiraDurationUtils jiraDurationUtils, StructurePluginHelper helper, FormatHelper formatHelper) {
    myJiraDurationUtils = jiraDurationUtils;
    myFormatHelper = formatHelper;
    // The lambdas built here read myHelper and the other fields only when a value is converted,
    // not when the table is built, so assigning myHelper on the next line still works.
    myConversions = buildConversions();
    myHelper = helper;
  }

  public boolean isConvertible(AttributeSpec<?> spec, ValueFormat<?> desiredFormat) {
    return findConversion0(spec, desiredFormat) != null;
  }

  /**
   * Returns null when no conversion exists from the loader's format to the desired one; otherwise
   * returns a new loader for desiredSpec on each call.
   */
  public <T> AttributeLoader<T> findConversion(AttributeLoader<?> loader, AttributeSpec<T> desiredSpec) {
    ValueFormat<T> desiredFormat = desiredSpec.getFormat();
    AttributeSpec<?> loaderSpec = loader.getAttributeSpec();
    // The desired spec must be the loader's spec with only its format changed, since the derived
    // loader rebuilds its source spec from desiredSpec by switching the format back.
    assert loaderSpec.as(desiredFormat).equals(desiredSpec) : desiredSpec + " " + loader;
    Conversion<?, ?> conversion = findConversion0(loaderSpec, desiredFormat);
    if (conversion == null)
      return null;
    return AttributeUtil.castLoader(desiredSpec, conversion.createLoader(desiredSpec));
  }

  /**
   * Lookup is target-first: for a BOOLEAN spec and desired NUMBER, myConversions.get(NUMBER) gives
   * the NUMBER submap, and get(BOOLEAN) in it gives the v ? 1 : 0 entry.
   */
  public <T> Conversion<?, ?> findConversion0(AttributeSpec<?> spec, ValueFormat<T> desiredFormat) {
    // ANY accepts every source format, so a fresh identity conversion is made for it rather than a
    // table entry.
    if (desiredFormat == ValueFormat.ANY)
      return idConversion(spec.getFormat(), ValueFormat.ANY);
    Map<ValueFormat<?>, Conversion<?, ?>> conversions = myConversions.get(desiredFormat);
    // A target format with no registered sources yields null, the same as a missing source entry.
    if (conversions == null)
      return null;
    return conversions.get(spec.getFormat());
  }

  private Map<ValueFormat<?>, Map<ValueFormat<?>, Conversion<?, ?>>> buildConversions() {
    HashMap<ValueFormat<?>, Map<ValueFormat<?>, Conversion<?, ?>>> map = new HashMap<ValueFormat<?>, Map<ValueFormat<?>, Conversion<?, ?>>>();
    addConversion(map, new Conversion<Number, String>(NUMBER, HTML, (v) -> Util.htmlEncode(getNumberTool().format(v))));
    addConversion(map, new Conversion<String, String>(TEXT, HTML, Util::htmlEncode));
    addConversion(map, new Conversion<Long, String>(DURATION, HTML, (v) -> JiraFieldUtils.formatDurationHtmlMillis(myJiraDurationUtils, v, myHelper.getLocale())));
    addConversion(map, new Conversion<Long, String>(TIME, HTML, (v) -> Util.htmlEncode(formatDateTime(myFormatHelper, v))));
    addConversion(map, new Conversion<Boolean, String>(BOOLEAN, HTML, (v) -> String.valueOf(v)));

    addConversion(map, new Conversion<Number, String>(NUMBER, TEXT, (v) -> getNumberTool().format(v)));
    addConversion(map, new Conversion<Long, String>(DURATION, TEXT, (v) -> JiraFieldUtils.formatDurationMillis(myJiraDurationUtils, v, myHelper.getLocale())));
    // The user's key is used as the text, not a display name.
    addConversion(map, new Conversion<ApplicationUser, String>(CoreAttributeSpecs.Format.USER, TEXT, (v) -> v.getKey()));
    addConversion(map, new Conversion<Long, String>(TIME, TEXT, (v) -> formatDateTime(myFormatHelper, v)));
    addConversion(map, new Conversion<Boolean, String>(BOOLEAN, TEXT, (v) -> String.valueOf(v)));

    addConversion(map, idConversion(TEXT, ORDER));
    addConversion(map, idConversion(DURATION, ORDER));
    addConversion(map, idConversion(TIME, ORDER));
    addConversion(map, idConversion(BOOLEAN, ORDER));
    // Numbers that are not Comparable convert to a null order value.
    addConversion(map, new Conversion<>(NUMBER, ORDER, (n) -> n instanceof Comparable ? (Comparable) n : null));

    // These entries pass values through unchanged, so each of these formats is accepted where the
    // extended value format is asked for.
    addConversion(map, idConversion(TEXT, ExtendedValueTools.VALUE_FORMAT));
    addConversion(map, idConversion(DURATION, ExtendedValueTools.VALUE_FORMAT));
    addConversion(map, idConversion(TIME, ExtendedValueTools.VALUE_FORMAT));
    addConversion(map, idConversion(BOOLEAN, ExtendedValueTools.VALUE_FORMAT));
    addConversion(map, idConversion(NUMBER, ExtendedValueTools.VALUE_FORMAT));

    addConversion(map, idConversion(DURATION, NUMBER));
    addConversion(map, idConversion(TIME, NUMBER));
    // Booleans become 1 for true and 0 for false, so they can be used as numbers.
    addConversion(map, new Conversion<Boolean, Number>(BOOLEAN, NUMBER, (v) -> v ? 1 : 0));

    return Collections.unmodifiableMap(map);
  }

  /**
   * A null timestamp gives null; otherwise the millisecond value is formatted with the current
   * user's jira-datetime format.
   */
  private String formatDateTime(FormatHelper formatHelper, Long timestamp) {
    if (timestamp == null)
      return null;
    Function<Date, String> conversion = formatHelper.getDateFormatForCurrentUser("jira-datetime");
    return conversion.apply(new Date(timestamp));
  }

  /**
   * A new NumberTool is made on each call, so the helper's locale is read at conversion time
   * rather than fixed when the table is built.
   */
  private NumberTool getNumberTool() {
    return new NumberTool(myHelper.getLocale());
  }

  /**
   * The cast is unchecked but holds because F extends T; the value itself is returned as is.
   */
  private static <T, F extends T> Conversion<F, T> idConversion(ValueFormat<F> fromFormat, ValueFormat<T> toFormat) {
    return new Conversion<F, T>(fromFormat, toFormat, v -> (T) v);
  }

  /**
   * Registers under target format, then source format; a second conversion for the same pair would
   * replace the first.
   */
  private static <F, T> void addConversion(Map<ValueFormat<?>, Map<ValueFormat<?>, Conversion<?, ?>>> map, Conversion<F, T> conversion) {
    ValueFormat<F> from = conversion.getFromFormat();
    ValueFormat<T> to = conversion.getToFormat();
    Map<ValueFormat<?>, Conversion<?, ?>> submap = map.get(to);
    if (submap == null) {
      submap = new HashMap<ValueFormat<?>, Conversion<?, ?>>();
      map.put(to, submap);
    }
    submap.put(from, conversion);
  }

 private static final class Conversion<F, T> {
   private final ValueFormat<F> myFromFormat;
   private final ValueFormat<T> myToFormat;
   private final Function<F, T> myConvertor;

   public Conversion(ValueFormat<F> fromFormat, ValueFormat<T> toFormat,
     Function<F, T> convertor)
   {
     myFromFormat = fromFormat;
     myToFormat = toFormat;
     myConvertor = convertor;
   }

   public ValueFormat<F> getFromFormat() {
     return myFromFormat;
   }

   public ValueFormat<T> getToFormat() {
     return myToFormat;
   }

   /**
    * The returned loader depends on the same attribute in myFromFormat, and its caching strategy
    * is MAY.
    */
   public AttributeLoader<T> createLoader(AttributeSpec<?> desiredSpec) {
     final AttributeSpec<T> to = myToFormat.cast(desiredSpec);
     final AttributeSpec<F> from = to.as(myFromFormat);
     return new SimpleDerivedAttributeLoader<T, F>(to, from) {
       @Override
       protected T getValue(@NotNull F value, DerivedAttributeContext context) {
         return myConvertor.apply(value);
       }

       @Override
       public AttributeCachingStrategy getCachingStrategy() {
         return AttributeCachingStrategy.MAY;
       }
     };
   }
 }

}
