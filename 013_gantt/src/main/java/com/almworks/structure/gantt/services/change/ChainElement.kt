/*
 * One reversible step: apply performs it, reverse undoes it.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result

interface ChainElement<T> {

  fun apply(): Result<T>?

  fun reverse(): Result<T>?
}
