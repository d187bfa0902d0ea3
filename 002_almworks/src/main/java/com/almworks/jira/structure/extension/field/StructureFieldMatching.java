package com.almworks.jira.structure.extension.field;

import com.almworks.structure.commons.agile.Sprint;
import com.almworks.jira.structure.structurefield.ConverterPair;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.atlassian.jira.issue.fields.Field;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Describes which StructureField type may be used as representation of a {@link Field},
 * together with the conversions between their values.
 */
public class StructureFieldMatching<T, F> {
    private final StructureFieldTypeInfo<F> myStructureFieldTypeInfo;
    private final BiFunction<T, IssueFieldContext, F> myForwardConversion;
    private final BiFunction<F, IssueFieldContext, T> myBackwardConversion;

    public StructureFieldMatching (StructureFieldTypeInfo<F> structureFieldTypeInfo, BiFunction<T, IssueFieldContext, F> forwardConversion,
            BiFunction<F, IssueFieldContext, T> backwardConversion)
    {
        myStructureFieldTypeInfo = structureFieldTypeInfo;
        myForwardConversion = forwardConversion;
        myBackwardConversion = backwardConversion;
    }

    public static <T> StructureFieldMatching<T, T> forInfo(StructureFieldTypeInfo<T> structureFieldTypeInfo) {
        // Identity conversion in both directions, null included.
        return new StructureFieldMatching<>(structureFieldTypeInfo, (v, c) -> v, (v, c) -> v);
    }

    public static <T, F> StructureFieldMatching<T, F> forInfo (StructureFieldTypeInfo<F> structureFieldTypeInfo,
                                                               Function<T, F> forwardConversion, Function<F, T> backwardConversion)
    {
        // Null is passed through without calling the conversion functions.
        return new StructureFieldMatching<>(structureFieldTypeInfo, (v, c) -> v == null ? null : forwardConversion.apply(v),
                (v, c) -> v == null ? null : backwardConversion.apply(v));
    }

    public static StructureFieldMatching<Collection<Sprint>, Sprint> forSprint() {
        // Only the first sprint of the collection is used forward; going back always yields a
        // one-element list.
        return new StructureFieldMatching<>(StructureFieldTypeInfo.SINGLE_SPRINT,
            (v, c) -> v == null || v.isEmpty() ? null : v.iterator().next(), (v, c) -> Collections.singletonList(v));
    }

    public static <T> StructureFieldMatching<Collection<T>, List<T>> forInfoMultiValued(StructureFieldTypeInfo<List<T>> structureFieldTypeInfo) {
        // Copies the collection into a new list forward; backward the list is returned as is.
        return new StructureFieldMatching<>(structureFieldTypeInfo, (v, c) -> v == null ? null : new ArrayList<>(v), (v, c) -> v);
    }

    public static StructureFieldMatching<Date, LocalDate> forDate() {
        // Both directions go through ConverterPair.LOCAL_DATE; null stays null.
        return new StructureFieldMatching<>(StructureFieldTypeInfo.DATE, (date, c) -> date == null ? null : ConverterPair.LOCAL_DATE.parse(date),
                (localDate, c) -> localDate == null ? null : ConverterPair.LOCAL_DATE.format(localDate));
    }

    /**
     * A StructureField for the given {@code Field}
     * @param field a {@link Field}
     * @param structureFieldManager {@link StructureFieldManager}
     * @return {@code StructureField} of a matching type; {@code null}, if there is none
     */
    @SuppressWarnings("unchecked")
    public @Nullable StructureField<F> matchStructureField(Field field, StructureFieldManager structureFieldManager) {
        StructureField<F> structureField = (StructureField<F>) structureFieldManager.getStructureField(field.getId());
        // A field with the same id but a different type is not a match and yields null.
        if (structureField != null && myStructureFieldTypeInfo.equals(structureField.getType().getInfo())) {
            return structureField;
        }
        return null;
    }

    /**
     * Conversion to read the properties.
     * @param value read from the issue
     * @param parameterHook depending on the particular field and value
     * @return the F-version of the value
     */
    public F convertForward(T value, @Nullable IssueFieldContext parameterHook) {
        return myForwardConversion.apply(value, parameterHook);
    }

    /**
     * Conversion to set a value to the issue.
     * @param value F-type value for a {@link StructureField}
     * @param parameterHook depending on the particular field and value
     * @return the T-version of the value
     */
    public T convertBackward(F value, @Nullable IssueFieldContext parameterHook) {
        return myBackwardConversion.apply(value, parameterHook);
    }
}
