/*
 * Builds the "dependency already exists" message only when it is invoked, reading the gantt id
 * through the closure's factory.
 */
package com.almworks.structure.gantt.links

internal class InternalLinkUpdaterFactoryCreateInvokeSuspendInlinedLetLambda2x1(
    private val component: DirectedLinkComponent<LinkTypeIdentity.InternalLinkType>,
    private val closure: InternalLinkUpdaterFactoryCreateClosure2
) : () -> String {
    override fun invoke(): String {
        return "Dependency already exists: ganttId: ${closure.factory.gantt.id}, component: $component"
    }
}
