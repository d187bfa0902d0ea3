/*
 * Lazily builds the debug message for when the link configuration check fails on the source row.
 */
package com.almworks.structure.gantt.links

internal class LinkUpdaterCreateLinkClosure4(
    private val source: LinkEnd,
    private val target: LinkEnd
) : () -> String {
    override fun invoke(): String = "No dependency settings: $source -> $target"
}
