/*
 * A function that accepts an Int leveling priority exactly when
 * AbstractConfigValidator.isValidIntegerLevelingPriority does.
 */
package com.almworks.structure.gantt.rest

internal object AbstractConfigValidatorValidateLevelingPriorityClosure: Function1<Int, Boolean> {
  override operator fun invoke(it: Int): Boolean =
    AbstractConfigValidator.isValidIntegerLevelingPriority(it)
}
