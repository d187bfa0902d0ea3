/*
 * Lazily builds the debug message logged when createLink rejects a dependency whose source and
 * target are equal.
 */
package com.almworks.structure.gantt.links

internal class LinkUpdaterCreateLinkClosure2(
    private val source: LinkEnd,
    private val target: LinkEnd,
    private val type: DependencyTypeInfo<*>,
    private val lagTime: Long?
) : () -> String {
    override fun invoke(): String =
        "Cannot link an item to itself: source: $source, target: $target, type: $type, lagTime: $lagTime"
}
