package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader

/**
 * Divides the distinct sum ("sum") of the "quotient" attribute by the one of the "divisor" attribute, the sums
 * of the spec's "type"; undefined when either is missing or the ratio is not finite.
 */
class SumsRatioLoader(ratioSpec: AttributeSpec<Number>) : AbstractDerivedAttributeLoader<Number>(ratioSpec) {
    /**
     * A ratio spec without a "quotient" or "divisor" attribute parameter fails here, when the
     * loader is built, with IllegalArgumentException.
     */
    private val quotientSpec = createSumSpec(ratioSpec.params.getAttributeParameter(QUOTIENT, ValueFormat.NUMBER))
    private val divisorSpec = createSumSpec(ratioSpec.params.getAttributeParameter(DIVISOR, ValueFormat.NUMBER))

    /**
     * mySpec is the ratio spec, so both sums take its "type"; "distinct" sums count each item
     * once.
     */
    private fun createSumSpec(spec: AttributeSpec<Number>?): AttributeSpec<Number> = requireNotNull(spec).let {
        AttributeSpecBuilder.create("sum", ValueFormat.NUMBER)
            .params().setAttribute(it).set("distinct", true).set("type", mySpec.params.get("type"))
            .build()
    }

    override fun getAttributeDependencies(): Set<AttributeSpec<*>> = setOf(quotientSpec, divisorSpec)

    override fun loadValue(context: DerivedAttributeContext): AttributeValue<Number>? {
        val quotient = context.getDependencyAttributeValue(quotientSpec)?.value
        val divisor = context.getDependencyAttributeValue(divisorSpec)?.value
        if (quotient == null || divisor == null) {
            return AttributeValue.undefined()
        }
        // E.g. 3 / 4 gives 0.75; a zero divisor gives an infinite or NaN result, which becomes
        // undefined.
        val result = quotient.toDouble() / divisor.toDouble()
        return if (result.isFinite()) AttributeValue.of(result) else AttributeValue.undefined()
    }

    /**
     * Values of this attribute may be cached.
     */
    override fun getCachingStrategy(): AttributeCachingStrategy = AttributeCachingStrategy.MAY

    companion object {
        const val RATIO = "gantt-ratio"
        const val QUOTIENT = "quotient"
        const val DIVISOR = "divisor"
        @JvmField val RATIO_SPEC: AttributeSpec<Number> = AttributeSpec(RATIO, ValueFormat.NUMBER)
    }
}
