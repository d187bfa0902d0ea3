/*
 * Collects export constants (required attribute specs, font names and font files) and helpers that
 * turn row and attribute data into per-row strings. The row helpers keep the export forest's row
 * order, so their output lines up index by index with the rows.
 */
package com.almworks.structure.gantt.export

import com.almworks.integers.LongList
import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.shared.util.seq
import com.almworks.structure.gantt.assembly.ForestAdaptor
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs
import com.almworks.structure.gantt.export.FontResolverProvider.Companion.FONT_RESOURCE_PATH
import com.almworks.structure.gantt.rest.data.ExportAttributeValues
import java.io.Serializable

const val REGULAR_WEIGHT_SUFFIX = "-Regular"
const val GANTT_FONTS_FOLDER_PATH = "css/fonts/"

val REQUIRED_SPECS: List<AttributeSpec<out Serializable>> = listOf(
    GanttAttributeSpecs.PROGRESS_SPEC,
    SharedAttributeSpecs.ICON,
    SharedAttributeSpecs.SUMMARY,
    SharedAttributeSpecs.KEY,
    SharedAttributeSpecs.URL,
)

val REQUIRED_STRUCTURE_FONTS = mapOf(
    "structure" to "structure-font.ttf",
    "fontawesome" to "fontawesome-webfont.ttf"
)

val REQUIRED_GANTT_FONTS = mapOf(
    "gantt" to "structure-gantt-font.ttf",
    "atlassian" to "atlassian-icons.ttf"
)

val TTF_FONT_NAMES = setOf(
    "NotoSans",
    "NotoKufiArabic",
    "NotoNaskhArabic",
    "NotoSansArabic",
    "NotoSansArmenian",
    "NotoSansBengali",
    "NotoSansCham",
    "NotoSansCherokee",
    "NotoSansDevanagari",
    "NotoSansEthiopic",
    "NotoSansGeorgian",
    "NotoSansGujarati",
    "NotoSansGurmukhi",
    "NotoSansHebrew",
    "NotoSansKannada",
    "NotoSansKhmer",
    "NotoSansLao",
    "NotoSansMalayalam",
    "NotoSansMyanmar",
    "NotoSansOriya",
    "NotoSansSinhala",
    "NotoSansSymbols",
    "NotoSansTamil",
    "NotoSansTelugu",
    "NotoSansThaana",
    "NotoSansThai",
    "NotoSansTibetan"
)

val OTF_FONT_NAMES = setOf(
    "NotoSansTC",
    "NotoSansKR",
    "NotoSansSC",
    "NotoSansJP"
)

/**
 * Takes the first attribute whose id matches SUMMARY and turns each value into a string, with null
 * values becoming empty strings; if there is no such attribute, the result is an empty list.
 */
fun summaryAttributeValues(attributes: List<ExportAttributeValues>): List<String> {
    val values = attributes.firstOrNull { it.attribute.id == SharedAttributeSpecs.SUMMARY.id }
    return values?.values?.map { it?.toString() ?: "" } ?: emptyList()
}

/**
 * Gives one entry per row, in the order of rows: null for rows in invisibleRows, otherwise the
 * assignment for the mappedRows entry at the same index, or an empty string if there is none.
 * mappedRows must be at least as long as rows, or the indexed lookup throws.
 */
fun getVisibleAssignments(
    rows: LongList,
    invisibleRows: LongSet,
    mappedRows: List<Long>,
    assignments: Map<Long, String>
) = rows.seq().mapIndexed { i, rowId ->
    if (rowId in invisibleRows) {
        null
    } else {
        assignments[mappedRows[i]] ?: ""
    }
}.toList()

/**
 * Each resource becomes its name, with ",[N%]" added unless the share is exactly 100. For example,
 * A at 100 and B at 50 give "A,B,[50%]". getValue throws if a resource has no name, and a null
 * assignment gives an empty string.
 */
fun getBarAssignmentString(
    resourceAssignment: Map<ItemIdentity, Int>?,
    resourceNamesMap: Map<ItemIdentity, String>
): String =
    resourceAssignment?.map { (key, percents) ->
        resourceNamesMap.getValue(key) + (if (percents == 100) "" else ",[$percents%]")
    }
        ?.filter { it.isNotEmpty() }
        ?.joinToString(",") ?: ""


/**
 * For example, "NotoSans" with TTF gives "/css/fonts/noto/regular/NotoSans-Regular.ttf".
 */
fun getResourcePath(fileName: String, extension: Extension) =
    "${FONT_RESOURCE_PATH}$fileName$REGULAR_WEIGHT_SUFFIX.${extension.ext}"

/**
 * Returns the export-forest rows that are absent from the hard-filtered forest, in export order;
 * without a hard-filtered forest, no rows are returned.
 */
fun dimmedForestRows(hardFilteredForest: ForestAdaptor?, exportForest: ForestAdaptor): List<Long> {
    if (hardFilteredForest == null) return emptyList()

    // The hash set makes each membership check constant time instead of a scan over the row list.
    val hardFilteredRows = LongOpenHashSet.createFrom(hardFilteredForest.rowIds)

    return exportForest.rowIds.seq().filter { id -> !hardFilteredRows.contains(id) }.toList()
}
