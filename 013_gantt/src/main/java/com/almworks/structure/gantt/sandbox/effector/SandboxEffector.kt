/*
 * Builds the function that applies a sandbox Gantt's changes, after checking that the sandbox and
 * the main Gantt of its structure both exist with the expected types. Configuration, item
 * resolution and assembly come from the main Gantt, while the attribute providers are built for
 * the sandbox Gantt, and all of these are passed into a SandboxEffectorFunction. Each failed
 * lookup returns a keyed error response, and any exception thrown while building is logged and
 * reported as one generic error. The form hooks add nothing, and the effector reports itself as
 * unavailable.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effector.Effector
import com.almworks.jira.structure.api.effector.EffectorContext
import com.almworks.jira.structure.api.effector.EffectorFunctionResponse
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.attributes.InternalAttributeProviderFactory
import com.almworks.structure.gantt.attributes.LevelingDelayAttributeProviderFactory
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.config.JiraGanttServiceProviderManager
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.resources.ResourceAttributeProvider
import com.almworks.structure.gantt.util.TypeUtils
import com.atlassian.jira.util.ErrorCollection
import org.slf4j.Logger

class SandboxEffector(private val ganttManager: GanttManager,
                      private val ganttServiceProviderManager: JiraGanttServiceProviderManager,
                      private val assemblyProvider: GanttAssemblyProvider,
                      private val internalAttributeProviderFactory: InternalAttributeProviderFactory,
                      private val levelingDelayAttributeProviderFactory: LevelingDelayAttributeProviderFactory,
                      private val ifar: IssueFieldAttributeRegistry,
                      private val sandboxValueConverter: SandboxValueConverter,
                      private val sandboxChangeFactory: SandboxChangeFactory,
                      private val resourceUtilityService: ResourceUtilityService,
                      private val forestService: ForestService,
                      private val rowManager: RowManager,
                      private val resourceProvider: ResourceAttributeProvider) : Effector {

    /**
     * Errors are never thrown to the caller: any exception from building the function is logged
     * with its stack trace and becomes the generic sandbox error response.
     */
    override fun getEffectorFunction(parameters: Map<String, Any>,
                                     context: EffectorContext): EffectorFunctionResponse =
            try {
                createEffectorFunction(context, parameters)
            }
            catch (e: Exception) {
                logger.warn("Failed to create effector function", e)
                EffectorFunctionResponse.error("s.gantt.sandbox.effector.error")
            }

    override fun addPlaceholdersForSummaryTemplate(templatePlaceholders: MutableMap<String, String>) {
    }

    override fun addDefaultFormParameters(form: MutableMap<String, Any>) {
    }

    override fun addParametersToForm(parameters: MutableMap<String, Any>, form: MutableMap<String, Any>) {
    }

    /**
     * Form values are copied into the parameter map unchanged, and the error collection is never
     * filled.
     */
    override fun buildParametersFromForm(form: Map<String, Any>, errors: ErrorCollection): MutableMap<String, Any> =
            form.toMutableMap()

    override fun isAvailable() = false

    private fun createEffectorFunction(context: EffectorContext,
                                       parameters: Map<String, Any>): EffectorFunctionResponse {
        // If getLongParameter yields null for the sandboxId key, creation stops with the
        // not-selected error before any Gantt lookup.
        val sandboxId = TypeUtils.getLongParameter(parameters, PARAM_SANDBOX_ID) ?:
                return EffectorFunctionResponse.error("s.gantt.sandbox.effector.sandbox.not-selected")
        // A Gantt that exists but is not of SANDBOX type gets the same not-found error as a
        // missing one, and the error carries the requested id.
        val sandboxGantt = ganttManager.getGantt(sandboxId).orElse(null)
                ?.takeIf { it.type == GanttType.SANDBOX } ?:
                return EffectorFunctionResponse.error("s.gantt.sandbox.effector.sandbox.not-found", sandboxId)
        // The main Gantt is found through the sandbox's structure and must be of MAIN type;
        // otherwise the error carries the structure id, not the sandbox id.
        val mainGantt = ganttManager.getMainGantt(sandboxGantt.structureId).orElse(null)
                ?.takeIf { it.type == GanttType.MAIN } ?:
                return EffectorFunctionResponse.error("s.gantt.for-structure.not-found", sandboxGantt.structureId)
        // Config and itemIdResolver come from the main Gantt's service provider and are reused for
        // both sandbox-scoped attribute providers, so the sandbox is read with the main Gantt's
        // settings.
        val serviceProvider = ganttServiceProviderManager.getServiceProvider(mainGantt.id)
        val config = serviceProvider.config
        val itemIdResolver = serviceProvider.itemIdResolver
        val assembly = assemblyProvider.get(mainGantt)
        val sandboxInternalAttributeProvider = internalAttributeProviderFactory.forGantt(
                sandboxGantt, SandboxDependencyProviderStub, itemIdResolver, config)
        val levelingDelayAttributeProvider
                = levelingDelayAttributeProviderFactory.forGantt(sandboxGantt, itemIdResolver)
        // Every attribute the change factory needs is registered on the context while the function
        // is built, before any response is returned.
        sandboxChangeFactory.requiredAttributes().forEach {
            context.requireAttribute(it)
        }
        val sandboxAttributeProvider = SandboxEffectorAttributeProvider(sandboxInternalAttributeProvider,
                levelingDelayAttributeProvider, resourceUtilityService, forestService, rowManager, resourceProvider)
        // The function gets the main Gantt's structure id and Gantt id, the sandbox id, and the
        // main Gantt's email notification setting.
        val function = SandboxEffectorFunction(sandboxAttributeProvider, assembly, sandboxChangeFactory,
                sandboxValueConverter, ifar, itemIdResolver, mainGantt.structureId, mainGantt.id, sandboxId, config,
                mainGantt.isEmailNotificationEnabled)
        return EffectorFunctionResponse.valid(function)
    }

    companion object {
        private val logger: Logger = createLogger(this)

        /**
         * Key read by createEffectorFunction to find the sandbox Gantt.
         */
        const val PARAM_SANDBOX_ID: String = "sandboxId"
    }
}
