/*
 * A predicate that is true for a key mapped to more than one value in the multimap.
 */
package com.almworks.structure.gantt.rest

import com.google.common.collect.ImmutableMultimap
import java.util.function.Predicate

internal class AbstractConfigValidatorCheckDependencyTypeConflictsFirstConflictClosure(private val selectedLinksMap: ImmutableMultimap<String, *>) : Predicate<String> {
  /**
   * A key with no entries yields an empty collection of size 0, so it tests false.
   */
  override fun test(key: String): Boolean =
    selectedLinksMap[key].size > 1
}
