/*
 * Base for derived loaders that build a baseline value from two Jira-based start and finish
 * attributes instead of from stored baseline bars. It declares both attributes as dependencies,
 * reads them in loadValue and classifies each with JiraBasedAttributeValue.of. It then picks one
 * value according to which are present and the milestone flags in the baseline data, and the
 * subclass's format turns the chosen value into T.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader
import com.almworks.structure.gantt.baseline.BaselineInfo
import com.almworks.structure.gantt.baseline.JiraBasedBaselineDataDto

abstract class AbstractJiraBasedBaselineAttributeLoader<T> (spec: AttributeSpec<T>,
                                                            private val baselineInfo: BaselineInfo?,
                                                            private val data: JiraBasedBaselineDataDto,
                                                            private val startSpec: AttributeSpec<Long>,
                                                            private val finishSpec: AttributeSpec<Long>) : AbstractDerivedAttributeLoader<T>(spec) {
    /**
     * Only the baseline's trail is used; unlike the bar-based baseline loader, no inherited trail
     * is added.
     */
    override fun getGlobalTrail(): TrailItemSet {
        return baselineGlobalTrail(attributeSpec, baselineInfo)
    }
    /**
     * loadValue reads exactly these two specs, so both must stay declared here.
     */
    override fun getAttributeDependencies(): Set<AttributeSpec<*>> = setOf(startSpec, finishSpec)

    override fun loadValue(context: DerivedAttributeContext): AttributeValue<T> {
        val xValue = context.getDependencyAttributeValue(startSpec)
        val yValue = context.getDependencyAttributeValue(finishSpec)
        return getAttributeValue(JiraBasedAttributeValue.of(xValue.value, startSpec), JiraBasedAttributeValue.of(yValue.value, finishSpec))
    }


    /**
     * When both values are present, a spec with id gantt.start takes the start and any other id
     * takes the finish, whatever the milestone flags say. Otherwise a lone start is used only when
     * singleStartAsMilestone is set, and a lone finish only when singleFinishAsMilestone is set.
     * For example, a start with no finish and that flag off gives undefined.
     */
    private fun getAttributeValue(startValue: JiraBasedAttributeValue, finishValue: JiraBasedAttributeValue): AttributeValue<T> {
        if (startValue is JiraBasedAttributeValue.Value && finishValue is JiraBasedAttributeValue.Value) {
            return if (mySpec.id == "gantt.start") {
                AttributeValue.ofNullable(format(startValue))
            } else {
                AttributeValue.ofNullable(format(finishValue))
            }
        } else if (startValue is JiraBasedAttributeValue.Value && data.singleStartAsMilestone) {
            return AttributeValue.ofNullable(format(startValue))
        } else if (finishValue is JiraBasedAttributeValue.Value && data.singleFinishAsMilestone) {
            return AttributeValue.ofNullable(format(finishValue))
        }
        return AttributeValue.undefined()
    }

    abstract fun format(value: JiraBasedAttributeValue.Value): T?

}
