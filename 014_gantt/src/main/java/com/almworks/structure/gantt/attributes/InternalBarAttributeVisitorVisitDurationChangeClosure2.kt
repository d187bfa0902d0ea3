/*
 * Lazily builds an error message naming an invalid duration; a null duration prints as null.
 */
package com.almworks.structure.gantt.attributes

import java.time.Duration

internal class InternalBarAttributeVisitorVisitDurationChangeClosure2(private val duration: Duration?) : () -> String {
    override fun invoke(): String {
        return "invalid duration: $duration"
    }
}
