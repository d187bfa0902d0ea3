/*
 * Keeps a fixed table of value-format conversions, keyed first by target format and then by source
 * format, and turns a matching entry into a loader derived from the source attribute.
 * findConversion looks up the desired format, then the loader's current format, and returns null
 * if either lookup misses. Each conversion's loader passes null through, applies convert to
 * anything else, and is marked MUST_NOT for caching. Conversions to HTML encode their output, and
 * conversions to ORDER expose the value as a Comparable.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.velocity.NumberTool;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates loaders that are derived from other loaders.
 */
class AttributeConversion {
  private final JiraDurationUtils myJiraDurationUtils;
  private final StructurePluginHelper myHelper;
  private final Map<ValueFormat<?>, Map<ValueFormat<?>, Conversion<?, ?>>> myConversions;

  AttributeConversion(JiraDurationUtils jiraDurationUtils, StructurePluginHelper helper) {
    myJiraDurationUtils = jiraDurationUtils;
    // The anonymous conversions read myHelper only inside convert, when values are loaded, so the
    // table can be built before myHelper is assigned.
    myConversions = buildConversions();
    myHelper = helper;
  }

  /**
   * Precondition: desiredSpec is the loader's attribute with only the format changed, which the
   * assertion checks. Example: a NUMBER loader and an HTML spec give map.get(HTML).get(NUMBER),
   * the Number-to-HTML conversion.
   */
  public <T> AttributeLoader<T> findConversion(AttributeLoader<?> loader, AttributeSpec<T> desiredSpec) {
    ValueFormat<T> desiredFormat = desiredSpec.getFormat();
    assert loader.getAttributeSpec().as(desiredFormat).equals(desiredSpec) : desiredSpec + " " + loader;
    Map<ValueFormat<?>, Conversion<?, ?>> conversions = myConversions.get(desiredFormat);
    if (conversions == null)
      return null;
    Conversion<?, ?> conversion = conversions.get(loader.getAttributeSpec().getFormat());
    if (conversion == null)
      return null;
    return desiredSpec.cast(conversion.createLoader(desiredSpec));
  }

  private Map<ValueFormat<?>, Map<ValueFormat<?>, Conversion<?, ?>>> buildConversions() {
    HashMap<ValueFormat<?>, Map<ValueFormat<?>, Conversion<?, ?>>> map = new HashMap<>();

    addConversion(map, new Conversion<Number, String>(ValueFormat.NUMBER, ValueFormat.HTML) {
      @Override
      protected String convert(@NotNull Number value) {
        // A NumberTool is made for each value with the helper's current locale, so formatting
        // follows that locale; the text is then HTML-encoded.
        NumberTool numberTool = new NumberTool(myHelper.getLocale());
        return Util.htmlEncode(numberTool.format(value));
      }
    });

    addConversion(map, new Conversion<String, String>(ValueFormat.TEXT, ValueFormat.HTML) {
      @Override
      protected String convert(@NotNull String value) {
        return Util.htmlEncode(value);
      }
    });

    addConversion(map, new Conversion<Number, Comparable>(ValueFormat.NUMBER, ValueFormat.ORDER) {
      @Override
      protected Comparable convert(@NotNull Number value) {
        // A Number that is not Comparable yields null instead of failing the cast.
        return value instanceof Comparable ? (Comparable) value : null;
      }
    });

    // Text is already usable as an ORDER value, so it passes through unchanged.
    addConversion(map, idConversion(ValueFormat.TEXT, ValueFormat.ORDER));

    addConversion(map, new Conversion<Long, String>(ValueFormat.DURATION, ValueFormat.HTML) {
      @Override
      protected String convert(@NotNull Long value) {
        // A duration held as a Long is rendered as locale-dependent text for HTML.
        return ColumnUtils.formatDuration(myJiraDurationUtils, value, myHelper.getLocale());
      }
    });

    addConversion(map, idConversion(ValueFormat.DURATION, ValueFormat.ORDER));

    // The table is wrapped as read-only after construction; lookups never change it.
    return Collections.unmodifiableMap(map);
  }

  /**
   * Because F extends T, returning the value unchanged type-checks without a cast.
   */
  private static <T, F extends T> Conversion<F, T> idConversion(ValueFormat<F> fromFormat, ValueFormat<T> toFormat) {
    return new Conversion<F, T>(fromFormat, toFormat) {
      @Override
      protected T convert(@NotNull F value) {
        return value;
      }
    };
  }

  /**
   * Registers the conversion under its target format, then its source format; a later conversion
   * for the same pair replaces the earlier one.
   */
  private static <F, T> void addConversion(Map<ValueFormat<?>, Map<ValueFormat<?>, Conversion<?, ?>>> map, Conversion<F, T> conversion) {
    ValueFormat<F> from = conversion.getFromFormat();
    ValueFormat<T> to = conversion.getToFormat();
    Map<ValueFormat<?>, Conversion<?, ?>> submap = map.get(to);
    if (submap == null) {
      submap = new HashMap<>();
      map.put(to, submap);
    }
    submap.put(from, conversion);
  }

  private static abstract class Conversion<F, T> {
    private final ValueFormat<F> myFromFormat;
    private final ValueFormat<T> myToFormat;

    public Conversion(ValueFormat<F> fromFormat, ValueFormat<T> toFormat) {
      myFromFormat = fromFormat;
      myToFormat = toFormat;
    }

    public ValueFormat<F> getFromFormat() {
      return myFromFormat;
    }

    public ValueFormat<T> getToFormat() {
      return myToFormat;
    }

    protected abstract T convert(@NotNull F value);

    /**
     * Casts the spec to the target format, then derives the source spec with as(fromFormat); the
     * derived loader reads that source attribute and converts its value.
     */
    public AttributeLoader<T> createLoader(AttributeSpec<?> attributeSpec) {
      AttributeSpec<T> to = myToFormat.cast(attributeSpec);
      AttributeSpec<F> from = to.as(myFromFormat);
      return new DerivedAttributeLoader<T, F>(to, from) {
        protected T getValue(@Nullable F value, AttributeLoader.Context context) {
          // Null stays null, so convert only ever receives non-null values, as its @NotNull
          // parameter requires.
          if (value == null) return null;
          return Conversion.this.convert(value);
        }

        @Override
        public AttributeCachingStrategy getCachingStrategy() {
          // Converted values are not cached; in AttributeLoaderInfo a MUST_NOT dependency also
          // forces MUST_NOT onto the attribute that depends on it.
          return AttributeCachingStrategy.MUST_NOT;
        }
      };
    }
  }
}
