/*
 * Adapts a Structure Forest to the gantt assembly's ForestAdaptor by delegating each call to it.
 * It reshapes the visit and scan callbacks and wraps ForestScanControl so scanners can read parent
 * and subtree rows or skip a subtree.
 */
package com.almworks.structure.gantt.forest

import com.almworks.integers.LongList
import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.jira.structure.api.forest.raw.ForestScanControl
import com.almworks.structure.gantt.assembly.ForestAdaptor
import com.almworks.structure.gantt.assembly.ForestScanControlAdaptor
import com.almworks.structure.gantt.assembly.ForestScannerAdaptor

class ForestAdaptorImpl(private val forest: Forest) : ForestAdaptor {

    override val rowIds: LongList get() = forest.rows

    override fun containsRow(row: Long): Boolean = forest.containsRow(row)

    override fun visitParentChildrenUpwards(visitor: (row: Long, children: LongList) -> Boolean) {
        // Drops the forest's first callback argument; the visitor's Boolean goes back to the
        // forest.
        forest.visitParentChildrenUpwards { _, parent, children -> visitor(parent, children)}
    }

    override fun scanDownwards(scanner: ForestScannerAdaptor) {
        var controlAdaptor: ForestScanControlAdaptor? = null
        forest.scanDownwards { control, row ->
            if (controlAdaptor == null) {
                controlAdaptor = createScanControlAdaptor(control)
            }
            scanner.acceptRow(controlAdaptor!!, row)
        }
    }

    private fun createScanControlAdaptor(control: ForestScanControl) = object : ForestScanControlAdaptor {
        override fun getParent() = control.parent

        override fun getSubtreeRows() = control.subtreeRows

        override fun skipSubtree() = control.skipSubtree()
    }
}
