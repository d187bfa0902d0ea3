package com.almworks.jira.structure.integration.insight

import java.util.function.Supplier

/** Gives the components the Insight (assets) integration, one for the plug-in. */
class InsightIntegrationSupplier : Supplier<InsightIntegration> {
  private val integration = InsightIntegration()

  override fun get(): InsightIntegration = integration
}
