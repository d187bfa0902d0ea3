/*
 * Builds a compact, integer-encoded record of the fonts used to render each kind of text in the
 * chart, grouped as summaries, resources, structure name, fix versions, custom markers, timeline
 * and safePi. The factory resolves every text group through one FontResolver first, then encodes
 * each result with a UsageEncoder. Every group is encoded against the font list of that same
 * resolver.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.export.FontResolver
import com.almworks.structure.gantt.export.ResolvedFontData
import com.almworks.structure.gantt.export.UsageEncoder
import java.awt.Font
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

/**
 * compact representation of the font usage to render texts
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestFontRenderingDataDto(
    val summaries: List<List<Int>?>,
    val resources: List<List<Int>?>,
    val structureName: List<Int>?,
    val fixVersions: List<List<Int>?>,
    val customMarkers: List<List<Int>?>,
    val timeline: List<Int>?,
    val safePi: List<List<Int>?>,
) {
    companion object {
        @JvmStatic
        fun of(
            summaries: List<String>,
            assignments: List<String?>,
            structureName: String,
            fixVersion: List<String>,
            customMarkers: List<String>,
            timelineString: String,
            safePi: List<String>,
            fontResolver: FontResolver,
        ): RestFontRenderingDataDto {
            // All seven groups are resolved before any encoding starts. toRest reads usedFonts()
            // on each call, so this order lets every encoding see the resolver's font list as it
            // stands after all texts are resolved.
            val resolvedSummaries = fontResolver.resolve(summaries)
            val resolvedAssignments = fontResolver.resolve(assignments)
            val resolvedStructureName = fontResolver.resolve(structureName)
            val resolvedFixVersions = fontResolver.resolve(fixVersion)
            val resolvedCustomMarkers = fontResolver.resolve(customMarkers)
            val resolvedTimeline = fontResolver.resolve(timelineString)
            val resolvedSafePi = fontResolver.resolve(safePi)
            // Single strings (structure name, timeline) become one encoded list, which may be
            // null. List inputs become one entry per text.
            return RestFontRenderingDataDto(
                toRest(fontResolver, resolvedSummaries),
                toRest(fontResolver, resolvedAssignments),
                toRest(fontResolver, resolvedStructureName),
                toRest(fontResolver, resolvedFixVersions),
                toRest(fontResolver, resolvedCustomMarkers),
                toRest(fontResolver, resolvedTimeline),
                toRest(fontResolver, resolvedSafePi)
            )
        }

        /**
         * Keeps the size and order of the input, so index i of the result belongs to text i. An
         * empty input gives an empty list.
         */
        private fun toRest(
            fontResolver: FontResolver,
            resolvedFontData: List<ResolvedFontData>,
        ): List<List<Int>?> {
            return resolvedFontData.map { toRest(fontResolver, it) }
        }

        private fun toRest(
            fontResolver: FontResolver,
            data: ResolvedFontData,
        ): List<Int>? {
            // Read once per encoded item, not once per group, so the value reflects the resolver's
            // state at the moment of this call.
            val fonts = fontResolver.usedFonts()
            return getEncoder(data, fonts).encode()
        }

        /**
         * Combines the text's resolved flag, the shared font list, the text's own fonts and its to
         * value. The encoder's encode() produces the integer list or null.
         */
        private fun getEncoder(fontData: ResolvedFontData, fonts: List<Font>): UsageEncoder<Font> {
            return UsageEncoder(
                fontData.isResolved,
                fonts,
                fontData.fonts, fontData.to
            )
        }
    }
}
