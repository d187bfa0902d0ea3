/*
 * Describes how a field value is formatted: as a plain value or as ItemIdentity references, single
 * or multi-valued, together with the converter that does the work. Every factory except the
 * identity one wraps its converter so that null input gives null without calling it. convert just
 * applies the stored converter.
 */
package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Support for converting field values, either as plain values or as references to other items.
 */
public class ValueFormatSupport<T> {
    private final boolean myMultiValued;
    private final boolean myItemBased;
    private final Function<T, ?> myConverter;

    private ValueFormatSupport(boolean multiValued, boolean itemBased, Function<T, ?> converter) {
        myMultiValued = multiValued;
        myItemBased = itemBased;
        myConverter = converter;
    }

    public static <T> ValueFormatSupport<T> forPlainValue() {
        // The identity converter passes null through as well.
        return new ValueFormatSupport<>(false, false, Function.identity());
    }

    public static <T> ValueFormatSupport<T> forPlainValue(Function<T, Object> converter) {
        return new ValueFormatSupport<>(false, false, value -> value == null ? null : converter.apply(value));
    }

    public static <T> ValueFormatSupport<T> forItemValue(Function<T, ItemIdentity> converter) {
        return new ValueFormatSupport<>(false, true, value -> value == null ? null : converter.apply(value));
    }

    public static <T> ValueFormatSupport<Collection<T>> forItemValues(Function<T, ItemIdentity> converter) {
        // A null or empty collection gives null rather than an empty list. Null elements stay in
        // place as null: [a, null] gives [converter(a), null].
        return new ValueFormatSupport<>(true, true, values -> {
            if (values == null || values.isEmpty())
                return null;
            Stream<ItemIdentity> stream = values.stream().map(value -> value == null ? null : converter.apply(value));
            return stream.collect(Collectors.toList());
        });
    }

    public boolean isMultiValued() {
        return myMultiValued;
    }

    public boolean isItemBased() {
        return myItemBased;
    }

    public Object convert(T value) {
        return myConverter.apply(value);
    }
}
