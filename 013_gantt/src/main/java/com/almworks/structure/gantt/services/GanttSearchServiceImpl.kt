/*
 * Searches a forest's rows by key and summary and returns one page of matches, each with its icon
 * and linkable flag. The forest is read once and all rows' attribute values are fetched in one
 * batch. A lazy sequence then filters, skips and limits the rows.
 */
package com.almworks.structure.gantt.services

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.structure.gantt.attributes.LinkableAttributeProvider
import com.almworks.structure.gantt.exception.GanttException

/**
 * The icon is only copied into results, while matching uses the plain-text key and summary.
 */
private val ICON_HTML: AttributeSpec<String> = AttributeSpec("icon", ValueFormat.HTML)

private val KEY_TEXT: AttributeSpec<String> = AttributeSpec("key", ValueFormat.TEXT)
private val SUMMARY_TEXT: AttributeSpec<String> = AttributeSpec("summary", ValueFormat.TEXT)

/**
 * Finds the rows of a forest whose key or summary holds the text (case ignored), in forest order.
 */
class GanttSearchServiceImpl(
    private val forestService: ForestService,
    private val attributeService: StructureAttributeService
) : GanttSearchService {
    override suspend fun searchItems(forestSpec: ForestSpec, text: String, offset: Int, count: Int): Collection<SearchItem> {
        val rows = try {
            forestService.getForestSource(forestSpec).latest.forest.rows
        } catch (e: StructureException) {
            throw GanttException(e)
        }
        val values = attributeService.getAttributeValues(forestSpec, rows,
            listOf(KEY_TEXT, SUMMARY_TEXT, ICON_HTML, LinkableAttributeProvider.LINKABLE))
        // Both sides are lowercased, so "ABC" finds key "abc-1". Empty text matches every row with
        // a non-null key or summary, and null values never match.
        val needle = text.lowercase()
        return (0 until rows.size()).asSequence()
            .map { rows.get(it) }
            .filter { row ->
                values.get(row, KEY_TEXT)?.lowercase()?.contains(needle) == true ||
                    values.get(row, SUMMARY_TEXT)?.lowercase()?.contains(needle) == true
            }
            .drop(maxOf(offset, 0))
            .take(count)
            .map { row ->
                SearchItem.of(row, values.get(row, KEY_TEXT), values.get(row, SUMMARY_TEXT), values.get(row, ICON_HTML),
                    values.get(row, LinkableAttributeProvider.LINKABLE) == true)
            }
            .toList()
    }
}
