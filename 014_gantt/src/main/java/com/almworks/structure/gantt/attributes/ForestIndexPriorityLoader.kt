/*
 * Gives each forest row a number that drops by one per row in scan order, so rows higher in the
 * forest get larger values. preload must run first because it records the forest size, and
 * loadValue then counts down from that size using the preceding row's value.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeContext
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeContext
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeLoader
import com.almworks.jira.structure.api.forest.item.ItemForest

class ForestIndexPriorityLoader : ScanningAttributeLoader<Number> {
    var forestSize = 0
    override fun getAttributeSpec(): AttributeSpec<Number> {
        return FOREST_INDEX_PRIORITY_SPEC
    }

    override fun isWholeForestDependent(): Boolean {
        return true
    }

    public override fun loadValue(
        precedingValue: AttributeValue<Number>,
        context: ScanningAttributeContext
    ): AttributeValue<Number>? {
        // An empty preceding value starts the count at forestSize + 1, so that row gets
        // forestSize. For example, with 3 rows the values are 3, 2 and 1.
        val value = precedingValue.value?.toLong() ?: (forestSize + 1L)
        return AttributeValue.of<Number>(value - 1)
    }

    override fun preload(
        rowIds: LongSet,
        itemForest: ItemForest,
        context: AttributeContext
    ) {
        super.preload(rowIds, itemForest, context)
        forestSize = itemForest.forest.size()
    }

    companion object {
        private val FOREST_INDEX_PRIORITY_SPEC =
            AttributeSpec(FOREST_INDEX_PRIORITY_ATTRIBUTE_ID, ValueFormat.NUMBER)
    }
}
