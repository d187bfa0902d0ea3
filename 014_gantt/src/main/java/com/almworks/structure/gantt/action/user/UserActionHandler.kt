/*
 * Defines a handler for one kind of user action, named by actionType, that turns the action into
 * an optional sequence-update result inside a coroutine.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.services.Result
import kotlin.reflect.KClass

interface UserActionHandler<T : UserAction> {
    /**
     * Takes user action and handles it.
     */
    suspend fun handle(userAction: T, context: UserActionContext<*, *>): Result<SequenceUpdate>?

    val actionType: KClass<T>
}
