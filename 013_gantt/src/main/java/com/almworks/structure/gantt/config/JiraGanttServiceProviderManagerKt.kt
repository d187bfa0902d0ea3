/*
 * Shared predicate that accepts a bar type only when it equals BarType.TASK; the row filter
 * closure passes it on.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.BarType
import java.util.function.Predicate

internal val DEFAULT_RESOURCE_PREDICATE = Predicate<BarType> { barType -> barType == BarType.TASK }
