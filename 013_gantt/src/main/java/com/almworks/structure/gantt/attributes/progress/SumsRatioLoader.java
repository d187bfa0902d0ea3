/*
 * Computes a per-row ratio of two summed numeric attributes. The constructor reads the quotient
 * and divisor attributes from the ratio spec's parameters. It wraps each one in a "gantt.sum" spec
 * with distinct set and the ratio spec's "type" parameter copied over. These two sum specs are the
 * declared dependencies. loadValue divides the first sum by the second and yields undefined when
 * either is missing or the result is not finite.
 */
package com.almworks.structure.gantt.attributes.progress;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AbstractForestIndependentAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api.row.StructureRow;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

class SumsRatioLoader extends AbstractForestIndependentAttributeLoader<Number> {
    public static final String RATIO = "gantt-ratio";
    public static final String QUOTIENT = "quotient";
    public static final String DIVISOR = "divisor";
    public static final AttributeSpec<Number> RATIO_SPEC = new AttributeSpec<>(RATIO, ValueFormat.NUMBER);

    private final AttributeSpec<Number> myQuotientSpec;
    private final AttributeSpec<Number> myDivisorSpec;

    SumsRatioLoader(AttributeSpec<Number> ratioSpec) {
        super(ratioSpec);
        // createSumSpec reads mySpec, so this relies on super(ratioSpec) having set it before
        // these lines run.
        myQuotientSpec = createSumSpec(ratioSpec.getParams().getAttributeParameter(QUOTIENT, ValueFormat.NUMBER));
        myDivisorSpec = createSumSpec(ratioSpec.getParams().getAttributeParameter(DIVISOR, ValueFormat.NUMBER));
    }

    @NotNull
    @Override
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
        return ImmutableSet.of(myQuotientSpec, myDivisorSpec);
    }

    private AttributeSpec<Number> createSumSpec(AttributeSpec<Number> spec) {
        // Both sums get distinct set to true and the same "type" as the ratio spec, so numerator
        // and divisor are summed the same way.
        return AttributeSpecBuilder.create("gantt.sum", ValueFormat.NUMBER)
                .params().setAttribute(spec).set("distinct", true).set("type", mySpec.getParams().get(
                        "type"))
                .build();
    }

    @Override
    public AttributeValue<Number> loadValue(StructureRow row, AttributeLoader.Context context) {
        AttributeValue<Number> quotient = context.getAttributeValue(myQuotientSpec);
        AttributeValue<Number> divisor = context.getAttributeValue(myDivisorSpec);

        // A null or undefined value on either side returns early, so getValue is never called on a
        // missing value.
        if (quotient == null || !quotient.isDefined() || divisor == null || !divisor.isDefined()) {
            return AttributeValue.undefined();
        }

        double qValue = quotient.getValue().doubleValue();
        double dValue = divisor.getValue().doubleValue();
        double result = qValue / dValue;
        // Division by zero is filtered here: 6 / 4 yields 1.5, while 6 / 0 is infinite and 0 / 0
        // is NaN, and both of those become undefined.
        return Double.isFinite(result) ? AttributeValue.of(result) : AttributeValue.undefined();
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
        return AttributeCachingStrategy.MAY;
    }
}
