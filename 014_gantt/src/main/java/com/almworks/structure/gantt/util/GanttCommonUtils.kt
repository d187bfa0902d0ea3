/*
 * Returns the object cached under a key in the attribute context. On first use it builds the
 * object from the supplier and stores it under that key.
 */
package com.almworks.structure.gantt.util

import com.almworks.jira.structure.api.attribute.loader.AttributeContext
import java.util.Optional
import java.util.function.Supplier

fun <T> AttributeContext.getContextValue(key: String, supplier: Supplier<T>): T {
    return Optional.ofNullable(getObject<Any>(key))
            .orElseGet {
                val created = supplier.get()
                putObject(key, created)
                return@orElseGet created
            } as T
}
