/*
 * Collects per-extension REST data from the registered core extensions and exposes the async
 * timeout that subclasses use. A failing extension is logged and skipped, so one bad extension
 * does not fail the whole response.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.StructurePluginHelperInternal;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.structure.commons.rest.AsyncAwareResource;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractStructurePluginResource extends AsyncAwareResource {
  @SuppressWarnings("WeakerAccess")
  public AbstractStructurePluginResource(StructurePluginHelper helper) {
    super(helper);
  }

  /**
   * Each extension is passed the request value stored under its own key, or null when there are no
   * requests. Extensions that return null are left out of the map. The method returns null, not an
   * empty map, when no extension supplied data. LinkedHashMap keeps the extensions' iteration
   * order.
   */
  protected static Map<String, Object> getExtensionData(ExtensionService extensionService, @Nullable Map<String, Object> extensionRequests) {
    Map<String, Object> r = null;
    for (Map.Entry<String, StructureCoreExtension> e : extensionService.getCoreExtensions().entrySet()) {
      Object value = null;
      String extensionKey = e.getKey();
      try {
        value = e.getValue().getRestResponseData(extensionRequests != null ? extensionRequests.get(extensionKey) : null);
      } catch (Exception | LinkageError err) {
        considerateLogger.warn(extensionKey, "problem getting REST response data from " + extensionKey, err);
      }
      if (value != null) {
        if (r == null)
          r = new LinkedHashMap<>();
        r.put(extensionKey, value);
      }
    }
    return r;
  }

  /**
   * The helper must be a StructurePluginHelperInternal; any other helper type makes this cast
   * throw.
   */
  protected long getRestAsyncTimeout() {
    return ((StructurePluginHelperInternal) myHelper).getRestAsyncTimeout();
  }
}
