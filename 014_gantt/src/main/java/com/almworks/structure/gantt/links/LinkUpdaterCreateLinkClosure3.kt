/*
 * Lazily builds the debug message for an external dependency that lists no link types.
 */
package com.almworks.structure.gantt.links

internal class LinkUpdaterCreateLinkClosure3(
    private val source: LinkEnd,
    private val target: LinkEnd
) : () -> String {
    override fun invoke(): String = "No link types specified: $source -> $target"
}
