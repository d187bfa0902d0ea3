/*
 * Resolves a stored conversion effect into a runnable effect that turns an issue or planning task
 * into an item of another type, and renders its HTML description. resolve reads and checks the
 * parameters, then, as the strategy's flags say, builds a chain of ActionStep objects: create the
 * new item, add its row after the source row, move the children, remove the source row, and delete
 * the source item. Each check and dry run happens at resolve time. The real actions run only when
 * the effect is applied, are undone in reverse order on failure, and the effect returns an inverse
 * stored effect for undo.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.effect.Effect
import com.almworks.jira.structure.api.effect.EffectResponse
import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.event.StructureItemConvertedEvent
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.forest.action.ForestAction
import com.almworks.jira.structure.api.forest.item.ItemForest
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.CreatableItemType
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.generic.GenericItem
import com.almworks.jira.structure.api.item.generic.GenericItemManager
import com.almworks.jira.structure.api.item.generic.GenericItemService
import com.almworks.jira.structure.api.item.generic.GenericItemType
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.jira.structure.api.util.Ref
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter
import com.almworks.jira.structure.effectprovider.parameter.LongParameter
import com.almworks.jira.structure.effectprovider.parameter.TextParameter
import com.almworks.jira.structure.extension.item.generic.GenericItemTypeHelper
import com.almworks.jira.structure.extension.item.generic.PlanningTaskItemType
import com.almworks.jira.structure.extension.item.issue.IssueItemType
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager
import com.almworks.jira.structure.generic.GenericItemFieldsUtil
import com.almworks.jira.structure.lifecycle.ExtensionService
import com.almworks.jira.structure.planningtask.IssueToPlanningTaskConverter
import com.almworks.jira.structure.structurefield.internalapi.StructureField
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager
import com.almworks.jira.structure.util.Response
import com.almworks.jira.structure.util.Util
import com.almworks.structure.commons.util.StrongLazyReference
import com.atlassian.event.api.EventPublisher
import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.IssueManager
import com.atlassian.jira.util.ErrorCollection
import com.atlassian.jira.util.I18nHelper
import com.atlassian.jira.util.SimpleErrorCollection
import com.opensymphony.util.TextUtils
import java.util.Locale
import org.slf4j.LoggerFactory

/**
 * Effect provider for conversion of structure items between different item types.
 * Depending on the strategy it:
 * - creates an item of the target type with the attributes of the source item;
 * - replaces the row of the source item with a row of the new item in the structure;
 * - removes the source item.
 */
class ConversionEffectProvider(
        private val extensionService: ExtensionService,
        private val issueManager: IssueManager,
        private val genericItemManager: GenericItemManager,
        private val structureFieldManager: StructureFieldManager,
        private val forestService: ForestService,
        private val fieldAccessorManager: GenericItemFieldAccessorManager,
        internal val rowManager: RowManager,
        private val issueService: IssueService,
        private val genericItemService: GenericItemService,
        private val i18nHelper: I18nHelper,
        private val structureManager: StructureManager,
        private val issueToPlanningTaskConverter: IssueToPlanningTaskConverter,
        private val eventPublisher: EventPublisher
) : HtmlDescriptionEffectProvider {
    /**
     * Required source type id; it must be a key of supportInfoMap, because resolve reads that map
     * with a non-null assertion.
     */
    private val inputTypeParameter = TextParameter(FROM_TYPE, true)

    private val outputTypeParameter = TextParameter(TO_TYPE, true)

    private val inputLongIdParameter = LongParameter(FROM_LONG_ID, true)

    /**
     * Optional target item id, the only parameter not marked required. It is needed when the
     * strategy has no create step, because the applied effect then takes the new item id from it.
     */
    private val initialIdParameter = LongParameter(INITIAL_LONG_ID, false)

    private val structureIdParameter = LongParameter(STRUCTURE_ID, true)

    private val strategyParameter: TextParameter = TextParameter(STRATEGY, true)

    /**
     * resolve reports the first parameter that fails to resolve, and lists all of them in the
     * parse error text, in this order.
     */
    private val effectProviderParameters: List<EffectProviderParameter<*>> = listOf(
            inputTypeParameter,
            inputLongIdParameter,
            outputTypeParameter,
            initialIdParameter,
            structureIdParameter,
            strategyParameter
    )

    /**
     * Per-source-type message keys. For issues, the item is named by its issue key, or by its
     * numeric id when the issue no longer loads.
     */
    private val supportInfoMap: Map<String, TypeSupportInfo> = mapOf(
        "com.almworks.jira.structure:type-issue" to TypeSupportInfo("s.ext.effect.conversion.issue.description",
                    "s.ext.effect.conversion.issue.success",
                    "s.ext.effect.conversion.issue.remove.description",
                    "s.ext.effect.conversion.issue.remove.success") { issueId: ItemIdentity ->
            issueManager.getIssueObject(issueId.longId)?.key?: issueId.longId.toString()},
        "com.almworks.jira.structure:type-planning-task" to TypeSupportInfo("s.ext.effect.conversion.pt.description",
                    "s.ext.effect.conversion.pt.success",
                    "s.ext.effect.conversion.pt.remove.description",
                    "s.ext.effect.conversion.pt.remove.success", ConversionEffectProviderSupportInfoMapClosure2)
    )

    /**
     * Every failed check returns an error response carrying the description and the affected
     * items, so nothing is changed before the effect is applied.
     */
    override fun resolve(storedEffect: StoredEffect): EffectResponse {
        val rp = ResolvedParameters(storedEffect)
        val error = rp.resolveAllAndGetFirstError(effectProviderParameters)
        if (error != null) {
            // On a parse error, the description lists every parameter in its resolved form, joined
            // by ", ", so the user sees which value was bad.
            val parameters = effectProviderParameters.asSequence().map(ConversionEffectProviderResolveParametersClosure(rp)).joinToString(", ")
            val description = I18nText("s.ext.effect.conversion.parse.error.description", parameters)
            return EffectResponse.error(error, description,  emptyList())
        }
        val sourceItemType = rp[inputTypeParameter] as String
        val targetItemType = rp[outputTypeParameter] as String
        val sourceItemId = ItemIdentity.longId(sourceItemType, rp[inputLongIdParameter]!!)
        // The initial id is typed with the target type, because it names an item that already
        // exists on the target side of the conversion.
        val initialItemId = rp[initialIdParameter]?.let { ItemIdentity.longId(targetItemType, it) }
        // listOfNotNull drops the absent initial id, so the list holds one or two items.
        val affectedItems = listOfNotNull(sourceItemId, initialItemId)
        val strategyString = rp[strategyParameter] as String

        val itemDescription = supportInfoMap[sourceItemType]!!
        // The description is built before the strategy is checked, so even an unknown strategy
        // string gets a description; that string falls back to the non-remove keys.
        val description = itemDescription.getDescription(sourceItemId, strategyString)
        val structureId = rp[structureIdParameter] as Long?
        val strategyResponse = Strategy.resolve(strategyString)
        val strategy = strategyResponse.value?: return resolveEffectError(strategyResponse, description, affectedItems)

        val steps = mutableListOf<ActionStep<*>>()

        // The Ref lets later forest steps read the created item's id when they run, although the
        // id only exists after the create step has performed.
        val createItem = Ref<ActionStep<ItemIdentity>>()
        if (strategy.hasCreateStep) {
            val typeResponse = getCreatableItemType(targetItemType)
            val itemType = typeResponse.value?: return resolveEffectError(typeResponse, description, affectedItems)
            val paramsResponse = getCreationParams(sourceItemId)
            val creationParams = paramsResponse.value?: return resolveEffectError(paramsResponse, description, affectedItems)
            val adaptedResponse = adaptCreationParams(creationParams, itemType)
            val creationValues = adaptedResponse.value?: return resolveEffectError(adaptedResponse, description, affectedItems)
            // The creation is checked now through withErrorCollection, so an error it records or
            // an exception it throws turns the resolve into an error before any step is built.
            val validation = withErrorCollection(ConversionEffectProviderResolveClosure(itemType, creationValues))
            if (validation.isError) {
                return resolveEffectError(validation, description, affectedItems)
            }

            createItem.value = ActionStep(ConversionEffectProviderResolveClosure3(this, itemType, creationValues),
                    ConversionEffectProviderResolveClosure4(this))
            // The create step is always first in the list, so it runs first and is undone last.
            steps.add(createItem.value!!)
        }

        if (strategy.hasForestSteps) {
            // Forest steps need a structure id and EDIT access to that structure.
            val permission = checkStructurePermission(structureId!!)
            if (permission.isError) {
                return resolveEffectError(permission, description, affectedItems)
            }
            // A skeleton spec for the structure gives the forest source on which rows are found
            // and changed.
            val forestSpec = ForestSpec.builder().setStructureId(structureId).setSkeleton(true).build()
            val sourceResponse = forestSpec.getForestSource()
            val forestSource = sourceResponse.value ?: return resolveEffectError(sourceResponse, description, affectedItems)
            val rowResponse = forestSource.findRow(sourceItemId)
            // The source item must have exactly one row in this forest; that row is the anchor for
            // the new row, its children and the removal.
            val afterRowId = rowResponse.value ?: return resolveEffectError(rowResponse, description, affectedItems)

            val addNewRow = ActionStep(ConversionEffectProviderResolveAddNewRowClosure(this, createItem, afterRowId, forestSource),
                    ConversionEffectProviderResolveAddNewRowClosure2(this, forestSource))
            val moveChildren = ActionStep(ConversionEffectProviderResolveMoveChildrenClosure(this, afterRowId, addNewRow, forestSource),
                    ConversionEffectProviderResolveMoveChildrenClosure2(this, addNewRow, afterRowId, forestSource))
            val removeSourceRow = ActionStep(ConversionEffectProviderResolveRemoveSourceRowClosure(this, afterRowId, forestSource),
                    ConversionEffectProviderResolveRemoveSourceRowClosure2(this, afterRowId, addNewRow, forestSource))
            // Order matters: the new row must exist before children move under it, and the source
            // row is removed last, so undo in reverse restores the row before moving children
            // back.
            steps.addAll(listOf(addNewRow, moveChildren, removeSourceRow))
        }

        if (strategy.hasRemoveStep) {
            // A dry-run delete only validates now; the real delete is the step added below.
            val removeResponse = removeItem(sourceItemId, true)
            if (removeResponse.isError) {
                return resolveEffectError(removeResponse, description, affectedItems)
            }
            steps.add(ActionStep(ConversionEffectProviderResolveClosure7(this, sourceItemId), ConversionEffectProviderResolveClosure8))
        }

        // The lambda runs when the effect is applied. ActionStep defers each action until perform,
        // so before this point the steps have done nothing.
        val effect = Effect {
            // Because the sequence is lazy, mapping stops at the first step that yields a text,
            // and later steps are not reached.
            val text = steps.asSequence().mapNotNull(ConversionEffectProviderResolveEffectClosure1x1).firstOrNull()
            if (text != null) {
                // Undo runs over all steps in reverse. ActionStep.undo only acts on steps whose
                // action has run and succeeded, so unreached steps are skipped.
                steps.asReversed().forEach {
                    it.undo().suppressAndLog()
                }
                throw StructureErrors.CREATE_ITEM_FAILED.withLocalizedMessage(text.i18nKey, text.arguments)
            }
            // Without a create step (REMOVE_AND_FORGET), the new item id comes from the initial id
            // parameter.
            val newItemId = createItem.value?.result?: initialItemId!!
            // Only a full replace publishes the converted event, since only it both creates the
            // new item and replaces the source row.
            if (strategy == Strategy.FULL_REPLACE) {
                eventPublisher.publish(StructureItemConvertedEvent(structureId!!, sourceItemId, newItemId))
            }
            // Example: CREATE_AND_FORGET from issue 10 to planning task 7 returns a
            // REMOVE_AND_FORGET effect from task 7 to the issue type, with initial id 10.
            // Resolving that effect deletes task 7, and its own undo is CREATE_AND_FORGET again.
            val undoStrategy = when (strategy) {
                Strategy.CREATE_AND_FORGET -> Strategy.REMOVE_AND_FORGET
                Strategy.REMOVE_AND_FORGET -> Strategy.CREATE_AND_FORGET
                Strategy.FULL_REPLACE -> Strategy.FULL_REPLACE
            }
            // the undo of a create-only conversion refers back to the source item
            val initialItem = sourceItemId.takeIf {undoStrategy == Strategy.REMOVE_AND_FORGET}
            // The returned stored effect converts the new item back to the source type and serves
            // as the undo.
            createEffect(newItemId, sourceItemType, initialItem?.longId, structureId!!, undoStrategy)
        }
        // Uses the same key choice as the description: remove keys only for REMOVE_AND_FORGET.
        val successMessage = supportInfoMap[sourceItemType]!!.getSuccessMessage(sourceItemId, strategyString)
        return EffectResponse.valid(effect, successMessage, description, affectedItems)
    }

    private fun resolveEffectError(response: Response<*>, description: I18nText, affectedItems: List<ItemIdentity>): EffectResponse {
        return EffectResponse.error(response.error, description, affectedItems)
    }

    /**
     * Only item types that implement CreatableItemType can be conversion targets; any other type,
     * or an unknown one, gives a wrong-item-type error.
     */
    private fun getCreatableItemType(itemType: String): Response<CreatableItemType> {
        val type = extensionService.structureItemTypes.getItemType(itemType)
        return when(type) {
            is CreatableItemType -> Response.value(type)
            else -> Response.error("s.ext.effect.conversion.error.wrong-item-type", itemType)
        }
    }

    /**
     * Collects the source item's field values in editor form, keyed by field id, as input for
     * creating the target item.
     */
    private fun getCreationParams(itemId: ItemIdentity): Response<MutableMap<String, Any?>> {
        return when {
            CoreIdentities.isIssue(itemId) -> {
                val issueResult = issueService.getIssue(StructureAuth.getUser(), itemId.getLongId())
                if (!issueResult.isValid) return Response.error(getJoinedError(issueResult.errorCollection))
                val issue = issueResult.issue ?: return Response.error("s.ext.effect.conversion.error.no-issue", itemId.longId)
                val updatesListFromIssue = issueToPlanningTaskConverter.getUpdatesListFromIssue(issue, emptyList())
                // associateBy keeps the last value when two updates share a field id.
                Response.value(updatesListFromIssue.associateBy({it.field.id},{it.editorValue}).toMutableMap())
            }
            CoreIdentities.isPlanningTask(itemId) -> {
                val item = genericItemService.getItem(itemId)
                if (!item.isValid) return Response.error(getJoinedError(item.errorCollection))
                val genericItem = item.genericItem ?: return Response.error("s.ext.effect.conversion.error.no-item", itemId.longId)
                // Only a planning task that the current user can see is converted, so hidden task
                // data never reaches the new item.
                val itemType = extensionService.structureItemTypes.getItemType(itemId) as PlanningTaskItemType
                if (!itemType.isVisible(genericItem, StructureAuth.getUser())) {
                    return Response.error("s.ext.effect.conversion.error.planning-task-not-visible", itemId.longId)
                }
                val fieldMap = GenericItemFieldsUtil.getExtendedFieldMap(genericItem)
                val params = hashMapOf<String, Any?>()
                for (fieldId in fieldMap.keys) {
                    // Fields with no matching structure field are skipped and not copied.
                    val structureField = structureFieldManager.getStructureField(fieldId) ?: continue
                    params[fieldId] = getEditorField(genericItem, structureField)
                }
                Response.value(params)
            }
            else -> Response.error("s.ext.effect.conversion.error.wrong-item-type", itemId.itemType)
        }
    }

    /**
     * Reads the field through the planning-task field accessor and converts the raw value into the
     * field type's editor value.
     */
    private fun <T> getEditorField(genericItem: GenericItem, structureField: StructureField<T>): Any? {
        val fieldAccessor = fieldAccessorManager.getFieldAccessor("com.almworks.jira.structure:type-planning-task", genericItem)
        val value = fieldAccessor.getFieldValue(structureField)
        return structureField.type.getEditorValue(value)
    }

    /**
     * Shapes the collected parameters into the creation values that the target type expects. For
     * issues, project becomes pid, the issue type is copied, and the whole map goes under issue.
     * For generic items, summary and description move to the top level.
     */
    private fun adaptCreationParams(params: MutableMap<String, Any?>, itemType: CreatableItemType): Response<Map<String, Any?>> {
        val values = hashMapOf<String, Any?>()
        when (itemType) {
            is IssueItemType -> {
                values["pid"] = params["project"]
                values["issuetype"] = params["issuetype"]

                // Copies the estimate values to the time-tracking keys only when those keys are
                // missing or null. For example, timeoriginalestimate 3600 with no
                // timetracking_originalestimate gives both keys the value 3600.
                params.putIfAbsent("timetracking_originalestimate", params["timeoriginalestimate"])
                params.putIfAbsent("timetracking_remainingestimate", params["timeestimate"])

                // This is the same map the caller passed in, so the estimate keys added above are
                // visible in it too.
                values["issue"] = params
            }
            is GenericItemType -> {
                values["params"] = params
                // values["params"] refers to the same map, so removing summary and description
                // here also takes them out of params.
                values["summary"] = params.remove("summary")
                values["description"] = params.remove("description")
            }
            else -> return Response.error("s.ext.effect.conversion.error.wrong-item-type", itemType.javaClass.simpleName)
        }
        return Response.value(values)
    }

    /**
     * Used while undoing, where a failure must not stop the other undos. The error is logged in US
     * English.
     */
    private fun <T> Response<T>.suppressAndLog() {
        if (isError) {
            logger.warn(StructureUtil.getText(Locale.US, null, error.i18nKey, *error.arguments))
        }
    }

    /**
     * Errors recorded in the collection win over the action's result: even a value that returned
     * normally becomes an error response made of the joined messages.
     */
    internal fun <T> withErrorCollection(action: (ErrorCollection) -> T): Response<T> {
        val errorCollection = SimpleErrorCollection()
        val result = withExceptionCatching(ConversionEffectProviderWithErrorCollectionResultClosure(action, errorCollection))
        if (errorCollection.hasAnyErrors()) {
            return Response.error(getJoinedError(errorCollection))
        }
        return result
    }

    /**
     * Turns exceptions into error responses. StructureException keeps its i18n text,
     * RuntimeException and LinkageError give their localized message, and any other Throwable
     * still propagates.
     */
    private fun <T> withExceptionCatching(action: () -> T): Response<T> {
        return try {
            Response.value(action())
        } catch (e: StructureException) {
            Response.error(e.asI18nText())
        } catch (e: RuntimeException) {
            Response.error(e.localizedMessage)
        } catch (e: LinkageError) {
            Response.error(e.localizedMessage)
        }
    }

    /**
     * Joins general error messages first, then per-field errors, one per line.
     */
    private fun getJoinedError(errorCollection: ErrorCollection): String {
        return sequenceOf(errorCollection.errorMessages, errorCollection.errors.values)
                .flatMap(ConversionEffectProviderGetJoinedErrorClosure).joinToString("\n")
    }

    /**
     * A forest source that cannot take actions is rejected, with the spec's string form in the
     * error.
     */
    private fun ForestSpec.getForestSource(): Response<ForestSource> {
        return try {
            val source = forestService.getForestSource(this)
            if (!source.isActionable) {
                Response.error("s.ext.effect.conversion.error.not-actionable", toString())
            } else {
                Response.value(source)
            }
        } catch (e: StructureException) {
            Response.error(e.asI18nText())
        }
    }

    /**
     * Wraps the add-after closure so that an exception becomes an error response instead of
     * failing the effect abruptly.
     */
    internal fun addRowAfter(itemId: ItemIdentity, afterRowId: Long, forestSource: ForestSource): Response<Long> {
        return withExceptionCatching(ConversionEffectProviderAddRowAfterClosure(itemId, this, afterRowId, forestSource))
    }

    internal fun addRowBefore(rowId: Long, beforeRowId: Long, forestSource: ForestSource): Response<Long> {
        return withExceptionCatching(ConversionEffectProviderAddRowBeforeClosure(rowId, this, beforeRowId, forestSource))
    }

    /**
     * Throws instead of returning a Response, so it is meant to run inside withExceptionCatching,
     * as the wrapping methods above do.
     */
    internal fun addRowUncatched(itemForest: ItemForest,
                                afterRowId: Long,
                                beforeRowId: Long,
                                rowForParent: Long,
                                parameters: Map<String, Any?>,
                                forestSource: ForestSource): Long {
        // The parent of rowForParent is looked up in the latest forest, so the new row becomes a
        // sibling of that row, between the given after and before rows.
        val parentRow = forestSource.latest.forest.getParent(rowForParent)
        val add = ForestAction.Add(itemForest, parentRow, afterRowId, beforeRowId)
        val addResult = forestSource.apply(add, parameters)
        // Exactly one replacement is expected: the fragment's temporary row id maps to the real
        // one. For example, temporary id T mapped to 812 returns 812. Any other count throws.
        addResult.rowIdReplacements?.takeIf { it.size() == 1}?.let {
            val tempRowId = add.fragment.forest.getRow(0)
            return it.get(tempRowId)
        }
        throw StructureErrors.CREATE_ITEM_FAILED.withMessage("Unexpected result of row adding")
    }

    /**
     * Moves the children of rowId under newRowId, with exceptions turned into an error response.
     */
    internal fun moveChildren(rowId: Long, newRowId: Long, forestSource: ForestSource): Response<Unit> {
        return withExceptionCatching(ConversionEffectProviderMoveChildrenClosure(forestSource, rowId, newRowId))
    }

    internal fun removeRow(rowId: Long, forestSource: ForestSource): Response<Unit> {
        return withExceptionCatching(ConversionEffectProviderRemoveRowClosure(forestSource, rowId))
    }

    /**
     * Deletes an issue or planning task after validation. With dryRun true it stops once
     * validation succeeds, which lets resolve check deletability without changing anything.
     */
    internal fun removeItem(itemId: ItemIdentity, dryRun: Boolean): Response<Unit> {
        when {
            CoreIdentities.isIssue(itemId) -> {
                // Issues are validated and deleted as the current user, so that user's delete
                // permission decides the result.
                val user = StructureAuth.getUser()
                val validation = withExceptionCatching {
                    issueService.validateDelete(user, itemId.longId)
                }
                val validationResult = validation.value ?: return Response.error(validation.error)
                if (!validationResult.isValid) {
                    return Response.error(getJoinedError(validationResult.errorCollection))
                }
                if (dryRun) return Response.value(Unit)
                val result = withExceptionCatching { issueService.delete(user, validationResult) }
                if (result.isError) {
                    return Response.error(result.error)
                }
                // The delete succeeded without an exception, so value is set; the returned
                // collection may still hold errors.
                val errors = result.value!!
                if (errors.hasAnyErrors()) {
                    return Response.error(getJoinedError(errors))
                }
                return Response.value(Unit)
            }
            CoreIdentities.isPlanningTask(itemId) -> {
                val validation = withExceptionCatching { genericItemService.validateDelete(itemId) }
                val validationResult = validation.value ?: return Response.error(validation.error)
                if (!validationResult.isValid) {
                    return Response.error(getJoinedError(validationResult.errorCollection))
                }
                if (dryRun) return Response.value(Unit)
                val result = withExceptionCatching { genericItemService.delete(validationResult) }
                if (result.isError) {
                    return Response.error(result.error)
                }
                // A delete result that is not valid is reported with the joined errors from its
                // error collection.
                val items = result.value!!
                if (!items.isValid) {
                    return Response.error(getJoinedError(items.errorCollection))
                }
                return Response.value(Unit)
            }
            else ->return Response.error("s.ext.effect.conversion.error.wrong-item-type", itemId.itemType)
        }
    }

    /**
     * Message keys for one source type, plus a function that names an item for the message
     * argument.
     */
    private data class TypeSupportInfo(
            val descriptionKey: String,
            val successKey: String,
            val removeDescriptionKey: String,
            val removeSuccessKey: String,
            val describeItem: (ItemIdentity) -> String
    ) {

        /**
         * REMOVE_AND_FORGET picks the remove key and every other strategy string picks the general
         * one. The item's name is the single argument.
         */
        fun getDescription(itemId: ItemIdentity, strategy: String): I18nText {
            val key = if (strategy == Strategy.REMOVE_AND_FORGET.id) removeDescriptionKey else descriptionKey
            return I18nText(key, describeItem(itemId))
        }

        fun getSuccessMessage(itemId: ItemIdentity, strategy: String): I18nText {
            val key = if (strategy == Strategy.REMOVE_AND_FORGET.id) removeSuccessKey else successKey
            return I18nText(key, describeItem(itemId))
        }
    }

    /**
     * Matches the item's rows from the row manager against the latest forest. Zero matches give
     * row-not-found, two or more give row-not-unique, and exactly one gives its row id.
     */
    private fun ForestSource.findRow(sourceItemId: ItemIdentity): Response<Long> {
        val rs = ArrayList<Long>(1)
        val forest = latest.forest
        for (row in rowManager.findRows(sourceItemId)) {
            if (forest.containsRow(row.value())) {
                rs.add(row.value())
            }
        }
        return when {
            rs.isEmpty() -> Response.error("s.ext.effect.conversion.error.row-not-found", sourceItemId)
            rs.size != 1 -> Response.error("s.ext.effect.conversion.error.row-not-unique", sourceItemId)
            else -> Response.value(rs[0])
        }
    }

    /**
     * Requires EDIT level. The error names the current user's display name, or "anonymous" when
     * there is no user.
     */
    private fun checkStructurePermission(structureId: Long): Response<*> {
        if (!structureManager.isAccessible(structureId, PermissionLevel.EDIT)) {
            return Response.error<Unit>("s.ext.effect.conversion.error.structure-not-accessible", StructureAuth.getUser()?.displayName?:"anonymous", structureId)
        }
        return Response.value(Unit)
    }

    /**
     * A step whose action is computed lazily and at most once through StrongLazyReference, so
     * perform called twice returns the same response and does not repeat the action.
     */
    internal class ActionStep<T>(myAction: () -> Response<T>, private val myUndo: (T) -> Response<*>) {
        private val myRef: StrongLazyReference<Response<T>> = StrongLazyReference.create(myAction)
        val result : T?
            get() = myRef.ifPresent?.value

        fun perform(): Response<T> {
            return myRef.get()
        }

        /**
         * Undoes only a performed step whose response is not an error, and runs the undo under
         * sudo. In every other case it returns an empty success, so undoing a step that never ran
         * is harmless.
         */
        fun undo(): Response<*> {
            return myRef.ifPresent?.takeUnless { it.isError }?.let {
                StructureAuth.sudo<Response<*>, RuntimeException> { myUndo(it.value) }
            }?: Response.value(Unit)
        }
    }

    /**
     * Resolves only the source type and id; a resolution error is ignored here. Issue sources get
     * issue markup and every other type is treated as a planning task.
     */
    override fun getDescriptionHTML(effect: StoredEffect, descriptionText: I18nText): String {
        val rp = ResolvedParameters(effect)
        rp.resolveAllAndGetFirstError(listOf(inputTypeParameter, inputLongIdParameter))
        val type = rp[inputTypeParameter] as String
        val id = rp[inputLongIdParameter]!!
        val sourceItemId = ItemIdentity.longId(type, id)
        return if ("com.almworks.jira.structure:type-issue" == sourceItemId.itemType) {
            buildIssueDescriptionHTML(sourceItemId.longId, descriptionText)
        } else {
            buildPlanningTaskDescriptionHTML(sourceItemId, descriptionText)
        }
    }

    /**
     * Falls back to the plain numeric id in the message when the planning task cannot be loaded.
     */
    private fun buildPlanningTaskDescriptionHTML(planningTaskId: ItemIdentity, descriptionText: I18nText): String {
        return genericItemManager.getItem(planningTaskId)?.let {
            buildPlanningTaskDescriptionHTML(planningTaskId, it, descriptionText)
        }?: defaultDescriptionHTML(planningTaskId.longId, descriptionText)
    }

    private fun buildPlanningTaskDescriptionHTML(itemId: ItemIdentity, item: GenericItem, descriptionText: I18nText): String {
        val url = GenericItemTypeHelper.getGenericItemUrl(itemId, item, StructureUtil.getBaseUrl())
        // The HTML-encoded item name is the tooltip, the generic item URL is the link, and the
        // item key is the link text.
        val description = HTML_DESCRIPTION_TEMPLATE.format(TextUtils.htmlEncode(item.name),
                url,
                GenericItemTypeHelper.getGenericItemKey(itemId))
        return i18nHelper.getText(descriptionText.i18nKey, description)
    }

    /**
     * Falls back to the plain numeric id in the message when the issue cannot be loaded.
     */
    private fun buildIssueDescriptionHTML(issueId: Long, descriptionText: I18nText): String {
        return issueManager.getIssueObject(issueId)?.let {
            buildIssueDescriptionHTML(it, descriptionText)
        }?: defaultDescriptionHTML(issueId, descriptionText)
    }

    private fun defaultDescriptionHTML(id: Long, descriptionText: I18nText): String {
        return i18nHelper.getText(descriptionText.i18nKey, id)
    }

    private fun buildIssueDescriptionHTML(issue: Issue, descriptionText: I18nText): String {
        val baseUrl = StructureUtil.getBaseUrl()
        // Builds baseUrl/browse/KEY with the key HTML-encoded; the summary is encoded for the
        // tooltip.
        val url = ISSUE_URL_TEMPLATE.format(baseUrl, Util.htmlEncode(issue.key))
        val description = HTML_DESCRIPTION_TEMPLATE.format(TextUtils.htmlEncode(issue.summary), url, issue.key)
        return i18nHelper.getText(descriptionText.i18nKey, description)
    }

    /**
     * Each strategy is a set of three flags that decide which steps resolve builds: create, forest
     * rows, and remove source item.
     */
    private enum class Strategy (val id: String,
                                 val hasCreateStep: Boolean,
                                 val hasForestSteps: Boolean,
                                 val hasRemoveStep: Boolean ) {
        FULL_REPLACE("FULL_REPLACE", true, true, true),
        CREATE_AND_FORGET("CREATE_AND_FORGET", true, false, false),
        REMOVE_AND_FORGET("REMOVE_AND_FORGET", false, false, true);

        companion object {
            /**
             * Maps each strategy's id to the strategy, so resolve accepts only the three exact ids
             * and rejects anything else with no-such-strategy.
             */
            private val strategies = values().associate { it.id to it }

            fun resolve(id: String): Response<Strategy> {
                return (strategies[id]?.let { Response.value(it) })?:
            Response.error("s.ext.effect.conversion.error.no-such-strategy", id)
            }
        }
    }

    companion object {
        /**
         * These parameter names are shared between the parameter definitions above and
         * createEffect, so a stored effect built here resolves with the same keys.
         */
        private const val FROM_TYPE = "fromType"
        private const val TO_TYPE = "toType"
        private const val FROM_LONG_ID = "longId"
        private const val INITIAL_LONG_ID = "initialId"
        private const val STRUCTURE_ID = "structureId"
        private const val STRATEGY = "strategy"
        private const val HTML_DESCRIPTION_TEMPLATE = "<span data-s-tooltip=\"%s\"><a href=\"%s\"" +
                "target=\"_blank\" class=\"issue-link\">%s</a></span>"
        private const val ISSUE_URL_TEMPLATE = "%s/browse/%s"

        private val logger = LoggerFactory.getLogger(ConversionEffectProvider::class.java)

        private val SUPPORTED_TYPES_INFO = listOf(
                "com.almworks.jira.structure:type-issue",
                "com.almworks.jira.structure:type-planning-task"
        )

        /**
         * Builds a stored conversion effect. The require checks throw IllegalArgumentException
         * unless the source has a long id and both types are issue or planning task.
         */
        private fun createEffect(fromItemId: ItemIdentity, toType: String, initialId: Long?, structureId: Long, strategy: Strategy) : StoredEffect {
            require(fromItemId.isLongId) { "Long id is expected" }

            require(fromItemId.itemType in SUPPORTED_TYPES_INFO) { "Item type is unsupported: " + fromItemId.itemType}

            require(toType in SUPPORTED_TYPES_INFO) {"Item type is unsupported: $toType"}
            return StoredEffect.builder("com.almworks.jira.structure:conversion-effect-provider")
                    .setParameter(FROM_TYPE, fromItemId.itemType)
                    .setParameter(FROM_LONG_ID, fromItemId.longId)
                    .setParameter(TO_TYPE, toType)
                    .setParameter(INITIAL_LONG_ID, initialId)
                    .setParameter(STRUCTURE_ID, structureId)
                    .setParameter(STRATEGY, strategy.id)
                    .build()
        }

        /**
         * Converts an item to an issue. With skipReplace true the source item and its row stay as
         * they are (CREATE_AND_FORGET); otherwise the conversion is a full replace.
         */
        fun convertToIssueEffect(fromItemId: ItemIdentity, structureId: Long, skipReplace: Boolean): StoredEffect {
            val strategy = if (skipReplace) Strategy.CREATE_AND_FORGET else Strategy.FULL_REPLACE
            return createEffect(fromItemId, "com.almworks.jira.structure:type-issue", null, structureId, strategy)
        }
    }
}
