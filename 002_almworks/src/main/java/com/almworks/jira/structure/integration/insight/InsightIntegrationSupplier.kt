package com.almworks.jira.structure.integration.insight

import com.almworks.jira.structure.api.item.ItemResolver
import java.util.function.Supplier

/** Gives the components the Insight (assets) integration, one for the plug-in. */
class InsightIntegrationSupplier(itemResolver: ItemResolver) : Supplier<InsightIntegration> {
  /**
   * Made once, so every get() hands out the same integration.
   */
  private val integration = InsightIntegration(itemResolver)

  override fun get(): InsightIntegration = integration
}
