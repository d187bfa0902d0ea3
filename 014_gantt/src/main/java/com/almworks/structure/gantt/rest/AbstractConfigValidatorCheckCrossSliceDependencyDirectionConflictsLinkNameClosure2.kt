/*
 * Reads the name of a NamedLinkIdentity through the reflective property-reference base class.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.config.NamedLinkIdentity
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to NamedLinkIdentity.name
internal object AbstractConfigValidatorCheckCrossSliceDependencyDirectionConflictsLinkNameClosure2 :
  PropertyReference1Impl(NamedLinkIdentity::class.java, "name", "getName()Ljava/lang/String;", 0) {
  /**
   * A receiver that is not a NamedLinkIdentity fails the cast with a ClassCastException.
   */
  override fun get(receiver: Any?): Any? = (receiver as NamedLinkIdentity).name
}
