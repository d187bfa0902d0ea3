/*
 * A consumer that, for each accepted link, adds its name against the dependency-type label to a
 * shared multimap builder and remembers the first key used for that name.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.config.NamedLinkIdentity
import com.google.common.collect.ImmutableMultimap
import java.util.function.Consumer

internal class AbstractConfigValidatorCheckDependencyTypeConflictsClosure2(
  private val builder: ImmutableMultimap.Builder<String, String>,
  private val dependencyTypeI18n: String,
  private val linkName2FirstUsedLinkTypeKey: MutableMap<String, String>,
  private val key: String
) : Consumer<NamedLinkIdentity> {
  override fun accept(namedLinkIdentity: NamedLinkIdentity) {
    val (_, name) = namedLinkIdentity
    builder.put(name, dependencyTypeI18n)
    // putIfAbsent keeps the key from the earliest call for a name, so later calls with the same
    // name leave the map unchanged.
    linkName2FirstUsedLinkTypeKey.putIfAbsent(name, key)
  }
}
